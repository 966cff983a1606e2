<%-- The device consent (/oauth/v3/device): the code shown on the device (Vcode) is approved or rejected. --%><%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="s" uri="/struts-tags" %>
<html><body>
<h1><s:property value="#clientName"/> on your device asks for access to your account</h1>
<pre><s:property value="#ScopeandOrgInfo"/></pre>
<p>Code: <s:property value="#Vcode"/></p>
<form method="post" action="${pageContext.request.contextPath}/oauth/handelDeviceAppove">
  <input type="hidden" name="Vcode" value="<s:property value="#Vcode"/>">
  <s:iterator value="#scopeDetailsParam.split(',')"><input type="hidden" name="approvedScope" value="<s:property/>"></s:iterator>
  <input type="submit" value="Accept">
</form>
<form method="post" action="${pageContext.request.contextPath}/oauth/handelDeviceReject"><input type="hidden" name="Vcode" value="<s:property value="#Vcode"/>"><input type="submit" value="Reject"></form>
</body></html>
