/*
 * Authorizes second-factor and password-expiry requests by matching a temporary token from the
 * Z-Authorization header to the user named in the URI. The resource name decides which URI
 * identifier holds the zuid and which token type the token must validate as. A valid token owned
 * by that user is checked against the sign-in failure limit policy. If allowed, the user and token
 * go into thread-local storage; every other path ends in an ICRESTException.
 */
package com.zoho.accounts.webclient.authorization;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AuthHeaderManager;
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
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.util.ThreadLocalObjects;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SecondaryFactorAuthorization extends IAMResourceAuthorization {
	private static final Logger LOGGER = Logger.getLogger(PrimaryFactorAuthorization.class.getName());

	@Override
	public void authorize(ICRESTUri restUri, ICRESTConstants.Method method, ICRESTRepresentation rr) throws ICRESTException {
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		User user  = null;
		try {
			String zuid;
			String tokenType;
			// The comparison is case-sensitive on the raw resource name. Expiry reads the password
			// identifier and needs a passexp token; any other name reads secondaryauth and needs
			// an mfaauth token.
			if("Expiry".equals(restUri.getRMD().getResourceName())) {
				zuid = String.valueOf(String.valueOf((Object) restUri.getResourceIdentifer("password")));
				tokenType = AccountsConstants.TokenType.passexp.name();
			} else {
				zuid = String.valueOf(String.valueOf((Object) restUri.getResourceIdentifer("secondaryauth")));
				tokenType = AccountsConstants.TokenType.mfaauth.name();
			}
			user = Util.USERAPI.getUserFromZUID(zuid);
			// The user is resolved before the header is read, so an unknown zuid reports
			// USER_NOT_EXISTS even when the token is also bad.
			if(user == null){
				throw new ICRESTException(ICRESTErrorCode.INVALID_USER)
							.setCustomErrorCode(IAMStatusCode.StatusCode.USER_NOT_EXISTS.getCode())
							.setCustomErrorMessage(IAMStatusCode.StatusCode.USER_NOT_EXISTS.getMessage())
							.addCustomData("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(),"IAM.SIGNIN.ERROR.USERNAME.NOT.EXIST"));
			}
			AuthHeader authHeader = null;
			// The header must be present and must parse into an AuthHeader. The assignment inside
			// the condition keeps the parsed header for the token read below.
			if(IAMUtil.isValid(request.getHeader("Z-Authorization")) && (authHeader = AuthHeaderManager.initFromAuthorizationHeaderForAPI(request)) != null){
				String token = authHeader.getAuthtoken();
				if(IAMUtil.isValid(token)){
					String tempTokenStr = CryptoUtil.EARDecrypt("accounts.ear.secret.label", token, true);
					AccountsProto.Account.User.AuthToken tempToken = CSPersistenceAPIImpl.validateTempToken(tempTokenStr, tokenType);
					// The token must validate for the chosen type and must belong to the same
					// zuid, so a valid mfaauth token for user A cannot authorize a request for
					// user B.
					if(tempToken != null && user.getZuid().equals(tempToken.getParent().getZuid())){
						IAMStatusCode.StatusCode code = Authenticator.AuthPolicy.SigninFailureLimitBlockPolicy.checkPolicyAllowed(user, request, null);
						// At the failure limit, the block details go to SigninUtil and the method
						// returns without throwing, leaving no user or token in thread-local
						// storage.
						if(code == IAMStatusCode.StatusCode.SIGNIN_FAILURE_LIMIT_REACHED){
							SigninUtil.seti18nParamsForSigninBlock(request, SigninUtil.getI18NKeyForPolicyErrors(code, user), code);
							return;
						}else{
							ThreadLocalObjects.addToThreadLocal("user", user);
							ThreadLocalObjects.addToThreadLocal("token",tempToken);
							String zaid = ClientPortalUtil.getZAIDFromURI(request);
							if(zaid != null) {
								ThreadLocalObjects.addToThreadLocal("client_portal", "true");
							}
							return;
						}
					}
				}
			}
			throw new ICRESTException(ICRESTErrorCode.INVALID_AUTHTOKEN)
			.setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_TOKEN.getCode())
			.setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_TOKEN.getMessage())
			.addCustomData("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(),"IAM.SIGNIN.ERROR.INVALID.TEMP.TOKEN"));
		}catch (ICRESTException e) {
			// Errors raised above, including USER_NOT_EXISTS and INVALID_TOKEN, are logged here
			// and then rethrown unchanged.
			LOGGER.log(Level.SEVERE,"ICREST Exception while authorising for secondary signin",e);
			throw e;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception while authorising for secondary signin",e);
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
			.setCustomErrorCode(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getCode())
			.setCustomErrorMessage(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getMessage())
			.addCustomData("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(),"IAM.ERROR.GENERAL"));
		}
	}
}
