<#-- Multi-factor screen (GET /webclient/v1/template/mfa): the factors this user may set up; an authenticator app through /webclient/v1/mfa/setup/totp/{secret,download,verify} -->
<p>authenticator app: ${canSetupGAuth?c} (<a href="${googleAuthenticator_link}">help</a>), SMS: ${canSetupSMS?c}, security key: ${canSetupyubikey?c}, device: ${canSetup_mfa_device?c}, Exostar: ${canSetupExo?c}; trusted browsers for ${trusted_days} days</p>
<form id="totp"><input name="code"></form>
