/*
 * Authorizes primary sign-in requests by checking an encrypted digest parameter against the zuid
 * in the URI. The digest is decrypted and split on colons. Its first part must match the
 * primaryauth identifier, and its second part must not be expired. An existing matching user is
 * then checked against the sign-in failure limit policy and, if allowed, is placed in thread-local
 * storage.
 */
package com.zoho.accounts.webclient.authorization;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.signin.Authenticator;
import com.zoho.accounts.internal.signin.SigninUtil;
import com.zoho.accounts.internal.util.ClientPortalUtil;
import com.zoho.accounts.internal.util.CryptoUtil;
import com.zoho.iam.rest.ICRESTConstants;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ICRESTRepresentation;
import com.zoho.resource.util.ThreadLocalObjects;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class PrimaryFactorAuthorization extends IAMResourceAuthorization {
private static final Logger LOGGER = Logger.getLogger(PrimaryFactorAuthorization.class.getName());
	@Override
	public void authorize(ICRESTUri restUri, ICRESTConstants.Method method, ICRESTRepresentation rr) throws ICRESTException {
		//1.identifier validation 
		//2.policy check 
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		User user = null;
		try {
			// String.valueOf turns a missing identifier into the text null, so the comparison
			// below runs without a null check.
			String zuid = String.valueOf((Object) restUri.getResourceIdentifer("primaryauth"));
			String digest = request.getParameter("digest");
			if(IAMUtil.isValid(digest)){
				String decDigest = CryptoUtil.EARDecrypt("accounts.ear.secret.label", digest, false);
				String data[] = decDigest.split(":");
				// More than two parts are required. A digest that decrypts to z:t has only two
				// parts and is rejected. z:t:r passes the count, and is accepted only if z equals
				// the URI's zuid and the time t has not expired.
				if(data.length > 2 && !SigninUtil.isDigestExpired(IAMUtil.getLong(data[1])) && data[0].equals(zuid)){
					user = Util.USERAPI.getUserFromZUID(data[0]);
					if(user != null){
						IAMStatusCode.StatusCode code = Authenticator.AuthPolicy.SigninFailureLimitBlockPolicy.checkPolicyAllowed(user, request, null);
						// When the failure limit is reached, the block details go to SigninUtil
						// and the method returns without throwing, so no user is placed in
						// thread-local storage.
						if(code == IAMStatusCode.StatusCode.SIGNIN_FAILURE_LIMIT_REACHED){
							SigninUtil.seti18nParamsForSigninBlock(request, SigninUtil.getI18NKeyForPolicyErrors(code, user), code);
							return;
						}else{
							// Later handlers read the validated user from this thread local.
							// client_portal is set only when getZAIDFromURI finds a value.
							ThreadLocalObjects.addToThreadLocal("user", user);
							String zaid = ClientPortalUtil.getZAIDFromURI(request);
							if(zaid != null) {
								ThreadLocalObjects.addToThreadLocal("client_portal", "true");
							}
							return;
						}
					}else{
						throw new ICRESTException(ICRESTErrorCode.INVALID_USER)
								.setCustomErrorCode(IAMStatusCode.StatusCode.USER_NOT_EXISTS.getCode())
								.setCustomErrorMessage(IAMStatusCode.StatusCode.USER_NOT_EXISTS.getMessage())
								.addCustomData("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(),"IAM.SIGNIN.ERROR.USERNAME.NOT.EXIST"));
					}
				}
			}
			// This is reached when the digest is absent, malformed, expired or belongs to another
			// zuid, so all of these cases report INVALID_DIGEST.
			throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER)
					.setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_DIGEST.getCode())
					.setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_DIGEST.getMessage())
					.addCustomData("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(),"IAM.SIGNIN.ERROR.INVALID.DIGEST"));
		}catch (ICRESTException e) {
			throw e;
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception while validating digest",e);
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
								.setCustomErrorCode(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getCode())
								.setCustomErrorMessage(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getMessage())
								.addCustomData("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(),"IAM.ERROR.GENERAL"));
		}
	}
}
