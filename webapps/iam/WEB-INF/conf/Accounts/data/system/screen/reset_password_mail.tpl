<#-- Mail: the link to the page that sets a new password (/accounts/password/reset). -->
<html><body><p>Open this link to set a new password:</p><p><a href="${ztpl.URL}">${ztpl.URL}</a></p></body></html>
