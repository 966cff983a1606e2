<#-- Account confirmation from the mail's link (AccountConfirmation.showAccountConfirmationPage); a secure account confirms with its password. -->
<html><body>
<#if !isValidDigest><p id="result"><@i18n key="IAM.CONFIRMATION.INVALID.LINK"/></p>
<#elseif isPasswordRequired && !isConfirmedEmail>
<p>${emailId}</p>
<form method="post" action="${za.contextpath}/validatePasswordAndConfirmAccount" onsubmit="this.action+=location.search">
  <input name="password" type="password"> <input type="submit" value="<@i18n key="IAM.CONFIRM"/>">
</form>
<a href="${reset_password_link}"><@i18n key="IAM.FORGOT.PASSWORD"/></a>
<#else><p id="result"><@i18n key="IAM.CONFIRMATION.SUCCESS" arg0="${emailId}"/></p><a href="${redirectUrl}"><@i18n key="IAM.CONTINUE"/></a></#if>
</body></html>
