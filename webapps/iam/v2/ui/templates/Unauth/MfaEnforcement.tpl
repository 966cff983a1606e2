<#-- Announcement asking the user to set up multi-factor authentication (AnnouncementService, tfa-enforcement) -->
<html><head><title><@i18n key="IAM.MFA.ENFORCEMENT.TITLE"/></title></head>
<body>
<p><@i18n key="IAM.MFA.ENFORCEMENT.MESSAGE" arg0=display_name/></p>
<a id="setup" href="${next_pre_announcemt_url}"><@i18n key="IAM.MFA.SETUP"/></a>
<a id="remind" href="${remind_me_later_url}"><@i18n key="IAM.REMIND.LATER"/></a>
<a id="skip" href="${skip_url}"><@i18n key="IAM.SKIP"/></a>
</body></html>
