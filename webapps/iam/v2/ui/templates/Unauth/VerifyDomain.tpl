<#-- Announcement asking the org's admin to verify the org's domain (AnnouncementService, domain-verify) -->
<html><head><title><@i18n key="IAM.VERIFY.DOMAIN.TITLE"/></title></head>
<body>
<p><@i18n key="IAM.VERIFY.DOMAIN.MESSAGE" arg0=display_name/></p>
<a id="remind" href="${remind_me_later_url}"><@i18n key="IAM.REMIND.LATER"/></a>
<a id="skip" href="${skip_url}"><@i18n key="IAM.SKIP"/></a>
<a id="continue" href="${redirect_url}"><@i18n key="IAM.CONTINUE"/></a>
</body></html>
