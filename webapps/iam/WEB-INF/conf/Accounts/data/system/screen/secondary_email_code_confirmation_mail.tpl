<#-- Mail: the code that verifies an email address a signed-in user adds (/setup/email/otp/send, /webclient/v1/account/self/user/self/email, /rest/announcement/recovery). -->
<html><body><p>${ztpl.FIRST_NAME!""}, enter this code to verify ${ztpl.EMAIL_ID}: <b id="code">${ztpl.VERIFICATION_CODE}</b></p><p>It is valid for ${ztpl.OTP_VALIDITY} minutes, until ${ztpl.VALIDITY_TIME}.</p></body></html>
