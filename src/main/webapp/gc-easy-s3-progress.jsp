<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Analyzing GC log</title></head>
<body>
<h1>Analyzing your GC log...</h1>
<p id="status">This can take a moment.</p>
<script>
	// S3 sent the browser here with the uploaded object's key; diamondGCS3Process answers with the page to go to next
	var key = new URLSearchParams(window.location.search).get("key") || "";
	fetch("diamondGCS3Process", { method: "POST", credentials: "same-origin", body: new URLSearchParams({ key: key }) })
		.then(function (r) { return r.text(); })
		.then(function (next) { window.location = next.trim(); })
		.catch(function () { document.getElementById("status").textContent = "Failed to analyze the GC log."; });
</script>
</body>
</html>
