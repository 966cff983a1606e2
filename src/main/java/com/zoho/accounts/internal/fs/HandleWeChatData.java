/*
 * Exchanges a WeChat authorization code for an access token and openid, fetches the user profile
 * with them, and maps the profile JSON into the shared field map. The instance
 * getResponseFromProvider appends the app id and secret to the request parameters. It then
 * delegates to the static two-argument overload, which makes both requests and returns the profile
 * JSON string.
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

public class HandleWeChatData extends FSConsumerInterface
{
	public static final Logger	LOGGER	= Logger.getLogger(HandleBaiduData.class.getName());

	@Override
	public Map<String, String> getDataMap(String responseDoc)
	{
		JSONObject dataJson = Util.convertToJson(responseDoc);
		try
		{
		    if(dataJson == null)
			{
			    return null;
			}

		    Map<String, String> detailsMap = new HashMap<String, String>();

			detailsMap.put("provider", AccountsInternalConst.OAuth2ProviderConstants.WECHAT.name());
			// unionid and openid are read with getString, so a profile lacking either one throws,
			// and getDataMap returns null.
			String uid = dataJson.getString("unionid");
			if(Util.isValid(uid))
			{
			    detailsMap.put("uid", uid);
			}
			String oid = dataJson.getString("openid");
			if(Util.isValid(oid))
			{
			    detailsMap.put("oid", oid);
			}
			String name = dataJson.optString("nickname");
			if(Util.isValid(name))
			{
				detailsMap.put("name", name);
				// The username is the nickname with all whitespace removed; for example "Li Wei"
				// becomes "LiWei".
				detailsMap.put("username", name.replaceAll("\\s", ""));
			}
			String pic_url = dataJson.optString("headimgurl");
			if(Util.isValid(pic_url))
			{
				  detailsMap.put("picture_url", pic_url);	  
			}
			String gender = dataJson.optString("sex");
			if(Util.isValid(gender))
			{
				// sex "1" maps to M, "2" to F, and any other non-empty value to N; a missing sex
				// adds no gender.
				detailsMap.put("gender", (gender.equals("1"))?"M":(gender.equals("2"))?"F":"N");
			}
			String country = dataJson.optString("country");
			if(Util.isValid(country))
			{
				detailsMap.put("country", country);
			}
			String lang = dataJson.optString("language");
			if(Util.isValid(lang))
			{
			detailsMap.put("language", lang);
			}
				
			return detailsMap;
		}
        catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Errors while fetching data for WeChat. Response:" + responseDoc);
			return null;
		}
	}
	@Override
	public String getResponseFromProvider(String accessTokenUrl, String requestParams, HttpServletRequest request, HttpServletResponse response, JSONObject fsDetails)
	{
		// The client ID and secret are looked up with null arguments and URL-encoded before being
		// appended.
		requestParams += ("&appid="+ Util.encode(AccountsInternalConst.OAuth2ProviderConstants.WECHAT.getClientID(null,null)));
		requestParams += ("&secret="+ Util.encode(AccountsInternalConst.OAuth2ProviderConstants.WECHAT.getClientSecret(null,null)));
		return getResponseFromProvider(accessTokenUrl, requestParams);
	}
	public static String getResponseFromProvider(String accessTokenUrl, String requestParams)
	{
		  String responseObj=CSUtil.connectAndGet(accessTokenUrl+"?"+requestParams);
		  // new JSONObject throws on a non-JSON reply, and getString throws on a missing
		  // access_token or openid. Neither is caught here, so both reach the caller.
		  JSONObject jsonResponse = new JSONObject(responseObj);	
		  String accessToken = jsonResponse.getString("access_token");
		  String dataFetchUrl = AccountsInternalConst.OAuth2ProviderConstants.WECHAT.getDataFetchUrl();
		  dataFetchUrl +="?"+accessToken;
		  dataFetchUrl +=("&openid="+ jsonResponse.getString("openid"));
		  dataFetchUrl +=("&access_token="+accessToken);
		  // The openid is logged only at FINE level.
		  LOGGER.log(Level.FINE, "@@@@WE_CHAT OPEN ID DATA :"+jsonResponse.getString("openid"));
		  String respString = CSUtil.connectAndGet(dataFetchUrl);
		  jsonResponse = Util.convertToJson(respString); 
	      return jsonResponse.toString();
	 }
}
