<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Heap dump analysis report</title></head>
<body>
<p id="loading">Loading the report...</p>
<script>
fetch('my-heap-report' + location.search, {method: 'POST'})
	.then(function (response) { return response.text(); })
	.then(function (page) { location.href = page.trim(); });
</script>
</body>
</html>
