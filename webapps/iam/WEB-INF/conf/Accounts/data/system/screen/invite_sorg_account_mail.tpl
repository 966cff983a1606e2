<#-- Mail: an invitation to join a service organisation (/accounts/i/sa); the same body as an organisation invitation. -->
<#include "invite_account_mail.tpl">
