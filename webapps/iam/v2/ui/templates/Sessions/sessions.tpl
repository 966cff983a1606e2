<#-- Sessions screen (GET /webclient/v1/template/sessions): the sessions are read with ?include=activesessions and ended with DELETE .../user/self/activesessions/<session_ticket> -->
<div id="sessions" data-email="${ValidPrimaryEmail?c}" data-mobile="${ValidPrimaryMobile?c}"></div>
