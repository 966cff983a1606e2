/*
 * Provides a second-factor check that passes a submitted code and type to ExoStarUtil.validateEXO;
 * it reports the EXO_STAR preference and returns no JSON description.
 */
package com.zoho.accounts.internal.signin.factors;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.ExoStarUtil;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.iam.rest.representation.ResourceObject;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ExoStarAuthFactor extends AuthFactor
{

	public ExoStarAuthFactor(ResourceObject resourceObject, User user, HttpServletRequest request) 
	{
		super(resourceObject, user, request);
	}

	@Override
	public JSONObject toJson() {
		return null;
	}

	@Override
	public AccountsConstants.MFAPreference getMFASigninMode() {
		return AccountsConstants.MFAPreference.EXO_STAR;
	}

	/**
	 * Succeeds with null only when the resource object holds both "code" and "type" and the
	 * validator answers exactly "success". A missing object or key, or any other answer, gives
	 * INVALID_VERIFICATION_CODE, and the passed token is never read.
	 */
	@Override
	public IAMStatusCode.StatusCode verifySecondaryAuthentication( AccountsProto.Account.User.AuthToken at ) throws IAMException {
		if(getResourceObject() != null && getResourceObject().has("code") && getResourceObject().has("type")) {
			String c = String.valueOf(getResourceObject().get("code"));
			String type = String.valueOf( getResourceObject().get("type") );
			
			if("success".equals( ExoStarUtil.validateEXO( getUser(), c, type ) ))
				return null;
		}
		return IAMStatusCode.StatusCode.INVALID_VERIFICATION_CODE;
	}

}
