/*
 * Runs two-step multi-factor enrollment over REST for SMS, TOTP and hardware keys: create starts
 * setup by sending a code, issuing a secret key or issuing a challenge, and update finishes it by
 * checking what the client sends back and storing the factor. Both methods first reject users who
 * are not confirmed or not allowed the requested mode, then load the user's temporary token detail
 * JSON through CSPersistenceAPIImpl, keyed by the enforcement flag and the user. For TOTP and
 * hardware keys, create writes pending setup state into that JSON, and update later reads it back.
 * So create must come before update for the same flag and user. On success, update may also set
 * the user's MFA preference, and it clears the current-user cache.
 */
package com.zoho.accounts.internal.util;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.servlet.MobileNoValidator;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.Accounts.UserMobileURI;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsProto.Account.User.UserMobile;
import com.zoho.accounts.AccountsProto.Account.User.UserSecretKey;
import com.zoho.accounts.AccountsProto.Account.User.YubikeyRegistrationData;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.YubikeyUtil;
import com.zoho.accounts.internal.util.AccountsInternalConst.MobileSMSUseCase;
import com.zoho.accounts.internal.util.AccountsInternalConst.TotpType;
import com.zoho.accounts.internal.util.AccountsInternalConst.UserMobileMode;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.accounts.webclient.util.WebClientUtil;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.ProtoUtil;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Criteria;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Stateless holder of static methods; all pending state lives in the temporary token detail and
 * the Accounts resources, not in this class.
 */
public class MfaICRESTUtil {
 
