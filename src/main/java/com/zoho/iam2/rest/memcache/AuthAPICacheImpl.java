/*
 * Adds a memcache layer in front of a REST authentication client. Each operation first calls an
 * inner AuthAPIRestProtoImpl instance, then writes the result, or marker entries, under keys built
 * by MemCacheConstants. Ticket validations store the returned Ticket plus a per-ticket set of
 * entry strings, and the delete methods later use these to clear cached state. Captchas live in
 * the AUDIT cache as the text joined to its creation time, looked up by a digest and checked
 * against a configurable expiry. Password checks try cached SHA-512 hashes before the remote call
 * and store a hash only after a successful remote verification.
 */
package com.zoho.iam2.rest.memcache;

import com.adventnet.iam.AuthAPI;
import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ISCTicket;
import com.adventnet.iam.Service;
import com.adventnet.iam.Ticket;
import com.adventnet.iam.User;
import com.adventnet.iam.api.AuthInternalAPI;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.actions.unauth.JCaptcha;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.iam2.rest.AuthAPIRestProtoImpl;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.CodecUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The class also extends AuthAPIRestProtoImpl, so any method not overridden here falls through to
 * the inherited implementation, while the overrides go through the separate delegate field below.
 */
public class AuthAPICacheImpl extends AuthAPIRestProtoImpl implements AuthAPI,AuthInternalAPI
{
	/**
	 * Delegate that does the remote work. Every override here calls it rather than super and
	 * caches only what it returns.
	 */
	private AuthAPIRestProtoImpl authAPIRestImpl = new AuthAPIRestProtoImpl();

	private static final Logger LOGGER = Logger.getLogger(AuthAPICacheImpl.class.getName());

	/**
	 * Separator between captcha text and creation millis. String.split treats it as a regex, which
	 * works here because it has no metacharacters.
	 */
	private static final String SEP = "_TIME_SEP_";
	
	/* 
	 * @see com.adventnet.iam.AuthAPI#validate(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, boolean, java.lang.String)
	 */
	@Override
	public Ticket validate(String ticket, String serviceName, String domain, String ipaddress, String userAgent, boolean isClientUser, String zaid) throws IAMException{
		// Delegates with a null mdmToken.
		return validate(ticket, serviceName, domain, ipaddress, userAgent, isClientUser, zaid,null);
	}
	
