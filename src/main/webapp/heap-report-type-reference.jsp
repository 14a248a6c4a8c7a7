<%@ page contentType="text/html;charset=UTF-8" import="com.renvalor.heaphero.reporter.TypeRefResponseExtractor" %>
<%
	// One reference chain of a problem section (type = the section's code, id = its row there).
	Object r = session.getAttribute("hdJsonResponse");
	TypeRefResponseExtractor extractor = new TypeRefResponseExtractor();
	String invalid = r == null ? null : extractor.isRequestValid(request);
%>
<!DOCTYPE html>
<html>
<head><title>Heap dump analysis - reference chain</title></head>
<body>
<% if (r == null) { %>
<p id="error">No heap dump report in this session. Please upload the heap dump again.</p>
<% } else if (invalid != null) { %>
<p id="error"><%= invalid %></p>
<% } else { %>
<h1><%= extractor.buildObjTitle() %></h1>
<% if (extractor.isActualDataPresent()) { %>
<table border="1" id="actualData"><%= extractor.buildActualData() %></table>
<% } %>
<div id="objectTree"><%= extractor.buildObjTree() %></div>
<% } %>
<p><a href="heap-report2_0.jsp">Back to the report</a></p>
</body>
</html>
