<#-- The signed-in user's accounts home page (AccountsIndex) -->
<html><head><title><@i18n key="IAM.MY.ACCOUNT"/></title></head>
<body>
<h1 id="name">${userFullName}</h1>
<p id="email">${userPrimaryEmail_HTML}</p>
<p id="zuid">${zuId}</p>
<img src="${photoID}" alt="">
<#if errorMessage??><p id="error">${errorMessage}</p></#if>
<ul>
<li><a href="/webclient/v1/account/self/user/self"><@i18n key="IAM.PROFILE"/></a></li>
<#if canShowTFAPage><li><@i18n key="IAM.TFA"/></li></#if>
<#if showSamlPage><li><@i18n key="IAM.SAML"/></li></#if>
<#if showGroupsPage><li><@i18n key="IAM.GROUPS"/></li></#if>
<#if isAdmin><li><@i18n key="IAM.ADMIN"/></li></#if>
</ul>
<a id="logout" href="${LogoutURL}"><@i18n key="IAM.SIGN_OUT"/></a>
<a href="${userGuideLink}"><@i18n key="IAM.HELP"/></a>
</body></html>
