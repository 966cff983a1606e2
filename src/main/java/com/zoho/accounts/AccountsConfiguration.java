/*
 * Defines a fixed set of named settings, each with a default value, and fills in their live values
 * from configuration records fetched through IAMProxy's service API. A load builds a name-keyed
 * map of the records and hands each constant its record through setValue. setValue trims the text
 * and parses it into the runtime type of the constant's default. The load then publishes the map
 * and empties the cache of typed lookups. Reading a constant's value or looking up a name through
 * the static getConfiguration methods triggers the first load while the shared map is null or
 * empty. Constants built with a separator also expose their value as a string list, and flagged
 * constants copy their value into a JVM system property on the accounts server.
 */
package com.zoho.accounts;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * The value fields belong to the enum singletons and each load overwrites them in place, so one
 * load changes a setting for every caller in the JVM.
 */
public enum AccountsConfiguration
{
    /**
     * The third argument picks the constructor: a boolean marks the value for copying into a
     * system property, a String gives the separator for valueList, and no third argument means
     * neither. The default's runtime type decides how stored text is parsed, so a stored value for
     * ACCOUNT_REINVITATION_LIMIT becomes an Integer while one for ACCOUNTS_SERVER stays a String.
     */
    ABUSE_MAIL("abuse.mail", "abuse@corp.example"),
    ACCOUNTS_CLIENT_SERVER("client.server.url", ""),
    ACCOUNTS_SERVER("cs.server", "http://localhost:8080/accounts"),
    ACCOUNT_REINVITATION_LIMIT("appaccount.reinvite.limit", 3),
	ACCOUNT_REINVITE_MAX_LIMIT("max.account.reinvite.limit", 7),
    ADMIN_EMAIL_ID("admin.emailid", "accounts@corp.example"),
    ALERT_PICKER("alert.picker", "iam-alert@corp.example"),
    /**
     * A Pattern default makes the stored text go through Pattern.compile, so getValue returns a
     * compiled Pattern, and stored text that is not a valid regular expression makes the load
     * throw PatternSyntaxException.
     */
    ALLOWED_RESOURCE_PARAM("allowed.resource.param.pattern", Pattern.compile("account\\.account_name|user\\.gender|user\\.about_me")),
    ANNOUNCEMENT_DISPLAY_DURATION("announcement.display.duration", 1),
    ANTISPAM_HOST("antispam.host", ""),
    API_DOMAIN("api.domain",""),
    APPACCOUNT_COUNT_LIMIT("appaccount.count.limit", 501),
	APP_PASSWORD_HELP_URL("app.pwd.help.url","https://www.vendor.example/accounts/help/security.html#App-passwords"),
	/**
	 * A List default makes stored text split on commas into a list whose element type follows the
	 * first default element, as worked through in convertValue.
	 */
	APP_PASSWORD_SUPPORTED_TYPES("app.pwd.supported.types", Arrays.asList(AccountsConstants.OrgType.TRANSMAIL.getType())),
	APP_PASSWORD_LIMIT_GROUP("app.pwd.group.limit", 5),
    ARM_DOMAIN_URL("arm.domain.url", "http://arm.local.example"),
    ATTACH_QRCODE_MAIL("attach.qrcode.in.mail", false),
    AUDIT_OAUTH_EXCLUDE_VALIDATE_MYSQL("oauth.audit.exclude.validate",false),
    AUDIT_ACCOUNT_EXCLUDE_VALIDATE_MYSQL("account.audit.exclude.validate",false),
    AUDIT_API_EXCLUDE_VALIDATE_MYSQL("api.audit.exclude.validate",false),
    AUDIT_IS_IAM_KAFKA_ENABLED("audit.is.iam.kafka.enabled",false),
    AUTH_PREFIX("auth.prefix","Zoho"),
    /**
     * The lowercase l makes the default a Long, so stored text is parsed with Long.parseLong and
     * must be read with toLongValue; toIntValue would throw ClassCastException.
     */
    AUTOID_BATCHSIZE("autoid.batchsize", 300l),
    BCRYPT_LOG_ROUNDS("bcrypt.log.rounds", 4),
    BLOCKED_EMAIL_DOMAIN("block.emaildomain", "@vendor.example"),
    BLOCK_BULKOPERATION_RESOURCES("block.bulkoperation.resources", Pattern.compile("zuid")),
    BLOCK_PLUS_CHARACTER_IN_EMAIL("block.iam.email.plus.character", false),
    CACHE_TRACKING("cache.tracking", false),
    CAMPAGINS_CRM_MAX_RETRY("campaigns.crm.syn.max.retry", 3),
    CAPTCHA_CLEANER_DAYS("captcha.clean.days", 1),
    CAPTCHA_LEVEL("default.captcha.level", 1),
    CENTRALORG_CONFLICT_FINDER_USERS_THRESHOLD("centralorg.find.conflict.users.threshold", 2000),
    CHANGEHISTORY_FILTER_RESOURCETYPE("changehistory.filter.resourcetype.value", Pattern.compile("email|user|useremail|password|preference|userauthorizedip|securityqa|userphoto|appaccountmember")),
    CHANGEHISTORY_FILTER_RESTURL_RESOURCENAME("changehistory.filter.resourcename.value","user,appaccountmember"),
    CHECK_DOCS_POLICIES_USING_APP_ACCOUNT_MEMBER("check.policies.using.app.account.member" , "ZohoPC"),
    CLIENT_DOMAIN_VALIDATION_ENABLED("clientuser.domain.validation", true),
    CLIENT_ENABLE_PROXY("clientusers.enable.proxy", false),
    CLIENT_PROXY_HOSTNAME("clientusers.proxy.hostname", "web-proxy"),
    CLIENT_PROXY_PASSWORD("clientusers.proxy.password",""),
    CLIENT_PROXY_PORT("clientusers.proxy.port", 80),
    CLIENT_PROXY_USERNAME("clientusers.proxy.username",""),
    CLIENT_USER_OAUTH_BLOCK_PORTAL_ID("client.portal.block.id",""),
    CLX_API_URL("clx.api.url", "http://sms1.clxnetworks.net:3800"),
    CLX_LOOKUP_URL("clx.lookup.url", "http://203.0.113.4:3700/lookup"),
    CONFIRMATION_PERIOD("confirmation.period", 7),
    CONFIRM_ENTERED_PASSWORD("confirm.entered.password", false),
    COOKIE_DOMAIN("cookie.domain", "vendor.example"),
    COUNTRYTIMEZONE_INFO_IP_CONNECTIONTIMEOUT("user.country.connection.timeout", 3000),
    CRM_UPDATE_USERACCOUNTSTATUS_ENABLE("crm.update.accountstatus.enabled", false),
    CSS_STATIC_DOMAIN("iam.static.css.domain", "css.static.example"),
    DEACTIVATEUSER_NOTIFY_EMAIL("deactivateuser.notify.email", "iam-team@corp.example"),
    DEFAULT_IDP_USERS_CATPCHA_STATUS("default.idp-user.captcha-status", true),
    DEFAULT_LANGUAGE("default.language", "en"),
    DELETE_USERAUTHTOKEN_RESETPASSWORDBYADMIN("delete.authtoken.restpassword", true),
    DEVICE_RETRY_INTERVAL("device.verify.interval", 30000l),
    DEVICE_VERIFY_URL("device.verify.url", ""),
    DIGEST_CLEAN_AFTER_EXPIRY_DAYS("digest.clean.afterexpiry.days", 15),
    DIGEST_MAX_LENGTH("iam.digest.max.length", 25),
    DISABLED_ACCOUNTAUDIT_ZID("disabled.accountaudit.zid", ""),
    DISABLE_ACCHECK("disable.accheck", true),
    DISABLE_AUDIT("disable.audit", false),
    DISABLE_IAMTICKET_MODEL("disable.iamticket.model", "true"),
    /**
     * The boolean third argument makes setValue mirror this value into the system property named
     * by the configuration name; the default here is the Boolean true, so the mirrored text is
     * "true" unless a stored value parses to false.
     */
    DISABLE_ISCSIGNATURE("disable.isc.signature", true, true),
    DISABLE_MULTIACCOUNT("disable.multiaccount", true),
    DOMAINS_LIST("iam.domain.suggestion", "gmail.com,yahoo.com,google.com,hotmail.com,me.com,aol.com,yahoo.co.in,yahoo.co.uk,googlemail.com,live.com,msn.com ,hotmail.co.uk,facebook.com,gmx.com,163.com,126.com,sina.com,sina.com.cn,yahoo.com.cn,139.com,51.com,qq.com,chinaren.com,renren.com"),
    DOMAIN_SELECTOR_VALUE_FOR_ZOHO_ME("domain.selector.value", "1522905413783"),
    DOS_CONTROLLER_LOCKPERIOD("dos.controller.lockperiod", 10),
    DOS_CONTROLLER_MAXALLOWED_COUNT("dos.controller.maxallowed.count", 5),
    DYNAMIC_INTERNAL_SERVER_URL("dynamic.internal.server.url","false"),
    /**
     * The default is the String "false", not a Boolean, so stored text is kept as a String and has
     * to be read with toStringValue and compared as text.
     */
    EMPTY_NULL_VALUE_URI_BLOCKING("uri.blocking.empty.null","false",true),
    ENABLE_AUTHTOKEN_IPCHECK("enable.authtoken.ipcheck", true),
    ENABLE_ACCOUNT_CLOSE_AUDIT("enable.account.close.audit.mysql", true),
    ENABLE_ACCOUNT_CLOSE_AUDIT_API("enable.account.close.audit.api", true),
    ENABLE_BEANPROXY_THREADLOCAL("enable.beanproxy.threadlocal", true),
    ENABLE_DFS_AUDIT("enable.dfs.audit", false),
    ENABLE_IAM2_REDIS_DEBUG("enable.iam2.redis.debug", false),
    ENABLE_INVITATION_SIGNUP_TFA_CHECK("enable.accept.invitation.tfa.check", false),
    ENABLE_ISCTICKET_DELETE_AUDIT("enable.iscticket.delete.audit", false),
    ENABLE_LAST_API_AUDIT_TIME("enable.last.api.audit.time", true),
    ENABLE_MFA_AUDIT_TO_MYSQL("enable.mfa.audit.mysql",true),
    ENABLE_PASSWORD_EXPIRY("enable.password.expiry", true),
    ENABLE_PHOTO_UPLOAD_ISCTICKET_ACCESS("enable.photoupload.iscticket.access", true),
    ENABLE_PREANNOUNCEMENT("enable.preannouncement", false),
    ENABLE_PROXY("enable.proxy", false),
    ENABLE_REGISTRATION_AUDIT("enable.registration.audit.mysql", true),
    ENABLE_SMARTSIGNIN("enable.smartsignin", false),
    ENABLE_SOID_AUDIT_TO_KAFKA("enable.soid.audit.to.kafka", false),
    ENABLE_TELESIGN("enable.telesign", false),
    ENABLE_TEMPALATE_TABLE_FOR_ALL_AUDIT("enable.template.table.for.all.audit", false),
    ENABLE_TFA_AUDIT_TO_MYSQL("enable.tfa.audit.mysql", true),
    ENABLE_USERNAME_CHECK_IN_BAIHUI_FS("enable.username.check.in.baihui", false),
    ENABLE_VIEW_INTERNAL_IP_AUTHTOKEN("enable.view.internal.ip.authtoken", true),
    EXOSTAR_API_URL("exostar.api.url","https://sotp.exostartest.com/xosotp/wsapi/OobAuthnXn/tenant/%s/authenticate"),
    /**
     * A null default matches no branch of convertValue, so a stored value comes back as the
     * trimmed String, and getValue returns null when nothing is stored.
     */
    EXOSTAR_CERT_KEY("exostar.cert.key", null),
    EXOSTAR_SESSION_API_URL("exostar.session.api.url","https://sotp.exostartest.com/xosotp/wsapi/UserAcct/tenant/%s/launchSession"),
    FACEBOOK_APP_ID("facebook.app.id", "--"),
    FACEBOOK_APP_SECRET("facebook.app.secret", "--"),
    FACEBOOK_OAUTH_DATA_PARAM("facebook.oauth2.data.param", null),
    GDPR_CONTACT_EMAILID("gdpr.contact.emailid", "privacy@corp.example"),
    GOOGLE_OAUTH_CLIENT_ID("google.oauth.clientid", "--"),
    GOOGLE_OAUTH_CLIENT_SECRET("google.oauth.clientsecret", "--"),
    GOOGLE_OAUTH_URL("google.oauth.url", "https://accounts.google.com/o/oauth2/auth"),
    IAM2_MEMCACHE("use.memcache", false),
    IAM_ADT_COOKIE_NAME("iam.adt.cookie.name", "_iamadt"),
    IAM_BDT_COOKIE_NAME("iam.bdt.cookie.name", "_iambdt"),
    IAM_CONTEXT_PATH("iam.context.path", null),
    IAM_COOKIE_NAME("iam.cookie.name", "_iamadt"),
    IMG_STATIC_DOMAIN("iam.static.img.domain", "img.static.example"),
    IPADDRESS_INFO_ENABLED("ipinfo.enabled", true),
    IPv6_ADDRESS_RANGE("ipv6.address.range",""),
    IS_BOTTOM_LOGO_NEEDED("template.bottom.logo.enable", true),
    IS_DEVELOPMENT_MODE("is.development.mode", false),
    IS_EMAIL_CHECK_ENABLED("iam.signup.domaincheck", false),
    IS_LOCAL_SERVER("is.local.server", false),
    IS_OAUTH_MULTI_DC_ENABLED("iam.oauth.multidc.location.choice", false),
    IS_OAUTH_SEESION_EXPIRES_PASSWORD_RESET("remove.oauth.session.passwordchange", true),
    IS_OTHER_DOMAIN_FILE_ALLOWED("file.download.otherdomain.enabled", false),
    IS_SAML_SIGNIN_USING_DOMAIN("domain.saml.signin",Pattern.compile("customer.example")),
    IS_SECURITY_CACHE_ENABLED("iam.security.cache.enabled", false),
    IS_TEMPLATE_TABLE_ENABLED("is.template.table.enabled", false),
    IS_TRANSMAIL_ENABLED("is.transmail.enabled", true),
    IS_TRANSMAIL_STATS_ENABLED("is.transmail.stats.enabled", false),
    JS_STATIC_DOMAIN("iam.static.js.domain", "js.static.example"),
    LINKEDIN_OAUTH_ACCESS_URL("linkedin.oauth.accessurl", "https://www.linkedin.com/uas/oauth2/accessToken"),
    LINKEDIN_OAUTH_AUTH_URL("linkedin.oauth.authurl", "https://www.linkedin.com/uas/oauth2/authorization"),
    LINKEDIN_OAUTH_CLIENT_ID("linkedin.oauth.clientid", "--"),
    LINKEDIN_OAUTH_CLIENT_SECRET("linkedin.oauth.clientsecret", "--"),
    LINKEDIN_OAUTH_ENABLE("oauthlinkedin.enable", "false"),
    LINKEDIN_OAUTH_GET_API("linkedin.oauth.getapi", "https://api.linkedin.com/v1/people/~:(id,first-name,last-name,industry,email-address,public-profile-url,picture-url,headline,skills,positions)?oauth2_access_token="),
    LOGINRECORDS_EXCLUDE_PRIVATEIPS("loginrecords.exclude.privateips", true),
    LOGIN_PAGE("login.page", "/signin"),
    MAIL_ENABLED("mail.enabled", true),
    MAIL_FAILCOUNT_LIMIT("mail.failcount.limit", 3),
    MAIL_SMTP_FROM("mail.smtp.from","noreply@vendor.example"),
    MAIL_SMTP_HOST("mail.smtp.host", "smtp"),
    MAIL_SMTP_PORT("mail.smtp.port", null),
    MAIL_SMTP_STARTTLS_ENABLE("mail.smtp.starttls.enable", "false"),
    MAIN_DOMAIN("domain", "vendor.example"),
    MAX_USERNAME_LENGTH("max.username.length", 30),
    MICKEY_REPLACING_HARDCODED_QUERY("mickey.replace.hardcoded.query","false",true),
    MIGRATION_MODE_ENABLED("migration.mode.enable", false),
    /**
     * Although it holds a number, the default is the String "8", so getValue returns a String and
     * toIntValue would throw ClassCastException.
     */
    MINIMUM_PASSWORD_LENGTH("iam.user.defaultpassword.minlength", "8"),
    MINIMUM_TICKET_VALIDITY_DAYS("ticket.expiry.minimum", 1),
    MIN_USERNAME_LENGTH("min.username.length", 6),
    MOBILE_MAP_COUNT_LIMIT("iam.mobile.map.account.count","6"),
    MOBILE_PASSWORD_RECOVERY_OPTION("mobile.password.recovery.option", false),
    MONITOR_THREAD_INVOKE_DELAY("monitor.thread.invoke.delay.seconds", 30),
    MYSQL_AUDIT_REDUCELOAD("mysql.audit.reduceload",false),
    MAIL_NO_REPLY("mail.no.reply","noreply@accounts.example"),
    NOTIFY_EMAIL("notify.email", "iam-team@corp.example"),
    OAUTHFACEBOOK_ACCESSTOKEN_URL("oauthfacebook.accesstoken.url", "https://graph.facebook.com/oauth/access_token"),
    OAUTHFACEBOOK_DIALOG_URL("oauthfacebook.dialog.url", "https://www.facebook.com/dialog/oauth"),
    OAUTHFACEBOOK_GRAPHAPI("oauthfacebook.graphapi", "https://graph.facebook.com"),
    OAUTHFACEBOOK_SCOPE("oauthfacebook.scope", "email,offline_access"),
    OAUTH_BEARER_EXPIRY("oauth.bearer.expiry", 1000),
    OAUTH_MULTI_DC_LOCATIONS("iam.oauth.multidc.locations", "eu"),
    ZOHO_OFFICE_ADDRESS_I18N_KEY("office.address.i18n.key", "IAM.NEW.TPL.ZOHO.ADDRESS.US"),
    OLD_TICKET_VALIDITY_DAYS("old.ticket.expiry", 10),
    OPERATION_CLEANER_DAYS("opearation.clean.days", 30),
    PASSWORD_COOKIE_TOKEN_VALIDITY("password.cookie.token.validity.seconds", 10800),
    PASSWORD_HISTORY_VALIDATE_COUNT("password.history.validate.count", 3),
    PASSWORD_TOKEN_VALIDITY("password.token.validity.seconds",300),
    PROXY_HOSTNAME("proxy.hostname", "web-proxy"),
    PROXY_PASSWORD("proxy.password",""),
    PROXY_PORT("proxy.port", 80),
    PROXY_USERNAME("proxy.username",""),
    QUERY_SET_DISTINCT("accounts.query.set.distinct", false, true),
    REAUTH_COOKIE_NAME("reauth.cookie.name", "_iampt"),
    REDIS_CLUSTER_DB("iam.cache.cluster.db", 1),
    REDIS_ZADD_COUNT("zset.count", 1000),
    REMOVE_SECONDARY_DEVICES_ON_SESSIONINVALIDATE("remove.secondarysso.sessioninvalidate", true),
    RESOURCESPACE_DISABLE_AUDIT("resourcespace.disable.audit", ""),
    RESOURCE_DISABLE_API_AUTH_CHECK("resource.disable.api.auth.check", "captcha,digest,approle"),
    /**
     * The default is a plain String of alternatives joined by |, so it is never compiled here;
     * getValue returns the text and any matching is left to the caller.
     */
    RESOURCE_DISABLE_AUDIT("resource.disable.audit", "listener_.*|uniqueid_.*|accountaudit_.*|resourceaudit_.*|registrationaudit_.*|accountcloseaudit_.*|accountupdateaudit_.*|mailstatusqueue_.*|authtoken_.*|apiaudit_.*|iscticket_.*|authtokenscope_.*|iscticketscope_.*|usage_.*|captcha_.*|tfaaudit_.*|zaidsmsaudit_.*|authtokendetails_.*|userannouncementstatus_.*|signinfailedaudit_.*|iscuserticketusage_.*|useralldomainstoken_.*|userbasedomaintoken_.*|tokenpairauthtoken_.*|oauthaccesstokenscopes_.*|oauthaccesstoken_.*|oauthgranttokenscopes_.*|oauthgranttoken_.*|oauthrefreshtokenscopes_.*|oauthrefreshtoken_.*|oauthrefreshtokenkey_.*|oauthdevicetokenscopes_.*|oauthinternaltoken_.*|oauthdevicetoken_.*|oauthapitokenscopes_.*|oauthapitoken_.*|oauthaudit_.*|mfaaudit_.*|zidaudit_.*|mailclientaudittemplate_*|accountaudittemplate_.*|resourceaudittemplate_.*|registrationaudittemplate_.*|accountupdateaudittemplate_.*|apiaudittemplate_.*|zaidsmsaudittemplate_.*|tfaaudittemplate_.*|mfaaudittemplate_.*|signinfailedaudittemplate_.*|oauthaudittemplate_.*|privacycertificateaudit_.*"),
    SAML_FAQS("saml.faq.page", "https://www.vendor.example/accounts/help/saml-faqs.html"),
    SAML_PROVIDER_NAME("saml.provider.name", "Vendor"),
    SAML_RESPONSE_AS_PARAM_FOR_SERVICE("saml.response.service", Arrays.asList("ZohoOne")),
    SECURITY_CACHE_NAME("iam.security.cache.name","security"),
    SECURITY_MEASURES_BLOG_URL("security.measures.blog.url", "https://www.vendor.example/accounts/blog/steps-to-secure-your-account.html"),
    SHORTENURL_FOR_INVITATION_ECPIRY_LIMIT("invitation.shortenurl.expiry.days", 30),
    SIGNINFAILEDAUDITREPORT_LIMIT("signinfailedaudit.report.limit", 10),
    SIGNUP_PHONENUMBER_REQUIRED("za.signup.phonenumber.required", false),
    SKIP_CHANGE_USER_ROLE_WHEN_APPACCOUNT_MEMBER_ROLE_AS_ADMIN("skip.change.user.role.when.appaccount.member.role.as.admin",
            Arrays.asList("ZohoVault")),
    SKIP_REFERRER_DOMAINS("skip.referrer.domains", Pattern.compile("www\\.vendor\\.example|vendor\\.example")),
    SMART_TICKET_DELETE("smart-ticket-delete.enabled", true),
    SMART_TICKET_DELETE_MAX_DAYS("smart-ticket-delete.maxdays", 5L),
    SMART_TICKET_DELETE_USE_IAM2_MC("smart-ticket-delete.useiam2mc", true),
	SORG_MIGRATE_TO_ORG_SUPPORTED_TYPES("sorg.migrate.to.org.supported.types", Arrays.asList(AccountsConstants.OrgType.CRM.getType())),
    /**
     * The default is read from the personal.group.space system property once, when the enum class
     * is initialised; later changes to that property do not change the default.
     */
    SPACES_DISABLE_API_AUTH_CHECK("spaces.disable.api.auth.check", System.getProperty("personal.group.space", "personalgroup")),
    SUPPORT_EMAILID("support.emailid", "support@accounts.example"),
    SYNC_SORG_APPACCOUNT("sync.sorg.to.appaccount",true),
    TELESIGNAPI_CUSTOMERID("telesignapi.customerid", "--"),
    TELESIGNAPI_RESTAPI_KEY("telesignapi.restapi.key", "--"),
    TELESIGNAPI_RESTURL("telesignapi.resturl", "https://rest.telesign.com"),
    TELESIGN_NONCE_ENABLED("telesign.nonce.enabled", false),
    TELESIGN_RETRY_DURATION_THRESHOLD("telesign.retry.duration", 5),
    TELESIGN_SHA256_ENABLED("telesign.sha256.enabled", false),
    TENCENT_SMS_URL("tencent.sms.url", "https://yun.tim.qq.com/v5/tlssmssvr/sendsms"),
    TENCENT_VOICE_URL("tencent.call.url", "https://yun.tim.qq.com/v5/tlsvoicesvr/sendvoiceprompt"),
    TFA_GAUTH_SECRETKEY_LABEL("tfa.gauth.secretkey.label", "Vendor"),
    TFA_TMPTICKET_VALIDITY_MINUTES("tfa.tmpticket.validity.minutes", 20),
    TFA_TOTP_CODE_SIZE("tfa.totp.code.size", 6),
    TFA_TOTP_HMACALGO("tfa.totp.hmacalgo", "SHA1"),
    TFA_TOTP_TIME_PERIOD("tfa.totp.time.period", 30),
    TFA_TOTP_TRY_RANGE("tfa.totp.try.range", 2),
    TFA_TRUSTED_DAYS("tfa.trust.days", 30),
    THUNDERBIRD_ENTERPRISE_DOAMIN("thunderbird.enterprise.domain", null),
    TICKET_EXPIRY_DAYS("ticket.expiry.days", 30),
    TMP_MOBILE_TIME_VALIDITY("tmp.mobile.validity", 30),
    TMP_TOKEN_VALIDTY("tmptoken.validity", 15),
    TOP_LEVEL_DOMAIN_LIST("iam.toplevel.domains", "cojp,couk,com,net,org,info,edu,gov,mil,ca,au,in"),
    TRUSTED_COOKIE_VALIDITY("suspicious.trust.days",90),
    TRUSTED_CORS_DOMAINS("trusted.cors.domain.pattern",Pattern.compile("servicedesk.partner.example")),
    TRUSTED_DEVICES_CONFIRMATION_PERIOD("trusted.devices.confirmation.days", 60),
    TWITTER_OAUTH_ACCESS_URL("twitter.oauth.accessurl", "https://api.twitter.com/oauth/access_token"),
    TWITTER_OAUTH_AUTH_URL("twitter.oauth.authurl", "https://api.twitter.com/oauth/authorize"),
    TWITTER_OAUTH_CONSUMER_KEY("twitter.oauth.clientid", "--"),
    TWITTER_OAUTH_CONSUMER_SECRET("twitter.oauth.clientsecret", "--"),
    TWITTER_OAUTH_ENABLE("oauthtwitter.enable", "false"),
    TWITTER_OAUTH_GET_API("twitter.oauth.getapi", "https://api.twitter.com/1.1/account/verify_credentials.json"),
    TWITTER_OAUTH_REQUEST_URL("twitter.oauth.requesturl", "https://api.twitter.com/oauth/request_token"),
    UNSUPPORTED_CHARS_PATTERN("unsupported.chars.pattern", Pattern.compile("[/\\\\#\\?]")),
    URIS_DISABLE_API_AUTH_CHECK("uris.disable.api.auth.check", ""),
    URIS_WHITELISTING_API_AUTH_CHECK("uris.whitelist.api.auth.check", "/accounts/resource/accounts/.*,/invoker/.*"),
    USER_AUDIT_ALERT_LIMIT("user.audit.alert.limit", 1000000L),
    USE_ARM_SERVRE("use.arm.server", false),
    USE_MEMCACHE("cs.use.memcache", false),
    USE_PERSISTENCELITE_BEAN("use.persistencelite.bean","false",true),
    USE_STATIC_COMPRESSEDFILES("use.static.compressedfiles", false),
    USE_STATIC_SERVER("iam.static", false),
    USE_TRANASMAIL_COMMON_FILE("use.tranmail.uploaded.file", true),
    WEBLOGIN_MAX_MONITORACCOUNT_THRESHOLD("weblogin.monitoraccount.threshold", 50L),
    WEBLOGIN_MAX_THRESHOLD("weblogin.threshold", 50L),
    WMS_PASSWORD_CHANGE_DURATION("wms.password.change.duration", 180),
    ZOHOONE_CHECK_ALLOWD_TO_SIGNUP("zohoone.check.allowed.to.signup", false),
    ZOHOONE_ENABLE_INMEMORY_CACHE("zohoone.enable.inmemory.cache",true),
    /**
     * The one-argument constructor leaves the default null, so without a stored value getValue
     * returns null and hasValue is false.
     */
    ZOHOONE_INTERNAL_SERVER_URL("zohoone.internal.server.url"),
    ZOHOONE_SERVER_URL("zohoone.server.url"),
    ZOHOONE_CAN_REDIRECT_TO_UNIFIED_UI("zohoone.can.redirect.to.unified.ui",false),
    ZPFS_SERVER_NAME("zpfs.server.name", "public.example"),
    ZSTATIC_DOMAIN("zstatic.domain", ".static.example"),
    ZTOPBAR_PRODUCT_LIST("ztopbar.product.list", ""),

