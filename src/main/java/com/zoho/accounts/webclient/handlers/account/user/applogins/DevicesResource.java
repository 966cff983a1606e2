/*
 * Revokes a mobile refresh token for the signed-in user through a REST delete. The URI identifier
 * is used as the client ID, and the parent identifier is an encrypted token hash that is decrypted
 * before the OAuth2 delete call. On success a status code and a localized message are written into
 * the REST representation. Every failure is turned into an ICRESTException that carries a
 * localized message.
 */
package com.zoho.accounts.webclient.handlers.account.user.applogins;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.webclient.handlers.account.user.ConnectedAppsResource;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.resource.ResourceException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DevicesResource extends ICRESTResourceHandler{
	private static final Logger LOGGER = Logger.getLogger(ConnectedAppsResource.class.getName());
	
	/**
	 * When the OAuth2 delete returns false, the result is reported as INVALID_IDENTIFIER with the
	 * INVALID_INPUT status, so an unknown client or token comes back as bad input rather than as a
	 * server error.
	 */
	public boolean delete(ICRESTUri restURI,String identifier) throws ICRESTException{
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		String clientID = identifier;
		try{
			String refreshTokenHash = (String) restURI.getParentIdentifier();
			User user = IAMUtil.getCurrentUser();
			// The parent identifier is cast to String and decrypted before use, so a cast or
			// decryption failure ends up in the generic Exception clause below.
			if(!OAuth2Util.deleteMobileRefreshToken(user, clientID, CryptoUtil.decrypt("iamsecret", refreshTokenHash))) {
				throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_INPUT.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_INPUT.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request,"IAM.ERROR.INVALID.INPUT"));
			}
			restURI.getRESTRepresentation().addCustomProperty("code",IAMStatusCode.StatusCode.DEVICES_LOGIN_DELETE_SUCCESS.getCode()).setMessage(IAMStatusCode.StatusCode.DEVICES_LOGIN_DELETE_SUCCESS.getMessage()).addCustomProperty("localized_message", Util.getI18NMsg(request,"IAM.DEVICELOGINS.SUCCESS.REMOVE"));
			return true;
		}catch (ICRESTException e) {
			// This rethrows the exception unchanged, so the invalid-input error built above is not
			// rewrapped as a general error by the next clause.
			throw e;
		}catch (Exception e) {
			LOGGER.log(Level.WARNING,"@@@@Exception while deleting device login", e);
			// A ResourceException carries its own error code object, whose code and description
			// are passed through; any other exception gets the generic GENERAL_ERROR status.
			if(e instanceof ResourceException){
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(((ResourceException) e).getErrorCodeObj().getErrorCode()).setCustomErrorMessage(((ResourceException) e).getErrorCodeObj().getDescription()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
			}
			else{
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
		}
		}
	}
}
