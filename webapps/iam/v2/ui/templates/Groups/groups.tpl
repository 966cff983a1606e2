<#-- Groups screen (GET /webclient/v1/template/groups) -->
<p>may create groups: ${can_create_groups?c}, with users outside the org: ${no_orgusers?c}, members at most: ${group_limit}</p>