    TMP_SECRETKEY_TIME_VALIDITY("tmp.secretkey.validity", 10),
    PRIVACY_CERTIFICATE_CC_EMAILS("privacy.certificate.cc.emails", "security@corp.example,legal@corp.example"),
    
    ACCOUNTS_NEWUI_DISABLED_ANNOUNCEMENT_LIST("accounts.newui.disabled.announcement", null, ","),
	/**
	 * Separator constants split String.valueOf(value) with String.split, which treats the
	 * separator as a regular expression; "," matches literally, so "client" gives the one-element
	 * list [client] once IAMUtil.isValid accepts the value.
	 */
	ACCOUNT_TYPE_TRANSMAIL_ENABLED("accounttype.transmail.enabled", "client", ","),
    API_AUDIT_EXCLUDE_SERVICES("api.audit.exclude.services", "", ","),
    AUDIT_IAMKAFKA_ENABLED_TOPICS("iam.kafka.enabled.topics", "", ","),
    AUDIT_OAUTH_EXCLUDE_INTERNAL_VALIDATE("oauth.audit.exclude.internal.validate,clienttypes", "", ","),
    AUTHTOKEN_DEPRECATED_ENABLED_USERS("authtoken.deprecated.disable.user", "", ","),
    AVALAIBLE_DB_SPACE_AUDIT("audit.dbspace.available.grid","",","),
    BLOCKED_CONFIGURATIONS("blocked.system.configurations", "soid.service,appaccount.enabled,appaccount.type", ","),
    BLOCKED_COUNTRY_CODE_LIST("blocked.country.code.list", "", ","),
    BUNDLE_CRMPLUS_SERVICES("bundle.crmplus.services", "zohocrm,zohosupport,zohocampaigns,zohosurvey,zohoprojects,zohosalesiq,zohosocial,zohoreports", ","),
    CENTRALDESKTOP_REDIRECT_DOMAIN_PATTERN("api.centraldesktop.redirect.domain", "", ","),
    DISABLED_SCHEDULER_TEMP_TOKEN_LIST("disabled.scheduler.temp.token.list", "", ","),
    MONITOR_TICKETS_PATTERN("monitor.tickets.pattern","",","),
    MYSQL_AUDIT_REDUCELOAD_APPS("mysql.audit.reduceload.apps", "", ","),
    OAUTH_AUDIT_EXCLUDE_SERVICES("oauth.audit.exclude.services", "","," ),
    OAUTH_AUDIT_KAFKA_EXCLUDE_SERVICES("oauth.audit.kafka.exclude.services", "","," ),
    OAUTH_DEBUG_CLIENTIDS("oauth.debug.client.id", "", ","),
    ORG_ZAID_PATTERN("org.zaid.pattern","456089",","),
    PARTNER_ACCOUNT_TYPES("partner.org.types", "partner", ","),
    PHONEID_EXCLUDED_COUNTRY_CODES("phoneid.excluded.country.codes", "", ","),
    PHOTO_ALLOWED_DOMAINS("file.download.allowed.domains", "", ","),
    SEND_IAM3_MAIL_TEMPLATES("send.iam3.mail.templates","CalvoDex",","),
    SUPPORTED_LANGUAGES("supportedlanguages", "en,ja,zh,tr,hu,de,es,fr,it,nl,pt,sv,ko,ru,ar,th,fl,in,zh_TW", ","),
    /**
     * valueList holds the Strings "3", "10" and "25"; it never parses numbers, so callers convert
     * them themselves.
     */
    UNCONFIRMED_EMAIL_NOTIFY_DAYS("unconfirmed.email.notify.days", "3,10,25", ","),
    USER_BLOCKED_EMAIL_DOMAINS("user.blocked.email.domains", "zodoor.com,zodoor.eu", ","),
    ENABLE_NEW_FS_FLOW("enable.new.fs.flow", true),
    TFA_BANNER_ONE_AUTH_URL("tfa.banner.one.auth.url", "https://www.vendor.example/accounts/oneauth.html?utm_source=tfa-banner-accounts&utm_medium=web&utm_campaign=oenauth-ms"),
    USER_ROLE_AUTHORIZED_ZIDS("user.role.authorized.zids", "", ","),
    JWT_MAX_CLOCK_DRIFT("jwt.max.clock.drift", 3),
    ;
    
