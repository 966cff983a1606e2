<%-- A federated sign-in whose user is not known: create an account or associate an existing one (FSConsumerUtil) --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Sign in</title></head>
<body>
<% if (request.getAttribute("blockSignup") == null) { %>
<form method="post" action="/u/createFSAccount"><input type="submit" value="<%= com.adventnet.iam.internal.Util.getI18NMsg(request, "IAM.FEDERATED.CREATE.ACCOUNT") %>"></form>
<% } %>
<% if (request.getAttribute("blockAssociate") == null) { %>
<form method="get" action="/signin"><input type="submit" value="<%= com.adventnet.iam.internal.Util.getI18NMsg(request, "IAM.FEDERATED.ASSOCIATE.ACCOUNT") %>"></form>
<% } %>
</body></html>
