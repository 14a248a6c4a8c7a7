<%@ page contentType="text/html; charset=UTF-8" import="com.renvalor.ycrash.entity.YCrashResult, com.renvalor.ycrash.entity.df.DFData, com.renvalor.ycrash.orchestrator.ReportBuilder, com.renvalor.ycrash.report.ReportURL, org.apache.commons.lang3.StringEscapeUtils" %>
<% YCrashResult result = ReportBuilder.doDFAnalysis(request); %>
<!DOCTYPE html>
<html><head><title>Disk usage</title></head>
<body>
<h1>Disk usage</h1>
<% if (result == null || result.getDfDatas() == null) { %>
<p>No df output was captured for this incident.</p>
<% } else { %>
<table border="1" id="disks">
<tr><th>File system</th><th>Mounted on</th><th>Size</th><th>Used %</th><th>Available %</th></tr>
<% for (DFData disk : result.getDfDatas()) { %>
<tr><td><%= StringEscapeUtils.escapeHtml4(disk.getFileSystem()) %></td><td><%= disk.getMountedOn() != null ? StringEscapeUtils.escapeHtml4(disk.getMountedOn()) : "n/a" %></td><td><%= disk.getTotal() %></td><td><%= disk.getUsed() %></td><td><%= disk.getAvailable() %></td></tr>
<% } %>
</table>
<% } %>
<p><a href="<%= ReportURL.overview.get(request) %>">Incident report</a></p>
</body></html>
