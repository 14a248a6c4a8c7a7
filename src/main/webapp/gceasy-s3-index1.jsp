<%@ page contentType="text/html;charset=UTF-8" import="com.renvalor.diamondgc.util.GCEasyS3FormBuilder" %>
<% GCEasyS3FormBuilder form = new GCEasyS3FormBuilder(); form.build(request); %>
<!DOCTYPE html>
<html>
<head><title>GC log analysis</title></head>
<body>
<h1>GC log analysis</h1>
<%@ include file="/WEB-INF/s3-upload-form.jspf" %>
</body>
</html>
