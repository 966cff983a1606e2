/*
 * Signs users in through Baidu. getResponseFromProvider trades the authorization code for an
 * access token and fetches the profile from the provider's data URL. getDataMap maps that profile
 * to the user-details map.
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

public class HandleBaiduData extends FSConsumerInterface
{
    public static final Logger LOGGER =  Logger.getLogger(HandleBaiduData.class.getName());
   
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
            detailsMap.put("provider", AccountsInternalConst.OAuth2ProviderConstants.BAIDU.name());

            String uid = dataJson.getString("userid");
            if ( Util.isValid(uid) )
            {
                detailsMap.put("uid", uid);
            }
            String name = dataJson.optString("username");
            if ( Util.isValid(name) )
            {
                detailsMap.put("name", name);
            }
            String pic_url = dataJson.optString("portrait");
            if ( Util.isValid(pic_url) )
            {
                //Build the picture url from the portrait id
                detailsMap.put("picture_url", "http://himg.bdimg.com/sys/portrait/item/"+ pic_url +".jpg" );
            }
            String userName = dataJson.optString("username");
            if ( Util.isValid(userName) )
            {
                detailsMap.put("username", userName);
            }
            
            //Sector
            String trade = dataJson.optString("trade");
            // trade and job are skipped when their value is the string "0", so only other valid
            // values become skills and company.
            if ( Util.isValid(trade) && !trade.equals("0") )
            {
                detailsMap.put("skills", trade);
            }
            //Company
            String job = dataJson.optString("job");
            if ( Util.isValid(job) && !job.equals("0") )
            {
                detailsMap.put("company", job);
            }
            
            return detailsMap;
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE,"Errors while fetching data for baidu. Response:" + responseDoc);
        }
        return null;
    }

	@Override
	public String getResponseFromProvider(String accessTokenUrl, String requestParams,HttpServletRequest request,HttpServletResponse response,JSONObject fsDetails)
	{
		// grant_type is appended here, so callers pass requestParams without it.
		requestParams +="&grant_type=authorization_code";
        String responseObj = CSUtil.connectAndPost(accessTokenUrl, requestParams);

        JSONObject jsonResponse = Util.convertToJson(responseObj);
        // The token is sent only as the access_token query parameter, and the raw profile body is
        // returned unparsed.
        String accessToken = (String) jsonResponse.get("access_token");
        
        String dataFetchUrl = AccountsInternalConst.OAuth2ProviderConstants.BAIDU.getDataFetchUrl();
        dataFetchUrl=dataFetchUrl+"?access_token="+accessToken;
        return CSUtil.connectAndGet(dataFetchUrl);
	}
      
}
