/*
 * Finishes sign-in after a second factor has been validated and can mark the session for MFA
 * trust. create reads sign-in parameters from the temp auth token in the "token" thread local,
 * falling back to the request when none are stored. It proceeds only if those parameters show TFA
 * as validated. It then deletes the temp token, applies the trust setting, runs any
 * pre-announcement, and returns either a redirect or a new session. A missing user, a missing
 * token or unvalidated TFA all end in the U136 invalid-temp-token error.
 */
package com.zoho.accounts.internal.signin.secondary;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.IAMResponse;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.announcement.Announcement;
import com.zoho.accounts.internal.signin.SignInParams;
import com.zoho.accounts.internal.signin.SigninUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.resource.util.ThreadLocalObjects;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class TrustMFAResource extends ICRESTResourceHandler {

	private static final Logger LOGGER = Logger.getLogger(TrustMFAResource.class.getName());
	
	public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException {
		User user = (User) ThreadLocalObjects.getThreadLocal("user");
		HttpServletRequest req = (HttpServletRequest) IAMUtil.getCurrentRequest();
		if(user != null) {
			AccountsProto.Account.User.AuthToken at = (AccountsProto.Account.User.AuthToken) ThreadLocalObjects.getThreadLocal("token");
			try {
				if(at != null) {
					String details = at.getAuthTokenDetails().getDetails();
					JSONObject json = new JSONObject(details);
					SignInParams params = new SignInParams(req);
					// Parameters saved in the token details JSON under "params" replace the ones
					// built from the request.
					if(json.has("params") && json.optString("params") != null ) {
						params = new SignInParams(new JSONObject(json.optString("params")));
					}
					if(params.isTFAValidated()) {
						// The temp token is deleted before the trust step, the announcement and
						// session creation run, so it is already gone if any of them fails.
						CSPersistenceAPIImpl.deleteTempToken(at.getToken());
						
						if(resourceObject.getBoolean("trust")) {
							AccountsProto.Account.AuthDomain.MFAPolicy mfaPolicy = user.isOrgUser() ? Util.getUserAuthDomainMFAPolicy(user) : null;
							// Only org users whose MFA policy is found get a trust period from it;
							// everyone else gets -1, which selects
							// SigninUtil.getTFATicketValidity. Policy days become seconds, so 30
							// days gives 30*24*60*60 = 2592000.
							int tfaTrustDays = mfaPolicy != null ? mfaPolicy.getTrustMfaSessionValidity() : -1;
							params.setTFATrustSec(tfaTrustDays == -1 ? SigninUtil.getTFATicketValidity() : (tfaTrustDays * 24 * 60 * 60));
							params.setIsTFATrust(true);
						}
						IAMResponse iamResponse = new IAMResponse(restURI);
						// A non-null URL from the pre-announcement means the client is sent there
						// with the PRE_ANNOUCEMENT_REDIRECTION code and no session is created. A
						// null URL lets session generation run with the same params and
						// IAMResponse.
						String returnUrl = Announcement.runPreAnnouncement(user, params, req, iamResponse);
						if(returnUrl != null) {
							JSONObject returnJson = new JSONObject();
							returnJson.put("redirect_uri", returnUrl);
							restURI.getRESTRepresentation().addCustomProperty("code",IAMStatusCode.StatusCode.PRE_ANNOUCEMENT_REDIRECTION.getCode()).setMessage(IAMStatusCode.StatusCode.PRE_ANNOUCEMENT_REDIRECTION.getMessage());
							return new WriteResourceObject(restURI).setResourceObject(new DefaultResourceObject(returnJson));
						} 
						
						return new WriteResourceObject(restURI).setResourceObject(new DefaultResourceObject(SigninUtil.handleSessionGeneration(user, params, req, iamResponse)));
					}
				}
			}
			catch (Exception e) {
				// Any failure after the token checks, including during session generation, is
				// logged and reported as ERROR_IN_PROCESS.
				LOGGER.log(Level.WARNING,"Exception while setting TFA remember cookie",e);
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getMessage()).addCustomData("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.ERROR.GENERAL"));
			}
		}
		// Reached when the user or token is missing or TFA is not validated, and reported as
		// INVALID_USER with the U136 code and the invalid-temp-token message.
		throw new ICRESTException(ICRESTErrorCode.INVALID_USER).setCustomErrorCode(IAMException.IAMErrorCode.U136.getErrorCode())
		.setCustomErrorMessage(IAMException.IAMErrorCode.U136.getDescription()).addCustomData("localized_message", Util.getI18NMsg(req,"IAM.SIGNIN.ERROR.INVALID.TEMP.TOKEN"));
	}
}
