<#-- Sign-up script (SignupAction, /register/script): the configuration of the sign-up form, its messages, password policy
     and countries -->
var signUpConfig = ${signUpConfig.toString()};
var I18N = ${i18nArray};
var zaPasswordPolicy = <#if zaPasswordPolicy??>${zaPasswordPolicy.toString()}<#else>[]</#if>;
var countryCodeDetails = <#if country_code_details??>${country_code_details.toString()}<#else>[]</#if>;
var defaultCountryCode = "${default_country_code!""}";
var countryStateDetails = ${country_state_details.toString()};
var newsletterSubscriptionMode = ${newsletter_subscription_mode.toString()};
