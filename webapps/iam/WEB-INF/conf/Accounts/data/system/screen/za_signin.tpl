<#-- Sign-in page (SignIn.handleGetRequest): the form posts to the sign-in action with the page's script parameters. -->
<html><head><title><@i18n key="IAM.SIGN_IN"/></title></head><body>
<h1>${signin.accountName}</h1>
<form method="post" action="${za.contextpath}/handlePostRequest?${signin.scriptParams}">
  <input name="username" placeholder="<@i18n key="IAM.EMAIL.ADDRESS"/>">
  <input name="password" type="password" placeholder="<@i18n key="IAM.PASSWORD"/>">
  <input type="submit" value="<@i18n key="IAM.SIGN_IN"/>">
</form>
<a href="${zidp.frtpassurl}"><@i18n key="IAM.FORGOT.PASSWORD"/></a> <a href="${zidp.signupurl}"><@i18n key="IAM.SIGN_UP"/></a>
</body></html>
