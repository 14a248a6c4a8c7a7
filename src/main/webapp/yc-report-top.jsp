<%@ page contentType="text/html; charset=UTF-8" import="com.renvalor.ycrash.entity.YCrashResult, com.renvalor.ycrash.entity.top.*, com.renvalor.ycrash.entity.top.analysis.*, com.renvalor.ycrash.orchestrator.ReportBuilder, com.renvalor.ycrash.report.ReportURL, org.apache.commons.lang3.StringEscapeUtils" %>
<% YCrashResult result = ReportBuilder.doTopAnalysis(request);
   TopAnalysisResult top = result != null ? result.getTopResult() : null; %>
<!DOCTYPE html>
<html><head><title>top</title></head>
<body>
<h1>top</h1>
<% if (top == null) { %>
<p>No top output was captured for this incident.</p>
<% } else { %>
<table border="1" id="summary">
<tr><td>Time</td><td><%= StringEscapeUtils.escapeHtml4(top.getTime()) %></td></tr>
<tr><td>Up time</td><td><%= StringEscapeUtils.escapeHtml4(top.getUpTime()) %></td></tr>
<tr><td>Users</td><td><%= top.getTotalUsers() %></td></tr>
<tr><td>Tasks</td><td><%= top.getTotalTasks() %></td></tr>
<tr><td>CPU</td><td><%= top.getOverallCPU() %>%</td></tr>
<tr><td>Memory</td><td><%= top.getOverallMemory() %>%</td></tr>
<tr><td>Swap</td><td><%= top.getOverallSwap() %>%</td></tr>
</table>
<h2>Tasks by state</h2>
<table border="1" id="taskStates">
<% if (top.getTaskTypeCount() != null) for (TaskTypeCount count : top.getTaskTypeCount()) { %>
<tr><td><%= count.getTaskType() %></td><td><%= count.getCount() %></td></tr>
<% } %>
</table>
<h2>Processes</h2>
<table border="1" id="processes">
<tr><th>Process Id</th><th>User</th><th>CPU %</th><th>Memory %</th><th>Command</th></tr>
<% if (top.getTable() != null) for (TaskTableRow row : top.getTable()) { %>
<tr><td><%= row.getProcessId() %></td><td><%= StringEscapeUtils.escapeHtml4(row.getUser()) %></td><td><%= row.getCpu() %></td><td><%= row.getMemory() %></td><td><%= StringEscapeUtils.escapeHtml4(row.getCommand()) %></td></tr>
<% } %>
</table>
<h2>CPU and memory over time</h2>
<table border="1" id="overTime">
<tr><th>Time</th><th>CPU %</th><th>Memory %</th></tr>
<% for (int i = 0; top.getOverallCPUStats() != null && i < top.getOverallCPUStats().size(); i++) { %>
<tr><td><%= StringEscapeUtils.escapeHtml4(top.getOverallCPUStats().get(i).getTime()) %></td><td><%= top.getOverallCPUStats().get(i).getData() %></td><td><%= top.getOverallMemoryStats() != null && i < top.getOverallMemoryStats().size() ? top.getOverallMemoryStats().get(i).getData() : "" %></td></tr>
<% } %>
</table>
<% } %>
<p><a href="<%= ReportURL.overview.get(request) %>">Incident report</a></p>
</body></html>
