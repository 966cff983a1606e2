package com.adventnet.iam;

import com.zoho.accounts.IAMAPIAccessHandler;

import java.util.List;

/**
 * Adds ticket, CAPTCHA and ISC operations on top of the lookups declared in AuthAPIAgentCache.
 */
public interface AuthAPI extends AuthAPIAgentCache
{



	@IAMAPIAccessHandler.IAMAgentAPI
	void deleteTicket( String ticket) throws IAMException;

	
    /**Generates CAPTCHA code.
	 * 
	 * @return URL to the CAPTCHA image.
	 * @throws IAMException
	 */
	public String generateCAPTCHA()
			throws IAMException;
	
	/**Verifies CAPTCHA code.
	 * 
	 * @param captchaURI URL to the CAPTCHA image (To get the image ID)
	 * @param code CAPTCHA string
	 * @return <code>true</code> if the given URI and code are validated.
	 * @throws IAMException
	 */
	public boolean verifyCAPTCHA(String captchaURI, String code)
			throws IAMException;
	
	/**Deletes CAPTCHA code.
	 * 
	 * @param captchaURI URL to the CAPTCHA image (To get the image ID)
	 * @return <code>true</code> if the given URI and code are deleted successfully.
	 * @throws IAMException
	 */
	public boolean deleteCAPTCHA(String captchaURI)
			throws IAMException;
	
	/**Generates ISC ticket for an User.
	 *
	 * @param zuid  Unique ID of an User.
	 * @param serviceName  the name of the service.
	 * @param zaid  the service's unique identifier.
	 * @param clientIP the client's IP address.
	 * @param userAgent the user agent's string for the service.
	 * @return ISC ticket.
	 * @throws IAMException
	 */
	public String generateISCTicket(
			String zuid,
			String serviceName,
			String zaid,
            String clientIP,String userAgent)  throws IAMException;

    /**
     * This overload grants permissions given as ids rather than identifying the service by zaid.
     * It takes no user agent.
     */
    public String generateISCTicket(
            String zuid,
            String[] permissionIDAttr,
            String serviceName,
            String clientIP)  throws IAMException;

	@IAMAPIAccessHandler.IAMAgentAPI
	void deleteISCTicket(
			String srcTicket)throws IAMException;

	/**Validates an ISC ticket.
	 *
	 * @param ticket ISC ticket.
	 * @param zuid  Unique ID of an User.
	 * @param serviceName the name of the service.
	 * @param clientIP client's IP address
	 * @param userAgent the user agent string
	 * @return <code>true</code> if the ISC ticket is validated.
	 * @throws IAMException
	 */
	public boolean validate(
			String ticket, 
			String zuid,
			String serviceName,
            String clientIP,
			String userAgent)  throws IAMException;

	/**
	 * The seconds value and the audit flag control how the ISC ticket usage time is recorded.
	 */
	@IAMAPIAccessHandler.IAMAgentAPI
	void updateAuthISCTicketUsageTime(
	        String ticket,
            String serviceName,
			String remoteIP,
			boolean auditFlag,
			String remark,
			long seconds,
			String zuid) throws IAMException;


	/**
	 * Validates a temporary ticket from a token pair and returns a String. The overload
	 * isValidateTokenPairTempTicket returns a User instead.
	 */
	@IAMAPIAccessHandler.IAMAgentAPI
	String validateTokenPairTempTicket(
			String ticket,
			String servicename) throws IAMException;

	/**
	 *
	 * @param tempToken token to validate
	 * @param serviceName service name
	 * @return user
	 * @throws IAMException
	 */
	@IAMAPIAccessHandler.IAMAgentAPI
	String validateReAuthTempToken(String tempToken, String serviceName) throws IAMException;

	@IAMAPIAccessHandler.IAMAgentAPI
	User isValidateTokenPairTempTicket(
			String ticket)throws IAMException;

    /**
     * The result is a VOMap keyed by Integer, one entry for the given password list.
     */
    VOMap<Integer> getBreachedPasswords(List<String> passwords) throws IAMException;

	/**
	 * The IP of the client clearing the token is passed along with it.
	 */
	@IAMAPIAccessHandler.IAMAgentAPI
	void clearAuthtoken(
			String token,
			String serviceName,
			String clientIPAddress)  throws IAMException;
	


}
