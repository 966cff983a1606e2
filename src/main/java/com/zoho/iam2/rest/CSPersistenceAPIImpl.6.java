package com.zoho.iam2.rest;
import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.UserPhone;
import com.adventnet.iam.UserSession;
import com.adventnet.iam.internal.PhoneUtil;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.signin.SigninUtil;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.accounts.phone.SMS;
import com.zoho.protobuf.Message;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * Methods for managing a user's two-factor authentication: TFA mobile numbers,
 * recovery codes, app passwords and TFA sessions.
 */
public class CSPersistenceAPIImpl {

    private static final Logger LOGGER = Logger.getLogger(CSPersistenceAPIImpl.class.getName());

    public static boolean verifyUserMobileForTFA(User user, String code, String mobile) throws IAMException
    {

        if (verifyUserMobile(user, code, mobile, false)) {
            try {
                // Stamp the recovery-update time only after a successful check; a failed write is
                // logged and does not undo the verification or change the result.
                Accounts.getPropertiesURI(user.getZaid(), user.getZUID(), Util.appendIAMPropertyPrefix("TFA_RECOVERY_LAST_UPDATED_TIME")).POSTONPUT(
                        AccountsProto.Account.User.Properties.newBuilder()
                                .setPropValue(System.currentTimeMillis() + "")
                                .build()
                );
            } catch (ResourceException e) {
                LOGGER.log(Level.SEVERE, "Error while updating TFA Recovery last modified property for ZUID ::" + user.getZUID(), e);
            }
            return true;
        }
        return false;

    }

    public static boolean setAsTFANumber(User user, String mobileNo) throws IAMException, ResourceException
    {

        AccountsProto.Account.User.UserMobile um = (AccountsProto.Account.User.UserMobile) RestProtoUtil.GET(Accounts.getUserMobileURI(RestProtoUtil.getZAID(user), user.getZUID(), mobileNo));

        if (um != null && um.getIsVerified()) {
            changePrimaryUserMobile(user, mobileNo);
            // Switches the user's TFA preference to SMS after the number becomes primary.
            changeTFAPreference(user.getZUID(), 1, AccountsConstants.MFAPreference.SMS.dbValue());
            return true;
        }
        return false;

    }

    public static boolean verifyUserMobile(User user, String code, String mobile) throws IAMException
    {
        return verifyUserMobile(user, code, mobile, true);
    }

