<%@ page contentType="text/html;charset=UTF-8" import="com.renvalor.heaphero.util.HDS3FormBuilder" %>
<% HDS3FormBuilder form = new HDS3FormBuilder(); form.build(request); %>
<!DOCTYPE html>
<html>
<head><title>Heap dump analysis</title></head>
<body>
<h1>Heap dump analysis</h1>
<p>Heap dump (.hprof, or zipped / gzipped)</p>
<%@ include file="/WEB-INF/s3-upload-form.jspf" %>
</body>
</html>
