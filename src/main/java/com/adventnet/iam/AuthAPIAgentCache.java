package com.adventnet.iam;

import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.IAMAPIAccessHandler;

/**
 * Read-side authentication lookups. Methods marked ProxyThreadLocalStore are handled by IAMProxy's
 * thread-local store.
 */
public interface AuthAPIAgentCache
{


	
/**Fetches User's unique ID from login name.
 * 
 * @param loginName  Name of the User.
 * @return User ID.
 * @throws IAMException
 */
@IAMProxy.ProxyThreadLocalStore
public long getZUID(
		String loginName)  throws IAMException;


/**checks Service Ticket is valid or not 
 * 
 * @param serviceTicket  user's serviceTicket
 * @return <code>true</code> if the user ticket is a valid ticket
 * @throws  IAMException
 */
@IAMProxy.ProxyThreadLocalStore
@IAMAPIAccessHandler.IAMAgentAPI
public boolean isValidTicket(String serviceTicket,String remoteIP)  throws IAMException; 


/**
 * This overload has no audit flag. The overloads below add audit and a redirect URI.
 */
public Ticket validateISC(
			String serviceTicket,
			long serviceId,
			String clientIP,
			String userAgent,
			String remark)  throws IAMException;

public Ticket validateISC(
			String serviceTicket,
			long serviceId,
			String clientIP,
			String userAgent,
			boolean audit,
			String remark)  throws IAMException;
/**Validate ISC Ticket.
 * 
 * @param ticket ISC ticket.
 * @param serviceId service id.
 * @param clientIP client IP.
 * @param userAgent user agent string.
 * @param audit whether to audit.
 * @param remark remark.
 * @param redirectURI redirect URI.
 * @return the validated ticket.
 * @throws IAMException
 */
@IAMAPIAccessHandler.IAMAgentAPI
public Ticket validateISC(
			String ticket,
			long serviceId,
			String clientIP,
			String userAgent,
			boolean audit,
            String remark,
			String redirectURI)  throws IAMException;


/**
 * The aaaServiceId is an int here, while validateISC takes a long serviceId.
 */
@IAMProxy.ProxyThreadLocalStore
public boolean isValidISCTicket( 
			String usertoken,
			long zuid,
			String clientIP,
			int aaaServiceId, boolean isPwd)  throws IAMException;	


/**
 * Access is checked by product name. One overload takes a zuid and the other a login name.
 */
@IAMProxy.ProxyThreadLocalStore
public boolean isUserAllowed(
			long zuid,
			String productName)  throws IAMException;

@IAMProxy.ProxyThreadLocalStore
public boolean isUserAllowed(
			String loginName,
			String productName)  throws IAMException;

/**
 * tempTokenType and serviceName pick which kind of temporary ticket is checked.
 */
@IAMAPIAccessHandler.IAMAgentAPI
public Ticket validate(
        String ticket,
        String clientIP,
        String userAgent,
        String redirectURI,
        String remark,
        boolean auditFlag,
        String tempTokenType,
        String serviceName
)  throws IAMException;

@IAMAPIAccessHandler.IAMAgentAPI
public String getTokenPairDBValue(String tokenType) throws IAMException;

@IAMAPIAccessHandler.IAMAgentAPI
public boolean authenticate(
        String loginId,
        String password,
        String remoteIP,
        String statusString,
        String zaid)  throws IAMException;

/**
 * Same parameters as authenticate, but not marked as an agent API.
 */
public boolean authenticateV1(
			String loginId,
			String password,
			String remoteIP,
			String statusString,
			String zaid)  throws IAMException;

public boolean verifyCurrentUserPassword(
			String password,
			String loginId)  throws IAMException;

@IAMAPIAccessHandler.IAMAgentAPI
public Ticket validatePassword(
			String loginId,
			String password,
			String remoteIP,
			String statusString,
			String zaid)  throws IAMException;

/**
 * Exchanges a client token for a Ticket. The last argument is named zoid, while its siblings take
 * a zaid.
 */
public Ticket validateClientTokenAndGetTicket(
			String clientToken,
			String remoteIP,
			String remoteBrInfo,
			String statusString,
            String zoid)  throws IAMException;

/**
 * Returns the protobuf AuthToken message rather than a Ticket.
 */
@IAMAPIAccessHandler.IAMAgentAPI
public AccountsProto.Account.User.AuthToken validateReAuthToken(
        String reAuthToken)  throws IAMException;

@IAMAPIAccessHandler.IAMAgentAPI
public String validateOneTimeToken(
        String oneTimeToken,
        String clientIp)  throws IAMException;

}
