<%@ page contentType="text/html;charset=UTF-8" import="com.renvalor.framework.servlet.SAMLFilter,com.renvalor.util.StringUtil" %>
<%
	// SAML assertion consumer (SAMLSettingsLoader names this page): the identity provider posts its answer here
	if (request.getParameter("SAMLResponse") != null) {
		String authenticatedUser = SAMLFilter.getAuthenticatedUser(SAMLFilter.printRequestContents(request));
		if (!StringUtil.isValid(authenticatedUser)) {
			out.print(SAMLFilter.AUTH_FAILED_HTML);
			return;
		}
		SAMLFilter.initializeSession(request, authenticatedUser);
		String relayState = request.getParameter("RelayState");
		String self = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + "/";
		if (StringUtil.isValid(relayState) && relayState.startsWith(self)) {
			response.sendRedirect(relayState);
			return;
		}
	}
%>
<!DOCTYPE html>
<html>
<head><title>Home</title></head>
<body>
<h1>Home</h1>
<p id="user"><%= session.getAttribute(SAMLFilter.AUTH_USER) == null ? "" : session.getAttribute(SAMLFilter.AUTH_USER) %></p>
<ul>
<li><a href="gc-index.jsp">GCeasy</a></li>
<li><a href="ft-index.jsp">fastThread</a></li>
<li><a href="heap-index.jsp">heapHero</a></li>
<li><a href="yc-dashboard-calendar.jsp">yCrash</a></li>
</ul>
</body>
</html>
