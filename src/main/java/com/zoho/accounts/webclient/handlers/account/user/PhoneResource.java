/*
 * Manages the signed-in user's recovery mobile numbers through REST calls that each read the
 * current request and user from IAMUtil. Adding a number takes two calls: create runs a spam
 * check, rejects a number the user already has and sends a verification SMS. Then update, given
 * the number as the resource id, either resends the code when no otp_code is supplied or verifies
 * the code and returns the stored number as JSON. delete removes a number unless it is the primary
 * login identity or the user's only recovery option. Every method passes its own ICRESTException
 * through unchanged and converts any other exception into a general or field error that carries a
 * localized message.
 */
package com.zoho.accounts.webclient.handlers.account.user;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.UserPhone;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.OTPUtil;
import com.zoho.accounts.phone.SMSQueue;
import com.zoho.accounts.webclient.util.WebClientUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.iam2.rest.ProtoToZliteUtil;
import com.zoho.resource.ErrorCode;
import com.zoho.resource.ResourceException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * REST handler whose create, update and delete methods act on the user resolved from the current
 * request, never on a user id taken from the request body.
 */
public class PhoneResource extends ICRESTResourceHandler {
    
    private static final Logger LOGGER = Logger.getLogger(PhoneResource.class.getName());
    
    /**
     * Reads mobile_no and countrycode from the body and starts setup of a recovery number by
     * sending an OTP; the number is not verified here.
     */
    public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException {
        HttpServletRequest request = IAMUtil.getCurrentRequest();
        String mobileNo = (String)resourceObject.get("mobile_no");
        String countryCode = (String)resourceObject.get("countrycode");
        User user = IAMUtil.getCurrentUser();
        try {
            // Runs first, so a blocked number, user or remote address fails before any lookup or
            // SMS; its failures reach the catch below as ResourceException codes such as AS101 or
            // AS109 to AS111. The ZUID is passed as a string built by concatenation.
            SMSQueue.checkSpamStatus(mobileNo, user.getZuid()+"", user.getZaid(), AccountsInternalConst.MobileSMSUseCase.recovery, countryCode, request.getRemoteAddr());
            // A non-null result means this user already holds the number in some mode.
            AccountsProto.Account.User.UserMobile um = Accounts.getUserMobileURI(user.getZaid(), user.getZuid(), mobileNo).GET();
            //check if the mobileNo is already added to this user
            if(um != null) {
                // A number held as a TFA number gets a separate message so the user can tell it is
                // already used for MFA rather than for recovery.
                String msg = um.getMode() == AccountsInternalConst.UserMobileMode.TFA_NUMBER.getValue() ? Util.getI18NMsg(request, "IAM.PHONE.NUMBER.ALREADY.EXISTS.MFA"):Util.getI18NMsg(request, "IAM.PHONE.NUMBER.ALREADY.EXIST");
                // Thrown inside the try, but the first catch rethrows it unchanged, so the client
                // still receives RESOURCE_ALREADY_EXISTS with this custom code.
                throw new ICRESTException(ICRESTErrorCode.RESOURCE_ALREADY_EXISTS).setCustomErrorCode(IAMStatusCode.StatusCode.MOBILE_NUMBER_ALREADY_EXISTS.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.MOBILE_NUMBER_ALREADY_EXISTS.getMessage()).addCustomData("localized_message",msg);
            }
            // A false return becomes an invalid-field error naming both mobile_no and countrycode,
            // since either value may have caused the send to fail.
            if(!OTPUtil.sendSetupVerificationSMS(user, countryCode, mobileNo, false, AccountsInternalConst.MobileSMSUseCase.recovery,"RECOVERY_SETUP")) {
                throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setErrorColumn("mobile_no").setErrorColumn("countrycode").setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_MOBILE.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_MOBILE.getMessage()).addCustomData("localized_message",Util.getI18NMsg(request, "IAM.MOBILE.ERROR.OTP.FAIL.SENT"));
            }
            // The success body carries MOBILE_OTP_SENT and a localized message with the number
            // filled in; the caller then finishes setup through update with otp_code.
            restURI.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.MOBILE_OTP_SENT.getCode()).setMessage(IAMStatusCode.StatusCode.MOBILE_OTP_SENT.getMessage()).addCustomProperty("localized_message",Util.getI18NMsg(request, "IAM.GENERAL.OTP.SUCCESS", mobileNo));
            return new WriteResourceObject(restURI); 
        }
        catch (ICRESTException restException) {
            // This catch must stay ahead of the general one; otherwise the errors built above
            // would be caught again and replaced with GENERAL_ERROR.
            throw restException;
        }
        catch (Exception e) {
            LOGGER.log(Level.WARNING,"@@@@Exception while updating mobile for the user. MobileNo:"+mobileNo,e );
            // Known ResourceException codes map to INVALID_MOBILE with a reason-specific localized
            // message. For example, AS109 from the spam check produces the country-limit message.
            if (e instanceof ResourceException) {
                ErrorCode ex = ((ResourceException)e).getErrorCodeObj();
                // The error codes are compared by reference with ==, so only the IAMErrorCode
                // constants themselves match.
                if(ex == IAMException.IAMErrorCode.U116) {
                    throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_MOBILE.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_MOBILE.getMessage()).addCustomData("localized_message",Util.getI18NMsg(request, "IAM.MFA.MOBILE.ERROR.INVALID.NUMBER"));
                }
                else if(ex == IAMException.IAMErrorCode.U132) {
                    throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_MOBILE.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_MOBILE.getMessage()).addCustomData("localized_message",Util.getI18NMsg(request, "IAM.MFA.MOBILE.ERROR.LINKED.WITH.TOO.MANY.ACCOUNTS"));
                }
                else if(ex == IAMException.IAMErrorCode.AS110) {
                    throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_MOBILE.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_MOBILE.getMessage()).addCustomData("localized_message",Util.getI18NMsg(request, "IAM.MFA.MOBILE.ERROR.TRANSACTION.FROM.OTHER.LOCATION"));
                }
                else if(ex == IAMException.IAMErrorCode.AS109) {
                    throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_MOBILE.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_MOBILE.getMessage()).addCustomData("localized_message",Util.getI18NMsg(request, "IAM.MFA.MOBILE.ERROR.COUNTRY.LIMIT.EXCEEDED"));
                }
                else if(ex == IAMException.IAMErrorCode.AS111) {
                    throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_MOBILE.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_MOBILE.getMessage()).addCustomData("localized_message",Util.getI18NMsg(request, "IAM.MFA.MOBILE.ERROR.SPAM.ATTACK.TRANSACTION.BLOCKED"));
                }
                else if(ex == IAMException.IAMErrorCode.AS101) {
                    throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_MOBILE.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_MOBILE.getMessage()).addCustomData("localized_message",Util.getI18NMsg(request, "IAM.MFA.MOBILE.ERROR.SPAM.MOBILE.NUMBER"));
                }
                else {
                    // An unlisted code keeps the underlying code and description but shows the
                    // generic localized message.
                    throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(((ResourceException)e).getErrorCodeObj().getErrorCode()).setCustomErrorMessage(((ResourceException)e).getErrorCodeObj().getDescription()).addCustomData("localized_message",Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
                } 
            }
            else {
                // Any exception other than a ResourceException returns only the generic status and
                // message.
                throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message",Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
            }
        }
    }
    
    /**
     * resourceId is the mobile number itself. The same call resends the OTP or checks it,
     * depending on whether otp_code is present.
     */
    @Override
    public WriteResourceObject update(ICRESTUri restURI, String resourceId, ResourceObject resourceObject) throws ICRESTException {
        HttpServletRequest request = IAMUtil.getCurrentRequest();
        User user = IAMUtil.getCurrentUser();
        try {
            String verificationCode = (String)resourceObject.get("otp_code");
            // Resend path: no country code, the resend flag set and the recovery_resend use case.
            // If the resend returns false, execution falls through to the checks below with a null
            // code.
            if(verificationCode == null && OTPUtil.sendSetupVerificationSMS(user, null, resourceId, true, AccountsInternalConst.MobileSMSUseCase.recovery_resend,"RECOVERY_SETUP")) {
                restURI.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.MOBILE_OTP_SENT.getCode()).setMessage(IAMStatusCode.StatusCode.MOBILE_OTP_SENT.getMessage()).addCustomProperty("localized_message",Util.getI18NMsg(request, "IAM.GENERAL.OTP.SUCCESS", resourceId));
                return new WriteResourceObject(restURI); 
            }
            // Checked before verification, so a number already attached to the user is refused
            // even when the OTP is correct.
            AccountsProto.Account.User.UserMobile um = Accounts.getUserMobileURI(user.getZaid(), user.getZuid(), resourceId).GET();
            //check if the mobileNo is already added to this user
            if(um != null) {
                throw new ICRESTException(ICRESTErrorCode.RESOURCE_ALREADY_EXISTS).setCustomErrorCode(IAMStatusCode.StatusCode.MOBILE_NUMBER_ALREADY_EXISTS.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.MOBILE_NUMBER_ALREADY_EXISTS.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.PHONE.NUMBER.ALREADY.EXIST"));
            }
            // Checks the code for this number in RECOVERY_NUMBER mode; a false return is reported
            // against otp_code.
            if(!OTPUtil.verifySetupMobile(user, resourceId, verificationCode,AccountsInternalConst.UserMobileMode.RECOVERY_NUMBER, false, "RECOVERY_SETUP")) {
                throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setErrorColumn("otp_code").setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_INPUT.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_INPUT.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.PHONE.INVALID.BACKUP.CODE"));
            }
            // Reads the number back after verification and converts it to the UI JSON shape, with
            // created_time formatted in the user's date format.
            UserPhone up = ProtoToZliteUtil.toUserPhoneNumber(Accounts.getUserMobileURI(user.getZaid(), user.getZuid(), resourceId).GET());
            JSONObject newmobile = WebClientUtil.toUiUserMobileJson(up);
            WebClientUtil.includeFormatedTimeInJson(WebClientUtil.getUserDateFormat(request, user),newmobile,"created_time");
            restURI.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.MOBILE_OTP_VERIFICATION_SUCCESS.getCode()).setMessage(IAMStatusCode.StatusCode.MOBILE_OTP_VERIFICATION_SUCCESS.getMessage()).addCustomProperty("localized_message",Util.getI18NMsg(request, "IAM.MOBILE.SUCCESS.RECOVERY.ADDED", resourceId));
            // Runs only after success, after the response is prepared, so the cached user data no
            // longer misses the new number.
            Util.clearCurrentUserCache(user);
            // Response body has the shape {"mobile_num": {...}}, where the inner object comes from
            // toUiUserMobileJson.
            return new WriteResourceObject(restURI).setResourceObject(new DefaultResourceObject(new JSONObject().put("mobile_num",newmobile)));
        }
        catch (ICRESTException restException) {
            throw restException;
        }
        catch (Exception e) {
            LOGGER.log(Level.WARNING,"@@@@Exception while verify mobile",e );
            if (e instanceof ResourceException) {
                // Same mapping as the general branch of create, but update gives no per-code
                // messages.
                throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(((ResourceException)e).getErrorCodeObj().getErrorCode()).setCustomErrorMessage(((ResourceException)e).getErrorCodeObj().getDescription()).addCustomData("localized_message",Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
            }
            else {
                throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message",Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
            }
        }
    }
    
    /**
     * Returns true on success; every refusal or failure is thrown as ICRESTException instead of
     * returning false.
     */
    public boolean delete(ICRESTUri restURI, String resourceId ) throws ICRESTException  {
        User user = IAMUtil.getCurrentUser();
        HttpServletRequest request = IAMUtil.getCurrentRequest();
        try {
            // A null phone from the lookup means the user has no such number, which is reported as
            // an invalid identifier rather than a general error.
            UserPhone up = ProtoToZliteUtil.toUserPhoneNumber(Accounts.getUserMobileURI(user.getZaid(), user.getZuid(), resourceId).GET());
            if (up == null) {
                throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_INPUT.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_INPUT.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.MOBILE.ERROR.MOBILE.NOT.EXISTS"));
            }
            // True only when the user has a mobile screen name and its value equals this number in
            // IAM format; with no screen name it is false.
            boolean isLoginMobile = user.getMobileScreenName() != null ? up.getIAMFormatMobile().equals(user.getMobileScreenName().getEmailId()) : false ;
            // Deletion is refused only when the number is both the login mobile and the primary
            // identity; a login mobile that is not primary can still be removed.
            if (isLoginMobile && user.getPrimaryEmail().equals(up.getIAMFormatMobile())) {
                throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION).setCustomErrorCode(IAMStatusCode.StatusCode.PRIMARY_MOBILE_CANT_DELETE.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.PRIMARY_MOBILE_CANT_DELETE.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.MOBILE.ERROR.PRIMARY.CANT.DELETE"));
            }
            // Refuses deletion when this number is the user's only way to recover the account.
            if (!WebClientUtil.hasOtherRecoveryOption(user, up.getPhoneNumber())) {
                throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION).setCustomErrorCode(IAMStatusCode.StatusCode.RECOVERY_MOBILE_CANT_DELETE.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.RECOVERY_MOBILE_CANT_DELETE.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.MOBILE.ERROR.CANT.DELETE.RECOVERY"));
            }
            // The screen-name entry is removed before the number record, and both removals use the
            // IAM-format or raw number taken from the stored phone rather than the raw resourceId.
            if(isLoginMobile) {
                Accounts.getMobileScreenNameURI(user.getZaid(),Long.valueOf(user.getZUID()),up.getIAMFormatMobile()).DELETE();
            }
            Accounts.getUserMobileURI(user.getZaid(), Long.valueOf(user.getZUID()), up.getPhoneNumber()).DELETE();
            restURI.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.MOBILE_DELETED_SUCCESS.getCode()).setMessage(IAMStatusCode.StatusCode.MOBILE_DELETED_SUCCESS.getMessage()).addCustomProperty("localized_message", Util.getI18NMsg(request, "IAM.MOBILE.SUCCESS.MOBILE.DELETE"));
            Util.clearCurrentUserCache(user);
            // Reached only after both deletes and the cache clear finish without an exception.
            return true;
        }
        catch (ICRESTException restException) {
            throw restException;
        }
        catch (Exception e) {
            LOGGER.log(Level.WARNING,"ERROR WHILE deleting mobile number ::: "+ resourceId +"::::",e);
            if (e instanceof ResourceException) {
                // ResourceException keeps its own code and description; the localized text stays
                // generic.
                throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(((ResourceException)e).getErrorCodeObj().getErrorCode()).setCustomErrorMessage(((ResourceException)e).getErrorCodeObj().getDescription()).addCustomData("localized_message",Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
            }
            else {
                throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message",Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
            }
        }
    }

}
