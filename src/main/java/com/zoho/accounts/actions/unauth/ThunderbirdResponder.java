/*
 * Serves the Thunderbird mail autoconfig XML that carries a user's email and password.
 * getServiceURL builds the /accounts/mozth link: it URL-encodes "username:password", appends the
 * delimiter and the current time in milliseconds, and encrypts the whole string with CryptoUtil.
 * execute reverses those steps. It rejects a digest that is 150 seconds old or older, then fills
 * the autoconfig template with the HTML-escaped email and password. isMozilla and generateHash
 * separately check a request's mozilla flag, and optionally a time-stamped hash built from the
 * auth secret of the configured enterprise domain.
 */
package com.zoho.accounts.actions.unauth;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMException;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.actions.ZohoActionSupport;
import com.zoho.accounts.templateengine.TemplateLoader;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.URI;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ThunderbirdResponder extends ZohoActionSupport {

    private static final long serialVersionUID = -2350415901321644779L;
    private static final Logger LOGGER = Logger.getLogger(ThunderbirdResponder.class.getName());
    private static final String THUNDERBIRD_AUTOCONFIG_SCREEN_NAME = "thunderbird_autoconfig";
    /**
     * URLEncoder turns '#' into %23, so this delimiter cannot appear inside the encoded
     * credentials and splitting on it leaves the credentials in element 0 and the timestamp in
     * element 1.
     */
    private static final String TIME_MILLIS_DILIM = "##Z##";

    @Override
    public String execute() throws Exception {
		
		// Every branch writes the response itself and returns null.
		String digestParam = request.getParameter("digest");		
        response.setContentType("text/xml;charset=UTF-8");
		
		// A missing digest still gets a normal XML body, built with error code "ERROR" and no
		// message.
		if (digestParam == null) {
			String errorXML = getErrorXML("ERROR",  null);
            response.getWriter().print(errorXML);
			return null;
		}
		else {
			// getServiceURL's digest is encrypted; one that already holds the delimiter is read as it is
			String[] digestArr = (digestParam.contains(TIME_MILLIS_DILIM) ? digestParam : CryptoUtil.decrypt(digestParam)).split(TIME_MILLIS_DILIM);
			// Undoes the URLEncoder step of getServiceURL; a digest without the delimiter makes
			// digestArr[1] throw, and a non-numeric time makes parseLong throw, both leaving
			// execute as exceptions.
			String digest = URLDecoder.decode(digestArr[0], "UTF-8");
			long time = Long.parseLong(digestArr[1]);		
			// digest is "email:password" and must be younger than 150 seconds
			if (time == -1 || System.currentTimeMillis()-time>=150000 || (digest.isEmpty() || digest.indexOf(':')<0) ) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return null;
			}
			else {
				int colonIdx = digest.indexOf(':');
				String email = digest.substring(0,colonIdx);
				String password = digest.substring(colonIdx+1,digest.length());
								
				Map<String, Object> tagMap = new HashMap<>();
				// Both values are HTML-escaped because the template inserts them into XML markup.
				tagMap.put("USER_EMAIL", URI.htmlEscape(email));
				tagMap.put("PASSWORD", URI.htmlEscape(password));

				TemplateLoader.loadScreenContent(request, "AaaServer", THUNDERBIRD_AUTOCONFIG_SCREEN_NAME, tagMap, response.getWriter());
				
				return null;			
			}
		}		
    }

	/**
	 * For example, code "ERROR" with a null message gives clientConfig version 1.1, an
	 * emailProvider whose id is MAIN_DOMAIN, and an empty error element with code "ERROR"; a
	 * non-null message is appended as is.
	 */
	private String getErrorXML(String errorCode, String errorMessage) {
		StringBuilder sb = new StringBuilder();
		sb.append("<clientConfig version=\"1.1\"><emailProvider id=\"");
		sb.append((String) AccountsConfiguration.MAIN_DOMAIN.getValue());
		sb.append("\"/><error code=\"");
		sb.append(errorCode);
		sb.append("\">");
		if (errorMessage != null)
		{
			sb.append(errorMessage);
		}
		sb.append("</error></clientConfig>");
		return sb.toString();
	
	}

	/**
	 * A null request gives a path without a context prefix, a null username gives the bare URL
	 * with no digest, and any exception is logged and yields null.
	 */
	public static String getServiceURL(HttpServletRequest request, String username, String password) {
		try {
			String url = ((request != null) ? request.getContextPath() : "") + "/accounts/mozth";
			if (username != null) {
				String value = URLEncoder.encode(username + ":" + password, "UTF-8") + TIME_MILLIS_DILIM + System.currentTimeMillis();
				url = url + "?digest=" + CryptoUtil.encrypt(value);
			}
			return url;
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, null, ex);
		}
		return null;
	}
	
	/**
	 * When validate.thunderbird.hash is not "true", the parsed mozilla parameter is returned
	 * unchecked. When it is "true", a false flag or a missing enterprise domain returns false
	 * quietly. Otherwise the result is true only if the domain's auth secret exists, the timestamp
	 * is within the threshold (default 900000 ms, i.e. 15 minutes) and the hash matches; any other
	 * outcome throws IAMException A101.
	 */
	public static boolean isMozilla(HttpServletRequest request) throws IAMException
	{
		boolean isMozilla = Boolean.parseBoolean(request.getParameter("mozilla"));
			
		if(AccountsConfiguration.getConfiguration("validate.thunderbird.hash","false").equals("true"))
		{
			if( ! isMozilla || ! AccountsConfiguration.THUNDERBIRD_ENTERPRISE_DOAMIN.hasValue()) {
				LOGGER.log(Level.FINE, "THUNDERBIRD_ENTERPRISE_DOAMIN Configuration not configured");
				return false;
			}
			// Reset so that a missing secret or any exception inside the try, such as an
			// unparsable timestamp, ends in the A101 throw below.
			isMozilla = false;
			
			try 
			{
				String mozillaDomain = (String)AccountsConfiguration.THUNDERBIRD_ENTERPRISE_DOAMIN.getValue();
				String hash = request.getParameter("hash");
				AccountsProto.Account.AuthDomain.AuthSecret authSecret = (AccountsProto.Account.AuthDomain.AuthSecret)Accounts.setPath(Accounts.RESOURCE.ACCOUNT.table()+"."+Accounts.RESOURCE.DOMAIN.table(), mozillaDomain,Accounts.RESOURCE.AUTHDOMAIN.table(), mozillaDomain,Accounts.RESOURCE.AUTHSECRET.table()).GET();	
	            if(authSecret != null)
	            {
					long timeThreshold = Long.parseLong(AccountsConfiguration.getConfiguration("validate.thunderbird.timethreshold", "900000"));
					long timestamp = Long.parseLong(request.getParameter("timestamp"));
					isMozilla = timestamp != -1 && System.currentTimeMillis()-timestamp <=timeThreshold && generateHash(authSecret.getAuthSecret(), timestamp).equals(hash);
		            
		        }
			}
			catch (Exception ex) 
			{
				LOGGER.log(Level.WARNING, null, ex);
			}
		
			if(! isMozilla)
			{
				LOGGER.log(Level.FINE, "Invalid hash value");
				throw new IAMException(IAMException.IAMErrorCode.A101);
			}
        }
		return isMozilla;
	}

	/**
	 * Passes the timestamp, ":" and the secret to CodecUtil.md5, then returns the SHA-512 hex of
	 * that result; on failure it returns null, which makes the equals call in isMozilla throw
	 * inside its try and end as an invalid hash.
	 */
	public static String generateHash(String apiKey,long time)
	{
		try {
			String md5 = CodecUtil.md5(String.valueOf(time),":",apiKey);  
			return CodecUtil.sha512Hex(md5);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, null, e);
			return null;
		}
	}
	

}
