<%@ page contentType="text/html; charset=UTF-8" import="com.renvalor.ycrash.report.AppSettingsHTMLBuilder,com.renvalor.entity.Org,com.renvalor.util.CloudUtil,com.renvalor.yccloud.dao.YCAppSettingsDAO" %>
<% Org org = CloudUtil.getOrg(request); %>
<!DOCTYPE html>
<html><head><title>App settings</title></head>
<body>
<h1>App settings</h1>
<form id="settings" onsubmit="save(); return false;">
<label><input type="checkbox" name="maskStatus" value="true"/> Mask heap data</label> <input name="maskText" value="0"/><br/>
<label><input type="checkbox" name="headlineStatus" value="true"/> Headline</label> <input name="headlineText"/><br/>
<label><input type="checkbox" name="dumpStatus" value="true"/> Download dumps</label><br/>
<label><input type="checkbox" name="deleteStatus" value="true"/> Delete reports</label>
<label><input type="checkbox" name="deleteAdmin" value="true"/> by admins</label>
<label><input type="checkbox" name="deleteMember" value="true"/> by members</label><br/>
<button type="submit">Save</button>
</form>
<p id="message"></p>
<div id="current"><%= AppSettingsHTMLBuilder.appSettings(new StringBuilder(), request, org != null ? new YCAppSettingsDAO().selectByOrgId(org.getOrgId()) : null) %></div>
<script>
function save() {
	fetch("yc-app-settings", {method: "POST", body: new URLSearchParams(new FormData(document.getElementById("settings")))})
		.then(function(r) { return r.json(); }).then(function(j) {
			document.getElementById("message").textContent = j.message || (j.status ? "Saved" : "");
			if (j.results) { document.getElementById("current").innerHTML = j.results; }
		});
}
</script>
</body></html>
