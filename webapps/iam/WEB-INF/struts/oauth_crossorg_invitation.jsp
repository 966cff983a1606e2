<%-- An invitation to reach another organisation's service through OAuth (/oauth/crossorg/invitation). --%><%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="s" uri="/struts-tags" %>
<html><body>
<h1><s:property value="#serviceName"/>: <s:property value="#invitedUserName"/> (<s:property value="#invitedUserEmail"/>)</h1>
<p><s:property value="#clientDescription"/> <s:property value="#remoteService"/></p>
<form method="post" action="${pageContext.request.contextPath}/oauth/handleCrossOrgInvitationUserAction">
  <input type="hidden" name="DIGEST" value="<s:property value="#digest"/>">
  <select name="zoid"><s:iterator value="#userOrgs"><option value="<s:property/>"><s:property/></option></s:iterator></select>
  <button name="action" value="accept">Accept</button><button name="action" value="reject">Reject</button>
</form>
</body></html>
