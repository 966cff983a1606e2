<%@ page contentType="text/html;charset=UTF-8" import="com.adventnet.iam.xss.IAMEncoder" %>
<%-- AddZohoID's page: the form that POST /addzohoid takes (the new user name uname, and the captcha of cdigest the first time). --%>
<html><head><title>Add a user name</title></head><body>
<form method="post" action="${pageContext.request.contextPath}/addzohoid">
User name <input name="uname"><br>
<img src="${pageContext.request.contextPath}/accounts/captcha?cdigest=${IAMEncoder.encodeHTML(param.cdigest)}"> <input name="captcha"><input type="hidden" name="cdigest" value="${IAMEncoder.encodeHTML(param.cdigest)}"><br>
<input type="submit" value="Add">
</form></body></html>
