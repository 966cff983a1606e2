/*
 * Supports sign-in by checking a user's service status, org-wide and per-user allowed IP ranges,
 * trusted service URLs and two-factor state. It also finds users by email, phone, screen name or
 * OpenID, sends TFA codes and keeps a TFA audit record across steps. It writes JSON or plain-text
 * error responses and issues one-time temporary tickets as cookies. Most checks report failure by
 * setting an error code on the passed AuthResponse instead of throwing. The TFA audit id travels
 * between requests in an encrypted cookie. Temp-token details for the current thread sit in a
 * thread-local slot that is written and read through a pair of accessors.
 */
package com.zoho.accounts.internal;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.UserAccount;
import com.adventnet.iam.internal.DosControllerUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.IPUtil;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.Accounts.RESOURCE;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsConstants.AuthDomain;
import com.zoho.accounts.AccountsProto.Account;
import com.zoho.accounts.AccountsProto.Account.AuthDomain.AuthorizedIp;
import com.zoho.accounts.AccountsProto.Account.Policy;
import com.zoho.accounts.AccountsProto.Account.User;
import com.zoho.accounts.AccountsProto.Account.User.AuthToken;
import com.zoho.accounts.AccountsProto.Account.User.AuthToken.AuthTokenDetails;
import com.zoho.accounts.AccountsProto.Account.User.OpenId;
import com.zoho.accounts.AccountsProto.Account.User.Preference;
import com.zoho.accounts.AccountsProto.Account.User.UserAuthorizedIp;
import com.zoho.accounts.AccountsProto.Account.User.UserMobile;
import com.zoho.accounts.AccountsProto.Account.User.UserSecretKey;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto.ZAID.ZUID.Email;
import com.zoho.accounts.AgentResourceProto.ZAID.ZUID.UserName;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.AuditResource;
import com.zoho.accounts.AuditResourceProto.TFAAuditTemplate;
import com.zoho.accounts.CrossDomainUtil;
import com.zoho.accounts.ajax.AjaxResponse;
import com.zoho.accounts.internal.AuthResponse.AuthResponseErrorCode;
import com.zoho.accounts.internal.OAuthException.OAuthErrorCode;
import com.zoho.accounts.internal.util.AccountsInternalConst.MobileSMSUseCase;
import com.zoho.accounts.phone.SMS;
import com.zoho.accounts.phone.SMS.SMSType;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.util.ThreadLocalObjects;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuthenticationUtil {
    
    private static final Logger LOGGER = Logger.getLogger(AuthenticationUtil.class.getName());
    
    /**
     * Computed once at class load from the configured expiry in days, for example 7 days gives 7 *
     * 86400 = 604800 seconds; the int product overflows past about 24855 days.
     */
    public static final int TOKEN_VALIDITY_IN_SECONDS = AccountsConfiguration.TICKET_EXPIRY_DAYS.toIntValue() * 24 * 60 * 60;
    /**
     * Configured minutes converted to milliseconds, so the default "10" gives 600000; a
     * non-numeric setting throws NumberFormatException while the class initializes.
     */
    public static final int TEMP_TOKEN_VALIDITY_IN_MILLI_SECONDS = Integer.parseInt(AccountsConfiguration.getConfiguration("temptoken.validity.minutes", "10")) * 60 * 1000;
    
    /**
     * Key of the thread-local slot shared by setTempTokenDetails and getTempTokenDetails.
     */
    public static final String TEMP_DETAILS="TEMP_DETAILS";
    /**
     * The stored value is visible only to later getTempTokenDetails calls on the same thread.
     */
    public static void setTempTokenDetails(UserTempTokenDetails tempDetails) {
        ThreadLocalObjects.addToThreadLocal(TEMP_DETAILS, tempDetails);
    }
   
    /**
     * Casts whatever is stored under TEMP_DETAILS, so another type stored under that key would
     * raise ClassCastException here.
     */
    public static UserTempTokenDetails getTempTokenDetails() {
       return  (UserTempTokenDetails) ThreadLocalObjects.getThreadLocal(TEMP_DETAILS);
    }

    /**
     * Pairs each constant with the string returned by getValue.
     */
    public static enum FilterVariables {
        REQUIRED("required"),
        OPTIONAL("optional"),
        NONE("none"),
        ACC_BLOCK_THRESHOLD("acc-block-threshold"),
        ACC_CAPTCHA_THRESHOLD("acc-captcha-threshold"),
        INCEMENT_THRESHOLD("inc-threshold"),
        OPERATION("acc-operation");
        
        private String value = null;
        FilterVariables (String oper) {
               value = oper;
        }
        public String getValue() {
            return value;
        }
      };

    /**
     * Returns at once without a header or for a client user; otherwise, when the header carries no
     * auth token and the request still has the _z_identity cookie, asks the response to remove
     * that cookie.
     */
    public static void validateNonClientUser(AuthHeader authHeader, AuthenticationParams params, HttpServletRequest request, HttpServletResponse response, AuthResponse authResponse) throws Exception {
        if (authHeader == null || params.isClientUser()) {
            return;
        }
        String ticket = authHeader != null ? authHeader.getAuthtoken() : null;
        String rldCook = "_z_identity";
        if (ticket == null && IAMUtil.getCookie(request, rldCook) != null) {
            authResponse.removeCookie(rldCook);
        }
    }
    
    /**
     * Leaves the response untouched only when an account exists for this user and app and is
     * enabled. A missing or disabled account gives SERVICE_INACTIVE. A non-numeric zuid or app id,
     * such as "abc", or an IAMException gives ERROR.
     */
    public static void handleUserStatus(User user, AppResourceProto.App app, AuthResponse authResponse) {
        try {
            UserAccount userAcc = Util.USERAPI.getAccount(Long.parseLong(user.getZuid()), Integer.parseInt(app.getAppId()));
            if (userAcc != null && userAcc.isEnabled()) {
                return;
            } else {
                authResponse.setError(AuthResponse.AuthResponseErrorCode.SERVICE_INACTIVE);
            }
        } catch (NumberFormatException ex) {
            LOGGER.log(Level.WARNING, "Exception while getting service status", ex);
            authResponse.setError(AuthResponse.AuthResponseErrorCode.ERROR);
        } catch (IAMException ex) {
            LOGGER.log(Level.WARNING, "Exception while getting service status", ex);
            authResponse.setError(AuthResponse.AuthResponseErrorCode.ERROR);
        }
    }

    /**
     * With the default name and zuid 123 this returns "IAMTFATICKET_123", so each user gets a
     * separate cookie.
     */
    public static String getTFACookieName(String zuid) {
        return AccountsConfiguration.getConfiguration("tfa.cookie.name", "IAMTFATICKET") + "_" + zuid;
    }

    /**
     * Runs two stages against the request IP. For org accounts it gathers the role-specific and
     * DEFAULT ranges; if any exist and none contains the IP, it sets IP_NOT_ALLOWED_ORG and stops.
     * It then checks the user's own ranges in the same way, with the same error. A stage with no
     * ranges places no restriction.
     */
    public static void checkAllowedIPS(Account account, User user, AuthResponse authresponse, AuthenticationParams params) throws ResourceException {
        if(com.zoho.accounts.internal.util.Util.isOrgAccount(account.getAccountType())){
            List<AuthorizedIp> authorisedIps = new ArrayList<AuthorizedIp>();
            // The user's role is mapped to an AuthDomain, and its name selects the role-specific
            // range list.
            AuthorizedIp[] authorisedForRole = Accounts.getAuthorizedIpURI(account.getZaid(), AuthDomain.get(user.getUserRole()).name()).GETS();
            if (authorisedForRole != null && authorisedForRole.length != 0) {
                authorisedIps.addAll(Arrays.asList(authorisedForRole));
            }
            AuthorizedIp[] authoriseddefaults = Accounts.getAuthorizedIpURI(account.getZaid(), AuthDomain.DEFAULT.name()).GETS();
            if (authoriseddefaults != null && authoriseddefaults.length != 0) {
                authorisedIps.addAll(Arrays.asList(authoriseddefaults));
            }

            // An org with no role or default ranges passes this stage, and the per-user check
            // still runs.
            if (!authorisedIps.isEmpty()) {
                boolean isIpAllowed = false;
                for (AuthorizedIp aip : authorisedIps) {
                    if (isIpWithRange(aip.getFromIp(), aip.getToIp(), params.getRequestIP())) {
                        isIpAllowed = true;
                        break;
                    }
                }
                if (!isIpAllowed) {
                    authresponse.setError(AuthResponseErrorCode.IP_NOT_ALLOWED_ORG);
                    return;
                }
            } 
        }
        // Ranges already loaded on the user are used as they are; the resource is queried only
        // when none are loaded.
        List<UserAuthorizedIp> uaips = user.getUserAuthorizedIpList();
        if(uaips == null || uaips.isEmpty()){
            // The list from the user may be null or unmodifiable, so collect into a fresh one
            uaips = new ArrayList<UserAuthorizedIp>();
            UserAuthorizedIp[] uIps = Accounts.getUserAuthorizedIpURI(account.getZaid(), user.getZuid()).GETS();
            if (uIps != null) {
                uaips.addAll(Arrays.asList(uIps));
            }
        }
        // Any one matching range is enough; the loop stops at the first hit.
        if (!uaips.isEmpty()) {
            boolean isIpAllowed = false;
            for (UserAuthorizedIp aip : uaips) {
                if (isIpWithRange(aip.getFromIp(), aip.getToIp(), params.getRequestIP())) {
                    isIpAllowed = true;
                    break;
                }
            }
            if (!isIpAllowed) {
                authresponse.setError(AuthResponseErrorCode.IP_NOT_ALLOWED_ORG);
            }
            return;
        }
    }
    
    /**
     * Client users are always trusted. Other URLs pass if they are on the global trusted list or
     * if a trusted-domain record exists for their domain under this account and user. Any
     * exception is logged and treated as untrusted.
     */
    public static boolean isTrustedDomain(String zaid,String zuid, String serviceurl, boolean isClientUser){
        if(isClientUser){
            return true;
        }
        try {
            boolean isTrusted = IAMUtil.isTrustedDomain(serviceurl);
            
            if(!isTrusted){
                String domain = IAMUtil.getDomain(serviceurl);
                // An invalid domain short-circuits to false without a lookup.
                isTrusted = com.zoho.accounts.internal.util.Util.isValid(domain) && Accounts.getTrustedDomainURI(zaid,zuid,domain).GET() != null;
            }
            return isTrusted;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING,null,e);
            return false;
        }
    }
    
    /**
     * Converts each address with IPUtil.IP_LONG, turning blank or invalid strings into -1 before
     * the numeric comparison.
     */
    public static boolean isIpWithRange(String fromIP, String toIP, String givenIp) {
        long fromIPlong = -1L, toIPLong = -1L, givenIpLong = -1L;
        fromIPlong = com.zoho.accounts.internal.util.Util.isValid(fromIP) ? IPUtil.IP_LONG(fromIP) : -1L;
        toIPLong = com.zoho.accounts.internal.util.Util.isValid(toIP) ? IPUtil.IP_LONG(toIP) : -1L;
        givenIpLong = com.zoho.accounts.internal.util.Util.isValid(givenIp) ? IPUtil.IP_LONG(givenIp) : -1L;
        return isIpWithRange(fromIPlong, toIPLong, givenIpLong);
    }
    
    public static boolean isIpWithRange(long fromIP, long toIP, long givenIp) {
        if (givenIp == fromIP) {
            return true;
        }
        return givenIp <= toIP && givenIp >= fromIP;
    }
        
    /**
     * Looks the agent email record up by the email id, passing the placeholder string as-is for
     * the two parent path segments.
     */
    public static Email getEmail(String emailId) throws ResourceException {
        return AgentResource.getEmailURI("_@DOUBLE_SLASH@","_@DOUBLE_SLASH@",emailId).GET();
    }
    
    /**
     * Same lookup pattern as getEmail, keyed by user name.
     */
    public static UserName getUserName(String userName) throws ResourceException {
        return AgentResource.getUserNameURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", userName).GET();
    }
        
    /**
     * Chooses the lookup index. An email when isEmail is set; otherwise a value in phone-number
     * form uses the mobile screen name and anything else uses the screen name. The listed
     * sub-resources are loaded in the same GET.
     */
    public static User getUserWithSubResourceForClient(String zaid, String emailID, boolean isEmail) throws ResourceException {
        List<String> list = new ArrayList<String>(10);
        Collections.addAll(list, new String[] {RESOURCE.PASSWORD.table(), RESOURCE.USERMOBILE.table(), RESOURCE.PREFERENCE.table(),RESOURCE.ADDRESS.table(),
            RESOURCE.SECURITYQA.table(),RESOURCE.USEREMAIL.table(),RESOURCE.SCREENNAME.table(),RESOURCE.PROPERTIES.table(),
                        RESOURCE.USERAUTHORIZEDIP.table(),RESOURCE.USERSYSTEMPROPERTIES.table(),RESOURCE.MOBILESCREENNAME.table()});      
        if(isEmail) {
            return  (User) Accounts.setPath(new Object[]{RESOURCE.ACCOUNT.table(), zaid, RESOURCE.USER.table() + "."+RESOURCE.USEREMAIL.table(), emailID}).setSubResources(list).GET();
        } else if(com.zoho.accounts.internal.util.Util.isValidPhoneNumber(emailID)){
            return (User) Accounts.setPath(new Object[]{RESOURCE.ACCOUNT.table(), zaid, RESOURCE.USER.table() + "."+RESOURCE.MOBILESCREENNAME.table(), emailID}).setSubResources(list).GET();
        }else{
            return  (User) Accounts.setPath(new Object[]{RESOURCE.ACCOUNT.table(), zaid, RESOURCE.USER.table() + "."+RESOURCE.SCREENNAME.table(), emailID}).setSubResources(list).GET();
        }
    }
    
    public static User getOpenIdUser(String zaid, String openID) throws ResourceException {
        // The OpenID is normalized with computeAutoPermaLink before lookup, so stored records must
        // use the same normalized form.
        OpenId openid =  Accounts.getOpenIdURI(zaid, "_@DOUBLE_SLASH@", AccountsUtil.computeAutoPermaLink(openID)).GET();
        if (openid != null) {
            List<String> list = new ArrayList<String>(10);
            Collections.addAll(list, new String[] { RESOURCE.PASSWORD.table(), RESOURCE.USERMOBILE.table(),
                    RESOURCE.PREFERENCE.table(), RESOURCE.ADDRESS.table(), RESOURCE.SECURITYQA.table(),
                    RESOURCE.USEREMAIL.table(), RESOURCE.SCREENNAME.table(), RESOURCE.PROPERTIES.table(),
                    RESOURCE.USERAUTHORIZEDIP.table(), RESOURCE.USERSYSTEMPROPERTIES.table() });
            // Loads the owning user by the OpenId record's parent zuid with a sub-resource list
            // that, unlike the client lookup, omits the mobile screen name.
            return (User) Accounts.getUserURI(zaid, openid.getParent().getZuid()).setSubResources(list).GET();
        }
        return null;
    }
    
    /**
     * Returns the first mobile that is both primary and verified, or null when there are none or
     * no such entry exists.
     */
    public static UserMobile getUserMobileNumer(String zaid, String zuid) throws ResourceException {
        UserMobile[] ums = Accounts.getUserMobileURI(zaid, zuid).GETS();
        if (ums != null) {
            for (UserMobile um : ums) {
                if (um.getIsPrimary() && um.getIsVerified()) {
                    return um;
                }
            }
        }
        return null;
    }

    /**
     * Proceeds only if the user's TFA status is 1 or the org policy is "true", otherwise throws
     * TFA100. It then sends an SMS when prefOption equals the verification_sms value and places a
     * call otherwise, returning what the SMS helper returns. A ResourceException is handed to
     * throwIAMException.
     */
    public static String sendTFACode(String zaid, String zuid, Preference pref, UserMobile userMobile, String oldVcid, int prefOption) throws IAMException {
        try {
            Policy tfaPolicy =  Accounts.getPolicyURI(zaid, "ENABLE_TFA_PREF_FOR_ORG").GET();
            if ((pref == null || pref.getUserTfaStatus() != 1) && (tfaPolicy == null || !"true".equalsIgnoreCase(tfaPolicy.getPolicyValue()))) {
                throw new IAMException(IAMException.IAMErrorCode.TFA100);
            }
            return prefOption == SMSType.verification_sms.getIntegerValue()
                ? SMS.sendVerificationCodeSMS(zuid, userMobile.getMobile(), oldVcid, MobileSMSUseCase.tfa_setup)
                : SMS.sendVerificationCodeCALL(zuid, userMobile.getMobile(), oldVcid, MobileSMSUseCase.tfa_setup_call);
        } catch (ResourceException ex) {
            com.zoho.accounts.internal.util.Util.throwIAMException(ex);
        }
        // Reached only if throwIAMException returns without throwing.
        return null;
    }
    
    /**
     * The audit id is sent back encrypted in the "tfa_ac" cookie so later steps can find this
     * audit record. The built record is stored under that id, and every exception is only logged.
     */
    public static void addTFAAuditInitiate(String zaid,String zuid, AuthResponse authresponse, int operation,String status,String error) {
        try {
            // The same generated id keys both the stored record and the tfa_ac cookie, so a later
            // updateTFAAuditStep can find the record.
            String audit_id = String.valueOf(UniqueIDGenerator.getNextLongID());
            authresponse.addCookie("tfa_ac", CryptoUtil.encrypt("iamsecret", audit_id), null, true, true, -1);
            String referer = authresponse.getAuthenticationParams().getHeader("Referer");
            // Long referers are cut to their first 249 characters, so a 300-character value stores
            // 249.
            if (referer != null && referer.length() > 250) {
                referer = referer.substring(0, 249);
            }
            TFAAuditTemplate.Builder tfaAudit = TFAAuditTemplate.newBuilder()
                    .setTfaauditId(String.valueOf(audit_id))
                    .setZaid(zaid)
                    .setZid(zuid)
                    .setOperationId(operation)
                    .setStatus(status)
                    .setUserAgent(authresponse.getAuthenticationParams().getHeader("User-Agent"))
                    .setReferrer(referer)
                    .setStartedTime(System.currentTimeMillis());
            String servicename = authresponse.getAuthenticationParams().getAppName();
            if (com.zoho.accounts.internal.util.Util.isValid(error)) {
                tfaAudit.setErrors(error);
            }
            // The app id is derived from the request's app name via Util.getServiceId.
            tfaAudit.setAppId(Util.getServiceId(servicename));
            AuditResource.getTFAAuditTemplateURI(audit_id).POST(tfaAudit.build());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while adding initialize in tfa audit ::", ex);
        }
    }
    
    /**
     * Appends the new status to the stored one with "|", so "init" then "sent" becomes
     * "init|sent", cut to 149 characters once it exceeds 150. With no id or no stored record it
     * starts a new record through addTFAAuditInitiate, which also sets a fresh tfa_ac cookie.
     */
    public static void updateTFAAuditStep(String auditId, String zaid,String zuid, AuthResponse authresponse, int operation, String status) {
        try {
            if (auditId != null) {
                TFAAuditTemplate auditData = AuditResource.getTFAAuditTemplateURI(auditId).GET();
                if (auditData != null) {
                    String userStatus = com.zoho.accounts.internal.util.Util.isValid(auditData.getStatus()) ? auditData.getStatus() + "|" + status : status;
                    if (userStatus != null && userStatus.length() > 150) {
                        userStatus = userStatus.substring(0, 149);
                    }
                    // The PUT carries only the id, zaid, combined status and altered time.
                    AuditResource.getTFAAuditTemplateURI(auditId).PUT(TFAAuditTemplate.newBuilder()
                        .setTfaauditId(auditId)
                        .setZaid(zaid)
                        .setStatus(userStatus)
                        .setAlteredTime(System.currentTimeMillis())
                        .build());
                } else {
                    addTFAAuditInitiate(zaid,zuid, authresponse, operation, status,null);
                }
            } else {
                addTFAAuditInitiate(zaid ,zuid,authresponse, operation, status,null);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while updating step in tfa audit ::" +ex);
        }
    }
    
    /**
     * Returns false for a null user, when TFA configuration is off, or when idp is non-zero.
     * Otherwise it requires TFA status 1 or 3. An SMS preference then needs a primary mobile
     * number, and any other preference needs a secret key that is both primary and verified.
     */
    public static boolean isTFAEnabledAtUserLevel(User user) throws ResourceException {
        if (user == null || !AccountsUtil.isTFAConfigurationEnabled() || user.getIdp() != 0) {
            return false;
        }
        String zaid = user.getParent().getZaid();
        Preference up;
        if (user.hasPreference()) {
            up = user.getPreference();
        } else {
            // The preference is fetched separately when it was not loaded with the user.
            up = Accounts.getPreferenceURI(user.getParent().getZaid(), user.getZuid()).GET();
        }
        if (up != null && (1 == up.getUserTfaStatus()
                        || 3 == up.getUserTfaStatus())) {
            if (up != null && up.getTfaPrefOption() == AccountsConstants.TFAPrefOption.ENABLE_TFA_SMS) {
                return com.zoho.accounts.internal.util.Util.getUserPrimaryMobileNo(zaid, user.getZuid()) != null;
            } else {
                UserSecretKey usk = Accounts.getUserSecretKeyURI(zaid, user.getZuid()).getQueryString()
                        .setCriteria(new Criteria(RESOURCE.USERSECRETKEY.IS_PRIMARY, true)
                            .and(new Criteria(RESOURCE.USERSECRETKEY.IS_VERIFIED, true)))
                        .build().GET();
                if (usk != null) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Only org accounts whose ENABLE_TFA_PREF_FOR_ORG policy is "true" qualify. For them it
     * returns true when the user has no preference or a TFA status other than 2, and false in
     * every other case.
     */
    public static boolean isTFAEnabledAtOrgLevel(Account acc, User user) throws ResourceException {
        if (user == null || !AccountsUtil.isTFAConfigurationEnabled() || user.getIdp() != 0) {
            return false;
        }
        Preference up;
        if (user.hasPreference()) {
            up = user.getPreference();
        } else {
            up = Accounts.getPreferenceURI(user.getParent().getZaid(), user.getZuid()).GET();
        }
        if (com.zoho.accounts.internal.util.Util.isOrgAccount(acc.getAccountType())) {
            Policy orgPolicy = Accounts.getPolicyURI(acc.getZaid(), "ENABLE_TFA_PREF_FOR_ORG").GET();
            if (orgPolicy != null && "true".equalsIgnoreCase(orgPolicy.getPolicyValue())) {
                return up == null || (up != null && up.getUserTfaStatus() != 2);
            }
        }
        return false;
    }
    
    /**
     * Same as the four-argument form with addCaptcha false.
     */
    public static void sendErrorResponse(HttpServletRequest request, HttpServletResponse response,OAuthErrorCode errorCode) throws IOException {
        sendErrorResponse(request, response, errorCode, false);
    }
    
    /**
     * Maps known OAuth error codes to message keys, some tied to a form field, and falls back to
     * the enum name. It flags show_captcha under HIP control, for invalid_captcha, or when asked.
     * Non-Ajax requests get only the "msg" entry of the errors as plain text, and Ajax requests
     * get the full JSON through CrossDomainUtil.
     */
    public static void sendErrorResponse(HttpServletRequest request, HttpServletResponse response,OAuthErrorCode errorCode, boolean addCaptcha) throws IOException {
        AjaxResponse ar = new AjaxResponse(AjaxResponse.Type.JSON).setResponse(response);
        switch (errorCode) {
            case invalid_user:
                ar.addError("IAM.ERROR.INVALID.CREDENTIAL");
                break;
            case invalid_username:
                ar.addError("username", "IAM.ERROR.EMAIL.INVALID");
                break;
            case invalid_password:
                ar.addError("password", "IAM.ERROR.ENTER.LOGINPASS");
                break;
            case invalid_captcha:
                ar.addError("captcha", "IAM.ERROR.INVALID_IMAGE_TEXT");
                break;
            case inactive_user:
                ar.addError("IAM.ERROR.USER_NOT_ACTIVE");
                break;
            case unconfirmed_user:
                ar.addError("IAM.ERROR.UNCONFIRMED.USER");
                break;
            case invalid_tfa:
                ar.addError("IAM.PHONE.INVALID.VERIFY.CODE");
                break;
            default:
                ar.addError(errorCode.name());
                break;
        }
        if (DosControllerUtil.isUnderHIPControl(request) || errorCode == OAuthErrorCode.invalid_captcha || addCaptcha) {
            ar.addToData("show_captcha", true);
        }
        if (!isAjaxRequest(request)) {
            response.getWriter().print(ar.getErrors().opt("msg"));
        } else {
            response.getWriter().print(CrossDomainUtil.getResponse(request, response, ar.toString(), false));
        }
    }
    
    /**
     * True only when the is_ajax parameter equals "true" ignoring case; an absent parameter gives
     * false.
     */
    public static boolean isAjaxRequest(HttpServletRequest request){
        return "true".equalsIgnoreCase(request.getParameter("is_ajax"));
    }  

    public static void auditPAuthAccess (Cookie cookie, String opeartion) {
        
    }
    public static void auditPAuthError () {
        
    }
    /**
     * Error categories taken by the auditPAuthError overload below.
     */
    public static enum Error {
        Opeartion_mismatch,
        Block_threshold,
        Invalid_Captcha,
        Captcha_Missing,
        Invalid_Token;
    }
    public static void auditPAuthError (UserTempTokenDetails.Operation tokenOperation, String urlOpeartion, Error errorCode) {
        
    }
    
    /**
     * Creates a temporary ticket with the temp-token validity, carrying the details as JSON. The
     * token is set in the temp token cookie (_iamtt) scoped to the current request's server name,
     * which the /una pages' rules (sl_auth tmpticket) validate.
     */
    public static void updateTempToken(String zaid, String zuid, AuthHeader authHeader, UserTempTokenDetails tempDetails, AuthResponse authresponse) throws ResourceException, IAMException {
        // Posts a one-time tmpticket token that records the caller's user agent, IP, temp validity
        // and the details JSON, then reads the created token back with GET to get its token
        // string.
        AuthToken uToken = Accounts.getAuthTokenURI(zaid,zuid).setAuthHeader(authHeader).POST(AuthToken.newBuilder()
	    .setUserAgent(authresponse.getAuthenticationParams()
            .getHeader("User-Agent"))
            .setValidityPeriod(TEMP_TOKEN_VALIDITY_IN_MILLI_SECONDS)
            .setIsOneTimeToken(true)
            .setIpAddress(authresponse.getAuthenticationParams().getRequestIP())
            .setTokenType(AccountsConstants.TokenType.tmpticket.dbValue())
            .setAuthTokenDetails(AuthTokenDetails.newBuilder().setDetails(tempDetails.toJsonString())).build()).GET();
        String token= uToken.getToken();
        authresponse.addCookie("_iamtt",token,IAMUtil.getCurrentRequest().getServerName());
    }
}
