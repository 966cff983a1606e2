<%@ page contentType="text/html;charset=UTF-8" import="com.adventnet.iam.xss.IAMEncoder" %>
<%-- Sign-up page of SignUp (/iam/register): the form that POST /iam/register takes, with the captcha of cdigest
     (a new digest from /accounts/captcha?action=newcaptcha). redirect_to_iam3_signup sends to /register. --%>
<html><head><title>Sign up</title></head><body>
<% if("true".equals(request.getAttribute("redirect_to_iam3_signup"))) { %><p><a href="${pageContext.request.contextPath}/register">Sign up</a></p><% } %>
<form method="post" action="${pageContext.request.contextPath}/iam/register">
Email <input name="EMAIL_ID" value="${IAMEncoder.encodeHTML(param.EMAIL_ID)}"><br>
Password <input type="password" name="PASSWORD"><br>
Name <input name="FIRST_NAME"><br>
<img src="${pageContext.request.contextPath}/accounts/captcha?cdigest=${IAMEncoder.encodeHTML(param.cdigest)}"> <input name="captcha"><input type="hidden" name="cdigest" value="${IAMEncoder.encodeHTML(param.cdigest)}"><br>
<input type="hidden" name="INVITE_ZOID" value="${IAMEncoder.encodeHTML(INVITE_ZOID)}">
<input type="hidden" name="INVITE_ZGID" value="${IAMEncoder.encodeHTML(INVITE_ZGID)}">
<input type="hidden" name="ORG_DIGEST" value="${IAMEncoder.encodeHTML(ORG_DIGEST)}">
<input type="hidden" name="G_EMAIL" value="${IAMEncoder.encodeHTML(EMAIL_ID)}">
<input type="hidden" name="G_DIGEST" value="${IAMEncoder.encodeHTML(param.DIGEST)}">
<input type="hidden" name="servicename" value="${IAMEncoder.encodeHTML(param.servicename)}">
<input type="hidden" name="serviceurl" value="${IAMEncoder.encodeHTML(param.serviceurl)}">
<input type="submit" value="Sign up">
</form></body></html>
