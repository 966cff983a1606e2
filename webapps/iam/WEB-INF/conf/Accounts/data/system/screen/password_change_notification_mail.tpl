<#-- Mail: the user's password was changed (MailNotificationAlert.sendPasswordChangeAlert; PUT /webclient/v1/account/self/user/self/password). -->
<html><body><p>Hi ${ztpl.FIRST_NAME}, the password of ${ztpl.EMAIL_ID} was changed on ${ztpl.TIME} from ${ztpl.IP_ADDRESS}.</p><p>If you did not change it, reset it: <a href="${ztpl.FORGOT_PASSWORD}">${ztpl.FORGOT_PASSWORD}</a></p></body></html>
