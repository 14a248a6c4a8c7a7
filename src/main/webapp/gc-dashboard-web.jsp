<%@ page contentType="text/html;charset=UTF-8" import="com.renvalor.common.entity.User,com.renvalor.diamondgc.entity.ReportType,com.renvalor.diamondgc.reporter.dashboard.GCReportHTMLBuilder,com.renvalor.util.CodecUtil" %>
<%
	User user = (User) session.getAttribute("user");
	ReportType reportType = request.getServletPath().endsWith("-api.jsp") ? ReportType.API : ReportType.WEB;
	GCReportHTMLBuilder builder = user == null ? null : new GCReportHTMLBuilder(user, reportType, request);
%>
<!DOCTYPE html>
<html>
<head><title>GC reports</title></head>
<body>
<h1><%= reportType == ReportType.API ? GCReportHTMLBuilder.API_REPORTS_TEXT : GCReportHTMLBuilder.WEB_REPORTS_TEXT %></h1>
<% if (builder == null) { %><p id="error">Please sign in to see your reports.</p><% } else { %>
<p>Reports: <span id="total"><%= builder.getTotalReportCount() %></span>, with problems: <%= builder.getTotalProblemCount() %></p>
<table id="reports" border="1">
<tr><th></th><th>Date</th><% if (reportType == ReportType.API) { %><th>Origin</th><% } %><th>File</th><th>Throughput</th>
<% if (reportType == ReportType.WEB) { %><th>Avg pause</th><% } %><th>Max pause</th><th>Status</th><th></th></tr>
<%= builder.getReportTable() %>
</table>
<form id="deleteForm" action="delete-report" method="post" onsubmit="collectReportIds()">
<input type="hidden" name="userId" value="<%= CodecUtil.base64Encode(String.valueOf(user.getUserId())) %>">
<input type="hidden" name="application" value="<%= CodecUtil.base64Encode(com.renvalor.util.App.GC_EASY.toString()) %>">
<input type="hidden" name="reportId" id="reportId">
<button type="submit">Delete selected reports</button>
</form>
<script>
function setReportId(id) { document.getElementById('reportId').value = id; document.getElementById('deleteForm').submit(); }
function collectReportIds() {
	var ids = [];
	document.querySelectorAll('input.check:checked').forEach(function (box) { ids.push(box.value); });
	document.getElementById('reportId').value = ids.join(',');
}
</script>
<% } %>
</body>
</html>
