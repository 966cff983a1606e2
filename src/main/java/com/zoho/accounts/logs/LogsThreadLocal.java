/*
 * Records the caller's identity values as attributes on the current HTTP request and, for most of
 * them, in LogClientThreadLocal so that log entries carry them. Public setters group the values: a
 * ticket with user and org ids, validation details, or app account info. Each group fans out to
 * single-value setters. A request attribute is written only when a current request exists, while
 * the log-client calls run either way.
 */
package com.zoho.accounts.logs;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.filter.AuthenticationProviderImpl;
import com.zoho.logs.logclient.LogClientThreadLocal;

import javax.servlet.http.HttpServletRequest;

public class LogsThreadLocal {

    public static final String ZAID = "IAM_ZAID";
    public static final String ZOID = "IAM_ZOID";
    public static final String ZUID = "IAM_ZUID";
    public static final String TICKET_DIGEST = "IAM_TICKET";
    public static final String FORWARDED_USER_AGENT = "IAM_FORWARDED_USER_AGENT";
    public static final String OAUTH_ZID = "IAM_OAUTH_ZID";
    public static final String INTERNAL_IP = "IAM_INTERNAL_IP";

    public static void encryptAndSetUserInfo(String token, String zuid, String zoid) {
        // The token is encrypted together with the zuid before it is stored as the ticket.
        String ticket = AuthenticationProviderImpl.encrypt(token,zuid);
        setUserInfo(ticket,zuid,zoid);
    }

    public static void setUserInfo(String ticket, String zuid, String zoid) {
        setTicket(ticket);
        setZUID(zuid);
        setZOID(zoid);
    }

    /**
     * Sets user, org, IP and user agent, but no ticket.
     */
    public static void setvalidateInfo(String zuid, String zoid, String ipAddress, String userAgent) {
        setZUID(zuid);
        setZOID(zoid);
        setInternalIP(ipAddress);
        setForwardedUserAgent(userAgent);
    }

    private static void setZOID(String zoid){
         setAttribute(ZAID, zoid);
    }

    private static void setTicket(String ticket) {
        setAttribute(TICKET_DIGEST, ticket);
        LogClientThreadLocal.setTicket(ticket);
    }

    public static void setCurrentOrgId(String orgID) {
        setAttribute(ZOID, orgID); 
        LogClientThreadLocal.setZOID(orgID);
    }

    private static void setInternalIP(String ipAddress) {
        setAttribute(INTERNAL_IP, ipAddress);
        LogClientThreadLocal.setInternalIP(ipAddress);
    }

    public static void setForwardedUserAgent(String userAgent) {
        setAttribute(FORWARDED_USER_AGENT, userAgent);
        LogClientThreadLocal.setForwardedUserAgent(userAgent);
    }

    public static void setZUID(String zuid) {
        setAttribute(ZUID, zuid);
        // The log client takes the zuid as a long, converted by IAMUtil.getLong.
        LogClientThreadLocal.setZUID(IAMUtil.getLong(zuid));
    }
    
    /**
     * Stored only as a request attribute; the log client is not told.
     */
    public static void setOAuthClientZID(String clientZID) {
        setAttribute(OAUTH_ZID, clientZID);
    }

    private static void setAttribute(String name, String value) {
        HttpServletRequest req = getCurrentRequest();
        // With no current request, for example outside request handling, the attribute is skipped
        // without error.
        if (req != null) {
            req.setAttribute(name, value);
        }
    }

    public static HttpServletRequest getCurrentRequest(){
        return IAMUtil.getCurrentRequest();
    }

	/**
	 * Sets ticket and org id only; the user id is left as it was.
	 */
	public static void setAppAccountInfo(String ticket, String orgID) {
		setTicket(ticket);
		setCurrentOrgId(orgID);
	}
}
