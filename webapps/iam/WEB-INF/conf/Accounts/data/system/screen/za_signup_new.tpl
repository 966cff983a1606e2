<#-- Sign-up page (SignupAction, /register?newsignup=true): the sign-up settings; its script (/register/script) carries the
     form's configuration and posts the fields to the register service; its refusal's message shows in #signupmsg -->
<html><head><title><@i18n key="IAM.NEW.SIGNUP.TITLE"/></title></head>
<body>
<h1><@i18n key="IAM.NEW.SIGNUP.TITLE"/></h1>
<form method="post" action="/webclient/v1/register">
<label><@i18n key="IAM.FIRST.NAME"/> <input type="text" name="firstname"></label>
<label><@i18n key="IAM.EMAIL.ADDRESS"/> <input type="text" name="email" value="${signup.emailId!""}"></label>
<#if signup.minpwdlen??><label><@i18n key="IAM.PASSWORD"/> <input type="password" name="password" minlength="${signup.minpwdlen}"></label></#if>
<#list signup.fedlist.toList() as idp><a class="fs" href="/accounts/fsrequest?provider=${idp}">${idp}</a></#list>
<input type="hidden" name="${signup.csrf_paramName}">
<input type="submit" value="<@i18n key="IAM.SIGN_UP"/>">
</form>
<p id="signupmsg"></p>
<a id="terms" href="${signup.termsOfServiceUrl!""}"><@i18n key="IAM.TERMS.OF.SERVICE"/></a>
<a id="privacy" href="${signup.privacyPolicyUrl!""}"><@i18n key="IAM.PRIVACY.POLICY"/></a>
<a id="signin" href="${signup.signinURL}"><@i18n key="IAM.SIGN_IN"/></a>
<script src="/register/script?${signup.scriptParams!""}"></script>
</body></html>
