/*
 * Resolves a short-link id given through setHashId to its stored URL. It redirects while the entry
 * is unexpired, deletes expired entries, and forwards to the unauth error page for unknown or
 * expired ids.
 */
package com.zoho.accounts.actions.unauth;

import com.zoho.accounts.SystemResource;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.actions.ZohoActionSupport;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;

import java.io.IOException;

import javax.servlet.ServletException;

public class ShortenUrlAction extends ZohoActionSupport
{
	private String hashId = null;

	public void setHashId(String hashId)
	{
		this.hashId = hashId;
	}

	public void redirect() throws ResourceException, IOException, ServletException
	{
		SystemResource.ShortenURLURI	uri = SystemResource.getShortenURLURI().getQueryString().setCriteria(new Criteria(SystemResource.RESOURCE.SHORTENURL.SHORTEN_ID, hashId)).build();
		SystemResourceProto.ShortenURL	sUrl = uri.GET();
		// The returned id is checked against hashId again before it is trusted.
		if(sUrl != null && sUrl.getShortenId().equals(hashId)){
			// Expiry is in epoch milliseconds; an expiry equal to the current time still
			// redirects.
			if (sUrl.getExpiryTime() >= System.currentTimeMillis()) {
				this.response.sendRedirect(sUrl.getUrl());
				return;
			}
			// An expired entry is deleted, then control falls through to the error page.
			uri.DELETE();
		}
		request.getRequestDispatcher("/v2/ui/unauth/error.jsp").forward(request, response);
	}

}
