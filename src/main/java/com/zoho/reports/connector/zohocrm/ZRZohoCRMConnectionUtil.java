/*
 * Builds and sends HTTP calls to the CRM REST API for the reporting connector. The get...URL
 * builders choose a base address and return a configured TargetURL. The public fetch methods pass
 * that TargetURL to one of two private helpers. Each helper adds the service and org headers,
 * authenticates with a ticket or an OAuth token, and executes the request; on a 401 it regenerates
 * tokens and calls itself again. The string helper requires a JSON reply and maps CRM error codes
 * to ZDBException, while the stream helper returns the raw response stream. Calls share state only
 * through ZDBRequest attributes (INSTANCEURL, ORGID, USETICKET, ACCESSTOKEN, REFRESHTOKEN), and a
 * retry writes newly issued tokens back into them.
 */
package com.zoho.reports.connector.zohocrm;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.analytics.platform.ZASolutionUtil;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.TargetURL;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instance state: every member is static, and per-call data travels in the ZDBRequest
 * passed to each method.
 */
public class ZRZohoCRMConnectionUtil {
    private static final Logger LOGGER = Logger.getLogger(ZRZohoCRMConnectionUtil.class.getName());

    public static String getBaseURL(ZDBRequest req) {
        String crmHost = ZDBGlobalSettings.get("zdb.newzohocrm.host");
        String baseUrl = "http://" + crmHost;
        // Portal status here means only that the current solution uses a custom domain; it chooses
        // which of the two https flags below applies.
        boolean isPortalUser = ZASolutionUtil.getCurrentZASolution() != null && ZASolutionUtil.getCurrentZASolution().isSolutionCustomDomain();
        if(ZDBUtil.IS_ONPREMISE_BUILD) {
            baseUrl = "https://"+ConnectorUtil.getZohoIntegrationOPBaseURL(ConnectorService.ZOHOCRM.getService());
        }
        if (req.getAttribute("INSTANCEURL") != null && !req.getAttribute("INSTANCEURL").equals("")) {
            baseUrl = req.getAttribute("INSTANCEURL").toString();
        }
        // The two rewrite conditions are mutually exclusive on isPortalUser, so at most one of
        // them changes the URL.
        if(!isPortalUser && baseUrl.startsWith("http://") && Boolean.parseBoolean(ZDBGeneralUtil.getPropFromConfiguration("conn.newzohocrm.https.enable", "false"))) {
            baseUrl = baseUrl.replaceFirst("http://", "https://");
        }
        if(isPortalUser && baseUrl.startsWith("http://") && Boolean.parseBoolean(ZDBGeneralUtil.getPropFromConfiguration("conn.vcrm.https.enable", "false"))) {
            baseUrl = baseUrl.replaceFirst("http://", "https://");
        }
        return baseUrl;
    }
    
    private static String getExtAPIUrl() {
        return "https://www."+ConnectorUtil.getZohoIntegrationOPBaseURL("apiurl");
    }

    public static String getModules(ZDBRequest req) throws Exception {
        return setAuthenticationAndConnectURL(req, getModulesURL(req));
    }

    /**
     * The module name is attached as a query parameter before the shared call, so the response
     * covers that module's fields only.
     */
    public static String getFields(ZDBRequest req, String module) throws Exception {
        TargetURL fieldUrl = getFieldsURL(req);
        fieldUrl.addParam("module", module, false, true, false);
        return setAuthenticationAndConnectURL(req, fieldUrl);
    }

    public static String getOrgDetails(ZDBRequest req) throws Exception {
        TargetURL orgUrl = getOrgDetailsURL(req);
        return setAuthenticationAndConnectURL(req, orgUrl);
    }

    public static String getUserDetails(ZDBRequest req) throws Exception {
        TargetURL userDetsUrl = getUserDetailsURL(req);
        return setAuthenticationAndConnectURL(req, userDetsUrl);
    }

    public static String getDownloadDets(ZDBRequest req, Long id) throws Exception {
        TargetURL downloadDetsURL = getDownloadDetsURL(req, id);
        return setAuthenticationAndConnectURL(req, downloadDetsURL);
    }

