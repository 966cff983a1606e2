/*
 * Supplies the phone-messaging layer with localized verification and one-time-password texts,
 * lazily built caches of dialing codes and provider languages, and the choice of which SMS
 * provider implementation serves a given operation and use case. Provider implementations are
 * created when the SMSProviders enum loads. getMobileTransactionImpl filters them by the
 * operations each provider is configured for, and getMobileTransactionImplForUseCase narrows that
 * list by a per-use-case configuration entry. The dialing-code caches are filled on first lookup
 * from the system resource and reset by clearSMSCaches or clearCache, after which the next lookup
 * fetches again. Error codes from these flows become localized user messages through
 * getErrorMessage.
 */
package com.zoho.accounts.phone;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto.ZAID.ZUID;
import com.zoho.accounts.SystemResource;
import com.zoho.accounts.SystemResourceProto.ISDCode;
import com.zoho.accounts.SystemResourceProto.TelesignLanguage;
import com.zoho.accounts.internal.util.AccountsInternalConst.MobileSMSUseCase;
import com.zoho.accounts.internal.util.IPInfo;
import com.zoho.accounts.phone.SMS.MobileTransactionTypes;
import com.zoho.resource.ResourceException;

import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class SMSUtil {

	private static final Logger LOGGER = Logger.getLogger(SMSUtil.class.getName());

	/**
	 * Maps a use case name to the provider configured for it. The whole map is replaced by a
	 * filled copy under the class lock, and the volatile field lets readers outside the lock see
	 * the new map.
	 */
	private static volatile HashMap<String, SMSProviders> useCaseProviderMap = new HashMap<String, SMSProviders>();

	/**
	 * Maps a provider name to the operations that provider is configured for;
	 * getSupportedOperations fills it lazily.
	 */
	public static HashMap<String, ArrayList<SMS.MobileTransactionTypes>> supportedProviderUsecaseMap = new HashMap<String, ArrayList<SMS.MobileTransactionTypes>>();

	/**
	 * Returns null for a null zuid or when the resource lookup yields no record, and otherwise the
	 * zaid of the fetched record; resource failures are passed on to the caller.
	 */
	public static String getZAID(String zuid) throws ResourceException {
		if (zuid != null) {
			ZUID zUID = AgentResource.getZUIDURI("_@DOUBLE_SLASH@", zuid).GET();
			return zUID != null ? zUID.getZaid() : null;
		}
		return null;
	}

	/**
	 * Method to get the code verification message
	 *
	 * @param zuid
	 * @param langCode
	 * @return code verification message
	 */
	public static String getVerificationMessage(long zuid, String langCode) {
		String codeMsg = null;
		try {
			// Loading the user lets the message carry a date in that user's format; if loading
			// fails, the catch builds the general message without a date.
			User user = Util.USERAPI.getUser(zuid);
			codeMsg = getVerificationMessage(user, langCode);
		} catch (IAMException ex) {
			LOGGER.log(Level.SEVERE, "Exception in generating message for sending verification code", ex);
			// The fallback uses the general verification key with only the placeholder, the setup
			// value and the token validity, so it needs no user.
			codeMsg = AccountsConfiguration.getConfiguration("code.verification.message", Util.getI18NMsg(langCode, "IAM.ZOHO.GENERAL.VERIFICATION.MSG", "$$CODE$$", Util.getSetup(langCode), AccountsConfiguration.TMP_TOKEN_VALIDTY.toIntValue()));
		}
		return codeMsg;
	}

	/**
	 * Builds the dated verification text. The literal $$CODE$$ placeholder, the setup value,
	 * today's date in the user's format and the temporary token validity are the localized
	 * message's arguments, and that message is the default for the code.verification.message
	 * configuration entry.
	 */
	public static String getVerificationMessage(User user, String langCode) {
		final DateFormat dateFormat = Util.getDateFormat(user, langCode);
		return AccountsConfiguration.getConfiguration("code.verification.message", Util.getI18NMsg(langCode, "IAM.ZOHO.TFA.VERIFICATION.MSG", "$$CODE$$", Util.getSetup(langCode), dateFormat.format(new Date(System.currentTimeMillis())), AccountsConfiguration.TMP_TOKEN_VALIDTY.toIntValue()));
	}

	/**
	 * Method to get the Mobile Verification message
	 * 
	 * @param zuid
	 * @param langCode
	 * @return Message to be sent in SMS
	 */
	public static String getMobileVerificationMessage(long zuid, String langCode, String appDownloadContent) {
		String codeMsg = null;
		try {
			// A failure while loading the user jumps straight to the catch, so neither the dated
			// text nor the app download text is built.
			final DateFormat dateFormat = Util.getDateFormat(Util.USERAPI.getUser(zuid), langCode);
			codeMsg = AccountsConfiguration.getConfiguration("mobile.verification.message", Util.getI18NMsg(langCode, "IAM.ZOHO.TFA.VERIFICATION.MSG", "$$CODE$$", Util.getSetup(langCode), dateFormat.format(new Date(System.currentTimeMillis())), AccountsConfiguration.TMP_TOKEN_VALIDTY.toIntValue()));
			// The app download text is appended only on the dated path; the fallback in the catch
			// leaves it out.
			if (Util.isValid(appDownloadContent)) {
				codeMsg += appDownloadContent;
			}
		} catch (IAMException ex) {
			LOGGER.log(Level.SEVERE, "Exception in generating message for sending Mobile verification code", ex);
			// Falls back to the general key under the mobile.verification.message entry, so it
			// still needs no user record.
			codeMsg = AccountsConfiguration.getConfiguration("mobile.verification.message", Util.getI18NMsg(langCode, "IAM.ZOHO.GENERAL.VERIFICATION.MSG", "$$CODE$$", Util.getSetup(langCode), AccountsConfiguration.TMP_TOKEN_VALIDTY.toIntValue()));
		}
		return codeMsg;
	}

	/**
	 * Follows the same two-path pattern as the verification messages: a dated one-time-password
	 * text when the user loads, otherwise the same key without the date argument, both under the
	 * password.message entry.
	 */
	public static String getOneTimePasswordMessage(long zuid, String langCode) {
		String pwdMsg = null;
		try {
			final DateFormat dateFormat = Util.getDateFormat(Util.USERAPI.getUser(zuid), langCode);
			pwdMsg = AccountsConfiguration.getConfiguration("password.message", Util.getI18NMsg(langCode, "IAM.ZOHO.ONETIME.PASS.MSG", "$$CODE$$", Util.getSetup(langCode), dateFormat.format(new Date(System.currentTimeMillis()))));
		} catch (IAMException ex) {
			LOGGER.log(Level.SEVERE, "Exception in generating message for One Time Password code", ex);
			pwdMsg = AccountsConfiguration.getConfiguration("password.message", Util.getI18NMsg(langCode, "IAM.ZOHO.ONETIME.PASS.MSG", "$$CODE$$", Util.getSetup(langCode)));
		}
		return pwdMsg;
	}

	/**
	 * Holds provider language codes in the order the resource returns them. It stays null when the
	 * fetch returns nothing, so each later call fetches again.
	 */
	private static List<String> telesignLanguageCache = null;

	private static void initTelesignLanguages() throws ResourceException {
		if (telesignLanguageCache == null) {
			TelesignLanguage[] tslangs = SystemResource.getTelesignLanguageURI().GETS();
			if (tslangs != null && tslangs.length > 0) {
				telesignLanguageCache = new ArrayList<>();
				for (TelesignLanguage tslang : tslangs) {
					telesignLanguageCache.add(tslang.getLangCode());
				}
			}
		}
	}

	/**
	 * Picks the first cached language that equals langCode plus an optional variant, equals
	 * langCode itself, or starts with langCode and a hyphen. For langCode "pt" and variant "BR"
	 * the candidate is "pt-BR", so an entry "pt-BR", "pt" or "pt-PT" matches, whichever comes
	 * first in cache order.
	 */
	public static String getTelesignLanguageCode(String langCode, String langVariant) throws ResourceException {
		if (telesignLanguageCache == null) {
			initTelesignLanguages();
		}

		if (Util.isValid(langCode)) {
			// Only this combined form is lower-cased; the other two tests use langCode as given.
			// For langCode "PT" and variant "BR" the candidate is "pt-BR", while the other tests
			// look for "PT" or a "PT-" prefix.
			String tsLang = langCode.toLowerCase() + (Util.isValid(langVariant) ? "-" + langVariant : "");
			if (telesignLanguageCache != null) {
				for (String language : telesignLanguageCache) {
					if (language.equals(tsLang) || language.equals(langCode) || language.startsWith(langCode + "-")) {
						return language;
					}
				}
			}
		}
		// Returned for an invalid langCode, an unloaded cache or no match.
		return "en-US";
	}

	/**
	 * Maps a lower-case country to the provider's country value and holds a single entry.
	 */
	private static Map<String, String> telesignCountryCache = null;

	private static void initTelesignCountries() {
		telesignCountryCache = new HashMap<>();
		telesignCountryCache.put("us", "1");
	}

	/**
	 * country must not be null, since it is lower-cased first. "US" becomes "us" and maps to "1";
	 * any other country comes back lower-cased, e.g. "DE" returns "de".
	 */
	public static String getTelesignCountryCode(String country) {
		country = country.toLowerCase();
		if (telesignCountryCache == null) {
			initTelesignCountries();
		}
		if (telesignCountryCache.containsKey(country)) {
			return telesignCountryCache.get(country);
		}
		return country;
	}

	/**
	 * One map is keyed both by upper-case country code and by dialing code as text, so each
	 * ISDCode record can be reached either way. The list holds the same records sorted by country
	 * name.
	 */
	private static Map<String, ISDCode> isdCodesCache = null;
	private static List<ISDCode> isdCodesList = null;

	/**
	 * Fills both caches once under the class lock, and the second null check inside stops
	 * concurrent first callers from fetching twice. A failed or empty fetch leaves both null, so
	 * the next call tries again.
	 */
	public static List<ISDCode> getISDCodes() {
		if (isdCodesList == null) { 
			synchronized (SMSUtil.class) {
				if (isdCodesList == null) {
					Map<String, ISDCode> isdCodesMap = null;
					com.zoho.accounts.SystemResourceProto.ISDCode[] isdCodes = null;
					try {
						// A resource failure is only logged; isdCodes stays null and nothing is
						// cached.
						isdCodes = SystemResource.getISDCodeURI().GETS();
					} catch (ResourceException e) {
						LOGGER.log(Level.WARNING, "Exception while geting dialing code");
					}
					if (isdCodes != null && isdCodes.length > 0) {
						isdCodesList = Arrays.asList(isdCodes);
						// Sorting, case-insensitive by country name, happens before the map is
						// filled, so if two records share a dialing code, the one whose name sorts
						// last owns that dialing-code key.
						Collections.sort(isdCodesList, new ISDCodeComparator());
						// Creating ISDCode vs CountryCode mapping for time taking
						// lookups
						isdCodesMap = new HashMap<>(isdCodes.length);
						for (com.zoho.accounts.SystemResourceProto.ISDCode isdCode : isdCodesList) {
							// Both keys point to the same record: a record with country code "us"
							// and dialing code 1 is stored under "US" and "1".
							isdCodesMap.put(isdCode.getCountryCode().toUpperCase(), isdCode);
							isdCodesMap.put(isdCode.getDialingCode() + "", isdCode);
						}
						// The map is assigned only after it is completely built.
						isdCodesCache = isdCodesMap;
					}
				}
			}
		}
		return isdCodesList;
	}

	/**
	 * Returns a new list of the cached records not marked excluded, keeping name order, or null
	 * when the codes could not be loaded.
	 */
	public static List<ISDCode> getAllowedISDCodes() {
		List<ISDCode> isdCodes = SMSUtil.getISDCodes();
		if (isdCodes != null) {
			List<ISDCode> allowedIsdCodesList = new ArrayList<>();
			for (ISDCode isdCode : isdCodes) {
				if (!isdCode.getIsExcluded()) {
					allowedIsdCodesList.add(isdCode);
				}
			}
			return allowedIsdCodesList;
		}
		return null;
	}

	/**
	 * Returns -1 for a null code, unloadable codes or an unknown key. The lookup ignores case, and
	 * since dialing-code strings share the map, passing "1" also finds a record and returns its
	 * dialing code.
	 */
	public static int getISDCode(String countryCode) {
		if (countryCode == null) {
			return -1;
		}
		if (isdCodesCache == null) {
			SMSUtil.getISDCodes();
		}
		if (isdCodesCache != null && isdCodesCache.containsKey((countryCode.toUpperCase()))) {
			return isdCodesCache.get(countryCode.toUpperCase()).getDialingCode();
		}
		return -1;
	}

	/**
	 * Does the same lookup as getISDCode but returns the whole record, or null where that method
	 * returns -1.
	 */
	public static ISDCode getISDCodeProto(String countryCode) {
		if (countryCode == null) {
			return null;
		}
		if (isdCodesCache == null) {
			SMSUtil.getISDCodes();
		}
		return isdCodesCache != null && isdCodesCache.containsKey((countryCode.toUpperCase())) ? isdCodesCache.get(countryCode.toUpperCase()) : null;
	}

	/**
	 * <p>
	 * Util Method to get the CountryCode based on ISD
	 * </p>
	 * 
	 *
	 * @param isdCode
	 *            for which the CountryCode needs to be retrieved
	 * @return CountryCode of specified ISD Code. Returns null if not found for
	 *         the specified ISD Code
	 */
	public static String getCountryCode(String isdCode) {
		// Looks up in reverse through the shared map: "1" returns the country code of the record
		// last stored under key "1". A country code passed here finds its own record and returns
		// that record's country code.
		if (isdCode != null) {
			if (isdCodesCache == null) {
				SMSUtil.getISDCodes();
			}
			if (isdCodesCache != null && isdCodesCache.containsKey((isdCode.toUpperCase()))) {
				return isdCodesCache.get(isdCode.toUpperCase()).getCountryCode();
			}
		}
		return null;
	}

	/**
	 * <p>
	 * Util Method to get the CountryName based on CountryCode
	 * </p>
	 * 
	 *
	 * @param countryCode
	 *            for which the CountryName needs to be retrieved
	 * @return CountryName of specified CountryCode. Returns null if not found
	 *         for the specified CountryCode
	 */
	public static String getISDCountryName(String countryCode) {
		// This lookup has no null check, so countryCode must not be null.
		if (isdCodesCache == null) {
			SMSUtil.getISDCodes();
		}
		if (isdCodesCache != null && isdCodesCache.containsKey((countryCode.toUpperCase()))) {
			return isdCodesCache.get(countryCode.toUpperCase()).getCountryName();
		}
		return null;
	}

	/**
	 * <p>
	 * Utility method to retrieve telesign customer id
	 * </p>
	 *
	 * @return TeleSign customer id from configuration
	 */
	public static String getTelesignCustomerId() {
		return (String) AccountsConfiguration.TELESIGNAPI_CUSTOMERID.getValue();
	}

	/**
	 * <p>
	 * Utility method to retrieve TeleSign API Key
	 * </p>
	 *
	 * @return TeleSign API Key from configuration
	 */
	public static String getTelesignRestAPIKey() {
		return (String) AccountsConfiguration.TELESIGNAPI_RESTAPI_KEY.getValue();
	}

	/**
	 * <p>
	 * Utility method to retrieve TeleSignRest API URL
	 * </p>
	 *
	 * @return TeleSign Rest API URL from configuration
	 */
	public static String getTelesignRestAPIUrl() {
		return (String) AccountsConfiguration.TELESIGNAPI_RESTURL.getValue();
	}

	/**
	 * <p>
	 * Utility method to check if TeleSign Nonce is Enabled
	 * </p>
	 *
	 * @return Boolean value denoting if TeleSign Nonce is Enabled
	 */
	public static boolean isTSNonceEnabled() {
		return AccountsConfiguration.TELESIGN_NONCE_ENABLED.toBooleanValue();
	}

	/**
	 * <p>
	 * Utility method to check if TeleSign SHA 256 is Enabled
	 * </p>
	 *
	 * @return Boolean value denoting if TeleSign SHA 256 is Enabled
	 */
	public static boolean isTSSHA256Enabled() {
		return AccountsConfiguration.TELESIGN_SHA256_ENABLED.toBooleanValue();
	}

	/**
	 * <p>
	 * Utility method to check if TeleSign is Enabled.
	 * </p>
	 *
	 * @return Boolean value denoting if TeleSign is Enabled
	 */
	public static boolean isTeleSignEnabled() {
		return AccountsConfiguration.ENABLE_TELESIGN.toBooleanValue();
	}

	public static String getCLXAPIUrl() {
		return (String) AccountsConfiguration.CLX_API_URL.getValue();
	}

	public static String getCLXLookupUrl() {
		return (String) AccountsConfiguration.CLX_LOOKUP_URL.getValue();
	}

	public static String getTencentSMSUrl() {
		return (String) AccountsConfiguration.TENCENT_SMS_URL.getValue();
	}

	public static String getTencentCallUrl() {
		return (String) AccountsConfiguration.TENCENT_VOICE_URL.getValue();
	}

	/**
	 * Orders records by country name, ignoring case, which gives the cached list its order.
	 */
	private static class ISDCodeComparator implements Comparator<ISDCode> {

		@Override
		public int compare(ISDCode o1, ISDCode o2) {
			return o1.getCountryName().compareToIgnoreCase(o2.getCountryName());
		}
	}

	/**
	 * Drops the language, country and dialing-code caches so the next lookup refills them. The
	 * provider maps are kept; clearCache empties those too.
	 */
	public static void clearSMSCaches() {
		telesignCountryCache = null;
		telesignLanguageCache = null;
		isdCodesCache = null;
		isdCodesList = null;
	}

	/**
	 * Each constant loads its implementation class reflectively when the enum is first used, so
	 * each provider has one shared instance.
	 */
	public enum SMSProviders {

		telesign(TelesignImplementation.class.getName()),
		clx(CLXImplementation.class.getName()),
		mts(MTSImplementation.class.getName()),
		tencent(TencentImplementation.class.getName()),
		;

		private String className;
		private MobileTransactionApi impl = null;

		/**
		 * The class name is stored before instantiation, so getImplementationClass reports it even
		 * when loading fails.
		 */
		private SMSProviders(String className) {
			this.className = className;
			try {
				// Any failure to load or instantiate is logged and leaves impl null.
				// getMobileTransactionImpl skips such providers, but the fallback in
				// getMobileTransactionImplForUseCase can then return null.
				impl = (MobileTransactionApi) Class.forName(className).newInstance();
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "@@@MobileSignup Exception while loading instance for provider implementation", e);
			}
		}

		public String getProvider() {
			return this.name();
		}

		public MobileTransactionApi getImplementation() {
			return impl;
		}

		public String getImplementationClass() {
			return className;
		}
	}

	public enum Recommendation {
		allow, flag, block
	}

	/**
	 * Returns, in enum declaration order, each loaded implementation whose provider is configured
	 * to support the operation, or an empty list when none does.
	 */
	public static ArrayList<MobileTransactionApi> getMobileTransactionImpl(MobileTransactionTypes mobileOperation) {
		ArrayList<MobileTransactionApi> implList = new ArrayList<>();
		for (SMSProviders provider : SMSProviders.values()) {
			MobileTransactionApi impl = provider.getImplementation();
			if (impl != null && SMSUtil.getSupportedOperations(impl.getProvider()).contains(mobileOperation)) {
				implList.add(impl);
			}
		}
		return implList;
	}

	/**
	 * With one supporting provider, that one is returned without reading configuration. With
	 * several, the entry providerfor.<use case name> chooses among them. With none, or when the
	 * configured provider is not in the list, the first enum constant's implementation is
	 * returned.
	 */
	public static MobileTransactionApi getMobileTransactionImplForUseCase(MobileSMSUseCase mobileTransactionUsecase, MobileTransactionTypes type) throws InstantiationException, IllegalAccessException, ClassNotFoundException {

		String usecase = mobileTransactionUsecase.name();
		ArrayList<MobileTransactionApi> providerImplList = SMSUtil.getMobileTransactionImpl(type);

		if (providerImplList.size() == 1) {
			return providerImplList.get(0);
		} else if (providerImplList.size() > 1) {

			// The configuration is read once per use case under the class lock. When no provider
			// is configured nothing is stored, so later calls read the configuration again.
			if (!useCaseProviderMap.containsKey(usecase)) {
				synchronized (SMSUtil.class) {
					if (!useCaseProviderMap.containsKey(usecase)) {
						// A copy of the map is filled and then published, so entries for other
						// use cases are kept.
						HashMap<String, SMSProviders> providerMap = new HashMap<>(useCaseProviderMap);
						String provider = AccountsConfiguration.getConfiguration("providerfor." + mobileTransactionUsecase.name(), null);
						if (Util.isValid(provider)) {
							// valueOf throws IllegalArgumentException unless the configured text
							// exactly matches a constant name such as telesign or clx.
							providerMap.put(mobileTransactionUsecase.name(), SMSProviders.valueOf(provider));
						}
						useCaseProviderMap = providerMap;
					}
				}
			}
			// Null when no provider is configured; then no implementation matches and the fallback
			// below applies.
			SMSProviders provider = useCaseProviderMap.get(usecase);
			for (MobileTransactionApi apiImpl : providerImplList) {
				if (apiImpl.getProvider() == provider) {
					return apiImpl;
				}
			}
		}
		// The first declared constant is telesign, so this yields its instance, or null if that
		// class failed to load.
		return SMSProviders.values()[0].getImplementation();
	}

	/**
	 * Clears the provider maps in place and drops the language, country and dialing-code caches,
	 * so provider choice and supported operations are read from configuration again on next use.
	 */
	public static void clearCache() {
		useCaseProviderMap.clear();
		supportedProviderUsecaseMap.clear();
		telesignCountryCache = null;
		telesignLanguageCache = null;
		isdCodesCache = null;
		isdCodesList = null;
	}

	/**
	 * Parses the response as JSON. On any failure, including one thrown by the JSON-based
	 * constructor, the raw string goes to the string constructor instead.
	 */
	public static PhoneIdentity getPhoneIdentityFromString(String response) {

		PhoneIdentity phoneIdentity = null;
		try {
			JSONObject phoneIDJson = new JSONObject(response);
			phoneIdentity = new PhoneIdentity(phoneIDJson);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while converting to phoneIdentity", e);
			phoneIdentity = new PhoneIdentity(response);
		}
		return phoneIdentity;
	}

	/**
	 * True when the configured blocked list holds the country code and the use case's string form
	 * joined by an underscore; for example, "US" with use case X checks for "US_X".
	 */
	public static boolean isCountryBlocked(String countryCode, MobileSMSUseCase usecase) {
		if (AccountsConfiguration.BLOCKED_COUNTRY_CODE_LIST.checkCommaSpearatedList(countryCode + "_" + usecase, false)) {
			return true;
		}		
		return false;
	}

	/**
	 * Reports a mismatch only when spam.check.user.location is "true"; a missing IP record or any
	 * lookup error counts as no mismatch.
	 */
	public static boolean isUserAttemptingFromOtherLocation(String countryCode, String ipAddress) {
		if ("true".equals(AccountsConfiguration.getConfiguration("spam.check.user.location", "false"))) {
			try {
				IPInfo ipInfo = IPInfo.getIPInfo(ipAddress);
				if (ipInfo == null) {
					//Spamcheck is not applicable
					return false;
				}
				// The comparison is exact, so the caller's country code must use the same letter
				// case as the IP record's.
				return !ipInfo.getCountryCode().equals(countryCode);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Exception while checking if the user attempts from different location", e);
				return false;
			}
		}
		return false;
	}

	public static String getCLXUserName(String operation) {
		// The operation name prefixes the key: operation "sms" reads sms.clx.username.
		return AccountsConfiguration.getConfiguration(operation + ".clx.username").getConfigValue();
	}

	public static String getCLXPassword(String operation) {
		return AccountsConfiguration.getConfiguration(operation + ".clx.password").getConfigValue();
	}
	
	public static String getTencentAppId() {
		return AccountsConfiguration.getConfigurationValue("cn.tencent.appid");
	}

	public static String getTencentAppkey() {
		return AccountsConfiguration.getConfigurationValue("cn.tencent.appvalue");
	}

	public static String getCLXSenderId(String usecase) {
		return AccountsConfiguration.getConfiguration("clx.sender.id", "CLX");
	}
	
	/**
	 * Reads <provider>.supported.operations once per provider and caches the parsed list. The
	 * default is "sms,phoneid", and a value of "sms" yields [sms]. The check is repeated under a
	 * lock on CLXImplementation.class so concurrent first callers parse the entry only once.
	 */
	public static ArrayList<MobileTransactionTypes> getSupportedOperations(SMSProviders provider) {

		if (supportedProviderUsecaseMap.get(provider.name()) == null) {
			synchronized (CLXImplementation.class) {
				if (supportedProviderUsecaseMap.get(provider.name()) == null) {
					String supportedOp = AccountsConfiguration.getConfiguration(provider + ".supported.operations", MobileTransactionTypes.sms + "," + MobileTransactionTypes.phoneid);
					ArrayList<MobileTransactionTypes> supportedOperations = new ArrayList<>();
					if (Util.isValid(supportedOp)) {
						String operations[] = supportedOp.split(",");
						if (operations.length > 0) {
							for (String op : operations) {
								// Each comma-separated name must match a MobileTransactionTypes
								// constant exactly. Spaces or an unknown name make valueOf throw,
								// and nothing is cached for that provider.
								supportedOperations.add(MobileTransactionTypes.valueOf(op));
							}
						}
					}
					supportedProviderUsecaseMap.put(provider.name(), supportedOperations);
				}
			}
		}
		return supportedProviderUsecaseMap.get(provider.name());
	}

	 /**
	  * Maps each listed antispam or phone error code to a localized message for the request.
	  * errorCode must not be null, and any unlisted code gets the generic antispam message.
	  */
	 public static String getErrorMessage(HttpServletRequest request, String errorCode) {

	   if (errorCode.equals(IAMErrorCode.AS106.getErrorCode())) {
	    return Util.getI18NMsg(request, "IAM.SMS.COUNTRY.BLOCKED");
	   }

	   else if (errorCode.equals(IAMErrorCode.AS107.getErrorCode())) {
	    return Util.getI18NMsg(request, "IAM.SMS.BLOCKED.ANTISPAM");
	   }

	   else if (errorCode.equals(IAMErrorCode.AS108.getErrorCode())) {
	    return Util.getI18NMsg(request, "IAM.TRANSACTION.LIMIT.EXCEEDED");
	   }

	   else if (errorCode.equals(IAMErrorCode.AS109.getErrorCode())) {
	    // The requester's address is looked up so the message can name the country. If the lookup
	    // fails, ipInfo stays null and null is passed as the message argument.
	    IPInfo ipInfo = null;

	    try {
	     ipInfo = IPInfo.getIPInfo(request.getRemoteAddr());
	    } catch (Exception e) {
	     // the message is sent without the country name
	    }

	    return Util.getI18NMsg(request, "IAM.SMS.SIGNUP.SPAM.BLOCKED", ipInfo != null ? ipInfo.getCountryName() : null);

	   }

	   else if (errorCode.equals(IAMErrorCode.AS110.getErrorCode())) {
	    return Util.getI18NMsg(request, "IAM.CROSS.COUNTRY.SMS.BLOCKED");

	   }

	   else if (errorCode.equals(IAMErrorCode.AS111.getErrorCode())) {
	    return Util.getI18NMsg(request, "IAM.PHONE.ENTER.VALID.MOBILE");

	   }

	   else if (errorCode.equals(IAMErrorCode.U116.getErrorCode())) {
	    // invalid Phone number
	    return Util.getI18NMsg(request, "IAM.PHONE.ENTER.VALID.MOBILE");

	   }

	   else if (errorCode.equals(IAMErrorCode.ZCC100.getErrorCode())) {
	    // invalid Phone number
	    return Util.getI18NMsg(request, "IAM.PHONE.ENTER.VALID.MOBILE");

	   }

	   else if (errorCode.equals(IAMErrorCode.U132.getErrorCode())) {
	    return Util.getI18NMsg(request, "IAM.TFA.BANNER.MOBILE.COUNT.EXCEEDED");

	   }

	   else if (errorCode.equals(IAMErrorCode.AS101.getErrorCode())) {
	    return Util.getI18NMsg(request, "IAM.ERROR.SPAM.MOBILE.RESTRICTED");

	   }

	   else if (errorCode.equals(IAMErrorCode.PH105.getErrorCode())) {
	    return Util.getI18NMsg(request, "IAM.ERROR.INVALID.MOBILE.NUMBER");
	   } else if (errorCode.equals(IAMErrorCode.AS112.getErrorCode())) {
	    return Util.getI18NMsg(request, "IAM.SMS.BLOCKED.ANTISPAM");

	   } else if (errorCode.equals(IAMErrorCode.AS113.getErrorCode())) {
	    return Util.getI18NMsg(request, "IAM.MOBILE.ERROR.SPAM.IP.RESTRICTED");

	   } else if (errorCode.equals(IAMErrorCode.AS114.getErrorCode())) {
	    return Util.getI18NMsg(request, "IAM.MOBILE.ERROR.SPAM.CALL.OPERATION.BLOCKED");

	   }

	   return Util.getI18NMsg(request, "IAM.SMS.BLOCKED.ANTISPAM");    
	 
	 }
}
