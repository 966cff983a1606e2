/*
 * Checks that sign-in requests really come from registered mobile apps, and turns their encoded
 * device payloads into JSON. Three lazily filled static maps and a build signature are loaded by
 * initTokenVerifier and cleared by clearMobileAudienceCache: client id to legacy app details,
 * audience group id to audience id, and client id to new-table mobile details. Most public methods
 * call initTokenVerifier first when the map they need is null, and a configuration flag decides
 * whether the legacy map or the new-table map is read. Instance tokens are checked against a
 * remote instance-info reply, and ID tokens are checked by their JWT claims. iOS and app
 * identifiers are AES-decrypted with the app's stored signature before they are split or parsed.
 */
package com.zoho.accounts.actions.oauth2;

import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.internal.GoogleOAuthUtil;
import com.zoho.accounts.internal.OAuthException;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.oauth2.OAuthDBUtil;
import com.zoho.accounts.internal.oauth2.OAuthMobileDetails;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.ResourceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthMobileSSOUtil {

    private static final Logger LOGGER = Logger.getLogger(OAuthMobileSSOUtil.class.getName());
    /**
     * Thirty minutes in milliseconds (30 * 60 * 1000 = 1,800,000). It is the allowed distance,
     * either side of the current time, for timestamps carried in decrypted payloads.
     */
    private static final long IOS_THRESHOLD = 30 * 60 * 1000l;
    //OAuth Client Id vs Mobile App Details
    private static Map<String, OAuthResourceProto.OAuthMobileAppDetails> oauthCliedIDvsAppClient = null;
    //Audience Group Id vs Audience Id
    private static Map<String,String> audGroupIDvsauditID = null;
    /**
     * Keyed by device OAuth client id and built from the app-name, device and device-details
     * resources. Lookups may append "_migration" to a client id to reach migration entries.
     */
    private static Map<String,OAuthMobileDetails> oauthClientIDvsMobileDetails = null;

    /**
     * The base64-decoded instance token is appended to this base to form the lookup URL.
     */
    private static final String INSTANCEIDSERVICEURL="https://iid.googleapis.com/iid/info/";

    /**
     * A pseudo client id, used as a key into both client maps to find a shared project entry. Its
     * audience group and project id are tried before the app's own values.
     */
    private static final String CENTRALIZED_APP_DETAILS_CLIENT ="ANDROID_CENTRALIZED_PROJECT_ID";

    public static final String IOS_PROJECT_ID = "PM913798456071";
    public static final String IOS_AUDIENCE_ID = "1";
    /**
     * The configured build signature with its colons stripped. It is re-read on every
     * initTokenVerifier call and accepted as an alternative app signer.
     */
    private static String buildSignature = null;

    /**
     * Maps each constant to the JSON key it has in the decrypted app identifier handled by
     * verifyMobileAppRequest.
     */
    public enum MobileDeviceDetails {

        DEVICE_NAME("deviceName"),
        DEVICE_ID("deviceId"),
        DEVICE_MODEL("deviceModel"),
        MDM_TOKEN("mdm_token"),
        TIME_STAMP("timestamp"),
        PACKAGE_NAME("packageName");

        private String jsonName;

        private MobileDeviceDetails(String name) {
            this.jsonName = name;
        }

        public String getJsonKey() {
            return this.jsonName;
        }
    }

    /**
     * True only when getIDToken returns a payload, which means the JWT parsed and passed the
     * expiry and audience checks.
     */
    public static boolean validateInternalAppIDToken(String idToken) {
        return getIDToken(idToken) != null;
    }

    /**
     * Any JSON or resource failure is logged and turned into null, so a null result covers both a
     * rejected token and an error.
     */
    public static JSONObject getIDToken(String tokenString){
        try {
            JSONObject payload = GoogleOAuthUtil.getJsonFromJWT(tokenString);
            if(payload == null) {
                return null;
            }
            return verifyMobileAudiance(payload);
        } catch (JSONException ex) {
            LOGGER.log(Level.WARNING,"JSONException in getting payload from google for id token verification", (Throwable)ex);
            return null;
        } catch (ResourceException ex) {
            LOGGER.log(Level.WARNING,"Resource exception in getting payload from google for id token verification", (Throwable)ex);
            return null;
        }
    }

    /**
     * Does nothing, and returns false, unless instanceToken is valid. The first request is keyed
     * with the centralized entry's audience id. If that reply fails to parse as JSON, the request
     * is repeated with the audience id of the app's own audience group. Any other exception ends
     * verification with false, and a missing app entry during the retry throws
     * unauthorized_client.
     */
    public static boolean verifyToken(String instanceToken, String clientId) throws OAuthException {
        if(!isNewMobileTablesEnabled()){
            String audienceId = null;
            if(oauthCliedIDvsAppClient == null || audGroupIDvsauditID == null){
                initTokenVerifier();
            }
            OAuthResourceProto.OAuthMobileAppDetails mobileAppDetails = oauthCliedIDvsAppClient.get(clientId);
            OAuthResourceProto.OAuthMobileAppDetails centralizedDetails = oauthCliedIDvsAppClient.get(CENTRALIZED_APP_DETAILS_CLIENT);
            if(Util.isValid(instanceToken)){
                // The instance token arrives base64-encoded, and its decoded text becomes the last
                // path segment of the URL.
                String url = INSTANCEIDSERVICEURL + new String(CodecUtil.BASE64_DECODE(instanceToken));
                Map<String,String> headers = new HashMap<>();
                JSONObject token = new JSONObject();
                try {
                    if (Util.isValid(centralizedDetails)) {
                        String audgrpId = centralizedDetails.getAudienceGroupId();
                        audienceId = audGroupIDvsauditID.get(audgrpId);
                    }
                    // When there is no centralized entry, audienceId is still null here, so the
                    // header sent is "Key=null".
                    headers.put("Authorization", "Key=" + audienceId);
                    String tokenResponse = CSUtil.connectAndGet(url, headers);
                    token = new JSONObject(tokenResponse);
                }
                catch (Exception e){
                    // Only a JSON parse failure of the first reply leads to the retry. Network and
                    // other failures stop here.
                    if (!(e instanceof JSONException)) {
                        LOGGER.log(Level.WARNING, "Error while verifying mobile app ", e);
                        return false;
                    }
                    if(!Util.isValid(mobileAppDetails)){
                        throw new OAuthException(OAuthException.OAuthErrorCode.unauthorized_client);
                    }
                    String audgrpId = mobileAppDetails.getAudienceGroupId();
                    audienceId = audGroupIDvsauditID.get(audgrpId);
                    headers.put("Authorization", "Key=" + audienceId);
                    String tokenResponse = CSUtil.connectAndGet(url, headers);
                    token = Util.convertToJson(tokenResponse);
                }
                LOGGER.log(Level.INFO,"Instance Id token {0} for client_id {1}",new String[]{token.toString(),clientId});
                // The centralized project id is passed in so that a token issued under the shared
                // project also matches.
                return verifyAppInstance(token, mobileAppDetails, Util.isValid(centralizedDetails) ? centralizedDetails.getProjectId() : null);
            }
        }else {
            // Mirrors the legacy branch, but reads the audience group and project id through
            // getDeviceDetails().
            String audienceId = null;
            if (oauthClientIDvsMobileDetails == null || audGroupIDvsauditID == null) {
                initTokenVerifier();
            }
            OAuthMobileDetails mobileDetails = oauthClientIDvsMobileDetails.get(clientId);
            OAuthMobileDetails centralizedDetails = oauthClientIDvsMobileDetails.get(CENTRALIZED_APP_DETAILS_CLIENT);
            if (Util.isValid(instanceToken)) {
                String url = INSTANCEIDSERVICEURL + new String(CodecUtil.BASE64_DECODE(instanceToken));
                Map<String, String> headers = new HashMap<>();
                JSONObject token = new JSONObject();
                try {
                    if (Util.isValid(centralizedDetails)) {
                        String audgrpId = centralizedDetails.getDeviceDetails().getAudienceGroupId();
                        audienceId = audGroupIDvsauditID.get(audgrpId);
                    }
                    headers.put("Authorization", "Key=" + audienceId);
                    String tokenResponse = CSUtil.connectAndGet(url, headers);
                    token = new JSONObject(tokenResponse);
                } catch (Exception e) {
                    if (!(e instanceof JSONException)) {
                        LOGGER.log(Level.WARNING, "Error while verifying mobile app ", e);
                        return false;
                    }
                    if (!Util.isValid(mobileDetails)) {
                        throw new OAuthException(OAuthException.OAuthErrorCode.unauthorized_client);
                    }
                    String audgrpId = mobileDetails.getDeviceDetails().getAudienceGroupId();
                    audienceId = audGroupIDvsauditID.get(audgrpId);
                    headers.put("Authorization", "Key=" + audienceId);
                    String tokenResponse = CSUtil.connectAndGet(url, headers);
                    token = Util.convertToJson(tokenResponse);
                }
                LOGGER.log(Level.INFO, "Instance Id token {0} for client_id {1}", new String[]{token.toString(), clientId});
                return verifyAppInstance(token, mobileDetails, Util.isValid(centralizedDetails) ? centralizedDetails.getDeviceDetails().getProjectId() : null);
            }
        }
        // Reached only when instanceToken is not valid.
        return false;
    }

    /**
     * Accepts only when all of these hold: the reply's "application" equals the stored package
     * name; "appSigner" is non-empty; the signer equals either the stored signature with its
     * colons removed or buildSignature, ignoring case; and "authorizedEntity" equals the app's
     * project id or centProjId. For example, a stored "AB:CD:EF" becomes "ABCDEF" and matches the
     * signer "abcdef". A non-empty signer that fails the test throws unauthorized_client, while an
     * empty signer returns false.
     */
    private static boolean verifyAppInstance(JSONObject tokenResponse, OAuthResourceProto.OAuthMobileAppDetails mobileAppDetails, String centProjId) throws OAuthException {
        try{
            String packName = tokenResponse.getString("application");
            String projectNumber = tokenResponse.getString("authorizedEntity");
            String signature = tokenResponse.optString("appSigner");
            String buildMachSign = mobileAppDetails.getSignature().replaceAll(":", "");
            if(mobileAppDetails.getPackageName().equals(packName) && Util.isValid(signature) && (buildMachSign.equalsIgnoreCase(signature) || buildSignature.equalsIgnoreCase(signature))
                    && (mobileAppDetails.getProjectId().equals(projectNumber) || projectNumber.equals(centProjId))){
                return true;
            }
            else if(Util.isValid(signature)){
                throw new OAuthException(OAuthException.OAuthErrorCode.unauthorized_client);
            }
        }catch(Exception e){
            throw new OAuthException(OAuthException.OAuthErrorCode.unauthorized_client);
        }
        return false;
    }

    /**
     * Same test as the legacy overload. Here the package name and signature come from getDevice(),
     * and the project id comes from getDeviceDetails().
     */
    private static boolean verifyAppInstance(JSONObject tokenResponse, OAuthMobileDetails mobileAppDetails, String centProjId) throws OAuthException {
        try {
            String packName = tokenResponse.getString("application");
            String projectNumber = tokenResponse.getString("authorizedEntity");
            String signature = tokenResponse.optString("appSigner");
            String buildMachSign = mobileAppDetails.getDevice().getSignature().replaceAll(":", "");
            if(mobileAppDetails.getDevice().getPackageName().equals(packName) && Util.isValid(signature) && (buildMachSign.equalsIgnoreCase(signature) || buildSignature.equalsIgnoreCase(signature))
                    && (mobileAppDetails.getDeviceDetails().getProjectId().equals(projectNumber) || projectNumber.equals(centProjId))){
                return true;
            }
            else if(Util.isValid(signature)){
                throw new OAuthException(OAuthException.OAuthErrorCode.unauthorized_client);
            }
        }catch(Exception e){
            throw new OAuthException(OAuthException.OAuthErrorCode.unauthorized_client);
        }
        return false;
    }

    /**
     * Returns the payload only when all three hold: the expiry has not passed, "azp" names a
     * client in the legacy map, and "aud" equals, ignoring case, the audience id mapped from that
     * client's audience group. Any other case returns null.
     */
    private static JSONObject verifyMobileAudiance(JSONObject payload) throws JSONException {
        String appCid = null,appAudiance=null;
        long expiry=-1l;
        if(payload.has("azp")){
            appCid = payload.getString("azp");
        }
        if(payload.has("aud")){
            appAudiance = payload.getString("aud");
        }
        if(payload.has("aud")){
            expiry = AccountsUtil.getLong(payload.get("exp"));
        }
        // JWT expiry is in seconds, so the current milliseconds are divided by 1000. An exp equal
        // to the current second still passes.
        long currentTime = System.currentTimeMillis()/1000;
        if(expiry != -1 && (expiry >= currentTime)) {
            if (appCid != null) {
                // Reads only the legacy map, whatever the new-tables flag says.
                if(oauthCliedIDvsAppClient == null) {
                    initTokenVerifier();
                }
                OAuthResourceProto.OAuthMobileAppDetails app = oauthCliedIDvsAppClient.get(appCid);
                if(app != null){
                    String audGID = app.getAudienceGroupId();
                    if(audGroupIDvsauditID == null){
                        initTokenVerifier();
                    }
                    if(audGroupIDvsauditID.containsKey(audGID) && appAudiance != null && appAudiance.equalsIgnoreCase(audGroupIDvsauditID.get(audGID))){
                        return payload;
                    }
                }
            }
        }
        return null;
    }


    /**
     * Synchronized, so concurrent first callers do not load at the same time. Each map is built in
     * a local variable and only then assigned, so readers never see a half-filled map. A map is
     * loaded only while it is null, and a null resource result gives an empty map. A
     * ResourceException stops the load and leaves any map not yet assigned as null, so a later
     * caller tries again.
     */
    public synchronized static void initTokenVerifier() {
        try {
            if (oauthCliedIDvsAppClient == null) {
                Map<String, OAuthResourceProto.OAuthMobileAppDetails> oauthClientIDvsAppClient = new HashMap<>();
                OAuthResourceProto.OAuthMobileAppDetails[] res = OAuthResource.getOAuthMobileAppDetailsURI().GETS();
                if (res != null) {
                    for (OAuthResourceProto.OAuthMobileAppDetails appcli : res) {
                        oauthClientIDvsAppClient.put(appcli.getOauthClientId(), appcli);
                    }
                }
                oauthCliedIDvsAppClient = oauthClientIDvsAppClient;
            }
            if(audGroupIDvsauditID == null){
                Map<String, String> audGroupIDvsaID = new HashMap<>();
                OAuthResourceProto.OAuthMobileAudience[] res = OAuthResource.getOAuthMobileAudienceURI().GETS();
                if (res != null) {
                    for (OAuthResourceProto.OAuthMobileAudience appcli : res) {
                        audGroupIDvsaID.put(appcli.getAudienceGroupId(), appcli.getAudienceId());
                    }
                }
                audGroupIDvsauditID = audGroupIDvsaID;
            }


            // Colons are removed so the value compares directly with the colon-free appSigner in
            // instance replies. The default is an empty string.
            buildSignature = AccountsConfiguration.getConfiguration("cmtools.build.signature","").replaceAll(":", "");

            if (oauthClientIDvsMobileDetails == null) {
                Map<String, OAuthMobileDetails> oauthCIDvsMobileDetails = new HashMap<>();
                // A single call fetches the app names together with their nested devices and each
                // device's details.
                OAuthResourceProto.OAuthMobileAppService.OAuthMobileAppName[] apps = OAuthResource.getOAuthMobileAppNameURI("_@DOUBLE_SLASH@").addSubResource(OAuthResource.RESOURCE.OAUTHMOBILEDEVICES.table()).addSubResource(OAuthResource.RESOURCE.OAUTHMOBILEDEVICESDETAILS.table()).GETS();
                if(apps != null){
                    for(OAuthResourceProto.OAuthMobileAppService.OAuthMobileAppName app:apps){
                        List<OAuthResourceProto.OAuthMobileAppService.OAuthMobileAppName.OAuthMobileDevices> devices = app.getOAuthMobileDevicesList();
                        for(OAuthResourceProto.OAuthMobileAppService.OAuthMobileAppName.OAuthMobileDevices device : devices){
                            // Only the first details record of a device is used. A device without
                            // details is stored with null details.
                            OAuthResourceProto.OAuthMobileAppService.OAuthMobileAppName.OAuthMobileDevices.OAuthMobileDevicesDetails deviceDetails = device.getOAuthMobileDevicesDetailsCount() > 0 ? device.getOAuthMobileDevicesDetails(0) : null;
                            OAuthMobileDetails details = new OAuthMobileDetails(app, device, deviceDetails);
                            // When two devices share a client id, the one read later replaces the
                            // earlier one.
                            oauthCIDvsMobileDetails.put(device.getOauthClientId(), details);
                        }
                    }
                }
                oauthClientIDvsMobileDetails = oauthCIDvsMobileDetails;
            }

        } catch (ResourceException ex) {
            LOGGER.log(Level.WARNING,"Exception in loading static cache for google id token verification", (Throwable)ex);
        }
    }

    /**
     * Drops every cache, so the next call that finds a map null reloads all of them from the
     * resources.
     */
    public static void clearMobileAudienceCache() {

        oauthCliedIDvsAppClient = null;
        audGroupIDvsauditID = null;
        buildSignature = null;
        oauthClientIDvsMobileDetails = null;
    }

    /**
     * The signed token is base64-decoded and then decrypted with AES/ECB, using the bytes of the
     * app's stored signature as the key. The plaintext is parsed with the "__i__" separator. The
     * method returns null when the token is null, the client has no key, or decryption fails; that
     * last failure is logged. An OAuthException raised during parsing is passed on to the caller.
     */
    public static JSONObject getTokenForIOS(String signedToken, String clientID, boolean is_android) throws OAuthException {

        if(signedToken != null){
            try {
                String decrypted;
                // Only the legacy map is checked here, but initTokenVerifier fills all the maps.
                if (oauthCliedIDvsAppClient == null) {
                    initTokenVerifier();
                }
                // Android callers are looked up under the client id with "_migration" appended.
                if(is_android){
                    clientID = clientID + "_migration";
                }
                String key = null;
                if(!isNewMobileTablesEnabled()){
                    OAuthResourceProto.OAuthMobileAppDetails app = oauthCliedIDvsAppClient.get(clientID);
                    if(app != null)
                        key = app.getSignature();
                }else{
                    OAuthMobileDetails details = oauthClientIDvsMobileDetails.get(clientID);
                    if(details != null)
                        key = details.getDevice().getSignature();
                }
                if(key != null){
                    // The signature's bytes, in the platform default charset, are the raw AES key.
                    // AES accepts only 16, 24 or 32 byte keys, so any other length fails in init
                    // and ends in null.
                    SecretKeySpec aesKey = new SecretKeySpec(key.getBytes(), "AES");
                    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                    cipher.init(Cipher.DECRYPT_MODE, aesKey);
                    byte[] decordedValue = CodecUtil.BASE64_DECODE(signedToken);
                    decrypted = new String(cipher.doFinal(decordedValue));
                }else{
                    return null;
                }
                return getTokenForMobile(decrypted,"__i__");
            }catch (Exception ex) {
                if(ex instanceof OAuthException){
                    throw (OAuthException)ex;
                }
                LOGGER.log(Level.WARNING,"Exception in validating IOS key", (Throwable)ex);
            }
        }
        return null;
    }


    /**
     * The number of fields picks the format. Three fields give deviceModel when the third field is
     * a timestamp inside the window; otherwise the method falls through and returns null. Two
     * fields give mdmToken with no time check. Four, five, seven or eight fields need a timestamp
     * inside the window, or invalid_timestamp is thrown. For example,
     * "iPhone__i__x__i__<now>__i__Bob" splits into four fields and gives {deviceModel: iPhone,
     * deviceName: Bob}.
     */
    public static JSONObject getTokenForMobile(String decrypted, String sepeartor) throws OAuthException {

        try{
            if(decrypted == null){
                return null;
            }
            // String.split treats the separator as a regular expression; both separators used here
            // are plain letters and underscores. Trailing empty fields are dropped, which lowers
            // the count.
            String[] splited = decrypted.split(sepeartor);
            JSONObject job = new JSONObject();
            if(splited.length == 3) {
                long genTime = Long.parseLong(splited[2]);
                // Both bounds are strict, so the timestamp must lie within the open range of now
                // minus to now plus 1,800,000 ms.
                if (genTime < (System.currentTimeMillis() + IOS_THRESHOLD) &&
                        genTime > (System.currentTimeMillis() - IOS_THRESHOLD)) {

                    //Generated only with device details
                    job.put("deviceModel", splited[0]);
                    return job;
                }
            }
            if(splited.length == 2){

                // only have MDM token
                job.put("mdmToken", splited[0]);
                return job;
            }
            // One, six, or more than eight fields match no format and end in null.
            if(splited.length == 4 || splited.length==7 || splited.length == 5 || splited.length == 8){
                long genTime = Long.parseLong(splited[2]);
                if (genTime < (System.currentTimeMillis() + IOS_THRESHOLD) &&
                        genTime > (System.currentTimeMillis() - IOS_THRESHOLD)) {
                    job.put("deviceModel", splited[0]);
                    job.put("deviceName", splited[3]);
                    if(splited.length == 7) {
                        job.put("clientID", splited[4]);
                        job.put("app_name", splited[5]);
                        job.put("authtoken", splited[6]);
                    }
                    if(splited.length == 5){
                        job.put("deviceToken", splited[4]);
                    }
                    // With eight fields, only index 7 is taken as the device token; indices 4 to 6
                    // are not copied.
                    if(splited.length == 8){
                        job.put("deviceToken", splited[7]);
                    }
                    return job;
                }else {
                    throw new OAuthException(OAuthException.OAuthErrorCode.invalid_timestamp);
                }
            }
        }catch(Exception ex){
            // Every exception is logged, but only an OAuthException is rethrown. A bad timestamp
            // number, for instance, ends in null.
            LOGGER.log(Level.WARNING,"Exception in validating IOS key", (Throwable)ex);
            if(ex instanceof OAuthException){
                throw (OAuthException)ex;
            }
        }
        return null;
    }

    /**
     * Compares the stored app client id with googleClientId, ignoring case. In new-table mode the
     * stored id comes from the device details. An invalid clientId returns false.
     */
    public static boolean  verifyAppClientId(String clientId, String googleClientId) {
        if (Util.isValid(clientId)) {
            if(oauthCliedIDvsAppClient == null) {
                initTokenVerifier();
            }
            if(!isNewMobileTablesEnabled()) {
                OAuthResourceProto.OAuthMobileAppDetails appDetails = oauthCliedIDvsAppClient.get(clientId);
                if (appDetails.getAppClientId().equalsIgnoreCase(googleClientId)) {
                    return true;
                }
            }else{
                OAuthMobileDetails details = oauthClientIDvsMobileDetails.get(clientId);
                if (details.getDeviceDetails().getAppClientId().equalsIgnoreCase(googleClientId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The Android token is only base64-encoded, not encrypted. Its decoded text is parsed with the
     * "__and__" separator.
     */
    public static JSONObject getTokenForAndroid(String token) throws OAuthException {
        try{
            byte[] decordedValue = CodecUtil.BASE64_DECODE(token);
            String decrypted = new String(decordedValue);
            return getTokenForMobile(decrypted,"__and__");
        }catch(Exception ex){
            LOGGER.log(Level.WARNING,"Exception in validating Android key", (Throwable)ex);
            if(ex instanceof OAuthException){
                throw (OAuthException)ex;
            }
        }
        return null;
    }

    /**
     * Always reads the new-table map, whatever the flag says. Returns null for an invalid id or an
     * unknown client.
     */
    public static OAuthMobileDetails getAppDetails(String clientId){

        if (Util.isValid(clientId)) {
            if(oauthClientIDvsMobileDetails == null) {
                initTokenVerifier();
            }
            return oauthClientIDvsMobileDetails.get(clientId);
        }
        return null;
    }

    /**
     * Defaults to false, which keeps lookups on the legacy map.
     */
    private static boolean isNewMobileTablesEnabled(){
        return AccountsConfiguration.getConfigurationTyped("enable.new.mobile.device.tables",false);
    }

    /**
     * An appType of -1 matches every app type. Only production clients whose device app type
     * equals deviceType are kept, in the map's unspecified iteration order.
     */
    public static List<OAuthMobileDetails> getMobileDetails(int appType, int deviceType){
        List<OAuthMobileDetails> appDetals = new ArrayList<>();
        if(oauthClientIDvsMobileDetails == null)
            initTokenVerifier();

        for(Map.Entry<String , OAuthMobileDetails> entry :oauthClientIDvsMobileDetails.entrySet()){
            OAuthMobileDetails detail = oauthClientIDvsMobileDetails.get(entry.getKey());
            if((appType == -1 || detail.getAppType().getType() == appType) &&
                    (detail.getDevice().getClientType() == AccountsInternalConst.MobileClientTypes.PRODUCTION.getType()) &&
                    (detail.getDevice().getAppType() == deviceType)){
                appDetals.add(detail);
            }
        }
        return appDetals;
    }

    /**
     * Resolves the client through its OAuth group, then delegates with is_android set to false.
     */
    public static JSONObject verifyMobileAppRequest(String appIdentifier,String clientID, boolean isClientPortal) throws Exception {

        OAuthResourceProto.OAuthAppGroup.OAuthClient client = Util.oAuthInternalAPI.getOAuthClient(OAuth2Util.getOAuthGroupForClientID(clientID), clientID, false);
        return verifyMobileAppRequest(appIdentifier,client,isClientPortal,false);
    }


    /**
     * The app identifier is base64-decoded, AES/ECB-decrypted with the device signature as key,
     * and parsed as JSON. Its timestamp is checked unless the client type is SSO_MOBILEAPP. For a
     * non-portal request, the device is then registered or updated, and deviceToken and deviceId
     * are returned; a client-portal request gets an empty object. The method returns null when the
     * client has no configuration or when decryption or parsing fails, which is logged. An
     * OAuthException is rethrown.
     */
    public static JSONObject verifyMobileAppRequest(String appIdentifier,OAuthResourceProto.OAuthAppGroup.OAuthClient client, boolean isClientPortal, boolean is_android) throws Exception {
        String decrypted;
        String key =null;
        if (oauthClientIDvsMobileDetails == null) {
            initTokenVerifier();
        }
        String clientID = client.getClientId();
        if(is_android){
            clientID = clientID + "_migration";
        }
        OAuthMobileDetails details = oauthClientIDvsMobileDetails.get(clientID);
        if (details != null) {
            key = details.getDevice().getSignature();
        } else {
            LOGGER.log(Level.SEVERE, "Client id configuration is missing {0}", clientID);
        }
        if(key != null){
            try{
                SecretKeySpec aesKey = new SecretKeySpec(key.getBytes(), "AES");
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, aesKey);
                byte[] decordedValue = CodecUtil.BASE64_DECODE(appIdentifier);
                decrypted = new String(cipher.doFinal(decordedValue));
                JSONObject appDetails = new JSONObject(decrypted);
                long genTime = appDetails.getLong(MobileDeviceDetails.TIME_STAMP.getJsonKey());
                // Unlike getTokenForMobile, these bounds are inclusive, so a timestamp exactly 30
                // minutes from now is rejected.
                if ( (genTime >= (System.currentTimeMillis() + IOS_THRESHOLD) ||
                        genTime <= (System.currentTimeMillis() - IOS_THRESHOLD)) &&
                        client.getClientType() != AccountsInternalConst.OAuthConstants.OAuthClientType.SSO_MOBILEAPP.getType()){
                    throw new OAuthException(OAuthException.OAuthErrorCode.invalid_timestamp);
                }

                JSONObject output = new JSONObject();
                if(!isClientPortal) {


                    // optString gives an empty string when the mdm_token key is absent.
                    output.put("deviceToken", appDetails.optString(MobileDeviceDetails.MDM_TOKEN.getJsonKey()));
                    // Passes the configured device app type so the stored device carries it. The
                    // returned device id comes from OAuthDBUtil.
                    String deviceId = OAuthDBUtil.addOrModifyUserDevice(appDetails, details.getDevice().getAppType());
                    output.put("deviceId", deviceId);
                }
                return output;
            }catch(Exception ex){
                if(ex instanceof OAuthException)
                    throw ex;
                else {
                    LOGGER.log(Level.SEVERE,"Exception while decrypting the app Identifier ", ex);
                }
            }
        }

        return null;
    }
}
