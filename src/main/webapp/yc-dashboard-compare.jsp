<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html><head><title>Compare incidents</title></head>
<body>
<h1>Compare incidents</h1>
<form action="compare-tool" method="post">
	<p>Baseline report URL <input type="text" name="baseline" size="100" placeholder="yc-report.jsp?ou=...&amp;de=...&amp;app=...&amp;ts=..."></p>
	<p>Benchmark report URL <input type="text" name="benchmark" size="100"></p>
	<button type="submit">Compare</button>
</form>
</body></html>
