<#-- Mail: a system role of the user expires soon, with the link that renews it (the daily RoleCleaner schedule). -->
<html><body><p>Hi ${ztpl.FIRST_NAME}, a role of ${ztpl.EMAIL_ID} expires soon. Renew it by opening this link:</p><p><a href="${ztpl.URL}">${ztpl.URL}</a></p><p>Questions? Write to ${ztpl.SUPPORT_EMAIL_ID}.</p></body></html>
