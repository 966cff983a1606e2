/*
 * Holds one service's org entries from getOrgDetails, plus either an excluded-services list or an
 * application-based flag, depending on the constructor used; mergeScopeAndOrgInfo reads the
 * entries and the flag.
 */
package com.zoho.accounts.internal.oauth2;

import java.util.List;

/**
 * This class is used to hold service and its associated organization details.
 *
 */
public class RequestOAuthOrgInfo {

	/**
	 * Set only by the first constructor; stays null otherwise.
	 */
	private List<String> excludedServices  = null;
	private List<OAuthTokenOrgInfo> orgInfo = null;
	private boolean isApplicationBased = false;
	
	public RequestOAuthOrgInfo(List<OAuthTokenOrgInfo> inf, List<String> excludedServices) {
		this.excludedServices = excludedServices;
		this.orgInfo = inf;
	}
	
	public RequestOAuthOrgInfo(List<OAuthTokenOrgInfo> inf, boolean isApplicationBased) {
		this.isApplicationBased=isApplicationBased;
		this.orgInfo = inf;
	}
	public List<OAuthTokenOrgInfo> getOrgInfo() {
		return orgInfo;
	}
	
	public List<String> getExcludedService() {
		return this.excludedServices;
	}

	public boolean isApplicationBased() {
		return isApplicationBased;
	}

}
