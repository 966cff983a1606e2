<#-- Sign-up script (SignupAction, /register/script): the configuration of the sign-up form, its messages, password policy
     and countries; the form's submit, which posts its fields, the service and its URL as the register service's JSON body,
     then goes to the answer's redirecturl (signed in by the answer's cookies, or by /register/session where the browser
     kept no test cookie) or shows the refusal's message -->
var signUpConfig = ${signUpConfig.toString()};
var I18N = ${i18nArray};
var zaPasswordPolicy = <#if zaPasswordPolicy??>${zaPasswordPolicy.toString()}<#else>[]</#if>;
var countryCodeDetails = <#if country_code_details??>${country_code_details.toString()}<#else>[]</#if>;
var defaultCountryCode = "${default_country_code!""}";
var countryStateDetails = ${country_state_details.toString()};
var newsletterSubscriptionMode = ${newsletter_subscription_mode.toString()};
var signUpForm = document.querySelector("form");
signUpForm.onsubmit = function (e) {
    e.preventDefault();
    var register = Object.assign({servicename: signUpConfig.service_name, serviceurl: signUpConfig.service_url}, Object.fromEntries(new FormData(signUpForm)));
    var show = function (message) { document.getElementById("signupmsg").textContent = message || I18N["IAM.ERROR.GENERAL"]; };
    fetch(signUpForm.action, {method: "POST", headers: {"Content-Type": "application/json"}, body: JSON.stringify({register: register})})
        .then(function (r) { return r.json(); })
        .then(function (a) { if (a.register && a.register.redirecturl) { location.href = a.register.redirecturl; } else { show(a.localized_message || a.message); } }, function () { show(); });
};
