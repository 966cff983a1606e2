/*
 * Sends a signed-in user back to a requested service URL, adding a client token-pair ticket when
 * the service domain passes any one of four trust checks. doGet first resolves and
 * location-transforms the URL. It then reads the current user and ticket, fetches the parent token
 * and decides whether to add the ticket. Any exception, or a domain that passes no check, ends in
 * a redirect to the accounts URL instead.
 */
package com.adventnet.iam.servlet;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.internal.Authenticator;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.ClientPortalUtil;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ClientAuthSignIn extends HttpServlet{

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = Logger.getLogger(ClientAuthSignIn.class.getName()); 

    public void doGet(HttpServletRequest req, HttpServletResponse res)  throws ServletException, IOException
    {
        String serviceName = req.getParameter("servicename");
        String serviceurl = req.getParameter("serviceurl");
        // The URL is resolved and transformed for the present location before its domain is
        // extracted, so the trust checks judge the final redirect target.
        serviceurl = Util.getBackToURL(serviceName, serviceurl);
        serviceurl = DCLUtil.transformUrl(serviceurl, serviceName, DCLUtil.getPresentLocation(), false);
       
        try
        {
            // Any exception from here on, including one from the lookups on user, is logged by the
            // catch block and falls through to the accounts-URL redirect.
            User user = IAMUtil.getCurrentUser();
            String serviceDomain = IAMUtil.getDomain(serviceurl);
            LOGGER.log(Level.FINE,"The servicename is {0} : servicedomain is {1}" ,new Object[] {serviceName, serviceDomain});
            AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken tpat = Accounts.getTokenPairAuthTokenURI(user.getZaid(), user.getZuid(), "_@DOUBLE_SLASH@", IAMUtil.getCurrentTicket()).GET();
            // rawADT stays null when no token pair is found, and it is still passed to the session
            // trust check and the ticket generator.
            String rawADT = tpat != null ? tpat.getParent().getToken():null;

            // The checks are joined with ||, so each later lookup runs only when every earlier one
            // returned false.
            if(CSPersistenceAPIImpl.isClientAuthAllowedForServiceDomain(serviceName,serviceDomain)
                        || IAMUtil.isUserTrustedDomain(user.getZUID(), serviceurl)
                        || Util.isSessionTrustedDomain(user.getZaid(), user.getZuid(), rawADT, serviceDomain)
                        || ClientPortalUtil.isClientDomain(user.isClientPortalUser(), user.getZaid(), user.getZuid(), serviceDomain, false)) {
                    String tokenPairTicket =  Authenticator.checkAndGenerateTokenPairAuthToken(user.getZaid(),user.getZuid(),rawADT,AccountsInternalConst.TokenPairAuthoTokenType.CLIENT,serviceurl);
                    serviceurl = IAMUtil.isValid(tokenPairTicket)? serviceurl + "#ticket=" + tokenPairTicket :serviceurl;
			res.sendRedirect(serviceurl);
			// Returning here keeps the fallback sendRedirect below from running on an already
			// redirected response.
			return ;
		}

        } catch(Exception e) {
            LOGGER.log(Level.WARNING, "Exception while generating client ticket", e);
        }
        res.sendRedirect(Util.getIAMURL());
    }

}
