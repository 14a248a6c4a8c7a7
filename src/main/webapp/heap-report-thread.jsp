<%@ page contentType="text/html;charset=UTF-8" import="com.renvalor.heaphero.entity.web.WebResponse,com.renvalor.heaphero.ui.TDProcessServlet,org.apache.commons.lang3.StringEscapeUtils" %>
<% WebResponse r = (WebResponse) session.getAttribute("hdJsonResponse"); %>
<!DOCTYPE html>
<html>
<head><title>Heap dump analysis - threads</title></head>
<body>
<% if (r == null) { %>
<p id="error">No heap dump report in this session. Please upload the heap dump again.</p>
<% } else { %>
<h1>Threads of the heap dump</h1>
<p id="ftConfig"><%= TDProcessServlet.FT_CONFIG_MSG %></p>
<pre id="threadDump"><%= r.ee.textThreadDump == null ? "" : StringEscapeUtils.escapeHtml4(r.ee.textThreadDump) %></pre>
<% } %>
<p><a href="heap-report2_0.jsp">Back to the report</a></p>
</body>
</html>
