<%@ page contentType="text/html;charset=UTF-8" import="com.adventnet.iam.xss.IAMEncoder" %>
<%-- AccountInvitation's page of an invitation sent to a mobile number: the invitation (jdigestobj), the invited user
     when known, the reject link (rurl) and the code the SMS brings, posted to the invitation's OTP action. --%>
<html><head><title>Invitation</title></head><body>
<p>${IAMEncoder.encodeHTML(jdigestobj.emailId)} ${IAMEncoder.encodeHTML(user.primaryEmail)}</p>
<form method="post" action="${pageContext.request.contextPath}/accounts/sendInvitaionOtpSms"><input type="hidden" name="digest" value="${IAMEncoder.encodeHTML(param.digest)}"><input type="submit" value="Send the code"></form>
<form method="post" action="${pageContext.request.contextPath}/accounts/verifyInivitaionOtp"><input type="hidden" name="digest" value="${IAMEncoder.encodeHTML(param.digest)}">Code <input name="code"> <input type="submit" value="Verify"></form>
<p><a href="${IAMEncoder.encodeHTML(rurl)}">Reject</a></p>
</body></html>
