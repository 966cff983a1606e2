/*
 * Takes a Google sign-in callback whose user may belong to another data-center location, and hands
 * the sign-in over between locations. The callback checks the state secret and gets an ID token,
 * either saved earlier or by exchanging the code. It records the result in a per-session string
 * map, then either continues locally, shows a location chooser, or caches a bundle in the
 * ephemeral Redis pool and redirects to the user's location with a one-time digest. That location
 * posts the digest and a signature back to this location's validation action, which marks the
 * digest used, returns the cached bundle and deletes it. The static state helpers reach the
 * session through the request bound to the current thread, so they need a live request.
 */
package com.zoho.accounts.actions.unauth;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.SystemResource;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.actions.ZohoActionSupport;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.handler.GeoDCHandler;
import com.zoho.accounts.internal.GoogleOAuthUtil;
import com.zoho.accounts.internal.fs.FSConsumerUtil;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.cluster.RedisNode;
import com.zoho.resource.redis.JedisPoolUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Action methods use the inherited request and response fields, while the static helpers take the
 * request as an argument or look up the current one, so other code can call them.
 */
public class DCLHandshakeAction extends ZohoActionSupport {
    private static final long serialVersionUID = 1L;
    /**
     * '$' is later replaced by the location name and '#' by its base domain; the script calls
     * window._sc only when the page has defined it.
     */
    private static final String EXCHANGE_SCRIPT = "(function(){if(window._sc){window._sc('$','#');}})()";
    /**
     * Session attribute that holds the ConcurrentHashMap of state strings; cleanupState removes
     * the whole map in one step.
     */
    private static final String STATE_MAP = "smap";
    private static final Logger LOGGER = Logger.getLogger(DCLHandshakeAction.class.getName());

    public void exchangeDCLCookie() throws Exception {
        String dcl_pfx_cookie = IAMUtil.getCookie(request, "dcl_pfx");
        // Writes a reply only when the dcl_pfx cookie names the parent location, compared
        // case-insensitively; otherwise the response body stays empty.
        if (dcl_pfx_cookie != null && DCLUtil.getParentLocation().getLocation().equalsIgnoreCase(dcl_pfx_cookie)) {
            SystemResourceProto.DCLocation location = DCLUtil.getDCLocation(IAMUtil.getCookie(request, "dcl_pfx"));
            if (location != null) {
                response.setContentType("text/javascript");
                // For a location named "eu" with base domain "example.eu", the script sent is
                // (function(){if(window._sc){window._sc('eu','example.eu');}})().
                response.getOutputStream().print(EXCHANGE_SCRIPT.replace("$", location.getLocation()).replace("#", location.getBasedomain()));
            }
        }
    }


