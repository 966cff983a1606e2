/*
 * Runs a two-step re-authentication for the signed-in user on a device. create issues a temporary
 * token and returns a redirect URL to /mreauth that carries it. update later receives the token
 * back and validates it. It reloads the current device, reactivates the device's refresh token
 * through OAuth2Util, and then deletes the token. The device comes from the thread-local
 * CURRENT_USER_DEVICE, so update needs that value set for the request. Errors are logged and
 * mapped to REST errors with messages localized for the current request.
 */
package com.zoho.accounts.api.handlers.account.user;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.util.ThreadLocalObjects;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class UserReauthResource extends ICRESTResourceHandler {
	
	private static final Logger LOGGER = Logger.getLogger(UserReauthResource.class.getName());
	
	@Override
	public WriteResourceObject update(ICRESTUri restURI, String identifier, ResourceObject resourceObject) throws ICRESTException {
		User user = IAMUtil.getCurrentUser();
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		try {
			String raToken = (String) resourceObject.get("ra_token");
			// The thread-local device supplies only its device token here; the full record is
			// loaded again below.
			AccountsProto.Account.User.UserDevice userDevice = (AccountsProto.Account.User.UserDevice) ThreadLocalObjects.getThreadLocal("CURRENT_USER_DEVICE");
			// A null result means validateTempToken did not accept the token for the mreauth type.
			if(CSPersistenceAPIImpl.validateTempToken(raToken, AccountsConstants.TokenType.mreauth.dbValue())==null){
				throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_TOKEN.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_TOKEN.getMessage());
			}
			// Reads the device record stored under the user's account by that device token, so the
			// refresh token step works on stored data.
			userDevice = Accounts.getUserDeviceURI(user.getZaid(), user.getZuid(), userDevice.getDeviceTokenApl()).GET();
			OAuth2Util.activeRefershToken(userDevice);
			// The token is deleted only after reactivation returns. A failure before this point
			// leaves it in place.
			RestProtoUtil.DELETE(RestProtoUtil.getAuthTokenURI(raToken));
			restURI.getRESTRepresentation()
			.addCustomProperty("code", IAMStatusCode.StatusCode.TEMPTOKEN_VERIFIED_SUCCESSFULL.getCode())
			.setMessage(IAMStatusCode.StatusCode.TEMPTOKEN_VERIFIED_SUCCESSFULL.getMessage())
			.addCustomProperty("localized_message",Util.getI18NMsg(request, "IAM.MYZ.REAUTH.SUCCESS.TEMPTOKEN.VERIFIED"));
			// The response reports the temp token validity from Util, the same value create uses.
			return new WriteResourceObject(restURI)
			.setResourceObject(new DefaultResourceObject(new JSONObject().put("validity", Util.getTempTokenValidity())));
		}catch (ICRESTException e) {
			// Rethrown unchanged so the invalid token error is not replaced by the mapping below.
			throw e;
		}catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception occured while verifying reauth status device", e);
			if(e instanceof IAMException){
				// IAM errors keep their own code and description.
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(((IAMException) e).getErrorCode()).setCustomErrorMessage(((IAMException) e).getErrorDescription()).addCustomData("localized_message",Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
			}
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message",Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
		}
	}

	public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException {
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		User user = IAMUtil.getCurrentUser();
		try {
			// The token is tied to the current request and user and uses the same validity that
			// update reports.
			String temptoken = CSPersistenceAPIImpl.generateTempToken(request, user, null, true, Util.getTempTokenValidity(), AccountsConstants.TokenType.customauth.name());
			restURI.getRESTRepresentation()
			.addCustomProperty("code", IAMStatusCode.StatusCode.TEMPTOKEN_GENERATED_SUCCESSFULL.getCode())
			.setMessage(IAMStatusCode.StatusCode.TEMPTOKEN_GENERATED_SUCCESSFULL.getMessage());
			// The URL is the request's server URL plus /mreauth, with the token under ra_token,
			// the key that update reads. For example, server URL S and token T give
			// S/mreauth?ra_token=T.
			return new WriteResourceObject(restURI)
			.setResourceObject(new DefaultResourceObject(new JSONObject().put("redirect_url", Util.getServerUrl(request)+"/mreauth?ra_token="+temptoken)));

		}catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception occured creating  reauth status device", e);
			// Any failure becomes a general error without a localized message.
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage());
		}
	}


}
