/*
 * Answers a GET that exchanges a temporary token-pair ticket, sent in the Z-Authorization header,
 * for two cookie values under a given service domain. The servicedomain parameter is checked
 * first; then the header is parsed and its token is passed with the domain to
 * validateTokenPairTempTicket. The returned string is split on ':' and its third field on '#'. The
 * first two pieces become values under the configured ADT and BDT cookie names in a success JSON
 * object. Other outcomes end in one shared error print, and IAM exceptions are logged and answered
 * with an exception response.
 */
package com.zoho.accounts.servlet;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AuthHeaderManager;
import com.zoho.accounts.actions.rest.RESTActionsUtil;
import com.zoho.resource.AuthHeader;

import java.io.IOException;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONWriter;

public class ValidateTempTicket extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(ValidateTempTicket.class.getName());

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            String errorCode = null;
            AuthHeader authHeader;
            String serviceDomain = request.getParameter("servicedomain");
            // A missing or blank domain gives O104 before the header is looked at.
            if(!IAMUtil.isValid(serviceDomain)) {
                errorCode = IAMException.IAMErrorCode.O104.getDescription();
            }
            else {
                if(IAMUtil.isValid(request.getHeader("Z-Authorization")) && ((authHeader = AuthHeaderManager.initFromAuthorizationHeaderForAPI(request)) != null)) {
                    String tokenPair = IAMProxy.getInstance().getAuthAPI().validateTokenPairTempTicket( authHeader.getAuthtoken(), serviceDomain);
                    if(IAMUtil.isValid(tokenPair)) {
                        // Example: a result "a:b:x#y" splits into three fields, and the third,
                        // "x#y", splits into "x" and "y", which become the ADT and BDT values.
                        String[] ids = tokenPair.split(":");
                        // With fewer than three fields, or fewer than two '#' pieces below,
                        // errorCode keeps the value it already had and control drops to the shared
                        // error print.
                        if(ids.length > 2) {
                            String[] tokenpair = ids[2].split("#");
                            if(tokenpair.length >= 2) {
                                StringWriter stringWriter = new StringWriter();
                                new JSONWriter(stringWriter).object().key("status").value("success")
                                                                           .key("message").object()
                                                                                          .key(AccountsConfiguration.IAM_ADT_COOKIE_NAME.toStringValue()).value(tokenpair[0])
                                                                                          .key(AccountsConfiguration.IAM_BDT_COOKIE_NAME.toStringValue()).value(tokenpair[1])
                                                                                          .endObject()
                                                                           .endObject();
                                response.getWriter().print(stringWriter.toString());
                                // Returning here skips the shared error print.
                                return;
                            }
                        }
                        
                    }
                    else {
                        // An empty or blank result from the validator is reported as T101.
                        errorCode = IAMException.IAMErrorCode.T101.getDescription();
                    }
                }
                else {
                    errorCode = IAMException.IAMErrorCode.A104.getDescription();
                }
            }
            // One print serves every failure branch above.
            response.getWriter().print(RESTActionsUtil.sendErrorResponse(errorCode));
        }
        catch(IAMException e1) {
            LOGGER.log(Level.SEVERE,e1.getMessage(),e1);
            // The JSON content type is set only on this exception path.
            response.setContentType("application/json");
            response.getWriter().print(RESTActionsUtil.sendExceptionResponse(e1.getErrorDescription()));
        }
    }
}
