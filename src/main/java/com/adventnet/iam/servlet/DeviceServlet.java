/*
 * Serves the POST endpoints that an authenticator app on a user's registered device calls,
 * choosing the action by exact request path. The actions cover MFA sign-in approval, MFA disable
 * and secondary-device approval, launch sync, re-authentication, device configuration, remote
 * logout of web sessions, app lock, sign-out, device updates, TOTP secrets and checks, push
 * resend, TFA deactivation and photo deletion. doPost first proves the caller: with no current
 * user it loads the user named by the ZUID parameter and checks the Signature header against that
 * device's stored public key, and with a current user it still checks the signature on most paths.
 * The device record loaded during that check (userDevice) is reused by later branches for audit
 * entries. Most branches reply with one JSON object holding a status and, on error, a cause.
 * isReAuthNeeded syncs the device's refresh-token hash and reports whether its token is no longer
 * active.
 */
package com.adventnet.iam.servlet;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.UserPreference;
import com.adventnet.iam.UserSession;
import com.adventnet.iam.internal.MFAAuditUpdater;
import com.adventnet.iam.internal.TFAUserDetails;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.UserAgent;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.agent.AuthUtil;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.IPInfo;
import com.zoho.accounts.internal.util.PushUtil;
import com.zoho.accounts.internal.util.UserDeviceUtil;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static final fields, so one servlet instance can serve concurrent requests; all
 * per-request data (user, userDevice, jsonresp, parsed parameters) lives in doPost locals.
 */
public class DeviceServlet extends HttpServlet{
    
    private static final Logger LOGGER = Logger.getLogger(DeviceServlet.class.getName());
    /**
     * Two minutes in milliseconds (2 × 1000 × 60 = 120000), compared against the server clock
     * minus the device's Time parameter, so that parameter must be epoch milliseconds.
     */
    public static final int MFA_DEVICE_TIMEOUT=2*1000*60;
    /**
     * Passed as the validity argument to generateTempToken when a deactivation request creates its
     * mfaauth temp token.
     */
    public static final int MFA_TEMP_TICKET_VALIDITY=300;
    private static final long serialVersionUID = 1L;
    
