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
import com.zoho.zat.guava.common.net.InternetDomainName;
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

public class Util
{
	public static final char[] JS_SPECIALCHARS  = { '\r', '\n', '"', '\'', '/', '\\' };
	public static final String[] JS_REPL_SPECIALCHARS = { "\\r","\\n","\\\"","\\\'","\\/","\\\\" };

	private static String defaultPartnerName = null;

	private static String defaultPartnerDomain = null;

	

	private static final String DEFAULT_LANG = "en";
	private static String[] supportedAuthScopes = null;
	
	private static Pattern cssURLDomainPattern=null;
	private static Pattern partnerDomainPattern=null;
	public static final Logger logger = Logger.getLogger(com.adventnet.iam.internal.Util.class.getName());

	public static String confirmMailBody = null;
	public static String passwordMailBody = null;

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
	private static Pattern blockedUsersPattern = null;
	private static int connectionTimeout = 5000;
	private static int readTimeout = 60000;
	private static Pattern sqlStatementIDPattern = null;
	public static final String IAM_SECRET_KEYLABEL = "iamsecret";
	private static List<String> centralDesktopIPCache = null;
	private static List<String> adminIPsCache = null;
	private static List<String> adminIPsRangeCache = null;
	private static final Pattern USERAGENTPATTERN = Pattern.compile("[a-z]+/[\\.0-9_]+.*");
	private static String setup = null;
	public static final String IAM_PROPERTY_PREFIX = "IAM_";
	private static HashMap<String, String> timeZones_Countries = null;
	private static HashMap<String, List<String>> countryVsStates = null;
	public static List<String> mxZohoIPs = null;
	public static long zohoMXIPsLastUpdatedTime = -1L;
	public static boolean isSynchornzingMXIPs = false;
	private static long populatemxipsTimeDifference = -1L;
	public static String numberofsuccessSignInHappenedFromDifferentCountry = "Number of account accessed from different country";
	public static String gettingcountryfromtimezoneforusers = "Getting country from Timezone for users";
	private static HashMap<String, RedisMessageProto.IAMNotification.Builder> templateMap = null;
	public static HashMap<String, String> country_code = null;
	private static int tempTokenValidity = -1;
	private static final Pattern COUNTRY_CODE_PATTERN = Pattern.compile("[a-zA-Z]{2}$");
	private static String staticVersion = null;
	private static List<String> excludedTimeZoneList = null;
	private static Map<String, Map> extraCountriesMap = new HashMap<String, Map>();
	public static final int MFA_AUDIT_MEMCACHE_VALIDITY = 300000;
	static final int MAX_ENTRIES = 5000;
	static final int EVICTION_BATCH_SIZE = 500;
	static final int AUDIT_CACHE_VALIDITY = 900000;
	/**
	 * Entries expire after 15 minutes, the cache holds up to 5000 entries, and eviction removes
	 * 500 at a time.
	 */
	private static final LRUCacheMap<String, Long> AUDITHASH = new LRUCacheMap(MAX_ENTRIES, EVICTION_BATCH_SIZE, AUDIT_CACHE_VALIDITY, TimeUnit.MILLISECONDS);
	private static int[][] captchaSizes;
	static SendMail.MailType mailtype = null;
	private static ArrayList<TimeZoneDetails> groupedTimeZoneMeta = new ArrayList<TimeZoneDetails>();
	private static ArrayList<TimeZoneDetails> timeZoneDetailsMeta = new ArrayList<TimeZoneDetails>();

	 public static com.adventnet.iam.Service getCurrentService() {
		return (com.adventnet.iam.Service) ThreadLocalObjects.getThreadLocal("CURRENT_SERVICE");
	}
	
	public static void setCurrentService(com.adventnet.iam.Service service) {
		 ThreadLocalObjects.addToThreadLocal("CURRENT_SERVICE", service);	}

	 /**
	  * Returns the client portal ZAID set on the current thread, or else the current client portal.
	  */
		public static String getCurrentClientPortalZAID(){
			// The value set on the thread takes priority, and an invalid one, including the text
			// "null", falls back to the current client portal.
			String zaid = (String) ThreadLocalObjects.getThreadLocal("clientPortalZaid");
			if(!isValid(zaid)){
				zaid = IAMUtil.getCurrentClientPortal();
			}
			return zaid;
		}
		public static void setCurrentClientPortalZAID(String zaid){
			ThreadLocalObjects.addToThreadLocal("clientPortalZaid",zaid);
		}
	
	
	public static Properties getResponseAsProperties(String url)
	{
		return getResponseAsProperties(url,30000);
	}
	
