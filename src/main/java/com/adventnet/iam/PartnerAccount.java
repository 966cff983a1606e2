/*
 * Partner account record loaded from a column map and written back by getData under the same keys
 * initialize reads, with ZAID as the partner id and CREATED_BY as the owner. getData builds a new
 * HashMap on each call holding only these eight entries, and stores the configurations object by
 * reference.
 */
package com.adventnet.iam;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PartnerAccount extends VO
{
	public static final String PARTNER_DOMAIN = "PARTNER_DOMAIN";
	public static final String CONFIGURATIONS = "CONFIGURATIONS";
	public static final String PARTNER_FROM_EMAILID = "iam.mail.from.emailid";
	public static final String PARTNER_ABUSE_EMAILID = "iam.mail.abuse.emailid";
	public static final String PARTNER_SUPPORT_EMAILID = "iam.mail.support.emailid";

	private long partnerID = -1;
	private String partnerName = null;
	private String displayName = null;
	/**
	 * Defaults to -2, unlike the -1 of the other numeric fields.
	 */
	private long ownerZUID = -2L;
	private String partnerDomain = null;
	private long createdTime = -1;
	private long modifiedTime = -1;
	private VO configurations = null;

	public PartnerAccount()
	{
	}

	/**
	 * Does not call super(data); the map reaches VO only through the super.initialize call at the
	 * end of initialize.
	 */
	public PartnerAccount(Map<String, Object> data)
	{
		initialize(data);
	}

	@Override
	public void initialize(Map<String, Object> data)
	{
		partnerID = getLongValue(data.get("ZAID"));
		partnerName = (String)data.get("ACCOUNT_NAME");
		displayName = (String)data.get("DISPLAY_NAME");
		partnerDomain = (String)data.get("PARTNER_DOMAIN");
		ownerZUID = getLongValue(data.get("CREATED_BY"));
		configurations = (VO)data.get(CONFIGURATIONS);
		// Falls back to the first element of a list stored under the VO class name; an empty list
		// throws IndexOutOfBoundsException.
		if(configurations == null && data.containsKey("com.adventnet.iam.VO"))
		{
			configurations = ((List<VO>)data.get("com.adventnet.iam.VO")).get(0);
		}
		createdTime = getLongValue(data.get("CREATED_TIME"));
		modifiedTime = getLongValue(data.get("MODIFIED_TIME"));
		super.initialize(data);
	}

	@Override
	public Map<String, Object> getData()
	{
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("ZAID", partnerID);
		data.put("ACCOUNT_NAME", partnerName);
		data.put("DISPLAY_NAME", displayName);
		data.put("PARTNER_DOMAIN", partnerDomain);
		data.put("CREATED_BY", ownerZUID);
		data.put(CONFIGURATIONS, configurations);
		data.put("CREATED_TIME", createdTime);
		data.put("MODIFIED_TIME", modifiedTime);
		return data;
	}

	public long getPartnerID()
	{
		return partnerID;
	}

	public String getPartnerName()
	{
		return partnerName;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public String getPartnerDomain()
	{
		return partnerDomain;
	}

	public long getOwnerZUID()
	{
		return ownerZUID;
	}

	public VO getConfigurations()
	{
		return configurations;
	}

	public long getCreatedTime()
	{
		return createdTime;
	}

	public long getModifiedTime()
	{
		return modifiedTime;
	}
}
