<%-- Resource authorization page of the sign-in action (SignIn): the sign-in parameters of the request to approve --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<% Object params = request.getAttribute("oauth.params"); %>
<html><head><title>Authorize</title></head>
<body>
<p id="params"><%= params == null ? "" : com.adventnet.iam.xss.IAMEncoder.encodeHTML(String.valueOf(params)) %></p>
<form method="post" action="/accounts/signin"><input type="submit" value="<%= com.adventnet.iam.internal.Util.getI18NMsg(request, "IAM.ACCEPT") %>"></form>
</body></html>
