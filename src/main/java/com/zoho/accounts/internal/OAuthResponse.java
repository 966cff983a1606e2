/*
 * Collects the outcome of an OAuth step through setters (tokens, grant code, state, error, expiry,
 * redirect target, extra fields) and then renders it in one shape: a JSON reply, a device-flow
 * JSON, a grant redirect carrying query parameters, or a token redirect carrying fragment
 * parameters. All setters must run before the chosen commit or send method, because every renderer
 * reads the same shared fields. In getResponseMessage, getDeviceResponse and both URL builders, an
 * error code's description wins over a free-text message, which wins over the general_error
 * description. Commit methods write to the servlet output stream, while send methods issue an HTTP
 * redirect.
 */
package com.zoho.accounts.internal;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.actions.oauth2.OAuthMobileSSOUtil;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.util.AccountsInternalConst;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthResponse 
{
	public static final Logger LOGGER = Logger.getLogger(OAuthResponse.class.getName());
	
	private String state = null;
	
	private String refresh_token = null;
	
	private String access_token = null;
	
	/**
	 * Defaults to none, which getResponseMessage treats like null by leaving token_type out.
	 */
	private AccountsInternalConst.OAuthConstants.OAuthTokenType token_type = AccountsInternalConst.OAuthConstants.OAuthTokenType.none;
	
	/**
	 * -1 means no expiry. getResponseMessage, getTokenRedirectURL and commitRemoteUserTokenRequest
	 * skip expiry fields on -1, but getDeviceResponse sends the value as is. Elsewhere the value
	 * is divided by 1000 to give seconds, so it is held in milliseconds.
	 */
	private int expires_in = -1;
	
	private String code = null;
	
	/**
	 * Read only by getDeviceResponse, which sends it as user_code.
	 */
	private String verificationcode = null;
	
	private String jwt = null;

	private String errorMessage = null;
	
	/**
	 * Only the two setErrorMessage overloads set this, and nothing clears it, so once it is set
	 * every renderer takes its error branch.
	 */
	private boolean isError = false;
	
	private HttpServletResponse respone = null;
	
	/**
	 * This is never reassigned in this class, so it stays JSON, and the JSONObject cast in
	 * getCommitResponse depends on that.
	 */
	private AccountsInternalConst.OAuthConstants.OAuthResponseType respType = AccountsInternalConst.OAuthConstants.OAuthResponseType.JSON;
	
	private OAuthException.OAuthErrorCode errorCode = null;
	
	private String redirectURL = null;
	
	/**
	 * In getCommitResponse, for a non-client user, this flag together with a refresh token in the
	 * reply adds the DCL meta header.
	 */
	private boolean isInternalApp = false;
	
	/**
	 * Preformed query text that the redirect builders append verbatim, without encoding it.
	 */
	private String extraParams = null;
	
	private boolean isExpiresInMilliSeconds = false;

	/**
	 * Created lazily by setExtraMessage. getCommitResponse copies these entries in after the
	 * standard fields, so a matching key overwrites a built value.
	 */
	private Map<String,String> extraDatas = null;

	/**
	 * When this is non-null, getCommitResponse adds it under the mobile device-id JSON key.
	 */
	private String deviceId=null;
	
	public OAuthResponse()
	{
		
	}
	
    public OAuthResponse(HttpServletResponse resp)
	{
		respone = resp;
	}
	
    public void setState(String state)
	{
		this.state = state;
	}

	public void setInternalAppStatus(boolean isInternalApp)
	{
		this.isInternalApp = isInternalApp;
	}

	public void setRefreshToken(String refreshToken)
	{
		refresh_token = refreshToken;
	}

	public void setRedirectURL(String redirecturl)
	{
		redirectURL = redirecturl;
	}
	
	public void setAccessToken(String accessToken)
	{
		access_token = accessToken;
	}
	
	public void setCode(String code) 
	{
		this.code = code;
	}

	public void setVerificationCode(String vcode) 
	{
		verificationcode = vcode;
	}
	
	public void setErrorMessage(String errorMsg) 
	{
		// Marks the response as an error. If an error code is also set through the other overload,
		// the code's description is rendered instead of this text.
		isError = true;
		errorMessage = errorMsg;
	}
	
	/**
	 * @param errorCode
	 */
	public void setErrorMessage(OAuthException.OAuthErrorCode errorCode) 
	{
		isError = true;
		this.errorCode = errorCode;
	}
	
	public String getErrorMessage()
	{
		// With no error this returns null. Otherwise it returns the code's description when a code
		// exists, else the free-text message, which may itself be null.
		if(isError)
		{
			return errorCode!=null?errorCode.getDescription():errorMessage;
		}
		return null;
	}
	
	public void setExpires(int expires)
	{
		expires_in = expires;
	}
	
	public void setTokenType(AccountsInternalConst.OAuthConstants.OAuthTokenType tokenType)
	{
		token_type = tokenType;
	}
	
	public void setJWT(String jwtStr)
	{
		jwt = jwtStr;
	}
	
	/**
	 * When true, expires_in is sent as given and expires_in_sec holds the value divided by 1000.
	 */
	public void isExpiresInMilliSeconds(boolean expiresInMilliSeconds)
	{
		isExpiresInMilliSeconds = expiresInMilliSeconds;
	}
	
	/**
	 * 
	 * @return JSONObject (JSON response)
	 */
	public <T> T getResponseMessage()
	{
		// Any other response type returns the invalid_response_type description as a String, so
		// the T the caller expects must match.
		if(respType==AccountsInternalConst.OAuthConstants.OAuthResponseType.JSON)
		{
			try{
				// A JSONException from any put abandons the whole object, and the String Error is
				// returned instead.
				JSONObject job = new JSONObject();
				if(state!=null)
				{
					job.put("state", state);
				}
				if(redirectURL!=null)
				{
					job.put("redirect_uri", redirectURL);
				}
				if(isError) {
					// Example: with a message set and no code the message is used, with both set
					// the code's description is used, and with neither set general_error is used.
					String errorMSG = OAuthException.OAuthErrorCode.general_error.getDescription();
					if(errorMessage!=null)
					{
						errorMSG = errorMessage;
					}
					if(errorCode!=null)
					{
						errorMSG = errorCode.getDescription();
					}
					job.put("error", errorMSG);
				}
				else {
					if(token_type!=null && token_type!=AccountsInternalConst.OAuthConstants.OAuthTokenType.none)
					{
						job.put("token_type", token_type.getValue());				
					}
					if(refresh_token!=null)
					{
						job.put("refresh_token", refresh_token);
					}
					if(access_token!=null)
					{
						job.put("access_token", access_token);
					}
					if(code!=null)
					{
						job.put("code", code);
					}
					if(jwt != null)
					{
						job.put("id_token", jwt);
					}
					if(expires_in!=-1)
					{
						// Example: an expires_in of 3600000 becomes expires_in 3600 when the flag
						// is false, or expires_in 3600000 plus expires_in_sec 3600 when it is
						// true. Integer division truncates, so 999 becomes 0.
						if(!isExpiresInMilliSeconds)
						{
							job.put("expires_in", expires_in/1000);
						}
						else
						{
							job.put("expires_in", expires_in);
							job.put("expires_in_sec", expires_in/1000);
						}
					}
				}
				
				return (T) job;
			}catch(JSONException e) {
				LOGGER.log(Level.WARNING, "Exception while creating jObj  :::: ",e);
			}
			return (T) "Error";
		}
		return (T) OAuthException.OAuthErrorCode.invalid_response_type.getDescription();
	}
	
	public JSONObject getDeviceResponse() throws JSONException
	{
		// For the device flow, code goes out as device_code and the polling interval and
		// verification URL come from OAuth2Util. Unlike getResponseMessage, expires_in is sent
		// unconverted.
		JSONObject job = new JSONObject();
		if(isError) {
			String errorMSG = OAuthException.OAuthErrorCode.general_error.getDescription();
			if(errorMessage!=null)
			{
				errorMSG = errorMessage;
			}
			if(errorCode!=null)
			{
				errorMSG = errorCode.getDescription();
			}
			job.put("error", errorMSG);
		}
		else
		{
			job.put("device_code", code);
			job.put("user_code", verificationcode);
			job.put("verification_url", OAuth2Util.getVerificationURL());
			job.put("expires_in", expires_in);
			job.put("interval", OAuth2Util.getResponseInterval());
		}
		return job;
	}
	
	/**
	 * 
	 * @param resp HttpServletResponse as argument.
	 */
	public void getCommitResponse(HttpServletResponse resp,boolean isClientUser) throws IOException
	{
			// Delegates to the three-argument overload with logging turned off.
			getCommitResponse(resp, isClientUser, false);
	}
	
	public void getCommitResponse(HttpServletResponse resp,boolean isClientUser,boolean isLoggingNeeded) throws IOException
	{
		// A null response causes nothing to be written.
		if(resp!=null)
		{
			if(respType==AccountsInternalConst.OAuthConstants.OAuthResponseType.JSON)
			{
				resp.setContentType("application/json");
			}
			JSONObject jobj = (JSONObject) getResponseMessage();
			
			// For a non-client user, the DCL header has to be set here, before the body is written
			// at the end. A successful reply also gains api_domain when one is configured.
			if(!isClientUser) 
			{
				if(jobj.has("refresh_token") && isInternalApp)
				{
					DCLUtil.setDCLMetaHeader(resp);
				}				
				if(!isError && Util.isValid( AccountsConfiguration.API_DOMAIN.getValue() ))
				{
					try
					{					
						jobj.put("api_domain", AccountsConfiguration.API_DOMAIN.toStringValue());
					}
					catch(JSONException e)
					{
						LOGGER.log(Level.WARNING, "Error while updating Api domain details",e);
					}
				}
			}

			// Extra entries go in after the standard fields, so a key such as access_token
			// replaces the built value. Any exception is logged, and the entries not yet copied
			// are skipped.
			if(extraDatas != null && !extraDatas.isEmpty())
			{
				try
				{
					Set<Map.Entry<String, String>> datas = extraDatas.entrySet();
					for(java.util.Map.Entry<String, String> entry : datas)
					{
						jobj.put(entry.getKey(), entry.getValue());
					}
				}catch(Exception e)
				{
					LOGGER.log(Level.WARNING, null, e);
				}
			}

			if (deviceId != null)
			{
				jobj.put(OAuthMobileSSOUtil.MobileDeviceDetails.DEVICE_ID.getJsonKey(), deviceId);			
			}

			if (isLoggingNeeded)
			{
				LOGGER.log(Level.INFO, "Response generated :: {0}", jobj);
			}
			
			
			// getBytes() encodes the body with the platform default charset.
			resp.getOutputStream().write(jobj.toString().getBytes());
		}
	}
	
	public String getGrantRedirectURL(boolean isClientUser,boolean isMobileApp) throws IOException
	{
		String redURL = redirectURL;
		if(!isMobileApp && Util.isValid(redirectURL) && !redirectURL.startsWith("http"))
		{
			redURL = "https://"+redirectURL;
		}
		return getGrantRedirectURL(redURL, isClientUser);
	}
	
	public String getGrantRedirectURL(String redURL,boolean isClientUser) throws IOException
	{
		// Example: host/cb?x=1 becomes host/cb?x=1& and host/cb becomes host/cb?, so each
		// following parameter can be appended directly.
		redURL = redURL.contains("?")?redURL+"&":redURL+"?";
		
		if(state!=null)
		{
			// state is URL-encoded and followed by &, so the next parameter can be added without a
			// separator check.
			redURL = redURL+"state="+java.net.URLEncoder.encode(state,"UTF-8")+"&";
		}
		if(isError) {
			String errorMSG = OAuthException.OAuthErrorCode.general_error.getDescription();
			if(errorMessage!=null)
			{
				errorMSG = errorMessage;
			}
			if(errorCode!=null)
			{
				errorMSG = errorCode.getDescription();
			}
			redURL = redURL+"error="+errorMSG;
		}
		else
		{
			if(code!=null)
			{
				redURL = redURL+"code="+code;
				if(!isClientUser) 
				{
					//here we have to include the location and accounts-server
					redURL = redURL + "&location=" + DCLUtil.getLocation();

		            // Builds the accounts-server value from the current request's scheme, host and
		            // port plus /iam, then URL-encodes it as a query value.
		            HttpServletRequest req = IAMUtil.getCurrentRequest();
		            String url = req.getScheme() + "://"
		                    + req.getServerName()
		                    + ":" + req.getServerPort() +"/iam";
		    		redURL = redURL+"&accounts-server="+java.net.URLEncoder.encode(url,AccountsConstants.CharacterEncoding.UTF_8.getValue());
				}
			}
			if(extraParams != null)
			{
				// The endsWith check avoids a stray & when nothing was appended after the ? added
				// above.
				redURL = redURL.endsWith("?")?(redURL+extraParams):(redURL+"&"+extraParams);
			}
			if(jwt != null)
			{
				// The JWT is URL-encoded before it is sent as id_token_hint.
				String idTokenHint = URLEncoder.encode(jwt, AccountsConstants.CharacterEncoding.UTF_8.getValue());
				redURL = redURL.endsWith("?")?(redURL+"id_token_hint="+idTokenHint):(redURL+"&id_token_hint="+idTokenHint);
			}
		}
		return redURL;
	}
	
	public void sendGrantRedirect(HttpServletResponse resp,boolean isClientUser,boolean isMobileApp)throws IOException
	{
		resp.sendRedirect(getGrantRedirectURL(isClientUser, isMobileApp));
	}
	
	
	public void sendGrantRedirect(HttpServletResponse resp,boolean isClientUser,boolean isMobileApp,String extraParams)throws IOException
	{
		// If extraParams fails Util.isValid, this is a plain grant redirect. Otherwise extraParams
		// is appended after an & to the full grant URL.
		if(!Util.isValid(extraParams))
		{
			sendGrantRedirect(resp, isClientUser, isMobileApp);
		}
		else
		{
			resp.sendRedirect( getGrantRedirectURL(isClientUser, isMobileApp)+"&"+extraParams);
		}
	}
	
	public void commitSelfGrantRequest(HttpServletResponse resp,boolean isClientUser,boolean isMobileApp) throws IOException
	{
		// On error, only error and msg are written and the method returns early, so code, state
		// and redirect_uri are left out. redirect_uri holds the full grant URL with its
		// parameters, not the bare target.
		if(respType==AccountsInternalConst.OAuthConstants.OAuthResponseType.JSON)
		{
			resp.setContentType("application/json");
		}
		JSONObject job;
		try{
			job = new JSONObject();
			if(isError)
			{
				job.put("error", errorCode);
				job.put("msg",	errorMessage);
				resp.getOutputStream().write(job.toString().getBytes());
				return;
			}
			job.put("code", getGrantToken());
			if(state!=null)
			{
				job.put("state", state);
			}
			if(redirectURL!=null)
			{
				job.put("redirect_uri", getGrantRedirectURL(isClientUser, isMobileApp));
			}
			resp.getOutputStream().write(job.toString().getBytes());
		}catch(JSONException e) {
			LOGGER.log(Level.WARNING, "Exception while creating jObj  :::: ",e);
			resp.getOutputStream().write("Error Occured".getBytes());
		}
		
	}

	public void commitGrantRequest(HttpServletResponse resp,boolean isClientUser,boolean isMobileApp) throws IOException 
	{
		// Unlike commitSelfGrantRequest, an error does not stop here. State and redirect_uri are
		// still added, and that URL then carries the error text.
		if(respType==AccountsInternalConst.OAuthConstants.OAuthResponseType.JSON)
		{
			resp.setContentType("application/json");
		}
		JSONObject job;
		try {
			job = new JSONObject();
			if(isError)
			{
				job.put("error", errorCode);
				job.put("msg",	errorMessage);
			}
			if(state!=null)
			{
				job.put("state", state);				
			}
			if(redirectURL!=null)
			{
				job.put("redirect_uri", getGrantRedirectURL(isClientUser, isMobileApp));
			}
			resp.getOutputStream().write(job.toString().getBytes());
		}catch(JSONException e) {
			LOGGER.log(Level.WARNING, "Exception while creating jObj  :::: ",e);
			resp.getOutputStream().write("Error Occured".getBytes());
		}
	}

	public String getGrantToken() {
		return code;
	}
	
	public String getRefreshToken() {
		return refresh_token;
	}
	
	public boolean hasError() {
		return isError;
	}
	
	public void commitTokenRequest(HttpServletResponse resp, boolean isClientUser) throws IOException
	{
		// redirect_uri holds the fragment URL built by getTokenRedirectURL, and a JSONException
		// from that call is caught below.
		if(respType==AccountsInternalConst.OAuthConstants.OAuthResponseType.JSON)
		{
			resp.setContentType("application/json");
		}
		JSONObject job;
		try{
			job = new JSONObject();
			if(isError)
			{
				job.put("error", errorCode);
				job.put("msg",	errorMessage);
			}
			if(state!=null)
			{
				job.put("state", state);
			}
			if(redirectURL!=null)
			{
				job.put("redirect_uri", getTokenRedirectURL(isClientUser));
			}
			resp.getOutputStream().write(job.toString().getBytes());
		}catch(JSONException e) {
			LOGGER.log(Level.WARNING, "Exception while creating jObj  :::: ",e);
			resp.getOutputStream().write("Error Occured".getBytes());
		}
	}
	
	public String getTokenRedirectURL(boolean isClientUser) throws IOException, JSONException
	{
		String redURL = this.redirectURL;
		if(!redirectURL.startsWith("http") )
		{
			redURL = "https://"+redirectURL;
		}
		// token parameters are passed in the URL fragment
		redURL = redURL+"#";
		
		StringBuilder job = new StringBuilder();
		if(state!=null)
		{
			job.append("state=").append(URLEncoder.encode(state,"UTF-8"));
		}
		if(isError)
		{
			String errorMSG = OAuthException.OAuthErrorCode.general_error.getDescription();
			if(errorMessage!= null)
			{
				errorMSG = errorMessage;
			}
			if(errorCode!=null)
			{
				errorMSG = errorCode.getDescription();
			}
			job.append("&error=").append(errorMSG);
			
		}
		else
		{
			// The token is read from code, not access_token, so callers of the token redirect must
			// store it with setCode.
			job.append("&access_token=").append(code);
			if(expires_in!=-1)
			{
				if(!isExpiresInMilliSeconds)
				{
					job.append("&expires_in=").append(expires_in/1000);					
				}
				else
				{
					job.append("&expires_in=").append(expires_in);
					job.append("&expires_in_sec=").append(expires_in/1000);	
				}
			}
			
			//not required for client
			if(!isClientUser) 
			{
				// location and an encoded api_domain are added only for non-client users.
				job.append("&location=").append(DCLUtil.getLocation());
				String apiDomain = (String) AccountsConfiguration.API_DOMAIN.getValue();
				job.append("&api_domain=").append(URLEncoder.encode(apiDomain,AccountsConstants.CharacterEncoding.UTF_8.getValue()));
			}
		}		
		redURL = redURL+job.toString();
		// extraParams follows the fragment on both the success path and the error path.
		if(Util.isValid(extraParams))
		{
			redURL = redURL+"&"+extraParams;
		}
		return redURL;
	}
	
	public void sendTokenRedirect(HttpServletResponse resp, boolean isClientUser) throws IOException
	{
		try{
			resp.sendRedirect(getTokenRedirectURL(isClientUser));
		}catch(JSONException e) {
			LOGGER.log(Level.WARNING, "Exception while creating jObj  :::: ",e);
			// If building the URL throws JSONException, the client is sent to the raw redirectURL
			// with a bare #error fragment.
			resp.sendRedirect(this.redirectURL+"#error");
		}
	}
	
	public void commitRemoteUserTokenRequest(HttpServletResponse resp) throws IOException
	{
		// Like getTokenRedirectURL, this reads the token from code. On error it writes only error
		// and msg. expires_in is sent raw with expires_in_sec beside it, regardless of
		// isExpiresInMilliSeconds.
		if(respType==AccountsInternalConst.OAuthConstants.OAuthResponseType.JSON)
		{
			resp.setContentType("application/json");
		}
		JSONObject job;
		try{
			job = new JSONObject();
			if(isError)
			{
				job.put("error", errorCode);
				job.put("msg",	errorMessage);
				resp.getOutputStream().write(job.toString().getBytes());
				return;
			}
			if(state!=null)
			{
				job.put("state", state);
			}
			job.put("access_token", code);
			if(expires_in!=-1)
			{
				job.put("expires_in", expires_in);
				job.put("expires_in_sec", expires_in/1000);
			}
			resp.getOutputStream().write(job.toString().getBytes());
		}catch(JSONException e) {
			LOGGER.log(Level.WARNING, "Exception while creating jObj  :::: ",e);
			resp.getOutputStream().write("Error Occured".getBytes());
		}
	}
	
	public void setExtraParams(String extraParams)
	{
		this.extraParams = extraParams;
	}

	public void setExtraMessage(String key, String value)
	{
		// The map is created on first use, and a repeated key replaces its earlier value.
		if(extraDatas == null)
		{
			extraDatas = new HashMap<>();
		}
		extraDatas.put(key, value);
	}
	public String getDeviceId(){
		return deviceId;
	}
	public void setDeviceId(String deviceId){
		this.deviceId=deviceId;
	}
 }
