<%@ page contentType="text/html;charset=UTF-8" import="com.adventnet.iam.xss.IAMEncoder" %>
<%-- The SAML logout post form: ACTION, LOGOUT_URL, LOGOUT_REQUEST or LOGOUT_RESPONSE, RELAY_STATE_URL. --%>
<html><head><title>SAML</title></head><body>
<form method="post" action="${IAMEncoder.encodeHTML(LOGOUT_URL)}">
<% if(request.getAttribute("LOGOUT_REQUEST") != null) { %><input type="hidden" name="SAMLRequest" value="${IAMEncoder.encodeHTML(LOGOUT_REQUEST)}"><% } %>
<% if(request.getAttribute("LOGOUT_RESPONSE") != null) { %><input type="hidden" name="SAMLResponse" value="${IAMEncoder.encodeHTML(LOGOUT_RESPONSE)}"><% } %>
<input type="hidden" name="RelayState" value="${IAMEncoder.encodeHTML(RELAY_STATE_URL)}">
<input type="submit" value="${IAMEncoder.encodeHTML(ACTION)}">
</form></body></html>
