/*
 * Runs the OneAuth device step of a secondary sign-in. create sends a push to one of the user's
 * registered devices, and update checks that device's answer and finishes the sign-in. Each takes
 * an encrypted device token, decrypts it and looks the device up under the user's zaid and zuid.
 * The user, and the auth token used in create, are read from thread locals that must already be
 * set. A token that won't decrypt, an unknown device or an empty push result each end in the same
 * INVALID_INPUT error.
 */
package com.zoho.accounts.internal.signin.secondary;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.signin.SigninUtil;
import com.zoho.accounts.internal.signin.factors.OneAuthFactor;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CryptoUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.resource.util.ThreadLocalObjects;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class OneAuthSecResource extends ICRESTResourceHandler {

	private static final Logger LOGGER = Logger.getLogger(OneAuthSecResource.class.getName());

	public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException {
		
		// The identifier is the encrypted device token; this encrypted form, not the decrypted
		// one, is what gets stored later as the mdigest attribute.
		String edeviceToken = String.valueOf((Object) restURI.getResourceIdentifer());
		HttpServletRequest request = (HttpServletRequest) IAMUtil.getCurrentRequest();
		User user = (User) ThreadLocalObjects.getThreadLocal("user");
		
		
		String deviceToken = null;

		try {
			// Any decryption failure is logged and reported as INVALID_INPUT with the
			// invalid-device message; the return null after it is reached only if the helper
			// returns instead of throwing.
			deviceToken = CryptoUtil.EARDecrypt("accounts.ear.secret.label", edeviceToken, true);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while decrypting mobile request parameter", e);
			SigninUtil.incrementCaptchaAndThrowError(null, user.getZaid(), user.getZuid(), request, ICRESTErrorCode.INVALID_IDENTIFIER, IAMStatusCode.StatusCode.INVALID_INPUT, "IAM.SIGNIN.ERROR.INVALID.EDEVICE",false);
			return null;
		}
		try {
			// The device key is built from the decrypted token with
			// AccountsUtil.computeAutoPermaLink; a null device skips the push and falls through to
			// the INVALID_INPUT error after the try.
			AccountsProto.Account.User.UserDevice device = Accounts.getUserDeviceURI(user.getZaid(), user.getZuid(), AccountsUtil.computeAutoPermaLink(deviceToken)).GET();
			if(device != null) {
				// String.valueOf turns a missing devicepref into the text "null", which
				// MFAPreference.valueOf receives as is; an exception there lands in the general
				// catch.
				String devicePref = String.valueOf((Object) resourceObject.get("devicepref"));
				OneAuthFactor factor = new OneAuthFactor(resourceObject, device, AccountsConstants.MFAPreference.valueOf(devicePref), user, request);
				request.setAttribute("mdigest", edeviceToken);
				// The auth token comes from the "token" thread local; mdigest is set just above so
				// it is already on the request during this call, and a null result falls through
				// to INVALID_INPUT.
				JSONObject data = factor.generateForSecondaryAuthentication((AccountsProto.Account.User.AuthToken) ThreadLocalObjects.getThreadLocal("token"));
				if(data != null) {
					// The response gets the SIGNIN_PUSH_SENT_SUCCESS code and message plus a
					// localized message, and the factor's JSON becomes the body.
					restURI.getRESTRepresentation().addCustomProperty("code",IAMStatusCode.StatusCode.SIGNIN_PUSH_SENT_SUCCESS.getCode())
												   .setMessage(IAMStatusCode.StatusCode.SIGNIN_PUSH_SENT_SUCCESS.getMessage())
												   .addCustomProperty("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(),"IAM.SIGNIN.SUCCESS.PUSH.SENT"));
					return new WriteResourceObject(restURI).setResourceObject(new DefaultResourceObject(data));
				}
			}
		}
		catch (IAMException ex) {
			LOGGER.log(Level.WARNING, "IAMException while generating device push", ex);
			// An IAMException that maps to a status code becomes INVALID_IDENTIFIER with that
			// code, and the localized text comes from SigninUtil.getI18NKeyForPolicyErrors for
			// this user; otherwise it is reported as ERROR_IN_PROCESS.
			IAMStatusCode.StatusCode code = IAMStatusCode.getStatusCode(ex);
			if(code != null) {
				throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorCode(code.getCode())
													.setCustomErrorMessage(code.getMessage())
					.addCustomData("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(),SigninUtil.getI18NKeyForPolicyErrors(code,user)));
			} 
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getCode())
												.setCustomErrorMessage(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getMessage())
					.addCustomData("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.ERROR.GENERAL"));
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while generating device push", e);
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getCode())
												.setCustomErrorMessage(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getMessage())
					.addCustomData("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.ERROR.GENERAL"));
		}
		// Reached when no device was found or the factor returned null.
		SigninUtil.incrementCaptchaAndThrowError(null, user.getZaid(), user.getZuid(), request, ICRESTErrorCode.INVALID_IDENTIFIER, IAMStatusCode.StatusCode.INVALID_INPUT, "IAM.SIGNIN.ERROR.INVALID.EDEVICE",false);
		return null;
	}
	
	@Override
	public WriteResourceObject update(ICRESTUri restURI, String edeviceToken, ResourceObject resourceObject) throws ICRESTException {
		HttpServletRequest request = (HttpServletRequest) IAMUtil.getCurrentRequest();
		User user = (User) ThreadLocalObjects.getThreadLocal("user");
		String deviceToken = null;

		try {
			deviceToken = CryptoUtil.EARDecrypt("accounts.ear.secret.label", edeviceToken, true);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while decrypting mobile request parameter", e);
			SigninUtil.incrementCaptchaAndThrowError(null, user.getZaid(), user.getZuid(), request, ICRESTErrorCode.INVALID_IDENTIFIER, IAMStatusCode.StatusCode.INVALID_INPUT, "IAM.SIGNIN.ERROR.INVALID.EDEVICE",false);
			return null;
		}
		try {
			// The preference string is read before the lookup but converted only after a device is
			// found, so a null device still ends in INVALID_INPUT.
			String devicePref = String.valueOf((Object) resourceObject.get("devicepref"));
			AccountsProto.Account.User.UserDevice device = Accounts.getUserDeviceURI(user.getZaid(), user.getZuid(), AccountsUtil.computeAutoPermaLink(deviceToken)).GET();
			if(device != null) {
				OneAuthFactor factor = new OneAuthFactor(resourceObject, device, AccountsConstants.MFAPreference.valueOf(devicePref), user, request);
				request.setAttribute("mdigest", edeviceToken);
				return new WriteResourceObject(restURI).setResourceObject(new DefaultResourceObject(SigninUtil.verifyAndHandleNewSession(user,AccountsInternalConst.AuthType.mfa, factor, (HttpServletRequest) IAMUtil.getCurrentRequest(), restURI)));
			}
		}
		catch(ICRESTException ex) {
			// ICRESTException is rethrown unchanged, so errors raised during verification keep
			// their own codes instead of turning into ERROR_IN_PROCESS.
			throw ex;
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING,"Exception while verifing Device", e);
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getCode())
					.setCustomErrorMessage(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getMessage())
					.addCustomData("localized_message",Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.ERROR.GENERAL"));
		}
		SigninUtil.incrementCaptchaAndThrowError(null, user.getZaid(), user.getZuid(), request, ICRESTErrorCode.INVALID_IDENTIFIER, IAMStatusCode.StatusCode.INVALID_INPUT, "IAM.SIGNIN.ERROR.INVALID.EDEVICE",false);
		return null;
	}
	
	
}
