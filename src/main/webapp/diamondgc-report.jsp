<%@ page contentType="text/html;charset=UTF-8" import="java.util.*,com.renvalor.diamondgc.reporter.*,com.renvalor.diamondgc.entity.*,com.renvalor.diamondgc.api.JSONBuilder,com.renvalor.diamondgc.api.pojo.*,com.renvalor.common.entity.Recommendation,org.apache.commons.lang3.StringEscapeUtils" %>
<%
	HTMLBuilders hbs = (HTMLBuilders) session.getAttribute(HTMLBuilders.HTML_BUILDERS);
	GCAnalysisResult result = (GCAnalysisResult) session.getAttribute("diamondGCAnalysisResult");
%>
<!DOCTYPE html>
<html>
<head><title>GC log analysis report</title></head>
<body>
<% if (hbs == null || result == null) { %>
<p id="error">No GC report in this session. Please upload the GC log again.</p>
<% } else {
	JVMHeapSize heap = JSONBuilder.buildJVMHeapSize(result);
	GCStatistics stats = JSONBuilder.buildGCStatistics(result);
	Float throughput = KPIHTMLBuilder.calculateThroughputFloat(hbs.throughputHTMLBuilder);
	Float avgPause = KPIHTMLBuilder.computeAvgLatency(result);
	Float maxPause = KPIHTMLBuilder.computeMaxLatency(result);
	Object fileName = session.getAttribute("FILE");
%>
<h1>GC log analysis report</h1>
<p>File: <span id="file"><%= fileName == null ? "" : StringEscapeUtils.escapeHtml4(fileName.toString()) %></span>
 &middot; Share: <a id="shareURL" href="<%= session.getAttribute("shareURL") %>"><%= session.getAttribute("shareURL") %></a></p>

<h2>Problems</h2>
<div id="problems">
<% if (hbs.gcProblems.isEmpty()) { %><p>No problems detected.</p><% } else { %>
<ul><% for (GCProblemType problem : hbs.gcProblems) { %><li><%= problem.getDisplayText() %></li><% } %></ul>
<% } %>
<% if (hbs.isMemoryLeak) { %><p>Memory leak: the application is suffering from a memory leak.</p><% } %>
<% if (hbs.isConsecutiveFullGC) { %><p><%= hbs.consecutiveFullGCHTMLBuilder.toConsecutiveFullGCContent() %></p><% } %>
<% if (hbs.isLongPause) { %><p><%= hbs.gcDurationHTMLBuilder.toLongPauseContent() %></p><% } %>
<% if (hbs.isThroughputSuffering) { %><p><%= hbs.throughputHTMLBuilder.toThroughputContent() %></p><% } %>
<% if (hbs.isAppWaitingForResources) { %><div><%= hbs.appWaitingHTMLBuilder.toTimeAnalysisContent() %></div><% } %>
<% if (hbs.isSysMoreThanUserTime) { %><div><%= hbs.sysMoreUserTimeHTMLBuilder.toTimeAnalysisContent() %></div><% } %>
<% if (hbs.isMetadataGCThresholdHit) { %><p><%= hbs.metadataThresholdHTMLBuilder.toContent() %></p><% } %>
<% if (hbs.isEvacuationFailure) { %><p><%= hbs.evacuationFailureIntelligence.toContent() %></p><% } %>
<% if (hbs.isSafePointFailure) { %><div><%= hbs.safePointIntelligence.toErrorContent() %></div><% } %>
<% if (hbs.isAllocationStall) { %><p><%= hbs.allocationStallHTMLBuilder.toContent() %></p><% } %>
</div>

<h2>JVM memory size</h2>
<table id="jvmHeapSize" border="1">
<tr><th>Generation</th><th>Allocated</th><th>Peak</th></tr>
<% String[] names = {"Young Generation", "Old Generation", "Perm Generation", "Metaspace", "Total"};
   GenSize[] sizes = {heap.getYoungGen(), heap.getOldGen(), heap.getPermGen(), heap.getMetaSpace(), heap.getTotal()};
   for (int i = 0; i < names.length; i++) { if (sizes[i] == null) continue; %>
<tr><td><%= names[i] %></td><td><%= sizes[i].getAllocatedSize() %></td><td><%= sizes[i].getPeakSize() %></td></tr>
<% } %>
</table>

<h2>Key performance indicators</h2>
<table id="kpi" border="1">
<tr><td>Throughput</td><td><%= throughput == null ? "n/a" : throughput + "%" %></td></tr>
<tr><td>Avg pause GC time</td><td><%= avgPause == null ? "n/a" : DataFormatter.prettyTime(avgPause) %></td></tr>
<tr><td>Max pause GC time</td><td><%= maxPause == null ? "n/a" : DataFormatter.prettyTime(maxPause) %></td></tr>
</table>

<h2>GC duration</h2>
<div id="gcDuration"><%= hbs.gcDurationHTMLBuilder.toGCDurationSummary() %></div>
<form action="gc-duration-compute" method="post">
<input type="hidden" name="p" value="<%= session.getAttribute("p") %>">
<% if (String.valueOf(session.getAttribute("shareURL")).contains("&" + com.renvalor.util.Channel.CHANNEL_API)) { %><input type="hidden" name="channel" value="API"><% } %>
Interval <input name="i" size="6"> <select name="tu"><option>ms</option><option>sec</option></select>
<button type="submit">Compute</button>
</form>

<h2>GC statistics</h2>
<table id="gcStatistics" border="1">
<tr><td>Total created bytes</td><td><%= stats.getTotalCreatedBytes() %></td></tr>
<tr><td>Avg creation rate</td><td><%= stats.getAvgAllocationRate() %></td></tr>
<tr><td>Avg promotion rate</td><td><%= stats.getAvgPromotionRate() %></td></tr>
<tr><td>Duration</td><td><%= stats.getMeasurementDuration() %></td></tr>
<tr><td>Minor GC count</td><td><%= stats.getMinorGCCount() %></td></tr>
<tr><td>Minor GC total / avg / max time</td><td><%= stats.getMinorGCTotalTime() %> / <%= stats.getMinorGCAvgTime() %> / <%= stats.getMinorGCMaxTime() %></td></tr>
<tr><td>Full GC count</td><td><%= stats.getFullGCCount() %></td></tr>
<tr><td>Full GC total / avg / max time</td><td><%= stats.getFullGCTotalTime() %> / <%= stats.getFullGCAvgTime() %> / <%= stats.getFullGCMaxTime() %></td></tr>
</table>

<h2>GC causes</h2>
<table id="gcCauses" border="1">
<tr><th>Cause</th><th>Count</th></tr>
<% if (result.getGcLog().getFailuresCount() != null) for (Map.Entry<GCCauseType, GCCauseData> cause : result.getGcLog().getFailuresCount().entrySet()) { %>
<tr><td><%= cause.getKey().getDisplayText() %></td><td><%= cause.getValue().getCount() %></td></tr>
<% } %>
</table>

<h2>Safe points</h2>
<div id="safePoints"><%= hbs.safePointIntelligence.toContent() %></div>

<h2>Recommendations</h2>
<ul id="recommendations">
<% List<Recommendation> recommendations = new ArrayList<>();
   if (result.getJvmHeapSizeRecommendations() != null) recommendations.addAll(result.getJvmHeapSizeRecommendations());
   if (result.getGCCauseRecommendations() != null) recommendations.addAll(result.getGCCauseRecommendations());
   for (Recommendation recommendation : recommendations) { %>
<li><%= recommendation.getProblemStatement() %><% if (recommendation.getSolution() != null) { %><br/><%= recommendation.getSolution() %><% } %></li>
<% } %>
</ul>

<p><a id="export" href="data-exporter?d=GC_DURATION">Export the GC events (JSON)</a></p>

<h2>Rate this report</h2>
<form id="rating" onsubmit="rate(); return false;">
<input type="hidden" name="filePath_value" value="<%= session.getAttribute("p") %>">
Rating (1-5) <input name="rate_value" size="2"> Email <input name="email_value"> Comment <input name="review_content">
<button type="submit">Rate</button>
</form>
<script>
function rate() {
	fetch('rating', { method: 'POST', credentials: 'same-origin', body: new URLSearchParams(new FormData(document.getElementById('rating'))) })
		.then(function () { location.href = 'view-rating'; });
}
</script>
<% } %>
</body>
</html>
