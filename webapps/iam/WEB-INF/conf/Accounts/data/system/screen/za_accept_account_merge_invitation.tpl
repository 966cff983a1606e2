<#-- An invitation to merge an organisation into another (AccountInvitation.showAccountMergeInvitationPage). -->
<html><body>
<#if !isvalidrequest><p id="result"><@i18n key="IAM.INVALID.INVITATION"/></p>
<#else>
<h1>${orgname}: ${emailid}</h1>
<#if acceptinvitation><form method="post" action="${za.contextpath}/executeAcceptAccountMergeInvitation" onsubmit="this.action+=location.search"><input type="submit" value="<@i18n key="IAM.ACCEPT"/>"></form>
<#else><form method="post" action="${za.contextpath}/executeRejectAccountInvitation" onsubmit="this.action+=location.search"><input type="submit" value="<@i18n key="IAM.REJECT"/>"></form></#if>
</#if>
</body></html>
