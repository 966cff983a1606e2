/*
 * Decides whether an org admin should be prompted about unverified domains, and supplies those
 * domains for display. Both methods query the account's domains filtered on the not-verified flag
 * and drop any whose name matches the exclude pattern. The check stops at the first remaining
 * domain, while the data method collects every remaining name under the key unverified. Failures
 * are logged and turned into false or null.
 */
package com.zoho.accounts.internal.announcement;

import com.adventnet.iam.User;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.util.Util;
import com.zoho.resource.Criteria;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DomainVerificationAnnouncement extends AnnouncementInterface {
	private static final Logger LOGGER = Logger.getLogger(DomainVerificationAnnouncement.class.getName());

	@Override
	public boolean isAnnouncementRequired(HttpServletRequest req, User user,
			com.zoho.accounts.AppResourceProto.App.AppAnnouncement appAnnouncement)
	{
		try
		{
			// Only org admins are prompted; any other user gets false without a query.
			if(user.isOrgAdmin())
			{
				AccountsProto.Account.Domain[] domains = Accounts.getDomainURI(user.getZaid()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.DOMAIN.IS_VERIFIED, Criteria.Comparator.EQUALS, false)).build().GETS();
				if(domains!=null)
				{
					for(AccountsProto.Account.Domain domain : domains)
					{
						// Excluded domains don't count, so an account whose only unverified
						// domains match the pattern gets no announcement.
						if(!Util.isDomainMatchingWithExcludePattern(domain.getDomain()))
						{
							return true;
						}
					}
				}
			}
			return false;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while checking need for domain verification announcement");
		}
		return false;
	}
	
	@Override
	public HashMap<String, Object> getDataMap(HttpServletRequest req, User user)
	{
		try
		{
			AccountsProto.Account.Domain[] domains = Accounts.getDomainURI(user.getZaid()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.DOMAIN.IS_VERIFIED, Criteria.Comparator.EQUALS, false)).build().GETS();
			// Stays null when the query returns null, so callers get null rather than an empty map
			// in that case.
			HashMap<String, Object> hm = null;
			if(domains!=null)
			{
				List<String> unverified = new ArrayList();
				hm = new HashMap();
				for(AccountsProto.Account.Domain domain : domains)
				{
					if(!Util.isDomainMatchingWithExcludePattern(domain.getDomain()))
					{
						unverified.add(domain.getDomain());
					}
				}
				hm.put("unverified", unverified);
			}
			return hm;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while getting client recruitments for domain verification");
		}
		return null;
	}
}
