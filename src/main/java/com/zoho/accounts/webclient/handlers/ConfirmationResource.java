/*
 * Confirms an account from a confirmation or invitation digest passed to update. update checks the
 * digest through validateDigest and finds the user from the digest's zid or from its args data. It
 * then either stores a first password from the request body or, when isPasswordRequired says so,
 * checks the supplied password against the stored one. confirmAccount then marks the email
 * verified and the digest validated, and returns the redirect URL sent back to the client. Every
 * failure leaves as an ICRESTException carrying a status code and a localized message.
 */
package com.zoho.accounts.webclient.handlers;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.servlet.PasswordValidator;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants.DigestParams;
import com.zoho.accounts.AccountsConstants.DigestType;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsProto.Account.AuthDomain.PasswordPolicy;
import com.zoho.accounts.AccountsProto.Account.Digest;
import com.zoho.accounts.AccountsProto.Account.User.Password;
import com.zoho.accounts.AccountsProto.Account.User.UserEmail;
import com.zoho.accounts.AccountsProto.Account.User.UserSystemProperties;
import com.zoho.accounts.agent.AuthUtil;
import com.zoho.accounts.internal.IAMStatusCode.StatusCode;
import com.zoho.accounts.internal.util.IPInfo;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Criteria;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ConfirmationResource extends ICRESTResourceHandler {
    private static final Logger LOGGER = Logger.getLogger(ConfirmationResource.class.getName());
    /**
     * Custom data key under which each error raised here carries its localized message text.
     */
    private static final String LOCALIZED_AUDIT_MESSAGE = "localized_message";
    @Override
    public WriteResourceObject update(ICRESTUri restURI, String digest, ResourceObject resourceObject) throws ICRESTException {
        HttpServletRequest request = IAMUtil.getCurrentRequest();
        try {
            Digest digestObj = validateDigest(digest);
            String zuid = digestObj.getZid();
            // When the digest has no zid, the ZUID may instead be held in its JSON args data; if
            // neither has one, user stays null and the request fails as an invalid digest naming
            // the digest.
            if(!Util.isValid(zuid)) {
                JSONObject args = new JSONObject(digestObj.getArgsData());
                if(args.has(DigestParams.ZUID.name())) {
                    zuid = args.getString(DigestParams.ZUID.dbValue());
                }
            }
            User user = Util.isValid(zuid) ? Util.USERAPI.getUserFromZUID(zuid) : null;
            if(user == null){
                throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorCode(StatusCode.INVALID_DIGEST.getCode()).setCustomErrorMessage(StatusCode.INVALID_DIGEST.getMessage()).setErrorColumn(digest).addCustomData(LOCALIZED_AUDIT_MESSAGE, Util.getI18NMsg(request,"IAM.ERROR.INVALID.URL.DESC"));
            }
            
            // A null password means the account has none yet, so this request must supply one and
            // it is saved as the first password; a policy failure from that POST surfaces as an
            // IAMException and is mapped in the catch below.
            Password passwordObj = Accounts.getPasswordURI(user.getZaid(), user.getZuid()).GET();
            if(passwordObj == null) {
                // The Object cast makes String.valueOf use its Object overload rather than the
                // char[] one.
                String password = resourceObject!=null ? String.valueOf((Object) resourceObject.get("password")) : null;
                if(!Util.isValid(password)) {
                    throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorCode(StatusCode.INVALID_PASSWORD.getCode()).setCustomErrorMessage(StatusCode.INVALID_PASSWORD.getMessage()).setErrorColumn("password").addCustomData(LOCALIZED_AUDIT_MESSAGE, Util.getI18NMsg(request,"IAM.CONFIRMATION.ERROR.PASSWORD.INVALID"));
                }
                RestProtoUtil.POST(Accounts.getPasswordURI(user.getZaid(), user.getZuid()), Password.newBuilder().setPassword(password).build());
            }
            // Verifying whether password required or not, if password set then password required
            else if(isPasswordRequired(request.getRemoteAddr(), user)) {
                String password = resourceObject!=null ? String.valueOf((Object) resourceObject.get("password")) : null;
                // The supplied password is checked against the stored one by
                // AuthUtil.verifyPasswordTypes; a blank or wrong value is reported as
                // INVALID_PASSWORD on the password column.
                if(!Util.isValid(password) || !AuthUtil.verifyPasswordTypes(passwordObj, password)) {
                    throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorCode(StatusCode.INVALID_PASSWORD.getCode()).setCustomErrorMessage(StatusCode.INVALID_PASSWORD.getMessage()).setErrorColumn("password").addCustomData(LOCALIZED_AUDIT_MESSAGE, Util.getI18NMsg(request,"IAM.CONFIRMATION.ERROR.PASSWORD.INVALID"));
                }
            }
            // The success code and message are set on the representation here, while the redirect
            // URL in the body comes from confirmAccount, which can still throw for an unknown or
            // already verified email.
            restURI.getRESTRepresentation()
                        .addCustomProperty("code", StatusCode.ACCOUNT_CONFIRMED.getCode())
                        .setMessage(StatusCode.ACCOUNT_CONFIRMED.getMessage())
                        .addCustomProperty("localized_message",Util.getI18NMsg(request,"IAM.CONFIRMATION.SUCCESS.VERIFIED.HEAD"));
    
            return new WriteResourceObject(restURI).setResourceObject(new DefaultResourceObject(new JSONObject().put("redirectUrl", confirmAccount(digestObj, user, request))));
        } catch (ICRESTException e){
            // Rethrown unchanged so the specific errors built above are not replaced by the
            // general error below.
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING,"Error while account confirming",e);
            if(e instanceof IAMException){
                IAMException ex = (IAMException)e;
                String i18Nmsg = null;
                // For an IAMException, PasswordValidator may turn its error code, together with
                // any password policy the request holds under this attribute, into a message; if
                // it does, the failure is reported as an invalid password, otherwise as a general
                // error with the IAMException's own code and description.
                PasswordPolicy passwordPolicy = (PasswordPolicy) IAMUtil.getCurrentRequest().getAttribute("PASSWORD_POLICY_ERROR_MESSSAGE");
                    if((i18Nmsg = PasswordValidator.getErrorMessage(IAMUtil.getCurrentRequest(),ex.getErrorCodeObj(),passwordPolicy)) != null){
                        throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorCode(StatusCode.INVALID_PASSWORD.getCode()).setCustomErrorMessage(StatusCode.INVALID_PASSWORD.getMessage()).setErrorColumn("password").addCustomData(LOCALIZED_AUDIT_MESSAGE, i18Nmsg);
                    }
                throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(((IAMException)e).getErrorCode()).setCustomErrorMessage(((IAMException)e).getErrorDescription()).addCustomData(LOCALIZED_AUDIT_MESSAGE, Util.getI18NMsg(request,"IAM.ERROR.GENERAL"));
            }
            throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(StatusCode.GENERAL_ERROR.getMessage()).addCustomData(LOCALIZED_AUDIT_MESSAGE, Util.getI18NMsg(request,"IAM.ERROR.GENERAL"));
        }
    }
    /**
     * Looks the digest up limited to the account confirmation and invitation types, and rejects
     * it, checked in this order, when unknown, already validated, or past its expiry in epoch
     * milliseconds; for example an expiry of 1000 checked at time 2000 fails as expired.
     */
    private Digest validateDigest(String digest) throws Exception {
        HttpServletRequest request = IAMUtil.getCurrentRequest();
        Criteria criteria = new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE, DigestType.ACCOUNT_CONFIRMATION.dbValue());
        criteria.or(new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE, DigestType.ACCOUNT_INVITATION.dbValue()));
        Digest digestObj = com.zoho.accounts.internal.util.Util.getDigest(digest, criteria);
        if (digestObj == null) {
            throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorCode(StatusCode.INVALID_DIGEST.getCode()).setCustomErrorMessage(StatusCode.INVALID_DIGEST.getMessage()).addCustomData(LOCALIZED_AUDIT_MESSAGE, Util.getI18NMsg(request,"IAM.ERROR.INVALID.URL.DESC"));
        } else if (digestObj.getIsValidated()) {
            throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorCode(StatusCode.DIGEST_ALREADY_VALIDATED.getCode()).setCustomErrorMessage(StatusCode.DIGEST_ALREADY_VALIDATED.getMessage()).addCustomData(LOCALIZED_AUDIT_MESSAGE, Util.getI18NMsg(request,"IAM.CONFIRMATION.ERROR.ALREADY.CONFIRMED"));
        } else if (digestObj.getExpiryTime() < System.currentTimeMillis()) {
            throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorCode(StatusCode.DIGEST_EXPIRED.getCode()).setCustomErrorMessage(StatusCode.DIGEST_EXPIRED.getMessage()).addCustomData(LOCALIZED_AUDIT_MESSAGE, Util.getI18NMsg(request,"IAM.ERROR.INVALID.URL.DESC"));
        }
        return digestObj;
    }
    /**
     * Decides whether confirmation must check the password. With no signed-in user it is skipped
     * only when the region stored for the user matches the region of the calling IP; with a
     * signed-in user, only when that user is the one being confirmed. A signed-in user confirming
     * another account, a blank caller IP, or no stored region all give true.
     */
    public static boolean isPasswordRequired(String currentIp, User user) throws Exception {
        if (IAMUtil.getCurrentUser() == null) {
            // checking for Trusted Region
            if (IAMUtil.isValid(currentIp)) {
                UserSystemProperties usp = Accounts.getUserSystemPropertiesURI(user.getZaid(), user.getZuid()).GET();
                IPInfo info = null;
                JSONObject ipInfo = null;
                String ownerIp = null;
                // The stored region comes first from the IP info JSON in the user's system
                // properties, else from an IPInfo lookup on the user's IP_ADDRESS property, else
                // ipInfo stays null. Example: stored REGION "A" with the current IP resolving to
                // region "A" returns false; region "B" falls through to true.
                ipInfo = (usp != null && IAMUtil.isValid(usp.getIpInfo())) ? new JSONObject(usp.getIpInfo()) : IAMUtil.isValid((ownerIp=user.getProperty("IP_ADDRESS", null)))?(( info = IPInfo.getIPInfo(ownerIp)) != null ? info.getAsJson(): null):null;
                if (ipInfo != null && IAMUtil.isValid(ipInfo.optString("REGION"))) {
                    IPInfo currentIpInfo = IPInfo.getIPInfo(currentIp);
                    if (currentIpInfo != null && ipInfo.optString("REGION").equals(currentIpInfo.getRegion())) {
                        return false;
                    }
                }
            }
        }
        // signed-in user confirming their own account needs no password
        else if (IAMUtil.getCurrentUser().getZuid().equals(user.getZuid())) {
            return false;
        }
        return true;
    }
    /**
     * Resolves the email the digest was sent to from its emailId or from its args data, performs
     * the confirmation writes, and returns the redirect URL.
     */
    private String confirmAccount(Digest digestObj, User user, HttpServletRequest request) throws Exception {
        String emailId = digestObj.getEmailId();
        if(!Util.isValid(emailId)) {
            JSONObject args = new JSONObject(digestObj.getArgsData());
            if(args.has(DigestParams.EMAIL_ID.name())) {
                emailId = args.getString(DigestParams.EMAIL_ID.dbValue());
            }
        }
        UserEmail ue = Accounts.getUserEmailURI(user.getZaid(), user.getZuid(), emailId).GET();
        if (ue != null) {
            // User status 6 or 7 is set to 1 here, before the verified check, so this write
            // happens even when the request then fails as already confirmed.
            if (user.getUserRealStatus() == 6 || user.getUserRealStatus() == 7) {
                Accounts.getUserURI(user.getZaid(), user.getZuid()).PUT(AccountsProto.Account.User.newBuilder().setUserStatus(1).build());
            }
            if(!ue.getIsVerified()) {
                // The email is marked verified before the digest is marked validated through the
                // system-scoped digest URI; a later validateDigest call with the same digest then
                // fails as already validated.
                Accounts.getUserEmailURI(user.getZaid(), user.getZuid(), emailId).PUT(UserEmail.newBuilder().setIsVerified(true).build());
                Accounts.getDigestURI("system", digestObj.getDigest()).PUT(Digest.newBuilder().setIsValidated(true).build());
                // Redirects to the trusted form of the digest's service URL for this user and app
                // when one is set, else to the IAM URL.
                return (digestObj.getServiceUrl()!=null) ? Util.getTrustedURL(IAMUtil.getLong(user.getZuid()), digestObj.getAppName(), digestObj.getServiceUrl()) : Util.getIAMURL();       
            } else {
                throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorCode(StatusCode.ACCOUNT_ALREADY_CONFIRMED.getCode()).setCustomErrorMessage(StatusCode.ACCOUNT_ALREADY_CONFIRMED.getMessage()).addCustomData(LOCALIZED_AUDIT_MESSAGE, Util.getI18NMsg(request,"IAM.CONFIRMATION.ERROR.ALREADY.CONFIRMED"));
            }
        } else {
            // An email not found under this user means the digest does not match the account, so
            // it is reported as an invalid digest naming the digest.
            throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorCode(StatusCode.INVALID_DIGEST.getCode()).setCustomErrorMessage(StatusCode.INVALID_DIGEST.getMessage()).setErrorColumn(digestObj.getDigest()).addCustomData(LOCALIZED_AUDIT_MESSAGE, Util.getI18NMsg(request,"IAM.ERROR.INVALID.URL.DESC"));
        }
    }
}
