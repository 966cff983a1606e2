<#-- Mail: the welcome of a user whose address already has its ID in another account (W_USER: MailUtil.resendConfirmation, as UserAPI.resendConfirmation calls it), and of a new account's creator whose address is verified (W_ACCOUNT: MailTypeHandler.sendMail). -->
<html><body><p>Welcome ${ztpl.FIRST_NAME}! Your account ${ztpl.EMAIL_ID} is ready: sign in with it.</p></body></html>