    public void handleDCGOAuthCallback() throws Exception {
        // Passed with the code exchange below; under OAuth 2 it must match the redirect URI the
        // authorization code was issued for.
        String redirectURL = Util.getIAMURL() + "/accounts/goauthresponse.dc";

        try {
            JSONObject stateParamJson = GoogleOAuthUtil.getParamAsMap(request);

            // With no usable state in the request, the state JSON saved earlier under
            // "stateParamJson" in the session map is used instead.
            if (!Util.isValid(stateParamJson)) { //try to get state from saved state map
                stateParamJson = new JSONObject(getFromState("stateParamJson"));
            }
            if (stateParamJson != null) {
                String secretfromCook = stateParamJson.getString("secret");
                String statefromParam = request.getParameter("state");

                // The secret inside the state JSON must equal the raw state parameter. On a
                // mismatch the session secret and state map are dropped and OA100 is thrown, which
                // the catch at the end turns into the error page.
                if (!Util.isValid(secretfromCook) || !Util.isValid(statefromParam) || !secretfromCook.equals(statefromParam)) {
                    request.getSession().removeAttribute("secret");
                    cleanupState(request);
                    throw new IAMException(IAMException.IAMErrorCode.OA100);
                }
                JSONObject jobj = null;
                String tokenString;
                // A stored ID token lets the code skip the exchange, and tokenString then holds
                // that stored JSON; otherwise tokenString becomes the raw token response from
                // Google.
                JSONObject idToken = Util.isValid(getFromState("idToken")) ? new JSONObject(getFromState("idToken")) : null;
                tokenString = getFromState("idToken");

                //invokeUri is read from the saved state
                String invokeUri = getFromState("invokeUri");

                if (idToken == null) {
                    tokenString = GoogleOAuthUtil.getTokenFromGoogle(stateParamJson.optString("zservice"),
                            request.getParameter("code"), redirectURL);
                    jobj = new JSONObject(tokenString);
                    // An error reply from Google ends the flow on the error page, logging the
                    // reply only when show.gapps.error is enabled.
                    if (jobj.has("error")) {
                        if (AccountsConfiguration.getConfigurationTyped("show.gapps.error", false)) {
                            LOGGER.log(Level.WARNING, "Error obtained from google :: " + tokenString);
                        }
                        showErrorPage();
                        return;
                    }
                    idToken = GoogleOAuthUtil.getJsonFromJWT(jobj.getString("id_token"));
                }
                String email = idToken.getString("email");
                String domain = idToken.optString("hd");
                // For example, a sub claim of 123 gives the openid "Google-123", which is used for
                // the local and remote account lookups.
                String openid = "Google-" + idToken.optString("sub");

                //saving goauth tokens in session
                setInState("hd-domain", domain);
                // These entries are read later by handOverToLocalDeployment,
                // redirectToRemoteDeployment and the forwarded pages; setInState skips null
                // values, and optString yields "" for missing fields.
                setInState("token", tokenString);
                setInState("state", stateParamJson.toString());
                setInState("email", email);
                setInState("servicename", stateParamJson.optString("servicename"));
                setInState("serviceurl", stateParamJson.optString("serviceurl"));
                setInState("hide_signup", stateParamJson.optString("hide_signup"));

                // The user is known here, so the flow continues locally. If the user is unknown
                // everywhere, the bundle is cached and the chooser or the local flow follows. If
                // the user is known at another location, the bundle is cached and the browser is
                // redirected there.
                if (isUserNotPresentLocally(email, openid)) {

                    //cache key for the data handed over to a remote dl
                    String secret = stateParamJson.optString("secret");
                    // validateCrossDCGoAuth rebuilds this same key from the digest's email field,
                    // which redirectToRemoteDeployment sets to the lowercased secret.
                    String key = secret.toLowerCase() + "_gdcdigest";

                    RedisNode cacheNode = (RedisNode) JedisPoolUtil.getCorrectNode(JedisPoolUtil.Pools.EPHEMERAL_POOL, key);

                    HashMap<String, String> multiMap = new HashMap<>();
                    multiMap.put("state", stateParamJson.toString());
                    multiMap.put("gtoken", tokenString);
                    // Defaults to the string "null", so the hash always has a scope-cookie field.
                    multiMap.put("scope-cookie", getFromState("scope-cookie", "null"));
                    String queryParams = getFromState("queryParams");
                    if (Util.isValid(queryParams)) multiMap.put("queryParams", queryParams);
                    if (Util.isValid(invokeUri)) multiMap.put("invokeUri", invokeUri);

                    if (isUserNotPresentRemotely(email, openid)) {

                        // Cached before the chooser is shown, so whichever location the user picks
                        // can fetch it with the digest.
                        cacheNode.hmset(key, multiMap);

                        // Safe mode for the hosted domain lets the user pick a location; otherwise
                        // an unknown user simply continues at this location.
                        if (GeoDCHandler.isInSafeMode(domain)) {
                            // The profile call needs the access token from a fresh code exchange.
                            // When the ID token came from the saved state, jobj is null and the
                            // name and picture come from the ID token claims instead.
                            if (jobj != null && jobj.has("access_token") && jobj.has("token_type")) {
                                JSONObject profileInfo = GoogleOAuthUtil.getUserDetails(jobj.getString("access_token"), jobj.getString("token_type"));
                                if (profileInfo != null) {
                                    setInState("name", profileInfo.optString("displayName"));
                                    JSONObject imageInfo = profileInfo.optJSONObject("image");

                                    if (imageInfo != null && !imageInfo.optBoolean("isDefault", true)) {
                                        setInState("image-url", imageInfo.getString("url") + "0");
                                    } else {
                                        setInState("image-url", request.getContextPath() + "/static/user_1.gif");
                                    }
                                }
                            } else {
                                setInState("name", idToken.optString("name"));
                                setInState("image-url", idToken.optString("picture"));
                            }

                            if (Util.isValid(invokeUri)) {
                                LOGGER.log(Level.FINE, "saved state :: " + stateParamJson + ", queryParams :: " + (queryParams) + ", invokeUri :: " + invokeUri);
                            }
                            request.getRequestDispatcher("/accounts/jsp/unauth/choose-dc.jsp").forward(request, response);
                        } else {
                            handOverToLocalDeployment(request, response);
                        }
                    } else {
                        SystemResourceProto.DCLocation deployment = GeoDCHandler.getUserLocation(email);
                        // The location is looked up by email first, then by openid as a fallback.
                        deployment = deployment == null ? GeoDCHandler.getUserLocationFromOpenID(openid) : deployment;
                        // A location equal to this one is not a cross-location case, so it falls
                        // through to the local flow.
                        if (deployment != null && !deployment.getLocation().equalsIgnoreCase(DCLUtil.getLocation())) {
                            cacheNode.hmset(key, multiMap);

                            if (Util.isValid(invokeUri)) {
                                LOGGER.log(Level.FINE, "saved state :: " + stateParamJson + ", queryParams :: " + (queryParams) + ", invokeUri :: " + invokeUri);
                            }

                            redirectToRemoteDeployment(request, response, deployment.getLocation());
                        } else {
                            handOverToLocalDeployment(request, response);
                        }
                    }
                } else {
                    handOverToLocalDeployment(request, response);
                }
            } else {
                cleanupState(request);
                showErrorPage();
            }
        } catch (IAMException e) {
            LOGGER.log(Level.WARNING, "Exception while decrypting state :: ", e);
            showErrorPage();
        }
    }

