<%@ page contentType="text/html;charset=UTF-8" isErrorPage="true" %>
<%
	Object error = request.getAttribute("error");
	if (error == null && session != null) {
		error = session.getAttribute("error");
	}
%>
<!DOCTYPE html>
<html>
<head><title>Error</title></head>
<body>
<h1>Error</h1>
<p id="error"><%= error == null ? "" : error %></p>
<p><a href="./">Home</a></p>
</body>
</html>
