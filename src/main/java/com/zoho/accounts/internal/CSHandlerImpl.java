/*
 * Implements the CSHandler hooks with fixed answers: both field hooks return null, isUserSpace
 * always returns false, and the current app account is taken from the supplied array.
 */
package com.zoho.accounts.internal;

import com.adventnet.iam.AppAccount;
import com.zoho.accounts.CSHandler;
import com.zoho.resource.ResourceException;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class CSHandlerImpl extends CSHandler {
	@Override
	public JSONObject validateFields (String screenName, JSONObject params) throws ResourceException {
		return null;
	}
	
	@Override
	public JSONObject updateFields (String screenName, JSONObject params) throws ResourceException {
		return null;
	}
	
	@Override
	public String getCurrentAppAccount (HttpServletRequest request, AppAccount[] appAccount, String zuid, String defaultZaaid) {
	
		// Uses the first app account, if any
		if (appAccount != null && appAccount.length > 0) {
			// For the accounts {A, B} this returns A's zaaid; defaultZaaid is never consulted, so
			// an empty or null array yields null.
			return appAccount[0].getZaaid();
		}
		return null;
	
	}

	@Override
	public boolean isUserSpace(HttpServletRequest request, String zuid) {
		return false;
	}
}
