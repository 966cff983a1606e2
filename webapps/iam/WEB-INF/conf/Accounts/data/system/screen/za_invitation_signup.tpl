<#-- Sign-up from an invitation (SignUp.showInvitationRegisterPage). -->
<html><body>
<#if signup.isValidInvitation>
<h1>${signup.appName}: ${signup.invitedEmailID}</h1>
<form method="post" action="${za.contextpath}/executeRegisterUserByInvitation?${signup.scriptParams}">
  <input name="firstname"> <input name="lastname"> <input name="password" type="password">
  <input type="submit" value="<@i18n key="IAM.SIGN_UP"/>">
</form>
<#else><p><@i18n key="${signup.errormsg}"/></p></#if>
</body></html>
