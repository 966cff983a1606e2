/*
 * Decides whether a request needs an access-control check and, if so, gathers the caller's
 * identity strings for AccessControlUtil to judge. isACCheckNeeded skips resources that AuthUtil
 * reports as public. doACCheck resolves the app accounts and collects identities from the auth
 * header, the current user and the user's group memberships. It then expands those identities with
 * roles and groups and stores the resulting AccessControllerData on the URI before calling check.
 * A denial is logged with secret values masked and then rethrown.
 */
package com.zoho.accounts.agent;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.resource.AccessController;
import com.zoho.resource.AccessControllerData;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.Transferer;
import com.zoho.resource.URI;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AccountsAccessController extends AccessController
{
	private static final Logger	LOGGER	= Logger.getLogger(AccountsAccessController.class.getName());

	/**
	 * Returns false only when AuthUtil marks the resource public for this operation, so every
	 * other request is checked.
	 */
	@Override
	public boolean isACCheckNeeded(URI uri, Transferer.Method operation) throws Exception
	{
		if (AuthUtil.isResourcePublic(uri, operation))
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Passes the data collected by doACCheck to AccessControlUtil, together with a fresh empty
	 * list and a starting value of 0.
	 */
	@Override
	public void check(AccessControllerData acd, URI uri) throws ResourceException
	{
		AccessControlUtil.doAccessControlCheck(acd.zaid, acd.zaaid, uri.getResourceType(), uri.getResourceInstance(), acd.operation, acd.zuid, acd.zidList, new ArrayList<String>(), uri, 0);
	}

	public void doACCheck(URI uri, Transferer.Method operation) throws ResourceException
	{
		// Requests from IPs for which AuthUtil disables checks return before any lookup, leaving
		// no AccessControllerData on the URI.
		if (AuthUtil.isACCheckDisabled(uri.getRemoteIp()))
		{
			return;
		}
		String zaid = uri.getResourceSpace();
		com.zoho.accounts.AccountsProto.Account.AppAccount systemAppAccount = null;
		if(zaid != null)
		{
			// Looks up the app account named AaaServer in the resource space; its zaaid is used as
			// a fallback and as a second source of roles.
			systemAppAccount = Accounts.getAppAccountURI(zaid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.APPACCOUNT.APP_NAME, "AaaServer")).build().GET();
		}
		String systemZaaid = null;
		if(systemAppAccount != null)
		{
			systemZaaid = systemAppAccount.getZaaid();
		}
		// When the request names no zaaid, the system zaaid is used instead, and that is itself
		// null if zaid is null or no app account was found.
		String zaaid = AuthUtil.getZAAID(uri, operation);
		if(zaaid == null)
		{
			zaaid = systemZaaid;
		}
		// Unprotected resources return here, so identities are only collected for protected ones.
		if(!AccessControlUtil.checkIFACPProtected(zaid, zaaid, uri))
		{
			return;
		}
		List<String> zidList = new ArrayList<String>();
		AuthHeader authHeader = uri.getAuthHeader();
		if(authHeader != null)
		{
			switch(authHeader.getScheme())
			{
				case captcha:
					AccountsProto.Account.Captcha captcha = Accounts.getCaptchaURI("system", authHeader.getCaptchaDigest()).GET();
					// The captcha stored under the header's digest must match the header's text
					// exactly; a mismatch adds nothing.
					if(captcha.getCaptchaText().equals(authHeader.getCaptcha()))
					{
						zidList.add("captcha_validated_zid");
					}
					break;
				case acpsecret:
					String reqACPsecretVal = authHeader.getAcpSecret();
					if(reqACPsecretVal != null)
					{
						// The secret is recorded as an identity of the form acpsecret:value, which
						// maskSecrets later recognises by that prefix.
						zidList.add(AuthHeader.Scheme.acpsecret.name().toLowerCase() + ":" + reqACPsecretVal);
					}
					break;
				default:
					break;
			}
		}
		User user = IAMUtil.getCurrentUser();
		if(user != null)
		{
			if(zaid != null)
			{
				zidList.add(zaid);
				String selfGroupName = "_@DOUBLE_SLASH@";
				// Each group the user belongs to in this space adds its zgid to the list.
				AccountsProto.Account.Group.GroupMember[] groupMembers = Accounts.getGroupMemberURI(zaid, selfGroupName, user.getZUID()).GETS();
				if(groupMembers != null)
				{
					for(AccountsProto.Account.Group.GroupMember groupMember : groupMembers)
					{
						zidList.add(groupMember.getParent().getZgid());
					}
				}
			}
			zidList.add(String.valueOf(user.getZUID()));
			// SELF is added only when a header is present and the URI's user identifier equals the
			// current ZUID, for example ZUID 42 with identifier user=42.
			if(authHeader != null && isSelfZID(uri, user))
			{
				zidList.add(AccessControlUtil.ZIDType.SELF.zid);
			}
		}
		// Both expansions, first for the request's zaaid and then for the system zaaid, receive
		// the same zidList.
		if(zaaid != null)
		{
			AccessControlUtil.updateUserRolesAndGroups(zaid, zaaid, null, zidList);
		}
		if(systemZaaid != null)
		{
			AccessControlUtil.updateUserRolesAndGroups(zaid, systemZaaid, systemAppAccount, zidList);
		}
		try
		{
			// The data is attached to the URI before check runs, so it remains there even when
			// check throws.
			AccessControllerData acd = new AccessControllerData(zaid, zaaid, operation, user == null ? null : String.valueOf(user.getZUID()), zidList);
			uri.setAccessControllerData(acd);
			check(acd, uri);
		}
		catch(ResourceException ace)
		{
			// Logged with the ZID list, secret values masked, then rethrown so the caller still gets the denial.
			LOGGER.log(Level.WARNING, "Access denied for the URI " + uri.toString() + ", Method is " + operation + ", ZID List is " + maskSecrets(zidList), ace);
			throw ace;
		}
	}

	/**
	 * Copies the list and replaces every acpsecret value with asterisks, so acpsecret:abc becomes
	 * acpsecret:****; other entries, including null, are copied unchanged.
	 */
	private static List<String> maskSecrets(List<String> zidList)
	{
		String prefix = AuthHeader.Scheme.acpsecret.name().toLowerCase() + ":";
		List<String> masked = new ArrayList<String>();
		for(String zid : zidList)
		{
			masked.add(zid != null && zid.startsWith(prefix) ? prefix + "****" : zid);
		}
		return masked;
	}

	/**
	 * Returns true only when the URI carries a user identifier whose string equals the user's
	 * ZUID; a missing identifier gives false.
	 */
	private static boolean isSelfZID(URI uri, User user)
	{
		String authHeaderZuid = String.valueOf(user.getZUID());
		String zuidFromUri = null;
		if(uri.getIdentifiers().containsKey("user"))
		{
			zuidFromUri = (String) uri.getIdentifiers().get("user");
		}
		if(authHeaderZuid == null || zuidFromUri == null)
		{
			return false;
		}
		else
		{
			if(!authHeaderZuid.equals(zuidFromUri))
			{
				return false;
			}
		}
		return true;
	}
}
