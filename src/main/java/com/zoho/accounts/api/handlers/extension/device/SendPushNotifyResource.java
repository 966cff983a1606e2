/*
 * Runs a two-step push flow for an extension on one of the user's devices. create decrypts the
 * parent identifier into a device token and finds the device under the current user. It enforces a
 * cap on one-time extension tokens and issues a temp token whose details hold label and app_name
 * under the encrypted device token. It then sends the push through DeviceAuthFactor and returns
 * the temp token encrypted. update resends the push using the AuthToken stored in the thread-local
 * "token", reading label and app back from that token's details under the same encrypted key. In
 * both methods an unknown device ends in INVALID_INPUT. A ResourceException keeps its own error
 * code, and any other exception that is not an ICRESTException becomes GENERAL_ERROR.
 */
package com.zoho.accounts.api.handlers.extension.device;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants.TokenType;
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
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.util.ThreadLocalObjects;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class SendPushNotifyResource extends ICRESTResourceHandler {
	
	private static final Logger LOGGER = Logger.getLogger(SendPushNotifyResource.class.getName());

	public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException {
		HttpServletRequest request = IAMUtil.getCurrentRequest(); 
		// The encrypted form is kept as well, because it serves as the key inside the token
		// details and as the mdigest request attribute.
		String edeviceToken  = String.valueOf(restURI.getParentIdentifier());
		String deviceToken = null;
		try {
			// A token that fails to decrypt is reported as INVALID_INPUT rather than a general
			// error, and it is rejected before any lookup happens.
			deviceToken = CryptoUtil.EARDecrypt("accounts.ear.secret.label", edeviceToken, true); //No I18N
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while decrypting device Token", e); //No I18N
			throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorCode(StatusCode.INVALID_INPUT.getCode())
					.setCustomErrorMessage(StatusCode.INVALID_INPUT.getMessage());
		}
		try {
				UserDevice device = null; 
				User currentUser = IAMUtil.getCurrentUser();
				// The lookup is scoped to the current user's zaid and zuid, using the auto
				// permalink computed from the decrypted token. A null result skips the whole block
				// and reaches the final throw.
				device = Accounts.getUserDeviceURI(currentUser.getZaid(), currentUser.getZuid(), AccountsUtil.computeAutoPermaLink(deviceToken)).GET();
				if (device != null) {
					// Counts the user's existing tokens that are both of extension type and
					// one-time. This count is the figure the limit below is checked against.
					long count = Accounts.getAuthTokenURI(currentUser.getZaid(), currentUser.getZuid()).getQueryString().setCriteria(
							new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE, TokenType.extension).and(new Criteria(Accounts.RESOURCE.AUTHTOKEN.IS_ONE_TIME_TOKEN,true)))
							.build().COUNT();
					// With the default of 10, a user who already has 10 such tokens is still
					// allowed and gets an 11th. Once 11 exist, every further create is rejected
					// with TEMPTOKEN_GENERATION_LIMIT_EXCEED.
					if (count > AccountsConfiguration.getConfigurationTyped("temptoken.count", 10L)) { //No I18N
						throw new ICRESTException(ICRESTErrorCode.MORE_THAN_ALLOWED_LIMIT).setCustomErrorCode(StatusCode.TEMPTOKEN_GENERATION_LIMIT_EXCEED.getCode())
						.setCustomErrorMessage(StatusCode.TEMPTOKEN_GENERATION_LIMIT_EXCEED.getMessage());
					}
					JSONObject authTokenDetails = new JSONObject();
			    	String label = (String) resourceObject.get("label");//No I18N
			    	String appName = (String) resourceObject.get("app_name");//No I18N
			    	JSONObject deviceJSON = new JSONObject();
			    	deviceJSON.put("label",label); //No I18N
					deviceJSON.put("app_name",appName);	//No I18N
					// The resulting shape is {"<encrypted device token>": {"label": ...,
					// "app_name": ...}}. update reads it back with getJSONObject on the same key,
					// so the parent identifier of both calls must match.
					authTokenDetails.put(edeviceToken, deviceJSON);
					// The serialized details travel with the temp token, which is issued with the
					// extension token type.
					String tempTokenStr = CSPersistenceAPIImpl.generateTempToken(request, currentUser, authTokenDetails.toString() ,true, com.adventnet.iam.internal.Util.getTempTokenValidity(), TokenType.extension.name());//No I18N					
					// Resolves the temp token string into an AuthToken tied to this device, which
					// the factor then uses to send the push.
					AuthToken authToken = CSPersistenceAPIImpl.getTokenForTempToken(tempTokenStr,device, TokenType.extension);
					// The factor params use the key "app" while the stored details use "app_name".
					// update maps between the two in the same way.
					Map<String,String> params =new HashMap<>();
			    	params.put("label",label);// No I18N
					params.put("app",appName);// No I18N
					DeviceAuthFactor factor = new DeviceAuthFactor(resourceObject, device, DevicePrefOption.push, currentUser, request);
					factor.setParam(params);
					// Set on the request before the factor runs, using the encrypted token.
					request.setAttribute("mdigest", edeviceToken);//No I18N
					factor.generateForExtensionAuthentication(authToken);
					// Encrypts the temp token with the same label that was used to decrypt the
					// device token, and the client receives only this encrypted form.
					String eTempTicket = CryptoUtil.EAREncrypt("accounts.ear.secret.label", tempTokenStr,true); //No I18N
					JSONObject data = new JSONObject();
					data.put("token", eTempTicket);	//No I18N
		    		return new WriteResourceObject(restURI).setResourceObject(new DefaultResourceObject(data));
				}
		}
		catch(ICRESTException e) {
			// Rethrown unchanged so that the limit error and other REST errors keep their codes
			// instead of becoming GENERAL_ERROR.
			throw e;
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while generating device push", e); //No I18N
			// The client sees the ResourceException's own error code and description.
			if (e instanceof ResourceException) {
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
	

	
	@Override
	public WriteResourceObject update(ICRESTUri restURI, String identifier, ResourceObject resourceObject) throws ICRESTException { 
		// This must be the same encrypted value that create used as the key in the token details.
		String edeviceToken = String.valueOf(restURI.getParentIdentifier());
	    HttpServletRequest request = IAMUtil.getCurrentRequest();
	    String deviceToken=null;
	    try
	    { 
	    	deviceToken = CryptoUtil.EARDecrypt("accounts.ear.secret.label", edeviceToken, true); //No I18N
	    }
	    catch (Exception e) {
	    	LOGGER.log(Level.WARNING, "Exception while decrypting device Token", e); //No I18N
	    	throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorCode(StatusCode.INVALID_INPUT.getCode())
					.setCustomErrorMessage(StatusCode.INVALID_INPUT.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.INVALID.INPUT"));//No I18N 
		}
		try {
		    User user = IAMUtil.getCurrentUser();
			UserDevice device = null;
			device = Accounts.getUserDeviceURI(user.getZaid(), user.getZuid() , AccountsUtil.computeAutoPermaLink(deviceToken)).GET();
			if(device !=null) {
				// The token comes from thread-local state, not from the request body. A missing
				// token, or one without details, is rejected as INVALID_AUTHTOKEN.
				AuthToken authToken = (AuthToken)ThreadLocalObjects.getThreadLocal("token");
				if (authToken == null || !authToken.hasAuthTokenDetails() || !authToken.getAuthTokenDetails().hasDetails()) 
					throw new ICRESTException(ICRESTErrorCode.INVALID_AUTHTOKEN).setCustomErrorCode(StatusCode.INVALID_TOKEN.getCode()).setCustomErrorMessage(StatusCode.INVALID_TOKEN.getMessage());
				
				JSONObject authTokenDetails = new JSONObject(authToken.getAuthTokenDetails().getDetails());
				Map<String,String> params =new HashMap<>();
				// org.json's getJSONObject throws when the key is absent, for example when the
				// token was issued for another device. That exception is then reported as
				// GENERAL_ERROR.
				JSONObject deviceJSON = authTokenDetails.getJSONObject(edeviceToken);
				// optString returns an empty string for a missing field, so an incomplete entry
				// still sends the push with blank values.
				params.put("label",deviceJSON.optString("label"));// No I18N
				params.put("app",deviceJSON.optString("app_name"));// No I18N
				DeviceAuthFactor factor = new DeviceAuthFactor(resourceObject, device, DevicePrefOption.push, user ,request);
				factor.setParam(params);
				request.setAttribute("mdigest", edeviceToken);//No I18N
				factor.generateForExtensionAuthentication(authToken);
				// Success is reported only through the representation's code and messages, and no
				// resource body is returned.
				restURI.getRESTRepresentation().addCustomProperty("code", StatusCode.DEVICE_PUSH_VERIFIED.getCode()) // No I18N
                .setMessage(StatusCode.DEVICE_PUSH_VERIFIED.getMessage()).addCustomProperty("localized_message", Util.getI18NMsg(request, "IAM.MZA.SENDPUSHNOTIFY.SUCCESS.VERIFIED"));//No I18N
				return new WriteResourceObject(restURI); 
			}
		}
		catch(ICRESTException e) {
			throw e;
		} 
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while verifying device push", e); //No I18N
			if (e instanceof ResourceException) {
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(((ResourceException) e).getErrorCodeObj().getErrorCode()).setCustomErrorMessage(((ResourceException) e).getErrorCodeObj().getDescription());
			}
			else {
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(StatusCode.GENERAL_ERROR.getMessage())
				.addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));//No I18N
			}
		}
		// Reached only when the device lookup returned null.
		throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorCode(StatusCode.INVALID_INPUT.getCode())
		.setCustomErrorMessage(StatusCode.INVALID_INPUT.getMessage())
		.addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));//No I18N
	} 
}
