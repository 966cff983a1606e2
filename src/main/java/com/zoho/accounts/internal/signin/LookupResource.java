/*
 * Handles the sign-in lookup REST call, choosing one of three branches by the request's "mode"
 * parameter. "primary" checks the captcha, resolves the user by login id, and replies with an
 * encrypted digest, the data centre and the available primary sign-in modes, or with an error.
 * "extension" lists the third-party keys and devices of the already signed-in user. "secondary"
 * decrypts the identifier, loads the matching MFA temp token and replies with the MFA modes,
 * trust-MFA settings and a re-encrypted token. Errors from every branch reach the caller as
 * ICRESTException.
 */
package com.zoho.accounts.internal.signin;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto.Account.AuthDomain.MFAPolicy;
import com.zoho.accounts.AccountsProto.Account.User.AuthToken;
import com.zoho.accounts.AccountsProto.Account.User.UserDevice;
import com.zoho.accounts.AccountsProto.Account.User.UserThirdPartySecretKeys;
import com.zoho.accounts.SystemResourceProto.DCLocation;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.internal.IAMResponse;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.IAMStatusCode.StatusCode;
import com.zoho.accounts.internal.signin.factors.DeviceAuthFactor;
import com.zoho.accounts.internal.util.ClientPortalUtil;
import com.zoho.accounts.internal.util.CryptoUtil;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.accounts.internal.util.UserDeviceUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.resource.util.ThreadLocalObjects;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class LookupResource extends ICRESTResourceHandler{
	
	private static final Logger LOGGER = Logger.getLogger(LookupResource.class.getName());

	@Override
	public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException {
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		// When not running as client server, this value is replaced below by the path info minus
		// its first eight characters, and that replacement is neither trimmed nor lowercased.
		String identifier = String.valueOf(restURI.getResourceIdentifer()).trim().toLowerCase();
		if(!ClientPortalUtil.isClientServer()) {
			identifier = request.getPathInfo().substring(8);
		}
		try {
			// The mode is matched case-insensitively; a missing or unknown mode falls through
			// every branch to the INVALID_MODE error at the end.
			if("primary".equalsIgnoreCase(request.getParameter("mode"))){
				// A non-null code means the captcha failed: HIP_REQUIRED picks the "required"
				// message and any other code picks the "invalid" one.
				IAMStatusCode.StatusCode code = SigninUtil.checkCaptcha(request, null);
				if(code != null) {
					String i18nKey = code == StatusCode.HIP_REQUIRED ? "IAM.SIGNIN.ERROR.CAPTCHA.REQUIRED" : "IAM.SIGNIN.ERROR.CAPTCHA.INVALID";
					SigninUtil.incrementCaptchaAndThrowError(identifier, null, null, request, ICRESTErrorCode.INVALID_FIELD_VALUE, code, i18nKey);
					return null;
				}
				
				// The handler is chosen from the URI zaid before the portal_id fallback below, so
				// a portal_id parameter alone still uses ZohoDataHandler.
				String zaid = ClientPortalUtil.getZAIDFromURI(request);
				if(zaid!=null) {
					ThreadLocalObjects.addToThreadLocal("portal_id", zaid);
				}
				DataHandler dataHandler = zaid != null?new ClientPortalDataHandler():new ZohoDataHandler();		
				zaid=zaid != null?zaid:request.getParameter("portal_id");
				User user = dataHandler.getUser(zaid, identifier, request);
				JSONObject lookupData = new JSONObject();
				lookupData.put("loginid", identifier);
				// The login id is also stored on the request so that later code in the same
				// request can read it.
				request.setAttribute("loginid", identifier);
				DCLocation location = null;
				// For an unknown user, the geo lookup decides between a redirect to another data
				// centre and a plain "not exists" error.
				if (user == null) {
					location = dataHandler.getGeoDCLocation(identifier);
					if (location != null) {					
						lookupData.put("dc", location.getLocation());
						lookupData.put("redirect_uri", location.getServerUrl());
						// This exception carries the target dc and redirect_uri in its custom data
						// and passes through the ICRESTException catch below unchanged.
						throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
							.setCustomErrorCode(StatusCode.USER_EXISTS_IN_ANOTHER_DC.getCode())
							.setCustomErrorMessage(StatusCode.USER_EXISTS_IN_ANOTHER_DC.getMessage())
							.addCustomData("data", lookupData);
					}
					// Only the first slot, the signup URL, is filled; the second stays null.
					Object[] i18nParams = new Object[2];
					i18nParams[0] = SigninUtil.getSignupURL(request);		
					
					String message = "IAM.SIGNIN.ERROR.ACCOUNT.NOT.EXIST";
					// The signup-blocked message is used when registration is configured off (the
					// default is "true") or when the caller sends hide_reg_link=true.
					if(!"true".equals(AccountsConfiguration.getConfiguration("enable.user.registration", "true")) || "true".equals(request.getParameter("hide_reg_link"))) {
						message = "IAM.SIGNIN.ERROR.ACCOUNT.NOT.EXIST.SIGNUP.BLOCKED";
					}
					
					SigninUtil.incrementCaptchaAndThrowError(identifier, null, null, request, ICRESTErrorCode.INVALID_USER, StatusCode.USER_NOT_EXISTS, message, true, i18nParams);
					return null;
				}
				
				lookupData.put("identifier", user.getZuid());			
				// The digest ties the zuid to the current time and the "stk" cookie.
				lookupData.put("digest", getDigest(user.getZuid()));
				location = DCLUtil.getPresentLocation();
				if(location != null) {
					lookupData.put("dc", location.getLocation());
				}
				IAMStatusCode.StatusCode policyError;
				// The first failing policy decides the error; the remaining policies are not
				// evaluated.
				if ((policyError = checkPolicy(user, restURI)) != null) {
					String i18nKey = SigninUtil.getI18NKeyForPolicyErrors(policyError, user);
					Object[] i18nParams = new Object[2];
					// The service named by the "servicename" parameter supplies its display name
					// to the message.
					if (policyError == StatusCode.USER_NOT_ACTIVE_IN_SERVICE) {
						Service service =  Util.getServiceObject(request.getParameter("servicename"));
						i18nParams[0] = service.getDisplayName();	
					}
					else if(policyError == StatusCode.SIGNIN_FAILURE_LIMIT_REACHED)	{						
						// The signin-block case builds its own message parameters and does not go
						// through incrementCaptchaAndThrowError.
						SigninUtil.seti18nParamsForSigninBlock(request, i18nKey, policyError);
						return null;
					}					
					SigninUtil.incrementCaptchaAndThrowError(null, user.getZaid(), user.getZuid(), request, ICRESTErrorCode.GENERAL_ERROR, policyError, i18nKey, true, i18nParams);
					return null;
				}
				SignInModes modes = new SignInModes(user, request);
				JSONObject modesJson = modes.initPrimaryModes();
				lookupData.put("modes", modesJson);				
				// On success the response code is USER_EXISTS, and the body holds loginid,
				// identifier, digest, dc when known, and modes.
				restURI.getRESTRepresentation().addCustomProperty("code", StatusCode.USER_EXISTS.getCode())
												.setMessage(StatusCode.USER_EXISTS.getMessage());				
				return new WriteResourceObject(restURI)
								.setResourceObject(new DefaultResourceObject(lookupData));
			}
			else if("extension".equalsIgnoreCase(request.getParameter("mode"))){
				JSONObject lookupData = new JSONObject();
				// Extension mode works only for an already authenticated user; without one it
				// fails with U101.
				User user = IAMUtil.getCurrentUser();
				if(user == null) {
					throw new ICRESTException(ICRESTErrorCode.INVALID_USER)
							.setCustomErrorCode(IAMErrorCode.U101.getErrorCode())
							.setCustomErrorMessage(IAMErrorCode.U101.getDescription())
							.addCustomData("localized_message", I18NUtil.getMessage("IAM.SIGNIN.ERROR.USERNAME.NOT.EXIST"));
				}
				// Only each key's label and app name go into the response, never the key itself.
				UserThirdPartySecretKeys secretKeys[] = (UserThirdPartySecretKeys[])Accounts.getUserThirdPartySecretKeysURI(user.getZaid(), user.getZuid()).GETS(); 
				if(secretKeys != null) {
					JSONArray tpJSON = new JSONArray();
					for(UserThirdPartySecretKeys secretKey : secretKeys) {
						JSONObject object = new JSONObject();
						object.put("label", secretKey.getLabel());
						object.put("app_name", secretKey.getAppName());
						tpJSON.put(object);
					}
					lookupData.put("tp_data", tpJSON);
				}
				UserDevice userDevices[] = UserDeviceUtil.getAllUserDevice(user);
				// The tp_data and device arrays are added only when the lookups return non-null;
				// an empty array still yields an empty JSON array.
				if(userDevices != null) {					
					JSONArray deviceJSON = new JSONArray();
					for(UserDevice userDevice : userDevices) {
						deviceJSON.put(new DeviceAuthFactor(userDevice,user,request).toJson());
					}
					lookupData.put("device", deviceJSON);
				}
				return new WriteResourceObject(restURI)
								.setResourceObject(new DefaultResourceObject(lookupData));
			}
			else if("secondary".equalsIgnoreCase(request.getParameter("mode"))){
				// The decrypted identifier is read as colon-separated parts: issue time, zuid,
				// then temp token id.
				String decDigest = CryptoUtil.EARDecrypt("accounts.ear.secret.label", identifier, false);
				String data[] = decDigest.split(":");
				// Identifiers that decrypt to fewer than two parts or whose time has expired both
				// end in the INVALID_DIGEST error below.
				if(data.length > 1 && !SigninUtil.isDigestExpired(IAMUtil.getLong(data[0]))) {
					String zuid = data[1];

					User user = Util.USERAPI.getUserFromZUID(zuid);							
					String tokenID = data[2];
					// Only a token of type mfaauth for this user is accepted.
					AuthToken token = CSPersistenceAPIImpl.getAuthTokenForTokenId(tokenID, AccountsConstants.TokenType.mfaauth.name(), user);
					if(token != null) {
						List<String> allowedList = com.zoho.accounts.internal.util.Util.getUserAuthDomainMFAPolicyModesList(user);
						String details = token.getAuthTokenDetails().getDetails();
						JSONObject detailsJson = new JSONObject(details);
	
						// Sign-in parameters stored with the token take precedence; the current
						// request is used only when the details have no "params".
						SignInParams params = detailsJson.has("params") ? new SignInParams(new JSONObject(detailsJson.optString("params"))): new SignInParams(request);
						SignInModes modes = new SignInModes(user, request, params);
						AuthModesManager secondaryModes = modes.initMFAModes(allowedList);
						JSONObject json = new JSONObject();
						json.put("modes", secondaryModes.toJsonString());						
						json.put("identifier", zuid);
						// Only org users get an auth-domain MFA policy, so for other users
						// mfaPolicy is null and the configured default applies.
						MFAPolicy mfaPolicy = user.isOrgUser() ? Util.getUserAuthDomainMFAPolicy(user) : null; 
						// A validity of 0 hides the trust option entirely: restrict_trust_mfa is
						// true and no trust_mfa_days is sent. With -1 or no policy, days come from
						// TFA_TRUSTED_DAYS; with 7, trust_mfa_days is 7.
						boolean hideTrustMFA = mfaPolicy != null && mfaPolicy.getTrustMfaSessionValidity() == 0;
						json.put("restrict_trust_mfa", hideTrustMFA);
						if(!hideTrustMFA) {
							json.put("trust_mfa_days", (mfaPolicy == null || mfaPolicy.getTrustMfaSessionValidity() == -1)?AccountsConfiguration.TFA_TRUSTED_DAYS.toIntValue():mfaPolicy.getTrustMfaSessionValidity());
						}
						JSONArray enforcedMFAModes = secondaryModes.toEnforcedModeJSON();
						if(enforcedMFAModes != null) {
							// Enforced modes are written back into the temp token's stored
							// details, and stored only when there are any.
							detailsJson.put("enforced_modes", enforcedMFAModes.toString());
							CSPersistenceAPIImpl.updateTempTokenDetails(user, token.getToken(), detailsJson.toString());
						}
						try {
							// If encryption fails, the failure is only logged and the response is
							// sent without a "token" field.
							String eTempTicket = CryptoUtil.EAREncrypt("accounts.ear.secret.label", token.getToken(), true);
							json.put("token", eTempTicket);
							
						} catch (Exception ex) {
							LOGGER.log(Level.WARNING, "Exception while encrypting temp ticket : ", ex);
						}			
						restURI.getRESTRepresentation().addCustomProperty("code", StatusCode.MFA_VERIFY_REDIRECTION.getCode())
								.setMessage(StatusCode.MFA_VERIFY_REDIRECTION.getMessage());
						return new WriteResourceObject(restURI).setResourceObject(new DefaultResourceObject(json)); 	
					}
					else {						
						// A missing or mismatched temp token raises INVALID_TOKEN without bumping
						// the captcha count by login id.
						SigninUtil.incrementCaptchaAndThrowError(null, user.getZaid(), user.getZuid(), request, ICRESTErrorCode.INVALID_AUTHTOKEN, StatusCode.INVALID_TOKEN, "IAM.SIGNIN.ERROR.INVALID.TEMP.TOKEN", false);					
						return null;
					}
				}
				else {					
					SigninUtil.incrementCaptchaAndThrowError(identifier, null, null, request, ICRESTErrorCode.INVALID_IDENTIFIER, StatusCode.INVALID_DIGEST, "IAM.SIGNIN.ERROR.INVALID.DIGEST", false);					
					return null;
				}				
			}

			// Invalid mode specified
			SigninUtil.incrementCaptchaAndThrowError(identifier, null, null, request, ICRESTErrorCode.INVALID_IDENTIFIER, StatusCode.INVALID_MODE, null, false);
			// Reached only if the call above does not throw.
			return null;
		}
		catch (ICRESTException ex) {
			// Rethrown as is so the errors built above keep their codes instead of being rewrapped
			// by the generic catch below.
			throw ex;
		}
		catch (IAMException ex) {
			LOGGER.log(Level.WARNING, "IAMException while signin lookup", ex);
			// Known IAM errors keep their own status code; unmapped ones become ERROR_IN_PROCESS
			// with a localized general message.
			StatusCode code = IAMStatusCode.getStatusCode(ex);
			if(code != null) {
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(code.getCode()).setCustomErrorMessage(code.getMessage());
			}
			else {				
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(StatusCode.ERROR_IN_PROCESS.getCode()).setCustomErrorMessage(StatusCode.ERROR_IN_PROCESS.getMessage()).addCustomData("localized_message",I18NUtil.getMessage("IAM.ERROR.GENERAL"));
			}
		}
		catch (Exception ex) {
			// Any other failure, including parsing or lookup errors in the branches above, is
			// logged and reported as ERROR_IN_PROCESS.
			LOGGER.log(Level.WARNING, "Exception while signin lookup", ex);
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
					.setCustomErrorCode(StatusCode.ERROR_IN_PROCESS.getCode())
					.setCustomErrorMessage(StatusCode.ERROR_IN_PROCESS.getMessage())
					.addCustomData("localized_message", I18NUtil.getMessage("IAM.ERROR.GENERAL"));
		}
	}
	
	/**
	 * Encrypts "zuid:currentMillis:stkCookie"; a missing cookie becomes the text "null" through
	 * string concatenation.
	 */
	private String getDigest(String zuid) throws Exception{
		String failedSignIn_Cookie = IAMUtil.getCookie(IAMUtil.getCurrentRequest(), "stk");
		return CryptoUtil.EAREncrypt("accounts.ear.secret.label", zuid +":"+System.currentTimeMillis()+":"+failedSignIn_Cookie, false);
	}
	
	/**
	 * Runs the seven policies in the order added against one shared IAMResponse and returns the
	 * first non-null status, or null when all allow the sign-in.
	 */
	private StatusCode checkPolicy(User user, ICRESTUri restURI) throws IAMException {
		ArrayList<Authenticator.AuthPolicy> policies = new ArrayList<Authenticator.AuthPolicy>(2);
		policies.add(Authenticator.AuthPolicy.OrgPortalPolicy);
		policies.add(Authenticator.AuthPolicy.UserActivePolicy);
		policies.add(Authenticator.AuthPolicy.OrgNetworkPolicy);
		policies.add(Authenticator.AuthPolicy.UserMaxSignInLimitPolicy);
		policies.add(Authenticator.AuthPolicy.UserRestrictSignin);
		policies.add(Authenticator.AuthPolicy.SigninFailureLimitBlockPolicy);		
		policies.add(Authenticator.AuthPolicy.UserAllowedIPsPolicy);
		IAMResponse iamResponse = new IAMResponse(restURI);
		for (Authenticator.AuthPolicy p : policies) { // Policy check in lookup itself
			StatusCode policyError = p.checkPolicyAllowed(user, IAMUtil.getCurrentRequest(), iamResponse);
			if (policyError != null)
				return policyError;
		}
		return null;
	}
}
