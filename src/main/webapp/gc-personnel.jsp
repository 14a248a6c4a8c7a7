<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Personnel details</title></head>
<body>
<h1>Personnel details</h1>
<form action="update-personnel-details" method="post">
<p>Name <input name="name"></p>
<p>E-mail <input name="emailId"></p>
<p>Password <input type="password" name="password"></p>
<p>Company <input name="companyName"></p>
<p>Phone <input name="phoneNum"></p>
<button type="submit">Save</button>
</form>
</body>
</html>
