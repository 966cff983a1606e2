/*
 * Builds and dispatches notification email. A SendMail instance collects a mail type or stored
 * template, a recipient, account ids and a JSON data map. init() then adds logo URLs, action links
 * built by URLInfo from a digest, and configuration values to that map, and loadMailTemplate()
 * renders subject, HTML and plain text through FreeMarker into a MailContent. send() offers the
 * instance to MailQueue, while sendInstantMail() initialises on demand and hands it directly to
 * AccountsSetup. Setters return the instance for chaining and only take effect if called before
 * init runs, because init reads them once and then marks the instance inited.
 */
package com.zoho.accounts.mail;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.PartnerAccount;
import com.adventnet.iam.VO;
import com.adventnet.iam.internal.PartnerAccountUtil;
import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.PhotoUtil;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.internal.audit.WriteAuditToKafka;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.accounts.templateengine.ImageDirectiveModel;
import com.zoho.accounts.templateengine.ScreenTemplateLoader;
import com.zoho.accounts.templateengine.TemplateLoader;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.photo.servlet.DownloadPhoto;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;

import freemarker.cache.StringTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.FileDataSource;
import javax.mail.MessagingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendMail {

	private static final Logger LOGGER = Logger.getLogger(SendMail.class.getName());
	/**
	 * Resolved once at class load as <server home>/../images/qrcode.gif.
	 */
	public static String qrCodePath = Util.getServerHome() + File.separator + ".." + File.separator + "images" + File.separator + "qrcode.gif";

	/**
	 * Each constant carries a URI path, used to build action links, and a value string. Constants
	 * declared without arguments get "/", which hasURL treats as "no link".
	 */
	public static enum MailType {
		W_ACCOUNT("", "WELCOME_EMAIL"), W_C_ACCOUNT("/w/c/a", "WELCOME_EMAIL"), W_PL_ACCOUNT("/w/pl/a", "WELCOME_EMAIL"), W_OTP_ACCOUNT("", "WELCOME_EMAIL"),
		PARTNER_W_C_ACCOUNT("/w/c/a", "WELCOME_EMAIL"), PARTNER_W_PL_ACCOUNT("/w/pl/a", "WELCOME_EMAIL"),
		PARTNER_W_C_USER("/w/c/u","WELCOME_EMAIL"), PARTNET_W_PL_USER("/w/pl/u", "WELCOME_EMAIL"), W_USER("", "WELCOME_EMAIL"),
		W_C_USER("/w/c/u", "WELCOME_EMAIL"), W_PL_USER("/w/pl/u", "WELCOME_EMAIL"), W_OTP_USER("", "WELCOME_EMAIL"), CONFIRM_EMAIL("/c/e"), RESET_PASSWORD("/password/reset"),
		INVITE_ACCOUNT("/i/a"), INVITE_SORG_ACCOUNT("/i/sa"), INVITE_GROUP("/i/g"), INVITE_PERSONALACCOUNT("/i/p/a"),INVITE_CLIENT_ACCOUNT("/i/au"),
		INVITE_ACCOUNT_MERGE("/i/a/m"),
		CLOSE_ACCOUNT, CLOSE_USER, TFA_STATUS_NOTIFICATION, TFA_UPDATE_NOTIFICATION,AGENT_API_NOTIFICATION,PASSWORD_CHANGE_NOTIFY,CONFIRMATION_REMINDER,
		SUSPICIOUS_LOGIN_ALERT, SUSPICIOUS_MAIL_FETCH_ALERT, NEW_LOGIN_ALERT_ORG_ADMIN,PASSWORD_CHANGE_NOTIFICATION,TFA_BACKUP_CODES,TFA_BACKUP_WARNING_USER,AUTOMATION_MAIL, ORG_INVIATATION,SECONDARY_CONFIRMATION,RESEND_CONFIRMATION, GROUP_INVITATION, MFA_STATUS_NOTIFICATION, MFA_UPDATE_NOTIFICATION,SECONDARY_EMAIL_CODE_CONFIRMATION,NOTIFY_EMAIL_UPDATE,SIGNUP_EMAIL_CODE_CONFIRMATION,NOTIFY_ROLE_EXPIRY,CROSS_ORG_INVITATION("", "crossorg"),CROSS_USER_INVITATION("", "crossuser"),MYZOHO_DEVICE_LINK_NOTIFICATION,PRIVACY_CERTIFICATES_NDA,IAM_ALERT;

		private String uri = "/";
		
		private String value = null;
		/**
		 * Returns the second constructor argument, for example WELCOME_EMAIL for the welcome types
		 * or crossorg for CROSS_ORG_INVITATION. Constants declared with fewer arguments return an
		 * empty string, because their constructors pass "".
		 */
		public String getValue() {
			if(value == null){
				return this.name();
			}
			return value;
		}

		/**
		 * Used by the bare constants such as CLOSE_ACCOUNT or IAM_ALERT, so they carry uri "/" and
		 * never get a link.
		 */
		private MailType() {
			this("/");
		}

		/**
		 * Used by the one-argument constants such as RESET_PASSWORD, giving them an empty value
		 * string.
		 */
		private MailType(String uri) {
			this(uri, "");
		}

		private MailType(String uri, String value) {
			this.uri = uri;
			this.value = value;
		}

		public String getURI() {
			return uri;
		}

		public boolean isOTP() {
			return this == W_OTP_ACCOUNT || this == W_OTP_USER;
		}

		/**
		 * Also true for the empty uri of W_ACCOUNT, W_USER, the OTP and cross-org types. With a
		 * digest, such a type gets a link made of the server URL, "/" and the query string alone.
		 */
		public boolean hasURL() {
			return !uri.equalsIgnoreCase("/");
		}

		/**
		 * Only the four invitation types listed here get a reject link, and all four also have a
		 * URI.
		 */
		public boolean hasRejectUrl() {
			return hasURL() && ((this == INVITE_ACCOUNT) || (this == INVITE_GROUP) || (this == INVITE_ACCOUNT_MERGE) || (this == INVITE_SORG_ACCOUNT));
		}

		/**
		 * Example: "welcome" resolves to <server
		 * home>/conf/Accounts/data/system/screen/welcome.tpl.
		 */
		public String getTemplatePath(String templateName) throws Exception {
			return Util.getAsSystemFilePath(false, Util.getServerHome(), "conf", "Accounts", "data", "system", "screen", templateName) + ".tpl";
		}
	}

	private MailType mType = null;
	/**
	 * Default owner account id. When a stored template is given, init replaces it with the
	 * template parent's id. It drives language, logo, config and transmail lookups.
	 */
	private String zaid = "system";
	/**
	 * Replaced in init by the app account's own name when zaaid resolves to one. It feeds
	 * LOGO_SRC_URL and the servicename link parameter.
	 */
	private String appName = "AaaServer";
	private String emailId = null;
	private String language = null;
	private JSONObject dataJson = null;
	private URLInfo urlInfo = null;
	/**
	 * Set only by sendOperationMail. It selects the inline-message rendering branch in
	 * loadMailTemplate.
	 */
	private boolean operationMail=false;
	/**
	 * Guards init in sendInstantMail, so data enrichment and rendering happen at most once per
	 * instance.
	 */
	private boolean isInited = false;
	private AccountsProto.Account.Digest.Builder digestBuilder = null;
	/**
	 * When valid, a ready digest string takes precedence over digestBuilder in init.
	 */
	private String digest = null;
	private String zaaid = null;
	private AccountsProto.Account.AppAccount.Template template = null;
	private PartnerAccount partnerAccount=null;
	private String idp=null;
	private String currentUserZuid = null;
	private String ipAddress = null;
	private AccountsInternalConst.Services service = AccountsInternalConst.Services.Zoho;

	/**
	 * Only keys listed here are copied into the "sub" map before HTML encoding, so subject
	 * templates see them unencoded.
	 */
	private static final String[] MAIL_ALLOWED_SUBJECT_PARAMS = { MailUtil.MailConstants.ACCOUNT_NAME.name() };
	/**
	 * When supplied at construction, init skips all data enrichment and template rendering.
	 */
	private MailContent mailCon = null;
	private String zuid =null;
	private String projName = null;
	private AccountsConstants.AccountType accountType = AccountsConstants.AccountType.PERSONAL;
	

	/**
	 * Defaults to a personal account and the default service.
	 */
	public static SendMail getNewInstance(MailType mType, String emailId, JSONObject jsonData) {
		return getNewInstance(mType, emailId, AccountsConstants.AccountType.PERSONAL, jsonData);
	}

	public static SendMail getNewInstance(MailType mType, String emailId, AccountsConstants.AccountType accountType, JSONObject jsonData) {
		return getNewInstance(mType, emailId, accountType, jsonData, AccountsInternalConst.Services.Zoho);
	}

	/**
	 * Template-based instances keep the field defaults: a personal account and the default
	 * service.
	 */
	public static SendMail getNewInstance(MailType mType, AccountsProto.Account.AppAccount.Template template, String emailId, JSONObject jsonData) {
		return new SendMail(mType, template, emailId, jsonData);
	}
	
	public static SendMail getNewInstance(MailType mType, String emailId, JSONObject jsonData, AccountsInternalConst.Services service) {
		return getNewInstance(mType, emailId, AccountsConstants.AccountType.PERSONAL,jsonData, service);
	}
	
	public static  SendMail getNewInstance(MailType mType, String emailId, AccountsConstants.AccountType accountType, JSONObject jsonData, AccountsInternalConst.Services service) {
		return new SendMail(mType, emailId, accountType, jsonData, service);
	}

	/**
	 * Captures the current user, IP and partner account at construction, while the caller's
	 * context is available. Later processing reads only these stored values.
	 */
	private SendMail(MailType mType, AccountsProto.Account.AppAccount.Template template, String emailId, JSONObject jsonData) {
		this.mType = mType;
		this.template = template;
		this.emailId = emailId;
		this.dataJson = jsonData;
		initCurrentUser();
	}
	
	private SendMail(MailType mType, String emailId, AccountsConstants.AccountType accountType,JSONObject jsonData, AccountsInternalConst.Services service) {
		this.mType = mType;
		this.emailId = emailId;
		this.accountType = accountType;
		this.dataJson = jsonData;
		this.service = service;
		initCurrentUser();
	}

	/**
	 * Prebuilt content: nothing about the current user is captured, so getCurrentUserZuid and
	 * getIPAddress return null.
	 */
	public SendMail(MailType type, MailContent mailContent) {
		this.mType = type;
		this.mailCon = mailContent;
	}

	public SendMail setZaid(String zaid) {
		this.zaid = zaid;
		return this;
	}

	public String getZaid() {
		return this.zaid;
	}

	public SendMail setZaaid(String zaaid) {
		this.zaaid = zaaid;
		return this;
	}

	/**
	 * The zuid comes from the current user, falling back to the auth header of the current URI. An
	 * exception part-way leaves every later field unset; for example, a failing request lookup
	 * also leaves partnerAccount null.
	 */
	private void initCurrentUser() {
		try {
			String zuid = IAMUtil.getCurrentUser() != null ? IAMUtil.getCurrentUser().getZuid() : null;
			if (zuid == null) {
				URI uri = URI.getCurrentURI();
				if (uri != null) {
					AuthHeader authHeader = uri.getAuthHeader();
					if (authHeader != null) {
						if(authHeader.getZuid() != null) {
							zuid = authHeader.getZuid();
						}						
					}
				}
			}
			currentUserZuid = zuid;
			ipAddress = IAMUtil.getCurrentRequest() != null ? IAMUtil.getCurrentRequest().getRemoteAddr() : null;
			partnerAccount=PartnerAccountUtil.getCurrentPartnerAccount();
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while setting current user and ipaddress ", e);
		}
	}

	public String getCurrentUserZuid() {
		return currentUserZuid;
	}

	public SendMail setAppName(String appName) {
		this.appName = appName;
		return this;
	}

	public SendMail setLanguage(String language) {
		this.language = language;
		return this;
	}

	public SendMail setDigestBuilder(AccountsProto.Account.Digest.Builder digestBuilder) {
		this.digestBuilder = digestBuilder;
		return this;
	}
	
	public SendMail setDigest(String digest) {
		this.digest = digest;
		return this;
	}

	/**
	 * org.json putOpt stores nothing when the value is null, so optional values such as a missing
	 * logo URL simply leave the key absent. The map is created lazily.
	 */
	public SendMail addOptData(String key, Object value) throws JSONException {
		if (dataJson == null) {
			dataJson = new JSONObject();
		}
		dataJson.putOpt(key, value);
		return this;
	}

	public MailType getMailType() {
		return mType;
	}
	
	public SendMail setIdp(String idp) {
		this.idp = idp;
		return this;
	}

	public String getZuid() {
		return zuid;
	}

	/**
	 * The order of steps matters: zaid and zaaid are settled first, then language, appName and
	 * links, each depending on the earlier values.
	 */
	private void init() {
		if (mailCon != null) {
			isInited = true;
			return;
		}
		try {
			// A stored template's parent ids override any ids passed through setZaid or setZaaid.
			if (template != null) {
				zaid = template.getParent().getZaid();
				zaaid = template.getParent().getZaaid();
			}
			// Runs after the template override, so the default language is that of the final owner
			// account.
			if (!Util.isValid(language)) {
				language = MailUtil.getDefaultLanguage(zaid);
			}
			addOptData("ZAID", zaid);
			// The logo record is fetched only to check that one exists; the URL itself comes from
			// MailUtil.
			AccountsProto.Account.Logo logo = Accounts.getLogoURI(zaid).GET();
			if (logo != null) {
				addOptData("ACCOUNT_LOGO_SRC_URL",  MailUtil.getLogoUrl(zaid));
			}
			if (Util.isValid(zaaid)) {
				addOptData("ZAAID", zaaid);
				AccountsProto.Account.AppAccount aa = (AccountsProto.Account.AppAccount) Accounts.getAppAccountURI(zaid, zaaid).addSubResource(Accounts.RESOURCE.APPACCOUNTLOGO.table()).GET();
				if (aa != null) {
					// appName must be settled here, before LOGO_SRC_URL and URLInfo use it below.
					appName = aa.getAppName();
					if (aa.hasAppAccountLogo()) {
						addOptData("APPACCOUNT_LOGO_SRC_URL", PhotoUtil.getPhotoURL(new PhotoUtil.PhotoRequestInfo(zaaid, PhotoUtil.Type.APPACCOUNT, PhotoUtil.Size.THUMBNAIL), true));
					}
				}
			}
			addOptData("LOGO_SRC_URL", MailUtil.getAppLogoUrl(appName));
			if (mType != null && mType.hasURL()) {
				if(Util.isValid(digest)) {
					urlInfo = URLInfo.newInstance(mType, appName, accountType, zaid, digest);
				}
				else if (digestBuilder != null) {
					urlInfo = URLInfo.newInstance(mType, appName, accountType, zaid, digestBuilder);
				}
				// urlInfo stays null when no valid digest is available, in which case no link keys
				// are added to the data.
				if (urlInfo != null) {
					addOptData(MailUtil.MailConstants.URL.toString(),  urlInfo.getURL());
					addOptData("ACCEPT_URL", urlInfo.getURL());
					addOptData("URI", urlInfo.getURI());
					addOptData("DIGEST", urlInfo.getDigest());
					if (mType.hasRejectUrl()) {
						addOptData("REJECT_URL" , urlInfo.getRejectURL());
					}
				}
			}
			if (dataJson != null) {
				dataJson.put("OFFICE_ADDRESS_I18N_KEY", AccountsConfiguration.ZOHO_OFFICE_ADDRESS_I18N_KEY.toStringValue());
				dataJson.put("ABUSE_ID", AccountsConfiguration.ABUSE_MAIL.toStringValue());
			}
			// SERVICE and SERVICE_NAME are added only when the caller's data already carries a
			// LANGUAGE key.
			if(dataJson != null && dataJson.has("LANGUAGE")) {
				dataJson.put("SERVICE", this.service.name().toLowerCase());
				dataJson.put("SERVICE_NAME", this.service.name());
			}
		} catch (Exception ex) {
			// A failure is logged and rendering still runs with whatever data was gathered.
			// isInited is then set, so there is no retry.
			LOGGER.log(Level.SEVERE, "Exception in initializing SendMail data. mailType :: {0}, appName :: {1}, exception :: {2}", new Object[] { mType, appName, ex });
		}
		loadMailTemplate();
		isInited = true;
	}

	public void send() {

		// An instance with neither a type nor a template is only logged. When MailQueue.allocate
		// refuses because the queue is full, the mail is dropped after a warning.
		if (mType != null || template != null) {
			if (MailQueue.allocate(this)) {
				return;
			}
			LOGGER.log(Level.WARNING, "@@@@@Mail Queue length exceeded.. Not offerred...");
		}
		LOGGER.log(Level.INFO, "Failed All checks: Error in sending Mail for zaid :: {0} and template :: {1}", new Object[] { this.zaid, this.mType });
	}

	public void sendOperationMail() {
		// The flag must be set before init runs, because loadMailTemplate reads it to choose the
		// operation-mail branch.
		operationMail=true;
		send();
	}

	private boolean isIAM2Mail = false;

	public void sendIAM2Mail() {
		// With this flag, the data's "message" is used verbatim as the HTML body, without template
		// rendering.
		isIAM2Mail = true;
		send();
	}
	
	/**
	 * Records a mail-failure audit entry with the given status and failure count plus the full
	 * data map. mType and dataJson must be non-null here.
	 */
	public void postMailStatusQueue(final int status, final int failedCount) throws ResourceException {
		WriteAuditToKafka.enqTransMailFailedAudit(zaid, this.mType.name(),AccountsInternalConst.Notify.MAIL.getIntValue(), appName, emailId, failedCount, status, dataJson.toString(), language, System.currentTimeMillis());
	}




	/**
	 * Holds a link in two forms: a relative URI with its query string, and the absolute URL built
	 * on the accounts or client server base.
	 */
	public static class URLInfo {

		private String uriWithQueryString = null;
		private String urlWithQueryString = null;
		private String digest = null;

		/**
		 * A builder that already has a digest is updated with PUT; otherwise POST creates a new
		 * digest and its resource id is used. Either value is then decrypted with CryptoUtil.
		 * Failures are logged, and the string overload receives the digest as it stood.
		 */
		public static URLInfo newInstance(MailType mType, String appName, AccountsConstants.AccountType accountType, String zaid, AccountsProto.Account.Digest.Builder digestBuilder) {
			String digest = null;
			try {
				if (digestBuilder != null) {
					if (digestBuilder.hasDigest()) {
						digest = digestBuilder.getDigest();
						Accounts.getDigestURI("system", digest).PUT(digestBuilder.build());
						digest = CryptoUtil.decrypt("iamsecret", digest);
					} else {
						Accounts.DigestURI digestUri = Accounts.getDigestURI("system").POST(digestBuilder.build());
						digest = CryptoUtil.decrypt("iamsecret", digestUri.getResourceInstance());
					}
				}
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Exception in adding digest. exception :: {0}", e);
			}
			return newInstance(mType, appName, accountType, zaid, digest); 
		}

		public static URLInfo newInstance(MailType mType, String appName, AccountsConstants.AccountType accountType, String zaid, String digest) {
			// Returns null for an invalid digest, which callers treat as "no link".
			return Util.isValid(digest) ? new URLInfo(mType, appName, accountType, zaid, digest) : null;
		}

		/**
		 * Example: CONFIRM_EMAIL with appName A and digest D gives the URI
		 * "c/e?servicename=A&digest=D", with the leading slash stripped. The URL is then base +
		 * "/" + URI, or base + "/cu/" + zaid + "/" + URI for client accounts. appName and digest
		 * are appended without URL encoding.
		 */
		private URLInfo(MailType mType, String appName, AccountsConstants.AccountType accountType, String zaid, String digest) {
			
			this.digest = digest; 
			StringBuilder sb = new StringBuilder(mType.getURI());
			sb.append("?servicename=").append(appName);
			sb.append("&digest=").append(this.digest);
			uriWithQueryString = sb.toString();
			if (uriWithQueryString.startsWith("/")) {
				uriWithQueryString = uriWithQueryString.substring(1);
			}
			
			String accountsServerURL = null;
			if(AccountsConstants.AccountType.CLIENT == accountType) {
				accountsServerURL = IAMProxy.getClientServerURL();
				// A single trailing slash is trimmed so that exactly one slash joins the base and
				// the path.
				if (accountsServerURL.endsWith("/")) {
					accountsServerURL = accountsServerURL.substring(0, accountsServerURL.lastIndexOf('/'));
				}
				urlWithQueryString = accountsServerURL + "/cu/" + zaid + "/" + uriWithQueryString;
			}else {
				accountsServerURL = AccountsUtil.getAccountsServerURL(true);
				if (accountsServerURL.endsWith("/")) {
					accountsServerURL = accountsServerURL.substring(0, accountsServerURL.lastIndexOf('/'));
				}
				urlWithQueryString = accountsServerURL + "/" + uriWithQueryString;
			}
		}

		public String getURI() {
			return uriWithQueryString;
		}

		public String getURL() {
			return urlWithQueryString;
		}

		public String getRejectURL() {
			// Relies on the URL always already having a query string, so appending "&r=true" keeps
			// it well formed.
			return urlWithQueryString + "&r=true";
		}
	
		public String getDigest() {
			return digest;
		}
		
	}

	/**
	 * The reply-to address defaults to the sender.
	 */
	public static void sendMAIL(String from, String to, String subject, String message) {
		sendMAIL(from, to, from, subject, message);
	}

	/**
	 * Wraps ready HTML as an IAM_ALERT with plain text derived from it, and sends it immediately,
	 * bypassing the queue and templates.
	 */
	public static void sendMAIL(String from, String to, String replyTo, String subject, String message) {
		String plainText = extractText(message);
		MailContent mailCon = new MailContent(from, to, subject, message, plainText, replyTo, "UTF-8");
		SendMail sendMail = new SendMail(MailType.IAM_ALERT, mailCon);
		sendMail.sendInstantMail();
	}

	
	/**
	 * Sends from the admin address's default value to the configured alert recipient, going
	 * through main so that the SMTP properties get set.
	 */
	public static void sendAccountsStandAloneMail(String subject, String message) throws MessagingException, UnsupportedEncodingException, JSONException {
		
		String[] params = new String[4];
	
		params[0] = (String) AccountsConfiguration.ADMIN_EMAIL_ID.getDefaultValue();
		params[1] = (String) AccountsConfiguration.ALERT_PICKER.getValue();
		params[2] = subject;
		params[3] = message;
	
		main(params);

	}
	/**
	 * Expects exactly from, to, subject and message. Run on its own, it first loads the IAM beans that the
	 * configuration is read through; it sets the SMTP host (the configured one) and from properties before sending.
	 */
	public static void main(String args[]) {
		if (args.length != 4) {
			LOGGER.info("Usage: <java com.adventnet.zoho.SendMail from to subject message>");
			return;
		}
		if (com.adventnet.iam.internal.Util.SERVICEAPI == null) {
			com.adventnet.zoho.Main.main();
		}
		System.setProperty(AccountsConfiguration.MAIL_SMTP_HOST.getConfigName(), (String) AccountsConfiguration.MAIL_SMTP_HOST.getValue());
		System.setProperty(AccountsConfiguration.MAIL_SMTP_FROM.getConfigName(), (String) AccountsConfiguration.MAIL_SMTP_FROM.getDefaultValue());
		SendMail.sendMAIL(args[0], args[1], args[2], args[3]);
	}

	/**
	 * Whitespace is collapsed first, so the non-greedy patterns, whose dot does not match a
	 * newline, also catch tags that spanned lines. Block-ending tags become newlines before all
	 * remaining tags are stripped. Example: "<p>Hi</p>\n<p>there</p>" becomes "<p>Hi</p>
	 * <p>there</p>", then "<p>Hi\n <p>there\n", and finally "Hi\n there\n". A null input returns
	 * null.
	 */
	private static String extractText(String content) {
		if (content != null) {
			content = content.replaceAll("\\s+", " ");
			content = content.replaceAll("<!--.*?-->", "");
			content = content.replaceAll("<head>.*?</head>", "");
			content = content.replaceAll("<br.*?>", "\n");
			content = content.replaceAll("</li>", "\n");
			content = content.replaceAll("</div>", "\n");
			content = content.replaceAll("</p>", "\n");
			content = content.replaceAll("</tr>", "\n");
			content = content.replaceAll("</h[1-6]>", "\n");
			content = content.replaceAll("</t[dh]>", " ");
			content = content.replaceAll("<.*?>", "");
			content = content.replaceFirst("^\\s+", "");
			content = content.replaceFirst("\\s+$", "\n");
			// Entities are replaced last, after tag stripping, so "&nbsp;" becomes a space and
			// "&#160;" is removed.
			content = content.replaceAll("&nbsp;", " ");
			content = content.replaceAll("&#160;", "");
		}
		return content;
	}

	/**
	 * When transmail is on and enabled for "all" account types, it returns true without any
	 * lookup. Otherwise an account found for zaid decides by its type when the flag is on.
	 * Remaining cases pass only for operation mails, and only when "operationmail" is in the list.
	 * Any lookup failure yields false.
	 */
	public boolean isTransMailEnabled() {
		if(AccountsConfiguration.IS_TRANSMAIL_ENABLED.toBooleanValue() && AccountsConfiguration.ACCOUNT_TYPE_TRANSMAIL_ENABLED.getValue().equals("all")) {
			return true;
		}
		try {
			if(Util.isValid(this.zaid)) {
				AccountsProto.Account account = (AccountsProto.Account) RestProtoUtil.GET(Accounts.getAccountURI(this.zaid));
				if(account != null && AccountsConfiguration.IS_TRANSMAIL_ENABLED.toBooleanValue()) {
					return AccountsConfiguration.ACCOUNT_TYPE_TRANSMAIL_ENABLED.getValue().equals("all") || AccountsConfiguration.ACCOUNT_TYPE_TRANSMAIL_ENABLED.checkCommaSpearatedList(account.getAccountType().toLowerCase(), false);
				}
			} 
			if(!operationMail || (!AccountsConfiguration.IS_TRANSMAIL_ENABLED.toBooleanValue()) || (!AccountsConfiguration.ACCOUNT_TYPE_TRANSMAIL_ENABLED.checkCommaSpearatedList("operationmail", false))) {
				return false;
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while getting the user account type", e);
			return false;
		}
		return true;
	}
	
	/**
	 * Does nothing when content was supplied up front. Otherwise it needs a non-null dataJson, and
	 * any failure leaves mailCon null.
	 */
	private void loadMailTemplate() {
		if (mailCon == null) {
			try {
				String templateHtml = null;
				String subject = null;
				String from = null;
				String replyTo = null;
				boolean useLogo = false;
				Map<String, Object> rootMap = new HashMap<String, Object>();
				// Subject parameters are copied before encodeHtml runs, so the subject keeps raw
				// text while the body sees HTML-encoded values.
				List<String> preDefinedSubjectList = new ArrayList<String>(Arrays.asList(MAIL_ALLOWED_SUBJECT_PARAMS));
				JSONObject SubjectParams = new JSONObject();
				Iterator<String> keys = dataJson.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					if (preDefinedSubjectList.contains(key)) {
						SubjectParams.put(key, dataJson.getString(key));
					}
				}
				encodeHtml(dataJson);
				// Without a stored template, the name is the lower-cased type name, for example
				// RESET_PASSWORD becomes "reset_password".
				String templateName = template != null ? template.getTemplateName() : mType.name().toLowerCase();
				dataJson.put("sub", SubjectParams);
				rootMap.put("ztpl", dataJson);
				if (isIAM2Mail) {
					templateHtml = dataJson.getString("message");
					subject = dataJson.optString("subject");
					from = dataJson.has("sender") ? dataJson.getString("sender") : AccountsConfiguration.ADMIN_EMAIL_ID.toStringValue();
					useLogo = dataJson.optBoolean("useLogo");
				} else if(operationMail) {
					// The operation message is itself rendered as an inline template string
					// against the same root model.
					String mailContent = dataJson.getString("message");
					templateHtml = TemplateLoader.loadString(templateName, mailContent, language, rootMap);
					subject = dataJson.optString("subject");
					from = dataJson.has("sender") ? dataJson.getString("sender") : AccountsConfiguration.ADMIN_EMAIL_ID.toStringValue();
					replyTo = dataJson.has("reply-to") ? dataJson.getString("reply-to") : from ;
				} else {
					Configuration config = new Configuration();
					config.setTemplateExceptionHandler(new TemplateLoader.TemplateExceptionHandler());
					// With localized lookup off, the locale only affects formatting; template
					// names are not tried with locale suffixes.
					config.setLocalizedLookup(false);
					Locale locale = I18NUtil.getLocale(language);
					config.setLocale(locale);
					Template freeMarkerTemplate = null;
					if (template == null) {
						// The name is mapped for the mail channel, and the loader resolves it per
						// account, app and app account.
						templateName = MailUtil.getTemplateName(templateName, AccountsInternalConst.Notify.MAIL);
						ScreenTemplateLoader stl = new ScreenTemplateLoader(zaid, appName, zaaid);
						config.setTemplateLoader(stl);
							try {
								// An IDP-specific template "<idp>_<name>" is tried first. Note
								// that templateName takes the prefix only when that lookup
								// succeeds, so the fallback uses the plain name.
								if (Util.isValid(this.idp)) {
									String idpTemplateName=this.idp.toLowerCase()+"_"+templateName;
									freeMarkerTemplate = config.getTemplate(idpTemplateName);
									if (freeMarkerTemplate != null) {
										templateName=idpTemplateName;
									}

								}
							} catch (Exception e) {
								LOGGER.log(Level.FINE, "@@@@Unable to fetch template for the IDP ::" + this.idp,e);
							
						}
						try{
						// Reached when there is no IDP or no IDP-specific template. A failure here
						// leaves freeMarkerTemplate null and is logged only at FINE level.
						if (freeMarkerTemplate == null) {
							freeMarkerTemplate = config.getTemplate(templateName);
						}
						} catch (Exception e) {
							LOGGER.log(Level.FINE, "@@@@Unable to fetch template for the appname ::" + appName,e);
						}
						// Replaces the template field with the screen template record the loader
						// holds for the resolved name. The subject, from and reply-to steps below
						// then use that record, and it also persists on this instance.
						template = stl.getScreenTemplate(templateName);
					} else {
						StringTemplateLoader stl = new StringTemplateLoader();
						// A stored template is registered in memory under its own name with its
						// modified time, then fetched back as a FreeMarker template.
						stl.putTemplate(template.getTemplateName(), template.getTemplateHtml(), template.getModifiedTime());
						config.setTemplateLoader(stl);
						freeMarkerTemplate = config.getTemplate(templateName);
					}
					// Account, app and partner values from TemplateLoader are merged into the root
					// model beside "ztpl".
					Map tplMap = TemplateLoader.getTemplateMap(zaid, appName, zaaid, template, partnerAccount);
					if (tplMap != null)
						rootMap.putAll(tplMap);
					templateHtml = TemplateLoader.loadMailContent(freeMarkerTemplate, mType, templateName, rootMap, new StringWriter());
					if (template != null) {
						subject = template.getSubject();
						if (Util.isValid(subject)) {
							subject = TemplateLoader.loadString(MailUtil.MailConstants.SUBJECT.name(), subject, language, rootMap);
						}
						// A from address of "CURRENT_USER" means the data's current_user_mailId,
						// falling back to the admin address. Otherwise the order is the template's
						// own address, then the per-account configuration, then the admin address.
						if (Util.isValid(template.getFromAddress()) && template.getFromAddress().equalsIgnoreCase("CURRENT_USER")) {
							from = Util.isValid(dataJson.optString("current_user_mailId")) ? dataJson.getString("current_user_mailId") : AccountsConfiguration.ADMIN_EMAIL_ID.toStringValue();
						} else {
							from = Util.isValid(template.getFromAddress()) ? template.getFromAddress() : CSUtil.getAccountConfiguration(zaid, AccountsConfiguration.ADMIN_EMAIL_ID.getConfigName(), AccountsConfiguration.ADMIN_EMAIL_ID.toStringValue());
						}
						replyTo = Util.isValid(template.getReplyToAddress()) ? template.getReplyToAddress() : CSUtil.getAccountConfiguration(zaid, "replyto.emailid", AccountsConfiguration.MAIL_NO_REPLY.toStringValue());
						useLogo = "referencezaaid".equalsIgnoreCase(template.getParent().getZaaid());
					} else {
						// Without a template record, the subject comes from
						// Util.getTemplateSubject for the name, and fixed admin and no-reply
						// addresses are used.
						subject = TemplateLoader.loadString(MailUtil.MailConstants.SUBJECT.name(), Util.getTemplateSubject(templateName), language, rootMap);
						from = AccountsConfiguration.ADMIN_EMAIL_ID.toStringValue();
						replyTo = AccountsConfiguration.MAIL_NO_REPLY.toStringValue();
						useLogo = true;
					}
				}
				// Inline logos are always disabled
				useLogo=false;
				String plainText;
				// Precedence for plain text: the template's own plain text, rendered; then the
				// data's "plainText" as given; then text extracted from the HTML.
				if (template != null && Util.isValid(template.getPlainText())) {
					plainText = TemplateLoader.loadString("plainText", template.getPlainText(), language, rootMap);
				} else if (dataJson.has("plainText")) {
					plainText = dataJson.getString("plainText");
				} else {
					plainText = extractText(templateHtml);
				}
				// A partner's configured sender address overrides whatever sender was chosen
				// above.
				if(partnerAccount!=null) {
					VO partnerConfig=partnerAccount.getConfigurations();
					String partneremailConfig=(partnerConfig == null || partnerConfig.getProperty("iam.mail.from.emailid") == null) ? null : partnerConfig.getProperty("iam.mail.from.emailid");
					from = (partneremailConfig == null) ? from : partneremailConfig;
				}
				// The character encoding follows the mail's language.
				mailCon = new MailContent(from, emailId, subject, templateHtml, plainText, replyTo, MailUtil.getCharacterEncoding(language));

				// "Cc" must hold a String; a value of any other type fails the cast and aborts the
				// whole load.
				if (dataJson.has("Cc")) {
					mailCon.setCCAddress((String) dataJson.get("Cc"));
				}
				if(useLogo) { 
					FileDataSource logoFile = null;
					byte[] logo = null;
					JSONObject mapJson = (JSONObject) (rootMap != null && rootMap.containsKey("ztpl") ? rootMap.get("ztpl") : null);
					
					if(PartnerAccountUtil.isPartnerLogoExists(partnerAccount)) {
						logo = DownloadPhoto.download(new PhotoUtil.PhotoRequestInfo(String.valueOf(partnerAccount.getPartnerID()), PhotoUtil.Type.ACCOUNT, PhotoUtil.Size.THUMBNAIL));
						InlineImage im = new InlineImage("23abc@pc27", CodecUtil.BASE64_ENCODE(logo), "image/jpeg", "partner");
						mailCon.setInlineImages(im);
					} else {
						logoFile = new FileDataSource(service.getLogoPath());
						if(logoFile != null) {
							InlineImage im = new InlineImage("23abc@pc27", CodecUtil.BASE64_ENCODE(logo), "image/jpeg",  "logo");
							mailCon.setInlineImages(im);
						}
					}
				}
				
				boolean useQrcode = AccountsConfiguration.ATTACH_QRCODE_MAIL.toBooleanValue();
				if(useQrcode){
					try{
						FileDataSource qrcode = new FileDataSource(qrCodePath);
						if(qrcode.getFile().exists()){
						}
					}catch (Exception e) {
						LOGGER.log(Level.WARNING, "Exception occured while set qrcode in email template ", e);
					}
				}
				
				Iterator<Map.Entry<String, Map<String, Object>>> templateimagesiterator =null;
				// The image directive collects, during rendering, the images the template
				// referenced, keyed by content id.
				if(rootMap != null && rootMap.containsKey("image")){
					ImageDirectiveModel imd = (ImageDirectiveModel) rootMap.get("image");
					if(imd.getImageAtributes() != null && imd.getImageAtributes().size() > 0){
						templateimagesiterator = imd.getImageAtributes().entrySet().iterator();
						while(templateimagesiterator.hasNext()){
							Map.Entry<String, Map<String, Object>> next = templateimagesiterator.next();
							Map<String, Object> value = next.getValue();
							String zid = (String) value.get("zid");
							Object img_id = value.get("img_id");
							Object img_path = value.get("img_path");
							
							try{
								byte[] download=null;
								String fileName=null;
								// The image source is chosen in order: a file path, then a stored
								// file at template/<zaaid>/<name>/<img_id>, which needs a template
								// record, then a photo by zid, type and size.
								if(img_path != null){
									FileDataSource logoFile = new FileDataSource(img_path.toString());
									if(logoFile != null){
										download = Files.readAllBytes(logoFile.getFile().toPath());
										fileName= "zohoRegionLogo";
									}
								} else if(img_id != null){
									try (InputStream in = AccountsSetup.getInstance().getDFile("template/"+template.getParent().getZaaid()+"/"+templateName+"/"+img_id)) {
										download = in.readAllBytes();
									}
									fileName= "img_id";
								}else{
									download = DownloadPhoto.download(new PhotoUtil.PhotoRequestInfo(zid, (PhotoUtil.Type) value.get("type"), (PhotoUtil.Size) value.get("size")));	
									fileName=zid;
								}
								
								if(download != null){
									InlineImage im = new InlineImage(next.getKey(), CodecUtil.BASE64_ENCODE(download), "image/*",  fileName);
									mailCon.setInlineImages(im);
								}
							}catch (Exception e) {
								LOGGER.log(Level.FINE, "@@@@File not exists @ZFS zid :: {0}", zid);
								LOGGER.log(Level.FINE, "@@@@Exception is :: ", e);
							}
						}
					}
				}
				
				if (dataJson.has("ATTACHMENTS")) {
					JSONArray attachments = dataJson.getJSONArray("ATTACHMENTS");
					if (attachments.length() > 0) {
						for(int i=0 ; i<attachments.length() ; i++) {
							// Elements must already be Attachment objects placed in the JSON
							// array; plain JSON values fail the cast.
							mailCon.setAttachments((Attachment) attachments.get(i));
						}
					}
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE,"@@@@Exception while loading JSONTemplate content", e);
			}
		}
	}
	public boolean isSpamMail() {
		// The check runs only for built content and only when the anti-spam configuration is
		// exactly "true". A SPAM label writes an audit entry and returns true.
		if (mailCon != null && "true".equals(AccountsConfiguration.getConfiguration("enable.mailcontent.antispam.check", "false"))) {
			String label = MailUtil.checkAntiSPAM(mailCon, getCurrentUserZuid());
			if ("SPAM".equals(label)) {
				String mtype = getMailType().name();
				LOGGER.log(Level.SEVERE, "Mail content marked as SPAM. So quitting mail sending operation. :: from  {0},to {1} and mailType {2}", new Object[] { mailCon.getFrom(), this.emailId, mtype });
				WriteAuditToKafka.enqMailSPAMAudit(emailId, getCurrentUserZuid(), mtype, mailCon.getFrom(), projName, mailCon
						.getCCAddress(), mailCon.getBCCAddress(), this.getAppName() , this.getIPAddress());

				return true;
			}
		}
		return false;
	}
	/**
	 * Only keys that map to a MailConstants entry flagged for encoding are replaced, in place,
	 * with their HTML-encoded text.
	 */
	private void encodeHtml(JSONObject jobj) {
		Iterator<String> keys = jobj.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			MailUtil.MailConstants mc = MailUtil.MailConstants.getMailConstant(key);
			if (mc != null && mc.isEncode()) {
				jobj.put(key, IAMEncoder.encodeHTML(jobj.getString(key)));
			}
		}
	}
	/**
	 * Initialises at most once, then hands this instance synchronously to AccountsSetup, skipping
	 * the queue and the transmail checks in this class.
	 */
	public void sendInstantMail() {
		if (!isInited) {
			init();
		}
		AccountsSetup.getInstance().sendMail(this);
	}


	public String getAccountType() {
		if(accountType != null) {
			return accountType.name();
		}
		return null;
	}

	public String getAppName() {
		return appName;
	}

	public String getIPAddress() {
		return ipAddress;
	}
	public MailContent getMailContent() {
		return mailCon;
	}
	public void setProjectName(String projName) {
		this.projName = projName;
	}
	
	
}
