<%@ page contentType="text/html;charset=UTF-8" import="com.renvalor.fastthread.entity.*,com.renvalor.fastthread.reporter.*" %>
<%
	int dumpId = request.getParameter("dumpId") == null ? 1 : Integer.parseInt(request.getParameter("dumpId"));
	AnalysisResult result = new FastThreadHTMLReporter(session).getResult(dumpId);
	FThread thread = null;
	if (result != null) {
		for (FThread aThread : result.getThreadDump().getThreads()) {
			if (aThread.getThreadId().equals(request.getParameter("tId"))) {
				thread = aThread;
			}
		}
	}
%>
<!DOCTYPE html>
<html>
<head><title>Thread dump analysis - thread</title></head>
<body>
<% if (thread == null) { %>
<p id="error">No such thread in this session's report. Please upload the thread dump again.</p>
<% } else { %>
<%= FastThreadHTMLReporter.getProblemStatement(result, null, request) %>
<div id="thread"><%= Beautician.pretty(thread, false) %></div>
<% } %>
<p><a href="ft-thread-report.jsp?dumpId=<%= dumpId %>">Back to the report</a></p>
</body>
</html>