    private static final Logger LOGGER = Logger.getLogger(AccountsConfiguration.class.getName());
    /**
     * Every fetched record keyed by configuration name. It is null before the first load, and each
     * initConfiguration(list) call replaces it as a whole rather than editing it.
     */
    private static Map<String, AppResourceProto.App.Configuration> configurationMap;
 
    /**
     * Cache for getConfigurationTyped that maps a name to its converted value, or to null when the
     * name had no record; it is emptied at the end of each load.
     */
    private static Map<String,Object> typedConfigMap = new HashMap<String, Object>();
    private final String configName;
    /**
     * Serves both as the fallback value and as the type template: convertValue parses stored text
     * into the same class as this object.
     */
    private final Object defaultValue;
    /**
     * True only for constants built with a boolean third argument of true; setValue then writes
     * the value into the system property of the same name.
     */
    private final boolean setInSystemProperty;

    /**
     * The current effective value: the parsed stored value when hasValue is true, otherwise the
     * default. It starts as the default, so if the first fetch fails, reads still return the
     * default.
     */
    private Object value;
    /**
     * True only when the last setValue received a record that has a config value; it is false
     * after clearValue or when the name had no record.
     */
    private boolean hasValue;
    /**
     * The record last passed to setValue, or null; this is what the instance getConfiguration()
     * returns.
     */
    private AppResourceProto.App.Configuration configuration;
    /**
     * The value split by separator, rebuilt by every setValue. It is null for constants without a
     * separator and before the first setValue, and Arrays.asList makes it fixed-size.
     */
    public List<String> valueList;
    /**
     * The regular expression given to String.split; only the separator constructor sets it,
     * otherwise it stays null.
     */
    private String separator;
    
