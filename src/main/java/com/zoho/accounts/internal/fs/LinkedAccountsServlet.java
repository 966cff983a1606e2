/*
 * Handles POST /linkaccount/add, which starts linking an external sign-in provider to the current
 * account. It builds the provider's authorization URL through FederatedActions and redirects the
 * browser there. Any exception forwards to /linkedaccounts/status with status "error" and the
 * provider name as request attributes.
 */
package com.zoho.accounts.internal.fs;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OrgPolicy;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.actions.fs.FederatedActions;
import com.zoho.accounts.actions.fs.LinkedAccounts;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

@WebServlet("/linkaccount/add")
public class LinkedAccountsServlet extends HttpServlet{

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(LinkedAccounts.class.getName());

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		
		try {
			// The method returns without writing a response when hide.linked.accounts is anything
			// other than "false" (default "false"). It does the same when the current user's org
			// policy disables third-party sign-in.
			if (!"false".equals(AccountsConfiguration.getConfiguration("hide.linked.accounts", "false"))
					|| !IAMUtil.checkOrgPolicy(IAMUtil.getCurrentUser(),
							OrgPolicy.Policy.ENABLE_THIRDPARTY_SIGNIN.getName())) {
				return;
			}

			String providerName		= request.getParameter("provider");

			// The LINKED_ACCOUNT kind selects the linking flow, and the provider parameter selects
			// which provider it targets.
			FederatedActions fedIns 	= FederatedActions.getInstance(FederatedActions.FederatedActionsImpls.LINKED_ACCOUNT, request, response, providerName);
			// No extra details are passed; the empty object only fills the required argument.
			String url					= fedIns.initiateFSRequest(new JSONObject());
			
			response.sendRedirect(url);
		} catch (Exception e) {
			// The provider is read again because the variable from the try block is out of scope
			// here.
			String provider	= request.getParameter("provider");
			LOGGER.log(Level.SEVERE,"Exception while adding linked accounts : "+provider,e);
			request.setAttribute("status", "error");
			request.setAttribute("provider", provider);
			request.getRequestDispatcher("/linkedaccounts/status").forward(request, response);
		}
	}
}
