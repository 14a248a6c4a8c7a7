<%@ page contentType="text/html;charset=UTF-8" import="com.renvalor.fastthread.entity.*,com.renvalor.fastthread.reporter.*,com.renvalor.fastthread.util.ThreadUtil,com.renvalor.framework.tree.Node,org.apache.commons.lang3.StringEscapeUtils" %>
<%!
	// The blocking thread and, under each thread, the threads it blocks.
	static String tree(Node<FThread> node, int dumpId) {
		StringBuilder builder = new StringBuilder("<li><a href=\"thread.jsp?tId=" + node.getEntity().getThreadId() + "&dumpId=" + dumpId + "\">")
				.append(StringEscapeUtils.escapeHtml4(node.getEntity().getName())).append("</a>");
		if (node.getChildNodes() != null && !node.getChildNodes().isEmpty()) {
			builder.append("<ul>");
			for (Node<FThread> child : node.getChildNodes()) {
				builder.append(tree(child, dumpId));
			}
			builder.append("</ul>");
		}
		return builder.append("</li>").toString();
	}
%>
<%
	int dumpId = request.getParameter("dumpId") == null ? 1 : Integer.parseInt(request.getParameter("dumpId"));
	AnalysisResult result = new FastThreadHTMLReporter(session).getResult(dumpId);
	Node<FThread> root = null;
	if (result != null && result.getTransitiveLocks() != null) {
		for (Node<FThread> node : result.getTransitiveLocks()) {
			if (String.valueOf(node.getId()).equals(request.getParameter("nId"))) {
				root = node;
			}
		}
	}
%>
<!DOCTYPE html>
<html>
<head><title>Thread dump analysis - blocked threads</title></head>
<body>
<% if (root == null) { %>
<p id="error">No such blocking thread in this session's report. Please upload the thread dump again.</p>
<% } else { %>
<h1><%= StringEscapeUtils.escapeHtml4(root.getEntity().getName()) %> blocks <%= ThreadUtil.totalNodeCount(root) %> thread(s)</h1>
<ul id="graph"><%= tree(root, dumpId) %></ul>
<% } %>
<p><a href="ft-thread-report.jsp?dumpId=<%= dumpId %>">Back to the report</a></p>
</body>
</html>
