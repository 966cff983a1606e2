<#-- Privacy screen (GET /webclient/v1/template/privacy) -->
<p>${full_name} (${email!""}); contact ${GDPR_contact!""}; data processing agreement page: ${showGDPRDPAPage}</p>
<p><a href="${gdpr_privacy_link}">privacy</a> <a href="${gdpr_policy_link}">DPA</a> <a href="${ccpa_privacy_link}">CCPA privacy</a> <a href="${ccpa_policy_link}">CCPA DPA</a></p>
