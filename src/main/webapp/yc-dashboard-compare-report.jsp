<%@ page contentType="text/html; charset=UTF-8" import="com.renvalor.ycrash.entity.compare.CompareReport, com.renvalor.ycrash.report.DashboardCompareReportHTMLBuilder" %>
<% CompareReport result = (CompareReport) request.getAttribute("result"); %>
<!DOCTYPE html>
<html><head><title>Incident comparison</title></head>
<body>
<h1>Incident comparison</h1>
<% if (result == null) { %>
<p>The incidents could not be compared.</p>
<% } else { %>
<h2>Network: remote hosts</h2>
<table border="1"><tr><th>Host</th><th>Baseline</th><th>Benchmark</th></tr><%= result.getCompareReportNetwork() != null ? DashboardCompareReportHTMLBuilder.buildNetworkHostsCompareReport(result.getCompareReportNetwork().getHosts()) : "" %></table>
<h2>Network: protocols</h2>
<table border="1"><tr><th>Protocol</th><th>Baseline</th><th>Benchmark</th></tr><%= result.getCompareReportNetwork() != null ? DashboardCompareReportHTMLBuilder.buildNetworkProtocolsCompareReport(result.getCompareReportNetwork().getProtocols()) : "" %></table>
<h2>Network: TCP states</h2>
<table border="1"><tr><th>State</th><th>Baseline</th><th>Benchmark</th></tr><%= result.getCompareReportNetwork() != null ? DashboardCompareReportHTMLBuilder.buildNetworkTCPStatesCompareReport(result.getCompareReportNetwork().getTcpStates()) : "" %></table>
<h2>Processes</h2>
<table border="1"><%= DashboardCompareReportHTMLBuilder.buildProcessCompareReport(result.getCompareReportProcess()) %></table>
<h2>Storage</h2>
<table border="1"><%= DashboardCompareReportHTMLBuilder.buildStorageCompareReport(result.getCompareReportStorage()) %></table>
<h2>GC</h2>
<table border="1"><%= DashboardCompareReportHTMLBuilder.buildGCCompareReport(result.getCompareReportGC()) %></table>
<h2>Threads</h2>
<table border="1"><%= DashboardCompareReportHTMLBuilder.buildThreadCompareReport(result.getCompareReportThread()) %></table>
<h2>Heap</h2>
<table border="1"><%= DashboardCompareReportHTMLBuilder.buildHeapCompareReport(result.getCompareReportHeap()) %></table>
<% } %>
</body></html>
