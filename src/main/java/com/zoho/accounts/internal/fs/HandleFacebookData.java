/*
 * Signs users in through Facebook. getResponseFromProvider gets the token with a GET whose query
 * holds requestParams, then fetches the /me profile and adds picture_url and fs_credentials to it.
 * getDataMap copies the profile's known keys into the user-details map. getFBPhotoUrl builds the
 * picture address from the same data URL base.
 */
package com.zoho.accounts.internal.fs;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CSUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class HandleFacebookData extends FSConsumerInterface
{   
    public static final Logger LOGGER = Logger.getLogger(HandleLinkedinData.class.getName());
    

    /*For BASIC USER DATA*/
    @Override
    public Map<String, String> getDataMap(String responseDoc) 
    {
        JSONObject userDetailsJsonResponse = Util.convertToJson(responseDoc);

        Map<String, String> userDetailsMap = new HashMap<String, String>();

        userDetailsMap.put("provider", AccountsInternalConst.OAuth2ProviderConstants.FACEBOOK.name());
        try 
        {

            if (userDetailsJsonResponse.has("id")) 
            {
                userDetailsMap.put("uid", userDetailsJsonResponse.getString("id"));
            }
            if (userDetailsJsonResponse.has("name")) 
            {
                userDetailsMap.put("name", userDetailsJsonResponse.getString("name"));
            }
            if (userDetailsJsonResponse.has("username")) 
            {
                userDetailsMap.put("username", userDetailsJsonResponse.getString("username"));
            }
            if (userDetailsJsonResponse.has("first_name")) 
            {
                userDetailsMap.put("first_name", userDetailsJsonResponse.getString("first_name"));
            }
            if (userDetailsJsonResponse.has("last_name")) 
            {
                userDetailsMap.put("last_name", userDetailsJsonResponse.getString("last_name"));
            }
            if (userDetailsJsonResponse.has("email")) 
            {
                String email = userDetailsJsonResponse.getString("email");
                userDetailsMap.put("email", email);
            } 
            //Email is expected, so log when it is missing
            else 
            {
                LOGGER.log(Level.SEVERE,"Unable to fetch email for facebook");
            }
            
            if( userDetailsJsonResponse.has("picture_url") ) 
            {
                userDetailsMap.put("picture_url", userDetailsJsonResponse.getString("picture_url"));
            }
            if( userDetailsJsonResponse.has("verified") ) 
            {
                userDetailsMap.put("verified", userDetailsJsonResponse.getString("verified"));
            }
            userDetailsMap.put("fs_data",responseDoc);
        } 
        catch (Exception e) 
        {
            LOGGER.log(Level.SEVERE,"Errors while fetching data for facebook", e);
        }
        return userDetailsMap;
    }
    
    
	@Override
	public String getResponseFromProvider(String accessTokenUrl, String requestParams,HttpServletRequest request,HttpServletResponse response,JSONObject fsDetails) throws IAMException
	{

		accessTokenUrl += "?" +requestParams;
        String responseObj = CSUtil.connectAndGet(accessTokenUrl);
        JSONObject tokenDetails = Util.convertToJson(responseObj);
        
        String accessToken = null;
        if(tokenDetails.has("access_token"))
        {
        		 accessToken = tokenDetails.optString("access_token");
        		 String dataFetchUrl = AccountsInternalConst.OAuth2ProviderConstants.FACEBOOK.getDataFetchUrl();
        		 String param = (String) AccountsConfiguration.FACEBOOK_OAUTH_DATA_PARAM.getValue();
            // A valid configured parameter goes before access_token, joined with "&". With param
            // fields=id,name, the query becomes fields=id,name&access_token=TOKEN.
            dataFetchUrl = dataFetchUrl +"/me?"+( (IAMUtil.isValid(param))?param+"&":"" )+"access_token="+accessToken;
            JSONObject userDetailsJsonResponse = Util.convertToJson(CSUtil.connectAndGet(dataFetchUrl));
            if(userDetailsJsonResponse != null)
            {
            		// picture_url and fs_credentials are added before the error check. The error
            		// object must have type and message, which are joined as type:message.
            		userDetailsJsonResponse.put("picture_url", getFBPhotoUrl(accessToken));
            		userDetailsJsonResponse.put("fs_credentials", accessToken);
				if(userDetailsJsonResponse.has("error"))
				{
					JSONObject errorJson = (JSONObject) userDetailsJsonResponse.get("error");
					String error = errorJson.getString("type")+":"+errorJson.getString("message") ;
					LOGGER.log(Level.SEVERE,"Error in oauth fb while fetching data :: "+error);
					throw new IAMException(IAMException.IAMErrorCode.F099, error);
				}
				return userDetailsJsonResponse.toString();
			}
        }
        if(tokenDetails.has("error"))
        {
	        	String errors = tokenDetails.optString("error");
	        	LOGGER.log(Level.SEVERE,"Errors while fetching Acess Token for facebook :: {0}",errors);
	    		throw new IAMException(IAMException.IAMErrorCode.F099, errors);
        }
    
		return null;
	}
	
    /**
     * Returns null when no data fetch URL is configured; otherwise appends /me/picture with the
     * token and type=normal.
     */
    public String getFBPhotoUrl(String accessToken)
    {
        String photoUrl = AccountsInternalConst.OAuth2ProviderConstants.FACEBOOK.getDataFetchUrl();

        if (photoUrl != null) {
            photoUrl += "/me/picture?access_token=" + accessToken;
            photoUrl += "&type=normal";
        }
        
        return photoUrl;
    }

}
