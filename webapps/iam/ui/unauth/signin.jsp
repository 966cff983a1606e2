<%@ page contentType="text/html;charset=UTF-8" import="com.adventnet.iam.xss.IAMEncoder" %>
<%-- Sign-in page of SignIn (/signin, /login, /onelogin): the cause of a failed sign-in and the form that POST /signin/auth takes.
     zcsrf_token must equal the _zcsr_tmp cookie. --%>
<html><head><title>Sign in</title></head><body>
<p>${IAMEncoder.encodeHTML(cause)} ${IAMEncoder.encodeHTML(ERROR_MESSAGE)}</p>
<form method="post" action="${pageContext.request.contextPath}/signin/auth">
Email or user name <input name="LOGIN_ID" value="${IAMEncoder.encodeHTML(param.LOGIN_ID)}"><br>
Password <input type="password" name="PASSWORD"><br>
<input type="checkbox" name="remember" value="2592000"> Keep me signed in<br>
<% if(Boolean.TRUE.equals(request.getAttribute("under.hip"))) { %>
<img src="${pageContext.request.contextPath}/accounts/captcha?cdigest=${IAMEncoder.encodeHTML(param.cdigest)}"> <input name="captcha"><input type="hidden" name="cdigest" value="${IAMEncoder.encodeHTML(param.cdigest)}"><br>
<% } %>
<input type="hidden" name="servicename" value="${IAMEncoder.encodeHTML(servicename)}">
<input type="hidden" name="serviceurl" value="${IAMEncoder.encodeHTML(param.serviceurl)}">
<input type="hidden" name="zcsrf_token" value="${IAMEncoder.encodeHTML(cookie._zcsr_tmp.value)}">
<input type="submit" value="Sign in">
</form>
<p><a href="${pageContext.request.contextPath}/password">Forgot password</a> <a href="${pageContext.request.contextPath}/iam/register">Sign up</a></p>
</body></html>
