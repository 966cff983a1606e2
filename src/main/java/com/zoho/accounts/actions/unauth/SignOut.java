/*
 * Signs users out by clearing cookie-based auth headers and tokens, with optional SAML logout per
 * org. logOutAndRedirect removes the IAM cookie headers for non-client users, then the token-pair
 * headers for the chosen domain. After that it either hands off to SAML logout or redirects to the
 * OAuth redirect URI. deleteClientAuthToken deletes one authtoken of a client-type account and
 * replies in JSON. removeClientPortalUserCookies clears client-portal token-pair cookies on the
 * request's host.
 */
package com.zoho.accounts.actions.unauth;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AuthHeaderManager;
import com.zoho.accounts.TokenPairManager;
import com.zoho.accounts.actions.ZohoActionSupport;
import com.zoho.accounts.ajax.AjaxResponse;
import com.zoho.accounts.internal.OAuthException;
import com.zoho.accounts.internal.OAuthParams;
import com.zoho.resource.Criteria;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SignOut extends ZohoActionSupport{
	private static final long serialVersionUID = -3080248166588994213L;
	private static final Logger LOGGER = Logger.getLogger(SignOut.class.getName());
	
	public void logOutAndRedirect() throws ServletException {
		try {
			OAuthParams params = new OAuthParams(this.request);
			String zaid = request.getParameter("zaid");
			// The email is read before any auth headers are removed; the SAML logout forward needs
			// it.
			String email =  IAMUtil.getCurrentUser() != null ? IAMUtil.getCurrentUser().getPrimaryEmail() : null;
			// Without a zaid, the shared IAM cookie domain is cleared; with one, the request's own
			// host name is cleared.
			String domain = !Util.isValid(zaid) ? IAMProxy.getIAMCookieDomain() : request.getServerName();
			if(!params.isClientUser()) {
				AuthHeaderManager manager = AuthHeaderManager.initFromCookie(request, AuthHeaderManager.getIAMCookieName());
				manager.setCookieDomain(domain);
				AuthHeaderManager.removeAuthHeaderForAuthHeaderManager(this.request, this.response,manager, zaid);
			}

			AuthHeaderManager manager = TokenPairManager.initFromCookie(request, zaid,params.isClientUser());
			manager.setCookieDomain(domain);
			AccountsProto.Account.AuthDomain.Saml saml = null;
			if(zaid!=null) {
				try {
					saml = Util.ORGAPI.getSaml(zaid, "saml");
					if(saml!=null && saml.getIsSamlEnabled()) {
						// For SAML-enabled orgs, the first token-pair header yields a digest used
						// to fetch that user's token-pair details. These are put on the request
						// for the SAML logout handler, before the headers are removed below.
						if(!manager.getAuthHeaders().isEmpty()) {
							String digestADT= com.zoho.accounts.internal.util.Util.getDigestADTFromTokenPair((TokenPairManager.TokenPairAuthHeader) manager.getAuthHeaders().get(0));
							User user = IAMUtil.getCurrentUser();
							if(digestADT!=null && user!=null) {
								AccountsProto.Account.User.UserAllDomainsToken uadt = Accounts.getUserAllDomainsTokenURI(user.getZaid(), Long.valueOf(user.getZUID()), digestADT).getQueryString().addSubResource(Accounts.RESOURCE.USERTOKENPAIRDETAILS.table()).build().GET();
								if(uadt!=null) {
									request.setAttribute("user.tokenpair.details", uadt.getUserTokenPairDetails());
								}
								
							}
						}
					}

				} catch(Exception e) {
					LOGGER.log(Level.WARNING, "Exception while geting saml logout :: {0}", e);
				}
			}
			// Token-pair headers are removed for every path; SAML lookup failures are only logged
			// above, so they do not stop this step.
			AuthHeaderManager.removeAuthHeaderForAuthHeaderManager(this.request, this.response,manager, zaid);
			try {
				// SAML handling applies only when a logout URL is configured for the org.
				if(saml!=null && saml.getIsSamlEnabled() && saml.getSamlLogoutUrl()!=null) {
					// SP-initiated logout is forwarded when it is enabled and an email was
					// captured; otherwise the browser is redirected to the SAML logout URL.
					if(saml.getIsSamlLogoutEnabled() && email!=null) {
						request.setAttribute("user.email", email);
						request.getRequestDispatcher("/accounts/csamlsp/logout/sp/"+ zaid).forward(request, response);

					} else {
						response.sendRedirect(saml.getSamlLogoutUrl());
					}
					// Returning here keeps the default redirect below from being sent after the
					// forward or redirect.
					return;
				}
			} catch(Exception e) {
				LOGGER.log(Level.WARNING, "Exception while geting saml logout :: {0}", e);
			}

			response.sendRedirect(params.getRedirectUri());
		} catch (IOException ex) {
			LOGGER.log(Level.WARNING, "Exception while signing out :: {0}", ex);
			throw new ServletException(ex.getMessage(), ex);
		}
	}

	/**
	 * Deletes an authtoken for a client account, reading the account id from "portal" and the
	 * token from "authtoken" or "AUTHTOKEN".
	 */
	public void deleteClientAuthToken() throws IOException {
		String zaid = request.getParameter("portal");
		String authToken = request.getParameter("authtoken");
		authToken = authToken == null ? request.getParameter("AUTHTOKEN") : authToken;

		AjaxResponse ar = new AjaxResponse(AjaxResponse.Type.JSON).setResponse(response);
		try {
			AccountsProto.Account c_acc = Accounts.getAccountURI(zaid).GET();
			// Only accounts of type CLIENT are accepted; others get invalid_account.
			if(c_acc == null || !c_acc.getAccountType().equals(AccountsConstants.AccountType.CLIENT.name())) {
				ar.addError("reason", OAuthException.OAuthErrorCode.invalid_account.name());
			} else {
				// The delete is limited to tokens of type authtoken, and its boolean result is
				// returned as "response".
				boolean isDeleted = Accounts.getAuthTokenURI(zaid, "_@DOUBLE_SLASH@", authToken)
						.getQueryString()
						.setCriteria(new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE, AccountsConstants.TokenType.authtoken.dbValue()))
						.build().DELETE();
				ar.addToData("response", isDeleted);
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while deleting Client authtoken", e);
			ar.addError("reason", OAuthException.OAuthErrorCode.internal_error_occured.name());
		}
		response.getWriter().print(ar.toString());
	}

	public static void removeClientPortalUserCookies(HttpServletRequest req, HttpServletResponse res, String zaid) {
		// Passing true loads the client-user token pairs for this zaid, and they are cleared on
		// the request's host name rather than the shared cookie domain.
		AuthHeaderManager manager1 = TokenPairManager.initFromCookie(req, zaid, true);
		manager1.setCookieDomain(req.getServerName());
		AuthHeaderManager.removeAuthHeaderForAuthHeaderManager(req, res, manager1, zaid);
	}
}
