<#-- The same page as za_signup -->
<#include "za_signup.tpl">
