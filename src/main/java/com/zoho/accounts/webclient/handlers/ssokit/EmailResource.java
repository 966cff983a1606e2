/*
 * Adds a verified secondary email for the current user in two steps. create checks that the
 * address is not already registered, sends a code with Util.sendMailWithCode and answers with the
 * address encrypted. update takes that encrypted value as its identifier and either resends the
 * code or, when the code matches, stores the email as verified. Pending codes live in the
 * "secondary_email" object of the temporary auth token's details JSON, keyed by address, and each
 * change is written back through CSPersistenceAPIImpl.updateTempTokenDetails. Both methods let
 * ICRESTExceptions through and wrap every other failure as GENERAL_ERROR.
 */
package com.zoho.accounts.webclient.handlers.ssokit;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.RestProtoUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class EmailResource extends ICRESTResourceHandler{
	
	private static final Logger LOGGER = Logger.getLogger(EmailResource.class.getName());
	
	@Override
	public WriteResourceObject create(ICRESTUri uri, ResourceObject resourceObject) throws ICRESTException {
		HttpServletRequest request = IAMUtil.getCurrentRequest(); 
		WriteResourceObject wro = new WriteResourceObject(uri);
		User user = IAMUtil.getCurrentUser();
		try
		{
			String email = (String) resourceObject.get("email");

			// An address that USERAPI reports as existing is rejected with U106 on the email
			// column before any code is sent.
			if(Util.USERAPI.isEmailExist(email))
			{
				throw new ICRESTException(ICRESTErrorCode.RESOURCE_ALREADY_EXISTS).setErrorColumn("email")
				.setCustomErrorCode(IAMException.IAMErrorCode.U106.getErrorCode()).setCustomErrorMessage(Util.getI18NMsg(request, "IAM.ERROR.CODE.U106"));
			}
			AccountsProto.Account.User.AuthToken at = Util.getTempAuthTokenFromThreadLocal();
			String details = at.getAuthTokenDetails().getDetails();
			JSONObject json = new JSONObject(details);
			// getJSONObject throws if the details have no secondary_email object, and the catch
			// below turns that failure into GENERAL_ERROR.
			JSONObject emailDetails = json.getJSONObject("secondary_email");// No i18N 
			String vcode = emailDetails.has(email)?emailDetails.getString(email):null;
			
			// Asking again for the same address resends the stored code instead of generating a
			// new one, so a code already received stays valid; only a new address gets a fresh
			// code, which is saved to the token details after it is sent.
			if(Util.isValid(vcode)){
				Util.sendMailWithCode(user, email, vcode);
			}else{
				String newCode = MailUtil.Generator.VerificationCode.generate();
				Util.sendMailWithCode(user, email, newCode);// No i18N
				emailDetails.put(email, newCode);
				CSPersistenceAPIImpl.updateTempTokenDetails(user, at.getToken(), json.toString());
			}
			// The encrypted address is what update later receives as its identifier and decrypts
			// with the same key argument.
			return wro.addCustomProperty("message",Util.getI18NMsg(request, "IAM.VERIFY.SECONDARY.EMAIL.OTP.TEXT")).addCustomProperty("email",CryptoUtil.encrypt("iamsecret", email));//No i18N
		}catch (Exception ex) {
		    // The handler's own REST errors are rethrown unchanged so their codes and columns
		    // reach the client; only unexpected exceptions are logged and replaced.
		    if (ex instanceof ICRESTException) {
		    	throw (ICRESTException) ex;
		    }
		    LOGGER.log(Level.WARNING, "Exception while sending code", ex);//No i18N
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
			.setCustomErrorMessage(Util.getI18NMsg(request, "IAM.ERROR.GENERAL")); //No i18N
		}
	}
	@Override
	public WriteResourceObject update(ICRESTUri uri, String emailDigest, ResourceObject resourceObject) throws ICRESTException {
		HttpServletRequest request = IAMUtil.getCurrentRequest(); 
		WriteResourceObject wro = new WriteResourceObject(uri);
		User user =  IAMUtil.getCurrentUser();
		try {   
		    // A missing body or a missing code means resend rather than verify.
		    String verCode = resourceObject != null ? (String) resourceObject.get("code") : null;// No I18N
			// This reverses the encryption done in create; the exists check is repeated because
			// the address may have been registered since create ran.
			String email = CryptoUtil.decrypt("iamsecret", emailDigest);
			if(Util.USERAPI.isEmailExist(email))
			{
				throw new ICRESTException(ICRESTErrorCode.RESOURCE_ALREADY_EXISTS).setCustomErrorCode(IAMException.IAMErrorCode.U106.getErrorCode()).setErrorColumn("email") // No I18N
				.setCustomErrorMessage(Util.getI18NMsg(request, "IAM.ERROR.CODE.U106")); // No I18N
			}
			AccountsProto.Account.User.AuthToken at = Util.getTempAuthTokenFromThreadLocal();
			String details = at.getAuthTokenDetails().getDetails();
			JSONObject json = new JSONObject(details);
			JSONObject emailDetails = (JSONObject) json.get("secondary_email");// No i18N
			
			// If there is no pending entry for this address, for example after it was already
			// verified and removed, the request is reported as an invalid verification code on the
			// code column.
			if(!emailDetails.has(email))// No i18N 
			{
				throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorCode(IAMException.IAMErrorCode.U104.getErrorCode()).setErrorColumn("code")// No I18N
				.setCustomErrorMessage(Util.getI18NMsg(request, "IAM.PHONE.INVALID.VERIFY.CODE")); // No I18N
			}
			String code = emailDetails.getString(email);// No i18N
			if(!Util.isValid(verCode)){
				Util.sendMailWithCode(user, email, emailDetails.getString(email));
                uri.getRESTRepresentation().setMessage(Util.getI18NMsg(request, "IAM.VERIFY.SECONDARY.EMAIL.OTP.TEXT")); //No i18N
			}
			else{
				// On a match, the email is posted to the user's email resource already flagged as
				// verified, addressed by the user's zaid and ZUID.
				if(verCode.equals(code)){
					RestProtoUtil.POST(Accounts.getUserEmailURI(user.getZaid(), Long.valueOf(user.getZUID())), AccountsProto.Account.User.UserEmail.newBuilder().setIsVerified(true).setEmailId(email).build());
					TicketManager.clearCurrentUserCache(); // Since we have obtained current user object before adding the email
					// The entry is removed and the token details are saved, so the same code
					// cannot verify this address again.
					emailDetails.remove(email);
					CSPersistenceAPIImpl.updateTempTokenDetails(user, at.getToken(), json.toString());
				    // The redirect_uri sits in the same secondary_email object as the pending
				    // codes; status and usecase are appended with & when it already has a query,
				    // so /done becomes /done?status=success&usecase=add_secondary_email and
				    // /done?a=1 becomes /done?a=1&status=success&usecase=add_secondary_email.
				    String redirectUrl = emailDetails.getString("redirect_uri")+(emailDetails.getString("redirect_uri").contains("?")?"&":"?")+"status=success&usecase=add_secondary_email"; //No i18N
					uri.getRESTRepresentation().setMessage(Util.getI18NMsg(request, "IAM.TFA.EMAIL.ADDED"))
					.addCustomProperty("redirect_url", redirectUrl); //No i18N
				}
				else{
					throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorCode(IAMException.IAMErrorCode.U104.getErrorCode()).setErrorColumn("code") // No I18N
					.setCustomErrorMessage(Util.getI18NMsg(request, "IAM.PHONE.INVALID.VERIFY.CODE")); // No I18N
				}
			}
			// Both the resend and success paths return an empty write result; their message and
			// redirect_url travel on the REST representation.
			return wro;
		} 
		catch (Exception ex) { 
		    if (ex instanceof ICRESTException) {
		    	throw (ICRESTException) ex;
		    }
		    LOGGER.log(Level.WARNING, "Exception while adding the secondary email", ex);//No i18N
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
			.setCustomErrorMessage(Util.getI18NMsg(request, "IAM.ERROR.GENERAL")); //No i18N 
		}		
	}
}
