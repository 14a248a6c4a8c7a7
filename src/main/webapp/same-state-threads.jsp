<%@ page contentType="text/html;charset=UTF-8" import="java.util.*,java.nio.charset.StandardCharsets,com.google.common.io.BaseEncoding,com.renvalor.fastthread.entity.*,com.renvalor.fastthread.reporter.*,com.renvalor.util.CodecUtil,org.apache.commons.lang3.StringEscapeUtils" %>
<%
	String state = request.getParameter("state");
	MultiDumpAnalysisResult multiResult = (MultiDumpAnalysisResult) session.getAttribute("ComparativeAnalysisResult");
	AnalysisResult result = null;
	List<FThread> threads = null;
	String dumpLink = "ft-thread-report-multi.jsp";
	if (request.getParameter("m") != null) {
		// the comparison report: threads with the same stack in every dump, by their method
		Map<String, List<FThread>> sameMethodThreads = null;
		if (multiResult != null && SameStateThreadsHTMLBuilder.RUNNING_ACROSS_DUMPS.equals(state)) {
			sameMethodThreads = multiResult.getLoopingThreads();
		} else if (multiResult != null && SameStateThreadsHTMLBuilder.BLOCKED_ACROSS_DUMPS.equals(state)) {
			sameMethodThreads = multiResult.getBlockedThreads();
		} else if (multiResult != null && SameStateThreadsHTMLBuilder.WAITING_ACROSS_DUMPS.equals(state)) {
			sameMethodThreads = multiResult.getWaitingThreads();
		} else if (multiResult != null && SameStateThreadsHTMLBuilder.TIMED_WAITING_ACROSS_DUMPS.equals(state)) {
			sameMethodThreads = multiResult.getTimedWaitingThreads();
		}
		String method = new String(BaseEncoding.base64Url().decode(request.getParameter("m")), StandardCharsets.UTF_8);
		threads = sameMethodThreads == null ? null : sameMethodThreads.get(method);
	} else {
		int dumpId = request.getParameter("dumpId") == null ? 1 : Integer.parseInt(request.getParameter("dumpId"));
		dumpLink = "ft-thread-report.jsp?dumpId=" + dumpId;
		result = new FastThreadHTMLReporter(session).getResult(dumpId);
		if (result != null && FastThreadHTMLReporter.GC.equals(state)) {
			threads = result.getGCThreads();
		} else if (result != null && "real_runnable".equals(state)) {
			threads = result.getRealRunnableAppThreads();
		} else if (result != null && FastThreadHTMLReporter.REAL_RUNNABLE_JVM_THREADS.equals(state)) {
			threads = result.getRealRunnableJVMThreads();
		} else if (result != null) {
			// thread states, WebLogic states, daemon or not, stack length
			List<SameTypeThreads> groups = new ArrayList<>(result.getThreadStates());
			String type = state;
			if (result.getWeblogicThreadStates() != null) {
				groups.addAll(result.getWeblogicThreadStates());
			}
			if (ThreadDaemonHTMLBuilder.DAEMON.equals(state) || ThreadDaemonHTMLBuilder.NON_DAEMON.equals(state)) {
				groups = result.getThreadsDaemonStatus();
				type = String.valueOf(ThreadDaemonHTMLBuilder.DAEMON.equals(state));
			} else if (LengthyHTMLBuilder.LENGTH.equals(state)) {
				groups = result.getLengthyThreads();
				type = CodecUtil.base64Decode(request.getParameter(LengthyHTMLBuilder.LENGTH));
			}
			for (int i = 0; groups != null && i < groups.size(); i++) {
				if (threads == null && groups.get(i).getType().equals(type)) {
					threads = groups.get(i).getThreads();
				}
			}
		}
	}
%>
<!DOCTYPE html>
<html>
<head><title>Thread dump analysis - threads</title></head>
<body>
<% if (threads == null) { %>
<p id="error">No such threads in this session's report. Please upload the thread dump again.</p>
<% } else { %>
<h1><%= StringEscapeUtils.escapeHtml4(state) %> threads (<%= threads.size() %>)</h1>
<%= FastThreadHTMLReporter.getProblemStatement(result, multiResult, request) %>
<% for (FThread thread : threads) { %><div class="thread"><%= Beautician.pretty(thread, false) %></div><% } %>
<% } %>
<p><a href="<%= dumpLink %>">Back to the report</a></p>
</body>
</html>
