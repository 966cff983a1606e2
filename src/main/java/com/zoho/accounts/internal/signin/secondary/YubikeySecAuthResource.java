/*
 * Handles the two REST steps of YubiKey second-factor sign-in for the user held in the request
 * thread. create looks up the named key registration and returns a challenge built from it and the
 * thread's auth token. update looks up the same registration and hands it to SigninUtil for
 * verification and session handling. Both methods take the key name from the URI, decode it, and
 * fetch the registration under the user's zaid and zuid.
 */
package com.zoho.accounts.internal.signin.secondary;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.signin.SigninUtil;
import com.zoho.accounts.internal.signin.factors.YubikeyAuthFactor;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.resource.util.ThreadLocalObjects;

import java.net.URLDecoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class YubikeySecAuthResource extends ICRESTResourceHandler
{
	private static final Logger LOGGER = Logger.getLogger(YubikeySecAuthResource.class.getName());
	
	/**
	 * Issues a challenge: the registration found by name is wrapped, together with the request
	 * body, in a YubikeyAuthFactor. Its generateForSecondaryAuthentication output becomes the
	 * response body, and the representation gets the SIGNIN_CHALLENGE_SENT_SUCCESS code and
	 * message. Relies on the thread-local "user" and "token" entries being set before the handler
	 * runs.
	 */
	public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException
	{
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		User user = (User) ThreadLocalObjects.getThreadLocal("user");
		// The identifier arrives percent-encoded in the path, so it is decoded before being used
		// as the registration name.
		String yubName = URLDecoder.decode((String) restURI.getResourceIdentifer());
		try
		{
			AccountsProto.Account.User.YubikeyRegistrationData yrd = Accounts.getYubikeyRegistrationDataURI(user.getZaid(), user.getZuid(), yubName).GET();
			if(yrd != null)
			{
				YubikeyAuthFactor factor = new YubikeyAuthFactor(resourceObject, yrd, user, request);
				JSONObject data = factor.generateForSecondaryAuthentication((AccountsProto.Account.User.AuthToken) ThreadLocalObjects.getThreadLocal("token"));
				restURI.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.SIGNIN_CHALLENGE_SENT_SUCCESS.getCode())
					.setMessage(IAMStatusCode.StatusCode.SIGNIN_CHALLENGE_SENT_SUCCESS.getMessage());
				return new WriteResourceObject(restURI).setResourceObject(new DefaultResourceObject(data));
			}
			else
			{
				// Unknown key name: reported as INVALID_IDENTIFIER with INVALID_INPUT, through the
				// helper that also raises the captcha counter for this account.
				SigninUtil.incrementCaptchaAndThrowError(null, user.getZaid(), user.getZuid(), request, ICRESTErrorCode.INVALID_IDENTIFIER, IAMStatusCode.StatusCode.INVALID_INPUT, null, false);
			}
		}
		catch(ICRESTException e)
		{
			// REST errors raised above, including the one for an unknown key, pass through
			// unchanged instead of being turned into the general error below.
			throw e;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occured while generating challenge for yubikey ", e);
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
			.setCustomErrorCode(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getCode())
			.setCustomErrorMessage(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getMessage())
			.addCustomData("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.ERROR.GENERAL"));
		}
		return null;
	}
	
	/**
	 * Verifies the response for the named key by building the same YubikeyAuthFactor and returning
	 * what SigninUtil.verifyAndHandleNewSession gives for an mfa sign-in. Lookup and error
	 * handling match create.
	 */
	@Override
	public WriteResourceObject update(ICRESTUri restURI, String yubName, ResourceObject resourceObject) throws ICRESTException
	{
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		User user = (User) ThreadLocalObjects.getThreadLocal("user");
		yubName = URLDecoder.decode(yubName);
		try
		{
			AccountsProto.Account.User.YubikeyRegistrationData yrd = Accounts.getYubikeyRegistrationDataURI(user.getZaid(), user.getZuid(), yubName).GET();
			if(yrd != null)
			{
				YubikeyAuthFactor factor = new YubikeyAuthFactor(resourceObject, yrd, user, request);
				return new WriteResourceObject(restURI).setResourceObject(new DefaultResourceObject(SigninUtil.verifyAndHandleNewSession(user, AccountsInternalConst.AuthType.mfa, factor, request, restURI)));
			}
			else
			{
				SigninUtil.incrementCaptchaAndThrowError(null, user.getZaid(), user.getZuid(), request, ICRESTErrorCode.INVALID_IDENTIFIER, IAMStatusCode.StatusCode.INVALID_INPUT, null, false);
			}
		}
		catch(ICRESTException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while verify yubikey ", e);
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
			.setCustomErrorCode(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getCode())
			.setCustomErrorMessage(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getMessage())
			.addCustomData("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.ERROR.GENERAL"));
		}
		return null;
	}
}
