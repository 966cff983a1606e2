<%-- The mobile app's request for more scopes (/oauth/v2/mobile/scopeenhancement) and the inactive refresh token page share the user's details. --%><%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="s" uri="/struts-tags" %>
<html><body>
<h1><s:property value="#clientName"/> asks for more access</h1>
<p><s:property value="#FULL_NAME"/> (<s:property value="#EMAIL"/>, <s:property value="#ZUID"/>)</p>
<pre><s:property value="#ScopeandOrgInfo"/></pre>
<form method="post" action="${pageContext.request.contextPath}/oauth/approveAddExtraScopeInternalClientRequest?<s:property value="#queryParams"/>"><label>Password <input type="password" name="cPass"></label> <input type="submit" value="Accept"></form>
</body></html>
