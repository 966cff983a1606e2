/*
 * Servlet that stores a re-authentication token from the ra_token parameter in an _iamtt cookie
 * when one is present, then redirects to the relogin page with the encoded redirect_uri as
 * serviceurl and is_app=true.
 */
package com.zoho.accounts.servlet;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.xss.IAMEncoder;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReauthServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(ReauthServlet.class.getName());

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String token = request.getParameter("ra_token");
		String redirectUrl = request.getParameter("redirect_uri");
        if(token != null)
        {
            // Without a token no cookie is set, but the redirect below still happens.
            IAMUtil.addCookie(response,"_iamtt",token,null,-1,true,true,false,-1L);
        }
        try
        {
			// The redirect URI is URL-encoded so it travels as one serviceurl value; a failure to
			// redirect is only logged.
			response.sendRedirect("/account/relogin?serviceurl="+IAMEncoder.encodeURL(redirectUrl)+"&is_app=true");
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "exception in adding reauth cookie", e);
		}
	}

}
