/*
 * Serves captcha GET requests by forwarding them to "/accounts/captcha" while the
 * "iam.enable.jcaptcha" setting is "true".
 */
package com.adventnet.zoho;

import com.zoho.accounts.AccountsConfiguration;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SimpleCaptcha extends HttpServlet implements Servlet {

	private static final long serialVersionUID = 94394232125176328L;

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
        	// The setting defaults to "true", so forwarding happens unless it is set otherwise; in
        	// that case the response is left empty.
        	if("true".equals(AccountsConfiguration.getConfiguration("iam.enable.jcaptcha", "true"))) {
			req.getRequestDispatcher("/accounts/captcha").forward(req, resp);
			return;
		}

	}
}
