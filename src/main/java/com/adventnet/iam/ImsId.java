package com.adventnet.iam;

import java.util.HashMap;
import java.util.Map;

/**
 * An instant messaging id of a contact with the type of its service (7 is Skype).
 */
public class ImsId extends VO
{
	private String imsId;
	private int type;

	/**
	 * The map keys and the -1 default for a missing or non-numeric TYPE are shared by both
	 * constructors.
	 */
	public ImsId()
	{
	}

	public ImsId(Map<String, Object> map)
	{
		super(map);
		initialize(map);
	}

	public ImsId(String imsId, int type)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("IMS_ID", imsId);
		map.put("TYPE", type);
		initialize(map);
	}

	@Override
	public void initialize(Map<String, Object> map)
	{
		this.imsId = (String) map.get("IMS_ID");
		this.type = getInteger(map, "TYPE", -1);
		super.initialize(map);
	}

	public String getImsId()
	{
		return imsId;
	}

	public int getType()
	{
		return type;
	}
}
