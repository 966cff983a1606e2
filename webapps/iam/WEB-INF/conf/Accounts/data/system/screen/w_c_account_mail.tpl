<#-- Mail: the welcome of a new account (/accounts/w/c/a); the same body as a new user's. -->
<#include "w_c_user_mail.tpl">