    /**
     * Goes through the stream helper, so the result is null when the server replies 204 or 304,
     * and the body is not checked as JSON.
     */
    public static InputStream getDownloadFile(ZDBRequest req, Long id) throws Exception {
        TargetURL downloadDetsURL = getDownloadURL(req, id);
        return setAuthenticationAndConnectURLStream(req, downloadDetsURL, null);
    }

    /**
     * Returns false without any network call when REFRESHTOKEN is absent or empty. Otherwise it
     * posts the token to the IAM revoke endpoint without an Authorization header and treats only
     * status 200 as success.
     */
    public static boolean revokeRefreshToken(ZDBRequest req) throws Exception {
        TargetURL revokeURL = getRevokeRefreshTokenURL(req);
        if (req.getAttribute("REFRESHTOKEN") != null && !req.getAttribute("REFRESHTOKEN").equals("")) {
            String refreshToken = req.getAttribute("REFRESHTOKEN").toString();
            revokeURL.addParam("token", refreshToken, true, true, false);
            int status = revokeURL.execute(true);
            LOGGER.log(Level.INFO, "Zoho CRM revokeRefreshToken URL - {0}", revokeURL.getURLForLogging());
            String resp = revokeURL.getResponseAsString();
            String messageToLog = "##Response##"+resp+"##Status##"+status;
            LOGGER.log(Level.INFO, messageToLog);
            return (status == 200);
        }
        return false;
    }

    /**
     * Posts to an internal CRM notify endpoint, authenticated by a signed iscsignature parameter
     * rather than a token. The status is only logged and never checked, so a failed notify does
     * not throw.
     */
    public static void notifyZCRM(ZDBRequest req, Long dbId) throws Exception {
        TargetURL notifyURL = new TargetURL(getBaseURL(req) + "/crm/v2/__internal/settings/integration/zanalytics/actions/notify", TargetURL.Method.POST);
        notifyURL.addHeader("X-ZOHO-SERVICE", "reports", false, false);
        if (req.getAttribute("ORGID") != null && !req.getAttribute("ORGID").equals("")) {
            String orgId = req.getAttribute("ORGID").toString();
            notifyURL.addHeader("X-CRM-ORG", orgId, false, false);
        }
        StringEntity requestEntity = null;
        // A body is sent only when dbId is non-null. Example: dbId 42 and ZUID 7 produce
        // {"zanalytics":[{"DBID":"42","CONFZUID":"7"}]}, with both values as strings.
        if(dbId != null) {
            JSONArray arr = new JSONArray();
            JSONObject info = new JSONObject();
            info.put("DBID", String.valueOf(dbId));
            info.put("CONFZUID", String.valueOf(req.getZUID()));
            arr.put(info);
            JSONObject json = new JSONObject();
            json.put("zanalytics", arr);
            notifyURL.setRequestBody(json.toString());
            notifyURL.addHeader(TargetURL.CommonHeaders.Content_Type.getValue(), "application/json", false, false);
        }
        // The signature is added after the body and headers are in place, just before execution.
        notifyURL.addParam("iscsignature", SecurityUtil.sign(), true, true, false);
        LOGGER.log(Level.INFO, "##ZCRM Notify URL {0}", new Object[] {notifyURL.getURLForLogging()});
        int status = notifyURL.execute(true);
        String resp = notifyURL.getResponseAsString();
        String messageToLog = "##ZCRM Notify Response##"+resp+"##Status##"+status;
        LOGGER.log(Level.INFO, messageToLog);
    }

    /**
     * Sends the bulk-read query directly instead of through the shared helper. There is therefore
     * no 401 token regeneration, no status check and no JSON check, and the raw body is returned
     * whatever the status.
     */
    public static String initiateCRMBulkFetch(ZDBRequest req, JSONObject qryJson) throws Exception {
        String accessToken = "";
        if (ZDBUtil.IS_ONPREMISE_BUILD) {
            // On premise, a TOKEN param is decrypted and used when present; otherwise the
            // ACCESSTOKEN attribute is used. Cloud builds take the param-first lookup in
            // getAcessTokenFromReq.
            accessToken = req.getParam("TOKEN") != null ? EARUtil.decrypt(req.getRequiredParam("TOKEN")) : (String)req.getAttribute("ACCESSTOKEN");
        } else {
            accessToken = getAcessTokenFromReq(req);
        }
        TargetURL bulkFetchURL = getBulkFetchURL(req);
        bulkFetchURL.appendOAuth(accessToken);
        bulkFetchURL.addHeader(TargetURL.CommonHeaders.Content_Type.getValue(), "application/json", false, false);
        bulkFetchURL.setRequestBody(qryJson.toString());
        if (req.getAttribute("ORGID") != null && !req.getAttribute("ORGID").equals("")) {
            String orgId = req.getAttribute("ORGID").toString();
            bulkFetchURL.addHeader("X-CRM-ORG", orgId, false, false);
        }
        bulkFetchURL.addHeader("X-ZOHO-SERVICE", "reports", false, false);
        bulkFetchURL.execute(true);
        return bulkFetchURL.getResponseAsString();
    }