    /**
     * Every constructor funnels here. value starts equal to defaultValue, while valueList and
     * configuration stay null until setValue runs.
     */
    AccountsConfiguration(String configName, Object defaultValue, boolean setInSystemProperty)
    {
        this.configName = configName;
        this.defaultValue = defaultValue;
        this.value = defaultValue;
        this.setInSystemProperty = setInSystemProperty;
    }
    
    /**
     * Chains with the system-property flag off and then records the separator, so separator
     * constants are never mirrored into system properties.
     */
    AccountsConfiguration(String configName, Object defaultValue, String separator){
    	this(configName, defaultValue, false);
    	this.separator = separator;
    }
    
    AccountsConfiguration(String configName, Object defaultValue)
    {
        this(configName, defaultValue,false);
    }
    
    AccountsConfiguration(String configName)
    {
        this(configName,null, false);
    }

    public String getConfigName()
    {
        return configName;
    }
    
    /**
     * This is an unchecked cast: the caller's T is not verified, so a wrong type shows up as
     * ClassCastException where the result is assigned.
     */
    public <T> T getDefaultValue()
    {
    	return ((T) this.defaultValue);
    }
    
    public boolean isSetInSystemProperty(){
        return this.setInSystemProperty; 
    }
    
    /**
     * Triggers a load while the shared map is null or empty, then returns the current value. If
     * that fetch fails, the constant keeps its current value, which before any load is the
     * default.
     */
    public <T> T getValue()
    {
        if(!isInited()){
            initConfiguration();
        }
        return (T)value;
    }
    
