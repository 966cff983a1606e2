<#-- Group invitation page (Confirmation.showGroupInvitationPage): the group, the inviter and the invited email -->
<html><head><title><@i18n key="IAM.GROUPINVITATION.TITLE"/></title></head>
<body>
<#if error_code??>
<h1 id="error">${error_code}</h1>
<p>${error_desc!""}</p>
<#else>
<h1>${group.name}</h1>
<p id="description">${group.description}</p>
<img src="${group.photourl}" alt="">
<p id="inviter">${inviter_name!""}</p>
<form method="post" action="/webclient/v1/ginvitation">
<input type="hidden" name="digest" value="${digest}">
<p id="email">${emailId}</p>
<#if signupRequired == "true">
<label><@i18n key="IAM.FIRST.NAME"/> <input type="text" name="first_name"></label>
<label><@i18n key="IAM.PASSWORD"/> <input type="password" name="password"></label>
<select name="country"><#list Countries as country><option value="${country.ISO2CountryCode}">${country.displayName}</option></#list></select>
</#if>
<button type="submit" name="action" value="accept"><@i18n key="IAM.ACCEPT"/></button>
<button type="submit" name="action" value="reject"><@i18n key="IAM.REJECT"/></button>
</form>
</#if>
</body></html>
