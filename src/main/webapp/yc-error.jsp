<%@ page contentType="text/html;charset=UTF-8" %>
<% Object error = session.getAttribute("error"); %>
<!DOCTYPE html>
<html>
<head><title>Incident report - error</title></head>
<body>
<h1>Sorry</h1>
<p id="error"><%= error == null ? "" : error %></p>
<p><a href="yc-dashboard-calendar.jsp">Dashboard</a></p>
</body>
</html>