    /**
     * Works only when the value is an Integer: a Long or String value throws ClassCastException,
     * and a null value throws NullPointerException on unboxing.
     */
    public int toIntValue()
    {
        return (Integer)getValue();
    }
    
    /**
     * Multiplies by 86,400 in int arithmetic, so 30 days gives 2,592,000 seconds; values above
     * 24,855 days overflow int.
     */
    public int daysToSeconds()
    {
        return (Integer)getValue()*24*60*60;
    }
    
    /**
     * The 24L literal moves the product into long arithmetic before it grows; 30 days gives
     * 2,592,000,000 ms, which would not fit in an int.
     */
    public long daysToMillSeconds()
    {
        return (Integer)getValue()*24L*60*60*1000;
    }
    
    /**
     * Needs a Long value, as with AUTOID_BATCHSIZE or SMART_TICKET_DELETE_MAX_DAYS; an Integer
     * value throws ClassCastException rather than widening.
     */
    public long toLongValue()
    {
        return (Long)getValue();
    }
    
    /**
     * Needs a Boolean value; constants whose default is the String "false" hold a String and throw
     * ClassCastException here.
     */
    public boolean toBooleanValue()
    {
        return (Boolean)getValue();
    }
        
    /**
     * Needs a String value; Integer, Boolean, Pattern or List values throw ClassCastException.
     */
    public String toStringValue()
    {
        return (String)getValue();
    }
    
