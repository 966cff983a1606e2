<%@ page contentType="text/html;charset=UTF-8" import="com.adventnet.iam.xss.IAMEncoder" %>
<%-- TFAServlet's setup page (/tfa/setup): the user (zuid) and the forms that register the authenticator device
     (/tfapref/mfa/setup; devicename in Base64) and turn the mode on with the password (/tfapref/mfa/activate). --%>
<html><head><title>Set up two-factor authentication</title></head><body>
<p>User ${IAMEncoder.encodeHTML(zuid)}</p>
<form method="post" action="${pageContext.request.contextPath}/tfapref/mfa/setup">
Device token <input name="devicetoken"> Device name <input name="devicename"> Type <input name="devicetype" value="1"> App <input name="appid">
<input type="hidden" name="apnsmode" value="production"><input type="hidden" name="osversion" value=""><input type="hidden" name="deviceinfo" value=""><input type="hidden" name="publickey" value="">
<input type="submit" value="Add the device">
</form>
<form method="post" action="${pageContext.request.contextPath}/tfapref/mfa/activate">
Device token <input name="devicetoken"> Mode <input name="mode"> Password <input type="password" name="password"> <input type="submit" value="Turn on">
</form></body></html>
