<%@ page contentType="text/html;charset=UTF-8" import="com.adventnet.iam.xss.IAMEncoder" %>
<%-- SignUpHandler sends the browser here after a sign-up with a mobile number: the code the SMS brings, posted to /u/verifyotp. --%>
<html><head><title>Verify your mobile</title></head><body>
<form method="post" action="${pageContext.request.contextPath}/u/verifyotp">
Code <input name="otpcode"><input type="hidden" name="serviceurl" value="${IAMEncoder.encodeHTML(param.serviceurl)}"><input type="hidden" name="servicename" value="${IAMEncoder.encodeHTML(param.servicename)}"> <input type="submit" value="Verify">
</form>
<form method="post" action="${pageContext.request.contextPath}/u/resendCode"><input type="submit" value="Resend the code"></form>
</body></html>
