/*
 * Handles two-factor phone actions chosen by the URI suffix under the context path: /p/setup and
 * /p/update register a mobile and send a verification, /p/verify confirms it with a code,
 * /p/resend repeats the verification, /p/primary changes the primary number, and /p/genbackup
 * creates recovery codes. Each reply is a short text token or a JSON object. When a temporary auth
 * token is on the thread, the service name and URL come from the current TFA user details instead
 * of the defaults. Read-only mode blocks every action, and the setup and resend steps are recorded
 * through updateTFAAudit.
 */
package com.adventnet.iam.servlet;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.User;
import com.adventnet.iam.UserPhone;
import com.adventnet.iam.UserPreference;
import com.adventnet.iam.internal.PhoneUtil;
import com.adventnet.iam.internal.TFAAuditUpdater.TFAAuditError;
import com.adventnet.iam.internal.TFAAuditUpdater.TFAAuditOperation;
import com.adventnet.iam.internal.TFAAuditUpdater.TFAAuditStatus;
import com.adventnet.iam.internal.TFAUserDetails;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto.Account.User.UserMobile;
import com.zoho.accounts.SystemResource;
import com.zoho.accounts.SystemResourceProto.MobileCount;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.phone.SMS.SMSType;
import com.zoho.accounts.phone.SMSQueue;
import com.zoho.accounts.phone.SMSUtil;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.ResourceException;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneServlet extends HttpServlet {
    private static final long serialVersionUID = 207315868562930258L;
    private static final Logger LOGGER = Logger.getLogger(PhoneServlet.class.getName());

    /**
     * Only POST is overridden here; HttpServlet's default doGet does not route GET requests into
     * this logic.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String uri = request.getRequestURI();
        String cPath = request.getContextPath();

        User user = IAMUtil.getCurrentUser();
        // This default service name is used in the audit records unless the temporary-token path
        // below replaces it.
        String serviceName = "AaaServer";
        String serviceURL = null;
        boolean isUnAuthenticatedPage = false;
        // A temporary auth token sets isUnAuthenticatedPage, which later keeps an org user's audit
        // status at ADDPHONE; missing TFA details or any failure reading them ends the request
        // with "error".
        if (Util.getTempAuthTokenFromThreadLocal() != null) {
            try {
                isUnAuthenticatedPage = true;
                TFAUserDetails userDetails = TFAPrefServlet.getCurrentTFAUserDetails();
                if (userDetails == null) {
                    response.getWriter().print("error");
                    return;
                }
                serviceName = userDetails.getServiceName();
                serviceURL = userDetails.getServiceUrl();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                response.getWriter().print("error");
                return;
            }
        }
        long zuid = user.getZUID();
        // serviceURL is still null here unless the temporary-token path set it; the resulting flag
        // is passed to every audit call.
        boolean secureOnly = IAMUtil.isSecure(user.getZOID(), serviceURL);
        try {
            // The read-only check comes before every URI branch, so no action writes anything in
            // that mode.
            if (Util.isReadOnlyMode()) {
                response.getWriter().print("ro_update_not_allowed");
                return;
            }
            // This precheck only requires TFA to be enabled; the codes are generated later in the
            // /p/genbackup branch. An IAMException here is logged and the request ends with an
            // empty body.
            if (uri.startsWith(cPath + "/p/genbackup")) {
                try {
                    UserPreference userpref = Util.USERAPI.getUserPreference(zuid);
                    if (userpref == null || !userpref.isTFAEnabled()) {
                        response.getWriter().println("error");
                        return;
                    }
                } catch (IAMException e) {
                    LOGGER.log(Level.WARNING, "Error: TFA Not Enabled for the ZUID {0} for generating backup code", zuid);
                    return;
                }
            }

            if (uri.startsWith(cPath + "/p/update") || uri.startsWith(cPath + "/p/setup")) {
                // Only /p/update requires a confirmed account; /p/setup skips this check.
                if (uri.startsWith(cPath + "/p/update") && (!user.isConfirmed())) {
                    response.getWriter().print("err_tfa_confirm_account");
                    return;
                }
                String newPhoneNo = request.getParameter("mobile");
                String countryCode = request.getParameter("countrycode");
                // The status stays ADDPHONE unless TFA is already on; then it becomes EDITPHONE
                // for a non-org user, or for an org user on an authenticated page.
                TFAAuditStatus tfaStatus = TFAAuditStatus.ADDPHONE;
                if (Util.isTFAEnabled(user)) {
                    if (user.isOrgUser()) {
                        if (!isUnAuthenticatedPage) {
                            tfaStatus = TFAAuditStatus.EDITPHONE;
                        }
                    } else {
                        tfaStatus = TFAAuditStatus.EDITPHONE;
                    }
                }
                ArrayList<UserMobile> unVerifiedMobileNo = new ArrayList<UserMobile>();
                ArrayList<UserMobile> verifiedMobileNo = new ArrayList<UserMobile>();
                UserMobile usermobile = null;
                // The setup attempt is audited before validation, so every attempt is recorded
                // even when a check below rejects it.
                CSPersistenceAPIImpl.updateTFAAudit(request, response, user, serviceName, TFAAuditOperation.SETUP.getValue(), tfaStatus.getValue(), null, secureOnly);
                try {
                    if (!PhoneUtil.isValidNumber(newPhoneNo, countryCode)) {
                        CSPersistenceAPIImpl.updateTFAAudit(request, response, user, serviceName, TFAAuditOperation.SETUP.getValue(), null, TFAAuditError.INVALID_MOBILE.getValue(), secureOnly);
                        response.getWriter().print("invalid_mobile");
                        return;
                    } else {
                        // Existing mobiles are split into verified and unverified lists, and the
                        // entry whose number equals the new one is kept; the country code is not
                        // compared in this match.
                        UserMobile[] userMoblieList = (UserMobile[]) RestProtoUtil.GETS(Accounts.getUserMobileURI(user.getZaid(), user.getZUID()));
                        if (userMoblieList != null) {
                            for (UserMobile um : userMoblieList) {
                                if (um.getIsVerified()) {
                                    verifiedMobileNo.add(um);
                                } else {
                                    unVerifiedMobileNo.add(um);
                                }
                                if (um.getMobile().equals(newPhoneNo)) {
                                    usermobile = um;
                                }
                            }
                        }
                    }
                    // Re-adding a number that is already verified is refused with "EXIST" and
                    // audited.
                    if (usermobile != null && usermobile.getIsVerified()) {
                        CSPersistenceAPIImpl.updateTFAAudit(request, response, user, serviceName, TFAAuditOperation.SETUP.getValue(), null, TFAAuditError.MOB_ALREADY_EXIST.getValue(), secureOnly);
                        response.getWriter().print("EXIST");
                        return;
                    }
                    int mailCount = Password.getBlockedDomainReoveryOptions(user).size();
                    // A recovery number is not taken over when it leaves no fallback. For example,
                    // with one verified mobile and an empty options list from
                    // getBlockedDomainReoveryOptions, the reply is
                    // "mobile_configured_for_recovery".
                    if (usermobile != null && usermobile.getMode() == AccountsInternalConst.UserMobileMode.RECOVERY_NUMBER.getValue() && verifiedMobileNo.size() <= 1 && mailCount < 1) {
                        response.getWriter().print("mobile_configured_for_recovery");
                        return;
                    }
                    // The limit comes from configuration with a default of "3", so a user who
                    // already has three unverified mobiles is blocked from adding another.
                    if (unVerifiedMobileNo != null && unVerifiedMobileNo.size() >= IAMUtil.getInt(AccountsConfiguration.getConfiguration("phone.block.unverified.addphone.count", "3"))) {
                        response.getWriter().print("err_phone_unverified_block");
                        CSPersistenceAPIImpl.updateTFAAudit(request, response, user, serviceName, TFAAuditOperation.SETUP.getValue(), null, TFAAuditError.EXCEEDED_ADD_THRESHOLD.getValue(), secureOnly);
                        return;
                    }
                    // && binds tighter than ||, so the global link count is checked for a
                    // brand-new number, or for an unverified one whose country code changed; an
                    // unverified entry with the same country code skips it.
                    if (usermobile == null || !usermobile.getIsVerified() && !usermobile.getCountryCode().equals(countryCode)) {
                        MobileCount mc = SystemResource.getMobileCountURI(UserPhone.formatToIAMMobile(SMSUtil.getISDCode(countryCode) + "", newPhoneNo)).GET();
                        // The number's link count across accounts is compared with the configured
                        // limit; reaching it refuses the number.
                        if (mc != null && mc.getCount() >= IAMUtil.getInt((String)AccountsConfiguration.MOBILE_MAP_COUNT_LIMIT.getValue())) {
                            response.getWriter().print("err_phone_max_linked_block");
                            return;
                        }
                    }
                } catch (Exception ex) {
                    // Any exception raised while validating is reported to the client as
                    // "invalid_mobile" and audited as an invalid mobile.
                    LOGGER.log(Level.WARNING, null, ex);
                    response.getWriter().print("invalid_mobile");
                    CSPersistenceAPIImpl.updateTFAAudit(request, response, user, serviceName, TFAAuditOperation.SETUP.getValue(), null, TFAAuditError.INVALID_MOBILE.getValue(), secureOnly);
                    return;
                }
                int verifyType = SMSType.verification_sms.getIntegerValue();
                if (Util.isTFAVoiceCallEnabled()){
                         // With voice calls enabled, "verifytype" must be an integer; comparing it
                         // with the verification_call value picks the call use case instead of the
                         // SMS one.
                         verifyType = Integer.parseInt(request.getParameter("verifytype"));
                }
                AccountsInternalConst.MobileSMSUseCase usecase = AccountsInternalConst.MobileSMSUseCase.tfa_setup;
                if (verifyType == SMSType.verification_call.getIntegerValue())  {
                    usecase = AccountsInternalConst.MobileSMSUseCase.tfa_setup_call;
                }
                try {
                    String phoneNo = Util.getPhoneNumberWithDailingCode(newPhoneNo, countryCode);
                    // checkSpamStatus signals a blocked number by throwing IAMException; its error
                    // code is turned into a localized message and returned as JSON {"message":
                    // ...}.
                    SMSQueue.checkSpamStatus(phoneNo,String.valueOf(zuid),user.getZaid(), usecase, countryCode, request.getRemoteAddr());
                } catch (IAMException e) {
                    CSPersistenceAPIImpl.updateTFAAudit(request, response, user, serviceName, TFAAuditOperation.SETUP.getValue(), null, TFAAuditError.SPAM_MOBILE.getValue(), secureOnly);
                    response.getWriter().print(new JSONObject().put("message",SMSUtil.getErrorMessage(request, e.getErrorCodeObj().getErrorCode())).toString());
                    return;
                }
                // The number is saved in TFA_NUMBER mode with the chosen verification type; if
                // this returns false, the request ends with an empty body.
                if (CSPersistenceAPIImpl.updateUserMobile(user, countryCode, newPhoneNo, verifyType, AccountsInternalConst.UserMobileMode.TFA_NUMBER.getValue(), usecase)) {
                    response.getWriter().print("success");
                    // The current user's cache entry is cleared after the phone change.
                    TicketManager.clearCurrentUserCache();
                    return;
                }
            } else if (uri.startsWith(cPath + "/p/verify")) {
                String password = request.getParameter("password");
                // Both /p/verify and /p/primary ask for the account password again before changing
                // anything.
                if (!CSPersistenceAPIImpl.verifyPassword(user, password)) {
                    response.getWriter().print("invalid_password");
                    return;
                }
                String newPhoneNo = request.getParameter("mobile");
                String code = request.getParameter("code");
                if (CSPersistenceAPIImpl.verifyUserMobile(user, code, newPhoneNo)) {
                    // Only after the code matches is the stored mobile switched to TFA_NUMBER mode
                    // with a PUT on that number's resource.
                    RestProtoUtil.PUT(Accounts.getUserMobileURI(user.getZaid(), user.getZUID(), newPhoneNo), UserMobile.newBuilder().setMode(AccountsInternalConst.UserMobileMode.TFA_NUMBER.getValue()).build());
                    response.getWriter().print("success");
                    TicketManager.clearCurrentUserCache();
                    return;
                } else {
                    response.getWriter().print("invalid_code");
                    return;
                }
            } else if (uri.startsWith(cPath + "/p/resend")) {
                String phoneNo = request.getParameter("mobile");
                if (CSPersistenceAPIImpl.resendUserMobileVerification(user, phoneNo,AccountsInternalConst.MobileSMSUseCase.tfa_setup_resend)) {
                    CSPersistenceAPIImpl.updateTFAAudit(request, response, user, serviceName, TFAAuditOperation.SETUP.getValue(), TFAAuditStatus.RESENDSMS.getValue(), null, secureOnly);
                    response.getWriter().print("success");
                    return;
                } else {
                    // A failed resend is audited with RESEND_FAILED but writes no body, so the
                    // client receives an empty response.
                    CSPersistenceAPIImpl.updateTFAAudit(request, response, user, serviceName, TFAAuditOperation.SETUP.getValue(), TFAAuditStatus.RESENDSMS.getValue(), TFAAuditError.RESEND_FAILED.getValue(), secureOnly);
                    return;
                }
            } else if (uri.startsWith(cPath + "/p/primary")) {
                String password = request.getParameter("password");
                if (!CSPersistenceAPIImpl.verifyPassword(user, password)) {
                    response.getWriter().print("invalid_password");
                    return;
                }
                String phoneNo = request.getParameter("mobile");
                UserPhone up = CSPersistenceAPIImpl.getUserPhone(user.getZUID(), phoneNo);
                // Only a phone that exists and is verified can become primary; otherwise the
                // request falls through with an empty body.
                if (up != null && up.isVerified() && CSPersistenceAPIImpl.changePrimaryUserMobile(user, phoneNo)) {
                    response.getWriter().print("success");
                    TicketManager.clearCurrentUserCache();
                    return;
                }
            } else if (uri.startsWith(cPath + "/p/genbackup")) {
                // The codes are generated first and then read back; CREATED_TIME is a millisecond
                // value formatted with the user's date format. The reply is JSON with result,
                // recoveryCode and createdtime.
                if (CSPersistenceAPIImpl.generateRecoveryCodes(user)) {
                    Map recoveryCodes = CSPersistenceAPIImpl.getRecoveryCodes(user);
                    if (recoveryCodes != null) {
                        String codes = (String)recoveryCodes.get("RECOVERY_CODES");
                        Long time = (Long)recoveryCodes.get("CREATED_TIME");
                        DateFormat df = Util.getDateFormat(request, user);
                        String createdTime = df.format(new Date(time));
                        JSONObject jSONrecoveryCode = new JSONObject();
                        jSONrecoveryCode.put("result", "success");
                        jSONrecoveryCode.put("recoveryCode", codes);
                        jSONrecoveryCode.put("createdtime", createdTime);
                        response.getWriter().print(jSONrecoveryCode);
                        return;
                    }
                }
            }
        } catch (IAMException e) {
            LOGGER.log(Level.WARNING, null, e);
            // A "Duplicate entry" message is reported as "EXIST_IN_ORG" and audited; the U129
            // error code maps to the link limit message; any other IAMException ends with an empty
            // body.
            if (e.getMessage().contains("Duplicate entry")) {
                response.getWriter().print("EXIST_IN_ORG");
                CSPersistenceAPIImpl.updateTFAAudit(request, response, user, serviceName, TFAAuditOperation.SETUP.getValue(), null, TFAAuditError.MOB_EXIST_IN_ORG.getValue(), secureOnly);
            } else if (e.getErrorCodeObj() == IAMErrorCode.U129) {
                response.getWriter().print("err_phone_max_linked_block");
            }
            return;
        } catch (JSONException e) {
            // JSON and resource errors are only logged, and the client receives whatever was
            // already written, or an empty body.
            LOGGER.log(Level.WARNING, null, e);
            return;
        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, null, e);
            return;
        }
    }
}
