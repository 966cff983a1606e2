package com.adventnet.iam.servlet;

import com.adventnet.iam.IAMUtil;
import com.zoho.accounts.AccountsConfiguration;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class for Servlet: JCaptcha
 *
 * Forwards captcha requests to /accounts/captcha when jcaptcha is enabled
 */
public class JCaptcha extends HttpServlet implements Servlet
{
	private static final long serialVersionUID = -3612369203596376943L;

    /**
     * doGet method for servlet JCaptcha
     * @param req contains the HttpServletRequest
     * @param resp contains the HttpServletResponse
     * @throws ServletException if any Servlet exception occurs
     * @throws IOException if any io exception occurs
     */
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException 
    {			
    	 String action = req.getParameter("action");
    	 // Captcha is on unless the setting is explicitly something other than "true".
    	 boolean isJCaptchaEnabled =  "true".equals(AccountsConfiguration.getConfiguration("iam.enable.jcaptcha", "true"));
     	
    	 // Both this branch and the one below forward to the same place, so any action value
    	 // behaves the same; when disabled the response is left empty.
    	 if(IAMUtil.isValid(action) && action.equals("newcaptcha") && isJCaptchaEnabled) {
    		 	req.getRequestDispatcher("/accounts/captcha").forward(req, resp);
    		    return ; 
    	 }
        if(isJCaptchaEnabled)
        {
            req.getRequestDispatcher("/accounts/captcha").forward(req, resp);
        }
    }

}
