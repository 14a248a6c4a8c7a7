<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>runMetrics</title></head>
<body>
<h1>runMetrics</h1>
<p><a href="index.jsp">Home</a></p>
</body>
</html>
