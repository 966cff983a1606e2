/*
 * Resolves the locale for a user or request and looks up localized, formatted messages.
 * initSupportedLanguages must run first: it fills localeCache, which the locale and
 * supported-language methods read without a null check. A message is searched in three resource
 * bundles in turn, retried with the default locale, and then has its partner placeholders
 * replaced. A key that is never found yields the marker "???key???", which getMessageOrDefault,
 * getExceptionMessage and isValidI18NMessage test for.
 */
package com.zoho.accounts.internal.util;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.PartnerAccount;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.PartnerAccountUtil;
import com.adventnet.zoho.Main;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.resource.ResourceException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class I18NUtil {
	
	private static final Logger LOGGER = Logger.getLogger(I18NUtil.class.getName());
	private static String defaultLanguage = "en";
  private static String defaultCountry = "US";
	/**
	 * Null until initSupportedLanguages runs; it is then replaced by a single assignment, so
	 * readers see either the old map or the complete new one.
	 */
	private static Map<String, Locale> localeCache = null;
	/**
	 * Holds "Bundle-locale" entries for bundles that threw MissingResourceException, so later
	 * lookups skip reloading them. Entries are never removed, and the synchronized list allows
	 * concurrent request threads to add to it.
	 */
	private static List<String> dontHaveLocale = Collections.synchronizedList(new ArrayList<String>());
	
	public static void initSupportedLanguages()
	{
		List<String> languages = AccountsConfiguration.SUPPORTED_LANGUAGES.getPartitionedValueAsList();
		// The first configured language becomes the default, so the configured list must have at
		// least one entry.
		defaultLanguage = languages.get(0);

		Map<String, Locale> map = new HashMap<String,Locale>();

		for(String language : languages) {
			// Example: "zh_TW" splits into two parts and becomes Locale("zh","TW"); "en" becomes
			// Locale("en"); three parts also add a variant.
			String[] lang_details = language.split("_");
			if(lang_details.length == 3)
			{
				map.put(language, new Locale(lang_details[0], lang_details[1], lang_details[2]));
			}
			else if(lang_details.length == 2)
			{
				map.put(language, new Locale(lang_details[0], lang_details[1]));
			}
			else
			{
				map.put(language, new Locale(language));
			}
		}

		if(!map.containsKey(getDefaultLanguage()))
		{
			map.put(getDefaultLanguage(), new Locale(getDefaultLanguage()));
		}

		localeCache = map;
		LOGGER.log( Level.FINE, "I18N loaded, Default Language : {0}, Supported : {1}" , 
				new Object[]{ defaultLanguage, localeCache});
	}

	public static String getDefaultLanguage()
	{
		return defaultLanguage;
	}
	
	public static Locale getDefaultLocale()
	{
		return localeCache.get(getDefaultLanguage());
	}

	public static Locale getLocale()
	{
		return getLocale(IAMUtil.getCurrentUser());
	}

	/**
	 * Precedence: the user's language if it is supported (with the user's country when valid),
	 * then a supported service_language request parameter, then the request's own locale, and the
	 * default locale only when there is no current request.
	 */
	public static Locale getLocale(User user)
	{
		if(user != null && user.getLanguage() != null && localeCache.containsKey(user.getLanguage()))
		{
			if(IAMUtil.isValid(user.getCountry()))
			{
				return getLocale(user.getLanguage(), user.getCountry());
			}
			return getLocale(user.getLanguage());
		}

		HttpServletRequest request = IAMUtil.getCurrentRequest();
		if(request != null)
		{
			String language = request.getParameter("service_language");
			if(IAMUtil.isValid(language) && localeCache.containsKey(language))
			{
				return getLocale(language);
			}
			else
			{
				return request.getLocale();
			}
		}
		else
		{
			return getDefaultLocale();
		}
	}
	
	/**
	 * Lookup uses the lowercased value. An unknown value with two or three parts is still built
	 * into a Locale, even if unsupported: "pt_BR" missing from the cache returns
	 * Locale("pt","BR"). An unknown single part falls back to the default locale.
	 */
	public static Locale getLocale(String language)
	{
		if(!Util.isValid(language))
		{
			return getDefaultLocale();
		}

		if(!localeCache.containsKey(language.toLowerCase()))
		{
			String[] lang_details = language.split("_");
			language = lang_details[0];
			if(lang_details.length == 3)
			{
				return new Locale(lang_details[0], lang_details[1], lang_details[2]);
			}
			else if(lang_details.length == 2)
			{
				return new Locale(lang_details[0], lang_details[1]);
			}
		}

		return localeCache.containsKey(language.toLowerCase()) ? localeCache.get(language.toLowerCase()) : getDefaultLocale();
	}
	
	/**
	 * An unsupported language becomes the default language; a missing country falls back to the
	 * configured default country, then to "US".
	 */
	public static Locale getLocale(String language, String country)
	{
		language = getSupportedLanguage( language );

		if(!Util.isValid(country))
		{
		  //fall back to the configured default country, then to defaultCountry
		  country = com.adventnet.iam.internal.Util.getDefaultCountry();            
		  country = country != null ? country : defaultCountry;
		}
		
		return new Locale(language, country);
	}

	/**
	 * The first bundle that holds the key wins, in the order I18NResources, MessageResources,
	 * Rebrand. A key missing from a loaded bundle only gives null, but only the last two bundles
	 * guard their loading, so a missing I18NResources bundle throws out of this method.
	 */
	private static String getRawI18NMessage(Locale locale, String key, Object ... params)
	{
		ResourceBundle rb = null;
		String message = null;

		//I18N RB
		rb = ResourceBundle.getBundle( Main.resourcePackagePrefix + "I18NResources", locale);
		try {
			message = rb.getString(key);
		}catch(Exception e) {
			message = null;
		}

		//MessageResources RB
		if(message == null && !dontHaveLocale.contains("MessageResources-" + locale.toString())) {
			try {
				rb = ResourceBundle.getBundle(Main.resourcePackagePrefix + "MessageResources", locale);
				try {
					message = rb.getString(key);
				} catch(Exception e) {
					message = null;
				}
			} catch (Exception e) {
				if(e instanceof MissingResourceException) {
					dontHaveLocale.add("MessageResources-" + locale.toString());
				}
				else {
					LOGGER.log( Level.SEVERE, "Exception while loading resource bundel for MessageResources", e);
				}
				message = null;
			}
		}
		
		//Rebrand RB
		//to make sure its loaded only when needed
		//if locale file itself not available, no need to keep loading it
		if(message == null && !dontHaveLocale.contains("Rebrand-" + locale.toString()))
		{
			try
			{
				rb = ResourceBundle.getBundle( Main.resourcePackagePrefix + "Rebrand", locale);
				try
				{
					message = rb.getString(key);
				}
				catch(Exception e)
				{
					message = null;
				}
			}
			catch(Exception e)
			{
				if(e instanceof MissingResourceException)
				{
					dontHaveLocale.add("Rebrand-" + locale.toString());
				}
				else
				{
					LOGGER.log( Level.SEVERE, "Exception while loading resource bundel for Rebrand", e);
				}
				message = null;
			}
		}

		if(message == null)
		{
			return null;
		}

		// The pattern follows MessageFormat quoting rules, and any apostrophes left in the
		// formatted result are turned into the HTML entity &#39;.
		MessageFormat formatter = new MessageFormat("");
		formatter.setLocale(locale);
		formatter.applyPattern(message); 

		String msg = formatter.format(params);
		if(msg != null && !msg.trim().isEmpty())
		{
			msg = msg.replaceAll("'", "&#39;");
		}
		return msg;
	}
	
	public static String getMessage(User user, String key, Object ... params)
	{
		return getMessage(getLocale(user), key, params);
	}

	public static String getMessage(String key, Object ... params)
	{
		return getMessage(getLocale(), key, params);
	}
	
	public static String getMessage(PartnerAccount partnerAccount, Locale locale, String key, Object ... params)
	{
		String msg = getMessageWithFallback(partnerAccount, locale, key, params);
		return msg != null ? msg : "???" + key+ "???";
	}
	
	/**
	 * Same lookup as getMessage, but returns the bare key instead of the "???" marker when no
	 * message is found.
	 */
	public static String getICRESTFromatMessage(PartnerAccount partnerAccount, Locale locale, String key,Object ... params)
	{
		String msg = getMessageWithFallback(partnerAccount, locale, key, params);
		return msg != null ? msg : key;
	}
	
	/**
	 * The default locale is tried only when the requested locale yields nothing. Placeholder
	 * replacement runs only on a found message, so null passes through.
	 */
	private static String getMessageWithFallback(PartnerAccount partnerAccount, Locale locale, String key, Object ... params)
	{
		String msg = getRawI18NMessage(locale, key, params);
		if(msg == null)
		{
			msg = getRawI18NMessage(getDefaultLocale(), key, params);
		}
		return msg != null ? replacePartnerName(msg,partnerAccount) : null;
	}
	
	/**
	 * A null partner falls back to the current partner account; if there is none, the default
	 * partner name or domain is used.
	 */
	private static String replacePartnerName(String msg, PartnerAccount partnerAccount)
	{
		partnerAccount = partnerAccount == null ? PartnerAccountUtil.getCurrentPartnerAccount() : partnerAccount;
		if(msg.indexOf("$REBRAND_PARTNER_NAME") != -1)
		{
			String partnerName = partnerAccount != null ? partnerAccount.getDisplayName() : com.adventnet.iam.internal.Util.getDefaultPartnerName();
			msg = msg.replace("$REBRAND_PARTNER_NAME", partnerName);
		}
		if(msg.indexOf("$REBRAND_PARTNER_DOMAIN") != -1)
		{
			String partnerDomain = partnerAccount != null ? partnerAccount.getPartnerDomain() : com.adventnet.iam.internal.Util.getDefaultPartnerDomain();
			msg = msg.replace("$REBRAND_PARTNER_DOMAIN", partnerDomain);
		}
		return msg;
	}


	public static String getMessage(Locale locale, String key, Object ... params)
	{
		return getMessage( null, locale, key, params);
	}

	public static String getMessageOrDefault(String key, String defaultValue)
	{
		String msg = getMessage(key);
		// Compares against the exact marker from getMessage, so only a missing key returns
		// defaultValue.
		return (("???" + key + "???").equals(msg)) ? defaultValue : msg;
	}
	
	public static Map<String, String> getMessages(String ... keys)
	{
		Map<String, String> messages = new HashMap<String, String>(keys.length);
		for(String key : keys)
		{
			messages.put(key, getMessage(key));
		}
		return messages;
	}
	
	public static String getSupportedLanguage(Locale locale)
	{
		return getSupportedLanguage( locale.getLanguage());
	}	
	public static String getSupportedLanguage(String language)
	{
		return localeCache.containsKey(language) ? language : getDefaultLanguage();
	}

	/**
	 * Example: for use case U and error code C it tries IAM.ERROR.CODE.U.C, then IAM.ERROR.CODE.C,
	 * then IAM.ERROR.GENERAL. A non-ResourceException gives an empty code, so the keys tried end
	 * in "U." and "IAM.ERROR.CODE.".
	 */
	public static String getExceptionMessage(Exception ex, String useCase)
	{
		String msg = null;
		String errorCode = ex instanceof ResourceException ? ((ResourceException)ex).getErrorCodeObj().getErrorCode() : "";
		String prefix = "IAM.ERROR.CODE.";
		
		if(IAMUtil.isValid(useCase))
		{
			String key = prefix + useCase + "." + errorCode;
			msg = getMessage(key);
			msg = msg.equals("???" + key + "???") ? null : msg;
		}
		
		if(msg == null)
		{
			String key = prefix + errorCode;
			msg = getMessage(key);
			msg = msg.equals("???" + key + "???") ? null : msg;
		}

		if(msg == null)
		{
			LOGGER.log( Level.SEVERE, "I18N for the key is not available : (usercase : {0}, errorcode: {1})", new Object[] {useCase , errorCode });
			msg = getMessage("IAM.ERROR.GENERAL");
		}

		return msg;
	}

	/**
	 * msg must not be null; only the exact "???key???" marker counts as invalid.
	 */
	public static boolean isValidI18NMessage(String key, String msg) {
		return !(msg.equals("???"+key+"???"));
	}
}
