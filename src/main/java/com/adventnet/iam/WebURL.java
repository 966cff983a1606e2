package com.adventnet.iam;

import java.util.Map;

/**
 * A web address of a contact, with its type; written by toString as "&lt;type&gt;&lt;url&gt;&lt;address&gt;",
 * the way Phone writes its number.
 */
public class WebURL extends VO
{
	private String url;
	private int type;

	public WebURL()
	{
	}

	public WebURL(Map<String, Object> map)
	{
		super(map);
		initialize(map);
	}

	@Override
	public void initialize(Map<String, Object> map)
	{
		this.url = (String) map.get("URL");
		// The -1 passed here is the type when TYPE is absent from the map.
		this.type = getInteger(map, "TYPE", -1);
		// The fields are filled from the map before the base class sees it.
		super.initialize(map);
	}

	public String getURL()
	{
		return url;
	}

	public int getType()
	{
		return type;
	}

	@Override
	public String toString()
	{
		return VO.concat("<url>", type, url); // No I18N
	}
}
