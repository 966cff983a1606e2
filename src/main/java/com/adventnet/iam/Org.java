/*
 * Holds one organization's record read from a column map: initialize copies each column into a
 * field through VO's helpers, so ids and status fall back to -1, flags to false and text to null
 * when a column is absent. The getters return those fields, and isUsingSAMLAuthentication combines
 * two of them.
 */
package com.adventnet.iam;

import java.util.Map;

/**
 * An organization: its ids, names, contact and status, and its SAML sign-in settings, read from
 * the map that ProtoToZliteUtil.toOrg builds.
 */
public class Org extends VO
{
	/**
	 * These start at -1, so an Org built with the no-arg constructor reports -1 rather than 0 for
	 * ids, status and contact.
	 */
	private long ZOID = -1L;
	private long parentZAID = -1L;
	private String accountType;
	private String orgName;
	private String displayName;
	private String screenName;
	private int orgStatus = -1;
	private long orgContact = -1L;
	private String samlLoginURL;
	private String samlLogoutURL;
	private String changePasswordURL;
	private String publicKey;
	private String algorithm;
	private boolean isSamlLogoutEnabled;
	private boolean isSamlEnabled;
	private boolean isDomainless;
	private String samlService;

	public Org()
	{
	}

	public Org(Map<String, Object> map)
	{
		super(map);
		initialize(map);
	}

	@Override
	public void initialize(Map<String, Object> map)
	{
		// A Number is taken as is, a Boolean as 1 or 0, and text is trimmed and parsed; text that
		// does not parse falls back to the default, so " 42 " gives 42 and "abc" gives -1.
		ZOID = getLongValue(map, "ZOID", -1L);
		parentZAID = getLongValue(map, "PARENT_ZAID", -1L);
		accountType = getString(map.get("ACCOUNT_TYPE"));
		orgName = getString(map.get("ORG_NAME"));
		displayName = getString(map.get("ORG_DISPLAY_NAME"));
		screenName = getString(map.get("ORG_SCREEN_NAME"));
		orgStatus = getInteger(map, "ORG_STATUS", -1);
		orgContact = getLongValue(map, "ORG_CONTACT", -1L);
		samlLoginURL = getString(map.get("SAML_LOGIN_URL"));
		samlLogoutURL = getString(map.get("SAML_LOGOUT_URL"));
		// Read from the SAML_PASSWORD_URL column, whose name differs from the field's.
		changePasswordURL = getString(map.get("SAML_PASSWORD_URL"));
		publicKey = getString(map.get("PUBLIC_KEY"));
		algorithm = getString(map.get("ALGORITHM"));
		// An absent key gives false; Boolean.TRUE, "true" in any case, or "1" give true, and
		// anything else, such as "yes" or 0, gives false.
		isSamlLogoutEnabled = getBooleanValue(map, "IS_SAML_LOGOUT_ENABLED", false);
		isSamlEnabled = getBooleanValue(map, "IS_SAML_ENABLED", false);
		isDomainless = getBooleanValue(map, "IS_DOMAINLESS", false);
		samlService = getString(map.get("SAML_SERVICE"));
		super.initialize(map);
	}

	public long getZOID()
	{
		return ZOID;
	}

	public long getParentZAID()
	{
		return parentZAID;
	}

	public String getAccountType()
	{
		return accountType;
	}

	public String getOrgName()
	{
		return orgName;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public String getScreenName()
	{
		return screenName;
	}

	public int getOrgStatus()
	{
		return orgStatus;
	}

	public long getOrgContact()
	{
		return orgContact;
	}

	public String getSamlLoginURL()
	{
		return samlLoginURL;
	}

	public String getSamlLogoutURL()
	{
		return samlLogoutURL;
	}

	public String getChangePasswordURL()
	{
		return changePasswordURL;
	}

	public String getPublicKey()
	{
		return publicKey;
	}

	public String getAlgorithm()
	{
		return algorithm;
	}

	public boolean getIsSamlLogoutEnabled()
	{
		return isSamlLogoutEnabled;
	}

	public boolean getIsSamlEnabled()
	{
		return isSamlEnabled;
	}

	public boolean getIsDomainless()
	{
		return isDomainless;
	}

	public String getSamlService()
	{
		return samlService;
	}

	/**
	 * Sign-in goes through SAML when it is enabled and a login URL is set.
	 */
	public boolean isUsingSAMLAuthentication()
	{
		// Both conditions must hold: with IS_SAML_ENABLED true but SAML_LOGIN_URL empty or absent,
		// this returns false.
		return isSamlEnabled && samlLoginURL != null && !samlLoginURL.isEmpty();
	}
}
