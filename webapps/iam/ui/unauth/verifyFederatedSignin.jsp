<%@ page contentType="text/html;charset=UTF-8" import="com.adventnet.iam.xss.IAMEncoder" %>
<%-- FSConsumerUtil's page when a federated sign-in matches an existing account (emailId): the owner proves it with the
     account password (/u/verifyPassword, isZohoIDP) or the code mailed to it (/u/verifyCode, /u/resendConfirmationMail). --%>
<html><head><title>Link your account</title></head><body>
<p>${IAMEncoder.encodeHTML(name)} ${IAMEncoder.encodeHTML(emailId)} (${IAMEncoder.encodeHTML(provider)})</p>
<% if(Boolean.TRUE.equals(request.getAttribute("isZohoIDP"))) { %>
<form method="post" action="${pageContext.request.contextPath}/u/verifyPassword">Password <input type="password" name="password"> <input type="submit" value="Link"></form>
<% } else { %>
<form method="post" action="${pageContext.request.contextPath}/u/verifyCode">Code <input name="code"> <input type="submit" value="Link"></form>
<form method="post" action="${pageContext.request.contextPath}/u/resendConfirmationMail"><input type="hidden" name="name" value="${IAMEncoder.encodeHTML(name)}"><input type="hidden" name="email" value="${IAMEncoder.encodeHTML(emailId)}"><input type="submit" value="Resend the code"></form>
<% } %>
</body></html>
