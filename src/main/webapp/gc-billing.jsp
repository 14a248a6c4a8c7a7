<%@ page contentType="text/html;charset=UTF-8" import="com.renvalor.common.entity.User,com.renvalor.common.dashboard.BillingHTMLBuilder,com.renvalor.util.App" %>
<%
	User user = (User) session.getAttribute("user");
	App product = request.getServletPath().startsWith("/ft-") ? App.FAST_THREAD : App.GC_EASY;
%>
<!DOCTYPE html>
<html>
<head><title>Billing history</title></head>
<body>
<h1>Billing history</h1>
<table id="bills" border="1">
<tr><th>Date</th><th>Product</th><th>Plan</th><th>Amount</th><th>Status</th><th>Receipt</th></tr>
<%= BillingHTMLBuilder.buildBillingTable(user, product, request) %>
</table>
</body>
</html>
