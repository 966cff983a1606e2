/*
 * Authenticates an already resolved user against an auth header, runs org and user sign-in checks,
 * and then issues token-pair cookies and tokens through an AuthResponse. An instance is built by
 * getInstance from an account, user, AuthResponse and header. validateUser checks the credential
 * by scheme and then runs handleSignInChecks: IP limits, trusted domain, org checks (password
 * expiry, third-party policy) and user checks (status, verified contact, TFA). Each failure is
 * recorded as an error code on the shared AuthResponse instead of being thrown.
 * validateandGenerateAccountsAgentCookie drives the whole flow: it sets remember and secure,
 * validates, sends errors to the temp page or an OAuthException, and finally calls
 * getAccountsAgentCookieProperties. The static helpers create, look up and validate the per-user
 * all-domains tokens (ADT), base-domain tokens (BDT) and token-pair auth tokens.
 */
package com.zoho.accounts.internal;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.PasswordPolicy;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.TFAAuditUpdater;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.CrossDomainUtil;
import com.zoho.accounts.TokenPairManager;
import com.zoho.accounts.agent.AuthUtil;
import com.zoho.accounts.ajax.AjaxResponse;
import com.zoho.accounts.internal.signin.SignInParams;
import com.zoho.accounts.internal.signin.SigninUtil;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.phone.SMS;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.ProtoUtil;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Each instance carries one request's account, user, header and response. After a completed pass,
 * isValidated turns validateUser into a no-op. A pass that fails a check returns before setting
 * the flag, so validateUser runs again on the next call.
 */
public class Authenticator
{

	private static final Logger LOGGER = Logger.getLogger(AuthenticationUtil.class.getName());
	/**
	 * Shared sink for error codes, cookies, tokens and params. Every check writes its error here,
	 * and later steps read hasError from it to decide whether to continue.
	 */
	private AuthResponse authResponse;
	/**
	 * Under the authtoken and ticket schemes, validateUser replaces this with the token's owner.
	 * Code that runs after validation therefore sees the owner, not the constructor argument.
	 */
	private AccountsProto.Account.User user;
	private AuthHeader authHeader;
	/**
	 * Replaced together with user whenever the token owner is loaded, so the two always refer to
	 * the same zaid.
	 */
	private AccountsProto.Account account;
	/**
	 * Filled only when an authtoken header resolves to a token that carries details; it stays null
	 * in every other case.
	 */
	private AccountsProto.Account.User.AuthToken.AuthTokenDetails authtokendetails;
	/**
	 * Set after a pass with no early return: by the success path of validateUser, by its
	 * unsupported-scheme path, or by handleSignUpChecks, which sets it even when it recorded an
	 * error.
	 */
	private boolean isValidated = false;
	/**
	 * Set only by a successful verifyTFA. It lets handleUserSignInChecks accept a TFA-enabled user
	 * without reading the TFA cookie.
	 */
	private boolean isTFAVerified = false;

	/**
	 * Loads the account by the user's parent zaid and wraps the servlet response and params in a
	 * new AuthResponse before building the instance.
	 */
	public static Authenticator getInstance(HttpServletResponse response, AccountsProto.Account.User user, AuthenticationParams params, AuthHeader ah) throws ResourceException
	{
		String zaid = user.getParent().getZaid();
		AccountsProto.Account account = Accounts.getAccountURI(zaid).GET();
		AuthResponse authResponse = new AuthResponse(response, params);

		return getInstance(account, user, authResponse, ah);
	}

	/**
	 * Same as the servlet-response overload, but the AuthResponse wraps an IAMResponse.
	 */
	public static Authenticator getInstance(IAMResponse resp, AccountsProto.Account.User user, AuthenticationParams params, com.zoho.resource.AuthHeader ah) throws ResourceException
	{
		String zaid = user.getParent().getZaid();
		AccountsProto.Account account = Accounts.getAccountURI(zaid).GET();
		AuthResponse authResponse = new AuthResponse(resp, params);
		return getInstance(account, user, authResponse, ah);

	}

	/**
	 * When authHeader is null, the constructor makes this throw IAMException Z118.
	 */
	public static Authenticator getInstance(AccountsProto.Account account, AccountsProto.Account.User user, AuthResponse authResponse, com.zoho.resource.AuthHeader authHeader) throws ResourceException
	{

		return new Authenticator(account, user, authResponse, authHeader);
	}

	private Authenticator(AccountsProto.Account account, AccountsProto.Account.User user, AuthResponse authResponse, com.zoho.resource.AuthHeader authHeader) throws IAMException
	{
		// The header is required up front because validateUser and handleOrgSignInChecks both
		// switch on its scheme.
		if (authHeader == null)
		{
			throw new IAMException(IAMException.IAMErrorCode.Z118);
		}
		this.authResponse = authResponse;
		this.user = user;
		this.authHeader = authHeader;
		this.account = account;

	}

	/**
	 * Issues cookies and tokens for a user who passed validation. In order: a native API ticket
	 * cookie when scopes are sent, the choice of cookie domain, a new token pair when a ticket is
	 * required, writing the cookies, and recording the primary token, which is null when no pair
	 * was made.
	 */
	public void getAccountsAgentCookieProperties(HttpServletRequest request, IAMResponse response) throws Exception
	{
		// Any recorded error stops all cookie and token issuance. This covers the call made after
		// handleError sent the user to the temp page.
		if (authResponse.hasError())
		{
			return;
		}
		String useragent = request.getHeader("User-Agent");
		String referrer = request.getHeader("referer");
		AuthenticationParams params = this.authResponse.getAuthenticationParams();
		// Scopes is a multi-valued request parameter; when it is absent, no native ticket cookie
		// is added.
		String[] scopes = request.getParameterValues(("scopes"));
		if (scopes != null)
		{
			if (!params.isClientUser())
			{
				LOGGER.log(Level.FINE, "Native AuthToken Cookie is added for {0} for Native apps Signup", this.user.getZuid());
				// The zuid is parsed with Long.valueOf, so a non-numeric zuid throws
				// NumberFormatException at this point.
				String apiTicket = CSPersistenceAPIImpl.generateISCTicket(Long.valueOf(this.user.getZuid()).longValue(), scopes, request.getParameter("appname"), false, request.getRemoteAddr(), useragent, referrer);
				authResponse.addCookie(Util.getIAMNativeCookieName(), apiTicket, IAMProxy.getIAMCookieDomain());
			}
			else
			{
				LOGGER.log(Level.FINE, "Native AuthToken Cookie is added for {0} for Native apps Signup", this.user.getZuid());
				// A client user's ticket is bound to its zaid and zuid and is set as a cookie on
				// the request host, not on the shared IAM cookie domain.
				String apiTicket = ProtoUtil.generateISCTicketForClientUser(this.user.getParent().getZaid(), this.user.getZuid(), scopes, request.getParameter("appname"), request.getRemoteAddr());
				authResponse.addCookie("clientnativeauthtoken", apiTicket, request.getServerName());
			}

		}

		// Client users get cookies on the requested host; all other users get them on the shared
		// IAM cookie domain.
		if (!params.isClientUser())
		{
			authResponse.setCookieDomain(IAMProxy.getIAMCookieDomain());
		}
		else
		{
			authResponse.setCookieDomain(request.getServerName());
		}
		String primaryToken = null;
		if (params.isTicketRequired())
		{
			// The remember value from authResponse is passed as the validity in seconds. A value
			// of -1 makes the overload fall back to the minimum ticket validity.
			TokenPairManager.TokenPairAuthHeader tokenPairAuth = generateAccountsTokenPair(request, this.user.getParent().getZaid(), this.user.getZuid(), params, authResponse.getRemember());
			authResponse.addAuthHeader(tokenPairAuth);
			primaryToken = tokenPairAuth.getAuthtoken();
			// Must follow generateAccountsTokenPair, which stores the raw ADT in the request
			// attribute X_USER_RAW_ADT that this call reads.
			handleTempTokenDigestForOtherBaseDomains(request, params.isClientAuth());
		}

		// With a null response no cookies are written, but the primary token is still recorded
		// below.
		if (response != null)
		{
			authResponse.setCookie(request, response, authResponse.getRemember(), authResponse.getIsSecure());
			handleNonClientUserCookies(authResponse.getRemember());
		}
		authResponse.setToken(primaryToken);

	}

