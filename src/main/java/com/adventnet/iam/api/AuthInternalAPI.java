package com.adventnet.iam.api;

import com.adventnet.iam.AuthAPI;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.Ticket;
import com.zoho.accounts.IAMAPIAccessHandler;

/**
 * Internal authentication and ISC ticket operations on top of AuthAPI.
 */
public interface AuthInternalAPI extends AuthAPI
{
		public boolean deleteAllISCTicket(long zuid,boolean recur) throws IAMException; //No I18N

	public boolean verifyAppPasswordInternal(String password, long custId,String serviceIdentifier) throws IAMException;

	/**
	 * Unlike verifyAppPasswordInternal, this method declares no IAMException, so failures cannot
	 * surface through a checked exception.
	 */
	public boolean verifyPasswordInternal(String password, long userId,String serviceIdentifier);

	public String getCaptcha(String captchaId) throws IAMException;

	/**
	 * This takes zuid as an int, while other methods here use long. Ids above Integer.MAX_VALUE
	 * cannot be passed.
	 */
	public String generateCAPTCHA(int zuid) throws IAMException;

	public String generateISCTicket(String token,String serviceIdentifier,String hostIP) throws IAMException;

	/**
	 *@deprecated
	 * Internal purpose only. Shouldn't be called by external. 
	 * **/
	@IAMAPIAccessHandler.IAMAgentAPI
	@Deprecated
	public Ticket validate(String ticket, String host, String service, String domain, String clientIP, boolean isRemote, String clientDevice) throws IAMException;
	/**
	 * Internal purpose only. Shouldn't be called by external. 
	 * **/
	public void deleteISCTicket(String ticket,long userId,String service) throws IAMException;
	/**
	 * Internal purpose only. Shouldn't be called by external. 
	 * **/
	public void deleteISCTicket(String ticket,long userId,String service,int type) throws IAMException;
	/**
	 * deleteISCTicket is overloaded three ways, each adding type and then recur.
	 * deleteAllISCTicket also takes a recur flag.
	 */
	public void deleteISCTicket(String ticket,long userId,String service,int type, boolean recur) throws IAMException;
	/**
	 * Internal purpose only. Shouldn't be called by external. 
	 * **/
	public String validateTokenPairTempTicket(String ticket,String serviceName,String clientIP,String host,String domain) throws IAMException;
	/**Internal purpose only. Shouldn't be called by external.**/
	public Ticket validateISC(String ticket,long zuid,String serviceName,String portalName) throws IAMException; //No I18N
	
	/**
	 * The redirect overload adds a flag on top of the three-argument check.
	 */
	public boolean isValidISCTicket(String ticket, long zuid,String serviceName) throws IAMException;
	public boolean isValidISCTicket(String ticket, long zuid,String serviceName,boolean redirect) throws IAMException;
	
	}
