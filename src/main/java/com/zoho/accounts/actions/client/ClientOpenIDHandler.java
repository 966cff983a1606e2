/*
 * Struts action that runs client portal federated sign-in. handleRequest starts it through the
 * provider's consumer. handleResponse finishes it on the callback: it updates or creates the
 * portal user and then issues the sign-in cookies. Failures redirect to /accounts/clienterror.
 */
package com.zoho.accounts.actions.client;

import com.zoho.accounts.AccountsProto.Account;
import com.zoho.accounts.AccountsProto.Account.User;
import com.zoho.accounts.actions.ZohoActionSupport;
import com.zoho.accounts.actions.client.ClientOpenIDConsumer.ClientFederatedConsumerDetails;
import com.zoho.accounts.internal.AuthResponse;
import com.zoho.accounts.internal.AuthenticationParams;
import com.zoho.accounts.internal.Authenticator;
import com.zoho.accounts.internal.OAuthException;
import com.zoho.resource.AuthHeader;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClientOpenIDHandler extends ZohoActionSupport {
	
	private static final long serialVersionUID = 8493138859075780776L;
	
	
	public static final Logger LOGGER = Logger.getLogger(ClientOpenIDHandler.class.getName());

	/**
	 * Does nothing unless both the account and the user are present; the authenticator gets the
	 * params that handleResponse restored from the digest.
	 */
	public void handleAuthentication(String openID, Account account , User user, ClientOpenIDConsumer clientcons) throws Exception {
		if(account!=null && user!=null) {
			AuthHeader ah = new AuthHeader();
			ah.setOpenid(openID);
			AuthenticationParams params = clientcons.getParams();
			AuthResponse authrep = new AuthResponse(response,params);
			Authenticator ahr = Authenticator.getInstance(account, user, authrep, ah);
			ahr.validateandGenerateAccountsAgentCookie(request,response,params);
			ahr.commitResponse(request,response,false);
	
		}
	}
	
	public void handleRequest() throws IOException {
		try {
			// A missing or unknown provider fails here or on the next line, and both cases end in
			// the error redirect.
			ClientOpenIDConsumer clientcons = ClientOpenIDConsumer.getInstance(request, response, false);
			clientcons.handleRequest();
		}catch (Exception e) {
			response.sendRedirect("/accounts/clienterror");
		}
	}

	public void handleResponse() throws IOException {
		try {

			ClientOpenIDConsumer clientcons = ClientOpenIDConsumer.getInstance(request, response, true);
			
			// With no state cookie or digest there is no consumer, and nothing is written to the
			// response.
			if(clientcons==null) {
				return ;
			}
			
			ClientFederatedConsumerDetails cosDet =	clientcons.handleResponse();
			
			if(cosDet != null) {

				String emailAddress = cosDet.getEmailAddress();
				User user =cosDet.getUser();
				Account acc = clientcons.getAccount();

				// A known user has their email and open-id records synced; otherwise a new user is
				// created below if the account allows signup.
				if(user != null) {
					clientcons.updateAndGetUser(acc.getZaid(), user, emailAddress,cosDet.getIsEmailUser(),cosDet,clientcons.getIDP());
				}

				try {
					if(user == null) {
						user=clientcons.addnewUser(acc.getZaid(), emailAddress, cosDet, clientcons, clientcons.getIDP(),request);
					}
					clientcons.putDatainMemCache(acc.getZaid(), user.getZuid(), clientcons.getIDP(), cosDet);
					
					handleAuthentication(cosDet.getOpenId(), acc, user, clientcons);

				}catch(OAuthException e) {
					response.sendRedirect("/accounts/clienterror?error="+e.getErrorCode().name());
				}
			}
		}catch(Exception e) {
			LOGGER.log(Level.WARNING,"Exception while authenticating",e);
			response.sendRedirect("/accounts/clienterror");
		}
	}

}
