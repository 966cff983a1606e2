/*
 * Handles federated sign-in and keeps the per-request state in a digest rather than in the
 * persisted record. setTokenDetails writes that state through FSConsumerUtil.setDataInDigest, and
 * getTokenDetails reads it from a thread-local. On the provider response, handleFSResponse adds
 * the raw user details to the state and stores it again. It then passes everything to
 * FederatedSigninConsumer and falls back to the error page on failure.
 */
package com.zoho.accounts.actions.fs;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.actions.unauth.FederatedSigninConsumer;
import com.zoho.accounts.internal.fs.FSConsumerInterface;
import com.zoho.accounts.internal.fs.FSConsumerUtil;
import com.zoho.accounts.internal.util.AccountsInternalConst;

import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * This class will help to handle the federated signin scenario.
 * 
 * 
 */
public class FederatedSignIn extends FederatedActions{

	/**
	 * Set the token details for Federated Signin in the digest.
	 */
	@Override
	public void setTokenDetails(JSONObject fsDetails) {
		FSConsumerUtil.setDataInDigest(fsDetails.toString(), getRequest(),getResponse(), false);
	}

	/**
	 * This method is to get the token details.
	 */
	@Override
	public JSONObject getTokenDetails() {
		return Util.getTempAuthTokenDataFromThreadLocal();
	}

	/**
	 * This method is to get the Signedin Impl.
	 */
	@Override
	public FederatedActionsImpls getFSActionImpl() {
		return FederatedActionsImpls.SIGNIN;
	}

	/**
	 * This method is to handle the signin response.
	 * @param userDetails
	 */
	@Override
	public void handleFSResponse(Map<String,String> userDetails) {
		JSONObject details=getTokenDetails();
		String udetails=getUserDetails();
		// getUserDetails holds the raw string that the base handleFSResponse fetched just before
		// calling this method.
		details.put("fsresponse", udetails);
		// Stored again with the flag true, whereas the initiate path passes false.
		FSConsumerUtil.setDataInDigest(details.toString(), getRequest(),getResponse(), true);
		String digest=details.optString("digest");
		AccountsInternalConst.OAuthProvider oauthProvider = AccountsInternalConst.OAuthProvider.valueOf(getProvider());
		FSConsumerInterface impl = FSConsumerUtil.getFSConsumerImpl(oauthProvider);
		try {
			// The token details are also placed on the request as "token_details" before
			// processing continues.
			getRequest().setAttribute("token_details",details);
			FederatedSigninConsumer.FSProcessDecider(getRequest(),getResponse(),userDetails,impl,details,digest,false,false);
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE,"Exception while proceeding the signin request",e);
			if(e instanceof IAMException) {
				IAMException iex = (IAMException) e;
				// Only these four provider error codes set error code 7 for the error page; any
				// other failure sets just the idp attribute before forwarding.
				if(IAMException.IAMErrorCode.OA100 == iex.getErrorCodeObj() || IAMException.IAMErrorCode.OA104 == iex.getErrorCodeObj()|| IAMException.IAMErrorCode.OA101 == iex.getErrorCodeObj()|| IAMException.IAMErrorCode.OA103 == iex.getErrorCodeObj()) {
					getRequest().setAttribute("ERROR_CODE", 7);
				}
			}	
			getRequest().setAttribute("idp", getProvider());
			try {
				getRequest().getRequestDispatcher("/accounts/jsp/fsError.jsp").forward(getRequest(),getResponse());
			}catch (Exception e1) {
				LOGGER.log(Level.SEVERE,"Exception while proceeding the signin request forward ",e1);
			}
		}
	}
}
