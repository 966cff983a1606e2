package com.zoho.accounts.internal.signin.jwt;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.Ticket;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.TokenPairManager;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.internal.IAMStatusCode.StatusCode;
import com.zoho.accounts.internal.SignOutQueue;
import com.zoho.accounts.internal.jwt.JSONWebSignature;
import com.zoho.accounts.internal.jwt.JSONWebToken;
import com.zoho.accounts.internal.signin.SignInParams;
import com.zoho.accounts.internal.signin.SigninUtil;
import com.zoho.accounts.internal.util.CryptoUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * JSON Web Token receiver for SignIn
 *
 * JSON Web Token will be posted here after successful authentication
 *
 */

public class JWTSignInResponse extends HttpServlet
{
	private static final long serialVersionUID = -7241575303792354582L;
	private static final Logger LOGGER = Logger.getLogger(JWTSignInResponse.class.getName());

	/**
	 * GET and POST both end here. A non-null status code forwards to the error page; null means
	 * the handler has already written the response, either by sign-in or by a redirect.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		StatusCode code = handleJWTResponse(request, response);
		if (code != null)
		{
			LOGGER.log(Level.INFO, "@@@ Not an valid SAML response @@@ Error : {0}", new Object[] { code.getMessage() });
			request.setAttribute("statuscode", code);
			request.getRequestDispatcher("/v2/ui/unauth/ui-error.jsp").forward(request, response);
		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		doGet(req, resp);
	}

	/**
	 * Handles the JSON Web Token received as the response
	 *
	 * @param request
	 *            - HTTPServletRequest
	 *
	 * @param response
	 *            - HTTPServlet response
	 *
	 * @return the error status code, or null if the request was handled
	 */
	private StatusCode handleJWTResponse(HttpServletRequest request, HttpServletResponse response) 
	{
		SecurityRequestWrapper securityRequest = SecurityRequestWrapper.getInstance(request);
		String zoidStr = null;
		String responseAuthDomain = null;

		String requestURI = request.getRequestURI();
		String jwtURI = "signin/jwt/";
		/*
		 * URI will be like /signin/jwt/{zoid}/{domainName} OR
		 * /signin/jwt/{zoid}
		 * so there will be either two or single part
		 */
		requestURI = requestURI.substring(requestURI.indexOf(jwtURI) + jwtURI.length(), requestURI.length());

		// The path after "signin/jwt/" splits at the first slash, e.g. "123/acme" gives zoid "123"
		// and domain "acme". "123" alone gives domain "jwt".
		int index = requestURI.indexOf("/");
		if(index != -1)
		{
			zoidStr = requestURI.substring(0, requestURI.indexOf("/"));
			responseAuthDomain =requestURI.substring(requestURI.indexOf("/") + 1, requestURI.length());
		}
		else
		{
			zoidStr = requestURI;
			responseAuthDomain = "jwt";
		}


		// Any exception thrown inside this block, including from parsing the zoid, ends up as
		// JWT_GENERAL_ERROR in the outer catch.
		try
		{
			long ZOID = IAMUtil.getLong(zoidStr);
			Org org = Util.ORGAPI.getOrg(ZOID);
			if(org == null)
			{
				return StatusCode.JWT_NO_SUCH_ORG;
			}
			/* retrieve the JSON Web Token from request */
			String jwtStr = securityRequest.getParameter("jwt");
			if (jwtStr == null)
			{
				return StatusCode.INVALID_JWT_TOKEN;
			}

			/* Parsing JSON Web Signature (JWS) from the plain JSON Web Token */
			JSONWebSignature jwt;
			try
			{
				jwt = JSONWebSignature.parse(jwtStr);
			}
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE, "Invalid JSON Web Token", e);
				return StatusCode.INVALID_JWT_TOKEN;
			}

			/* Validating JWS */
			// Check for algorithm
			JSONWebSignature.JWSAlgorithm algorithm = JSONWebSignature.JWSAlgorithm.getAlgorithm(jwt.getJWTHeader().optString(JSONWebToken.JWTHeader.ALGORITHM.getValue()));
			if (algorithm == null)
			{
				return StatusCode.INVALID_JWT_ALGORITHM;
			}
			// check for jwt configurations
			AccountsProto.Account.AuthDomain.JWTConfiguration jwtConfiguration = Util.authDomainInternalAPI.getJWTConfiguration(zoidStr, responseAuthDomain);

