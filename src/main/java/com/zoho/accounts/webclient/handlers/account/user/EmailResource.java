/*
 * Serves REST create, update and delete for the signed-in user's email addresses. Create
 * normalizes and validates a new address and mails it a verification code, update checks a
 * submitted code and returns the confirmed address as JSON, and delete removes an address after a
 * chain of guard checks. Update verifies, under the same "RECOVERY_SETUP" purpose, a code of the
 * kind create sends, so the two are used in that order for one address. Each method takes the
 * request and user from IAMUtil, writes success details onto the URI's REST representation, and
 * turns every failure into an ICRESTException carrying a custom code and a "localized_message".
 */
package com.zoho.accounts.webclient.handlers.account.user;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.util.OTPUtil;
import com.zoho.accounts.webclient.servlet.EmailIdValidator;
import com.zoho.accounts.webclient.util.WebClientUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.resource.Criteria;
import com.zoho.resource.ErrorCode;
import com.zoho.resource.ResourceException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Every handler method works on IAMUtil.getCurrentUser() rather than on an owner named in the URI,
 * so an address is always looked up within the caller's own account first.
 */
public class EmailResource extends ICRESTResourceHandler {
	
	/**
	 * Shared by all instances; the failure paths below log at WARNING with the exception before
	 * mapping it to a REST error.
	 */
	private static final Logger LOGGER = Logger.getLogger(EmailResource.class.getName());
	/**
	 * Read from configuration when an instance is built, falling back to the literal default, and
	 * used only in the message shown to an org super admin when delete fails with DHE101.
	 */
	private String aliasHelplink = AccountsConfiguration.getConfiguration("hosted.mail.creadtealias.helplink", "https://www.docs.example/mail/help/adminconsole/email-administration.html#alink1");
    /**
     * Paired with aliasHelplink as the second link argument of that same super-admin message.
     */
    private String mailboxHelpLink = AccountsConfiguration.getConfiguration("hosted.mail.changemailbox.helplink", "https://www.docs.example/mail/help/adminconsole/email-administration.html#alink5");

	/**
	 * Starts verification of a new address without storing it here. The only writes requested are
	 * through OTPUtil.sendSetupVerificationEmail; the response carries just the status code and
	 * message.
	 */
	public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException {

		HttpServletRequest request = IAMUtil.getCurrentRequest();
		User user = IAMUtil.getCurrentUser();
		
		try {
			String emailid = (String) resourceObject.get("email_id");
			emailid = emailid != null ? emailid.toLowerCase().trim() : emailid;
			EmailIdValidator eVal = new EmailIdValidator(emailid);
			eVal.validate();
			// Three outcomes: the user already has this address and it is confirmed, so it is
			// rejected; the user has it unconfirmed, so the code is sent again; or the user lacks
			// it and it is rejected if any other account owns it.
			UserEmail ue = user.getEmail(emailid);
			if(ue != null) {
				if(ue.isConfirmed()){
					throw new ICRESTException(ICRESTErrorCode.RESOURCE_ALREADY_EXISTS).setCustomErrorCode(IAMStatusCode.StatusCode.EMAIL_ADDRESS_ALREADY_EXISTS.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.EMAIL_ADDRESS_ALREADY_EXISTS.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request,"IAM.EMAIL.ERROR.ALREADY.EXISTS"));
				}
			}
			else if(Util.USERAPI.getUser(emailid) != null) {
				// Same error as the confirmed case, so the caller is not told whether the clash is
				// with their own account or someone else's.
				throw new ICRESTException(ICRESTErrorCode.RESOURCE_ALREADY_EXISTS).setCustomErrorCode(IAMStatusCode.StatusCode.EMAIL_ADDRESS_ALREADY_EXISTS.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.EMAIL_ADDRESS_ALREADY_EXISTS.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request,"IAM.EMAIL.ERROR.ALREADY.EXISTS"));
			}