    /**
     * Loads first if needed, and tells a stored value apart from the default even when the two are
     * equal.
     */
    public boolean hasValue()
    {
        if(!isInited()){
            initConfiguration();
        }
        return hasValue;
    }

    /**
     * Returns the record itself, or null when this name had no record in the last load.
     */
    public AppResourceProto.App.Configuration getConfiguration()
    {      
        if(!isInited()){
            initConfiguration();
        }
        return configuration;
    }

    /**
     * Reads valueList without triggering a load, so before the first setValue it returns ifEmpty.
     * Otherwise the match is exact and case-sensitive: with SUPPORTED_LANGUAGES holding "en,ja",
     * "ja" gives true and "JA" gives false.
     */
    public boolean checkCommaSpearatedList(String check, boolean ifEmpty)
    {
        if(valueList == null || valueList.isEmpty())
        {
            return ifEmpty;
        }
        return valueList.contains(check);        
    }
    
    /**
     * Wraps valueList read-only without triggering a load; Collections.unmodifiableList throws
     * NullPointerException when valueList is null, as it is for every constant without a
     * separator.
     */
    public List<String> getPartitionedValueAsList(){
    	return Collections.unmodifiableList(valueList);
    }
    
    /**
     * The only place that changes a constant's state. It records the record, picks the stored or
     * the default value, mirrors it into a system property when flagged, and rebuilds valueList
     * from whichever value was chosen.
     */
    private AccountsConfiguration setValue(AppResourceProto.App.Configuration configuration)
    {
        // A null record is allowed and means reset to default; initConfiguration keys its map by
        // each record's own name, so this check passes for every record it supplies.
        if(configuration!=null && !configName.equals(configuration.getConfigName()))
        {
            throw new IllegalArgumentException(new StringBuffer("Config Name mismatch ").append(configName).append(" ===> ").append(configuration.getConfigName()).toString());
        }
        this.configuration = configuration;
        this.hasValue = (configuration!=null) && configuration.hasConfigValue();
        if(hasValue){
            // Trims before parsing so surrounding whitespace cannot break Integer.parseInt and the
            // other parsers; a malformed number still throws NumberFormatException out of the
            // load.
            this.value = convertValue(configuration.getConfigValue().trim());
        }
        else{
            // Without a stored value the default is restored, so a setting that no longer has a
            // record falls back to its default on the next load.
            this.value = getDefaultValue();
        }
        // Only the accounts server itself mirrors these values into system properties
        if(isSetInSystemProperty() && "AaaServer".equalsIgnoreCase(URI.getCurrentAppName())){
            // String.valueOf turns a null value into the text "null". The property is only ever
            // set here, never removed, so a reset writes the default's text.
            System.setProperty(configName, String.valueOf(value));
        }
        // The split runs on the effective value, so default text such as "en,ja,..." is split too;
        // String.split drops trailing empty strings, so "a,b," gives [a, b].
        valueList = separator != null && IAMUtil.isValid(value) ? Arrays.asList(String.valueOf(value).split(separator)) : null;
        return this;
    }
    
