<#-- Mail: a verified email address was removed from the user's account (Util.notifyEmailUpdate; DELETE /webclient/v1/account/self/user/self/email/<address>). -->
<html><body><p>Hi ${ztpl.FIRST_NAME}, the email address ${ztpl.EMAIL_ID} was removed from your account.</p><p>If you did not remove it, write to ${ztpl.SUPPORT_EMAIL_ID}.</p></body></html>