	/* 
	 * @see com.adventnet.iam.AuthAPI#validate(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, boolean, java.lang.String, java.lang.String)
	 */
	@Override
	public Ticket validate(String ticket, String serviceName, String domain, String ipaddress, String userAgent, boolean isClientUser, String zaid, String mdmToken) throws IAMException{
		// Remote validation runs first, so an IAMException propagates before anything is cached.
		Ticket ticketObj = authAPIRestImpl.validate(ticket, serviceName, domain, ipaddress, userAgent, isClientUser, zaid, mdmToken);
		// Blank or invalid ticket strings skip caching and return the delegate's result as is.
		if(!Util.isValid(ticket)) {
			return ticketObj;
		}
		// Normalised to the token-pair DB value, so a cookie value and its DB form share the same
		// cache keys.
		ticket = AccountsUtil.getTokenPairDBValue(ticket);
		MemCacheKey ticketKey = MemCacheConstants.getTicketVOKey(ticket);
		//Store VO in cache for ValidationFilters
		MemCacheInternalUtil.put(MemCacheConstants.TICKET,ticketKey, ticketObj);
		// The ticket/domain/service combination is added to a set keyed by the ticket, so every
		// combination cached for one ticket can be found and removed together.
		String entry = MemCacheConstants.getTicketEntry(new Object[]{ticket,domain,serviceName});
		//Stores the mapping between ticket and <ticket, domain, servicename> combo, for removal when cache expires
		MemCacheKey listKey = MemCacheConstants.getTicketKeysListKey(ticket);
		MemCacheInternalUtil.putStringsIntoSet(MemCacheConstants.TICKET,listKey, new String[]{entry});
		return ticketObj;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.adventnet.iam.AuthAPI#validateISC(java.lang.String, long, java.lang.String, java.lang.String, boolean, java.lang.String, java.lang.String)
	 */
	@Override
	public Ticket validateISC(String iscTicket,long zuid, String serviceName,String iscScope, boolean internal,String ipaddress,String userAgent) throws IAMException {
		Ticket ticketObj = authAPIRestImpl.validateISC(iscTicket, zuid, serviceName, iscScope, internal, ipaddress, userAgent);
		if(!Util.isValid(iscTicket)) {
			return ticketObj;
		}
		
		//Adding Cache
		MemCacheKey iscTicketKey = MemCacheConstants.getISCTicketKey(iscTicket);	//Mapping between the ISC ticket and Ticket VO
		//Store VO in cache for ValidationFilters
		MemCacheInternalUtil.put(MemCacheConstants.TICKET,iscTicketKey, ticketObj);
		// An unknown service yields serviceId -1 instead of failing.
		Service service = Util.SERVICEAPI.getService(serviceName);
		int serviceId = service != null ? service.getServiceId() : -1;
		// Two entries are recorded, one with the service name and one with the numeric id, so
		// removal covers lookups made with either form.
		String entry = MemCacheConstants.getTicketEntry(new Object[]{iscTicket,zuid,serviceName,iscScope,internal});
		String entryWithServiceId = MemCacheConstants.getTicketEntry(new Object[]{iscTicket,zuid,serviceId,iscScope,internal});
		//Stores the mapping between ISC ticket - <ISC ticket, zuid, servicename/serviceid, scope, internal combo>
		MemCacheKey listKey = MemCacheConstants.getISCTicketKeysListKey(iscTicket);
		MemCacheInternalUtil.putStringsIntoSet(MemCacheConstants.TICKET,listKey, new String[]{entry,entryWithServiceId});
		return ticketObj;
	}

	/*
	 * (non-Javadoc)
	 * @see com.adventnet.iam.AuthAPI#generateCAPTCHA()
	 */
	@Override
	public String generateCAPTCHA() throws IAMException {
		// The digest is taken over the text plus the current millis, so the same captcha text
		// produces a different digest each millisecond. Only the digest goes to the caller.
		String captcha = JCaptcha.getCaptchaString();
		captcha = captcha + SEP + System.currentTimeMillis();
		String digest = JCaptcha.getCaptchaDigest(captcha);
		MemCacheInternalUtil.putString(MemCacheConstants.AUDIT, MemCacheConstants.getCaptchaKey(digest), captcha);
		return digest;
	}

	@Override
	public String getCaptcha(String digest) throws IAMException {
		// The value read back has the form text_TIME_SEP_millis, as written by either
		// generateCAPTCHA.
		String captchaWithCreatedTime = MemCacheUtil.get(MemCacheConstants.AUDIT, MemCacheConstants.getCaptchaKey(digest));
		if(Util.isValid(captchaWithCreatedTime)) {
			String [] captcha = captchaWithCreatedTime.split(SEP);
			if(captcha.length>1) {
				// The expiry defaults to 300000 ms. Example: created at 1,000,000 and read at
				// 1,400,000 gives 400,000 > 300,000, so the entry is deleted and null is returned.
				if((System.currentTimeMillis() - IAMUtil.getLong(captcha[1])) > IAMUtil.getInt(AccountsConfiguration.getConfiguration("captcha.digest.expiry.time","300000"))) {
					//Delete captcha
					deleteCAPTCHA(digest);
					return null;
				}
				return captcha[0];
			}
		}
		// Reached on a cache miss, which returns the missing value unchanged, or when the stored
		// value lacks the separator, which returns it whole.
		return captchaWithCreatedTime;
	}
	
	@Override
	public boolean verifyCAPTCHA(String digest, String captcha) throws IAMException {
		boolean result = false;
		if(Util.isValid(captcha))
		{
			// getCaptcha may return null or an expired null, and equals then gives false. The
			// digest is deleted whether or not it matched, so each digest can be checked only
			// once.
			result = captcha.equals(getCaptcha(digest));
			deleteCAPTCHA(digest);
		}
		return result;
	}
	
	@Override
	public boolean deleteCAPTCHA(String digest) throws IAMException {
		MemCacheInternalUtil.clear(MemCacheConstants.AUDIT, MemCacheConstants.getCaptchaKey(digest));
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.adventnet.iam.AuthAPI#deleteISCTicket(java.lang.String)
	 */
	@Override
	public void deleteISCTicket(String iscTicket) throws IAMException {
		try {
			// The ISC ticket record is fetched before deletion because its zuid and internal flag
			// are needed afterwards to build the per-user cache key.
			AgentResourceProto.ZAID.ZUID.ISCTicket iscMessage = null;
			if(Util.isValid(iscTicket)) {
				iscMessage = (AgentResourceProto.ZAID.ZUID.ISCTicket)RestProtoUtil.GET(AgentResource.getISCTicketURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", iscTicket));
			}
			if(iscMessage == null) {
				throw new IAMException(IAMException.IAMErrorCode.Z101,"INVALID_TICKET");
			}
			// The internal flag is stored as an int, and 1 means internal.
			boolean internal = iscMessage.getInternal() == 1;
			authAPIRestImpl.deleteISCTicket(iscTicket);
			//Removing Ticket entries from Cache
			MemCacheInternalUtil.removeISCTicket(iscTicket);
			MemCacheInternalUtil.clear(MemCacheConstants.TICKET,MemCacheConstants.getISCTicketZUIDKey(IAMUtil.getLong(iscMessage.getZuid()),internal));
		}
		catch(Exception e) {
			LOGGER.log(Level.WARNING,"",e);
			throw new IAMException(IAMException.IAMErrorCode.Z101,e);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.adventnet.iam.AuthAPI#deleteAllISCTicket(long, boolean)
	 */
	@Override
	public boolean deleteAllISCTicket(long ZUID,boolean internal) throws IAMException {
		List<ISCTicket> tickets = null;
		// The ticket list is read before the remote delete so their ticket strings are available
		// for cache removal afterwards.
		tickets = Util.USERAPI.getAllISCTickets(ZUID,internal);
		boolean result = authAPIRestImpl.deleteAllISCTicket(ZUID,internal);
		//Deleting Ticket entries from Cache
		if(tickets!=null && result) {
			for (ISCTicket ticket : tickets) {
				MemCacheInternalUtil.removeISCTicket(ticket.getTicket());
			}
			MemCacheInternalUtil.clear(MemCacheConstants.TICKET, MemCacheConstants.getISCTicketZUIDKey(ZUID, internal));
		}
		return result;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.adventnet.iam.AuthAPI#isValidTicket(java.lang.String, java.lang.String)
	 */
	@Override
	public boolean isValidTicket(String cookieToken, String serviceName) throws IAMException
	{
		boolean result = authAPIRestImpl.isValidTicket(cookieToken, serviceName);
		if(result && Util.isValid(cookieToken))
		{
			//Cache the cookie - we just need to store an entry to show that this cookie is valid for this service
			cookieToken = AccountsUtil.getTokenPairDBValue(cookieToken);
			// Only a token/service marker is stored here, not a Ticket object.
			String entry = MemCacheConstants.getTicketEntry(new Object[]{cookieToken,serviceName});
			MemCacheKey listKey = MemCacheConstants.getTicketKeysListKey(cookieToken);
			MemCacheInternalUtil.putStringsIntoSet(MemCacheConstants.TICKET,listKey, new String[]{entry});
		}
		return result;
	}
	
	@Override
	public String getTokenPairDBValue(String cookieValue) {
		String dbValue = authAPIRestImpl.getTokenPairDBValue(cookieValue);
		//Cache the mapping from cookie value to DB value when they differ
		if(Util.isValid(cookieValue) && !cookieValue.equals(dbValue) )
		{
			MemCacheKey tpcvKey = MemCacheConstants.getTokenPairCookieValueKey(cookieValue);
			MemCacheInternalUtil.putString(MemCacheConstants.TICKET, tpcvKey, dbValue);
		}
		return dbValue;
	}

	@Override
	public boolean verifyPasswordInternal(String zaid, long zuid, String password) {
		MemCacheKey pwdHashKey = MemCacheConstants.getUserPasswordHashKey(zuid);
		String passwordHash = null;
		// The cache shortcut applies only while enable.password.verify.cache is "true", which is
		// the default.
		if("true".equals(AccountsConfiguration.getConfiguration("enable.password.verify.cache", "true")))
		{
			try
			{
				// The plain password's hash is compared with the hash cached for this zuid. A
				// match returns true without any remote call.
				passwordHash = CodecUtil.sha512Hex(new String[] {password});
				String pwdHashVal = MemCacheUtil.get(MemCacheConstants.USER, pwdHashKey);
				if(passwordHash.equals(pwdHashVal))
				{
					return true;
				}				
			}
			catch(Exception e) {
				// On a hashing or cache error the method falls through to the remote check.
				// passwordHash may then still be null, which skips caching below.
				LOGGER.log(Level.WARNING, "@@@@AUTHAPICACHEIMPL: validatePasswordInternal - Exception while caching the password hash for ZUID "+zuid, e);
			}
		}
		boolean isAuth = authAPIRestImpl.verifyPasswordInternal(zaid, zuid, password);
		if(isAuth && Util.isValid(passwordHash)) {
			// Cached for 24*60*60*1000 = 86,400,000 ms, and only after a successful remote
			// verification.
			MemCacheInternalUtil.putString(MemCacheConstants.USER, pwdHashKey, passwordHash, 24*60*60*1000L);
		}
		return isAuth;
	}

	@Override
	public boolean verifyAppPasswordInternal(String zaid, long zuid, String password) throws IAMException
	{
		MemCacheKey appPwdHashKey = MemCacheConstants.getUserAppPasswordHashKey(zuid);
		// The set is read even when caching is disabled, because the iterator also decides the
		// expiry after the remote call.
		Iterator<String> appPwdHashIter = MemCacheUtil.getValuesFromSet(MemCacheConstants.USER, appPwdHashKey);
		String passwordHash = null;
		if("true".equals(AccountsConfiguration.getConfiguration("enable.password.verify.cache", "true")))
		{
			try
			{
				passwordHash = CodecUtil.sha512Hex(new String[] {password});
				// Any stored hash in the set counts as a match, so several app passwords can be
				// cached per user.
				if(appPwdHashIter != null)
				{
					while(appPwdHashIter.hasNext())
					{
						if(passwordHash.equals(appPwdHashIter.next()))
						{
							return true;
						}
					}
				}
			}
			catch(Exception e) {
				LOGGER.log(Level.WARNING, "@@@@AUTHAPICACHEIMPL: Exception while caching the app password hash for ZUID " + zuid, e);
			}
		}
		boolean isAuth = authAPIRestImpl.verifyAppPasswordInternal(zaid, zuid, password);
		//No need to verify app password every time if the same password is been given repeatedly
		if(isAuth && Util.isValid(passwordHash)) 
		{
			int expirySec = -1;
			// The 86,400 s expiry is passed only when the set is absent or has no further element
			// at this point. The loop above may already have advanced this iterator, so this check
			// sees only the remaining elements. Otherwise -1 is passed.
			if(appPwdHashIter == null || !appPwdHashIter.hasNext())
			{
				expirySec = 24*60*60;
			}
			MemCacheInternalUtil.putStringsIntoSet(MemCacheConstants.USER, appPwdHashKey, expirySec, new String[] {passwordHash});
		}
		return isAuth;
	}

	@Override
	public boolean authenticateV1(String emailId, String password, String serviceName, String ipAddress, String userAgent) throws IAMException {
		boolean authResponse = false;
		String status = null;
		try {
			// status becomes "true" or "false", or the error code on IAMException, which is
			// rethrown after the finally block runs. Any other exception leaves status null, and
			// it is written as "null".
			authResponse = authAPIRestImpl.authenticateV1(emailId, password, serviceName, ipAddress, userAgent);
			status = String.valueOf(authResponse);
		} 
		catch (IAMException e) {
			status = e.getErrorCode();
			throw e;
		}
		finally {
			//Password is hashed along with service name and user agent, keyed per user and IP
			User user = Util.USERAPI.getUser(emailId);
			MemCacheKey userkey = MemCacheConstants.getPasswordHashKey(user.getZuid(),ipAddress);
			try {
				// The hash covers password, service name and user agent, so the same password from
				// a different agent gives a separate map key.
				String passwordHash = CodecUtil.sha512Hex(new String[] {password,serviceName, userAgent});
				// The map value has the form status_millis_0, for example false_<millis>_0. The
				// third field is always written as 0 here.
				MemCacheInternalUtil.putStringInMap(MemCacheConstants.USER, userkey,passwordHash,status + "_" + System.currentTimeMillis() + "_" + 0);//key will be Passwordhash, value will be status_time_Noof failures
				//Creating set of IPs used by the user, whose entries has been made in map
				MemCacheInternalUtil.putStringsIntoSet(MemCacheConstants.USER,MemCacheConstants.getUserUsedipListKey(user.getZuid()), new String[]{ipAddress});
			}
			catch (Exception e) {
				LOGGER.log(Level.WARNING, "@@@AuthAPICacheImpl - Exception while getting sha for email id {0}, exception - {1}", new Object[]{emailId, e});
			}
			Iterator<Entry<String,String>> userpwdhashlist = MemCacheUtil.getValuesFromMap(MemCacheConstants.USER,userkey);
			HashMap<String,String> userpwdhashMap = new HashMap<String,String>();
			int failCount = 0;
			while(userpwdhashlist.hasNext())
			{
				Entry<String, String> entry = userpwdhashlist.next();
				// Any entry whose first underscore-separated field is not "true" counts as a
				// failure, including error codes and the RESERVED_KEY entry, whose value is a bare
				// timestamp.
				if(!entry.getValue().split("_")[0].equals("true"))
				{
					failCount++;
				}
				userpwdhashMap.put(entry.getKey(), entry.getValue());
			}
			// At 15 or more failures the map is rewritten with only successful entries plus a
			// RESERVED_KEY timestamp. Example: 15 failures and 2 successes leave 3 entries.
			if(failCount>=15)
			{
				//Removing old entries
				HashMap<String,String> userpwdhashsuccesslist = new HashMap<String,String>();
				for(Entry<String,String>entry: userpwdhashMap.entrySet())
				{
					if(entry.getValue().split("_")[0].equals("true"))
					{
						userpwdhashsuccesslist.put(entry.getKey(), entry.getValue());
					}
				}
				userpwdhashsuccesslist.put(MemCacheConstants.RESERVED_KEY.toString(), String.valueOf(System.currentTimeMillis()));
				MemCacheInternalUtil.putHashMap(MemCacheConstants.USER, userkey, userpwdhashsuccesslist);
				LOGGER.log(Level.SEVERE, "@@@AuthAPICacheImpl - Failure count for {0} is more than limit", new Object[]{emailId});	
			}
		}
		return authResponse;
	}

	@Override
	public boolean authenticate(String emailId, String password, String serviceName, String ipAddress, String userAgent) throws IAMException {
		boolean authenticated = authAPIRestImpl.authenticate(emailId, password, serviceName, ipAddress, userAgent);
		if(authenticated)
		{
			User user = Util.USERAPI.getUser(emailId);
			// After a successful authentication, the input combination is added to a per-user set.
			// The 86,400 s expiry is used only when that set is absent or empty; otherwise -1 is
			// passed.
			MemCacheKey inputKey = MemCacheConstants.getPwdVerifyInputsKey(user.getZUID());
			Iterator<String> groupInputList = MemCacheUtil.getValuesFromSet(MemCacheConstants.USER, inputKey);
			int inputExpireSec = -1;
			if(groupInputList == null || !groupInputList.hasNext())
			{
				inputExpireSec = 24*60*60;
			}
			String groupOfInputs = MemCacheConstants.getTicketEntry(new Object[]{emailId, ipAddress, serviceName, userAgent});
			MemCacheInternalUtil.putStringsIntoSet(MemCacheConstants.USER, inputKey, inputExpireSec, new String[]{groupOfInputs});
		}
		return authenticated;
	}

	@Override
	public Ticket validatePassword(String emailId, String password, String serviceName, String ipAddress, String userAgent) throws IAMException {
		Ticket ticket = authAPIRestImpl.validatePassword(emailId, password, serviceName, ipAddress, userAgent);
		// The ticket is cached under a per-ZUID key for 86,400,000 ms.
		MemCacheKey ticketKey = MemCacheConstants.getUserPasswordTicketKey(ticket.getZUID());
		MemCacheInternalUtil.put(MemCacheConstants.TICKET,ticketKey, ticket, 24*60*60*1000L);
		return ticket;
	}
	@Override
	public Ticket validateClientTokenAndGetTicket(String clientToken, String serviceName, String domain, String ipAddress, String zaid ) throws IAMException {
		Ticket ticket = authAPIRestImpl.validateClientTokenAndGetTicket(clientToken, serviceName, domain, ipAddress, zaid);
		// A null ticket is returned without caching.
		if(ticket == null) {
			return ticket;
		}		
		MemCacheKey ticketKey = MemCacheConstants.getClientTicketKey(clientToken);		
		MemCacheInternalUtil.put(MemCacheConstants.TICKET,ticketKey, ticket);
		// Unlike validate, this entry omits the token itself; the token appears only in the set's
		// key.
		String entry = MemCacheConstants.getTicketEntry(new Object[]{serviceName, domain, ipAddress, zaid});
		MemCacheKey listKey = MemCacheConstants.getTicketKeysListKey(clientToken);
		MemCacheInternalUtil.putStringsIntoSet(MemCacheConstants.TICKET,listKey, new String[]{entry});
		return ticket;
	}
	
	@Override
	public AccountsProto.Account.User.AuthToken validateReAuthToken(String authToken) throws IAMException{
		AccountsProto.Account.User.AuthToken at = authAPIRestImpl.validateReAuthToken(authToken);
		// The key combines the ZUID that IAMUtil.getCurrentUser() returns at call time with the
		// token, so the entry is scoped to that user.
		MemCacheKey key = MemCacheConstants.getAuthTokenKey(IAMUtil.getCurrentUser().getZUID()+"",authToken);
		MemCacheInternalUtil.putMessage(MemCacheConstants.TICKET, key, at);
		return at;
	}
	
	@Override
	public String generateCAPTCHA(int level) {
		String captcha = JCaptcha.getCaptchaString();
		captcha = captcha + SEP + System.currentTimeMillis();
		// The digest here is the level, then "_C_", then the SHA-512 hex of the timestamped text,
		// for example 2_C_<hex>. getCaptcha looks up any digest string as given, so both digest
		// forms work with it.
		String digest = level + "_C_" + CryptoUtil.sha512Hex(captcha);
		MemCacheInternalUtil.putString(MemCacheConstants.AUDIT, MemCacheConstants.getCaptchaKey(digest), captcha);
		return digest;
	}


}
