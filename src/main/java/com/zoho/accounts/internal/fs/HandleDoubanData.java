/*
 * Signs users in through Douban. The token response supplies both an access token and the user id,
 * which getResponseFromProvider uses to fetch the profile. getDataMap maps that profile to the
 * user-details map.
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

public class HandleDoubanData extends FSConsumerInterface
{
    public static final Logger LOGGER =  Logger.getLogger(HandleDoubanData.class.getName());
   
    @Override
    public Map<String, String> getDataMap(String responseDoc) 
    {
        JSONObject dataJson = Util.convertToJson(responseDoc);
        try 
        {
            if ( dataJson == null )
            {
                return null;
            }
            Map<String, String> detailsMap = new HashMap<String, String>();
            detailsMap.put("provider", AccountsInternalConst.OAuth2ProviderConstants.DOUBAN.name());

            String uid = dataJson.getString("uid");
            if ( Util.isValid(uid) )
            {
                detailsMap.put("uid", uid);
            }
            String name = dataJson.optString("name");
            if ( Util.isValid(name) )
            {
                detailsMap.put("name", name);
            }
            String pic_url = dataJson.optString("large_avatar");
            if ( Util.isValid(pic_url) )
            {
                detailsMap.put("picture_url", pic_url);
            }
            String userName = dataJson.getString("name");
            if ( Util.isValid(userName) )
            {
                detailsMap.put("username", userName);
            }
            
            return detailsMap;
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE,"Errors while fetching data for douban. Response:" + responseDoc);
        }
        return null;
    }

	@Override
	public String getResponseFromProvider(String accessTokenUrl, String requestParams,HttpServletRequest request,HttpServletResponse response,JSONObject fsDetails)
	{
        String responseObj = CSUtil.connectAndPost(accessTokenUrl, requestParams);

        JSONObject jsonResponse = Util.convertToJson(responseObj);
        String accessToken = (String) jsonResponse.get("access_token");
        // The token response's douban_user_id is sent as uid, and the configured client id as
        // source.
        String uid = (String) jsonResponse.get("douban_user_id");
        String dataFetchUrl = AccountsInternalConst.OAuth2ProviderConstants.DOUBAN.getDataFetchUrl();
        dataFetchUrl=dataFetchUrl+"?access_token="+accessToken;
        dataFetchUrl =dataFetchUrl+"&source="+AccountsInternalConst.OAuth2ProviderConstants.DOUBAN.getClientID();
        dataFetchUrl =dataFetchUrl+"&uid="+uid;
        Map<String, String> headerMap = new HashMap<String, String>();
        // The token goes both in the query and as a Bearer Authorization header.
        headerMap.put("Authorization", "Bearer " + accessToken);
        
        return CSUtil.connectAndGet(dataFetchUrl,headerMap);
	}
      
}
