<#-- Account confirmation page (Confirmation.showAccountConfirmationPage): the digest's email and what its confirmation needs -->
<html><head><title><@i18n key="IAM.CONFIRMATION.TITLE"/></title></head>
<body>
<h1><@i18n key="IAM.CONFIRMATION.TITLE"/></h1>
<#if error_code??>
<p id="error" data-code="${error_code}"><#if error_code == ErrorCode.DIGEST_EXPIRED><@i18n key="IAM.CONFIRMATION.LINK.EXPIRED"/><#elseif error_code == ErrorCode.DIGEST_ALREADY_VALIDATED><@i18n key="IAM.CONFIRMATION.LINK.USED"/><#else><@i18n key="IAM.CONFIRMATION.LINK.INVALID"/></#if></p>
<#else>
<form>
<p id="email">${emailId!""}</p>
<#if (isPasswordRequired!"false") == "true" || (hasPassword!"true") == "false"><label><@i18n key="IAM.PASSWORD"/> <input type="password" name="password"></label></#if>
<input type="submit" value="<@i18n key="IAM.CONFIRM"/>">
</form>
<p id="result"></p>
<#-- The step is PUT /webclient/v1/confirmation/<digest> with JSON, which no HTML form sends: the form's submit sends it. -->
<script>document.forms[0].onsubmit = function() { var f = this; fetch("/webclient/v1/confirmation/${digest?url('UTF-8')}", {method: "PUT", headers: {"Content-Type": "application/json"}, body: JSON.stringify({confirmation: f.password ? {password: f.password.value} : {}})}).then(r => r.json()).then(j => {document.getElementById("result").textContent = j.localized_message;}); return false; };</script>
</#if>
<a id="redirect" href="${redirectUrl!""}"><@i18n key="IAM.CONTINUE"/></a>
</body></html>
