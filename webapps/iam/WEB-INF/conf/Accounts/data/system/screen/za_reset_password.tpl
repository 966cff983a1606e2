<#-- Reset password from the mail's link (Password.showResetPassword); the link's digest goes with the new password. -->
<html><body>
<#if zpass.isvalidrequest>
<p>${zpass.emailid}</p>
<form method="post" action="${za.contextpath}/executeResetPassword" onsubmit="this.action+=location.search">
  <input name="password" type="password" placeholder="<@i18n key="IAM.NEW.PASSWORD"/>"> <input type="submit" value="<@i18n key="IAM.RESET.PASSWORD"/>">
</form>
<#else><p id="result"><@i18n key="${zpass.errormsg}"/></p></#if>
</body></html>
