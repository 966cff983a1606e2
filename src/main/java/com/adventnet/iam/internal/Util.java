/*
 * Static helpers for a sign-in and account server, shared by servlets, actions and other services
 * through class-level state. The public API handles (SERVICEAPI, USERAPI, ORGAPI and the rest)
 * start as null and must be assigned by startup code before any method that calls them runs.
 * Configuration-backed values such as domain patterns, IP lists, the static version and time zone
 * lists are built lazily on first use and kept in static fields until clearCache resets them.
 * Per-request context travels through ThreadLocalObjects (current service, client portal, partner
 * domain, temporary auth token) and through request attributes. Most other methods wrap one
 * concern each: building locale and time zone lists, composing URLs and digest links, checking
 * two-factor and SAML state, sending notification mails and calling remote APIs.
 */
package com.adventnet.iam.internal;
import com.adventnet.iam.AppAccountVOAPI;
import com.adventnet.iam.AuditInternalAPI;
import com.adventnet.iam.AuthDomainAPI;
import com.adventnet.iam.ClientPortalAPI;
import com.adventnet.iam.CryptoAPI;
import com.adventnet.iam.EventAPI;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.SearchAPI;
import com.adventnet.iam.Service;
import com.adventnet.iam.ServiceOrgAPI;
import com.adventnet.iam.XMLData;
import com.adventnet.iam.api.AppAccountInternalAPI;
import com.adventnet.iam.api.AuthInternalAPI;
import com.adventnet.iam.api.CacheInternalAPI;
import com.adventnet.iam.api.GroupInternalAPI;
import com.adventnet.iam.api.OAuthDeprecatedAPI;
import com.adventnet.iam.api.OrgInternalAPI;
import com.adventnet.iam.api.ServiceInternalAPI;
import com.adventnet.iam.api.UserInternalAPI;
import com.adventnet.iam.api.internal.AuthDomainInternalAPI;
import com.adventnet.iam.api.internal.ClientPortalInternalAPI;
import com.adventnet.iam.api.internal.OAuthInternalAPI;
import com.adventnet.iam.security.LRUCacheMap;
import com.adventnet.zoho.Main;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.TimeZoneDetails;
import com.zoho.accounts.actions.oauth2.OAuthUserProfile;
import com.zoho.accounts.internal.announcement.Announcement;
import com.zoho.accounts.internal.audit.SignInHistoryUtil;
import com.zoho.accounts.internal.fs.HandleADPData;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.util.ClientPortalUtil;
import com.zoho.accounts.internal.util.SignupUtil;
import com.zoho.accounts.mail.SendMail;
import com.zoho.accounts.messaging.RedisMessageInterface;
import com.zoho.accounts.phone.SMSUtil;
import com.zoho.accounts.templateengine.I18NDirectiveModel;
import com.zoho.accounts.templateengine.RebrandDirectiveModel;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.ServiceOrgUtil;
import com.zoho.resource.RESTProperties;
import com.zoho.resource.RedisMessageProto;
import com.zoho.resource.ResourceMetaDataUtil;
import com.zoho.resource.TemplateTableInterface;
import com.zoho.resource.util.ThreadLocalObjects;
import com.google.common.net.InternetDomainName;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.yaml.snakeyaml.Yaml;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.Role;
import com.adventnet.iam.User;
import com.zoho.accounts.CountryDetails;
import com.zoho.accounts.LanguageDetails;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.iam2.rest.ProtoUtil;
import java.util.Arrays;
import java.util.Iterator;
import java.util.UUID;
import com.adventnet.iam.IPRange;
import com.adventnet.iam.ISCScope;
import com.adventnet.iam.IdentityProvider;
import com.adventnet.iam.PartnerAccount;
import com.adventnet.iam.UserAccount;
import com.adventnet.iam.VO;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.IPUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.UploadedFileItem;
import com.csvreader.CsvReader;
import com.zoho.accounts.AccountsConstants;
import com.zoho.resource.util.RESTUtil;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import javax.xml.parsers.DocumentBuilder;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.adventnet.iam.AppAccount;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.UserPreference;
import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.internal.util.AppConfiguration;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.OrgMergeUtil;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Criteria;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import org.json.JSONException;
import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.UserSession;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UserAgent;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.iam2.rest.ServiceAPIRestProtoImpl;
import com.zoho.resource.URI;
import java.io.StringWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import javax.xml.parsers.ParserConfigurationException;
import org.apache.commons.codec.binary.Hex;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.UserPhone;
import com.zoho.accounts.actions.unauth.DCLHandshakeAction;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.iam2.rest.ProtoToZliteUtil;
import com.zoho.resource.ResourceException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Comment;
import org.w3c.dom.Element;
import com.adventnet.iam.PasswordPolicy;
import com.zoho.accounts.internal.AccountsSetup;
import java.net.InetAddress;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;
import com.adventnet.iam.IAMProxy;
import com.zoho.accounts.internal.util.IPInfo;
import java.io.PrintWriter;
import java.util.Collection;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.DataSourceBean;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.IAMCookie;
import com.adventnet.iam.LoginRecord;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.servlet.PasswordValidator;
import com.adventnet.iam.servlet.SpamMonitor;
import com.zoho.accounts.AuditResource;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.internal.AccountsService;
import com.zoho.accounts.internal.IAMResponse;
import com.zoho.accounts.internal.saml.SamlSignatureUtil;
import com.zoho.data.DBUtil;
import com.zoho.iam2.rest.AuthAPIRestProtoImpl;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.internal.ResultTableHandler;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Calendar;
import javax.security.auth.x500.X500Principal;
import javax.xml.bind.DatatypeConverter;
import org.bouncycastle.x509.X509V1CertificateGenerator;
import com.adventnet.iam.Group;
import com.adventnet.iam.Ticket;
import com.adventnet.zoho.BeanProxy;
import java.util.stream.Collectors;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.CrossDomainUtil;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.iam2.rest.UserAPIRestProtoImpl;

public class Util
{
	/**
	 * Paired with JS_REPL_SPECIALCHARS by index: replaceChar swaps the character at position i for
	 * the string at position i, so both arrays must keep the same length and order. For example, a
	 * single quote at index 3 becomes backslash plus quote.
	 */
	public static final char[] JS_SPECIALCHARS  = { '\r', '\n', '"', '\'', '/', '\\' };
	public static final String[] JS_REPL_SPECIALCHARS = { "\\r","\\n","\\\"","\\\'","\\/","\\\\" };

	/**
	 * Filled on the first call to getDefaultPartnerName and then kept for the life of the process;
	 * clearCache does not reset it, so a configuration change needs a restart to show here.
	 */
	private static String defaultPartnerName = null;

	/**
	 * Lazily filled by getDefaultPartnerDomain in the same way as defaultPartnerName and, like it,
	 * never reset by clearCache.
	 */
	private static String defaultPartnerDomain = null;

	

	private static final String DEFAULT_LANG = "en";
	/**
	 * Split from the comma-separated "supportedauthscopes" setting on first use; stays null while
	 * the setting is absent, so every call rereads configuration until a value appears. clearCache
	 * sets it back to null.
	 */
	private static String[] supportedAuthScopes = null;
	
	/**
	 * Compiled on first use by isTrustedCSSDomain and isPartnerDomain; clearCache sets both to
	 * null so the next call recompiles from current configuration.
	 */
	private static Pattern cssURLDomainPattern=null;
	private static Pattern partnerDomainPattern=null;
	public static final Logger logger = Logger.getLogger(com.adventnet.iam.internal.Util.class.getName());

	/**
	 * Mail template bodies loaded on demand and cleared by clearCache so the next request rereads
	 * the template file.
	 */
	public static String confirmMailBody = null;
	public static String passwordMailBody = null;

	/**
	 * Handles used throughout this class; all start as null and are assigned by code outside it.
	 * Any method here that dereferences one, such as getIAMURL or getBackToURL, fails with a
	 * NullPointerException if called before that assignment.
	 */
	public static ServiceInternalAPI SERVICEAPI = null;
	public static OrgInternalAPI ORGAPI = null;
	public static GroupInternalAPI GROUPAPI = null;
	public static UserInternalAPI USERAPI = null;
	public static CacheInternalAPI cacheInternalAPI = null;
	public static AuthInternalAPI AUTHAPI = null;
	public static CryptoAPI CRYPTOAPI = null;
	public static EventAPI EVENTAPI = null;
	public static SearchAPI SEARCHAPI = null;
	public static ServiceOrgAPI serviceOrgAPI = null;
	public static AuthDomainAPI authDomainAPI = null;
	public static AppAccountInternalAPI appAccountAPI = null;
	public static AppAccountVOAPI appAccountVOAPI = null;
	public static ClientPortalAPI clientPortalAPI = null;
	public static ClientPortalInternalAPI clientPortalInternalAPI = null;
	public static OAuthDeprecatedAPI oauthAPI = null;
    public static AuditInternalAPI auditAPI = null;
	public static OAuthInternalAPI oAuthInternalAPI = null;
		public static AuthDomainInternalAPI authDomainInternalAPI = null;
	/**
	 * Compiled from "blocked.user.pattern" on first use by isUserNameBlocked and reset by
	 * clearCache.
	 */
	private static Pattern blockedUsersPattern = null;
	/**
	 * Connect timeout (5 seconds) and read timeout (60 seconds) in milliseconds, applied only to
	 * the paid-services call in getUserPaidServices.
	 */
	private static int connectionTimeout = 5000;
	private static int readTimeout = 60000;
	/**
	 * Pattern of SQL statement IDs allowed while the server is read-only; built by
	 * isAllowedStatement and reset by clearCache.
	 */
	private static Pattern sqlStatementIDPattern = null;
	public static final String IAM_SECRET_KEYLABEL = "iamsecret";
	/**
	 * Parsed IP lists for isCentralDesktopIP and isAdminIP; null means not yet parsed, and
	 * clearCache sets them back to null so configuration is reread.
	 */
	private static List<String> centralDesktopIPCache = null;
	private static List<String> adminIPsCache = null;
	private static List<String> adminIPsRangeCache = null;
	/**
	 * Matches a lowercase product token such as "myapp/2.1" at the start of an already lowercased
	 * user agent; getUserAgentForSignin uses it before swapping in an app name.
	 */
	private static final Pattern USERAGENTPATTERN = Pattern.compile("[a-z]+/[\\.0-9_]+.*");
	private static String setup = null;
	public static final String IAM_PROPERTY_PREFIX = "IAM_";
	/**
	 * Country code to comma-separated time zone IDs, read from countries_timezones.properties by
	 * initCountryToTimeZone; clearCache resets it.
	 */
	private static HashMap<String, String> timeZones_Countries = null;
	private static HashMap<String, List<String>> countryVsStates = null;
	/**
	 * MX host addresses refreshed by populateMxZohoIPs; the timestamp is -1 until the first
	 * refresh, and the flag stops a second refresh from starting while one is running.
	 */
	public static List<String> mxZohoIPs = null;
	public static long zohoMXIPsLastUpdatedTime = -1L;
	public static boolean isSynchornzingMXIPs = false;
	/**
	 * Refresh interval for the MX address list in milliseconds, read once from configuration; -1
	 * means not yet read.
	 */
	private static long populatemxipsTimeDifference = -1L;
	public static String numberofsuccessSignInHappenedFromDifferentCountry = "Number of account accessed from different country";
	public static String gettingcountryfromtimezoneforusers = "Getting country from Timezone for users";
	/**
	 * Message builders keyed by template name, loaded once from redismessage.tpl by
	 * initRedisMessageTemplates.
	 */
	private static HashMap<String, RedisMessageProto.IAMNotification.Builder> templateMap = null;
	public static HashMap<String, String> country_code = null;
	/**
	 * Temporary token lifetime in seconds, computed on first call to getTempTokenValidity; -1
	 * means not yet computed. clearCache does not reset it.
	 */
	private static int tempTokenValidity = -1;
	/**
	 * With matcher().matches() this accepts exactly two ASCII letters, so "IN" passes and "USA" or
	 * "I1" fail.
	 */
	private static final Pattern COUNTRY_CODE_PATTERN = Pattern.compile("[a-zA-Z]{2}$");
	/**
	 * Cached static resource version; reinitVersion may replace it and getVersion fills it when
	 * null.
	 */
	private static String staticVersion = null;
	/**
	 * Zone IDs left out of timeZoneList, read once from timezone_list.yml; a read failure leaves
	 * an empty list so nothing is excluded. clearCache does not reset it.
	 */
	private static List<String> excludedTimeZoneList = null;
	/**
	 * Extra country entries from countries_extra.yml, each a map holding "iso3" and "i18n_key";
	 * filled once and shared by getCountryDetailsList and cn.
	 */
	private static Map<String, Map> extraCountriesMap = new HashMap<String, Map>();
	/**
	 * Five minutes expressed in milliseconds.
	 */
	public static final int MFA_AUDIT_MEMCACHE_VALIDITY = 300000;
	static final int MAX_ENTRIES = 5000;
	static final int EVICTION_BATCH_SIZE = 500;
	static final int AUDIT_CACHE_VALIDITY = 900000;
	/**
	 * Remembers when each password-failure audit key was last written; built from MAX_ENTRIES
	 * (5000), EVICTION_BATCH_SIZE (500) and AUDIT_CACHE_VALIDITY (900000 ms, fifteen minutes) with
	 * a millisecond unit. passwordVerifyFailureAudit reads and writes it.
	 */
	private static final LRUCacheMap<String, Long> AUDITHASH = new LRUCacheMap(MAX_ENTRIES, EVICTION_BATCH_SIZE, AUDIT_CACHE_VALIDITY, TimeUnit.MILLISECONDS);
	/**
	 * Two rows of three sizes parsed from configuration by getCaptchaImageSizes; null until
	 * parsed.
	 */
	private static int[][] captchaSizes;
	/**
	 * Shared across threads: the mail senders assign it and read it back within one call, so
	 * concurrent calls write the same field.
	 */
	static SendMail.MailType mailtype = null;
	/**
	 * Time zone metadata built by constructCompressedTimeZoneList and constructAllTimeZoneList; an
	 * empty list means not built yet, and clearCache swaps in new empty lists to force a rebuild.
	 */
	private static ArrayList<TimeZoneDetails> groupedTimeZoneMeta = new ArrayList<TimeZoneDetails>();
	private static ArrayList<TimeZoneDetails> timeZoneDetailsMeta = new ArrayList<TimeZoneDetails>();

	 /**
	  * Reads the service stored for this thread under "CURRENT_SERVICE"; null when
	  * setCurrentService has not run on this thread.
	  */
	 public static com.adventnet.iam.Service getCurrentService() {
		return (com.adventnet.iam.Service) ThreadLocalObjects.getThreadLocal("CURRENT_SERVICE");
	}
	
	public static void setCurrentService(com.adventnet.iam.Service service) {
		 ThreadLocalObjects.addToThreadLocal("CURRENT_SERVICE", service);	}

	 /**
	  * Returns the client portal ZAID set on the current thread, or else the current client portal.
	  */
		public static String getCurrentClientPortalZAID(){
			// The thread-local value wins; isValid also rejects the literal string "null", in
			// which case the current client portal from IAMUtil is used instead.
			String zaid = (String) ThreadLocalObjects.getThreadLocal("clientPortalZaid");
			if(!isValid(zaid)){
				zaid = IAMUtil.getCurrentClientPortal();
			}
			return zaid;
		}
		public static void setCurrentClientPortalZAID(String zaid){
			ThreadLocalObjects.addToThreadLocal("clientPortalZaid",zaid);
		}
	
	
	/**
	 * Uses 30000 ms for both the connect and the read timeout.
	 */
	public static Properties getResponseAsProperties(String url)
	{
		return getResponseAsProperties(url,30000);
	}
	
	public static Properties getResponseAsProperties(String url,int timeout)
	{
		return getResponseAsProperties(url,timeout,timeout);
	}
	
