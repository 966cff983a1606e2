<%@ page contentType="text/html;charset=UTF-8" import="com.adventnet.iam.xss.IAMEncoder" %>
<%-- TFAServlet's page (/tfa/configure) for a user with two-factor authentication on: the user (zuid) and how the
     recovery codes are kept (POST /tfapref/savetext: 1 download, 2 print, 3 mail to email with the password). --%>
<html><head><title>Recovery codes</title></head><body>
<p>User ${IAMEncoder.encodeHTML(zuid)}</p>
<form method="post" action="${pageContext.request.contextPath}/tfapref/savetext">
<select name="savepref"><option value="1">Download</option><option value="2">Print</option><option value="3">Mail</option></select>
Email <input name="email"> Password <input type="password" name="pass"> <input type="submit" value="Save">
</form></body></html>
