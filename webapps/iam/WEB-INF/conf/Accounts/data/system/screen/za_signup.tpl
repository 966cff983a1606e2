<#-- Sign-up page (SignUp.showRegisterPage): the form posts to the sign-up action with the page's script parameters. -->
<html><head><title><@i18n key="IAM.SIGN_UP"/></title></head><body>
<#if signup.isEnabled>
<form method="post" action="${za.contextpath}/register/execute?${signup.scriptParams}">
  <input name="firstname" placeholder="<@i18n key="IAM.FIRST.NAME"/>"> <input name="lastname" placeholder="<@i18n key="IAM.LAST.NAME"/>">
  <input name="email" value="${signup.emailId}" ${signup.disabled} placeholder="<@i18n key="IAM.EMAIL.ADDRESS"/>">
  <input name="password" type="password" placeholder="<@i18n key="IAM.PASSWORD"/>">
  <input name="country" placeholder="<@i18n key="IAM.COUNTRY"/>">
  <input type="submit" value="<@i18n key="IAM.SIGN_UP"/>">
</form>
<#else><p><@i18n key="IAM.ERROR.SIGNUP.NOT.ALLOWED"/></p></#if>
<a href="${signup.signinURL}"><@i18n key="IAM.SIGN_IN"/></a>
</body></html>
