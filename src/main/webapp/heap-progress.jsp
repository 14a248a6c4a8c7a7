<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Analyzing heap dump</title></head>
<body>
<h1>Analyzing your heap dump...</h1>
<p id="status">This can take a few minutes.</p>
<script>
	// heap-dump-process answers with the page to go to next (the report or the error page)
	fetch("heap-dump-process", { method: "POST", credentials: "same-origin" })
		.then(function (r) { return r.text(); })
		.then(function (next) { window.location = next.trim(); })
		.catch(function () { document.getElementById("status").textContent = "Failed to analyze the heap dump."; });
</script>
</body>
</html>
