package com.adventnet.iam;

import java.util.Iterator;
import java.util.Map;

/**
 * Wraps an AppAccount and forwards every getter and getData to it.
 */
public class AppAccountService extends VO {

	/**
	 * Set in both constructors, so every forwarding method relies on it being non-null after
	 * construction.
	 */
	private AppAccount appAccount=null;

	/**
	 * Creates the Application Account
	 * @param zoid id of the Application Account Creator
	 * @param zaaid id of the Application Account
	 * @param orgName display name of the Application Account
	 * @param screenName screen name of the account
	 * @param orgType type of the account
	 * @param accountStatus status of the account
	 */
	public AppAccountService(long zoid,long zaaid,String orgName,String screenName,int orgType, int accountStatus)
	{
		// Does not call a VO constructor with data. The account state lives only in appAccount.
		appAccount = new AppAccount(zoid, zaaid, orgName, screenName, orgType, accountStatus);
	}

	/**
	 * Map form: VO receives the map, and an AppAccount is built from the same map.
	 */
	public AppAccountService(Map<String,Object> data){
		// Must stay first, because Java requires the super call before any other statement.
		super(data);
		// Built from the same map passed to super.
		appAccount = new AppAccount(data);
	}

	/**
	 * Re-initialization goes to the wrapped account, not to VO state.
	 */
	@Override
	public void initialize(Map<String,Object> data)
	{
		// Uses appAccount, so this fails if called before a constructor assigns it.
		appAccount.initialize(data);
	}

	/**
	 *
	 * @return zoid
	 */
	public long getZOID()
	{
		// Forwarded to the wrapped account.
		return appAccount.getZOID();
	}

	/**
	 *
	 * @return value of zaaid
	 */
	public long getZAAID()
	{
		// Forwarded to the wrapped account.
		return appAccount.getZAAID();
	}

	/**
	 *
	 * @return value of organization name
	 */
	public String getOrgName()
	{
		// Forwarded to the wrapped account.
		return appAccount.getOrgName();
	}

	/**
	 *
	 * @return value of screen name
	 */
	public String getScreenName()
	{
		// Forwarded to the wrapped account.
		return appAccount.getScreenName();
	}

	/**
	 *
	 * @return value of organization type
	 */
	public int getOrgType()
	{
		// Forwarded to the wrapped account.
		return appAccount.getOrgType();

	}

	/**
	 * Forwarded to the wrapped account.
	 */
	public boolean isEnabled()
	{
		return appAccount.isEnabled();
	}

	/**
	 * Forwarded to the wrapped account.
	 */
	public long getCreatedBy()
	{
		return appAccount.getCreatedBy();
	}

	/**
	 * Forwarded to the wrapped account.
	 */
	public int getParentOrgType()
	{
		return appAccount.getParentOrgType();
	}

	/**
	 * Forwarded to the wrapped account.
	 */
	public long getParentZaaid()
	{
		return appAccount.getParentZaaid();
	}

	/**
	 * Forwarded to the wrapped account.
	 */
	public long getDirectoryZaaid(){
		return appAccount.getDirectoryZaaid();
	}

	/**
	 * Returns an int flag despite the is-prefix.
	 */
	public int isExposed(){
		return appAccount.isExposed();
	}

	/**
	 * Forwarded to the wrapped account.
	 */
	public int getEnvironment()
	{
		return appAccount.getEnvironment();
	}

	/**
	 * Forwarded to the wrapped account.
	 */
	public long getCreatedTime()
	{
		return appAccount.getCreatedTime();
	}

	/**
	 * Forwarded to the wrapped account.
	 */
	public long getModifiedTime()
	{
		return appAccount.getModifiedTime();
	}

	/**
	 * Returns the wrapped account's data, not the map given to VO.
	 */
	@Override
	public Map<String, Object> getData()
	{
		return appAccount.getData();
	}

	/**
	 * May throw IAMException from the wrapped account.
	 */
	public Iterator<AccountMember> getMembersIterator() throws IAMException
	{
		return appAccount.getMembersIterator();
	}
}
