<%@ page contentType="text/html;charset=UTF-8" import="com.renvalor.fastthread.entity.*,com.renvalor.fastthread.reporter.*" %>
<%
	String dumpId = request.getParameter("dumpId");
	StringBuilder bottomUp = null;
	StringBuilder topDown = null;
	if (dumpId == null) {
		MultiDumpAnalysisResult result = (MultiDumpAnalysisResult) session.getAttribute("ComparativeAnalysisResult");
		if (result != null) {
			bottomUp = CallTreeHTMLBuilder.toGlobalCallTreeBottomUpContent(result, true, request);
			topDown = CallTreeHTMLBuilder.toGlobalCallTreeTopDownContent(result, true, request);
		}
	} else {
		AnalysisResult result = new FastThreadHTMLReporter(session).getResult(Integer.parseInt(dumpId));
		if (result != null) {
			bottomUp = CallTreeHTMLBuilder.toCallTreeBottomUpContent(result, dumpId, true, request);
			topDown = CallTreeHTMLBuilder.toCallTreeTopDownContent(result, dumpId, true, request);
		}
	}
%>
<!DOCTYPE html>
<html>
<head><title>Thread dump analysis - call stack tree</title></head>
<body>
<% if (bottomUp == null) { %>
<p id="error">No thread dump report in this session. Please upload the thread dump again.</p>
<% } else { %>
<h1>Call stack tree<%= dumpId == null ? " of all dumps" : "" %></h1>
<h2>Bottom up</h2>
<div id="callTreeBottomUp"><%= bottomUp %></div>
<h2>Top down</h2>
<div id="callTreeTopDown"><%= topDown %></div>
<% } %>
</body>
</html>
