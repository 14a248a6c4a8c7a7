<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Thread dump analysis</title></head>
<body>
<h1>Thread dump analysis</h1>
<form id="upload" method="post" action="fastthreadProcess" enctype="multipart/form-data">
	<p>Thread dumps (one or more files): <input type="file" name="file" multiple/></p>
	<p><input type="submit" value="Analyze"/></p>
</form>
<p id="status"></p>
<script>
	// fastthreadProcess answers with the page to go to next (the report or the error page)
	document.getElementById("upload").onsubmit = function (e) {
		e.preventDefault();
		document.getElementById("status").textContent = "Analyzing...";
		fetch("fastthreadProcess", { method: "POST", body: new FormData(this), credentials: "same-origin" })
			.then(function (r) { return r.text(); })
			.then(function (next) { window.location = next.trim(); });
	};
</script>
<p><a href="ft-view-rating">Reviews</a></p>
</body>
</html>
