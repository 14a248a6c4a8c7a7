<%@ page contentType="text/html;charset=UTF-8" import="com.renvalor.fastthread.entity.*,com.renvalor.fastthread.reporter.*,com.renvalor.fastthread.util.ProblemPrinter,com.renvalor.util.AppOffering" %>
<%
	int dumpId = request.getParameter("dumpId") == null ? 1 : Integer.parseInt(request.getParameter("dumpId"));
	AnalysisResult result = new FastThreadHTMLReporter(session).getResult(dumpId);
%>
<!DOCTYPE html>
<html>
<head><title>Thread dump analysis - CPU and memory by thread</title></head>
<body>
<% if (result == null || !result.getThreadDump().isTopStatsPresent()) { %>
<p id="error">No CPU and memory figures (top -H) for this thread dump in this session.</p>
<% } else { %>
<h1>CPU and memory by thread</h1>
<div id="consumption"><%= ThreadResourcesConsumptionHTMLBuilder.toTableContent(ThreadResourceConsumptionSorter.sort(ThreadResourceConsumptionSorter.Order.CPU_DESCENDING, result.getThreadDump().getThreads()),
		dumpId, ThreadResourcesConsumptionHTMLBuilder.RecordCount.ALL_RECORDS, new ProblemPrinter(AppOffering.displayFTPremiumFeature(request)), request) %></div>
<% } %>
<p><a href="ft-thread-report.jsp?dumpId=<%= dumpId %>">Back to the report</a></p>
</body>
</html>
