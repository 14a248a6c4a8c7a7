<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Reset password</title></head>
<body>
<h1>Reset password</h1>
<form action="reset-password" method="post">
<input type="hidden" name="userId" value="<%= request.getParameter("id") == null ? "" : request.getParameter("id").replace("\"", "") %>">
<input type="hidden" name="key" value="<%= request.getParameter("key") == null ? "" : request.getParameter("key").replace("\"", "") %>">
<p>New password <input type="password" name="password"></p>
<p>Confirm password <input type="password" name="confirm_password"></p>
<button type="submit">Reset</button>
</form>
</body>
</html>
