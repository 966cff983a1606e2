<#-- Profile screen (GET /webclient/v1/template/profile): the fields that PUT /webclient/v1/account/self/user/self takes -->
<form id="profile">
<input name="first_name"> <input name="last_name"> <input name="display_name">
<select name="country"><#list Countries as c><option value="${c.getISO2CountryCode()?lower_case}">${c.getDisplayName()}</option></#list></select>
<select name="language"><#list Languages as l><option value="${l.getLanguageCode()}">${l.getDisplayName()}</option></#list></select>
<select name="timezone"><#list TimeZones as t><option value="${t.getId()}">${t.getDisplayName()}</option></#list></select>
</form>
<p>primary email: ${primary_email_exists?c}, mobile sign-in name: ${mobile_screenname_exists?c}, org admin: ${is_org_admin?c}</p>
