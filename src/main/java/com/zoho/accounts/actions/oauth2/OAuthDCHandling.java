/*
 * Copies OAuth client changes from this data center to other data-center locations through a
 * fan-out HTTP service, and serves the related request actions. Instance actions read parameters
 * such as location, client_id and client_type from the inherited request. They then either call
 * the fan-out service or change local OAuthDcDetails records, and write plain text or JSON to the
 * response. The static handle* methods build a small JSON body for one change and pass it to
 * handleRemteDc, which sends it to each enabled location and collects one {location, result}
 * object per location. Mobile-app, device and signature sync use handelCrossDCRequest instead,
 * which targets one location and addresses it by an app or token value rather than a client id.
 */
package com.zoho.accounts.actions.oauth2;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.AppResourceProto.App.AppKeyStore;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResource.RESOURCE;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDcDetails;
import com.zoho.accounts.OAuthResourceProto.OAuthMobileAppService.OAuthMobileAppName;
import com.zoho.accounts.OAuthResourceProto.OAuthMobileAppService.OAuthMobileAppName.OAuthMobileDevices;
import com.zoho.accounts.SystemResourceProto.DCLocation;
import com.zoho.accounts.actions.ZohoActionSupport;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.internal.OAuthException;
import com.zoho.accounts.internal.oauth2.OAuthScope;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.data.AccountsDataObject.IAMOAuthClient;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Representation;
import com.zoho.resource.ResourceException;
import com.zoho.resource.Transferer;
import com.zoho.resource.Transferer.Method;
import com.zoho.resource.URI;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance methods depend on the request and response inherited from ZohoActionSupport, so they
 * only work inside a request; the static helpers also read the current request through IAMUtil
 * whenever they POST.
 */
public class OAuthDCHandling extends ZohoActionSupport{
	private static final Logger LOGGER = Logger.getLogger(OAuthDCHandling.class.getName());
	
	private static final long serialVersionUID = -5589643753460027632L;
	/**
	 * Used both as the content type of JSON bodies sent to the fan-out service and as the type of
	 * JSON action responses.
	 */
	public static final String APPLICATION_JSON = "application/json";
	
	/**
	 * Passes the remote reply body through unchanged, so the caller sees exactly what the fan-out
	 * service returned for the details URL.
	 */
	public void getRemoteClientDetails() throws IOException{
		String remoteLocation = request.getParameter("location");
		String clientID = request.getParameter("client_id");
		String clientType = request.getParameter("client_type");

		String resp = getRemoteClientDetails(clientID, remoteLocation, clientType);

		response.getWriter().write(resp);
	}
	
	/**
	 * Only the client_secret field of the remote JSON is written, HTML-encoded; a reply that
	 * Util.isValid rejects, that is not JSON, or that lacks the field produces the literal text
	 * invalid_response.
	 */
	public void getRemoteClientSecret() throws IOException{
		String remoteLocation = request.getParameter("location");
		String clientID = request.getParameter("client_id");
		String clientType = request.getParameter("client_type");
		String resp = getRemoteClientSecret(clientID, remoteLocation, clientType);
		
		if(Util.isValid(resp))
		{
			JSONObject job;
			try {
				job = new JSONObject(resp);
				if(job.has("client_secret"))
				{
					response.getWriter().write(IAMEncoder.encodeHTML(job.getString("client_secret")));
					// Returning here keeps the fallback text from being appended after the secret.
					return;
				}
			} catch (JSONException e) {
				LOGGER.log(Level.SEVERE,"Exception while getting secret : ",e);
			}
			
		}
		response.getWriter().write("invalid_response");
	}
	
	/**
	 * A plain GET on the details URL; for location "us", type "t" and id "c" the URL ends in
	 * oauthfanout/oauth/details/us/t/c.
	 */
	public static String getRemoteClientDetails(String clientID, String remoteLocation, String clientType) throws IOException{
		String url = getDLOAuthUrl(remoteLocation, clientID, clientType, DetailType.CLIENT_DETAILS.getDisplayName());
		return CSUtil.connectAndGet(url);
	}
	
	public static String getRemoteClientSecret(String clientID, String remoteLocation, String clientType) throws IOException{
		String url = getDLOAuthUrl(remoteLocation, clientID, clientType, DetailType.CLIENT_SECRET.getDisplayName());
		return CSUtil.connectAndGet(url);
	}
	
