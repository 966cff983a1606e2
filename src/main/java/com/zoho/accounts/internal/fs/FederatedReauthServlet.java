/*
 * Handles a POST that restarts federated sign-in for reauthentication. The optional servicename
 * and serviceurl parameters are copied into a JSON details object. A FederatedActions instance for
 * the reauth-enhancement flow and the named provider then builds the provider URL, and the browser
 * is redirected there. Any exception forwards to an error page instead.
 */
package com.zoho.accounts.internal.fs;

import static com.zoho.accounts.actions.fs.FederatedActions.FederatedActionsImpls.FEDERATED_REAUTH_ENHANCEMENT;

import com.adventnet.iam.internal.Util;
import com.zoho.accounts.actions.fs.FederatedActions;
import com.zoho.accounts.actions.fs.FederatedReauthEnhancement;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Servlet implementation class FederatedReauthServlet
 */
public class FederatedReauthServlet extends HttpServlet {

	private static final long 	serialVersionUID = 1L;

	/**
	 * Logs under FederatedReauthEnhancement's logger name, not this servlet's.
	 */
	private static final Logger LOGGER = Logger.getLogger(FederatedReauthEnhancement.class.getName());

	/**
	 * Receives Federated Reauth Request from user.
	 * Also, creates {@link FederatedActions} object 
	 * 			and initiates Federated Authentication flow with specified provider
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		// Created before the try so the catch block can still pass along whatever details were
		// gathered.
		JSONObject	fsDetails	= new JSONObject();
		String		providerName = request.getParameter("provider");
		try 
		{
			String serviceName = request.getParameter("servicename");
			String serviceUrl  = request.getParameter("serviceurl");
		
			// Only valid values are stored, so absent parameters leave their keys out of fsDetails
			// entirely.
			if(Util.isValid(serviceName))
			{
				fsDetails.put("servicename", serviceName);
			}
			if(Util.isValid(serviceUrl))
			{
				fsDetails.put("serviceurl",serviceUrl);	
			}
			


			FederatedActions fedIns = FederatedActions.getInstance(FEDERATED_REAUTH_ENHANCEMENT, request, response, providerName);
			
			String url = fedIns.initiateFSRequest(fsDetails);
		    
		    response.sendRedirect(url);
		} 
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE,"GENERAL FEDERATED REAUTH EXCEPTION for the provider : ",e);
			// The error page receives the partial details, the provider name (possibly null) and
			// error code 5.
			request.setAttribute("token_details", fsDetails);
			request.setAttribute("idp", providerName);
			request.setAttribute("ERROR_CODE", 5);
			request.getRequestDispatcher("/accounts/jsp/fsError.jsp").forward(request, response);
		} 
	}
}
