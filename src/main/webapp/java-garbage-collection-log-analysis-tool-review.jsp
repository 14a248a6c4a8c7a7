<%@ page contentType="text/html;charset=UTF-8" import="com.renvalor.diamondgc.entity.ReviewsModel,com.renvalor.diamondgc.entity.Review,org.apache.commons.lang3.StringEscapeUtils" %>
<% ReviewsModel model = (ReviewsModel) session.getAttribute("ReviewsModel"); %>
<!DOCTYPE html>
<html>
<head><title>GC log analysis reviews</title></head>
<body>
<h1>Reviews</h1>
<% if (model == null) { %><p>No reviews yet.</p><% } else { %>
<table id="ratings" border="1">
<tr><td>5 stars</td><td><%= model.getStarRating5() %></td></tr>
<tr><td>4 stars</td><td><%= model.getStarRating4() %></td></tr>
<tr><td>3 stars</td><td><%= model.getStarRating3() %></td></tr>
<tr><td>2 stars</td><td><%= model.getStarRating2() %></td></tr>
<tr><td>1 star</td><td><%= model.getStarRating1() %></td></tr>
</table>
<ul id="comments">
<% if (model.getReviewsWithComment() != null) for (Review review : model.getReviewsWithComment()) { %>
<li><%= review.getStarRating() %> stars: <%= StringEscapeUtils.escapeHtml4(String.valueOf(review.getComment())) %> <%= review.presentablName() %></li>
<% } %>
</ul>
<% } %>
</body>
</html>
