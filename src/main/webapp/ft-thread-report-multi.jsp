<%@ page contentType="text/html;charset=UTF-8" import="com.renvalor.fastthread.entity.*,com.renvalor.fastthread.reporter.*,com.renvalor.fastthread.util.ShareURLUtil" %>
<%
	MultiDumpAnalysisResult result = (MultiDumpAnalysisResult) session.getAttribute("ComparativeAnalysisResult");
	PatternsComparativeHTMLBuilder content = result == null ? null : result.getComparativeHtmlContent();
%>
<!DOCTYPE html>
<html>
<head><title>Thread dumps comparison report</title></head>
<body>
<% if (result == null || content == null) { %>
<p id="error">No thread dump report in this session. Please upload the thread dumps again.</p>
<% } else { %>
<h1>Thread dumps comparison report</h1>
<p>Share: <a id="shareURL" href="<%= ShareURLUtil.generateShareURLRequest(request, result) %>">link</a>
 &middot; <a id="print" href="<%= PrintPageComputer.printPageURL(request, response) %>">Printer friendly</a></p>
<h2>Problems</h2>
<div id="problems"><%= content.pc.buildHeader(result, null) %></div>
<h2>Threads per state in each dump</h2>
<table id="threadCount"><%= content.threadCountContent %></table>
<h2>RUNNABLE threads with the same stack in all dumps</h2>
<div id="looping"><%= content.threadMillFireContent == null ? "" : content.threadMillFireContent %><%= content.threadMillContent %></div>
<h2>Threads blocked in all dumps</h2>
<div id="blocked"><%= content.atherosclerosisContent %></div>
<div id="additives"><%= content.additivesContent %></div>
<h2>Threads waiting in all dumps</h2>
<div id="waiting"><%= content.continuedWaitingContent %></div>
<div id="timedWaiting"><%= content.continuedTimedWaitingContent %></div>
<h2>Call stack tree of all dumps</h2>
<h3>Bottom up</h3>
<div id="callTreeBottomUp"><%= CallTreeHTMLBuilder.toGlobalCallTreeBottomUpContent(result, false, request) %></div>
<h3>Top down</h3>
<div id="callTreeTopDown"><%= CallTreeHTMLBuilder.toGlobalCallTreeTopDownContent(result, false, request) %></div>
<h2>Each dump</h2>
<ul id="dumps">
<% for (int i = 1; i <= result.getAnalysisResults().size(); i++) { %>
<li><a href="ft-thread-report.jsp?dumpId=<%= i %>"><%= FastThreadHTMLReporter.tdName(result.getAnalysisResults().get(i - 1), i) %></a></li>
<% } %>
</ul>
<% } %>
<p><a href="ft-index.jsp">Analyze other dumps</a> &middot; <a href="ft-view-rating">Rate the tool</a></p>
</body>
</html>