    public static boolean verifyUserMobile(User user, String code, String mobile, boolean makeVerified) throws IAMException
    {
        AccountsProto.Account.User.UserMobile um = (AccountsProto.Account.User.UserMobile) RestProtoUtil.GET(Accounts.getUserMobileURI(RestProtoUtil.getZAID(user), user.getZUID(), mobile));
        // A stored code of "0" means no code is pending, so "0" can never verify, even if the
        // caller passes "0"; the code is reset to "0" below so each code works once.
        if (um != null && !um.getVerificationCode().equals("0") && um.getVerificationCode().equals(code)) {
            boolean primary = um.getIsPrimary();

            // No other verified number exists, so this one becomes primary
            if (RestProtoUtil.COUNT(Accounts.getUserMobileURI(RestProtoUtil.getZAID(user), user.getZUID()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERMOBILE.IS_VERIFIED, true).and(new Criteria(Accounts.RESOURCE.USERMOBILE.MOBILE, Criteria.Comparator.NOT_EQUALS, um.getMobile()))).build()) == 0) {
                primary = true;
            }

            RestProtoUtil.PUT(Accounts.getUserMobileURI(RestProtoUtil.getZAID(user), user.getZUID(), mobile),
                    AccountsProto.Account.User.UserMobile.newBuilder()
                            .setIsPrimary(primary)
                            .setIsVerified(makeVerified)
                            .setVerificationCode("0")
                            .build()
            );
            return true;

        }
        return false;

    }

    public static void changeTFAPrimaryMobile(User user, String mobile, String countryCode) throws IAMException, ResourceException
    {

        if (Util.isValid(mobile) && Util.isValid(countryCode)) {
            AccountsProto.Account.User.UserMobile tfaNumber = PhoneUtil.getUserTFANumber(user);
            // Already the TFA number: nothing is created or demoted.
            if (Util.isValid(tfaNumber) && mobile.equals(tfaNumber.getMobile())) {
                return;
            }


            AccountsProto.Account.User.UserMobile.Builder mob = AccountsProto.Account.User.UserMobile.newBuilder()
                    .setCountryCode(countryCode)
                    .setMobile(mobile)
                    .setVerifyType(SMS.SMSType.verification_sms.getIntegerValue())
                    .setMode(AccountsInternalConst.UserMobileMode.TFA_NUMBER.getValue())
                    .setIsPrimary(true)
                    .setIsVerified(true)
                    .setVerificationCode("0");

            // The new number is posted as verified and primary before the old one is demoted, so
            // for a moment both can be primary; if the POST fails the old number stays primary.
            Accounts.getUserMobileURI(user.getZaid(), user.getZUID(), mobile).POST(
                    mob.build()
            );


            if (Util.isValid(tfaNumber)) {
                RestProtoUtil.PUT(Accounts.getUserMobileURI(user.getZaid(), user.getZUID(), tfaNumber.getMobile()),
                        AccountsProto.Account.User.UserMobile.newBuilder()
                                .setIsPrimary(false)
                                .build()
                );
            }
        }

    }

    public static boolean deleteUserMobile(User user, String mobile) throws IAMException {
        return RestProtoUtil.DELETE(Accounts.getUserMobileURI(RestProtoUtil.getZAID(user), user.getZUID(), mobile));
    }

    public static boolean resendUserMobileVerification(User user, String phoneNo, AccountsInternalConst.MobileSMSUseCase usecase) throws IAMException
    {
        try {
            AccountsProto.Account.User.UserMobile um = (AccountsProto.Account.User.UserMobile) RestProtoUtil.GET(Accounts.getUserMobileURI(RestProtoUtil.getZAID(user), user.getZUID(), phoneNo));
            if (um == null) {
                return false;
            }
            // Reuse a pending code so a code already sent stays valid after a resend; a fresh code
            // is generated only when none is pending ("0").
            String verifyCode = um.getVerificationCode().equals("0") ? MailUtil.Generator.VerificationCode.generate() : um.getVerificationCode();
            AccountsProto.Account.User.UserMobile newUm = AccountsProto.Account.User.UserMobile.newBuilder().setVerificationCode(verifyCode).build();
            RestProtoUtil.PUT(Accounts.getUserMobileURI(RestProtoUtil.getZAID(user), user.getZUID(), phoneNo), newUm);

            // A number set up for voice verification is resent as a call, whatever use case the
            // caller passed.
            if (um.getVerifyType() == SMS.SMSType.verification_call.getIntegerValue()) {
                usecase = AccountsInternalConst.MobileSMSUseCase.tfa_setup_resend_call;
            }

            SMS.sendUserPhoneVerification(RestProtoUtil.getZAID(user), um.getParent().getZuid(), phoneNo, verifyCode, um.getVerifyType(), um.getCountryCode(), user.getLanguage(), null, null, usecase);
            return true;
        } catch (ResourceException ex) {
            // Rethrows as IAMException, so the return below is reached only if that helper returns
            // normally.
            com.zoho.accounts.internal.util.Util.throwIAMException(ex);
        }
        return false;
    }

    public static boolean changePrimaryUserMobile(User user, String mobile) throws IAMException, ResourceException
    {

        AccountsProto.Account.User.UserMobile primary = PhoneUtil.getUserTFANumber(user);

        // Only a no-op when the current TFA number is both primary and the requested one; a
        // non-primary match still goes through the updates below.
        if (primary != null && primary.getIsPrimary() && primary.getMobile().equals(mobile)) {
            return true;
        }

        if (primary != null) {
            AccountsProto.Account.User.UserMobile.Builder usermobileBuilder = AccountsProto.Account.User.UserMobile.newBuilder()
                    .setIsPrimary(false);

            // When TFA is on, the old number keeps TFA mode but loses primary; otherwise it is
            // downgraded to a recovery number.
            if (Util.isTFAEnabled(user)) {
                usermobileBuilder.setMode(AccountsInternalConst.UserMobileMode.TFA_NUMBER.getValue()).setIsPrimary(false);
            } else {
                usermobileBuilder.setMode(AccountsInternalConst.UserMobileMode.RECOVERY_NUMBER.getValue());
            }
            RestProtoUtil.PUT(Accounts.getUserMobileURI(RestProtoUtil.getZAID(user), user.getZUID(), primary.getMobile()),
                    usermobileBuilder.build()
            );
        }

        // Marks the target primary even when it was never fetched or verified here; callers such
        // as setAsTFANumber check verification first.
        RestProtoUtil.PUT(Accounts.getUserMobileURI(RestProtoUtil.getZAID(user), user.getZUID(), mobile),
                AccountsProto.Account.User.UserMobile.newBuilder()
                        .setIsPrimary(true)
                        .setMode(AccountsInternalConst.UserMobileMode.TFA_NUMBER.getValue())
                        .build()
        );

        return true;
    }

    public static boolean validateVerificationCode(long zuid, String code, String vcid) throws IAMException {
        try {
            String zuidStr = String.valueOf(zuid);
            return SMS.validateCode(zuidStr, code, vcid);
        } catch (ResourceException ex) {
            com.zoho.accounts.internal.util.Util.throwIAMException(ex);
        }
        return false;
    }

    public static boolean validateTFATicket(User user, String ticket) throws IAMException
    {

        if (Util.isValid(ticket)) {
            AccountsProto.Account.User.AuthToken at = (AccountsProto.Account.User.AuthToken) RestProtoUtil.GET(Accounts.getAuthTokenURI(user.getZaid(), user.getZuid(), ticket).getQueryString().setCriteria(
                    new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE, AccountsConstants.TokenType.tfaticket).and(
                            new Criteria(Accounts.RESOURCE.AUTHTOKEN.IS_ONE_TIME_TOKEN, false)
                    )
            ).build());
            if (at != null) {
                // Validity is in seconds, taken from the token or else the global TFA ticket
                // validity, hence the 1000L factor; for example 300 seconds allows 300000 ms since
                // creation, and the long literal keeps the product from overflowing int.
                boolean isValid = (System.currentTimeMillis() - at.getCreatedTime()) <= ((at.hasValidityPeriod() ? at.getValidityPeriod() : SigninUtil.getTFATicketValidity()) * 1000L);
                if (isValid) {
                    return true;
                } else {
                    LOGGER.log(Level.FINE, "@@@@@TFA ticket gets invalidated. tokenid :: {0}, isValidTicket :: {1}", new Object[]{at.getTokenId(), isValid}); //No I18N
                    // An expired ticket is deleted on first failed check, so later calls find no
                    // token and return false without logging.
                    RestProtoUtil.DELETE(Accounts.getAuthTokenURI(at.getParent().getZaid(), at.getParent().getZuid(), at.getToken()));
                }
            }
        }
        return false;
    }

    public static AccountsProto.Account.User.UserDevice[] getUserDevices(long zuid) throws IAMException
    {
        AccountsProto.Account.User.UserDevice[] uds = null;
        String zuidstr = String.valueOf(zuid);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuidstr);
        if (zaid != null) {
            uds = (AccountsProto.Account.User.UserDevice[]) RestProtoUtil.GETS(Accounts.getUserDeviceURI(zaid, zuid));
            // An empty device list is returned as null, same as an unknown account, so callers
            // check only for null.
            if (uds != null && uds.length > 0) {
                return uds;
            }
        }
        return null;
    }

    public static UserPhone getUserPhone(long zuid, String phoneNo) throws IAMException
    {
        String zuidstr = String.valueOf(zuid);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuidstr);
        if (zaid != null) {
            return ProtoToZliteUtil.toUserPhoneNumber((AccountsProto.Account.User.UserMobile) RestProtoUtil.GET(Accounts.getUserMobileURI(zaid, zuid, phoneNo)));

        } else {
            return null;
        }

    }

    public static List<UserSession> getUserTFASession(long zuid) throws IAMException
    {
        String zuidStr = String.valueOf(zuid);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuidStr);
        if (zaid != null) {
            return ProtoToZliteUtil.toUserSessions((AccountsProto.Account.User.AuthToken[]) RestProtoUtil.GETS(Accounts.getAuthTokenURI(zaid, zuid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE, AccountsConstants.TokenType.tfaticket.name()).and(Accounts.RESOURCE.AUTHTOKEN.IS_ONE_TIME_TOKEN, false)).build()));
        } else {
            return null;
        }
    }

    public static boolean closeAllTFASessions(long zuid) throws IAMException {
        String zuidStr = String.valueOf(zuid);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuidStr);
        if (zaid != null) {
            return RestProtoUtil.DELETE(Accounts.getAuthTokenURI(zaid, zuidStr).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE, AccountsConstants.TokenType.tfaticket.name()).and(Accounts.RESOURCE.AUTHTOKEN.IS_ONE_TIME_TOKEN, false)).build());
        } else {
            return false;
        }

    }

    public static boolean isRecoveryCodeExist(User user) throws ResourceException
    {

        if (user != null) {
            AccountsProto.Account.AuthDomain.MFAPolicy mfaPolicy = user.isOrgUser() ? Util.getUserAuthDomainMFAPolicy(user) : null;
            // An org policy restricting backups hides recovery codes even when they are stored;
            // the same check guards generate, get and verify.
            if ((mfaPolicy != null) && mfaPolicy.getRestrictBackup()) {
                return false;
            }
            return ((Accounts.getRecoveryCodeURI(user.getZaid(), user.getZuid()).GET() != null) ? true : false);
        }
        return false;
    }

    public static boolean generateRecoveryCodes(User user) throws IAMException
    {

        if (user != null) {
            String zuid = user.getZuid();
            String zaid = user.getZaid();
            AccountsProto.Account.AuthDomain.MFAPolicy mfaPolicy = user.isOrgUser() ? Util.getUserAuthDomainMFAPolicy(user) : null;
            if ((mfaPolicy != null) && mfaPolicy.getRestrictBackup()) {
                LOGGER.log(Level.WARNING, "Recovery codes not allowed in Org Policy");
                return false;
            }
            int limit = Util.getRecoveryCodeLimit();

            // Old codes are deleted before new ones are posted; if the POST fails the user is left
            // with no codes.
            RestProtoUtil.DELETE(Accounts.getRecoveryCodeURI(zaid, zuid));

            AccountsProto.Account.User.RecoveryCode recoveryCodes[] = new AccountsProto.Account.User.RecoveryCode[limit];
            for (int i = 0; i < limit; i++) {
                // Empty messages are posted, so the code values come from the server; the count
                // equals the configured limit.
                recoveryCodes[i] = AccountsProto.Account.User.RecoveryCode.newBuilder().build();
            }

            RestProtoUtil.POST(Accounts.getRecoveryCodeURI(zaid, zuid), (Message[]) recoveryCodes);
            try {
                Accounts.getPropertiesURI(zaid, zuid, Util.appendIAMPropertyPrefix("TFA_RECOVERY_LAST_UPDATED_TIME")).POSTONPUT(
                        AccountsProto.Account.User.Properties.newBuilder()
                                .setPropValue(System.currentTimeMillis() + "")
                                .build()
                );

                // Clearing the stored preference and backup-code info ties them to the replaced
                // code set; failures here are logged and still return true.
                Accounts.getPropertiesURI(zaid, zuid, Util.appendIAMPropertyPrefix("TFA_RECOVERY_PREFERENCE")).DELETE();

                Accounts.getPropertiesURI(zaid, zuid, Util.appendIAMPropertyPrefix("TFA_BKPCODES_INFO")).DELETE();

            } catch (ResourceException e) {
                LOGGER.log(Level.SEVERE, "Error while updating TFA Recovery last modified property for ZUID ::" + zuid, e);
            }
            return true;
        }
        return false;
    }

    public static void deleteTFARecoveryCodes(long zuid) throws IAMException
    {
        String zuidStr = String.valueOf(zuid);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuidStr);
        if (zaid != null) {
            RestProtoUtil.DELETE(Accounts.getRecoveryCodeURI(zaid, zuid));
        }
    }

    public static Map getRecoveryCodes(User user) throws IAMException
    {
        String zuid = user.getZuid();
        String zaid = user.getZaid();
        AccountsProto.Account.AuthDomain.MFAPolicy mfaPolicy = user.isOrgUser() ? Util.getUserAuthDomainMFAPolicy(user) : null;
        if ((mfaPolicy != null) && mfaPolicy.getRestrictBackup()) {
            LOGGER.log(Level.WARNING, "Recovery codes not allowed in Org Policy");
            return null;
        }
        if (zaid != null) {
            int limit = Util.getRecoveryCodeLimit();

            // Reads at most the configured limit of codes.
            AccountsProto.Account.User.RecoveryCode recoveryCodes[] = (AccountsProto.Account.User.RecoveryCode[]) RestProtoUtil.GETS(Accounts.getRecoveryCodeURI(zaid, zuid).getQueryString().setLimit(0, limit).build());

            if (recoveryCodes != null) {
                Map codes = new HashMap(2);
                StringBuilder sb = new StringBuilder();

                long createdTime = -1L;
                for (AccountsProto.Account.User.RecoveryCode recoveryCode : recoveryCodes) {
                    if (recoveryCode.getRecoveryCode() != null) {
                        try {
                            String code = CryptoUtil.decrypt("recovery_secret", recoveryCode.getRecoveryCode()); //No I18N
                            sb.append(code).append(":");
                            // The time of the last decrypted code is kept, so with codes from one
                            // generation it is that batch's creation time.
                            createdTime = recoveryCode.getCreatedTime();
                        } catch (Exception ex) {
                            // A code that fails to decrypt is skipped and the others are still
                            // returned.
                            LOGGER.log(Level.SEVERE, "Exception while decrypting recovery code ::{0}", ex); //No I18N
                        }
                    }
                }
                String codesList = sb.toString();
                // Codes are joined with ':' and the trailing separator trimmed, e.g. "a:b:c:"
                // becomes "a:b:c"; if no code decrypted, null is returned rather than an empty
                // map.
                if (Util.isValid(codesList)) {
                    if (codesList.endsWith(":")) {
                        codesList = codesList.substring(0, codesList.length() - 1);
                    }
                    codes.put("RECOVERY_CODES", codesList);
                    codes.put("CREATED_TIME", createdTime);
                    return codes;
                }
            }
        }
        return null;
    }

    public static boolean verifyRecoveryCode(String verCode, User user) throws IAMException
    {
        if (user != null) {
            String zuid = user.getZuid();
            String zaid = user.getZaid();
            AccountsProto.Account.AuthDomain.MFAPolicy mfaPolicy = user.isOrgUser() ? Util.getUserAuthDomainMFAPolicy(user) : null;
            if ((mfaPolicy != null) && mfaPolicy.getRestrictBackup()) {
                LOGGER.log(Level.WARNING, "Recovery codes not allowed in Org Policy");
                return false;
            }
            try {
                AccountsProto.Account.User.RecoveryCode recCodes[] = (AccountsProto.Account.User.RecoveryCode[]) RestProtoUtil.GETS(Accounts.getRecoveryCodeURI(zaid, zuid));
                if (recCodes != null) {
                    for (AccountsProto.Account.User.RecoveryCode recCode : recCodes) {
                        if (recCode.getRecoveryCode() != null) {
                            try {
                                String code = CryptoUtil.decrypt("recovery_secret", recCode.getRecoveryCode()); //No I18N
                                // A match deletes that code by its stored encrypted value, so each
                                // recovery code can be used only once.
                                if (code.equals(verCode)) {
                                    RestProtoUtil.DELETE(Accounts.getRecoveryCodeURI(zaid, zuid, recCode.getRecoveryCode()));
                                    return true;
                                }
                            } catch (Exception ex) {
                                LOGGER.log(Level.SEVERE, "Exception while decrypting recovery code ::", ex); //No I18N
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any lookup failure is logged and treated as a failed verification rather than
                // thrown.
                LOGGER.log(Level.WARNING, "Exception while verifying recovery mode", e);
            }
            LOGGER.log(Level.WARNING, "Recovery code Invalid/Not Found");
        }

        return false;
    }

    public static boolean verifyAppPassword(User user, String password) throws IAMException
    {
        return Util.AUTHAPI.verifyAppPasswordInternal(user.getZaid(), user.getZUID(), password);
    }

    public static String generateAppPassword(User user, String keyLabel, String ipaddress) throws IAMException
    {
        if (user != null) {
            return generateAppPassword(user.getZaid(), user.getZuid(), keyLabel, ipaddress, user.isGroup());
        }
        return null;
    }

    public static String generateAppPassword(String zaid, String zuid, String keyLabel, String ipaddress, boolean isGroup) throws IAMException
    {
        try {
            if (!Util.isValid(zaid) || !Util.isValid(zuid) || !Util.isValid(keyLabel)) {
                return null;
            }
            int count = Util.getAppPasswordsLimit();

            if (isGroup) {
                // Group accounts use a separate configured limit in place of the per-user one.
                count = (Integer) AccountsConfiguration.APP_PASSWORD_LIMIT_GROUP.getValue();
            }

            // The limit check runs before the duplicate-label check, so a full account reports
            // TFA103 even for a repeated label.
            if (RestProtoUtil.COUNT(Accounts.getAppPasswordURI(zaid, zuid)) >= count) {
                throw new IAMException(IAMException.IAMErrorCode.TFA103);
            }
            AccountsProto.Account.User.AppPassword p = (AccountsProto.Account.User.AppPassword) RestProtoUtil.GET(Accounts.getAppPasswordURI(zaid, zuid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.APPPASSWORD.KEY_LABEL, keyLabel)).build());

            if (p != null) {
                // Labels must be unique per user; a repeated label is refused with TFA101.
                throw new IAMException(IAMException.IAMErrorCode.TFA101);
            }

            String password = MailUtil.Generator.AppPassword.generate();

            p = AccountsProto.Account.User.AppPassword.newBuilder()
                    .setPassword(password)
                    .setKeyLabel(keyLabel)
                    .setIpAddress(ipaddress)
                    .build();

            RestProtoUtil.POST(Accounts.getAppPasswordURI(zaid, zuid), p);

            // The plain password is returned only here; getAppPasswords exposes labels, ids, IPs
            // and times but never the password.
            return password;
        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Exception in generateAppPassword:: ", e); //No I18N
            com.zoho.accounts.internal.util.Util.throwIAMException(e);
        }
        return null;
    }

    public static List<Map> getAppPasswords(long zuid) throws IAMException
    {
        String zuidStr = String.valueOf(zuid);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuidStr);
        // This call runs even when the zaid lookup returns null, unlike the other zuid-based
        // methods here.
        AccountsProto.Account.User.AppPassword[] passwords = (AccountsProto.Account.User.AppPassword[]) RestProtoUtil.GETS(Accounts.getAppPasswordURI(zaid, zuid));
        if (passwords != null) {
            List<Map> labels = new ArrayList<>();
            for (AccountsProto.Account.User.AppPassword val : passwords) {
                Map map = new HashMap(4);
                // Entries without a valid label are left out of the list.
                if (Util.isValid(val.getKeyLabel())) {
                    map.put("label", val.getKeyLabel()); //No I18N
                    map.put("passwordid", val.getPasswordId()); //No I18N
                    // Private IP addresses are masked before being returned.
                    if (IAMUtil.isPrivateIP(val.getIpAddress())) {
                        map.put("generated_ip", "******"); //No I18N
                    } else {
                        map.put("generated_ip", val.getIpAddress()); //No I18N
                    }
                    map.put("generated_time", val.getCreatedTime()); //No I18N
                    labels.add(map);
                }
            }
            return labels;
        }
        return null;
    }

}