    public static InputStream getDeletedFile(ZDBRequest req, String modId, boolean isPermanent, Long modLastFetchTime, String range) throws Exception {
        TargetURL downloadDetsURL = getDeleteFileURL(req, modId, isPermanent, modLastFetchTime);
        downloadDetsURL.addHeader("Accept", "text/csv", false, false);
        // The caller's Range value asks for part of the CSV body; a 204 or 304 reply makes the
        // stream helper return null.
        downloadDetsURL.addHeader("Range", range, false, false);
        return setAuthenticationAndConnectURLStream(req, downloadDetsURL, null);
    }

    public static String getUserOrgListJSON(ZDBRequest req) throws Exception {
        TargetURL targetURL = getCRMOrgList(req);
        // Users who are portal users by ZUID get env_type=vertical_solution, which limits the org
        // list to that environment.
        if(ConnectorUtil.isPortalUser(req.getZUID())) {
            targetURL.addParam("env_type", "vertical_solution", false, true, false);
        }
        return setAuthenticationAndConnectURL(req, targetURL);
    }

    public static TargetURL getFieldsURL(ZDBRequest req) throws Exception {
        String baseUrl = getBaseURL(req);
        // A per-ZUID feature flag switches to the v2.1 fields API, which also gets type=all; both
        // versions carry service=analytics.
        boolean versionV2Fields = ZDBGlobalSettings.isNewImplmn(req.getZUID(), "conn.newzohocrm.fields.newversion");
        String version = (versionV2Fields) ? "v2.1" : "v2";
        TargetURL targetURL = new TargetURL(baseUrl + "/crm/"+version+"/settings/fields", TargetURL.Method.GET);
        if(versionV2Fields) {
            targetURL.addParam("type", "all", false, true, false);
        }
        targetURL.addParam("service", "analytics", false, true, false);
        return targetURL;

    }

    public static TargetURL getModulesURL(ZDBRequest req) throws Exception {
        String baseUrl = getBaseURL(req);
        TargetURL targetURL = new TargetURL(baseUrl + "/crm/v2/settings/modules", TargetURL.Method.GET);
        targetURL.addParam("service", "analytics", false, true, false);
        return targetURL;
    }

    public static TargetURL getOrgDetailsURL(ZDBRequest req) {
        String baseUrl = getBaseURL(req);
        return new TargetURL(baseUrl + "/crm/v2/org", TargetURL.Method.GET);
    }

    public static TargetURL getUserDetailsURL(ZDBRequest req) {
        String baseUrl = (ZDBUtil.IS_ONPREMISE_BUILD) ? getExtAPIUrl() : getBaseURL(req);
        // User details use API version v2.2 and filter to the calling user with type=CurrentUser.
        TargetURL targetURL = new TargetURL(baseUrl + "/crm/v2.2/users", TargetURL.Method.GET);
        targetURL.addParam("type", "CurrentUser", false, true, false);
        return targetURL;
    }

