<%@ page contentType="text/html;charset=UTF-8" import="java.util.Collections" %>
<%
	// S3 sent the browser here with the uploaded object's key: heap-dump-s3-process reads it from the session
	String key = request.getParameter("key");
	if (key != null) {
		session.setAttribute("filePaths", Collections.singletonList(key));
	}
%>
<!DOCTYPE html>
<html>
<head><title>Analyzing heap dump</title></head>
<body>
<h1>Analyzing your heap dump...</h1>
<p id="status">This can take a few minutes.</p>
<script>
	// heap-dump-s3-process answers with the page to go to next (the report or the error page)
	fetch("heap-dump-s3-process" + window.location.search, { method: "POST", credentials: "same-origin" })
		.then(function (r) { return r.text(); })
		.then(function (next) { window.location = next.trim(); })
		.catch(function () { document.getElementById("status").textContent = "Failed to analyze the heap dump."; });
</script>
</body>
</html>
