<%-- The device consent (/oauth/v3/device): the user code shown on the device is entered and approved or rejected. --%><%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="s" uri="/struts-tags" %>
<html><body>
<h1><s:property value="#clientName"/> on your device asks for access to your account</h1>
<pre><s:property value="#ScopeandOrgInfo"/></pre>
<form method="post" action="${pageContext.request.contextPath}/oauth/handelDeviceAppove?<s:property value="#queryParams"/>">
  <s:iterator value="#scopeDetailsParam.split(',')"><input type="hidden" name="approvedScope" value="<s:property/>"></s:iterator>
  <input type="submit" value="Accept">
</form>
<form method="post" action="${pageContext.request.contextPath}/oauth/handelDeviceReject?<s:property value="#queryParams"/>"><input type="submit" value="Reject"></form>
</body></html>
