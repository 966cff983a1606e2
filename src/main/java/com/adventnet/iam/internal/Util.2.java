package com.adventnet.iam.internal;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Role;
import com.adventnet.iam.User;
import com.adventnet.zoho.Main;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.CountryDetails;
import com.zoho.accounts.LanguageDetails;
import com.zoho.accounts.TimeZoneDetails;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.accounts.phone.SMSUtil;
import com.zoho.iam2.rest.ProtoUtil;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import org.yaml.snakeyaml.Yaml;

public class Util
{
    public static final char[] JS_SPECIALCHARS = {'\r', '\n', '"', '\'', '/', '\\'};
    public static final String[] JS_REPL_SPECIALCHARS = {"\\r", "\\n", "\\\"", "\\\'", "\\/", "\\\\"};
    
    private static HashMap<String,String> timeZones_Countries = null;
    private static Map<String , Map> extraCountriesMap = new HashMap<String, Map>();
    private static ArrayList<TimeZoneDetails> groupedTimeZoneMeta = new ArrayList<TimeZoneDetails>() ;
    private static ArrayList<TimeZoneDetails> timeZoneDetailsMeta = new ArrayList<TimeZoneDetails>() ;
    
    @Deprecated
    static class TimezoneDetails implements Comparable<TimezoneDetails>
    {
    	 private String timeZoneId = null;
    	 private String timezoneString = null;
    	 long offset = -1;
    	 
    	 public TimezoneDetails( String timeZoneId , String timezoneString , long offset )
    	 {
    		 this.timeZoneId = timeZoneId;
    		 this.timezoneString = timezoneString;
    		 this.offset = offset;
    	 }
    	 
    	 public String getTimezoneId() {
    		 return this.timeZoneId;
    	 }
    	 
    	 public String getTimezoneString() {
    		return this.timezoneString;
    	}
    	 
    	 @Override
    	 public int compareTo (TimezoneDetails o) {
			Long obj1 = new Long(offset);
			Long obj2 = new Long(o.offset);
			return obj1.compareTo(obj2);
    	 }
    }
    
    /**
     * Builds the cache once, under the class lock. Grouped zones stand in for their members.
     * Listed exclusions and group members are dropped from the JDK zone IDs, and the remaining IDs
     * are added singly. If the file cannot be read, every available ID is listed on its own.
     */
    private static synchronized void constructCompressedTimeZoneList() {
    	
    	// Callers check the size without the lock, so this second check stops a list from being
    	// filled twice.
    	if ( groupedTimeZoneMeta.size() == 0) {
    		
    		Map<String,Map> foo;
    		ArrayList<String> array;
    		try (InputStream fis = new FileInputStream(Main.getIAMPath() + "/locale/timezone_list.yml")) {
       			Map<String,Map> foo1 = (Map<String,Map>)new Yaml().load(fis);
    			foo = (Map<String,Map>)foo1.get("groups");
    			array = (ArrayList<String>) foo1.get("compressed_excluded");
    		}
    		catch(Exception e)
    		{
                logger.log(Level.WARNING,"@@@ Exception while Reading compressed list yml",e);
                foo = new HashMap<>();
    			array = new ArrayList<String>();
    		}
            for ( String iter : foo.keySet() )
            {
            	 List<String> subList = (List<String>) foo.get(iter).get("group");
            	 TimeZoneDetails temp = TimeZoneDetails.getTimeZoneDetailsFromId(iter,subList);
            	 groupedTimeZoneMeta.add(temp);
            	 // Both the group members and the group's own ID are excluded, so neither shows up
            	 // again as a separate entry.
            	 array.addAll(subList);
            	 array.add(iter);
            }
            
            List<String> bar=new ArrayList(Arrays.asList(TimeZone.getAvailableIDs())); 
   			bar.removeAll(array);
    		for (String iter : bar ) {
                groupedTimeZoneMeta.add(TimeZoneDetails.getTimeZoneDetailsFromId(iter));
    		}
            // Sorted by TimeZoneDetails' natural order, so callers receive a list that is already
            // ordered.
            Collections.sort(groupedTimeZoneMeta);
    	}
    }
    
