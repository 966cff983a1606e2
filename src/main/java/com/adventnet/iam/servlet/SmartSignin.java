/*
 * Runs a sign-in that is done by scanning a QR code. GET /signin/smart, when the feature is on and
 * nobody is signed in, creates an anonymous user to get a WMS id. It stores that id with status
 * "0" in the details of a smartsignin temp token, renders the token as a QR image and forwards to
 * the smart sign-in page. POST /signin/smart/verify reads the same temp token back from the
 * thread-local. It proceeds only once the details' status has become 1, then signs in the user
 * whose ZUID the details name. The GET step must therefore come first, and both steps share state
 * only through that temp token.
 */
package com.adventnet.iam.servlet;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.ProtoUtil;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * This servlet is entry point for smart signin action
 */

public class SmartSignin extends HttpServlet
{	
	static final Logger LOGGER = Logger.getLogger(UserAction.class.getName());

	/**
	 * Only the exact context path plus "/signin/smart" is handled; any other URI returns without
	 * writing a response.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String uri = request.getRequestURI();
		String cPath = request.getContextPath();
		if(uri.equals(cPath+"/signin/smart"))
		{
			if(AccountsConfiguration.ENABLE_SMARTSIGNIN.toBooleanValue() && IAMUtil.getCurrentUser() == null) {

				String WmsId = null;
				// SecureRandom.nextInt(1000) yields a value from 0 to 999, and its string form is
				// both the argument to createAnnonUser and the key used to read the WMS id back
				// out of the returned table.
				String randomNumber = String.valueOf(new SecureRandom().nextInt(1000));
				try {
					Hashtable annonUser = AccountsSetup.getInstance().createAnnonUser(randomNumber);
					if(annonUser != null) {
						// If the table has no entry under that key, get returns null and toString
						// throws; the catch below logs it and the page is still forwarded, but
						// without a QR image.
						WmsId = annonUser.get(randomNumber).toString();
					}

					JSONObject jsonSmartAuthDetails = new JSONObject();
					// Status "0" is the state written here; doPost signs the user in only when it
					// finds status 1 in these same details.
					jsonSmartAuthDetails.put("status", "0");	
					if(WmsId != null) {
						jsonSmartAuthDetails.put("WMS_ID", WmsId);
					}
					String tempToken = null;
					// A temp token already bound to this thread is reused, and no new cookie is
					// set; otherwise a new token carrying the JSON details is created and handed
					// to the browser as the _iamtt cookie, with the same validity as the token.
					AccountsProto.Account.User.AuthToken at = Util.getTempAuthTokenFromThreadLocal();
					if(at != null) {
						tempToken = at.getToken();
					} else {
						tempToken = CSPersistenceAPIImpl.generateTempToken(request, null, jsonSmartAuthDetails.toString(),true,Util.getTempTokenValidity(),AccountsConstants.TokenType.smartsignin.name());

						IAMUtil.addCookie(response, "_iamtt", tempToken, Util.getTempTokenValidity(), true);
					}

					BufferedImage qrimage = CSPersistenceAPIImpl.getQrForCode(tempToken);

					request.setAttribute("qrimage", qrimage);
				} catch (Exception e) {
					LOGGER.log(Level.WARNING, "Exception occured in Smart Sign in", e);
				}

				request.getRequestDispatcher("/ui/unauth/smartsignin.jsp").forward(request, response);
				return;

			}
			// Reached when the feature is off or a user is already signed in; the ZUID is -1 when
			// there is no current user.
			String    serviceurl = Util.getTrustedURL(IAMUtil.getCurrentUser() != null ? IAMUtil.getCurrentUser().getZUID() : -1, Util.getBackToURL(request.getParameter("servicename"),request.getParameter("serviceurl")));
			response.sendRedirect(serviceurl);
			return;
		}
	}

	/**
	 * Every early return below leaves the response untouched, so a missing token, unparsable
	 * details or a status other than 1 all end with an empty response.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) 
	{
		String uri = request.getRequestURI();
		String cPath = request.getContextPath();
		if(uri.equals(cPath+"/signin/smart/verify"))
		{
			try {
				AccountsProto.Account.User.AuthToken at = Util.getTempAuthTokenFromThreadLocal();
				if(at == null) {
					return;
				}

				JSONObject jsonSmartAuthDetails = Util.convertToJson(at.getAuthTokenDetails().getDetails());
				if(jsonSmartAuthDetails == null) {
					return;
				}
				
				int status = jsonSmartAuthDetails.getInt("status");
				if (status != 1) {
					return;
				}
				String zuid = jsonSmartAuthDetails.getString("ZUID");
				
				User smartUser = Util.USERAPI.getUser(IAMUtil.getLong(zuid));
				// The ticket is bound to the caller's remote address and lasts the configured
				// minimum ticket validity, converted from days to seconds.
				String ticket      = ProtoUtil.generateUserTicket(smartUser, request.getRemoteAddr(), AccountsConfiguration.MINIMUM_TICKET_VALIDITY_DAYS.daysToSeconds());
				String    serviceName = request.getParameter("servicename");
				String    serviceURL  = Util.getBackToURL(serviceName, request.getParameter("serviceurl"));
				request.setAttribute("iam.user",smartUser);
				request.setAttribute("signin.smart","true");

				// The smartsignin temp token is cleared before sendSuccessResponse writes the
				// success response for the user set as iam.user.
				Util.clearTempToken(request,response,AccountsConstants.TokenType.smartsignin);
				SignIn.sendSuccessResponse(request, response, serviceName, serviceURL, ticket, true, -1, request.getServletContext());
				return;
			} catch(Exception exception) {
				// Any exception, including a missing ZUID key or an unknown user, becomes a
				// general i18n error response.
				Util.setErrorResponse(response,Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
				LOGGER.log(Level.WARNING, "Exception occured during smart signin from browser",exception);
				return;
			}
		}
	}
}
