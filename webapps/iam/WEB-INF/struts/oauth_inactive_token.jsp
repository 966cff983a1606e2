<%-- A refresh token that is inactive: the user activates it again. --%><%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="s" uri="/struts-tags" %>
<html><body>
<h1><s:property value="#clientName"/>: your sign-in is inactive</h1>
<p><s:property value="#FULL_NAME"/> (<s:property value="#EMAIL"/>)</p>
<form method="post" action="${pageContext.request.contextPath}/oauth/<s:if test="#isInternal">handleInternalActivateRefTokenRequest</s:if><s:else>handlActivateRefTokenRequest</s:else>?<s:property value="#queryParams"/>"><input type="submit" value="Activate"></form>
</body></html>