    /**
     * Loads the full zone list once, minus the IDs under "excluded_list". If the file cannot be
     * read, no IDs are excluded.
     */
    private static synchronized void constructAllTimeZoneList() {
    	
    	if ( timeZoneDetailsMeta.size() == 0) {
    		ArrayList<String> array;
           	try(InputStream fis = new FileInputStream(Main.getIAMPath() + "/locale/timezone_list.yml")) {
    			Map<String,Map> foo1 = (Map<String,Map>)new Yaml().load(fis);
    			array = (ArrayList<String>) foo1.get("excluded_list");
    		}
    		catch(Exception e)
    		{
                logger.log(Level.WARNING,"@@@ Exception i n Rea ding timezone_list.yml",e);
    			array = new ArrayList<String>();
    		}  
           	List<String> bar=new ArrayList(Arrays.asList(TimeZone.getAvailableIDs())); 
  			bar.removeAll(array);
   		 	for ( String iter : bar ) {
                timeZoneDetailsMeta.add(TimeZoneDetails.getTimeZoneDetailsFromId(iter));
   		 	}
            Collections.sort(timeZoneDetailsMeta);
    	}

    }
    
    /**
     * Returns fresh wrappers with display names localised for a supported language. An unsupported
     * or empty language falls back to the configured default.
     */
    public static ArrayList<TimeZoneDetails> getCompressedTimeZoneDetailsList( String lan ) {
    	
    	if (groupedTimeZoneMeta.size() == 0) {
        	constructCompressedTimeZoneList();
    	}
    	
    	lan = getSupportedLanguageCode(lan);
    	ArrayList<TimeZoneDetails> retArray = new ArrayList<TimeZoneDetails>();

    	
    	for( TimeZoneDetails timezoneDetails : groupedTimeZoneMeta )
        {
    		// Unlike getAllTimeZoneDetailsList, this wraps the cached data map itself, so the
    		// setDisplayName call below may write into the cached entry.
    		TimeZoneDetails local = new TimeZoneDetails(timezoneDetails.data);
    		// Display names are turned into message keys by collapsing each run of '/', '\', '#',
    		// '?', whitespace, parentheses and '&' into one dot and upper-casing. For example
    		// "(GMT+5:30) India" becomes ".GMT+5:30.INDIA".
    		String disp = I18NUtil.getMessage(I18NUtil.getLocale(lan),"IAM.TIMEZONE.DISPLAYNAME."+timezoneDetails.getDisplayName().replaceAll("[/\\\\#\\?\\s\\(\\)&]+", ".").toUpperCase());
    		// A lookup with no message comes back starting with "???" plus the key, so the display
    		// name is kept and no such placeholder is shown.
    		if ( !disp.startsWith("???IAM.TIMEZONE.DISPLAYNAME.") ) {
    			local.setDisplayName(disp);
    		}
            retArray.add(local);
        }

    	return retArray;
    	
    }
    
    /**
     * Returns copies of the cached entries with display names localised. The cache itself stays in
     * the server's base form.
     */
    public static ArrayList<TimeZoneDetails> getAllTimeZoneDetailsList( String lan ) {
    	if ( timeZoneDetailsMeta.size() == 0 ) {
    		constructAllTimeZoneList();
    	}
    	lan = getSupportedLanguageCode( lan );	 
    	ArrayList<TimeZoneDetails> retArray = new ArrayList<TimeZoneDetails>();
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
    
    public static final Logger logger = Logger.getLogger(Util.class.getName());    
    /**
     * Combines the JDK ISO countries with the extra countries from the yml file, each with a
     * localised name and ISD code. Returns null on any failure.
     */
    public static ArrayList<CountryDetails> getCountryDetailsList(String lan)
	{

        ArrayList<CountryDetails> retArray = new ArrayList<CountryDetails>();
	    
        try 
        {
        	
        	String [] countries = Locale.getISOCountries();
    	
            for(String country : countries)
            {
            	
            	Locale cnLocale = new Locale(lan,country);
            	
            	CountryDetails cd =  new CountryDetails( cnLocale.getCountry().toLowerCase(), cnLocale.getISO3Country().toLowerCase() , cnLocale.getDisplayCountry( cnLocale ), SMSUtil.getISDCode(cnLocale.getCountry().toLowerCase())) ;
	            
	            retArray.add( cd );
            }
            
            // The extra countries are loaded lazily with a check inside and outside the lock. The
            // field is reassigned inside the lock, so later callers lock on the new map. If the
            // load fails, the map stays empty and the next call tries again.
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
            	// Each extra country needs an "iso3" entry. Without one, the call fails and the
            	// whole method returns null.
            	CountryDetails cd =  new CountryDetails( iter.toLowerCase(), map.get("iso3").toLowerCase() , getI18NMsg(lan, map.get("i18n_key")), SMSUtil.getISDCode(iter)) ;
            	retArray.add( cd );
            }
                        
            // Sorted by CountryDetails' natural order.
            Collections.sort(retArray);
            return retArray;
        } 
        catch (Exception e) 
        {
        	logger.log(Level.WARNING,null,e);
            return null;
        }

		
    }

