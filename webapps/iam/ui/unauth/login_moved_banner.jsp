<%@ page contentType="text/html;charset=UTF-8" import="com.adventnet.iam.xss.IAMEncoder" %>
<%-- SignIn shows this on /login when the service signs in at /signin (remove.iam.old.login). --%>
<html><head><title>Sign in has moved</title></head><body>
<p>Sign in has moved. <a href="${pageContext.request.contextPath}/signin?servicename=${IAMEncoder.encodeURL(param.servicename)}&serviceurl=${IAMEncoder.encodeURL(param.serviceurl)}">Sign in</a></p>
</body></html>
