<%-- A client portal's SAML sign-in error (ClientSAMLHandler) --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Error</title></head>
<body><h1 id="message"><%= request.getAttribute("ERROR_MESSAGE") == null ? "" : request.getAttribute("ERROR_MESSAGE") %></h1></body></html>