    public static ArrayList<LanguageDetails> getLanguageDetails()
	{
		
    	ArrayList<LanguageDetails> langList = new ArrayList<LanguageDetails>();
    	String[] langs =  Locale.getISOLanguages();
    	
    	for ( String lan : langs ) 
    	{
    		Locale loc = new Locale(lan);
    		langList.add(new LanguageDetails(loc.getLanguage().toLowerCase(),loc.getDisplayLanguage(loc)));
    	}
    	
    	Collections.sort(langList); 
    	return langList;
    	
		
	}
    
    /**
     * Builds a JS array of [id, label] pairs from timezones_<lan>.properties. Only lines with
     * exactly one '=' are used.
     */
    public static String tz(String lan)
    {
        try
        {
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
                	// The offset is taken at the moment of the call, so the order and labels can
                	// change when daylight saving starts or ends.
                	long offset = tzone.getRawOffset();
                	if( tzone.inDaylightTime(date) )
                	{
                		offset +=  tzone.getDSTSavings();
                	}
                	// The "GMT +h:mm" label from the file is replaced with the offset in effect
                	// now, with daylight saving counted. For example 19800000 ms gives "UTC +5:30"
                	// and -12600000 gives "UTC -3:30". The hour part carries the sign and the
                	// minutes use Math.abs, so the minus sign is never doubled.
                	listOfTimeZones.add(new TimezoneDetails(tt[0],tt[1].replaceFirst("GMT [+-]\\d{1,2}:\\d{1,2}", String.format("UTC %s%d:%02d",  offset < 0 ? "" : "+"  ,offset / (1000 * 60 * 60)  ,  Math.abs((offset / (1000 * 60)) % 60) ) ),offset));
                	
                }
            }
            
            // Sorts by the current offset in milliseconds, west to east.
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
           // Drops the trailing comma. If no line matched, this removes the opening "[" and the
           // result is just "]".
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
    
    /**
     * Builds a JS array of [name, code] pairs in the given language, followed by the extra
     * countries. Names are not escaped.
     */
    public static String cn(String lan)
    {
        
        try
        {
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
            	String country_display_in_lang = getI18NMsg(lan,map.get("i18n_key"));
            	strBuf.append("[\"");
                strBuf.append(country_display_in_lang);
                strBuf.append("\",\"");
                strBuf.append(iter);
                strBuf.append("\"]");
                strBuf.append(',');
            }
            
            // If there are no ISO countries and no extra countries, this removes the opening "["
            // instead of a comma.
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

            // With no "key=value" lines, this removes the opening "[" and the result is "]".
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

    /**
     * Looks up by lower-cased code. Throws if country_Code is null, or if the load failed and the
     * map is still null.
     */
    public static String countryToTimeZone(String country_Code)
    {
        if ( timeZones_Countries == null ) {
            initCountryToTimeZone();
        }
    	return timeZones_Countries.get(country_Code.toLowerCase());
    }
    
    /**
     * Each value in the map may be a comma-separated list of zone IDs, which is how
     * getCountryCodefromTimeZoneID reads it.
     */
    private static synchronized void initCountryToTimeZone()
    {
        try
        {
            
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
                 
                 // The map is published only after it is fully built, so readers without the lock
                 // never see a partial map.
                 timeZones_Countries = temp;

            }
            
            
        }
        catch (Exception e)
        {   
            logger.log(Level.WARNING,null,e);
        }

    }