	/**
	 * Stores the remote location for this client locally as an OAuthDcDetails holding only the
	 * location; any exception from the resource layer is reported as "failure" rather than
	 * propagated.
	 */
	public void addRemoteClient() throws IOException{
		String remoteLocation = request.getParameter("location");
		String clientID = request.getParameter("client_id");
		String clientType = request.getParameter("client_type");

		String result = "success";
		try {
			OAuthResource.getOAuthDcDetailsURI(clientType, clientID).POST(OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDcDetails.newBuilder()
					.setDcLocation(remoteLocation).build());
		} catch (Exception e) {
			result = "failure";
		}
		
		response.getWriter().write(String.valueOf(result));
		response.setContentType("text/plain");
	}
	
	/**
	 * Deletes the local OAuthDcDetails record addressed by type, client id and location; any
	 * exception becomes "failure".
	 */
	public void removeRemoteClient() throws IOException{
		String remoteLocation = request.getParameter("location");
		String clientID = request.getParameter("client_id");
		String clientType = request.getParameter("client_type");
		
		String result = "success";
		try {
			OAuthResource.getOAuthDcDetailsURI(clientType, clientID, remoteLocation).DELETE();
		} catch (Exception e) {
			result = "failure";
		}
		response.getWriter().write(result);
		response.setContentType("text/plain");
	}

	
	/**
	 * Builds a JSON object holding only the fields that the stored client has set and that differ
	 * in newClient, each keyed by the lowercase column name, such as client_name. The change is
	 * sent as a PUT of DetailType.CLIENT only when at least one field differs. Otherwise, or on
	 * any exception, null is returned. Fields the stored client has not set are never sent, even
	 * if newClient has a value for them.
	 */
	public static JSONArray updateClient(OAuthDcDetails[] dcd, String clientID,
			String clientType, OAuthClient client, IAMOAuthClient newClient) {
		try {
			JSONObject arr = new JSONObject();

			if (client.hasClientName()
					&& !newClient.getClientName().equals(
							client.getClientName()))
				arr.put(OAuthResource.RESOURCE.OAUTHCLIENT.CLIENT_NAME.name()
						.toLowerCase(), newClient.getClientName());

			if (client.hasClientDomain()
					&& !newClient.getClientDomain().equals(
							client.getClientDomain()))
				arr.put(OAuthResource.RESOURCE.OAUTHCLIENT.CLIENT_DOMAIN.name()
						.toLowerCase(), newClient.getClientDomain());
			if (client.hasClientType()
					&& newClient.getClientType() != client.getClientType())
				arr.put(OAuthResource.RESOURCE.OAUTHCLIENT.CLIENT_TYPE.name()
						.toLowerCase(), newClient.getClientType());
			if (client.hasClientZid()
					&& !newClient.getClientZid().equals(
							client.getClientZid()))
				arr.put(OAuthResource.RESOURCE.OAUTHCLIENT.CLIENT_ZID.name()
						.toLowerCase(), newClient.getClientZid());
			if (client.hasZid()
					&& !newClient.getZid().equals(client.getZid()))
				arr.put(OAuthResource.RESOURCE.OAUTHCLIENT.ZID.name()
						.toLowerCase(), newClient.getZid());
			if (client.hasZidType()
					&& newClient.getZidType() != client.getZidType())
				arr.put(OAuthResource.RESOURCE.OAUTHCLIENT.ZID_TYPE.name()
						.toLowerCase(), newClient.getZidType());
			if (client.hasStatus()
					&& newClient.getStatus() != client.getStatus())
				arr.put(OAuthResource.RESOURCE.OAUTHCLIENT.STATUS.name()
						.toLowerCase(), newClient.getStatus());
			if (client.hasCreatedBy()
					&& !newClient.getCreatedBy().equals(
							client.getCreatedBy()))
				arr.put(OAuthResource.RESOURCE.OAUTHCLIENT.CREATED_BY.name()
						.toLowerCase(), newClient.getCreatedBy());
			
			
			// arr.length() > 0 skips the remote call when nothing changed, so the caller gets null
			// rather than an empty result array.
			if (client != null && arr.length() > 0)
				return handleRemteDc(dcd, clientID, clientType, arr,
						Transferer.Method.PUT, DetailType.CLIENT);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception while adding Client: ", e);
		}
		return null;
	}

