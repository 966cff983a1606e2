<#-- Organization screen (GET /webclient/v1/template/organization): the org's domains are read with GET /webclient/v1/org/<zaid>?include=domain -->
<p>org user: ${is_org_user?c}, org admin: ${is_org_admin?c}</p>
<#if services??><ul><#list services as s><li>${s.optString("displayname")}</li></#list></ul></#if>