			if (jwtConfiguration == null || !jwtConfiguration.getIsEnabled())
			{
				return StatusCode.JWT_NOT_ENABLED;
			}
			// check for algorithm mismatch
			if (jwtConfiguration.getAlgorithm() != algorithm.getValue())
			{
				return StatusCode.INVALID_JWT_ALGORITHM;
			}
			// verify the signature
			String key = jwtConfiguration.getKey();
			// HS256 keys are stored encrypted and must be decrypted before verifying. Other
			// algorithms use the stored key as it is.
			if (algorithm == JSONWebSignature.JWSAlgorithm.HS256)
			{
				key = CryptoUtil.EARDecrypt("accounts.ear.secret.label", key, false);
			}
			if (!jwt.verifySignature(algorithm, key))
			{
				return StatusCode.JWT_SIGNATURE_VERIFICATION_FAILED;
			}

			/* Check for JWT id */
			JSONObject payload = jwt.getJWTPayLoad();
			String uniqueId = payload.optString(JSONWebToken.JWTClaim.JTI.getValue());
			if (!IAMUtil.isValid(uniqueId))
			{
				return StatusCode.INVALID_JWT_ID;
			}
			// verify the time validations
			if (!jwt.verifyTimeCriteria())
			{
				return StatusCode.JWT_TIME_VALIDATION_FAILED;
			}
			/* Retrieve the email id from payload */
			String email = payload.optString(JSONWebToken.JWTClaim.EMAIL.getValue());
			// The email attribute is set before validation, so it is present on the request even
			// when the claim turns out to be invalid.
			securityRequest.setAttribute("email", email);
			if (!IAMUtil.isValidEmailId(email))
			{
				return StatusCode.INVALID_JWT_EMAILID;
			}

			/* Retrieve the user object using email id */
			User user = Util.USERAPI.getUser(email);

			if (user == null)
			{
				return StatusCode.JWT_NO_SUCH_USER;
			}

			// The user must belong to the org named in the URL, not just exist.
			if (ZOID != user.getZOID())
			{
				return StatusCode.INVALID_JWT_USER;
			}

			/* Check for replay attack */
			long currentTime = System.currentTimeMillis();
			// A cached entry for this user and jti means the token has already been used once.
			String expiryTime = Util.cacheInternalAPI.getCache(MemCacheConstants.USER, MemCacheConstants.getJWTUniqueIdKey(user.getZuid(), uniqueId));
			if (IAMUtil.isValid(expiryTime))
			{
				LOGGER.log(Level.INFO, "The JWT uniuqeId {0} already exist, it expiry time {1}", new Object[] { uniqueId, expiryTime });
				return StatusCode.INVALID_JWT_ID;
			}

			/* Now we can sign in the user */
			String serviceName = "AaaServer";
			String serviceUrl = Util.getBackToURL(serviceName, securityRequest.getParameter("return_to"));

			SignInParams params = new SignInParams();
			params.setServiceName(serviceName);
			params.setServiceUrl(serviceUrl);

			// If the user is already signed in as this same user, the request only redirects. The
			// jti is not stored in that case.
			boolean isCurrentUser = IAMUtil.getCurrentUser() != null && IAMUtil.getCurrentUser().getZuid().equals(user.getZuid());

			if (isCurrentUser)
			{
				response.sendRedirect(serviceUrl);
				return null;
			}

			SigninUtil.signinFromIDP(user, params, securityRequest, response, AccountsConstants.IdentityProvider.JWT, AccountsConstants.UserOperation.SIGNIN);

			/* Store JWT id to assert one time usage of same JWT */
			long expirytime = payload.optLong(JSONWebToken.JWTClaim.EXPIRY_TIME.getValue());
			// With no exp claim, the expiry falls back to iat plus the drift in minutes. A drift
			// of 5 gives iat + 300 seconds.
			if (expirytime == 0)
			{
				/*
				 * Though exp is optional parameter as per JWT RFC but it is
				 * linked with iat, so its consider. if default value exist use
				 * and invalidate when cache expire automatically
				 */
				expirytime = payload.optLong(JSONWebToken.JWTClaim.ISSUED_AT.getValue()) + AccountsConfiguration.JWT_MAX_CLOCK_DRIFT.toIntValue() * 60;
			}
			expirytime = expirytime * 1000;
			Util.cacheInternalAPI.upsertWithExpiry(MemCacheConstants.USER, MemCacheConstants.getJWTUniqueIdKey(user.getZuid(), uniqueId),
					expirytime + "", expirytime - currentTime);
			/*
			 * Once success sign date, now clear the previous active session
			 */
			if (IAMUtil.getCurrentUser() != null)
			{
				TokenPairManager.TokenPairAuthHeader tokenPairAuth = TokenPairManager.initTokenPairAuthHeaderFromCookie(securityRequest, IAMUtil.getCurrentUser().getZaid(), false);
				SignOutQueue.enq((Ticket) IAMUtil.getCurrentUser(), com.zoho.accounts.internal.util.Util.getDigestADTFromTokenPair(tokenPairAuth));
			}
			return null;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error while processing JSON Web Token", e);
			return StatusCode.JWT_GENERAL_ERROR;
		}
	}
}