    /**
     * Runs at the receiving location when the browser arrives with the digest and the origin's
     * location name; any failed check ends on the error page.
     */
    public void handleCrossDCGoAuth() throws Exception {
        String digest = request.getParameter("digest");
        String location = request.getParameter("location");
        if (location != null && digest != null) {
            SystemResourceProto.DCLocation dcLoc = DCLUtil.getDCLocation(location);
            if (dcLoc != null) {
                // Server-to-server POST to the origin's validation action, carrying this
                // location's name, the digest and a DC signature over the digest; a null reply or
                // a false status leads to the error page.
                String status = CSUtil.connectAndPost(dcLoc.getServerUrl().concat("/accounts/validategodigest.dc"),
                        GeoDCHandler.getDLServerTimeout(), "location=" + DCLUtil.getLocation() + "&digest=" + digest + "&signature=" + com.zoho.accounts.internal.util.Util.getDCSignature(digest), null, false);
                if (status != null) {
                    JSONObject dcToken = new JSONObject(status);
                    if (dcToken.optBoolean("status")) {

                        LOGGER.log(Level.FINE, "invoke Uri " + dcToken.optString("invokeUri"));

                        String token = dcToken.getString("gtoken");
                        String state = dcToken.getString("state");
                        String secret = dcToken.getString("secret");
                        String invokeUri = dcToken.optString("invokeUri");
                        String queryString = dcToken.optString("queryParams");
                        String serviceurl = request.getParameter("serviceurl");

                        IAMUtil.isSecure(-1L, serviceurl);

                        setInState("state", state);
                        setInState("token", token);
                        setInState("invokeUri", invokeUri);
                        setInState("queryParams", queryString);
                        // Kept as a session attribute rather than in the state map;
                        // handOverToLocalDeployment looks it up there when "state" is missing.
                        request.getSession().setAttribute("secret", secret);
                        if (IAMUtil.isValid(dcToken.optString("scope-cookie"))) {
                            setInState("scope-cookie", dcToken.getString("scope-cookie"));
                        }

                        // With no invokeUri the request is forwarded internally to
                        // /goauthresponse; otherwise the browser is redirected to invokeUri with
                        // the saved query string appended.
                        if (!Util.isValid(invokeUri)) {
                            request.getRequestDispatcher("/goauthresponse").forward(request, response);
                        } else {
                            LOGGER.log(Level.FINE, "Redirecting back to native google");
                            response.sendRedirect(invokeUri + "?" + queryString);
                        }
                        return;
                    }
                }
            }
        }
        showErrorPage();
    }

