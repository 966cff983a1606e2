<#-- A client portal's invitation (Password.showAddUserInvitationPage): the invited user sets a password. -->
<html><body>
<#if zinv.isvalidrequest>
<p>${zinv.emailid}</p>
<form method="post" action="${za.contextpath}/executeAddUserInvitation" onsubmit="this.action+=location.search">
  <input name="password" type="password"> <input type="submit" value="<@i18n key="IAM.ACCEPT"/>">
</form>
<#else><p id="result"><@i18n key="IAM.INVALID.INVITATION"/></p></#if>
</body></html>
