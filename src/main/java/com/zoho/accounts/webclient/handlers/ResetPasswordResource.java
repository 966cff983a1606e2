/*
 * Serves a reset-password link in two steps, keyed by the digest from that link. Both fetch and
 * update first run validateDigest, which loads the digest of reset-password type and rejects it
 * when missing or expired. Fetch returns the user's security question so the page can ask for it.
 * Update then checks the answer, stores the new password, moves the identity provider back to ZOHO
 * if needed and can close web and device sessions. Failures are reported as ICRESTExceptions that
 * carry a status code and a localized message.
 */
package com.zoho.accounts.webclient.handlers;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Criteria;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Rest resource handler for resetting a password through a reset password digest.
 * <br><br>
 * The digest is the identifier. Fetch returns the user's security question, if any.
 * Update expects the following object ("ans" is checked when a security question is set).
 * <pre>
 *    {
 *       "pwd":"newpassword",
 *       "ans":"answer",
 *       "rds":false,
 *       "rws":false
 *    }
 * </pre>
 */
public class ResetPasswordResource extends ICRESTResourceHandler {
	private static final Logger LOGGER = Logger.getLogger(ResetPasswordResource.class.getName());
	
	@Override
	public ResourceObject fetch(ICRESTUri uri, String digest) throws ICRESTException{
		try {
			// Any error here, including an invalid or expired digest, is caught below and reported
			// as GENERAL_ERROR.
			AccountsProto.Account.Digest accDigest = validateDigest(digest);
			String zuid = accDigest.getZid();
			String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
			AccountsProto.Account.User.SecurityQA qa = Accounts.getSecurityQAURI(zaid,zuid).GET();
			JSONObject json = new JSONObject();
			// When no security question is set, the response is an empty object.
			if(qa != null) {
				json.put("qa", qa.getQuestion());
			}
			return new DefaultResourceObject(json);
		}catch(Exception e) {
			LOGGER.log(Level.WARNING,"Error while fetching security question",e);
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode())
			.setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(),"IAM.ERROR.GENERAL"));
		}
	}
	
	@Override
	public WriteResourceObject update(ICRESTUri uri, String digest,ResourceObject resourceObject) throws ICRESTException{
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		// The request must contain "pwd" as a string and "rds" and "rws" as booleans, since these
		// are read and unboxed before the try block.
		String password = (String)resourceObject.get("pwd");
		boolean removedevicesessions = (Boolean)resourceObject.get("rds");
		boolean removewebsessions = (Boolean)resourceObject.get("rws");
		password = password.trim();
		String answer = (String)resourceObject.get("ans");
		// "ans" is optional, and it stays null when it is absent.
		if(Util.isValid(answer)) {
			answer = answer.trim();
		}
		try {
			AccountsProto.Account.Digest accDigest = validateDigest(digest);
			String zuid = accDigest.getZid();
			User user = Util.USERAPI.getUserFromZUID(zuid);
			if(user == null) {
				throw new ICRESTException(ICRESTErrorCode.INVALID_USER).setCustomErrorCode(IAMStatusCode.StatusCode.USER_NOT_EXISTS.getCode())
				.setCustomErrorMessage(IAMStatusCode.StatusCode.USER_NOT_EXISTS.getMessage())
				.addCustomData("localized_message", Util.getI18NMsg(request,"IAM.RESETPASSWORD.ERROR.INVALID.USER", AccountsConfiguration.SUPPORT_EMAILID.getValue()));
			}
			// The answer is checked before anything is written, so a wrong answer leaves the
			// password and the sessions unchanged.
			AccountsProto.Account.User.SecurityQA qa = Accounts.getSecurityQAURI(user.getZaid(),zuid).GET();
			// validate users security answer.
			if(qa != null && !qa.getAnswer().equalsIgnoreCase(answer)) {
				throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setErrorColumn("ans").setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_ANSWER.getCode())
				.setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_ANSWER.getMessage()).addCustomData("localized_message",Util.getI18NMsg(request, "IAM.RESETPASSWORD.ERROR.INVALID.SECURITY.ANSWER"));
			}
			// The new password is stored as a permanent password, not a one-time one.
			AccountsProto.Account.User.Password p = AccountsProto.Account.User.Password.newBuilder().setPassword(password).setIsOneTimePassword(false).build();
			Accounts.PasswordURI passwordURI = Accounts.getPasswordURI(user.getZaid(),zuid);
			RestProtoUtil.POSTonPUT(passwordURI, p);
			// A user signed in through another identity provider is switched to ZOHO, so the new
			// password is the one that applies.
			if(user.getIDP()!=0) {
				Util.USERAPI.changeIdentityProvider(Long.parseLong(zuid), AccountsConstants.IdentityProvider.ZOHO.dbValue());
			}
			if(removewebsessions) {
				// Session cleanup failures are only logged, because the password has already been
				// changed.
				try {
					Util.USERAPI.closeAllSessions(user.getZUID());
				}catch(Exception e) {
					LOGGER.log(Level.WARNING,"Exception occurred while close all session in reset password for user:"+user.getZUID(),e);
				}
			}
			if(removedevicesessions) {
				try {
					Util.AUTHAPI.deleteAllISCTicket(user.getZUID(), false);
					OAuth2Util.removeAllApiSessions(user);
				}catch(Exception e) {
					LOGGER.log(Level.WARNING,"Exception occurred while removedevicesessions in reset password for user:"+user.getZUID(),e);
				}
			}
			JSONObject json = new JSONObject();
			// The service URL stored with the digest is returned so the client can continue to
			// that service.
			String serviceurl = accDigest.getServiceUrl();
			if(Util.isValid(serviceurl)) {
				json.put("serviceurl", serviceurl);
			}
			uri.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.PASSWORD_RESET_SUCCESS.getCode()).setMessage(IAMStatusCode.StatusCode.PASSWORD_RESET_SUCCESS.getMessage())
			.addCustomProperty("localized_message", Util.getI18NMsg(request, "IAM.RESETPASSWORD.SUCCESS.RESET"));
			return new WriteResourceObject(uri).setResourceObject(new DefaultResourceObject(json));
		}catch(ICRESTException e){
			throw e;
		}catch(Exception e) {
			LOGGER.log(Level.WARNING,"Error while resetting the password ",e);
			// An IAMException here is mapped to INVALID_PASSWORD, with a message built from the
			// password policy error.
			if(e instanceof IAMException) {
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_PASSWORD.getCode())
				.setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_PASSWORD.getMessage())
				.addCustomData("localized_message", Util.getPasswordPolicyErrorMessage(((IAMException)e).getErrorCodeObj()));
			}
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode())
			.setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request,"IAM.ERROR.GENERAL"));
		}
	}
	/**
	 *  This Method will be used to Validate the Digest.
	 */
	private AccountsProto.Account.Digest validateDigest(String digest) throws Exception{
		// The lookup is limited to RESET_PASSWORD digests, so a digest of another type is reported
		// as invalid.
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		AccountsProto.Account.Digest accDigest = com.zoho.accounts.internal.util.Util.getDigest(digest,new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE, AccountsConstants.DigestType.RESET_PASSWORD.dbValue()));
		// Both errors include the link to the reset-password page so the user can request a new
		// link.
		String passwordResetLink = Util.getIAMURL()+"/password";
		if(accDigest == null) {
			throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_DIGEST.getCode())
			.setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_DIGEST.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.RESETPASSWORD.ERROR.INVALID.LINK", passwordResetLink));
		}
		// A digest whose expiry time equals the current time still passes, because only a strictly
		// earlier expiry is rejected.
		if(accDigest.getExpiryTime() < System.currentTimeMillis()) {
			throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorCode(IAMStatusCode.StatusCode.DIGEST_EXPIRED.getCode())
			.setCustomErrorMessage(IAMStatusCode.StatusCode.DIGEST_EXPIRED.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.RESETPASSWORD.ERROR.LINK.EXPIRED", passwordResetLink));
		}
		return accDigest;
	}
}
