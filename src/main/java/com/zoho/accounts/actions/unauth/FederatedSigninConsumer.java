/*
 * Runs federated sign-in through an outside identity provider as a Struts action.
 * FederatedSigninRequestHandler gathers the request options into a JSON object, asks
 * FederatedActions for the provider URL and redirects there. FSResponseHandler reads the returned
 * state, picks a handler and delegates to it. FSProcessDecider turns provider user data into a
 * user and either forwards to a return URL or maps the failure to an error code for fsError.jsp.
 * The last three methods move a sign-in between data-centre locations: one location posts a digest
 * to another, which checks the digest once and hands back the stored sign-in JSON.
 */
package com.zoho.accounts.actions.unauth;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.SystemResource;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.actions.ZohoActionSupport;
import com.zoho.accounts.actions.fs.FederatedActions;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.handler.GeoDCHandler;
import com.zoho.accounts.internal.fs.FSConsumerInterface;
import com.zoho.accounts.internal.fs.FSConsumerUtil;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.cluster.RedisNode;
import com.zoho.resource.redis.JedisPoolUtil;
import com.zoho.resource.util.ThreadLocalObjects;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts2.ServletActionContext;
import org.json.JSONObject;

/**
 * The request and response used throughout are inherited from ZohoActionSupport, and the public
 * no-argument methods write straight to the response instead of returning a result name.
 */
public class FederatedSigninConsumer extends ZohoActionSupport {

    private static final long serialVersionUID = -4768028966636147940L;
    private static final Logger LOGGER = Logger
            .getLogger(FederatedSigninConsumer.class.getName());

    /**
     * Handles the provider callback: the sign-in JSON comes back through
     * FSConsumerUtil.getJsonFromState and is kept on the request as fs.state for later steps.
     */
    public void FSResponseHandler() throws Exception {
        FederatedActions.FederatedActionsImpls fsaction = FederatedActions.FederatedActionsImpls.SIGNIN;
        String provider = null;
        JSONObject json = FSConsumerUtil.getJsonFromState(request);
        if(json != null) {
           request.setAttribute("fs.state", json);
            // An absent handler id, or one that getByClassID does not recognise (null), leaves the
            // SIGNIN handler in place.
            if (json.has(FederatedActions.FSConstansts.FS_HandlerID.name())) {
                int classId = json.getInt(FederatedActions.FSConstansts.FS_HandlerID.name());
                FederatedActions.FederatedActionsImpls tmp = FederatedActions.FederatedActionsImpls.getByClassID(classId);
                if (tmp != null) {
                    fsaction = tmp;
                }
            }
            // FederatedSigninRequestHandler puts a provider key into its JSON, and that is the key
            // looked for here; without it no handler runs.
            if(json.has("provider")) {
                provider = json.getString("provider");
            }
        }
        if(provider != null) {
            try {
                FederatedActions fedIns = FederatedActions.getInstance(fsaction, request, response, provider);
                fedIns.handleFSResponse();
                // The method returns only when the handler finishes normally; an exception from
                // getInstance or handleFSResponse is logged and then falls through to the error
                // forward below.
                return;
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error Occured", e);
            }
        }
        // Reached both when the provider is missing and when the handler failed, so the provider
        // argument here may be null or a real name.
        LOGGER.log(Level.SEVERE, "FEDERATED SIGNIN Unable to get provider from State ",provider);
        request.getRequestDispatcher("/accounts/jsp/fsError.jsp").forward(request, response);
    }
    
    /**
     * Instance form that uses the action's own request and response and never sets the digest or
     * the thread-local token.
     */
    public void FSProcessDecider(Map<String, String> userDataMap, FSConsumerInterface oAuthConsumerImpl,
                                  JSONObject fsDetails, String digest, boolean fromDiffDep) throws ServletException, IOException, IAMException {
        FSProcessDecider(request, response, userDataMap, oAuthConsumerImpl, fsDetails, digest, fromDiffDep, false);
    }

