<#-- Security screen (GET /webclient/v1/template/security): password change (PUT .../user/self/password), app passwords, allowed IPs -->
<form id="password"><input type="password" name="currentPass"> <input type="password" name="newPassword" maxlength="${euserPassMaxLen}"></form>
<#if Show_app_passwords><form id="apppasswords"><input name="keylabel"></form></#if>
<form id="allowedip"><input name="f_ip"> <input name="t_ip"> <input name="ip_name"></form>
<p>identity provider: ${IDP_Name}, two-factor configurable: ${TFA_configurable?c}, sign-in tracking: ${Track_logins?c}</p>
