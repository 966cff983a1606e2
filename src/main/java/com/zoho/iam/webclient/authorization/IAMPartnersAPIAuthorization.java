/*
 * Gates partner API calls and supplies isValidPartner, which IAMPartnerChildAuthorization also
 * uses. In authorize, a partner account must pass the remote check, and POST is open only to
 * partner accounts. PUT is refused for everyone. Any other method from a non-partner passes
 * unchecked. isValidPartner asks the payments service whether the email holds the APIPARTNER role
 * and returns false on any failure.
 */
package com.zoho.iam.webclient.authorization;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.iam.rest.ICRESTConstants;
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

public class IAMPartnersAPIAuthorization extends IAMResourceAuthorization {
	
	private static final Logger LOGGER = Logger.getLogger(IAMPartnersAPIAuthorization.class.getName());
	
	@Override
	public void authorize(ICRESTUri restUri, ICRESTConstants.Method method, ICRESTRepresentation rr) throws ICRESTException 
	{
		try
		{
			User user = IAMUtil.getCurrentUser();
			boolean ispartnerAcc = user.isPartnerAccount();
			// Non-partner accounts skip the remote call here.
			if(ispartnerAcc && !IAMPartnersAPIAuthorization.isValidPartner(user.getPrimaryEmail()))
			{
				throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION,"Not a partner");
			}
			if(method.equals(ICRESTConstants.Method.POST) && !ispartnerAcc)
			{
				throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION,"This action limited to the partner user");
			}
			// Checked last, so a partner account that fails validation gets NO_PERMISSION rather
			// than UNSUPPORTED_OPERATION.
			if(method.equals(ICRESTConstants.Method.PUT))
			{
				throw new ICRESTException(ICRESTErrorCode.UNSUPPORTED_OPERATION,"Not yet supported");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception @@authorization level in child org",e);
			// The ICRESTExceptions thrown above are also caught here, logged as severe and
			// converted.
			throw ICRESTException.getInstance(e);
		}
	}
	
	public static boolean isValidPartner(String partnerEmail)
	{
		try
		{
			if(!Util.isValid(partnerEmail))
			{
				return false;
			}
			// The timeout defaults to 3000; a non-numeric setting throws NumberFormatException,
			// which the catch turns into false.
			int connectionTimeOut = Integer.parseInt(AccountsConfiguration.getConfiguration("connection.timeout", "3000"));
			String paymentsurl = AccountsConfiguration.getConfiguration("payments.domain", "https://payments.example");
			paymentsurl = paymentsurl + "/validatepartner?emailId="+URLEncoder.encode(partnerEmail, "UTF-8");
			Map<String, String> headers = new HashMap<String, String>();
			// The current request's ticket is forwarded as the OAuth token for the payments call.
			headers.put("Authorization", "Zoho-oauthtoken " + IAMUtil.getCurrentTicket());
			String responseObj = CSUtil.connectAndGet(paymentsurl, connectionTimeOut, headers, true);
			if(responseObj == null)
			{
				return false;
			}
			JSONObject jsonResponse = Util.convertToJson(responseObj);
			if(jsonResponse == null)
			{
				return false;
			}
			// org.json's getString throws if "role" is absent, which ends in false. The role test
			// ignores case, so "apipartner" is accepted.
			String partnerRole = jsonResponse.getString("role");
			if(partnerRole == null || !partnerRole.equalsIgnoreCase("APIPARTNER"))
			{
				return false;
			}
			return true;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception while validating the user is partner or not",e);
			// Network, parsing and configuration failures all count as not a partner.
			return false;
		}
	}
}
