/*
 * Adds a username to the signed-in user's account, showing the registration page on GET or when
 * the uname parameter is missing. A user who has not yet entered a captcha must pass one. The
 * captcha-entered status is then stored in the user's system properties, so later calls skip the
 * captcha. Replies are single-word lines: success, invalid_hip or error_occured.
 */
package com.adventnet.iam.servlet;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.actions.unauth.JCaptcha;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.ResourceException;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AddZohoID extends HttpServlet
{
	private static final long serialVersionUID = 3361982707409138768L;
	static final Logger LOGGER = Logger.getLogger(AddZohoID.class.getName());
	/**
	 * Set in init and used by doGet to forward; null until init runs.
	 */
	ServletContext context = null;

	/** {@inheritDoc} **/
	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
		context = config.getServletContext();
	}
	
	/** {@inheritDoc} **/
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		context.getRequestDispatcher("/ui/settings/registerzohoId.jsp").forward(request, response);
	}

	/** {@inheritDoc} **/
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String zohoEmail = request.getParameter("uname");
		if (!IAMUtil.isValid(zohoEmail)) {
			doGet(request, response);
			return;
		}
		try
		{
			User user = IAMUtil.getCurrentUser();
			// With no current user nothing is written, so the response stays empty.
			if(user != null)
			{
				long zuid = user.getZUID();
				if(!user.isCaptchaEntered())
				{
					String cdigest = request.getParameter("cdigest");
					String hip = request.getParameter("captcha");
					// A supplied captcha is verified and then recorded; without one, the request
					// passes only if the stored status already says a captcha was entered.
					if(Util.isValid(hip) && Util.isValid(cdigest))
					{
						if(!JCaptcha.verifyCaptcha(cdigest, hip))
						{
							response.getWriter().println("invalid_hip");
							return;
						}
						String zaid = RestProtoUtil.getZAIDFromZUID(String.valueOf(zuid));
						Accounts.getUserSystemPropertiesURI(zaid, (zuid+""))
							    .POSTONPUT(AccountsProto.Account.User.UserSystemProperties.newBuilder().setCaptchaEnteredStatus(true).build());		
					}
					else if(!Util.isCaptchaEntered(zuid))
					{
						response.getWriter().println("invalid_hip");
						return;						
					}
					JCaptcha.deleteCaptcha(cdigest);
				}
				zohoEmail = zohoEmail.trim().toLowerCase();
				Util.USERAPI.addUserName(zohoEmail, user.getZUID());		
				// Reached only when addUserName did not throw, so the ticket cache is cleared only
				// after a successful add.
				IAMUtil.clearTicketCache(request, IAMProxy.getServiceName());	
				response.getWriter().println("success");
			}
		}
		catch(IAMException e)
		{
			response.getWriter().println("error_occured");
			LOGGER.log(Level.WARNING, null, e);
		}
		catch (ResourceException e)
		{
			response.getWriter().println("error_occured");
			LOGGER.log(Level.WARNING, null, e);
		}
	}
}
