package com.zoho.accounts.internal.signin.factors;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.User;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.iam.rest.representation.ResourceObject;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Base for sign-in factors: each subclass overrides only the modes it supports, and every
 * operation not overridden throws UnsupportedOperationException naming the subclass.
 */
public abstract class AuthFactor {
	private HttpServletRequest request;
	private User user;
	private ResourceObject resourceObject;

	/**
	 * Package-private, so factors can only be created within this package; any of the three
	 * arguments is stored as given, including null.
	 */
	AuthFactor(ResourceObject resourceObject, User user, HttpServletRequest request) {
		this.user = user;
		this.request = request;
		this.resourceObject = resourceObject;
	}
	
	/**
	 * will be returned to the child class as the request is passed as constructor
	 * param
	 **/
	HttpServletRequest getRequest() {
		return this.request;
	}

	/**
	 * will be returned to the child class as the user is passed as constructor
	 * param
	 **/
	User getUser() {
		return this.user;
	}

	/**
	 * will be returned to the child class as the resourceObject is passed as
	 * constructor param
	 **/
	ResourceObject getResourceObject() {
		return this.resourceObject;
	}

	/* APIs provided by Auth Factors **/

	/**
	 * Primary Authentication mode like PASSWORD_AUTH, PASSKEY_AUTH,
	 * OTP_AUTHENTICATION, etc..
	 **/
	public AccountsConstants.SignInPrimaryModes getPrimarySigninMode() {
		// Callers must only ask factors known to support a primary mode, as the default is to
		// throw.
		throw new UnsupportedOperationException("primary authentication mode is not supported for " + this.getClass().getName());
	}

	/**
	 * Secondary Authentication mode like EMAIL_OTP, SMS_OTP, MOBILE_AUTH ,
	 * etc..,
	 **/
	public AccountsConstants.MFAPreference getMFASigninMode() {
		throw new UnsupportedOperationException("secondary authentication mode is not supported for " + this.getClass().getName());
	}

	/**
	 * Generate the required parameters/steps for a particular primary
	 * authentication such as password block for password authentication,
	 * passkey's challenge for PASSKEY_AUTH
	 **/
	public JSONObject generateForPrimaryAuthentication() throws IAMException {
		throw new UnsupportedOperationException("primary authentication generation is not supported for " + this.getClass().getName());
	}

	/**
	 * Generate the required parameters/steps for a particular MFA such as otp
	 * block for otp based authentication, passkey's challenge for PASSKEY_MFA,
	 * etc..,
	 **/
	public JSONObject generateForSecondaryAuthentication(AccountsProto.Account.User.AuthToken authTokenProto) throws IAMException {
		// The auth token ties the MFA step to the sign-in already underway after the primary step.
		throw new UnsupportedOperationException("secondary authentication generation is not supported for " + this.getClass().getName());
	}

	/**
	 * Validate the user/client processed response for a particular primary
	 * authentication such as password, webauthn assertion response, etc..,
	 **/
	public IAMStatusCode.StatusCode verifyPrimaryAuthentication() throws IAMException {
		throw new UnsupportedOperationException("primary authentication verification is not supported for " + this.getClass().getName());
	}

	/**
	 * Validate the user/client processed response for a particular MFA such as
	 * otp, webauthn assertion response, etc..,
	 **/
	public IAMStatusCode.StatusCode verifySecondaryAuthentication(AccountsProto.Account.User.AuthToken authTokenProto) throws IAMException {
		throw new UnsupportedOperationException("secondary authentication verification is not supported for " + this.getClass().getName());
	}

	/**
	 * Serializes the additional information about the auth method that is sent
	 * to the client as JSON.
	 **/
	public JSONObject toJson() {
		// Factors that send no extra details to the client leave this unimplemented and throw.
		throw new UnsupportedOperationException("To Json was not supported for " + this.getClass().getName());
	}
}
