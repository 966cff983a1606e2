<%@ page contentType="text/html;charset=UTF-8" import="com.adventnet.iam.xss.IAMEncoder" %>
<%-- TFAServlet's page (/mfa/oneauth) when the organization asks for the authenticator app: the user (zuid). --%>
<html><head><title>Set up the authenticator app</title></head><body>
<p>User ${IAMEncoder.encodeHTML(zuid)}: your organization asks you to sign in with the authenticator app. <a href="${pageContext.request.contextPath}/tfa/setup">Set it up</a></p>
</body></html>
