<%-- The sign-in error page (SAML/JWT sign-in and logout servlets, SigninUtil): the status code the request failed with --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.zoho.accounts.internal.IAMStatusCode.StatusCode" %>
<% StatusCode code = (StatusCode) request.getAttribute("statuscode"); %>
<html><head><title>Error</title></head>
<body>
<h1 id="code"><%= code != null ? code.getCode() : "" %></h1>
<p id="message"><%= code != null ? code.getMessage() : "" %></p>
<% if (request.getAttribute("serviceurl") != null) { %><a href="<%= com.adventnet.iam.xss.IAMEncoder.encodeHTMLAttribute(String.valueOf(request.getAttribute("serviceurl"))) %>">Back</a><% } %>
</body></html>
