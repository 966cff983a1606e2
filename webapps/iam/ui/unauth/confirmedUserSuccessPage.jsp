<%@ page contentType="text/html;charset=UTF-8" import="com.adventnet.iam.xss.IAMEncoder" %>
<%-- UserAction sends the browser here once a blocked, unconfirmed user has verified the mobile (/u/verifyotp). --%>
<html><head><title>Confirmed</title></head><body>
<p>Your account is confirmed. <a href="${pageContext.request.contextPath}/signin?servicename=${IAMEncoder.encodeURL(param.servicename)}&amp;serviceurl=${IAMEncoder.encodeURL(param.serviceurl)}">Sign in</a></p>
</body></html>
