<%-- A SAML message posted on by the browser: the identity provider's response (SAMLResponse) or a client portal's request (SAMLRequest) to url. --%><%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="s" uri="/struts-tags" %>
<html><body onload="document.forms[0].submit()">
<form method="post" action="<s:property value="#url"/>">
  <s:if test="#SAMLResponse != null"><input type="hidden" name="SAMLResponse" value="<s:property value="#SAMLResponse"/>"></s:if>
  <s:if test="#SAMLRequest != null"><input type="hidden" name="SAMLRequest" value="<s:property value="#SAMLRequest"/>"></s:if>
  <s:if test="#RelayState != null"><input type="hidden" name="RelayState" value="<s:property value="#RelayState"/>"></s:if>
  <noscript><input type="submit" value="Continue"></noscript>
</form>
</body></html>
