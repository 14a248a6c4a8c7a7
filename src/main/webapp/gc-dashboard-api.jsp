<%@ include file="gc-dashboard-web.jsp" %>
