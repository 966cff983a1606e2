<%@ page contentType="text/html;charset=UTF-8" import="com.adventnet.iam.xss.IAMEncoder" %>
<%-- TFAServlet's second-factor page (/tfa/auth, /mfa/auth): the user (zuid), the mobile the code went to (phoneNo), the
     kind of factor (is.smart.phone, is.exo.auth, is.yubikey.auth with its challenge) and the forms of /tfa/verify and /tfa/resend. --%>
<html><head><title>Two-factor authentication</title></head><body>
<p>User ${IAMEncoder.encodeHTML(zuid)}. Mobile: ${IAMEncoder.encodeHTML(phoneNo)}. Authenticator app: ${requestScope['is.smart.phone']}. Exo: ${requestScope['is.exo.auth']}. Security key: ${requestScope['is.yubikey.auth'] == true} ${IAMEncoder.encodeHTML(challenge)}</p>
<form method="post" action="${pageContext.request.contextPath}/tfa/verify">
Code <input name="code"> <input type="checkbox" name="remembertfa" value="true"> Trust this browser<br>
<input type="hidden" name="serviceurl" value="${IAMEncoder.encodeHTML(param.serviceurl)}"><input type="hidden" name="servicename" value="${IAMEncoder.encodeHTML(param.servicename)}">
<input type="submit" value="Verify">
</form>
<form method="post" action="${pageContext.request.contextPath}/tfa/resend"><input type="hidden" name="phoneno" value="${IAMEncoder.encodeHTML(phoneNo)}"><input type="hidden" name="type" value="0"><input type="submit" value="Resend the code"></form>
<p><a href="${pageContext.request.contextPath}/tfa/recovery">Use a recovery code</a></p>
</body></html>
