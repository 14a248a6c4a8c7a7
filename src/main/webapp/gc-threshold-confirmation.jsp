<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>GC thresholds</title></head>
<body>
<h1>GC thresholds</h1>
<p id="status"><%= request.getAttribute("STATUS") %></p>
<p id="message"><%= request.getAttribute("MESSAGE") == null ? "" : request.getAttribute("MESSAGE") %></p>
<p><a href="gc-threshold.jsp">Back</a></p>
</body>
</html>
