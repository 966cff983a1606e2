<%@ page contentType="text/html;charset=UTF-8" import="com.adventnet.iam.xss.IAMEncoder" %>
<%-- GroupInvitation's page of an invitation to a group: the outcome (cause), the invited EMAIL_ID and where to go next (REDIRECT_URL). --%>
<html><head><title>Group invitation</title></head><body>
<p>${IAMEncoder.encodeHTML(cause)} ${IAMEncoder.encodeHTML(EMAIL_ID)}</p>
<% if(request.getAttribute("REDIRECT_URL") != null) { %><p><a href="${IAMEncoder.encodeHTML(REDIRECT_URL)}">Continue</a></p><% } %>
</body></html>
