<#-- An invitation to join an organisation (AccountInvitation.showAccountInvitationPage), for a new user: accept with a name and
     password (a mobile number's invitation signs up in the mobile sign-up mode, SignUpHandler's "mode"), or reject; the
     link's digest goes with either. -->
<html><body>
<#if isAlreadyJoined><p id="result"><@i18n key="IAM.INVITATION.ALREADY.ACCEPTED"/></p>
<#elseif !isvalidrequest><p id="result"><@i18n key="IAM.INVALID.INVITATION"/></p>
<#else>
<h1>${orgname} ${app_display_name}: ${emailid}</h1>
<#if acceptinvitation>
<form method="post" action="${za.contextpath}/executeAcceptAccountInvitation" onsubmit="this.action+=location.search">
  <input name="firstname" value="${firstName}"> <input name="lastname" value="${lastName}"> <input name="password" type="password">
  <input name="accountType" type="hidden" value="org"><#if emailid?matches("[0-9]+-[0-9]+")><input name="mode" type="hidden" value="20"></#if>
  <input type="submit" value="<@i18n key="IAM.ACCEPT"/>">
</form>
</#if>
<form method="post" action="${za.contextpath}/executeRejectAccountInvitation" onsubmit="this.action+=location.search"><input type="submit" value="<@i18n key="IAM.REJECT"/>"></form>
</#if>
</body></html>
