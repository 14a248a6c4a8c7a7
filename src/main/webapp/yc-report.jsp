<%@ page contentType="text/html; charset=UTF-8" import="com.renvalor.ycrash.entity.YCrashResult, com.renvalor.ycrash.orchestrator.ReportBuilder, com.renvalor.ycrash.report.*, com.renvalor.ycrash.ui.RCAHTMLBuilder, com.renvalor.fastthread.reporter.ThreadResourceConsumptionSorter, java.util.Map" %>
<% YCrashResult result = ReportBuilder.process(request, response); %>
<!DOCTYPE html>
<html><head><title>Incident report</title></head>
<body>
<h1>Incident report: <%= YCrashHTMLReporter.appName(result, request) %> on <%= YCrashHTMLReporter.deviceName(result, request) %></h1>
<p>Analysed: <%= YCrashHTMLReporter.time(result) %> &middot; Up time: <%= YCrashHTMLReporter.upTime(result) %></p>
<p>CPU: <%= Math.round(YCrashHTMLReporter.getCPUPercentage(result)) %>% &middot; Memory: <%= Math.round(YCrashHTMLReporter.getMemoryPercentage(result)) %>%</p>

<h2>Root cause</h2>
<div id="appIssues"><%= RCAHTMLBuilder.buildAppSummary(result) %></div>
<div id="deviceIssues"><%= RCAHTMLBuilder.isDeviceSummaryPresent(result) ? RCAHTMLBuilder.buildDeviceSummary(result) : "" %></div>

<h2>Processes</h2>
<table border="1"><%= YCrashHTMLReporter.buildTOPTableRows(result, ThreadResourceConsumptionSorter.Order.CPU_DESCENDING) %></table>

<h2>Disk</h2>
<table border="1"><%= YCrashHTMLReporter.buildDFTableRows(result) %></table>

<h2>Network</h2>
<table border="1"><%= result.getNetstatResult() != null ? YCrashHTMLReporter.buildNetStatTableRows(result.getNetstatResult().getStates()) : YCrashHTMLReporter.NO_DATA_FOUND_ROW %></table>
<table border="1"><%= result.getNetstatResult() != null ? YCrashHTMLReporter.buildNetStatHostStateTableRows(result.getNetstatResult().getHostStates()) : YCrashHTMLReporter.NO_DATA_FOUND_ROW %></table>

<h2>vmstat averages</h2>
<ul>
<% if (result.getVmStatResult() != null) { for (Map.Entry<String, Float> average : result.getVmStatResult().getAverages().entrySet()) { %>
	<li><%= average.getKey() %>: <%= average.getValue() %></li>
<% } } %>
</ul>

<h2>GC, threads, heap</h2>
<%= YCrashHTMLReporter.buildGCReport(result, request) %>
<%= YCrashHTMLReporter.buildTDReport(result, request) %>
<p><a href="<%= ReportURL.gc.get(result, request) %>">GC report</a> &middot;
<a href="<%= ReportURL.threadDump.get(result, request) %>">Thread dump report</a> &middot;
<a href="<%= ReportURL.heapDump.get(result, request) %>">Heap dump report</a></p>
<p><a href="<%= ReportURL.top.get(result, request) %>">top</a> &middot;
<a href="<%= ReportURL.disk.get(result, request) %>">df</a> &middot;
<a href="<%= ReportURL.vmStat.get(result, request) %>">vmstat</a> &middot;
<a href="<%= ReportURL.netStat.get(result, request) %>">netstat</a></p>
</body></html>
