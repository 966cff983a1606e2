/*
 * Serves the link-driven pages where a user sets a first password, resets a password, or accepts
 * an invitation by creating a new user, all driven by a digest sent in the request. validate runs
 * first and decodes the digest into the account, user, email, app and role fields that the other
 * methods read. It marks the request valid only when the digest is unexpired and not yet used. The
 * show methods render a template from a tag map holding validity, CSRF cookie settings and
 * password policy. The execute methods check the submitted password's length, store it through the
 * resource API, consume the digest, and then either sign the user in or return a JSON result.
 */
package com.zoho.accounts.actions.unauth;

import com.adventnet.iam.IAMCookie;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.PasswordPolicy;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.actions.ZohoActionSupport;
import com.zoho.accounts.ajax.AjaxResponse;
import com.zoho.accounts.internal.AuthenticationParams;
import com.zoho.accounts.internal.Authenticator;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.accounts.webclient.servlet.Confirmation;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.ResourceException;
import com.zoho.resource.util.RESTConstants;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Fields set in validate are read later by the handler methods on the same instance, so validate
 * has to run before any show or execute method.
 */
public class Password extends ZohoActionSupport {

	private static final Logger LOGGER = Logger.getLogger(Password.class.getName());
	private static final String ZA_ADD_PASSWORD = "za_add_password";
	private static final String ZA_RESET_PASSWORD = "za_reset_password";
	private static final String ZA_ADD_USER_INVITATION = "za_add_user_invitation";
	/**
	 * Becomes true only in validate, for an unexpired digest that is not yet validated;
	 * showPasswordPage and showAddUserInvitationPage can set it back to false.
	 */
	private boolean isValidRequest = false;
	/**
	 * Copied from the digest's validated flag whether or not the digest has expired;
	 * showPasswordPage uses it to pick between the two link error messages.
	 */
	private boolean isDigestValidated = false;
	private AccountsProto.Account.Digest digestObj = null;
	private String zaid = null;
	private String zuid = null;
	private String zaaid = null;
	String emailid = null;
	/**
	 * Replaced in validate, first by the app name from the request params and then by the digest's
	 * app name when that is non-empty.
	 */
	String appName = "AaaServer";
	AuthenticationParams params = null;
	boolean isMigratedToSSOAcc = false;
	private String zarid = null;

