<#-- Compliance screen (GET /webclient/v1/template/compliance) -->
<p>may download certificates: ${isUserAllowedToDownloadCertificate}; <a href="${certificates_policy_link}">NDA</a></p>
