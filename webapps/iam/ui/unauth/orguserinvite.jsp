<%@ page contentType="text/html;charset=UTF-8" import="com.adventnet.iam.xss.IAMEncoder" %>
<%-- Confirmation's page of an invitation to an organization (/oia, /oir, /noia, /noir): the outcome (cause), the
     organization (ORG, orgname, ORG_CONTACT, currentOrg) and the invited email; while the invitation is open, the
     form that posts the DIGEST with the PASSWORD to the same link (requestURI). --%>
<html><head><title>Organization invitation</title></head><body>
<p>${IAMEncoder.encodeHTML(cause)}</p>
<p>${IAMEncoder.encodeHTML(orgname)} ${IAMEncoder.encodeHTML(ORG)} ${IAMEncoder.encodeHTML(ORG_CONTACT)} ${IAMEncoder.encodeHTML(currentOrg.displayName)} ${IAMEncoder.encodeHTML(INVITE_EMAIL)} ${IAMEncoder.encodeHTML(EMAIL_ID)} ${IAMEncoder.encodeHTML(inviteEmail)}</p>
<% if(request.getAttribute("cause") == null) { %>
<form method="post" action="${pageContext.request.contextPath}${IAMEncoder.encodeHTML(requestURI)}">
<input type="hidden" name="DIGEST" value="${IAMEncoder.encodeHTML(param.DIGEST)}">
Password <input type="password" name="PASSWORD"> <input type="submit" value="Continue">
</form>
<% } %>
<% if(request.getAttribute("FROM_URL") != null) { %><p><a href="${IAMEncoder.encodeHTML(FROM_URL)}">Back</a></p><% } %>
</body></html>
