<#-- The announcement tos-update (TOSUpdateAnnouncement at /accounts/announcement/tos-update): the changed terms of service and privacy policy. -->
<html><body>
<p><@i18n key="IAM.ANNOUNCEMENT.TOS.UPDATE"/></p>
<a href="${announcement.tos_url}"><@i18n key="IAM.TERMS.OF.SERVICE"/></a> <a href="${announcement.pp_url}"><@i18n key="IAM.PRIVACY.POLICY"/></a>
<p><a id="accept" href="${announcement.skip_url}"><@i18n key="IAM.ACCEPT"/></a> <a id="later" href="${announcement.remind_me_later_url}"><@i18n key="IAM.REMIND.ME.LATER"/></a></p>
</body></html>
