<%@ page contentType="text/html;charset=UTF-8" import="com.adventnet.iam.xss.IAMEncoder" %>
<%-- Password sends the browser here after texting a reset code to a recovery mobile: the form that POST /password/verifyotp takes. --%>
<html><head><title>Verify mobile</title></head><body>
<form method="post" action="${pageContext.request.contextPath}/password/verifyotp">
Code <input name="otpcode"><input type="hidden" name="serviceurl" value="${IAMEncoder.encodeHTML(param.serviceurl)}"><input type="submit" value="Verify">
</form>
<form method="post" action="${pageContext.request.contextPath}/password/resendcode"><input type="submit" value="Resend the code"></form>
</body></html>
