<%-- The OAuth consent: the client, the scopes asked for, and the approve and reject forms (the original query string
     is posted again with the approved scopes). --%><%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="s" uri="/struts-tags" %>
<html><body>
<h1><s:property value="#clientName"/> asks for access to your account</h1>
<pre><s:property value="#ScopeandOrgInfo"/></pre>
<form method="post" action="${pageContext.request.contextPath}/oauth/handelAppove?<s:property value="#queryParams"/>">
  <s:iterator value="#scopeDetailsParam.split(',')"><input type="hidden" name="approvedScope" value="<s:property/>"></s:iterator>
  <input type="submit" value="Accept">
</form>
<form method="post" action="${pageContext.request.contextPath}/oauth/handelReject?<s:property value="#queryParams"/>"><input type="submit" value="Reject"></form>
</body></html>
