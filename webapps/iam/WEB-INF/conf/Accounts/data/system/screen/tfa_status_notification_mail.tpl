<#-- Mail: two-factor authentication was turned on or off for the user (Util.sendTFAStatusNotificationMail). -->
<html><body><p>Hi ${ztpl.FIRST_NAME}, two-factor authentication is now <#if ztpl.optBoolean("activated")>on<#else>off</#if> for your account.</p></body></html>
