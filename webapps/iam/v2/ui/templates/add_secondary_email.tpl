<#-- Page where a user signed in through an SSO kit adds a secondary email (SSOKitAddEmail); the email goes with the temp token -->
<html><head><title><@i18n key="IAM.ADD.SECONDARY.EMAIL"/></title></head>
<body>
<form method="post" action="${za.contextpath}/webclient/v1/ssokit/email">
<input type="hidden" name="temp_token" value="${temp_token!""}">
<label><@i18n key="IAM.EMAIL.ADDRESS"/> <input type="text" name="email"></label>
<input type="submit" value="<@i18n key="IAM.ADD"/>">
</form>
</body></html>
