package com.adventnet.iam;

import com.zoho.accounts.IAMAPIAccessHandler;

import java.util.List;

import org.json.JSONObject;

/**
 * Read methods, most of them lookups; ClientPortalAPI extends this interface.
 */
public interface ClientPortalAPIAgentCache
{
	/**
	 * To get details of a given IAM Client Portal user on the basis of Partial User ID
	 *  
	 * @param clientId
	 * @param partialClientUserId
	 * @return User
	 */
	@IAMProxy.ProxyThreadLocalStore
	public User getUser(String clientId, String partialClientUserId) throws IAMException;

	/**
	 * Batch form of getUser; the agent-side version is _getUsers in ClientPortalAPI.
	 */
	public List<User> getUsers(String clientId, String[] partialClientUserIds) throws IAMException;
	
	@IAMProxy.ProxyThreadLocalStore
	public PasswordPolicy getPortalPasswordPolicy(String clientId) throws IAMException;
	
	/**
	 * Returns the int role code of the admin zuid in the portal.
	 */
	@IAMProxy.ProxyThreadLocalStore
	public int getPortalAdminUserRole(String clientId, String zuid) throws IAMException;
	
	/**
	 * Returns every admin user of the portal as User objects.
	 */
	public List<User> getAllPortalAdminUsers(String clientId) throws IAMException;
	
	/**
	 * Validates authToken for the client, with the request IP and scope, and returns the user it
	 * belongs to.
	 */
	@IAMAPIAccessHandler.IAMAgentAPI
	public User validateClientAuthToken(String clientID, String authToken, String client_ip, String scope) throws IAMException;
	
	/**
	 * Tells whether clientId names a client portal.
	 */
	public boolean isClientPortal(String clientId) throws IAMException;


	/**
	 * fedtype takes the same codes as the federation methods in ClientPortalAPI.
	 */
	public JSONObject getFederatedSigninTokenResponse(String finalURL, String app, int fedtype) throws IAMException; 
	
	
	/**
	 * To get zaid for corresponding zaaid 
	 * @param zaaid
	 * @return ZAID
	 */
	@IAMAPIAccessHandler.IAMAgentAPI
	public String getZAIDfromZAAID(String zaaid) throws IAMException;
	
	/**
	 * Overload that takes an orgId as well.
	 */
	public User getUser(int orgId, String clientId, String partialClientUserId) throws IAMException;

}
