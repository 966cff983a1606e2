/*
 * Completes QQ sign-in with three GET requests: token exchange, OpenID lookup and user-info fetch,
 * returning the user-info JSON with openid added. getDataMap maps openid, nickname and
 * figureurl_qq_2 onto uid, name, username and picture_url, and getIdentityProvider reports QQ.
 */
package com.zoho.accounts.internal.fs;

import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CSUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class HandleQQData extends FSConsumerInterface{
	
	@Override
	public Map<String,String> getDataMap(String responseDoc){
		JSONObject dataJson = Util.convertToJson(responseDoc);
		try {
			if (dataJson == null) {
				return null;
			}
			// A missing openid makes getString throw, so the catch logs the response and null is
			// returned rather than a partial map.
			Map<String,String> detailsMap = new HashMap();
			detailsMap.put("provider",AccountsInternalConst.OAuth2ProviderConstants.QQ.name());
			String uid = dataJson.getString("openid");
			if(Util.isValid(uid)) {
				detailsMap.put("uid",uid);
			}
			String name = dataJson.optString("nickname");
			if(Util.isValid(name)) {
				detailsMap.put("name",name);
			}
			String pic_url = dataJson.optString("figureurl_qq_2");
			if(Util.isValid(pic_url)) {
				detailsMap.put("picture_url",pic_url);
			}
			
			// nickname feeds both name and username.
			String userName= dataJson.optString("nickname");
			if(Util.isValid(userName)) {
				detailsMap.put("username",userName);
			}
			return detailsMap;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Errors while fetching data for qq. Response:"+responseDoc);
		}
		return null;
	}
	
	@Override
	public AccountsConstants.IdentityProvider getIdentityProvider()
	{
		return AccountsConstants.IdentityProvider.QQ;
	}
	
	@Override
	public String getResponseFromProvider(String accessTokenUrl, String requestParams, HttpServletRequest request, HttpServletResponse response, JSONObject fsDetails)
	{
		String responseObj = CSUtil.connectAndGet(accessTokenUrl+"?"+requestParams);
		// The token response is read as a form-encoded string whose first pair is
		// access_token=..., and that pair is reused verbatim as a query parameter in the next two
		// requests.
		String accessToken = responseObj.split("&")[0];
		String openIDResponse = CSUtil.connectAndGet("https://graph.qq.com/oauth2.0/me?"+accessToken);
		// the response is wrapped as callback( {...} ); so take the JSON between the parentheses
		int lpos = openIDResponse.indexOf('(');
		int rpos = openIDResponse.indexOf(')');
		// The end index rpos-1 also drops the space before the closing parenthesis, so callback(
		// {"openid":"x"} ); yields " {"openid":"x"}".
		openIDResponse = openIDResponse.substring(lpos + 1,rpos-1);
		JSONObject jsonResponse = Util.convertToJson(openIDResponse);
		String openID = jsonResponse.getString("openid");
		String dataFetchUrl = AccountsInternalConst.OAuth2ProviderConstants.QQ.getDataFetchUrl();
		dataFetchUrl+="?"+accessToken;
		// The user-info URL carries the access token pair, the QQ client ID as oauth_consumer_key
		// and the openid.
		dataFetchUrl+="&oauth_consumer_key="+AccountsInternalConst.OAuth2ProviderConstants.QQ.getClientID();
		dataFetchUrl+="&openid="+jsonResponse.getString("openid");
		LOGGER.log(Level.FINE,"@@@@QQ OPEN ID DATA :"+jsonResponse.getString("openid"));
		responseObj = CSUtil.connectAndGet(dataFetchUrl);
		jsonResponse = Util.convertToJson(responseObj);
		// openid is written back because getDataMap reads uid from it.
		jsonResponse.put("openid", openID);
		return jsonResponse.toString();
	}
	
	public static final Logger LOGGER = Logger.getLogger(HandleQQData.class.getName());
}
