/*
 * Records a device's answer to a pending MFA push sign-in on the temp auth token named by
 * "token_id". The token is looked up for the current user, and its details are parsed as JSON
 * whose "device_auth" object holds the sign-in state. Only a pending state (signin_status 0) is
 * changed. In push mode, or whenever the token is bound to a device, the calling device's
 * encrypted token must equal the bound one. The status becomes 1 (approved) or 2 (denied) and is
 * written back, and a listener is notified if "WmsId" is present. A missing token, missing
 * device_auth or an already answered sign-in all end in INVALID_TOKEN.
 */
package com.zoho.accounts.api.handlers.account.user.device;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto.Account.User.AuthToken;
import com.zoho.accounts.AccountsProto.Account.User.UserDevice;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CryptoUtil;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.resource.util.ThreadLocalObjects;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Resource handler that receives the device's response to an MFA push notification
 * and records the approved or denied sign-in status on the temp token.
 */ 
public class DevicePushStatusResource extends ICRESTResourceHandler {
	
	private static final Logger LOGGER = Logger.getLogger(DevicePushStatusResource.class.getName());

	
	/**
	 *	Reads "token_id", "mode_pref", "status" and optionally "totp_code" from the payload.
	 *	A status of 1 approves the sign-in, any other value denies it.
	 */
	@Override
	public WriteResourceObject update(ICRESTUri restURI, String resourceIdentifier, ResourceObject resourceObject) throws ICRESTException {
		try {															
			UserDevice currentDevice = (UserDevice) ThreadLocalObjects.getThreadLocal("CURRENT_USER_DEVICE");
			String tokenId= (String)resourceObject.get("token_id");
			User user=IAMUtil.getCurrentUser();
			// A null result falls through to the INVALID_TOKEN error at the end.
			AuthToken at=CSPersistenceAPIImpl.getAuthTokenForTokenId(tokenId,null, user);
			if(at!=null) {
				String tempTicket=at.getToken();
				JSONObject jsonMfaAuthDetails=Util.convertToJson(at.getAuthTokenDetails().getDetails());
				if(jsonMfaAuthDetails!=null && jsonMfaAuthDetails.has("device_auth")) {
					JSONObject deviceJSON=jsonMfaAuthDetails.optJSONObject("device_auth");	
					// optInt returns 0 when the key is absent, so an absent status counts as
					// pending. An answered request (1 or 2) skips to INVALID_TOKEN and cannot be
					// overwritten.
					if(deviceJSON.optInt("signin_status")==0) {
						boolean isPushMode = AccountsInternalConst.DevicePrefOption.valueOf(resourceObject.getInt("mode_pref"))==AccountsInternalConst.DevicePrefOption.push;
						String boundDeviceToken = deviceJSON.optString("device_token");
						// Push mode always requires the device check, while other modes check only
						// when a bound token is stored.
						if(isPushMode || !boundDeviceToken.isEmpty()) {
							// The calling device's token is encrypted with the same label so that
							// it can be compared as a string with the stored value.
							String eDeviceToken = CryptoUtil.EAREncrypt("accounts.ear.secret.label", currentDevice.getDeviceToken(), true);
							 if(!eDeviceToken.equals(boundDeviceToken)	) {
								throw new ICRESTException(ICRESTErrorCode.INVALID_REQUEST_DATA)
									.setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_DEVICE.getCode())
									.setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_DEVICE.getMessage()).addCustomData("localized_message", I18NUtil.getMessage("IAM.ONEAUTH.ERROR.TEMPTOKEN.DEVICE.MISMATCH"));
							}
						} 
						int status = resourceObject.getInt("status");
						String i18NMessage = null;
						if(status==1) {
								// A TOTP code is stored only when approving an extension-type
								// token whose payload carries "totp_code".
								if(at.getTokenType().equals(AccountsConstants.TokenType.extension.toString()) && resourceObject.has("totp_code"))
								deviceJSON.put("totp_code", String.valueOf(resourceObject.get("totp_code")));
								i18NMessage = "IAM.ONEAUTH.SUCCESS.SIGNIN.APPROVED";
						}
						else {
							// Any status other than 1, such as 0 or 3, is normalised to 2
							// (denied).
							status=2;
							i18NMessage = "IAM.ONEAUTH.SUCCESS.SIGNIN.DENIED";
						}
						// deviceJSON is the nested object inside jsonMfaAuthDetails, so this put
						// changes the JSON that is persisted next.
						deviceJSON.put("signin_status", status);
						LOGGER.log(Level.FINE,"Mfa SignIn Status Success");
						// Store the updated sign-in status in the temp token details
						CSPersistenceAPIImpl.updateTempTokenDetails(user, tempTicket, jsonMfaAuthDetails.toString());
						if(jsonMfaAuthDetails.has("WmsId")) {
							// The "checkStatus" message to the stored WmsId is sent only after the
							// new status has been saved.
							AccountsSetup.getInstance().sendCustomMessage(jsonMfaAuthDetails.getString("WmsId"),"checkStatus");
						}
						restURI.getRESTRepresentation()
						.addCustomProperty("code", IAMStatusCode.StatusCode.DEVICE_PUSH_VERIFIED.getCode())
						.setMessage(IAMStatusCode.StatusCode.DEVICE_PUSH_VERIFIED.getMessage()).addCustomProperty("localized_message",I18NUtil.getMessage( i18NMessage));
				// This is the only success return, and it is reached only after the status has
				// been persisted.
				return new WriteResourceObject(restURI);
					}	
			}	
					
				}
			// Reached when the token is null, has no device_auth or is no longer pending.
			LOGGER.log(Level.INFO,"Error: TempAuthToken is Null/Not valid for token id: {0}",tokenId);
			 throw new ICRESTException(ICRESTErrorCode.INVALID_AUTHTOKEN)
				.setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_TOKEN.getCode())
				.setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_TOKEN.getMessage()).addCustomData("localized_message", I18NUtil.getMessage("IAM.ONEAUTH.ERROR.INVALID.TEMPTOKEN"));
		}
			
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception occured during mfa verify from device",e);
			// The INVALID_DEVICE and INVALID_TOKEN exceptions thrown above are also caught here,
			// logged at WARNING and converted.
			throw com.zoho.accounts.internal.util.Util.getICRESTException(e);
		}
	}
}
