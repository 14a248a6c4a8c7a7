<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html><head><title>No data</title></head>
<body>
<% String dumpType = "gc".equals(request.getParameter("dumpType")) ? "GC log" : "td".equals(request.getParameter("dumpType")) ? "thread dump" : "heap dump"; %>
<% if ("t".equals(request.getParameter("fault"))) { %>
<p>The <%= dumpType %> of this incident could not be analysed.</p>
<p><%= session.getAttribute("faultDetails") != null ? org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(String.valueOf(session.getAttribute("faultDetails"))) : "" %></p>
<% } else { %>
<p>No <%= dumpType %> was captured for this incident.</p>
<% } %>
</body></html>
