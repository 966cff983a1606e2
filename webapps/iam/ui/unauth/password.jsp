<%@ page contentType="text/html;charset=UTF-8" import="com.adventnet.iam.xss.IAMEncoder" %>
<%-- Password's reset page (/password?DIGEST=...): the user (USER), the security question (passInfo) and the form that
     POST /password/reset takes with the digest as uid. --%>
<html><head><title>Reset password</title></head><body>
<p>${IAMEncoder.encodeHTML(USER.primaryEmail)}</p>
<form method="post" action="${pageContext.request.contextPath}/password/reset">
<input type="hidden" name="uid" value="${IAMEncoder.encodeHTML(param.uid)}">
New password <input type="password" name="pwd"><br>
<% if(request.getAttribute("passInfo") != null) { %>${IAMEncoder.encodeHTML(passInfo)} <input name="ans"><br><% } %>
<input type="checkbox" name="removewebsessions" value="true"> Sign out of other web sessions
<input type="checkbox" name="removedevicesessions" value="true"> Sign out of devices<br>
<input type="hidden" name="serviceurl" value="${IAMEncoder.encodeHTML(serviceurl)}">
<input type="submit" value="Reset">
</form></body></html>
