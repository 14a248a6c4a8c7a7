<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Personnel details</title></head>
<body>
<h1>Personnel details</h1>
<p id="status"><%= request.getAttribute("RS_STATUS") %></p>
<p id="message"><%= request.getAttribute("message") == null ? "" : request.getAttribute("message") %></p>
</body>
</html>
