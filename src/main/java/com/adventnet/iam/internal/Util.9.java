package com.adventnet.iam.internal;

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
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.LoginRecord;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.User;
import com.adventnet.iam.UserPreference;
import com.adventnet.iam.api.CacheInternalAPI;
import com.adventnet.iam.servlet.PasswordValidator;
import com.adventnet.iam.servlet.SpamMonitor;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AuditResource;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.internal.AccountsService;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.internal.IAMResponse;
import com.zoho.accounts.internal.saml.SamlSignatureUtil;
import com.zoho.accounts.internal.util.IPInfo;
import com.zoho.accounts.messaging.RedisMessageInterface;
import com.zoho.accounts.phone.SMSUtil;
import com.zoho.data.DBUtil;
import com.zoho.iam2.rest.AuthAPIRestProtoImpl;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.ProtoToZliteUtil;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.RESTProperties;
import com.zoho.resource.ResourceException;
import com.zoho.resource.TemplateTableInterface;
import com.zoho.resource.internal.ResultTableHandler;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.DatatypeConverter;
import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util 
{
	public static final Logger logger = Logger.getLogger(Util.class.getName());
	public static CacheInternalAPI cacheInternalAPI = null;

	public static String setTempTokenCookie(HttpServletRequest request, HttpServletResponse response, String userData, AccountsConstants.TokenType tokenType, User user, Long bt) {
		return setTempTokenCookie(request, new IAMResponse(response), userData, tokenType, user, bt);
	}

	public static String setTempTokenCookie(HttpServletRequest request, IAMResponse response, String userData, AccountsConstants.TokenType tokenType, User user, Long bt) {
		return setTempTokenCookie(request, response, userData, tokenType, user, bt, null);
	}

	/**
	 * Returns the token that was issued, or an empty string when token generation throws
	 * IAMException; in that case no cookie is set.
	 */
	public static String setTempTokenCookie(HttpServletRequest request, IAMResponse response, String userData, AccountsConstants.TokenType tokenType, User user,Long bt, IAMCookie.SameSiteCookie sameSiteCookie) {
		String tempTicket = "";
		try
		{
			// bt above zero is read as an absolute expiry in epoch millis and turned into the time
			// left; otherwise bt itself is used. The cast to int overflows once the gap passes
			// about 24.8 days.
			int rem = bt > 0 ? (int)(bt-System.currentTimeMillis()) : bt.intValue();
			tempTicket = CSPersistenceAPIImpl.generateTempToken(request, user, userData, true, getTempTokenValidity(), tokenType.name());
			IAMCookie cookie = new IAMCookie("_iamtt",tempTicket);
			cookie.setHttpOnly(true);
			if(sameSiteCookie != null){
				cookie.setSameSiteCookie(sameSiteCookie);
			}
			cookie.setSecure(true);
			cookie.setCookiePriority(IAMCookie.CookiePriority.HIGH);
			// Cookie lifetime is the time left on bt plus the temp token validity, or just the
			// validity when nothing is left. For example, 5000 left and a validity of 120 gives
			// 5120.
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
		// The configured value is in seconds (default 120) and is scaled to millis, so a token
		// created exactly at the limit still counts as valid.
		long time = IAMUtil.getInt(AccountsConfiguration.getConfiguration("tokenpair.tmptoken.validity", "120"))*1000;
		return (System.currentTimeMillis() - createdTime) <= time;
	}

	/**
	 * The beta path returns true only when the beta flag is on, the user uses an app and the
	 * user's ZOID is in the comma list. In every other case the global "enable.mfa" flag decides.
	 * A bad ZOID entry is logged and also falls through to the global flag.
	 */
	public static boolean isMFAEnabled(User user) {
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
	
	/**
	 * Returns -1 when nothing is cached for the country. It returns 0 when the cached value cannot
	 * be deserialized or its window has passed the configured hours (default 3). Otherwise it
	 * returns the stored count.
	 */
	public static int getUnverifiedCountryBasedSignupCount(String countryCode){
		int count = 0;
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
			// Hours are truncated, so a monitor 2h59m old still counts under a 3 hour window.
			long timediff = TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis()-initialTime);
			if(timediff>=durationInConfig){ count = 0; }
			return count;
		} 
		return count;
	}
	
	/**
	 * Keeps one SpamMonitor per country in the optional cache pool. A new entry starts at count 1
	 * with the current time. Any failure, including an unknown country, is only logged.
	 */
	public static void changeCountrySignupCount(HttpServletRequest request, boolean increaseCount){

		String countryCode = null;
		try {
			IPInfo ipInfo = IPInfo.getIPInfo(request.getRemoteAddr());
			if (ipInfo != null) {
				countryCode = ipInfo.getCountryCode();
			}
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
					// Once the window has passed, the local count is reset. The monitor object
					// that is stored back is only incremented or decremented and keeps its old
					// initialised time.
					if(timediff>=durationInConfig){ count = 0; timediff = 0; }
					if(increaseCount){
						monitor.incrementCount();
					}
					else{
						monitor.decrementCount();
					}
					// The cache expiry is shortened to what is left of the window. For example, a
					// 3 hour window entry updated 1 hour in expires after 2 more hours.
					durationInConfig -=  timediff;
				}
			}
			else{
				monitor = new SpamMonitor(count, initialTime);
			}
			// If the cached value was present but would not deserialize, monitor is still null
			// here and null is what gets stored.
			cacheInternalAPI.upsertWithExpiry(MemCacheConstants.OPTIONAL_POOL, MemCacheConstants.getCountryCodeSignupThresholdkey(countryCode), serializeObject(monitor), TimeUnit.HOURS.toMillis(durationInConfig));
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occured while changing country specific unverified signup count. countryCode:: "+countryCode, e);
		}
	}

	
	public static boolean isMigrateToOrgSupported(int orgType) {
		List<Integer> types = (List<Integer>) AccountsConfiguration.SORG_MIGRATE_TO_ORG_SUPPORTED_TYPES.getValue();
		
		if(types.contains(orgType)) {
			return true;
		}
		
		return false;
	}

	/**
	 * The order is the user's own date format, then the short pattern for language+country, then
	 * language only, then the default format. The language falls back to the default language when
	 * the user has none.
	 */
	public static String getUserDateFormat(User user){
		UserPreference upref = user.getUserPreference();
		String ulang = user.getLanguage() != null ? user.getLanguage() : getDefaultLanguage();
		String ucountry = user.getCountry() != null ? user.getCountry() : null;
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

	/**
	 * Each input element must be a JSON array of [display_name, code]. getJSONArray throws
	 * JSONException on any other shape.
	 */
	public static JSONArray changeToJsonArray(String zone) throws JSONException {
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
	/**
	 * Each input element is [country, code]. The ISD code is looked up from the second entry.
	 */
	public static JSONArray getISDCodeJsonArray(String countryCodes) throws JSONException, ResourceException {
		JSONArray jsarr=new JSONArray(countryCodes);
		JSONArray jsarrr= new JSONArray();
		for(int i=0; i< jsarr.length();i++)
		{
			JSONArray js1=jsarr.getJSONArray(i);
			JSONObject jsobt=new JSONObject();
			jsobt.put("country", js1.get(0));
			jsobt.put("code", js1.get(1));
			jsobt.put("isd_code", SMSUtil.getISDCode(js1.get(1).toString()));
			jsarrr.put(jsobt);
		}
		return jsarrr;
	}

	/**
	 * Returns Java-serialized bytes in Base64, or null when serialization fails, for example on a
	 * non-Serializable object.
	 */
	public static String serializeObject(Object obj) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutput out = null;
		byte[] yourBytes = null;
		try {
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

	/**
	 * Returns null on any failure, including bad Base64 or an unknown class. The failure is logged
	 * together with the full input string.
	 */
	public static Object deserializeToObject(String serializedString) {
		ByteArrayInputStream bis = null;
		ObjectInput in = null;
		try {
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
	
	/**
	 * Audit rows are split into per-month tables. The current month uses the live template
	 * instance, and older months use a MM_yyyy suffix. The SQL is built for the template table and
	 * then its name is rewritten.
	 */
	public static List<LoginRecord> getLoginHistory(long zuid, int month, int year, int start, int limit) throws IAMException
	{
		Calendar calendar = Calendar.getInstance();
		
		List<Integer> operationList = AccountsConstants.AuditOperationConstants.getAuditOperationIDs(AccountsConstants.AuditOperationConstants.AUDIT_SIGN_IN);
		
		int[] operationArray = new int[operationList.size()];
		for(int i = 0; i < operationArray.length; i++) {
			operationArray[i] = operationList.get(i);
		}
		
		SelectQuery selectquery = new SelectQueryImpl(Table.getTable(AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.sqlname()));
		
		com.adventnet.ds.query.Criteria c = new com.adventnet.ds.query.Criteria(Column.getColumn(AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.sqlname(), AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.ZUID.column()),zuid,Criteria.Comparator.EQUALS.getOperatorType()).
				and(new com.adventnet.ds.query.Criteria(Column.getColumn(AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.sqlname(), AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.OPERATION_ID.column()),operationArray,Criteria.Comparator.IN.getOperatorType()));
		selectquery.setCriteria(c);
		selectquery.setRange(new Range(start, limit));
		selectquery.addSortColumn(new SortColumn(Column.getColumn(AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.sqlname(), AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.CREATED_TIME.column()), false));
		selectquery.addSelectColumn(Column.getColumn(AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.sqlname(), "*"));
		
		// Grouping by token digest keeps one row per token, so repeated sign-ins with the same
		// token show once.
		selectquery.setGroupByClause(new GroupByClause(Arrays.asList(Column.getColumn(AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.sqlname(), AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.TOKEN_DIGEST.column()))));
		AccountsSetup.getInstance().setindexHint(selectquery);
		
		String sql = "";
		ResultTableHandler queryResult = null; 
		try
		{
			sql = RelationalAPI.getInstance().getSelectSQL(selectquery);
			String suffix = "";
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
			// Replacing the table name also changes the index hint name. The next line rewrites
			// that into the per-month index name, so these two replacements must stay in this
			// order.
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
		
		if(queryResult != null)
		{
			list = ProtoToZliteUtil.toLoginRecords(month, year, queryResult, queryResult.rows);
		}
		
		// Only when the current month is requested does the list get topped up from earlier months
		// until limit is reached. It goes back at most two months before the current one, and the
		// recursive calls for past months do not top up again.
		if(month == (calendar.get(Calendar.MONTH)+1) && year == calendar.get(Calendar.YEAR))
		{
			while(list.size() < limit)
			{
				Calendar secondCalendar =  Calendar.getInstance();
				// Fields 5, 2 and 1 are Calendar.DATE, MONTH and YEAR. The date is set to day 1
				// first so that setting the month cannot roll over.
				secondCalendar.set(5, 1);
				secondCalendar.set(2, month-1);
				secondCalendar.set(1, year);

				int diff = calendar.get(Calendar.MONTH) - secondCalendar.get(Calendar.MONTH);
				// Adds 12 when the month difference wraps past a year end. For example, now
				// January (0) and the loop at November (10) gives -10 + 12 = 2.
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

	/**
	 * Creates a self-signed RSA 2048 certificate. It returns [PEM certificate, Base64 PKCS#8
	 * private key], or null on any failure. Only "sha-1" selects SHA1; every other value means
	 * SHA256.
	 */
	public static List<String> generateCertificate(String algorithm)
	{
		// A three-year validity, backdated one day so the certificate is already valid on hosts
		// whose clocks run a little behind.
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
	   
	   
	           // The current time in millis is used as the serial number, so two certificates made
	           // in the same millisecond share it.
	           certGen.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
	           certGen.setSubjectDN(dnName);
	           certGen.setIssuerDN(dnName); 
	           certGen.setNotBefore(validityBeginDate);
	           certGen.setNotAfter(validityEndDate);
	           certGen.setPublicKey(keyPair.getPublic());
	           certGen.setSignatureAlgorithm(algorithm.equals("sha-1") ? "SHA1WithRSA" : "SHA256WithRSA");
	   
	   
	           X509Certificate cert = certGen.generate(keyPair.getPrivate());
	   
	           byte[] csrCert = cert.getEncoded();
	   
	   
	           String pemCert = new String(Base64.getEncoder().encode(csrCert));
	           StringBuilder certbuilder = new StringBuilder();
	           certbuilder.append("-----BEGIN CERTIFICATE-----" + "\n" + pemCert + "\n" + "-----END CERTIFICATE-----");
	           pemCert = certbuilder.toString();
	           result.add(pemCert);
	           result.add(DatatypeConverter.printBase64Binary(keyPair.getPrivate().getEncoded()));
	           return result;
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception while creating certificate ",e);
		}
		return null;
		
	}

	/**
	 * True only while the current time is before notAfter. A certificate that fails to parse
	 * counts as expired. notBefore is not checked.
	 */
	public static boolean checkCertificateExpiry(String certificate) {
		try {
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
	
	/**
	 * Uses the password policy stored on the current request to build the message. It falls back
	 * to the general error text when none is produced.
	 */
	public static String getPasswordPolicyErrorMessage(IAMException.IAMErrorCode errorCode){
		AccountsProto.Account.AuthDomain.PasswordPolicy passwordPolicy = (AccountsProto.Account.AuthDomain.PasswordPolicy) IAMUtil.getCurrentRequest().getAttribute("PASSWORD_POLICY_ERROR_MESSSAGE");
		String errorMessage = PasswordValidator.getErrorMessage(IAMUtil.getCurrentRequest(), errorCode, passwordPolicy);
		if (isValid(errorMessage)) {
			return errorMessage;
		}
		return getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.ERROR.GENERAL");
	}
	
	/**
	 * The whole domain must match the configured pattern, not just a part of it. A null or invalid
	 * input gives false.
	 */
	public static boolean isSamlSigninUsingDomain(String samlSigninDomain) {
		if(isValid(samlSigninDomain)) {
			Pattern pattern = (Pattern) AccountsConfiguration.IS_SAML_SIGNIN_USING_DOMAIN.getValue();
			return pattern.matcher(samlSigninDomain).matches();
		}
		
		return false;
	}

}