    public static TargetURL getDeleteFileURL(ZDBRequest req, String modId, boolean isPermanent, Long modLastFetchTime) {
        String baseUrl = (ZDBUtil.IS_ONPREMISE_BUILD) ? getExtAPIUrl() : getBaseURL(req); 
        // The type is "permanent" when isPermanent is set, otherwise "all".
        TargetURL targetURL = new TargetURL(baseUrl + "/crm/v2/"+modId+"/deleted", TargetURL.Method.GET);
        targetURL.addParam("type", (isPermanent) ? "permanent" : "all", false, true, false);
        // Formats in the JVM default time zone with an ISO offset. Example: timestamp 0 in a UTC
        // JVM gives "1970-01-01T00:00:00Z". When modLastFetchTime is null, no If-Modified-Since
        // header is sent and the full list is requested.
        SimpleDateFormat smt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        String lastModTimeStr = (modLastFetchTime != null) ? smt.format(new Date(modLastFetchTime)) : null;
        if (lastModTimeStr != null) {
            targetURL.addHeader("If-Modified-Since", lastModTimeStr, false, false);
        }
        targetURL.addHeader("Accept", "text/csv", false, false);
        return targetURL;
    }

    /**
     * The bulk-read endpoints share the /crm/bulk/v2/read path: a POST here creates a job, the id
     * form reads its details and the /result suffix downloads its output.
     */
    public static TargetURL getBulkFetchURL(ZDBRequest req) {
        String baseUrl = (ZDBUtil.IS_ONPREMISE_BUILD) ? getExtAPIUrl() : getBaseURL(req);
        return new TargetURL(baseUrl + "/crm/bulk/v2/read", TargetURL.Method.POST);
    }

    public static TargetURL getDownloadDetsURL(ZDBRequest req, Long id) {
        String baseUrl = (ZDBUtil.IS_ONPREMISE_BUILD) ? getExtAPIUrl() : getBaseURL(req);
        return new TargetURL(baseUrl + "/crm/bulk/v2/read/" + id, TargetURL.Method.GET);
    }

    public static TargetURL getDownloadURL(ZDBRequest req, Long id) {
        String baseUrl = (ZDBUtil.IS_ONPREMISE_BUILD) ? getExtAPIUrl() : getBaseURL(req);
        return new TargetURL(baseUrl + "/crm/bulk/v2/read/" + id + "/result", TargetURL.Method.GET);
    }

    public static TargetURL getCRMOrgList(ZDBRequest req) throws Exception {
        return new TargetURL(getBaseURL(req) + "/crm/v2/organizations", TargetURL.Method.GET);
    }

    /**
     * Targets the IAM server rather than the CRM base URL.
     */
    public static TargetURL getRevokeRefreshTokenURL(ZDBRequest req) {
        return new TargetURL(IAMProxy.getIAMServerURL() + "/oauth/v2/token/revoke", TargetURL.Method.POST);
    }

    public static TargetURL getZCRMNotifyURL(ZDBRequest req) {
        return new TargetURL(getBaseURL(req) + "/crm/v2/__internal/settings/integration/zanalytics/actions/notify", TargetURL.Method.POST);
    }

    /**
     * Starts the retry counter at zero, so the first attempt uses the param-first token lookup.
     */
    private static String setAuthenticationAndConnectURL(ZDBRequest req, TargetURL url) throws Exception{
        return setAuthenticationAndConnectURL(req, url, 0);
    }
    
