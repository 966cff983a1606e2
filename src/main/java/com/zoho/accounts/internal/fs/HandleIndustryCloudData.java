/*
 * Sends the user to the provider's authorization page and, on callback, fetches and parses their
 * profile for federated sign-in. handleRequest builds the authorization URL from the request's id,
 * p, puid and hash parameters and the configured redirect URL. handleResponse delegates to
 * getResponseFromProvider, which calls the provider's user API with the callback's token and uid
 * and returns the raw body. getDataMap turns that body into the provider, uid, name and email
 * entries.
 */
package com.zoho.accounts.internal.fs;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.actions.fs.FederatedActions;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CSUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class HandleIndustryCloudData extends FSConsumerInterface{
	
	public static final Logger LOGGER = Logger.getLogger(HandleIndustryCloudData.class.getName());
	
	@Override
	public String handleRequest(HttpServletRequest request,HttpServletResponse response,FederatedActions.FederatedActionsImpls actionType,JSONObject fsDetails) throws IAMException{
		String clientId = request.getParameter("id");
		String p = request.getParameter("p");
		String puid = request.getParameter("puid");
		String hash = request.getParameter("hash");
		String requestUrl = AccountsConfiguration.getConfiguration("icloud.authorizeurl", "https://www.industrycloud.com.cn/oauth/user4baihui.php");
		String redirectUrl = AccountsConfiguration.getConfiguration("icloud.redirect.url","https://accounts.example/industry/call_back.jsp");
		// Each value is URL-encoded. Because encodeQueryValue returns null for a missing
		// parameter, string concatenation appends the text "null" for it.
		requestUrl += "?client_id="+encodeQueryValue(clientId)+"&redirect_uri="+encodeQueryValue(redirectUrl)+"&response_type=token&p="+encodeQueryValue(p)+"&puid="+encodeQueryValue(puid)+"&hash="+encodeQueryValue(hash);
		return requestUrl;
	}
	
	@Override
	public String handleResponse(HttpServletRequest request,HttpServletResponse response,JSONObject fsDetails) throws IAMException{
		// Both nulls are fine here: getResponseFromProvider ignores accessTokenUrl and
		// requestParams and reads token and uid straight from the request.
		return getResponseFromProvider(null, null, request, response, fsDetails);
	}
	
	@Override
	public String getResponseFromProvider(String accessTokenUrl,String requestParams,HttpServletRequest request,HttpServletResponse response,JSONObject fsDetails){
		String token = request.getParameter("token");
		String uid = request.getParameter("uid");
		String icloudApiUrl = null;
		// The testing endpoint is used only when both hold: a development setup and from=testing.
		// Any other request uses the production API URL.
		boolean isTestingService = Util.isDevelopmentSetup() && "testing".equals(request.getParameter("from")) ? true :false;
		if(isTestingService) {
			icloudApiUrl = AccountsConfiguration.getConfiguration("icloud.apiurl_test", "http://210.12.177.101/api/user.php");
		}
		else {
			icloudApiUrl = AccountsConfiguration.getConfiguration("icloud.apiurl", "http://www.industrycloud.com.cn/api/user.php");
		}
		// Returns the provider's raw response body, which getDataMap later parses.
		return CSUtil.connectAndGet(icloudApiUrl+"?token="+encodeQueryValue(token)+"&uid="+encodeQueryValue(uid));
	}
	
	private static String encodeQueryValue(String value) {
		// Returning null lets callers pass absent parameters without a null check.
		if(value == null) {
			return null;
		}
		try {
			// UTF-8 is a charset every JVM must support, so the catch below is not expected to
			// run.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	
	@Override
	public AccountsConstants.IdentityProvider getIdentityProvider()
	{
		return AccountsConstants.IdentityProvider.ICLOUD;
	}
	
	@Override
	public Map<String,String> getDataMap(String responseDoc)
	{
		JSONObject dataJson = Util.convertToJson(responseDoc);
		Map<String,String> detailsMap = new HashMap();
		// The provider entry is added before parsing, so it is present even when parsing fails.
		detailsMap.put("provider",AccountsInternalConst.OAuthProvider.icloud.name().toUpperCase());
		try {
			// The profile sits in user_info as a nested JSON string, so it is parsed a second
			// time.
			String user_info = dataJson.optString("user_info");
				dataJson = new JSONObject(user_info);
				// getString throws JSONException when userid or email is missing. Entries added
				// before that point stay in the map. For example, with no email, the map keeps
				// provider, uid and name.
				String uid = dataJson.getString("userid");
				if(Util.isValid(uid)) {
					detailsMap.put("uid",uid);
				}
				String name = dataJson.optString("username");
				if(Util.isValid(name)) {
					detailsMap.put("name",name);
				}
				String email = dataJson.getString("email");
				if(Util.isValid(email)) {
					detailsMap.put("email",email);
				}
		} catch (JSONException e) {
			// The whole response is logged so a failed parse can be diagnosed.
			LOGGER.log(Level.SEVERE, "Error while getting data for Icloud + Response:" + responseDoc, e);
		}
		return detailsMap;
	}
}
