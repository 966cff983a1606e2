<%-- A Google sign-in of a new user where the data centre must be chosen (DCLHandshakeAction): the name and picture kept in the state --%>
<%@ page contentType="text/html; charset=UTF-8" import="java.util.Map" %>
<% Map<String, String> state = (Map<String, String>) session.getAttribute("smap"); %>
<html><head><title>Choose a data centre</title></head>
<body>
<% if (state != null) { %>
<p id="name"><%= com.adventnet.iam.xss.IAMEncoder.encodeHTML(String.valueOf(state.get("name"))) %></p>
<img src="<%= com.adventnet.iam.xss.IAMEncoder.encodeHTMLAttribute(String.valueOf(state.get("image-url"))) %>" alt="">
<% } %>
<form method="post" action="/accounts/goauthresponse.dc">
<% for (com.zoho.accounts.SystemResourceProto.DCLocation location : com.zoho.accounts.dcl.DCLUtil.getLocationList()) { %>
<label><input type="radio" name="location" value="<%= location.getLocation() %>"><%= location.getDescription() %></label>
<% } %>
<input type="submit">
</form>
</body></html>
