/*
 * Stores and clears a pass phrase kept in the signed-in user's OneAuth preference. create
 * validates the phrase and writes it with POSTonPUT on the preference URI. It then returns
 * passphrase_time read from that same URI object. deleteAll overwrites the phrase with an empty
 * string through a PUT. Only ResourceException is caught and turned into a general error, so the
 * ICRESTException from validation reaches the caller as thrown.
 */
package com.zoho.accounts.api.handlers.account.user;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UserPassPhraseResource extends ICRESTResourceHandler {

	private static final Logger LOGGER = Logger.getLogger(UserPassPhraseResource.class.getName());

	
	public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException {
		try{
			User user = IAMUtil.getCurrentUser();
			String passPhrase = (String) resourceObject.get("pass_phrase");
			// Input that fails IAMUtil.isValid is reported as INVALID_PASSPHRASE before any write.
			if(!IAMUtil.isValid(passPhrase)){
				throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_PASSPHRASE.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_PASSPHRASE.getMessage()).addCustomData("localized_message",I18NUtil.getMessage("IAM.ONEAUTH.ERROR.INVALID.PASSPHRASE"));
			}
			// Only the pass phrase is set in the preference message.
			AccountsProto.Account.User.OneAuthPreference oneAuthPreference = AccountsProto.Account.User.OneAuthPreference.newBuilder().setPassPhrase(passPhrase).build();
			URI uri = Accounts.getOneAuthPreferenceURI(user.getZaid(), user.getZuid());
			// The write goes through the same URI object whose passphrase_time attribute is read
			// for the response.
			RestProtoUtil.POSTonPUT(uri, oneAuthPreference);
			restURI
				.getRESTRepresentation()
				.addCustomProperty("code", IAMStatusCode.StatusCode.PASSPHRASE_ADDED_SUCCESSFULL.getCode())
				.setMessage(IAMStatusCode.StatusCode.PASSPHRASE_ADDED_SUCCESSFULL.getMessage())
				.addCustomProperty("localized_message", I18NUtil.getMessage("IAM.ONEAUTH.SUCCESS.PASSPHRASE.ADDED"));
			WriteResourceObject writeResourceObject = new WriteResourceObject(restURI);
			// The response body carries a single field, passphrase_time, taken from the URI object
			// used for the write.
			writeResourceObject.setResourceObject(new DefaultResourceObject(new JSONObject().put("passphrase_time", uri.getAttribute("passphrase_time"))));
			return writeResourceObject;
		}
		catch (ResourceException re) {
			LOGGER.log(Level.SEVERE, "Exception when adding passphrase : ", re);
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message",I18NUtil.getMessage("IAM.ERROR.GENERAL"));
		}
	}

	public boolean deleteAll(ICRESTUri uri) throws ICRESTException {
		try {
			User user = IAMUtil.getCurrentUser();
			// Deletion writes an empty pass phrase into the preference rather than deleting the
			// preference resource.
			Accounts.getOneAuthPreferenceURI(user.getZaid(), user.getZuid()).PUT(AccountsProto.Account.User.OneAuthPreference.newBuilder().setPassPhrase("").build());
			uri.getRESTRepresentation()
			.addCustomProperty("code", IAMStatusCode.StatusCode.PASSPHRASE_DELETED_SUCCESSFULL.getCode())
			.setMessage(IAMStatusCode.StatusCode.PASSPHRASE_DELETED_SUCCESSFULL.getMessage())
			.addCustomProperty("localized_message", I18NUtil.getMessage("IAM.ONEAUTH.SUCCESS.PASSPHRASE.DELETED"));
			// Returns true whenever the PUT did not throw.
			return true;
		}catch (ResourceException re) {
			LOGGER.log(Level.SEVERE, "Exception when deleting passphrase ", re);
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message",I18NUtil.getMessage("IAM.ERROR.GENERAL"));
		}
	}
}