    /**
     * Runs at the origin location in answer to handleCrossDCGoAuth from another location, writing
     * a JSON body with a status and either the cached bundle or an error text.
     */
    public void validateCrossDCGoAuth() throws Exception {
        String location = request.getParameter("location");
        String digest = request.getParameter("digest");

        String signature = request.getParameter("signature");
        JSONObject resp = new JSONObject();
        try {
            // If location or digest is missing, every check is skipped and an empty JSON object is
            // written, which the caller reads as status false.
            if (location != null && digest != null) {

                SystemResourceProto.DCLocation dcLoc = DCLUtil.getDCLocation(location);
                if (dcLoc != null && com.zoho.accounts.internal.util.Util.validateDCSignature(digest, dcLoc, signature)) {
                    SystemResource.DCDigestURI digestURI = SystemResource.getDCDigestURI(location, digest);
                    // The criteria limit the lookup to digests issued for the calling location, so
                    // a digest made for one location is not found when another presents it.
                    digestURI.getQueryString().setCriteria(new Criteria(SystemResource.RESOURCE.DCDIGEST.LOCATION, Criteria.Comparator.EQUALS, dcLoc.getLocation()));
                    SystemResourceProto.DCLocation.DCDigest digestObj = digestURI.GET();
                    // One-time use: a digest is accepted only if it is not yet validated and its
                    // validUpto lies ahead of the DC standard time; it is marked validated before
                    // the bundle is read.
                    if (digestObj != null && !digestObj.getIsValidated() && digestObj.getValidUpto() > com.zoho.accounts.internal.util.Util.getDCStandardTimeStamp()) {
                        digestURI.PUT(SystemResourceProto.DCLocation.DCDigest.newBuilder().setIsValidated(true).build());

                        //get gtoken from cache and send it back
                        String secret = digestObj.getEmailId();
                        String key = secret.toLowerCase() + "_gdcdigest";
                        RedisNode cacheNode = (RedisNode) JedisPoolUtil.getCorrectNode(JedisPoolUtil.Pools.EPHEMERAL_POOL, key);
                        Map<String, String> map = cacheNode.hgetall(key);
                        resp.put("gtoken", map.get("gtoken"));
                        resp.put("state", map.get("state"));
                        resp.put("secret", secret);
                        resp.put("invokeUri", map.get("invokeUri"));
                        resp.put("queryParams", map.get("queryParams"));
                        resp.put("scope-cookie", map.get("scope-cookie"));
                        resp.put("status", true);
                        // Deleting the entry after reading it means the bundle is returned at most
                        // once.
                        cacheNode.del(key);

                    } else {
                        resp.put("status", false);
                        resp.put("error", "invalid digest");
                    }
                } else {
                    resp.put("status", false);
                    resp.put("error", "invalid location");
                }
            }
        } catch (Exception e) {
            // Any failure here, including JSON errors, is rethrown as a ServletException, and no
            // body is written.
            throw new ServletException(e);
        }
        LOGGER.log(Level.FINE, "response sent, status :" + resp.optBoolean("status"));
        response.getWriter().print(resp.toString());
    }

    /**
     * Continues the sign-in at this location, using invokeUri and queryParams from the session
     * map.
     */
    public static void handOverToLocalDeployment(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String invokeUri = getFromState("invokeUri");

        // When the map has no "state", it is restored from the cached bundle, found by the secret
        // session attribute.
        if (getFromState("state") == null) {
            String secret = (String) request.getSession().getAttribute("secret");
            if (secret != null) {
                String key = secret.toLowerCase() + "_gdcdigest";
                RedisNode cacheNode = (RedisNode) JedisPoolUtil.getCorrectNode(JedisPoolUtil.Pools.EPHEMERAL_POOL, key);

                String state = cacheNode.hget(key, "state");
                setInState("state", state);
            }
        }

        if (!Util.isValid(invokeUri)) {
            request.getRequestDispatcher("/goauthresponse").forward(request, response);
        } else {
            response.sendRedirect(invokeUri + "?" + getFromState("queryParams"));
        }
    }

    /**
     * Entry point for the chooser page, where the picked location arrives in the "choose"
     * parameter.
     */
    public static void redirectToRemoteDeployment(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deployment = request.getParameter("choose");
        redirectToRemoteDeployment(request, response, deployment);
    }

