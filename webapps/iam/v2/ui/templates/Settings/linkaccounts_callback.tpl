<#-- Result of linking a federated account (LinkAccountsCallback) -->
<html><head><title><@i18n key="IAM.LINKEDACCOUNTS.TITLE"/></title></head>
<body>
<p id="status" data-status="${status!""}" data-provider="${provider_name!""}">${message!""}</p>
<#if email??><p id="email">${email}</p></#if>
</body></html>
