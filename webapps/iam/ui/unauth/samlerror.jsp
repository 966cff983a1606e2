<%@ page contentType="text/html;charset=UTF-8" import="com.adventnet.iam.xss.IAMEncoder" %>
<%-- Error page of the SAML and federated sign-in paths: ERROR_MESSAGE. --%>
<html><head><title>Sign in failed</title></head><body><p>${IAMEncoder.encodeHTML(ERROR_MESSAGE)}</p></body></html>