	public static Properties getResponseAsProperties(String url,int timeout)
	{
		return getResponseAsProperties(url,timeout,timeout);
	}
	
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
			// Sending "Connection: close" keeps this request off a reused keep-alive socket.
			uc.setRequestProperty("Connection", "close"); //this disables the connection pooling implements by java
			uc.setConnectTimeout(timeout);
			// A value of -1 leaves the read timeout at the URLConnection default.
			if(responseTimeOut!=-1){
				uc.setReadTimeout(responseTimeOut);//readtimeout
			}
			ic = uc.getInputStream();
			props.load(ic);
		}
		catch (Exception e)
		{
			// On any failure the properties read so far are returned, possibly empty, so callers
			// cannot tell an error from an empty response.
			logger.log(Level.WARNING, null, e);
		} 
		finally{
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
		return AccountsConfiguration.SUPPORTED_LANGUAGES.checkCommaSpearatedList(lang, false);
	}
	
	public static String convertToParams(Map map)
	{
		String params ="";
		Set keys = map.keySet();		
		for(Object key:keys)
		{
			Object value = map.get(key);
			if(value!=null)
			{
				// Every pair starts with "&", so the result has a leading "&". Null values are
				// left out, and keys are not encoded.
				params=params+"&"+key+"="+encode(value.toString());
			}
		}	
		return params;
	}
	
	public static Properties copy(Properties props,Map map)
	{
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
			
			// A null input becomes the literal text "null" rather than an empty value. If encoding
			// throws, the raw input is returned unencoded.
			return (input==null)?"null":URLEncoder.encode(input,"UTF-8");

			
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, null, e);
		}
		return input;
	}
	
	public static String getSubDomain(String domain)
	{
		domain = IAMUtil.getDomain(domain);
		int index = domain.lastIndexOf('.');
		// This steps back to the second-to-last dot so only the last two labels are kept. Example:
		// "a.b.example.com" becomes "example.com", and a name with one dot or none is returned
		// whole.
		index = (index != -1)? domain.lastIndexOf('.', index -1) : index;
		return (index != -1)? domain.substring(index+1):domain;
	}
	
	public static String getMatchedDomainForURLs(String url1,String url2){
		
		try {
			
		String domain = null;
		if(isValid(url1) && isValid(url2)){
			url1 = IAMUtil.getDomain(url1);
			url2 = IAMUtil.getDomain(url2);
			// When both hosts are the same IP, that IP is returned directly, because IP addresses
			// have no public suffix or parent domain.
			if(url1.equals(url2) && IAMUtil.isIP(url1)){
				return url1;
			}
			
			try {
				// The public-suffix rule is preferred when both hosts are under a known suffix,
				// and it matches only when their registrable domains are equal. Example:
				// "a.example.co.uk" and "b.example.co.uk" both give "example.co.uk".
				if(InternetDomainName.from(url1).isUnderPublicSuffix() && InternetDomainName.from(url2).isUnderPublicSuffix()) {
						String firstDomain = InternetDomainName.from(url1).topPrivateDomain().toString();
						return firstDomain.equals(InternetDomainName.from(url2).topPrivateDomain().toString()) ? firstDomain : null;
				}
			} catch(Exception e) {						
				logger.log(Level.WARNING,"Exception while getting matched domain for URLs",e); 
			}
			
			
			// This fallback runs when the suffix lookup fails or a host is not under a known
			// suffix. It keeps the last two labels of url1 and accepts url2 only if it equals that
			// value or ends in "." plus that value.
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
		// The literal text "null" counts as invalid alongside null and the empty string, so a
		// value that was stringified from null is rejected too.
		return  value != null &&  !value.equals("null") && !(value.equals(""));
	}
	
	
	public static String getIAMServiceName() 
	{
		return System.getProperty("com.adventnet.servicename", "AaaServer");
	}
	
	
	
	public static String getPasswordTemplate() 
	{
		// Loading is lazy and unsynchronized, so concurrent first callers may each load the file,
		// and the last one to finish wins. If loading fails, this stays null and is retried on the
		// next call.
		if(passwordMailBody == null) // no sync required
		{
			try
			{
				String defaultTpl = Main.getIAMPath()+"/template/password.tpl";
				String passwordtemplate = (String) AccountsConfiguration.getConfiguration("password.template", defaultTpl); 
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
		// On client-portal servers the URL is built from the current request and portal, falling
		// back to "portal". With no request on the thread, a relative path is returned instead.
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
			Service service = SERVICEAPI.getService(getIAMServiceName());		
			return service.getWebUrl();
		}
	}
	
	public static String getReferrer(HttpServletRequest request)
	{
		// "serviceurl" is used before "backtourl", and the latter is read only when the former is
		// absent.
		String referrer = request.getParameter("serviceurl");
		String serviceName = request.getParameter("servicename");
		referrer = (referrer==null)?request.getParameter("backtourl"):referrer;
		return getBackToURL(serviceName,referrer);		
	}
	
	public static String getServerUrl(HttpServletRequest req){
		return getCurrentIAMServerURL(req);
	}
	
	public static boolean https(){    
		// This depends on getIAMURL, so it is false for the relative path returned when there is
		// no current request.
		return getIAMURL().startsWith("https://");
	}

	/**
	 * Only caches are reset here, and each is rebuilt lazily on its next use. A few entries, such
	 * as the signup throttle rule and stream configurations, are rebuilt immediately. The static
	 * time-zone maps, the excluded-zone list and the tzs/lns/cns strings are not reset.
	 */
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
		reinitVersion();
		OAuthUserProfile.clearOAuthTrustedUrlPattern();
		OAuth2Util.clearOAuthNamingPattern();
		BruteForceController.reinit();
		com.zoho.accounts.internal.util.Util.initialConfigurations();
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
		if(strList != null){
			String listStr ="";
			for(Object tmpName : strList)
			{
				listStr+=tmpName.toString()+delim;
			}
			
			// This removes the single trailing delimiter added by the loop. Elements must be
			// non-null.
			return listStr.endsWith(delim)?listStr.substring(0,listStr.length()-delim.length()):listStr;
		}else{
			return "";
		}
		
	}


	public static String tzs = null;

	public static String lns = null;
	public static String cns = null;

	private static Map<String, String> tzMap = new HashMap<String, String>();
	private static Map<String, String> cnMap = new HashMap<String, String>();

	@Deprecated
	public static String timeZ(HttpServletRequest request)
	{
		String lang = Util.getLocale(request, true).getLanguage();
		return timeZ(lang);
	}

	public static String timeZ(String lang)
	{
		// A language not present triggers a reload for every ISO language. A language outside that
		// set is never added, so each lookup for it reloads everything and then returns null.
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

		// The list is built once and cached in lns. The request argument is not used.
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
			// This drops the trailing comma left after the last entry.
			strBuf.deleteCharAt(strBuf.length()-1);
			strBuf.append(']');
			lns = strBuf.toString();
		}
		return lns;
	}

	
	
	@Deprecated
	public static void loadTZ()
	{
		
			// Each language builds a full time-zone list, so a single miss fills tzMap and cnMap
			// for all languages at once.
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

	    /**
	     * Ordering goes by offset alone, so two zones with the same offset compare as equal.
	     */
	    @Override
	    public int compareTo(TimezoneDetails o) {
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
		
		// If the per-language file is missing, the failure is only logged and the list is still
		// built from the JVM zone names. The loaded properties are never read afterwards.
		try (InputStream fileInputStream = new FileInputStream(Main.getIAMPath()+ "/locale/timezones_" + lan + ".properties");)
		{
			timezoneProperties.load(fileInputStream);	
		}
		catch(Exception e) 
		{
			logger.log(Level.WARNING,"@@@ Exception while Reading timezones_"+lan+".properties",e);
		}
		
		// The excluded list is read once and kept until the process restarts, because clearCache
		// does not reset it. If the file cannot be read, an empty list is stored so later calls do
		// not retry and no zone is excluded.
		if(excludedTimeZoneList ==null) {
			try (InputStream file = new FileInputStream(Main.getIAMPath()+ "/locale/timezone_list.yml");)
			{		
				Map<String, Map> yamlMap = (Map) new Yaml().load(file);
				// If the YAML has no "excluded_list" key, this becomes null and the contains check
				// below throws.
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
        	if(!excludedTimeZoneList.contains(timeZoneId)) {
        		TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
                // The offset is the one in force right now, so the sorted order and labels shift
                // when daylight saving starts or ends elsewhere.
                long offset = timeZone.getRawOffset();
                Date date = new Date(System.currentTimeMillis());
                boolean isInDST = timeZone.inDaylightTime(date);
                if (isInDST) {
                    offset = offset + timeZone.getDSTSavings();
                }
                
                long hours = TimeUnit.MILLISECONDS.toHours(offset);
                // Minutes are taken as the remainder after whole hours, then made positive so the
                // sign only appears on the hour part. Example: -5:30 is -19800000 ms, giving hours
                // -5 and minutes -330 - (-300) = -30, printed as 30.
                long minutes = TimeUnit.MILLISECONDS.toMinutes(offset) - TimeUnit.HOURS.toMinutes(hours);
                minutes = Math.abs( minutes );
                // The "+" is added only for positive hours, since negative hours already print
                // their own minus sign. A zero offset prints as "GMT 0:00", and an offset between
                // -1 and 0 hours prints "GMT 0:30" with no minus sign.
                String result = String.format("( GMT %s%d:%02d ) %s", hours > 0 ? "+" : "", hours, minutes, timeZone.getDisplayName(isInDST, TimeZone.LONG, new Locale(lan)) + "( " + timeZoneId + " )");
                listOfTimeZones.add(new TimezoneDetails(timeZoneId, result, offset));	
        	}
        	
            
        }        
        // Sorting goes by the current offset only, so zones with equal offsets keep the order
        // returned by TimeZone.getAvailableIDs().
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
}
