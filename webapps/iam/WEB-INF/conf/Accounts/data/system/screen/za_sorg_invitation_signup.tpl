<#-- An invitation to a service organisation (SOrgInvitation.showInvitationPage): accept (a new user gives a name and password) or reject. -->
<html><body>
<#if !isvalidrequest><p id="result"><@i18n key="IAM.INVALID.INVITATION"/></p>
<#else>
<h1>${orgname} ${app_display_name}: ${emailid}</h1>
<#if acceptinvitation>
<form method="post" action="${za.contextpath}/executeAcceptInvitation" onsubmit="this.action+=location.search">
  <#if !isUserExist><input name="firstname" value="${firstName}"> <input name="lastname" value="${lastName}"> <input name="password" type="password"></#if>
  <input type="submit" value="<@i18n key="IAM.ACCEPT"/>">
</form>
</#if>
<form method="post" action="${za.contextpath}/executeRejectInvitation" onsubmit="this.action+=location.search"><input type="submit" value="<@i18n key="IAM.REJECT"/>"></form>
</#if>
</body></html>
