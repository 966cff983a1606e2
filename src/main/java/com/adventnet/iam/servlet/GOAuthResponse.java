/*
 * Receives the Google OAuth callback for GET and POST alike and forwards it to
 * /accounts/oauthcallback. Before forwarding it sets the request attribute
 * google.commonfs.response.redirect to "true", so the forwarded handler sees it.
 */
package com.adventnet.iam.servlet;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GOAuthResponse extends HttpServlet{
	
private static final long serialVersionUID = -821028495100675756L;
    
    static final Logger LOGGER = Logger.getLogger(GOAuthResponse.class.getName());
	
	/**
	 * Set once in init from the servlet config.
	 */
	ServletContext context = null;
	
	@Override
	public void init(ServletConfig config) throws ServletException 
    {
        try 
        {
            super.init(config);
            context = config.getServletContext();
        } 
        catch (Exception e) 
        {
            throw new ServletException("Exception while initializing UserServlet", e);
        }
    }

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException  {
            // The attribute must be set before the forward, since the forwarded handler receives
            // this same request object.
            request.setAttribute("google.commonfs.response.redirect", "true");
            request.getRequestDispatcher("/accounts/oauthcallback").forward(request, response);
	}
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		doGet(request, response);
	}
}