    /**
     * A valid digest short-circuits everything: the browser is sent to handleuserdata.ac with that
     * digest and no user lookup happens here.
     */
    public static void FSProcessDecider(HttpServletRequest request, HttpServletResponse response, Map<String, String> userDataMap, FSConsumerInterface oAuthConsumerImpl,
                                  JSONObject fsDetails, String digest, boolean fromDiffDep, boolean setCookie) throws ServletException, IOException, IAMException {
        try {
            if(Util.isValid(digest)) {
                response.sendRedirect("/accounts/handleuserdata.ac?digest=" + digest);
            } else {
                ServletContext context = ServletActionContext.getServletContext().getContext("");
                // Resolves the provider user data into an account user; a null result means no
                // matching user was produced.
                AccountsProto.Account.User user = FSConsumerUtil.handleFederatedSigninUserDetails(response, userDataMap, oAuthConsumerImpl, context, null, -1);
                // With setCookie, a missing user causes fsDetails to be saved through
                // setDataInDigest so the flow can resume, and in every case fsDetails goes into
                // the thread-local fs_native_token.
                if(setCookie) {
                    if(user == null) {
                        FSConsumerUtil.setDataInDigest(fsDetails.toString(),request, response, false);
                    }
                    ThreadLocalObjects.addToThreadLocal("fs_native_token", fsDetails);
                }
                String returnUrl = FSConsumerUtil.getReturnUrl(request, response, fsDetails, userDataMap, oAuthConsumerImpl, context, user, fromDiffDep);
                // When getReturnUrl gives no valid URL, nothing is forwarded and the response is
                // left as earlier calls wrote it.
                if (Util.isValid(returnUrl)) {
                    ServletActionContext.getServletContext().getRequestDispatcher(returnUrl).forward(request, response);
                }
            }
        } catch (Exception e) {
            // Maps ResourceException codes to the ERROR_CODE shown by fsError.jsp: U144 gives 8,
            // U141 gives 9, U142 gives 11 and OA100 gives 10. U121 goes to its own page, and any
            // other exception reaches the error page with no ERROR_CODE.
            if (e instanceof ResourceException) {
                ResourceException rex = (ResourceException) e;
                if (rex.getErrorCodeObj() == IAMException.IAMErrorCode.U144) {
                    if (e.getMessage() != null) {
                        String[] emails = rex.getErrorMessage().split("__CONFLICT__");
                        if (emails.length == 2) {
                           request.setAttribute("data", emails[0]+","+emails[1]);
                            request.setAttribute("ERROR_CODE", 8);
                        }
                    }
                } else if (rex.getErrorCodeObj() == IAMException.IAMErrorCode.U141) {
                    // For U141 the error message carries an organisation id, which is parsed with
                    // IAMUtil.getLong and looked up.
                    Org org1 = IAMProxy.getInstance().getOrgAPI().getOrg(IAMUtil.getLong(rex.getErrorMessage()));
                    if (org1 != null) {
                        String orgDispName = org1.getDisplayName();
                        // An org contact of -1 means no contact is set, so the owner email is
                        // empty and data becomes, for example, "Acme,".
                        String ownerEmail = org1.getOrgContact() != -1 ? Util.USERAPI.getPrimaryEmail(org1.getOrgContact()).getEmailId() : "";
                       request.setAttribute("ERROR_CODE", 9);
                       request.setAttribute("data", orgDispName + ","+ownerEmail);
                    }
                } else if (rex.getErrorCodeObj() == IAMException.IAMErrorCode.U121) {
                       // An unconfirmed user is sent to the blocking page with the encoded error
                       // message as the user parameter, skipping idp and fsError.jsp.
                       ServletActionContext.getServletContext().getRequestDispatcher("/ui/unauth/blockunconfirmeduser.jsp?user="+Util.encode(rex.getErrorMessage())).forward(request, response);
                       return;
                } else if (rex.getErrorCodeObj() == IAMException.IAMErrorCode.U142) {
                    request.setAttribute("ERROR_CODE", 11);
                    request.setAttribute("data", userDataMap.get("email"));
                } else if (rex.getErrorCodeObj() == IAMException.IAMErrorCode.OA100) {
                   request.setAttribute("ERROR_CODE", 10);
                }
            }
            // Every failure path except U121 sets idp from the consumer's identity provider before
            // forwarding to the shared error page.
            request.setAttribute("idp", oAuthConsumerImpl.getIdentityProvider().name());
            LOGGER.log(Level.WARNING, "@@@@FEDERATED SIGNIN EXCEPTION: Exception in Authenticating user. Provider :: "+oAuthConsumerImpl.getIdentityProvider().name(), e);
            ServletActionContext.getServletContext().getRequestDispatcher("/accounts/jsp/fsError.jsp")
                    .forward(request, response);
        }
    }