	/**
	 * Fetches a URL and parses the body as a Java properties file. Any failure is logged and the
	 * returned Properties holds whatever was parsed before the failure, often nothing, so callers
	 * cannot tell a failed call from an empty response.
	 */
	public static Properties getResponseAsProperties(String url,int timeout,int responseTimeOut)
	{
		
		Properties props = new Properties();
		InputStream ic = null;
		logger.log(Level.FINE,"The url in sendRequest is {0}",url);
		try
		{
			
			URL u = new URL(url);
			URLConnection uc = null;
			uc = u.openConnection();
			uc.setRequestProperty("Connection", "close"); //this disables the connection pooling implements by java
			uc.setConnectTimeout(timeout);
			// A responseTimeOut of -1 leaves the URLConnection default read timeout in place,
			// which is zero, meaning no limit.
			if(responseTimeOut!=-1){
				uc.setReadTimeout(responseTimeOut);//readtimeout
			}
			ic = uc.getInputStream();
			// Properties.load reads key=value lines in ISO-8859-1, so the remote side must send
			// that format.
			props.load(ic);
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, null, e);
		} 
		finally{
			// Closing in finally releases the connection on both success and failure; a close
			// failure is only logged.
			if(ic != null){
				try {
					ic.close();
				} catch (Exception e) {
					logger.log(Level.WARNING, "@@Util: Exception occured while closing closing Input stream", e);
				}
			}
		} 
		logger.log(Level.FINE,"The response received is {0}",props);
		return props;
	}
	
	public static boolean isLanguageSupported(String lang)
	{
		// True when lang appears in the comma-separated SUPPORTED_LANGUAGES setting; the false
		// flag is passed through to that check.
		return AccountsConfiguration.SUPPORTED_LANGUAGES.checkCommaSpearatedList(lang, false);
	}
	
	public static String convertToParams(Map map)
	{
		// Each non-null entry adds "&key=value" with the value URL-encoded, so the result always
		// begins with "&" when any entry is present. For example {a=1, b="x y"} gives
		// "&a=1&b=x+y"; null values are skipped and an empty map gives "".
		String params ="";
		Set keys = map.keySet();		
		for(Object key:keys)
		{
			Object value = map.get(key);
			if(value!=null)
			{
				params=params+"&"+key+"="+encode(value.toString());
			}
		}	
		return params;
	}
	
	public static Properties copy(Properties props,Map map)
	{
	// Copies every non-null map value into props as its toString form, overwriting existing keys,
	// and returns the same props object it was given.
	Set<String> m = map.keySet();
		for(String name:m)
		{
			Object value = map.get(name);
			
			if(value!=null)
			{
				props.setProperty(name,value.toString());
			}
	}
	return props;
	}
	
	public static String encode(String input)
	{
		try
		{
			
			// A null input yields the four-character string "null" rather than null. UTF-8 form
			// encoding turns "a b&c" into "a+b%26c".
			return (input==null)?"null":URLEncoder.encode(input,"UTF-8");

			
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, null, e);
		}
		// Reached only when encoding throws; the input is then returned unencoded.
		return input;
	}
	
	public static String getSubDomain(String domain)
	{
		domain = IAMUtil.getDomain(domain);
		int index = domain.lastIndexOf('.');
		index = (index != -1)? domain.lastIndexOf('.', index -1) : index;
		return (index != -1)? domain.substring(index+1):domain;
	}
	
	public static String getMatchedDomainForURLs(String url1,String url2){
		
		try {
			
		String domain = null;
		// Finds the registrable domain two URLs share, or null. Either argument failing isValid
		// skips straight to the final null.
		if(isValid(url1) && isValid(url2)){
			url1 = IAMUtil.getDomain(url1);
			url2 = IAMUtil.getDomain(url2);
			// Identical IP hosts match each other directly, since IPs have no parent domain.
			if(url1.equals(url2) && IAMUtil.isIP(url1)){
				return url1;
			}
			
			try {
				// When both hosts sit under a known public suffix, Guava's topPrivateDomain
				// decides: "a.example.co.uk" and "b.example.co.uk" both reduce to "example.co.uk",
				// which is returned; different top private domains give null without reaching the
				// fallback below.
				if(InternetDomainName.from(url1).isUnderPublicSuffix() && InternetDomainName.from(url2).isUnderPublicSuffix()) {
						String firstDomain = InternetDomainName.from(url1).topPrivateDomain().toString();
						return firstDomain.equals(InternetDomainName.from(url2).topPrivateDomain().toString()) ? firstDomain : null;
				}
			} catch(Exception e) {						
				logger.log(Level.WARNING,"Exception while getting matched domain for URLs",e); 
			}
			
			
			// Fallback for hosts outside the public suffix list, or when Guava threw: the last two
			// labels of url1 are taken and url2 must equal them or end with "." plus them. For
			// url1 "login.corp.lan" and url2 "mail.corp.lan" the result is "corp.lan".
			int tmpDomainIdx = url1.lastIndexOf('.');
		
			if(tmpDomainIdx >0){
				tmpDomainIdx = url1.lastIndexOf('.', tmpDomainIdx-1);
				domain = url1.substring(tmpDomainIdx+1);
				if(isValid(domain) && (url2.endsWith("."+domain) || url2.equals(domain))){
					return domain;
				}else{
					return null;
				}
			}else if(url1.equals(url2)){
				return  url1;
			}	
		
		}
		return null;
		
		} catch (Exception e) {
			logger.log(Level.WARNING, null, e);
			return null;
		}
}
	 
	public static boolean isValid(Object value)
	{
		// Rejects null, the empty string and the literal string "null", so isValid("null") is
		// false; for non-string objects only the null check can fail.
		return  value != null &&  !value.equals("null") && !(value.equals(""));
	}
	
	
	public static String getIAMServiceName() 
	{
		// The JVM system property "com.adventnet.servicename" names this server's own service,
		// defaulting to "AaaServer"; getIAMURL looks that service up.
		return System.getProperty("com.adventnet.servicename", "AaaServer");
	}
	
	
	
	public static String getPasswordTemplate() 
	{
		// Loaded on first use from the configured template path or the default under the IAM path.
		// A load failure leaves the field null so the next call retries; clearCache also resets
		// it.
		if(passwordMailBody == null) // no sync required
		{
			try
			{
				String defaultTpl = Main.getIAMPath()+"/template/password.tpl";
				String passwordtemplate = AccountsConfiguration.getConfiguration("password.template", defaultTpl); 
				passwordMailBody =  Main.loadAsString(passwordtemplate);
			}
			catch (Exception e)
			{
				logger.log(Level.WARNING, null, e);
			}
		}		
		return passwordMailBody;
	}

	public static String getAdminEmailId() 
	{
		return (String) AccountsConfiguration.ADMIN_EMAIL_ID.getValue();
	}
	
	/**
	 * Returns the url of the next pre announcement page for the given announcement name.
	 */
	public static String getNextPreAnnouncementUrl(String announcementName)
	{
		return "/accounts/preannouncement/"+announcementName+"/next";
	}
	
	public static String getIAMURL() 
	{
		// Client-portal servers build the URL from the live request: for request host h and portal
		// p the result is "<scheme>://h/accounts/p". With no current request only the relative
		// "/accounts/p/home" is possible. The portal segment defaults to "portal".
		if(ClientPortalUtil.isClientServer()) {
			String poratlID="portal";
			if(isValid(IAMUtil.getCurrentClientPortal())) {
				poratlID =IAMUtil.getCurrentClientPortal();
			}
			HttpServletRequest req =IAMUtil.getCurrentRequest();
			if(req !=null) {
				return req.getScheme()+"://"+IAMUtil.getDomain(req.getRequestURL().toString())+"/accounts/"+poratlID;
			} else {
				return "/accounts/"+poratlID+"/home";
			}
		} else {
			// Elsewhere the IAM service record supplies its web URL, which needs SERVICEAPI
			// assigned.
			Service service = SERVICEAPI.getService(getIAMServiceName());		
			return service.getWebUrl();
		}
	}
	
	public static String getReferrer(HttpServletRequest request)
	{
		// "serviceurl" takes priority over "backtourl"; getBackToURL then validates the value or
		// falls back to the service or IAM URL.
		String referrer = request.getParameter("serviceurl");
		String serviceName = request.getParameter("servicename");
		referrer = (referrer==null)?request.getParameter("backtourl"):referrer;
		return getBackToURL(serviceName,referrer);		
	}
	
	public static String getServerUrl(HttpServletRequest req){
		return getCurrentIAMServerURL(req);
	}
	
	public static boolean https(){    
		// Derived from getIAMURL on every call, so it follows the client-portal request scheme
		// when one applies.
		return getIAMURL().startsWith("https://");
	}

	public static void clearCache() 
	{
		confirmMailBody = null;
		passwordMailBody = null;		
		CSPersistenceAPIImpl.clearCache();
		IAMUtil.trustedPartnerDomainPattern = null;
		cssURLDomainPattern = null;
		partnerDomainPattern = null;
		supportedAuthScopes = null;
		blockedUsersPattern = null;
		EnterpriseUtil.clearEnterpriseCache();
		XMLData.clearKeys();
		sqlStatementIDPattern = null;
		centralDesktopIPCache = null;
		adminIPsCache = null;
		adminIPsRangeCache = null;
		Announcement.clearCache();
		PartnerAccountUtil.clearPartnerAccountCache();
		timeZones_Countries = null;
		SMSUtil.clearCache();
		SignInHistoryUtil.clearSpaceDBMap();
		// Reloads only the configured static version; a missing setting keeps the previous value.
		reinitVersion();
		OAuthUserProfile.clearOAuthTrustedUrlPattern();
		OAuth2Util.clearOAuthNamingPattern();
		BruteForceController.reinit();
		com.zoho.accounts.internal.util.Util.initialConfigurations();
		// New empty lists, rather than clearing the old ones, make the builders see size zero and
		// rebuild.
		groupedTimeZoneMeta = new ArrayList<TimeZoneDetails>();
		timeZoneDetailsMeta = new ArrayList<TimeZoneDetails>();
		ServiceOrgUtil.clearServiceOrgMappingCache();
		HandleADPData.clearKeyManagerFactoryCache();
		I18NDirectiveModel.clearCache();
		RebrandDirectiveModel.clearCache();
		SignupUtil.initSignupThrottleRule(true);
		RedisMessageInterface.initStreamConfigurations();

	}

	public static void clearTemplateTableIDandRMD()
	{		
		try
		{
			// Every template table gets a new instance ID, then the resource metadata for
			// "accounts" is updated to the new table names. One exception stops the remaining
			// tables and is only logged.
			Map<String,TemplateTableInterface> templateTableClassMap = (RESTProperties.getInstance("accounts")).getTemplateTableClassMap();
			for(String tableName:templateTableClassMap.keySet())
			{
				TemplateTableInterface ttClass = templateTableClassMap.get(tableName);
				ttClass.reInitInstanceID();
				logger.log(Level.INFO,"instance id updated for {0} - {1}",new Object[]{tableName,ttClass.getInstanceID()});
			}
			ResourceMetaDataUtil.updateRMDTableName("accounts");
			logger.log(Level.INFO,"RMD for temp tables updated");
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING,"exception in clearing tt IDs and RMDs ",e);
		}
	}
	
	public static String getListAsString(List strList)
	{
		return getListAsString(strList,";");
	}
	
	
	public static String getListAsString(List strList,String delim)
	{
		// Joins items by their toString with the delimiter: ["a","b"] with "," gives "a,b". A null
		// list and an empty list both give "".
		if(strList != null){
			String listStr ="";
			for(Object tmpName : strList)
			{
				listStr+=tmpName.toString()+delim;
			}
			
			// Drops the delimiter appended after the last element.
			return listStr.endsWith(delim)?listStr.substring(0,listStr.length()-delim.length()):listStr;
		}else{
			return "";
		}
		
	}


	public static String tzs = null;

	public static String lns = null;
	public static String cns = null;

	/**
	 * Per ISO language code, the JSON time zone list and country list; both are filled together by
	 * loadTZ.
	 */
	private static Map<String, String> tzMap = new HashMap<String, String>();
	private static Map<String, String> cnMap = new HashMap<String, String>();

	@Deprecated
	public static String timeZ(HttpServletRequest request)
	{
		// Passes isJDK=true so the requested language is kept even when it is not in the supported
		// list.
		String lang = Util.getLocale(request, true).getLanguage();
		return timeZ(lang);
	}

	public static String timeZ(String lang)
	{
		// A language with no entry triggers loadTZ, which rebuilds both maps for every ISO
		// language, not only this one.
		if (!tzMap.containsKey(lang))
		{
			loadTZ();
		}
		return tzMap.get(lang);
	}

	@Deprecated
	public static String cnZ(HttpServletRequest request)
	{
		String lang = Util.getLocale(request, true).getLanguage();

		if (!cnMap.containsKey(lang))
		{			
			loadTZ();
		}
		return cnMap.get(lang);
	}

	public static String lnZ(HttpServletRequest request)
	{

		// Built once and cached in lns. Each entry is ['<language name in that
		// language>',"<code>"], for example ['français',"fr"].
		if (!isValid(lns))
		{
			String[] langs = Locale.getISOLanguages();
			StringBuilder strBuf = new StringBuilder("[");
			for (String  lan : langs)
			{

				Locale loc = new Locale(lan);
				strBuf.append("['");
				strBuf.append(loc.getDisplayLanguage(loc));
				strBuf.append("',\"");
				strBuf.append(loc.getLanguage().toLowerCase());
				strBuf.append("\"]");
				strBuf.append(",");
			}
			// Removes the comma after the last entry before closing the array.
			strBuf.deleteCharAt(strBuf.length()-1);
			strBuf.append(']');
			lns = strBuf.toString();
		}
		return lns;
	}

	
	
	@Deprecated
	public static void loadTZ()
	{
		
			// Computes both lists for every ISO language, which makes this the most expensive call
			// in the time zone helpers.
			for (String str : Locale.getISOLanguages())
			{
				tzMap.put(str, timeZoneList(str));
				cnMap.put(str, cn(str));
			}

	}

	@Deprecated
	static class TimezoneDetails implements Comparable<TimezoneDetails>{
	    private String timeZoneId=null;
	    private String timezoneString=null;
	    long offset=-1;

	    public TimezoneDetails(String timeZoneId, String timezoneString, long offset) {
	        this.timeZoneId = timeZoneId;
	        this.timezoneString = timezoneString;
	        this.offset = offset;
	    }
	    public String getTimezoneId() {
	        return timeZoneId;
	    }

	    public String getTimezoneString() {
	        return timezoneString;
	    }

	    @Override
	    public int compareTo(TimezoneDetails o) {
	        // Compares by offset in milliseconds; zones with equal offsets keep their input order
	        // under Collections.sort, which is stable.
	        Long obj1 = new Long(offset);
	        Long obj2 = new Long(o.offset);
	        return obj1.compareTo(obj2);
	    }

	}
	
	
	/*
	 * Builds a JSON array of [timeZoneId, display string] pairs sorted by current offset,
	 * skipping the zones listed under "excluded_list" in timezone_list.yml.
	 */
	public static String timeZoneList(String lan) {
		Properties timezoneProperties = new Properties();
		
		try (InputStream fileInputStream = new FileInputStream(Main.getIAMPath()+ "/locale/timezones_" + lan + ".properties");)
		{
			timezoneProperties.load(fileInputStream);	
		}
		catch(Exception e) 
		{
			logger.log(Level.WARNING,"@@@ Exception while Reading timezones_"+lan+".properties",e);
		}
		
		// The excluded zone list is read once per process; if the YAML file cannot be read an
		// empty list is used and every available zone is listed.
		if(excludedTimeZoneList ==null) {
			try (InputStream file = new FileInputStream(Main.getIAMPath()+ "/locale/timezone_list.yml");)
			{		
				Map<String, Map> yamlMap = (Map) new Yaml().load(file);
				excludedTimeZoneList = (List<String>)yamlMap.get("excluded_list");
			}catch (Exception e) 
			{
				logger.log(Level.WARNING,"@@@ Exception while Reading timezone_list.yml",e);
				excludedTimeZoneList = new ArrayList<>();
			}
			
			
		}
		
        String[] timeZoneIds = TimeZone.getAvailableIDs();
        List<TimezoneDetails> listOfTimeZones = new ArrayList<TimezoneDetails>();

        for (String timeZoneId : timeZoneIds)
        {
        	// Only zones missing from the YAML "excluded_list" are listed.
        	if(!excludedTimeZoneList.contains(timeZoneId)) {
        		TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
                long offset = timeZone.getRawOffset();
                Date date = new Date(System.currentTimeMillis());
                // The offset reflects this moment: a zone inside daylight saving now gets its DST
                // savings added, so the same zone may sort differently at other times of year.
                boolean isInDST = timeZone.inDaylightTime(date);
                if (isInDST) {
                    offset = offset + timeZone.getDSTSavings();
                }
                
                // Worked example: -12600000 ms gives hours -3 and minutes -210 minus -180 = -30,
                // made positive, so "GMT -3:30"; +19800000 ms gives hours 5, minutes 30, so "GMT
                // +5:30".
                long hours = TimeUnit.MILLISECONDS.toHours(offset);
                long minutes = TimeUnit.MILLISECONDS.toMinutes(offset) - TimeUnit.HOURS.toMinutes(hours);
                minutes = Math.abs( minutes );
                // Label format is "( GMT +5:30 ) <long zone name in lan>( Asia/Kolkata )"; the "+"
                // sign is added only when hours is above zero.
                String result = String.format("( GMT %s%d:%02d ) %s", hours > 0 ? "+" : "", hours, minutes, timeZone.getDisplayName(isInDST, TimeZone.LONG, new Locale(lan)) + "( " + timeZoneId + " )");
                listOfTimeZones.add(new TimezoneDetails(timeZoneId, result, offset));	
        	}
        	
            
        }        
        // Sorts by offset through TimezoneDetails.compareTo before the JSON pairs are written.
        Collections.sort(listOfTimeZones);
        JSONArray timezoneArray = new JSONArray();
        for (TimezoneDetails timezoneDetails : listOfTimeZones){
            JSONArray timezone = new JSONArray();
            timezone.put(timezoneDetails.getTimezoneId());
            timezone.put(timezoneDetails.getTimezoneString());
            timezoneArray.put(timezone);
        }
        
		return timezoneArray.toString();
	}
    
    private static synchronized void constructCompressedTimeZoneList() {
    	
    	// Checked again inside the synchronized method so two threads that both saw an empty list
    	// build it only once.
    	if ( groupedTimeZoneMeta.size() == 0) {
    		
    		Map<String,Map> groups;
    		ArrayList<String> excludedIds;
    		try (InputStream fis = new FileInputStream(Main.getIAMPath() + "/locale/timezone_list.yml")) {
       			Map<String,Map> timeZoneYml = (Map<String,Map>)new Yaml().load(fis);
    			groups = (Map<String,Map>)timeZoneYml.get("groups");
    			excludedIds = (ArrayList<String>) timeZoneYml.get("compressed_excluded");
    		}
    		catch(Exception e)
    		{
                logger.log(Level.WARNING,"@@@ Exception while Reading compressed list yml",e);
                groups = new HashMap<>();
    			excludedIds = new ArrayList<String>();
    		}
            // Each group key is a representative zone whose "group" entry lists member zones; the
            // key is added with its members, and both are added to the excluded set so they are
            // not listed again individually.
            for ( String zoneId : groups.keySet() )
            {
            	 List<String> subList = (List<String>) groups.get(zoneId).get("group");
            	 TimeZoneDetails temp = TimeZoneDetails.getTimeZoneDetailsFromId(zoneId,subList);
            	 groupedTimeZoneMeta.add(temp);
            	 excludedIds.addAll(subList);
            	 excludedIds.add(zoneId);
            }
            
            // Copied into a new ArrayList because the list from Arrays.asList has a fixed size and
            // removeAll on it would throw.
            List<String> availableIds=new ArrayList(Arrays.asList(TimeZone.getAvailableIDs())); 
   			availableIds.removeAll(excludedIds);
    		for (String zoneId : availableIds ) {
                groupedTimeZoneMeta.add(TimeZoneDetails.getTimeZoneDetailsFromId(zoneId));
    		}
            // Sorted by TimeZoneDetails' own ordering after grouped and single zones are merged.
            Collections.sort(groupedTimeZoneMeta);
    	}
    }
    
    private static synchronized void constructAllTimeZoneList() {
    	
    	// Same double check as the compressed list; a read failure leaves no exclusions, so every
    	// available zone is listed.
    	if ( timeZoneDetailsMeta.size() == 0) {
    		ArrayList<String> excludedIds;
           	try(InputStream fis = new FileInputStream(Main.getIAMPath() + "/locale/timezone_list.yml")) {
    			Map<String,Map> timeZoneYml = (Map<String,Map>)new Yaml().load(fis);
    			excludedIds = (ArrayList<String>) timeZoneYml.get("excluded_list");
    		}
    		catch(Exception e)
    		{
                logger.log(Level.WARNING,"@@@ Exception i n Rea ding timezone_list.yml",e);
    			excludedIds = new ArrayList<String>();
    		}  
           	List<String> availableIds=new ArrayList(Arrays.asList(TimeZone.getAvailableIDs())); 
  			availableIds.removeAll(excludedIds);
   		 	for ( String zoneId : availableIds ) {
                timeZoneDetailsMeta.add(TimeZoneDetails.getTimeZoneDetailsFromId(zoneId));
   		 	}
            Collections.sort(timeZoneDetailsMeta);
    	}

    }
    
    public static ArrayList<TimeZoneDetails> getCompressedTimeZoneDetailsList( String lan ) {
    	
    	// Unsynchronized fast check; the builder repeats the check under its lock.
    	if (groupedTimeZoneMeta.size() == 0) {
        	constructCompressedTimeZoneList();
    	}
    	
    	// Unsupported or empty languages fall back to the first configured language.
    	lan = getSupportedLanguageCode(lan);
    	ArrayList<TimeZoneDetails> retArray = new ArrayList<TimeZoneDetails>();

    	
    	for( TimeZoneDetails timezoneDetails : groupedTimeZoneMeta )
        {
    		// Copy the data so the cached entry is left unchanged
    		TimeZoneDetails local = new TimeZoneDetails(new HashMap<>(timezoneDetails.data));
    		// Message key from the cached display name: runs of / \ # ? whitespace ( ) & become
    		// one dot and the result is upper-cased, so "Asia/Kolkata" becomes
    		// IAM.TIMEZONE.DISPLAYNAME.ASIA.KOLKATA.
    		String disp = I18NUtil.getMessage(I18NUtil.getLocale(lan),"IAM.TIMEZONE.DISPLAYNAME."+timezoneDetails.getDisplayName().replaceAll("[/\\\\#\\?\\s\\(\\)&]+", ".").toUpperCase());
    		// A missing message comes back starting with "???"; then the copy keeps its
    		// untranslated display name.
    		if ( !disp.startsWith("???IAM.TIMEZONE.DISPLAYNAME.") ) {
    			local.setDisplayName(disp);
    		}
            retArray.add(local);
        }

    	return retArray;
    	
    }
    
    public static ArrayList<TimeZoneDetails> getAllTimeZoneDetailsList( String lan ) {
    	if ( timeZoneDetailsMeta.size() == 0 ) {
    		constructAllTimeZoneList();
    	}
    	lan = getSupportedLanguageCode( lan );	 
    	ArrayList<TimeZoneDetails> retArray = new ArrayList<TimeZoneDetails>();
    	// Each entry is copied into a fresh map so setDisplayName changes only the returned copy,
    	// never the shared cache.
    	for( TimeZoneDetails tzdt : timeZoneDetailsMeta ) {
    		//Copy the data so the cached entry is left unchanged
    		Map<String, Object> localDataMap = new HashMap<>();
    		localDataMap.putAll(tzdt.data);
    		TimeZoneDetails local = new TimeZoneDetails( localDataMap );
    		String disp = I18NUtil.getMessage(I18NUtil.getLocale(lan),"IAM.TIMEZONE.DISPLAYNAME."+tzdt.getDisplayName().replaceAll("[/\\\\#\\?\\s\\(\\)&]+", ".").toUpperCase());
    		if ( !disp.startsWith("???IAM.TIMEZONE.DISPLAYNAME.") ) {
    			local.setDisplayName(disp);
    		}
    	    retArray.add(local);
    	}
    	return retArray;
    }    
    public static ArrayList<CountryDetails> getCountryDetailsList(String lan)
	{

        ArrayList<CountryDetails> retArray = new ArrayList<CountryDetails>();
	    
        try 
        {
        	
        	// Every ISO country is shown in its own locale built from lan plus the country, along
        	// with its ISO3 code and dialing code.
        	String [] countries = Locale.getISOCountries();
    	
            for(String country : countries)
            {
            	
            	Locale cnLocale = new Locale(lan,country);
            	
            	CountryDetails cd =  new CountryDetails( cnLocale.getCountry().toLowerCase(), cnLocale.getISO3Country().toLowerCase() , cnLocale.getDisplayCountry( cnLocale ), SMSUtil.getISDCode(cnLocale.getCountry().toLowerCase())) ;
	            
	            retArray.add( cd );
            }
            
            // Checked twice, the second time while holding the map, so the YAML file is normally
            // read once; if the file cannot be read the map stays empty and the next call tries
            // again.
            if ( extraCountriesMap.isEmpty() ) 
            {
            	synchronized(extraCountriesMap)
                {
                	if ( extraCountriesMap.isEmpty() ) 
                	{
                		try (InputStream fis = new FileInputStream(Main.getIAMPath() + "/locale/countries_extra.yml"))
                        {
                            extraCountriesMap = (Map<String , Map>)new Yaml().load(fis);
                        }
                    	catch(Exception e)
                    	{
                            logger.log(Level.WARNING,"@@@ Exception in Reading countries_extra.yml",e);
                    	}
                	}
               }
            }
            
            for (String iter : extraCountriesMap.keySet() ) 
            {
            	Map<String,String> map = extraCountriesMap.get(iter);
            	// Extra entries use their YAML key as the two-letter code and need "iso3" and
            	// "i18n_key" fields; a missing field throws and the whole method returns null.
            	CountryDetails cd =  new CountryDetails( iter.toLowerCase(), map.get("iso3").toLowerCase() , getI18NMsg(lan, map.get("i18n_key")), SMSUtil.getISDCode(iter)) ;
            	retArray.add( cd );
            }
                        
            // Standard and extra countries are sorted together by CountryDetails' own ordering.
            Collections.sort(retArray);
            return retArray;
        } 
        catch (Exception e) 
        {
        	logger.log(Level.WARNING,null,e);
            // Any failure returns null rather than a partial list.
            return null;
        }

		
    }

    public static ArrayList<LanguageDetails> getLanguageDetails()
	{
		
    	ArrayList<LanguageDetails> langList = new ArrayList<LanguageDetails>();
    	String[] langs =  Locale.getISOLanguages();
    	
    	for ( String lan : langs ) 
    	{
    		// Each language is named in itself, for example "deutsch" for "de", then sorted by
    		// LanguageDetails' ordering.
    		Locale loc = new Locale(lan);
    		langList.add(new LanguageDetails(loc.getLanguage().toLowerCase(),loc.getDisplayLanguage(loc)));
    	}
    	
    	Collections.sort(langList); 
    	return langList;
    	
		
	}
    
    public static String tz(String lan)
    {
        try
        {
            // Reads timezones_<lan>.properties as plain text lines of the form "Zone/Id=label";
            // lines without exactly one "=" are skipped.
            String timezone = Main.loadAsString(Main.getIAMPath() + "/locale/timezones_" + lan + ".properties");
            String[] timezones = timezone.split("\n");
            StringBuilder strBuf = new StringBuilder("[");
            
            List<TimezoneDetails> listOfTimeZones = new ArrayList<TimezoneDetails> ();
            Date date = new Date(System.currentTimeMillis());
            for(String tz : timezones)
            {
                String[] tt = tz.split("=");
                if(tt.length == 2)
                {
                	TimeZone tzone = TimeZone.getTimeZone(tt[0]);
                	long offset = tzone.getRawOffset();
                	if( tzone.inDaylightTime(date) )
                	{
                		offset +=  tzone.getDSTSavings();
                	}
                	// The "GMT +h:mm" text in the label is replaced by the current offset:
                	// +19800000 ms gives 19800000/3600000 = 5 and (19800000/60000) % 60 = 30, so
                	// "UTC +5:30". Negative offsets carry their own minus sign from the division.
                	listOfTimeZones.add(new TimezoneDetails(tt[0],tt[1].replaceFirst("GMT [+-]\\d{1,2}:\\d{1,2}", String.format("UTC %s%d:%02d",  offset < 0 ? "" : "+"  ,offset / (1000 * 60 * 60)  ,  Math.abs((offset / (1000 * 60)) % 60) ) ),offset));
                	
                }
            }
            
            // Sorted by current offset before the JavaScript-style array is written.
            Collections.sort(listOfTimeZones);
            for (TimezoneDetails tt: listOfTimeZones)
            {
                strBuf.append("['");
                strBuf.append(tt.getTimezoneId());
                strBuf.append("',\"");
                strBuf.append(tt.getTimezoneString());
                strBuf.append("\"]");
                strBuf.append(',');
            }
           strBuf.deleteCharAt(strBuf.length() - 1);
           strBuf.append(']');
            
            return strBuf.toString();
        }
        catch (Exception e)
        {
        	 logger.log(Level.WARNING,null,e);
            return null;
        }
        
    }
    
    public static String cn(String lan)
    {
        
        try
        {
            // Builds a JSON array of ["<country name in its locale>","<lowercase code>"] pairs,
            // ISO countries first, then the extras from countries_extra.yml.
            StringBuilder strBuf = new StringBuilder("[");
            
            String [] countries = Locale.getISOCountries();
            for(String country : countries)
            {
                Locale cnLocale =  new Locale(lan,country);
                strBuf.append("[\"");
                strBuf.append(cnLocale.getDisplayCountry(cnLocale));
                strBuf.append("\",\"");
                strBuf.append(cnLocale.getCountry().toLowerCase());
                strBuf.append("\"]");
                strBuf.append(',');
            }
            
            // Same once-only load of the extra countries as getCountryDetailsList; either method
            // may be the one that fills the map.
            if ( extraCountriesMap.isEmpty() ) 
            {
            	synchronized(extraCountriesMap)
                {
                	if ( extraCountriesMap.isEmpty() ) 
                	{
                		try (InputStream fis = new FileInputStream(Main.getIAMPath() + "/locale/countries_extra.yml"))
                        {
                            extraCountriesMap = (Map<String , Map>)new Yaml().load(fis);
                        }
                    	catch(Exception e)
                    	{
                            logger.log(Level.WARNING,"@@@ Exception in Reading countries_extra.yml",e);
                    	}
                	}
               }
            }
            
            for (String iter : extraCountriesMap.keySet() ) {
            	
            	Map<String,String> map = extraCountriesMap.get(iter);
            	// Extra country names come from the i18n message named by their "i18n_key".
            	String country_display_in_lang = getI18NMsg(lan,map.get("i18n_key"));
            	strBuf.append("[\"");
                strBuf.append(country_display_in_lang);
                strBuf.append("\",\"");
                strBuf.append(iter);
                strBuf.append("\"]");
                strBuf.append(',');
            }
            
            // Removes the comma after the last entry.
            strBuf.deleteCharAt(strBuf.length() - 1);
            strBuf.append(']');
            
            return strBuf.toString();
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING,null,e);
            return null;
        }
        
    }

    public static String tzCn(HttpServletRequest request)
    {
        try
        {
            // Turns each "country=zones" line of countries_timezones.properties into a
            // ['country',"zones"] pair, without caching.
            String timezone = Main.loadAsString(Main.getIAMPath() + "/locale/countries_timezones.properties");
            String[] timezones = timezone.split("\n");
            StringBuilder strBuf = new StringBuilder("[");
            for(String tz : timezones)
            {
                String[] tt = tz.split("=");
                if(tt.length == 2)
                {
                    strBuf.append("['");
                    strBuf.append(tt[0]);
                    strBuf.append("',\"");
                    strBuf.append(tt[1]);
                    strBuf.append("\"]");
                    strBuf.append(',');
                }
            }

            strBuf.deleteCharAt(strBuf.length() - 1);
            strBuf.append(']');
            return strBuf.toString();
        }
        catch (Exception e)
        {
        	logger.log(Level.WARNING,null,e);
            return null;
        }
    }

    public static String countryToTimeZone(String country_Code)
    {
        // Lazily loads the map; after a failed load the map is still null and the next call
        // retries.
        if ( timeZones_Countries == null ) {
            initCountryToTimeZone();
        }
    	// The argument is lowercased before lookup, so only lowercase keys in the file are found;
    	// the value is the zone list text from the file.
    	return timeZones_Countries.get(country_Code.toLowerCase());
    }
    
    private static synchronized void initCountryToTimeZone()
    {
        try
        {
            
            // Double check under the class lock; the map is assigned only after it is fully built,
            // so readers never see a half-filled map.
            if ( timeZones_Countries == null ) {
                
                 String timezone = Main.loadAsString(Main.getIAMPath() + "/locale/countries_timezones.properties");
                 String[] timezones = timezone.split("\n");
                 HashMap<String,String> temp = new HashMap<String,String>(); 

                 for(String tz : timezones)
                 {
                     String[] tt = tz.split("=");
                     if(tt.length == 2)
                     {
                         temp.put(tt[0], tt[1]);
                     }
                 }
                 
                 timeZones_Countries = temp;

            }
            
            
        }
        catch (Exception e)
        {   
            logger.log(Level.WARNING,null,e);
        }

    }

    public static String getCountryCodefromTimeZoneID( String timeZoneID )
    {
        try
        {
        	if ( timeZones_Countries == null ) {
        		initCountryToTimeZone();
        	}
        	
        	if ( timeZones_Countries != null ) {
        		// Reverse lookup over every entry: a line "in=Asia/Kolkata, Asia/Calcutta" makes
        		// "asia/calcutta" return "in", since IDs are trimmed and compared ignoring case.
        		// If two countries list the same zone, which one wins depends on HashMap iteration
        		// order.
        		for ( Map.Entry<String,String> tzID :  timeZones_Countries.entrySet() )
        		{
        			String[] tzIDs = tzID.getValue().split(",");
        			for ( String tzid : tzIDs )
        			{
        				if ( timeZoneID.equalsIgnoreCase(tzid.trim()) )
        				{
        					return tzID.getKey();
        				}
        			}
        		}
        	}
        	
        	return null;	
                       
        }
        catch (Exception e)
        {
        	logger.log(Level.WARNING, null ,  e);
            return null;
        }

    }
    
    public static String js(Map values, Properties threetotwo)
    {
        // Turns a map of language codes into a JavaScript array of ['<display name>',"<code>"]
        // pairs, escaping both parts with escSplCharsAsJS.
        Iterator valIte = values.entrySet().iterator();
        StringBuilder strBuf = new StringBuilder("[");

        while(valIte.hasNext())
        {
            Map.Entry valEntry = (Map.Entry)valIte.next();
            Object value = valEntry.getValue();

            if(value != null)
            {
                Locale locale = new Locale(value.toString());
                String key = locale.getDisplayLanguage(locale);
                // When the display name equals a value in threetotwo, the key of the first such
                // entry becomes the language used for the name; the code written second is still
                // the original map value.
                if ( threetotwo.containsValue(key) ) {
                	for (Object e : threetotwo.entrySet() ) {
                		Map.Entry en = (Map.Entry)e;
                		String v = (String)en.getValue();  
                		if ( key.equals(v) ) {
                			//Use the language of the matching key and its display name
                			locale = new Locale(en.getKey().toString());
                			key = locale.getDisplayLanguage(locale);
                			break;
                		}
                	}
                }
                strBuf.append("['");
                strBuf.append(escSplCharsAsJS(key));
                strBuf.append("',\"");
                strBuf.append(escSplCharsAsJS(value.toString()));
                strBuf.append("\"]");
            }
            // A comma follows every entry, including skipped null values, and only the last one is
            // removed below.
            strBuf.append(",");
        }
        // Skipped for an empty map so the opening bracket is not deleted; an empty map gives "[]".
        if(!values.isEmpty())
        {
            strBuf.deleteCharAt(strBuf.length() - 1);
        }
        strBuf.append(']');
        return strBuf.toString();
    }

    public static final Integer INT_ONE = 1;
    public static final String PREFIX = "IAM_";

    public static boolean isTrue(Object value)
    {
        // Accepts Boolean.TRUE or Integer 1 only: a Long 1L is false because Integer.equals
        // returns false for any Long.
        return Boolean.TRUE.equals(value) || Util.INT_ONE.equals(value);
    }

    public static String trimTrailingStr(String value, String trimStr)
    {
        if(isValid(value) && isValid(trimStr))
        {
            // Cuts at the last occurrence of trimStr, not only a trailing one: ("path/to/", "/")
            // gives "path/to", and ("a/b/c", "/") gives "a/b". An occurrence only at index 0
            // leaves the value unchanged.
            int lastIdx = value.lastIndexOf(trimStr);
            if(lastIdx > 0)
            {
                return value.substring(0, lastIdx);
            }
        }
        return value;
    }

    public static String replaceCharExcludeNumbersFromCheck(Object str, char[] matchChar, String[] replaceStr)
    {
        if (str == null) return null;
        // Numbers and booleans are returned as their string form without scanning, since they
        // cannot contain the special characters.
        if (str instanceof Number || str instanceof Boolean) {
            return String.valueOf(str);
        } else {
            return replaceChar(str, matchChar, replaceStr);
        }
    }

    public static String replaceChar(Object str, char[] matchChar, String[] replaceStr)
    {
        if (str == null) return null;
        String strToEsc = String.valueOf(str);
        // The builder is created only at the first match, with the unchanged prefix copied in;
        // when nothing matches the original string is returned without copying. Example: "it's"
        // with the JS tables gives "it\'s".
        StringBuilder sbf = null;
        int length = strToEsc.length();
        int splSize = matchChar.length;
        for(int i = 0; i < length; i++)
        {
            char ch = strToEsc.charAt(i);
            boolean replaced = false;
            for(int j = 0; j < splSize; j++)
            {
                if(matchChar[j] == ch)
                {
                    if(sbf == null)
                    {
                        sbf = new StringBuilder(strToEsc.length() + 10);
                        sbf.append(strToEsc.substring(0, i));
                    }
                    sbf.append(replaceStr[j]);
                    replaced = true;
                    break;
                }
            }
            if(sbf != null && !replaced)
            {
                sbf.append(ch);
            }
        }
        return sbf != null ? sbf.toString() : strToEsc;
    }

    public static String escSplCharsAsJS(Object str) {
        return Util.replaceCharExcludeNumbersFromCheck(str, JS_SPECIALCHARS, JS_REPL_SPECIALCHARS);
    }

    public static long getLong(String str)
    {
        try
        {
            // Returns -1 for null, "", "null" or any text Long.parseLong rejects, so -1 doubles as
            // "absent".
            return isValid(str) ? Long.parseLong(str) : -1L;
        }
        catch (NumberFormatException ex)
        {
            return -1L;
        }
    }

    public static long ZUID(HttpServletRequest request)
    {
        // The ZUID comes from the IAM_ZUID request parameter; -1 when it is missing or not a
        // number.
        return getLong(request.getParameter("IAM_ZUID"));
    }

    public static List getStringAsList(String roleStr, String delim)
    {
        if(roleStr == null)
        {
            return null;
        }
        // The delimiter is a regular expression; a null delimiter becomes "", which splits into
        // single characters, so "abc" gives ["a","b","c"]. The returned list is a mutable
        // ArrayList.
        delim = delim == null ? "" : delim;
        String[] rs = roleStr.split(delim);
        return new ArrayList<String>(Arrays.asList(rs));
    }
    
    public static String hostName(String emailId)
    {
        if ( !isValid(emailId) ) {
            return null;
        }
        int index = emailId.indexOf('@');
        return index == -1 ? emailId : emailId.substring(0, index);
    }
    
    public static String generateDashFreeUUID()
    {
        // A random UUID is 36 characters with four dashes; the loop copies the five hex runs,
        // giving 32 hex characters.
        String uuid = UUID.randomUUID().toString();

        int dashIndex = uuid.indexOf('-');
        int prevDashIndex = 0;
        StringBuilder sb = new StringBuilder();
        while ( dashIndex > -1 ){
            sb.append(uuid.substring(prevDashIndex, dashIndex));
            prevDashIndex = dashIndex+1;
            dashIndex = uuid.indexOf('-', prevDashIndex);
        }
        sb.append(uuid.substring(prevDashIndex));
        return sb.toString();
    }
    
    public static Map<String,Role> getRoleCache() {
        // When the role cache is empty the roles are loaded once here; a load failure is logged
        // and the cache, possibly still null, is returned.
        Map<String,Role> roleCache = ProtoUtil.getRoleCache();
        if (roleCache == null) {
            try {
                ProtoUtil.initRoles();
            } catch (IAMException ex) {
                logger.log(Level.WARNING, null, ex);
            }
            roleCache = ProtoUtil.getRoleCache();
        }
        return roleCache;
    }    
    
    public static String getSupportedLanguageCode ( String language) {
    	
    	// Null, blank or unsupported languages become the first entry of the supported-language
    	// list, or "en" when that list is empty.
    	if ( language == null || language.trim().isEmpty() || !isLanguageSupported(language) ) {
    		List<String> list = AccountsConfiguration.SUPPORTED_LANGUAGES.getPartitionedValueAsList();
    		language = ( list != null && list.size() > 0 ) ? list.get(0) : "en";
    	}
    	
    	return language;
    	
    }
    
    public static String getCharacterSet (String language) {
    	
    	language = getSupportedLanguageCode(language);
    	// Japanese mail uses ISO-2022-JP; every other language, including fallbacks, uses UTF-8.
    	if ( language.equals("ja") ) {
    		return "ISO-2022-JP";
    	}
    	
    	    return "UTF-8";
    }
    
    public static Locale getLocale ( HttpServletRequest request ) {
    	return getLocale(request,false);
    }
    
    public static Locale getLocale ( HttpServletRequest request, boolean isJDK ) {
    	// Language source order: the "service_language" parameter, then the current user's
    	// language and country, then the request's Accept-Language locale.
    	String service_language = request.getParameter("service_language");
    	String language = "";
    	String country = "";
    	
    	if ( service_language != null && !service_language.equals("null")  ) {
			// "pt_BR" splits into language "pt" and country "BR"; a value without "_" leaves the
			// country empty.
			String[] service_lang = service_language.split("_");
			language = service_lang[0];
			if ( service_lang.length > 1  ) {
				country = service_lang[1];
			}
    	}
    	else {
			User user = IAMUtil.getCurrentUser();
			language = (user != null) ? user.getLanguage() : null;
			country = (user != null) ? user.getCountry() : null;
    	}
    	
    	Locale myLocale = null ;
    	// Browser locale language is always passed through getSupportedLanguageCode; the country
    	// is kept as sent.
    	if (  language == null || language.trim().isEmpty() ) {
    		myLocale = request.getLocale();
    		language = myLocale.getLanguage();
    		country = myLocale.getCountry();
    		language = getSupportedLanguageCode ( language );
    		myLocale = new Locale(language,country);
    	} 
    	else {
    		// isJDK=true keeps the given language even when unsupported, which the time zone and
    		// country name lists rely on.
    		language = (isJDK) ? language : getSupportedLanguageCode ( language );
    		myLocale = new Locale(language,country);
    	}
    	
    	return myLocale;
    	
    	
    }
    
	@Deprecated
	public static String getI18NMsg(HttpServletRequest request, String key, Object ...params)
	{
		// The request argument is not used; the message comes from I18NUtil's own locale choice.
		return I18NUtil.getMessage(key, params);
	}

	@Deprecated
	public static String getI18NMsg(String language, String key, Object... params)
	{
		return I18NUtil.getMessage(I18NUtil.getLocale(language), key, params);
	}

	public static String getDefaultPartnerName()
	{
		if(defaultPartnerName == null)
		{
			// Defaults to "Acme" when "partneraccount.defaultname" is not configured.
			String name = AccountsConfiguration.getConfiguration("partneraccount.defaultname", "Acme");
			defaultPartnerName = name;
		}
		return defaultPartnerName;
	}

	public static String getDefaultPartnerDomain()
	{
		if(defaultPartnerDomain == null)
		{
			String domain = AccountsConfiguration.getConfiguration("partneraccount.defaultdomain", "corp.example");
			defaultPartnerDomain = domain;
		}
		return defaultPartnerDomain;
	}

	/**
	 * Gets the file contents as String from the request object.
	 * @param request Request object from which the file is to get retrieved.
	 */
	public static String getStringFromUploadedFile(HttpServletRequest request)
	{
		String fileStr = null;
		try
		{
			// Upload helpers read the list of files that multipart handling stored under the
			// MULTIPART_FORM_REQUEST request attribute; with no such attribute or an empty list
			// the result is null.
			ArrayList<UploadedFileItem> filesList = (ArrayList<UploadedFileItem>)request.getAttribute("MULTIPART_FORM_REQUEST");
			if(filesList == null || filesList.size() <= 0)
			{
				return fileStr;
			}
			// Only the first uploaded file is read.
			fileStr = SecurityUtil.getFileAsString(filesList.get(0).getUploadedFile());
		}
		catch(Exception fue)
		{
			logger.log(Level.WARNING, null, fue);
		}
		return fileStr;
	}

	/**
	 * Gets the input stream of the uploaded file.
	 * @param request Request object from which the file is to get retrieved.
	 */
	public static InputStream getUploadedFile(HttpServletRequest request)
	{
		InputStream is = null;
		try
		{
			// Opens the first uploaded file that still exists on disk; the stream is returned open
			// and the caller must close it. Null when no file qualifies.
			if(request.getAttribute("MULTIPART_FORM_REQUEST") != null)
			{
				ArrayList<UploadedFileItem> filesList = (ArrayList<UploadedFileItem>)request.getAttribute("MULTIPART_FORM_REQUEST");

				if(filesList != null)
				{
					for(UploadedFileItem uploadedFileItem : filesList)
					{
						File f = uploadedFileItem.getUploadedFile();
						if(f != null && f.exists())
						{
							is = new FileInputStream(f);
							break;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, null, e);
		}
			return is;
	}

	public static InputStream getUploadedFile(HttpServletRequest request, String fileName)
	{
		InputStream is = null;
		try
		{
			if(request.getAttribute("MULTIPART_FORM_REQUEST") != null)
			{
				ArrayList<UploadedFileItem> filesList = (ArrayList<UploadedFileItem>)request.getAttribute("MULTIPART_FORM_REQUEST");

				if(filesList != null)
				{
					for(UploadedFileItem uploadedFileItem : filesList)
					{
						// Unlike the variant above, only files posted under the given form field
						// name are considered.
						if(uploadedFileItem.getFieldName().equals(fileName))
						{
							File f = uploadedFileItem.getUploadedFile();
							if(f != null && f.exists())
							{
								is = new FileInputStream(f);
								break;
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, null, e);
		}
		return is;
	}

	/**
	 * Gets the PEM encoded public key  as String from the uploaded files
	 * @param request Request object from which the file is to get retrieved.
	 */
	public static String getSAMLPublicKeyFromUploadedFile(HttpServletRequest request)
	{
		String publickey = null;
		InputStream is = null;
		BufferedReader reader = null;
		try
		{
			if(request.getAttribute("MULTIPART_FORM_REQUEST") != null)
			{
				ArrayList<UploadedFileItem> filesList = (ArrayList<UploadedFileItem>)request.getAttribute("MULTIPART_FORM_REQUEST");
				if(filesList != null)
				{
					for(UploadedFileItem uploadedFileItem : filesList)
					{
						File f = uploadedFileItem.getUploadedFile();
						if(f != null && f.exists())
						{
							//Extract public key from the file
							String fileName = f.getName();
							// XML files are parsed with external entities turned off and the first
							// ds:X509Certificate element from the XML Signature namespace is
							// taken; any other file is read whole as text.
							if(fileName != null && fileName.endsWith(".xml"))
							{
								Properties dbfFeatures = new Properties();
								dbfFeatures.put("http://xml.org/sax/features/external-general-entities", false);
								dbfFeatures.put("http://xml.org/sax/features/external-parameter-entities", false);
								dbfFeatures.put("http://xml.org/sax/features/namespaces", true);
											
								DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder(false, false, dbfFeatures);
								is = new FileInputStream(f);
								Document document = docBuilder.parse(is);
								NodeList nl = document != null ? document.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509Certificate") : null;
								if(nl != null && !"".equals(nl))
								{
									Node node = nl.item(0);
									if(node != null && node.getTextContent() != null && !node.getTextContent().isEmpty() )
									{
										// The base64 certificate text is wrapped in PEM BEGIN and
										// END CERTIFICATE lines.
										publickey = "-----BEGIN CERTIFICATE-----\n" +node.getTextContent()+"\n-----END CERTIFICATE-----";
									}
								}
							}
							else
							{
								StringBuffer fileData = new StringBuffer(1000);
								char[] buf = new char[1024];
								int numRead = 0;
								reader = new BufferedReader(new FileReader(f));
								while ((numRead = reader.read(buf)) != -1)
								{
									String readData = String.valueOf(buf, 0, numRead);
									fileData.append(readData);
									buf = new char[1024];
								}
								publickey = fileData.toString();
							}
							// Returns after the first file that exists, even when no certificate
							// was found in it, so later uploads are never examined.
							return publickey;
						}
					}
				}
				return null;
			}
			else
			{
				return null;
			}
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "Exception while parsing the SAML public key file", e);
			return null;
		}
		finally
		{
			try
			{
				if(is != null)
				{
					is.close();
				}
			}
			catch(Exception e)
			{
				logger.log(Level.WARNING, "@@@Util:Exception occured while closing file",e);
			}
			try
			{
				if(reader != null)
				{
					reader.close();
				}
			}
			catch(Exception e)
			{
				logger.log(Level.WARNING, "@@@Util:Exception occured while closing file",e);
			}
		}
	}

	/**
	 * Gets the headers of the csv file.
	 * @param fileStr The file contents as String.
	 */
	public static String getCSVHeaders(String fileStr)
	{
		String result = "";
                try
                {
			// Renders the header row as HTML option elements, each header HTML-escaped in both
			// value and text: headers a and b give two options. A file with no header gives the
			// text "Invalid file (Header Not Found)".
			StringReader fistm = new StringReader(fileStr);
        	        CsvReader csvreader = new CsvReader(new BufferedReader(fistm));
                	if(!csvreader.readHeaders())
        	        {
	                        result = "Invalid file (Header Not Found)";
                	}
        	        else
	                {
				String[] headers = csvreader.getHeaders();
				for(String header : headers)
				{
					String encodedHeader = encodeHtml(header);
					result += "<option value=\""+encodedHeader+"\">"+encodedHeader+"</option>";
				}
        	        }
		}
		catch(Exception ex)
		{
			logger.log(Level.WARNING, null, ex);
		}
		return result;
	}

	/**
	 * Gets the headers of the csv file.
	 * @param request Request object from which the file is to get retrieved.
	 */
	public static String getCSVHeaders(HttpServletRequest request)
	{
		String result = "";
		try
		{
			// A request with no uploaded file gives a null string; the StringReader then throws,
			// which is logged, and the result stays "".
			String fileStr = getStringFromUploadedFile(request);
			StringReader fistm = new StringReader(fileStr);
			CsvReader csvreader = new CsvReader(new BufferedReader(fistm));
			if(!csvreader.readHeaders())
			{
				result = "Invalid file (Header Not Found)";
			}
			else
			{
				String[] headers = csvreader.getHeaders();
				for(String header : headers)
				{
					String encodedHeader = encodeHtml(header);
					result += "<option value=\""+encodedHeader+"\">"+encodedHeader+"</option>";
				}
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.WARNING, null, ex);
		}
		return result;
	}

	private static String encodeHtml(String value)
	{
		if(value == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		// Escapes the five HTML-significant characters one by one, so a header like a<b becomes
		// a&lt;b.
		for(int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch(c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Gets the headers of the csv file.
	 * @param fileStr The file contents as String.
	 */
	public static String getCSVHeadersWithNoTags(String fileStr)
	{
        String result = "";
        try
        {
            StringReader fistm = new StringReader(fileStr);
            CsvReader csvreader = new CsvReader(new BufferedReader(fistm));
            if(!csvreader.readHeaders())
            {
                result = "Invalid file (Header Not Found)";
            }
            else
            {
                String[] headers = csvreader.getHeaders();
                for(String header : headers)
                {
                    result += header+",";
                }
                // Headers a, b and c become "a,b,c" followed by a newline.
                result = result.substring(0,result.length()-1) + "\n";
            }
        }
        catch(Exception ex)
        {
            logger.log(Level.WARNING, null, ex);
        }
        return result;
	}
	/**
	 * checks whether the domain matches the configured partner domain pattern.
	 * @param domain The domain to be checked.
	 */
	public static boolean isPartnerDomain(String domain)
	{
		try
		{
			// Compiled once from "partner.domain.pattern"; the default empty pattern matches only
			// an empty domain. The whole domain must match.
			if(partnerDomainPattern == null)
			{
				String str = AccountsConfiguration.getConfiguration("partner.domain.pattern", "");
				partnerDomainPattern = Pattern.compile(str);
			}

			if(partnerDomainPattern.matcher(domain).matches()){
				return true;
			}
			return false;
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, null, e);
			return false;
		}
	}
	public static boolean isZohoDomain(String domain)
	{
		try
		{
			// Compiled on every call from configuration, and the whole domain must match; failures
			// return false.
			Pattern zohoDomainPattern = Pattern.compile(AccountsConfiguration.getConfiguration("zoho.domain.pattern", ".*\\.corp.example"));
			return zohoDomainPattern.matcher(domain).matches();
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, null, e);
			return false;
		}
	}
	public static Pattern GOOGLE_MAIL_PATTERN = Pattern.compile("(?:(@google[.])|(@gmail[.])|(@googlemail[.]))");
	public static Pattern YAHOO_MAIL_PATTERN  = Pattern.compile("(?:(@yahoo[.])|(@ymail[.])|(@rocketmail[.]))");
	public static Pattern AOL_MAIL_PATTERN = Pattern.compile("(?:(@aol[.])|(@luckymail[.])|(@games[.])|(@moviefan[.])|(@switched[.])|(@wild4music[.]))");
	public static Pattern LIVE_MAIL_PATTERN = Pattern.compile("(?:(@hotmail[.])|(@live[.])|(@msn[.]))");
	public static Pattern FB_MAIL_PATTERN = Pattern.compile("(?:(@facebookappmail[.])|(@proxymail[.]facebook[.])|(@facebookmail[.]))");
		
	public static String getPartnerName()
	{
		// Each of the checks below rereads "partner.name" and compares it exactly.
		return AccountsConfiguration.getConfiguration("partner.name", "zoho");
	}
		
	public static boolean isZoho()
	{
		return ((getPartnerName()).equals("zoho"));
	}
		
	public static boolean isBaihui()
	{
		return ((getPartnerName()).equals("baihui"));
	}
		
	public static boolean isFujixerox()
        {
                return ((getPartnerName()).equals("fujixerox"));
        }
	public static boolean isFB(){

		return ((getPartnerName()).equals("fb"));
	}

	/**
	 * checks whether an IP is within any one of the range specified
	 *	 
	 * @param ipRanges IP address ranges, null allows any IP
	 * @param ipAddress IP to be verified
	 */
	public static boolean isIPInRange(List<IPRange> ipRanges, String ipAddress) throws IAMException{
		// A null range list allows every address; an empty list allows none.
		if(ipRanges == null){
			return true;
		}
		// The dotted address is turned into a number once and compared with each range in turn.
		long ipInLong = IPUtil.IP_LONG(ipAddress);
		for(IPRange ipRange : ipRanges){
			if(ipRange.isWithinRange(ipInLong)){
				return true;
			}
		}
		return false;
	}

	/**
	 * checks whether requested ISCScope and ISCTicket scopes are valid
	 *
	 * @param iscTicket ISCTicket
	 * @param serviceID ID of the service
	 * @param requestedISCScopeName Name of the scope that is requested
	 * @return Returns the scopeID of the requested scope or its parent scope allowed by the ticket,
	 * -1 if the requested scope or the ticket scopes are not found; throws if the ticket does not allow the scope
	 */
	public static int getAllowedScopeIDForISCTicket(String iscTicket, int serviceID, String requestedISCScopeName, boolean internal) throws IAMException{

		int scopeID = -1;
		// Both lookups go through CSPersistenceAPIImpl; if the scope is unknown the ticket scopes
		// are not even fetched and -1 is returned.
		ISCScope requestedISCScope = CSPersistenceAPIImpl.getISCScope(serviceID, requestedISCScopeName, internal);
		List<ISCScope> iscTicketScopes = requestedISCScope!= null?CSPersistenceAPIImpl.getISCTicketScopes(iscTicket):null;
		if((iscTicketScopes != null) && (!iscTicketScopes.isEmpty())){
			int requestedScopeID = requestedISCScope.scopeID;
			int requestedScopeParentID = requestedISCScope.parentScopeID;

			for(ISCScope ticketScope :iscTicketScopes){
				int ticketScopeID = ticketScope.scopeID;
				// The first ticket scope equal to the requested scope or to its parent wins; for a
				// requested scope 12 with parent 4, a ticket holding 4 yields 4.
				if(ticketScopeID == requestedScopeID){
					scopeID = requestedScopeID;
					break;
				}else if(ticketScopeID == requestedScopeParentID){
					scopeID = requestedScopeParentID;
					break;
				}
			}	
			// The ticket has scopes but none match, so access is refused with ISCSCOPE_MISMATCH.
			if(scopeID == -1){
				throw new IAMSecurityException("ISCSCOPE_MISMATCH");
			}
		}
		return scopeID;

	}

	/**
	* returns the configured threshold of ISCTickets.
	*/
        public static long getISCTicketsThreshold()
        {
                // "isctickets.threshold" defaults to 10.
                return IAMUtil.getLong(AccountsConfiguration.getConfiguration("isctickets.threshold", "10"));
        }

	/**
	* returns the maximum number of IAM tickets in web login.
	*/
        public static long getIAMTicketsThresholdForWebLogin()
        {
				return AccountsConfiguration.WEBLOGIN_MAX_THRESHOLD.toLongValue();
        }

	/**
	* returns the maximum number of IAM tickets in monitor account web login.
	*/
   public static long getIAMTicketsThresholdForMonitorAccountWebLogin() {
	   return AccountsConfiguration.WEBLOGIN_MAX_MONITORACCOUNT_THRESHOLD.toLongValue();
   }

	public static boolean isValidPartnerEmailId(String emailId, String provider)
	{
		return IdentityProvider.isValidIDPEmailID(emailId, provider);
	}

	/**
	 * Method to get the identity provider from the temp auth token data of the thread or from the request.
	 */
	public static AccountsConstants.IdentityProvider getIDP(HttpServletRequest request)
	{
		String idpname = null;
		// The temporary auth token on this thread is checked first, then the "zoho.idp" request
		// attribute; an unknown name goes to valueOfString.
		JSONObject fsJson = getTempAuthTokenDataFromThreadLocal();
		if(fsJson != null)
		{
			idpname = fsJson.optString("zoho.idp");
		}
		if(!isValid(idpname))
		{
			idpname = (String)request.getAttribute("zoho.idp");
		}
		if(isValid(idpname))
		{
			return AccountsConstants.IdentityProvider.valueOfString(idpname);
		}
		return null;
	}

	/** The login cookie value of the identity provider that getIDP finds, or null. */
	public static String getIDPLoginCode(HttpServletRequest request)
	{
		AccountsConstants.IdentityProvider idp = getIDP(request);
		return idp != null ? idp.getCookieValue() : null;
	}

	/**
	 * The sign-in form was posted here from another location's page (with its DC CSRF digest),
	 * so the browser is sent on through this location's authorize URL.
	 */
	public static boolean crossDCRedirectNeeded(HttpServletRequest request)
	{
		// Both the geo handler must be on and a non-empty "iamdccsrf" parameter present.
		return com.zoho.accounts.handler.GeoDCHandler.isGeoDCHandlerEnabled() && isValid(request.getParameter("iamdccsrf"));
	}

	/** The URL's host matches the "me.domains" pattern (empty: none). */
	public static boolean isMEURL(String url)
	{
		// An empty or missing pattern returns false before compiling; when set, the whole host
		// must match.
		String pattern = AccountsConfiguration.getConfiguration("me.domains", "");
		String host = IAMUtil.getDomain(url);
		return isValid(pattern) && isValid(host) && Pattern.compile(pattern).matcher(host).matches();
	}

	/** The user has accepted the URL's host on the authorize page (one of the user's trusted domains). */
	public static boolean isUserAcceptedMEDomain(long zuid, String url) throws IAMException
	{
		String host = IAMUtil.getDomain(url);
		// Compares the host with each trusted domain of the user, ignoring case; a null list or
		// missing host gives false.
		List<AccountsProto.Account.User.TrustedDomain> domains = USERAPI.getAllTrustedDomains(zuid);
		if(domains != null && isValid(host))
		{
			for(AccountsProto.Account.User.TrustedDomain td : domains)
			{
				if(host.equalsIgnoreCase(td.getTrustedDomain()))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when the device is trusted (its TFA ticket cookie is still valid). Otherwise the
	 * signed-in ticket is dropped, the second-factor state is kept in a tfatemp token and the
	 * browser is sent to the TFA page; the caller then stops.
	 */
	public static boolean validateTFA(HttpServletRequest request, HttpServletResponse response, User user, String ticket, String serviceurl, JSONObject json) throws Exception
	{
		// The TFA cookie name is the configured base name, an underscore and the ZUID, for example
		// IAMTFATICKET_12345.
		if(CSPersistenceAPIImpl.validateTFATicket(user, IAMUtil.getCookie(request, getTFACookieName(user.getZUID()))))
		{
			return true;
		}
		if(isValid(ticket))
		{
			// The ticket from the first factor is removed so the user is not signed in until the
			// second factor passes.
			deleteTicket(ticket);
		}
		String serviceName = request.getParameter("servicename");
		// The pending state is serialized as JSON holding, among others, the ZUID, the TFA
		// preference option, the "remember" and "remainingDaysForPasswordExpiry" values from json
		// (each -1 when absent), and the service name and URL.
		String details = new TFAUserDetails(user.getZUID(), user.getUserPreference().getTFAPrefOption(), null, null, json.optInt("remember", -1), 0, 0,
				json.optInt("remainingDaysForPasswordExpiry", -1), false, serviceName, serviceurl, true, null, false, com.zoho.accounts.internal.signin.SigninUtil.getModeOfSigninAttribute()).toJsonString();
		// A bt of -1 makes the cookie last only the temporary token validity.
		setTempTokenCookie(request, response, details, AccountsConstants.TokenType.tfatemp, user, -1L);
		String url = request.getContextPath() + "/tfa/auth?serviceurl=" + encode(serviceurl);
		if(isValid(serviceName))
		{
			url = url + "&servicename=" + encode(serviceName);
		}
		// Ajax callers get a JavaScript switchto call with the encoded URL; others get an HTTP
		// redirect.
		if(json.optBoolean("isajax"))
		{
			response.getWriter().print("switchto('" + IAMEncoder.encodeJavaScript(url) + "');");
		}
		else
		{
			response.sendRedirect(url);
		}
		return false;
	}

	/** Sign-up takes the contact name, company and phone fields (setting "signup.customfields.enabled"). */
	public static boolean isCustomFieldEnabledForSignUP()
	{
		// Any value other than "true", ignoring case, disables the fields.
		return Boolean.parseBoolean(AccountsConfiguration.getConfiguration("signup.customfields.enabled", "false"));
	}

	/** The service invitation digest was sent to this email address and has not expired. */
	public static boolean isValidServiceInvitation(AccountsProto.Account.Digest digest, String email)
	{
		// The email must match the digest's address ignoring case and the expiry time must still
		// be in the future.
		return digest != null && isValid(email) && email.equalsIgnoreCase(digest.getEmailId()) && digest.getExpiryTime() > System.currentTimeMillis();
	}

	/**
	 * Returns the error query string with the language code of the current user.
	 *
 	* @return a String of the form v=1&ln=<lang>
	*/
	public static String getErrorQS()
	{
		// With no current user or an unsupported language the supported default is used, for
		// example "v=1&ln=en".
		String lang = (IAMUtil.getCurrentUser() != null) ? IAMUtil.getCurrentUser().getLanguage() : null ;
		return "v=1&ln="+getSupportedLanguageCode(lang);
	}

	/**
	 * @param ZID- user id
	 *
	 * returns unique token string for the given zid
	 */
	public static String generateUniqueToken(long ZID)
	{
		try
		{
			// Encrypts with the ZID and the current time in milliseconds, so two calls in
			// different milliseconds give different tokens; null on failure.
			long time = System.currentTimeMillis();
			return IAMUtil.encrypt(ZID+"", time+"");
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, null, ex);
		}
		return null;
	}
	
	public static void reinitVersion() {
		// Reads only the "iam.static.version" setting; when it is absent the current version stays
		// as it is.
		String staticVersiontmp = Util.loadVersion(true);
		if(staticVersiontmp != null) {
			Util.staticVersion = staticVersiontmp;
		}
	}
	
	public static String getVersion()
	{
		// Loaded once and then served from the field until reinitVersion replaces it.
		if(Util.staticVersion != null) {
			return Util.staticVersion;
		}
		Util.staticVersion = Util.loadVersion(false);
		return Util.staticVersion;
	}

	private static String loadVersion(boolean checkOnlyConf) {
		String staticVersiontemp = null;
		// A present "iam.static.version" setting wins; checkOnlyConf stops here so reinitVersion
		// never reads the file.
		if(AccountsConfiguration.getConfiguration("iam.static.version") != null) {
			staticVersiontemp = AccountsConfiguration.getConfiguration("iam.static.version","v1");
		}
		if(checkOnlyConf) {
			return staticVersiontemp;
		}
		FileInputStream fis = null;
		try
		{
			if(staticVersiontemp == null)
			{
				Properties properties =  new Properties();
				// Otherwise the StaticVersion property is read from blog/zohoaccounts.txt one
				// level above the conf directory; if that fails the version stays null.
				fis = new FileInputStream(Main.getConfPath() +"/../blog/zohoaccounts.txt");
				properties.load(fis);
				staticVersiontemp = (String) properties.get("StaticVersion");
			}
		}
		catch(Exception ex) {
			logger.log(Level.WARNING, null, ex);
		}
		finally
		{
			RESTUtil.safeClose(fis);
		}
		return staticVersiontemp;		
	}

	private static String getWMSStaticVersion()
	{
		return AccountsConfiguration.getConfiguration("wms.static.version","v1");
	}

	public static String getCSSURL(HttpServletRequest request)
	{
		String domain = null;
		PartnerAccount partnerAccount = PartnerAccountUtil.getPartnerAccount(request);
		VO partnerAccountConfig = partnerAccount != null ? partnerAccount.getConfigurations() : null;
		if(isEnabledPartnerAccountStatic(partnerAccountConfig))
		{
			domain = partnerAccountConfig.getProperty("iam.static.css.domain");
		}
		else
		{
			domain = AccountsConfiguration.getConfiguration("iam.static.css.domain", "css.static-host.example");
		}
		return request.getScheme() + "://"+domain+"/iam/"+getVersion()+"/css";
	}
	
	public static String getJSURL(HttpServletRequest request)
	{
		String domain = null;
		PartnerAccount partnerAccount = PartnerAccountUtil.getPartnerAccount(request);
		VO partnerAccountConfig = partnerAccount != null ? partnerAccount.getConfigurations() : null;
		// Same domain choice as getCSSURL, ending in "/js".
		if(isEnabledPartnerAccountStatic(partnerAccountConfig))
		{
			domain = partnerAccountConfig.getProperty("iam.static.js.domain");
		}
		else
		{
			domain = AccountsConfiguration.getConfiguration("iam.static.js.domain", "js.static-host.example");
		}
		return request.getScheme() + "://"+domain+"/iam/"+getVersion()+"/js";
	}
	
	public static String getTPJSURL(HttpServletRequest request)
	{
		String domain = null;
		PartnerAccount partnerAccount = PartnerAccountUtil.getPartnerAccount(request);
		VO partnerAccountConfig = partnerAccount != null ? partnerAccount.getConfigurations() : null;
		// Uses the JS domain but ends in "/tp_pkg".
		if(isEnabledPartnerAccountStatic(partnerAccountConfig))
		{
			domain = partnerAccountConfig.getProperty("iam.static.js.domain");
		}
		else
		{
			domain = AccountsConfiguration.getConfiguration("iam.static.js.domain", "js.static-host.example");
		}
		return request.getScheme() + "://"+domain+"/iam/"+getVersion()+"/tp_pkg";
	}

	public static String getIMGURL(HttpServletRequest request)
	{
		String domain = null;
		PartnerAccount partnerAccount = PartnerAccountUtil.getPartnerAccount(request);
		VO partnerAccountConfig = partnerAccount != null ? partnerAccount.getConfigurations() : null;
		// Uses "iam.static.img.domain" and ends in "/images".
		if(isEnabledPartnerAccountStatic(partnerAccountConfig))
		{
			domain = partnerAccountConfig.getProperty("iam.static.img.domain");
		}
		else
		{
			domain = AccountsConfiguration.getConfiguration("iam.static.img.domain", "img.static-host.example");
		}
		return request.getScheme() + "://"+domain+"/iam/"+getVersion()+"/images";
	}
	
	public static String getWMSJSURL(HttpServletRequest request)
	{
		String domain = null;
		PartnerAccount partnerAccount = PartnerAccountUtil.getPartnerAccount(request);
		VO partnerAccountConfig = partnerAccount != null ? partnerAccount.getConfigurations() : null;
		// Uses the JS domain but the chat path and its own "wms.static.version", not getVersion.
		if(isEnabledPartnerAccountStatic(partnerAccountConfig))
		{
			domain = partnerAccountConfig.getProperty("iam.static.js.domain");
		}
		else
		{
			domain = AccountsConfiguration.getConfiguration("iam.static.js.domain", "js.static-host.example");
		}
		return request.getScheme() + "://"+domain+"/ichat/"+getWMSStaticVersion()+"/js";
	}
	
	
	public static boolean isEnabledPartnerAccountStatic(VO partnerAccountConfiguration)
	{
		// Only the exact text "true", ignoring case, turns partner static hosting on.
		return (partnerAccountConfiguration != null && "true".equalsIgnoreCase(partnerAccountConfiguration.getProperty("enable.partnerdomain.iamstatic")));
	}
	
	public static boolean isAccountEnabled(long ZUID, String serviceName) throws IAMException
	{
		// False only when the service exists and the user's account in it exists and is disabled;
		// an unknown service or missing account counts as enabled.
		if(serviceName != null)
		{
		Service service = SERVICEAPI.getService(serviceName);
		if(service != null)
		{
			UserAccount ua = USERAPI.getAccount(ZUID, service.getServiceId());
			if(ua != null && (!ua.isEnabled()))
			{
				return false;
			}
		}
		}
		return true;
	}
	
	public static final char[] hexChars = {'0','1','2','3','4','5','6','7',
    '8','9','A','B','C','D','E','F'};
	
	public static String toHexString(byte[] bytes)
	{
		StringBuilder buf = new StringBuilder();
		int len = bytes.length;
		int high=0;
		int low=0;
		for(int i=0;i<len; i++)
		{
			// Masking with 0xf0 before the shift clears the sign bits of negative bytes, so {0x1F,
			// (byte)0xA0} gives "1FA0" in upper case.
			high = (bytes[i] & 0xf0) >> 4;
			low = bytes[i] & 0x0f;
			buf.append(hexChars[high]);
			buf.append(hexChars[low]);
		}
		return buf.toString();
	}
	public static boolean isUserNameBlocked(String usernameORemail)
	{
		// Compiled once from "blocked.user.pattern"; the lowercased name must match the whole
		// pattern. The default empty pattern blocks nothing except an empty name.
		if(blockedUsersPattern == null)
        {
            String blockedUserName = AccountsConfiguration.getConfiguration("blocked.user.pattern","");
            blockedUsersPattern = Pattern.compile(blockedUserName);
        }
        return blockedUsersPattern.matcher(usernameORemail.toLowerCase()).matches();
    }

    public static String getDefaultDateFormat()
	{
		return AccountsConfiguration.getConfiguration("default.dateformat","MMM d, yyyy HH:mm:ss a");
	}

	public static String getDefaultLanguage()
	{

		return AccountsConfiguration.getConfiguration("default.language", null);
	}

	public static String getDefaultCountry()
	{
		return AccountsConfiguration.getConfiguration("default.country", null);
	}

	public static String getDefaultTimeZone()
	{
		return AccountsConfiguration.getConfiguration("default.timezone", null);
	}

	public static String getRedirectURL(HttpServletRequest request)
	{
		String redirectURL = AccountsConfiguration.getConfiguration("redirect.url","/");
		return "/".equals(redirectURL) ? redirectURL : request.getScheme()+"://"+redirectURL;
	}

	public static String getBlockedEmailDomain()
	{
		return (String) AccountsConfiguration.BLOCKED_EMAIL_DOMAIN.getValue();
	}

	
    public static String[] getSupportedAuthScopes(){
			// Split on commas once; comparison in isAuthScopeSupported ignores case.
			if(supportedAuthScopes == null){
				String tmpAuthScopes = AccountsConfiguration.getConfiguration("supportedauthscopes",null);
				logger.log(Level.FINE,"Supported Auth Scopes ConfValue: {0}",tmpAuthScopes);
				if(tmpAuthScopes != null){
					supportedAuthScopes = tmpAuthScopes.split(",");
				}
			}
			return supportedAuthScopes;
		}
		
		public static boolean isAuthScopeSupported(String authScope){
			String[] tmpAuthScopes = getSupportedAuthScopes();
			if(tmpAuthScopes != null  ){
				for(String str : tmpAuthScopes){
					if(str.equalsIgnoreCase(authScope)){
						return true;
					}
				}
			}
			return false;
		}


	public static String B2S(byte[] bytes) {
	   // Each byte becomes one char by direct cast, which suits single-byte ASCII text.
	   StringBuilder stringBuffer = new StringBuilder();
	   for (byte c : bytes) {
	      stringBuffer.append((char) c);
	   }
	   return stringBuffer.toString();
	}
	

		public static String getTermsOfServiceURL(HttpServletRequest request,String serviceName){
			// Lookup order: service setting "termsurl.<lang>", service setting "termsurl", global
			// "termsurl.<lang>", then global "termsurl" defaulting to the IAM.TERMS.OFSERVICE.LINK
			// message.
			String lang  = getLocale(request).getLanguage();
			String url = null;
			if(isValid(serviceName)){
				url = AppConfiguration.getInstance(serviceName).getValue("termsurl."+lang);
				if(url == null){
					url =  AppConfiguration.getInstance(serviceName).getValue("termsurl");
				}
			}

			if(url == null){
				url = AccountsConfiguration.getConfiguration("termsurl."+lang,null);
				if(url==null){
					url = AccountsConfiguration.getConfiguration( "termsurl",getI18NMsg(lang,"IAM.TERMS.OFSERVICE.LINK"));
				}
			}
			return url;
		}
		
		public static String getPrivacyURL(HttpServletRequest request,String serviceName){
			// Same four-step fallback as getTermsOfServiceURL, with "privacyurl" keys and the
			// IAM.PRIVACY.LINK message.
			String lang  = getLocale(request).getLanguage();
			String url = null;
			if(isValid(serviceName)){
				url = AppConfiguration.getInstance(serviceName).getValue("privacyurl."+lang);
				if(url == null){
					url =  AppConfiguration.getInstance(serviceName).getValue("privacyurl");
				}
			}

			if(url == null){
				url = AccountsConfiguration.getConfiguration("privacyurl."+lang,null);
				if(url==null){
					url = AccountsConfiguration.getConfiguration("privacyurl",getI18NMsg(lang,"IAM.PRIVACY.LINK"));
				}
			}
			return url;
		}
		
		public static String getTOSURL(HttpServletRequest request, String configName) {
		    String lang = getLocale(request).getLanguage();
		    // Looks up "<configName>_<lang>" first, then configName; null when neither is set.
		    String url = AccountsConfiguration.getConfiguration(configName+"_"+lang, null);
		    if(url==null){
		    	url = AccountsConfiguration.getConfiguration(configName, null);
			}
		    return url;
        }
		
		public static String getBackToURL(String serviceName,String serviceURL){

			// An absolute http or https URL is returned as is when its host is an IP or a valid
			// domain name and dropped otherwise; a relative value is given a leading "/".
			if(isValid(serviceURL)){
				if(serviceURL.startsWith("http://") || serviceURL.startsWith("https://")){
					String domain = IAMUtil.getDomain(serviceURL);
					if(IAMUtil.isIP(domain) || IAMUtil.isValidDomainName(domain)){
						return serviceURL;
					}
					else{
						serviceURL = null;
					}
				}
				else{
					if(!serviceURL.startsWith("/")){
						serviceURL = "/"+serviceURL;
					}
				}
			}

			Service service = isValid(serviceName) ? SERVICEAPI.getService(serviceName) : null;

			if(service != null){
				String webUrl = service.getWebUrl();
				webUrl = webUrl.endsWith("/")? webUrl.substring(0, webUrl.lastIndexOf('/')) :webUrl ;
				return isValid(serviceURL) ? webUrl+serviceURL :webUrl;
			}
			// Unknown or missing service names fall back to the IAM URL, dropping any relative
			// path.
			return getIAMURL();
		}
		public static boolean skipReferrerDomain(String domain){
			// The configured "skip.referrer.domains" pattern replaces the built-in default; the
			// whole domain must match.
			String skipDomains = "www\\.corp\\.example|corp\\.example";
			skipDomains = AccountsConfiguration.getConfiguration("skip.referrer.domains",skipDomains);
			Pattern skipDomainPattern = Pattern.compile(skipDomains);
			return skipDomainPattern.matcher(domain).matches();
		}

		public static String getGooglrAnalyticsCode(){
			// Analytics code; null when not configured.
			return AccountsConfiguration.getConfiguration("google.analytics.code",null);
		}
		
		public static String getGooglrAnalyticsDomain(){
			return AccountsConfiguration.getConfiguration("google.analytics.domain",".corp.example");
		}
		
		public static String getSignUpURL(HttpServletRequest request){
			String lang = request.getParameter("service_language");
			if(!isValid(lang)){
				lang = request.getLocale().getLanguage();
			}
			// A language-specific signup URL is preferred; the language comes from
			// "service_language" or the browser locale.
			String signUpURL = AccountsConfiguration.getConfiguration("signup.url."+lang,null);
			if(signUpURL == null){
				signUpURL = AccountsConfiguration.getConfiguration("signup.url","/register");
			}

			if(!signUpURL.startsWith("https://") && !signUpURL.startsWith("http://")) {

				String iamUrl  = getIAMURL();

				iamUrl = iamUrl.startsWith("https://") ? iamUrl.substring(8) : iamUrl.substring(7);
				iamUrl = iamUrl.endsWith("/")? iamUrl.substring(0, iamUrl.lastIndexOf('/')) :iamUrl ;

				signUpURL = request.getScheme()+"://"+iamUrl+request.getContextPath()+signUpURL;	
			}
			else {
				// An absolute signup URL keeps its host and path but takes the request's scheme
				// and loses a trailing slash.
				signUpURL = request.getScheme()+"://"+(signUpURL.startsWith("https://") ? signUpURL.substring(8) : signUpURL.substring(7));
				signUpURL = signUpURL.endsWith("/")? signUpURL.substring(0, signUpURL.lastIndexOf('/')) :signUpURL ;
			}

			return signUpURL;
		}

		public static boolean isTrustedURl(long ZUID , String serviceURL){
			return IAMUtil.isTrustedDomain(ZUID,serviceURL);
		}

		public static String getTrustedURL(long ZUID , String serviceURL){
			// Untrusted URLs are replaced by the IAM URL.
			return  isTrustedURl(ZUID,serviceURL) ? serviceURL : getIAMURL();
		}

		public static String getTrustedURL(long ZUID ,String serviceName, String serviceURL){
			// The URL is first resolved against the service by getBackToURL, then checked for
			// trust.
			serviceURL = getBackToURL(serviceName,serviceURL);
			return  IAMUtil.isTrustedDomain(ZUID,serviceURL) ? serviceURL : getIAMURL();
		}
		
		public static boolean isUserConfirmed(User user) {
			if(user!=null){
				if(user.isConfirmed()){
					return true;
				}
			}
			return  false;
		}
		
		public static List<String> getUserPaidServices(long ZUID){
			// The check runs only for a real ZUID with "enable.paiduser.check" set to "true";
			// otherwise the result is null, meaning not paid.
			if(ZUID != -1 && "true".equals(AccountsConfiguration.getConfiguration("enable.paiduser.check", "false"))){
				HttpURLConnection urlConnection = null;
				InputStream is = null;
				OutputStream os = null;
				try{
					String url  = AccountsConfiguration.getConfiguration("payments.action.url","https://payments.localcorp.example/api/internal/ispaiduser");
					urlConnection = (HttpURLConnection) new URL(url).openConnection();
					urlConnection.setDoInput(true);       
			    	urlConnection.setDoOutput(true);
			    	urlConnection.setRequestMethod("POST");

			    	urlConnection.setConnectTimeout(connectionTimeout);
			    	urlConnection.setReadTimeout(readTimeout);
			    	urlConnection.setRequestProperty("Content-Type",
			    	"application/x-www-form-urlencoded;charset=UTF-8");

			        os = urlConnection.getOutputStream();
			        // Form body "zuid=<zuid>&iscsignature=<encoded signature>", posted with the 5
			        // and 60 second timeouts.
			        os.write(("zuid="+ZUID+"&iscsignature="+encode(SecurityUtil.sign())).getBytes());
			        os.flush();
			        os.close();
			    	urlConnection.connect();
				    
				    String serviceStr = null;
				    boolean hasResult = false;
				    
			    	Properties props = new Properties();
			    	// Only a 200 response is parsed; any other status leaves props empty and leads
			    	// to the unexpected-response branch.
			    	if (urlConnection.getResponseCode() == 200) {
			        	is = urlConnection.getInputStream();
				        props.load(is);
				        serviceStr = props.getProperty("SERVICES",null);
				        hasResult  = (props.getProperty("ISPAIDUSER") != null);
				}
					
				// SERVICES lists paid services; names unknown to SERVICEAPI are dropped and an
				// all-unknown list gives null.
				if(serviceStr != null){
					List<String> paidServiceList = new ArrayList<>();
					for(String serviceName : serviceStr.split(",")){
						if(SERVICEAPI.getService(serviceName) != null){
							paidServiceList.add(serviceName);
						}
					}
					return paidServiceList.isEmpty() ? null : paidServiceList;
				}
					
				// An ISPAIDUSER key with no SERVICES means the user has no paid service.
				if(hasResult){
					return null;
				}
					
				// Anything else is unexpected; an alarm mail is sent when
				// "enable.paymentsapi.failure.email" is "true" (its default), and a mail failure
				// is only logged.
				logger.log(Level.WARNING,"IAM DEBUGGGG - Unable to retrive the proper paid subscription response. ZUID - {0}, API_RESPONSE - {1}",new Object[]{ZUID,props});
					
					//Unexpected response: send an alarm mail if enabled.
					try{
						if("true".equals(AccountsConfiguration.getConfiguration("enable.paymentsapi.failure.email","true"))){
							String subject = "Critical : Paid Subscription API Failed";
							String message = "Hi Team,<br><br>"+
							" There seems to be a problem while calling user's paid subscription API in "+getIAMURL()+"."+
							" User will have difficulties while deletion of an account. Please check the logs for further details.";

							message += "<br><br><b>Time :</b> "+new Date()+
										"<br><br><b>API Response :</b> "+IAMEncoder.encodeHTML(props.toString());

							message += "<br><br><br>Thanks,"+
							"<br>Corp Accounts Team."+
							"<br><br>This e-mail is generated from Corp Accounts.";
							com.zoho.accounts.internal.util.Util.sendAlarm(subject,message);
						}
					}
					catch(Exception e){
						logger.log(Level.INFO,"Exception while sending paid subscription api failure notification email",e);
					}
					// A one-element list holding "UNABLE_TO_RETRIVE_DATA" signals that the answer
					// is unknown; isUserInPaidSubscription turns it into an exception.
					List<String> paidServiceList = new ArrayList<>();
					paidServiceList.add("UNABLE_TO_RETRIVE_DATA");
					return paidServiceList;
			    }
			    catch (Exception ex) {
			    	logger.log(Level.WARNING,null,ex);
			    }
			    finally{
			        try {
			            if(is != null){
                        is.close();
			            }
			        } catch (IOException ex) {
			        	logger.log(Level.WARNING,null,ex);
			        }
			        try {
			            if(os != null){
                        os.close();
			            }
			        } catch (IOException ex) {
			        	logger.log(Level.WARNING,null,ex);
			        }
			        if(urlConnection != null){
			            urlConnection.disconnect();
			        }
			    }
			}
			// Reached when the check is disabled, ZUID is -1, or an exception was thrown during
			// the call.
			return null;
		}
		
		public static boolean isUserInPaidSubscription(long ZUID) throws IAMException{
			List<String> list  = getUserPaidServices(ZUID);
			if(list != null){
				// The unknown-answer marker becomes ZSAPI101, so callers do not treat an unknown
				// state as unpaid.
				if(list.size() == 1 && "UNABLE_TO_RETRIVE_DATA".equals(list.get(0))){
					throw new IAMException(IAMException.IAMErrorCode.ZSAPI101);
				}
				return true;
			}
			return false;
		}
		
		public static boolean isOrgInPaidSubscription(String zaid) throws IAMException{
			try {				 
				// With the org check disabled every org counts as unpaid.
				if(!(boolean)AccountsConfiguration.getConfigurationTyped("enable.org.payment.check",false)){
					return false;
				}
				    // Selects the org's app account services whose ACCOUNT_STATUS is 1, excluding
				    // the "AaaServer" service itself.
				    Criteria serviceCrt = new Criteria(Accounts.RESOURCE.APPACCOUNTSERVICE.ACCOUNT_STATUS, 1).and(Accounts.RESOURCE.APPACCOUNTSERVICE.APP_NAME,Criteria.Comparator.NOT_EQUALS,"AaaServer");
				    Accounts.AppAccountServiceURI appAccountServURI = Accounts.getAppAccountServiceURI(zaid, "_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@")
							.getQueryString().setCriteria(serviceCrt)
							.build();
					AccountsProto.Account.AppAccount.AppAccountService[] appAccServices = (AccountsProto.Account.AppAccount.AppAccountService[]) RestProtoUtil.getAllMessages(appAccountServURI);

					if (appAccServices == null) {
						return false;
					}

					JSONArray pServices = new JSONArray();
					for (AccountsProto.Account.AppAccount.AppAccountService appAccService : appAccServices) {
					   // Each service adds its app name and parent app account ID to the request
					   // array for the payment lookup.
					   OrgMergeUtil.updatePaymentRequestData(pServices, appAccService.getAppName(), appAccService.getParent().getZaaid());
					}

					JSONObject pMainJson = new JSONObject();
					pMainJson.put("serviceorgs", pServices);
					Map<String,Boolean> zaaidVsPaidStatus = OrgMergeUtil.getServicesPaymentInfo(pMainJson);
					if(zaaidVsPaidStatus != null){
						// Paid when any app account reports true.
						return zaaidVsPaidStatus.values().contains(true);                            
					}
			}
			catch(JSONException je){
				logger.log(Level.WARNING, "JSONException while getting payment information " , je);
			}
			catch (Exception e) {					    
				logger.log(Level.WARNING, "Exception while getting payment information " , e);
			}
			// Reached when the payment map is null or any step failed, so an unknown state is
			// always an error, never false.
			throw new IAMException(IAMException.IAMErrorCode.ZSAPI101);
		}

		
		public static boolean isTrustedCSSDomain(String  completeURL){
			// Setting "trusted.cssdomain.check" to anything but "true" accepts every URL.
			if(!("true".equals(AccountsConfiguration.getConfiguration("trusted.cssdomain.check","true")))){
				return true;
			}
			String cssURLDomain = IAMUtil.getDomain(completeURL);
			if(!isValid(cssURLDomain)){
				return false;
			}
			// Compiled once from configuration or the built-in default; the whole host must match,
			// and a URL without a host is rejected first.
			if(cssURLDomainPattern  == null){
				String str = ".*\\.corp\\.example|corp\\.example|.*\\.corpstatic\\.example|corpstatic\\.example";
				str = AccountsConfiguration.getConfiguration(
						"trusted.cssdomain.pattern", str
				);
				cssURLDomainPattern = Pattern.compile(str);
			}
			return cssURLDomainPattern.matcher(cssURLDomain).matches();
		}
		public static String getAuditDS(){
			return AccountsConfiguration.getConfiguration("audit.ds","iamaudit");
		}
		
		public static boolean isMigrationMode(){
			return  Boolean.parseBoolean(AccountsConfiguration.getConfiguration("is.migration.mode","false"));
		}
		
		public static boolean isReadOnlyMode(){
			return RESTUtil.isReadOnlyMode();
		}
		public static boolean isAllowedStatement(String stmtId){
			// Outside read-only mode every statement is allowed; in read-only mode the whole
			// statement ID must match the pattern, for example "accessaudit.insert".
			if(!isReadOnlyMode()){ return true; }
		    if(sqlStatementIDPattern  == null) {
		    	String str = "systemconfiguration.*|useraccessaudit.*|accessaudit.*";
				str = AccountsConfiguration.getConfiguration(
						"readonly.mode.allowed.statement.pattern", str
				);
				sqlStatementIDPattern = Pattern.compile(str);
			}
			return sqlStatementIDPattern.matcher(stmtId).matches();
		}
		
		public static boolean isAllowedRegistration() {
		    return "true".equals(AccountsConfiguration.getConfiguration("enable.user.registration", "true"));
		}
		
		public static boolean isValidPhone(String phone){
			return IAMUtil.isValidPhoneNumber(phone);
		}

		public static boolean isValidCountryCode(String countryCode) {
			// Surrounding spaces are trimmed first, so " us " passes.
			return isValid(countryCode) && COUNTRY_CODE_PATTERN.matcher(countryCode.trim()).matches();
		}
		
		public static boolean isEnabledUsernameAvailability() {
	            return "true".equals(AccountsConfiguration.getConfiguration("username.availability.enabled", "true"));
	    }

		public static boolean isEnabledSAMLAuthRedirection() {
	            return "true".equals(AccountsConfiguration.getConfiguration("enable.samlauth.redirection", "true"));
	    }

		public static boolean isISCAuthAllowedUser(User user, boolean internal) {
			if(user == null) {
				return false;
			}
		    // Confirmed users pass; for internal calls the check is skipped when
		    // "disable.iscticket.api.check" is "true", which is its default.
		    if(user.isConfirmed() || (internal && "true".equals(AccountsConfiguration.getConfiguration("disable.iscticket.api.check", "true")))) {
		        return true;
		    }
		    // Unconfirmed users get one day more than "ticket.expiry.days" from registration: the
		    // default 7 gives 8 days, 691200000 ms.
		    int ticketExpiryDays = IAMUtil.getInt(AccountsConfiguration.getConfiguration("ticket.expiry.days", "7")) + 1; //no i18n
		    long expiryTime = ticketExpiryDays * 24 * 60 * 60 * 1000L;
		    return (System.currentTimeMillis() - user.getRegisteredTime()) < expiryTime;
		}
		
		public static boolean isMailBoxExists(long ZUID) {
		    boolean result = false;
            String orgDomainStr = null;
		    try {
		        // The stored mailbox flag is checked first; a true flag answers without any remote
		        // call.
		        String zaid = RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));
		        AccountsProto.Account.User.UserSystemProperties usd = Accounts.getUserSystemPropertiesURI(zaid, String.valueOf(ZUID)).GET();
		        if(usd != null && usd.getMailboxExist()) {
		            return true;
		        }
		        OrgDomain domain = ORGAPI.getPrimaryOrgDomain(Long.parseLong(zaid));
                // An org with no primary domain gives false.
                if(domain == null) {
                    return result;
                }
                orgDomainStr = domain.getDomainName();
		        String emailExistUrl  = AccountsConfiguration.getConfigurationValue("mailbox.status.check.apiurl");
		        // The remote call carries mode=ismbexist, the ZUID and a signature, with a 5000 ms
		        // timeout and the current user's IP when there is a request.
		        String params = "mode=ismbexist&zuid=" + encode(ZUID+"")+"&iscsignature="+SecurityUtil.sign();
		        String apiRespStr = CSUtil.connectAndPost(emailExistUrl, 5000, params, IAMUtil.getCurrentRequest() != null ? IAMUtil.getRemoteUserIPAddress(IAMUtil.getCurrentRequest())  : null ,false);
                if(apiRespStr != null) {
                    JSONArray jsonArr = isValid(apiRespStr) ? new JSONArray(apiRespStr) : null;
                    // The response is a JSON array whose element at index 1 holds the status under
                    // "st"; "true" after trimming, ignoring case, means a mailbox exists.
                    if(jsonArr != null && (jsonArr.length() > 1)) {
                        JSONObject jsonObj = jsonArr.getJSONObject(1); //No I18N
                        String status = (jsonObj != null) && (jsonObj.has("st")) ? (String)jsonObj.get("st") : null; //No i18N
				if (status == null) {
				    logger.log(Level.INFO, "@@@@ Hosted Mail Api status return null API RESPONSE: {0}  @@@@ ", jsonObj); //No i18N
				}
				result = (isValid(status) && (("true").equalsIgnoreCase(status.trim())));
                        // The fresh result is stored on the user's system properties so later
                        // calls can answer from it.
                        Accounts.getUserSystemPropertiesURI(zaid, ZUID + "")
				.POSTONPUT(
                            AccountsProto.Account.User.UserSystemProperties.newBuilder()
						.setMailboxExist(result)
						.build()
                            );
                    }
				logger.log(Level.INFO, "@@@@ Hosted Email check with Mail Api finished Email : {0}  @@@@ ", ZUID); //No i18N
                        return result;
			}
			// Reached only when the remote call returned null.
			return true;
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Mailbox availability check failed for the ZUID " + ZUID, ex); // No i18N
		        logger.log(Level.WARNING,"Exception while checking for mailbox: ", ex);
                // After a failure the org's primary domain is checked through its MX records
                // instead; if that also throws the result is true.
                try {
                    result = isDomainHostedWithMail(orgDomainStr);
                } catch (Exception ex1) {
                    logger.log(Level.WARNING,"",ex);
                    result = true;
                }
            }
		    return result;
	    }
	    
		public static int getRecoveryCodeLimit() {
		    return Integer.parseInt(AccountsConfiguration.getConfiguration("tfa.recoverycode.limit", "5"));
		}

		public static boolean isTFAEnabled(User user) throws IAMException {
			if (user != null) {
				if (user.isGroup()) {
					return false;
				}
				UserPreference up = user.getUserPreference();
				if (user.isOrgUser()) {
					// Org users whose TFA preference option is enforced count as enabled unless
					// their preference's TFA status equals 2; this answer skips the data check
					// below.
					boolean isTFAEnableduser =USERAPI.isTFAPrefOptionEnabled(user.getZUID());
					if (isTFAEnableduser) {
						return (up == null || up.getUserTFAStatus() != 2);
					}
				}
				// Otherwise the user must have TFA on and the data the chosen mode needs, such as
				// a verified phone or secret key.
				if (up != null && up.isTFAEnabled()) {
					return checkIfUserHasTFASpecificData(user, up);
				}
			}
			return false;
		}

		public static boolean canShowTFAPage(User user) throws IAMException {
			// Never for third-party sign-in users (IDP not 0) or when TFA is off server-wide.
			if (user == null || !AccountsUtil.isTFAConfigurationEnabled()
					|| user.getIDP() != 0) {
				return false;
			}
			if (user.isOrgUser()) {
				Org org = ORGAPI.getOrg(user.getZOID());
				// Users of a SAML org who are not excluded from SAML see the page only if they
				// already use TFA or the app.
				if (org != null && org.isUsingSAMLAuthentication() && !isSAMLExcludedUser(user)) {
					if (user.getUserPreference().isTFAEnabled()
							|| user.getUserPreference().isUsingApp()) {
						return true;
					}
					return false;
				}
			}
			return true;
		}

		public static boolean isUserAllowedToDisableTFA(User user)
				throws IAMException {
			if (user.isOrgUser()) {
				// Org users with an enforced TFA preference may not turn it off; all other users
				// may.
				boolean isTFAEnableduser = USERAPI.isTFAPrefOptionEnabled(user.getZUID());
				return !isTFAEnableduser;
			}
			return true;
		}
		
		public static String getTFACookieName(long zuid){
			return getTFACookieName(String.valueOf(zuid));
		}

		public static String getTFACookieName(String zuid){
			// The cookie base name defaults to "IAMTFATICKET"; ZUID 12345 gives
			// IAMTFATICKET_12345.
			return AccountsConfiguration.getConfiguration("tfa.cookie.name", "IAMTFATICKET") + "_" + zuid;
		}
		
		public static boolean isCaptchaEntered(Long zuid) {
		    try {
		        // Any failure, including a missing user record, counts as not entered.
		        String zaid = RestProtoUtil.getZAIDFromZUID(String.valueOf(zuid));
		        AccountsProto.Account.User.UserSystemProperties usp = Accounts.getUserSystemPropertiesURI(zaid, String.valueOf(zuid)).GET();
		        if(usp == null) {
		            return false;
		        }
		        return usp.getCaptchaEnteredStatus();
		    } catch(Exception e) {
		        logger.log(Level.WARNING, "Exception occured while checking user System properties " + zuid);
		        return false;
            }
		}
	
	public static void clearTFACredentials(User user) throws IAMException {
        // Closes open TFA sessions, then removes recovery codes and the secret key before the
        // phone and property changes below.
        List<UserSession> listSessions = CSPersistenceAPIImpl.getUserTFASession(user.getZUID());
        if (listSessions != null) {
            CSPersistenceAPIImpl.closeAllTFASessions(user.getZUID());
        }

        CSPersistenceAPIImpl.deleteTFARecoveryCodes(user.getZUID());
        //remove Secret key
        CSPersistenceAPIImpl.deleteUserSecretKey(user);

        AccountsProto.Account.User.UserMobile[]  userMobileList = (AccountsProto.Account.User.UserMobile[]) RestProtoUtil.GETS(Accounts.getUserMobileURI(user.getZaid(), user.getZUID()));
        if(userMobileList != null && userMobileList.length > 0){
            // Existing numbers are not deleted; they are switched to recovery-number mode.
            RestProtoUtil.PUT(Accounts.getUserMobileURI(user.getZaid(), user.getZUID()), AccountsProto.Account.User.UserMobile.newBuilder().setMode(AccountsInternalConst.UserMobileMode.RECOVERY_NUMBER.getValue()).build());
        }
        // The IAM_-prefixed TFA recovery properties are deleted; a failure here is logged and does
        // not undo the earlier steps.
        try {
            Accounts.getPropertiesURI(user.getZaid(), user.getZUID(), appendIAMPropertyPrefix("TFA_RECOVERY_PREFERENCE")).DELETE() ;
            Accounts.getPropertiesURI(user.getZaid(), user.getZUID(), appendIAMPropertyPrefix("TFA_BKPCODES_INFO")).DELETE();
            Accounts.getPropertiesURI(user.getZaid(), user.getZUID(), appendIAMPropertyPrefix("TFA_RECOVERY_LAST_UPDATED_TIME")).DELETE();
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Error while deleting TFA properties for ZUID ::" + user.getZUID(), ex);
        }
    }
	
	public static DateFormat getDateFormat(HttpServletRequest request, User user) throws IAMException {
        return getDateFormat(request.getLocale(), user);
    }

    public static DateFormat getDateFormat(Locale locale, User user) throws IAMException {
        if (user != null){
            DateFormat df = null;
            // Each part falls back separately: user language to default language, user date format
            // to the default format, user time zone to the default zone and then the JVM zone.
            String ulang = user.getLanguage() != null ? user.getLanguage() : Util.getDefaultLanguage();
            UserPreference upref = user.getUserPreference();
            String udf = upref != null && Util.isValid(upref.getDateFormat()) ? upref.getDateFormat() : Util.getDefaultDateFormat();
            locale = ulang != null ? new Locale(ulang) : locale;
            String utz = user.getTimezone() != null ? user.getTimezone() : Util.getDefaultTimeZone();
            TimeZone tz = utz != null ? TimeZone.getTimeZone(utz) : TimeZone.getDefault();
            try{
            	// An invalid stored pattern falls back to the default pattern instead of failing.
            	df = new SimpleDateFormat(udf, locale);
            }catch (IllegalArgumentException e) {
            	logger.log(Level.WARNING , "User {0} has invalid DateFormat {1} So continue with default DateFormat" , new Object[]{user.getZuid(), udf});
            	df = new SimpleDateFormat(Util.getDefaultDateFormat(), locale);
			}
            df.setTimeZone(tz);
            return df;
        }else{
            return null;
        }
    }
    
    /**
     * Returns a date format with the pattern "dd MMM yyyy hh:mm a".
     * @param user - User
     * @param userLang - Language for the locale
     * @return DateFormat in the user's time zone
     */
    public static DateFormat getDateFormat(User user, String userLang) {
        return getDateFormat(user, userLang, "dd MMM yyyy hh:mm a");
    }
    
    /**
     * Returns a date format with the given pattern.
     * @param user - User
     * @param userLang - Language for the locale
     * @param dateFormat - date pattern
     * @return SimpleDateFormat in the user's time zone
     */
    public static DateFormat getDateFormat(User user, String userLang, String dateFormat) {
        // A null language uses the JVM default locale; the user must be non-null because its time
        // zone is read.
        Locale locale = userLang != null ? new Locale(userLang) : Locale.getDefault();
        String utz = user.getTimezone() != null ? user.getTimezone() : Util.getDefaultTimeZone();
        TimeZone tz = utz != null ? TimeZone.getTimeZone(utz) : TimeZone.getDefault();
        DateFormat df = new SimpleDateFormat(dateFormat, locale);
        df.setTimeZone(tz);
        return df;
    }
    
    public static String getServiceName(HttpServletRequest request){
		Service service = getServiceObject(request);
		// Always returns a name, since getServiceObject falls back to the IAM service.
		return service.getServiceName();
	}
	
    public static Service getServiceObject(HttpServletRequest request) {
		String serviceName = request.getParameter("servicename");
		// The request parameter is preferred over the "servicename" attribute.
		serviceName = isValid(serviceName) ? serviceName : (String) request.getAttribute("servicename");
		return Util.getServiceObject(serviceName);
	}
    
    public static Service getServiceObject(String serviceName) {
		Service  service = null;
		if (isValid(serviceName)) {
			service = SERVICEAPI.getService(serviceName);
			if(service != null){
				return service;
			}
		}
		// Unknown or missing names resolve to the "AaaServer" service.
		return SERVICEAPI.getService("AaaServer");
	}
	
	public static int getServiceId(String serviceName){
		Service service = Util.getServiceObject(serviceName);
		return service.getServiceId();
	}
	
	public static boolean sendTFAStatusNotificationMail(HttpServletRequest request, User user, boolean isFromMfa) throws JSONException {
		try {
			JSONObject dataJson = new JSONObject();
			dataJson.put("FIRST_NAME", user.getDisplayName());
			long ZUID = user == null ? -1 : user.getZUID();
			UserPreference userPref = USERAPI.getUserPreference(ZUID);
			if (userPref == null) {
				userPref = new UserPreference();
				userPref.setZUID(ZUID);
			}
			// With TFA on, the mail gets the user's primary device name when one exists.
			if(userPref.isTFAEnabled()){
				dataJson.put("activated", true);
				URI deviceURI = Accounts.getUserDeviceURI(user.getZaid(), user.getZUID());
				deviceURI.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERDEVICE.IS_PRIMARY, true));
				AccountsProto.Account.User.UserDevice userPrimaryDevice = (AccountsProto.Account.User.UserDevice) deviceURI.GET();
				if(userPrimaryDevice != null){
					dataJson.put("has_config_device_name", true);
					dataJson.put("configured_device_name", userPrimaryDevice.getDeviceName());
				} else {
					dataJson.put("has_config_device_name", false);
				}
			}else{
				dataJson.put("activated", false);
			}

			dataJson.put("SUPPORT_EMAIL", AccountsConfiguration.SUPPORT_EMAILID.toStringValue());
			String serverLink = Util.AccountsUIURLs.MULTI_TFA_MODE_PAGE.getURL();
			dataJson.put("serverlink", serverLink);
			if (userPref.isTFAEnabled()) {
				dataJson.put("showpref", true);
				String appsDocumentLink = AccountsConfiguration.getConfiguration("tfa.asp.help.document","https://wiki.example/TFA.html#asp");
				dataJson.put("apppass_help", appsDocumentLink);
				String recoveryDocumentLink = AccountsConfiguration.getConfiguration("tfa.asp.help.document","https://wiki.example/TFA-Recovery-Options.html");
				dataJson.put("recovery_help_link", recoveryDocumentLink);
				if(userPref.isUsingApp()) {
					String helpDocumentLink = AccountsConfiguration.getConfiguration("mfa.help.document","https://www.example/accounts/help/multi-factor-authentication.html");
					dataJson.put("helplink", helpDocumentLink);
				}else{
					String helpDocumentLink = AccountsConfiguration.getConfiguration("tfa.help.document","https://www.example/accounts/help/tfa-overview.html");
					dataJson.put("helplink", helpDocumentLink);
				}
				if(userPref.getTFAPrefOption() == AccountsConstants.MFAPreference.SMS.dbValue()){
					dataJson.put("prefsms", true);
				} else {
					dataJson.put("prefsms", false);
				}
			} else {
				dataJson.put("showpref", false);
				dataJson.put("prefsms", false);
			}
			// A touch-ID preference is reported as face ID when the primary device passes
			// isFaceIdEnabled.
			if(userPref.getTFAPrefOption() == AccountsConstants.MFAPreference.ONEAUTH_TOUCH_ID.dbValue()){
				if( isFaceIdEnabled(user.getZaid() , user.getZUID())){
					dataJson.put("tfapref", AccountsConstants.MFAPreference.ONEAUTH_FACE_ID.dbValue());
				}else{
					dataJson.put("tfapref", AccountsConstants.MFAPreference.ONEAUTH_TOUCH_ID.dbValue());
				}
			}else{
				dataJson.put("tfapref", userPref.getTFAPrefOption());
			}
			dataJson.put("IMG_PATH", com.zoho.accounts.internal.util.Util.getServerHome() + File.separator + ".." + File.separator + "images");
			// App users, and calls flagged as MFA, get the MFA template; others the TFA template.
			// The choice goes through the shared static mailtype field.
			if(userPref.isUsingApp() || isFromMfa){
				mailtype = SendMail.MailType.MFA_STATUS_NOTIFICATION;
			}else{
				mailtype = SendMail.MailType.TFA_STATUS_NOTIFICATION;
			}
			String appName = Util.getServiceName(request);
			SendMail sendMail = SendMail.getNewInstance(mailtype, user.getPrimaryEmail(), dataJson);
			sendMail.setZaid(user.getZaid())
			.setAppName(appName)
			.setLanguage(user.getLanguage());
			sendMail.send();
			// Both the success and the failure path return false.
			return false;
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Error while sending mail for ZUID " + user.getZUID(), ex);
		}
		return false;
	}
	

	
	public static String getResetPassordLink(String emailid, int expiryTimeInHours, String serviceurl) throws IAMException{
			// A blank login ID gives U104 and an unknown one U101; lookup errors are logged and
			// treated as no user.
			if(!isValid(emailid)){
				throw new IAMException(IAMException.IAMErrorCode.U104);
			}
			emailid = emailid.toLowerCase();
			User user = null;
			try {
				user = USERAPI.getUser(emailid);
			} catch (Exception sqe) {
				logger.log(Level.WARNING, "@@@Util :Exception occured while fetching user", sqe);
			}
			if (user == null) {
				throw new IAMException(IAMException.IAMErrorCode.U101);
			}
			try {
				Org org = user.isOrgUser() ? ORGAPI.getOrg(user.getZOID()) : null;
				// Users of SAML orgs cannot reset here and get U104; other IAMExceptions from the
				// org lookup are logged and the reset continues.
				if (org != null && org.isUsingSAMLAuthentication()) {
					logger.log(Level.FINE,"Password reset request for SAML account. emailId is {0}, SAML is {1}", new Object[]{emailid, org.getChangePasswordURL()});
					throw new IAMException(IAMException.IAMErrorCode.U104,"SAML User");
				}
			} catch (IAMException ex) {
				if (ex.getErrorCodeObj() == IAMException.IAMErrorCode.U104) {
					throw ex;
				}
				logger.log(Level.SEVERE, null, ex);
			}
			try {
				// When the login ID is a username rather than an email, the digest goes to the
				// primary email.
				String digestEmail = IAMUtil.isValidEmailId(emailid) ? emailid : user.getPrimaryEmail();
				return getResetPassordLink(user, expiryTimeInHours, serviceurl, digestEmail);
			} catch (Exception e) {
				throw new IAMException(IAMException.IAMErrorCode.Z101, e);
			}
	}
	
	public static String getResetPassordLink(User user, int expiryTimeInHours, String serviceurl, String emailid) throws Exception {
		return getResetPassordLink(user, expiryTimeInHours, serviceurl, emailid, null);
	}
	
	public static String getResetPassordLink(User user, int expiryTimeInHours, String serviceurl, String emailid, HttpServletRequest request) throws Exception {
		// Hours become milliseconds: 6 hours gives 21600000 ms.
		long expiryinMilliSec = (3600000L * expiryTimeInHours);
		serviceurl = isValid(serviceurl) ? serviceurl : getIAMURL();
		try{
			String argsData = "";
			JSONObject json = new JSONObject();
			json.put(AccountsConstants.DigestParams.ZUID.dbValue(), user.getZUID());
			String currentTime = System.currentTimeMillis()+"";
			json.put("Generated_Time", currentTime );
			argsData = json.toString();
			long digestExpiry = System.currentTimeMillis() + expiryinMilliSec;
			emailid = isValid(emailid) ? emailid : user.getPrimaryEmail();
			// An untrusted service URL is swapped for the IAM URL before it is stored in the
			// digest.
			serviceurl = getTrustedURL(user.getZUID(), serviceurl);
			// The digest record holds the ZUID, service URL, expiry, RESET_PASSWORD type and
			// email; the server returns the created resource name.
			Accounts.DigestURI digestUri = Accounts.getDigestURI("system").POST(AccountsProto.Account.Digest.newBuilder()
					.setZid(user.getZUID()+"").setServiceUrl(serviceurl)
					.setExpiryTime(digestExpiry).setDigestType(AccountsConstants.DigestType.RESET_PASSWORD.dbValue())
					.setZidType("user")
					.setArgsData(argsData)
					.setEmailId(emailid)
					.build());
			String digest = digestUri.getResourceInstance();
			// The returned instance is decrypted with the "iamsecret" key label to get the value
			// placed in the link.
			digest = CryptoUtil.decrypt("iamsecret", digest); 
			String url = getIAMURL() + "/password?DIGEST="+digest;
			if (request != null) {
				// Client-portal parameters from the request are copied onto the link URL-encoded.
				if (isValid(request.getParameter("portal_id"))) {
					url += "&portal_id="+URLEncoder.encode(request.getParameter("portal_id"), "UTF-8");
				}
				if (isValid(request.getParameter("portal_domain"))) {
					url += "&portal_domain="+URLEncoder.encode(request.getParameter("portal_domain"), "UTF-8");
				}
				if (isValid(request.getParameter("portal_name"))) {
					url += "&portal_name="+URLEncoder.encode(request.getParameter("portal_name"), "UTF-8");
				}
			}
			return url;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occured while generating reset password link for the user " + user.getZUID(), e);
			throw e;
		}
	}
	
	public static JSONObject convertToJson(String jsonString) {
		try {
			// Invalid text or JSON parse errors give null.
			if (!isValid(jsonString)) {
				return null;
			}
			return new JSONObject(jsonString);
		} catch (Exception ex) {
			logger.log(Level.WARNING, ex.getMessage(), ex);
		}
		return null;
	}
	public static enum AccountsUIURLs {
		DEVICE_LOGINS_PAGE("/home#security/device_logins"),
		RESET_PWD_PAGE("/home#security/security_pwd"),
		APP_PWD_PAGE("/home#security/app_password"),
		CONNECTED_APPS_PAGE("/home#sessions/userconnectedapps"),
		MULTI_TFA_MODE_PAGE("/home#multiTFA/modes")
		;
		private String url;

		private AccountsUIURLs(String url) {
			// The IAM URL is read once, when the enum is first used, and baked into every
			// constant; that first use needs SERVICEAPI assigned unless this is a client-portal
			// server, and later URL changes are not reflected.
			this.url = Util.getIAMURL() + url;
		}

		public String getURL() {
			return url;
		}
	}
	public static String getCentralDesktopAPIKey(){
		return AccountsConfiguration.getConfiguration("api.centraldesktop.api", "--");
	}
	public static boolean isCentralDesktopIP(String ipAddress){
		
		if(!isValid(ipAddress)){
			return false;
		}
		
		// Private addresses always pass; public ones must be listed or fall within a listed range.
		if(IAMUtil.isPrivateIP(ipAddress)){
			return true;
		}
		
		// The comma list is cached once; with no setting the cache stays null and every call
		// rereads configuration.
		if(centralDesktopIPCache==null){
			String ips = AccountsConfiguration.getConfiguration("api.centraldesktop.ips", null);
			if(isValid(ips)){
				centralDesktopIPCache = Arrays.asList(ips.trim().split(","));
			}
		}
		
		if(centralDesktopIPCache==null || centralDesktopIPCache.isEmpty()){
			return false;
		}
		
		if(centralDesktopIPCache.contains(ipAddress)){
			return true;
		}
		
		for (String centralDesktopIP : centralDesktopIPCache) {
			if(centralDesktopIP.indexOf('-')!=-1){
				String[] ipRangeArr = centralDesktopIP.split("-");
				if(IPUtil.IS_IP_IN_RANGE(ipAddress, ipRangeArr[0], ipRangeArr[1])){
					return true;
				}
			}
		}
		return false;
	}
	
	public static String getCopyRightYear(){
		return AccountsConfiguration.getConfiguration("iam.copyright.year", "2010");
	}
	public static boolean isAdminIP(String ipAddress){
		
		try {
			if(!isValid(ipAddress)){
				return true;
			}

			// Entries are split on "|" into single IPs and dash ranges, then cached until
			// clearCache.
			if(adminIPsCache==null && adminIPsRangeCache==null){
				String ips = AccountsConfiguration.getConfiguration("admin.ip", ".*");
				// An unset value or ".*" allows every IP and leaves the caches unbuilt.
				if(!isValid(ips) || ".*".equals(ips)){
					return true;
				}
				adminIPsCache = new ArrayList<>();
				adminIPsRangeCache = new ArrayList<>();
				for (String ipStr : ips.split("\\|")) {
					if(ipStr.indexOf('-')!=-1){
						adminIPsRangeCache.add(ipStr);
					}else{
						adminIPsCache.add(ipStr);
					}
				}
				logger.log(Level.FINE, "Configuration values for admin ip after initialization. requested ipAddress is {0}, adminIPsCache values {1}, adminIPsRangeCache values {2}", new Object[]{ipAddress, adminIPsCache, adminIPsRangeCache});
			}

			if(adminIPsCache!=null && adminIPsCache.contains(ipAddress)){
				return true;
			}

			if(adminIPsRangeCache!=null && !adminIPsRangeCache.isEmpty()){
				for (String ipRange : adminIPsRangeCache) {
					String[] ipRangeArr = ipRange.split("-");
					if(IPUtil.IS_IP_IN_RANGE(ipAddress, ipRangeArr[0], ipRangeArr[1])){
						return true;
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occured while checking admin ip for "+ipAddress, e);
			return true;
		}
		return false;
	}
	
	public static int getPasswordDigestExpiryHours(){
		int expiryHours = IAMUtil.getInt(AccountsConfiguration.getConfiguration("resetpassword.url.expiry.hours", "6"));
		// A value that IAMUtil.getInt turns into -1 falls back to 48 hours; the configured default
		// is 6.
		expiryHours = expiryHours != -1 ? expiryHours : 48; 
		return expiryHours; 
	}
	
	public static boolean isEnabledLazyGroupLoading(){
		return "true".equals(AccountsConfiguration.getConfiguration("enable.lazyload.group", "true"));
	}
	
	public static boolean isMobileUserAgent(HttpServletRequest request) {
		// m_redirect=true forces the mobile view; stop_mredirect=true turns off detection.
		boolean isMobileView = Boolean.parseBoolean(request.getParameter("m_redirect"));
		if (isMobileView) {
			return true;
		}
		boolean stopMobileRedict = Boolean.parseBoolean(request.getParameter("stop_mredirect"));
		// Mobile and tablet devices both count as mobile.
		if (!stopMobileRedict && request.getHeader("User-Agent") != null) {
			UserAgent userAgent = new UserAgent(SecurityRequestWrapper.getInstance(request), request.getHeader("User-Agent")); 
			return "MOBILE".equalsIgnoreCase(userAgent.getDeviceType()) || "TABLET".equalsIgnoreCase(userAgent.getDeviceType());
		}
		return false;
	}

	public static boolean isMobileOnlyUserAgent(HttpServletRequest request) {
		// Unlike isMobileUserAgent, request parameters are ignored and the header is always
		// parsed.
		UserAgent userAgent = new UserAgent(request.getHeader("User-Agent")); 
		return "MOBILE".equalsIgnoreCase(userAgent.getDeviceType()) || "TABLET".equalsIgnoreCase(userAgent.getDeviceType());
	}
	
	public static String updatePrivateKeyAndPublicKey(String servicename, String type)  throws IAMException {
        return updatePrivateKeyAndPublicKey(servicename, type, "isc");
    }

    public static String updatePrivateKeyAndPublicKey(String servicename, String type, String defaultsetup)  throws IAMException {
        String[] keys = generatePrivateKeyAndPublicKey();
        String publicKey = keys[0];
        String privateKey = keys[1];
        String xmlContent = null;
        // The "Local" setup tags the public key with "-Local".
        if (defaultsetup.equals("Local")) {
            publicKey = publicKey + "-" + defaultsetup;
        }
        // "key" only returns the new public key; "download" stores it for the service and returns
        // the private key; any other type returns null.
        if (type.equals("key")) {
            xmlContent = publicKey;
        }
        if (type.equals("download")) {
            SERVICEAPI.updateKeyStore(servicename, defaultsetup, publicKey);
            ServiceAPIRestProtoImpl.updatePublicKey(servicename, publicKey);
            xmlContent = privateKey; 
        }
        return xmlContent;
    }

    public static String[] generatePrivateKeyAndPublicKey() {
        String privateKey = null;
        String publicKey = null;
        new Hex();
        try {
            // A 2048-bit RSA pair from a SHA1PRNG generator of the SUN provider; both keys are hex
            // strings of their encoded forms, public at index 0 and private at index 1. Null on
            // failure.
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG", "SUN");
            keyGen.initialize(2048, random);
            KeyPair pair = keyGen.generateKeyPair();
            PrivateKey priv = pair.getPrivate();
            PublicKey pub = pair.getPublic();
            publicKey = Hex.encodeHexString(pub.getEncoded());
            privateKey = Hex.encodeHexString(priv.getEncoded());

            return new String[] {
                publicKey, privateKey
            };
        } catch (Exception e) {
            logger.log(Level.WARNING, null, e);
        }
        return null;
    }

    public static String getPrivateKeyFileContent(String serviceName, String privatekey) throws IOException, ParserConfigurationException {
        StringWriter writer = new StringWriter();
        return constructXML(serviceName, privatekey, writer);
    }
	
	/**
	 * Produces an indented XML document: a comment with the generation time and service name, then
	 * a security element holding one internalrequest.privatekey property.
	 */
	private static String constructXML(String serviceName, String privatekey, StringWriter writer) throws IOException, ParserConfigurationException  {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		
		Document document = docBuilder.newDocument();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		Date currentTime = new Date();
		String timeInMillis = dateFormat.format(currentTime);
		Comment generatedTimeComment = document.createComment(" Generated Time : "+timeInMillis+" & Service Name : "+serviceName+" ");
		document.appendChild(generatedTimeComment);
		
		Element rootElement = document.createElement("security");
		document.appendChild(rootElement);
	    rootElement.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
	    rootElement.setAttribute("xsi:noNamespaceSchemaLocation","security.xsd");
	    
	    Element propertiesElement = document.createElement("properties");
	    Element propertyElement = document.createElement("property");
	    propertyElement.setAttribute("name", "internalrequest.privatekey");
	    propertyElement.setAttribute("value", privatekey);
	    propertiesElement.appendChild(propertyElement);
	    rootElement.appendChild(propertiesElement);
	    
		OutputFormat format = new OutputFormat(document);
		format.setIndenting(true);
		XMLSerializer serializer = new XMLSerializer(writer, format);
		serializer.serialize(document);
        
		return writer.toString();
	}
	
	public static void setCookieForMobileSigninAuthToken(HttpServletRequest request,HttpServletResponse response) throws ServletException
	{
		// Any earlier scope cookie is removed first, so a sign-in without scopes leaves none
		// behind.
		IAMUtil.removeCookie(response, "_scp_tmp");
		String[] scopes=request.getParameterValues("scopes");
		boolean setTicketForNativeApps=Boolean.parseBoolean(request.getParameter("getticket"));
		String appName=request.getParameter("appname");
		// When no scopes parameter was sent, comma-separated scopes, app name and ticket flag may
		// come from request attributes instead.
		if(!isValid(scopes))
		{
			String scopesArray = (String)request.getAttribute("scopes");
			if(isValid(scopesArray))
			{
				scopes = scopesArray.split(",");
				appName = (String)request.getAttribute("appname");
				setTicketForNativeApps=Boolean.parseBoolean((request.getAttribute("getticket").toString()));
			}
		}
		if(isValid(scopes))
		{
			try
			{
				StringBuilder scopebuilder = new StringBuilder();
				for (String scope1 : scopes)
				{
					scopebuilder.append(scope1+",");
				}
				// Scopes are joined with commas and the trailing comma removed: scopes a and b
				// give "a,b".
				scopebuilder.deleteCharAt(scopebuilder.lastIndexOf(","));
				JSONObject jsondata=new JSONObject();
				jsondata.put("getticket", setTicketForNativeApps);
				jsondata.put("scopes", scopebuilder.toString());
				jsondata.put("appname", appName);
				// The same JSON is also stored in the DCL handshake state under "scope-cookie".
				DCLHandshakeAction.setInState("scope-cookie", jsondata.toString());
				// Encrypted with the "iamsecret" label and set as an HTTP-only, session-length
				// cookie, secure according to the service URL.
				String cookieData =CryptoUtil.encrypt("iamsecret",jsondata.toString());
				boolean isSecure=IAMUtil.isSecure(-1L, request.getParameter("serviceurl"));
				IAMUtil.addCookie(response, "_scp_tmp", cookieData, null, -1, isSecure, true);
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE,"Error while encrypting cookie for mobile signin : ",e);
				throw new ServletException(e);
			} 
		}
	}
	
	public static int getAppPasswordsLimit()
	{
		return Integer.parseInt(AccountsConfiguration.getConfiguration("app.password.limit", "50"));
	}

	public static String getLoginIDForDisplay(User user)
	{
	    // The login ID is shown when set, otherwise the primary email.
	    if (user.getZohoID() != null)
	    {
	        return user.getZohoID();
	    }
	    return user.getPrimaryEmail();
	}
	
	public static boolean sendTFAUpdateNotificationMail(HttpServletRequest request, User user) throws JSONException
	{
		try
		{
			JSONObject dataJson = new JSONObject();
			dataJson.put("FIRST_NAME",user.getDisplayName());
			dataJson.put("SUPPORT_EMAIL",AccountsConfiguration.SUPPORT_EMAILID.toStringValue());
			long ZUID = user == null ? -1L : user.getZUID();
			UserPreference userPref = Util.USERAPI.getUserPreference(ZUID);
			if(userPref == null)
			{
				userPref = new UserPreference();
				userPref.setZUID(ZUID);
			}
			// Each known TFA preference is copied into the mail data; touch ID becomes face ID on
			// a qualifying device, and unknown options send -1.
			if(userPref.getTFAPrefOption() == AccountsConstants.TFAPrefOption.ENABLE_TFA_SMS) 
			{
				dataJson.put("tfapref", AccountsConstants.TFAPrefOption.ENABLE_TFA_SMS);
			}
			else if(userPref.getTFAPrefOption() == AccountsConstants.TFAPrefOption.ENABLE_TFA_SMART_PHONE)
			{
				dataJson.put("tfapref", AccountsConstants.TFAPrefOption.ENABLE_TFA_SMART_PHONE);
			}
			else if(userPref.getTFAPrefOption() == AccountsConstants.TFAPrefOption.ENABLE_TFA_FACEID)
			{
				dataJson.put("tfapref", AccountsConstants.TFAPrefOption.ENABLE_TFA_FACEID);
			}
			else if(userPref.getTFAPrefOption() == AccountsConstants.TFAPrefOption.ENABLE_TFA_TOUCH_ID)
			{
				if(isFaceIdEnabled(user.getZaid(),user.getZUID()))
				{
					dataJson.put("tfapref", AccountsConstants.TFAPrefOption.ENABLE_TFA_FACEID);
				} 
				else 
				{
					dataJson.put("tfapref", AccountsConstants.TFAPrefOption.ENABLE_TFA_TOUCH_ID);
				}
			}
			else if(userPref.getTFAPrefOption() == AccountsConstants.TFAPrefOption.ENABLE_TFA_QR)
			{
				dataJson.put("tfapref", AccountsConstants.TFAPrefOption.ENABLE_TFA_QR);
			}
			else if(userPref.getTFAPrefOption() == AccountsConstants.TFAPrefOption.ENABLE_TFA_PUSH)
			{
				dataJson.put("tfapref", AccountsConstants.TFAPrefOption.ENABLE_TFA_PUSH);
				
			}
			else if(userPref.getTFAPrefOption() == AccountsConstants.TFAPrefOption.ENABLE_TFA_TOTP)
			{
				dataJson.put("tfapref", AccountsConstants.TFAPrefOption.ENABLE_TFA_TOTP);
				
			}
			else
			{

				dataJson.put("tfapref", -1);
			}
			
			dataJson.put("serverlink", AccountsUIURLs.RESET_PWD_PAGE.getURL());

			String helpDocumentLink = AccountsConfiguration.getConfiguration("tfa.help.document", "https://www.vendor.example/accounts/help/tfa-overview.html");
			dataJson.put("helplink", helpDocumentLink);

			String recoveryDocumentLink = AccountsConfiguration.getConfiguration("tfa.asp.help.document", "https://wiki.vendor.example/TFA-Recovery-Options.html");
			dataJson.put("recovery_help_link", recoveryDocumentLink);
			dataJson.put("IMG_PATH",com.zoho.accounts.internal.util.Util.getServerHome()+File.separator+".."+File.separator+"images");
			URI deviceURI = Accounts.getUserDeviceURI(user.getZaid(), user.getZUID());
			deviceURI.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERDEVICE.IS_PRIMARY, true));
			AccountsProto.Account.User.UserDevice userPrimaryDevice = (AccountsProto.Account.User.UserDevice)deviceURI.GET();
			if (userPrimaryDevice != null)
			{
				dataJson.put("has_config_device_name", true);
				dataJson.put("configured_device_name", userPrimaryDevice.getDeviceName());
			}
			else
			{
				dataJson.put("has_config_device_name", false);
			}
            // App users get the MFA update template, others the TFA one.
            if(userPref.isUsingApp())
            {
                mailtype = SendMail.MailType.MFA_UPDATE_NOTIFICATION;
            }
            else
            {
                mailtype = SendMail.MailType.TFA_UPDATE_NOTIFICATION;
            }
			String appName = Util.getServiceName(request);
			SendMail sendMail = SendMail.getNewInstance(mailtype,user.getPrimaryEmail(),dataJson);
			sendMail.setZaid(user.getZaid()).setAppName(appName).setLanguage(user.getLanguage());
			sendMail.send();
			return false;
		}
		catch(Exception ex)
		{
			logger.log(Level.WARNING,"Error while sending mail for ZUID "+user.getZUID(),ex);
			return false;
		}
	}

	public static String getUserAgentForSignin(HttpServletRequest request)
	{
		String userAgent = request.getHeader("User-Agent");
		if (isValid(userAgent))
		{
			// The user agent is lowercased before any change, so the returned value is always
			// lowercase.
			userAgent = userAgent.toLowerCase();
			boolean changeProduct = isValid(request.getParameter("scopes"));
			String appName = request.getParameter("appname");
			if (!changeProduct)
			{
				// Without a scopes parameter the encrypted scope cookie is read; a cookie holding
				// scopes turns on the app-name swap.
				String cookieData = IAMUtil.getCookie(request, "_scp_tmp");
				if (isValid(cookieData))
				{
					try
					{
						cookieData = CryptoUtil.decrypt("iamsecret", cookieData);
						JSONObject jsonobj = convertToJson(cookieData);
						if (jsonobj != null && IAMUtil.isValid(jsonobj.optString("scopes")))
						{
							changeProduct = true;
							appName = jsonobj.optString("appname");
						}
					}
					catch (Exception e)
					{
						logger.log(Level.SEVERE, e.getMessage(), e);
					}
				}
			}
			// Put the app name in place of the leading product token of the user agent
			if (changeProduct && isValid(appName) && USERAGENTPATTERN.matcher(userAgent).matches())
			{
				// The first match of letters, a slash and one version character is replaced by the
				// app name.
				userAgent = userAgent.replaceFirst("[a-z]+/[\\.0-9_]", appName);
			}
		}
		return userAgent;
	}
	
	public static String getSetup(String langCode)
	{
		// Computed once and cached; the langCode of the first call decides the fallback text for
		// the rest of the process.
		if(setup == null)
		{
			initSetup(langCode);
		}
		return setup;
	}
	
	private static synchronized void initSetup(String langCode)
	{
		if(setup == null)
		{
			String setupName  = IAMUtil.getDomain(getIAMURL());
			if(setupName != null) {
				// A host with three or more labels uses its second label: "accounts.example.com"
				// gives "example", capitalised below to "Example". Shorter hosts use the IAM.ZOHO
				// message.
				String[] domainArray = setupName.split("\\.");
				if(domainArray.length > 2) {
					setupName = domainArray[1];
				}
				else {
					setupName = I18NUtil.getMessage(I18NUtil.getLocale(langCode), "IAM.ZOHO");
				}
				if(setupName != null) {
					setupName = setupName.substring(0,1).toUpperCase()+setupName.substring(1);
				}
			}
			setup = setupName;
		}
	}
	
	@Deprecated
	public static boolean checkIfUserHasTFASpecificData(User user, UserPreference up) throws IAMException
	{
		if(user != null && up != null) {
			// Each TFA mode needs its own proof: SMS needs a primary TFA-mode phone, the
			// smartphone mode a verified TOTP key, the hardware key mode registration data, and
			// the EXO mode nothing more.
			if(up.isUsingTFA()) {
				if(up.getTFAPrefOption() == AccountsConstants.TFAPrefOption.ENABLE_TFA_SMS) {
					AccountsProto.Account.User.UserMobile mobile;
					try {
						mobile = PhoneUtil.getUserTFANumber(user);
					} catch (ResourceException e) {
						throw new IAMException(IAMException.IAMErrorCode.Z101, e.getMessage());
					}
					UserPhone phoneList = ProtoToZliteUtil.toUserPhoneNumber(mobile);
					if(phoneList != null) {
						// The phone must be both in TFA mode and primary.
						if(phoneList.getMode() == AccountsInternalConst.UserMobileMode.TFA_NUMBER.getValue() && phoneList.isPrimary()) {
							return true;
						}
						else {
							return false;
						}
					}
				}
				else if(up.getTFAPrefOption() == AccountsConstants.TFAPrefOption.ENABLE_TFA_SMART_PHONE)
				{
					return CSPersistenceAPIImpl.hasVerifiedSecretKey(user, AccountsInternalConst.TotpType.totp);
				}
				else if(up.getTFAPrefOption() == AccountsConstants.TFAPrefOption.ENABLE_TFA_YUBIKEY)
				{
					try
					{
						URI uri = Accounts.getYubikeyRegistrationDataURI(user.getZaid(), user.getZUID());
						AccountsProto.Account.User.YubikeyRegistrationData yud = (AccountsProto.Account.User.YubikeyRegistrationData)uri.GET();
						if(yud == null) {
							return false;
						}
						else {
							return true;
						}
					}
					catch (ResourceException e)
					{
						logger.log(Level.WARNING,"Exception occured while fetching Yubikey data",e);
						return false;
					}
				}
				else if(up.getTFAPrefOption() == AccountsConstants.TFAPrefOption.ENABLE_TFA_EXO)
				{
					return true;
				}
			}
			else if(up.isUsingApp())
			{
				// App users need a primary registered device.
				return RestProtoUtil.GET(Accounts.getUserDeviceURI(user.getZaid(), user.getZuid()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERDEVICE.IS_PRIMARY, true)).build()) != null;
			}
		}
		return false;
	}
	
	public static boolean checkIfUserHasEXOstar(User user, int tfapref) throws IAMException {
		if(user != null) {
			// Only the EXO preference is checked; the user property IAM_EXO_PROPERTY must hold
			// exactly "true".
			if(tfapref == AccountsConstants.TFAPrefOption.ENABLE_TFA_EXO) {
				String zaid = user.getZaid();
				if(zaid==null)return false;
				Accounts.PropertiesURI propuri = Accounts.getPropertiesURI(zaid, user.getZUID(), "IAM_EXO_PROPERTY");
				AccountsProto.Account.User.Properties prop = (AccountsProto.Account.User.Properties)RestProtoUtil.GET(propuri);
				if(isValid(prop)) {
					String tem = prop.getPropValue();
					return tem.equals("true")?true:false;
			} else return false;
			}  
		} 
		return false;
	}
	
	public static String getCurrentIAMServerURL(HttpServletRequest request) {
		String serverUrl = request.getRequestURL().toString().replace(request.getRequestURI().toString(),"");
		return serverUrl.concat(request.getContextPath());
	}
	
	public static boolean isPasswordExpiryReminderNotificationEnabled() {
		User user = IAMUtil.getCurrentUser();
		// Only org users whose org policy turns reminders on qualify; a user with no preference
		// record then counts as enabled.
		if(user != null && user.isOrgUser()) {
			OrgPolicy orgPolicy = IAMUtil.getCurrentOrgPolicy();
			if(orgPolicy != null && orgPolicy.isPasswordExpiryReminderNotificationEnabled()) {
				UserPreference up = user.getUserPreference();
				return up != null ? up.isPasswordExpiryNotificationEnabled() : true;
			}
			else {
				return false;
			}
		}
		return false;
	}
	
	public static String getEmailConfirmationLink(String emailid,String serviceURL) throws IAMException
	{
		if(!isValid(emailid))
		{
			throw new IAMException(IAMException.IAMErrorCode.U104);
		}
		emailid=emailid.toLowerCase();
		User user = USERAPI.getUser(emailid);
		if (user == null)
		{
			throw new IAMException(IAMException.IAMErrorCode.U101);
		}
		// CONFIRMATION_PERIOD is in days: 7 gives 604800000 ms from now.
		long expiryTime = System.currentTimeMillis() + ((long) AccountsConfiguration.CONFIRMATION_PERIOD.toIntValue() * 86400000L);
		try
		{
			JSONObject json = new JSONObject();
			json.put(AccountsConstants.DigestParams.EMAIL_ID.dbValue(), emailid);
			json.put("Generated_Time", System.currentTimeMillis()+"");
			String argsdata = "";
			argsdata = json.toString();
			// An ACCOUNT_INVITATION digest carrying the email in its args; the decrypted instance
			// is URL-encoded into the confirm link.
			Accounts.DigestURI digestUri= Accounts.getDigestURI("system").POST(AccountsProto.Account.Digest.newBuilder().setZid(user.getZUID()+"").setServiceUrl(serviceURL).setDigestType(AccountsConstants.DigestType.ACCOUNT_INVITATION.dbValue()).setArgsData(argsdata).setExpiryTime(expiryTime).build());
			String digest=digestUri.getResourceInstance();
			digest= CryptoUtil.decrypt("iamsecret", digest);
			return getIAMURL() + "/confirm?DIGEST=" + encode(digest);
		}
		catch (Exception ex)
		{
			// IAMExceptions pass through unchanged; anything else becomes Z101.
			if (ex instanceof IAMException)
			{
				throw (IAMException) ex;
			}
			else
			{
				logger.log(Level.INFO,null,ex);
				throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
			}
		}
	}
	
	public static AccountsProto.Account.User.UserVerificationCode getValidUserVerificationCode(String zaid, String zuid, String vcid) throws ResourceException {
		AccountsProto.Account.User.UserVerificationCode oldVcidObj = Accounts.getUserVerificationCodeURI(zaid, zuid, vcid).GET();
		if(oldVcidObj != null) {
			// TMP_TOKEN_VALIDTY is in minutes: 10 means codes older than 600000 ms are expired.
			if(System.currentTimeMillis()-oldVcidObj.getCreatedTime() <= (AccountsConfiguration.TMP_TOKEN_VALIDTY.toIntValue()*60*1000)) {
				return oldVcidObj;
			}
			else {
				// An expired code is deleted so it cannot be found again, and null is returned.
				Accounts.getUserVerificationCodeURI(zaid, zuid, vcid).DELETE();
			}
		}
		return null;
	}
	
	public static boolean sendMailWithCode(User user,String email ,String code) throws ResourceException, IAMException, JSONException
	{

        String firstName = user.getFirstName();
        String supportHelpLink = AccountsConfiguration.getConfiguration("support.help.link", "https://help.vendor.example/portal/vendor");
        JSONObject json = new JSONObject();
        json.put(MailUtil.MailConstants.FIRST_NAME.toString(),firstName);
        json.put(MailUtil.MailConstants.EMAIL_ID.toString(),email);
        json.put(MailUtil.MailConstants.VERIFICATION_CODE.toString(), code);
        json.put("OTP_VALIDITY", AccountsConfiguration.TMP_TOKEN_VALIDTY.toIntValue());
        json.put("SUPPORT_HELP_LINK", supportHelpLink);
        json.put("IMG_PATH",com.zoho.accounts.internal.util.Util.getServerHome()+File.separator+".."+File.separator+"images");
                           
        String userlanguage = user.getLanguage() != null ? user.getLanguage() : getDefaultLanguage();
        new Locale(userlanguage);
        String utz = user.getTimezone() != null ? user.getTimezone() :  getDefaultTimeZone();
        java.util.TimeZone tz = utz != null ? java.util.TimeZone.getTimeZone(utz) : java.util.TimeZone.getDefault();
        java.text.DateFormat df = getDateFormat(user, userlanguage);
        df.setTimeZone(tz);
        // VALIDITY_TIME is now plus the token validity in minutes, formatted as "dd MMM yyyy hh:mm
        // a" in the user's zone.
        json.put("VALIDITY_TIME", df.format(new Date(System.currentTimeMillis() + AccountsConfiguration.TMP_TOKEN_VALIDTY.toIntValue() * 60 * 1000)));

        SendMail sendMail = SendMail.getNewInstance(SendMail.MailType.SECONDARY_EMAIL_CODE_CONFIRMATION,email,json);
		sendMail.setLanguage(user.getLanguage());
		sendMail.send();
		return true;
	}
	
	public static boolean notifyEmailUpdate(String email,String zuid) throws ResourceException, IAMException, JSONException
	{
		// The ZUID string is turned into a long and the user loaded; the mail goes to the given
		// address in the user's language.
		User user = USERAPI.getUser(IAMUtil.getLong(zuid));
        String firstName = user.getFirstName();
        String supportHelpLink = AccountsConfiguration.getConfiguration("support.help.link", "https://help.vendor.example/portal/vendor");
        String supportEmailID = (String)AccountsConfiguration.SUPPORT_EMAILID.getValue();
        String abuseEmailId = AccountsConfiguration.getConfiguration("abuse.emailid", "abuse@vendor.example");
        
       
        JSONObject json = new JSONObject();
        json.put(MailUtil.MailConstants.FIRST_NAME.toString(),firstName);
        json.put(MailUtil.MailConstants.EMAIL_ID.toString(),email);
        json.put("ABUSE_EMAILID", abuseEmailId);
        json.put("SUPPORT_HELP_LINK", supportHelpLink);
        json.put("SUPPORT_EMAIL_ID", supportEmailID);
        json.put("IMG_PATH",com.zoho.accounts.internal.util.Util.getServerHome()+File.separator+".."+File.separator+"images");

        SendMail sendMail = SendMail.getNewInstance(SendMail.MailType.NOTIFY_EMAIL_UPDATE,email,json);
        sendMail.setLanguage(user.getLanguage());
		sendMail.send();
		return true;
	}

	public static boolean isReturnTicketForAPIBlocked() {
		return Boolean.parseBoolean(AccountsConfiguration.getConfiguration("api.tfa.ticket.disable", "false"));
	}

	public static int getUserPasswordDefaultMinLength()
	{
		return getUserPasswordDefaultMinLength (-1);
	}
	
	public static int getUserPasswordDefaultMinLength(long ZOID)
	{		
		// The org policy can raise the minimum but never lower it below the configured default of
		// 8.
		int defaultPasswordMinLength = IAMUtil.getInt(AccountsConfiguration.getConfiguration("iam.user.defaultpassword.minlength", "8"));
		PasswordPolicy pp = null;
        try{
			if(ZOID==-1 || ((pp=ORGAPI.getPasswordPolicy(ZOID))==null))
			{
				return defaultPasswordMinLength;
			}
        }
        catch(IAMException e)
        {
        	// On a policy lookup error a new PasswordPolicy supplies the value to compare.
        	pp = new PasswordPolicy ();
        }
		// With default 8, a policy minimum of 6 gives 8 and a policy minimum of 12 gives 12.
		return (((pp.getMinimumPasswordLength() < defaultPasswordMinLength) ? defaultPasswordMinLength : pp.getMinimumPasswordLength())) ;
	}

	public static int getUserPasswordDefaultMinLength(String zuid)
	{		
		int defaultPasswordMinLength = IAMUtil.getInt(AccountsConfiguration.getConfiguration("iam.user.defaultpassword.minlength", "8"));
		PasswordPolicy pp = null;
        try{
			if(zuid==null || ((pp=USERAPI.getPasswordPolicy(zuid))==null))
			{
				return defaultPasswordMinLength;
			}
        }
        catch(IAMException e)
        {
        	pp = new PasswordPolicy ();
        }
		return (((pp.getMinimumPasswordLength() < defaultPasswordMinLength) ? defaultPasswordMinLength : pp.getMinimumPasswordLength())) ;
	}

	public static int getUserPasswordDefaultMaxLength()
	{
		return getUserPasswordDefaultMaxLength (-1);
	}
	
	public static int getUserPasswordDefaultMaxLength(long ZOID)
	{		
		int defaultPasswordMaxLength = IAMUtil.getInt(AccountsConfiguration.getConfiguration("iam.user.defaultpassword.maxlength", "250"));
		PasswordPolicy pp = null;
        try{
			if(ZOID==-1 || ((pp=ORGAPI.getPasswordPolicy(ZOID))==null))
			{
				return defaultPasswordMaxLength;
			}
        }
        catch(IAMException e)
        {
        	pp = new PasswordPolicy ();
        }
		// The policy maximum is capped at the configured default: with 250, a policy of 300 gives
		// 250 and 64 gives 64.
		return (((pp.getMaximumPasswordLength() > defaultPasswordMaxLength) ? defaultPasswordMaxLength : pp.getMaximumPasswordLength()));
	}

	public static int getUserPasswordDefaultMaxLength(String zuid)
	{		
		int defaultPasswordMaxLength = IAMUtil.getInt(AccountsConfiguration.getConfiguration("iam.user.defaultpassword.maxlength", "250"));
		PasswordPolicy pp = null;
        try{
			if(zuid==null || ((pp=USERAPI.getPasswordPolicy(zuid))==null))
			{
				return defaultPasswordMaxLength;
			}
        }
        catch(IAMException e)
        {
        	pp = new PasswordPolicy ();
        }
		return (((pp.getMaximumPasswordLength() > defaultPasswordMaxLength) ? defaultPasswordMaxLength : pp.getMaximumPasswordLength()));
	}

	public static Record[] performNewMXLookup(String domain)
	{
		Record[] EMPTY_MXRECORD = null;
		try
		{
			logger.log(Level.FINE, "Performing MX lookup....");
			// Up to three attempts; TRY_AGAIN and UNRECOVERABLE results retry, HOST_NOT_FOUND and
			// any other result return null at once.
			for (int i = 0; i < 3; i++)
			{
				Lookup lookup = new Lookup(domain, Type.MX);
				Resolver resolver = new SimpleResolver();
				lookup.setResolver(resolver);
				// A fresh resolver and no cache make each attempt ask DNS directly.
				lookup.setCache(null);
				Record[] records = lookup.run();
				if (lookup.getResult() == Lookup.SUCCESSFUL)
				{
					logger.log(Level.FINE, "Comes inside Lookup.SUCCESSFUL");
					return records;
				}
				else if (lookup.getResult() == Lookup.UNRECOVERABLE)
				{
					logger.log(Level.FINE, "Comes inside Lookup.UNRECOVERABLE");
				}
				else if (lookup.getResult() == Lookup.TRY_AGAIN)
				{
					logger.log(Level.FINE, "Comes inside Lookup.TRY_AGAIN");
				}
				else if (lookup.getResult() == Lookup.HOST_NOT_FOUND)
				{
					logger.log(Level.FINE, "Not found.");
					return EMPTY_MXRECORD;
				}
				else
				{
					logger.log(Level.FINE, "Error!");
					return EMPTY_MXRECORD;
				}
			}
			return EMPTY_MXRECORD;
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING,null, e);
			return EMPTY_MXRECORD;
		}
	}
	
	//synchronized method is safe for multiple user access
	public static synchronized void populateMxZohoIPs() {
		try{
			// The flag stops a caller that gets in between refreshes from starting a second
			// refresh; it is cleared on both success and failure.
			if(!isSynchornzingMXIPs){
				isSynchornzingMXIPs=true;
				List<String> tmpmxZohoIPs = new ArrayList<String>();

				String zohomailIpsConfig =  AccountsConfiguration.getConfiguration("hosted.domain.mail.ips", "mx.mailvendor.example,mx2.mailvendor.example,mx3.mailvendor.example,mx.vendor.example,mx.vendorcorp.example,mx2.vendor.example,mx2.vendorcorp.example");
				
				String[] zohoMXHosts = zohomailIpsConfig.split(",");
				for(String zohoMXRec : zohoMXHosts) {
					// Each configured MX host name is resolved and every address added once.
					InetAddress[] addrArray = InetAddress.getAllByName(zohoMXRec);
					      
					if(addrArray != null && addrArray.length > 0) {
						for(InetAddress addr : addrArray) {
							String ipAddress = addr.getHostAddress();
							if(!tmpmxZohoIPs.contains(ipAddress)) {
								tmpmxZohoIPs.add(ipAddress);
							}
						}    
					}    
				}  
				// The list is replaced only when at least one address resolved, so a DNS outage
				// keeps the previous list.
				if(!tmpmxZohoIPs.isEmpty()) {
					mxZohoIPs = tmpmxZohoIPs;
				}
				//in case of failure of dynamic population from above we take the configured IPS
				if(mxZohoIPs==null) {
					String mxzohomailIpsConfiguration = AccountsConfiguration.getConfiguration("hosted.domain.mail.ips", "203.0.113.10,203.0.113.11,203.0.113.10,203.0.113.12,203.0.113.13");
					String[] mailIPs = mxzohomailIpsConfiguration.split(",");
					mxZohoIPs = new ArrayList<String>(Arrays.asList(mailIPs));
				}
				// The refresh time is recorded even when the old list was kept.
				zohoMXIPsLastUpdatedTime = System.currentTimeMillis();
				isSynchornzingMXIPs=false;
			}
		}
		catch (Exception e) 
		{
			isSynchornzingMXIPs=false;
			logger.log(Level.WARNING,"exception occured while getting Vendor MX Ips", e);
		}
	}
	
	
	public static String getBundleAppAccountData(String zaid, String purpose)
	{
		try
		{
			// Off unless "enable.org.bundle.check" is true.
			if(!AccountsConfiguration.getConfigurationTyped("enable.org.bundle.check", false))
			{
				return null;
			}
			String config = AccountsConfiguration.getConfiguration("bundle.services", "ZohoOne,ZohoDirectory,ZBSM");
			if(IAMUtil.isValid(config))
			{
				// Finds the org's app accounts whose app name is in the configured bundle list.
				AccountsProto.Account.AppAccount[] appAccounts = Accounts.getAppAccountURI(zaid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.APPACCOUNT.APP_NAME, Criteria.Comparator.IN, (Object[]) config.split(","))).build().GETS();
				StringBuilder sb=new StringBuilder();
				for(AccountsProto.Account.AppAccount appAccount : appAccounts)
				{
					boolean status = false;
					org.json.JSONObject reqJson = new JSONObject();
					org.json.JSONArray zidsArray = new JSONArray();
					zidsArray.put(appAccount.getZaaid());
					reqJson.put("zids", zidsArray);
					reqJson.put("zidType", "appaccount");
					if(purpose!=null)
					{
						reqJson.put("purpose", purpose);
					}
					// Each app is asked whether it holds data for its app account; the first app
					// reporting data is returned by name.
					String data = OrgMergeUtil.getData(IAMUtil.Action.GET_ORG_DATA, null, null, reqJson, appAccount.getAppName());
					if(data!=null)
					{
						status = OrgMergeUtil.appHasData(appAccount.getZaaid(), new org.json.JSONObject(data));
						if(status)
						{
							if(sb.length()>0)
							{
								sb.append(",");
							}
							sb.append(appAccount.getAppName());
						}
					}
					if(sb.length()>0)
					{
						return sb.toString();
					}
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING,"exception occured while checking for bundle appaccount",e);
		}
		return null;
	}
	
	public static boolean isDomainHostedWithZoho(String domain)
	{
		if(IAMUtil.isValid(domain))
		{
			// Asks the configured mailbox services whether they hold data for the domain.
			org.json.JSONObject reqJson = new JSONObject();
			org.json.JSONArray zidsArray = new JSONArray();
			zidsArray.put(domain);
			reqJson.put("zids", zidsArray);
			reqJson.put("zidType", "domain");
			String data = OrgMergeUtil.getData(IAMUtil.Action.GET_ORG_DATA, null, null, reqJson, AccountsConfiguration.getConfiguration("mailbox.status.check.services", "VirtualOffice"));
			if(data!=null)
			{
				return OrgMergeUtil.appHasData(domain, new org.json.JSONObject(data));
			}
		}
		return false;
	}
	
	public static boolean isDomainHostedWithMail(String domain){
		if(domain!=null)
		{
			// No MX records, or a failed lookup, means not hosted.
			Record[] r = performNewMXLookup(domain);
			if(r == null || r.length <= 0) {
				logger.log(Level.INFO, "Invalid Domain Name");
				return false;
			}
			
			if (populatemxipsTimeDifference == -1) {
				// The refresh interval is read once; the default 86400000 ms is one day.
				populatemxipsTimeDifference = Long.valueOf(AccountsConfiguration.getConfiguration("populatemxips.timedifference","86400000"));
			}
			
			// Refreshes the address list when it is missing or older than the interval and no
			// refresh is already running.
			if(mxZohoIPs==null || (System.currentTimeMillis()-zohoMXIPsLastUpdatedTime)> populatemxipsTimeDifference)
			{
				if(!isSynchornzingMXIPs){
					populateMxZohoIPs();
				}
			}	
			if(mxZohoIPs == null) {
				return false;
			}
			
			// Each MX target is resolved to one address, which must appear in the cached list; a
			// failed resolution ends the check with false.
			for(Record record : r) {
				if(record instanceof MXRecord) {
					String target = ((MXRecord) record).getTarget().toString();
					if(target!=null) {
						InetAddress netaddr = null;
						try {
							netaddr = InetAddress.getByName(target);
							if(netaddr != null) {
								String ipaddress = netaddr.getHostAddress();
								for(String ip : mxZohoIPs) {
									if(ipaddress.equals(ip)) {
										return true;
									}
								}
							}
						}
						catch (Exception e) 
						{
							logger.log(Level.WARNING,"error while checking for hosted domain",e);
							return false;
						}
					}	
				}
			}
		}
		return false;
	}


	public static void sendTFABackupCodesMail(HttpServletRequest request, User user,String email)
	{
		
		//Sending backup codes to user
		try
		{
			JSONObject dataJson = new JSONObject();	
			// Nothing is sent when the user has no recovery codes.
			Map recCodeMap = CSPersistenceAPIImpl.getRecoveryCodes(user);
			if(recCodeMap!=null)
			{
				dataJson.put("sender_email",user.getPrimaryEmail());
				dataJson.put("FIRST_NAME", user.getDisplayName());
				
			
				dataJson.put("SUPPORT_EMAIL", AccountsConfiguration.SUPPORT_EMAILID.toStringValue());
				
				String codes = (String) recCodeMap.get("RECOVERY_CODES");
				// Stored codes are separated by ":" and sent as a string array.
				String[] recoveryCodes =codes.split(":");
				String backupDocumentLink = AccountsConfiguration.getConfiguration("tfa.bkp.help.document","https://sso.wiki.vendor.example/TFA.html#bkp_verification_code");
				dataJson.put("backup_verification_link", backupDocumentLink);
				String helpDocumentLink = AccountsConfiguration.getConfiguration("tfa.help.document","https://www.vendor.example/accounts/help/tfa-overview.html");
				dataJson.put("helplink", helpDocumentLink);
				List<String> codesList = new ArrayList<String>(recoveryCodes.length);
				for(String recoveryCode : recoveryCodes)
				{
					codesList.add(recoveryCode);		
				}
				dataJson.put("RECOVERY_CODES",codesList.toArray(new String[0]));
				long createdTimeInMillis = (Long) recCodeMap.get("CREATED_TIME");
				DateFormat df=null;
				String ulang = (user.getLanguage()!=null) ? user.getLanguage():getDefaultLanguage();
				// The creation time is shown in the user's date format, language and time zone,
				// with fallbacks as in getDateFormat.
				String udf = getUserDateFormat(user);
				Locale locale = (ulang != null) ? new Locale(ulang) : request.getLocale();
				String utz = (user.getTimezone()!=null) ? user.getTimezone(): getDefaultTimeZone();
				TimeZone tz = (utz != null) ? TimeZone.getTimeZone(utz) : TimeZone.getDefault();
				df = new SimpleDateFormat(udf,locale);	
				df.setTimeZone(tz);	
				String createdTime = df.format( new Date( createdTimeInMillis ) );
				dataJson.put("CREATED_TIME", createdTime);
				dataJson.put("IMG_PATH",com.zoho.accounts.internal.util.Util.getServerHome()+  File.separator +".."+ File.separator + "images");
				String appName = getServiceName(request);

				SendMail sendMail = SendMail.getNewInstance(SendMail.MailType.TFA_BACKUP_CODES, email , dataJson);
				sendMail.setZaid(user.getZaid()).setAppName(appName).setLanguage(user.getLanguage());
				sendMail.send();
			}
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING,"error while sending backup mail",e);
		}
		
	
	}
	
	public static String appendIAMPropertyPrefix(String propname) {
		if(isValid(propname))
		{
			// "TFA_X" becomes "IAM_TFA_X"; invalid names give null.
			return "IAM_"+propname;
		}
		return null;
	}
	
	public static String getRoleExpiryResetLink (String zuid, String email) throws Exception {
        try
        {
            String argsData = "";
            org.json.JSONObject json = new org.json.JSONObject();
            json.put(AccountsConstants.DigestParams.ZUID.dbValue(), zuid);
            String currentTime = System.currentTimeMillis()+"";
            json.put("Generated_Time", currentTime);
            argsData = json.toString();
            // A ROLE_EXPIRY digest valid for "role.expiry.digest.validity.days" days, 10 by
            // default.
            Accounts.DigestURI digestUri = Accounts.getDigestURI("system").POST(
                    AccountsProto.Account.Digest.newBuilder()
                    .setZid(zuid+"")
                    .setExpiryTime(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(AccountsConfiguration.getConfigurationTyped("role.expiry.digest.validity.days", 10L)))
                    .setDigestType(AccountsConstants.DigestType.ROLE_EXPIRY.dbValue())
                    .setZidType("user")
                    .setArgsData(argsData)
                    .setEmailId(email)
                    .build());

            String digest = digestUri.getResourceInstance();
            digest = CryptoUtil.decrypt("iamsecret", digest);
            String url = getIAMURL() + "/role/renew?DIGEST="+digest;
            return url;
        }
        catch(Exception e)
        {
            logger.log(Level.WARNING,"Exception occured while generating role expiry digest zuid::"+zuid, e);
            throw e;
        }
    }

	public static boolean isEmailHostedInMail(String email) {
		try {
			// An unset API URL means not hosted, without a remote call.
			String emailExistUrl = AccountsConfiguration.getConfigurationValue("apiurl.hostedemail.availability.check");
			
			if (emailExistUrl == null) {
				return false;
			}
			
			String params = "email=" + encode(email)+ "&mode=isemailidexist&iscsignature="+SecurityUtil.sign();
	    	
			int timeout = 5000;
	
			logger.log(Level.FINE, "@@@@ Hosted Email check with Mail Api started Email : {0}  @@@@", email);
	    	
			String apiRespStr = CSUtil.connectAndPost(emailExistUrl, timeout, params, null, false);
			if (apiRespStr == null) {
				return false;
			 }
	 	   
			org.json.JSONArray jsonArr = isValid(apiRespStr)? new org.json.JSONArray(apiRespStr) : null;
	        
			if ( jsonArr == null || jsonArr.length() <=1 ){
	 		return false;
	       	 }
	 	   
	        // Same response shape as the mailbox check: the object at index 1 holds the status
	        // under "st".
	        org.json.JSONObject jsonObj = jsonArr.getJSONObject(1);
	        
			String status = (jsonObj != null && jsonObj.has("st")) ? (String) jsonObj.get("st") : null;
			
			if(status==null){
				logger.log(Level.FINE, "@@@@ Hosted Mail Api status return null API RESPONSE: {0}  @@@@ ",jsonObj);
			}
			
			 return isValid(status) && "true".equalsIgnoreCase(status.trim());
		} catch (Exception ex) {
			logger.log(Level.WARNING,"--",ex);
		}
 	  return false;
	}

	
	/**
	 * Each constant holds an audit number, a display name used as the audit stats key, and the
	 * IAMException code it stands for.
	 */
	public static enum SignInFailedErrorCode {
	    UNKNOWN(-1, "UNKNOWN", IAMException.IAMErrorCode.Z101),
	    NO_SUCH_USER(1, "NO SUCH USER", IAMException.IAMErrorCode.U101),
	    INVALID_PASSWORD(2, "INAVLID PASSWORD", IAMException.IAMErrorCode.U110),
	    USER_NOT_ACTIVE(3, "USER NOT ACTIVE", IAMException.IAMErrorCode.U120),
	    IP_NOT_ALLOWED(4, "IP RESTRICTION", IAMException.IAMErrorCode.T102),
	    REGISTRATION_NOT_ALLOWED(5, "REGISTRATION NOT ALLOWED", IAMException.IAMErrorCode.Z117),
	    REMOTE_SERVER_ERROR(6, "REMOTE SERVER ERROR", IAMException.IAMErrorCode.SU101),
	    ACCOUNT_NOT_ACTIVE(7, "ACCOUNT INACTIVE", IAMException.IAMErrorCode.U152),
	    DISABLED_THIRDPARTY_SIGNIN(8, "DISABLED THIRD PARTY SIGNIN", IAMException.IAMErrorCode.U141),
	    NO_SUCH_EMAIL (9, "Email Doesnot Exist", IAMException.IAMErrorCode.U102), 
	    REDIRECTED_TO_SIGNUP (10, "User redirected tosign Up page", IAMException.IAMErrorCode.Z101),
		SIGNIN_BLOCK (11,  "User reached maximum signin threshold", IAMException.IAMErrorCode.U148),
		UNAUTHORIZED_ORG_NETWORK_ACCESS (12,  "User is trying to singin from restriced org network", IAMException.IAMErrorCode.U130),
		ACCOUNT_NOT_CONFIRMED (13,  "User account is not verified", IAMException.IAMErrorCode.U121),
		GROUP_NOT_ACTIVE (14, "GROUP NOT ACTIVE", IAMException.IAMErrorCode.G131);
	    

	    private int value = -1;
	    private String name = null;
	    private IAMException.IAMErrorCode code = null;

	    private SignInFailedErrorCode(int value, String name, IAMException.IAMErrorCode code) {
	        this.value = value;
	        this.name = name;
	        this.code = code;
	    }

	    public int getValue() {
	        return this.value;
	    }

	    public String getName() {
	        return this.name;
	    }
	    
	    public IAMException.IAMErrorCode getCode() {
	    	return this.code;
	    }
	    
	    public static void updateFailedAuditStats(SignInFailedErrorCode errorCode) {
	    	// Counts the failure in the setup's audit statistics under the constant's display
	    	// name.
	    	AccountsSetup.getInstance().incrementAuditStats(errorCode.getName());
	    }
	    
		public static SignInFailedErrorCode getErrorCode(String cause) {
			// Maps cause strings to constants; names not listed, such as SIGNIN_BLOCK,
			// ACCOUNT_NOT_CONFIRMED or REDIRECTED_TO_SIGNUP, give UNKNOWN.
			if ("NO_SUCH_USER".equals(cause)) {
				return NO_SUCH_USER;
			}
			if("INVALID_PASSWORD".equals(cause)) {
				return INVALID_PASSWORD;
			}
			if("USER_NOT_ACTIVE".equals(cause)) {
				return USER_NOT_ACTIVE;
			}
			if("IP_NOT_ALLOWED".equals(cause)) {
				return IP_NOT_ALLOWED;
			}
			if("REGISTRATION_NOT_ALLOWED".equals(cause)) {
				return REGISTRATION_NOT_ALLOWED;
			}
			if("REMOTE_SERVER_ERROR".equals(cause)) {
				return REMOTE_SERVER_ERROR;
			}
			if("ACCOUNT_NOT_ACTIVE".equals(cause)) {
				return ACCOUNT_NOT_ACTIVE;
			}
			if("DISABLED_THIRDPARTY_SIGNIN".equals(cause)) {
				return DISABLED_THIRDPARTY_SIGNIN;
			}
			if("NO_SUCH_EMAIL".equals(cause)) {
				return NO_SUCH_EMAIL;
			}
			if("UNAUTHORIZED_ORG_NETWORK_ACCESS".equals(cause)) {
				return UNAUTHORIZED_ORG_NETWORK_ACCESS;
			}
			if("GROUP_NOT_ACTIVE".equals(cause)) {
				return GROUP_NOT_ACTIVE;
			}
			return UNKNOWN;
		}

	    public static SignInFailedErrorCode getInstance(int userErrorCode) {
	    	// -1 returns null instead of UNKNOWN; any number with no constant also gives null.
	    	if(userErrorCode != UNKNOWN.getValue()) {
	    		for(SignInFailedErrorCode error : SignInFailedErrorCode.values()) {
	    			if(userErrorCode == error.getValue()) {
	    				return error;
	    			}
	    		}
	    	}
	    	return null;
	    }

	    public static int getStatus(IAMException.IAMErrorCode code) {
	    	if(code != null) {
	    		// The first constant with the code wins: Z101 belongs to both UNKNOWN and
	    		// REDIRECTED_TO_SIGNUP, so it yields -1.
	    		for(SignInFailedErrorCode error : SignInFailedErrorCode.values()) {
	    			if(code == error.getCode()) {
	    				return error.value;
	    			}
	    		}
	    	}
	    	return UNKNOWN.getValue();
	    }
	}

    public static String getRestUri(String restUrl) {
        // Returns the text after the REST context, so ".../resource/accounts/user/1" gives
        // "user/1"; null when neither context is present.
        String restContext1 = AccountsConfiguration.getConfiguration("accounts.slash.rest.context.constant", "resource/accounts/");
        String restContext2 = AccountsConfiguration.getConfiguration("accounts.slash.iamadmin.rest.context.constant", "api/accounts/");
        String resturi[] = null;
        if (restUrl != null) {
            if (restUrl.contains(restContext1)) {
                resturi = restUrl.split(restContext1);
            } else {
                resturi = restUrl.split(restContext2);
            }
        }
        if (resturi != null && resturi.length > 1) {
            return resturi[1];
        }
        return null;
    }


    public static int getBlockedCountryCountForAddingPhone(){
    	return Integer.parseInt(AccountsConfiguration.getConfiguration("tfa.block.countrycount", "2"));
    }


    public static void sendTFABackupWarnMail(HttpServletRequest request, User user, String mailSentEmail) {
        try {
            // Sent to the primary email; mailSentEmail only names, in the body, the address the
            // codes went to.
            org.json.JSONObject dataJson = new JSONObject();

            dataJson.put("FIRST_NAME", user.getDisplayName());
            dataJson.put("SUPPORT_EMAIL", AccountsConfiguration.SUPPORT_EMAILID.toStringValue());
            dataJson.put("email", mailSentEmail);
            dataJson.put("tfaurl", AccountsUIURLs.MULTI_TFA_MODE_PAGE.getURL());
            String helpDocumentLink = AccountsConfiguration.getConfiguration("tfa.help.document", "https://www.vendor.example/accounts/help/tfa-overview.html");
            dataJson.put("helplink", helpDocumentLink);
            dataJson.put("IMG_PATH", com.zoho.accounts.internal.util.Util.getServerHome() + File.separator + ".." + File.separator + "images");
            String appName = getServiceName(request);
            SendMail sendMail = SendMail.getNewInstance(SendMail.MailType.TFA_BACKUP_WARNING_USER, user.getPrimaryEmail(), dataJson);
            sendMail.setZaid(user.getZaid()).setAppName(appName).setLanguage(user.getLanguage());
            sendMail.send();
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Error while sending backup warn mail for ZUID " + user.getZUID(), ex);
        }
    }

    public static boolean isHidePartnerHeader() {
        // The partner configuration must hold "hide.headerlinks" set to true, ignoring case.
        PartnerAccount partnerAccount = PartnerAccountUtil.getCurrentPartnerAccount();
        VO partnerConfig = partnerAccount != null ? partnerAccount.getConfigurations() : null;
        String headerProperty = partnerConfig != null ? partnerConfig.getProperty("hide.headerlinks") : null;
        return headerProperty != null && "true".equalsIgnoreCase(headerProperty);
    }

    public static boolean isHidePartnerServices() {
        PartnerAccount partnerAccount = PartnerAccountUtil.getCurrentPartnerAccount();
        VO partnerConfig = partnerAccount != null ? partnerAccount.getConfigurations() : null;
        String headerProperty = partnerConfig != null ? partnerConfig.getProperty("hide.services") : null;
        return headerProperty != null && "true".equalsIgnoreCase(headerProperty);
    }

    public static boolean isPartnerLogoExists() {
        PartnerAccount partnerAccount = PartnerAccountUtil.getCurrentPartnerAccount();
        return partnerAccount != null && PartnerAccountUtil.isPartnerLogoExists(partnerAccount.getPartnerID());
    }

    public static String getCurrentPartnerId() {
        PartnerAccount partnerAccount = PartnerAccountUtil.getCurrentPartnerAccount();
        return partnerAccount != null ? partnerAccount.getPartnerID() + "" : null;
    }

	public static String getBlockedEmailIdDomain() {
		return AccountsConfiguration.getConfiguration("block.emailiddomain", "vendor.example");
	}
	
	public static int getUsersThreshold() {
		return Integer.parseInt(AccountsConfiguration.getConfiguration("getusers.api.array.value", "1000"));
	}

   public static boolean isTFAVoiceCallEnabled() {
        return Boolean.parseBoolean(AccountsConfiguration.getConfiguration("enable.voice.call","true"));        
    }

    /**
     * The latest of the user, password and security-question modification times; -1 when none is
     * known or a lookup fails.
     */
    public static long getUserLastModifiedTime(User user) {
        AccountsProto.Account.User.Password passwordUri = null;
        AccountsProto.Account.User.SecurityQA securityqaUri = null;
        long userlastModifiedTime = -1;
        long passModifiedTime = -1;
        long securityqaModifiedTime = -1;

        try {
            if (user.getLastModifiedTime() != -1) {
                userlastModifiedTime = user.getLastModifiedTime();
            }
            passwordUri = Accounts.getPasswordURI(user.getZaid(), user.getZUID()).GET();
            if (passwordUri != null) {
                passModifiedTime = passwordUri.getModifiedTime();
                userlastModifiedTime = (passModifiedTime > userlastModifiedTime) ? passModifiedTime : userlastModifiedTime;
            }
            securityqaUri = Accounts.getSecurityQAURI(user.getZaid(), user.getZUID()).GET();
            if (securityqaUri != null) {
                securityqaModifiedTime = securityqaUri.getModifiedTime();
                userlastModifiedTime = (securityqaModifiedTime > userlastModifiedTime) ? securityqaModifiedTime : userlastModifiedTime;
            }

            if (userlastModifiedTime == -1) {
                return userlastModifiedTime;
            }
        } catch (ResourceException e) {
            logger.log(Level.WARNING, "Exception occured while getting the user password uri" + user.getZUID(), e);
            return -1;
        }
        return userlastModifiedTime;
    }

    public static int getProxyAPIResultsThreshold() {
        return Integer.parseInt(AccountsConfiguration.getConfiguration("proxy.api.results.threshold", "5000"));
    }
	
    /**
     * Redirects to the given URL if its domain is trusted, otherwise to the authorize-domain page.
     */

    public static void redirectToTrustedSite(long uid, HttpServletRequest request, HttpServletResponse response, String service_name, String service_url) throws IOException {
        // Redirects to the service URL when trusted, otherwise to the authorize-domain page.
        String url = getRedirectURLWithTrustedDomainCheck(uid, request, service_name, service_url);
        response.sendRedirect(url);
    }

    public static String getRedirectURLWithTrustedDomainCheck(long uid, HttpServletRequest request, String service_name, String service_url) {
        boolean isTrustedUrl;
        // The URL is resolved against the service first; uid -1 checks trust without a user.
        service_url = getBackToURL(service_name, service_url);
        if (uid != -1) {
            isTrustedUrl = IAMUtil.isTrustedDomain(uid, service_url);
        } else {
            isTrustedUrl = IAMUtil.isTrustedDomain(service_url);
        }
        if (isTrustedUrl) {
            return service_url;
        } else {
            // Untrusted targets go to "<server>/authorize-domain?serviceurl=<encoded URL>".
            return getServerUrl(request) + "/authorize-domain?serviceurl=" + encode(service_url);
        }
    }

    public static String getRefererURL(HttpServletRequest request) {
        // Tries the Referer header, then the service URL, and each must be trusted.
        String url = request.getHeader("Referer");
        if (url != null && IAMUtil.isTrustedDomain(url)) {
            return url;
        }
        url = getBackToURL(request.getParameter("servicename"), request.getParameter("serviceurl"));
        if (url != null && IAMUtil.isTrustedDomain(url)) {
            return url;
        }
        url = getI18NMsg(request, "IAM.HOME.LINK");
        url = url.startsWith("https://") ? url.substring(5) : url.substring(4);
        url = request.getScheme() + url;
        return url;
    }

    public static boolean isUserinIAMRole(User currentUser, String rolesarr[]) throws IAMException {
        if (currentUser == null) {
            return false;
        }
        // An empty role list means no role is needed.
        if (rolesarr.length == 0) {
            return true;
        }
        UserAccount ua = USERAPI.getAccount(currentUser.getZUID(), SERVICEAPI.getService("AaaServer").getServiceId());
        if (ua == null) {
            return false;
        }
        // Role IDs are a comma list on the IAM service account; each ID is resolved to a role name
        // and compared with the requested names.
        if (ua.getRoleIds() != null && !ua.getRoleIds().isEmpty()) {
            String rs[] = ua.getRoleIds().split(",");
            List<String> rolesList = Arrays.asList(rolesarr);
            for (String rid : rs) {
                if (isValid(rid.trim())) {
                    if (rolesList.contains(SERVICEAPI.getRole(Integer.parseInt(rid)).getRoleName())) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }
    public static void copyJSONProperties(JSONObject src, JSONObject dest, String[] keys) throws JSONException {
        // Keys missing from src are skipped, so dest keeps its old values for them.
        for(String key : keys) {
            if(src.has(key)) {
                dest.put(key, src.get(key));
            }
        }
    }

    /**
     * Notifies antispam when a user signs in from a country other than the registered one.
     */
    public static void userAccessDetails(String zuid, String currentIpaddress, String userAgent, String login_status, int request_type) {
        String currentCountryCode = null, userRegisteredCountryCode = null, userRegisteredipAdrress = null, protocol = null;
        IPInfo userRegisteredIPinfo = null;
        try {
            // Invalid or private addresses are ignored because they have no country.
            if (!isValid(currentIpaddress) || IAMUtil.isPrivateIP(currentIpaddress)) {// don't proceed for invalid or the private ip's
                logger.log(Level.FINE, "@@@@@UserAccessDetails:Internal ip is coming for the user-zuid:{0}::ipaddress{1}", new Object[]{zuid, currentIpaddress});
                return;
            }
            // Request type 1 is web sign-in, 2 a password API check, 3 an app-password API check;
            // other values leave the protocol null.
            if (request_type != -1) {
                switch (request_type) {
                    case 1:
                        protocol = "web";
                        break;
                    case 2:
                        protocol = "api_verify_password";
                        break;
                    case 3:
                        protocol = "api_verify_apppassword";
                        break;
                }
            }
            if (isValid(zuid)) {
                User user = USERAPI.getUser(Long.valueOf(zuid));
                userRegisteredipAdrress = user.getProperty("IP_ADDRESS");
                userRegisteredCountryCode = user.getCountry();
                IPInfo currentipinfo = IPInfo.getIPInfo(currentIpaddress);
                if (currentipinfo != null) {
                    currentCountryCode = currentipinfo.getCountryCode();
                }
                // Without a stored country, the registration IP's country is used if that IP is
                // public.
                if (!isValid(userRegisteredCountryCode) && isValid(userRegisteredipAdrress) && !IAMUtil.isPrivateIP(userRegisteredipAdrress)) {
                    userRegisteredIPinfo = IPInfo.getIPInfo(userRegisteredipAdrress);
                    userRegisteredCountryCode = userRegisteredIPinfo.getCountryCode();
                }
                // Both countries must be known and differ, ignoring case, before the notification
                // is sent and counted.
                if ((isValid(userRegisteredCountryCode) && isValid(currentCountryCode)) && (!currentCountryCode.equalsIgnoreCase(userRegisteredCountryCode))) {
                    IAMSpamUtil.notifysUserLocation(user, userRegisteredipAdrress, currentIpaddress, userRegisteredCountryCode, currentCountryCode, userAgent, login_status, protocol);
                    AccountsSetup.getInstance().incrementAuditStats(numberofsuccessSignInHappenedFromDifferentCountry);
                    logger.log(Level.FINE, "@@@@@UserAccessDetails:Notified antispam-zuid:{0}::ipaddress{1}", new Object[]{zuid, currentIpaddress});
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "@@@@@UserAccessDetails: Exception while notifying antispam  :: {0}", e);
        }
    }

    public static Collection<String> getRedisMessageTemplates() {
        // Loaded on first use; keys are the template names from the template file.
        if (templateMap == null) {
            initRedisMessageTemplates();
        }
        return templateMap.keySet();
    }

    public static RedisMessageProto.IAMNotification.Builder getRedisMessageTemplate(String tempName) {
        if (templateMap == null) {
            initRedisMessageTemplates();
        }
        // Every caller gets the same cached builder, whose created time is updated on each call.
        return templateMap.get(tempName).setCreatedtime(System.currentTimeMillis());
    }

    private static synchronized void initRedisMessageTemplates() {
        if (templateMap == null) {
            try {
                templateMap = new HashMap<String, RedisMessageProto.IAMNotification.Builder>();

                String templatePath = Main.getIAMPath() + "/template/redismessage.tpl";

                // The template file is a JSON object whose entries each name a handler and a
                // method; the source is always "AaaServer".
                JSONObject obj = new JSONObject(Main.loadAsString(templatePath));

                Iterator<String> keys = obj.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    RedisMessageProto.IAMNotification.Builder builder = RedisMessageProto.IAMNotification.newBuilder();
                    JSONObject conf = obj.getJSONObject(key);
                    builder.setHandler(conf.getString("handler"));
                    builder.setMethod(conf.getString("method"));
                    builder.setSource("AaaServer");
                    templateMap.put(key, builder);
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Error in loading redis message templates");
            }
        }
    }

    /**
     * The method to clear applications cache
     */
    public static boolean publishURLInvoker(Service service, String url_param, String redisParam) {
        try {
            String invokeUrl = service.getWebUrl() + "/grid/login/URLInvoker?type=url&url_param=" + url_param;
            // The cache-clear message is sent before the URL check, so it goes out even when the
            // URL check fails.
            notifyViaRedisMessage(service.getServiceName(), redisParam, false);
            if (!IAMUtil.isURLExist(invokeUrl)) {
                return false;
            }
            return true;
        } catch (Exception ee) {
            logger.log(Level.WARNING, "Exception occurred while clearing agent cache for the service " + service.getServiceName(), ee);
            return false;
        }
    }
    
    /**
	 * Frames a clearCache redis message and sends it to the specified service, or to all services when broadcasting
	 * @param serviceName name of the service
	 * @param param information that needs to be sent in redis message
	 */
	public static long notifyViaRedisMessage(String serviceName, String param, boolean isBroadCast) {
		String dest = serviceName;
		// A broadcast goes to "GLOBAL" instead of the named service.
		if(isBroadCast) {
			dest = "GLOBAL";
		}
		RedisMessageProto.IAMNotification.Builder msg = RedisMessageProto.IAMNotification.newBuilder();
        msg.setCreatedtime(System.currentTimeMillis());
        msg.setDestination(dest);
        msg.setSource(IAMProxy.getAPITicketDomain());
        msg.setMethod("clearCache");
        msg.setHandler("com.zoho.accounts.messaging.RedisMessageHandler");
        msg.setMessage(param);
		return RedisMessageInterface.sendMessageHelper(dest, msg.build());
	}

    public static <T> List<List<T>> splitValues(List<T> values, int batchSize) {
        // A list no larger than the batch is returned as is, wrapped in a one-element list.
        if(values.size() <= batchSize) {
            List<List<T>> list = new ArrayList<>(1);
            list.add(values);
            return list;
        }
        List<List<T>> splittedValues = new ArrayList<>(values.size()/batchSize);
        List<T> tmpZSOIDs = new ArrayList<>(batchSize);
        for(T value : values) {
            // A full batch is stored before the next value starts a new one: five values with
            // batch 2 give [[a,b],[c,d],[e]].
            if(tmpZSOIDs.size() == batchSize) {
                splittedValues.add(tmpZSOIDs);
                tmpZSOIDs = new ArrayList<>(batchSize);
            }
            tmpZSOIDs.add(value);
        }
        if(!tmpZSOIDs.isEmpty()) {
            splittedValues.add(tmpZSOIDs);
        }
        return splittedValues;
    }

    public static boolean isCommonFSEnabledFor(String provider) {
        // The main provider never uses the common flow; others use it unless
        // "<provider>.commonfs.enable" is set to something other than "true".
        if (AccountsConstants.IdentityProvider.ZOHO.name().equalsIgnoreCase(provider)) {
            return false;
        }
        return "true".equals(AccountsConfiguration.getConfiguration(provider + ".commonfs.enable","true"));
    }

    public static AccountsProto.Account.User.AuthToken getTempAuthTokenFromThreadLocal() {
        return (AccountsProto.Account.User.AuthToken) ThreadLocalObjects.getThreadLocal("temp_authtoken");
    }

    public static JSONObject getTempAuthTokenDataFromThreadLocal() {
        try {
            AccountsProto.Account.User.AuthToken at = getTempAuthTokenFromThreadLocal();
            // The details string of the temporary token is parsed as JSON; null when absent or
            // unparsable.
            if (at != null && at.hasAuthTokenDetails()) {
                return new JSONObject(at.getAuthTokenDetails().getDetails());
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error while getting user data from threadlocal :: ", e);
        }
        return null;
    }

    public static int getTempTokenValidity() {
        // Minutes become seconds: a validity of 10 gives 600.
        if (tempTokenValidity == -1) {
            tempTokenValidity = AccountsConfiguration.TMP_TOKEN_VALIDTY.toIntValue()*60;
        }
        return tempTokenValidity;
    }

    public static void clearTempToken(HttpServletRequest request, HttpServletResponse response, AccountsConstants.TokenType tokenType) {
        String digest = IAMUtil.getCookie(request, "_iamtt");
        // The cookie is removed first; a failure deleting the stored token is only logged.
        if (isValid(digest)) {
            IAMUtil.removeCookie(request,response,"_iamtt");
            try {
                CSPersistenceAPIImpl.deleteTempToken(digest);
            } catch (Exception e) {
                logger.log(Level.FINE, "@@@@Federated Signin Exception while deleting data from Auth token : ",e);
            }
        }
    }

    public static boolean isRebrandSupported(String serviceName) {
        if(serviceName != null) {
            // Only services listed in SEND_IAM3_MAIL_TEMPLATES are supported.
            return AccountsConfiguration.SEND_IAM3_MAIL_TEMPLATES.checkCommaSpearatedList(serviceName, false);
        } 
        return false;
 }

    public static void sendExceptionAlert(Exception e, String mobileno, int count){
        // The stack trace is rendered into the alarm text with the server IP, time, target number
        // and failure count.
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        e.printStackTrace(printWriter);
        printWriter.flush();
        String title = "TFA Error in Sending SMS using TelesignApi";
        String message = "Hi,<br><br> An Exception has occurred in the app server :<b>"
                + com.zoho.accounts.internal.util.Util.getIpAddress() + "</b> on <b>"
                + new Date(System.currentTimeMillis()) + "</b> while sending TFA message to the mobile number :<b>"+mobileno+"</b>.<br><br>"
                + "Total Exception Count : <b>"+count+"</b>.<br><br>";
        message += "<b>Exception Trace</b> : <br>Exception in SMSQueue "+writer.toString();
        message += "Thanks,<br>Northwind Identity Team.<br><br>This e-mail is generated from Northwind Identity.<br><br>";
        com.zoho.accounts.internal.util.Util.sendAlarm(title, message);
    }

    public static void sendThreadHungAlert(int activeCount){
        String title = "TFA Error in Sending SMS using TelesignApi";
        String message = "Hi,<br><br> An issue has occurred in the app server :<b>"
                + com.zoho.accounts.internal.util.Util.getIpAddress() + "</b> on <b>"
                + new Date(System.currentTimeMillis()) + "</b> while sending TFA message</b>.<br><br>";
        message += "<b>Cause : </b> : <br>A thread got hung when contacting telesign api. One Additional Thread for Notification Executor is created" +
                " to resume the telesign transactions. <br> " + "<b> Thread Active Count ::  "+activeCount +"</b> ";
        message += "Thanks,<br>Northwind Identity Team.<br><br>This e-mail is generated from Northwind Identity.<br><br>";
        com.zoho.accounts.internal.util.Util.sendAlarm(title, message);
    }

    public static void sendJsonExceptionErrorResponse(HttpServletResponse response, Exception e) {
        try {         
            // The exception is stored under "message" as given by JSONObject.put.
            org.json.JSONObject jsonresp = new JSONObject();
            jsonresp.put("status", "error");
            jsonresp.put("cause", "exception");
            jsonresp.put("message",e);
            response.setContentType("application/json");
            response.getWriter().print(jsonresp);
        }catch (Exception exception) {
            logger.log(Level.WARNING,"Exception occured when sending json exception error response ::", exception);
        }
    }

   public static void setErrorResponse(HttpServletResponse response, String message) {
       setErrorResponse(response, null, message);
    }

    public static void setErrorResponse(HttpServletResponse response, String code, String message) {
        org.json.JSONObject json = new JSONObject();
        try {
            json.put("status", "error");
            if (isValid(code)) {
                json.put("code", code);
            }
            if (isValid(message)) {
                json.put("message", message);
            }
            // Error responses use text/plain, while setSuccessResponse uses application/json.
            response.setHeader("Content-Type", "text/plain");
            response.getWriter().print(json.toString());
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occured while setting error response. message: " + message, e);
        }
    }

    public static void setSuccessResponse(HttpServletResponse response, String redirecturl, String message) {
        org.json.JSONObject json = new JSONObject();
        try {
            json.put("status", "success");
            if (isValid(redirecturl)) {
                json.put("redirecturl", redirecturl);
            }
            if (isValid(message)) {
                json.put("message", message);
            }
            response.setContentType("application/json");
            response.getWriter().print(json.toString());
        } catch (Exception e) {
            logger.log(Level.WARNING, "JSONException occured while setting error response."
                                                                                                    + " redirecturl : " + redirecturl + "message: " + message, e);
        }
    }
    public static String setTempTokenCookie(HttpServletRequest request, HttpServletResponse response, String userData, AccountsConstants.TokenType tokenType, User user) {
        return setTempTokenCookie(request,response,userData,tokenType,user, Long.valueOf(-1));
    }

	public static String setTempTokenCookie(HttpServletRequest request, HttpServletResponse response, String userData, AccountsConstants.TokenType tokenType, User user, Long bt) {
		return setTempTokenCookie(request, new IAMResponse(response), userData, tokenType, user, bt);
	}

	public static String setTempTokenCookie(HttpServletRequest request, IAMResponse response, String userData, AccountsConstants.TokenType tokenType, User user, Long bt) {
		return setTempTokenCookie(request, response, userData, tokenType, user, bt, null);
	}

	public static String setTempTokenCookie(HttpServletRequest request, IAMResponse response, String userData, AccountsConstants.TokenType tokenType, User user,Long bt, IAMCookie.SameSiteCookie sameSiteCookie) {
		String tempTicket = "";
		try
		{
			// A bt of zero or less is used as is, so the usual -1 makes rem negative.
			int rem = bt > 0 ? (int)(bt-System.currentTimeMillis()) : bt.intValue();
			// The token is stored server-side with the user data and validity; the cookie then
			// carries its value.
			tempTicket = CSPersistenceAPIImpl.generateTempToken(request, user, userData, true, getTempTokenValidity(), tokenType.name());
			IAMCookie cookie = new IAMCookie("_iamtt",tempTicket);
			cookie.setHttpOnly(true);
			if(sameSiteCookie != null){
				cookie.setSameSiteCookie(sameSiteCookie);
			}
			cookie.setSecure(true);
			cookie.setCookiePriority(IAMCookie.CookiePriority.HIGH);
			// With rem not positive the cookie lasts exactly the token validity in seconds.
			cookie.setMaxAge(rem > 0 ? rem + getTempTokenValidity() :  getTempTokenValidity());
			response.setCookie(cookie);
		}
		catch(IAMException e)
		{
			logger.log(Level.WARNING, "Exception occured while generating and setting temp token cookie : "+userData, e);
		}
		return tempTicket;
	}

	public static boolean isTokenPairTempTokenValid(long createdTime){
		// Validity defaults to 120 seconds, 120000 ms, counted from createdTime.
		long time = IAMUtil.getInt(AccountsConfiguration.getConfiguration("tokenpair.tmptoken.validity", "120"))*1000;
		return (System.currentTimeMillis() - createdTime) <= time;
	}

	public static boolean isMFAEnabled(User user) {
		// In beta, app users in an org whose ID is in "enable.mfa.zoids" are enabled; everyone
		// else follows "enable.mfa".
		if(user != null && Boolean.parseBoolean(AccountsConfiguration.getConfiguration("enable.mfa.beta", "false"))) {
			String zoids = AccountsConfiguration.getConfiguration("enable.mfa.zoids", null);
			UserPreference up = isValid(zoids) ? user.getUserPreference() : null;
			if(up != null && up.isUsingApp()) {
				try {
					String[] zoidArray = zoids.split(",");
					for (String zoid: zoidArray) {
						if(Long.parseLong(zoid) == user.getZOID()) {
							return true;
						}
					}
				} catch (Exception ex) {
					logger.log(Level.WARNING, "Exception while checking user MFA status", ex);
				}
			}
		}
		return "true".equals(AccountsConfiguration.getConfiguration("enable.mfa", "false"));
	}
	
	public static int getUnverifiedCountryBasedSignupCount(String countryCode){
		int count = 0;
		// -1 when no counter exists; 0 when the counter window has passed.
		String countryCodeHitCount = cacheInternalAPI.getCache(MemCacheConstants.OPTIONAL_POOL, MemCacheConstants.getCountryCodeSignupThresholdkey(countryCode));
		long initialTime = -1;
		if(!isValid(countryCodeHitCount)){
			return -1;
		}
		SpamMonitor monitor = (SpamMonitor) deserializeToObject(countryCodeHitCount);
		if(IAMUtil.isValid(monitor)){
			count = monitor.getCount();
			initialTime = monitor.getInitialisedTime();
			int durationInConfig = IAMUtil.getInt(AccountsConfiguration.getConfiguration("captcha.monitor.limit.duration.hours", "3"));
			long timediff = TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis()-initialTime);
			// A window older than the configured hours counts as zero without changing the stored
			// counter.
			if(timediff>=durationInConfig){ count = 0; }
			return count;
		} 
		return count;
	}
	
	public static void changeCountrySignupCount(HttpServletRequest request, boolean increaseCount){

		String countryCode = null;
		try {
			IPInfo ipInfo = IPInfo.getIPInfo(request.getRemoteAddr());
			if (ipInfo != null) {
				countryCode = ipInfo.getCountryCode();
			}
			// Countries come from the caller's IP; a missing IP record gives a null country code
			// in the key.
			String countryCodeHitDetails = cacheInternalAPI.getCache(MemCacheConstants.OPTIONAL_POOL, MemCacheConstants.getCountryCodeSignupThresholdkey(countryCode));
			int count = 1;
			long initialTime = System.currentTimeMillis();
			long durationInConfig = IAMUtil.getInt(AccountsConfiguration.getConfiguration("captcha.monitor.limit.duration.hours", "3"));
			SpamMonitor monitor= null;
			if(isValid(countryCodeHitDetails)){
				monitor = (SpamMonitor) deserializeToObject(countryCodeHitDetails);
				if(IAMUtil.isValid(monitor)){
					count = monitor.getCount();
					initialTime = monitor.getInitialisedTime();
					long timediff = TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis()-initialTime);
					// For a window started one hour ago with three configured hours, the entry is
					// stored for two more hours; an elapsed window gets the full three hours
					// again.
					if(timediff>=durationInConfig){ count = 0; timediff = 0; }
					if(increaseCount){
						monitor.incrementCount();
					}
					else{
						monitor.decrementCount();
					}
					durationInConfig -=  timediff;
				}
			}
			else{
				monitor = new SpamMonitor(count, initialTime);
			}
			// The counter is stored serialized with an expiry in milliseconds.
			cacheInternalAPI.upsertWithExpiry(MemCacheConstants.OPTIONAL_POOL, MemCacheConstants.getCountryCodeSignupThresholdkey(countryCode), serializeObject(monitor), TimeUnit.HOURS.toMillis(durationInConfig));
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occured while changing country specific unverified signup count. countryCode:: "+countryCode, e);
		}
	}

	
	public static boolean isMigrateToOrgSupported(int orgType) {
		List<Integer> types = (List<Integer>) AccountsConfiguration.SORG_MIGRATE_TO_ORG_SUPPORTED_TYPES.getValue();
		
		// Supported org types come from SORG_MIGRATE_TO_ORG_SUPPORTED_TYPES.
		if(types.contains(orgType)) {
			return true;
		}
		
		return false;
	}

	public static String getUserDateFormat(User user){
		UserPreference upref = user.getUserPreference();
		String ulang = user.getLanguage() != null ? user.getLanguage() : getDefaultLanguage();
		String ucountry = user.getCountry() != null ? user.getCountry() : null;
		// The stored pattern wins; otherwise the JDK short date pattern for the user's language
		// and country, or the default format when no language is known.
		return upref != null && isValid(upref.getDateFormat()) ? upref.getDateFormat() : 
			(ulang != null ?
					(ucountry != null ? 
							((SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT, new Locale(ulang,ucountry))).toPattern() 
							: ((SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT, new Locale(ulang))).toPattern()) 
							: getDefaultDateFormat());
	}

	public static boolean isMultiDCSupport() {
		return AccountsConfiguration.IS_OAUTH_MULTI_DC_ENABLED.toBooleanValue();
	}

	public static String multiDcLocations() {
		return (String) AccountsConfiguration.OAUTH_MULTI_DC_LOCATIONS.getValue();
	}

	public static void clearCurrentUserCache(User user) {
		try {
			TicketManager.clearCurrentUserCache();
			AccountsSetup.getInstance().notifyLanguageChange(String.valueOf(user.getZUID()), "");
			RedisMessageInterface.notifyUserTicketClear(String.valueOf(user.getZUID()));
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occured while clearing CurrentUser Cache  ", e);
		}
	}

	public static JSONArray changeToJsonArray(String zone) throws JSONException {
		// [["India","in"]] becomes [{"display_name":"India","code":"in"}].
		JSONArray jsarr=new JSONArray(zone);
		JSONArray jsarrr= new JSONArray();
		for(int i=0; i< jsarr.length();i++)
		{
			JSONArray js1=jsarr.getJSONArray(i);
			JSONObject jsobt=new JSONObject();
			jsobt.put("display_name", js1.get(0));
			jsobt.put("code", js1.get(1));
			jsarrr.put(jsobt);
		}
		return jsarrr;
	}
	public static JSONArray getISDCodeJsonArray(String countryCodes) throws JSONException, ResourceException {
		JSONArray jsarr=new JSONArray(countryCodes);
		JSONArray jsarrr= new JSONArray();
		for(int i=0; i< jsarr.length();i++)
		{
			JSONArray js1=jsarr.getJSONArray(i);
			JSONObject jsobt=new JSONObject();
			jsobt.put("country", js1.get(0));
			jsobt.put("code", js1.get(1));
			// Each country also gets its dialing code from its code.
			jsobt.put("isd_code", SMSUtil.getISDCode(js1.get(1).toString()));
			jsarrr.put(jsobt);
		}
		return jsarrr;
	}

	public static String serializeObject(Object obj) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutput out = null;
		byte[] yourBytes = null;
		try {
			// Java serialization of the object, base64 encoded; null on failure.
			out = new ObjectOutputStream(bos);
			out.writeObject(obj);
			out.flush();
			yourBytes = bos.toByteArray();
			return CodecUtil.BASE64_ENCODE(yourBytes);
		} catch (Exception e) {
			logger.log(Level.WARNING, "@@@serializeObject Exception occured while serializing object to serializing", e);
		} finally {
			try {
				bos.close();
			} catch (IOException ex) {
				// ignore close exception
			}
		}
		return null;
	}

	public static Object deserializeToObject(String serializedString) {
		ByteArrayInputStream bis = null;
		ObjectInput in = null;
		try {
			// Reverses serializeObject: base64 decode, then Java deserialization; null on any
			// failure.
			bis = new ByteArrayInputStream(CodecUtil.BASE64_DECODE(serializedString));
			in = new ObjectInputStream(bis);
			Object obj = in.readObject();
			return obj == null ? null : obj;
		} catch (Exception e) {
			logger.log(Level.WARNING, "@@@deserializeToObject Exception occured while deserializing string to object. Serialized string:: "+serializedString, e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException ex) {
				// ignore close exception
			}
		}
		return null;
	}
	
	public static List<LoginRecord> getLoginHistory(long zuid, int month, int year, int start, int limit) throws IAMException
	{
		Calendar calendar = Calendar.getInstance();
		
		// Only sign-in audit operations are selected.
		List<Integer> operationList = AccountsConstants.AuditOperationConstants.getAuditOperationIDs(AccountsConstants.AuditOperationConstants.AUDIT_SIGN_IN);
		
		int[] operationArray = new int[operationList.size()];
		for(int i = 0; i < operationArray.length; i++) {
			operationArray[i] = operationList.get(i);
		}
		
		SelectQuery selectquery = new SelectQueryImpl(Table.getTable(AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.sqlname()));
		
		com.adventnet.ds.query.Criteria c = new com.adventnet.ds.query.Criteria(Column.getColumn(AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.sqlname(), AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.ZUID.column()),zuid,Criteria.Comparator.EQUALS.getOperatorType()).
				and(new com.adventnet.ds.query.Criteria(Column.getColumn(AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.sqlname(), AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.OPERATION_ID.column()),operationArray,Criteria.Comparator.IN.getOperatorType()));
		selectquery.setCriteria(c);
		// Start and limit page through the rows, newest first.
		selectquery.setRange(new Range(start, limit));
		selectquery.addSortColumn(new SortColumn(Column.getColumn(AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.sqlname(), AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.CREATED_TIME.column()), false));
		selectquery.addSelectColumn(Column.getColumn(AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.sqlname(), "*"));
		
		// Grouping by token digest gives one row per session token.
		selectquery.setGroupByClause(new GroupByClause(Arrays.asList(Column.getColumn(AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.sqlname(), AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.TOKEN_DIGEST.column()))));
		AccountsSetup.getInstance().setindexHint(selectquery);
		
		String sql = "";
		ResultTableHandler queryResult = null; 
		try
		{
			sql = RelationalAPI.getInstance().getSelectSQL(selectquery);
			String suffix = "";
			// Audit rows live in monthly tables: the current month's table name ends with the
			// template table's instance ID, earlier months with "MM_yyyy", such as month 3 giving
			// "03_<year>".
			if(month == (calendar.get(Calendar.MONTH)+1) && year == calendar.get(Calendar.YEAR))
			{
				AccountsSetup.getInstance().auditTemplateTableInstanceID();
				TemplateTableInterface tti = (TemplateTableInterface) RESTProperties.getInstance("accounts").getTemplateTableClassMap().get(AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.table());
				suffix = tti.getInstanceID();
			}
			else
			{
				suffix = ((month < 10) ? ("0"+month) : String.valueOf(month)) + "_" +year;
			}
			String newAuditTableName = AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.sqlname()+"_"+suffix;
			// The generic table name in the SQL, and its ZUID index name, are replaced with the
			// monthly names.
			sql = sql.replace(AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.sqlname(), newAuditTableName);
			sql = sql.replace(newAuditTableName+"_ZUIDndx", AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.sqlname()+"_ZUIDndx_"+suffix);
			DataSourceBean dsb = DBUtil.getDataSourceBean(AccountsService.Space.AUDIT.getValue());
			queryResult = (ResultTableHandler)dsb.executeQuery(ResultTableHandler.class, sql, new Object[0]);
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "Exception while fetching signin info for login history", e);
		}
		
		List<LoginRecord> list = new ArrayList<LoginRecord>();
		
		// A failed query leaves the list empty rather than throwing.
		if(queryResult != null)
		{
			list = ProtoToZliteUtil.toLoginRecords(month, year, queryResult, queryResult.rows);
		}
		
		// For the current month, short pages are filled from earlier months.
		if(month == (calendar.get(Calendar.MONTH)+1) && year == calendar.get(Calendar.YEAR))
		{
			while(list.size() < limit)
			{
				Calendar secondCalendar =  Calendar.getInstance();
				// The date is set to day 1 first so that setting the month cannot roll over.
				secondCalendar.set(Calendar.DATE, 1);
				secondCalendar.set(Calendar.MONTH, month-1);
				secondCalendar.set(Calendar.YEAR, year);

				// The month difference wraps across years: current January with month 11 gives
				// 0-10+12 = 2, which stops the filling. Starting in March, February and January
				// are read and then filling stops.
				int diff = calendar.get(Calendar.MONTH) - secondCalendar.get(Calendar.MONTH);
				if(diff < 0)
					diff = 12 + diff;
				if(diff >= 2)
					return list;
				
				secondCalendar.add(Calendar.MONTH, -1);
				
				month = secondCalendar.get(Calendar.MONTH) + 1;
				year = secondCalendar.get(Calendar.YEAR);
				
				List<LoginRecord> additionalList = getLoginHistory(zuid, month, year, 0, limit - list.size());
				if(additionalList != null)
					list.addAll(additionalList);
			}
		}
		
		return list;
	}

	public static List<String> generateCertificate()
	{
		return generateCertificate("sha-256");
	}

	public static List<String> generateCertificate(String algorithm)
	{
		// Three years, 94608000000 ms, starting one day before now.
		long validity = 3L * 365 * 24 * 60 * 60 * 1000 ;
		long oneDay = 24 * 60 * 60 * 1000 ;
		List<String> result = new ArrayList<String>();
		Date validityBeginDate = new Date(System.currentTimeMillis() - oneDay);
	    Date validityEndDate = new Date(System.currentTimeMillis() + validity);
		try
		{
	           // generate the private and public key
	           KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
	           keyPairGenerator.initialize(2048);
	           KeyPair keyPair = keyPairGenerator.generateKeyPair();
	           X509V1CertificateGenerator  certGen = new X509V1CertificateGenerator();
	   
	   
	           X500Principal dnName = new X500Principal("CN= A");
	   
	   
	           certGen.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
	           certGen.setSubjectDN(dnName);
	           certGen.setIssuerDN(dnName); 
	           certGen.setNotBefore(validityBeginDate);
	           certGen.setNotAfter(validityEndDate);
	           certGen.setPublicKey(keyPair.getPublic());
	           // "sha-1" selects SHA1WithRSA; anything else SHA256WithRSA.
	           certGen.setSignatureAlgorithm(algorithm.equals("sha-1") ? "SHA1WithRSA" : "SHA256WithRSA");
	   
	   
	           X509Certificate cert = certGen.generate(keyPair.getPrivate());
	   
	           byte[] csrCert = cert.getEncoded();
	   
	   
	           String pemCert = new String(Base64.getEncoder().encode(csrCert));
	           StringBuilder certbuilder = new StringBuilder();
	           certbuilder.append("-----BEGIN CERTIFICATE-----" + "\n" + pemCert + "\n" + "-----END CERTIFICATE-----");
	           pemCert = certbuilder.toString();
	           result.add(pemCert);
	           // Returns the PEM certificate first and the base64 private key second; null on
	           // failure.
	           result.add(DatatypeConverter.printBase64Binary(keyPair.getPrivate().getEncoded()));
	           return result;
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception while creating certificate ",e);
		}
		return null;
		
	}

	public static boolean checkCertificateExpiry(String certificate) {
		try {
			// Valid only while now is before the certificate's end date; a parse failure gives
			// false.
			X509Certificate cert = SamlSignatureUtil.getCertificate(certificate);
			Date date = new Date();
			if (date.before(cert.getNotAfter()))
				return true;
			else
				return false;
		}
		catch (CertificateException e) {
			logger.log(Level.SEVERE, "Exception when checking for certificate Expiry" );
			return false;
		}
	}

	public static void deleteTicket(String ticket) throws IAMException {
		new AuthAPIRestProtoImpl().deleteTicket(ticket);
	}
	
	public static String getPasswordPolicyErrorMessage(IAMException.IAMErrorCode errorCode){
		// Uses the password policy that validation stored on the current request.
		AccountsProto.Account.AuthDomain.PasswordPolicy passwordPolicy = (AccountsProto.Account.AuthDomain.PasswordPolicy) IAMUtil.getCurrentRequest().getAttribute("PASSWORD_POLICY_ERROR_MESSSAGE");
		String errorMessage = PasswordValidator.getErrorMessage(IAMUtil.getCurrentRequest(), errorCode, passwordPolicy);
		if (isValid(errorMessage)) {
			return errorMessage;
		}
		return getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.ERROR.GENERAL");
	}
	
	public static boolean isSamlSigninUsingDomain(String samlSigninDomain) {
		if(isValid(samlSigninDomain)) {
			Pattern pattern = (Pattern) AccountsConfiguration.IS_SAML_SIGNIN_USING_DOMAIN.getValue();
			return pattern.matcher(samlSigninDomain).matches();
		}
		
		return false;
	}

public static void passwordVerifyFailureAudit(long zuid,String zaid, String emailID, String password,String remoteipaddress,String useragent) {
	HttpServletRequest req = IAMUtil.getCurrentRequest();
	
	// Missing IP and user agent are taken from the current request.
	remoteipaddress = isValid(remoteipaddress) ? remoteipaddress :IAMUtil.getRemoteUserIPAddress(req);
	useragent = isValid(useragent) ? useragent : getUserAgentForSignin(req);
	String referer = (req != null ) ? req.getHeader("Referer") : null;
	try {
		// The password is never stored; its SHA-512 hex forms part of the de-duplication key with
		// the email, service, IP and user agent.
		String pwdHash = CodecUtil.sha512Hex(new String[] {password});
		String auditKey = MemCacheConstants.getTicketEntry(new Object[] {emailID, pwdHash, Invoker.getRequestServiceName(), remoteipaddress, useragent});
		// The same failure is audited at most once every 15 minutes
		boolean canAudit = !(AUDITHASH.containsKey(auditKey) && (System.currentTimeMillis() - AUDITHASH.get(auditKey) <= AUDIT_CACHE_VALIDITY));
		// A key written within the last 900000 ms is not audited again.
		if (canAudit) {
			long currentTime = System.currentTimeMillis ();
			String signinTrackCookie = null;
			String ticket = IAMUtil.getCurrentTicket();
			if (isValid(ticket)){
				signinTrackCookie  = IAMUtil.encrypt(ticket, "0");
			}
			// The sign-in tracking value is the current ticket encrypted, when there is one.
			UserAuditTaskRunnableUpdater.enQ(9, emailID, zuid, remoteipaddress, Invoker.getRequestServiceName(), referer, useragent, System.currentTimeMillis(), SignInFailedErrorCode.INVALID_PASSWORD.getValue(), 3, signinTrackCookie, zaid);	
			AUDITHASH.put (auditKey, currentTime);
		}
	} catch (Exception e1) {
		logger.log (Level.INFO, "Error while auditing password failure verification"+e1);
	}
	
}

/**
 * Whether confirmation links carry DoUnDo digests rather than digests stored with the account.
 */
public static boolean isEnabledDoUnDoConfirmation() {
	return Boolean.parseBoolean(AccountsConfiguration.getConfiguration("enable.doundo.confirmation", "false"));
}

/**
 * The data that DoUnDo.DO put in the digest, or null when the digest cannot be read.
 */
public static String checkAndUNDO(String digest) {
	try {
		// Any failure reading the digest gives null.
		return DoUnDo.UNDO(digest);
	} catch (Exception e) {
		logger.log(Level.INFO, "Invalid DoUnDo digest", e);
		return null;
	}
}

public static boolean isBruteForceControllerEnabled() {
	return Boolean.parseBoolean(AccountsConfiguration.getConfiguration("enable.bruteforce.controller", "false"));
}

public static boolean isAdvancedBruteForceControllerEnabled() {
	// Also needs the cache layer to be enabled.
	return BeanProxy.isCacheEnabled() &&  "true".equals(AccountsConfiguration.getConfiguration("enable.advanced.bruteforce.controller", "false"));
}

public static AccountsProto.Account.AuthDomain.MFAPolicy getUserAuthDomainMFAPolicy(User user) throws IAMException {
    // Auth domains are checked in the user's order; the first policy with enable not 0 wins.
    ArrayList<AccountsProto.Account.AuthDomain> authDomains = IAMUtil.getUserAuthDomainsInOrder(user);
    if (authDomains == null || authDomains.size() <= 0)  {
        return null;
    }
    for (AccountsProto.Account.AuthDomain authDomain : authDomains) {
        if (authDomain == null) {
            continue;
        }
        AccountsProto.Account.AuthDomain.MFAPolicy policy = authDomainAPI.getMFAPolicy(user.getZaid(), authDomain.getDomainName());
        if (policy != null && policy.getEnable() != 0) {
            return policy;
        }
    }
    return null;
}

@Deprecated
public static String getUserAuthDomainMFAPolicyModes(User user) throws IAMException {
	String modes = null;
    ArrayList<AccountsProto.Account.AuthDomain> authDomains = IAMUtil.getUserAuthDomainsInOrder(user);
    if (authDomains == null || authDomains.size() <= 0)  {
        return null;
    }
    for (AccountsProto.Account.AuthDomain authDomain : authDomains) {
        if (authDomain == null) {
            continue;
        }
        AccountsProto.Account.AuthDomain.MFAPolicy policy = authDomainAPI.getMFAPolicy(user.getZaid(), authDomain.getDomainName());
        if (policy != null && policy.getEnable() != 0) {
        	// An empty allowed-mode list means all MFA modes, joined with commas.
        	modes = policy.getAllowedModes();
            if (!IAMUtil.isValid(modes)) {
                List<Integer> modesList = AccountsConstants.MFAPreference.getAllMFAModes();
				modes = modesList != null && !modesList.isEmpty()
						? modesList.stream().map(String::valueOf).collect(Collectors.joining(","))
						: null;
            }
            break;
        }
    }
    return isValid(modes) ? modes : null;
}

public static boolean isPwdVerificationNeeded(Long time) {
	Ticket ticket = null;
	// Only a ticket user has a creation time; otherwise -1 is used.
	if(IAMUtil.getCurrentUser() instanceof Ticket) {
		ticket = (Ticket) IAMUtil.getCurrentUser();
	}
	long createdTime = ((ticket != null) ? ticket.getCreatedTime() : -1);
	// time is in seconds: 300 means a ticket older than 300000 ms needs password verification;
	// with no ticket the check is always true.
	return ((System.currentTimeMillis() - createdTime) > time * 1000);
}

public static String getAzureFSBackToURL(String serviceurl,String fromservice,String tenantId) {
  try {
	String redirectUrl = serviceurl;
    // The configured gadgets URL replaces the service URL, and the original URL and service name
    // are appended as encoded parameters.
    serviceurl = AccountsConfiguration.getConfiguration("azure.gadgets.url", serviceurl);
    serviceurl = IAMUtil.appendParam( serviceurl, "from_iam_redirectUrl", IAMEncoder.encodeURL(redirectUrl));
    serviceurl = IAMUtil.appendParam( serviceurl, "from_iam_servicename", IAMEncoder.encodeURL(fromservice));
    // The tenant ID is added only when valid.
    serviceurl = IAMUtil.isValid(tenantId) ? IAMUtil.appendParam(serviceurl, "tid", tenantId) : serviceurl;
  } catch(Exception e) {
    logger.log(Level.WARNING,"Exception while getting Azure FS service URL", e);
  }
  return serviceurl;
}

public static boolean isFaceIdEnabled(String zaid, long zuid) {
	boolean isFaceId = false;
	try {
		URI deviceURI;
		deviceURI = Accounts.getUserDeviceURI(zaid, zuid);
		deviceURI.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERDEVICE.IS_PRIMARY, true));
		AccountsProto.Account.User.UserDevice userPrimaryDevice = (AccountsProto.Account.User.UserDevice) deviceURI.GET();
		if(userPrimaryDevice != null) {
			String parimaryDeviceDetails = userPrimaryDevice.getDeviceInfo();
			// Text after the last "[" is dropped, and the rest must contain a fixed device model
			// string.
			String primaryDeviceInfo = (parimaryDeviceDetails != null && parimaryDeviceDetails.contains("[")) ? parimaryDeviceDetails.substring(0, parimaryDeviceDetails.lastIndexOf('[')) : parimaryDeviceDetails;
			isFaceId = (primaryDeviceInfo != null && primaryDeviceInfo.contains("iPhone X")) ? true : false;
		}
	} catch (ResourceException e) {
		logger.log(Level.WARNING,"Exception while getting faceID Status", e);
	}
	return isFaceId;
}

public static String getCurrentOrgLogoURL( HttpServletRequest request) {
	return getOrgLogoURL(request, IAMUtil.getCurrentOrgPolicy());
}
  
  public static String getOrgLogoURL(HttpServletRequest request, long ZOID) throws IAMException {
    OrgPolicy policy = ZOID != -1 ? ORGAPI.getOrgPolicy (ZOID) : null;
    return getOrgLogoURL(request, policy);
  }

public static String getOrgLogoURL(HttpServletRequest request, OrgPolicy policy) {
    // Rebranded orgs use their own logo with a fresh nocache value, so each call gives a distinct
    // URL.
    if(policy != null && policy.isRebrandSupportNeeded()) {
      return IAMProxy.getContactsServerURL(true)+ "/static/file?t=org&ID="+policy.getZOID()+"&nocache="+System.currentTimeMillis();
    }
    // Otherwise the default logo from the static image host, or from the local images path.
    boolean isStatic = "true".equals(AccountsConfiguration.getConfiguration("iam.static", "false"));
    String imgurl = isStatic ? getIMGURL (request): (request.getContextPath()+"/images");
    imgurl = imgurl+"/zlogo.png";
    return imgurl;
  }
  public static int[][] getCaptchaImageSizes() {
	  String captchaImageSizes = AccountsConfiguration.getConfiguration("captcha.image.sizes","120,320,200,45,125,75");
	  String[] captchaSizesArray = captchaImageSizes.split(",");
	  // Parsed once, and only when the setting has exactly six values: the default gives rows
	  // [120,320,200] and [45,125,75]; any other count leaves null.
	  if(captchaSizes == null && captchaSizesArray.length == 6) {
		  captchaSizes = new int[2][3];
		  for(int i = 0; i < 6; i++) {
			  if(i < 3) {
				  captchaSizes[0][i%3] = IAMUtil.getInt(captchaSizesArray[i]);
			  }
			  else {
				  captchaSizes[1][i%3] = IAMUtil.getInt(captchaSizesArray[i]);
			  }
		  }
	  }
	  return captchaSizes;
  }

public static String getRequestPartnerAccountDomain() {
	// Read from the thread-local set by setRequestPartnerAccountDomain.
	return (String) ThreadLocalObjects.getThreadLocal("PARTNER_ACCOUNT_DOMAIN");
}

public static void setRequestPartnerAccountDomain(HttpServletRequest request) {
	try {
		PartnerAccount partnerAccount = PartnerAccountUtil.getPartnerAccount(request);
		if (partnerAccount != null) {
			// Stored lowercased; nothing is set when the request has no partner account.
			ThreadLocalObjects.addToThreadLocal("PARTNER_ACCOUNT_DOMAIN",
					partnerAccount.getPartnerDomain().toLowerCase());
		}
	} catch (Exception e) {
		logger.log(Level.WARNING,"Exception while fetching partner domain ", e);
	}
}

@SuppressWarnings("deprecation") 
public static String[] jsonArrayToStrArray (JSONArray js) {
	// Non-string entries become their string form and missing ones "".
	String [] res = new String[js.length()];
	for (int i=0;i<res.length;i++) {
		res[i] = js.optString (i);
	}
	return res;
}

@Deprecated
public static boolean isSAMLExcludedUser(User user) {
    try {
    	// Uses the user's highest-priority SAML domain name, or "saml".
    	String authDomains = getSAMLAuthDomainNameForUser(user);
    	return isSAMLExcludedUser(user, true, authDomains);
    } catch (IAMException e) {
      logger.log(Level.WARNING,"Exception when retrieving user domain", e);
    }
    return false;
}
@Deprecated
public static boolean isSAMLExcludedUser(User user, boolean skipOrgAdmin, String authdomain) {
	try {
		if (user != null) {
			// Role 2 is the org administrator
			if (skipOrgAdmin && user.getUserRole() == 2) {
				// Org administrators are always treated as excluded when skipOrgAdmin is set.
				return true;
			}
			// The user's own entry is checked first, then each group's entry; any excluded entry
			// means excluded.
			AccountsProto.Account.AuthDomain.UserDomain userDomain = (AccountsProto.Account.AuthDomain.UserDomain) RestProtoUtil.GET(Accounts.getUserDomainURI(Long.valueOf(user.getZOID()), authdomain, Long.valueOf(user.getZUID())));
			if (userDomain != null && userDomain.getIsExcluded()) {
				return true;
			}
			List<Group> groups = USERAPI.getUserGroups(user.getZUID());
			if (groups != null && groups.size() > 0) {
				for(Group g : groups) {
					userDomain = (AccountsProto.Account.AuthDomain.UserDomain) RestProtoUtil.GET(Accounts.getUserDomainURI(Long.valueOf(user.getZOID()), authdomain, Long.valueOf(g.getZGID())));
					boolean isExcludedUser = (userDomain != null) ? userDomain.getIsExcluded() : false;
					if (isExcludedUser) {
						return isExcludedUser;
					}
				}
			}
		}
	} catch (IAMException e) {
		logger.log(Level.WARNING,"Exception when retrieving user domain", e);
	}
	return false;
}

public static String getSAMLAuthDomainNameForUser(User user) throws IAMException {
    if (user == null) {
        return null;
    }
    // Falls back to "saml" when the user has no high-priority SAML domain.
    AccountsProto.Account.AuthDomain.Saml saml =CSPersistenceAPIImpl.getHighPrioritySAMLAuthDomain(user);
    if (saml != null) {
    	return saml.getParent().getDomainName();
    }
    return "saml";
}

@Deprecated
public static AccountsProto.Account.AuthDomain.Saml getSAMLAuthDomainForUser(User user) throws IAMException {
    if (user == null) {
        return null;
    }
    OrgPolicy orgPolicy = ORGAPI.getOrgPolicy(user.getZOID());
    Org partnerOrg;
    AccountsProto.Account.AuthDomain.Saml s = null;
    // Orgs that inherit the partner's SAML use the parent org's config when that org has SAML on.
    if(orgPolicy != null && orgPolicy.isPartnerSamlConfigInherited()) {
    	long parentZAID = getParentZAID(user.getZOID());
    	if (parentZAID != -1 && (partnerOrg = ORGAPI.getOrg(parentZAID)) != null && partnerOrg.getIsSamlEnabled()) {
            s = ORGAPI.getSaml(getParentZAID(user.getZOID()) + "", "saml");
    	} else {
        AccountsProto.Account.AuthDomain.Saml saml =CSPersistenceAPIImpl.getHighPrioritySAMLAuthDomain(user);
        if (saml != null) {
        	return saml;
        }
        s = ORGAPI.getSaml(user.getZaid(), "saml");
    	}
    } else {
    	AccountsProto.Account.AuthDomain.Saml saml =CSPersistenceAPIImpl.getHighPrioritySAMLAuthDomain(user);
        if (saml != null) {
        	return saml;
        }
        s = ORGAPI.getSaml(user.getZaid(), "saml");
    }
    // Returned only when enabled and the user is not excluded.
    return s != null && s.getIsSamlEnabled() && !isSAMLExcludedUser(user, true, "saml") ? s : null;
  }
  
  public static AccountsProto.Account.AuthDomain.Saml getSamlAuthDomainForUser(User user) throws IAMException {
	// Only org users can have SAML.
	if (user == null || !user.isOrgUser()) {
		return null;
	} 
	if (!user.isClientPortalUser()) {
		OrgPolicy orgPolicy = ORGAPI.getOrgPolicy(user.getZOID());
		Org partnerOrg;
		// Inherited partner SAML is used only when the parent org has it on and the user is not
		// excluded.
		if(orgPolicy != null && orgPolicy.isPartnerSamlConfigInherited()) {
			long parentZAID = getParentZAID(user.getZOID());
			if (parentZAID != -1 && (partnerOrg = ORGAPI.getOrg(parentZAID)) != null && partnerOrg.getIsSamlEnabled()) {
				return !isSAMLExcludedUser(user, "saml") ? ORGAPI.getSaml(String.valueOf(parentZAID), "saml") :null;
			}
		} 
		AccountsProto.Account.AuthDomain.Saml samlAuthDomain = CSPersistenceAPIImpl.getHighPrioritySAMLAuthDomain(user);
		if (samlAuthDomain != null) {
			return samlAuthDomain;
		}
	}
	// Client-portal users skip the exclusion check.
	AccountsProto.Account.AuthDomain.Saml saml = ORGAPI.getSaml(user.getZaid(), "saml");
	return saml != null && saml.getIsSamlEnabled() && (user.isClientPortalUser() || !isSAMLExcludedUser(user, "saml")) ? saml : null;
  }
  
	public static boolean isSAMLExcludedUser(User user, String authdomain) throws IAMException {
	    if(user != null) {
	    	// Same user-then-groups exclusion check as the three-argument form, without the
	    	// administrator shortcut.
	    	AccountsProto.Account.AuthDomain.UserDomain userDomain = (AccountsProto.Account.AuthDomain.UserDomain) RestProtoUtil.GET(Accounts.getUserDomainURI(Long.valueOf(user.getZOID()), authdomain, user.getZuid()));
	      if (userDomain != null && userDomain.getIsExcluded()) {
	    	  return true;
	      }
	      List<Group> groups = USERAPI.getUserGroups(user.getZUID());
	      if (groups != null && groups.size() > 0) {
	    	  for(Group g : groups) {
	    		  userDomain = (AccountsProto.Account.AuthDomain.UserDomain) RestProtoUtil.GET(Accounts.getUserDomainURI(Long.valueOf(user.getZOID()), authdomain, Long.valueOf(g.getZGID())));
	    		  boolean isExcludedUser = (userDomain != null) ? userDomain.getIsExcluded() : false;
	    		  if (isExcludedUser) {
	    			  return isExcludedUser;
	    		  }
	    	  }
	      }
	    }
	    return false;
	}
	
	public static String getPhoneNumberWithDailingCode(String phoneNumber, String countryCode) {
	    String phoneNo = phoneNumber;
	    // -1 means no dialing code, and the number is returned unchanged; code 44 with
	    // "7700900123" gives "447700900123".
	    int dialingCode = SMSUtil.getISDCode(countryCode);
	    if(dialingCode != -1) {
	      phoneNo = dialingCode + phoneNo;
	    }
	    return phoneNo;
	}
	

  
	public static void setUserSuccessSigninCount(String ZUID) {
	    try {
	    	User user = USERAPI.getUserFromZUID(ZUID);
	    	String ulang = (user.getLanguage() != null) ? user.getLanguage() : getDefaultLanguage();
			// The counter key includes today's date in the user's zone, so counts restart daily.
			cacheInternalAPI.incrementCache(MemCacheConstants.AUDIT, MemCacheConstants.getUserSuccessSigninAuditKey(ZUID, getDateFormat(user, ulang, "dd_MM_YYYY").format(new Date())));
		} catch (IAMException e) {
			logger.log(Level.WARNING,"Exception while fetching the user in set successful signin count", e);
		}
	}

	public static int getUserSuccessSigninCount(User user) {
		String ulang = (isValid(user.getLanguage())) ? user.getLanguage() : getDefaultLanguage();
		// Reads the same daily key; a missing counter gives 0.
		String count = cacheInternalAPI.getCache(MemCacheConstants.AUDIT, MemCacheConstants.getUserSuccessSigninAuditKey(user.getZuid(), getDateFormat(user, ulang, "dd_MM_YYYY").format(new Date())));
		if(isValid(count))
			return IAMUtil.getInt(count);
		else
			return 0;
	}

	public static boolean isEnabledAccountLocking(String ZOID, String ZUID) {
		// Uses the release phase in "successful.account.block.release" with its alpha pattern
		// setting.
		if (isUserAllowedForFeature("successful.account.block.release", "successful.account.lock.enable.org", ZOID, ZUID)) {
			return true;
		}
		return false;
	}

	public static int successfulSigninThresholdPerDay() {
		return IAMUtil.getInt(AccountsConfiguration.getConfiguration("successful.signin.threshold", "10"));
	}

	public static String getHighPriorityAuthPolicy(String zuid, String policyName) {
		try {
			if (isValid(policyName)) {
				// The first auth domain in order that defines the policy wins.
				User user = USERAPI.getUser(IAMUtil.getLong(zuid));
				if (user != null && user.isOrgUser()) {
					List<AccountsProto.Account.AuthDomain> authDomainsInOrder = IAMUtil.getUserAuthDomainsInOrder(user);
					if (authDomainsInOrder != null) {
						for (AccountsProto.Account.AuthDomain authDomain : authDomainsInOrder) {
							Map<String, String> policies = authDomainAPI.getAuthDomainPolicyValue(user.getZOID(), authDomain.getDomainName());
							if (policies != null && policies.containsKey(policyName)) {
								return policies.get(policyName);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception while fetching user authdomains with policy", e);
			return null;
		}
		return null;
	}

	public static Map<String,List<String>> geAuthtokenScopeDetails(String[] scopelist) {
		
		Map<String,List<String>> scopeMap = new HashMap<>();
		// A null list gives an empty map.
		if(scopelist==null) {
			return scopeMap;
		}
		for(String scope : scopelist) {
			if(scope!=null) {
				String serviceName=null;
				String scopename=null;
				String[] strs = scope.split("/");
				// "Svc/scope" maps to service Svc; a bare "scope" maps to the fixed common-service
				// name.
				if(strs.length==1) {
					serviceName="ZohoCommonService";
					scopename=strs[0];
				}else {
					serviceName=strs[0];
					scopename=strs[1];
				}
				// Scopes are added once per service.
				List<String> serviceScopeLists = scopeMap.get(serviceName);
				if(serviceScopeLists != null) {
					if(!serviceScopeLists.contains(scopename)) {
						serviceScopeLists.add(scopename);
					}
					scopeMap.put(serviceName, serviceScopeLists);
				}else {
					List<String> scopeLists = new ArrayList<>();
					scopeLists.add(scopename);
					scopeMap.put(serviceName, scopeLists);
				}
			}
		}
		return scopeMap;

	
	}

	public static String removeParamsFromQueryString(String queryString, List<String> params) {
		if (IAMUtil.isValid(queryString) && params != null && params.size() > 0) {
			// Kept params are rejoined with "&"; an entry without exactly one "=" is dropped.
			String[] paramArr = queryString.split("&");
			StringBuilder qString = new StringBuilder();
			boolean firstParam = true;
			for (String param : paramArr) {
				String[] p = param.split("=");
				if (!(p.length == 2 && !params.contains(p[0]))) {
					continue;
				}
				if (!firstParam) {
					qString.append("&");
				}
				qString.append(p[0]).append("=").append(p[1]);
				firstParam = false;
			}
			return firstParam ?  queryString : qString.toString();
		}
		return queryString;
	}
	
	public static  String getDefaultOrgKey(int environment) {
		StringBuilder db = new StringBuilder();
		// Environment 3 gives "defaultorg_3"; getFromOrgKey reverses it.
		db.append("defaultorg");
		db.append("_").append(environment);
		return db.toString();
	}
	
	public static int getFromOrgKey(String key) {
		// Keys without exactly one "_" give -1.
		String[] split = key.split("_");
		if(split.length==2) {
			return IAMUtil.getInt(split[1]);
		}
		return -1;
	}


	public static String getCountryCodeFromRequestUsingIP(HttpServletRequest request){
		String default_country=null ;
		IPInfo ipInfo = null;


		try {
			ipInfo = IPInfo.getIPInfo(request.getRemoteAddr());
		}catch(Exception e){
			logger.log(Level.INFO,"Exception while fetching ipinfo",e);
		}

		// The IP country wins; otherwise the request locale's country upper-cased, or "US".
		if(ipInfo!=null){
			default_country=ipInfo.getCountryCode();
		}

		else{
			default_country=(request.getLocale() != null && request.getLocale().getCountry()!= null)?request.getLocale().getCountry().toUpperCase():"US";
		}
		return default_country;
	}

	/**
	 * addReAuthCookie
	 * Adds the reauth token for the given service URL.
	 * Multi Domain :-
	 * 	  If serviceUrl shares a domain with the request's server
	 * 			Adds the reauth cookie
	 *    else
	 * 			Appends the reauth token to serviceUrl
	 *
	 * @param request
	 * @param response
	 * @param user
	 * @param serviceUrl
	 * @return the redirect URL, or the server URL if it is not valid
	 * @throws IAMException
	 */
	public static String addReAuthCookie(HttpServletRequest request, HttpServletResponse response, User user, String serviceUrl) throws IAMException{
		// If serviceUrl shares a domain with this server then add the cookie, else append the token to serviceUrl

		String cookiedomain = getMatchedDomainForURLs(request.getServerName(),serviceUrl);
		// No shared domain: a domain-specific token is added to the service URL instead of a
		// cookie.
		if(cookiedomain == null)
		{
			String token = CSPersistenceAPIImpl.generateDomainSpecificTempToken(request, user, null, true, AccountsConfiguration.PASSWORD_TOKEN_VALIDITY.toIntValue() * 1000, AccountsConstants.TokenType.reauthtemp.dbValue(),serviceUrl);
			serviceUrl = com.zoho.accounts.internal.util.Util.getReAuthAuthorizeUrl(serviceUrl,token);
		}
		else
		{
			// A shared domain gets the token in a reauth cookie, readable by scripts and Lax
			// same-site.
			String token = CSPersistenceAPIImpl.generateTempToken(request, user, null, false, AccountsConfiguration.PASSWORD_TOKEN_VALIDITY.toIntValue() * 1000, AccountsConstants.TokenType.reauth.dbValue());
			IAMCookie reauthCookie = new IAMCookie(AccountsConfiguration.REAUTH_COOKIE_NAME.getValue().toString(), token);
			reauthCookie.setMaxAge(AccountsConfiguration.PASSWORD_COOKIE_TOKEN_VALIDITY.toIntValue());
			reauthCookie.setSecure(true);
			reauthCookie.setSameSiteCookie(IAMCookie.SameSiteCookie.LAX);
			reauthCookie.setHttpOnly(false);
			String cookieDomain = IAMProxy.getIAMCookieDomain();
			if (IAMUtil.isValid(cookieDomain)) {
				reauthCookie.setDomain(cookieDomain);
			}
			reauthCookie.setCookiePriority(IAMCookie.CookiePriority.MEDIUM);
			IAMUtil.addCookie(response, reauthCookie);
		}

		// The final URL must still be trusted; otherwise the server URL is used.
		serviceUrl = getRedirectURLWithTrustedDomainCheck(user.getZUID(), request, null, serviceUrl);
		return IAMUtil.isValid(serviceUrl)?serviceUrl : getServerUrl(request);
	}

	/**
	 *
	 * @param featureConfiguration Feature toggled configuration key.
	 * @param alphaConfigurationName alpha configuration name to filter the alpha testers.
	 * @param ZOID zoid
	 * @param ZUID zuid
	 */
	public static boolean isUserAllowedForFeature(String featureConfiguration,String alphaConfigurationName,String ZOID,String ZUID){

		// ALPHA allows only ZOIDs matching the alpha pattern. BETA adds a ZUID share:
		// "successful.account.block.release" is 32 characters, 32/5 gives 6, and 32%6 is 2, so
		// ZUIDs with ZUID%6 equal to 2 get the feature. GAMMA allows everyone, and any other value
		// nobody.
		String releaseString = AccountsConfiguration.getConfiguration(featureConfiguration, "false");

		//				ALPHA and BETA both allow the ZOIDs matching the alpha testers pattern.
		if("ALPHA".equalsIgnoreCase(releaseString) || "BETA".equalsIgnoreCase(releaseString)) {
			Pattern pattern = Pattern.compile(AccountsConfiguration.getConfiguration(alphaConfigurationName, "456089"));
			if(pattern.matcher(ZOID).matches()) {
				return true;
			}
		}

		//				For ALPHA, no other user has access to the feature.
		if("BETA".equalsIgnoreCase(releaseString)){
			//				About one in (configuration length / 5) users can access, selected by ZUID modulo.
			int configurationLength  = featureConfiguration.length()/5;
			//				Ex: If configuration length is 30, condition can be true only when ZUID %6 is 0.
			return IAMUtil.getLong(ZUID) % configurationLength == featureConfiguration.length() % configurationLength;
		}

		//				GAMMA: all users have access.
		if("GAMMA".equalsIgnoreCase(releaseString)) {
			return true;
		}
		//				If it is not any of the above phase, keep it to false.
		return false;
	}

	/**
	 * Creates a personal account with the given user and returns "SUCCESS:zuid:zaid".
	 */
	public static String addPersonalUser(String emailId, String userName, String password, String fullName, String displayName, String country, String language, String timezone, String ipAddress, String referrer, String userAgent) throws IAMException{
		// Username, email validity, blocked domains and duplicates are all checked before anything
		// is created.
		if(userName != null && !IAMUtil.isValidUserName(userName)){
			throw new IAMException(IAMException.IAMErrorCode.U103);
		}
		boolean isEmailNotNull = IAMUtil.isValid(emailId);
		if(!isEmailNotNull || !(IAMUtil.isValidEmailId(emailId))){
			throw new IAMException(IAMException.IAMErrorCode.U104);
		}
		if(isEmailNotNull && (IAMUtil.isEmailHavingBlockedEmailDomain(emailId) || DCLUtil.isBlockedEmailDomain(emailId))) {
			throw new IAMException(IAMException.IAMErrorCode.U112, IAMUtil.getBlockedEmailDomainsPattern() + " mail id cannot be added");
		}
		if(userName != null && USERAPI.isUserExist(userName.toLowerCase())) {
			throw new IAMException(IAMException.IAMErrorCode.U105);
		}
		if(isEmailNotNull && USERAPI.isEmailExist(emailId.toLowerCase())) {
			throw new IAMException(IAMException.IAMErrorCode.U106);
		}
		// The full name is computed from username, name and email; the display name defaults to
		// it.
		fullName = new UserAPIRestProtoImpl().computeFullName(userName, fullName, emailId);
		displayName = (displayName == null) ? fullName : displayName;
		referrer = (referrer == null) ? "" : referrer;

		AccountsProto.Account.User.Builder userBuilder = AccountsProto.Account.User.newBuilder().setDisplayName(displayName).setReferrer(referrer).setUserStatus(1);
		RestProtoUtil.setName(userBuilder,fullName);

		if(IAMUtil.isValid(country)){
			userBuilder.setCountryCode(country.toLowerCase());
		}
		if(IAMUtil.isValid(language)){
			userBuilder.setLanguageCode(language.toLowerCase());
		}
		if(IAMUtil.isValid(ipAddress)){
			userBuilder.setRegistrationIpAddress(ipAddress);
		}
		if(IAMUtil.isValid(timezone)){
			userBuilder.setTimezone(timezone);
		}

		if(userName != null) {
			AccountsProto.Account.User.ScreenName sn = AccountsProto.Account.User.ScreenName.newBuilder().setScreenName(userName).setIsLoginName(true).setIsZohoEmailId(true).build();
			userBuilder.addScreenName(sn);
		}
		if(password != null) {
			AccountsProto.Account.User.Password userPass = AccountsProto.Account.User.Password.newBuilder().setPassword(password).build();
			userBuilder.setPassword(userPass);
		}
		if(isEmailNotNull) {
			AccountsProto.Account.User.UserEmail userEmail  = AccountsProto.Account.User.UserEmail.newBuilder().setEmailId(emailId).setIsPrimary(true).setIsVerified(false).build();
			userBuilder.addUserEmail(userEmail);
		}
		AccountsConstants.AccountType accountType = AccountsConstants.AccountType.PERSONAL;

		// The account name is the part of the email before "@".
		String accountDisplayName = emailId.substring(0,emailId.indexOf('@'));

		AccountsProto.Account.Builder accountB = AccountsProto.Account.newBuilder().setAccountName(accountDisplayName).setDisplayName(accountDisplayName).setIsEnabled(false).addUser(userBuilder.build());
		accountB.setAccountType(accountType.name());
		Accounts.AccountURI newAccUri = Accounts.getAccountURI();
		// Without a password the account creation is flagged to send a mail.
		if(!isValid(password)) {
			newAccUri.addAttribute("send.mail","true");
		}

		// The new ZAID comes back as the created resource name.
		String zaid =RestProtoUtil.POST(newAccUri,accountB.build()).getResourceInstance();
		String zuid = null;
		if(zaid != null) {
			// The ZUID is looked up by email, then through the account if needed.
			User user = USERAPI.getUser(emailId);
			if(user != null) {
				zuid = String.valueOf(user.getZUID());
			}else {
				AgentResourceProto.ZAID.ZUID zUID = RestProtoUtil.GET(AgentResource.getZUIDURI(zaid));
				if(zUID != null) {
					zuid = zUID.getZuid();
				}
			}
			logger.log(Level.INFO,"Sign up : User object {0}, ZUID : {1}", new Object[] {user,zuid});

		}
		logger.log(Level.INFO,"Sign up : ZAID {0}, ZUID : {1}", new Object[] {zaid,zuid});
		// A missing ZAID or ZUID means sign-up failed with Z101.
		if(zaid == null || zuid == null){
			throw new IAMException(IAMException.IAMErrorCode.Z101);
		}
		logger.log(Level.FINE, "SUCCESS ZUID :: {0}, ZAID :: {1}", new Object[] { zuid,zaid });
		return "SUCCESS"+":"+zuid+":"+zaid;
	}

	public static long getParentZAID(long ZOID) throws IAMException {
		if(ZOID != -1) {
			// -1 when the org is unknown or has no parent.
			AccountsProto.Account account = RestProtoUtil.GET(Accounts.getAccountURI(ZOID));
			if(account != null) {
				return IAMUtil.isValid(account.getParentZaid())? IAMUtil.getLong(account.getParentZaid()) : -1 ;
			}
		}
		return -1;
	}

	/**
	 * Throws IAMException if the user does not exist (U101) or has status 2 or 5 (U145).
	 * Returns normally for all other status.
	 * @param zuid
	 * @throws IAMException
	 */
	public static void checkUserSpamStatus(long zuid) throws IAMException {
		String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
		AccountsProto.Account.User user = RestProtoUtil.GET(Accounts.getUserURI(zaid,zuid));
		if(user ==null ){
			throw new IAMException(IAMException.IAMErrorCode.U101);
		}
		// Status 2 or 5 stops with U145.
		if(user.getUserStatus() == 2 || user.getUserStatus() == 5) {
			logger.log(Level.WARNING, "user with {0} is  having status {1}",new Object[]{zuid,user.getUserStatus()});
			throw new IAMException(IAMException.IAMErrorCode.U145);
		}
		// Status 0 is only logged.
		if(user.getUserStatus()==0){
			logger.log(Level.WARNING, "user with :: {0} is inactive",new Object[]{zuid});
		}
	}

	/**
	 * Return a filtered list of Zuids by checking the user status
	 * throw U127 if no user is left after filtering
	 * removes users that do not exist or have user status 2(closed)
	 * @param zuids
	 * @throws IAMException
	 */
	public static ArrayList<Long> getSpamFilteredZuids(Long[] zuids) throws IAMException {
		ArrayList<Long> filteredZuids = new ArrayList<Long>();
		// Users that do not exist or have status 2 are dropped.
		for(long zuid : zuids){
			String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
			AccountsProto.Account.User user = RestProtoUtil.GET(Accounts.getUserURI(zaid,zuid));
			if(user ==null || user.getUserStatus() == 2){
				continue;
			}
			filteredZuids.add(zuid);
		}
		// U127 when no user is left.
		if(filteredZuids == null || filteredZuids.size() < 1) {
			logger.log(Level.WARNING, "all user are closed status");
			throw new IAMException(IAMException.IAMErrorCode.U127);
		}
		return filteredZuids;
	}
	public static AccountsInternalConst.Services getServiceName(String serviceName){

		// Unknown services map to the default entry.
		Service app = IAMProxy.getInstance().getServiceAPI().getService(serviceName);
		return app != null ? AccountsInternalConst.Services.getService(app.getService()) : AccountsInternalConst.Services.Zoho;
	}
	public static AccountsProto.Account.AppAccount getOldAppAccount(long zaaid) {
		try {
			String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
			// The app account is fetched with its services attached.
			return Accounts.getAppAccountURI(zaid, zaaid).addSubResource(Accounts.RESOURCE.APPACCOUNTSERVICE.table()).GET();
		} catch (IAMException e) {
			logger.log(Level.WARNING, null, e);
		} catch (ResourceException e) {
			logger.log(Level.WARNING, null, e);
		}
		return null;
	}

	public static AppAccount getAppAccount(long zaaid) {
		AccountsProto.Account.AppAccount app = getOldAppAccount(zaaid);
		return ProtoToZliteUtil.toAppAccount(app);
	}

	public static boolean isDevelopmentSetup() {
		return "true".equals(AccountsConfiguration.getConfiguration("is.common.development.mode", "false"));
	}

	public static void setAccessControlHeaders(HttpServletRequest request, IAMResponse response) {
		// Requests without a trusted CORS origin get no headers.
		String origin = CrossDomainUtil.getOriginForCORS(request);

		if(!isValid(origin)) {
			return;
		}

		request.setAttribute("zoho_cors_trusted_origin", origin);
		response.addHeader("Access-Control-Allow-Origin", origin);
		response.addHeader("Access-Control-Allow-Headers", "Content-Type");
		response.addHeader("Access-Control-Allow-Methods", "POST, OPTIONS");
		response.addHeader("Access-Control-Allow-Credentials", "true");
		// Preflight results may be cached for 172800 seconds, two days.
		response.addHeader("Access-Control-Max-Age", "172800");

	}

	/**
	 * Check whether the domain of serviceUrl is a verified domain (or subdomain of one) of the parent org of the given org,
	 * for services matching the configured parent org services pattern.
	 */
	public static boolean isVerifiedParentOrgDomain(long ZOID, String serviceName, String serviceUrl) {
		try {
			String domain = IAMUtil.getDomain(serviceUrl);
			// Only services matching the configured pattern are checked.
			String parentOrgServices = isValid(domain)? AccountsConfiguration.getConfiguration("iam.parentorg.supported.services", null) : null;
			if(isValid(parentOrgServices)) {
				Pattern parentOrgServicePattern = Pattern.compile(parentOrgServices);
				if(parentOrgServicePattern.matcher(serviceName).matches()) {
					Org org = ORGAPI.getOrg(ZOID);
					if(org != null && org.getParentZAID() != -1) {
						List<OrgDomain> parentOrgDomains = ORGAPI.getAllOrgDomain(org.getParentZAID());
						if(parentOrgDomains != null) {
							for(OrgDomain orgDomain : parentOrgDomains) {
								// The host must equal or be under a verified parent org domain.
								if((domain.equals(orgDomain.getDomainName()) || domain.endsWith("." + orgDomain.getDomainName())) && orgDomain.isVerified()) {
									return true;
								}
							}
						}
					}
				}
			}
		} catch(Exception e) {
			logger.log(Level.WARNING, null, e);
		}
		return false;
	}

	public static void initializeCountryStates(){
		try{
			// Loaded once from countries_vs_states.properties; keys lowercased, states split on
			// commas.
			if(countryVsStates == null) {
				String stateStr = Main.loadAsString(Main.getIAMPath()+"/locale/countries_vs_states.properties");
				String[] states = stateStr.split("\n");
				HashMap<String, List<String>> temp = new HashMap<String, List<String>>();
				for(String state : states){
					String[] stateArr = state.split("=");
					if(stateArr.length == 2){
						temp.put(stateArr[0].toLowerCase(), Arrays.asList(stateArr[1].split(",")));
					}
				}
				countryVsStates = temp;
			}
		}catch (Exception e) {
			logger.log(Level.WARNING, null, e);
		}
	}

	public static HashMap<String, List<String>> getCountryVsStateList(){
		try {
			// Loads lazily and returns null only on failure.
			if(countryVsStates == null) {
				initializeCountryStates();
			}
			return countryVsStates;
		} catch(Exception e) {
			logger.log(Level.WARNING, null, e);
		}
		return null;
	}

	public static boolean isSessionTrustedDomain(String zaid, String zuid, String rawADT,String domain) throws IAMException {
		if(IAMUtil.isValid(domain)) {
			// True when a base domain token for this user was created for the domain.
			Criteria searchCriteriaDomain = new Criteria(Accounts.RESOURCE.USERBASEDOMAINTOKEN.CREATED_DOMAIN, Criteria.Comparator.EQUALS, domain);
			return RestProtoUtil.GET(Accounts.getUserBaseDomainTokenURI(zaid, zuid, rawADT).getQueryString().setCriteria(searchCriteriaDomain).build()) != null;
		}
		return false;
	}


	public static String getIAMNativeCookieName(){
		return AccountsConfiguration.getConfiguration("iam.authtoken.cookiename","IAMAUTHTOKEN");
	}

	/**
	 * Checks whether the ticket should be audited for the current combination of serviceName and ipAddress.
	 * Returns false if the ticket was already audited for this combination within the configured interval (in minutes).
	 * @param ticket
	 * @param serviceName
	 * @param ipAddress
	 */
	public static boolean canAudit(String ticket, String serviceName, String ipAddress) {
		try {
			ticket = AccountsUtil.getTokenPairDBValue(ticket);
		} catch (IAMException e) {
			logger.log(Level.WARNING, "@@@@AGENTAUDITUPDATER: Exception while fetching DB ticket",e);
		}
		MemCacheKey ticketKey = MemCacheConstants.getTicketAuditKey(ticket);
		//multikey concatenated from the serviceName and ip address fields.
		String entry = MemCacheConstants.getTicketEntry(new Object[] { serviceName, ipAddress });
		// The last audit time for this service and IP on this ticket.
		String lastAuditedTime = cacheInternalAPI.getStringFromMap(MemCacheConstants.TICKET, ticketKey, entry);
		// The interval is in minutes: the default 30 gives 1800000 ms.
		long intervalInMs = Integer.parseInt(AccountsConfiguration.getConfiguration("ticket.agent.audit.interval", "30")) * 60 * 1000;
		// Audit when never audited or the interval has passed.
		if(!IAMUtil.isValid(lastAuditedTime) || (System.currentTimeMillis() - IAMUtil.getLong(lastAuditedTime)) > intervalInMs) {
			return true;
		}
		return false;
	}}
