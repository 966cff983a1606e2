<%-- A federated sign-in, re-authentication or linking error: the message, or the message of the error code, and the provider --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<%
Object message = request.getAttribute("ERROR_MESSAGE");
Object errorCode = request.getAttribute("ERROR_CODE");
Object idp = request.getAttribute("idp");
if (message == null && errorCode != null) {
    message = com.zoho.accounts.internal.fs.FSConsumerUtil.getErrorMessage((Integer) errorCode, request, idp == null ? null : String.valueOf(idp));
}
%>
<html><head><title>Error</title></head>
<body>
<h1 id="message"><%= message == null ? "" : message %></h1>
<% if (idp != null) { %><p id="idp"><%= com.adventnet.iam.xss.IAMEncoder.encodeHTML(String.valueOf(idp)) %></p><% } %>
</body></html>
