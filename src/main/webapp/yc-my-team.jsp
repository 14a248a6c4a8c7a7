<%@ page contentType="text/html;charset=UTF-8" import="com.renvalor.yccloud.servlet.YCCloudAddTeamMemberServlet" %>
<!DOCTYPE html>
<html>
<head><title>My Teams</title></head>
<body>
<jsp:include page="yc-gc-menu.jsp"/>
<h1>My Teams</h1>
<form action="yc-team" method="post">
<input type="hidden" name="type" value="create-team">
<p>Team name <input name="name"></p>
<button type="submit">Create Team</button>
</form>
<%= YCCloudAddTeamMemberServlet.buildUserTable(request) %>
</body>
</html>
