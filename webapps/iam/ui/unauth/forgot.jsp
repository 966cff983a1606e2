<%@ page contentType="text/html;charset=UTF-8" import="com.adventnet.iam.xss.IAMEncoder" %>
<%-- Password's forgot-password page (/password): msg of the last step, prefData (reset options) of a cross-DC reset,
     and the form that POST /password takes (email, the captcha of cdigest). --%>
<html><head><title>Forgot password</title></head><body>
<p>${IAMEncoder.encodeHTML(msg)}</p>
<p>${IAMEncoder.encodeHTML(prefData)}</p>
<form method="post" action="${pageContext.request.contextPath}/password">
Email <input name="email" value="${IAMEncoder.encodeHTML(param.email)}"><br>
<img src="${pageContext.request.contextPath}/accounts/captcha?cdigest=${IAMEncoder.encodeHTML(param.cdigest)}"> <input name="captcha"><input type="hidden" name="cdigest" value="${IAMEncoder.encodeHTML(param.cdigest)}"><br>
<input type="hidden" name="serviceurl" value="${IAMEncoder.encodeHTML(param.serviceurl)}">
<input type="submit" value="Send">
</form>
<form method="post" action="${pageContext.request.contextPath}/password/selectpref">
<select name="prefOption"><option value="email">email</option><option value="otp">otp</option></select> Email <input name="email"> Mobile <input name="mobile">
<input type="submit" value="Reset by">
</form></body></html>
