<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Analyzing the heap dump's threads</title></head>
<body>
<h1>Analyzing the threads of your heap dump...</h1>
<p id="status">This can take a moment.</p>
<script>
	// heap-td-process answers with the page to go to next (the thread report or the error page)
	fetch("heap-td-process", { method: "POST", credentials: "same-origin" })
		.then(function (r) { return r.text(); })
		.then(function (next) { window.location = next.trim(); })
		.catch(function () { document.getElementById("status").textContent = "Failed to analyze the threads."; });
</script>
</body>
</html>
