<#-- Mail: two-factor authentication was turned on or off for the user (Util.sendTFAStatusNotificationMail). -->
<html><body><p>Hi ${ztpl.FIRST_NAME}, two-factor authentication is now <#if ztpl.optBoolean("activated")>on<#else>off</#if> for your account.<#if ztpl.optBoolean("has_config_device_name")> Primary device: ${ztpl.configured_device_name}.</#if></p></body></html>
