<#-- Mail: the code that confirms an email address a signed-in user adds (/webclient/v1/account/self/user/self/email, /rest/announcement/recovery). -->
<html><body><p>Your code to confirm ${ztpl.EMAIL_ID!""} is ${ztpl.VERIFICATION_CODE}.</p></body></html>