    private static String setAuthenticationAndConnectURL(ZDBRequest req, TargetURL url,int count) throws Exception {
        url.addHeader("X-ZOHO-SERVICE", "reports", false, false);
        if (req.getAttribute("ORGID") != null && !req.getAttribute("ORGID").equals("")) {
            String orgId = req.getAttribute("ORGID").toString();
            url.addHeader("X-CRM-ORG", orgId, false, false);
        }
        // Ticket mode needs an attribute equal to Boolean true; a String "true" does not match and
        // falls through to OAuth.
        boolean isTicket = (req.getAttribute("USETICKET") != null) ? req.getAttribute("USETICKET").equals(true) : false;
        if (isTicket) {
            // Portal users send the current IAM ticket as an Authorization header; other users get
            // the ticket through appendZohoTicket.
            if(ConnectorUtil.isPortalUser(req.getZUID())) {
                url.addHeader("Authorization", "Zoho-ticket " + IAMUtil.getCurrentTicket(), true, false);
            } else {
                url.appendZohoTicket(req);
            }
        } else {
            // Retries read the ACCESSTOKEN attribute directly because the regeneration step has
            // just overwritten it, while a stale ACCESSTOKEN param would otherwise take
            // precedence.
            String accessToken = count > 0 ? (String) req.getAttribute("ACCESSTOKEN") : getAcessTokenFromReq(req);
            url.appendOAuth(accessToken);
        }
        int status = url.execute(true);
        String resp = url.getResponseAsString();
        LOGGER.log(Level.INFO, "CRM Connection: ZUID - {0} URL - {1} Response code - {2}",new Object[] { Long.valueOf(req.getZUID()), url.getURLForLogging(), Integer.valueOf(status) });
        // The full response body is logged only at FINE level; the INFO line above carries just
        // the ZUID, URL and status.
        LOGGER.log(Level.FINE, "CRM Connection: ZUID - {0} URL - {1} Response code - {2} Response code - {3}",new Object[] { Long.valueOf(req.getZUID()), url.getURLForLogging(), Integer.valueOf(status), resp });
        if (status != 200) {
            if(status == 401){
               // Regenerate the access token and retry, up to the configured limit
               int limit = Integer.parseInt(ZDBGlobalSettings.get("conn.newzohocrm.accesstokenregen.limit", "5"));
               // The limit is reread on each pass, and a non-numeric setting throws
               // NumberFormatException. With the default of 5, a persistent 401 leads to 6
               // requests in total, after which the 401 body goes through the error parsing below.
               if(count < limit){
                   ZRZohoCRMCommonInfo info = ZRZohoCRMCommonInfo.getInstance();
                   // Portal users by ZUID get the VCRM client id; others use the connector's
                   // consumer key.
                   String clientId = ConnectorUtil.isPortalUser(req.getZUID()) ? ZRZohoCRMUtil.getClientIdForVCRM(req.getZUID()): info.getConsumerKey(ConnectorService.ZOHOCRM.getService());
                   Long zsoid = req.getZSOID();
                   Object[] creds   =  ConnectorUtil.getOAuthAccessTokenByZSoIdService(zsoid, req.getZUID(), ZRZohoCRMUtil.getZCRMServiceName(), clientId, req);
                   // creds[0] is stored as the refresh token and creds[1] as the access token, so
                   // later calls with the same request reuse the regenerated pair.
                   req.setAttribute("REFRESHTOKEN", creds[0]);
                   req.setAttribute("ACCESSTOKEN", creds[1]);
                   count++;
                   return setAuthenticationAndConnectURL(req, url,count);
              }
            }
            // A non-JSON error body, such as an HTML error page, becomes a generic connection
            // failure carrying the raw text.
            if(!isJSONValid(resp)) {
                throw new ZDBException(ZRZohoCRMErrorCodes.CRM_CONNECTION_FAILED, null, null, new Object[] {resp});
            }
            JSONObject errObj = new JSONObject(resp);
            String apiStatus = (errObj.has("status")) ? errObj.getString("status") : null;
            // Only a body with status "error" and one of three known codes gets a specific
            // exception; any other error falls through to CRM_CONNECTION_FAILED at the end.
            if (apiStatus != null && apiStatus.equals("error")) {
                String errorCode = (errObj.has("code")) ? errObj.getString("code") : null;
                if (errorCode != null && errorCode.equals("NO_ORGS_AVAILABLE"))
                    throw new ZDBException(ZRZohoCRMErrorCodes.CRM_USER_DISABLED, null, null, new Object[]{resp});
                if (errorCode != null && errorCode.equals("ACCOUNT_REGISTRATION_NOT_CONFIRMED"))
                    throw new ZDBException(ZRZohoCRMErrorCodes.CRM_ACCOUNT_REGISTRATION_NOT_CONFIRMED, null, null, new Object[]{resp});
                if (errorCode != null && errorCode.equals("CRMPLUS_TRIAL_EXPIRED"))
                    throw new ZDBException(ZDBSecurityErrorCodes.USER_CRMPLUS_TRIAL_EXPIRED, null, null, new Object[]{});
            }
            throw new ZDBException(ZRZohoCRMErrorCodes.CRM_CONNECTION_FAILED, null, null, new Object[] {resp});
        }
        // Even a 200 reply must parse as a JSON object or array before it is returned.
        if(!isJSONValid(resp)) {
            throw new ZDBException(ZRZohoCRMErrorCodes.CRM_CONNECTION_FAILED, null, null, new Object[] {resp});
        }
        return resp;
    }

