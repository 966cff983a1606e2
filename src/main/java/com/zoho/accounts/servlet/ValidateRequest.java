/*
 * Answers a GET that checks an API auth token for a named service and reports, as JSON, who the
 * token belongs to. The request needs a known servicename parameter and a Z-Authorization header.
 * The token parsed from that header goes to the auth API's validate call together with the
 * optional servicedomain, ipaddress and useragent parameters. A returned ticket yields a success
 * object with the user's email, ZUID, ZOID and API service ticket. Each failed check instead picks
 * one IAM error description, which a single print at the end sends.
 */
package com.zoho.accounts.servlet;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Ticket;
import com.adventnet.iam.internal.Util;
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

public class ValidateRequest extends HttpServlet {

private static final long serialVersionUID = 1L;
private static final Logger LOGGER = Logger.getLogger(ValidateRequest.class.getName());
    
    @SuppressWarnings("unused")
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
		    String errorCode = null;
		    AuthHeader authHeader;
		    String servicename = request.getParameter("servicename");
		    // Both a non-blank name and a registered service are required; if either check fails,
		    // the S101 description is used.
		    if(IAMUtil.isValid(servicename) && Util.SERVICEAPI.getService(servicename) != null) {
		        // The assignment inside the condition runs only when the header is present, so
		        // authHeader is set exactly when this branch is taken; a header that does not
		        // parse gives A104.
		        if(IAMUtil.isValid(request.getHeader("Z-Authorization")) && ((authHeader = AuthHeaderManager.initFromAuthorizationHeaderForAPI(request)) != null)) {
		            // The servicedomain, ipaddress and useragent parameters may be absent and are
		            // passed on as whatever getParameter returns.
		            Ticket t = IAMProxy.getInstance().getAuthAPI().validate(authHeader.getAuthtoken(), servicename, request.getParameter("servicedomain"), request.getParameter("ipaddress"), request.getParameter("useragent"), false, null, null);
		            if(t != null) {
		                StringWriter stringWriter = new StringWriter();
                        // The JSON is built in a StringWriter first so the response receives the
                        // whole text in one print.
                        new JSONWriter(stringWriter).object().key("status").value("success")
                                                                   .key("message").object()
                                                                                  .key("primary_email").value(t.getPrimaryEmail())
                                                                                  .key("zuid").value(t.getZUID())
                                                                                  .key("zoid").value(t.getZOID())
                                                                                  .key("api_ticket").value(t.getAPIServiceTicket())
                                                                                  .endObject()
                                                                   .endObject();
                        response.getWriter().print(stringWriter.toString());
                        // Returning here skips the shared error print below.
                        return;
                        
		            }
		            else {
		                // A null ticket from validate is reported as T101.
		                errorCode = IAMException.IAMErrorCode.T101.getDescription();
		            }
		        }
		        else {
		            errorCode = IAMException.IAMErrorCode.A104.getDescription();
		        }
		    }
		    else {
		        errorCode = IAMException.IAMErrorCode.S101.getDescription();
		    }
		    // Reached only on failure; each branch above has set errorCode.
		    response.getWriter().print(RESTActionsUtil.sendErrorResponse(errorCode));
        }
		catch(IAMException e1) {
			LOGGER.log(Level.SEVERE,e1.getMessage(),e1);
			// The JSON content type is set only on this exception path.
			response.setContentType("application/json");
			response.getWriter().print(RESTActionsUtil.sendExceptionResponse(e1.getErrorDescription()));
		}
		catch (Exception e) {
		    LOGGER.log(Level.SEVERE,e.getMessage(),e);
		    // Passes null rather than the exception's message.
		    response.getWriter().print(RESTActionsUtil.sendExceptionResponse(null));
		}
	}
}
