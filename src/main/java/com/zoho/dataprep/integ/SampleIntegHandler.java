/*
 * Fixed-answer handler: every check returns true except the three-argument isPortalUser, which
 * returns false, so a portal check without an action gets status 403.
 */
package com.zoho.dataprep.integ;

/**
 * Its implicit public no-argument constructor is what lets the servlet create it through
 * Class.forName(...).newInstance().
 */
public class SampleIntegHandler implements DataPrepIntegInterface{

	@Override
	public boolean isUserAuthorized(long zuid, String entityName, long entityId,long dataPrepZsoid, long zsoid) {
		return true;
	}

	@Override
	public boolean isPortalUser(long zuid, long dataPrepZsoid, long zsoid) {
		return false;
	}

	@Override
	public boolean isPortalUser(long zuid, long dataPrepZsoid, long zsoid, String action) {
		return true;
	}

	@Override
	public boolean isValidOrgAdmin(long zuid, long dataPrepZsoid, long zsoid) {
		return true;
	}

}
