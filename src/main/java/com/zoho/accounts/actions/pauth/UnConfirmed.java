/*
 * Holds an action whose only method, validate(), builds OAuthParams from the request into a
 * private field.
 */
package com.zoho.accounts.actions.pauth;

import com.zoho.accounts.actions.ZohoActionSupport;
import com.zoho.accounts.internal.OAuthParams;

public class UnConfirmed extends ZohoActionSupport {
	
	private static final long serialVersionUID = 1283467476465645L;
	private OAuthParams params = null;
	
	public void validate(){
		params = new OAuthParams(request);
	
	}
	
}
