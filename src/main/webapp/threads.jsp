<%@ page contentType="text/html;charset=UTF-8" import="java.util.*,com.renvalor.fastthread.entity.*,com.renvalor.fastthread.reporter.*,org.apache.commons.lang3.StringEscapeUtils" %>
<%
	int dumpId = request.getParameter("dumpId") == null ? 1 : Integer.parseInt(request.getParameter("dumpId"));
	FastThreadHTMLReporter reporter = new FastThreadHTMLReporter(session);
	AnalysisResult result = reporter.getResult(dumpId);
	String traceId = request.getParameter("traceId");
	List<FThread> threads = null;
	String title = null;
	if (result != null && "rs".equals(request.getParameter("type"))) {
		RepeatingStackTraceThreads sameStackTrace = reporter.getRepeatingStackTraceThreads(result.getSameStackTraceObjects(), traceId);
		threads = sameStackTrace == null ? null : sameStackTrace.getThreads();
		title = "Threads with identical stack trace";
	} else if (result != null) {
		SameTypeThreads sameMethod = reporter.getSameMethodThreads(result.getSameMethodThreads(), traceId);
		threads = sameMethod == null ? null : sameMethod.getThreads();
		title = sameMethod == null ? null : "Threads in " + StringEscapeUtils.escapeHtml4(sameMethod.getType());
	}
%>
<!DOCTYPE html>
<html>
<head><title>Thread dump analysis - threads</title></head>
<body>
<% if (threads == null) { %>
<p id="error">No such threads in this session's report. Please upload the thread dump again.</p>
<% } else { %>
<h1><%= title %> (<%= threads.size() %>)</h1>
<%= FastThreadHTMLReporter.getProblemStatement(result, null, request) %>
<% for (FThread thread : threads) { %><div class="thread"><%= Beautician.pretty(thread, false) %></div><% } %>
<% } %>
<p><a href="ft-thread-report.jsp?dumpId=<%= dumpId %>">Back to the report</a></p>
</body>
</html>
