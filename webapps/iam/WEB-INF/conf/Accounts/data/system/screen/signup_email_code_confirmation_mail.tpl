<#-- Mail: the code that verifies the email address of a sign-up (/accounts/sendOTP in an email mode: MailUtil.sendSignupOTPMail). -->
<html><body><p>Enter this code to verify ${ztpl.EMAIL_ID} and sign up: <b id="code">${ztpl.VERIFICATION_CODE}</b></p></body></html>
