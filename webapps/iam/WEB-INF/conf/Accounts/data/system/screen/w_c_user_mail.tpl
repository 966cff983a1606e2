<#-- Mail: the welcome of a new user, with the link that confirms the email address (/accounts/w/c/u). -->
<html><body><p>Welcome! Confirm your email address by opening this link:</p><p><a href="${ztpl.URL}">${ztpl.URL}</a></p></body></html>
