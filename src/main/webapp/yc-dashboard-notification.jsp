<%@ page contentType="text/html; charset=UTF-8" import="com.renvalor.ycrash.dao.NotificationLSDAO,com.renvalor.ycrash.ui.DashboardNotificationHTMLBuilder" %>
<!DOCTYPE html>
<html><head><title>Notifications</title></head>
<body>
<h1>Notification rules</h1>
<form id="rule" onsubmit="save(); return false;">
<input type="hidden" name="operation" value="CREATE"/>
Host <input name="host"/> App <input name="app"/> E-mails <input name="emails"/>
<input type="hidden" name="isActive" value="true"/>
<button type="submit">Add</button>
</form>
<p id="message"></p>
<div id="rules"><%= DashboardNotificationHTMLBuilder.buildNotificationPanels(new NotificationLSDAO().selectAll()) %></div>
<script>
function post(params) {
	return fetch("notification", {method: "POST", body: new URLSearchParams(params)}).then(function(r) { return r.text(); })
		.then(function(t) { if (t === "success") { location.reload(); } else { document.getElementById("message").innerHTML = t; } });
}
function save() { post(new FormData(document.getElementById("rule"))); }
function editNotification(id, host, app, emails, isActive) { post({operation: "UPDATE", id: id, host: host, app: app, emails: emails, isActive: isActive}); }
function deleteNotification(id) { post({operation: "DELETE", id: id}); }
</script>
</body></html>
