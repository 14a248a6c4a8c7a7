<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Thank you</title></head>
<body>
<h1>Thank you</h1>
<p>You are signed out of yCrash.</p>
</body>
</html>
