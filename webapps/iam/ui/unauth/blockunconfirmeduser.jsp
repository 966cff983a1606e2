<%@ page contentType="text/html;charset=UTF-8" import="com.adventnet.iam.xss.IAMEncoder" %>
<%-- BlockUnconfirmedUser's page for a user who has not confirmed the account: resend the mail or change the email (POST /unconfirmed). --%>
<html><head><title>Confirm your account</title></head><body>
<p>Your account is not confirmed. ${IAMEncoder.encodeHTML(ERROR_CODE)}</p>
<form method="post" action="${pageContext.request.contextPath}/unconfirmed">
<input type="hidden" name="user" value="${IAMEncoder.encodeHTML(param.user)}">
<input type="hidden" name="servicename" value="${IAMEncoder.encodeHTML(param.servicename)}">
<input type="hidden" name="serviceurl" value="${IAMEncoder.encodeHTML(param.serviceurl)}">
Email <input name="email"><br>
<button name="action" value="mail">Resend the confirmation mail</button> <button name="action" value="email">Change the email</button>
</form></body></html>
