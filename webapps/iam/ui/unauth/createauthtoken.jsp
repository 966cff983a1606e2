<%@ page contentType="text/html;charset=UTF-8" import="com.adventnet.iam.xss.IAMEncoder" %>
<%-- APIAuthToken's page on GET /apiauthtoken/create: the form that POST /apiauthtoken/create takes. --%>
<html><head><title>Auth token</title></head><body>
<form method="post" action="${pageContext.request.contextPath}/apiauthtoken/create">
Scope <input name="SCOPE"><br>Name <input name="DISPLAY_NAME"><br><input type="submit" value="Generate">
</form></body></html>
