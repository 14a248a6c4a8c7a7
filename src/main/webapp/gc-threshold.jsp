<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>GC thresholds</title></head>
<body>
<h1>GC thresholds</h1>
<form action="threshold" method="post">
<p>Pause time limit (seconds) <input name="pausetime"></p>
<p>Throughput limit (%) <input name="throughput"></p>
<button type="submit">Save</button>
</form>
</body>
</html>
