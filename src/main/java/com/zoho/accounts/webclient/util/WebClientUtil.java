/*
 * Static helpers that turn user, session, group and security data, fetched through the IAM user
 * API and the Accounts REST resources, into JSON objects and localized strings for account web
 * pages. Session and device views parse a user agent once and merge the browser and device results
 * into one JSON object. Every elapsed-time label comes from returnDateString, which takes its
 * calendar from the time zone of the DateFormat it is given. Static asset URLs share one cached
 * version string, which reinitStaticVersion or clearCache refresh from configuration. Many methods
 * read the current request through IAMUtil.getCurrentRequest, so they must run inside a request
 * thread.
 */
package com.zoho.accounts.webclient.util;

import com.adventnet.iam.Group;
import com.adventnet.iam.GroupMember;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.IPRange;
import com.adventnet.iam.PasswordPolicy;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.UserPhone;
import com.adventnet.iam.UserPreference;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.UserAgent;
import com.adventnet.iam.servlet.Password;
import com.adventnet.iam.servlet.PasswordValidator;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.zoho.Main;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.Version;
import com.zoho.accounts.internal.alert.AlertUtil;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.IPInfo;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.ProtoToZliteUtil;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.util.RESTUtil;

import java.io.FileInputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class WebClientUtil 
{
    /**
     * Log records go under the internal Util class's logger name, not this class's, so filters set
     * for that name also govern these messages.
     */
    public static final Logger LOGGER = Logger.getLogger(Util.class.getName());

    /**
     * Each character here pairs by index with the escape string at the same index in
     * JS_REPL_SPECIALCHARS, so both arrays must keep the same length and order; for example, index
     * 2 is a double quote and maps to a backslash followed by a quote.
     */
    public static final char[] JS_SPECIALCHARS = new char[]{'\r','\n','\"','\'','/','\\'};
    public static final String[] JS_REPL_SPECIALCHARS = new String[]{"\\r","\\n","\\\"","\\'","\\/","\\\\"};

    public static Map<String, Boolean> isDomainHosted = new HashMap();

    /**
     * Cached static asset version shared by every asset URL builder; null means not yet loaded, so
     * the first getStaticVersion call fills it.
     */
    private static String staticVersion = null;

    /**
     * Only the static version is refreshed here; a failed lookup keeps the old cached version
     * rather than clearing it.
     */
    public static void clearCache()
    {
        reinitStaticVersion();
    }

    /**
     * Rejects null, the literal text "null" and the empty string; the checks use equals, so any
     * non-String object counts as valid.
     */
    public static boolean isValid(Object value)
    {
        return (value!=null&&!value.equals("null")&&!(value.equals("")));
    }

    /**
     * Builds a list of zone code and name pairs from the locale properties file; any read or parse
     * failure is logged and gives null rather than an empty list.
     */
    public static ArrayList<JSONObject> tzCn(HttpServletRequest request)
    {
        try
        {
            String timezone = Main.loadAsString(Main.getIAMPath()+"/locale/countries_timezones.properties");
            // The whole file is read as one string and split on line breaks, so each line is one
            // "code=name" entry.
            String[] timezones = timezone.split("\n");
            ArrayList<JSONObject> countryTimeZones = new ArrayList();
            for(String tz:timezones)
            {
                String[] tt = tz.split("=");
                // Lines with no '=' or with more than one '=' split into a length other than 2 and
                // are skipped, which drops comments and blank lines; "X=Y" becomes zone_code X and
                // zone_name Y.
                if(tt.length ==2)
                {
                    countryTimeZones.add(new JSONObject().putOpt("zone_name",tt[1]).putOpt("zone_code",tt[0]));
                }
            }
            return countryTimeZones;
        }
        catch(Exception e)
        {
            LOGGER.log(Level.WARNING,null,e);
        }
        return null;
    }    

    /**
     * Looks up the user's authorized IP entry for the given start address under the user's account
     * id and converts the proto into an IPRange.
     */
    public static IPRange IPRangewithFromIP(String fromIP,long zuid) throws IAMException
    {
        try
        {
            User user =  Util.USERAPI.getUser(zuid);
            AccountsProto.Account.User.UserAuthorizedIp userip =  Accounts.getUserAuthorizedIpURI(user.getZaid(),Long.valueOf(zuid),fromIP).GET();
            return ProtoToZliteUtil.toIPRange(userip);
        }
        catch(ResourceException ex)
        {
            // An IAMException raised by the REST layer is passed on unchanged, so callers keep its
            // specific error code; any other resource error is reported as the generic Z101 code.
            if(ex instanceof IAMException)
            {
                throw (IAMException)ex ;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101);
        }
    }
    
    /**
     * Returns the first linked identity-provider entry whose email matches emailid exactly, using
     * a case-sensitive equals; null when the user has none or none match.
     */
    public static AccountsProto.Account.User.OpenId IDPInfofromemailID(String emailid,String zuid) throws IAMException, ResourceException {

		User user = Util.USERAPI.getUser(zuid);
		AccountsProto.Account.User.OpenId[] sysopenIDS = Accounts.getOpenIdURI(user.getZaid(), user.getZuid()).GETS();
		if (sysopenIDS != null && sysopenIDS.length > 0) {
			for (AccountsProto.Account.User.OpenId sys : sysopenIDS) {
				// Entries of the provider named by the IdentityProvider.ZOHO constant are skipped,
				// so only external providers can match.
				if(sys.getIdp()!=AccountsConstants.IdentityProvider.ZOHO.dbValue())
				{
					if(sys.getEmailId().equals(emailid))
						return sys;
				}
			}
		}
		return null;
	}
    
    /**
     * Turns a past epoch time into a localized "time ago" label. Years and months come from a
     * calendar Period between the two local dates in the format's time zone. Days, hours and
     * minutes come from the exact Duration. Only the largest non-zero unit is reported, with a
     * separate singular message for a count of 1.
     */
    public static String returnDateString(DateFormat dateFormat, long milliSecs,HttpServletRequest request) 
    {
			// A time in the future, for example caused by clock skew, gives the unable-to-fetch
			// message instead of a negative age.
			if (milliSecs > System.currentTimeMillis()) {
				return Util.getI18NMsg(request, "IAM.UNABLE.FETCH.DATA");
			}
			LocalDateTime lastSignInDate = LocalDateTime.ofInstant(Instant.ofEpochMilli(milliSecs),	dateFormat.getTimeZone().toZoneId());
			LocalDateTime limitDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(System.currentTimeMillis()),dateFormat.getTimeZone().toZoneId());
			// Period counts whole calendar years and months between dates. A time 40 days back
			// with a calendar gap of 1 month and 9 days returns the one-month message; 13 months
			// back returns the one-year message.
			Period period = Period.between(lastSignInDate.toLocalDate(),limitDateTime.toLocalDate());
			if(period.getYears() > 0)
			{
			    if (period.getYears() == 1) {
                                return Util.getI18NMsg(request, "IAM.SETTINGS.AUTHORIZED.ONE.YEAR");
                            }
			    return  Util.getI18NMsg(request, "IAM.SETTINGS.AUTHORIZED.YEARS.ELAPSED",period.getYears());
			}
			else if(period.getMonths() > 0)
			{
                            if (period.getMonths() == 1) {
                                return Util.getI18NMsg(request, "IAM.SETTINGS.AUTHORIZED.ONE.MONTH");
                            }
                            return Util.getI18NMsg(request, "IAM.SETTINGS.AUTHORIZED.MONTHS.ELAPSED", period.getMonths());
			}
			else
			{
				// Below one month the exact Duration decides. 30 hours back gives toDays 1 and the
				// one-day message, even though Period may show a gap of 1 or 2 calendar days.
				// 23:00 yesterday to 01:00 today is 2 hours and gives the hours message.
				Duration duration = Duration.between(lastSignInDate,limitDateTime);
				long days = duration.toDays();
				if(days > 0)
				{
                                    if (days == 1) {
                                        return Util.getI18NMsg(request, "IAM.SETTINGS.AUTHORIZED.ONEDAY.ELAPSED");
                                    }
				    return Util.getI18NMsg(request, "IAM.SETTINGS.AUTHORIZED.DAYS.ELAPSED", days);
				}
				long hours = duration.toHours();
				if(hours > 0)
				{
                                    if (hours == 1) {
                                        return Util.getI18NMsg(request, "IAM.SETTINGS.AUTHORIZED.ONE.HOUR");
                                    }
				    return Util.getI18NMsg(request, "IAM.SETTINGS.AUTHORIZED.HOURS.ELAPSED", hours);
				}
				else
				{
				    // Under one hour, 2 or more minutes shows the minutes count; 0 or 1 minute
				    // shows the seconds-ago message, so 90 seconds reads as seconds ago.
				    long miniutes = duration.toMinutes();
                                    if(miniutes >=2)
                                    {
                                        return Util.getI18NMsg(request, "IAM.SETTINGS.AUTHORIZED.MINUTES.ELAPSED", miniutes);
                                    }
				    return Util.getI18NMsg(request, "IAM.SETTINGS.AUTHORIZED.SECONDS.AGO");
				}
			}
			
    }
    
    /**
     * Sets a localized name, an image key and the major version from the parsed agent's browser
     * name. The first substring that matches wins, so the order of checks decides the label when a
     * name contains more than one. Unrecognized browsers get the unknown label and image and no
     * version key.
     */
    public static JSONObject getBrowserDetails(UserAgent userAgent, HttpServletRequest request)
    {
        JSONObject BrowserDetails = new JSONObject();
        try
        {
            if(userAgent.getBrowserName().contains("Chrome"))
            {
                BrowserDetails.put("browser_name", Util.getI18NMsg(request, "IAM.BROWSER.NAME.CHROME"));
                BrowserDetails.put("browser_image", "googlechrome");
                BrowserDetails.put("version", userAgent.getBrowserMajorVersion());
            }
            else if(userAgent.getBrowserName().contains("Firefox"))
            {
                BrowserDetails.put("browser_name",Util.getI18NMsg(request, "IAM.BROWSER.NAME.FIREFOX"));
                BrowserDetails.put("browser_image", "firefox");
                BrowserDetails.put("version", userAgent.getBrowserMajorVersion());
            }
            else if(userAgent.getBrowserName().contains("Opera"))
            {
                BrowserDetails.put("browser_name", Util.getI18NMsg(request, "IAM.BROWSER.NAME.OPERA"));
                BrowserDetails.put("browser_image", "opera");
                BrowserDetails.put("version", userAgent.getBrowserMajorVersion());
            }
            else if(userAgent.getBrowserName().contains("Microsoft Edge"))
            {
                BrowserDetails.put("browser_name", Util.getI18NMsg(request, "IAM.BROWSER.NAME.EDGE"));
                BrowserDetails.put("browser_image", "internetexplorer");
                BrowserDetails.put("version", userAgent.getBrowserMajorVersion());
            }
            else if(userAgent.getBrowserName().contains("IE"))
            {
                BrowserDetails.put("browser_name", Util.getI18NMsg(request, "IAM.BROWSER.NAME.IE"));
                BrowserDetails.put("browser_image", "internetexplorer");
                BrowserDetails.put("version", userAgent.getBrowserMajorVersion());
            }
            else if(userAgent.getBrowserName().contains("Safari"))
            {
                BrowserDetails.put("browser_name", Util.getI18NMsg(request, "IAM.BROWSER.NAME.SAFARI"));
                BrowserDetails.put("browser_image", "safari");
                BrowserDetails.put("version", userAgent.getBrowserMajorVersion());
            }
            else
            {
               BrowserDetails.put("browser_name", Util.getI18NMsg(request, "IAM.BROWSER.NAME.UNKNOWN"));
               BrowserDetails.put("browser_image", "browserunknown"); 
            }
        }
        catch(JSONException e)
        {
            // On a JSON error the object is returned with whatever keys were set before the
            // failure.
            LOGGER.log(Level.WARNING, "Error while seqarching the browser details ",e);
        }
        return BrowserDetails;
    }
    
    
    /**
     * Wraps the browser and device classifiers into one object with "browser" and "devicedetails"
     * keys, for callers that have only the raw user agent string.
     */
    public static JSONObject useragentToDeviceDetails(String userAgentString, HttpServletRequest request)
    {
        JSONObject details = new JSONObject();
        try
        {
            JSONObject deviceDetails = new JSONObject();
            JSONObject browser = new JSONObject();
            // A null agent string cannot be parsed, so fixed unknown-OS, PC-device and
            // unknown-browser values are used. The keys match what the classifiers return, so
            // consumers always see the same shape.
            if(userAgentString != null)
            {
                UserAgent ua = new UserAgent(userAgentString);
                browser = getBrowserDetails(ua, request);
                deviceDetails = getDeviceDetails(ua,userAgentString, request);
            }
            else
            {
                deviceDetails.put("os_name", Util.getI18NMsg(request, "IAM.OS.NAME.UNKNOWN"));
                deviceDetails.put("os_img", "osunknown");                
                deviceDetails.put("device_name", Util.getI18NMsg(request, "IAM.DEVICE.NAME.PC"));
                deviceDetails.put("device_img", "personalcomputer");
                browser.put("browser_name", Util.getI18NMsg(request, "IAM.BROWSER.NAME.UNKNOWN"));
                browser.put("browser_image", "browserunknown");
            }
            details.put("browser", browser);
            details.put("devicedetails", deviceDetails);
        }
        catch(JSONException e)
        {
            LOGGER.log(Level.WARNING, "Error while seqarching the useragent to device details ",e);
        }
        return details;
    }
    
    
    
    
    /**
     * Adds browser_info, device_info, IP, location and creation-time fields into tempSessions and
     * returns the same object, not a copy. Failures other than JSON errors, such as user lookup
     * errors, reach the caller.
     */
    public static JSONObject returnDateStringUserAgentDetails(String ZUID, JSONObject tempSessions, long createdTime, String userAgentString, HttpServletRequest request,String ipInfo) throws Exception {

        try 
        {
            
            JSONObject deviceDetails = new JSONObject();
            JSONObject browser = new JSONObject();
            if(userAgentString != null)
            {
                UserAgent ua = new UserAgent(userAgentString);
                browser = getBrowserDetails(ua, request);
                deviceDetails = getDeviceDetails(ua, userAgentString, request);
            }
            else
            {
                deviceDetails.put("os_name", Util.getI18NMsg(request, "IAM.OS.NAME.UNKNOWN"));
                deviceDetails.put("os_img", "osunknown");                
                deviceDetails.put("device_name", Util.getI18NMsg(request, "IAM.DEVICE.NAME.PC"));
                deviceDetails.put("device_img", "personalcomputer");
                browser.put("browser_name", Util.getI18NMsg(request, "IAM.BROWSER.NAME.UNKNOWN"));
                browser.put("browser_image", "browserunknown");
            }
            tempSessions.put("browser_info", browser);
            tempSessions.put("device_info", deviceDetails);
            // IP fields are added only for a valid address string. Private addresses are masked in
            // the ip_address field, but the geo lookup below still runs on the real address.
            if(Util.isValid(ipInfo))
            {
                if(IAMUtil.isPrivateIP(ipInfo))
                {
                    tempSessions.put("ip_address", "*******");
                }
                else
                {
                    tempSessions.put("ip_address",ipInfo);
                }

                // The lookup may return null for addresses it cannot place; in that case ip_info
                // and location are left out.
                IPInfo ipDetails = IPInfo.getIPInfo(ipInfo);
                if(ipDetails != null)
                {
                    tempSessions.put("ip_info",ipDetails.getAsJson());
                    tempSessions.put("location",getLocationDetails(ipDetails));
                }
            }
            // -1 marks an unknown creation time and skips the time fields. Otherwise the user's
            // date format sets both the elapsed label and the created_date text.
            if (createdTime != -1) {
                User user = Util.USERAPI.getUserFromZUID(ZUID);
                DateFormat dateFormat = Util.getDateFormat(request, user);
                String dateElasp = returnDateString(dateFormat, createdTime,request);
                tempSessions.put("created_time_elapsed", dateElasp);
                tempSessions.put("created_time", createdTime);
                tempSessions.put("created_date", dateFormat.format(new Date(createdTime)));
            }
        } catch (JSONException e) {
                LOGGER.log(Level.WARNING, "Error while seqarching the useragent to device details ",e);
        }
        return tempSessions;
    }
    
    /**
     * Joins city, region and country name as "City, Region, Country", each with the first letter
     * upper-cased and the rest lower-cased; for example "NEW YORK" becomes "New york". Each part
     * must be non-null and at least one character long, because substring(0, 1) is taken.
     */
    public static String getLocationDetails(IPInfo ipInfo)
    {
        return ""+ipInfo.getCity().substring(0, 1).toUpperCase()+ipInfo.getCity().substring(1).toLowerCase()+", "+ipInfo.getRegion().substring(0, 1).toUpperCase()+ipInfo.getRegion().substring(1).toLowerCase()+", "+ipInfo.getCountryName().substring(0, 1).toUpperCase()+ipInfo.getCountryName().substring(1).toLowerCase();
    }
    
    
    /**
     * Classifies the OS and device type from the parsed agent and, for some checks, the
     * lower-cased raw string. The first branch that matches wins, so a raw-string check placed
     * earlier overrides the parsed-OS checks after it. Unmatched agents are labelled as an unknown
     * OS on a PC.
     */
    public static JSONObject getDeviceDetails(UserAgent userAgent,String userAgentString, HttpServletRequest request)
    {
        JSONObject DeviceDetails = new JSONObject();
        try
        {
            if(userAgent.getOsName().contains("Windows"))
            {
                DeviceDetails.put("os_name", Util.getI18NMsg(request, "IAM.OS.NAME.WINDOWS"));
                DeviceDetails.put("os_img", "windows");                
                DeviceDetails.put("device_name", Util.getI18NMsg(request, "IAM.DEVICE.NAME.PC"));
                DeviceDetails.put("device_img", "personalcomputer");
                // Two OS names map to fixed localized version labels; every other name in this
                // branch uses "major.minor" from the parser.
                if(userAgent.getOsName().equals("Windows Vista"))
                {
                    DeviceDetails.put("version",Util.getI18NMsg(request, "IAM.OS.NAME.WINDOWS.VISTA"));
                }
                else if(userAgent.getOsName().equals("Windows XP"))
                {
                    DeviceDetails.put("version",Util.getI18NMsg(request, "IAM.OS.NAME.WINDOWS.XP"));
                }
                else
                {
                    DeviceDetails.put("version",userAgent.getOsMajorVersion()+"."+userAgent.getOsMinorVersion());
                }
            }
            else if(userAgentString.toLowerCase().contains("macintosh"))
            {
                DeviceDetails.put("os_name", Util.getI18NMsg(request, "IAM.OS.NAME.MAC"));
                DeviceDetails.put("os_img", "osx");                
                DeviceDetails.put("device_name", Util.getI18NMsg(request, "IAM.DEVICE.NAME.MACBOOK"));
                DeviceDetails.put("device_img", "macbook");
                DeviceDetails.put("version",userAgent.getOsMajorVersion()+"."+userAgent.getOsMinorVersion());
            }
            else if(userAgent.getDeviceName().contains("iPhone"))
            {
                DeviceDetails.put("os_name", Util.getI18NMsg(request, "IAM.OS.NAME.IOS"));
                DeviceDetails.put("os_img", "ios");
                DeviceDetails.put("device_name", Util.getI18NMsg(request, "IAM.DEVICE.NAME.IPHONE"));
                DeviceDetails.put("device_img", "iphone");
                DeviceDetails.put("version",userAgent.getOsMajorVersion()+"."+userAgent.getOsMinorVersion());
            }
            else if(userAgent.getDeviceName().contains("iPad"))
            {
                DeviceDetails.put("os_name", Util.getI18NMsg(request, "IAM.OS.NAME.IOS"));
                DeviceDetails.put("os_img","ios");
                DeviceDetails.put("device_name", Util.getI18NMsg(request, "IAM.DEVICE.NAME.IPAD"));
                DeviceDetails.put("device_img", "ipad");
                DeviceDetails.put("version",userAgent.getOsMajorVersion()+"."+userAgent.getOsMinorVersion());
            }
            else if (userAgent.getOsName().contains("Linux") || userAgent.getOsName().contains("Ubuntu")) {
                DeviceDetails.put("os_name", Util.getI18NMsg(request, "IAM.OS.NAME.LINUX"));
                DeviceDetails.put("os_img", "linux");
                DeviceDetails.put("device_name", Util.getI18NMsg(request, "IAM.DEVICE.NAME.PC"));
                DeviceDetails.put("device_img", "personalcomputer");
            }
            else if(userAgent.getOsName().contains("Android"))
             {
                 DeviceDetails.put("os_name", Util.getI18NMsg(request, "IAM.OS.NAME.ANDROID"));
                 DeviceDetails.put("os_img", "android");
                  // Model detection runs on the lower-cased raw string in a fixed order; a device
                  // name is always set in this branch, and the tablet is the fallback.
                  if(userAgentString.toLowerCase().contains("nexus"))
                  {
                        DeviceDetails.put("device_name", Util.getI18NMsg(request, "IAM.DEVICE.NAME.NEXUS"));
                        DeviceDetails.put("device_img", "googlenexus");
                  }
                 else if(userAgentString.toLowerCase().contains("sm-t"))
                  {
                      DeviceDetails.put("device_name", Util.getI18NMsg(request, "IAM.DEVICE.NAME.SAMSUNG.TAB"));
                      DeviceDetails.put("device_img", "samsungtab");
                  }
                  else if(userAgentString.toLowerCase().contains("sm") || userAgentString.toLowerCase().contains("sg"))
                 {
                     DeviceDetails.put("device_name", Util.getI18NMsg(request, "IAM.DEVICE.NAME.SAMSUNG"));
                     DeviceDetails.put("device_img", "samsung");
                 }
                 else if(userAgentString.toLowerCase().contains("pixel"))
                 {
                     String pixel_version;
                     // The model number is the text after the model marker, ending at " Build"
                     // when the agent has a build token and at the closing parenthesis otherwise.
                     if(userAgentString.toLowerCase().contains("build"))
                     {
                       pixel_version = org.apache.commons.lang3.StringUtils.substringBetween(userAgentString, "Pixel ", " Build");  
                     }
                     else
                     {
                      pixel_version = org.apache.commons.lang3.StringUtils.substringBetween(userAgentString, "Pixel ", ")");   
                     }
                     DeviceDetails.put("device_name", Util.getI18NMsg(request, "IAM.DEVICE.NAME.GOOGLE_PIXEL")+" "+pixel_version);
                     DeviceDetails.put("device_img", "mobiledevice");
                 }
                 else if(userAgentString.toLowerCase().contains("mobile"))
                 {
                    DeviceDetails.put("device_name", Util.getI18NMsg(request, "IAM.DEVICE.NAME.MOBILE"));
                    DeviceDetails.put("device_img", "mobiledevice"); 
                 }
                 else
                 {
                      DeviceDetails.put("device_name", Util.getI18NMsg(request, "IAM.DEVICE.NAME.ANDROID.TAB"));
                      DeviceDetails.put("device_img", "androidtablet");
                 }
                 // The parser reports -1 for version parts it could not read. In that case the
                 // version is taken from the raw text between "Android " and the next ";". No
                 // version key is set when neither source is available.
                 if(-1 != userAgent.getOsMajorVersion() && -1 != userAgent.getOsMinorVersion())
                 {
                     DeviceDetails.put("version",userAgent.getOsMajorVersion()+"."+userAgent.getOsMinorVersion());
                 }
                 else if(userAgentString.toLowerCase().contains("android"))
                 {
                     DeviceDetails.put("version",org.apache.commons.lang3.StringUtils.substringBetween(userAgentString, "Android ", ";"));
                 }
            }
            else
            {
                DeviceDetails.put("os_name", Util.getI18NMsg(request, "IAM.OS.NAME.UNKNOWN"));
                DeviceDetails.put("os_img", "osunknown");                
                DeviceDetails.put("device_name", Util.getI18NMsg(request, "IAM.DEVICE.NAME.PC"));
                DeviceDetails.put("device_img", "personalcomputer");
            }
        }
        catch(JSONException e)
        {
            LOGGER.log(Level.WARNING, "Error while seqarching the device details ",e);
        }
        
        return DeviceDetails;
    }
    
    
    /**
     * Finds the first app password whose label equals keyLabel and describes it: name, creation
     * time fields in the user's date format, creating IP, location and password id. Returns null
     * when no label matches or when the lookup fails.
     */
    public static JSONObject getAppPassFromLabel(String keyLabel,User user,HttpServletRequest request)
    {
        try
        {
            DateFormat dateFormat = Util.getDateFormat(request, user);
            List<Map> labels = CSPersistenceAPIImpl.getAppPasswords(user.getZUID());

            if(labels != null && labels.size() > 0)
            {
                for(Map app:labels)
                {
                    // Labels are compared with case-sensitive equals, and only the first match is
                    // returned.
                    if(app.get("label").equals(keyLabel))
                    {                    
                     JSONObject app_info = new JSONObject();
                     app_info.put("app_name",keyLabel);
                     long createdTime  = (Long) app.get("generated_time");
                     String date_elasp = returnDateString(dateFormat, createdTime,request);
                     app_info.put("created_time",createdTime);
                     app_info.put("created_time_elapsed",date_elasp);
                     app_info.put("created_date", dateFormat.format(new Date(createdTime)));
                     app_info.put("created_ip",(String)app.get("generated_ip"));
                     // A location lookup failure is caught here, so the entry is still returned,
                     // just without the location key.
                     try 
                     {
                        IPInfo ipInfo = IPInfo.getIPInfo((String)app.get("generated_ip"));                        
                        if(ipInfo != null)
                        {
                            app_info.put("location",getLocationDetails(ipInfo));
                        }                         
                     }
                     catch (Exception e) 
                     {
                        LOGGER.log(Level.WARNING, "Error while collecting location from the IP"+(String)app.get("generated_ip"),e);
                     }
                     String passID   =   (String)app.get("passwordid");
                     app_info.put("app_pass_id",passID);
                    return app_info;
                    }
                }
            }
        }
        catch(Exception ex)
        {
            // Any other failure, including a missing generated_time value, ends here and the
            // method returns null.
            LOGGER.log(Level.WARNING, "Error while fetching app passwords for the user {0}", user.getZUID());
        }
        return null;
    }

    /**
     * When fieldName holds a value other than -1, adds "<field>_elapsed" with the time-ago label
     * and "<field>_formated" with the formatted date next to it; for example created_time gives
     * created_time_elapsed and created_time_formated. The elapsed label uses the current request's
     * locale.
     */
    public static void includeFormatedTimeInJson(DateFormat df, JSONObject obj, String fieldName){
        if (obj != null && Util.isValid(fieldName) && obj.optLong(fieldName) != -1){
            Long millis = obj.optLong(fieldName);
            obj.put(fieldName+"_elapsed", returnDateString(df, millis, IAMUtil.getCurrentRequest()));
            obj.put(fieldName+"_formated", df!=null?df.format(new Date(millis)):new Date(millis));
        }
    }

    /**
     * Maps an email entry to the UI keys; a null entry gives null, not an empty object.
     */
    public static JSONObject toUiEmailJson(UserEmail ue)
    {
        JSONObject jObj = null;
        if(ue != null)
        {
            jObj = new JSONObject();
            jObj.put("email_id",ue.getEmailId());
            jObj.put("is_primary", ue.isPrimary());
            jObj.put("is_verified", ue.isConfirmed());
            jObj.put("created_time",ue.getCreatedTime());
        }
        return jObj;
    }

    /**
     * Maps a phone entry to the UI keys and returns null for a null entry.
     */
    public static JSONObject toUiUserMobileJson(UserPhone up)
    {
        JSONObject jObj = null;
        if(up != null)
        {
            jObj = new JSONObject();
            // The display form puts the dialing code in brackets before the number; dialing code
            // 44 with number 7000000000 gives "(+44) 7000000000".
            jObj.put("display_number", "(+"+up.getDialingCode()+") "+up.getPhoneNumber());
            jObj.put("mobile",up.getPhoneNumber());
            jObj.put("country_code",up.getCountryCode());
            jObj.put("is_verified",up.isVerified());
            jObj.put("is_primary",up.isPrimary());
            jObj.put("created_time",up.getCreatedTime());
        }
        return jObj;
    }

    /**
     * Reports whether the user could still recover the account without the given email or mobile.
     * A verified recovery mobile other than the given one counts; otherwise the blocked-domain
     * recovery list is checked. A resource error is logged and treated as no other option.
     */
    public static boolean hasOtherRecoveryOption(User user, String emailormobile){

        boolean isemail = IAMUtil.isValidEmailId(emailormobile);

        try
        {
            Criteria criteria = new Criteria(Accounts.RESOURCE.USERMOBILE.MODE, AccountsInternalConst.UserMobileMode.RECOVERY_NUMBER.getValue())
                                    .and(Accounts.RESOURCE.USERMOBILE.IS_VERIFIED, true);
            // For an email input every verified recovery mobile counts, so the number filter is
            // added only when the input is a mobile number.
            if(!isemail)
            {
                criteria.and(Accounts.RESOURCE.USERMOBILE.MOBILE, Criteria.Comparator.NOT_EQUALS, emailormobile);
            }

            Accounts.UserMobileURI umURI = Accounts.getUserMobileURI(user.getZaid(), Long.valueOf(user.getZuid())).getQueryString().setCriteria(criteria).build();

            // A non-null result means the criteria matched a verified recovery mobile, which is
            // enough to answer true.
            if(umURI.GET() != null){
               return true;
            }

            // For a mobile input any entry in this list is another option. For an email input an
            // entry counts only if it differs ignoring case, so a list holding just that same
            // email gives false.
            List<String> confirmeduserEmails = Password.getBlockedDomainReoveryOptions(user);
            if (!confirmeduserEmails.isEmpty())
            {
                if(!isemail)
                {
                    return true;
                }
                for(String temp: confirmeduserEmails)
                {
                    if(!emailormobile.equalsIgnoreCase(temp))
                    {
                        return true;
                    }
                }
            }            
        }
        catch(ResourceException e)
        {
            LOGGER.log(Level.WARNING,"Exception while checking other recovery options");
        }
        
        return false;
    }

    /**
     * Reports whether the user has a login identifier other than the given one. Entries passing
     * the isZohoEmail check always count. Email entries count when the input is not an email or
     * differs from it, and phone entries count when the input is an email or differs from it. Both
     * comparisons are case-sensitive.
     */
    public static boolean hasOtherLoginOptions(User user,String emailormobile){
        boolean isemail = IAMUtil.isValidEmailId(emailormobile);
        List<UserEmail> list = user.getEmails();
        if(list!=null&&!list.isEmpty())
        {
            for(UserEmail ue:list)
            {
                if(ue.isZohoEmail())
                {
                    return true;
                }
                // A user whose only entry equals the given input gets false, as does a user with
                // no entries or a null list.
                if(ue.isEmailId())
                {
                    if(isemail)
                    {
                        if(!ue.getEmailId().equals(emailormobile))
                        {
                            return true;
                        }
                    }
                    else
                    {
                        return true;
                    }
                }
                else if(ue.isPhoneNumber())
                {
                    if(isemail)
                    {
                        return true;
                    }
                    else if(!ue.getEmailId().equals(emailormobile))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Builds a date formatter for the user. Language falls back to the default language and then
     * the request locale. The time zone falls back to the default zone and then the JVM default,
     * and the pattern to the default date format. The zone is set on the formatter because
     * returnDateString reads it to pick the calendar.
     */
    public static DateFormat getUserDateFormat(HttpServletRequest request, User user)
    {
        String ulang = user.getLanguage() != null ? user.getLanguage() : Util.getDefaultLanguage();
        Locale locale = ulang != null ? new Locale(ulang) : request.getLocale();
        String utz = user.getTimezone()!= null?user.getTimezone():Util.getDefaultTimeZone();
        TimeZone tz = Util.isValid(utz)?TimeZone.getTimeZone(utz):TimeZone.getDefault();
        UserPreference upref = user.getUserPreference();
        DateFormat df = new SimpleDateFormat(upref != null && Util.isValid(upref.getDateFormat())?upref.getDateFormat():Util.getDefaultDateFormat(),locale);
        df.setTimeZone(tz);
        return df;
    }

    /**
     * Collects the short date pattern of every locale the JVM offers, plus the default format. The
     * TreeSet removes duplicate patterns and keeps them in sorted order.
     */
    public static TreeSet<String> getDateFormats()
    {
        Locale[] locales = Locale.getAvailableLocales();
        TreeSet<String> uniqueDateFormats = new TreeSet<>();
        for (int i = 0; i < locales.length; i++) 
        {
            DateFormat dateformat = DateFormat.getDateInstance(DateFormat.SHORT,locales[i]);
            // The cast assumes each locale's date instance is a SimpleDateFormat, which is what
            // toPattern needs.
            uniqueDateFormats.add(((SimpleDateFormat)dateformat).toPattern());
        }
        uniqueDateFormats.add(Util.getDefaultDateFormat());
        return uniqueDateFormats;
    }

    /**
     * Describes one group member: display id, name, photo URL and role flags. A member with no
     * valid zuid gives an empty object. The caller's own entry gets the localized "myself" label
     * instead of the encoded names.
     */
    public static JSONObject getGroupMemberDetails(AccountsProto.Account.Group.GroupMember mem, String zuid, String createdBy) throws Exception{
		JSONObject tmpMemeberJson = new JSONObject();
		String memberZuid = mem.getZuid();
		if(Util.isValid(memberZuid)) {
			User user = Util.USERAPI.getUser(Util.getLong(memberZuid));
			tmpMemeberJson.put("member_email", user.getDisplayId());
			if(memberZuid.equals(zuid)) {
				tmpMemeberJson.put("member_name", Util.getI18NMsg(IAMUtil.getCurrentRequest(),"IAM.GROUP.MEMBER.MYSELF"));
			}else
			{
				// Names are stored twice, HTML-encoded and JavaScript-encoded, so the page can
				// place each in the right context.
				tmpMemeberJson.put("member_name", IAMEncoder.encodeHTML(mem.getFullName()));
				tmpMemeberJson.put("member_name_ejs", IAMEncoder.encodeJavaScript(mem.getFullName()));
			}
			// The contacts server URL is built for https or http to match the current request's
			// scheme.
			String gmpid= IAMProxy.getContactsServerURL(IAMUtil.getCurrentRequest().getScheme().equalsIgnoreCase("https")) +"/file?fs=thumb&ID="+memberZuid+"&nps=404";
			tmpMemeberJson.put("member_photo_url", gmpid);
			// Moderator code 1 sets is_owner and 2 sets is_moderator; any other code sets neither
			// flag.
			if(mem.getIsModerator() == 1) {
				tmpMemeberJson.put("is_owner", true);
			}
			else if(mem.getIsModerator() == 2) {
				tmpMemeberJson.put("is_moderator", true);
			}
		}
		return tmpMemeberJson;
	}

	/**
	 * Maps each pending invitation email to display details, keyed by the invitee's display id
	 * when the email belongs to a known user and by the email itself otherwise. A null list gives
	 * null and an empty list gives an empty object.
	 */
	public static JSONObject getGroupPendingInvitationDetails(List<String> pendingInvitations) throws Exception{
		if(pendingInvitations != null) {
			JSONObject invited_members = new JSONObject();
			for(String invited_email: pendingInvitations) {
				JSONObject tmpMemeberJson = new JSONObject();
				User usr = Util.USERAPI.getUser(invited_email);
				String usrpid;
				if(usr != null) {
					usrpid = usr.getDisplayId();
					tmpMemeberJson.put("invited_name", IAMEncoder.encodeHTML(usr.getDisplayName()));
					tmpMemeberJson.put("invited_email", IAMEncoder.encodeHTML(invited_email));
					tmpMemeberJson.put("invited_name_ejs", IAMEncoder.encodeJavaScript(usr.getDisplayName()));
					tmpMemeberJson.put("invited_email_ejs", IAMEncoder.encodeJavaScript(invited_email));
					String gmpid= IAMProxy.getContactsServerURL(IAMUtil.getCurrentRequest().getScheme().equalsIgnoreCase("https")) +"/file?fs=thumb&ID="+usr.getZUID()+"&nps=404";
					tmpMemeberJson.put("invited_photo_url", gmpid);
				}
				else {
					usrpid = invited_email;
					tmpMemeberJson.put("invited_email", IAMEncoder.encodeHTML(invited_email));
				}
				// Two emails that resolve to the same key overwrite each other, so only the last
				// one is kept.
				invited_members.put(usrpid, tmpMemeberJson);
			}
			return invited_members;
		}
		return null;
	}

	/**
	 * Same lookup and keying as the pending case, for rejected invitations, with
	 * rejected_-prefixed keys and no JavaScript-encoded copies.
	 */
	public static JSONObject getGroupRejectedInvitationDetails(List<String> rejectedInvitations) throws Exception{
		if(rejectedInvitations != null) {
			JSONObject rejected_members = new JSONObject();
			for(String rejected_email: rejectedInvitations) {
				JSONObject tmpMemeberJson = new JSONObject();
				User usr = Util.USERAPI.getUser(rejected_email);
				String usrpid;
				if(usr != null) {
					usrpid = usr.getDisplayId();
					tmpMemeberJson.put("rejected_member_name", IAMEncoder.encodeHTML(usr.getDisplayName()));
					tmpMemeberJson.put("rejected_member_email", IAMEncoder.encodeHTML(usr.getDisplayId()));
					String gmpid= IAMProxy.getContactsServerURL(IAMUtil.getCurrentRequest().getScheme().equalsIgnoreCase("https")) +"/file?fs=thumb&ID="+usr.getZUID()+"&nps=404";
					tmpMemeberJson.put("rejected_member_photo_url", gmpid);
				}
				else {
					usrpid = rejected_email;
					tmpMemeberJson.put("rejected_member_email", IAMEncoder.encodeHTML(rejected_email));
				}
				rejected_members.put(usrpid, tmpMemeberJson);
			}
			return rejected_members;
		}
		return null;
	}

	/**
	 * Builds the JSON for one group as seen by user zuid: encoded name and description, member
	 * count, photo, the caller's moderator flag, and optionally the member list and the invitation
	 * lists.
	 */
	public static JSONObject getGroupDetails(Group group, boolean needMembers, boolean isIncludedPendingInvitations, String zuid ) throws Exception{
		String grpid = String.valueOf(group.getZGID());
		String enzgid= IAMProxy.getContactsServerURL(IAMUtil.getCurrentRequest().getScheme().equalsIgnoreCase("https")) +"/file?fs=thumb&ID="+group.getZGID()+"&nps=404";
		// member is null when the caller is not in the group; then is_moderator and both
		// invitation lists are left out.
		GroupMember member = group.getMember(Util.getLong(zuid));
		String groupDesc = (group.getDescription()==null)? "" : group.getDescription();
		JSONObject tmpGroupJson = new JSONObject();
		tmpGroupJson.put("group_id", grpid);
		tmpGroupJson.put("group_name", IAMEncoder.encodeHTML(group.getGroupName()));
		tmpGroupJson.put("group_description", IAMEncoder.encodeHTML(groupDesc));
		tmpGroupJson.put("group_name_ejs", IAMEncoder.encodeJavaScript(group.getGroupName()));
		tmpGroupJson.put("group_description_ejs", IAMEncoder.encodeJavaScript(groupDesc));
		tmpGroupJson.put("group_strength", group.getMembersSize());
		tmpGroupJson.put("group_photo_url", enzgid);
		if(member != null){
			tmpGroupJson.put("is_moderator", member.isModerator());
		}
		// Members are fetched again from the personal group space. Closed or unknown users are
		// skipped, and the rest are keyed by display id.
		if(needMembers)
		{
			AccountsProto.Account.Group.GroupMember[] groupMembers = Accounts.getGroupMemberURI(AccountsConstants.PERSONAL_GROUP_SPACE, Long.valueOf(group.getZGID())).GETS();
			JSONObject group_members = new JSONObject();
			for(AccountsProto.Account.Group.GroupMember groupMember: groupMembers)
			{
				User user = Util.USERAPI.getUser(Util.getLong(groupMember.getZuid()));
				if(user != null && !user.isClosed()) {
					String createdBy = String.valueOf(group.getGroupOwnerZUID());
					JSONObject memDetails = getGroupMemberDetails(groupMember,zuid, createdBy);
					group_members.put(user.getDisplayId(), memDetails);
				}
			}
			tmpGroupJson.put("group_members", group_members);
		}
		if(member != null){
			// Invitations are shown only to moderators, and only when the caller asks for them.
			if(member.isModerator() && isIncludedPendingInvitations) {
				List<String> pendingEmails = new ArrayList<String>();
				List<String> rejectedEmails = new ArrayList<String>();
				AccountsProto.Account.Group.GroupInvitation gis[]  = Accounts.getGroupInvitationURI(AccountsConstants.PERSONAL_GROUP_SPACE, Long.valueOf(group.getZGID())).GETS();
				if(gis!=null && gis.length>0){
					for(AccountsProto.Account.Group.GroupInvitation gi : gis){
						// Status 0 goes to the pending list and 2 to the rejected list; other
						// statuses are ignored.
						if(gi.getInviteStatus() == 0){
							pendingEmails.add(gi.getInviteEmailId());
						}
						else if(gi.getInviteStatus() == 2) {
							rejectedEmails.add(gi.getInviteEmailId());
						}
					}
				}
				// Both lists are created above and are never null, so both keys are always set,
				// possibly to empty objects.
				if(pendingEmails!=null) {
					JSONObject invited_members = getGroupPendingInvitationDetails(pendingEmails);
					tmpGroupJson.put("pending_invitations", invited_members);
				}
				if(rejectedEmails!= null) {
					JSONObject rejectedMemberDetails = getGroupRejectedInvitationDetails(rejectedEmails);
					tmpGroupJson.put("rejected_invitations", rejectedMemberDetails);
				}
			}
		}
		return tmpGroupJson;
	}

    /**
     * Counts the user's configured MFA methods, keyed by MFA preference code: verified SMS
     * numbers, verified primary TOTP keys, app devices split by biometric type, hardware keys and
     * the EXO property. Methods with nothing configured have no key. A resource error gives null
     * instead of a map.
     */
    public static HashMap<Integer, Integer> getUserConfiguredModesVsCount(User user) {
        HashMap<Integer,Integer> configuredModesMap = new HashMap();
        try{
            Criteria c2 = new Criteria(Accounts.RESOURCE.USERMOBILE.MODE,
                              AccountsInternalConst.UserMobileMode.TFA_NUMBER.getValue())
                                                    .and(Accounts.RESOURCE.USERMOBILE.IS_VERIFIED, Boolean.valueOf(true));
            Accounts.UserMobileURI uri = Accounts.getUserMobileURI(user.getZaid(),user.getZuid()).getQueryString().setCriteria(c2).build();
                                  
            AccountsProto.Account.User.UserMobile[] ums = uri.GETS();
            // The SMS count is the number of verified numbers in TFA mode; recovery numbers do not
            // count.
            if(ums != null && ums.length>0){
                configuredModesMap.put(AccountsConstants.MFAPreference.SMS.dbValue(), ums.length);
            }

            // The count query runs only after the quick check finds a verified TOTP secret, so
            // users without one have no TOTP key.
            if(CSPersistenceAPIImpl.hasVerifiedSecretKey(user, AccountsInternalConst.TotpType.totp)){
                int count = (int)Accounts.getUserSecretKeyURI(user.getZaid(),user.getZuid()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERSECRETKEY.IS_PRIMARY, true).and(new Criteria(Accounts.RESOURCE.USERSECRETKEY.IS_VERIFIED, true))).build().COUNT();
                configuredModesMap.put(AccountsConstants.MFAPreference.TOTP.dbValue(), count);                       
            }
            AccountsProto.Account.User.UserDevice[] arr =  Accounts.getUserDeviceURI(user.getZaid(),user.getZuid()).GETS();
            if(arr != null && arr.length>0){
                for(AccountsProto.Account.User.UserDevice ud:arr){
                    // Devices whose app version is at least 2.0 are counted by biometric type.
                    // Other devices, including those with no valid version, fall to the setup-mode
                    // rule below. For example, two newer mfa-mode devices, one without biometrics
                    // and one with face unlock, give app 1 and biometric 1.
                    if(IAMUtil.isValid(ud.getAppVersion())&&Version.parse(ud.getAppVersion()).compareTo(Version.parse("2.0"))>=0){
                        if(ud.getMode() == AccountsInternalConst.DeviceAuthMode.mfa.getIntValue()){
                            // Only the no-biometric, face and touch types are counted; a newer
                            // device with any other biometric type adds nothing.
                            if(ud.getBioType() == AccountsInternalConst.BioType.NoBIO.getIntValue()){
                                configuredModesMap.put(AccountsConstants.MFAPreference.MYZOHO_APP.dbValue(), configuredModesMap.containsKey(AccountsConstants.MFAPreference.MYZOHO_APP.dbValue())?configuredModesMap.get(AccountsConstants.MFAPreference.MYZOHO_APP.dbValue())+1:1);
                            }
                            if(ud.getBioType() == AccountsInternalConst.BioType.FaceID.getIntValue() || ud.getBioType() == AccountsInternalConst.BioType.TouchID.getIntValue()){
                                configuredModesMap.put(AccountsConstants.MFAPreference.MYZOHO_BIOMETRIC.dbValue(), configuredModesMap.containsKey(AccountsConstants.MFAPreference.MYZOHO_BIOMETRIC.dbValue())?configuredModesMap.get(AccountsConstants.MFAPreference.MYZOHO_BIOMETRIC.dbValue())+1:1);
                            }
                        }
                    }
                    else
                    {
                        // Older devices count only when verified and when their setup mode is a
                        // one-auth app mode; that mode is mapped to its own preference code.
                        if(ud.getIsVerified() && AccountsConstants.MFAPreference.isOneAuthAppMode(ud.getSetupMode())){
                            Integer mfaPref = AccountsConstants.MFAPreference.valueOfInt(ud.getSetupMode()).dbValue();
                            configuredModesMap.put(mfaPref, configuredModesMap.containsKey(mfaPref)?configuredModesMap.get(mfaPref)+1:1);
                        }
                    }
                }
            }
            //HardwareKey
            AccountsProto.Account.User.YubikeyRegistrationData [] yub = Accounts.getYubikeyRegistrationDataURI(user.getZaid(),user.getZuid()).GETS();
            // Any non-null result sets the key, so an empty array stores a count of 0.
            if(yub != null){
                configuredModesMap.put(AccountsConstants.MFAPreference.HARDWARE_KEY.dbValue(), yub.length);
            }

            //EXO Star
            AccountsProto.Account.User.Properties exoProp = Accounts.getPropertiesURI(user.getZaid(),user.getZuid(), "IAM_EXO_PROPERTY").GET();//No I18N
            // The EXO method counts as one when the property value is exactly the text "true".
            if(exoProp != null && "true".equals(exoProp.getPropValue())){ //No I18N
                configuredModesMap.put(AccountsConstants.MFAPreference.EXO_STAR.dbValue(), 1);
            }

            return configuredModesMap;
        }
        catch(ResourceException e){
            LOGGER.log(Level.WARNING,"Exception occured when fetching user configured modes",e);
        }
        return null;
    }

    /**
     * Maps a device auth mode and biometric type to a preference code: mfa mode gives the
     * biometric code when the type is biometric and the app code otherwise. Any other mode gives
     * -1.
     */
    public static int getEquivalentPref(int mode,int biotype){
        if(mode == AccountsInternalConst.DeviceAuthMode.mfa.getIntValue()){
            return AccountsInternalConst.BioType.isBio(biotype)?AccountsConstants.MFAPreference.MYZOHO_BIOMETRIC.dbValue():AccountsConstants.MFAPreference.MYZOHO_APP.dbValue();
        }
        return -1;
    }

	/**
	 * Asset URLs join the request scheme, the configured domain, "/iam/", the cached static
	 * version and a fixed path, so all four builders change together when the version is
	 * refreshed.
	 */
	public static String getJSURL(HttpServletRequest request) {
    	String domain = AccountsConfiguration.getConfiguration("iam.static.js.domain","js.static-assets.example");//No I18N
		String jsurl = request.getScheme() + "://" + domain + "/iam/"+getStaticVersion()+"/components/js";//No I18N
		return jsurl;
	}

	public static String getCSSURL(HttpServletRequest request) {
    		String domain = AccountsConfiguration.getConfiguration("iam.static.css.domain","css.static-assets.example");//No I18N
		String jsurl = request.getScheme() + "://" + domain + "/iam/"+getStaticVersion()+"/components/css";//No I18N
		return jsurl;
	}
	public static String getIMGURL(HttpServletRequest request) {
	    	String domain = AccountsConfiguration.getConfiguration("iam.static.img.domain","img.static-assets.example");//No I18N
		String jsurl = request.getScheme() + "://" + domain + "/iam/"+getStaticVersion()+"/components/images";//No I18N
		return jsurl;
	}

	public static String getTPJSURL(HttpServletRequest request) {
    	String domain = AccountsConfiguration.getConfiguration("iam.static.js.domain","js.static-assets.example");//No I18N
		String jsurl = request.getScheme() + "://" + domain + "/iam/"+getStaticVersion()+"/components/tp_pkg";//No I18N
		return jsurl;
	}

	/**
	 * This URL uses its own version setting, defaulting to "v1", and never uses the cached static
	 * version.
	 */
	public static String getWMSJSURL(HttpServletRequest request) {
    	String domain = AccountsConfiguration.getConfiguration("iam.static.js.domain","js.static-assets.example");//No I18N
    	String wmsStaticVersion = AccountsConfiguration.getConfiguration("wms.static.version","v1");//No I18N
		String wmsjsurl = request.getScheme() + "://" + domain + "/ichat/"+wmsStaticVersion+"/js";//No I18N
		return wmsjsurl;
	}

	/**
	 * Loads the version on first use. A failed load leaves the cache null, so the next call tries
	 * again.
	 */
	private static String getStaticVersion() {
	    if(staticVersion != null)
		{
		    return staticVersion;
		}
		staticVersion = loadStaticVersion(false);
		return staticVersion;
	}

	/**
	 * Returns the configured version whenever it is set, in either mode; the properties file is
	 * read only when the setting is missing. A missing key or a failed read gives null.
	 */
	private static String loadStaticVersion(boolean checkOnlyConf)
	{
		String staticVersiontemp = AccountsConfiguration.getConfiguration("iam.new.static.version", null);//No I18N
		if(staticVersiontemp != null && checkOnlyConf)
		{
		    return staticVersiontemp;
		}
		FileInputStream fis = null;
		try{
			// Reaching this point with a configured value skips the file, so configuration always
			// takes precedence over the file.
			if(staticVersiontemp == null)
			{
			Properties properties = new Properties();
			fis = new FileInputStream(Main.getConfPath()+"/../blog/zohoaccounts.txt");//No I18N
			properties.load(fis);
			staticVersiontemp = (String) (properties.get("StaticVersion"));//No I18N
			}
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, null, ex);
		} finally {
			// The stream is closed in every case, including when opening the file failed and fis
			// is still null.
			RESTUtil.safeClose(fis);
		}
		return staticVersiontemp;
	}

	/**
	 * Replaces the cache only with a non-null value, so a missing setting together with an
	 * unreadable file keeps the version already in use.
	 */
	public static void reinitStaticVersion()
	{
	    String staticVersiontmp = loadStaticVersion(true);
		if(staticVersiontmp != null )
		{
			staticVersion = staticVersiontmp;
		}
	}

    /**
     * Counts the user's configured MFA methods that the domain policy allows, or every configured
     * method when the policy lists none. With configured counts SMS 2 and TOTP 1, a policy
     * allowing only SMS gives 2; with no policy it gives 3. A null map gives 0.
     */
    public static int mfaModesCount(User user) throws IAMException {
        try {
            HashMap<Integer,Integer> configurationsMap = getUserConfiguredModesVsCount(user);
            int count = 0;
            if(configurationsMap == null) { 
                return 0; 
            }
            List<String> allowedModeList =  com.zoho.accounts.internal.util.Util.getUserAuthDomainMFAPolicyModesList(user);

            if(allowedModeList!=null&&!allowedModeList.isEmpty())
            {
                for(String allowedMode:allowedModeList)
                {
                    // Policy entries are strings parsed as integer preference codes; an entry that
                    // is not a number throws NumberFormatException.
                    if (configurationsMap.containsKey(Integer.parseInt(allowedMode))){
                        count=count+configurationsMap.get(Integer.parseInt(allowedMode));
                    }
                }
            }
            else
            {
                for(int i:configurationsMap.keySet()){
                    count=count+configurationsMap.get(i);                    
                }
            }
            return count;
        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Exception while fetching mfa data : ", e);
            throw new IAMException(IAMException.IAMErrorCode.Z101);
        }
    }

    /**
     * Sets the user's TFA status and preferred method and returns true. When both values already
     * match, it returns at once without writes, alerts or mails. Otherwise it deletes reusable TFA
     * tickets, removes recovery codes when TFA is turned off, then sends an alert and a
     * notification mail.
     */
    public static boolean changeMFAPreference(User user, int status, int preference) throws IAMException {
        try {
			AccountsProto.Account.User.Preference prefer = (AccountsProto.Account.User.Preference) RestProtoUtil.GET(Accounts.getPreferenceURI(user.getZaid(), user.getZuid()));
            if (prefer != null && prefer.getUserTfaStatus() == status && prefer.getTfaPrefOption() == preference)
                return true;
            // The preference is written before the tickets are deleted, so sessions created
            // afterwards see the new setting.
            RestProtoUtil.POSTonPUT(Accounts.getPreferenceURI(user.getZaid(), user.getZuid()), AccountsProto.Account.User.Preference.newBuilder()
                    .setUserTfaStatus(status)
                    .setTfaPrefOption(preference)
                    .build());
            // Only TFA tickets that are not one-time tokens are removed; one-time tokens are left
            // alone.
            RestProtoUtil.DELETE(Accounts.getAuthTokenURI(user.getZaid(), user.getZuid()).getQueryString().setCriteria(
                    new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE, AccountsConstants.TokenType.tfaticket.name())
                            .and(Accounts.RESOURCE.AUTHTOKEN.IS_ONE_TIME_TOKEN, false))
                    .build());
            // Status 0 means TFA is turned off, which also clears the stored recovery codes.
            if (status == 0)
                CSPersistenceAPIImpl.deleteTFARecoveryCodes(IAMUtil.getLong(user.getZuid()));
            AlertUtil.sendMFAUpdateAlert(IAMUtil.getCurrentRequest(), user, status, preference);
            Util.sendTFAStatusNotificationMail(IAMUtil.getCurrentRequest(), user, false);
            return true;
        } catch (IAMException e) {
            LOGGER.log(Level.WARNING, "Exception Changing MFA preference : ", e);
            // The error is rethrown through the internal helper; the false return is reached only
            // if that helper returns normally.
            com.zoho.accounts.internal.util.Util.throwIAMException(e);
            return false;
        }
        finally {
            // The current user's ticket cache is cleared on every path, including the early return
            // and errors, so later reads within the request reload the preference.
            TicketManager.clearCurrentUserCache();
        }
    }

    /**
     * Org users whose org has a password policy get that policy's limits, plus the remaining
     * minimum age and days to expiry when a password record is given. Everyone else, including a
     * null user or an org without a policy, gets the configured defaults.
     */
    public static JSONObject getPasswordPolicy(User user, AccountsProto.Account.User.Password password) throws IAMException {
        if (user != null) {
            JSONObject ppJson = new JSONObject();
            PasswordPolicy pp = user.isOrgUser() ? Util.USERAPI.getPasswordPolicy(user.getZuid()) : null;
            if (pp != null) {
                ppJson.put("min_length", pp.getMinimumPasswordLength());
                ppJson.put("max_length", pp.getMaximumPasswordLength());
                ppJson.put("check_contains_login_name", AccountsConfiguration.getConfiguration("enable.password.emailId.check", "true"));
                ppJson.put("min_length_to_ignore_char_checks", IAMUtil.getInt(AccountsConfiguration.getConfiguration("min.password.length.ignore.check", "12")));
                ppJson.put("min_spl_chars", pp.getMinimumSpecialChars());
                ppJson.put("min_numeric_chars", pp.getMinimumNumericChars());
                ppJson.put("mixed_case", pp.isMixedCaseEnforced());
                ppJson.put("password_history", pp.getNumberOfPasswordsToRember());
                // Minimum age and expiry are included only when set: an age above 0, and expiry
                // days other than -1.
                if (pp.getPasswordMinAge() > 0) {
                    ppJson.put("password_min_age", pp.getPasswordMinAge());
                }
                if (pp.getPasswordExpiryDays() != -1) {
                    ppJson.put("expiry_days", pp.getPasswordExpiryDays());
                }
                if (password != null) {
                    if (pp.getPasswordMinAge() > 0) {
                        // Remaining minimum age is in milliseconds: with a minimum age of 86400000
                        // and a password changed 3600000 ms ago, 82800000 remains, and the
                        // localized warning is added.
                        long ageRemaining = pp.getPasswordMinAge() - (System.currentTimeMillis() - password.getModifiedTime());
                        if (ageRemaining > 0) {
                            ppJson.put("password_age_remaining", ageRemaining);
                            ppJson.put("password_age_warning", PasswordValidator.getErrorMessage(IAMUtil.getCurrentRequest(), IAMException.IAMErrorCode.PP116));
                        }
                    }
                    if (pp.getPasswordExpiryDays() != -1) {
                        // Days remaining are counted from the last change, or from registration
                        // when no change time above 0 is stored. For example, a 90-day policy and
                        // a change 30 whole days ago give 60; an expired password gives a negative
                        // value.
                        ppJson.put("days_remaining", pp.getPasswordExpiryDays() - TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - (password.getModifiedTime() > 0 ? password.getModifiedTime() : user.getRegisteredTime())));
                    }
                }
                return ppJson;
            }
        }
        return getZohoDefaultPasswordPolicy();
    }

    /**
     * Defaults come from configuration keys; the fallback strings shown are used when a key is
     * missing.
     */
    private static JSONObject getZohoDefaultPasswordPolicy() {
        JSONObject ppJson = new JSONObject();
        ppJson.put("min_length", Util.getUserPasswordDefaultMinLength());
        ppJson.put("max_length", Util.getUserPasswordDefaultMaxLength());
        ppJson.put("check_contains_login_name", Boolean.valueOf(AccountsConfiguration.getConfiguration("enable.password.emailId.check", "true")));
        ppJson.put("min_length_to_ignore_char_checks", IAMUtil.getInt(AccountsConfiguration.getConfiguration("min.password.length.ignore.check", "12")));
        ppJson.put("min_spl_chars", IAMUtil.getInt(AccountsConfiguration.getConfiguration("min.password.special.character", "1")));
        ppJson.put("min_numeric_chars", IAMUtil.getInt(AccountsConfiguration.getConfiguration("min.password.numeric.character", "1")));
        ppJson.put("mixed_case", Boolean.valueOf(AccountsConfiguration.getConfiguration("enable.password.mixedcase.check", "true")));
        ppJson.put("password_history", IAMUtil.getInt(AccountsConfiguration.getConfiguration("min.password.history", "1")));
        return ppJson;
    }

    /**
     * Sets one true/false flag per OAuth provider in rootMap. Providers named in hide_idps or in a
     * per-provider "hide…=true" parameter are false, and the rest follow the common enablement
     * check. The tq, gapps and icloud providers get no key at all.
     */
    public static void checkFSEnabled(Map<String,Object> rootMap, HttpServletRequest request){
        Set<String> hidefs = null;
        if (Util.isValid(request.getParameter("hide_idps"))) {
            // hide_idps is a comma-separated list split without trimming, so "google, apple"
            // stores " apple" with a space, and that entry matches no provider.
            hidefs = new HashSet(Arrays.asList(request.getParameter("hide_idps").split(",")));
        } else {
            hidefs = new HashSet<String>();
        }

        if("true".equals(request.getParameter("hidegooglesignin"))) {
            hidefs.add(AccountsInternalConst.OAuthProvider.google.name());
        }
        if("true".equals(request.getParameter("hideazure"))) {
            hidefs.add(AccountsInternalConst.OAuthProvider.azure.name());
        }        
        if ("true".equals(request.getParameter("hidefbconnect"))) {
            hidefs.add(AccountsInternalConst.OAuthProvider.facebook.name());
        }
        if("true".equals(request.getParameter("hidebaidu"))) {
            hidefs.add(AccountsInternalConst.OAuthProvider.baidu.name());
        }
        if("true".equals(request.getParameter("hidedouban"))) {
            hidefs.add(AccountsInternalConst.OAuthProvider.douban.name());
        }
        if("true".equals(request.getParameter("hideweibo"))) {
            hidefs.add(AccountsInternalConst.OAuthProvider.weibo.name());
        }
        if("true".equals(request.getParameter("hideqq"))) {
            hidefs.add(AccountsInternalConst.OAuthProvider.qq.name());
        }
        if("true".equals(request.getParameter("hideslack"))) {
            hidefs.add(AccountsInternalConst.OAuthProvider.slack.name());
        }
        if("true".equals(request.getParameter("hideyahoosignin"))) {
            hidefs.add(AccountsInternalConst.OAuthProvider.yahoo.name());
        }
        if("true".equals(request.getParameter("hidewechat"))) {
            hidefs.add(AccountsInternalConst.OAuthProvider.wechat.name());
        }
        if("true".equals(request.getParameter("hidelinkedin"))) {
            hidefs.add(AccountsInternalConst.OAuthProvider.linkedin.name());
        }
        if ("true".equals(request.getParameter("hidetwitter"))) {
            hidefs.add(AccountsInternalConst.OAuthProvider.twitter.name());
        }
        if ("true".equals(request.getParameter("hideapple"))) {
            hidefs.add(AccountsInternalConst.OAuthProvider.apple.name());
        }
        if("true".equals(request.getParameter("hideintuit"))) {
            hidefs.add(AccountsInternalConst.OAuthProvider.intuit.name());
        }
        if("true".equals(request.getParameter("hideadp"))) {
            hidefs.add(AccountsInternalConst.OAuthProvider.adp.name());
        }
        for (AccountsInternalConst.OAuthProvider oauthProvider : AccountsInternalConst.OAuthProvider.values()) {
            if (oauthProvider.name()!=AccountsInternalConst.OAuthProvider.tq.name() && oauthProvider.name()!=AccountsInternalConst.OAuthProvider.gapps.name() && oauthProvider.name()!=AccountsInternalConst.OAuthProvider.icloud.name() ) {
                // The lookup lower-cases the provider name, so hide_idps entries must be
                // lower-case; hide_idps=google,apple sets both of those providers to false.
                if (hidefs.contains(oauthProvider.name().toLowerCase())) {
                    rootMap.put(oauthProvider.name(), false);
                } else {
                    rootMap.put(oauthProvider.name(), Util.isCommonFSEnabledFor(oauthProvider.name()));
                }
            }
        }
    }
}
