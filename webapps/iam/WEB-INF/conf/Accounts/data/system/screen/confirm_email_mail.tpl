<#-- Mail: the link that confirms the user's email address (/accounts/c/e). -->
<html><body><p>Confirm your email address ${ztpl.EMAIL_ID!""} by opening this link:</p><p><a href="${ztpl.URL}">${ztpl.URL}</a></p></body></html>
