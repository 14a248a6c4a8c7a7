<%@ page contentType="text/html;charset=UTF-8" import="com.renvalor.heaphero.reporter.ResponseExtractor" %>
<%
	// What one of the report's largest objects holds (id = its row in that table).
	Object r = session.getAttribute("hdJsonResponse");
	String invalid = r == null ? null : ResponseExtractor.isRequestValid(request);
%>
<!DOCTYPE html>
<html>
<head><title>Heap dump analysis - object tree</title></head>
<body>
<% if (r == null) { %>
<p id="error">No heap dump report in this session. Please upload the heap dump again.</p>
<% } else if (invalid != null) { %>
<p id="error"><%= invalid %></p>
<% } else { %>
<h1><%= ResponseExtractor.getObjectReferencesTitle(request) %></h1>
<div id="objectTree"><%= ResponseExtractor.getObjectReferences(request) %></div>
<% } %>
<p><a href="heap-report2_0.jsp">Back to the report</a></p>
</body>
</html>
