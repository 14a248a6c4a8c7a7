<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>API key</title></head>
<body>
<h1>API key</h1>
<p id="apiKey"><%= request.getAttribute("RS_API_KEY") == null ? "" : request.getAttribute("RS_API_KEY") %></p>
<p id="status"><%= request.getAttribute("RS_STATUS") == null ? "" : request.getAttribute("RS_STATUS") %></p>
</body>
</html>
