<#-- The same page as za_confirm -->
<#include "za_confirm.tpl">
