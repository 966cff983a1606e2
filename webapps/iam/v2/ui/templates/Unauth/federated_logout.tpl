<#-- Logout page of a user signed in through a federated identity provider (SignoutServlet) -->
<html><head><title><@i18n key="IAM.SIGN_OUT"/></title></head>
<body>
<p id="message"><@i18n key="IAM.FEDERATED.LOGOUT.MESSAGE" arg0=username arg1=idp/></p>
<a id="serviceurl" href="${serviceurl}"><@i18n key="IAM.CONTINUE"/></a>
</body></html>