	/**
	 * For POST and PUT the body carries the old and new URL, and redirection_type is added unless
	 * it is -1. For DELETE the body holds only "key", which handleRemteDc appends to the URL as an
	 * extra path segment. Null is returned only when building the JSON fails.
	 */
	public static JSONArray handleOAuthredirectUrl(OAuthDcDetails[] dcd, String clientID, String clientType, String oldRedirectURL,String newRedirectURL, Method method, int redirectUrlType) throws IOException {
		
		try {
			JSONObject arr = new JSONObject();
			if(method!=Method.DELETE){
				arr.put("old_redirect_url", oldRedirectURL);
				arr.put("new_redirect_url", newRedirectURL);
				if(redirectUrlType!=-1){
					arr.put("redirection_type",redirectUrlType);
				}
			}
			else{
				arr.put("key", oldRedirectURL);
			}
			
			return handleRemteDc(dcd, clientID, clientType, arr, method, DetailType.REDIRECT_URL);

		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE,"Exception while handleOAuthScope: ", e);
		}
		
		return null;
	}
	
	/**
	 * Same body layout as the redirect URL handler, with the JavaScript-domain field names and no
	 * type field.
	 */
	public static JSONArray handleOAuthJSDomainUrl(OAuthDcDetails[] dcd, String clientID, String clientType, String oldJSDom,String newJSDom, Method method) throws IOException {
		
		try {
			JSONObject arr = new JSONObject();
			if(method!=Method.DELETE){
				arr.put("old_jsDomain_url", oldJSDom);
				arr.put("new_jsDomain_url", newJSDom);
			}
			else{
				arr.put("key", oldJSDom);
			}
			
			return handleRemteDc(dcd, clientID, clientType, arr, method, DetailType.JAVASCRIPTDOMAINS);

		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE,"Exception while handleOAuthScope: ", e);
		}
		
		return null;
	}
	
	/**
	 * Old and new scope fields are each optional for POST and PUT, and operationType is sent only
	 * with a new scope. DELETE needs a non-null oldScope, because its names form the key; for
	 * example app "A", scope "read" and isAPIKey true give the key "A.read-true".
	 */
	public static JSONArray handleOAuthScope(OAuthDcDetails[] dcd, String clientID, String clientType, OAuthScope oldScope, OAuthScope newScope, int operationType, boolean isAPIKey, Method method) throws IOException{
		
		try {
			JSONObject arr = new JSONObject();
			if(method!=Method.DELETE){
				arr.put("is_api_key", isAPIKey);
				if(oldScope != null)
				{
					arr.put("old_app_name", oldScope.getAppName());
					arr.put("old_scope_name", oldScope.getScopeName());
				}
				if(newScope != null){
					arr.put("new_app_name", newScope.getAppName());
					arr.put("new_scope_name", newScope.getScopeName());
					arr.put("new_operation_type", operationType);
				}
			}
			else{
				arr.put("key", oldScope.getAppName()+"."+oldScope.getScopeName()+"-"+isAPIKey);
			}
			
			return handleRemteDc(dcd, clientID, clientType, arr, method, DetailType.SCOPE);
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE,"Exception while handleOAuthScope: ", e);
		}
		
		return null;
	}
	
	
	/**
	 * new_prop_name is sent only when propValue is non-null, so a name without a value adds
	 * nothing beyond the optional old_prop_name.
	 */
	public static JSONArray handleOAuthProperties(OAuthDcDetails[] dcd, String clientID, String clientType, String oldPropName,String propName, String propValue, Method method) throws IOException{
		
		try {
			JSONObject arr = new JSONObject();
			if(method!=Method.DELETE){
				if(oldPropName != null)
				{
					arr.put("old_prop_name", oldPropName);			
				}
				if(propValue != null){
					arr.put("new_prop_name", propName);
					arr.put("new_prop_value", propValue);
				}
			}
			else{
				arr.put("key", oldPropName);
			}
			return handleRemteDc(dcd, clientID, clientType, arr, method, DetailType.PROPERTIES);
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE,"Exception while handleOAuthScope: ", e);
		}
		
		return null;
	}
	
	/**
	 * PUT goes through updateClient with oauthAppGroupId placed in the client-type slot of the
	 * URL. DELETE is sent with no body, so no key segment is appended. Any other method returns
	 * null without a remote call.
	 */
	public static JSONArray handleOAuthClient(OAuthDcDetails[] dcd, String clientId, String oauthAppGroupId, IAMOAuthClient oauthClient, OAuthClient oldClient, Method operationType) {
		if(operationType == Method.PUT)
		{
			return updateClient(dcd, clientId, oauthAppGroupId, oldClient, oauthClient);
		}
		else if(operationType == Method.DELETE)
		{
			try {
				return handleRemteDc(dcd,clientId,oauthAppGroupId,null,operationType,DetailType.CLIENT);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE,"Exception while handleOAuthClient: ",e);
			}
		}
		return null;
	}

	
	/**
	 * Sends one request per enabled entry in dcd, and disabled entries are left out of the result
	 * entirely. Each entry always holds its location, but it gains "result" only when the reply is
	 * JSON with a result field. A failure at one location is logged and leaves that entry without
	 * a result; the loop then continues with the next location. GET and other methods send nothing
	 * and yield location-only entries. If dcd itself is null, the outer catch logs it and an empty
	 * array is returned.
	 */
	public static JSONArray handleRemteDc(OAuthDcDetails[] dcd, String clientID,
			String clientType, JSONObject jsonBody, Method method, DetailType detailType) throws IOException {
		JSONArray resultArr = new JSONArray();
		
		try {
			for (OAuthDcDetails dc : dcd) {
				if (dc.getIsEnabled()) {
					JSONObject resJson = new JSONObject();
					resJson.put("location", dc.getDcLocation());
					try {
						String url = getDLOAuthUrl(dc.getDcLocation(), clientID, clientType, detailType.getDisplayName());
						// For DELETE, the "key" from the body is added as one more path segment
						// after the client id. It is encoded with encodePathSegment.
						if(method == Method.DELETE && jsonBody != null){
							url = url+"/"+encodePathSegment(jsonBody.optString("key"));
						}
						String resp=null;
						switch (method) {
							case POST:
								// POST forwards the remote address of the request currently being
								// served, so this path needs a current request to be bound.
								resp = CSUtil.connectAndPostwithException(url, jsonBody.toString(), IAMUtil.getCurrentRequest().getRemoteAddr(), APPLICATION_JSON);
								break;
							case PUT:
								resp = CSUtil.connectAndPut(url, jsonBody.toString(), APPLICATION_JSON);
								break;
							case DELETE:
								resp = CSUtil.connectAndDelete(url);
								break;
							default:
								break;
						}
						if (Util.isValid(resp)) {
							JSONObject job = new JSONObject(resp);

							if (job.has("result"))
								resJson.put("result", job.getString("result"));
						}
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE,"Exception while adding Client to: "+dc.getDcLocation(), e);
					}
					resultArr.put(resJson);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception while adding Client: ", e);
		}
		return resultArr;
	}
	
	/**
	 * Guarantees a trailing slash, so both URL builders can append "oauthfanout/..." directly
	 * whether or not the configured value ends in one.
	 */
	public static String getDLServerDomain(){
	   String iamDLServerURL=AccountsConfiguration.getConfiguration("iam.dlserver.domain", "http://dlserver.example:8080");
	   return iamDLServerURL.endsWith("/") ? iamDLServerURL : iamDLServerURL+"/";
	}
	
	/**
	 * Produces domain + oauthfanout/oauth/<detailType>/<location>/<clientType>/<clientID>; the
	 * detail type is appended as is, while the other three values are percent-encoded.
	 */
	public static String getDLOAuthUrl(String remoteLocation, String clientID, String clientType, String detailType){
		StringBuilder sb = new StringBuilder();
		sb.append(getDLServerDomain()).append("oauthfanout/oauth/").append(detailType).append("/");
		sb.append(encodePathSegment(remoteLocation)).append("/").append(encodePathSegment(clientType)).append("/").append(encodePathSegment(clientID));
		return sb.toString();
	}
	
	/**
	 * URLEncoder does form encoding, so a space becomes "+", which is then turned into %20; a
	 * literal plus was already encoded as %2B and is unaffected. "." and ".." pass through
	 * URLEncoder unchanged and are rewritten to %2E and %2E%2E so they are not read as dot
	 * segments of the path. A null value is encoded as the text "null". UTF-8 is a charset every
	 * Java platform must support, so the wrapping exception is not expected to occur.
	 */
	private static String encodePathSegment(String value) {
		try {
			String encoded = URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
			if (".".equals(encoded) || "..".equals(encoded)) {
				encoded = encoded.replace(".", "%2E");
			}
			return encoded;
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Asks for five sub-resource tables on the given URI in one request; 12 is only the initial
	 * list capacity.
	 */
	public static URI toOAuthWithAllSubResources(URI oauthURI) {
		List<String> list= new ArrayList<String>(12);
		Collections.addAll(list, new String[]{
			RESOURCE.OAUTHREDIRECTURL.table(),
			RESOURCE.OAUTHCLIENTPROPERTIES.table(),
			RESOURCE.OAUTHCLIENTSCOPES.table(),
			RESOURCE.OAUTHJAVASCRIPTDOMAINS.table(),
			RESOURCE.OAUTHDCDETAILS.table()
		});
		return oauthURI.setSubResources(list);
	}
	/**
	 * Each display name is the path segment that follows oauthfanout/oauth/ in the fan-out URLs.
	 */
	public enum DetailType
	{
		CLIENT_DETAILS("details"),
		CLIENT_SECRET("secret"),
		CLIENT("client"),
		REDIRECT_URL("redirecturl"),
		JAVASCRIPTDOMAINS("javascriptdomain"),
		PROPERTIES("props"),
		SCOPE("scope"),
		MOBILEAPPCATEGORY("mobileappcategory"),
		DEVICE("device"),
		MOBILEAPP("mobileapp"),
		INTERDCSIGNATURE("interdcsignature");
		
		
		private String dispName;
		
		DetailType(String dispName) {
			this.dispName=dispName;
		}
		
		
		public String getDisplayName()
		{
			return dispName;
		}
		
		/**
		 * Matches ignoring case and returns null when no display name matches.
		 */
		public static DetailType getDetailType(String dName)
		{
			for(DetailType dType:DetailType.values())
			{
				if(dType.getDisplayName().equalsIgnoreCase(dName))
				{
					return dType;
				}
			}
			return null;
		}
	}
	
	/**
	 * Signature sync for one service across the selected locations. The local key store must
	 * exist, or a one-element array with an error is written. Only the part of the public key
	 * before its first "-" is sent, so the stored key must contain one. The current location is
	 * handled directly against the key store, and every other location goes through
	 * handelCrossDCRequest, with the service name used as the app segment of the URL. Any
	 * exception is only logged, and no response body is written.
	 */
	public void syncInterDcSignature() throws IOException {
		try {
			String serviceName = request.getParameter("serviceName");
			String[] selectedDcs = request.getParameterValues("selectedDc");
			String method = request.getParameter("method");
			DetailType dType = DetailType.getDetailType("interdcsignature");
			JSONArray responseObj = new JSONArray();
			AppKeyStore aks = (AppKeyStore) RestProtoUtil.GET(AppResource.getAppKeyStoreURI(serviceName, "local"));
			if(aks == null){
				JSONObject res = new JSONObject();
				res.put("error", "public key not found");
				responseObj.put(res);
				response.setContentType(APPLICATION_JSON);
				response.getWriter().write(responseObj.toString());
				return;
			}
			String publicKey = aks.getPublicKey();
			publicKey = publicKey.substring(0,publicKey.indexOf("-"));
			JSONObject jsonBody = new JSONObject();
			jsonBody.put("serviceName", serviceName);
			jsonBody.put("signature", publicKey);
			// Only the exact value "get" selects GET; anything else, including a missing
			// parameter, selects POST.
			Method methodType ="get".equals(method) ? Method.GET : Method.POST;
			String currentDCLoc = DCLUtil.getLocation();
			for (String dc : selectedDcs) {
				JSONObject result = null;
				if(currentDCLoc.equals(dc)){
					result =  new JSONObject();
					result.put("location", dc);
					boolean isAdded = false;
					switch (methodType) {
						case POST:
							AppKeyStore appKeyStore;
							try {
								appKeyStore = AppResourceProto.App.AppKeyStore.newBuilder().setLabel(dc).setPublicKey(publicKey).build();
								// POSTONPUT stores the key under a label equal to this location's
								// name.
								AppResource.getAppKeyStoreURI(serviceName, dc).POSTONPUT(appKeyStore);
								isAdded = true;
							} catch (Exception e) {
								LOGGER.log(Level.WARNING, "Exception while InterDC sync for the current DC {0}", e);
							}
							break;
						
						case GET :
							// For GET, success means the key-store entry for this location exists;
							// the case then falls into default, which only breaks.
							isAdded = AppResource.getAppKeyStoreURI(serviceName, dc).GET() != null;
						default:
							break;
					}
					result.put("result", isAdded ? "true" : "false");
				}
				else{
				 	result = handelCrossDCRequest(serviceName, jsonBody, methodType, dType, dc);
				}
				responseObj.put(result);
				LOGGER.log(Level.INFO, "Dc response for interdc signature sync {0}",result);
			}
			
			response.setContentType(APPLICATION_JSON);
			response.getWriter().write(responseObj.toString());
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Error occured  interdc signature sync ", e);
		}
	}
	
	/**
	 * The type parameter chooses between copying a mobile-app category and a mobile app's devices.
	 * The local record is read again for every selected location and POSTed as its JSON
	 * representation. A failing location is logged and gets no entry in the output array. Any
	 * other type produces an empty array.
	 */
	public void syncMobileAppCategory() throws IOException{
		String type = request.getParameter("type");
		String serviceName = request.getParameter("serviceName");
		String mobileAppName = request.getParameter("mobileAppName");
		String[] selectedDcs = request.getParameterValues("selectedDc");
		DetailType dType = DetailType.getDetailType(type);
		JSONArray responseObj=new JSONArray();
		switch (dType) {
			case MOBILEAPPCATEGORY:
				OAuthMobileAppName appDetails;
				for (String dc : selectedDcs) {
					try {
						appDetails = OAuthResource.getOAuthMobileAppNameURI(serviceName,mobileAppName).GET();
						JSONObject mobilappCategory = new JSONObject(Representation.toJSONString(appDetails));
						// The category is addressed remotely by the mobile app name taken from the
						// stored record, not by the raw request parameter.
						JSONObject result = handelCrossDCRequest(appDetails.getMobileAppName(), mobilappCategory, Method.POST, dType, dc);
						responseObj.put(result);
						LOGGER.log(Level.INFO, "Dc response {0}",result);
					}
					catch (ResourceException ex) {
						LOGGER.log(Level.SEVERE,"Exception while syncing the app Details to other dc {0}",ex);
					}
					catch (Exception ex) {
						LOGGER.log(Level.SEVERE,"Exception while syncing the app Details to other dc {0}",ex);
					}
				}
				break;
			case MOBILEAPP :
				OAuthMobileDevices details;
				for (String dc : selectedDcs) {
					try {
						// "_@DOUBLE_SLASH@" is passed through as is in the URI segment, and the
						// device details sub-resource is requested together with the devices.
						details = (OAuthMobileDevices) OAuthResource.getOAuthMobileDevicesURI(serviceName, "_@DOUBLE_SLASH@",mobileAppName).addSubResource(OAuthResource.RESOURCE.OAUTHMOBILEDEVICESDETAILS.table()).GET();
						JSONObject mobilapp = new JSONObject(Representation.toJSONString(details));
						// The remote URL is keyed by the OAuth client id of the stored devices
						// record.
						JSONObject result = handelCrossDCRequest(details.getOauthClientId(), mobilapp, Method.POST, dType, dc);
						responseObj.put(result);
						LOGGER.log(Level.INFO, "Dc response {0}",result);
					}
					catch (ResourceException ex) {
						LOGGER.log(Level.SEVERE,"Exception while syncing the app Details to other dc {0}",ex);
					}
					catch (Exception ex) {
						LOGGER.log(Level.SEVERE,"Exception while syncing the app Details to other dc {0}",ex);
					}
				}
				break;
			default:
				break;
		}
		
		response.setContentType(APPLICATION_JSON);
		response.getWriter().write(responseObj.toString());
	}
	
	/**
	 * Returns {location} plus "result" when the reply is JSON with that field, and returns null if
	 * building the URL, the call or the parsing throws. jsonBody is read only for POST and PUT, so
	 * GET and DELETE callers may pass null.
	 */
	private static JSONObject handelCrossDCRequest(String appName,JSONObject jsonBody,Method method,DetailType detailType,String dcLocation) throws JSONException{
		JSONObject resJson = new JSONObject();
		resJson.put("location", dcLocation);
		try {
			String url=null;
			url = getDLMobileAppUrl(dcLocation, appName, detailType.getDisplayName());
			String resp =null;
			switch (method) {
				case POST:
					resp = CSUtil.connectAndPostwithException(url, jsonBody.toString(), IAMUtil.getCurrentRequest().getRemoteAddr(), APPLICATION_JSON);
					break;
				case PUT:
					resp = CSUtil.connectAndPut(url, jsonBody.toString(), APPLICATION_JSON);
					break;
				case DELETE:
					resp = CSUtil.connectAndDelete(url);
					break;
				case GET:
					resp = CSUtil.connectAndGet(url);
				default:
					break;
			}
			if (Util.isValid(resp)) {
				JSONObject job = new JSONObject(resp);
				if (job.has("result"))
					resJson.put("result", job.getString("result"));
			}
			return resJson;
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception while adding App Details to: "+ dcLocation, e);
		}
		return null;
	}
	
	/**
	 * Like getDLOAuthUrl but with one segment fewer: domain +
	 * oauthfanout/oauth/<detailType>/<location>/<appName>.
	 */
	public static String getDLMobileAppUrl(String remoteLocation, String appName,String detailType){
		StringBuilder sb = new StringBuilder();
		sb.append(getDLServerDomain()).append("oauthfanout/oauth/").append(detailType).append("/");
		sb.append(encodePathSegment(remoteLocation)).append("/").append(encodePathSegment(appName));
		return sb.toString();
	}
	
	/**
	 * Returns false when the code belongs to this location, so the caller handles it locally.
	 * Otherwise a GET on the device URL for vCode must return a result equal to "success",
	 * ignoring case, before true is returned. A null reply fails at resp.length(), is caught, and
	 * returns false.
	 */
	public static boolean getOAuthDeviceCode(String vCode,DCLocation location) throws OAuthException {
		try {
			if(location.getLocation().equals(DCLUtil.getPresentLocation().getLocation())){
				return false;
			}
			if(!Util.isMultiDCSupport())
			{
				throw new OAuthException(OAuthException.OAuthErrorCode.invalid_code);		
			}
			JSONObject resp = handelCrossDCRequest(vCode, null, Method.GET, DetailType.DEVICE, location.getLocation());
			if (resp.length() > 0 && resp != null) {
				if ("success".equalsIgnoreCase(resp.optString("result"))){
					return true;
				}
			}
		}
		catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while getting cross dc device tokens ", ex);
			return false;
		}
		return false;
	}
	
	
	/**
	 * Returns false when the client's location is this one; a null location goes on to the remote
	 * path. The PUT carries the verification status, user zid, this location and the caller's
	 * address. True is returned only when the reply's result is exactly "success", compared with
	 * case, unlike getOAuthDeviceCode. A null reply throws at resp.has and ends in false.
	 */
	public static boolean handleDeviceTokenChanges(String deviceToken, int status,String userZid,String clientDcloc) {
		try {
			if(clientDcloc != null && clientDcloc.equals(DCLUtil.getLocation())){
				return false;
			}
			JSONObject changes = new JSONObject();
			changes.put(OAuthResource.RESOURCE.OAUTHDEVICETOKEN.VERIFICATION_STATUS.name().toLowerCase(), status);
			changes.put(OAuthResource.RESOURCE.OAUTHDEVICETOKEN.USER_ZID.name().toLowerCase(), userZid);
			changes.put(OAuthResource.RESOURCE.OAUTHDEVICETOKEN.USER_LOCATION.name().toLowerCase(), DCLUtil.getLocation());
			changes.put("remote_ip", IAMUtil.getCurrentRequest().getRemoteAddr());
			JSONObject resp = handelCrossDCRequest(deviceToken, changes, Method.PUT, DetailType.DEVICE, clientDcloc);
			if (!resp.has("result") || !"success".equals(resp.getString("result"))) {
				LOGGER.log(Level.SEVERE, "Exception for synching " , resp);
				return false;
			}
		}
		catch (Exception ex) {
			LOGGER.log(Level.WARNING, "Exception while synching",ex);
			return false;
		}
		return true;
	}

}
