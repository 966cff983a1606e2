/*
 * Serves cross-service calls under /~za~/ for a CSHandler and writes their JSON answers through
 * CrossDomainUtil. A request first gets CORS headers, and a preflight stops there; then, if no
 * user is set on the thread, the user comes from the Z-Authorization token or else from a one-time
 * ott parameter. Only POST proceeds: the data parameter's v1 object goes to validateFields or
 * updateFields according to the URI, and writeResponse adds the version and any error.
 * handleSecurityException reuses writeResponse to report throttling or a general error.
 */
package com.zoho.accounts;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.security.IAMSecurityException;
import com.zoho.accounts.logs.LogsThreadLocal;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.URI;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public final class HandlerInvoker 
{
    private static final Logger LOGGER = Logger.getLogger(HandlerInvoker.class.getName());

    public static final String CROSS_SERVICE_PATH = "/~za~/";
    public static final String CROSS_SERVICE_VERSION = "v1";
    public static final String ONE_TIME_TOKEN_PARAM = "ott";
    public static void handleCrossServiceRequst(CSHandler handler, HttpServletRequest request, HttpServletResponse response) throws IOException {
        String uri = request.getRequestURI();
        // The context path is stripped so the method segment is found at a fixed position below.
        if (!request.getContextPath().isEmpty()) //No I18N
        {
            uri = uri.substring(request.getContextPath().length());
        }
        CrossDomainUtil.setAccessControlHeaders(request, response);
        if(CrossDomainUtil.isPreflightedRequest(request)) {
            // Preflight requests get only the access-control headers and no body.
            return;
        }

        JSONObject responseJSON = null;
        boolean isError = false;
        try
        {
            //Authenticating the user using the Z-Authorization header
            if(IAMUtil.getCurrentUser() == null){
                try {
                    AuthHeader authHeader=null;
                    User user = null;
                    if (IAMUtil.isValid(request.getHeader("Z-Authorization"))) {//No I18N
                        if ((authHeader = AuthHeaderManager.initFromAuthorizationHeaderForAPI(request)) != null) {
                            String token = authHeader.getAuthtoken();
                            // The header token must resolve through isValidateTokenPairTempTicket;
                            // a null result falls through to the one-time token.
                            user = IAMProxy.getInstance().getAuthAPI().isValidateTokenPairTempTicket(token);
                        }
                    }
                    //Updating current user if not null
                    if (user != null) {
                        IAMUtil.setCurrentUser(user);
                        LogsThreadLocal.setvalidateInfo(user.getZuid(), String.valueOf(user.getZOID()), request.getRemoteAddr(), request.getHeader("User-Agent"));//NO I18N
                    } else {
                        //If user is null then checking for one time token and validating it
                        String tempToken = request.getParameter(ONE_TIME_TOKEN_PARAM);
                        if(tempToken != null && !tempToken.isEmpty()){
                            // The ott is validated as a cors_ott token and yields the user's ZUID,
                            // or null when it isn't valid.
                            String zuid = IAMProxy.getInstance().getAuthAPI().validateOneTimeToken(tempToken, AccountsConstants.TokenType.cors_ott.dbValue());
                            if(zuid != null){
                                user = IAMProxy.getInstance().getUserAPI().getUserFromZUID(zuid);
                                if(user != null){
                                    IAMUtil.setCurrentUser(user);
                                    LogsThreadLocal.setvalidateInfo(user.getZuid(), String.valueOf(user.getZOID()), request.getRemoteAddr(), request.getHeader("User-Agent"));//NO I18N
                                }
                            } else {
                                LOGGER.log(Level.INFO, "One Time token present but user was not set. zuid : {0}", zuid);
                            }

                        } else {
                            LOGGER.log(Level.INFO, "One Time Token is not sent in request request and in parameter");
                        }
                    }
                }catch ( IAMException  iamex)
                {
                    // An authentication failure is only logged, and processing continues with no
                    // user set on the thread.
                    LOGGER.log(Level.WARNING, "Validating ott for CORS failed", iamex);
                }
            }

            //Only POST method is allowed
            String requestMethod = request.getMethod().toUpperCase();
            if(!"POST".equals(requestMethod))//No I18N
            {
                // Any other method ends with status 400 and an empty body, skipping writeResponse.
                response.setStatus(400);
                return;
            }

            response.setContentType("application/json");//No I18N

            //Parsing the JSON data from parameter before proceeding
            JSONObject fullJSON = new JSONObject(request.getParameter("data"));
            // Fields sit under the v1 key of the data JSON; a missing key throws and is reported
            // as a general error.
            JSONObject jsonO = fullJSON.getJSONObject(CROSS_SERVICE_VERSION);

            // The third '/'-separated segment of the trimmed URI names the operation, so a trimmed
            // value of ~za~/v1/vfields selects vfields; a shorter path throws and ends as a
            // general error.
            String method = URI.trim_slash(uri).split("/")[2]; //No I18N

            // An unrecognized operation leaves responseJSON null, so the reply carries only the
            // version.
            if("vfields".equals(method))//No I18N
            {
                responseJSON = handler.validateFields(jsonO.getString("screen"), jsonO);//No I18N
            }
            else if("ufields".equals(method))//No I18N
            {
                responseJSON = handler.updateFields(jsonO.getString("screen"), jsonO);//No I18N
            }
        }
        catch (Exception ex)
        {
            // Every failure in parsing or in the handler is reported as the same general error
            // message.
            isError = true;
            LOGGER.log(Level.WARNING, null, ex);
        }
        writeResponse(request, response, responseJSON, isError);
    }

    /**
     * Adds the version to the JSON it writes; with isError set it also adds a generic error
     * message, and a JSONException while building is logged with nothing written.
     */
    private static void writeResponse(HttpServletRequest request, HttpServletResponse response, JSONObject responseJSON, boolean isError) throws IOException {
        try
        {
            if(responseJSON == null){
                responseJSON = new JSONObject();
            }
            responseJSON.put("version", CROSS_SERVICE_VERSION);//No I18N
            if(isError)
            {
                responseJSON.put("error", new JSONObject().put("msg", "IAM.ERROR.GENERAL"));//No I18N
            }
            // CrossDomainUtil formats the JSON text for the cross-domain reply before it is
            // printed.
            String crossResponse = CrossDomainUtil.getResponse(request, response, responseJSON.toString(), false);
            response.getWriter().print(crossResponse);
        }
        catch (JSONException jex)
        {
            LOGGER.log(Level.WARNING, null, jex);
        }
    }

    public static boolean isCrossServiceRequest(String uri)
    {
        // A case-sensitive prefix check on the path exactly as given.
        return uri.startsWith(CROSS_SERVICE_PATH);
    }

    public static void handleSecurityException(HttpServletRequest request, HttpServletResponse response, IAMSecurityException ex) throws IOException {
        // Throttling is recognized by its error code, logged at FINE and answered with a DoS
        // message without the error flag; any other security error is logged as a warning and
        // answered with the general error.
        boolean isIPLocked = "URL_ROLLING_THROTTLES_LIMIT_EXCEEDED".equals(ex.getErrorCode());//No I18N
        LOGGER.log(isIPLocked ? Level.FINE : Level.WARNING, null, ex);
        JSONObject json = null;
        if(isIPLocked)
        {
            try
            {
                json = new JSONObject().put("error", new JSONObject().put("msg","iam.error.cors.dos"));//NO I18N
            }
            catch (JSONException je) {
                LOGGER.log(Level.WARNING, null, je);
            }
        }
        writeResponse(request, response, json, !isIPLocked);
    }
}
