<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html><head><title>Recent incidents</title></head>
<body>
<h1>Recent incidents</h1>
<form id="search">
	From <input type="date" name="startDate"> to <input type="date" name="endDate">
	Search <input type="text" name="appName">
	<input type="hidden" name="ou">
	<button type="submit">Search</button>
</form>
<ul id="incidents"></ul>
<p>Apps: <span id="apps"></span></p>
<p>Hosts: <span id="hosts"></span></p>
<p>Months: <span id="months"></span></p>
<script>
function search(e) {
	if (e) e.preventDefault();
	fetch("recent-incidents-search?" + new URLSearchParams(new FormData(document.getElementById("search")))).then(function(r) { return r.json(); }).then(function(j) {
		document.getElementById("incidents").innerHTML = j.incidentPanels;
		document.getElementById("apps").textContent = j.appJSArray || "";
		document.getElementById("hosts").textContent = j.hostJSArray || "";
		document.getElementById("months").textContent = j.monthJSArray || "";
	});
}
document.getElementById("search").ou.value = new URLSearchParams(location.search).get("ou") || "";
document.getElementById("search").addEventListener("submit", search);
search();
</script>
</body></html>
