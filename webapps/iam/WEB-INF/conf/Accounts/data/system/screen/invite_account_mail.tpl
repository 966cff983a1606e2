<#-- Mail: an invitation to join an organisation, with the links that accept (/accounts/i/a) and reject it. -->
<html><body><p>You are invited to join ${ztpl.ACCOUNT_NAME!"an organization"}.</p>
<p>Accept: <a href="${ztpl.URL}">${ztpl.URL}</a></p><#if ztpl.REJECT_URL??><p>Reject: <a href="${ztpl.REJECT_URL}">${ztpl.REJECT_URL}</a></p></#if></body></html>
