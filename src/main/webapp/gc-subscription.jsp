<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Subscription</title></head>
<body>
<h1>Subscription</h1>
<p>Signed in as <%= session.getAttribute("user") == null ? "" : ((com.renvalor.common.entity.User) session.getAttribute("user")).getEmail() %>.</p>
<form action="stripe-payment" method="post">
<p>Card token <input name="token"></p>
<p>E-mail <input name="email"></p>
<button type="submit">Subscribe</button>
</form>
</body>
</html>
