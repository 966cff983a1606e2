/*
 * Holds a flat copy of a SAML service-provider app's settings, taken from either the newer
 * SAMLSpApp message or the older SAMLApp message. Callers then read either kind through one set of
 * getters. Both constructors delegate to initialize, which assigns every field.
 */
package com.zoho.accounts.actions.saml;

import com.zoho.accounts.AccountsProto;

public class SamlSpDetails{
	
	private String appId = null;
	private String appName = null;
	private String acsUrl = null;
	/**
	 * These defaults never survive construction, because both constructors call initialize, and
	 * initialize overwrites every field.
	 */
	private boolean isSamlEnabled = true;
	private boolean isIdpModeSupported = true;
	private boolean isLogoutEnabled = false;
	private String publicKey = null;
	private String privateKey = null;
	private String signInUrl = null;
	private String logoutUrl = null;
	private String relayState = null;
	private String identifier = null;
	private String idpIssuer = null;
	
	public SamlSpDetails(AccountsProto.Account.AppAccount.SAMLSpApp newSaml) {
		
		initialize(newSaml, null);
	}
	
	public SamlSpDetails(AccountsProto.Account.SAMLApp oldSaml) {
		
		initialize(null, oldSaml);
	}
	
	/**
	 * The new message wins whenever it is non-null; only then is oldSaml read. Passing two nulls
	 * throws NullPointerException on the first field. Calling this again replaces all values.
	 */
	public void initialize(AccountsProto.Account.AppAccount.SAMLSpApp newSaml,AccountsProto.Account.SAMLApp oldSaml) {
		
		appId = newSaml != null ? newSaml.getAppId() : oldSaml.getAppId();
		appName = newSaml != null ? newSaml.getAppName() : oldSaml.getAppName();
		acsUrl = newSaml != null ? newSaml.getAcsUrl() : oldSaml.getAcsUrl();
		isSamlEnabled = newSaml != null ? newSaml.getIsEnabled() : oldSaml.getIsEnabled();
		isIdpModeSupported = newSaml != null ? newSaml.getIdpModeSupported() : oldSaml.getIdpModeSupported();
		signInUrl = newSaml != null ? newSaml.getSignInUrl() : oldSaml.getSignInUrl();
		publicKey = newSaml != null ? newSaml.getPublicKey() : oldSaml.getPublicKey();
		privateKey = newSaml != null ? newSaml.getPrivateKey() : oldSaml.getPrivateKey();
		identifier = newSaml != null ? newSaml.getIdentifier() : oldSaml.getIdentifier();
		relayState = newSaml != null ? newSaml.getDefaultRelayState() : oldSaml.getDefaultRelayState();
		isLogoutEnabled = newSaml != null ? newSaml.getEnableLogout() : oldSaml.getEnableLogout();
		logoutUrl = newSaml != null ? newSaml.getLogoutUrl() : oldSaml.getLogoutUrl();
		// The older message supplies no IdP issuer, so details built from it return null from
		// getIdpIssuer.
		idpIssuer = newSaml != null ? newSaml.getIdpIssuer() : null;
	}
	
	public boolean isIdpModeSupported() {
		return isIdpModeSupported;
	}

	public boolean isLogoutEnabled() {
		return isLogoutEnabled;
	}

	public boolean isSamlEnabled() {
		return isSamlEnabled;
	}

	public String getAppId() {
		return appId;
	}

	public String getAppName() {
		return appName;
	}

	public String getSignInUrl() {
		return signInUrl;
	}

	public String getAcsUrl() {
		return acsUrl;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public String getPrivateKey() {
		return privateKey;
	}
	

	public String getIdentifier() {
		return identifier;
	}

	public String getRelayState() {
		return relayState;
	}

	public String getLogoutUrl() {
		return logoutUrl;
	}
	
	public String getIdpIssuer() {
		return idpIssuer;
	}
}
