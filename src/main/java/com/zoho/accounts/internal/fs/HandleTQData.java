/*
 * Maps a TQ user-info JSON response into the federated sign-in field map. getResponseFromProvider
 * makes no request and always returns null, so this class only maps a response it is given.
 */
package com.zoho.accounts.internal.fs;

import com.adventnet.iam.internal.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class HandleTQData extends FSConsumerInterface
{
	public static final Logger LOGGER = Logger.getLogger(HandleBaiduData.class.getName());

	@Override
	public Map<String, String> getDataMap(String responseDoc)
	{
		JSONObject dataJson = Util.convertToJson(responseDoc);
		try
		{
		    // Returns null when the response cannot be parsed as JSON.
		    if (dataJson == null)
			{
			    return null;
			}

		    Map<String, String> detailsMap = new HashMap<String, String>();

			detailsMap.put("provider", "TQ");
			// getString throws when uid is missing, and the catch then returns null, so a uid is
			// required for any map at all.
			String uid = dataJson.getString("uid");
			if (Util.isValid(uid))
			{
			    detailsMap.put("uid", uid);
			}
			String name = dataJson.optString("username");
			if(Util.isValid(name)){
				detailsMap.put("name", name);
			}
			// The language is fixed to zh-cn whatever the response contains.
			detailsMap.put("language", "zh-cn");
			return detailsMap;
		}
        catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Errors while fetching data for baidu. Response:" + responseDoc);
			return null;
		}
	}

	@Override
	public String getResponseFromProvider(String accessTokenUrl, String requestParams, HttpServletRequest request, HttpServletResponse response, JSONObject fsDetails)
	{
		return null;
	}

}
