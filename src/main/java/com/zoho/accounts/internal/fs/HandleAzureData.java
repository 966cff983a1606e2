/*
 * Signs users in through Azure. getResponseFromProvider trades the code for tokens, decodes the
 * id_token payload and returns it with the full token response attached as fs_credentials.
 * getDataMap then maps the payload's claims to the user-details map and keeps the whole document
 * under fs_data.
 */
package com.zoho.accounts.internal.fs;

import com.adventnet.iam.internal.Util;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.resource.CodecUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class HandleAzureData extends FSConsumerInterface
{
    public static final Logger LOGGER = Logger.getLogger(HandleLinkedinData.class.getName());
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
            detailsMap.put("provider" , AccountsInternalConst.OAuth2ProviderConstants.AZURE.name());

            // oid is used as the user id, or an empty string if it is missing.
            String uid = dataJson.optString("oid");
            String tid = (dataJson.has("tid"))? dataJson.optString("tid"): null ;

            if ( Util.isValid(uid) )
            {
                detailsMap.put("uid", uid);
            } 
            else 
            {
                LOGGER.log(Level.WARNING,"responseDoc format changed");
            }
            if ( Util.isValid(tid) )
            {
                detailsMap.put("tid", tid);
            } 
            String name = dataJson.optString("name");
            if ( Util.isValid(name) )
            {
                detailsMap.put("name", name);
            }
            String userName = dataJson.optString("given_name");
            if ( Util.isValid(userName) )
            {
                detailsMap.put("username", userName);
            }
            String email = (dataJson.has("upn"))? dataJson.getString("upn"): dataJson.optString("email") ;
            if (Util.isValid(email))
            {
                detailsMap.put("email", email);
            }
            detailsMap.put("fs_data",responseDoc);
            return detailsMap;
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE,"Errors while fetching data for Azure", e);
        }
        return null;
    }

	/**
	 * Returns the decoded JSON text of the middle, payload segment; the header and signature
	 * segments are not read. A token with fewer than two segments, or bytes that cannot be
	 * decoded, is logged and gives null.
	 */
	private String getResponseFromJWT(String tokenId)
	{
		try 
		{
			String[] pieces = tokenId.split(Pattern.quote("."));
			byte[] decodedJsonPayLoad = CodecUtil.BASE64_DECODE(pieces[1]);
			return new String(decodedJsonPayLoad, "UTF-8");
		} 
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE, "Federated Signin Exception while getting data from JWT", e);
		}
		return null;
	}

	@Override
	public String getResponseFromProvider(String accessTokenUrl, String requestParams, HttpServletRequest request,
			HttpServletResponse response, JSONObject fsJson)
	{
		// The resource parameter is appended to the caller's form-encoded parameters before
		// posting.
		requestParams += "&resource=https://graph.windows.net";
		String responseObj = CSUtil.connectAndPost(accessTokenUrl, requestParams);
		JSONObject jsonResponse = Util.convertToJson(responseObj);
		String accessToken = (String) jsonResponse.get("id_token");
		return new JSONObject(this.getResponseFromJWT(accessToken)).put("fs_credentials", jsonResponse).toString();
	}

}
