/*
 * Holds one validated auth header together with the app accounts it may act on and a default
 * account ID, stamping the validation time when built with a header. Account members are fetched
 * lazily through IAMProxy and kept per account in a map, so repeated getAccountMember calls for
 * one account reuse the stored member. getAppAccountForZaaid looks an account up by its zaaid
 * string and treats a miss as an error.
 */
package com.zoho.accounts;

import com.adventnet.iam.AccountMember;
import com.adventnet.iam.AppAccount;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.zoho.resource.AuthHeader;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Credential
{
	/**
	 * -1 means no validation time was stamped, as with the no-argument constructor.
	 */
	private long validatedTime = -1;
	private com.adventnet.iam.AppAccount[] appAccounts = null;
	private Map<String,AccountMember> currentAppAccountMemberMap = null;
	private AuthHeader authHeader = null;
	private String defaultAppAccountID =null;
	private boolean isValidatedNow  = false;

	public Credential()
    {
	}
	public Credential( AuthHeader authheader,AppAccount[] appAccounts ) 
	{
		this( authheader, appAccounts, null );
	}
	
	public Credential(AuthHeader authheader,AppAccount[] appAccounts, String defaultAppAccountId)
	{
		this.appAccounts = appAccounts;
		this.authHeader = authheader;
		this.defaultAppAccountID = defaultAppAccountId;
		this.validatedTime = System.currentTimeMillis(); 
	}
	
	/**
	 * Replaces the accounts and default ID but keeps the member map and validation time.
	 */
	public void updateAppAccountDetails( com.adventnet.iam.AppAccount[] appAccounts, String defaultAppAccountId)
	{
		this.appAccounts = appAccounts;
		this.defaultAppAccountID = defaultAppAccountId;
	}

	public String getDefaultAppAccountID()
	{
		return defaultAppAccountID;
	}
	
	public AuthHeader getAuthHeader()
	{
		return authHeader;
	}
	
	public void setAuthHeader(AuthHeader authHeader)
	{
		this.authHeader = authHeader;
	}

	public long getValidatedTime()
	{
		return validatedTime;
	}

	public void setValidatedTime(long validatedTime)
	{
		this.validatedTime = validatedTime;
	}

	public boolean isIsValidatedNow()
	{
		return isValidatedNow;
	}

	public void setIsValidatedNow(boolean isValidatedNow)
	{
		this.isValidatedNow = isValidatedNow;
	}
	
	public com.adventnet.iam.AppAccount[] getAppAccounts()
	{
		return appAccounts;
	}
	
	public void setAppAccount(com.adventnet.iam.AppAccount[]  appAccount)
	{
		appAccounts = appAccount;
	}
	
	public Map<String, AccountMember> getAppAccountMemberMapping()
	{
		return currentAppAccountMemberMap;
	}
	
	public void setAppAccountMamber(Map<String,AccountMember> appAccountMem)
	{
		currentAppAccountMemberMap = appAccountMem;
	}
	
	public AccountMember getAccountMember(com.adventnet.iam.AppAccount currentAppAcc, long zuid)
	{
		// A zuid of -1 stands for no user, so no lookup is made.
		if(currentAppAcc == null || zuid == -1)
		{
			return null;
		}
		
		if( currentAppAccountMemberMap == null || !currentAppAccountMemberMap.containsKey(currentAppAcc.getZAAID()) )
		{
			AccountMember member = null;
			try
			{
				// A member is fetched only when the requested account is among this credential's
				// accounts; otherwise null is stored for it.
				for( AppAccount appAccount : appAccounts )
				{
					if ( appAccount.getZAAID() == currentAppAcc.getZAAID() )
					{
						member = IAMProxy.getInstance().getAppAccountVOAPI().getMember(currentAppAcc.getOrgType(), currentAppAcc.getZAAID(), zuid);
					}
				}
			}
			catch (IAMException e)
			{
				// A lookup failure is logged and null is stored in place of the member.
				Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, e);
			}
			if( currentAppAccountMemberMap == null )
			{
				currentAppAccountMemberMap = new HashMap<String,AccountMember>();
			}
			// Even a null member is stored, keyed by getZaaid().
			currentAppAccountMemberMap.put(currentAppAcc.getZaaid(), member);
		}
		return currentAppAccountMemberMap.get(currentAppAcc.getZaaid());
	}
	
	public AppAccount getAppAccountForZaaid(String zaid) throws IAMException {
		
		if( zaid == null ) {
			return null;
		}
		
		if( appAccounts != null) {
			for ( AppAccount appAccount : appAccounts ) {
				if ( appAccount.getZaaid().equals(zaid) ) {
					return appAccount;
				}
			}
		}
		
		// A null or unmatched account list ends here, so an unknown zaaid is reported as
		// IAMException Z120 rather than as null.
		throw new IAMException(IAMException.IAMErrorCode.Z120);
	}
	
}
