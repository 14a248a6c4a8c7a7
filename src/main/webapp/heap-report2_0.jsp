<%@ page contentType="text/html;charset=UTF-8" import="com.renvalor.heaphero.entity.web.*,com.renvalor.heaphero.entity.HDMetaData,org.apache.commons.lang3.StringEscapeUtils" %>
<%!
	// One problem section: its figures, then the tables the report builders wrote (HTML rows).
	static String section(String title, String id, SectionResponse s) {
		if (s == null || !s.isDetected) {
			return "<h2 id=\"" + id + "\">" + title + "</h2><p>Not detected.</p>";
		}
		return "<h2 id=\"" + id + "\">" + title + "</h2><p>Total: " + s.totalCount + (s.uniqueCount != null ? ", unique: " + s.uniqueCount : "")
				+ (s.inefficientCount != null ? ", inefficient: " + s.inefficientCount : "") + ", overhead: " + s.overhead + "</p>"
				+ (s.isHistogram && s.histogram != null ? "<table border=\"1\">" + s.histogram + "</table>" : "")
				+ (s.typeHistogram != null ? "<table border=\"1\">" + s.typeHistogram + "</table>" : "")
				+ (s.isReferencesHistogram && s.referencesHistogram != null ? "<table border=\"1\">" + s.referencesHistogram + "</table>" : "");
	}
%>
<%
	WebResponse r = (WebResponse) session.getAttribute("hdJsonResponse");
	HDMetaData md = (HDMetaData) session.getAttribute("hdMetaData");
%>
<!DOCTYPE html>
<html>
<head><title>Heap dump analysis report</title></head>
<body>
<% if (r == null) { %>
<p id="error">No heap dump report in this session. Please upload the heap dump again.</p>
<% } else { HeapStatsResponse h = r.heapStatsResponse; %>
<h1>Heap dump analysis report</h1>
<p>File: <span id="file"><%= md == null || md.getOriginalFileName() == null ? "" : StringEscapeUtils.escapeHtml4(md.getOriginalFileName()) %></span>
 &middot; analysed by <%= r.processor %> &middot; <%= r.timestamp %></p>
<h2 id="statistics">Heap statistics</h2>
<table border="1" id="heapStats">
<tr><td>Heap size</td><td><%= h.totalCount %></td></tr>
<tr><td>Objects</td><td><%= h.objectCount %></td></tr>
<tr><td>Classes</td><td><%= h.classCount %></td></tr>
<tr><td>Threads</td><td><%= h.threadCount %></td></tr>
<% if (h.classLoaders != null) { %><tr><td>Class loaders</td><td><%= h.classLoaders %></td></tr><% } %>
<% if (h.gcRoots != null) { %><tr><td>GC roots</td><td><%= h.gcRoots %></td></tr><% } %>
<% if (h.wastedMemory != null) { %><tr><td>Wasted memory</td><td><%= h.wastedMemory %></td></tr><% } %>
</table>
<% if (r.memLeakSuspects != null) { %><h2 id="leakSuspects">Memory leak suspects</h2><%= r.memLeakSuspects.largeObjects %><% } %>
<h2 id="largeClasses">Largest classes</h2>
<table border="1"><%= r.largeClassesResponse.buildLargeClasses == null ? "" : r.largeClassesResponse.buildLargeClasses %></table>
<h2 id="largeObjects">Largest objects</h2>
<table border="1"><%= r.largeObjectsResponse.largeObjects %></table>
<%= section("Duplicate strings", "dStrings", r.dStrings) %>
<%= section("Duplicate objects", "dObjects", r.dObjects) %>
<%= section("Duplicate primitive arrays", "dPrimitiveArrays", r.dPrimitiveArrays) %>
<%= section("Inefficient collections", "iCollections", r.iCollections) %>
<%= section("Inefficient object arrays", "iObjectArrays", r.iObjectArrays) %>
<%= section("Inefficient primitive arrays", "iPrimitiveArrays", r.iPrimitiveArrays) %>
<%= section("Boxed numbers", "boxedNumbers", r.boxedNumbers) %>
<h2 id="objectHeaders">Object headers</h2>
<% if (r.objectHeadersResponse.isObjectHeadersDetected) { %><p><%= r.objectHeadersResponse.allHeaderSize %></p><table border="1"><%= r.objectHeadersResponse.objectHeadersHistogram %></table><% } else { %><p>Not detected.</p><% } %>
<h2 id="finalization">Objects waiting for finalization</h2>
<% if (r.finalizationResponse.isFinalizationDetected) { %><p><%= r.finalizationResponse.finalizationOverhead %></p><%= r.finalizationResponse.finalizationObjectTree %><% } else { %><p>Not detected.</p><% } %>
<h2 id="heapSize">Heap size recommendation</h2>
<p><%= r.ee.heapSizeConfig == null ? "" : StringEscapeUtils.escapeHtml4(r.ee.heapSizeConfig).replace("\n", "<br/>") %></p>
<h2 id="threads">Threads</h2>
<% if (r.ee.threadReportHyperlinkContent != null) { %><p><%= r.ee.threadReportHyperlinkContent %></p><% } %>
<%= r.ee.htmlThreadDump == null ? "" : r.ee.htmlThreadDump %>
<h2 id="systemProperties">System properties</h2>
<% if (r.ee.isSystemPropertiesDetected) { %><table border="1"><%= r.ee.systemProperties %></table><% } else { %><p>Not reported in the heap dump.</p><% } %>
<p><a href="heap-dump-export">Download the report</a> &middot; <a href="hh-view-rating">Reviews</a></p>
<% } %>
</body>
</html>
