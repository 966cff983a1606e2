<#-- Logout page (SignoutServlet, SAML logout servlets): the remote logout URLs to call, then the SAML message posted to
     the identity provider's or service provider's logout URL, or the service URL to go back to -->
<html><head><title><@i18n key="IAM.SIGN_OUT"/></title></head>
<body>
<#if remotelogouturls??><#list 0..<remotelogouturls.length() as i><img class="remotelogout" src="${remotelogouturls.getString(i)}" alt=""></#list></#if>
<#if LOGOUT_URL??>
<form id="samllogout" method="post" action="${LOGOUT_URL}">
<input type="hidden" name="${ACTION}" value="${SAML_MSG}">
<#if RELAY_STATE_URL??><input type="hidden" name="RelayState" value="${RELAY_STATE_URL}"></#if>
<input type="submit" value="<@i18n key="IAM.CONTINUE"/>">
</form>
<#else>
<a id="serviceurl" href="${serviceurl!""}"><@i18n key="IAM.CONTINUE"/></a>
</#if>
</body></html>
