/*
 * Restricts REST calls to partner accounts that a payments service confirms as API partners.
 * authorize checks the current user's partner flag and, when it is set, asks isValidPartner about
 * the user's primary email. Either failure ends the call with NO_PERMISSION. isValidPartner is
 * also called from IAMPartnerChildAuthorization, and it reports every problem as false rather than
 * throwing.
 */
package com.zoho.accounts.webclient.authorization;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.iam.rest.ICRESTConstants.Method;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ICRESTRepresentation;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class IAMPartnersAPIAuthorization extends IAMResourceAuthorization{
	private static final Logger LOGGER = Logger.getLogger(IAMPartnersAPIAuthorization.class.getName());  
	@Override
	public void authorize(ICRESTUri restUri, Method method, ICRESTRepresentation rr) throws ICRESTException {
		try
		{ 
			User user = IAMUtil.getCurrentUser();	
			boolean ispartnerAcc = user.isPartnerAccount();
			// A partner whose email the service does not confirm gets "Not a partner"; a
			// non-partner account fails the next check with a different message.
			if(ispartnerAcc && !isValidPartner(user.getPrimaryEmail()))
			{
				throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION,"Not a partner");
			}
			if(!ispartnerAcc) {
				throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION, "This action limited to the partner user");
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception @@authorization level in child org",e);
			throw ICRESTException.getInstance(e);
		}
	} 	
	/**
	 * Sends a GET to the validatepartner endpoint of the configured payments domain, passing the
	 * URL-encoded email and the current ticket as an OAuth token header. Returns true only when
	 * the JSON reply has role "APIPARTNER" in any letter case. A blank email, a null reply or
	 * unparsable JSON gives false, and a missing role key throws inside getString and is caught,
	 * giving false too.
	 */
	public static boolean isValidPartner(String partnerEmail) {
		try {
			if(!Util.isValid(partnerEmail)) {
				return false;
			}
			String responseObj;
			JSONObject jsonResponse; 
			String partnerRole; 
			// The second argument is the default used when "payments.domain" is not configured.
			String paymentsurl = AccountsConfiguration.getConfiguration("payments.domain", "https://payments.acme.example"); //No I18N
			// Encoding keeps characters such as '+' and '&' in the email from altering the query
			// string.
			paymentsurl =paymentsurl+ "/validatepartner?emailId=" + URLEncoder.encode(partnerEmail, "UTF-8");  //No I18N
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Authorization", "Zoho-oauthtoken "+ IAMUtil.getCurrentTicket());  //No I18N
			responseObj = CSUtil.connectAndGet(paymentsurl,headers);
			if(responseObj == null) {
				return false;
			}
			jsonResponse = Util.convertToJson(responseObj);
			if(jsonResponse == null) {
				return false;
			}
			partnerRole = jsonResponse.getString("role"); //No I18N
			if(partnerRole == null || !partnerRole.equalsIgnoreCase("APIPARTNER")) { //No I18N
				return false;
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception while validating the user is partner or not",e);
			return false;
		}
		return true;
	}

}
