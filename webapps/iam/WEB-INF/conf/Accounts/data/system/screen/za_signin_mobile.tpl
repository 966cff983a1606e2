<#-- The same page as za_signin -->
<#include "za_signin.tpl">
