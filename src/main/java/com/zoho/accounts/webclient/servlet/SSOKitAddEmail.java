/*
 * Renders the add-secondary-email screen for a caller who is identified only by a temp token in
 * the request. doGet first calls validateTempToken, which resolves the token as a customauth temp
 * token, loads the user who owns it and binds both the user and the token to the current thread.
 * Only then is the template rendered. Every other outcome throws IAMSecurityException with error
 * code Z113, so the screen is never drawn without a resolved user.
 */
package com.zoho.accounts.webclient.servlet;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.IAMSecurityException;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.templateengine.TemplateLoader;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.resource.util.ThreadLocalObjects;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SSOKitAddEmail extends HttpServlet {

	private static final long serialVersionUID = 1L;

	User user = IAMUtil.getCurrentUser();

	private static final Logger LOGGER = Logger.getLogger(SSOKitAddEmail.class.getName());

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {

		// Validation has to run first because it sets the current user and the thread-local token.
		// On failure the exception leaves doGet before any content type or output is written.
		validateTempToken(request);

		response.setContentType("text/html; charset=utf-8");
		Map<String, Object> tagMap = new HashMap<>();

		// The raw parameter is echoed back, so the rendered screen carries the same token string
		// that just passed validation.
		tagMap.put("temp_token", request.getParameter("temp_token"));

		TemplateLoader.loadScreenContent(request, AccountsInternalConst.ScreenFileTemplate.ADD_SECONDARY_EMAIL, tagMap, response.getWriter());

	}

	/**
	 * Returns normally only when the token passes Util.isValid, resolves to an AuthToken and its
	 * parent ZUID maps to a user; every other path reaches one of the two throws.
	 */
	private void validateTempToken(HttpServletRequest request) throws IAMSecurityException {
		try {
			String tempToken = request.getParameter("temp_token");

			if (Util.isValid(tempToken)) {
				AccountsProto.Account.User.AuthToken at = CSPersistenceAPIImpl.validateTempToken(tempToken, AccountsConstants.TokenType.customauth.name());
				if (at != null) {
					User user = Util.USERAPI.getUser(IAMUtil.getLong(at.getParent().getZuid()));
					if (user != null) {
						IAMUtil.setCurrentUser(user);
						// Stored under "temp_authtoken" so code running later on the same request
						// thread can reach the validated token record.
						ThreadLocalObjects.addToThreadLocal("temp_authtoken", at);
						return;
					}
				}
			}
		} catch (IAMException e) {
			LOGGER.log(Level.WARNING, "Exception while validating temp token", e);
			// A lookup failure is logged and then mapped to the same Z113 error as a token that
			// simply did not resolve.
			throw new IAMSecurityException(IAMException.IAMErrorCode.Z113.getErrorCode(), request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
		}
		throw new IAMSecurityException(IAMException.IAMErrorCode.Z113.getErrorCode(), request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
	}

}
