<%@ include file="gc-billing.jsp" %>