    public static void redirectToRemoteDeployment(HttpServletRequest request, HttpServletResponse response, String deployment) throws Exception {
        // An unknown location name falls back to the local flow.
        SystemResourceProto.DCLocation location = DCLUtil.getDCLocation(deployment);
        if (location != null) {
            JSONObject stateParamJson = new JSONObject(getFromState("state"));
            String secret = stateParamJson.getString("secret");
            // Hashing the secret, location, a random UUID and the current millis gives each
            // hand-over its own digest.
            String digest = IAMUtil.sha512Hex(secret, location.getLocation(), UUID.randomUUID().toString(), System.currentTimeMillis() + "");

            SystemResource.DCDigestURI dcDigestURI = SystemResource.getDCDigestURI(location.getLocation());
            // The record stores the lowercased secret in its email field so validation can rebuild
            // the Redis key. Its validity defaults to 600 * 1000 ms, ten minutes past the DC
            // standard time, and iam.dlserver.digest.validity can override it.
            SystemResourceProto.DCLocation.DCDigest.Builder digObject = SystemResourceProto.DCLocation.DCDigest.newBuilder().setDigest(digest).setEmailId(secret.toLowerCase()).setLocation(location.getLocation()).setIsValidated(false).setValidUpto(com.zoho.accounts.internal.util.Util.getDCStandardTimeStamp() + (int) AccountsConfiguration.getConfigurationTyped("iam.dlserver.digest.validity", 600 * 1000));
            dcDigestURI.POST(digObject.build());

            // If the response is already committed, the digest is stored but no redirect is sent.
            if (!response.isCommitted()) {

                String serviceUrl = getFromState("serviceurl");
                String serviceName = getFromState("servicename", "AaaServer");
                // A saved service URL wins; otherwise the web URL of the saved service name is
                // used, defaulting to AaaServer.
                String redirectUrl = Util.isValid(serviceUrl) ? serviceUrl : Util.SERVICEAPI.getService(serviceName).getWebUrl();

                redirectUrl = DCLUtil.transformUrl(redirectUrl, serviceName, location, true);

                // The session map is cleared only after serviceurl and servicename are read from
                // it; the cached bundle remains in Redis for the target location.
                cleanupState(request);

                DCLUtil.setDCLCookies(response, location);
                // The target location receives the digest, this location's name for the validation
                // call, the transformed service URL and the original state parameter unchanged.
                response.sendRedirect(location.getServerUrl().concat("/accounts/goauthcallback.dc?digest=")
                        .concat(digest).concat("&location=").concat(DCLUtil.getLocation()).concat("&serviceurl=").concat(redirectUrl).concat("&state=").concat(request.getParameter("state")));
            }
        } else {
            handOverToLocalDeployment(request, response);
        }
    }

    public static void cleanupState(HttpServletRequest request) {
        try {
            // Failures are logged rather than thrown, so the error paths that call this still
            // reach their page.
            request.getSession().removeAttribute(STATE_MAP);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "error in clearing state", e);
        }
    }

    /**
     * Does nothing when there is no current request or the value is null. The map is created on
     * the first write.
     */
    public static void setInState(String key, String value) {
        HttpServletRequest request = IAMUtil.getCurrentRequest();
        if (request != null && value != null) {
            Map<String, String> stateMap = (Map<String, String>) request.getSession().getAttribute(STATE_MAP);
            if (stateMap == null) {
                synchronized (request) {
                    stateMap = new ConcurrentHashMap<String, String>();
                    request.getSession().setAttribute(STATE_MAP, stateMap);
                }
            }
            stateMap.put(key, value);
        }
    }

    public static void removeFromState(String key) {
        HttpServletRequest request = IAMUtil.getCurrentRequest();
        if (request != null) {
            Map<String, String> stateMap = (Map<String, String>) request.getSession().getAttribute(STATE_MAP);
            if (stateMap != null) {
                stateMap.remove(key);
            }
        }
    }

    public static String getFromState(String key) {
        return getFromState(key, null);
    }

    /**
     * Empty or invalid stored values count as absent and give the default. Unlike setInState, this
     * also creates the map on read, and it expects a current request.
     */
    public static String getFromState(String key, String defaultValue) {
        HttpServletRequest request = IAMUtil.getCurrentRequest();
        Map<String, String> stateMap = (Map<String, String>) request.getSession().getAttribute(STATE_MAP);
        if (stateMap == null) {
            synchronized (request) {
                stateMap = new ConcurrentHashMap<String, String>();
                request.getSession().setAttribute(STATE_MAP, stateMap);
            }
        }
        return Util.isValid(stateMap.get(key)) ? stateMap.get(key) : defaultValue;
    }

    public static boolean isUserNotPresentLocally(String email, String openid) throws IAMException {
        // Returns true only when neither the email nor the Google openid is registered at this
        // location.
        return !IAMProxy.getInstance().getUserAPI().isEmailExist(email) && !IAMProxy.getInstance().getUserAPI().isOpenIDExists(openid, true);
    }

    public static boolean isUserNotPresentRemotely(String email, String openid) throws IAMException {
        // Returns true only when neither the email lookup nor the openid lookup finds a location.
        return GeoDCHandler.getUserLocation(email) == null && GeoDCHandler.getUserLocationFromOpenID(openid) == null;
    }

    private void showErrorPage() throws ServletException, IOException {
        // Clears the state map before forwarding, so a retry starts from a fresh session map.
        cleanupState(IAMUtil.getCurrentRequest());

        request.setAttribute("ERROR_MESSAGE", FSConsumerUtil.getErrorMessage(2, request, AccountsConstants.IdentityProvider.GOOGLE.getDomain()));
        request.getServletContext().getRequestDispatcher("/ui/unauth/openiderror.jsp").forward(request, response);
    }
}
