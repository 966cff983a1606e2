/*
 * Builds a JSON summary of the signed-in user's sessions for a REST fetch, choosing which groups
 * to include from the URI's include list. Each include name is upper-cased and mapped to an
 * IAMResourceAuth constant. Web sessions, first-party app sessions and third-party app sessions
 * each add one key to a shared JSONObject, but only when that group has data. A date format is
 * looked up lazily and shared by both app-session cases. Every exception, including the handler's
 * own, is logged and rethrown through the util conversion.
 */
package com.zoho.accounts.api.handlers.account;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.UserSession;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsProto.Account.User.UserDevice;
import com.zoho.accounts.api.authorization.ICRESTUriHandlerImpl.IAMResourceAuth;
import com.zoho.accounts.internal.IAMStatusCode.StatusCode;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.oauth2.OAuthClientGrantDetails;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.accounts.webclient.util.WebClientUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.resource.util.ThreadLocalObjects;

import java.text.DateFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The RESTResourceHandler Class for fetching session details of current user
 */
public class UserResource extends ICRESTResourceHandler {
	
	private static final Logger LOGGER = Logger.getLogger(UserResource.class.getName());
	
	@Override
	public ResourceObject fetch(ICRESTUri restURI, String zuid) throws ICRESTException {
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		try {
			List<String> resources = restURI.getIncludes();
			// An absent or empty include list is rejected as invalid input before any session
			// lookup happens.
			if(resources == null || resources.isEmpty()) {
				throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE)
				.setCustomErrorCode(StatusCode.INVALID_INPUT.getCode())
				.setCustomErrorMessage(StatusCode.INVALID_INPUT.getMessage());
			}
			User user = IAMUtil.getCurrentUser();
			JSONObject userData = new JSONObject();
			// Filled by the first app-session case that has data and reused by the other, so the
			// format is looked up at most once per request.
			DateFormat df = null;
			for(String resource : resources) {
				// valueOf throws IllegalArgumentException for a name that matches no constant, for
				// example "foo" becoming "FOO", and that exception falls to the catch block below.
				IAMResourceAuth resourceAuth = IAMResourceAuth.valueOf(resource.toUpperCase());
				switch(resourceAuth){
					case WEBSESSIONS:
					{
						// Each session's ticket becomes its session_id. WebClientUtil then adds
						// the date, user agent and IP details and returns the JSON that is stored.
						List<UserSession> userSessions = Util.USERAPI.getAllSessions(IAMUtil.getLong(user.getZuid()));
						if(userSessions != null && userSessions.size() > 0){
							JSONArray sessionArray = new JSONArray();
							for(UserSession userSession : userSessions) {
								JSONObject sessionJSON = new JSONObject();
								sessionJSON.put("session_id", userSession.getTicket());
								sessionJSON = WebClientUtil.returnDateStringUserAgentDetails(user.getZuid(), sessionJSON, userSession.getStartTime(), userSession.getUserAgent(), request, userSession.getFromIP());
								sessionArray.put(sessionJSON);
							}
							userData.put("web_sessions", sessionArray);
						}
						break;
					}
					case ZOHOAPPSESSIONS:
					{
						UserDevice userDevice = (UserDevice) ThreadLocalObjects.getThreadLocal("CURRENT_USER_DEVICE");
						List<OAuthClientGrantDetails> details = OAuth2Util.getAllUserApprovedClients(user, true);
						if(details != null && details.size() > 0){
							if(df == null){
								df = Util.getDateFormat(request, user);
							}
							// Groups grants by app name: each key holds an array of that app's
							// grant JSONs, appended in list order.
							JSONObject appsSessions = new JSONObject();
							// Only the first grant whose decrypted refresh token hash equals the
							// current device's refresh token is flagged as the current session.
							// Later matches are skipped once this is true.
							boolean isCurrentSession = false;
							for(OAuthClientGrantDetails detail : details){
								JSONArray appSessions = null;
								if(appsSessions.has(detail.getAppName())){
									appSessions = appsSessions.getJSONArray(detail.getAppName());
								}
								else{
									appSessions = new JSONArray();
								}
								JSONObject appSession = detail.toJsonObject(df);
								if(appSession.has("refresh_token_hash")){
									String token = appSession.getString("refresh_token_hash");
									if(!isCurrentSession && userDevice.getRefreshToken().equals(CryptoUtil.decrypt("iamsecret", token))){
										appSession.put("is_current_session", true);
										isCurrentSession = true;
									}
									// The encrypted hash is exposed as session_id and the raw
									// field is dropped.
									appSession.put("session_id", token);
									appSession.remove("refresh_token_hash");
								}
								appSessions.put(appSession);
								// Putting the array back is needed when a new one was just
								// created; for an existing array it re-stores the same object.
								appsSessions.put(detail.getAppName(), appSessions);
							}
							JSONArray sessionArray = new JSONArray();
							// Flattens the map into an array of {app_name, app_sessions} objects,
							// ordered by the key set's iteration order.
							appsSessions.keySet().forEach(appName -> {
								JSONObject sessionJSON = new JSONObject();
								sessionJSON.put("app_name", appName);
								sessionJSON.put("app_sessions", appsSessions.getJSONArray(appName));
								sessionArray.put(sessionJSON);
							});
							userData.put("zapp_sessions", sessionArray);
						}
						break;
					}
					case TPAPPSESSIONS:
					{
						List<OAuthClientGrantDetails> details = OAuth2Util.getAllUserApprovedClients(user, false);
						if(details != null && details.size() > 0){
							if(df == null){
								df = Util.getDateFormat(request, user);
							}
							JSONArray sessionArray = new JSONArray();
							for(OAuthClientGrantDetails detail : details) {
								JSONObject oauthDetails = detail.getOAuthClientJson(df);
								// client_zid is renamed to session_id so this group uses the same
								// id field as the other two.
								if(oauthDetails.has("client_zid")) {
									oauthDetails.put("session_id", oauthDetails.getString("client_zid"));
									oauthDetails.remove("client_zid");
								}
								sessionArray.put(oauthDetails);
							}
							userData.put("tpapp_sessions", sessionArray);
						}
						break;
					}
					// Any IAMResourceAuth constant other than the three session groups is rejected
					// as invalid input.
					default:
					{
						throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE)
							.setCustomErrorCode(StatusCode.INVALID_INPUT.getCode())
							.setCustomErrorMessage(StatusCode.INVALID_INPUT.getMessage())
							.addCustomData("localized_message", I18NUtil.getMessage("IAM.EXCEPTION.OCCURED"));
					}
				}
			}
			// If every requested group was empty, no key was added, so the caller gets not-found
			// instead of an empty object. For example, includes ["websessions"] with no sessions
			// gives RESOURCE_NOT_FOUND.
			if(userData.length() == 0){
				throw new ICRESTException(ICRESTErrorCode.RESOURCE_NOT_FOUND)
				.setCustomErrorCode(StatusCode.DATA_NOT_EXISTS.getCode())
				.setCustomErrorMessage(StatusCode.DATA_NOT_EXISTS.getMessage())
				.addCustomData("localized_message", I18NUtil.getMessage("IAM.ONEAUTH.ERROR.SESSION.NOT.EXISTS"));
			}
			return new DefaultResourceObject(userData);
		} catch (Exception e) {
			// This catch also receives the ICRESTExceptions thrown above, so they are logged and
			// passed through the same conversion.
			LOGGER.log(Level.WARNING, "@@@@Error while fetching sessions ", e);
			throw com.zoho.accounts.internal.util.Util.getICRESTException(e);
		}
	}

}
