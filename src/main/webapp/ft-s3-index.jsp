<%@ page contentType="text/html;charset=UTF-8" import="java.util.Collections,com.renvalor.fastthread.util.FTS3FormBuilder,com.renvalor.util.Storage" %>
<%
	// S3 sends the browser back here with the uploaded object's key: fastthreadS3Process reads it from the session
	String key = request.getParameter("key");
	if (key != null) {
		session.setAttribute("filePaths", Collections.singletonList(key));
		session.setAttribute(Storage.STORAGE, Storage.S3);
	}
	FTS3FormBuilder form = new FTS3FormBuilder();
	form.build(request);
%>
<!DOCTYPE html>
<html>
<head><title>Thread dump analysis</title></head>
<body>
<h1>Thread dump analysis</h1>
<% if (key != null) { %>
<p id="status">Analyzing your thread dump...</p>
<script>
	// fastthreadS3Process answers with the page to go to next (the report or the error page)
	fetch("fastthreadS3Process", { method: "POST", credentials: "same-origin" })
		.then(function (r) { return r.text(); })
		.then(function (next) { window.location = next.trim(); })
		.catch(function () { document.getElementById("status").textContent = "Failed to analyze the thread dump."; });
</script>
<% } else { %>
<%@ include file="/WEB-INF/s3-upload-form.jspf" %>
<% } %>
</body>
</html>
