package com.zoho.pns.common;

/**
 * The P12 certificate of a push key, handed to a PnsP12CallbackListener when it expires.
 */
public class P12Details
{
	private final String pnsKey;
	private final String appid;
	/**
	 * Kept as plain text; this class neither parses nor checks it.
	 */
	private final String expiryDate;

	public P12Details(String pnsKey, String appid, String expiryDate)
	{
		this.pnsKey = pnsKey;
		this.appid = appid;
		this.expiryDate = expiryDate;
	}

	public String getPnsKey()
	{
		return pnsKey;
	}

	public String getAppid()
	{
		return appid;
	}

	public String getExpiryDate()
	{
		return expiryDate;
	}
}
