<%@ page contentType="text/html;charset=UTF-8" import="com.adventnet.iam.xss.IAMEncoder" %>
<%-- The confirmation page of Confirmation, GroupInvitation and UserAction: the outcome (cause) and, while the link's
     digest (uid, or DIGEST) is still to be confirmed, the form that posts it with the PASSWORD to the same link (requestURI). --%>
<html><head><title>Confirmation</title></head><body>
<p>${IAMEncoder.encodeHTML(cause)}</p>
<% if(request.getAttribute("cause") == null) { %>
<form method="post" action="${pageContext.request.contextPath}${IAMEncoder.encodeHTML(requestURI)}">
<input type="hidden" name="DIGEST" value="${IAMEncoder.encodeHTML(empty param.uid ? param.DIGEST : param.uid)}">
Password <input type="password" name="PASSWORD"> <input type="submit" value="Confirm">
</form>
<% } %>
</body></html>