    /**
     * Resets only this constant to its default; configurationMap and typedConfigMap keep the old
     * record, so the static lookups by name still see it.
     */
    public AccountsConfiguration clearValue()
    {
        return setValue(null);
    }
    
    /**
     * Uses this constant's default as the type template.
     */
    private Object convertValue(String value)
    {
        return convertValue(value, defaultValue);
    }
    
    /**
     * Synchronized and rechecked inside the lock, so threads that find the map empty queue up, and
     * once one fetch has filled the map the rest return without fetching.
     */
    public synchronized static void initConfiguration()
    {
        if(!isInited()) reinitConfiguration();
    }
    
    /**
     * A null or empty list resets every constant to its default and leaves the map empty, so
     * isInited stays false and the next lazy read fetches again. On the first load, isInited stays
     * false until every constant has been set, because the map is published after the loop.
     */
    public static void initConfiguration(ArrayList<AppResourceProto.App.Configuration> configurations)
    {
        Map<String, AppResourceProto.App.Configuration> map = new HashMap(configurations == null ? 0 : configurations.size());
        if(configurations!=null && configurations.size()>0){
            // With duplicate names, the last record in the list wins, since HashMap.put replaces
            // the earlier entry.
            for(AppResourceProto.App.Configuration c : configurations){
                map.put(c.getConfigName(), c);
            }
        }
        // Every constant is visited, so one with no record is reset to its default rather than
        // keeping an older value. A parse error throws out of this loop and leaves later
        // constants, configurationMap and the typed cache unchanged.
        for(AccountsConfiguration config : AccountsConfiguration.values()){
            config.setValue(map.get(config.getConfigName()));
        }
        LOGGER.log(Level.INFO, "{0} Configurations Loadded !!!", map.size());
        configurationMap = map;
        // Typed lookups cached from the previous records are dropped, so the next
        // getConfigurationTyped call reparses from the new records.
        typedConfigMap.clear();
    }
    
