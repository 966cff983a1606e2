<#-- Mail: the welcome of a user or an account's creator whose app sends a one-time password (za.send.otp: MailTypeHandler.sendMail, MailUtil.resendConfirmation). -->
<html><body><p>Welcome ${ztpl.FIRST_NAME}! Sign in at <a href="${ztpl.PORTAL_URL}">${ztpl.PORTAL_URL}</a> as ${ztpl.EMAIL_ID} with this one-time password: <b id="otp">${ztpl.ONE_TIME_PASSWORD}</b></p></body></html>
