/*
 * Servlet filter that applies the per-URL checks of an AccountsActionRule to requests wrapped by
 * the security layer, then passes them down the chain. In order, it checks readiness, validates an
 * OAuth or temp token and sets the current user, enforces the user-needed redirect, checks the
 * re-authentication cookie, enforces HTTPS and adds the Referrer-Policy header. A failed check
 * either throws IAMSecurityException or writes a redirect or JSON reply and returns without
 * calling the chain. Current user, temp token and log details are stored in thread-locals for
 * later code, and the finally block clears the temp token state.
 */
package com.adventnet.iam.internal.filter;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OAuthToken;
import com.adventnet.iam.User;
import com.adventnet.iam.filter.AuthenticationProviderImpl;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.internal.AuthenticationUtil;
import com.zoho.accounts.internal.UserTempTokenDetails;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.logs.LogsThreadLocal;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.util.ThreadLocalObjects;
import com.zoho.resource.util.logs.Tracker;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountsFilter implements Filter {

	private static final Logger LOGGER = Logger.getLogger(AccountsFilter.class.getName());

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

	}

	@Override
	public void doFilter(ServletRequest request1, ServletResponse response1, FilterChain filterChain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) request1;
		HttpServletResponse response = (HttpServletResponse) response1;
		Tracker.setRequestStartTime();
		try {
			// Requests that are not SecurityRequestWrapper instances skip all checks and go
			// straight to the chain.
			if (request1 instanceof SecurityRequestWrapper) {
				SecurityRequestWrapper wrapper = SecurityRequestWrapper.getInstance(request);
				if (wrapper != null) {
					// When setup is not ready the method returns without calling the chain and
					// without writing a response.
					if(!AccountsSetup.getInstance().isAccountsReadyToServe()) {
						return;
					}
					// The cast requires every URL rule reaching this filter to be an
					// AccountsActionRule.
					AccountsActionRule action = (AccountsActionRule) wrapper.getURLActionRule();

					// Labelled so the OAuth case can leave the whole temp token block, skipping
					// the cookie and ticket validation below.
					tempTokenCheck:
					if (action.isTempValidateRequired() || action.isTempValidateOptional()) {
						AccountsConstants.TokenType tType = AccountsConstants.TokenType.getTokenType(action.getAuthType());
						String token = null;
						switch (tType) {
						case oauth:
							// OAuth temp validation is accepted only on rules marked as API.
							if (!action.isAPI()) {
								LOGGER.log(Level.WARNING,"@@@@action rule is not cast as API@@@@");
								throw new IAMSecurityException(IAMException.IAMErrorCode.Z113.getErrorCode(),request.getRequestURI(),
										request.getRemoteAddr(),request.getHeader("Referer"));
							}
							AuthHeader aheader = AuthenticationProviderImpl.getAuthrizationHeader(request);
							if (aheader != null) {
								// A header with any other scheme is not rejected here; no user is
								// set and the block is left through the break below.
								if (aheader.getScheme() == AuthHeader.Scheme.oauthtoken) {
									String oauthtoken = aheader.getAuthtoken();
									try {
										OAuthToken oAuthToken = com.adventnet.iam.internal.Util.oAuthInternalAPI.validate(oauthtoken, "AaaServer", request.getRemoteAddr(), request.getHeader("User-Agent"));
										AccountsInternalConst.OAuthConstants.OAuthClientType type = AccountsInternalConst.OAuthConstants.OAuthClientType.getClienType(oAuthToken.getClientType());
										// Tokens of integration-based client types are refused
										// with Z113 even when they validate.
										if(type.isIntegrationBasedClient()) {
											LOGGER.log(Level.WARNING,"@@@@Access using internal client type@@@@");
											throw new IAMSecurityException(IAMException.IAMErrorCode.Z113.getErrorCode(),request.getRequestURI(),
													request.getRemoteAddr(),request.getHeader("Referer"));
										}
										// The current user, log info and token type are set only
										// when the token carries a user; otherwise the request
										// continues with no user.
										if (oAuthToken.getUser() != null) {
											IAMUtil.setCurrentUser(oAuthToken.getUser());
											LogsThreadLocal.setUserInfo(AuthenticationProviderImpl.encrypt(aheader.getAuthtoken(),oAuthToken.getUser().getZuid()), oAuthToken.getUser().getZuid(), String.valueOf(oAuthToken.getUser().getZOID()));
											IAMUtil.setCurrentTokenType(IAMUtil.TokenType.OAUTHTOKEN);
											AccountsUtil.setCurrentOAuthToken(oAuthToken);
										}
									} catch (IAMException e) {
										// A validation failure maps to Z101, not Z113 as for a
										// missing or wrong header.
										LOGGER.log(Level.WARNING,"@@@@Exception while getting oauthtoken ",e);
										throw new IAMSecurityException(IAMException.IAMErrorCode.Z101.getErrorCode(),request.getRequestURI(),
												request.getRemoteAddr(),request.getHeader("Referer"));
									}
								}
							} else {
								LOGGER.log(Level.WARNING,"@@@@OAuthHeader not received@@@@");
								throw new IAMSecurityException(IAMException.IAMErrorCode.Z113.getErrorCode(),request.getRequestURI(),
										request.getRemoteAddr(),request.getHeader("Referer"));
							}						

							// OAuth requests skip the temp token validation below
							break tempTokenCheck;
						// No break: mobileLogin falls into default, so only the token value
						// differs from other types.
						case mobileLogin:
							token = request.getParameter("access_token");
						default:
							break;
						}
						// Every non-OAuth type, mobileLogin included when access_token is absent,
						// falls back to the _iamtt cookie.
						token = (token == null) ? IAMUtil.getCookie(request, "_iamtt") : token;

						// A missing token is fatal only on required rules; optional rules continue
						// with a null token.
						if (!Util.isValid(token) && action.isTempValidateRequired()) {
							LOGGER.log(Level.WARNING,"@@@@Exception in Authenticating user. Temp Token cookie is null");
							throw new IAMSecurityException(IAMException.IAMErrorCode.Z113.getErrorCode(),request.getRequestURI(),
									request.getRemoteAddr(),request.getHeader("Referer"));
						}
						try {
							// A null token is never sent for validation; tempToken simply stays
							// null.
							AccountsProto.Account.User.AuthToken tempToken = token != null
									? CSPersistenceAPIImpl.validateTempToken(token, action.getAuthType())
									: null;
							// The custom auth flag is set whether or not a token was found.
							if (action.getAuthType().equals(AccountsConstants.TokenType.customauth.dbValue())) {
								ThreadLocalObjects.addToThreadLocal("custome_auth_mode", "true");
							}

							if (action.isTempValidateRequired() && tempToken == null) {
								throw new IAMSecurityException(IAMException.IAMErrorCode.Z113.getErrorCode(),request.getRequestURI(),
										request.getRemoteAddr(),request.getHeader("Referer"));
							}

							// If no user matches the ZUID, the token is still stored below but no
							// current user is set.
							if (tempToken != null) {
								String zuid = tempToken.getParent().getZuid();
								User user = Util.USERAPI.getUserFromZUID(zuid);
								if (user != null) {
									LogsThreadLocal.setUserInfo(
											AuthenticationProviderImpl.encrypt(tempToken.getToken(), user.getZuid()),
											user.getZuid(), String.valueOf(user.getZOID()));
									IAMUtil.setCurrentUser(user);
								}
							}

							// Stored even when null, so later code reads the current request's
							// outcome.
							ThreadLocalObjects.addToThreadLocal("temp_authtoken", tempToken);
							// a sign-in step's ticket carries the details of the step it finishes
							if (tempToken != null && tType == AccountsConstants.TokenType.tmpticket) {
								AuthenticationUtil.setTempTokenDetails(new UserTempTokenDetails(tempToken.getAuthTokenDetails().getDetails(), tempToken.getToken()));
							}

						}catch (Exception e) {
							// Any failure, including the Z113 thrown just above, removes the
							// _iamtt cookie; optional rules then continue without a user.
							IAMUtil.removeCookie(request, response, "_iamtt");
							if (action.isTempValidateRequired()) {
								LOGGER.log(Level.WARNING,"@@@@FEDERATED SIGNIN EXCEPTION IN FILTER: Exception in Authenticating user. Temp Token is not valid", e);
								throw new IAMSecurityException(IAMException.IAMErrorCode.Z113.getErrorCode(),request.getRequestURI(),
										request.getRemoteAddr(),request.getHeader("Referer"));
							}
						}
					}
					// Runs after token handling, so a user set from an OAuth or temp token
					// satisfies it.
					if (action.isUserNeeded()) {
						if (IAMUtil.getCurrentUser() == null) {
							response.sendRedirect("/");
							return;
						}
					}
					Long time = IAMUtil.getLong(action.getTime());
					// The validity is in seconds; for example, 300 gives a window of 300000 ms at
					// the age check below.
					time = (time == -1L)? AccountsConfiguration.PASSWORD_TOKEN_VALIDITY.toIntValue() : time;

					// On optional URLs re-authentication is enforced only when a user is already
					// signed in.
					if (action.isReAuthNeeded() && Util.isPwdVerificationNeeded(time) && (!action.isOptionalURL() || IAMUtil.getCurrentUser() != null)) {

						String pwd_token = IAMUtil.getCookie(request, "_iampt");
						try {
							AccountsProto.Account.User.AuthToken at = IAMProxy.getInstance().getAuthAPI().validateReAuthToken(pwd_token);
							if (at != null) {
								// For example, with time 300, a token created 301 seconds ago is
								// treated as absent.
								boolean isValid = (System.currentTimeMillis() - at.getCreatedTime()) <= (time * 1000L);
								at = isValid ? at : null;
								// A valid token belonging to another ZUID removes the _iampt
								// cookie and fails with PP114.
								if(at != null && !at.getParent().getZuid().equals(IAMUtil.getCurrentUser().getZuid())){
									LOGGER.log(Level.SEVERE,"Wrong User access");
									IAMUtil.removeCookie(response, "_iampt");
									throw new IAMSecurityException(IAMException.IAMErrorCode.PP114.getErrorCode(),request.getRequestURI(),
											request.getRemoteAddr(),request.getHeader("Referer"));
								}
							}


							// A cookie that was present but invalid or expired is removed so it is
							// not sent again.
							if (at == null && Util.isValid(pwd_token)) {
								IAMUtil.removeCookie(response, "_iampt");
							}

							if (at == null) {
								boolean isajax = false, isMobile = action.isMobile();

								isajax=  Boolean.valueOf(request.getParameter("is_ajax"));
								// Ajax and API callers get a JSON error with status 200; the
								// redirect path depends on the enable.newsignin setting.
								if (isajax || action.isAPI()) {
									response.setStatus(200);
									JSONObject jsonresp = new JSONObject();

									jsonresp.put("response", "error");
									jsonresp.put("code", IAMException.IAMErrorCode.PP112);
									jsonresp.put("cause", "invalid_password_token");
									String redirect_uri = null;
									if ("true".equalsIgnoreCase(
											AccountsConfiguration.getConfiguration("enable.newsignin", "false"))) {
										redirect_uri = "/signin/v1/relogin";
									} else {
										redirect_uri = "/account/relogin";
									}
									jsonresp.put("redirect_url", redirect_uri);
									jsonresp.put("mobile", isMobile);
									response.getWriter().print(jsonresp);
									return;
								}
								// Browser requests with a user are redirected to relogin with the
								// full URL, query included, as serviceurl; with no user,
								// processing continues to the later checks.
								if(IAMUtil.getCurrentUser()!=null) {
									String url = request.getRequestURL().toString();
									String queryString = request.getQueryString();
									url = (queryString != null) ? url+"?"+queryString : url;

									response.sendRedirect(
											request.getContextPath() + "/account/relogin?serviceurl="
													+ Util.encode(url)+"&ismobile="+isMobile
											);
									return;
								}
							}
						} catch (IAMException | JSONException e) {
							// Both IAMException and JSONException map to PP112.
							LOGGER.log(Level.SEVERE, "Exception in temp password confirmation token. PasswordConfirmation cookie is not valid", e);
							throw new IAMSecurityException(IAMException.IAMErrorCode.PP112.getErrorCode(),request.getRequestURI(),
									request.getRemoteAddr(),request.getHeader("Referer"));
						}
					}
					// Requests from private IPs are exempt; the scheme is taken from the wrapper.
					if (action.isHttpsRequired() && !IAMUtil.isPrivateIP(request) && !("https".equalsIgnoreCase(wrapper.getScheme()))) {
						LOGGER.log(Level.SEVERE, "HTTPS only URL \"{0}\" is invoked via HTTP", wrapper.getRequestURI());
						throw new IAMSecurityException("HTTPS_ONLY_URL",wrapper.getRequestURI(),
								wrapper.getRemoteAddr(),wrapper.getHeader("Referer"));
					}
					if(action.isReferrerBlockNeeded()) {
						response.addHeader("Referrer-Policy", "origin");
					}
				}
			}
			// Reached only when every enabled check passed or did not apply.
			filterChain.doFilter(request, response);
		} finally {
			// Clears the per-thread temp token and the IAM beans' results of this request even when the chain
			// throws, so a pooled thread never carries them into the next request.
			ThreadLocalObjects.addToThreadLocal("temp_authtoken",null);
			AuthenticationUtil.setTempTokenDetails(null);
			com.adventnet.zoho.BeanProxy.clearBeanProxyThreadLocal();
		}
	}

	@Override
	public void destroy() {

	}

}
