/*
 * Checks a pass phrase as a second sign-in factor against a hash given at construction. The check
 * only passes for requests whose stored token params report isOneAuthRequest.
 */
package com.zoho.accounts.internal.signin.factors;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.signin.SignInParams;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.resource.CodecUtil;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class PassPhraseAuthFactor extends AuthFactor {


	/**
	 * Set only by the four-argument constructor; the three-argument one leaves it null.
	 */
	private String passPhraseHash;



	public PassPhraseAuthFactor(ResourceObject resourceObject, User user, HttpServletRequest request) {
		super(resourceObject, user, request);
	}

	public PassPhraseAuthFactor(String passPhraseHash,ResourceObject resourceObject, User user, HttpServletRequest request) {
		this(resourceObject, user, request);
		this.passPhraseHash = passPhraseHash;
	}



	@Override
	public AccountsConstants.MFAPreference getMFASigninMode() {
		return AccountsConstants.MFAPreference.PASS_PHRASE;
	}



	/**
	 * Needs a resource object holding pass_phrase and a token whose details JSON holds a params
	 * object. Success needs a non-blank phrase, isOneAuthRequest true and a CodecUtil.bCrypt match
	 * against the hash. A null resource object or any failed check gives INVALID_PASS_PHRASE.
	 * Because && short-circuits, the hash is compared only after the first two checks pass.
	 */
	@Override
	public IAMStatusCode.StatusCode verifySecondaryAuthentication(AccountsProto.Account.User.AuthToken at) throws IAMException {
		if(getResourceObject() != null) {
			String passPhrase = (String) getResourceObject().get("pass_phrase");
			JSONObject json = new JSONObject(at.getAuthTokenDetails().getDetails());
			SignInParams	params	=	new SignInParams(	new JSONObject(json.optString("params")));
			if(IAMUtil.isValid(passPhrase) && params.isOneAuthRequest() &&
				CodecUtil.bCrypt(passPhrase, this.passPhraseHash)) {
				return null;
			}
		}
		return IAMStatusCode.StatusCode.INVALID_PASS_PHRASE;
	}

}
