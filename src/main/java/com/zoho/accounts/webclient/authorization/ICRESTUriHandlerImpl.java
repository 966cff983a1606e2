/*
 * Authorizes REST calls by mapping the resource name to a checker class and delegating to a new
 * instance of that class. IAMResourceAuth links each upper-cased resource name to its checker.
 * authorize acts only when the resource metadata defines access control for the HTTP method.
 * Checkers can leave the validated user or token in thread locals for later handlers.
 */
package com.zoho.accounts.webclient.authorization;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.zoho.iam.rest.ICRESTConstants;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.ICRESTUriHandler;
import com.zoho.iam.rest.authorization.AccessControlData;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ICRESTRepresentation;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ICRESTUriHandlerImpl extends ICRESTUriHandler {
	private static final Logger LOGGER =  Logger.getLogger(ICRESTUriHandlerImpl.class.getName());			
	/**
	 * Constant names must equal the upper-cased resource names, because authorize looks them up
	 * with valueOf. Several resources share one class; for example, PASSWORDAUTH and DEVICEAUTH
	 * both use PrimaryFactorAuthorization.
	 */
	public static enum IAMResourceAuth {

		OAUTHCLIENT(IAMOAuthResourceAuthorization.class.getName()), MULTIDC( IAMOAuthResourceAuthorization.class.getName()),
		SELFCLIENT(IAMSelfClientAuthorization.class.getName()),
		GRANTTOKEN(IAMSelfClientAuthorization.class.getName()),
		CLIENTS(IAMClientsResourceAuthorization.class.getName()),
		CHILDORG(IAMPartnersAPIAuthorization.class.getName()),
		CHILDORGUSER(IAMPartnerChildAuthorization.class.getName()),
		CHILDORGMOBILE(IAMPartnersAPIAuthorization.class.getName()),
		VERIFY(IAMPartnersAPIAuthorization.class.getName()),
		// DEMO ORG
		DEMOORG(IAMDemoOrgResourceAuthorization.class.getName()),
		//PRIMARY FACTOR
		PASSWORDAUTH(PrimaryFactorAuthorization.class.getName()),
		MOBILEAUTH(PrimaryFactorAuthorization.class.getName()),
		ONEAUTH(PrimaryFactorAuthorization.class.getName()),
		DEVICEAUTH(PrimaryFactorAuthorization.class.getName()),
		//SECONDARY FACTOR
		MOBILESECAUTH(SecondaryFactorAuthorization.class.getName()),
		ONEAUTHSEC(SecondaryFactorAuthorization.class.getName()),
		DEVICESECAUTH(SecondaryFactorAuthorization.class.getName()),
		TOTPSECAUTH(SecondaryFactorAuthorization.class.getName()),
		YUBIKEYSECAUTH(SecondaryFactorAuthorization.class.getName()),
		RECOVERYCODESECAUTH(SecondaryFactorAuthorization.class.getName()),
		PASSPHRASESECAUTH(SecondaryFactorAuthorization.class.getName()),
		EXOSTARSECAUTH(SecondaryFactorAuthorization.class.getName()),
		TRUSTMFA(SecondaryFactorAuthorization.class.getName()),
		EXPIRY(SecondaryFactorAuthorization.class.getName()),

		//Signup
		SIGNUPOTPRESEND(SignupTempSessionValidation.class.getName()),
		SIGNUPOTPVERIFY(SignupTempSessionValidation.class.getName()),

		//org resource rest authorization
		DOMAIN(UserRoleAuthorization.class.getName()),
		ORG(UserRoleAuthorization.class.getName()),

		EMAIL(IAMSSOKitResourceAuthorization.class.getName());

		private String className = null;

		private IAMResourceAuth(String className) {
			this.className = className;
		}

		/**
		 * The provider is the constant's own name, for example EXPIRY.
		 */
		public String getProvider() {
			return this.name();
		}

		public String getImplementationClass() {
			return className;
		}
	}

	public void authorize(ICRESTUri restUri, ICRESTConstants.Method method, ICRESTRepresentation rr) throws ICRESTException {
		AccessControlData acd = restUri.getRMD().getAccessControlData(method);
		// A method with no access control data needs no authorization and returns at once, as does
		// a resource without a name.
		if(acd != null) {
			String resourceName = restUri.getRMD().getResourceName();
			if(resourceName != null){
				// This lookup is outside the try, so an unknown name such as Foo surfaces as an
				// IllegalArgumentException from valueOf, not as an ICRESTException. Expiry becomes
				// EXPIRY and dispatches to SecondaryFactorAuthorization.
				IAMResourceAuth aut = IAMResourceAuth.valueOf(resourceName.toUpperCase());
				try {
					// A new checker is created by reflection on each call, so every checker class
					// needs a public no-argument constructor. Reflection failures become
					// GENERAL_ERROR, while the checker's own ICRESTExceptions pass through
					// unchanged.
					IAMResourceAuthorization impl = (IAMResourceAuthorization) Class.forName(aut.getImplementationClass()).newInstance();
					impl.authorize(restUri, method, rr);
				} catch (ICRESTException e) {
					throw e;
				} catch (Exception e) {
					throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR, e);
				} 
			}
		}
	}

	@Override
	public String getNodeIdentifier(String indentfier) {
		User user = IAMUtil.getCurrentUser();
		String result = null;
		try {
			// Uses the same reflective lookup as the handler: identifier X calls the static
			// getCurrentUserX(User) with the current user. Any failure logs a warning and returns
			// null.
			Method m = DynamicResourceIdentifier.class.getDeclaredMethod("getCurrentUser"+indentfier,new Class[]{User.class});
			if(m != null){
				result = (String) m.invoke(null,user);
			}
			return result;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING,"Error while obtaining virtual identifier, exeption-: {0}",e);		
			return null;
		}
	}
}
