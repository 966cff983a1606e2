/*
 * Checks the outcome of an extension push for one of the user's devices. It decrypts the parent
 * identifier into a device token and requires an AuthToken with details in the thread-local
 * "token". It then finds the device under the current user and asks DeviceAuthFactor to verify.
 * The response body carries the resulting status code, plus a totp value when verification returns
 * null.
 */
package com.zoho.accounts.api.handlers.extension.device;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto.Account.User.AuthToken;
import com.zoho.accounts.AccountsProto.Account.User.UserDevice;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.internal.IAMStatusCode.StatusCode;
import com.zoho.accounts.internal.signin.factors.DeviceAuthFactor;
import com.zoho.accounts.internal.util.AccountsInternalConst.DevicePrefOption;
import com.zoho.accounts.internal.util.CryptoUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.resource.ResourceException;
import com.zoho.resource.util.ThreadLocalObjects;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class VerifyPushNotifyResource extends ICRESTResourceHandler {

	private static final Logger LOGGER = Logger.getLogger(VerifyPushNotifyResource.class.getName());

	public WriteResourceObject update(ICRESTUri restURI, String identifier, ResourceObject resourceObject) throws ICRESTException {
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		String edeviceToken = String.valueOf(restURI.getParentIdentifier());
		String deviceToken = null;
		try {
			deviceToken = CryptoUtil.EARDecrypt("accounts.ear.secret.label", edeviceToken, true); //No I18N
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while decrypting device Token", e); //No I18N
			// A token that fails to decrypt becomes INVALID_INPUT before any token or device
			// checks run.
			throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorCode(StatusCode.INVALID_INPUT.getCode())
					.setCustomErrorMessage(StatusCode.INVALID_INPUT.getMessage());
		}
		try {
				User currentUser = IAMUtil.getCurrentUser();
				AuthToken authToken = (AuthToken) ThreadLocalObjects.getThreadLocal("token"); // No I18N
				// The token is checked before the device lookup, so a request without a usable
				// token is rejected even when the device is unknown.
				if (authToken == null || !authToken.hasAuthTokenDetails() || !authToken.getAuthTokenDetails().hasDetails())
					throw new ICRESTException(ICRESTErrorCode.INVALID_AUTHTOKEN).setCustomErrorCode(StatusCode.INVALID_TOKEN.getCode())
							.setCustomErrorMessage(StatusCode.INVALID_TOKEN.getMessage());
				UserDevice device = Accounts.getUserDeviceURI(currentUser.getZaid(), currentUser.getZuid(), AccountsUtil.computeAutoPermaLink(deviceToken)).GET();
				if (device != null) {
					DeviceAuthFactor factor = new DeviceAuthFactor(resourceObject, device, DevicePrefOption.push, currentUser, request);
					// Set on the request before verifyExtensionAuthentication runs, using the
					// encrypted device token.
					request.setAttribute("mdigest", edeviceToken);//No I18N
					StatusCode statusCode = factor.verifyExtensionAuthentication(authToken);
					JSONObject respJSON = new JSONObject();
					// A null status counts as verified. Any other status is returned as is in the
					// body's code field.
					if (statusCode == null) {
						// Read from the request after verification. Under org.json, putting a null
						// value leaves the key out of the body.
						respJSON.put("totp", request.getAttribute("totp"));//No I18N
						respJSON.put("code", StatusCode.DEVICE_PUSH_VERIFIED);//No I18N
					}
					else {
						respJSON.put("code", statusCode);	//No I18N
					}
					// The representation always carries DEVICE_PUSH_VERIFIED, so callers have to
					// read the body's code field for the actual outcome.
					restURI.getRESTRepresentation().addCustomProperty("code", StatusCode.DEVICE_PUSH_VERIFIED.getCode()) // No I18N
							.setMessage(StatusCode.DEVICE_PUSH_VERIFIED.getMessage());
					return new WriteResourceObject(restURI).setResourceObject(new DefaultResourceObject(respJSON));
				}
		}
		catch(ICRESTException e) {
			// Rethrown unchanged so that INVALID_AUTHTOKEN and other REST errors keep their codes.
			throw e;
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while verifing Device", e); //No I18N
			if (e instanceof ResourceException) {
				// The ResourceException's own error code and description are passed through to the
				// client.
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(((ResourceException) e).getErrorCodeObj().getErrorCode())
						.setCustomErrorMessage(((ResourceException) e).getErrorCodeObj().getDescription());
			}
			else {
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(StatusCode.GENERAL_ERROR.getCode())
						.setCustomErrorMessage(StatusCode.GENERAL_ERROR.getMessage());
			}
		}
		// Reached only when the device lookup returned null.
		throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorCode(StatusCode.INVALID_INPUT.getCode())
		.setCustomErrorMessage(StatusCode.INVALID_INPUT.getMessage());
	}
}
