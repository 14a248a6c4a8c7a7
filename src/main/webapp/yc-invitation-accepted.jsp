<%@ page contentType="text/html;charset=UTF-8" import="com.renvalor.common.entity.User,com.renvalor.util.CodecUtil" %>
<% String message = (String) request.getAttribute("message"); User invitedUser = (User) request.getAttribute("invitedUser"); %>
<!DOCTYPE html>
<html>
<head><title>Team invitation</title></head>
<body>
<% if (message != null) { %>
<%= message %>
<% } else if (invitedUser != null) { %>
<h1>Set your password</h1>
<p>Set a password for <%= invitedUser.getEmail() %>, then open the invitation link again.</p>
<form action="reset-password" method="post">
<input type="hidden" name="userId" value="<%= CodecUtil.base64Encode(String.valueOf(invitedUser.getUserId())) %>">
<input type="hidden" name="key" value="<%= request.getAttribute("resetKey") %>">
<p>Password <input type="password" name="password"></p>
<p>Confirm password <input type="password" name="confirm_password"></p>
<button type="submit">Save</button>
</form>
<% } %>
</body>
</html>
