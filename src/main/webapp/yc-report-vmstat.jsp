<%@ page contentType="text/html; charset=UTF-8" import="com.renvalor.ycrash.entity.YCrashResult, com.renvalor.ycrash.entity.vmstat.analysis.VMStatAnalysisResult, com.renvalor.ycrash.orchestrator.ReportBuilder, com.renvalor.ycrash.report.ReportURL, java.util.*, java.text.SimpleDateFormat" %>
<% YCrashResult result = ReportBuilder.doVMStatAnalysis(request);
   VMStatAnalysisResult vmstat = result != null ? result.getVmStatResult() : null; %>
<!DOCTYPE html>
<html><head><title>vmstat</title></head>
<body>
<h1>vmstat</h1>
<% if (vmstat == null) { %>
<p>No vmstat output was captured for this incident.</p>
<% } else { %>
<h2>Averages</h2>
<table border="1" id="averages">
<% for (Map.Entry<String, Float> average : vmstat.getAverages().entrySet()) { %>
<tr><td><%= average.getKey() %></td><td><%= average.getValue() %></td></tr>
<% } %>
</table>
<h2>Samples</h2>
<table border="1" id="samples">
<tr><th>Time</th><% for (String column : vmstat.getSeries().keySet()) { %><th><%= column %></th><% } %></tr>
<% int samples = 0;
   for (List<Integer> values : vmstat.getSeries().values()) samples = Math.max(samples, values.size());
   SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
   for (int i = 0; i < samples; i++) { %>
<tr><td><%= vmstat.getTimestamps() != null && i < vmstat.getTimestamps().size() ? format.format(vmstat.getTimestamps().get(i).getTime()) : "" %></td>
<% for (List<Integer> values : vmstat.getSeries().values()) { %><td><%= i < values.size() ? values.get(i) : "" %></td><% } %></tr>
<% } %>
</table>
<% } %>
<p><a href="<%= ReportURL.overview.get(request) %>">Incident report</a></p>
</body></html>