    /**
     * Linear scan with case-insensitive matching that ignores surrounding spaces. When several
     * countries list the same zone, the one found first in HashMap order wins.
     */
    public static String getCountryCodefromTimeZoneID( String timeZoneID )
    {
        try
        {
        	if ( timeZones_Countries == null ) {
        		initCountryToTimeZone();
        	}
        	
        	if ( timeZones_Countries != null ) {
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
                // When the display name is one of the values in threetotwo, the entry is
                // relabelled with the display name of the locale built from that value's key.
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
            // A comma follows every entry, including null values that append nothing, so null
            // values leave empty slots such as ",,".
            strBuf.append(",");
        }
        // Only the final comma is removed. An empty map gives "[]".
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
        // Treats Boolean.TRUE or Integer 1 as true. Long 1L and the string "true" are not.
        return Boolean.TRUE.equals(value) || Util.INT_ONE.equals(value);
    }

    public static String trimTrailingStr(String value, String trimStr)
    {
        if(isValid(value) && isValid(trimStr))
        {
            int lastIdx = value.lastIndexOf(trimStr);
            // The > 0 test means a match at index 0 is left alone. For example ("abc", "abc")
            // returns "abc", while ("xabc", "abc") returns "x". The match is cut at its last
            // occurrence even if it is not at the end.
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
        // Numbers and booleans are returned as text without escaping.
        if (str instanceof Number || str instanceof Boolean) {
            return String.valueOf(str);
        } else {
            return replaceChar(str, matchChar, replaceStr);
        }
    }

    /**
     * matchChar[j] is replaced with replaceStr[j], so both arrays must be the same length. The
     * builder is only created at the first match, so unchanged input returns the same string
     * without copying.
     */
    public static String replaceChar(Object str, char[] matchChar, String[] replaceStr)
    {
        if (str == null) return null;
        String strToEsc = String.valueOf(str);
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
            // Returns -1 for invalid or unparsable input, so -1 cannot be told apart from a real
            // -1.
            return isValid(str) ? Long.parseLong(str) : -1L;
        }
        catch (NumberFormatException ex)
        {
            return -1L;
        }
    }

    public static long ZUID(HttpServletRequest request)
    {
        return getLong(request.getParameter("IAM_ZUID"));
    }

    public static List getStringAsList(String roleStr, String delim)
    {
        if(roleStr == null)
        {
            return null;
        }
        // A null delimiter becomes "", and splitting on "" breaks the string into single
        // characters. The delimiter is read as a regular expression.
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
        // Returns the part before the '@', or the whole string when there is no '@'.
        return index == -1 ? emailId : emailId.substring(0, index);
    }
    
    /**
     * For example, "123e4567-e89b-12d3-a456-426614174000" becomes
     * "123e4567e89b12d3a456426614174000", 32 hex characters.
     */
    public static String generateDashFreeUUID()
    {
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
        Map<String,Role> roleCache = ProtoUtil.getRoleCache();
        if (roleCache == null) {
            try {
                ProtoUtil.initRoles();
            } catch (IAMException ex) {
                logger.log(Level.WARNING, null, ex);
            }
            // Read again after a failed init, so the result may still be null.
            roleCache = ProtoUtil.getRoleCache();
        }
        return roleCache;
    }    
    
    public static String getSupportedLanguageCode ( String language) {
    	
    	if ( language == null || language.trim().isEmpty() || !isLanguageSupported(language) ) {
    		List<String> list = AccountsConfiguration.SUPPORTED_LANGUAGES.getPartitionedValueAsList();
    		// Falls back to the first configured supported language, or to "en" when none are
    		// configured.
    		language = ( list != null && list.size() > 0 ) ? list.get(0) : "en";
    	}
    	
    	return language;
    	
    }
    
    public static String getCharacterSet (String language) {
    	
    	language = getSupportedLanguageCode(language);
    	// Japanese gets ISO-2022-JP, and every other language gets UTF-8.
    	if ( language.equals("ja") ) {
    		return "ISO-2022-JP";
    	}
    	
    	    return "UTF-8";
    }
    
    public static Locale getLocale ( HttpServletRequest request ) {
    	return getLocale(request,false);
    }
    
    /**
     * Priority is the service_language parameter (lang_COUNTRY), then the current user's settings,
     * then the request locale. The literal "null" is treated as absent. With isJDK set, an
     * explicit language is used as given rather than checked against the supported list.
     */
    public static Locale getLocale ( HttpServletRequest request, boolean isJDK ) {
    	String service_language = request.getParameter("service_language");
    	String language = "";
    	String country = "";
    	
    	if ( service_language != null && !service_language.equals("null")  ) {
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
    	if (  language == null || language.trim().isEmpty() ) {
    		myLocale = request.getLocale();
    		language = myLocale.getLanguage();
    		country = myLocale.getCountry();
    		language = getSupportedLanguageCode ( language );
    		// The browser's country is kept even when its language is replaced by the default.
    		myLocale = new Locale(language,country);
    	} 
    	else {
    		language = (isJDK) ? language : getSupportedLanguageCode ( language );
    		myLocale = new Locale(language,country);
    	}
    	
    	return myLocale;
    	
    	
    }
    
	@Deprecated
	public static String getI18NMsg(HttpServletRequest request, String key, Object ...params)
	{
		return I18NUtil.getMessage(key, params);
	}	
}
