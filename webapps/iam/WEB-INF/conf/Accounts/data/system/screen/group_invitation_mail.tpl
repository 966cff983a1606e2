<#-- Mail: an invitation to join a group (MailUtil.sendGroupConfirmation, to an address with no account), with the link to its page (/invitation/group/<digest>). -->
<html><body><p>${ztpl.inviter_name} invites you to the group ${ztpl.grp_name}.</p><#if ztpl.has("message")><p>${ztpl.message}</p></#if>
<p><a href="${ztpl.invitation_url}">${ztpl.invitation_url}</a></p></body></html>
