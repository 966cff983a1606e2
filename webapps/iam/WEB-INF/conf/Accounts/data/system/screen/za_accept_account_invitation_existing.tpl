<#-- An invitation to join an organisation (AccountInvitation.showAccountInvitationPage), for a user who has an account: accept
     (with the user's password) or reject; the link's digest goes with either. -->
<html><body>
<#if isAlreadyJoined><p id="result"><@i18n key="IAM.INVITATION.ALREADY.ACCEPTED"/></p>
<#elseif !isvalidrequest><p id="result"><@i18n key="IAM.INVALID.INVITATION"/></p>
<#else>
<h1>${orgname} ${app_display_name}: ${emailid}</h1>
<#if islogoutNeeded><p>${currentloggedInuser} <a href="${logouturl}"><@i18n key="IAM.SIGN_OUT"/></a></p></#if>
<#if acceptinvitation>
<form method="post" action="${za.contextpath}/executeAcceptAccountInvitation" onsubmit="this.action+=location.search"><input name="password" type="password"> <input type="submit" value="<@i18n key="IAM.ACCEPT"/>"></form>
</#if>
<form method="post" action="${za.contextpath}/executeRejectAccountInvitation" onsubmit="this.action+=location.search"><input type="submit" value="<@i18n key="IAM.REJECT"/>"></form>
</#if>
</body></html>
