/*
 * Exposes two JAX-RS endpoints under the "user" path that act on the signed-in user from
 * IAMUtil.getCurrentUser(). One closes all of that user's sessions. The other re-checks the
 * password and returns a service URL carrying proof of re-authentication. Session closing reports
 * through RESTActionsUtil, so its JSON has "status" and "message". Password verification builds
 * its own JSON with "status" plus either "serviceurl" or "cause". All messages are localized from
 * the request through Util.getI18NMsg.
 */
package com.zoho.accounts.actions.rest;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.servlet.PhoneServlet;
import com.zoho.accounts.AccountsConstants;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <code>UserActions</code> is responsible to perform actions
 * related to user.
 *
 */
@Path("user")
public class UserActions {
	
	private static final Logger LOGGER=Logger.getLogger(PhoneServlet.class.getName());
	
	/**
	 * To Close all sessions of current user
	 * @param request
	 * @return JSON String
	 * @throws JSONException
	 */
	@Path("sessions")
	@Produces(MediaType.TEXT_PLAIN)
	@DELETE
	public String deleteAllSessions(@Context HttpServletRequest request) throws JSONException{ 

		User user = IAMUtil.getCurrentUser();		
		
		// The user is first dereferenced inside this try, so a missing current user, or any
		// failure of closeAllSessions, ends in the "exception" status and does not escape the
		// method.
		try	{
			if(Util.USERAPI.closeAllSessions(user.getZUID())) {
				return RESTActionsUtil.sendSuccessResponse(Util.getI18NMsg(request, "IAM.TFA.CLOSED.SESSIONS"));
			} 
			else{
				// A false result from closeAllSessions is reported as "error", kept apart from the
				// "exception" status used when the call throws.
				return RESTActionsUtil.sendErrorResponse(Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
			}
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			return RESTActionsUtil.sendExceptionResponse(Util.getI18NMsg(request, "IAM.ERROR.USER.ACTION"));
		}
	}
	
	/**
	 * This Method is used to re-verify user's password
	 * @param request
	 * @param response
	 * @param password
	 * @param serviceurl
	 * @return JSON String
	 * @throws JSONException
	 */
	@Path("password/verify")
	@Produces(MediaType.TEXT_PLAIN)
	@POST
	public String verifyUserPassword(@Context HttpServletRequest request,@Context HttpServletResponse response,@FormParam("password") String password,@FormParam("serviceurl") String serviceurl) throws JSONException { 
		
		User user = IAMUtil.getCurrentUser();
		String temptoken = null;
		try	{
			if(CSPersistenceAPIImpl.verifyPassword(user, password)) {
				// A temporary auth token in the thread-local marks the caller as an app. Such
				// callers get a token in the returned URL instead of a re-auth cookie.
				boolean isApp = Util.getTempAuthTokenFromThreadLocal() != null;
				if(isApp) {
					if(!IAMUtil.isValid(serviceurl) || !IAMUtil.isTrustedDomain(user.getZUID(), serviceurl)) {
						LOGGER.log(Level.WARNING, "serviceurl is not a trusted domain");
						return new JSONObject()
								.put("status", "error")
								.put("cause", Util.getI18NMsg(request, "IAM.UNAUTHORIZED.REQUEST"))
								.toString();
					}
					temptoken = CSPersistenceAPIImpl.generateTempToken(request, user, null, true, Util.getTempTokenValidity(), AccountsConstants.TokenType.mreauth.name());
					// The token goes after "?" or "&" depending on whether the URL already has a
					// query. For example, "/home" becomes "/home?token=T" and "/home?x=1" becomes
					// "/home?x=1&token=T".
					serviceurl = serviceurl + (serviceurl.indexOf('?') == -1 ? "?" : "&") + "token=" + temptoken;
					return new JSONObject()
							.put("status", "success")
							.put("serviceurl", serviceurl)
							.toString();
				}
				// Non-app callers get a re-auth cookie set on the response, and the URL that
				// addReAuthCookie returns is sent back as "serviceurl".
				serviceurl = Util.addReAuthCookie(request,response,user,serviceurl);
				return new JSONObject()
						.put("status", "success")
						.put("serviceurl", serviceurl).toString();
			} 
			else{
				return new JSONObject()
						.put("status", "error")
						.put("cause", Util.getI18NMsg(request, "IAM.ERROR.PASSWORD.INVALID"))
						.toString();
			}
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			return new JSONObject()
					.put("status", "error")
					.put("cause", Util.getI18NMsg(request, "IAM.ERROR.SERVER.ERROR.OCCURED"))
					.toString();
		}
	}
}