    /**
     * Adds nothing to HttpServlet initialisation; all per-request work happens in doPost.
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }
    
    /**
     * Runs in two phases: first it establishes and verifies the calling user and device, returning
     * early with a JSON error on any failure, then it runs the branch whose path matches. Every
     * branch except the two TOTP verify paths compares with equals, so the suffix must match
     * exactly. Most branches catch their own exceptions and answer through
     * Util.sendJsonExceptionErrorResponse.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // The request URI excludes the query string, and each route is the context path plus a
        // fixed suffix. For example, under context "/app" the sign-out route is
        // "/app/device/signout".
        String uri = request.getRequestURI();
        String cPath = request.getContextPath();
        // A user already bound to the request picks the second verification branch; null means the
        // device call carries no session and must identify itself through the ZUID parameter and a
        // signature.
        User user = IAMUtil.getCurrentUser();
        // Assigned only inside the verification branches; routes that skip verification reread
        // devicetoken from the request themselves.
        String Signature, ZUID_FromDevice, deviceToken, SignedData, PublicKey, Time;
        // Stays null on the routes that skip signature checks (push resend, offline code, browser
        // verify); branches that read its name, token or primary flag depend on their route having
        // passed through verification.
        AccountsProto.Account.User.UserDevice userDevice = null;
        // One response object is filled and printed per request; a later put on the same key
        // replaces an earlier one, which is how error branches overwrite an initial "success"
        // status.
        JSONObject jsonresp = new JSONObject();
        // Set before any writing; the TOTP verify paths and some error handlers later switch to or
        // print plain text.
        response.setContentType("application/json");
        // No session: the device must name its user with ZUID and prove it holds the private key
        // matching the stored public key.
        if (user == null) {
            try {
                // Both of these routes skip the lookup and the signature check, so user stays null
                // and ZUID becomes -1 further down.
                if(uri.equals(cPath + "/device/push/resend") || uri.equals(cPath + "/device/offline/code")) {
                    // Does not require signature verification as it is an unauthenticated module
                } else{
                Signature = request.getHeader("Signature");
                ZUID_FromDevice = request.getParameter("ZUID");
                Time = request.getParameter("Time");
                deviceToken = request.getParameter("devicetoken");
                // Resolves the claimed identity from the request itself; the signature check below
                // is what ties that identity to the device.
                user = Util.USERAPI.getUser(IAMUtil.getLong(ZUID_FromDevice));
                // An unknown ZUID ends the request here with cause user_null before any device
                // lookup.
                if (user == null) {
                    LOGGER.log(Level.WARNING,"Error: No valid user found for the Zuid : {0} received from user device", ZUID_FromDevice);
                    jsonresp.put("status", "error");
                    jsonresp.put("cause", "user_null");
                    response.getWriter().print(jsonresp);
                    return;
                }
                // The device is found by the user's account id, user id and the device token from
                // the request; null means the token is not registered for this user.
                userDevice =  Accounts.<AccountsProto.Account.User.UserDevice>getUserDeviceURI(user.getZaid(),Long.valueOf(user.getZUID()),deviceToken).GET();
                if (userDevice == null) {
                    LOGGER.log(Level.WARNING,"Error: No user device is found for the user : {0}", ZUID_FromDevice);
                    jsonresp.put("status", "error");
                    jsonresp.put("cause", "no_device");
                    response.getWriter().print(jsonresp);
                    return;
                }

                // The stored public key for this device is what the Signature header must verify
                // against.
                PublicKey = userDevice.getPublicKey();
                String code = request.getParameter("code");
                // Sign-in approvals and approvals without a backup code sign the ZUID followed by
                // Time. For example, ZUID "42" and Time "1000" give signed data "421000". A
                // missing Time fails at concat, and a non-numeric one fails at Long.valueOf;
                // either exception lands in the catch below.
                if (uri.equals(cPath + "/device/mfa/verify") || (uri.equals(cPath + "/device/approval") && !Util.isValid(code))) {
                    SignedData = ZUID_FromDevice.concat(Time);
                    long deviceTime = Long.valueOf(Time);
                    long currentTime = System.currentTimeMillis();
                    // Only lateness is checked: with Time 1000 and a server clock of 121001 the
                    // difference is 120001, over the 120000 limit, so the request is refused with
                    // cause timeout.
                    if(currentTime-deviceTime>MFA_DEVICE_TIMEOUT){
                        LOGGER.log(Level.WARNING,"Error: TimeOut : Late response from User Device");
                        jsonresp.put("status", "error");
                        jsonresp.put("cause", "timeout");
                        response.getWriter().print(jsonresp);
                        return;
                    }
                } else if (uri.equals(cPath + "/device/lockapp")) {
                    String lock_app=request.getParameter("lockapp");
                    SignedData = ZUID_FromDevice.concat(lock_app);
                } 
                else {
                    // Every other signed route signs the bare ZUID string.
                    SignedData = ZUID_FromDevice;
                }                    
                // A mismatch stops the request with cause signature_failed, so no branch below
                // runs for an unverified device.
                if (!PushUtil.verifySignedData(PublicKey, SignedData, Signature)) {
                    LOGGER.log(Level.SEVERE,"Error: Signature Verification Failed for user : {0} ",ZUID_FromDevice);
                    jsonresp.put("status", "error");
                    jsonresp.put("cause", "signature_failed");
                    response.getWriter().print(jsonresp);
                    return;
                }
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE,"Exception occured when user is null in device servlet ::",e);
                Util.sendJsonExceptionErrorResponse(response, e);
                return;
            }
        } 
        else {
            // With a session the device must still prove itself on most routes; the identity comes
            // from the session user, not from the ZUID parameter.
            try {
                // Browser verification and the two unauthenticated modules skip the device proof,
                // so userDevice stays null for them.
                if(uri.equals(cPath + "/device/verify/browser") || uri.equals(cPath + "/device/push/resend") || uri.equals(cPath + "/device/offline/code")) {
                    // Does not require signature verification. 1) Browser  2) Unauthenticated module
                }
                 else{
                    Signature = request.getHeader("Signature");
                    ZUID_FromDevice = request.getParameter("ZUID");
                    deviceToken = request.getParameter("devicetoken");
                    // Looked up under the session user, so a device token registered to another
                    // account yields null; the cause reads no_primary_device although the lookup
                    // is by token alone.
                    userDevice =  Accounts.<AccountsProto.Account.User.UserDevice>getUserDeviceURI(user.getZaid(),Long.valueOf(user.getZUID()),deviceToken).GET();
                    if (userDevice == null) {
                        LOGGER.log(Level.WARNING,"Error: No user device is found for the user : {0}", ZUID_FromDevice);
                        jsonresp.put("status", "error");
                        jsonresp.put("cause", "no_primary_device");
                        response.getWriter().print(jsonresp);
                        return;
                    }

                    PublicKey = userDevice.getPublicKey();
                    // No Time freshness check applies in this branch; the signed data is the ZUID
                    // parameter alone, whatever route is called.
                    SignedData = ZUID_FromDevice;
                    if (!PushUtil.verifySignedData(PublicKey, SignedData, Signature)) {
                        LOGGER.log(Level.SEVERE,"Error: Signature Verification Failed for user : {0} ",ZUID_FromDevice);
                        jsonresp.put("status", "error");
                        jsonresp.put("cause", "signature_failed");
                        response.getWriter().print(jsonresp);
                        return;
                    }
                }
            } catch (Exception e) {
                // The user id is logged first so the stack trace that follows can be matched to an
                // account.
                LOGGER.log(Level.SEVERE,"Exception occured in device servlet for the user : {0}", user.getZUID());
                LOGGER.log(Level.SEVERE,null,e);
                Util.sendJsonExceptionErrorResponse(response, e);
                return;
            }

        }
        // ZUID is -1 only for the push-resend and offline-code routes without a session, since
        // every other sessionless route either loads a user or has already returned.
        long ZUID = user == null ? -1 : user.getZUID();
        // Device approval of a pending sign-in: loads the mfaauth temp token named by tokenid,
        // marks its details as signed in, saves them and notifies the waiting browser.
        if (uri.equals(cPath + "/device/mfa/verify")) {
            try {
                String tokenId = request.getParameter("tokenid");
                // The token is looked up by id, type mfaauth and user; null means it is unknown,
                // expired or belongs to another user, answered with cause at_null.
                AccountsProto.Account.User.AuthToken at = CSPersistenceAPIImpl.getAuthTokenForTokenId(tokenId, AccountsConstants.TokenType.mfaauth.name(), user);
                if (at != null) {
                    String tempTicket=at.getToken();
                    JSONObject jsonMfaAuthDetails = Util.convertToJson(at.getAuthTokenDetails().getDetails());
                    // TFAUserDetails is built from the token's stored detail JSON plus the ticket;
                    // its WMS id, read before the status change, is the channel used to notify the
                    // waiting client.
                    TFAUserDetails userDetails = new TFAUserDetails(jsonMfaAuthDetails.toString(), tempTicket);
                    String wmsID = userDetails.getWMSId();
                    // This approval writes sign-in status 1; the disable approval below writes 2.
                    userDetails.setSigninStatus(1);
                    // The policies value is read from the raw details before they are rebuilt from
                    // userDetails and is put back afterwards, so it survives whatever toJsonString
                    // emits.
                    String policies = jsonMfaAuthDetails.has("policies") ? jsonMfaAuthDetails.getString("policies") : null; 
                    jsonMfaAuthDetails=new org.json.JSONObject(userDetails.toJsonString());
                    if(policies != null) {
                        jsonMfaAuthDetails.put("policies", policies);
                    }
                    // Persisting the updated details under the same temp ticket is what the
                    // waiting sign-in reads when it checks status.
                    CSPersistenceAPIImpl.updateTempTokenDetails(user, tempTicket, jsonMfaAuthDetails.toString());
                    LOGGER.log(Level.FINE,"Mfa SignIn Status Success");
                    // With no WMS id there is no listener to notify; the stored status still
                    // records the approval.
                    if(wmsID!=null){
                        AccountsSetup.getInstance().sendCustomMessage(wmsID,"checkStatus");
                    }
                    // Success is printed before auditing, so the device gets its answer even while
                    // the audit and stat calls are still pending.
                    jsonresp.put("status", "success");
                    response.getWriter().print(jsonresp);
                    // Primary and secondary approvals are audited with different statuses and
                    // counted under separate stat names.
                    if(userDevice.getIsPrimary()== Boolean.TRUE){
                        CSPersistenceAPIImpl.updateMFAAudit(request, user, MFAAuditUpdater.MFAAuditOperation.SIGNIN.getValue(), MFAAuditUpdater.MFAAuditStatus.APPROVEDFROMDEVICE.getValue(), null, userDevice.getDeviceName(), userDevice.getDeviceToken(),tempTicket,null);
                        AccountsSetup.getInstance().incrementAuditStats("MFA-PRIMARY-DEVICE-ARRPOVE-SUCCESS");
                    }else{
                        CSPersistenceAPIImpl.updateMFAAudit(request, user, MFAAuditUpdater.MFAAuditOperation.SIGNIN.getValue(), MFAAuditUpdater.MFAAuditStatus.APPROVEDFROMSECONDARYDEVICE.getValue(), null, userDevice.getDeviceName(), userDevice.getDeviceToken(),tempTicket,null);
                        AccountsSetup.getInstance().incrementAuditStats("MFA-SECONDARY-DEVICE-ARRPOVE-SUCCESS");
                    }
                } else {
                    LOGGER.log(Level.SEVERE, "Error: TempAuthToken is Null for token id: {0}", tokenId);
                    jsonresp.put("status", "error");
                    jsonresp.put("cause", "at_null");
                    jsonresp.put("message", "AuthToken is null");
                    response.getWriter().print(jsonresp);
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING,"Exception occured during mfa verify from device",e);
                Util.sendJsonExceptionErrorResponse(response, e);
            }
        } 
         else if (uri.equals(cPath + "/device/approval")) {
            try {
                LOGGER.log(Level.FINE,"Mfa disable request is approved from device");
                String tokenId = request.getParameter("tokenid");
                deviceToken = request.getParameter("devicetoken");
                String purposeString = request.getParameter("purpose");
                // The numeric purpose selects the action below; only 0 and 1 are handled while a
                // token is found.
                int purpose = IAMUtil.getInt(purposeString);
                String code = request.getParameter("code");                
                AccountsProto.Account.User.AuthToken at = CSPersistenceAPIImpl.getAuthTokenForTokenId(tokenId, AccountsConstants.TokenType.mfaauth.name(), user);
                if (at != null) {
                    String tempTicket=at.getToken();
                    if(purpose == 0){
                    // TFA status written to the preference: 0 for a regular user, 2 when the user
                    // is an org admin.
                    int tfastatus = 0;
                    // Credentials are cleared and the approval counted before the preference
                    // update, so they stay cleared even when changeTFAPreference returns false and
                    // the error reply is sent.
                    Util.clearTFACredentials(user);
                    AccountsSetup.getInstance().incrementAuditStats("MFA-DISABLE-PUSH-APPROVED");
                        if (user.isOrgAdmin()) {
                            tfastatus = 2;
                            CSPersistenceAPIImpl.updateMFAAudit(request, user, MFAAuditUpdater.MFAAuditOperation.SETUP.getValue(), MFAAuditUpdater.MFAAuditStatus.MFADISABLEAPPROVEDBYADMIN.getValue(), null, userDevice.getDeviceName(), userDevice.getDeviceToken(),tempTicket,null);
                        } else{    
                            CSPersistenceAPIImpl.updateMFAAudit(request, user, MFAAuditUpdater.MFAAuditOperation.SETUP.getValue(), MFAAuditUpdater.MFAAuditStatus.MFADISABLEAPPROVED.getValue(), null, userDevice.getDeviceName(), userDevice.getDeviceToken(),tempTicket,null);
                            AccountsSetup.getInstance().incrementAuditStats("MFA-DISABLE-APPROVED-SUCCESS");
                    }
                    // The preference change gates the rest: on true the device is demoted and the
                    // temp token updated, on false only {"status":"error"} is returned.
                    if (CSPersistenceAPIImpl.changeTFAPreference(ZUID, tfastatus, AccountsConstants.TFAPrefOption.ENABLE_TFA_SMS)) {
                        // The approving device is reset to SMS setup mode and is no longer
                        // primary, matching the preference just written.
                        AccountsProto.Account.User.UserDevice setUserDeviceDetail = AccountsProto.Account.User.UserDevice.newBuilder().setSetupMode(AccountsConstants.TFAPrefOption.ENABLE_TFA_SMS).setIsPrimary(false).build();
                        Accounts.<AccountsProto.Account.User.UserDevice>getUserDeviceURI(user.getZaid(),Long.valueOf(user.getZUID()),deviceToken).PUT(setUserDeviceDetail);
                        JSONObject jsonMfaAuthDetails = Util.convertToJson(at.getAuthTokenDetails().getDetails());
                        TFAUserDetails userDetails = new TFAUserDetails(jsonMfaAuthDetails.toString(), tempTicket);
                        // Status 2 in the temp token details is what the waiting web session reads
                        // as disable approved.
                        userDetails.setSigninStatus(2);
                        CSPersistenceAPIImpl.updateTempTokenDetails(user, tempTicket, userDetails.toJsonString());
                        jsonresp.put("status", "success");
                        response.getWriter().print(jsonresp);
                        // Unlike sign-in approval, this notification is keyed by the user's ZUID
                        // as a string rather than a WMS id.
                        AccountsSetup.getInstance().sendCustomMessage(String.valueOf(user.getZUID()),"checkisDisableApproved");
                        AccountsSetup.getInstance().incrementAuditStats("MFA-DISABLE-SUCCESS");
                        if (user.isOrgAdmin()) {
                            CSPersistenceAPIImpl.updateMFAAudit(request, user, MFAAuditUpdater.MFAAuditOperation.SETUP.getValue(), MFAAuditUpdater.MFAAuditStatus.MFADISABLEDBYADMIN.getValue(), null, userDevice.getDeviceName(), userDevice.getDeviceToken(),tempTicket,null);
                        } else {    
                            CSPersistenceAPIImpl.updateMFAAudit(request, user, MFAAuditUpdater.MFAAuditOperation.SETUP.getValue(), MFAAuditUpdater.MFAAuditStatus.MFADISABLED.getValue(), null, userDevice.getDeviceName(), userDevice.getDeviceToken(),tempTicket,null);
                        }
                        LOGGER.log(Level.FINE,"Mfa is Disabled for user : {0}", ZUID);
                        // The notification mail is sent last, after the response and the audit
                        // entries.
                        Util.sendTFAStatusNotificationMail(request, user, true);
                    } else {
                        jsonresp.put("status", "error");
                        response.getWriter().print(jsonresp);
                    }
                }else if (purpose == 1) {
                  JSONObject jsonMfaAuthDetails = Util.convertToJson(at.getAuthTokenDetails().getDetails());
                  // org.json's get throws JSONException when mfa_secret is absent, which sends the
                  // request to the catch and its exception response.
                  String Secret = String.valueOf(jsonMfaAuthDetails.get("mfa_secret"));
                  String secDeviceToken = null;
                  if (Util.isValid(Secret)) {
                        // mfa_secret is an ampersand-joined list of name=value pairs; for example
                        // "foo=1&sectoken=abc" yields secDeviceToken "abc". A sectoken entry with
                        // nothing after '=' splits into one element and index 1 throws into the
                        // catch.
                        String[] secretParams = Secret.split("&");
                        for (String secretParam : secretParams) {
                               String secretParamName = secretParam.split("=")[0];
                               if ("sectoken".equals(secretParamName)) {
                                     secDeviceToken = secretParam.split("=")[1];
                                     break;
                                }
                         }
                   }

                  TFAUserDetails tud = new TFAUserDetails();		
                  // Notifies the secondary device about the approval through its own token;
                  // tokenId must be numeric here, or Long.valueOf throws.
                  PushUtil.sendPushNotificationToDevice(request, user, secDeviceToken, Long.valueOf(tokenId), 2, -1, null, tud);
                   // The primary device is fetched by filtering the user's devices on IS_PRIMARY
                   // true; its setup mode becomes the secondary's mode.
                   URI builder = Accounts.<AccountsProto.Account.User.UserDevice>getUserDeviceURI(user.getZaid(), Long.valueOf(user.getZUID()));
                   URI deviceURI = builder.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERDEVICE.IS_PRIMARY, true)).build();
                   AccountsProto.Account.User.UserDevice primaryuserDevice = (AccountsProto.Account.User.UserDevice) deviceURI.GET();
                   if (primaryuserDevice != null) {
                        int setupMode = primaryuserDevice.getSetupMode();
                        AccountsProto.Account.User.UserDevice userSecondaryDevice = Accounts.<AccountsProto.Account.User.UserDevice>getUserDeviceURI(user.getZaid(),Long.valueOf(user.getZUID()),secDeviceToken).GET();
                        // The secondary is marked verified, unlocked and non-primary with the
                        // primary's setup mode; a token that no longer resolves skips the update,
                        // but the audit and success reply still follow.
                        if(userSecondaryDevice != null){
                                AccountsProto.Account.User.UserDevice userSecondaryDeviceBuilder = AccountsProto.Account.User.UserDevice.newBuilder().setIsVerified(true).setIsPrimary(false).setIsLocked(false).setSetupMode(setupMode).build();
                                Accounts.<AccountsProto.Account.User.UserDevice>getUserDeviceURI(user.getZaid(),Long.valueOf(user.getZUID()),secDeviceToken).PUT(userSecondaryDeviceBuilder);
                        }  
                                AccountsSetup.getInstance().incrementAuditStats("MFA-DISABLE-APPROVED-SUCCESS");                
                                // The audit status joins values with "|" as
                                // mode|SECONDARY|COMPLETE; it records the approving device's name
                                // and token with ticket "0". Setup modes other than touch ID, QR
                                // and push get no mode-specific entry.
                                if (setupMode == AccountsConstants.TFAPrefOption.ENABLE_TFA_TOUCH_ID) {				
                                                LOGGER.log(Level.INFO, "@@@@@@@@@@@@----MFA Secondary Device mode TouchID Activated----@@@@@@@@@@@@@@@@ ::: ");
                                                CSPersistenceAPIImpl.updateMFAAudit(request, user, MFAAuditUpdater.MFAAuditOperation.SETUP.getValue(), MFAAuditUpdater.MFAAuditStatus.MODEMFATOUCHID.getValue() + "|" + MFAAuditUpdater.MFAAuditStatus.SECONDARY.getValue() + "|" + MFAAuditUpdater.MFAAuditStatus.COMPLETE.getValue(), null, userDevice.getDeviceName(), userDevice.getDeviceToken(), "0", null);
                                                AccountsSetup.getInstance().incrementAuditStats("MFA-SEC-SETUP-TOUCHID-SUCCESS");
                                     }
                                else if (setupMode == AccountsConstants.TFAPrefOption.ENABLE_TFA_QR) 					
                                            {
                                                LOGGER.log(Level.INFO, "@@@@@@@@@@@@----MFA Secondary Device mode ScanQR Activated----@@@@@@@@@@@@@@@@ ::: ");
                                                CSPersistenceAPIImpl.updateMFAAudit(request, user, MFAAuditUpdater.MFAAuditOperation.SETUP.getValue(), MFAAuditUpdater.MFAAuditStatus.MODEMFAQR.getValue() + "|" + MFAAuditUpdater.MFAAuditStatus.SECONDARY.getValue() + "|" + MFAAuditUpdater.MFAAuditStatus.COMPLETE.getValue(), null, userDevice.getDeviceName(), userDevice.getDeviceToken(), "0", null);
                                                AccountsSetup.getInstance().incrementAuditStats("MFA-SEC-SETUP-QR-SUCCESS");
                                            }
                                 else if (setupMode == AccountsConstants.TFAPrefOption.ENABLE_TFA_PUSH) 					
                                            {
                                                LOGGER.log(Level.INFO, "@@@@@@@@@@@@----MFA Secondary Device mode PushNotification Activated----@@@@@@@@@@@@@@@@ ::: ");
                                                CSPersistenceAPIImpl.updateMFAAudit(request, user, MFAAuditUpdater.MFAAuditOperation.SETUP.getValue(), MFAAuditUpdater.MFAAuditStatus.MODEMFAPUSH.getValue() + "|" + MFAAuditUpdater.MFAAuditStatus.SECONDARY.getValue() + "|" + MFAAuditUpdater.MFAAuditStatus.COMPLETE.getValue(), null, userDevice.getDeviceName(), userDevice.getDeviceToken(), "0", null);
                                                AccountsSetup.getInstance().incrementAuditStats("MFA-SEC-SETUP-PUSH-SUCCESS");
                                            }
                                AccountsSetup.getInstance().incrementAuditStats("MFA-SEC-SETUP-USING-PRIMARY-SUCCESS");
                                jsonresp.put("status", "success");
                                response.getWriter().print(jsonresp);
                        }
                       }
                    } 
                    else if (code != null) {
                        boolean isBackupCodeVerified = CSPersistenceAPIImpl.verifyRecoveryCode(code, user); 
                        // Only purpose 1 acts on a verified code; a verified code with any other
                        // purpose still gets the invalid_code reply.
                        if (isBackupCodeVerified && (purpose == 1)) {
                            URI builder = Accounts.<AccountsProto.Account.User.UserDevice>getUserDeviceURI(user.getZaid(), Long.valueOf(user.getZUID()));
                            URI deviceURI = builder.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERDEVICE.IS_PRIMARY, true)).build();
                            AccountsProto.Account.User.UserDevice primaryuserDevice = (AccountsProto.Account.User.UserDevice) deviceURI.GET();
                            if (primaryuserDevice != null) {
                                int setupMode = primaryuserDevice.getSetupMode();
                                 // Unlike the token path, the device promoted here is the caller's
                                 // own devicetoken, not a token carried in mfa_secret.
                                 AccountsProto.Account.User.UserDevice userSecondaryDevice = Accounts.<AccountsProto.Account.User.UserDevice>getUserDeviceURI(user.getZaid(),Long.valueOf(user.getZUID()),deviceToken).GET();
                                 if(userSecondaryDevice != null){
                                        AccountsProto.Account.User.UserDevice userSecondaryDeviceBuilder = AccountsProto.Account.User.UserDevice.newBuilder().setIsVerified(true).setIsPrimary(false).setIsLocked(false).setSetupMode(setupMode).build();
                                        Accounts.<AccountsProto.Account.User.UserDevice>getUserDeviceURI(user.getZaid(),Long.valueOf(user.getZUID()),deviceToken).PUT(userSecondaryDeviceBuilder);
                                 }
                                                // Same mode-specific audit as the token path, with
                                                // the secondary-approval-code status inserted before
                                                // COMPLETE.
                                                if (setupMode == AccountsConstants.TFAPrefOption.ENABLE_TFA_TOUCH_ID) {				
                                                                LOGGER.log(Level.INFO, "@@@@@@@@@@@@----MFA Secondary Device mode TouchID Activated----@@@@@@@@@@@@@@@@ ::: ");
                                                                CSPersistenceAPIImpl.updateMFAAudit(request, user, MFAAuditUpdater.MFAAuditOperation.SETUP.getValue(), MFAAuditUpdater.MFAAuditStatus.MODEMFATOUCHID.getValue() + "|" + MFAAuditUpdater.MFAAuditStatus.SECONDARY.getValue() + "|" + MFAAuditUpdater.MFAAuditStatus.MFASECONDARYAPPROVALCODE.getValue() + "|" + MFAAuditUpdater.MFAAuditStatus.COMPLETE.getValue(), null, userDevice.getDeviceName(), userDevice.getDeviceToken(), "0", null);
                                                                AccountsSetup.getInstance().incrementAuditStats("MFA-SEC-SETUP-TOUCHID-SUCCESS");
                                                     }
                                                else if (setupMode == AccountsConstants.TFAPrefOption.ENABLE_TFA_QR) 					
                                                            {
                                                                LOGGER.log(Level.INFO, "@@@@@@@@@@@@----MFA Secondary Device mode ScanQR Activated----@@@@@@@@@@@@@@@@ ::: ");
                                                                CSPersistenceAPIImpl.updateMFAAudit(request, user, MFAAuditUpdater.MFAAuditOperation.SETUP.getValue(), MFAAuditUpdater.MFAAuditStatus.MODEMFAQR.getValue() + "|" + MFAAuditUpdater.MFAAuditStatus.SECONDARY.getValue() + "|" + MFAAuditUpdater.MFAAuditStatus.MFASECONDARYAPPROVALCODE.getValue() + "|" + MFAAuditUpdater.MFAAuditStatus.COMPLETE.getValue(), null, userDevice.getDeviceName(), userDevice.getDeviceToken(), "0", null);
                                                                AccountsSetup.getInstance().incrementAuditStats("MFA-SEC-SETUP-QR-SUCCESS");
                                                            }
                                                 else if (setupMode == AccountsConstants.TFAPrefOption.ENABLE_TFA_PUSH) 					
                                                            {
                                                                LOGGER.log(Level.INFO, "@@@@@@@@@@@@----MFA Secondary Device mode PushNotification Activated----@@@@@@@@@@@@@@@@ ::: ");
                                                                CSPersistenceAPIImpl.updateMFAAudit(request, user, MFAAuditUpdater.MFAAuditOperation.SETUP.getValue(), MFAAuditUpdater.MFAAuditStatus.MODEMFAPUSH.getValue() + "|" + MFAAuditUpdater.MFAAuditStatus.SECONDARY.getValue() + "|" + MFAAuditUpdater.MFAAuditStatus.MFASECONDARYAPPROVALCODE.getValue() + "|" + MFAAuditUpdater.MFAAuditStatus.COMPLETE.getValue(), null, userDevice.getDeviceName(), userDevice.getDeviceToken(), "0", null);
                                                                AccountsSetup.getInstance().incrementAuditStats("MFA-SEC-SETUP-PUSH-SUCCESS");
                                                            }

                                                AccountsSetup.getInstance().incrementAuditStats("MFA-SEC-SETUP-USING-CODE-SUCCESS");
                                                jsonresp.put("status", "success");
                                                response.getWriter().print(jsonresp);
        
                            }
                          else {
                            jsonresp.put("status", "error");
                            jsonresp.put("cause", "no_primary");
                            jsonresp.put("message", "No Primary Device");
                            response.getWriter().print(jsonresp);
                        }
                       } 
                        else {
                            LOGGER.log(Level.SEVERE, "Error: Invalid Backup Code");
                            jsonresp.put("status", "error");
                            jsonresp.put("cause", "invalid_code");
                            jsonresp.put("message", "Invalid Backup Code");
                            response.getWriter().print(jsonresp);
                        }
                } else {
                    LOGGER.log(Level.SEVERE, "Error: TempAuthToken is Null for token id: {0}", tokenId);
                    jsonresp.put("status", "error");
                    jsonresp.put("cause", "at_null");
                    jsonresp.put("message", "AuthToken is null");
                    response.getWriter().print(jsonresp);
                }
                
            } catch (Exception e) {
                LOGGER.log(Level.WARNING,"Exception occured during disable approval from device",e);
                Util.sendJsonExceptionErrorResponse(response, e);
            }
        }
        else if (uri.equals(cPath + "/device/launch/sync")) {
            try{
                LOGGER.log(Level.FINE, "Fetch Mode from device by user : {0}",ZUID);
                String DeviceDetails;
                // Status is set to success up front; the missing-device case below overwrites it
                // with error.
                jsonresp.put("status", "success");		
                deviceToken = request.getParameter("devicetoken");
                URI seconduribuilder = Accounts.<AccountsProto.Account.User.UserDevice>getUserDeviceURI(user.getZaid(),Long.valueOf(user.getZUID()));
                // Only devices with IS_PRIMARY false are listed here; the primary is reported
                // separately through devicename and deviceinfo.
                URI secDeviceURI = seconduribuilder.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERDEVICE.IS_PRIMARY, false)).build();
                JSONArray jsonSecDevicesArray = new JSONArray();
               AccountsProto.Account.User.UserDevice[] secondaryDevices = (AccountsProto.Account.User.UserDevice[]) RestProtoUtil.getAllMessages(secDeviceURI);		
                boolean isDeviceUpdated = false;
                 if (secondaryDevices != null && secondaryDevices.length > 0) {
                    for (AccountsProto.Account.User.UserDevice secondaryDevice : secondaryDevices) {
                        if (secondaryDevice != null) {
                                // isDeviceUpdated latches true once UserDeviceUtil.isOneAuthV2
                                // accepts any examined device, and later ones are not asked; it
                                // sets banner_pref to 2 at the end.
                                if(!isDeviceUpdated) {
                                    isDeviceUpdated = UserDeviceUtil.isOneAuthV2(secondaryDevice);
                                }
                                JSONObject secDeviceDetails = new JSONObject();
                                // The calling device is left out of the list, so secdevicescount
                                // counts only the other secondaries; for three non-primary devices
                                // including the caller the count is 2.
                                if (!secondaryDevice.getDeviceToken().equals(deviceToken)) {
                                     String secDeviceName = secondaryDevice.getDeviceName();
                                      String secDevicetoken = secondaryDevice.getDeviceToken();
                                     String secDeviceInfo = secondaryDevice.getDeviceInfo();
                                    boolean secondaryDevicesisverified = secondaryDevice.getIsVerified();
                                     secDeviceDetails.put("secdevicename", secDeviceName);
                                    secDeviceDetails.put("secdeviceinfo", secDeviceInfo);
                                    secDeviceDetails.put("secdevicetoken", secDevicetoken);
                                     secDeviceDetails.put("secisverified", secondaryDevicesisverified);                                     
                                     jsonSecDevicesArray.put(secDeviceDetails);
                                 }
                            }
                     }
                    }
                jsonresp.put("secdevicescount", jsonSecDevicesArray.length());
                jsonresp.put("secdevices", jsonSecDevicesArray);	
                // mode is the user's TFA preference option, or -1 when TFA is not enabled.
                if (Util.isTFAEnabled(user)) {
                    UserPreference up = user.getUserPreference();
                    jsonresp.put("mode", up.getTFAPrefOption());
                }
                else{
                     jsonresp.put("mode", -1);
                }
                boolean isPrimaryDevice = false;
                // The caller's own record is required; without it the reply is no_device_entry and
                // nothing is audited.
                AccountsProto.Account.User.UserDevice thisDevice = Accounts.<AccountsProto.Account.User.UserDevice>getUserDeviceURI(user.getZaid(),Long.valueOf(user.getZUID()),deviceToken).GET();
                if(thisDevice == null) {
                    jsonresp.put("status", "error");
                    jsonresp.put("cause", "no_device_entry");
                    response.getWriter().print(jsonresp);
                    return;
                }
                if (thisDevice.getIsPrimary() == Boolean.TRUE) {                    
                    isPrimaryDevice = true;
                }
                jsonresp.put("ser_os_version", thisDevice.getDeviceOsVersion());
                jsonresp.put("ser_device_name", thisDevice.getDeviceName());
                jsonresp.put("ser_device_info", thisDevice.getDeviceInfo());
                // May write the request's refresh-token hash onto the device before checking its
                // activity.
                boolean isReauth = isReAuthNeeded(thisDevice, request);
                // This route sends isReauth as 1 or 0, while the v2 sync sends a boolean.
                jsonresp.put("isReauth", isReauth ? 1 : 0);
                if (isPrimaryDevice) {                             
                    jsonresp.put("primary",1);
                }else {
                    jsonresp.put("primary",0);
                    URI builder = Accounts.<AccountsProto.Account.User.UserDevice>getUserDeviceURI(user.getZaid(), Long.valueOf(user.getZUID()));
                    URI deviceURI = builder.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERDEVICE.IS_PRIMARY, true)).build();
                    // For a secondary caller the primary device is fetched and reported; it also
                    // counts toward the isOneAuthV2 check.
                    userDevice = (AccountsProto.Account.User.UserDevice) deviceURI.GET();
                    if (userDevice != null) {
                        if(!isDeviceUpdated) {
                            isDeviceUpdated = UserDeviceUtil.isOneAuthV2(userDevice);
                        }
                        String sendPrimaryDeviceName = userDevice.getDeviceName();                   
                        DeviceDetails = userDevice.getDeviceInfo();
                        String sendPrimaryDeviceInfo = null;
                        if (DeviceDetails != null) {
                            // Device info is cut at the last '[': "Phone A [x]" becomes "Phone A
                            // ", while info without '[' is sent unchanged.
                            if (DeviceDetails.contains("[")) {
                                sendPrimaryDeviceInfo = DeviceDetails.substring(0, DeviceDetails.lastIndexOf('['));
                            } else {
                                sendPrimaryDeviceInfo = DeviceDetails;
                            }
                        }
                        int setupMode = userDevice.getSetupMode();
                        if (Util.isTFAEnabled(user)) {
                            UserPreference up = user.getUserPreference();
                            // primarymode is sent only when TFA is enabled and the preference
                            // equals the primary's setup mode, or when
                            // AccountsConstants.MFAPreference.isMyzohoAppMode accepts the
                            // preference.
                            if (up.getTFAPrefOption() == setupMode || AccountsConstants.MFAPreference.isMyzohoAppMode(up.getTFAPrefOption())) {
                                jsonresp.put("primarymode", setupMode);

                            }
                        }   
                        jsonresp.put("devicename", sendPrimaryDeviceName);
                        jsonresp.put("deviceinfo", sendPrimaryDeviceInfo);
                    }                    
                }
                AccountsSetup.getInstance().incrementAuditStats("ONEAUTH-LAUNCH-SYNC");
                // The audit records the caller's stored device name with the token from the
                // request.
                CSPersistenceAPIImpl.updateMFAAudit(request, user, MFAAuditUpdater.MFAAuditOperation.SETUP.getValue(), MFAAuditUpdater.MFAAuditStatus.ONEAUTHSYNC.getValue() + "|" + MFAAuditUpdater.MFAAuditStatus.COMPLETE.getValue(), null, thisDevice.getDeviceName(), deviceToken, "0",null);
                jsonresp.put("emailid", user.getPrimaryEmail());
                jsonresp.put("displayname", user.getDisplayName());
                String mfaPolicyModes = Util.getUserAuthDomainMFAPolicyModes(user);
                if(mfaPolicyModes != null) {
                    jsonresp.put("mfapolicymodes", mfaPolicyModes);
                }
                if(isDeviceUpdated) {
                    jsonresp.put("banner_pref", 2);
                } else {
                    // Without an updated device the banner preference comes from configuration,
                    // default "0"; a non-numeric value makes Integer.valueOf throw into the catch.
                    String value = AccountsConfiguration.getConfiguration("oneauthv2.banner.preference", "0");
                    jsonresp.put("banner_pref",Integer.valueOf(value));
                }
                response.getWriter().print(jsonresp);
            }catch(Exception e){
                LOGGER.log(Level.WARNING,"Exception occured when fetching mode",e);
                Util.sendJsonExceptionErrorResponse(response, e);
            }         
            
        }
        else if (uri.equals(cPath + "/device/v2/launch/sync")) {
            try{
                LOGGER.log(Level.FINE, "Fetch Mode v2 from device by user : {0}",ZUID);
                jsonresp.put("status", "success");
                // primaryId counts listed devices up to and including the first primary. For [A
                // secondary, B primary, C], A makes it 0 and B makes it 1 and sets isPrimaryFound,
                // so primary_idx is 1.
                int primaryId = -1;
                boolean isPrimaryFound = false;
                deviceToken = request.getParameter("devicetoken");
                 URI builder = Accounts.<AccountsProto.Account.User.UserDevice>getUserDeviceURI(user.getZaid(),Long.valueOf(user.getZUID()));
                AccountsProto.Account.User.UserDevice thisDevice = null;
                JSONObject deviceDetais = null;
                JSONArray deviceArray = new JSONArray(); 
                boolean isDeviceUpdated = false;
                AccountsProto.Account.User.UserDevice[] devices = (AccountsProto.Account.User.UserDevice[]) RestProtoUtil.getAllMessages(builder);
                if(devices != null && devices.length > 0 ) {
                    for(AccountsProto.Account.User.UserDevice device : devices) {
                        // Null entries are skipped before counting, so primary_idx stays a valid
                        // index into the devices array.
                        if(device != null) {
                                if(!isDeviceUpdated) {
                                    isDeviceUpdated = UserDeviceUtil.isOneAuthV2(device);
                                }
                                deviceDetais = new JSONObject();
                                deviceDetais.put("devicename",device.getDeviceName());
                                deviceDetais.put("devicetoken",device.getDeviceToken());
                                deviceDetais.put("deviceinfo", device.getDeviceInfo());
                                deviceDetais.put("is_primary", device.getIsPrimary());
                                deviceDetais.put("is_locked", device.getIsLocked());
                                deviceDetais.put("is_verified", device.getIsVerified());
                                deviceDetais.put("is_current", device.getDeviceToken().equals(deviceToken));
                                // The caller is found by matching its device token in the same
                                // loop; no separate fetch is made.
                                if(device.getDeviceToken().equals(deviceToken)) {
                                    thisDevice = device;
                                }
                                deviceArray.put(deviceDetais); 
                                if(!isPrimaryFound) {
                                    primaryId += 1;
                                    if(device.getIsPrimary()) {
                                        isPrimaryFound = true;
                                    }
                                }
                            }
                     }
                }
                // A caller absent from the user's device list gets no_device_entry and nothing
                // else.
                if(thisDevice == null){
                    jsonresp.put("status", "error");
                    jsonresp.put("cause", "no_device_entry");
                    response.getWriter().print(jsonresp);
                    return;
                }
                boolean isReauth = isReAuthNeeded(thisDevice, request);
                jsonresp.put("isReauth", isReauth);
                jsonresp.put("devices",deviceArray);
                jsonresp.put("has_primary",isPrimaryFound);
                // Without a primary the raw counter would be the list size minus one, so -1 is
                // sent instead.
                jsonresp.put("primary_idx", isPrimaryFound ? primaryId : -1);
                if(thisDevice.getIsPrimary()) {
                    jsonresp.put("primary",1);
                }else {
                    jsonresp.put("primary",0);
                }
                if (Util.isTFAEnabled(user)) {
                    UserPreference up = user.getUserPreference();
                    // When the preference is an app mode, the caller's own setup mode is reported
                    // as its mode; otherwise the preference option itself is.
                    if (AccountsConstants.MFAPreference.isMyzohoAppMode(up.getTFAPrefOption())) {
                        jsonresp.put("mode", thisDevice.getSetupMode());
                    }else{
                        jsonresp.put("mode", up.getTFAPrefOption());
                    }
                }else{
                    jsonresp.put("mode", -1);
                }
                // Keys here are email_id and display_name, while the first sync route uses emailid
                // and displayname.
                jsonresp.put("email_id",user.getPrimaryEmail());
                jsonresp.put("display_name", user.getDisplayName());
                String mfaPolicyModes = Util.getUserAuthDomainMFAPolicyModes(user);
                if(mfaPolicyModes != null) {
                    jsonresp.put("mfapolicymodes", mfaPolicyModes);
                }
                if(isDeviceUpdated) {
                    jsonresp.put("banner_pref",2);
                }
                else {
                    String value = AccountsConfiguration.getConfiguration("oneauthv2.banner.preference", "0");
                    jsonresp.put("banner_pref",Integer.valueOf(value));
                }
                response.getWriter().print(jsonresp);
            }
            catch(Exception e){
                LOGGER.log(Level.WARNING,"Exception occured when fetching mode",e);
                Util.sendJsonExceptionErrorResponse(response, e);
            }
        }
        else if(uri.equals(cPath + "/device/reauth")) {
            String passwordFromRequest = request.getParameter("password");
            try {
                // The password is checked against the session user's account and user id; a wrong
                // one answers cause invalid_password and changes nothing.
                if(AuthUtil.verifyPassword(user.getZaid(), String.valueOf(user.getZUID()), passwordFromRequest)) {
                    deviceToken = request.getParameter("devicetoken");
                    AccountsProto.Account.User.UserDevice device = Accounts.<AccountsProto.Account.User.UserDevice>getUserDeviceURI(user.getZaid(),Long.valueOf(user.getZUID()),deviceToken).GET();
                    // Called with whatever the lookup returns, including null for an unknown
                    // device token.
                    OAuth2Util.activeRefershToken(device);
                    jsonresp.put("status", "success");
                    response.getWriter().print(jsonresp);
                } else {
                    jsonresp.put("status", "error");
                    jsonresp.put("cause", "invalid_password");
                    response.getWriter().print(jsonresp);
                }
            }catch(Exception e) {
                LOGGER.log(Level.WARNING,"Exception occured while reauth",e);
                Util.sendJsonExceptionErrorResponse(response, e);
            }
        }
        else if(uri.equals(cPath+"/device/secondary/configure")){
            try{
                boolean make_primary;
                deviceToken = request.getParameter("devicetoken");
                String makeprimary = request.getParameter("makeprimary");
                // Boolean.parseBoolean yields true only for "true" in any letter case; a missing
                // parameter means false.
                make_primary = Boolean.parseBoolean(makeprimary);
                URI builder = Accounts.<AccountsProto.Account.User.UserDevice>getUserDeviceURI(user.getZaid(), Long.valueOf(user.getZUID()));
                URI deviceURI = builder.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERDEVICE.IS_PRIMARY, true)).build();
                AccountsProto.Account.User.UserDevice primaryuserDevice = (AccountsProto.Account.User.UserDevice) deviceURI.GET();
                if (primaryuserDevice != null) {
                    int primaryMode = primaryuserDevice.getSetupMode();
                    if (make_primary == Boolean.TRUE) {
                        String oldPrimaryDeviceToken = primaryuserDevice.getDeviceToken();
                        // Status 1 is written when the user may disable TFA, and 3 otherwise.
                        int userMFAStatus = Util.isUserAllowedToDisableTFA(user) ? 1 : 3;
			Util.isTFAEnabled(user);
			if (CSPersistenceAPIImpl.changeTFAPreference(ZUID, userMFAStatus,primaryMode )) {
                                    // The caller is promoted before the old primary is demoted, so
                                    // for a moment both records have IS_PRIMARY true.
                                    AccountsProto.Account.User.UserDevice userDeviceBuilder = AccountsProto.Account.User.UserDevice.newBuilder().setIsVerified(true).setIsPrimary(true).setIsLocked(false).setSetupMode(primaryMode).build();
                                    Accounts.<AccountsProto.Account.User.UserDevice>getUserDeviceURI(user.getZaid(),Long.valueOf(user.getZUID()),deviceToken).PUT(userDeviceBuilder); 
                                    AccountsProto.Account.User.UserDevice oldprimaryuserDeviceBuilder = AccountsProto.Account.User.UserDevice.newBuilder().setIsPrimary(false).build();
                                    Accounts.<AccountsProto.Account.User.UserDevice>getUserDeviceURI(user.getZaid(),Long.valueOf(user.getZUID()),oldPrimaryDeviceToken).PUT(oldprimaryuserDeviceBuilder); 
                                    jsonresp.put("status", "success");
                                    response.getWriter().print(jsonresp);
                                    return;
                            }
                    }else{
                        int userMFAStatus = Util.isUserAllowedToDisableTFA(user) ? 1 : 3;
			Util.isTFAEnabled(user);
			// Without makeprimary the caller becomes a verified, unlocked secondary that copies
			// the primary's setup mode.
			if (CSPersistenceAPIImpl.changeTFAPreference(ZUID, userMFAStatus,primaryMode )) {
                                    AccountsProto.Account.User.UserDevice userDeviceBuilder = AccountsProto.Account.User.UserDevice.newBuilder().setIsVerified(true).setIsPrimary(false).setIsLocked(false).setSetupMode(primaryMode).build();
                                    Accounts.<AccountsProto.Account.User.UserDevice>getUserDeviceURI(user.getZaid(),Long.valueOf(user.getZUID()),deviceToken).PUT(userDeviceBuilder);
                                    jsonresp.put("status", "success");
                                    response.getWriter().print(jsonresp);
                                    return;
                            }
                    }
                }
                jsonresp.put("status", "error");
                response.getWriter().print(jsonresp);
                
            } catch (Exception e) {
                LOGGER.log(Level.WARNING,"Exception occured when Configuring Secondary device",e);
                Util.sendJsonExceptionErrorResponse(response, e);
            }
        }
        else if(uri.equals(cPath+"/device/pending/notification")){
            try {
                deviceToken = request.getParameter("devicetoken");
                // The token is looked up by type for this user rather than by id, so no tokenid
                // parameter is needed.
                AccountsProto.Account.User.AuthToken at = CSPersistenceAPIImpl.getAuthTokenHavingTokenType(AccountsConstants.TokenType.mfaauth.name(), user);
                JSONObject jsonSecret = new JSONObject();
                if (at != null) {
                    JSONObject jsonMfaAuthDetails = Util.convertToJson(at.getAuthTokenDetails().getDetails());
                    // Success is printed before the push is built and sent.
                    jsonresp.put("status", "success");
                    response.getWriter().print(jsonresp);
                    if (jsonMfaAuthDetails.has("mfa_secret")){
                             String Secret = String.valueOf(jsonMfaAuthDetails.get("mfa_secret"));
                            String ip = null;
                            boolean isIPSet = false;
                            if(Util.isValid(Secret)) {
                                // Every name=value pair goes into jsonSecret, and the first "ip"
                                // value is also kept apart. For example "ip=x&sectoken=abc" gives
                                // {"ip":"x","sectoken":"abc"} and ip "x". A repeated name keeps
                                // its last value in jsonSecret, while ip keeps the first. A pair
                                // with no value makes index 1 throw into the catch.
                                String[] secretParams = Secret.split("&");
                                for(String secretParam : secretParams) {
                                    String secretParamName = secretParam.split("=")[0];
                                    if(isIPSet == false && "ip".equals(secretParamName)) {
                                        ip = secretParam.split("=")[1];
                                        isIPSet = true;
                                    }
                                    jsonSecret.put(secretParamName,secretParam.split("=")[1]);
                                }
                            }
                            PushUtil.sendPush(user, deviceToken, "Pending Resend", jsonSecret, ip, 0, "SETUP_APPROVAL", null, "Pending Resend", "true","false");
                    }
                    
                }else{
                     jsonresp.put("status", "error");
                     jsonresp.put("cause", "at_null");
                     jsonresp.put("message", "temp token is null");
                     response.getWriter().print(jsonresp);
                    }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING,"Exception occured when getting pending notification",e);
                Util.sendJsonExceptionErrorResponse(response, e);
            }
        }
        else if (uri.equals(cPath + "/device/remotelogout/getactivesessions")) {
            try {
                deviceToken = request.getParameter("devicetoken");
                LOGGER.log(Level.FINE, "Get ActiveSessions request from device by user : {0}", ZUID);
                List<UserSession> allSessions = Util.USERAPI.getAllSessions(ZUID);
                if (allSessions != null) {
                // org.json wraps each UserSession; for a bean it builds a JSONObject from the
                // public getters.
                JSONArray jsonSessions = new JSONArray(allSessions);
                jsonresp.put("status", "success");
                jsonresp.put("sessions", jsonSessions);
                response.getWriter().print(jsonresp);
                } else {
                    JSONArray jsonSessions = new JSONArray();
                    jsonresp.put("status", "success");
                    jsonresp.put("sessions", jsonSessions);
                    response.getWriter().print(jsonresp);
                }
                AccountsSetup.getInstance().incrementAuditStats("ONEAUTH-ACTIVE-SESSIONS-FETCH");
                // The audit uses the device record loaded during signature verification.
                CSPersistenceAPIImpl.updateMFAAudit(request, user, MFAAuditUpdater.MFAAuditOperation.SETUP.getValue(), MFAAuditUpdater.MFAAuditStatus.ACTIVESESSIONSFETCH.getValue(), null, userDevice.getDeviceName(), deviceToken, "0",null);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Exception occured when getting the activesessions", e);
                Util.sendJsonExceptionErrorResponse(response, e);
            }
        }
        else if (uri.equals(cPath + "/device/v2/remotelogout/getactivesessions")) {
            try {
                deviceToken = request.getParameter("devicetoken");
                LOGGER.log(Level.FINE, "Get ActiveSessions request from device by user : {0}", ZUID);
                List<UserSession> allSessions = Util.USERAPI.getAllSessions(ZUID);
                if(allSessions!=null){
                    JSONArray jsonSessions=new JSONArray();
                    for(UserSession u:allSessions){
                        JSONObject j=new JSONObject(u.getData());
                        UserAgent ua=new UserAgent(u.getUserAgent());
                        j.put("browser",ua.getBrowserName());
                        j.put("os",ua.getOsName());
                        j.put("devicetype",ua.getDeviceType());
                        IPInfo ifo=IPInfo.getIPInfo(u.getFromIP());
                        // IPInfo may return null for an address, in which case the IPInfo key is
                        // simply left out.
                        if(ifo!=null)
                            j.put("IPInfo",ifo.getAsJson());
                        jsonSessions.put(j);
                    }
                    jsonresp.put("status", "success");
                    jsonresp.put("sessions", jsonSessions);
                    response.getWriter().print(jsonresp);
                }else{
                    JSONArray jsonSessions = new JSONArray();
                    jsonresp.put("status", "success");
                    jsonresp.put("sessions", jsonSessions);
                    response.getWriter().print(jsonresp);
                }
                AccountsSetup.getInstance().incrementAuditStats("ONEAUTH-ACTIVE-SESSIONS-FETCH");
                CSPersistenceAPIImpl.updateMFAAudit(request, user, MFAAuditUpdater.MFAAuditOperation.SETUP.getValue(), MFAAuditUpdater.MFAAuditStatus.ACTIVESESSIONSFETCH.getValue(), null, userDevice.getDeviceName(), deviceToken, "0",null);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Exception occured when getting the activesessions", e);
                Util.sendJsonExceptionErrorResponse(response, e);
            }
        }
        else if(uri.equals(cPath+"/device/remotelogout/terminateall")){
               try {
                deviceToken = request.getParameter("devicetoken");
                if(Util.USERAPI.closeAllSessions(ZUID)){
                    LOGGER.log(Level.FINE,"Terminated All Active Sessions for user: {0}", ZUID);
                    jsonresp.put("status", "success");
                    response.getWriter().print(jsonresp);
                    AccountsSetup.getInstance().incrementAuditStats("ONEAUTH-TERMINATE-ALL-SESSIONS");
                    CSPersistenceAPIImpl.updateMFAAudit(request, user, MFAAuditUpdater.MFAAuditOperation.SETUP.getValue(), MFAAuditUpdater.MFAAuditStatus.TERMINATEALLSESSIONS.getValue(), null, userDevice.getDeviceName(), deviceToken, "0",null);
                }else{
                    LOGGER.log(Level.WARNING,"Error: Problem during Terminating All Active Sessions for user: {0}", ZUID);
                    jsonresp.put("status", "error");
                    jsonresp.put("cause", "closeAllSessions");
                    jsonresp.put("message", "Something went wrong when terminating all sessions");
                    response.getWriter().print(jsonresp);
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING,"Exception occured during terminating all session",e);
                Util.sendJsonExceptionErrorResponse(response, e);
                }
        }
        else if(uri.equals(cPath+"/device/remotelogout/terminate")){
            try {
                String ticket = request.getParameter("ticket");
                deviceToken = request.getParameter("devicetoken");
                ticket = Util.isValid(ticket) ? CryptoUtil.decrypt("iamsecret",ticket) : null;
                // A missing or blank ticket becomes null and gets cause ticketuser_null.
                if(user != null && ticket != null){
                    com.zoho.accounts.internal.util.Util.deleteTokenPairDBTicket(user, ticket);
                    LOGGER.log(Level.FINE,"Remote Logout Terminated a Session for user: {0}",ZUID);
                    jsonresp.put("status", "success");
                    response.getWriter().print(jsonresp);
                    AccountsSetup.getInstance().incrementAuditStats("ONEAUTH-TERMINATE-A-SESSION");
                    CSPersistenceAPIImpl.updateMFAAudit(request, user, MFAAuditUpdater.MFAAuditOperation.SETUP.getValue(), MFAAuditUpdater.MFAAuditStatus.TERMINATESESSION.getValue(), null, userDevice.getDeviceName(), deviceToken, "0",null);
                }else{
                    LOGGER.log(Level.WARNING,"Error: Problem Terminating Session for ticket received from user device");
                    jsonresp.put("status", "error");
                    jsonresp.put("cause", "ticketuser_null");
                    jsonresp.put("message", "Not a valid ticket");
                    response.getWriter().print(jsonresp);
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING,"Exception occured during terminating a session",e);
                Util.sendJsonExceptionErrorResponse(response, e);
            }
        }
        else if(uri.equals(cPath+"/device/remotelogout/terminateselected")){
            try {
                String ticketParam = request.getParameter("ticketCol");
                String[] tickets = ticketParam.split(",");
                for(String ticket:tickets){
                ticket = Util.isValid(ticket) ? CryptoUtil.decrypt("iamsecret", ticket) : null;
                if (Util.isValid(ticket) && user != null) {
                    com.zoho.accounts.internal.util.Util.deleteTokenPairDBTicket(user, ticket);
                    LOGGER.log(Level.FINE,"Remote Logout Terminated a Session for user: {0}", ZUID);
                } else {
                   LOGGER.log(Level.WARNING,"Error: Problem Terminating Session for ticket received from user device");
                   jsonresp.put("status", "error");
                   jsonresp.put("cause", "ticketuser_null");
                   jsonresp.put("message", "Not a valid ticket");
                   response.getWriter().print(jsonresp);
                   return ;
                }
                }
                jsonresp.put("status", "success");
                response.getWriter().print(jsonresp);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Exception occured during terminating a session", e);
                Util.sendJsonExceptionErrorResponse(response, e);
            }
        }
        else if(uri.equals(cPath+"/device/lockapp")){
            try{
                String lock_app = request.getParameter("lockapp");
                // Anything other than "true" in any letter case unlocks, including a missing
                // parameter.
                boolean is_locked=Boolean.parseBoolean(lock_app);
                deviceToken = request.getParameter("devicetoken");
                // Only the lock flag is set on this partial record, which is PUT onto the device
                // named by devicetoken.
                AccountsProto.Account.User.UserDevice setUserDeviceDetail = AccountsProto.Account.User.UserDevice.newBuilder().setIsLocked(is_locked).build();
                Accounts.<AccountsProto.Account.User.UserDevice>getUserDeviceURI(user.getZaid(),Long.valueOf(user.getZUID()),deviceToken).PUT(setUserDeviceDetail);
                if(is_locked==Boolean.TRUE){
                    CSPersistenceAPIImpl.updateMFAAudit(request, user, MFAAuditUpdater.MFAAuditOperation.SETUP.getValue(), MFAAuditUpdater.MFAAuditStatus.MFALOCKAPP.getValue(), null, userDevice.getDeviceName(), deviceToken, "0",null);
                    AccountsSetup.getInstance().incrementAuditStats("ONEAUTH-LOCK-APP");
                    LOGGER.log(Level.FINE,"Mfa OneAuth App is Locked by user : {0}", ZUID);         
                    jsonresp.put("status","locked");
                    response.getWriter().print(jsonresp);
                }else{
                    CSPersistenceAPIImpl.updateMFAAudit(request, user, MFAAuditUpdater.MFAAuditOperation.SETUP.getValue(), MFAAuditUpdater.MFAAuditStatus.MFAUNLOCKAPP.getValue(), null, userDevice.getDeviceName(), deviceToken, "0",null);
                    AccountsSetup.getInstance().incrementAuditStats("ONEAUTH-UNLOCK-APP");
                    LOGGER.log(Level.FINE,"Mfa OneAuth App is UnLocked by user : {0}", ZUID);         
                    jsonresp.put("status","unlocked");
                    response.getWriter().print(jsonresp);
                }
            }catch(Exception e){
                LOGGER.log(Level.WARNING,"Exception occured during lock/unlock mfa app",e);
                Util.sendJsonExceptionErrorResponse(response, e);
            }
        }
        else if (uri.equals(cPath + "/device/signout")) {
            try {
                deviceToken = request.getParameter("devicetoken");
                // The primary check uses the device loaded during verification, while the delete
                // uses the devicetoken parameter read again here.
                if (userDevice.getIsPrimary()) {
                    jsonresp.put("status", "failure");
                    jsonresp.put("reason", "primary_device");
                    response.getWriter().print(jsonresp);
                    return;
                }
                boolean isDeleted = Accounts.<AccountsProto.Account.User.UserDevice>getUserDeviceURI(user.getZaid(), Long.valueOf(user.getZUID()), deviceToken).DELETE();
                // When DELETE reports false the request ends without an audit entry or a response
                // body.
                if(!isDeleted) {
                    return;
                }
                CSPersistenceAPIImpl.updateMFAAudit(request, user, MFAAuditUpdater.MFAAuditOperation.SETUP.getValue(), MFAAuditUpdater.MFAAuditStatus.MFASIGNOUT.getValue(), null, userDevice.getDeviceName(), deviceToken, "0",null);
                AccountsSetup.getInstance().incrementAuditStats("ONEAUTH-SIGNOUT");
                jsonresp.put("status", "success");
                response.getWriter().print(jsonresp);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING,"Exception occured during lock/unlock mfa app",e);
                Util.sendJsonExceptionErrorResponse(response, e);
            }
        }
        else if (uri.equals(cPath + "/device/update")) {
            try {
                deviceToken = request.getParameter("devicetoken");
                String deviceOsVersion = request.getParameter("osversion");
                String device_info = request.getParameter("deviceinfo");
                String newDeviceToken = request.getParameter("newdevicetoken");
                String deviceName = request.getParameter("devicename");
                AccountsProto.Account.User.UserDevice userDeviceBuilder = AccountsProto.Account.User.UserDevice.newBuilder().setDeviceTokenApl(newDeviceToken).setDeviceToken(newDeviceToken).setDeviceOsVersion(deviceOsVersion).setDeviceInfo(device_info).setDeviceName(deviceName).build();
                Accounts.<AccountsProto.Account.User.UserDevice>getUserDeviceURI(user.getZaid(), Long.valueOf(user.getZUID()), deviceToken).PUT(userDeviceBuilder);
                // The audit is recorded under the new token and name, so later entries for this
                // device line up with it.
                CSPersistenceAPIImpl.updateMFAAudit(request, user, MFAAuditUpdater.MFAAuditOperation.SETUP.getValue(), MFAAuditUpdater.MFAAuditStatus.MFAUPDATEDDEVICEDETAILS.getValue(), null, deviceName, newDeviceToken, "0",null);
                jsonresp.put("status", "success");
                response.getWriter().print(jsonresp);
            }
            catch (Exception ie) {
                LOGGER.log(Level.WARNING,"Exception while updating device details :: ",ie);
                Util.sendJsonExceptionErrorResponse(response, ie);
                return;
            }
        }
        else if (uri.equals(cPath + "/device/totp/secret")) {
            try {
                
                String secretKeyJson = CSPersistenceAPIImpl.generateSecretKey(request,user,AccountsInternalConst.TotpType.oneauth);
                // A result rejected by Util.isValid ends the request with no body; exceptions are
                // only logged and also leave no body.
                if(!Util.isValid(secretKeyJson)){
                    return;
                }
                JSONObject json = new JSONObject(secretKeyJson);
                jsonresp.put("status","success");
                jsonresp.put("secretkey", json.getString("secretkey"));
                String encrptedToken = CryptoUtil.encrypt("iamsecret", json.getString("token"));
                jsonresp.put("token",encrptedToken);
                response.getWriter().print(jsonresp);
            } catch (Exception ie) {
                LOGGER.log(Level.WARNING,"Exception while generating secret key in TOTP :: ",ie);
                return;
            }
        }
        else if (uri.equals(cPath + "/device/totp/secsecret")) {
            try {
                
                // The three criteria are combined with and, so a key must be primary, verified and
                // of that key type at once.
                AccountsProto.Account.User.UserSecretKey usk = Accounts.<AccountsProto.Account.User.UserSecretKey>getUserSecretKeyURI(user.getZaid(), Long.valueOf(user.getZUID())).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERSECRETKEY.IS_PRIMARY, true).and(new Criteria(Accounts.RESOURCE.USERSECRETKEY.IS_VERIFIED, true).and(new Criteria(Accounts.RESOURCE.USERSECRETKEY.KEY_TYPE, AccountsInternalConst.TotpType.oneauth.getIntValue())))).build().GET();
                if(usk != null){
                    String secretKey = CryptoUtil.decrypt("recovery_secret", usk.getSecretKey());
                    jsonresp.put("status","success");
                    jsonresp.put("secretkey", secretKey);
                    response.getWriter().print(jsonresp);
                }else{
                    jsonresp.put("status","error");
                    jsonresp.put("cause", "usk_null");
                    response.getWriter().print(jsonresp);
                }
            } catch (Exception ie) {
                LOGGER.log(Level.WARNING,"Exception while generating Sec secret key in TOTP :: ",ie);
                return;
            }
        }
        else if (uri.startsWith(cPath + "/device/totp/verify")) {
            try {
                String code = request.getParameter("code");
                String token = request.getParameter("token");
                // A code that Util.isValid rejects is refused before any verification call.
                if (!Util.isValid(code)) {
                    jsonresp.put("status","error");
                    jsonresp.put("cause", "invalid_code");                    
                    response.getWriter().print(jsonresp);
                    return;
                }
                if(CSPersistenceAPIImpl.verifyTOTPCode(request,user, code,token)){
                    jsonresp.put("status", "success");
                    response.getWriter().print(jsonresp);
                }else{
                    jsonresp.put("status","error");
                    jsonresp.put("cause", "invalid_code");
                    response.getWriter().print(jsonresp);
                }
                return;
            } catch(JSONException ex) {
                LOGGER.log(Level.WARNING,"Json Exception while verifying secret key in totp :: ",ex);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING,"Exception while verifying secret key in totp :: ",e);
            }
            // Reached only after an exception, since both result paths return; the reply becomes
            // the plain text "error".
            response.setContentType("text/plain");
            response.getWriter().print("error");
        }
        else if (uri.startsWith(cPath + "/device/totp/secverify")) {
            try {
                String code = request.getParameter("code");
                if (!Util.isValid(code)) {
                    jsonresp.put("status", "error");
                    jsonresp.put("cause", "invalid_code");
                    response.getWriter().print(jsonresp);
                    return;
                }
                if (CSPersistenceAPIImpl.verifyTOTP(user, code, AccountsInternalConst.TotpType.oneauth)) {
                    jsonresp.put("status", "success");
                    response.getWriter().print(jsonresp);
                } else {
                    jsonresp.put("status", "error");
                    jsonresp.put("cause", "invalid_code");
                    response.getWriter().print(jsonresp);
                }
                return;
            } catch(JSONException ex) {
                LOGGER.log(Level.WARNING,"Json Exception while verifying sec secret key in totp :: ",ex);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING,"Exception while verifying sec secret key in totp :: ",e);
            }
            response.setContentType("text/plain");
            response.getWriter().print("error");
        }
        else if (uri.equals(cPath + "/device/push/resend")) {
            try {
                deviceToken = request.getParameter("devicetoken");
                AccountsProto.Account.User.AuthToken at = Util.getTempAuthTokenFromThreadLocal();
                String tmpTicket = at.getToken();
                JSONObject jsonMfaAuthDetails = Util.getTempAuthTokenDataFromThreadLocal();
                TFAUserDetails userDetails = new TFAUserDetails(jsonMfaAuthDetails.toString(), tmpTicket);
                // The MFA user comes from the temp token's details, since no session user exists
                // on this route.
                User mfaUser = userDetails.getUser();
                String deviceName = null;
                long tempTokenId = CSPersistenceAPIImpl.getTokenIdForTempToken(tmpTicket, mfaUser);
                // Without a devicetoken the push goes to the primary device. With no primary,
                // deviceToken stays as given and deviceName null, and the audit and push still run
                // with those values.
                if (!Util.isValid(deviceToken)) {
                    URI builder = Accounts.<AccountsProto.Account.User.UserDevice>getUserDeviceURI(mfaUser.getZaid(), Long.valueOf(mfaUser.getZUID()));
                    URI deviceURI = builder.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERDEVICE.IS_PRIMARY, true)).build();
                    AccountsProto.Account.User.UserDevice primaryuserDevice = (AccountsProto.Account.User.UserDevice) deviceURI.GET();
                    if (primaryuserDevice != null) {
                        deviceToken = primaryuserDevice.getDeviceToken();
                        deviceName = primaryuserDevice.getDeviceName();
                    }
                } else {
                    AccountsProto.Account.User.UserDevice secondaryDevice = Accounts.<AccountsProto.Account.User.UserDevice>getUserDeviceURI(mfaUser.getZaid(),Long.valueOf(mfaUser.getZUID()),deviceToken).GET();
                    // A devicetoken that does not resolve makes getDeviceName throw, which is
                    // logged and leaves no response body.
                    deviceName = secondaryDevice.getDeviceName();
                }
                CSPersistenceAPIImpl.updateMFAAudit(request, mfaUser, MFAAuditUpdater.MFAAuditOperation.SIGNIN.getValue(), MFAAuditUpdater.MFAAuditStatus.MFARESENDPUSH.getValue(), null, deviceName, deviceToken,tmpTicket,null);
                AccountsSetup.getInstance().incrementAuditStats("MFA-PUSHNOTIFICATION-RESEND-PUSH-SENT");
                // The push uses the temp token's id and the user's preferred option taken from the
                // same details.
                PushUtil.sendPushNotificationToDevice(request, mfaUser, deviceToken, tempTokenId, -1, userDetails.getPrefOption(), null, userDetails);
                jsonresp.put("status", "success");
                response.getWriter().print(jsonresp);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING,"Exception occured during mfa resend push",e);
            }
        }
        else if (uri.equals(cPath + "/device/tfapref/deactivate")) {
            try{
                JSONObject jsonUserTempData = new JSONObject();
                // The temp data stores the device name under the key deviceToken; the temp token
                // is created before the password check, so every attempt gets its own ticket and
                // initial audit entry.
                jsonUserTempData.put("deviceToken", userDevice.getDeviceName());
		String tmpTicket = CSPersistenceAPIImpl.generateTempToken(request, user, jsonUserTempData.toString(), true, MFA_TEMP_TICKET_VALIDITY, AccountsConstants.TokenType.mfaauth.name());
                if(userDevice.getIsPrimary()){
                CSPersistenceAPIImpl.updateMFAAudit(request, user, MFAAuditUpdater.MFAAuditOperation.SETUP.getValue(), MFAAuditUpdater.MFAAuditStatus.MFADISABLEINIT.getValue(), null, userDevice.getDeviceName(), userDevice.getDeviceToken(),tmpTicket,null);
                }else{
                CSPersistenceAPIImpl.updateMFAAudit(request, user, MFAAuditUpdater.MFAAuditOperation.SETUP.getValue(), MFAAuditUpdater.MFAAuditStatus.MFARESETINIT.getValue(), null, userDevice.getDeviceName(), userDevice.getDeviceToken(),tmpTicket,null);
                }
                String password = request.getParameter("password");
                deviceToken = request.getParameter("devicetoken");
                // A wrong password answers invalidpassword and is audited as an error under the
                // same temp ticket.
                if(!CSPersistenceAPIImpl.verifyPassword(user, password)){
                    jsonresp.put("status","invalidpassword");
                    response.getWriter().print(jsonresp);
                    CSPersistenceAPIImpl.updateMFAAudit(request, user, MFAAuditUpdater.MFAAuditOperation.SETUP.getValue(), null, MFAAuditUpdater.MFAAuditError.INVALID_PASSWORD.getValue(), userDevice.getDeviceName(), userDevice.getDeviceToken(),tmpTicket,null);
                    return;
                }
                // A non-primary device is reset and counted as an MFA reset, returning before the
                // disable rules below apply.
                if (!userDevice.getIsPrimary()) {
                                AccountsProto.Account.User.UserDevice setUserDeviceDetail = AccountsProto.Account.User.UserDevice.newBuilder().setSetupMode(0).setIsVerified(false).build();
                                Accounts.<AccountsProto.Account.User.UserDevice>getUserDeviceURI(user.getZaid(), Long.valueOf(user.getZUID()), deviceToken).PUT(setUserDeviceDetail);
                                jsonresp.put("status", "success");
                                response.getWriter().print(jsonresp);
                    CSPersistenceAPIImpl.updateMFAAudit(request, user, MFAAuditUpdater.MFAAuditOperation.SETUP.getValue(), MFAAuditUpdater.MFAAuditStatus.MFARESET.getValue(), null, userDevice.getDeviceName(), userDevice.getDeviceToken(),tmpTicket,null);
                AccountsSetup.getInstance().incrementAuditStats("MFA-RESET-SUCCESS");
                return;
            }   
                // Users not allowed to disable TFA get update_not_allowed, with nothing cleared.
                if(!Util.isUserAllowedToDisableTFA(user)){
                    jsonresp.put("status","update_not_allowed");
                    response.getWriter().print(jsonresp);
                    CSPersistenceAPIImpl.updateMFAAudit(request, user, MFAAuditUpdater.MFAAuditOperation.SETUP.getValue(), null, MFAAuditUpdater.MFAAuditError.DISABLE_NOT_ALLOWED.getValue(), userDevice.getDeviceName(), userDevice.getDeviceToken(),tmpTicket,null);
                    return;
                }
                
                // Credentials are cleared before the preference change, so they stay cleared even
                // when it returns false and the reply is {"status":"error"}.
                Util.clearTFACredentials(user);
                if(CSPersistenceAPIImpl.changeTFAPreference(ZUID, 0, AccountsConstants.TFAPrefOption.ENABLE_TFA_SMS)){
                    // The primary is demoted to an unverified, non-primary device in SMS setup
                    // mode, matching preference 0.
                    AccountsProto.Account.User.UserDevice setUserDeviceDetail = AccountsProto.Account.User.UserDevice.newBuilder().setSetupMode(AccountsConstants.TFAPrefOption.ENABLE_TFA_SMS).setIsPrimary(false).setIsVerified(false).build();
                    Accounts.<AccountsProto.Account.User.UserDevice>getUserDeviceURI(user.getZaid(), Long.valueOf(user.getZUID()), deviceToken).PUT(setUserDeviceDetail);
                    jsonresp.put("status","success");
                    response.getWriter().print(jsonresp);
                    CSPersistenceAPIImpl.updateMFAAudit(request, user, MFAAuditUpdater.MFAAuditOperation.SETUP.getValue(), MFAAuditUpdater.MFAAuditStatus.MFADISABLED.getValue(), null, userDevice.getDeviceName(), userDevice.getDeviceToken(),tmpTicket,null);
                    AccountsSetup.getInstance().incrementAuditStats("MFA-DISABLE-SUCCESS");
                    Util.sendTFAStatusNotificationMail(request, user, true);
                }else{
                    jsonresp.put("status","error");
                    response.getWriter().print(jsonresp);
                }
            }catch(Exception e){
                    LOGGER.log(Level.WARNING, "Error while updating preference for the ZUID {0}", ZUID);
                    Util.sendJsonExceptionErrorResponse(response, e);
            }
            
        }
        else if (uri.equals(cPath + "/device/photo/delete")) {
            try {
                if (Util.isReadOnlyMode()) {
                    CSPersistenceAPIImpl.updateMFAAudit(request, user, MFAAuditUpdater.MFAAuditOperation.SETUP.getValue(), null, MFAAuditUpdater.MFAAuditStatus.MFADELETEPHOTO.getValue() + "|" + MFAAuditUpdater.MFAAuditError.MFARO.getValue(), userDevice.getDeviceName(), userDevice.getDeviceToken(), "0",null);           
                    jsonresp.put("status", "error"); 
                    jsonresp.put("cause", Util.getI18NMsg(request, "IAM.WRITEOPERATION.NOT.ALLOWED"));
                    response.getWriter().print(jsonresp);
                    return;
                } 
                Util.USERAPI.deleteUserPhoto(ZUID);
                    CSPersistenceAPIImpl.updateMFAAudit(request, user, MFAAuditUpdater.MFAAuditOperation.SETUP.getValue(), null, MFAAuditUpdater.MFAAuditStatus.MFADELETEPHOTO.getValue() + "|" + MFAAuditUpdater.MFAAuditStatus.COMPLETE.getValue(), userDevice.getDeviceName(), userDevice.getDeviceToken(), "0",null);           
                    AccountsSetup.getInstance().incrementAuditStats("MFA-DELETE-PHOTO-SUCCESS");
                    jsonresp.put("status", "success"); 
                response.getWriter().print(jsonresp);                    
            } catch(Exception ex) {                
                LOGGER.log(Level.WARNING,null, ex);                
                // On failure a localised general error line is printed instead of JSON.
                response.getWriter().println(Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));               
            }
        }
         else if(uri.equals(cPath+"/device/makeprimary")){
            try {
                String secdeviceToken = request.getParameter("secdevicetoken");
                String password = request.getParameter("password");
                if (password != null) {
                    CSPersistenceAPIImpl.updateMFAAudit(request, user, MFAAuditUpdater.MFAAuditOperation.SETUP.getValue(), null, MFAAuditUpdater.MFAAuditStatus.MFAMAKEPRIMARYFROMDEVICETAB.getValue(), userDevice.getDeviceName(), userDevice.getDeviceToken(), "0",null);
                    if (!CSPersistenceAPIImpl.verifyPassword(user, password)) {
                        jsonresp.put("status", "invalidpassword");
                        response.getWriter().print(jsonresp);
                        CSPersistenceAPIImpl.updateMFAAudit(request, user, MFAAuditUpdater.MFAAuditOperation.SETUP.getValue(), null, MFAAuditUpdater.MFAAuditError.MP_INVALID_PASSWORD.getValue(), userDevice.getDeviceName(), userDevice.getDeviceToken(), "0",null);

                        return;
                    }
                }else{
                    CSPersistenceAPIImpl.updateMFAAudit(request, user, MFAAuditUpdater.MFAAuditOperation.SETUP.getValue(), null, MFAAuditUpdater.MFAAuditStatus.MFAMAKEPRIMARYFROMSECONDARYDEVICESETUP.getValue(), userDevice.getDeviceName(), userDevice.getDeviceToken(), "0",null);
                }
                URI builder = Accounts.<AccountsProto.Account.User.UserDevice>getUserDeviceURI(user.getZaid(), Long.valueOf(user.getZUID()));
                URI deviceURI = builder.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERDEVICE.IS_PRIMARY, true)).build();
                AccountsProto.Account.User.UserDevice primaryuserDevice = (AccountsProto.Account.User.UserDevice) deviceURI.GET();
                if(primaryuserDevice != null) {
                        String makeSecondaryDeviceToken = primaryuserDevice.getDeviceToken();
                        // The tokens are compared ignoring case; when secdevicetoken already names
                        // the primary, no record changes but the reply is still success.
                        if (!makeSecondaryDeviceToken.equalsIgnoreCase(secdeviceToken)){
                                // The new primary is set before the old one is demoted, so for a
                                // moment two records are primary.
                                AccountsProto.Account.User.UserDevice userMakePrimaryDeviceBuilder = AccountsProto.Account.User.UserDevice.newBuilder().setIsPrimary(true).build();
                                Accounts.<AccountsProto.Account.User.UserDevice>getUserDeviceURI(user.getZaid(),Long.valueOf(user.getZUID()),secdeviceToken).PUT(userMakePrimaryDeviceBuilder); 
                                AccountsProto.Account.User.UserDevice userMakeSecondaryDeviceBuilder = AccountsProto.Account.User.UserDevice.newBuilder().setIsPrimary(false).build();
                            Accounts.<AccountsProto.Account.User.UserDevice>getUserDeviceURI(user.getZaid(),Long.valueOf(user.getZUID()),makeSecondaryDeviceToken).PUT(userMakeSecondaryDeviceBuilder);
                            CSPersistenceAPIImpl.updateMFAAudit(request, user, MFAAuditUpdater.MFAAuditOperation.SETUP.getValue(), null, MFAAuditUpdater.MFAAuditStatus.MFAMAKEPRIMARY.getValue() + "|" + MFAAuditUpdater.MFAAuditStatus.COMPLETE.getValue(), userDevice.getDeviceName(), userDevice.getDeviceToken(), "0",null);           
                            AccountsSetup.getInstance().incrementAuditStats("MFA-MAKE-PRIMARY-SUCCESS");
                         }
                        jsonresp.put("status","success");
                        response.getWriter().print(jsonresp);
               }else{
                        jsonresp.put("status","error");
                        jsonresp.put("cause", "no_primary");
                        jsonresp.put("message", "No Primary Device");
                        response.getWriter().print(jsonresp);
                    }       
            }catch(Exception ex){
                       LOGGER.log(Level.WARNING,null, ex);
                response.setContentType("text/plain");
            response.getWriter().println(Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
            }
        }
    }

    /**
     * Reports true when the device's refresh token is not active per OAuth2Util.isActiveToken. A
     * supplied refresh_token parameter that resolves to a known token is first stored on the
     * device as a hash, so the check sees the newest one. A null device gives false.
     */
    private boolean isReAuthNeeded(AccountsProto.Account.User.UserDevice thisDevice, HttpServletRequest request) {
        if(thisDevice == null) {
            return false;
        }
        String refToken = request.getParameter("refresh_token");
        if(Util.isValid(refToken)) {
                try {
                    // The parameter is hashed with getTokenHash and looked up by hash; device
                    // records hold hashes, so raw tokens are never compared.
                    String refTokenHash = OAuth2Util.getTokenHash(refToken,true);
                    OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken reft = OAuth2Util.getRefreshTokenObject(refTokenHash);
                    // The device is written only when its stored hash is missing or differs
                    // ignoring case, so a repeated sync with the same token makes no write.
                    if(reft!=null && (!Util.isValid(thisDevice.getRefreshToken()) || !thisDevice.getRefreshToken().equalsIgnoreCase(refTokenHash)) ) {
                        Accounts.<AccountsProto.Account.User.UserDevice>getUserDeviceURI(thisDevice.getParent().getZaid(), thisDevice.getParent().getZuid(), thisDevice.getDeviceToken()).PUT(AccountsProto.Account.User.UserDevice.newBuilder().setRefreshToken(refTokenHash).build());
                        // The device is re-read after the PUT so isActiveToken works on the stored
                        // record, not the stale copy passed in.
                        thisDevice = Accounts.<AccountsProto.Account.User.UserDevice>getUserDeviceURI(thisDevice.getParent().getZaid(), thisDevice.getParent().getZuid(), thisDevice.getDeviceToken()).GET();
                    }
                } catch (ResourceException e) {
                    LOGGER.log(Level.WARNING,"Exception while syncing",e);
                }
          }
        if (!OAuth2Util.isActiveToken(thisDevice)){
        return true;
    }
        return false;
    }
  }
