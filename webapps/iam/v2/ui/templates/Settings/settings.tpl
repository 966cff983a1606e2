<#-- Settings screen (GET /webclient/v1/template/settings): the date formats that PUT .../user/self/preferences takes -->
<form id="preferences"><select name="dateformat"><#list dateFormats as f><option value="${f.get("format")}">${f.get("example")}</option></#list></select></form>
<p>org user: ${is_org_user?c}, password expiry notification: ${is_password_expiry_notification?c}, linked accounts hidden: ${hideLinkedAccounts?c}</p>
