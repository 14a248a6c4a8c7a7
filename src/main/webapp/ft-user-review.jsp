<%@ page contentType="text/html;charset=UTF-8" import="java.util.UUID,com.renvalor.fastthread.entity.*,org.apache.commons.lang3.StringEscapeUtils" %>
<%
	FTReviewsModel model = (FTReviewsModel) session.getAttribute("FTReviewsModel");
	AnalysisResult report = (AnalysisResult) session.getAttribute("fastThreadAnalysisResult1");
	String filePath = report == null || report.getOneLineFilePath() == null ? "" : report.getOneLineFilePath();
%>
<!DOCTYPE html>
<html>
<head><title>Thread dump analysis - reviews</title></head>
<body>
<h1>Reviews</h1>
<% if (model == null) { %><p>No reviews yet.</p><% } else { %>
<table border="1" id="ratings">
<tr><td>5 stars</td><td><%= model.getStarRating5() %></td></tr>
<tr><td>4 stars</td><td><%= model.getStarRating4() %></td></tr>
<tr><td>3 stars</td><td><%= model.getStarRating3() %></td></tr>
<tr><td>2 stars</td><td><%= model.getStarRating2() %></td></tr>
<tr><td>1 star</td><td><%= model.getStarRating1() %></td></tr>
</table>
<ul id="comments">
<% if (model.getReviewsWithComment() != null) for (FTReview review : model.getReviewsWithComment()) { %>
<li><%= review.getStarRating() %> stars: <%= StringEscapeUtils.escapeHtml4(String.valueOf(review.getComment())) %> <%= review.presentablName() %></li>
<% } %>
</ul>
<% } %>
<form id="rating" onsubmit="rate(); return false;">
	<p>Rating (1-5): <input type="number" name="rate_value" min="1" max="5"/></p>
	<p>Comment: <textarea name="review_content"></textarea></p>
	<p>E-mail: <input type="text" name="email_value"/></p>
	<input type="hidden" name="filePath_value" value="<%= StringEscapeUtils.escapeHtml4(filePath) %>"/>
	<input type="hidden" name="oTxnId_value" value="<%= UUID.randomUUID() %>"/>
	<p><input type="submit" value="Rate"/></p>
</form>
<script>
function rate() {
	fetch('ft-rating', { method: 'POST', credentials: 'same-origin', body: new URLSearchParams(new FormData(document.getElementById('rating'))) })
		.then(function () { location.href = 'ft-view-rating'; });
}
</script>
</body>
</html>
