<%@ page contentType="text/html; charset=UTF-8" import="com.renvalor.util.SecurityUtil" %>
<%
	// The signed-in user's yCrash pages begin here: the form token is the session's id
	if (session.getAttribute("user") != null) {
		session.setAttribute(SecurityUtil.CSRF_TOKEN, session.getId());
	}
%>
<!DOCTYPE html>
<html><head><title>Incidents calendar</title></head>
<body>
<h1>Incidents calendar</h1>
<p>Total incidents this month: <span id="total"></span></p>
<table border="1"><tbody id="calendar"></tbody></table>
<h2>Upload the agent's archive</h2>
<form method="post" action="bundle-upload" enctype="multipart/form-data">
	<input type="hidden" name="<%= SecurityUtil.CSRF_TOKEN %>" value="<%= session.getAttribute(SecurityUtil.CSRF_TOKEN) != null ? session.getAttribute(SecurityUtil.CSRF_TOKEN) : "" %>"/>
	API key <input name="apiKey"/> Tags <input name="tags"/> Archive (.zip) <input type="file" name="bundleFile"/>
	<button type="submit">Upload</button>
</form>
<h2>Incidents of the day</h2>
<ul id="events"></ul>
<p>Apps: <span id="apps"></span></p>
<p>Hosts: <span id="hosts"></span></p>
<script>
function buildCalendar(y, m, d) {
	var q = (y ? "year=" + y + "&month=" + m + "&date=" + d : "") + "&ou=" + encodeURIComponent(new URLSearchParams(location.search).get("ou") || "");
	fetch("dashboard-calendar?" + q).then(function(r) { return r.json(); }).then(function(j) {
		document.getElementById("calendar").innerHTML = j.calendar;
		document.getElementById("events").innerHTML = j.events;
		document.getElementById("total").textContent = j.totalIncidents;
		document.getElementById("apps").textContent = j.appJSArray || "";
		document.getElementById("hosts").textContent = j.hostJSArray || "";
	});
}
buildCalendar();
</script>
</body></html>
