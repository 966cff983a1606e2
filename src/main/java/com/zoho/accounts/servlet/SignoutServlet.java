/*
 * Signs a user out by reading the auth token from the request cookies, resolving its user,
 * validating the redirect target and clearing the IAM cookies. A task on the signout thread pool
 * then deletes the user's all-domains token and gathers remote logout URLs for other cookie
 * domains and SAML service-provider apps, and the servlet waits up to three seconds for it. That
 * task hands its findings to the response phase through the shared remoteLogoutURLs array and
 * through request attributes (idp, idp.logout.needed, idp.mode, user.tokenpair.details). The
 * response is a logout page that fires the collected logouts plus any IdP SAML or JWT logout, a
 * federated-provider logout page, or a plain redirect; POST is handled the same as GET.
 */
package com.zoho.accounts.servlet;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.saml.SAMLEngine;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AuthHeaderManager;
import com.zoho.accounts.TokenPairManager;
import com.zoho.accounts.actions.saml.SamlSpDetails;
import com.zoho.accounts.internal.saml.SamlProviderUtil;
import com.zoho.accounts.internal.signin.jwt.JWTUtil;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.templateengine.TemplateLoader;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.task.TaskExecutor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignoutServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	static final Logger LOGGER = Logger.getLogger(SignoutServlet.class.getName());

	public SignoutServlet() {
		super();
	}

	public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		try {
			String servicename = req.getParameter("servicename");
			String serviceurl = req.getParameter("serviceurl");
			// Only when this attribute is exactly the string "true" is the serviceurl parameter
			// used as given, without the trusted-domain checks below.
			boolean excludeTrustedDomainCheck = "true".equals((String) req.getAttribute("exclude.trusted.domain.check"));

			String tokenPair = null;

			AuthHeaderManager manager = TokenPairManager.initFromCookie(req, null, false);
			manager.setCookieDomain(IAMProxy.getIAMCookieDomain());
			AuthHeader header = null;
			// Only the first auth header is read, and tokenPair stays null when there is none or
			// it has no authtoken.
			if (manager.getAuthHeaders() != null && !manager.getAuthHeaders().isEmpty()) {
				header = manager.getAuthHeaders().get(0);

				if (header.getAuthtoken() != null) {
					tokenPair = header.getAuthtoken();
				}
			}
			LOGGER.log(Level.FINE, "Ticket present in the logout request: {0}", new Object[]{tokenPair != null});
			
			final User user = Util.USERAPI.getTicketUser(tokenPair); // No I18N
			
			// The order matters: the back-to URL is resolved first, then upgraded to HTTPS when
			// IAMUtil.isSecure says so for the user's ZOID, then passed through getTrustedURL for
			// the ZUID; -1 stands in for both ids when no user was resolved.
			if(!excludeTrustedDomainCheck){
				serviceurl = Util.getBackToURL(servicename, serviceurl); // to validate for the redirect uri if it is in trusted domain 	
				
				serviceurl = IAMUtil.isSecure(user != null ?user.getZOID() : -1, serviceurl) ? IAMUtil.toHTTPS(serviceurl) : serviceurl;
				serviceurl = Util.getTrustedURL(user != null ? user.getZUID(): -1, null, serviceurl);
			}
			// A final copy is needed because the anonymous Supplier captures it, while serviceurl
			// itself may be reassigned later for JWT logout.
			final String referrer = serviceurl;
			
			// The task below still reads _iampt from the request; removeIAMCookies receives only
			// names, a domain and the response, so the request's incoming cookies stay readable.
			removeIAMCookies(req, res);
			
			// Filled only inside the async task and read by this thread after the wait below.
			final JSONArray remoteLogoutURLs = new JSONArray();
			try {
			
				ThreadPoolExecutor executor = TaskExecutor.getInstance(TaskExecutor.ExecutorConstants.SignOutExecutor).getThreadPoolInstance();

				String digestADT = com.zoho.accounts.internal.util.Util.getDigestADTFromTokenPair(((TokenPairManager.TokenPairAuthHeader) header));

				CompletableFuture<Void> future = CompletableFuture.supplyAsync(new Supplier<Void>() {
					@Override
					public Void get() {
						try { 
							// The password-confirmation token is deleted on its own; an
							// IAMException here is only logged and does not stop the token cleanup
							// that follows.
							String pcToken = IAMUtil.getCookie(req, "_iampt");
							if(Util.isValid(pcToken)) {
								CSPersistenceAPIImpl.deleteTempToken(pcToken);
							}
						} 
						catch (IAMException e) {
							LOGGER.log(Level.WARNING, "Exception when deleting password confirmation token");
						}
						
						
						try {
							
							if(user != null && IAMUtil.isValid(digestADT)) { 
								// The all-domains token with its base-domain tokens, token-pair
								// details and SAML session indexes is read before the DELETE on
								// the same URI, because every remote logout URL below is built
								// from this snapshot.
								AccountsProto.Account.User.UserAllDomainsToken uadt = (AccountsProto.Account.User.UserAllDomainsToken) (Object) Accounts.getUserAllDomainsTokenURI(user.getZaid(), user.getZuid(), digestADT).getQueryString()
										.addSubResource(Accounts.RESOURCE.USERBASEDOMAINTOKEN.table())
										.addSubResource(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.table())
										.addSubResource(Accounts.RESOURCE.USERTOKENPAIRDETAILS.table())
										.addSubResource(Accounts.RESOURCE.SAMLAPPSESSIONINDEX.table()).build().GET();

								Accounts.UserAllDomainsTokenURI userAllDomainsTokenURI = Accounts.getUserAllDomainsTokenURI(user.getZaid(), user.getZuid(),digestADT);
								// The delete carries the client IP, the validated referrer and the
								// User-Agent of the signout request.
								userAllDomainsTokenURI.setRemoteIp(req.getRemoteAddr());
								userAllDomainsTokenURI.addHeader("Referer", referrer);
								userAllDomainsTokenURI.addHeader("User-Agent", req.getHeader("User-Agent"));
								userAllDomainsTokenURI.DELETE();
								
								
								if (uadt != null) {
									for (AccountsProto.Account.User.UserAllDomainsToken.UserBaseDomainToken bdt : uadt.getUserBaseDomainTokenList()) {
										// Each base-domain token created on a domain other than
										// the current IAM cookie domain yields an HTTPS remote
										// logout URL on that domain; the nocache value is the
										// current time in milliseconds.
										if (IAMUtil.isValid(bdt.getCreatedDomain()) && !bdt.getCreatedDomain().equals(IAMProxy.getIAMCookieDomain())) {
											String remoteLogoutURL = "https://" + bdt.getCreatedDomain() + "/IAMRemoteServiceLogout?nocache=" + new Date().getTime();
											remoteLogoutURLs.put(remoteLogoutURL);
										}
									}
									
									// signinInfo is split on "-", and its second part is the
									// primary sign-in mode as an int string; for example "a-3"
									// gives ["a","3"] and sets idp to "3".
									List<String> modeOfSignIn = IAMUtil.isValid(uadt.getSigninInfo()) ? new ArrayList<>(Arrays.asList(uadt.getSigninInfo().split("-"))) : new ArrayList<>();
									if (modeOfSignIn.size() >= 2) {
										req.setAttribute("idp",modeOfSignIn.get(1));
									}

									if (user.isOrgUser() ) {
										// IdP logout is considered only for org users when no
										// saml.response.redirection map is already on the request.
										if (IAMUtil.isValid(uadt.getSigninInfo()) && req.getAttribute("saml.response.redirection") == null && modeOfSignIn != null && modeOfSignIn.size() >= 2) { 
											AccountsConstants.SignInPrimaryModes primaryModes = AccountsConstants.SignInPrimaryModes.valueOfInt(IAMUtil.getInt(modeOfSignIn.get(1)));
											// Only SAML and JWT primary modes mark the IdP logout;
											// the attributes set here are read by the request
											// thread after future.get returns.
											if(AccountsConstants.SignInPrimaryModes.SAML == primaryModes || AccountsConstants.SignInPrimaryModes.JWT == primaryModes) {
												req.setAttribute("idp.logout.needed", "true");
												req.setAttribute("idp.mode", primaryModes);
												req.setAttribute("user.tokenpair.details", uadt.getUserTokenPairDetails());
											}
										}

										//saml app logout urls
										List<AccountsProto.Account.User.UserAllDomainsToken.SamlAppSessionIndex> sessionIndexList = uadt.getSamlAppSessionIndexList();
										if(sessionIndexList!=null) {
											List<SamlSpDetails> apps = SamlProviderUtil.getSamlAppsofUser(user.getZuid());
											if (apps != null && apps.size() > 0) {
												// Session indexes are grouped by app id; for example
												// (A,s1),(A,s2),(B,s3) becomes {A:[s1,s2], B:[s3]}.
												Map<String, List<String>> sessionIndexMap = sessionIndexList.stream().collect(Collectors.groupingBy(AccountsProto.Account.User.UserAllDomainsToken.SamlAppSessionIndex::getAppId, Collectors.mapping(AccountsProto.Account.User.UserAllDomainsToken.SamlAppSessionIndex::getSessionIndex, Collectors.toList())));
												// String.valueOf turns a missing app_id into "null",
												// so that case excludes no real app.
												String currentAppID = String.valueOf(req.getAttribute("app_id"));

												for (SamlSpDetails app : apps) {
													if (sessionIndexMap.containsKey(app.getAppId())) {
														String spLogoutUrl = app.getLogoutUrl();
														// Apps with no valid logout URL and the app the
														// signout came from are skipped.
														if (IAMUtil.isValid(spLogoutUrl) && !app.getAppId().equals(currentAppID)) {
															spLogoutUrl = IAMUtil.toHTTPS(spLogoutUrl);
															String lreq = SamlProviderUtil.setLogoutRequest(app, user.getVerifiedPrimaryEmail(), new JSONArray(sessionIndexMap.get(app.getAppId())));
															spLogoutUrl = spLogoutUrl + (spLogoutUrl.indexOf('?') == -1 ? "?" : "&");
															remoteLogoutURLs.put(spLogoutUrl + "SAMLRequest=" + Util.encode(lreq));
														}
													}
												}
											}
										}
									}
								}		
							}
						} 
						catch (Exception e) {
							LOGGER.log(Level.WARNING, " Exception while fetching ADT tokens", e);
						}
						return null;
					}
				}, executor);
				// The wait is bounded at three seconds; a timeout or an exception from the task is
				// logged by the catch below and signout goes on with whatever remote URLs were
				// collected.
				future.get(3, TimeUnit.SECONDS);
			} 
			catch (Exception e) {
				LOGGER.log(Level.WARNING,"@@@@@Exception while getting completable future deletion of ticket from db during signout",e);
			}

			res.setHeader("Clear-Site-Data", "*");
			LOGGER.log(Level.FINE, "The user in the logout request is {0}", new Object[]{user});

			Map<String, Object> samlTagMap = null;
			// String.valueOf maps a missing attribute to "null", so only an explicit "true" enters
			// IdP logout.
			if("true".equals(String.valueOf((req.getAttribute("idp.logout.needed"))))) {
				AccountsConstants.SignInPrimaryModes primaryModes = (AccountsConstants.SignInPrimaryModes) req.getAttribute("idp.mode");
				// For JWT, the validated serviceurl and the contact email are placed on the
				// request, and serviceurl is replaced by the IdP logout redirect built from them.
				if(primaryModes != null && primaryModes == AccountsConstants.SignInPrimaryModes.JWT) {
					AccountsProto.Account.AuthDomain.JWTConfiguration jwt = JWTUtil.getHighPriorityJWTAuthDomain(user);
					if(jwt != null && jwt.hasLogoutUrl()) {
						req.setAttribute("serviceurl", serviceurl);
						req.setAttribute("loginid", user.getContactEmail());
						serviceurl = JWTUtil.generateJWTRdirectURL(jwt, JWTUtil.JWTRequestType.LOGOUT_REQUEST, req);
					}
				}
				else {
					// Any other marked mode is treated as SAML; the login email and session id
					// from the token pair's saml_auth details override the contact email and null
					// when present.
					AccountsProto.Account.AuthDomain.Saml saml = Util.getSamlAuthDomainForUser(user);    
					if (saml != null && saml.getIsSamlLogoutEnabled()) {
						try {
							String loginEmail = user.getContactEmail();
							String sessionId = null;

							AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails tokenPairDetails = (AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails) req.getAttribute("user.tokenpair.details");
							if(tokenPairDetails != null && tokenPairDetails.hasDetails()) {
								JSONObject tokenDetails = new JSONObject(tokenPairDetails.getDetails());
								if(tokenDetails.has("saml_auth")) {
									JSONObject samlDetails = tokenDetails.optJSONObject("saml_auth");
									if(samlDetails.has("email_id")) {
										loginEmail = samlDetails.optString("email_id");
									}
									sessionId = samlDetails.optString("session_id");
								}
							}

							String idpLogoutRequest = SAMLEngine.getSAMLLogoutRequest(user.getZuid(), saml, loginEmail, sessionId);
							// The base64 of serviceurl travels with the SAML logout request so the
							// flow can return to the service afterwards.
							samlTagMap = SAMLEngine.converToTemplateMap(saml.getSamlLogoutUrl(), "SAMLRequest", idpLogoutRequest, IAMUtil.BASE64_ENCODE(serviceurl.getBytes()));
						} 
						catch (Exception e) {
							LOGGER.log(Level.SEVERE,"@@@@@Exception in SAML logout request", e);
						}
					}
				}
			}
			else {
				// Without an IdP logout, a SAML response redirection map placed on the request
				// elsewhere, or null, is used instead.
				samlTagMap = (Map<String, Object>) req.getAttribute("saml.response.redirection");
			}
		
			Map<String, Object> tagMap = new HashMap<>();
			//Common logout
			if (remoteLogoutURLs.length() > 0 || samlTagMap != null) {
				if (remoteLogoutURLs.length() > 0) {
					LOGGER.log(Level.FINE, "Remote logout urls {0}", new Object[]{remoteLogoutURLs});
					tagMap.put("remotelogouturls", remoteLogoutURLs);
				}
				if(samlTagMap != null) {
					tagMap.putAll(samlTagMap);
				}
				else {
					tagMap.put("serviceurl", serviceurl);
				}
				res.setContentType("text/html; charset=utf-8");
				TemplateLoader.loadScreenContent(req, AccountsInternalConst.ScreenFileTemplate.LOGOUT, tagMap, res.getWriter());
				return;	
			}
			//Federated identity provider page logout
			else if(user != null && req.getAttribute("idp") != null) {
				// The federated logout page is shown only for modes that are neither SAML nor an
				// IdP reported as Zoho by isIDPZoho.
				AccountsConstants.SignInPrimaryModes mode = AccountsConstants.SignInPrimaryModes.valueOfInt(IAMUtil.getInt(req.getAttribute("idp").toString()));
				if(AccountsConstants.SignInPrimaryModes.SAML != mode && !mode.isIDPZoho()) {
					tagMap.put("username",user.getFirstName());
					tagMap.put("idp",mode.name());
					tagMap.put("serviceurl", serviceurl);
					res.setContentType("text/html; charset=utf-8");
					TemplateLoader.loadScreenContent(req, AccountsInternalConst.ScreenFileTemplate.FEDERATED_LOGOUT, tagMap, res.getWriter());
					return;
				}
			}
			// With nothing extra to log out, the browser is sent straight to the validated service
			// URL.
			res.sendRedirect(serviceurl);
		} 
		catch (IAMException e) {
			// On an IAMException only a log entry is made and no response body or redirect is
			// written.
			LOGGER.log(Level.WARNING, "@@@@@Exception in logout", e);
		}
		
		
	}

	/**
	 * Removes each request cookie whose name is in the exact-name list or starts with any listed
	 * prefix, scoped to the request's server name. A request without cookies returns before the
	 * P3P header is set, and a name matching several prefixes is removed once per match.
	 */
	private static void removeIAMCookies(HttpServletRequest request, HttpServletResponse response) {
		Cookie[] cs = request.getCookies();
		if (cs == null) {
			return;
		}
		response.setHeader("P3P", "CP=\"CAO PSA OUR\"");
		List<String> cookies = AccountsInternalConst.Cookies.getCookies();
		List<String> startsWithCookies = AccountsInternalConst.Cookies.getStartsWithCookies();
		for (Cookie c : cs) {
			if (cookies.contains(c.getName())) {
				String domain = request.getServerName();
				IAMUtil.removeCookie(c.getName(), domain, response);
			} 
			else {
				for (String swcookie : startsWithCookies) {
					if (c.getName().startsWith(swcookie)) {
						String domain = request.getServerName();
						IAMUtil.removeCookie(c.getName(), domain, response);
					}
				}
			}
		}
	}

	/**
	 * POST signout goes through exactly the same flow as GET.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doGet(req, resp);
	}

}
