<#-- Account confirmation page (Confirmation.showAccountConfirmationPage): the digest's email and what its confirmation needs -->
<html><head><title><@i18n key="IAM.CONFIRMATION.TITLE"/></title></head>
<body>
<h1><@i18n key="IAM.CONFIRMATION.TITLE"/></h1>
<#if error_code??>
<p id="error" data-code="${error_code}"><#if error_code == ErrorCode.DIGEST_EXPIRED><@i18n key="IAM.CONFIRMATION.LINK.EXPIRED"/><#elseif error_code == ErrorCode.DIGEST_ALREADY_VALIDATED><@i18n key="IAM.CONFIRMATION.LINK.USED"/><#else><@i18n key="IAM.CONFIRMATION.LINK.INVALID"/></#if></p>
<#else>
<form method="post" action="/webclient/v1/confirmation">
<p id="email">${emailId!""}</p>
<input type="hidden" name="digest" value="${digest!""}">
<#if (isPasswordRequired!"false") == "true"><label><@i18n key="IAM.PASSWORD"/> <input type="password" name="password"></label></#if>
<input type="submit" value="<@i18n key="IAM.CONFIRM"/>">
</form>
</#if>
<a id="redirect" href="${redirectUrl!""}"><@i18n key="IAM.CONTINUE"/></a>
</body></html>
