<#-- Mail: an invitation to merge an organisation into another (OrgAPI.inviteOrg; MailTypeHandler.sendAccountInvitation sends it to the invited org's contact), with the links that accept (/accounts/i/a/m) and reject it. -->
<html><body><p>Your organization ${ztpl.EXISTS_ACCOUNT_NAME!""} (${ztpl.EMAIL_ID}) is invited to merge into ${ztpl.ACCOUNT_NAME}.</p>
<p>Accept: <a href="${ztpl.URL}">${ztpl.URL}</a></p><p>Reject: <a href="${ztpl.REJECT_URL}">${ztpl.REJECT_URL}</a></p><p>The invitation is valid for ${ztpl.EXPIRY_DAYS} days.</p></body></html>
