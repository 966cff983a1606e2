/*
 * Serves the page for adding a secondary email. A GET must carry a temp_token parameter, which is
 * validated as a customauth-type token and resolved to the user who owns it. Only then is the page
 * template rendered with the token embedded. Validation sets the current user and stores the token
 * in thread-local storage under "temp_authtoken", so later code on the same thread can use both.
 */
package com.zoho.iam.webclient.handlers.ssokit;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.IAMSecurityException;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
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

/**
 * @exclude
 */
public class SSOKitAddEmail extends HttpServlet {

    private static final long serialVersionUID = 1L;
    User user = IAMUtil.getCurrentUser();
    private static final Logger LOGGER = Logger
    .getLogger(SSOKitAddEmail.class.getName());

    /**
     * Validation runs before the content type is set or anything is written, so a bad token
     * produces an exception instead of a page.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {

        validateTempToken(request);
        response.setContentType("text/html; charset=utf-8");
        Map<String, Object> tagMap = new HashMap<String, Object>();
        tagMap.put("temp_token",request.getParameter("temp_token"));
        TemplateLoader.loadScreenContent(request, com.zoho.accounts.internal.util.AccountsInternalConst.ScreenFileTemplate.ADD_SECONDARY_EMAIL, tagMap, response.getWriter());
    }
    /**
     * Returns normally only when the token is non-blank, validates, and its parent zuid resolves
     * to a user. Every other outcome, including an IAMException, ends in the same Z113 exception
     * carrying the request URI, remote address and Referer.
     */
    private void validateTempToken(HttpServletRequest request) throws IAMSecurityException{
        try {
            String tempToken=request.getParameter("temp_token");
            if (Util.isValid(tempToken)) {
                AccountsProto.Account.User.AuthToken at = CSPersistenceAPIImpl.validateTempToken(tempToken,AccountsConstants.TokenType.customauth.name());
                if(at!=null){
                    User user=  Util.USERAPI.getUser(IAMUtil.getLong(at.getParent().getZuid()));
                    if(user!=null){
                        IAMUtil.setCurrentUser(user);
                        // Puts the validated token where code handling the rest of this request
                        // can read it from thread-local storage.
                        ThreadLocalObjects.addToThreadLocal("temp_authtoken", at);
                        return;
                    }
                }
            }
        } catch (IAMException e) {
            LOGGER.log(Level.WARNING,"Exception while validating temp token", e);
            throw new IAMSecurityException(IAMException.IAMErrorCode.Z113.getErrorCode(),request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
        }
        throw new IAMSecurityException(IAMException.IAMErrorCode.Z113.getErrorCode(),request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
    }


}