    /**
     * Starts enrollment for one mode and returns a resource holding what the client needs for the
     * next step: the encrypted mobile for SMS, the QR image plus plain and encrypted secret for
     * TOTP, or appId, challenge and version for a hardware key. The encrypted value it returns is
     * the identifier that update expects. The status code and message are set on the REST
     * representation of restURI, not on the returned object.
     */
    public static WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject, HttpServletRequest request, AccountsConstants.MFAPreference mfaMode, boolean isEnforcement, User user) throws ICRESTException, Exception {
        
        // Unconfirmed users are stopped before any token state is read or written.
        if(!user.isConfirmed()) {
            throw new ICRESTException(ICRESTErrorCode.INVALID_USER)
                    .setCustomErrorCode(IAMStatusCode.StatusCode.USER_NOT_CONFIRMED.getCode())
                    .setCustomErrorMessage(IAMStatusCode.StatusCode.USER_NOT_CONFIRMED.getMessage())
                    .addCustomData("localized_message",Util.getI18NMsg(request, "IAM.MFA.ERROR.CONFIRM.ACCOUNT"));
        }
        
        // The mode's dbValue is passed as a string, so the policy check works per mode; the error
        // names the mode by its display name.
        if(!com.zoho.accounts.internal.util.Util.isUserAllowedForMfa(user, String.valueOf(mfaMode.dbValue()))) {
            throw new ICRESTException(ICRESTErrorCode.INVALID_USER)
                    .setCustomErrorCode(IAMStatusCode.StatusCode.USER_NOT_ALLOWED_FOR_MFA.getCode())
                    .setCustomErrorMessage(IAMStatusCode.StatusCode.USER_NOT_ALLOWED_FOR_MFA.getMessage()+" : "+mfaMode.getDisplayName())
                    .addCustomData("localized_message",Util.getI18NMsg(request, "IAM.MFA.ERROR.USER.CANNOT.ENABLE", mfaMode.getDisplayName()));
        }
        
        // Loaded once per call. The TOTP and HARDWARE_KEY branches add a key to this object and
        // persist the whole object with updateTokenDetails, so any other pending setup entries in
        // it are kept.
        JSONObject tempTokenDetail = CSPersistenceAPIImpl.getTempTokenDetail(isEnforcement, user);
        
        WriteResourceObject wro = null;
        switch(mfaMode) {
            case SMS:
                {
                    // The cast to Object makes String.valueOf pick its Object overload, so a
                    // missing field becomes the text "null" rather than throwing here; the
                    // validator then sees that text.
                    String mobile = String.valueOf((Object) resourceObject.get("mobile")), countryCode = String.valueOf((Object) resourceObject.get("countrycode"));
                    // The number is validated for the tfa_setup use case before it is looked up or
                    // any code is sent.
                    MobileNoValidator mnv = new MobileNoValidator(countryCode,mobile,  MobileSMSUseCase.tfa_setup, request,user);
                    mnv.validateMobile();

                    // A non-null result means this user already has this number in some mode, so
                    // no code is sent.
                    UserMobile um = Accounts.getUserMobileURI(user.getZaid(), user.getZuid(), mobile).GET();
                    if(um == null){
                        // The encrypted mobile returned here is handed to the client and comes
                        // back as the identifier in update, where it is decrypted and used as the
                        // key into the sms_setup entry.
                        String encryptedMobile = OTPUtil.sendTFASetupVerificationCode(user, mobile, countryCode, MobileSMSUseCase.tfa_setup, isEnforcement);
                        restURI.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.MOBILE_OTP_SENT.getCode()).setMessage(IAMStatusCode.StatusCode.MOBILE_OTP_SENT.getMessage())
                                .addCustomProperty("localized_message", Util.getI18NMsg(request, "IAM.MFA.MOBILE.SUCCESS.VERIFICATION.CODE.SENT", mobile));
                        wro = new WriteResourceObject(restURI).setResourceObject(new DefaultResourceObject(new JSONObject().put("encryptedMobile", encryptedMobile)));
                    }else {
                        // The message depends on the existing entry's mode: one text for a
                        // recovery number, another for any other mode.
                        String i18N = (um.getMode()==UserMobileMode.RECOVERY_NUMBER.getValue()) ? Util.getI18NMsg(request, "IAM.MFA.MOBILE.ERROR.NUMBER.ALREADY.EXISTS.RECOVERY") : Util.getI18NMsg(request, "IAM.MFA.MOBILE.ERROR.NUMBER.ALREADY.EXIST");
                        throw new ICRESTException(ICRESTErrorCode.RESOURCE_ALREADY_EXISTS)
                                .setCustomErrorCode(IAMStatusCode.StatusCode.MOBILE_NUMBER_ALREADY_EXISTS.getCode())
                                .setCustomErrorMessage(IAMStatusCode.StatusCode.MOBILE_NUMBER_ALREADY_EXISTS.getMessage())
                                .addCustomData("localized_message", i18N);
                    }
                }
                 break;
            case TOTP:
                {
                    // A pending secret is reused only if one exists and the user has no verified
                    // TOTP key yet; otherwise a fresh key is generated below.
                    if(tempTokenDetail.has("totp_setup") && !CSPersistenceAPIImpl.hasVerifiedSecretKey(user,TotpType.totp)){
                        JSONObject totpJson = tempTokenDetail.optJSONObject("totp_setup");
                        String encryptedSecretKey= totpJson.optString("secretkey");
                        long createdTime = totpJson.optLong("created_time");
                        // The validity setting is in minutes and is turned into milliseconds. For
                        // example, a setting of 10 gives 600000 ms, so a key created 5 minutes ago
                        // is reused and one created 11 minutes ago is replaced.
                        if(System.currentTimeMillis()-createdTime <= (AccountsConfiguration.TMP_SECRETKEY_TIME_VALIDITY.toIntValue()*60*1000)){ 
                            // The stored form is encrypted under the "recovery_secret" label; it
                            // is decrypted only to build the QR image and to return the plain key.
                            String secretKey = CryptoUtil.decrypt("recovery_secret",encryptedSecretKey);
                            restURI.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.TOTP_KEY_SENT.getCode()).setMessage(IAMStatusCode.StatusCode.TOTP_KEY_SENT.getMessage());
                            wro = new WriteResourceObject(restURI).setResourceObject(new DefaultResourceObject(new JSONObject().put("qr_image", CSPersistenceAPIImpl.generateTOTPQR(user,secretKey)).put("secretkey", secretKey).put("encryptedSecretKey", encryptedSecretKey)));
                            // Leaves the switch at once, so the stored key and its created_time
                            // stay as they are and the window is not restarted.
                            break;
                        }
                    }

                    // Builds a new pending key that replaces any older totp_setup entry, expired
                    // or not.
                    JSONObject totpJson = new JSONObject();
                    String secretKey = MailUtil.Generator.SecretKey.generate();
                    String encryptedSecretKey = CryptoUtil.encrypt("recovery_secret",secretKey);
                    totpJson.put("secretkey", encryptedSecretKey);
                    // The creation time lets both create and update enforce the same validity
                    // window.
                    totpJson.put("created_time", System.currentTimeMillis());
                    tempTokenDetail.put("totp_setup", totpJson);

                    // Must be saved before the response goes out; otherwise update would find no
                    // totp_setup, or an old key, and reject the identifier.
                    CSPersistenceAPIImpl.updateTokenDetails(isEnforcement, user, tempTokenDetail);
                    restURI.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.TOTP_KEY_SENT.getCode()).setMessage(IAMStatusCode.StatusCode.TOTP_KEY_SENT.getMessage());
                    wro = new WriteResourceObject(restURI).setResourceObject(new DefaultResourceObject(new JSONObject().put("qr_image", CSPersistenceAPIImpl.generateTOTPQR(user,secretKey)).put("secretkey", secretKey).put("encryptedSecretKey", encryptedSecretKey)));
                }
                 break;
            case HARDWARE_KEY:
                {
                    // A new challenge is saved under yubikey_setup each time, replacing any
                    // earlier one.
                    String challenge = YubikeyUtil.generateRandomChallenge();
                    tempTokenDetail.put("yubikey_setup", new JSONObject().put("challenge", challenge));
                    CSPersistenceAPIImpl.updateTokenDetails(isEnforcement, user, tempTokenDetail);
                    restURI.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.YUBIKEY_CHALLENGE_SENT.getCode()).setMessage(IAMStatusCode.StatusCode.YUBIKEY_CHALLENGE_SENT.getMessage());
                    // Returns the server URL as appId with the challenge and "U2F_V2" as version,
                    // the fields a U2F registration request needs.
                    wro = new WriteResourceObject(restURI).setResourceObject(new DefaultResourceObject(new JSONObject().put("appId", Util.getServerUrl(request)).put("challenge", challenge).put("version", "U2F_V2")));
                }
                break;
            // Any mode other than SMS, TOTP or HARDWARE_KEY is rejected.
            default:
                throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER)
                        .setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_MFA_MODE.getCode())
                        .setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_MFA_MODE.getMessage())
                        .addCustomData("localized_message",Util.getI18NMsg(request, "IAM.MFA.ERROR.INVALID.MODE"));
                }
        // Every path that reaches this return has set wro, since each branch either assigns it or
        // throws.
        return wro;
    }

    /**
     * Finishes enrollment for the mode. The identifier means the encrypted mobile for SMS, the
     * encrypted secret key for TOTP, or the key name for a hardware key. On success the factor is
     * stored, and the method may turn MFA on for the user before returning a resource with no
     * body. Each failure throws an ICRESTException with its own status code and localized message.
     */
    public static WriteResourceObject update(ICRESTUri restURI, String identifier, ResourceObject resourceObject, HttpServletRequest request, AccountsConstants.MFAPreference mfaMode, boolean isEnforcement, User user) throws ICRESTException, Exception {
        
        if(!user.isConfirmed()) {
            throw new ICRESTException(ICRESTErrorCode.INVALID_USER)
                    .setCustomErrorCode(IAMStatusCode.StatusCode.USER_NOT_CONFIRMED.getCode())
                    .setCustomErrorMessage(IAMStatusCode.StatusCode.USER_NOT_CONFIRMED.getMessage())
                    .addCustomData("localized_message",Util.getI18NMsg(request, "IAM.MFA.ERROR.CONFIRM.ACCOUNT"));
        }
        
        
        if(!com.zoho.accounts.internal.util.Util.isUserAllowedForMfa(user, String.valueOf(mfaMode.dbValue()))) {
            throw new ICRESTException(ICRESTErrorCode.INVALID_USER)
                    .setCustomErrorCode(IAMStatusCode.StatusCode.USER_NOT_ALLOWED_FOR_MFA.getCode())
                    .setCustomErrorMessage(IAMStatusCode.StatusCode.USER_NOT_ALLOWED_FOR_MFA.getMessage()+" : "+mfaMode.getDisplayName())
                    .addCustomData("localized_message",Util.getI18NMsg(request, "IAM.MFA.ERROR.USER.CANNOT.ENABLE", mfaMode.getDisplayName()));
        }
        
        JSONObject tempTokenDetail = CSPersistenceAPIImpl.getTempTokenDetail(isEnforcement, user);
        // Counted before the new factor is stored, so a value of 0 at the end means this is the
        // user's first MFA mode.
        int previousMfaModesCount = WebClientUtil.mfaModesCount(user);
        
        WriteResourceObject wro = null;
        switch(mfaMode) {
            case SMS:
                {
                    // Without an sms_setup entry, control drops to the INVALID_MOBILE error at the
                    // end of this case.
                    if(tempTokenDetail.has("sms_setup")){
                        String encryptedMobile = identifier;
                        // The decrypted number, not the identifier, is used for every mobile
                        // lookup and for the stored record.
                        String mobile = com.zoho.accounts.internal.util.CryptoUtil.EARDecrypt("accounts.ear.secret.label", encryptedMobile, true);
                        //CHECK IF ALREADY EXISTS
                        UserMobile um = Accounts.getUserMobileURI(user.getZaid(), user.getZuid(), mobile).GET();
                        if(um == null){
                            // Pending entries are keyed by the encrypted mobile. If there is none,
                            // control skips both blocks below and ends in INVALID_MOBILE.
                            JSONObject smsJson = tempTokenDetail.optJSONObject("sms_setup").optJSONObject(encryptedMobile);
                            if(smsJson!=null){
                                long createdTime = smsJson.optLong("created_time");
                                boolean is_primary = false;
                                // The new number becomes primary only when the user has no
                                // TFA_NUMBER mobile yet, so a second MFA number does not take the
                                // primary flag.
                                if(Accounts.getUserMobileURI(user.getZaid(), user.getZuid()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERMOBILE.MODE, Integer.valueOf(UserMobileMode.TFA_NUMBER.getValue()))).build().GET() == null){
                                    is_primary = true;
                                }
                                // Both checks must pass: the entry is inside the configured minute
                                // window, and the submitted code equals the stored vcode. If
                                // either fails, control reaches the invalid-code error.
                                if((System.currentTimeMillis()-createdTime <= (AccountsConfiguration.TMP_MOBILE_TIME_VALIDITY.toIntValue()*60*1000)) && String.valueOf((Object) resourceObject.get("code")).equals(smsJson.optString("vcode"))){
                                    UserMobile uMobile = UserMobile.newBuilder().setMobile(mobile).setCountryCode(smsJson.optString("country_code")).setIsVerified(true).setMode(UserMobileMode.TFA_NUMBER.getValue()).setIsPrimary(is_primary).build();
                                    UserMobileURI umuri = Accounts.getUserMobileURI(user.getZaid(), user.getZuid(), mobile);
                                    UserMobile temp = umuri.GET();
                                    // The number is written only if it is absent or unverified. If
                                    // a verified record turns up here, control also ends in the
                                    // invalid-code error.
                                    if(temp == null || !temp.getIsVerified()){
                                        RestProtoUtil.POSTonPUT(umuri, uMobile);
                                        restURI.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.MOBILE_REGISTRATION_SUCCESS.getCode())
                                                               .setMessage(IAMStatusCode.StatusCode.MOBILE_REGISTRATION_SUCCESS.getMessage())
                                                               .addCustomProperty("localized_message", Util.getI18NMsg(request, "IAM.MFA.MOBILE.SUCCESS.OTP.CONFIGURATION"));
                                        wro = new WriteResourceObject(restURI);
                                        // The plain number is returned only outside enforcement.
                                        if(!isEnforcement){
                                            wro.addCustomProperty("decryptedmobile", mobile);
                                        }
                                        // Leaves the switch and goes on to the preference update
                                        // and cache clearing below.
                                        break;
                                    }
                                }
                                // Reached for an expired entry, a wrong code, or an already
                                // verified record.
                                throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setErrorColumn("code")
                                        .setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_VERIFICATION_CODE.getCode())
                                        .setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_VERIFICATION_CODE.getMessage())
                                        .addCustomData("localized_message", Util.getI18NMsg(request, "IAM.MFA.MOBILE.ERROR.INVALID.VERIFY.CODE"));
                            }
                        }

                        //ENTRY EXISTS
                        if(um != null){
                            // Same mode-based message choice as in create, for a number the user
                            // already has.
                            String i18N = (um.getMode()==UserMobileMode.RECOVERY_NUMBER.getValue()) ? Util.getI18NMsg(request, "IAM.MFA.MOBILE.ERROR.NUMBER.ALREADY.EXISTS.RECOVERY") : Util.getI18NMsg(request, "IAM.MFA.MOBILE.ERROR.NUMBER.ALREADY.EXIST");
                            throw new ICRESTException(ICRESTErrorCode.RESOURCE_ALREADY_EXISTS)
                                    .setCustomErrorCode(IAMStatusCode.StatusCode.MOBILE_NUMBER_ALREADY_EXISTS.getCode())
                                    .setCustomErrorMessage(IAMStatusCode.StatusCode.MOBILE_NUMBER_ALREADY_EXISTS.getMessage())
                                    .addCustomData("localized_message", i18N);
                        }
                    }
                    // Every path in the SMS case either breaks or throws, so control never falls
                    // into the TOTP case.
                    throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER)
                            .setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_MOBILE.getCode())
                            .setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_MOBILE.getMessage())
                            .addCustomData("localized_message",Util.getI18NMsg(request, "IAM.MFA.MOBILE.ERROR.INVALID.NUMBER"));
                }
            case TOTP:
                {
                    // Requires the totp_setup state written by create, and the identifier must
                    // exactly match the stored encrypted key. Any other value, including the key
                    // from an earlier create call, ends in INVALID_SECRET_KEY.
                    if(tempTokenDetail.has("totp_setup")){
                        String encrptedSecKey = identifier;
                        JSONObject json = tempTokenDetail.optJSONObject("totp_setup");
                        String ttencrptedSecretKey = json.optString("secretkey");
                        if(ttencrptedSecretKey.equals(encrptedSecKey)){
                            long createdTime = json.optLong("created_time");
                            // Same minute-to-millisecond window as in create; once it has passed,
                            // the user gets TOTP_KEY_EXPIRED and must call create again for a new
                            // key.
                            if((System.currentTimeMillis()-createdTime <= (AccountsConfiguration.TMP_SECRETKEY_TIME_VALIDITY.toIntValue()*60*1000))){
                            // The algorithm, period and code size are read from configuration,
                            // used for this check, and stored with the key.
                            String hMacAlgo = (String)AccountsConfiguration.TFA_TOTP_HMACALGO.getValue();
                            int timePeriod = AccountsConfiguration.TFA_TOTP_TIME_PERIOD.toIntValue(), codeSize = AccountsConfiguration.TFA_TOTP_CODE_SIZE.toIntValue();
                            String secretKey = CryptoUtil.decrypt("recovery_secret",ttencrptedSecretKey);
                                if(ProtoUtil.validateTOTPCode(user.getZuid(), String.valueOf((Object) resourceObject.get("code")), secretKey, hMacAlgo, timePeriod, codeSize)){
                                    // Any existing secret key resource is deleted before the new
                                    // verified key is posted.
                                    Accounts.getUserSecretKeyURI(user.getZaid(), user.getZuid()).DELETE();
                                    String keyLabel = AccountsConfiguration.TFA_GAUTH_SECRETKEY_LABEL.getValue()+":"+user.getPrimaryEmail();
                                    String smartPhone = Util.getI18NMsg(request, "IAM.TFA.SMART_PHONE");
                                    Accounts.getUserSecretKeyURI(user.getZaid(), user.getZuid()).DELETE();
                                    // The key is stored in its encrypted form, marked verified and
                                    // primary, with type totp.
                                    UserSecretKey usk = UserSecretKey.newBuilder().setKeyLabel(keyLabel).setSecretKey(ttencrptedSecretKey).setType(smartPhone).setTimePeriod(timePeriod).setHmacAlgorithm(hMacAlgo).setCodeSize(codeSize).setIsVerified(true).setIsPrimary(true).setKeyType(TotpType.totp.getIntValue()).build();
                                    RestProtoUtil.POST(Accounts.getUserSecretKeyURI(user.getZaid(), user.getZuid()), usk).getResourceInstance();
                                    restURI.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.TOTP_REGISTRATION_SUCCESS.getCode())
                                                           .setMessage(IAMStatusCode.StatusCode.TOTP_REGISTRATION_SUCCESS.getMessage())
                                                           .addCustomProperty("localized_message", Util.getI18NMsg(request, "IAM.MFA.TOTP.SUCCESS.CONFIGURATION"));
                                    wro = new WriteResourceObject(restURI);
                                    break;
                                }
                                // The secret matched and is still valid, but the code failed the
                                // TOTP check.
                                throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setErrorColumn("code")
                                        .setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_VERIFICATION_CODE.getCode())
                                        .setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_VERIFICATION_CODE.getMessage())
                                        .addCustomData("localized_message", Util.getI18NMsg(request, "IAM.MFA.TOTP.ERROR.INVALID.VERIFY.CODE"))
                                        .setErrorColumn("code");
                            }
                            throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER)
                                        .setCustomErrorCode(IAMStatusCode.StatusCode.TOTP_KEY_EXPIRED.getCode())
                                        .setCustomErrorMessage(IAMStatusCode.StatusCode.TOTP_KEY_EXPIRED.getMessage())
                                        .addCustomData("localized_message",Util.getI18NMsg(request, "IAM.MFA.TOTP.ERROR.SECRETKEY.EXPIRED"));
                        }
                    }
                    throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER)
                            .setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_SECRET_KEY.getCode())
                            .setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_SECRET_KEY.getMessage())
                            .addCustomData("localized_message",Util.getI18NMsg(request, "IAM.MFA.TOTP.ERROR.INVALID.SECRET.KEY"));
                }
            case HARDWARE_KEY:
                {
                    // For hardware keys the identifier is the name the new key is registered
                    // under.
                    String yubName = identifier;
                    YubikeyRegistrationData yrd = Accounts.getYubikeyRegistrationDataURI(user.getZaid(), user.getZuid(), yubName).GET();
                    // Registration goes ahead only if no key with this name exists; otherwise the
                    // result is YUBIKEY_ALREADY_EXISTS.
                    if(yrd == null){
                        String appId = String.valueOf((Object) resourceObject.get("appId")), clientData = String.valueOf((Object) resourceObject.get("clientData")), registrationdata = String.valueOf((Object) resourceObject.get("registrationData"));
                        // The client's appId, clientData and registrationData go to YubikeyUtil,
                        // and success is decided by its boolean result; false ends in the
                        // validation-failed error.
                        if(YubikeyUtil.registerYubikey(appId, clientData, registrationdata, yubName, user, isEnforcement)){
                            restURI.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.YUBIKEY_REGISTRATION_SUCCESS.getCode())
                                                   .setMessage(IAMStatusCode.StatusCode.YUBIKEY_REGISTRATION_SUCCESS.getMessage())
                                                   .addCustomProperty("localized_message", Util.getI18NMsg(request, "IAM.MFA.YUBIKEY.SUCCESS.CONFIGURATION"));
                            wro = new WriteResourceObject(restURI);
                            break;
                        }
                        throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE)
                                .setCustomErrorCode(IAMStatusCode.StatusCode.YUBIKEY_REQUEST_RESPONSE_VALIDATION_FAILED.getCode())
                                .setCustomErrorMessage(IAMStatusCode.StatusCode.YUBIKEY_REQUEST_RESPONSE_VALIDATION_FAILED.getMessage())
                                .addCustomData("localized_message",Util.getI18NMsg(request, "IAM.MFA.YUBIKEY.ERROR.INVALID.REQUEST"));
                    }
                    throw new ICRESTException(ICRESTErrorCode.RESOURCE_ALREADY_EXISTS)
                                .setCustomErrorCode(IAMStatusCode.StatusCode.YUBIKEY_ALREADY_EXISTS.getCode())
                                .setCustomErrorMessage(IAMStatusCode.StatusCode.YUBIKEY_ALREADY_EXISTS.getMessage())
                                .addCustomData("localized_message",Util.getI18NMsg(request, "IAM.MFA.YUBIKEY.ERROR.ALREADY.CONFIGURED"));
                }
            default:
                // Rejects modes other than the three handled above.
                throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER)
                        .setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_MFA_MODE.getCode())
                        .setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_MFA_MODE.getMessage())
                        .addCustomData("localized_message",Util.getI18NMsg(request, "IAM.MFA.ERROR.INVALID.MODE"));
            }
        // Reached only through a successful break. The preference is set when this was the user's
        // first mode or when running under enforcement, and 1 is passed along with the mode's
        // dbValue.
        if(previousMfaModesCount == 0 || isEnforcement){
            WebClientUtil.changeMFAPreference(user, 1, mfaMode.dbValue());
        }
        // Clears the current user's cached data after the factor and the preference have changed.
        TicketManager.clearCurrentUserCache();
        return wro;
    }
}