	public void validate() {
		// The params are built before the digest is parsed so that the redirect URL and the
		// client-user flag can be set on them.
		params = new AuthenticationParams(request);
		appName = params.getAppName();
		String digest = request.getParameter("digest");
		if (Util.isValid(digest)) {
			try {
				digestObj = Util.getDigest(digest, null);
				if ( (digestObj != null) && digestObj.hasArgsData() && Util.isValid(digestObj.getArgsData())) {
					JSONObject jobj = new JSONObject( digestObj.getArgsData() );
					// getString throws when the ZAID, EMAIL_ID or APP_NAME key is absent, which
					// lands in the catch below with isValidRequest still false; the optString keys
					// yield an empty string instead.
					zaid = jobj.getString(AccountsConstants.DigestParams.ZAID.dbValue());
                      zaaid = jobj.optString(AccountsConstants.DigestParams.ZAAID.dbValue());
					zarid = jobj.optString(AccountsConstants.DigestParams.ZA_USER_ROLE.dbValue());
					zuid = jobj.optString(AccountsConstants.DigestParams.ZUID.dbValue());
					emailid = jobj.getString(AccountsConstants.DigestParams.EMAIL_ID.dbValue());
					String app = jobj.getString(AccountsConstants.DigestParams.APP_NAME.dbValue());
					// A service URL carried in the digest overrides the redirect URL taken from
					// the request.
					if ((digestObj.hasServiceUrl()) && Util.isValid(digestObj.getServiceUrl())) {
						params.setRedirectURL(digestObj.getServiceUrl());
					}
					if (Util.isValid(app)) {
						appName = app;
					}
					// A digest is usable only once and only before it expires
					if ( (digestObj.getExpiryTime() > System.currentTimeMillis()) && !digestObj.getIsValidated()) {
						isValidRequest = true;
					}
					isDigestValidated = digestObj.getIsValidated();
				}
				// The account type is looked up only for valid requests; a CLIENT account marks
				// the params as a client user, which later selects the client variant in
				// loadScreenContent.
				if (isValidRequest) {
					AccountsProto.Account account = Accounts.getAccountURI(zaid).GET();
					if ( (account != null) && (AccountsConstants.AccountType.CLIENT.toString().equalsIgnoreCase(account.getAccountType()))) {
						params.setClientUser(true);
					}
				}
				// Runs whenever the digest parses, valid or not; zaid is still null here when the
				// digest had no args data.
				IAMUtil.setCurrentClientPortal(zaid);
			} catch (Exception ex) {
				LOGGER.log(Level.WARNING, ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Only CLIENT-type accounts get the add-password template; any other account, or a null zaid,
	 * falls through to the generic account confirmation page.
	 */
	public void showAddPasswordPage() throws Exception {
		AccountsProto.Account account = ((zaid != null) ? Accounts.getAccountURI(zaid).GET() : null);
		if ( (account != null) && (AccountsConstants.AccountType.CLIENT.toString().equalsIgnoreCase(account.getAccountType()))) {
			showPasswordPage(ZA_ADD_PASSWORD);
		} else {
			Confirmation.showAccountConfirmationPage(request, response);
		}
	}

	/**
	 * Builds the tag map under the "zpass" key and writes the rendered page straight to the
	 * response writer.
	 */
	private void showPasswordPage(String passwordPage) throws Exception {
		response.setContentType("text/html");
		Map<String, Object> tagMap = new HashMap<String, Object>();
		// A request stays valid only if the user's email record still exists, so a digest that
		// names a removed email renders as invalid.
		if ((isValidRequest) && (Accounts.getUserEmailURI(zaid, zuid, emailid).GET() != null)) {
			isValidRequest = true;
		} else {
			isValidRequest = false;
		}
		tagMap.put("emailid", emailid);
		tagMap.put("isvalidrequest", Boolean.valueOf(isValidRequest));
		// Example: an already used link gives CZ102, while an expired or unparsable one gives
		// CZ101.
		if (isDigestValidated) {
			tagMap.put("errormsg", "IAM.CUSTOMIZED.TPL.LINK.ERROR.CZ102");
		} else {
			tagMap.put("errormsg", "IAM.CUSTOMIZED.TPL.LINK.ERROR.CZ101");
		}
		
		String dcc = request.getParameter("dcc");
		// Any dcc value other than exactly "true", including a missing one, passes the CSRF cookie
		// name to the template.
		if(!"true".equals(dcc)){
			String csrfCookieName = SecurityUtil.getCSRFCookieName(request); 
			tagMap.put("csrfCookieName", csrfCookieName); 
			tagMap.put("dcc", false);
		}
		else{
			tagMap.put("dcc", true);
		}
		
		// setSameSite is false for user agents flagged as incompatible with SameSite cookies.
		tagMap.put("setSameSite", !IAMCookie.SameSiteCookie.isSameSiteIncompatibleClient(request.getHeader("User-Agent")));
		
		// With no policy for this zuid, the template gets isppexist false and no length or
		// character limits.
		PasswordPolicy passwordPolicy = com.adventnet.iam.internal.Util.USERAPI.getPasswordPolicy(zuid);
		
		if (passwordPolicy != null) {
			tagMap.put("isppexist", Boolean.valueOf(true));
			tagMap.put("minlen", Integer.valueOf(passwordPolicy.getMinimumPasswordLength()));
			tagMap.put("maxlen", Integer.valueOf(passwordPolicy.getMaximumPasswordLength()));
			tagMap.put("minsplchar", Integer.valueOf(passwordPolicy.getMinimumSpecialChars()));
			tagMap.put("minnumchar", Integer.valueOf(passwordPolicy.getMinimumNumericChars()));
			tagMap.put("passhistory", Integer.valueOf(passwordPolicy.getNumberOfPasswordsToRember()));
			tagMap.put("mixedcase", Boolean.valueOf(passwordPolicy.isMixedCaseEnforced()));
		} else {
			tagMap.put("isppexist", Boolean.valueOf(false));
		}
		tagMap.put("redirecturl", params.getRedirectUri());
		tagMap.put("copyrightYear", com.adventnet.iam.internal.Util.getCopyRightYear());
		Map<String, Object> zpassMap = new HashMap<String, Object>();
		zpassMap.put("zpass", tagMap);
		com.zoho.accounts.templateengine.TemplateLoader.loadScreenContent(request, zaid, appName, passwordPage, zpassMap, response.getWriter(), params.isClientUser());
	}

	public void showResetPassword() throws Exception {
		showPasswordPage(ZA_RESET_PASSWORD);
	}

	/**
	 * Sets a first password only: it needs a valid digest and no existing password, and anything
	 * else gets IAM.INVALID.REQUEST.
	 */
	public void executeAddPasswordPage() throws Exception {
		AjaxResponse ar = new AjaxResponse(AjaxResponse.Type.JSON).setResponse(this.response);
		if ((isValidRequest) && (Accounts.getPasswordURI(zaid, zuid).GET() == null)) {
			String password = request.getParameter("password");
			if (! Util.isValid(password)) {
				ar.addError("IAM.ERROR.ENTER.LOGINPASS").print();
				return;
			}
			AccountsProto.Account.User.UserEmail ue = Accounts.getUserEmailURI(zaid, zuid, emailid).GET();
			// These default limits are keyed by zuid; for example, with a minimum of 8, a
			// 7-character password returns IAM.ERROR.PASS.LEN before anything is written.
			int userPasswordMinLen = com.adventnet.iam.internal.Util.getUserPasswordDefaultMinLength(zuid + "");
			int userPasswordMaxLen = com.adventnet.iam.internal.Util.getUserPasswordDefaultMaxLength(zuid + "");
			if (password.length() < userPasswordMinLen) {
				ar.addError("IAM.ERROR.PASS.LEN").print();
				return;
			}
			if (password.length() > userPasswordMaxLen) {
			        ar.addError("IAM.ERROR.PASSWORD.MAXLEN").print();
			      	return;
			}
			// The email is marked verified before the password is stored, so a later policy
			// rejection still leaves it verified.
			if ( (ue != null) && (!ue.getIsVerified())) {
				Accounts.getUserEmailURI(zaid, zuid, emailid).PUT((AccountsProto.Account.User.UserEmail.newBuilder().setIsVerified(true).build()));
			}
			try {
				 // An IAMException from the POST is turned into that error code's policy message;
				 // any other ResourceException propagates to the caller.
				 Accounts.getPasswordURI(zaid, zuid)
	                .POST(AccountsProto.Account.User.Password.newBuilder()
	                        .setPassword(password)
	                        .build());
			}
			catch(ResourceException sqe)
			{
			     // Only IAMException failures stop the flow with a policy message; any other
			     // ResourceException is rethrown.
			     if(sqe instanceof IAMException)
			     {
			    	 ar.addError(com.adventnet.iam.internal.Util.getPasswordPolicyErrorMessage(((IAMException)sqe).getErrorCodeObj())).print();
				     LOGGER.log(Level.WARNING," Exception while adding password",sqe);
				     return; 
			     }
			     throw sqe;
			}
			// A user in status 6 is moved to status 1 once the password is in place.
			if (RestProtoUtil.getUserStatus(zuid) == 6) {
				RestProtoUtil.PUT(Accounts.getUserURI(zaid, zuid), (AccountsProto.Account.User.newBuilder().setUserStatus(1).build()));
			}
			try {
				// The digest is marked validated rather than deleted, so revisiting the link shows
				// the CZ102 message; a failure here is only logged at FINE.
				Accounts.getDigestURI("system", digestObj.getDigest()).PUT((AccountsProto.Account.Digest.newBuilder().setIsValidated(true).build()));
			} catch (Exception e) {
				LOGGER.log(Level.FINE, "Exception in deleting digest", e);
			}
			// Signs the user in with their zuid and the new password, using a user loaded with its
			// email and mobile subresources; commitResponse replies in the form chosen by
			// params.isAjax().
			AuthHeader ah = new AuthHeader();
			ah.setZuid(this.zuid);
			ah.setPassword(password);
			ah.setScheme(AuthHeader.Scheme.zuid);
			AccountsProto.Account.User user = (AccountsProto.Account.User) Accounts.getUserURI(zaid, zuid).addSubResource(Accounts.RESOURCE.USEREMAIL.table()).addSubResource(Accounts.RESOURCE.USERMOBILE.table()).GET();
			Authenticator authr = Authenticator.getInstance(this.response, user, params, ah);
			authr.validateandGenerateAccountsAgentCookie(request, this.response, params);
			authr.commitResponse(request, this.response, params.isAjax());
			return;
		}
		ar.addError("IAM.INVALID.REQUEST").print();
	}
	/**
	 * Unlike executeAddPasswordPage, this does not require the password to be absent, and it
	 * stores the password with POSTONPUT; its error messages are resolved through I18NUtil, with
	 * the length limit filled in.
	 */
	public void executeResetPassword() throws Exception {
		AjaxResponse ar = new AjaxResponse(AjaxResponse.Type.JSON).setResponse(this.response);
		if (isValidRequest) {
			String password = request.getParameter("password");
			if (! Util.isValid(password)) {
				ar.addError(I18NUtil.getMessage("IAM.ERROR.ENTER.LOGINPASS")).print();
				return;
			}
			AccountsProto.Account.User.UserEmail ue = Accounts.getUserEmailURI(zaid, zuid, emailid).GET();
			long ZOID = ((ue != null) ? com.adventnet.iam.internal.Util.getLong(zaid) : -1L);
			int userPasswordMinLen = com.adventnet.iam.internal.Util.getUserPasswordDefaultMinLength(zuid + "");
			int userPasswordMaxLen = com.adventnet.iam.internal.Util.getUserPasswordDefaultMaxLength(zuid + "");
			if (password.length() < userPasswordMinLen) {
				ar.addError(I18NUtil.getMessage("IAM.ERROR.PASS.LEN", new Object[] { Integer.valueOf(userPasswordMinLen) })).print();
				return;
			}
			if (password.length() > userPasswordMaxLen) {
				ar.addError(I18NUtil.getMessage("IAM.ERROR.PASSWORD.MAXLEN", new Object[] { Integer.valueOf(userPasswordMaxLen) })).print();
				return;
			}
			if ( (ue != null) && (!ue.getIsVerified())) {
				Accounts.getUserEmailURI(zaid, zuid, emailid).PUT((AccountsProto.Account.User.UserEmail.newBuilder().setIsVerified(true).build()));
			}
			try {
			 Accounts.getPasswordURI(zaid, zuid)
				 .POSTONPUT(AccountsProto.Account.User.Password.newBuilder()
			         .setPassword(password)
			         .build());
			}
			catch(ResourceException sqe)
			{
				if(sqe instanceof IAMException)
				{
					ar.addError(com.adventnet.iam.internal.Util.getPasswordPolicyErrorMessage(((IAMException)sqe).getErrorCodeObj())).print();
					LOGGER.log(Level.WARNING," Exception while password reset",sqe);
					return; 
				}
				throw sqe;
			}	
			try {
				// The digest is deleted outright and the user is not signed in; the client gets
				// the redirect URL and password "success" as JSON.
				Accounts.getDigestURI("system", digestObj.getDigest()).DELETE();
			} catch (Exception e) {
				LOGGER.log(Level.FINE, "Exception in deleting digest", e);
			}
			ar.addToData("url", params.getRedirectUri());
			ar.addToData("password", "success").print();
			return;
		}
		ar.addError(I18NUtil.getMessage("IAM.INVALID.REQUEST")).print();
	}

	/**
	 * Validity is cleared when the email already exists under the "_@DOUBLE_SLASH@" user path, the
	 * reverse of showPasswordPage, which requires the email to exist.
	 */
	public void showAddUserInvitationPage() throws Exception {
		response.setContentType("text/html");
		if ((isValidRequest) && (Accounts.getUserEmailURI(zaid, "_@DOUBLE_SLASH@", emailid).GET() != null)) {
			isValidRequest = false;
		}
		Map<String, Object> tagMap = new HashMap<String, Object>();
		
		String dcc = request.getParameter("dcc");
		if(!"true".equals(dcc)){
			String csrfCookieName = SecurityUtil.getCSRFCookieName(request); 
			tagMap.put("csrfCookieName", csrfCookieName); 
			tagMap.put("dcc", false);
		}
		else{
			tagMap.put("dcc", true);
		}
		
		tagMap.put("setSameSite", !IAMCookie.SameSiteCookie.isSameSiteIncompatibleClient(request.getHeader("User-Agent")));
		tagMap.put("isvalidrequest", Boolean.valueOf(isValidRequest));
		tagMap.put("redirecturl", this.params.getRedirectUri());
		tagMap.put("emailid", this.emailid);
		Map<String, Object> zpassMap = new HashMap<String, Object>();
		// Tags go under the "zinv" key for the invitation template.
		zpassMap.put("zinv", tagMap);
		com.zoho.accounts.templateengine.TemplateLoader.loadScreenContent(request, zaid, appName, ZA_ADD_USER_INVITATION, zpassMap, response.getWriter(), this.params.isClientUser());
	}

	/**
	 * Creates a new user from an invitation digest; an existing email is rejected with
	 * IAM.ERROR.EMAIL.EXISTS before the password is even read.
	 */
	public void executeAddUserInvitation() throws Exception {
		AjaxResponse ar = new AjaxResponse(AjaxResponse.Type.JSON).setResponse(this.response);
		if (isValidRequest) {
			if (Accounts.getUserEmailURI(zaid, "_@DOUBLE_SLASH@", emailid).GET() != null) {
				ar.addError("IAM.ERROR.EMAIL.EXISTS").print();
				return;
			}
			String password = request.getParameter("password");
			if (! Util.isValid(password)) {
				ar.addError("IAM.ERROR.ENTER.LOGINPASS").print();
				return;
			}
			// The length limits here are keyed by the account id parsed from zaid, with -1 when
			// zaid is null, rather than by zuid.
			long ZOID = ((zaid != null) ? com.adventnet.iam.internal.Util.getLong(zaid) : -1L);
			int userPasswordMinLen = com.adventnet.iam.internal.Util.getUserPasswordDefaultMinLength(ZOID);
			int userPasswordMaxLen = com.adventnet.iam.internal.Util.getUserPasswordDefaultMaxLength(ZOID);
			if (password.length() < userPasswordMinLen) {
				ar.addError("IAM.ERROR.PASS.LEN").print();
				return;
			}
			if (password.length() > userPasswordMaxLen) {
				ar.addError("IAM.ERROR.PASSWORD.MAXLEN").print();
				return;
			}
			// The new user gets the invited email already verified, an optional language, the
			// password and the requester's remote address.
			AccountsProto.Account.User.Builder uB = AccountsProto.Account.User.newBuilder().addUserEmail(AccountsProto.Account.User.UserEmail.newBuilder().setEmailId(this.emailid).setIsVerified(true));
			String language = request.getParameter("language");
			if (Util.isValid(language)) {
				uB.setLanguageCode(language);
			}
			uB.setPassword(AccountsProto.Account.User.Password.newBuilder().setPassword(password));
			uB.setRegistrationIpAddress(request.getRemoteAddr());
			AccountsProto.Account.User user = null;
			try {
		        // The POST carries the DISABLE_MAIL header set to "true", and the GET that follows
		        // returns the created user, whose zuid the later steps need.
		        user= (AccountsProto.Account.User) Accounts.getUserURI(zaid).addHeader(RESTConstants.HTTPHeader.DISABLE_MAIL.getName(), "true").POST(uB.build()).GET();
	        }
			catch(ResourceException sqe)
			{
				if(sqe instanceof IAMException)
				{
					ar.addError(com.adventnet.iam.internal.Util.getPasswordPolicyErrorMessage(((IAMException)sqe).getErrorCodeObj())).print();
					LOGGER.log(Level.WARNING," Exception while posting user ",sqe);
					return; 
				}
				throw sqe;
			}
			try{
            String accZaid="";
            // Membership is added only when zaaid is given and resolves to this same zaid; with no
            // role in the digest, the app's "User" role supplies zarid.
            if(Util.isValid(zaaid))
            {
                 accZaid=RestProtoUtil.getZAIDFromZAAID(zaaid);
                  if(accZaid.equals(zaid))
                  {
                   if(!Util.isValid(zarid))
                   {
                     String roleName="User";
                     AppResourceProto.App.Role userRole=(AppResourceProto.App.Role) RestProtoUtil.GET(AppResource.getRoleURI(appName,roleName));
                     zarid= userRole.getZarid();
                   }
                   int orgType = CSUtil.getServiceOrgType(appName);
                   com.adventnet.iam.internal.Util.appAccountVOAPI.addMember(orgType, Long.parseLong(zaaid), Long.parseLong(user.getZuid()), zarid);
                  }
            }
			}catch(Exception e){
				// Membership failures are logged but not fatal, and the user is still signed in
				// below.
				LOGGER.log(Level.WARNING,"@@@@ Exception while adding the appaccount member {0} and exception {1}",new Object[] {user.getZuid(),e});
			}

			try {
				// The invitation digest is deleted so that the link cannot create a second user; a
				// failure is logged at WARNING.
				Accounts.getDigestURI("system", this.digestObj.getDigest()).DELETE();
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "@@@@ Exception in deleting digest", e);
			}
			// No auth scheme is set on this header, unlike in executeAddPasswordPage.
			AuthHeader ah = new AuthHeader();
			ah.setZuid(user.getZuid());
			ah.setPassword(password);
			Authenticator authr = Authenticator.getInstance(this.response, user, this.params, ah);
			authr.validateandGenerateAccountsAgentCookie(request, this.response, this.params);
			authr.commitResponse(request, this.response, this.params.isAjax());
			return;
		}
		ar.addError("IAM.INVALID.INVITATION").print();
	}
}
