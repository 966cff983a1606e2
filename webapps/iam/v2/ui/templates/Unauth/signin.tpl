<#-- Sign-in page (webclient Signin): the sign-in settings that the data handler loads; the login id goes to the sign-in lookup -->
<html><head><title><@i18n key="IAM.SIGN_IN"/></title></head>
<body>
<h1><@i18n key="IAM.SIGN_IN"/></h1>
<form method="post" action="${signin.uri_prefix!""}/signin/v2/lookup">
<input type="hidden" name="servicename" value="${signin.serviceName!""}">
<input type="hidden" name="serviceurl" value="${signin.serviceurl!""}">
<label><@i18n key="IAM.EMAIL.OR.MOBILE"/> <input type="text" name="login_id" value="${signin.loginId!""}"></label>
<input type="submit" value="<@i18n key="IAM.NEXT"/>">
</form>
<a href="${signin.resetPassUrl!""}"><@i18n key="IAM.FORGOT.PASSWORD"/></a>
<#if !(signin.hideSignUpOption!false)><a href="${signin.signupurl!signin.accountssignupurl!""}"><@i18n key="IAM.SIGN_UP"/></a></#if>
</body></html>
