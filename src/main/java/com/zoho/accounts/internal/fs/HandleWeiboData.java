/*
 * Exchanges a Weibo authorization code for an access token and uid, fetches the user profile with
 * them, and returns the raw profile response. getDataMap maps that profile JSON into the shared
 * field map.
 */
package com.zoho.accounts.internal.fs;

import com.adventnet.iam.internal.Util;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CSUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class HandleWeiboData extends FSConsumerInterface
{
	public static final Logger LOGGER = Logger.getLogger(HandleWeiboData.class.getName());

	@Override
	public Map<String, String> getDataMap(String responseDoc)
	{
		JSONObject dataJson = Util.convertToJson(responseDoc);
		try
		{
		    if (dataJson == null)
			{
			    return null;
			}

		    Map<String, String> detailsMap = new HashMap<String, String>();

			detailsMap.put("provider", AccountsInternalConst.OAuth2ProviderConstants.WEIBO.name());
			// idstr is read with getString, so a profile without it throws and getDataMap returns
			// null.
			String uid = dataJson.getString("idstr");
			if (Util.isValid(uid))
			{
			    detailsMap.put("uid", uid);
			}
			String name = dataJson.optString("name");
			if (Util.isValid(name))
			{
				detailsMap.put("name", name);
			}
				// The profile image URL is stored unchanged.
				String pic_url = dataJson.optString("profile_image_url");
				if(Util.isValid(pic_url)){
					detailsMap.put("picture_url", pic_url); 
				}
			String userName = dataJson.optString("screen_name");
			if(Util.isValid(userName))
			{
				detailsMap.put("username", userName);
			}
			String language = dataJson.optString("lang");
			if(Util.isValid(language))
			{
			detailsMap.put("language", language);
			}
			
			return detailsMap;
		}
        catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Errors while fetching data for weibo. Response:" + responseDoc);
			return null;
		}
	}

	@Override
	public String getResponseFromProvider(String accessTokenUrl , String requestParams , HttpServletRequest request , HttpServletResponse response, JSONObject fsDetails)
	{
		// The code exchange is a POST with requestParams as the body.
		String responseObj = CSUtil.connectAndPost(accessTokenUrl,requestParams);
		JSONObject jsonResponse = Util.convertToJson(responseObj);
		try
		{
			  // A reply that cannot be parsed, or that lacks either key, or has a non-string value
			  // for it, throws here. The catch turns that into a null result.
			  String accessToken = (String) jsonResponse.get("access_token");
			  String uid = (String) jsonResponse.get("uid");
			  String dataFetchUrl = AccountsInternalConst.OAuth2ProviderConstants.WEIBO.getDataFetchUrl();
			  dataFetchUrl +="?access_token="+accessToken;
			  // The client ID is sent as the source parameter alongside the token and uid.
			  dataFetchUrl +="&source="+AccountsInternalConst.OAuth2ProviderConstants.WEIBO.getClientID();
			  dataFetchUrl += "&uid="+uid;
			  // The profile body is returned unparsed; getDataMap does the parsing.
			  return CSUtil.connectAndGet(dataFetchUrl);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while getting Weibo access_token from json", e);
			return null;
		}
	}
	
		
}