    /**
     * Starts a federated sign-in; a user who is already signed in and sends no digest is sent to
     * the login URL instead, keeping servicename and serviceurl.
     */
    public void FederatedSigninRequestHandler() throws ServletException, IOException {
        String serviceName = request.getParameter("servicename");
        String serviceUrl = request.getParameter("serviceurl");
        String digest = request.getParameter("digest");
        if(IAMUtil.getCurrentUser() != null && !Util.isValid(digest)) {
            String accountsUrl = IAMUtil.getLoginURL();
            accountsUrl += Util.isValid(serviceName) ? "?servicename="+Util.encode(serviceName) : "";
            // The separator depends on what the URL already holds: both parameters give
            // "?servicename=a&serviceurl=b", while serviceurl alone gives "?serviceurl=b".
            accountsUrl += Util.isValid(serviceUrl) ? accountsUrl.contains("?") ? "&serviceurl="+ Util.encode(serviceUrl) : "?serviceurl="+ Util.encode(serviceUrl) : "";
            response.sendRedirect(accountsUrl);
            return;
        }
        String providerName = request.getParameter("provider");
        JSONObject fsDetails = new JSONObject();
        try {
            // Clears any digest data left from an earlier attempt before a new sign-in JSON is
            // built.
            FSConsumerUtil.clearDataFromDigest(request, response);
            String blockSignup = request.getParameter("blockSignup");
            String isNewUserParamNeeded = request.getParameter("nup");
            String hideRemoteDC = request.getParameter("hideDC");
            if(Util.isValid(digest)){
                fsDetails.put("digest", digest);
            }
            if(Util.isValid(blockSignup) && Boolean.parseBoolean(blockSignup)){
                fsDetails.put("blockSignup", true);
            }
            if(Util.isValid(serviceName)) {
                fsDetails.put("servicename", serviceName);
            }
            if(Util.isValid(serviceUrl)) {
                fsDetails.put("serviceurl", serviceUrl);
            }
            // The provider is stored even when it is null. A null name makes toLowerCase throw at
            // the valueOf call, and a name not in OAuthProvider makes valueOf throw; both end in
            // the catch with ERROR_CODE 5.
            fsDetails.put("provider",providerName);
            if(com.zoho.accounts.internal.util.Util.getBoolean(isNewUserParamNeeded, false)) {
                fsDetails.put("isNewUserParamNeeded", true);
            }
            String load_ifr = request.getParameter("load_ifr");
            if ("true".equalsIgnoreCase(load_ifr)) {
                fsDetails.put("load_ifr", load_ifr);
            }

            if("true".equalsIgnoreCase(hideRemoteDC)) {
                fsDetails.put("hideDC", hideRemoteDC);
            }

            if(Util.isValid(request.getParameter("IAM_CID"))) {
                fsDetails.put("IAM_CID", request.getParameter("IAM_CID"));
            }
            if(Util.isValid(request.getParameter("ZService"))) {
                fsDetails.put("ZService", request.getParameter("ZService"));
            }
            AccountsInternalConst.OAuthProvider oauthProvider = AccountsInternalConst.OAuthProvider.valueOf(providerName.toLowerCase());
            fsDetails.put("zoho.idp", oauthProvider.getIDP().getDomain());

            String domain = request.getParameter("domain");
            // Any domain parameter, even an empty one, switches provider and zoho.idp in the JSON
            // to the GAPPS values, while the FederatedActions instance below is still built from
            // providerName.
            if(domain != null) {
                fsDetails.put("provider", "GAPPS");
                fsDetails.put("zoho.idp", "googleapps.zoho.com");
            }
            // The mobile sign-in cookie is set before the redirect, so it is already on the
            // response when the browser leaves for the provider.
            Util.setCookieForMobileSigninAuthToken(request,response);
            FederatedActions fedIns = FederatedActions.getInstance(FederatedActions.FederatedActionsImpls.SIGNIN, request, response, providerName);
            // initiateFSRequest takes the assembled fsDetails and returns the provider URL that
            // the browser is redirected to.
            String destUrl = fedIns.initiateFSRequest(fsDetails);
            response.sendRedirect(destUrl);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,
                    "GENERAL FEDERATED SIGNIN EXCEPTION for the provider : "+providerName, e);
            // token_details and idp give the error page the partial sign-in JSON and the requested
            // provider.
            request.setAttribute("token_details", fsDetails);
            request.setAttribute("idp", providerName);
            request.setAttribute("ERROR_CODE", 5);
            request.getRequestDispatcher("/accounts/jsp/fsError.jsp").forward(request, response);
        }
        return;
    }

    /**
     * Lets the user pick a data-centre location: an unknown choice, or the current location,
     * forwards to local account creation instead.
     */
    public void chooseMultiDcFS() throws ServletException, IOException, IAMException {
        try {
            SystemResourceProto.DCLocation location = DCLUtil.getDCLocation(request.getParameter("choose"));
            if(location == null || location.getLocation().equalsIgnoreCase(DCLUtil.getLocation())) {
                request.getRequestDispatcher("/u/createFSAccount").forward(request, response);
                return;
            }
            // The sign-in JSON comes from the thread-local temporary token data and is cleared
            // from the digest before the redirect to the chosen location carries it there.
            JSONObject fsDetails = Util.getTempAuthTokenDataFromThreadLocal();
            FSConsumerUtil.clearDataFromDigest(request, response);
            FSConsumerUtil.redirectToRemoteDeployment(request, response, location, fsDetails);

        } catch (Exception e) {
            // Failures are only logged, so the response may be left with no output.
            LOGGER.log(Level.WARNING, "Exception while forwarding request to correct dc " , e);
        }
    }

    /**
     * Finishes a sign-in that began at another location: the vdigest is posted to that location's
     * validatefsdigest endpoint with this location's name and a signature over the digest.
     */
    public void handleCrossDcFSOauth() throws ServletException, IOException, IAMException {
        try {
            String digest = request.getParameter("vdigest");
            String digVerifyLoc = request.getParameter("location");
            String status = null;
            if (digest != null && digVerifyLoc != null) {
                SystemResourceProto.DCLocation loc = DCLUtil.getDCLocation(digVerifyLoc);
                if (loc != null) {
                    status = CSUtil.connectAndPost(loc.getServerUrl().concat("/accounts/validatefsdigest"),
                            GeoDCHandler.getDLServerTimeout(),
                            "location="+DCLUtil.getLocation()+"&vdigest="+digest+"&signature="+com.zoho.accounts.internal.util.Util.getDCSignature(digest),null,false);
                }
            }
            // A missing parameter, an unknown location, a null reply or a reply whose status is
            // false makes the method return without writing a response.
            if(status == null) {
                return;
            }

            JSONObject responseJson = new JSONObject(status);
            if (!responseJson.optBoolean("status")) {
                return;
            }
            JSONObject fsJson = new JSONObject(responseJson.optString("fsjson"));
            // The returned sign-in JSON, and the scope cookie when present, are stored through
            // DCLHandshakeAction.setInState before processing.
            DCLHandshakeAction.setInState("fsjson", fsJson.toString());
            if(IAMUtil.isValid(responseJson.optString("scope-cookie"))){
                DCLHandshakeAction.setInState("scope-cookie",responseJson.getString("scope-cookie"));
            }
            String providerName = fsJson.optString("provider");
            // The provider named in the returned JSON selects the consumer that parses the raw
            // fsresponse into the user data map.
            AccountsInternalConst.OAuthProvider oauthProvider = AccountsInternalConst.OAuthProvider.valueOf(providerName.toLowerCase());
            FSConsumerInterface oAuthConsumerImpl = FSConsumerUtil.getFSConsumerImpl(oauthProvider);

            String userDetails = fsJson.optString("fsresponse");
            Map<String, String> userDataMap = oAuthConsumerImpl.getDataMap(userDetails);

            // The digest is replaced with the one inside the returned JSON; if it is valid,
            // FSProcessDecider only redirects to handleuserdata.ac. fromDiffDep is true because
            // the data came from another location.
            digest = fsJson.optString("digest");
            FSProcessDecider(userDataMap, oAuthConsumerImpl, fsJson, digest, true);
        } catch (Exception e) {
            // Only the exception text is logged, with no stack trace, and the response is left
            // unwritten.
            LOGGER.log(Level.WARNING, "Exception while validating dc digest: " + e);
            return;
        }
    }

    /**
     * Answers another location's digest check with JSON. If location or vdigest is missing, resp
     * stays empty and "{}" is printed.
     */
    public void validateCrossDcFSOAuthDigest() throws ServletException, IOException,
            IAMException {
        try {
            String location = request.getParameter("location");
            String digest = request.getParameter("vdigest");
            String signature = request.getParameter("signature");

            JSONObject resp = new JSONObject();

            try {
                if (location != null && digest != null) {
                    SystemResourceProto.DCLocation dcLoc = DCLUtil.getDCLocation(location);
                    // The signature must check out against the caller's registered location before
                    // the stored digest is read.
                    if (dcLoc != null && com.zoho.accounts.internal.util.Util
                            .validateDCSignature(digest, dcLoc, signature)) {
                        SystemResource.DCDigestURI digestURI = SystemResource.getDCDigestURI(location, digest);
                        digestURI.getQueryString().setCriteria(new Criteria(SystemResource.RESOURCE.DCDIGEST.LOCATION,
                                Criteria.Comparator.EQUALS, dcLoc.getLocation()));
                        SystemResourceProto.DCLocation.DCDigest digestObj = digestURI.GET();
                        // The digest is accepted only if it exists, is not yet validated and its
                        // validUpto lies after the current standard timestamp; otherwise the reply
                        // is status false with "invalid digest".
                        if (digestObj != null && !digestObj.getIsValidated()
                                && digestObj.getValidUpto() > com.zoho.accounts.internal.util.Util
                                .getDCStandardTimeStamp()) {

                            // Mark the digest as used so it cannot be replayed
                            digestURI.PUT(SystemResourceProto.DCLocation.DCDigest.newBuilder().setIsValidated(true).build());
                            String secret = digestObj.getEmailId();
                            // The digest's email id field becomes the cache key prefix; for
                            // example a value v gives the key "v__fsdcdigest" in the ephemeral
                            // pool.
                            String key = secret + "__fsdcdigest";
                            RedisNode cacheNode = (RedisNode) JedisPoolUtil.getCorrectNode(JedisPoolUtil.Pools.EPHEMERAL_POOL, key);
                            Map<String, String> map = cacheNode.hgetall(key);
                            String userDetails = map.get("fsjson");

                            resp.put("status", true);
                            resp.put("fsjson", userDetails);
                            if(IAMUtil.isValid(map.get("scope-cookie"))){
                                resp.put("scope-cookie",map.get("scope-cookie"));
                            }
                            // The cached hash is deleted once it has been read, so its sign-in
                            // JSON can be handed out only once.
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
                // Inner failures are wrapped and caught by the outer handler, which only logs
                // them, so no JSON is printed in that case.
                throw new ServletException(e);
            }
            response.getWriter().print(resp.toString());
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while validating dc oauth digest: " + e);
        }
    }
}