			// The third argument is false here, while update passes the address's primary flag in
			// the matching position of verifySetupUserEmail.
			if(!OTPUtil.sendSetupVerificationEmail(user, emailid, false, "RECOVERY_SETUP")) {
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request,"IAM.ERROR.GENERAL"));
			}
			
			// The success message names the normalized address the code was mailed to.
			restURI.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.EMAIL_SENT_SUCCESS.getCode()).setMessage(IAMStatusCode.StatusCode.EMAIL_SENT_SUCCESS.getMessage()).addCustomProperty("localized_message", Util.getI18NMsg(request,"IAM.GENERAL.OTP.SUCCESS",emailid));
			return new WriteResourceObject(restURI);
		}
		catch(ICRESTException e) {
			// Errors raised on purpose above pass through untouched; without this clause the
			// generic handler below would replace them with GENERAL_ERROR.
			throw e;
		}
		catch(Exception ex) {
			LOGGER.log(Level.WARNING, "@@@@Error while adding the user email", ex);
			// Only ResourceException codes get specific mapping: Z112 or Z102 become "already
			// exists", while U131 and U112 become INVALID_EMAIL with different message keys.
			if(ex instanceof ResourceException) {
				ErrorCode e = ((ResourceException) ex).getErrorCodeObj();
				if(e == IAMException.IAMErrorCode.Z112 || e == IAMException.IAMErrorCode.Z102) {
					throw new ICRESTException(ICRESTErrorCode.RESOURCE_ALREADY_EXISTS).setCustomErrorCode(IAMStatusCode.StatusCode.EMAIL_ADDRESS_ALREADY_EXISTS.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.EMAIL_ADDRESS_ALREADY_EXISTS.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request,"IAM.EMAIL.ERROR.ALREADY.EXISTS"));
				}
				else if(e == IAMException.IAMErrorCode.U131) {
					throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_EMAIL.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_EMAIL.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request,"IAM.ERROR.EMAIL.SPECIAL.CHARACTER"));
				}
				else if(e == IAMException.IAMErrorCode.U112) {
					throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_EMAIL.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_EMAIL.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request,"IAM.ERROR.CODE.U112"));
				}
				// Any other ResourceException keeps its own error code and description but shows
				// the generic localized text.
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(((ResourceException)ex).getErrorCodeObj().getErrorCode()).setCustomErrorMessage(((ResourceException)ex).getErrorCodeObj().getDescription()).addCustomData("localized_message", Util.getI18NMsg(request,"IAM.ERROR.GENERAL"));
			}
			// Exceptions of any other type lose their details in the response; the log entry above
			// is the only record of them.
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request,"IAM.ERROR.GENERAL"));
		}
	}

	/**
	 * Confirms the address named in the URI by checking the submitted "otp_code", then returns the
	 * stored address in UI form. Input checks run first, then the org policy, then the code
	 * itself, so a missing code fails before any policy or OTP call is made.
	 */
	@Override
	public WriteResourceObject update(ICRESTUri uri,String emailId, ResourceObject resourceObject) throws ICRESTException {
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		User user = IAMUtil.getCurrentUser();

		try {
			// A null user or an address not yet on the account both leave isPrimary false, so the
			// secondary-address policy and message apply.
			UserEmail userEmail =  user != null ? user.getEmail(emailId) : null;
			boolean isPrimary = userEmail != null ? userEmail.isPrimary() : false;
			String verificationCode = (String) resourceObject.get("otp_code");
			if(!Util.isValid(verificationCode)) {
				throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setErrorColumn("otp_code").setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_INPUT.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_INPUT.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request,"IAM.EMAIL.ERROR.INVALID.OTP"));
			}
			
			// The policy tested depends on the address: CHANGE_PRIMARY_EMAIL for the primary one,
			// ADD_SECONDARY_EMAIL otherwise.
			if(!IAMUtil.isCurrentUserAllowed((isPrimary ? OrgPolicy.Policy.CHANGE_PRIMARY_EMAIL : OrgPolicy.Policy.ADD_SECONDARY_EMAIL).getName())) {
				throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION).setCustomErrorCode(IAMStatusCode.StatusCode.ACCESS_DENIED.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.ACCESS_DENIED.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request,isPrimary ? "IAM.EMAIL.ERROR.ORGUSER.NOTEDIT.PRIMARYEMAIL" : "IAM.EMAIL.ERROR.ORGUSER.NOTEDIT.SECONDARYEMAIL"));
			}

			// A wrong code gives the same INVALID_INPUT error on "otp_code" as a missing one,
			// differing only in having reached this call.
			if(!OTPUtil.verifySetupUserEmail(user, emailId, verificationCode, isPrimary, "RECOVERY_SETUP")) {
				throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setErrorColumn("otp_code").setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_INPUT.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_INPUT.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request,"IAM.EMAIL.ERROR.INVALID.OTP"));
			}
		
			// The address is read back from USERAPI after verification, so the JSON reflects what
			// was stored rather than the request input.
			UserEmail ue = Util.USERAPI.getEmail(emailId);
			JSONObject newEmail = WebClientUtil.toUiEmailJson(ue);
			// Overwrites whatever "email_id" toUiEmailJson set with an HTML-encoded copy, and adds
			// a JavaScript-encoded copy for script contexts.
			newEmail.put("email_id", IAMEncoder.encodeHTML(ue.getEmailId()));
			newEmail.put("email_id_ejs", IAMEncoder.encodeJavaScript(ue.getEmailId()));
			// Formats the "created_time" field of the JSON with the date format chosen for this
			// request and user.
			WebClientUtil.includeFormatedTimeInJson(WebClientUtil.getUserDateFormat(request, user), newEmail,"created_time");
			// Runs only after every check and the read-back succeed, so a failed attempt leaves
			// the cached user as it was.
			Util.clearCurrentUserCache(user);
			
			uri.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.EMAIL_VERIFIED_SUCCESS.getCode()).setMessage(IAMStatusCode.StatusCode.EMAIL_VERIFIED_SUCCESS.getMessage()).addCustomProperty("localized_message", Util.getI18NMsg(request,"IAM.EMAIL.SUCCESS.UPDATE",IAMEncoder.encodeHTML(emailId)));
			return new WriteResourceObject(uri).setResourceObject(new DefaultResourceObject(newEmail));
			}
			catch(ICRESTException e1) {
				// Same pass-through rule as in create, so the policy and OTP errors above reach
				// the caller unchanged.
				throw e1;
			}
			catch(Exception e) {
				LOGGER.log(Level.WARNING, "@@@@Error while adding the user email", e);
				if(e instanceof ResourceException) {
					ErrorCode ex = ((ResourceException) e).getErrorCodeObj();
					// Maps a different set of codes than create: AS101, U130 and U131 each give
					// INVALID_EMAIL with their own message key, and U112 is not handled here.
					if(ex == IAMException.IAMErrorCode.Z112 || ex == IAMException.IAMErrorCode.Z102) {
						throw new ICRESTException(ICRESTErrorCode.RESOURCE_ALREADY_EXISTS).setCustomErrorCode(IAMStatusCode.StatusCode.EMAIL_ADDRESS_ALREADY_EXISTS.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.EMAIL_ADDRESS_ALREADY_EXISTS.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request,"IAM.EMAIL.ERROR.ALREADY.EXISTS"));
					}
					else if(ex == IAMException.IAMErrorCode.AS101) {
						throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_EMAIL.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_EMAIL.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.EMAIL.ERROR.SPAM.EMAIL"));
					} else if (ex == IAMException.IAMErrorCode.U130) {
						throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_EMAIL.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_EMAIL.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.EMAIL.ERROR.USER.RESTRICTED"));
					} else if (ex == IAMException.IAMErrorCode.U131) {
						throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_EMAIL.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_EMAIL.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.EMAIL.ERROR.SPECIAL.CHARACTER"));
					}
					// Unlisted ResourceException codes are reported with their own code and
					// description and the generic localized text.
					throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(((ResourceException)e).getErrorCodeObj().getErrorCode()).setCustomErrorMessage(((ResourceException)e).getErrorCodeObj().getDescription()).addCustomData("localized_message", Util.getI18NMsg(request,"IAM.ERROR.GENERAL"));

				}
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request,"IAM.ERROR.GENERAL"));
			}
		}

	/**
	 * Returns true only after all removals succeed; every refusal is thrown. Checks run from
	 * cheapest to costliest: existence on the account, org policy, blocked domain, verified
	 * mail-hosted org domain, remaining login options, remaining recovery options.
	 */
	public boolean delete(ICRESTUri uri, String identifier) throws ICRESTException {
		String emailid = identifier;
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		User user = IAMUtil.getCurrentUser();	

		try {
			// The identifier is used exactly as given, with no lower-casing or trimming as in
			// create, so it must match the stored form.
			UserEmail ue = user.getEmail(emailid);
			if(ue == null) {
				throw new ICRESTException(ICRESTErrorCode.RESOURCE_NOT_FOUND).setCustomErrorCode(IAMStatusCode.StatusCode.EMAIL_ADDRESS_NOT_EXISTS.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.EMAIL_ADDRESS_NOT_EXISTS.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request,"IAM.EMAIL.ERROR.NO.EMAIL"));
			}

			// The primary flag of the stored address selects both the policy and the localized
			// message, as in update.
			if(!IAMUtil.isCurrentUserAllowed((ue.isPrimary() ? OrgPolicy.Policy.CHANGE_PRIMARY_EMAIL : OrgPolicy.Policy.ADD_SECONDARY_EMAIL).getName())) {
				throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION).setCustomErrorCode(IAMStatusCode.StatusCode.ACCESS_DENIED.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.ACCESS_DENIED.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request,ue.isPrimary() ? "IAM.EMAIL.ERROR.ORGUSER.NOTEDIT.PRIMARYEMAIL" : "IAM.EMAIL.ERROR.ORGUSER.NOTEDIT.SECONDARYEMAIL"));
			}
	
			if(IAMUtil.isEmailHavingBlockedEmailDomain(emailid)) {
				throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION).setCustomErrorCode(IAMStatusCode.StatusCode.ZOHO_EMAIL_CANT_DELETE.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.ZOHO_EMAIL_CANT_DELETE.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request,"IAM.EMAIL.ERROR.ZOHO.EMAIL.NOT.DELETE"));					    
			}
			
			// An address on a verified org domain that is hosted in mail cannot be deleted
			String orgDomainStr = emailid.split("@")[1];
			AccountsProto.Account.Domain[] domains = Accounts.getDomainURI(user.getZaid()).GETS();
			if (domains != null) {
				for (AccountsProto.Account.Domain domain : domains) {
					if (domain.getDomain().equals(orgDomainStr)) {
						if (domain.getIsVerified() && CSPersistenceAPIImpl.isEmailHostedInMail(emailid)) {
							throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION).setCustomErrorCode(IAMStatusCode.StatusCode.EMAIL_ID_HOSTED_IN_MAIL.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.EMAIL_ID_HOSTED_IN_MAIL.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.EMAIL.ERROR.ZOHO.EMAIL.NOT.DELETE"));
						}
					}
				}
			}

			// Refuses removal when this address is the user's last way to sign in.
			if(!WebClientUtil.hasOtherLoginOptions(user, emailid)) {
				throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION).setCustomErrorCode(IAMStatusCode.StatusCode.SCREEN_EMAIL_CANT_DELETE.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.SCREEN_EMAIL_CANT_DELETE.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request,"IAM.EMAIL.ERROR.PRIMARY.NOTDELETE" ));
			}

			// Checked after the sign-in test, so an address failing both reports
			// SCREEN_EMAIL_CANT_DELETE, not the recovery error.
			if(!WebClientUtil.hasOtherRecoveryOption(user, emailid)) {
				throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION).setCustomErrorCode(IAMStatusCode.StatusCode.RECOVERY_EMAIL_CANT_DELETE.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.RECOVERY_EMAIL_CANT_DELETE.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request,"IAM.EMAIL.ERROR.NO.RECOVERY.OPTION.MESSAGE" ));
			}
			
			// Removal runs in three steps in this order: the OpenID email record through
			// persistence, the user-email resource, then OpenID entries whose EMAIL_ID equals this
			// address.
			CSPersistenceAPIImpl.deleteOpenIdEmail(IAMUtil.getLong(user.getZuid()),emailid);
			Accounts.getUserEmailURI(user.getZaid(), user.getZuid(), emailid).DELETE();
			Accounts.getOpenIdURI(user.getZaid(), user.getZuid()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.OPENID.EMAIL_ID, emailid)).build().DELETE();

			// Cleared only after all three deletions, mirroring update.
			Util.clearCurrentUserCache(user);
			
			uri.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.EMAIL_DELETED_SUCCESSFULL.getCode()).setMessage(IAMStatusCode.StatusCode.EMAIL_DELETED_SUCCESSFULL.getMessage()).addCustomProperty("localized_message", Util.getI18NMsg(request,"IAM.EMAIL.SUCCESS.EMAIL.DELETE"));
			return true;
		}
		catch(ICRESTException e1) {
			// The guard refusals above are thrown from inside the try and pass through here
			// unchanged.
			throw e1;
		}
		catch(Exception e) {
			LOGGER.log(Level.WARNING,"@@@@Error while deleting email id",e);
			// Only an IAMException with code DHE101 gets a specific reply here; any other
			// exception leaves the catch and reaches the generic error at the end of the method.
			if(e instanceof IAMException && ((IAMException) e).getErrorCodeObj() == IAMException.IAMErrorCode.DHE101) {
				LOGGER.log(Level.INFO, "Access denied :: Email is hosted with mail {0}", user.getZuid() );
				// Super admins get the message built with both help links and the address; other
				// users are pointed to the org owner's address from getCurrentOrgOwnerAddress.
				if(user.isOrgSuperAdmin()) {
					throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.ACCESS_DENIED.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.ACCESS_DENIED.getMessage()).setCustomErrorMessage(Util.getI18NMsg(request,"HOSTED_"+Util.getI18NMsg(request,"IAM.EMAIL.HOSTED.EMAIL.DELETE.CHECK.SUPERADMIN",aliasHelplink, mailboxHelpLink, IAMEncoder.encodeHTML(emailid),IAMEncoder.encodeHTML("support@mailhost.example") )));
				}
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.ACCESS_DENIED.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.ACCESS_DENIED.getMessage()).setCustomErrorMessage(Util.getI18NMsg(request,"IAM.EMAIL.HOSTED.EMAIL.DELETE.CHECK",IAMEncoder.encodeHTML(getCurrentOrgOwnerAddress()) ));
			}
		}
		// Reached only through the catch above, since the try either returns true or throws.
		throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request,"IAM.ERROR.GENERAL"));
	}

	/**
	 * Looks up the primary address of the current org's contact for the DHE101 message in delete.
	 */
	private static String getCurrentOrgOwnerAddress() {
		try {
			Org currentOrg = IAMUtil.getCurrentUserOrg();
			// -1 marks "no org", so the lookup is skipped and the empty string is returned.
			long orgOwnerZUID = currentOrg != null ? currentOrg.getOrgContact() : -1;
			return orgOwnerZUID != -1 ? Util.USERAPI.getPrimaryEmail(orgOwnerZUID).getEmailId() : "";
		} catch (IAMException e) {
			LOGGER.log(Level.WARNING, "ERROR WHILE GETTING CURRENT ORG OWNER EMAIL :::");
		}
		// Reached when the lookup throws IAMException, which is logged without the exception
		// object; the message then shows an empty address.
		return "";
	}
}