	/**
	 * Adds a _z_identity marker cookie on the IAM cookie domain for non-client users. It uses the
	 * same remember period as the session cookies.
	 */
	private void handleNonClientUserCookies(int remember)
	{
		AuthenticationParams params = this.authResponse.getAuthenticationParams();

		if (!params.isClientUser())
		{
			authResponse.addCookie("_z_identity", "_z_identity", IAMProxy.getIAMCookieDomain(), true, false, remember);

		}

	}

	/**
	 * Verifies the header's credential according to its scheme. On success it runs
	 * handleSignInChecks and marks the instance validated. Each failure sets an error code and
	 * returns without setting isValidated.
	 */
	public void validateUser() throws ResourceException
	{
		if (!isValidated)
		{
			switch (authHeader.getScheme())
			{
				// The username and zuid schemes verify the password the same way, against the
				// account and user given to the constructor. A thrown exception counts as a failed
				// password.
				case username:
					try
					{
						if (!AuthUtil.verifyPassword(account.getZaid(), user.getZuid(), authHeader.getPassword()))
						{
							authResponse.setError(AuthResponse.AuthResponseErrorCode.PASSWORD_NOTVALIDATED);
							return;
						}
					}
					catch (Exception e)
					{
						LOGGER.log(Level.WARNING, "Exception while verifing password : ", e);
						authResponse.setError(AuthResponse.AuthResponseErrorCode.PASSWORD_NOTVALIDATED);
						return;
					}
					break;
				case zuid:
					try
					{
						if (!AuthUtil.verifyPassword(account.getZaid(), user.getZuid(), authHeader.getPassword()))
						{
							authResponse.setError(AuthResponse.AuthResponseErrorCode.PASSWORD_NOTVALIDATED);
							return;
						}
					}
					catch (Exception e)
					{
						LOGGER.log(Level.WARNING, "Exception while verifing password : ", e);
						authResponse.setError(AuthResponse.AuthResponseErrorCode.PASSWORD_NOTVALIDATED);
						return;
					}
					break;

				// The header must be a token pair whose ADT and BDT digests match a stored record.
				// Only then are the user and account reloaded from that record.
				case ticket:
					try
					{
						if (!verifyTicketAndSetUser()){
							authResponse.setError(AuthResponse.AuthResponseErrorCode.INVALID_TICKET);
							return;
						}
					}
					catch (Exception e)
					{
						LOGGER.log(Level.WARNING, "Exception while validating  ticket: ", e);
						authResponse.setError(AuthResponse.AuthResponseErrorCode.INVALID_TICKET);
						return;
					}
					break;

				// Accepted when the openid value passes isValid and both user and account are set.
				case openid:
					if (!com.zoho.accounts.internal.util.Util.isValid(authHeader.getOpenid()) || (user == null || account == null))
					{
						authResponse.setError(AuthResponse.AuthResponseErrorCode.INVALID_AUTHHEADER);
						return;
					}
					break;
				
				// Not wrapped in try, so a ResourceException from the token lookup propagates to
				// the caller instead of becoming an error code.
				case authtoken:
					if (!verifyAuthTokenAndSetUser())
					{
						authResponse.setError(AuthResponse.AuthResponseErrorCode.INVALID_AUTHHEADER);
						return;
					}
					break;
					
				// Same rule as openid, but applied to the SAML email.
				case saml:
					if (!com.zoho.accounts.internal.util.Util.isValid(authHeader.getSAMLEmail()) || (user == null || account == null))
					{
						authResponse.setError(AuthResponse.AuthResponseErrorCode.INVALID_AUTHHEADER);
						return;
					}
					break;
					
				// An unsupported scheme also marks the instance validated. Later calls therefore
				// don't retry it, and handleSignInChecks never runs for it.
				default:
					authResponse.setError(AuthResponse.AuthResponseErrorCode.AUTHHEADER_UNSUPPORTED);
					isValidated = true;
					return;
			}
			// Runs only after a scheme check passed. Its errors go into authResponse, and
			// isValidated is set whether or not it recorded one.
			handleSignInChecks();
			isValidated = true;
		}

	}
	/**
	 * Looks up the token by the header's zaid, zuid and token, together with its details
	 * sub-resource. Returns false when the token string is invalid, when the scheme is not
	 * authtoken, or when no token is found.
	 */
	private boolean verifyAuthTokenAndSetUser() throws ResourceException
	{
		if(com.zoho.accounts.internal.util.Util.isValid(authHeader.getAuthtoken()) && authHeader.getScheme() == AuthHeader.Scheme.authtoken)
		{
			AccountsProto.Account.User.AuthToken atok = (AccountsProto.Account.User.AuthToken) Accounts.getAuthTokenURI(authHeader.getZaid(),authHeader.getZuid(),authHeader.getAuthtoken()).addSubResource(Accounts.RESOURCE.AUTHTOKENDETAILS.table()).GET();
			if(atok != null)
			{
				// The user and account are replaced by those that own the token, so later checks
				// act on the token owner rather than on the constructor arguments.
				// with the user's emails and mobiles, which the sign-in checks read
				this.user = (AccountsProto.Account.User) Accounts.getUserURI(atok.getParent().getZaid(), atok.getParent().getZuid()).addSubResource(Accounts.RESOURCE.USEREMAIL.table()).addSubResource(Accounts.RESOURCE.USERMOBILE.table()).GET();
				this.account = Accounts.getAccountURI(atok.getParent().getZaid()).GET();
				// Tokens without details leave authtokendetails as it was, which is null on a new
				// instance.
				if(atok.hasAuthTokenDetails()){
					authtokendetails = atok.getAuthTokenDetails();
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Null unless validateUser ran the authtoken scheme and the token it found had details.
	 */
	public AccountsProto.Account.User.AuthToken.AuthTokenDetails getAuthTokenDetails()
	{
		return this.authtokendetails;
	}
	
	/**
	 * Resolves a token pair in steps: the raw ADT digest comes from the header, and the BDT digest
	 * from that plus the header's BDT token. The ADT is then read with only the base-domain tokens
	 * matching that digest. At least one match proves the pair; a null at any step, or a header
	 * that is not a pair, gives false.
	 */
	private boolean verifyTicketAndSetUser() throws ResourceException
	{
		if(authHeader instanceof TokenPairManager.TokenPairAuthHeader)
		{
			TokenPairManager.TokenPairAuthHeader header =  (TokenPairManager.TokenPairAuthHeader) authHeader;
			String rawAdt = com.zoho.accounts.internal.util.Util.getDigestADTFromTokenPair(header);
			if(rawAdt != null){
				String digestBDT = com.zoho.accounts.internal.util.Util.getDigestBDTFromTokenPair(rawAdt, header.getBdtToken());
				if(digestBDT != null){
					AccountsProto.Account.User.UserAllDomainsToken userADT = (AccountsProto.Account.User.UserAllDomainsToken) (Object) Accounts.getUserAllDomainsTokenURI(header.getZaid(), header.getZuid(), rawAdt).addSubResource(Accounts.RESOURCE.USERBASEDOMAINTOKEN.table(), new Criteria(Accounts.RESOURCE.USERBASEDOMAINTOKEN.BASE_DOMAIN_TOKEN, digestBDT)).GET();
					if(userADT != null	&& userADT.getUserBaseDomainTokenCount() > 0){
						// Reloaded with emails and mobiles because handleUserSignInChecks counts
						// and scans them.
						this.user = (AccountsProto.Account.User) Accounts.getUserURI(userADT.getParent().getZaid(), userADT.getParent().getZuid()).addSubResource(Accounts.RESOURCE.USEREMAIL.table()).addSubResource(Accounts.RESOURCE.USERMOBILE.table()).GET();
						this.account = Accounts.getAccountURI(userADT.getParent().getZaid()).GET();
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Order matters. User status comes first, then the app-level status through
	 * AuthenticationUtil, then a verified contact for non-client users, and last TFA for users
	 * whose idp equals the IdentityProvider constant checked below. Each stage returns as soon as
	 * it records an error.
	 */
	private void handleUserSignInChecks() throws ResourceException
	{
		if (!AccountsConstants.UserStatus.isActive(this.user.getUserStatus()))
		{
			authResponse.setError(AuthResponse.AuthResponseErrorCode.INACTIVE_USER);
			return;
		}
		AuthenticationParams params = authResponse.getAuthenticationParams();
		AuthenticationUtil.handleUserStatus(user, params.getApp(), authResponse);

		if (this.authResponse.hasError())
		{
			return;
		}

		if (!params.isClientUser())
		{
			// A non-client user with neither an email nor a mobile is rejected as INVALID_USER
			// before the verification scan.
			if (user.getUserEmailCount() == 0 && user.getUserMobileCount() == 0)
			{
				authResponse.setError(AuthResponse.AuthResponseErrorCode.INVALID_USER);
				return;
			}

			// Despite its name, this flag also becomes true for any verified mobile, primary or
			// not. A user with an unverified primary email but a verified mobile therefore passes.
			boolean isPrimaryEmailVerified = false;
			List<AccountsProto.Account.User.UserEmail> Emails = this.user.getUserEmailList();
			for (AccountsProto.Account.User.UserEmail em : Emails)
			{
				if (em.getIsPrimary() && em.getIsVerified())
				{
					isPrimaryEmailVerified = true;
					break;
				}
			}
			if (!isPrimaryEmailVerified)
			{
				List<AccountsProto.Account.User.UserMobile> ums = this.user.getUserMobileList();
				for (AccountsProto.Account.User.UserMobile um : ums)
				{
					if (um.getIsVerified())
					{
						isPrimaryEmailVerified = true;
						break;
					}
				}
			}

			if (!isPrimaryEmailVerified)
			{
				this.authResponse.setError(AuthResponse.AuthResponseErrorCode.UNCONFIRMED_USER);
				return;
			}
		}

		if (user.getIdp() == AccountsConstants.IdentityProvider.ZOHO.dbValue())
		{
			// User-level TFA is checked first. Org-level enforcement applies only when the user
			// has not enabled TFA.
			if (AuthenticationUtil.isTFAEnabledAtUserLevel(user))
			{
				// if the tfa code is verified no need to check for ticket
				if (this.isTFAVerified)
				{
					return;
				}
				// The TFA cookie is named per zuid and holds an encrypted token id. If decryption
				// throws, the value is treated as absent, which leads to INVALID_TFA below.
				String cookieData = params.getCookie(AuthenticationUtil.getTFACookieName(this.user.getZuid()));
				try
				{
					cookieData = cookieData != null ? CryptoUtil.decrypt("iamsecret", cookieData) : null;
				}
				catch (Exception e)
				{
					cookieData = null;
					LOGGER.log(Level.SEVERE, "Cookie Value" + cookieData, e);
				}

				// Check for cookie data and validate the TFA token

				if (com.zoho.accounts.internal.util.Util.isValid(cookieData))
				{
					if (!this.isTFAVerified)
					{
						AccountsProto.Account.User.AuthToken ath = Accounts.getAuthTokenURI(this.account.getZaid(), this.user.getZuid(), cookieData).GET();
						if (ath != null)
						{
							// The token is valid while its age in milliseconds is within its
							// validity period, or within the configured TFA ticket validity when
							// it has none, in seconds times 1000. For example, a token created 600
							// s ago with 1800 s validity gives 600000 <= 1800000, so it is valid.
							boolean isValid = System.currentTimeMillis() - ath.getCreatedTime() <= (ath.hasValidityPeriod() ? ath.getValidityPeriod() : SigninUtil.getTFATicketValidity()) * 1000l;
							if (isValid)
							{
								return;// return if the tfa is valid
							}
							// An expired TFA token is deleted before INVALID_TFA is set. A later
							// request with the same cookie then finds no token and fails again.
							Accounts.getAuthTokenURI(ath.getParent().getZaid(), ath.getParent().getZuid(), ath.getToken()).DELETE();
							authResponse.setError(AuthResponse.AuthResponseErrorCode.INVALID_TFA);
							LOGGER.log(Level.FINE, "@@@@@TFA ticket gets invalidated. tokenid :: {0}, isValidTicket :: {1}", new Object[]{ath.getTokenId(), isValid});
						}
						else
						{
							authResponse.setError(AuthResponse.AuthResponseErrorCode.INVALID_TFA);
						}
					}
				}
				else
				{
					authResponse.setError(AuthResponse.AuthResponseErrorCode.INVALID_TFA);
				}
			}
			else if (AuthenticationUtil.isTFAEnabledAtOrgLevel(this.account, this.user))
			{
				// Org enforcement records an error only when the policy value is "true", ignoring
				// case. A missing policy lets sign-in continue.
				AccountsProto.Account.Policy tfaPolicy = Accounts.getPolicyURI(this.account.getZaid(), "ENABLE_TFA_PREF_FOR_ORG").GET();
				if (tfaPolicy != null && "true".equalsIgnoreCase(tfaPolicy.getPolicyValue()))
				{
					this.authResponse.setError(AuthResponse.AuthResponseErrorCode.TFA_ENFORCE_ORG);
				}
			}
		}
	}

	/**
	 * Sign-up path. Org TFA enforcement applies only when the invitation sign-up config flag is
	 * on, and the org checks run only if that left no error. The instance is marked validated even
	 * on error, so a later validateUser does nothing.
	 */
	public void handleSignUpChecks() throws ResourceException
	{
		if (AccountsConfiguration.ENABLE_INVITATION_SIGNUP_TFA_CHECK.toBooleanValue() && AuthenticationUtil.isTFAEnabledAtOrgLevel(this.account, this.user))
		{
			AccountsProto.Account.Policy tfaPolicy = Accounts.getPolicyURI(this.account.getZaid(), "ENABLE_TFA_PREF_FOR_ORG").GET();
			if (tfaPolicy != null && "true".equalsIgnoreCase(tfaPolicy.getPolicyValue()))
			{
				this.authResponse.setError(AuthResponse.AuthResponseErrorCode.TFA_ENFORCE_ORG);
			}
		}
		if(!this.authResponse.hasError())
		{
			handleOrgSignInChecks();
		}
		this.isValidated = true;
	}

	/**
	 * Runs in stages, each only if no error was set before it: IP restriction, the trusted
	 * redirect domain (skipped when a cookie domain was supplied), org checks, then user checks.
	 */
	private void handleSignInChecks() throws ResourceException
	{
		AuthenticationParams params = this.authResponse.getAuthenticationParams();

		AuthenticationUtil.checkAllowedIPS(this.account, this.user, authResponse, params);

		if (this.authResponse.hasError())
		{
			return;
		}

		// Only an absent cookie domain triggers the trusted-domain check on the redirect URI, and
		// that check uses the client-user flag.
		if (params.getCookieDomain() == null && !AuthenticationUtil.isTrustedDomain(this.user.getParent().getZaid(), this.user.getZuid(), params.getRedirectUri(), params.isClientUser()))
		{
			authResponse.setError(AuthResponse.AuthResponseErrorCode.NON_TRUSTED_DOMAIN);
			return;
		}

		handleOrgSignInChecks();
		if (!this.authResponse.hasError())
		{
			handleUserSignInChecks();
		}

	}

	/**
	 * Only org accounts are checked. The password expiry step is skipped in read-only mode, but
	 * the third-party sign-in policy is still enforced.
	 */
	private void handleOrgSignInChecks() throws ResourceException
	{
		if (com.zoho.accounts.internal.util.Util.isOrgAccount(this.account.getAccountType()))
		{
			if (!com.zoho.accounts.internal.util.Util.isReadOnlyMode())
			{
				// The password is taken from the loaded user when present and fetched otherwise.
				// If either the password or the policy is missing, the expiry check is skipped.
				PasswordPolicy pp = Util.USERAPI.getPasswordPolicy(this.user.getZuid());
				AccountsProto.Account.User.Password passwd;
				if (this.user.hasPassword())
				{
					passwd = this.user.getPassword();
				}
				else
				{
					passwd = Accounts.getPasswordURI(this.account.getZaid(), this.user.getZuid()).GET();
				}
				if ((passwd != null) && (pp != null))
				{
					int passwdordPolicyDays = pp.getPasswordExpiryDays();
					// Falls back to the user's creation time when the password has no modified
					// time.
					long passwdSetTime = passwd.hasModifiedTime() ?  passwd.getModifiedTime() :this.user.getCreatedTime();
					long currentPassValidTimeInMills = System.currentTimeMillis() - passwdSetTime;
					// Integer division truncates, so 36 hours counts as 1 day.
					long currentPassValidTimeInDays = currentPassValidTimeInMills / (24*60*60*1000);
					// When the policy has no expiry (-1), the elapsed time in milliseconds, capped
					// to the int range, is used instead of days, so the result is positive unless
					// the clock went backwards; e.g. 90-day policy set 91 days ago gives 90 - 91 =
					// -1 and the password counts as expired.
					int numberOfDaysToExpire = (passwdordPolicyDays != -1) ? (passwdordPolicyDays - (int) currentPassValidTimeInDays) : (int) Math.min(currentPassValidTimeInMills, Integer.MAX_VALUE);
					if (numberOfDaysToExpire <= 0)
					{
						this.authResponse.setError(AuthResponse.AuthResponseErrorCode.PASSWORD_EXPIRED);
						return;
					}
				}
			}
			// Only openid sign-ins are subject to the third-party policy; other schemes skip it.
			if(this.authHeader.getScheme() == AuthHeader.Scheme.openid)
			{
				if (!checkAccountPolicy("ENABLED_THIRDPARTY_SIGNIN")) {
					this.authResponse.setError(AuthResponse.AuthResponseErrorCode.DISABLED_THIRDPARTY_SIGNIN);
					return;
				}
			}
		}
	}
	
	/**
	 * Returns whether this user may use the feature guarded by the named policy. No account gives
	 * false; a non-org account or a missing policy gives true. Otherwise the value is a minimum
	 * role: -1 denies everyone, the account creator passes, and others need a role at or above the
	 * value. For example, value 3 with role 2 gives false. A non-integer value makes parseInt
	 * throw NumberFormatException.
	 */
	private boolean checkAccountPolicy(String policyName) throws ResourceException
	{
		if(this.account == null)
		{
			return false;
		}
		if(!com.zoho.accounts.internal.util.Util.isOrgAccount(this.account.getAccountType())){
			return true;
		}
		AccountsProto.Account.Policy policy = Accounts.getPolicyURI(this.account.getZaid(), policyName).GET();
		if (policy == null) {
			return true;
		}

		int allowedUserRole = Integer.parseInt(policy.getPolicyValue());
		if(allowedUserRole != -1)
		{
			if(this.account.getCreatedBy().equals(this.user.getZuid())){
				return true;
			}
			else if(allowedUserRole > this.user.getUserRole()){
			  return false;
			}
		}
		else
		{
			return false;
		}
		return true;
	}

	/**
	 * Returns true only when blocking temp-ticket regeneration is enabled for the service and the
	 * session is already trusted for serviceDomain. A blank rawADT is recovered from the current
	 * ticket's token-pair record. Any exception gives false. The caller treats true as a reason
	 * not to create a new temp token.
	 */
	public static boolean isBDTExitsInDB(String zaid, String zuid,String serviceDomain , String rawADT,String serviceName)
	{
		try
		{

			if (!com.zoho.accounts.internal.util.Util.isBlockTempTicketRegenerationEnabled(serviceName))
			{
				return false;
			}
			String currentTicket = IAMUtil.getCurrentTicket();

			if(!com.zoho.accounts.internal.util.Util.isValid(rawADT) && com.zoho.accounts.internal.util.Util.isValid(currentTicket))
			{
				AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken tokenPairAuthToken=Accounts.getTokenPairAuthTokenURI(zaid, zuid,"_@DOUBLE_SLASH@", currentTicket).GET();
				rawADT=tokenPairAuthToken != null ? tokenPairAuthToken.getParent().getToken() : null;
			}
			return Util.isSessionTrustedDomain(zaid, zuid,rawADT,serviceDomain);	   

		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "@@@@Exception while fetching temporary auth token", e);
			return false;
		}
	}

	/**
	 * For errors flagged to redirect to a temp page, builds temp token details from the error's
	 * operation, the params as JSON and the remember value. Order matters:
	 * handleOneTimeTempOperations fills in the TFA details before updateTempToken stores them.
	 */
	public void handleTempPage() throws ResourceException, IAMException, IOException
	{
		if (this.authResponse.hasError() && this.authResponse.getErrroCode().isRedirectToTempPage())
		{

			UserTempTokenDetails tempDetails = new UserTempTokenDetails(this.authResponse.getErrroCode().getOperation(), this.account.getZaid(), this.user.getZuid(), this.authResponse.getAuthenticationParams().toJson(), null, this.authResponse.getRemember());
			

			handleOneTimeTempOperations(this.account.getZaid(), this.user.getZuid(), this.authResponse, tempDetails);
			AuthenticationUtil.updateTempToken(this.account.getZaid(), this.user.getZuid(), this.authHeader, tempDetails, this.authResponse);
		}
	}

	/**
	 * Acts only on INVALID_TFA. Users with the smart-phone preference and a verified TOTP key get
	 * authenticator details and an audit entry. Otherwise an SMS code is sent to the user's
	 * mobile. An org account with no mobile gets TFA_ENFORCE_ORG instead; a non-org account with
	 * no mobile gets no change.
	 */
	public void handleOneTimeTempOperations(String zaid, String zuid, AuthResponse authresponse, UserTempTokenDetails tempDetails) throws ResourceException, IAMException
	{
		if (authresponse.hasError() && authresponse.getErrroCode() == AuthResponse.AuthResponseErrorCode.INVALID_TFA)
		{
			AccountsProto.Account.User.Preference pref = Accounts.getPreferenceURI(zaid, zuid).GET();
			if (pref != null && pref.getTfaPrefOption() == AccountsConstants.TFAPrefOption.ENABLE_TFA_SMART_PHONE && CSPersistenceAPIImpl.hasVerifiedSecretKey(Util.USERAPI.getUser(IAMUtil.getLong(zuid)), AccountsInternalConst.TotpType.totp))
			{
				tempDetails.setTFADetails(tempDetails.new TFADeatils(pref.getTfaPrefOption(), null, null, 0, 0, false,true));
				AuthenticationUtil.addTFAAuditInitiate(zaid, zuid, authresponse,TFAAuditUpdater.TFAAuditOperation.SIGNIN.getValue(), TFAAuditUpdater.TFAAuditStatus.INITIATED_GA.getValue(), null);
			}
			else
			{
				AccountsProto.Account.User.UserMobile um;
				if ((um = AuthenticationUtil.getUserMobileNumer(zaid, zuid)) != null)
				{
					// A null vcid means no code was sent. No TFA details or audit are added then,
					// and the INVALID_TFA error stays.
					String vcid = AuthenticationUtil.sendTFACode(zaid, zuid, pref, um, null, SMS.SMSType.verification_sms.getIntegerValue());
					if (vcid != null)
					{
						authresponse.setTFAVerificationCode(vcid);
						// Without a preference record, the SMS option is recorded as the
						// preference.
						tempDetails.setTFADetails(tempDetails.new TFADeatils(pref != null ? pref.getTfaPrefOption() : AccountsConstants.TFAPrefOption.ENABLE_TFA_SMS, um.getMobile(), vcid, 0, 0, false,true));
						AuthenticationUtil.addTFAAuditInitiate(zaid, zuid, authresponse,TFAAuditUpdater.TFAAuditOperation.SIGNIN.getValue(),TFAAuditUpdater.TFAAuditStatus.INITIATED.getValue(), null);
					}
				}
				else if ((um == null) && (AccountsConstants.AccountType.ORG.name().equalsIgnoreCase(this.account.getAccountType())))
				{
					authresponse.setError(AuthResponse.AuthResponseErrorCode.TFA_ENFORCE_ORG);
				}
			}
		}
	    // Covers TFA_ENFORCE_ORG whether it was set earlier or just above, and records a TFA setup
	    // audit for it.
	    if (authresponse.hasError() && authresponse.getErrroCode() == AuthResponse.AuthResponseErrorCode.TFA_ENFORCE_ORG)
	    {
	       AuthenticationUtil.addTFAAuditInitiate(zaid, zuid, authresponse,TFAAuditUpdater.TFAAuditOperation.SETUP.getValue(),TFAAuditUpdater.TFAAuditStatus.INITIATED.getValue(),null);
	    }

	}

	/**
	 * Requires a temp token in the TFA_VERIFY state and a non-null code. A smart-phone preference
	 * checks the code as a TOTP against the primary TOTP secret key; otherwise the code is checked
	 * against the stored SMS vcid. Success sets isTFAVerified, updates the audit and stats, and
	 * returns; every other path throws invalid_tfa.
	 */
	public void verifyTFA(String verificationCode) throws ResourceException, Exception
	{
		
		String referID = "";
		UserTempTokenDetails tempDetail = AuthenticationUtil.getTempTokenDetails();

		if ((tempDetail != null) && (tempDetail.getOperation() == UserTempTokenDetails.Operation.TFA_VERIFY) && (verificationCode != null))
		{
			referID = tempDetail.getToken();
			AuthenticationUtil.updateTFAAuditStep(referID, this.account.getZaid(), this.user.getZuid(), this.authResponse,TFAAuditUpdater.TFAAuditOperation.SIGNIN.getValue(), TFAAuditUpdater.TFAAuditStatus.VERIFYPHONE.getValue());
			
			// Read again after the audit update; its TFA preference decides which verification
			// method is used.
			UserTempTokenDetails tempDet = AuthenticationUtil.getTempTokenDetails();
			boolean isSmartPhone = AccountsConstants.TFAPrefOption.ENABLE_TFA_SMART_PHONE == tempDet.getTFADetails().getPrefOption();
			AccountsProto.Account.User.UserSecretKey usk = isSmartPhone ? Accounts.getUserSecretKeyURI(this.account.getZaid(), this.user.getZuid()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERSECRETKEY.IS_PRIMARY, Boolean.valueOf(true)).and(new Criteria(Accounts.RESOURCE.USERSECRETKEY.KEY_TYPE, AccountsInternalConst.TotpType.totp.getIntValue()))).build().GET() : null;
			boolean isVerCodeVerified = isSmartPhone ? CSPersistenceAPIImpl.verifyTOTP(usk, verificationCode) : CSPersistenceAPIImpl.validateVerificationCode(IAMUtil.getLong(this.user.getZuid()), verificationCode, tempDet.getTFADetails().getVcid());

			// Recovery codes are tried only when the primary check fails, and a success is counted
			// separately in the audit stats.
			boolean isBackupCodeVerified = !isVerCodeVerified ? CSPersistenceAPIImpl.verifyRecoveryCode(verificationCode, Util.USERAPI.getUserFromZUID(this.user.getZuid())) : false;

			if ((isVerCodeVerified || isBackupCodeVerified))
			{
				if (isBackupCodeVerified)
				{
					AuthenticationUtil.updateTFAAuditStep(referID,this.account.getZaid(), this.user.getZuid(), this.authResponse,TFAAuditUpdater.TFAAuditOperation.SIGNIN.getValue(), TFAAuditUpdater.TFAAuditStatus.VERIFYBACKUP.getValue());
					AccountsSetup.getInstance().incrementAuditStats("TFA-RECOVERY-SIGNIN-SUCCESS");
				}
				else
				{
					if (isSmartPhone)
					{
						AccountsSetup.getInstance().incrementAuditStats("TFA-SIGNIN-GAUTH-SUCCESS");
					}
					else
					{
						AccountsSetup.getInstance().incrementAuditStats("TFA-SIGNIN-PHONE-SUCCESS");
					}
				}
				this.isTFAVerified = true;
				return;
			}

		}
		throw new OAuthException(OAuthException.OAuthErrorCode.invalid_tfa);

	}
	
	/**
	 * Creates an ADT holding only an API token-pair auth token, with no base-domain token. It then
	 * adds a TEMPORARY token for the given domain and returns that token's id. A validity of -1
	 * uses the minimum validity days, and the stored validity is an absolute expiry time in ms;
	 * for example, 3600 s gives now + 3,600,000.
	 */
	public static String generateAdtWithTokenPairAuthToken(HttpServletRequest request,User user,String domain,int validityInSec) throws ResourceException{

		   AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken APIToken = AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken.newBuilder().setCreatedDomain(IAMProxy.getAPITicketDomain()).setType(AccountsInternalConst.TokenPairAuthoTokenType.API.getIntValue()).build();
	       validityInSec = validityInSec == -1 ? com.zoho.accounts.AccountsConfiguration.MINIMUM_TICKET_VALIDITY_DAYS.daysToSeconds() : validityInSec;
	       AccountsProto.Account.User.UserAllDomainsToken.Builder userADT = AccountsProto.Account.User.UserAllDomainsToken.newBuilder().setIpAddress(request.getRemoteAddr()).setUserAgent(request.getHeader("User-Agent")).setValidityPeriod(System.currentTimeMillis() + ((validityInSec * 1000L))).addTokenPairAuthToken(APIToken);
		   String modeOfSignin=SigninUtil.getModeOfSigninAttribute();
		   if(com.zoho.accounts.internal.util.Util.isValid(modeOfSignin))
		   {
			   userADT.setSigninInfo(modeOfSignin);
		   }    
	       Accounts.UserAllDomainsTokenURI uri = Accounts.getUserAllDomainsTokenURI(user.getZaid(), user.getZuid());
	       String rawAdt = uri.POST(userADT.build()).getResourceInstance();
		   
	       AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken tempToken=AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken.newBuilder().setCreatedDomain(domain).setType(AccountsInternalConst.TokenPairAuthoTokenType.TEMPORARY.getIntValue()).build();

	       return Accounts.getTokenPairAuthTokenURI(user.getZaid(), user.getZuid(), rawAdt).POST(tempToken).getResourceInstance();	

	}
	
	/**
	 * The client-user flag comes from new AuthenticationParams built from the request, and the
	 * validity uses the default (-1).
	 */
	public static TokenPairManager.TokenPairAuthHeader generateAccountsTokenPair(HttpServletRequest request, User user) throws ResourceException
	{
		AuthenticationParams params = new AuthenticationParams(request);
		return generateAccountsTokenPair(request, user.getZaid(), user.getZuid(), params.isClientUser(), -1);
	}
	
	public static TokenPairManager.TokenPairAuthHeader generateAccountsTokenPair(HttpServletRequest request,String zaid, String zuid,AuthenticationParams params,int validityInSec) throws ResourceException
	{
		return generateAccountsTokenPair(request, zaid, zuid, params.isClientUser(), validityInSec);
	}
	
	/**
	 * Builds an ADT with one base-domain token, on the IAM cookie domain or the request host when
	 * that is blank, and one API token-pair auth token. Idle-timeout and SAML details are added
	 * when available. It posts the ADT and returns a header built from the _adt and _bdt
	 * attributes the POST leaves on the URI.
	 */
	public static TokenPairManager.TokenPairAuthHeader generateAccountsTokenPair(HttpServletRequest request,String zaid, String zuid,boolean isClientPortal,int validityInSec) throws ResourceException
	{
		String appDomain = IAMProxy.getIAMCookieDomain();
    	if(!com.zoho.accounts.internal.util.Util.isValid(appDomain))
    	{
    		appDomain = request.getServerName();
    	}
    	AccountsProto.Account.User.UserAllDomainsToken.UserBaseDomainToken userBDT = AccountsProto.Account.User.UserAllDomainsToken.UserBaseDomainToken.newBuilder().setCreatedDomain(appDomain).build();
	   	AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken tempToken=AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken.newBuilder().setCreatedDomain(IAMProxy.getAPITicketDomain()).setType(AccountsInternalConst.TokenPairAuthoTokenType.API.getIntValue()).build();
		   // A value of -1 means the minimum validity. The multiplication by 1000L below is done
		   // in long, so 30 days (2,592,000 s) becomes 2,592,000,000 ms without int overflow.
		   validityInSec = validityInSec == -1 ? com.zoho.accounts.AccountsConfiguration.MINIMUM_TICKET_VALIDITY_DAYS.daysToSeconds() : validityInSec;

	   	AccountsProto.Account.User.UserAllDomainsToken.Builder userADT = AccountsProto.Account.User.UserAllDomainsToken.newBuilder().setIpAddress(request.getRemoteAddr()).setUserAgent(request.getHeader("User-Agent")).setValidityPeriod(System.currentTimeMillis() + ((validityInSec * 1000L))).addUserBaseDomainToken(userBDT).addTokenPairAuthToken(tempToken);	
	   	String modeOfSignin=SigninUtil.getModeOfSigninAttribute();
			   if(com.zoho.accounts.internal.util.Util.isValid(modeOfSignin))
			   {
				   userADT.setSigninInfo(modeOfSignin);
			   }
	   	String polVal = Util.getHighPriorityAuthPolicy(zuid, "TICKET_IDLE_TIME_IN_MIN");
		JSONObject samlAuth = (JSONObject) request.getAttribute("saml_auth");
		// The details object is attached only when the TICKET_IDLE_TIME_IN_MIN policy value or the
		// saml_auth request attribute exists.
		if (IAMUtil.isValid(polVal) || samlAuth != null) {
			AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails.Builder tpd = AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails.newBuilder();
			if (IAMUtil.isValid(polVal)) {
				tpd.setIdleSessionTimeout(IAMUtil.getInt(polVal));
			}
			if (samlAuth != null) {
				tpd.setDetails(new JSONObject().put("saml_auth", samlAuth).toString());
			}
			userADT.setUserTokenPairDetails(tpd.build());
		}
	   	Accounts.UserAllDomainsTokenURI uri = Accounts.getUserAllDomainsTokenURI(zaid, zuid);

	    String rawAdt = uri.POST(userADT.build()).getResourceInstance();
		   
	   	// Stored so that handleTempTokenDigestForOtherBaseDomains can later post temp tokens under
	   	// this ADT in the same request.
	   	request.setAttribute("X_USER_RAW_ADT", rawAdt);
	   	
	  	// The adt and bdt used in the header are attributes left on the URI by the POST, separate
	  	// from the raw ADT id returned above.
	  	String adt = (String) uri.getAttribute("_adt");
	   
	    String bdt = (String)uri.getAttribute("_bdt");
	    
	    return TokenPairManager.TokenPairAuthHeader.getInstance(zaid, adt, bdt, request.getServerName(), (isClientPortal));	
	}

	/**
	 * Same build as the request-based overload, with three differences. An unset remember (-1)
	 * defaults to TICKET_EXPIRY_DAYS rather than the minimum validity. The sign-in mode, SAML
	 * session and client-portal flag come from SignInParams.
	 */
	public static TokenPairManager.TokenPairAuthHeader generateAccountsTokenPair(HttpServletRequest request, String zaid, String zuid,
			SignInParams params) throws ResourceException {
		String appDomain = IAMProxy.getIAMCookieDomain();
		if (!com.zoho.accounts.internal.util.Util.isValid(appDomain)) {
			appDomain = request.getServerName();
		}
		AccountsProto.Account.User.UserAllDomainsToken.UserBaseDomainToken userBDT = AccountsProto.Account.User.UserAllDomainsToken.UserBaseDomainToken.newBuilder().setCreatedDomain(appDomain).build();
		AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken tempToken = AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken.newBuilder().setCreatedDomain(IAMProxy.getAPITicketDomain())
				.setType(AccountsInternalConst.TokenPairAuthoTokenType.API.getIntValue()).build();
		int validityInSec = params.getRememberInSec() == -1 ? com.zoho.accounts.AccountsConfiguration.TICKET_EXPIRY_DAYS.daysToSeconds() : params.getRememberInSec();

		AccountsProto.Account.User.UserAllDomainsToken.Builder userADT = AccountsProto.Account.User.UserAllDomainsToken.newBuilder().setIpAddress(request.getRemoteAddr())
				.setUserAgent(request.getHeader("User-Agent"))
				.setValidityPeriod(System.currentTimeMillis() + ((validityInSec * 1000L))).addUserBaseDomainToken(userBDT)
				.addTokenPairAuthToken(tempToken);
		String modeOfSignin = params.getModeOfSignin();
		if (com.zoho.accounts.internal.util.Util.isValid(modeOfSignin)) {
			userADT.setSigninInfo(modeOfSignin);
		}
		String polVal = Util.getHighPriorityAuthPolicy(zuid, "TICKET_IDLE_TIME_IN_MIN");
		if (IAMUtil.isValid(polVal) || params.getSamlSession() != null) {
			AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails.Builder tpd = AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails.newBuilder();
			if (IAMUtil.isValid(polVal)) {
				tpd.setIdleSessionTimeout(IAMUtil.getInt(polVal));
			}
			if (params.getSamlSession() != null) {
				tpd.setDetails(new JSONObject().put("saml_auth", params.getSamlSession()).toString());
			}
			userADT.setUserTokenPairDetails(tpd.build());
		}
		Accounts.UserAllDomainsTokenURI uri = Accounts.getUserAllDomainsTokenURI(zaid, zuid);

		String rawAdt = uri.POST(userADT.build()).getResourceInstance();

		request.setAttribute("X_USER_RAW_ADT", rawAdt);

		String adt = (String) uri.getAttribute("_adt");

		String bdt = (String) uri.getAttribute("_bdt");

		return TokenPairManager.TokenPairAuthHeader.getInstance(zaid, adt, bdt, request.getServerName(), (params.isClientPortalUser()));
	}
	
	/**
	 * Reads the raw ADT that generateAccountsTokenPair stored on the request. It is null if no
	 * pair was generated in this request.
	 */
	public void handleTempTokenDigestForOtherBaseDomains(HttpServletRequest request,boolean isClientAuth) throws ResourceException{
    	String rawAdt = (String) request.getAttribute("X_USER_RAW_ADT");
    	handleTempTokenDigestForOtherBaseDomains(rawAdt, request.getServerName(), isClientAuth);
	}

	/**
	 * Derives the ADT digest from an existing pair header; used on the cookie validation path.
	 */
	public void handleTempTokenDigestForOtherBaseDomains(TokenPairManager.TokenPairAuthHeader header,String baseDomain,boolean isClientAuth) throws ResourceException{
		String digestAdt = com.zoho.accounts.internal.util.Util.getDigestADTFromTokenPair(header);
		handleTempTokenDigestForOtherBaseDomains(digestAdt, baseDomain, isClientAuth);
	}
    
	
    /**
     * Adds a token-pair auth token for the redirect URI's domain and sets its id as the access
     * token. It proceeds for a callback, or when all of these hold: the raw ADT is valid; the
     * request is client auth, or isBDTExitsInDB is false for that domain; and the user is a client
     * user, or the redirect URI does not match baseDomain. Otherwise nothing is added.
     */
    private void handleTempTokenDigestForOtherBaseDomains(String rawAdt,String baseDomain,boolean isClientAuth) throws ResourceException{
    	AuthenticationParams params =this.authResponse.getAuthenticationParams();
    	if(!(params.getIsCallBack() || (com.zoho.accounts.internal.util.Util.isValid(rawAdt) && (isClientAuth || !isBDTExitsInDB(this.user.getParent().getZaid(), this.user.getZuid(), IAMUtil.getDomain(params.getRedirectUri()), rawAdt,params.getAppName())) && (params.isClientUser() || Util.getMatchedDomainForURLs(baseDomain, params.getRedirectUri()) == null))))
    	{
    		return;
    	}
    	String domain = IAMUtil.getDomain(params.getRedirectUri());
    	// Client auth creates a CLIENT token; every other case creates a TEMPORARY one.
    	AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken userTT = AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken.newBuilder().setCreatedDomain(domain).setType(isClientAuth ? AccountsInternalConst.TokenPairAuthoTokenType.CLIENT.getIntValue() : AccountsInternalConst.TokenPairAuthoTokenType.TEMPORARY.getIntValue()).build();
    	String tempTokenDigest = Accounts.getTokenPairAuthTokenURI(this.account.getZaid(), this.user.getZuid(), rawAdt).POST(userTT).getResourceInstance();
    	this.authResponse.setAccessToken(tempTokenDigest);
    }

    /**
     * Overload that treats serviceurl as a URL and reduces it to its domain.
     */
    public static String checkAndGenerateTokenPairAuthToken(String zaid, String zuid,String rawAdt, AccountsInternalConst.TokenPairAuthoTokenType type,String serviceurl) throws ResourceException
    {
    	return checkAndGenerateTokenPairAuthToken(zaid, zuid, rawAdt, type, serviceurl, true);
    }

    /**
     * Returns an existing token of the given type, also matched on domain except for CLIENT. A
     * TEMPORARY token is reused only while it is still valid by its creation time. When none is
     * usable and the ADT exists with fewer tokens than the limit, a new one is created. At or
     * above the limit it throws IAMException Z101; a missing ADT gives null.
     */
    public static String checkAndGenerateTokenPairAuthToken(String zaid, String zuid,String rawAdt, AccountsInternalConst.TokenPairAuthoTokenType type,String serviceurl, boolean isDomainbasedAuthtoken) throws ResourceException
    {
    	Criteria c = new Criteria(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.TYPE, type.getIntValue());
		String domain;
		if (isDomainbasedAuthtoken) {
			domain = IAMUtil.getDomain(serviceurl);
		} else {
			domain = serviceurl;
		}
		if (type != AccountsInternalConst.TokenPairAuthoTokenType.CLIENT)
		{
			c = c.and(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.CREATED_DOMAIN, domain);
		}
    	Accounts.TokenPairAuthTokenURI tokenURI = Accounts.getTokenPairAuthTokenURI(zaid,zuid,rawAdt).getQueryString().setCriteria(c).build();
    	AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken token = tokenURI.GET();
    	if(token != null)
    	{
    		if(type != AccountsInternalConst.TokenPairAuthoTokenType.TEMPORARY)
    		{
    			return token.getAuthToken();
    		}
    		else
    		{
    			if (Util.isTokenPairTempTokenValid(token.getCreatedTime()))
    			{
    				return token.getAuthToken();
    			}
    			// Deletes through the same criteria-bound URI used for the lookup, then falls
    			// through to create a replacement.
    			tokenURI.DELETE();
    		}
    	}
    	long count = Accounts.getTokenPairAuthTokenURI(zaid,zuid,rawAdt).COUNT();
    	// The limit is configurable and defaults to 20. For example, 19 existing tokens allows one
    	// more to be created, while 20 throws.
    	if(count < AccountsConfiguration.getConfigurationTyped("tokenpair.temptoken.count", 20L))
    	{
    		AccountsProto.Account.User.UserAllDomainsToken adToken =  Accounts.getUserAllDomainsTokenURI(zaid,zuid, rawAdt).GET();
    		if(adToken != null)
    		{
    			AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken userTT = AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken.newBuilder().setCreatedDomain(domain).setType(type.getIntValue()).build();
    	    	return Accounts.getTokenPairAuthTokenURI(zaid, zuid,rawAdt).POST(userTT).getResourceInstance();
    		}
    		LOGGER.log(Level.INFO, "@@@@TOKENPAIR: Token is not present " + rawAdt);
    	}
    	else
    	{
    		LOGGER.log(Level.INFO, "@@@@TOKENPAIR: more than allowed threshold temp token generated : " + count);
    		throw new IAMException(IAMException.IAMErrorCode.Z101, "more than allowed threshold temp token generated " + count);
    	}
    	return null;

    }
	
	/**
	 * Merges key and value into the ADT's JSON details, using PUT when details exist and POST when
	 * they don't. Returns the key's previous value, or null. An invalid zaid, zuid, key or value
	 * is only logged. Errors while building or writing are caught and logged, but the initial GET
	 * can still throw ResourceException.
	 */
	public static String addOrUpdateTokenPairAuthtokenDetails(String zaid, String zuid, String rawAdt, String key, String value) throws com.zoho.resource.ResourceException  {
		String oldValueForKey = null;
		if( com.zoho.accounts.internal.util.Util.isValid(zaid) && com.zoho.accounts.internal.util.Util.isValid(zuid) && com.zoho.accounts.internal.util.Util.isValid(key) && com.zoho.accounts.internal.util.Util.isValid(value) ) {
			AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails tokenPairDetails = Accounts.getUserTokenPairDetailsURI(zaid, zuid, rawAdt).GET();
			try {
				JSONObject obj = new JSONObject();
				if(tokenPairDetails != null) {
					obj = new JSONObject(tokenPairDetails.getDetails());
					if (obj.has(key)) {
						oldValueForKey = obj.getString(key);
					}
					obj.put(key,value);
					Accounts.getUserTokenPairDetailsURI(zaid, zuid, rawAdt).PUT(AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails.newBuilder()
							.setDetails(obj.toString()).build());
				}
				else{
					obj.put(key, value);
					Accounts.getUserTokenPairDetailsURI(zaid, zuid, rawAdt).POST(AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails.newBuilder()
							.setDetails(obj.toString()).build());
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while adding/updating tokenpair authtoken details ", e);
			}
		}
		else
		{
			LOGGER.log(Level.SEVERE, "error while adding/updating tokenpair authtoken details zaid :: {0}  zuid :: {1} rawAdt :: {2}  key:: {3}  value :: {4}  ", new Object[]{zaid,zuid,rawAdt,key,value});

		}
		return oldValueForKey;
	}

	/**
	 * Parses a raw token-pair string into a header and looks up its API-type token on the API
	 * ticket domain under the ADT digest. Unlike validateTokenPairAndGetAuthToken, it requires no
	 * BDT match. Returns null when no digest can be derived.
	 */
	public static AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken getTokenPairAPIAuthToken(String tokenPair) throws ResourceException
	{
		TokenPairManager.TokenPairAuthHeader header = TokenPairManager.TokenPairAuthHeader.getInstance(tokenPair, null, false);
		String digestAdt = com.zoho.accounts.internal.util.Util.getDigestADTFromTokenPair(header);
		if(digestAdt != null)
		{
			Criteria c = new Criteria(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.CREATED_DOMAIN, IAMProxy.getAPITicketDomain()).and(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.TYPE, AccountsInternalConst.TokenPairAuthoTokenType.API.getIntValue());
			return Accounts.getTokenPairAuthTokenURI(header.getZaid(),header.getZuid(), digestAdt).getQueryString().setCriteria(c).build().GET();
		}
		return null;
	}
	
	/**
	 * Validates the ADT and BDT digests in the same way as verifyTicketAndSetUser, optionally
	 * checks the base domain, and then returns the API token, creating it when it is missing.
	 */
	public static AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken validateTokenPairAndGetAuthToken(TokenPairManager.TokenPairAuthHeader tokenPairAuth) throws ResourceException
	{
		String digestAdt = com.zoho.accounts.internal.util.Util.getDigestADTFromTokenPair(tokenPairAuth);
		if(digestAdt != null)
		{
			String digestBDT = com.zoho.accounts.internal.util.Util.getDigestBDTFromTokenPair(digestAdt, tokenPairAuth.getBdtToken());
			if(digestBDT != null)
			{
				AccountsProto.Account.User.UserAllDomainsToken userADT = (AccountsProto.Account.User.UserAllDomainsToken) (Object) Accounts.getUserAllDomainsTokenURI(tokenPairAuth.getZaid(), tokenPairAuth.getZuid(), digestAdt).addSubResource(Accounts.RESOURCE.USERBASEDOMAINTOKEN.table(), new Criteria(Accounts.RESOURCE.USERBASEDOMAINTOKEN.BASE_DOMAIN_TOKEN, digestBDT)).GET();
				if(userADT != null && userADT.getUserBaseDomainTokenCount() > 0 )
				{
					// With the base-domain check on (default "true") and a domain on the header,
					// the pair is rejected only when the stored BDT's created domain matches
					// neither the IAM cookie domain nor the header's domain. For example, a BDT
					// created on the cookie domain is accepted from any host.
					if("true".equalsIgnoreCase(com.zoho.accounts.AccountsConfiguration.getConfiguration("enable.tokenpair.basedomain.criteria","true")) && com.zoho.accounts.internal.util.Util.isValid(tokenPairAuth.getDomain()))
					{
						String createdDomain = userADT.getUserBaseDomainToken(0).getCreatedDomain();
						String cookieDomain;
						if(!com.zoho.accounts.internal.util.Util.isValid(cookieDomain = IAMProxy.getIAMCookieDomain()) || !cookieDomain.equals(createdDomain)) 
						{
							if(!tokenPairAuth.getDomain().equals(createdDomain))
							{
								return null;
							}
						}
					}
					Criteria c = new Criteria(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.CREATED_DOMAIN, IAMProxy.getAPITicketDomain()).and(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.TYPE, AccountsInternalConst.TokenPairAuthoTokenType.API.getIntValue());
					AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken apiToken = null;
					// A lookup exception is logged and leaves apiToken null. The finally block
					// then creates a new API token, so the method can still return one.
					try
					{
					  apiToken = Accounts.getTokenPairAuthTokenURI(tokenPairAuth.getZaid(),tokenPairAuth.getZuid(), digestAdt).getQueryString().setCriteria(c).build().GET();
					}
					catch(com.zoho.resource.ResourceException e)
					{
						LOGGER.log(Level.WARNING,"Exception while validating token pair", e);
					}
					finally
					{
					if(apiToken == null)
					{
						AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken tempToken = AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken.newBuilder().setCreatedDomain(IAMProxy.getAPITicketDomain()).setType(AccountsInternalConst.TokenPairAuthoTokenType.API.getIntValue()).build();
						// The POST result is a URI for the new token, so a further GET is needed
						// to return the token itself.
						Accounts.TokenPairAuthTokenURI uri = Accounts.getTokenPairAuthTokenURI(tokenPairAuth.getZaid(),tokenPairAuth.getZuid(), digestAdt).POST(tempToken);
						apiToken = uri.GET();
					}
					}
					return apiToken;
				}
			}
		}
		return null;
	}
	/**
	 * Looks up the header's auth token under a type criteria. With enable.tokenpair.criteria on,
	 * the type is API when the header's domain is the API ticket domain and CLIENT otherwise, and
	 * API also matches the domain. With it off, which is the default, any type except TEMPORARY
	 * matches.
	 */
	public static AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken validateTokenPairAuthToken(TokenPairManager.TokenPairAuthHeader tokenPairAuth) throws ResourceException
	{
		Criteria c=null;
		if(AccountsConfiguration.getConfigurationTyped("enable.tokenpair.criteria",false))
		{
			AccountsInternalConst.TokenPairAuthoTokenType type = IAMProxy.getAPITicketDomain().equals(tokenPairAuth.getDomain()) ? AccountsInternalConst.TokenPairAuthoTokenType.API : AccountsInternalConst.TokenPairAuthoTokenType.CLIENT;
	        c = new Criteria(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.TYPE, type.getIntValue());
	    	if(type != AccountsInternalConst.TokenPairAuthoTokenType.CLIENT)
	    	{
	    		c = c.and(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.CREATED_DOMAIN, tokenPairAuth.getDomain());
	    	}
		}
    	else
    	{
    		c = new Criteria(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.TYPE, Criteria.Comparator.NOT_EQUALS, AccountsInternalConst.TokenPairAuthoTokenType.TEMPORARY.getIntValue());
    	}
		// Invalid ids are only logged; the lookup below still runs with them.
		if(!IAMUtil.isValid(tokenPairAuth.getZaid()) || !IAMUtil.isValid(tokenPairAuth.getZuid()) || !IAMUtil.isValid(tokenPairAuth.getAuthtoken()))
        {
            LOGGER.log(Level.INFO,"Obtained TokenPair AuthHeader is zaid:: {0} , zuid:: {1} ", new Object[] {tokenPairAuth.getZaid(), tokenPairAuth.getZuid()});
        }
    	Accounts.TokenPairAuthTokenURI apiTokenURI = Accounts.getTokenPairAuthTokenURI(tokenPairAuth.getZaid(),tokenPairAuth.getZuid(),"_@DOUBLE_SLASH@",tokenPairAuth.getAuthtoken());
		return apiTokenURI.getQueryString().setCriteria(c).build().GET();
	}
	
	/**
	 * Reads the token-pair cookies for the requested account. If none matches that zaid but
	 * exactly one cookie header exists and its token is an IAM2 ticket, that one is used. When the
	 * pair yields an API token, a domain token for the redirect is issued and true is returned.
	 */
	public boolean validateUsingTokenPair(HttpServletRequest request, AccountsProto.Account requestedAccount, boolean isClientUser, boolean isClientAuth) throws Exception
	{
		TokenPairManager tokenPairManager = TokenPairManager.initFromCookie(request, requestedAccount.getZaid(), isClientUser);

		TokenPairManager.TokenPairAuthHeader tokenPairHeader = (TokenPairManager.TokenPairAuthHeader) tokenPairManager.getAuthHeader(requestedAccount.getZaid());
		if((tokenPairHeader == null) && (tokenPairManager.getAuthHeaders().size() == 1)){
	    if(AuthUtil.isIAM2Ticket(tokenPairManager.getAuthHeaders().get(0).getAuthtoken())){
	    	tokenPairHeader = (TokenPairManager.TokenPairAuthHeader) tokenPairManager.getAuthHeaders().get(0);
	    }
		}
	    AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken token = validateTokenPairAndGetAuthToken(tokenPairHeader);
    	if(token != null)
    	{
    		handleTempTokenDigestForOtherBaseDomains(tokenPairHeader,request.getServerName(), isClientAuth);
    		return true;
    	}
    	return false;
	}
	
	/**
	 * Wraps the servlet response in an IAMResponse and delegates to the full flow.
	 */
	public void validateandGenerateAccountsAgentCookie(HttpServletRequest request, HttpServletResponse response, AuthenticationParams params) throws Exception
	{
		validateandGenerateAccountsAgentCookie(request, new IAMResponse(response));
	}
	
	/**
	 * AJAX requests get the response properties as JSON through the cross-domain wrapper; all
	 * others are redirected to the "url" property.
	 */
	public void commitResponse(HttpServletRequest request, HttpServletResponse response,boolean isAjax) throws IOException, OAuthException
	{
		if (isAjax)
		{
			 AjaxResponse ar = new AjaxResponse(AjaxResponse.Type.JSON).setResponse(response).setData(this.authResponse.getAsProperties());
             response.getWriter().print(CrossDomainUtil.getResponse(request, response, ar.toString(), false));
		}
		else
		{
			response.sendRedirect((String)this.authResponse.getAsProperties().get("url"));
		}
	}
	public Map<String,Object> getCookieParamsAndAsProperties () throws OAuthException{
		return this.authResponse.getAsProperties();
	}
	
	/**
	 * Full flow for issuing agent cookies. ALWAYS_SECURE_ACCESS works as follows: a missing policy
	 * means secure, "0" or "false" means not secure, and any other value means secure. Remember is
	 * TICKET_EXPIRY_DAYS in seconds when sremember is "true"; otherwise it is the minimum
	 * validity.
	 */
	public void validateandGenerateAccountsAgentCookie(HttpServletRequest request, IAMResponse response) throws Exception{
		boolean isSecure = true;
		AccountsProto.Account.Policy policy = Accounts.getPolicyURI(this.user.getParent().getZaid(), "ALWAYS_SECURE_ACCESS").GET();
		if(policy != null)
		{
			isSecure = "0".equals(policy.getPolicyValue()) ? false : !"false".equals(policy.getPolicyValue());
		}
		int remember = "true".equals(request.getParameter("sremember")) ? com.zoho.accounts.AccountsConfiguration.TICKET_EXPIRY_DAYS.daysToSeconds() : com.zoho.accounts.AccountsConfiguration.MINIMUM_TICKET_VALIDITY_DAYS.daysToSeconds();
		
		authResponse.updateCookieDetails(remember, isSecure);
		// Skipped when handleSignUpChecks or an earlier call already validated this instance.
		if (!isValidated)
		{
			validateUser();
		}
		// An error either goes to the temp page or throws OAuthException. After the temp page the
		// error remains, so getAccountsAgentCookieProperties returns at once.
		if (authResponse.hasError())
		{
			LOGGER.log(Level.INFO, "AuthResponse error " + authResponse.getErrroCode());
			handleError();
		}
		getAccountsAgentCookieProperties(request, response);		
	}

	/**
	 * Expects an error code to be set. Redirect-type errors go to handleTempPage; all others throw
	 * OAuthException with the mapped error code.
	 */
	public void handleError() throws ResourceException, Exception{
		if (authResponse.getErrroCode().isRedirectToTempPage())
		{
			handleTempPage();
		}
		else if (authResponse.hasError()) {
			throw new OAuthException(authResponse.getErrroCode().getOAuthErrorCode());
		}
	}
	

}
