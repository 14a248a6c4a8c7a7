<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>GC log analysis</title></head>
<body>
<h1>GC log analysis</h1>
<ul>
<li><a href="gceasy-s3-index1.jsp">Upload a GC log</a></li>
<li><a href="view-rating">Reviews</a></li>
<li><a href="gc-threshold.jsp">GC thresholds</a></li>
<li><a href="./gc-signup-twitter-start">Sign in with Twitter</a></li>
</ul>
</body>
</html>
