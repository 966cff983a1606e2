<%-- The mobile app's request for more scopes (/oauth/v2/mobile/scopeenhancement): the client and the scopes of the request, the user that OAuthMobileAction names, and the form posting the password. --%><%@ page contentType="text/html;charset=UTF-8" import="com.adventnet.iam.xss.IAMEncoder" %><%@ taglib prefix="s" uri="/struts-tags" %>
<html><body>
<h1>${IAMEncoder.encodeHTML(param.client_id)} asks for more access</h1>
<p>Scopes: ${IAMEncoder.encodeHTML(param.scope)}</p>
<p><img src="<s:property value="#PHOTO_URL"/>" alt=""> <s:property value="#EMAIL"/> (<s:property value="#ZUID"/>)</p>
<form method="post" action="${pageContext.request.contextPath}/oauth/approveAddExtraScopeInternalClientRequest?<s:property value="#queryParams"/>"><label>Password <input type="password" name="cPass"></label> <input type="submit" value="Accept"></form>
</body></html>
