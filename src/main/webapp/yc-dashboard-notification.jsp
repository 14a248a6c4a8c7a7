<%@ page contentType="text/html; charset=UTF-8" import="com.renvalor.ycrash.dao.NotificationLSDAO,com.renvalor.ycrash.ui.DashboardNotificationHTMLBuilder" %>
<!DOCTYPE html>
<html><head><title>Notifications</title></head>
<body>
<h1>Notification rules</h1>
<form id="rule" onsubmit="save(); return false;">
<input type="hidden" name="operation" value="CREATE"/>
<input type="hidden" name="id"/>
Host <input name="host"/> App <input name="app"/> E-mails <input name="emails"/>
<input type="hidden" name="isActive" value="true"/>
<button type="submit">Save</button>
</form>
<p id="message"></p>
<div id="rules"><%= DashboardNotificationHTMLBuilder.buildNotificationPanels(new NotificationLSDAO().selectAll()) %></div>
<script>
function post(params) {
	return fetch("notification", {method: "POST", body: new URLSearchParams(params)}).then(function(r) { return r.text(); })
		.then(function(t) { if (t === "success") { location.reload(); } else { document.getElementById("message").innerHTML = t; } });
}
function save() { post(new FormData(document.getElementById("rule"))); }
// The rule panels name the rule's status box (e.g. "#isActive1") and give the e-mails as a list ("[a, b]")
function performCRUD(operation, id, statusBox) { post({operation: operation, id: id, isActive: document.querySelector(statusBox).checked}); }
function editNotification(id, host, app, emails, statusBox) {
	var form = document.getElementById("rule").elements;
	form["operation"].value = "UPDATE";
	form["id"].value = id;
	form["host"].value = host;
	form["app"].value = app;
	form["emails"].value = emails.replace(/^\[|\]$/g, "").split(", ").join(",");
	form["isActive"].value = document.querySelector(statusBox).checked;
}
function deleteNotification(id) { post({operation: "DELETE", id: id}); }
</script>
</body></html>
