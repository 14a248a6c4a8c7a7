<%@ page contentType="text/html; charset=UTF-8" import="com.renvalor.ycrash.entity.YCrashResult, com.renvalor.ycrash.entity.netstat.analysis.NetstatAnalysisResult, com.renvalor.ycrash.orchestrator.ReportBuilder, com.renvalor.ycrash.report.*" %>
<% YCrashResult result = new YCrashResult();
   ReportBuilder.doNetstatAnalysis(result, ReportBuilder.computeDirPath(request));
   NetstatAnalysisResult netstat = result.getNetstatResult(); %>
<!DOCTYPE html>
<html><head><title>netstat</title></head>
<body>
<h1>netstat</h1>
<% if (netstat == null) { %>
<p>No netstat output was captured for this incident.</p>
<% } else { %>
<h2>Protocols</h2>
<table border="1" id="protocols"><%= YCrashHTMLReporter.buildNetStatTableRows(netstat.getProtocols()) %></table>
<h2>Connection states</h2>
<table border="1" id="states"><%= YCrashHTMLReporter.buildNetStatTableRows(netstat.getStates()) %></table>
<h2>Remote hosts</h2>
<table border="1" id="hostStates"><tr><th>Host</th><th>State</th><th>Connections</th></tr><%= YCrashHTMLReporter.buildNetStatHostStateTableRows(netstat.getHostStates()) %></table>
<% } %>
<p><a href="<%= ReportURL.overview.get(request) %>">Incident report</a></p>
</body></html>
