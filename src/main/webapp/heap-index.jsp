<%@ page contentType="text/html;charset=UTF-8" import="org.apache.commons.lang3.StringEscapeUtils" %>
<% String err = request.getParameter("err"); %>
<!DOCTYPE html>
<html>
<head><title>Heap dump analysis</title></head>
<body>
<h1>Heap dump analysis</h1>
<% if (err != null) { %><p id="error"><%= "noHeapDump".equals(err) ? "Please choose a heap dump file to upload." : StringEscapeUtils.escapeHtml4(err) %></p><% } %>
<form method="post" action="heap-dump-upload" enctype="multipart/form-data">
	<p>Heap dump (.hprof, or zipped / gzipped): <input type="file" name="file"/></p>
	<p><input type="submit" value="Analyze"/></p>
</form>
</body>
</html>
