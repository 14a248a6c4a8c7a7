<%@ page contentType="text/html;charset=UTF-8" import="java.util.*,com.renvalor.fastthread.entity.*,com.renvalor.fastthread.reporter.*,com.renvalor.fastthread.util.ShareURLUtil" %>
<%
	int dumpId = request.getParameter("dumpId") == null ? 1 : Integer.parseInt(request.getParameter("dumpId"));
	FastThreadHTMLReporter reporter = new FastThreadHTMLReporter(session);
	AnalysisResult result = reporter.getResult(dumpId);
	PatternsHTMLBuilder content = result == null ? null : result.getHtmlContent();
%>
<!DOCTYPE html>
<html>
<head><title>Thread dump analysis report</title></head>
<body>
<% if (result == null || content == null) { %>
<p id="error">No thread dump report in this session. Please upload the thread dump again.</p>
<% } else { %>
<h1>Thread dump analysis report <%= session.getAttribute("ComparativeAnalysisResult") == null ? "" : "- dump " + dumpId %></h1>
<p id="info"><%= MiscHTMLBuilder.fileName(result) %><%= MiscHTMLBuilder.timeStamp(result) %><%= MiscHTMLBuilder.jvmInfo(result) %>
 &middot; Share: <a id="shareURL" href="<%= ShareURLUtil.generateShareURLRequest(request, result) %>">link</a>
 &middot; <a id="print" href="<%= PrintPageComputer.printPageURL(request, response) %>">Printer friendly</a></p>
<h2>Problems</h2>
<div id="problems"><%= content.pc.buildHeader(null, result) %></div>
<h2>Threads</h2>
<div id="threadCount"><%= reporter.toThreadCountConent(dumpId) %></div>
<div id="threadStates"><%= reporter.toThreadStatesContent(dumpId, request) %></div>
<h2>Deadlocks</h2>
<div id="deadlocks"><%= content.deadlockContent %></div>
<div id="circularDeadlocks"><%= content.circularDeadlockContent %></div>
<h2>Threads blocking others</h2>
<div id="trafficJam">
<% if (content.trafficJamContent == null || content.trafficJamContent.isEmpty()) { %><p>No thread is blocking others.</p><% } %>
<% for (Map.Entry<String, List<String>> jam : content.trafficJamContent.entrySet()) { %><p><%= String.join(" ", jam.getValue()) %> <a href="<%= jam.getKey() %>">Blocked threads</a></p><% } %>
<% for (Map.Entry<String, List<String>> trap : content.leprechaunTrapContent.entrySet()) { %><p><%= String.join(" ", trap.getValue()) %> <a href="<%= trap.getKey() %>">Blocked threads</a></p><% } %>
<%= content.nomadContent == null ? "" : content.nomadContent %>
</div>
<h2>Identical stack traces</h2>
<div id="repeating"><%= content.rsiContent %></div>
<h2>Most used methods</h2>
<div id="topMethods"><%= content.topMethodsContent %></div>
<h2>CPU consuming threads</h2>
<div id="athlete"><%= content.athleteContent %></div>
<% if (content.resourceConsumptionContent != null && content.resourceConsumptionContent.length() > 0) { %><h2>CPU and memory by thread (top -H)</h2><div id="resourceConsumption"><%= content.resourceConsumptionContent %></div><% } %>
<h2>GC threads</h2>
<div id="gcThreads"><%= content.scavengerContent %></div>
<h2>Stack length</h2>
<div id="lengthy"><%= content.lengthyContent %></div>
<h2>Call stack tree</h2>
<h3>Bottom up</h3>
<div id="callTreeBottomUp"><%= CallTreeHTMLBuilder.toCallTreeBottomUpContent(result, String.valueOf(dumpId), false, request) %></div>
<h3>Top down</h3>
<div id="callTreeTopDown"><%= CallTreeHTMLBuilder.toCallTreeTopDownContent(result, String.valueOf(dumpId), false, request) %></div>
<h2>Daemon and non-daemon threads</h2>
<div id="daemon"><%= reporter.toDaemonStatusContent(dumpId, request) %></div>
<h2>Thread groups</h2>
<div id="groups"><%= reporter.toThreadGroupContent(dumpId, request) %></div>
<% if (reporter.priorityExist(dumpId)) { %><h2>Priorities</h2><div id="priorities"><%= reporter.toPriorityContent(dumpId) %></div><% } %>
<% if (reporter.weblogicThreadStatesExist(dumpId)) { %><h2>WebLogic threads</h2><div id="weblogic"><%= content.weblogicThreadStatesContent %></div><% } %>
<% if (reporter.heapStatsExists(dumpId)) { %><h2>Heap</h2><table id="heap"><%= reporter.toHeapStatsContent(dumpId) %></table><% } %>
<h2>Search threads</h2>
<form onsubmit="search(); return false;"><input id="search" type="text"/> <input type="submit" value="Search"/></form>
<div id="searchResult"></div>
<script>
function search() {
	fetch('thread-search', { method: 'POST', credentials: 'same-origin', headers: {'Content-Type': 'application/x-www-form-urlencoded'},
		body: 'search=' + encodeURIComponent(document.getElementById('search').value) })
		.then(function (r) { return r.json(); })
		.then(function (j) { document.getElementById('searchResult').innerHTML = j.headerPanels + j.panels; });
}
</script>
<% } %>
<p><a href="ft-index.jsp">Analyze other dumps</a> &middot; <a href="ft-view-rating">Rate the tool</a></p>
</body>
</html>
