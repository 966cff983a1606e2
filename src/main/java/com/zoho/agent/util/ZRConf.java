/*
 * Keeps the latest configuration JSON in a static field and reads the support mail id from it.
 */
package com.zoho.agent.util;

import org.json.JSONException;
import org.json.JSONObject;

public class ZRConf {

	public static JSONObject zrConf;

	public static String getSupportMailId()
	{
		try
		{
			return zrConf.getString("SUPPORT_MAIL_ID");
		}
		catch (JSONException e)
		{
			// A missing key lands here and null is returned.
			e.printStackTrace();
		}
		return null;
	}

	public static void updateZRConf(JSONObject newZRConf)
	{
		ZRConf.zrConf = newZRConf;
	}

}
