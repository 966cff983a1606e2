/*
 * Answers authentication questions about tickets, ISC tickets, client tokens, passwords and
 * one-time tokens from cached entries, throwing AGENT_CACHE_MISS_404 whenever the cache cannot
 * decide so the caller can ask the server instead. Most lookups take two steps: a membership test
 * of an input-specific entry string in a per-ticket key set, then a fetch of the cached VO under a
 * separate key. Cached tickets then pass through checkAccessAndGetTicket, which runs service,
 * device, confirmation and account checks and fills in the role string. Successful hits may
 * enqueue audits through AgentAuditUpdater, throttled by authISCUsageAuditIntervalTimeInMS.
 */
package com.zoho.accounts.cache.api;

import com.adventnet.iam.AuthAPIAgentCache;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.PasswordManager;
import com.adventnet.iam.Service;
import com.adventnet.iam.Ticket;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAccount;
import com.adventnet.iam.VO;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants.DeviceVerificationMode;
import com.zoho.accounts.AccountsProto.Account.User.AuthToken;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.cache.AgentAuditUpdater;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.resource.CodecUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AuthAPIAgentCacheImpl extends AgentCache implements AuthAPIAgentCache {

    /**
     * Leaves zaid null, so the inherited getters return unscoped APIs.
     */
    public AuthAPIAgentCacheImpl() {
		super(null);
	}

	public AuthAPIAgentCacheImpl(String zaid) {
		super(zaid);
	}

	private static final Logger LOGGER = Logger.getLogger(AuthAPIAgentCacheImpl.class.getName());

    /**
     * 1800000 ms, which is 30 minutes; a hit more than this long after the last recorded access
     * enqueues an ISC usage update or a password audit. Static and not final, so it is shared by
     * all instances.
     */
    private static int authISCUsageAuditIntervalTimeInMS = 1800000;
    
    
	@Override
   public long getZUID(String ticket) throws IAMException
    {
        if(IAMUtil.isValid(ticket))
        {
        	User user = IAMProxy.getInstance().getUserAPI().getTicketUser(ticket);
        	
            return user!=null ? user.getZUID() : -1;
        }
        return -1;
    }
	
    @Override
    public Ticket validate(String ticket, String serviceName, String domain,String ipaddress, String userAgent, boolean isClientUser,String zaid,String mdmToken) throws IAMException
    {
        if(!IAMUtil.isValid(ticket))
        {
            throw new IAMException("INVALID_TICKET");
        }
        // Keys are built from the token-pair DB value rather than the raw input, so every key
        // below uses that converted form.
        ticket = AccountsUtil.getTokenPairDBValue(ticket);

        String entry = MemCacheConstants.getTicketEntry(ticket, domain, serviceName);
        MemCacheKey keysListKey = MemCacheConstants.getTicketKeysListKey(ticket);
        if(MemCacheUtil.isInSet(MemCacheConstants.TICKET, keysListKey, entry)) {
        	MemCacheKey key = MemCacheConstants.getTicketVOKey(ticket);
			VO vo = MemCacheUtil.getVOForAgentCache(MemCacheConstants.TICKET, key);
			// Only client users are bound to the requested zaid; for other users the cached
			// ticket's zaid is not compared.
			if(vo != null && (!isClientUser || ((Ticket)vo).getZaid().equals(zaid))){
				Ticket tktObj = checkAccessAndGetTicket((Ticket)vo, serviceName, ipaddress,true,mdmToken);
				// The validate audit is enqueued only after every access check has passed, so
				// rejected tickets are never audited here.
				AgentAuditUpdater.enqUserTicketValidate(tktObj, domain, serviceName, ipaddress, userAgent);
				return tktObj;
			}
        } else {
            throw new IAMException(IAMErrorCode.AGENT_CACHE_MISS_404);
        }
        return null;
    }
    
    /**
     * Checks a cached ticket against the service and the caller, then sets the accessed IP or MDM
     * token and the role string on that same ticket object and returns it.
     */
    private Ticket checkAccessAndGetTicket(Ticket ticket,String serviceName, String ipAddress, boolean ipRestriction,String mdmToken) throws IAMException
    {
        Service service = IAMProxy.getInstance().getServiceAPI().getService(serviceName);
        if(service == null)
        {
            throw new IAMException("SERVICE_NOT_CONFIGURED");
        }
        DeviceVerificationMode vMode = null;
        // With ipRestriction, a null mode means the caller passed neither IP nor device
        // verification. Without it, vMode stays null, so neither field below is set.
        if(ipRestriction && (vMode = IAMUtil.getUserVerificationMode(ticket,ipAddress,mdmToken))==null)
        {
            throw new IAMException("IP_NOT_ALLOWED");
        }
         if(vMode == DeviceVerificationMode.IP_ADDRESS) {
        	ticket.setAccessedIp(ipAddress);
        }else if(vMode == DeviceVerificationMode.AUTHORIZEDDEVICE) {
        	ticket.setValidMDMToken(mdmToken);
        }
        
        // An expiry of -1 means an unconfirmed user never expires here. An expiry that has passed
        // is reported as a cache miss, leaving the decision to the server.
        if(!ticket.isConfirmed() && ticket.getUnconfirmedUserExpiryTime() != -1 && ticket.getUnconfirmedUserExpiryTime() < System.currentTimeMillis())
		{
			throw new IAMException(IAMErrorCode.AGENT_CACHE_MISS_404);
		}
    	
    	// The account is looked up per service id, so a user enabled in another service still
    	// fails with ACCOUNT_NOT_ACTIVE here.
    	UserAccount ua = IAMProxy.getInstance().getUserAPI().getAccount(ticket.getZUID(), service.getServiceId());
        if(!ua.isEnabled())
        {
            throw new IAMException("ACCOUNT_NOT_ACTIVE");
        }
        String rolestr = IAMProxy.getInstance().getServiceAPI().getRoleNames(ua.getRoleIds());
        
        if(ticket.isOrgAdmin()) {
            // Appends OrgAdmin after a semicolon: "Admin;User" becomes "Admin;User;OrgAdmin",
            // while a null or empty string becomes just "OrgAdmin".
            rolestr =  (( rolestr != null && !rolestr.isEmpty() ) ? (rolestr + ";") : "") + "OrgAdmin";
        }
        ticket.setRoles(rolestr);
        
        return ticket;
    }    
    
    @Override
    public boolean isValidTicket(String ticket,String serviceName) throws IAMException {
    	User user = getUserFromCache(ticket,serviceName);
        return (user != null);
    }
    
    /**
     * Same two-step lookup as validate, but the entry uses only the ticket and service, and the VO
     * is read from getTicketKey. An invalid ticket string returns null without touching the cache.
     */
    private User getUserFromCache(String ticket,String serviceName) throws IAMException {
		if(!IAMUtil.isValid(ticket))
        {
            return null;
        }
        ticket = AccountsUtil.getTokenPairDBValue(ticket);
        String entry = MemCacheConstants.getTicketEntry(ticket, serviceName);
        MemCacheKey keysListKey = MemCacheConstants.getTicketKeysListKey(ticket);
        if(MemCacheUtil.isInSet(MemCacheConstants.TICKET, keysListKey, entry)) {
        	MemCacheKey key = MemCacheConstants.getTicketKey(ticket);
			VO vo = MemCacheUtil.getVOForAgentCache(MemCacheConstants.TICKET, key);
		   return (User)vo;
        } else {
            throw new IAMException(IAMErrorCode.AGENT_CACHE_MISS_404);
        }
	}


	@Override
    public Ticket validateISC(String iscTicket, long zuid,String serviceName,String iscScope,String ipaddress) throws IAMException
    {
		return validateISC(iscTicket, zuid, serviceName, iscScope, true, ipaddress);
	}
	
	@Override
    public Ticket validateISC(String iscTicket, long zuid,String serviceName,String iscScope,boolean internal,String ipaddress) throws IAMException
    {
		// Passes a null user agent to the full overload.
		return validateISC(iscTicket, zuid, serviceName, iscScope, internal, ipaddress, null);
	}
	
	@Override
    public Ticket validateISC(String iscTicket, long zuid,String serviceName,String iscScope,boolean internal,String ipaddress,String useragent) throws IAMException
    {
        if (!IAMUtil.isValid(iscTicket))
        {
            throw new IAMException("INVALID_TICKET");
        }
        
        String entry = MemCacheConstants.getTicketEntry(iscTicket, zuid, serviceName, iscScope, internal);
        MemCacheKey keysListKey = MemCacheConstants.getISCTicketKeysListKey(iscTicket);
        if(MemCacheUtil.isInSet(MemCacheConstants.TICKET, keysListKey, entry)) {
        	MemCacheKey key = MemCacheConstants.getISCTicketKey(iscTicket);
			VO vo = MemCacheUtil.getVOForAgentCache(MemCacheConstants.TICKET, key);
			if(vo != null) {
				// IP restriction is off for ISC tickets at this step; for non-internal calls the
				// IP check happens just below, and only when configuration enables it.
				Ticket tktObj = checkAccessAndGetTicket((Ticket)vo, serviceName, ipaddress,false,null);
	    		if(!internal) {
	    			if(AccountsConfiguration.ENABLE_AUTHTOKEN_IPCHECK.toBooleanValue()) {
	            		if(!IAMUtil.isIPAllowed(tktObj, ipaddress))
	            		{
	            			throw new IAMException("IP_NOT_ALLOWED");
	            		}
	            	}
	    			AgentAuditUpdater.enqAuthTokenValidate(tktObj, serviceName, ipaddress,useragent,iscScope,internal);
	    		}
	            long validatedTime = System.currentTimeMillis();
	            String lastAccessedTime = MemCacheUtil.get(MemCacheConstants.TICKET, MemCacheConstants.getISCTicketLastAccessedTimeKey(iscTicket));
	            // A missing or null-marker value gives -1, so the elapsed time exceeds the
	            // interval and the first validation always enqueues a usage update. A later hit
	            // 1000 ms after the last access enqueues nothing, while one 1800001 ms after does.
	            long tokenLastAccessedTime = lastAccessedTime!=null && !MemCacheUtil.isNullValue(lastAccessedTime)?IAMUtil.getLong(lastAccessedTime) : -1;
	            if((validatedTime - tokenLastAccessedTime) > authISCUsageAuditIntervalTimeInMS){
	               	AgentAuditUpdater.enQUpdateAuthISCTicketUsageTime(iscTicket, serviceName, iscScope, internal, ipaddress, validatedTime,useragent);
	            }
				return tktObj;
			}
        } else {
            throw new IAMException(IAMErrorCode.AGENT_CACHE_MISS_404);
        }
        return null;
    }
    
    
    @Override
    public boolean isValidISCTicket(String iscTicket, long zuid,String iscScope,int serviceId, boolean internal) throws IAMException {
        if (!IAMUtil.isValid(iscTicket))
        {
            return false;
        }
        
        String entry = MemCacheConstants.getTicketEntry(iscTicket, zuid, serviceId, iscScope, internal);
        MemCacheKey keysListKey = MemCacheConstants.getISCTicketKeysListKey(iscTicket);
        if(MemCacheUtil.isInSet(MemCacheConstants.TICKET, keysListKey, entry)) {
        	MemCacheKey key = MemCacheConstants.getISCTicketKey(iscTicket);
			VO vo = MemCacheUtil.getVOForAgentCache(MemCacheConstants.TICKET, key);
	        return (vo!=null);
        } else {
            throw new IAMException(IAMErrorCode.AGENT_CACHE_MISS_404);
        }
    }
	
    @Override
	public boolean isUserAllowed(long toZUID,String operationName) throws IAMException {
		User u = IAMProxy.getInstance().getUserAPI().getUser(toZUID);	
		return IAMUtil.checkOrgPolicy(u,operationName);
	}
	
	@Override
	public boolean isUserAllowed(String toEmailId,String operationName) throws IAMException {
		User u = IAMProxy.getInstance().getUserAPI().getUser(toEmailId);	
		return IAMUtil.checkOrgPolicy(u,operationName);
	}
	
	@Override
	public String getTokenPairDBValue(String cookieValue) throws IAMException {
		MemCacheKey tpcvKey = MemCacheConstants.getTokenPairCookieValueKey(cookieValue);
		return MemCacheUtil.getStringForAgentCache(MemCacheConstants.TICKET, tpcvKey);
	}
	
	
	@Override
	public Ticket validateClientTokenAndGetTicket(String clientToken , String serviceName , String domain ,String ipAddress,String zaid) throws IAMException {
		if(!IAMUtil.isValid(clientToken))
		{
			throw new IAMException("INVALID_TICKET");
		}
		
		Service service = IAMProxy.getInstance().getServiceAPI().getService(serviceName);
		if(service == null) {
			throw new IAMException(IAMErrorCode.S101);
		}
		
		String entry = MemCacheConstants.getTicketEntry(serviceName, domain, ipAddress,zaid);
		MemCacheKey keysListKey = MemCacheConstants.getTicketKeysListKey(clientToken);
		if(MemCacheUtil.isInSet(MemCacheConstants.TICKET, keysListKey, entry)) {
			MemCacheKey key = MemCacheConstants.getClientTicketKey(clientToken);
			VO vo = MemCacheUtil.getVOForAgentCache(MemCacheConstants.TICKET, key);
			if(vo != null){
				Ticket user = (Ticket)vo;
				if(!IAMUtil.isIPAllowed(user, ipAddress))
				{
					throw new IAMException(IAMErrorCode.T102);
				}
				return user;	
			}
		} else {
            throw new IAMException(IAMErrorCode.AGENT_CACHE_MISS_404);
        }				 
		return null;
	}
	
	@Override
	public boolean authenticateV1(String emailId,String password, String serviceName,String ipAddress,String userAgent) throws IAMException {
		if(!IAMUtil.isValid(password))
		{
			LOGGER.log(Level.FINE,"Password is null for emailID - {0}, serviceName - {1}",new Object[]{emailId,serviceName});
			return false;
		}
		User user = IAMProxy.getInstance().getUserAPI().getUser(emailId);
		if(user == null) 
		{
			throw new IAMException(IAMErrorCode.U101);
		}
		
		MemCacheKey userkey = MemCacheConstants.getPasswordHashKey(user.getZuid(), ipAddress);
		HashMap<String, String> userpwdhashlist = (HashMap<String, String>)MemCacheUtil.getMapForAgentCache(MemCacheConstants.USER, userkey);
		IAMException.IAMErrorCode errorcode = null;
		// A RESERVED_KEY entry holds a timestamp that blocks this user and IP. Inside the
		// block.call.to.server window the call fails with U152; after it, the cache-miss error
		// sends the check to the server.
		if(userpwdhashlist.containsKey(MemCacheConstants.RESERVED_KEY))
		{
			Long lastAuditedTime = IAMUtil.getLong(userpwdhashlist.get(MemCacheConstants.RESERVED_KEY)); 
			long timeDiff = System.currentTimeMillis() - lastAuditedTime;
			if(timeDiff  < IAMUtil.getLong( AccountsConfiguration.getConfiguration("block.call.to.server", "43200000l") ))
			{
				errorcode = IAMErrorCode.U152;
			}
			else 
				errorcode = IAMErrorCode.AGENT_CACHE_MISS_404;
			throw new IAMException(errorcode);
		}

		String passwordHash = null;
		try
		{
			// The hash covers password+serviceName+userAgent, so the same password sent from
			// another service or user agent is a different key and ends in a miss.
			passwordHash = CodecUtil.sha512Hex(new String[]{password+serviceName+userAgent});
		} catch (Exception e)
		{
			LOGGER.log(Level.WARNING,"@@@AuthAPIAgentCacheImpl - Exception while getting sha for email id {0}, exception - {1}",new Object[]{emailId,e});	
		}			

		if(passwordHash != null && userpwdhashlist.containsKey(passwordHash))
		{
			String response = userpwdhashlist.get(passwordHash);
			
			// Values have the form status_time_counter, such as "false_T_16"; any other shape
			// falls through to the miss at the end.
			String[] result = response.split("_");
			if(result.length == 3)
			{
				long lastAuditedTime = IAMUtil.getLong(result[1]); 
				String status = result[0];
				int counter = IAMUtil.getInt(result[2]);

				long timeDiff = System.currentTimeMillis() - lastAuditedTime;

				// More than 15 attempts with a non-true status blocks the user. For example,
				// "false_T_16" fails with U152 inside the window, while a counter of 15 goes on to
				// the checks below.
				if (!status.equals("true") && counter > 15)
				{
					if(timeDiff  < IAMUtil.getLong( AccountsConfiguration.getConfiguration("block.call.to.server", "43200000l") ))
						{ errorcode = IAMErrorCode.U152;}
					else errorcode = IAMErrorCode.AGENT_CACHE_MISS_404;
					throw new IAMException(errorcode);
				}

				// The password-verify audit is throttled: it is enqueued only when the cached time
				// is older than the audit interval.
				if (timeDiff > authISCUsageAuditIntervalTimeInMS)
				{
					AgentAuditUpdater.enQPasswordVerifyAudit(emailId,user,serviceName,ipAddress,System.currentTimeMillis(),lastAuditedTime,userAgent,passwordHash,counter);
				}
				// Any status other than true or false is taken as an IAM error code name and
				// thrown as that error.
				if (status.equals("true") || status.equals("false"))
				{
					return status.equals("true");
				}
				else {
				throw new IAMException(IAMErrorCode.getErrorCode(status));
				}
			}
		}
			// Reached when hashing failed, the hash is not in the map, or the value does not split
			// into exactly three parts.
			throw new IAMException(IAMErrorCode.AGENT_CACHE_MISS_404);
		
	}
	@Override
	public boolean authenticate(String emailId,String password, String serviceName,String ipAddress,String userAgent) throws IAMException {
		boolean authenticate = false;
		if(AccountsUtil.isAgentPasswordVerificationEnabled()) {
			if(!IAMUtil.isValid(password))
			{
				LOGGER.log(Level.FINE,"Password is null for emailID - {0}, serviceName - {1}",new Object[]{emailId,serviceName});
				return false; 
			}
			User user = IAMProxy.getInstance().getUserAPI().getUser(emailId);
			
			if(user == null) return false;
			
			String passwordHash = null;
			
			try
			{
				// Unlike authenticateV1, the hash covers the password alone.
				passwordHash = CodecUtil.sha512Hex(new String[]{password});
			}catch (Exception e)
			{
				LOGGER.log(Level.WARNING,"@@@AuthAPIAgentCacheImpl - Exception while getting sha for email id {0}, exception - {1}",new Object[]{emailId,e});
			}
			 
			if(passwordHash != null)
			{
				OrgPolicy orgPolicy;
				// The account password hash is tried only for users without TFA whose org policy
				// does not restrict mail clients to app passwords; a user with no org, or an org
				// with no policy, qualifies.
				if(!IAMProxy.getInstance().getUserAPI().isTFAEnabled(user.getZUID()) && (!user.isOrgUser() || ((orgPolicy = IAMProxy.getInstance().getOrgAPI().getOrgPolicy(user.getZOID())) == null || !orgPolicy.isMailClientPwdVerifyOnlyUsingAppPwd())))
				{
					MemCacheKey pwdHashKey = MemCacheConstants.getUserPasswordHashKey(user.getZUID());
					String pwdHashVal =  MemCacheUtil.get(MemCacheConstants.USER,pwdHashKey);
					
					if(hashMatches(passwordHash, pwdHashVal)) {
						authenticate = true;
					}
				}
				// The app-password set is checked when the account hash did not match or was not
				// tried.
				if(!authenticate) {
					MemCacheKey appPwdHashKey = MemCacheConstants.getUserAppPasswordHashKey(user.getZUID());
					if(MemCacheUtil.isInSet(MemCacheConstants.USER, appPwdHashKey, passwordHash)) {
						authenticate = true;
					}
				}
				if(authenticate) {
					if(!IAMUtil.isIPAllowedForMailClient(user, ipAddress))
					{
						LOGGER.log(Level.WARNING, "{0} IP Not Allowed for the user {1}",new Object[]{ipAddress, user.getZUID()});
						throw new IAMException(IAMErrorCode.T102);
					}
					// A matching hash is not enough: the exact email, IP, service and user-agent
					// combination must also be cached, or the result is a miss.
					return isCachedForCurrentInput(user, emailId, passwordHash, serviceName, ipAddress, userAgent);
				}
			}
		}
		throw new IAMException(IAMErrorCode.AGENT_CACHE_MISS_404);
	}

	/**
	 * Uses MessageDigest.isEqual, whose running time does not depend on where the bytes first
	 * differ; null on either side returns false.
	 */
	private static boolean hashMatches(String computed, String stored) {
		if(computed == null || stored == null) {
			return false;
		}
		return MessageDigest.isEqual(computed.getBytes(StandardCharsets.UTF_8), stored.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The password parameter receives the hash computed by authenticate. On success the method
	 * records a success audit through PasswordManager before returning true.
	 */
	private static boolean isCachedForCurrentInput(User user, String emailId, String password, String serviceName,String ipAddress,String userAgent) throws IAMException {
		String groupOfInputs = MemCacheConstants.getTicketEntry(emailId, ipAddress, serviceName, userAgent);
		if(MemCacheUtil.isInSet(MemCacheConstants.USER, MemCacheConstants.getPwdVerifyInputsKey(user.getZUID()), groupOfInputs)) {
			PasswordManager.passwordVerifySuccessAudit(user, emailId, password, serviceName, ipAddress, userAgent);
			return true;
		} else {
			throw new IAMException(IAMErrorCode.AGENT_CACHE_MISS_404);
		}
	}
	
	@Override
	public boolean verifyCurrentUserPassword(String password,String serviceName) throws IAMException {
		User currentUser = IAMUtil.getCurrentUser();
		if(currentUser == null)
		{
			return false;
		}
		String passwordHash = null;
	    try
	    {
	        passwordHash = CodecUtil.sha512Hex(new String[]{password});
	    }catch (Exception e)
	    {
	    	LOGGER.log(Level.WARNING,"@@@AuthAPIAgentCacheImpl - Exception while getting sha",e);
	    }
	    if(IAMUtil.isValid(passwordHash))
	    {
	        MemCacheKey pwdHashKey = MemCacheConstants.getUserPasswordHashKey(currentUser.getZUID());
	        String pwdHashVal = MemCacheUtil.getStringForAgentCache(MemCacheConstants.USER,pwdHashKey);
	        if(hashMatches(passwordHash, pwdHashVal))
	        {
	                     return true;
	         }
	        else{
	            return false;
	        }
	                  
	    }
	    else{
	    	throw new IAMException(IAMErrorCode.AGENT_CACHE_MISS_404);
	    }
		
	}
	
	@Override
	public Ticket validatePassword(String emailId, String password, String serviceName, String ipAddress,String userAgent) throws IAMException {
		if(PasswordManager.verifyPassword(emailId, password, serviceName, ipAddress, userAgent)) {
			User user = IAMProxy.getInstance().getUserAPI().getUser(emailId);
			MemCacheKey key = MemCacheConstants.getUserPasswordTicketKey(user.getZUID());
			VO vo = MemCacheUtil.getVOForAgentCache(MemCacheConstants.TICKET, key);
			if(vo != null) {
				Ticket ticket = ((Ticket)vo);
				ticket = checkAccessAndGetTicket(ticket,serviceName,ipAddress,true,null);
				return ticket;
			} else {
				throw new IAMException(IAMErrorCode.AGENT_CACHE_MISS_404);
			}
		} else {
			throw new IAMException("AUTHENTICATION_FAILED");
		}
	}
	
	
	@Override
	public AuthToken validateReAuthToken(String authToken) throws IAMException {
		// The key joins the current user's ZUID, as a string, with the token, so a token matches
		// only under the user it was cached for.
		MemCacheKey key = MemCacheConstants.getAuthTokenKey(IAMUtil.getCurrentUser().getZUID()+"",authToken);
		AuthToken at = (AuthToken)MemCacheUtil.getMessageForAgentCache(MemCacheConstants.TICKET, key);
		if(at != null) {
			return at;
		}
		throw new IAMException(IAMErrorCode.AGENT_CACHE_MISS_404);
	}

	@Override
	public String validateOneTimeToken(String tempToken, String tokenType) throws IAMException 
	{
		if(tempToken != null)
		{
			return MemCacheUtil.get(MemCacheConstants.OPTIONAL_POOL, MemCacheConstants.getTempTokenKey(tempToken,tokenType));
		}
		return null;
	}
	
}
