<%@ page contentType="text/html;charset=UTF-8" import="com.adventnet.iam.xss.IAMEncoder" %>
<%-- TFAServlet's recovery page (/tfa/recovery): the user's email and the form that posts a recovery code to /tfa/verify. --%>
<html><head><title>Recovery code</title></head><body>
<p>${IAMEncoder.encodeHTML(email)}</p>
<form method="post" action="${pageContext.request.contextPath}/tfa/verify">Recovery code <input name="code"> <input type="submit" value="Verify"></form>
</body></html>
