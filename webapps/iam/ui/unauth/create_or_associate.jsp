<%@ page contentType="text/html;charset=UTF-8" import="com.adventnet.iam.xss.IAMEncoder" %>
<%-- FSConsumerUtil's page after a federated sign-in that matches no account: who the provider says the user is
     (name, inputEmail, picture_url, provider) and the choice to create an account (/u/createFSAccount) or sign in to an
     existing one and link it (/signin, action=linkAccount); blockSignup and blockAssociate hide one. --%>
<html><head><title>Create or link an account</title></head><body>
<p>${IAMEncoder.encodeHTML(name)} ${IAMEncoder.encodeHTML(inputEmail)} (${IAMEncoder.encodeHTML(provider)}) <img src="${IAMEncoder.encodeHTML(picture_url)}"></p>
<% if(request.getAttribute("blockSignup") == null) { %>
<form method="post" action="${pageContext.request.contextPath}/u/createFSAccount">
<% if(Boolean.TRUE.equals(request.getAttribute("isEmailNeeded"))) { %>Email <input name="email"><% } %>
<input type="hidden" name="servicename" value="${IAMEncoder.encodeHTML(servicename)}"><input type="hidden" name="serviceurl" value="${IAMEncoder.encodeHTML(serviceurl)}">
<input type="submit" value="Create an account"></form>
<% } %>
<% if(request.getAttribute("blockAssociate") == null) { %>
<p><a href="${pageContext.request.contextPath}/signin?action=linkAccount&amp;servicename=${IAMEncoder.encodeURL(servicename)}&amp;serviceurl=${IAMEncoder.encodeURL(serviceurl)}">Sign in to an existing account and link it</a></p>
<% } %>
</body></html>
