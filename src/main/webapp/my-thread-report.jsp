<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Thread dump analysis report</title></head>
<body>
<p id="loading">Loading the report...</p>
<script>
fetch('fastthreadS3Process' + location.search, {method: 'POST', credentials: 'same-origin'})
	.then(function (response) { return response.text(); })
	.then(function (page) { location.href = page.trim(); });
</script>
</body>
</html>
