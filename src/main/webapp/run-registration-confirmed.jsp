<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Registration</title></head>
<body>
<h1>Registration</h1>
<p id="status"><%= request.getAttribute("RS_STATUS") %></p>
</body>
</html>
