<%@ page contentType="text/html; charset=UTF-8" import="com.renvalor.ycrash.report.ReportURL" %>
<% String parameters = ReportURL.getReportParameters(request); %>
<!DOCTYPE html>
<html><head><title>Analysing the heap dump</title></head>
<body>
<h1>The heap dump of this incident is being analysed...</h1>
<p id="status">The heap dump report opens when the analysis is done.</p>
<script>
// track-hd-analysis answers once the report is there (fileFound) or after waiting in vain (fileNotFound)
fetch('track-hd-analysis?<%= parameters %>', { credentials: 'same-origin' })
	.then(function (r) { return r.text(); })
	.then(function (answer) {
		if (answer.trim() == 'fileFound') {
			location.href = 'yc-load-report-hd?<%= parameters %>';
		} else {
			document.getElementById('status').textContent = 'The heap dump analysis has not finished yet. Reload this page to wait again.';
		}
	});
</script>
<p><a href="<%= ReportURL.overview.get(request) %>">Incident report</a></p>
</body></html>