    /**
     * Fetches unconditionally, unlike initConfiguration(); a ResourceException is logged and
     * leaves every constant and both maps as they were.
     */
    public static void reinitConfiguration()
    {
        try{
            ArrayList<AppResourceProto.App.Configuration> configurations = IAMProxy.getInstance().getServiceAPI().getAccountsConfigurations();
            initConfiguration(configurations);
        }
        catch (ResourceException ex){
            LOGGER.log(Level.WARNING, null, ex);
        }
    }   
    
    /**
     * Returns the raw trimmed text with no type conversion, or defaultValue when the name has no
     * record.
     */
    public static String getConfiguration(String configName, String defaultValue)
    {
        AppResourceProto.App.Configuration configuration = getConfiguration(configName);
        return (configuration != null) ?  configuration.getConfigValue().trim() : defaultValue;
    }
    
    public static String getConfigurationValue(String configName)
    {
        return getConfiguration(configName, null);
    }
    
    /**
     * Serves names that may have no enum constant, converting by defaultVal's type and caching the
     * result until the next load. The first successful call fixes the cached type: after a call
     * with an Integer default, a later call for the same name with a String default still gets the
     * Integer.
     */
    public static <T> T getConfigurationTyped(String conf, T defaultVal){        
        // A cached null marks a configuration that is known to be absent
        if(typedConfigMap != null && typedConfigMap.containsKey(conf)){
            // A cache hit skips getConfiguration, so this branch never triggers a load.
            return  (typedConfigMap.get(conf) == null)? defaultVal : (T)typedConfigMap.get(conf);
        }
        // This lookup triggers the first load if the map is still null or empty.
        AppResourceProto.App.Configuration con = getConfiguration(conf);
        String val = (con == null)? null : con.getConfigValue().trim();
        if(val != null){
            // Conversion errors such as NumberFormatException propagate, and nothing is cached for
            // the name.
            typedConfigMap.put(conf, convertValue(val,defaultVal));
            return  (T)typedConfigMap.get(conf);
        }
        else{
            // The miss is cached as null rather than as defaultVal, so each caller still gets its
            // own default back.
            typedConfigMap.put(conf, null);
            return defaultVal;
        }
    }

    // Converts the raw value to the type of the given default value
    public static Object convertValue(String value, Object defaultVal) {
        // The checks follow the default's runtime class. Parse failures throw the parser's own
        // exception, such as NumberFormatException or PatternSyntaxException, to the caller.
        if(defaultVal instanceof String){
            return value;
        }
        else if(defaultVal instanceof Integer){
            return Integer.parseInt(value);
        }
        else if(defaultVal instanceof Boolean){
            // Boolean.valueOf yields true only for "true" in any letter case, so "yes" or "1"
            // become false without an error.
            return Boolean.valueOf(value);
        }
        else if(defaultVal instanceof Long){
            return Long.parseLong(value);
        }
        else if(defaultVal instanceof Float){
            return Float.parseFloat(value);
        }
        else if(defaultVal instanceof Double){
            return Double.parseDouble(value);
        }
        else if(defaultVal instanceof Pattern){
            return Pattern.compile(value);
        }
        else if(defaultVal instanceof List){
            // Lists always split on a comma, whatever separator the constant has, and the pieces
            // are not trimmed: "a, b" gives "a" and " b".
            String splittedValues[] = value.split(",");
            // An empty default list leaves no element to inspect, so the values stay Strings; with
            // a default of [1], the text "4,5" becomes the Integers 4 and 5.
            if(((List) defaultVal).size() > 0)
            {
                if(((List) defaultVal).get(0) instanceof Integer)
                {
                    List<Integer> valInt = new ArrayList<>();
                    for(String val: splittedValues)
                    {
                        valInt.add(Integer.parseInt(val));
                    }
                    return valInt;
                }
                else if(((List) defaultVal).get(0) instanceof Long)
                {
                    List<Long> valLong = new ArrayList<>();
                    for(String val: splittedValues)
                    {
                        valLong.add(Long.parseLong(val));
                    }
                    return valLong;
                }
            }
            // This is a fixed-size list backed by the split array, so adding or removing elements
            // throws UnsupportedOperationException.
            return Arrays.asList(splittedValues);
        }
        // A null default or an unhandled class falls through here, and the text is kept as it is.
        return value;
    }
    
    public static AppResourceProto.App.Configuration getConfiguration(String configName)
    {
        if(!isInited()) initConfiguration();
        // Returns null both for unknown names and when loading failed and the map is still null.
        return (configurationMap!=null && configurationMap.containsKey(configName) ? configurationMap.get(configName) : null);
    }
    
    public static Map<String,AppResourceProto.App.Configuration> getAllConfigurations(){
        if(!(isInited())){
            initConfiguration();
        }
        // Returns null rather than an empty map; otherwise it returns the same internal map that
        // the lookups read from.
        return (configurationMap!=null && !configurationMap.isEmpty() ? configurationMap : null);
    }
    
    public static boolean isInited()
    {
        // An empty map counts as not loaded, so a fetch that returns no records makes every later
        // lazy read fetch again.
        return configurationMap!=null && !configurationMap.isEmpty();
    }

    /**
     * Despite its name, this refetches and reapplies all configurations; if the fetch fails, the
     * current values stay in place.
     */
    public static void clearConfiguration() {
        reinitConfiguration();
    }
    
}