    private static InputStream setAuthenticationAndConnectURLStream(ZDBRequest req, TargetURL url, HashMap<String,String> headers) throws Exception {
        return setAuthenticationAndConnectURLStream(req,url,headers,0);
    }
    
    /**
     * Mirrors the string helper's authentication and 401 retry, but it does not log and does not
     * inspect the body.
     */
    private static InputStream setAuthenticationAndConnectURLStream(ZDBRequest req, TargetURL url, HashMap<String,String> headers,int count) throws Exception {
        url.addHeader("X-ZOHO-SERVICE", "reports", false, false);
        if (req.getAttribute("ORGID") != null && !req.getAttribute("ORGID").equals("")) {
            String orgId = req.getAttribute("ORGID").toString();
            url.addHeader("X-CRM-ORG", orgId, false, false);
        }
        boolean isTicket = (req.getAttribute("USETICKET") != null) ? req.getAttribute("USETICKET").equals(true) : false;
        if (isTicket) {
            if(ConnectorUtil.isPortalUser(req.getZUID())) {
                url.addHeader("Authorization", "Zoho-ticket " + IAMUtil.getCurrentTicket(), true, false);
            } else {
                url.appendZohoTicket(req);
            }
        } else {
            String accessToken = count > 0 ? (String) req.getAttribute("ACCESSTOKEN") : getAcessTokenFromReq(req);
            url.appendOAuth(accessToken);
        }
        int status = url.execute(true);
    
        if(status == 401){
            // Regenerate the access token and retry, up to the configured limit
            int limit = Integer.parseInt(ZDBGlobalSettings.get("conn.newzohocrm.accesstokenregen.limit", "5"));
            if(count < limit){
                ZRZohoCRMCommonInfo info = ZRZohoCRMCommonInfo.getInstance();
                String clientId = ConnectorUtil.isPortalUser(req.getZUID()) ? ZRZohoCRMUtil.getClientIdForVCRM(req.getZUID()): info.getConsumerKey(ConnectorService.ZOHOCRM.getService());
                Long zsoid = req.getZSOID();
                Object[] creds   =  ConnectorUtil.getOAuthAccessTokenByZSoIdService(zsoid, req.getZUID(), ZRZohoCRMUtil.getZCRMServiceName(), clientId, req);
                req.setAttribute("REFRESHTOKEN", creds[0]);
                req.setAttribute("ACCESSTOKEN", creds[1]);
                count++;
                return setAuthenticationAndConnectURLStream(req, url,headers,count);
            }
        }

        // Statuses 200, 204 and 304 are accepted; any other status throws without including the
        // response body.
        if (status != 200 && status != 204 && status != 304) {
            throw new ZDBException(ZRZohoCRMErrorCodes.CRM_CONNECTION_FAILED, null, null, new Object[] {});
        }
        // On 204 (no content) or 304 (not modified since If-Modified-Since) the method returns
        // null, so callers must handle a null stream.
        if (status != 204 && status != 304) {
            return url.getResponseStream();
        }
        return null;
    }

    /**
     * Tries to parse the text as an object first, then as an array. Example: "[1,2]" fails as an
     * object, parses as an array and returns true; plain text fails both and returns false.
     */
    public static boolean isJSONValid(String test) {
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            try {
                new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * The ACCESSTOKEN request param takes precedence over the ACCESSTOKEN attribute; a retry after a
     * token regeneration sends the regenerated attribute instead.
     */
    private static String getAcessTokenFromReq(ZDBRequest req) {
        if(req.getParam("ACCESSTOKEN") != null) {
            return req.getParam("ACCESSTOKEN");
        }
        return (String) req.getAttribute("ACCESSTOKEN");
    }

    
    /**
     * Uses the shared string helper, so the 401 retry and the JSON and error-code checks apply to
     * this call as well.
     */
    public static String getOrgPrivacyPreferenceJSON(ZDBRequest req) throws Exception {
        TargetURL targetURL = getOrgPrivacyPreference(req);
        return setAuthenticationAndConnectURL(req, targetURL);
    }
    
    public static TargetURL getOrgPrivacyPreference(ZDBRequest req) {
        return new TargetURL(getBaseURL(req) + "/crm/v2/settings/privacy_preferences", TargetURL.Method.GET);
    }

}
