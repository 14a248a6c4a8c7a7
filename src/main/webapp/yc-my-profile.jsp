<%@ page contentType="text/html;charset=UTF-8" import="com.renvalor.common.entity.User" %>
<% User user = (User) session.getAttribute("user"); %>
<!DOCTYPE html>
<html>
<head><title>My Profile</title></head>
<body>
<jsp:include page="yc-gc-menu.jsp"/>
<h1>My Profile</h1>
<form action="yc-my-profile" method="post">
<p>Name <input name="name" value="<%= user != null && user.getName() != null ? user.getName() : "" %>"></p>
<p>E-mail <input name="emailId" value="<%= user != null ? user.getEmail() : "" %>"></p>
<p>Phone <input name="phoneNum" value="<%= user != null && user.getPhoneNum() != null ? user.getPhoneNum() : "" %>"></p>
<button type="submit">Save</button>
</form>
</body>
</html>
