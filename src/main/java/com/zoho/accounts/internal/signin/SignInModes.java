/*
 * Builds the sign-in methods offered to one user, both for the first (primary) step and for the
 * second factor (MFA), by querying stored account data and passing each item it finds to an
 * AuthModesManager. initPrimaryModes adds SAML, JWT, device, password, federated and
 * recovery-mobile modes in that order, and stops early when a SAML or JWT domain limits the user.
 * initMFAModes first calls loadEnforcedData and loads every registered factor only when no
 * enforced mode yields data. The user, request and optional SignInParams are fixed at construction
 * and shared by every method. Device and preference lookups catch ResourceException, log it and
 * return null or -1, so a failed lookup just leaves that mode out.
 */
package com.zoho.accounts.internal.signin;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.User;
import com.adventnet.iam.UserPreference;
import com.adventnet.iam.internal.PhoneUtil;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.signin.jwt.JWTUtil;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.UserDeviceUtil;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class SignInModes {
    /**
     * Messages are logged under LookupResource's class name, so they appear under that logger
     * rather than under one for this class.
     */
    private static final Logger LOGGER = Logger.getLogger(LookupResource.class.getName());
    private User user = null;
    private HttpServletRequest request;
    /**
     * Null when the two-argument constructor is used; in that case the MFA paths never add the
     * passphrase mode.
     */
    private SignInParams sp = null;

    public SignInModes(User user, HttpServletRequest request) {
        this(user, request, null);
    }

    public SignInModes(User user, HttpServletRequest request, SignInParams sp) {
        this.user = user;
        this.request = request;
        this.sp = sp;
    }


    /**
     * Order matters here: the early returns below decide which modes the JSON ends up with, so
     * adding a new mode after them means SAML-only or JWT-only users never see it.
     */
    public JSONObject initPrimaryModes() throws ResourceException {
        // This is -1 when no sign-in preference record exists or the lookup fails; it is passed to
        // the manager and also gates the device branch below.
        int defaultPref = getPreference(AccountsInternalConst.AuthType.primary);
        AuthModesManager modesManager = new AuthModesManager(user, AccountsInternalConst.AuthType.primary, defaultPref, request);
        AccountsProto.Account.AuthDomain.Saml saml;
        if ((saml = Util.getSamlAuthDomainForUser(user)) != null) {
            modesManager.addSAML(saml);
            // When the SAML domain forbids other sign-in (value 0), only SAML is returned. The
            // exception is a super admin of the org that owns the domain (parent zaid equals the
            // user's zaid), who goes on to the other modes.
            if (saml.getOtherSigninAllowed() == 0 && !(saml.getParent().getZaid().equals(user.getZaid()) &&
                    user.isOrgSuperAdmin())) { //ignore for primary org of Org admin
                return modesManager.toJsonString();
            }

        }

        AccountsProto.Account.AuthDomain.JWTConfiguration jwt;
        // A user who is not an org super admin gets SAML (if added above) plus JWT and nothing
        // more; super admins continue to the remaining modes.
        if ((jwt = JWTUtil.getHighPriorityJWTAuthDomain(user)) != null) {
            modesManager.addJWT(jwt);
            if (!user.isOrgSuperAdmin()) {
                return modesManager.toJsonString();
            }
        }

        // Devices are offered as a primary mode only when the user's default preference is
        // "device" and TFA is enabled in their cached preferences.
        if (defaultPref == AccountsInternalConst.SigninPreference.device.getIntValue() && user.getUserPreference() != null && user.getUserPreference().isTFAEnabled()) {
            // Non-org users get no policy, so they pass the check on the next line; org users pass
            // only when no policy exists or it allows passwordless sign-in.
            AccountsProto.Account.AuthDomain.MFAPolicy policy = user.isOrgUser() ? Util.getUserAuthDomainMFAPolicy(user) : null;
            if (policy == null || policy.getIsPasswordLessEnabled()) { //considering passwordless policy
                AccountsProto.Account.User.UserDevice[] devices = getMZADevicesData(user, AccountsInternalConst.AuthType.primary);
                if (devices != null) {
                    modesManager.addMZADevices(devices);
                }
            }
        }

        // A null result means the user has no password record, so no password mode is added.
        AccountsProto.Account.User.Password p = (AccountsProto.Account.User.Password) RestProtoUtil.GET(Accounts.getPasswordURI(user.getZaid(), user.getZuid()));
        if (p != null) {
            modesManager.addPassword(p);
        }

        // Third-party sign-in is listed only when the org policy allows it, and the query drops
        // OpenId links whose identity provider is ZOHO.
        if (IAMUtil.checkOrgPolicy(user, OrgPolicy.Policy.ENABLE_THIRDPARTY_SIGNIN.getName())) {

            AccountsProto.Account.User.OpenId[] openID = (AccountsProto.Account.User.OpenId[]) RestProtoUtil.GETS(Accounts.getOpenIdURI(user.getZaid(), user.getZuid())
                    .getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.OPENID.IDP, Criteria.Comparator.NOT_EQUALS, AccountsConstants.IdentityProvider.ZOHO.dbValue())).build());
            if (openID != null) {
                modesManager.addFederated(openID);
            }
        }
        // Only the single recovery number is used here, wrapped in a one-element array to fit
        // addMobile; MFA uses the full TFA number list instead.
        AccountsProto.Account.User.UserMobile mobile = PhoneUtil.getUserRecoveryNumber(user);
        if (mobile != null) {
            modesManager.addMobile(new AccountsProto.Account.User.UserMobile[]{mobile});
        }

        return modesManager.toJsonString();
    }

    /**
     * With a null or unmatched enforced list, loadEnforcedData returns false and every registered
     * factor below is loaded.
     */
    public AuthModesManager initMFAModes(List<String> enforcedModes) throws ResourceException {
        AuthModesManager modesManager = new AuthModesManager(user, AccountsInternalConst.AuthType.mfa, getPreference(AccountsInternalConst.AuthType.mfa), this.request);
        //if enforced mode exist then load only enforced modes and return
        if (loadEnforcedData(modesManager, enforcedModes)) {
            return modesManager;
        }

        AccountsProto.Account.User.UserDevice[] devices = getMZADevicesData(user, AccountsInternalConst.AuthType.mfa);
        if (devices != null) {
            modesManager.addMZADevices(devices);
        }

        AccountsProto.Account.User.UserDevice[] oadevices = getOneAuthDevicesData(user);
        if (oadevices != null) {
            modesManager.addOADevices(oadevices);
        }

        // Only verified secret keys of the plain TOTP type count; OneAuth-type keys are checked
        // separately in getOneAuthDevicesData.
        AccountsProto.Account.User.UserSecretKey usk = (AccountsProto.Account.User.UserSecretKey) RestProtoUtil.GET(Accounts.getUserSecretKeyURI(user.getZaid(), user.getZuid()).getQueryString().setCriteria(
                new Criteria(Accounts.RESOURCE.USERSECRETKEY.KEY_TYPE, AccountsInternalConst.TotpType.totp.getIntValue()).and(
                        new Criteria(Accounts.RESOURCE.USERSECRETKEY.IS_VERIFIED, true))).build());
        if (usk != null) {
            modesManager.addTOTP(usk);
        }

        AccountsProto.Account.User.UserMobile[] mobiles = PhoneUtil.getUserTFANumbers(user);
        if (mobiles != null) {
            modesManager.addMobile(mobiles);
        }

        AccountsProto.Account.User.YubikeyRegistrationData yrd =
                Accounts.getYubikeyRegistrationDataURI(user.getZaid(), user.getZuid()).GET();

        if (yrd != null) {
            modesManager.addYubikey(yrd);
        }
        // Exostar needs both the configuration flag set to the exact string "true" and the
        // IAM_EXO_PROPERTY entry on the user.
        if ("true".equals(AccountsConfiguration.getConfiguration("exostar.enabled", "false"))) {
            if ((user.getProperties() != null) && user.getProperties().containsKey("IAM_EXO_PROPERTY")) {
                modesManager.addExoStar();
            }
        }
        if (CSPersistenceAPIImpl.isRecoveryCodeExist(user)) {
            modesManager.addRecoveryCodes();
        }

        // The passphrase is offered only to OneAuth requests whose stored preference holds a valid
        // passphrase.
        if ((this.sp != null) && this.sp.isOneAuthRequest()) {
            AccountsProto.Account.User.OneAuthPreference preference = (AccountsProto.Account.User.OneAuthPreference) RestProtoUtil.GET(Accounts.getOneAuthPreferenceURI(this.user.getZaid(), this.user.getZuid()));
            if ((preference != null) && IAMUtil.isValid(preference.getPassPhrase())) {
                modesManager.addPassPharse();
            }
        }
        return modesManager;
    }


    /**
     * Returns true only when at least one enforced factor had data. Recovery codes and passphrase
     * are added as recovery modes but never set the flag. If only those exist, the method returns
     * false, and initMFAModes then loads the full set on the same manager.
     */
    public boolean loadEnforcedData(AuthModesManager modesManager, List<String> enforcedModes) throws ResourceException {
        if (enforcedModes != null) {

            List<Integer> enforcedOAModes = new ArrayList<Integer>();
            List<Integer> enforcedMZAModes = new ArrayList<Integer>();
            // Each string is parsed to an int and sorted into a MyZoho-app or OneAuth-app list.
            // Strings that fit neither are left for the exact string checks further down.
            for (String enforcedMode : enforcedModes) {
                int mode = IAMUtil.getInt(enforcedMode);
                if (AccountsConstants.MFAPreference.isMyzohoAppMode(mode)) {
                    enforcedMZAModes.add(mode);
                } else if (AccountsConstants.MFAPreference.isOneAuthAppMode(mode)) {
                    enforcedOAModes.add(mode);
                }
            }
            boolean enforcedDataExist = false;
            AccountsProto.Account.User.UserDevice[] devices = null;
            if (enforcedMZAModes.size() > 0) {
                devices = getEnforcedMZADevices(user, enforcedMZAModes, modesManager);
                if (devices != null) {
                    modesManager.addMZADevices(devices);
                    enforcedDataExist = true;
                }
            }
            if (enforcedOAModes.size() > 0) {
                devices = getEnforcedOneAuthDevicesData(user, enforcedOAModes, modesManager);
                if (devices != null) {
                    modesManager.addOADevices(devices);
                    enforcedDataExist = true;
                }

            }
            // Matching here is exact string equality with the decimal form of the db value, unlike
            // the device modes above, which are compared after parsing to int.
            if (enforcedModes.contains(String.valueOf(AccountsConstants.MFAPreference.TOTP.dbValue()))) {
                AccountsProto.Account.User.UserSecretKey usk = (AccountsProto.Account.User.UserSecretKey) RestProtoUtil.GET(Accounts.getUserSecretKeyURI(user.getZaid(), user.getZuid()).getQueryString().setCriteria(
                        new Criteria(Accounts.RESOURCE.USERSECRETKEY.KEY_TYPE, AccountsInternalConst.TotpType.totp.getIntValue()).and(
                                new Criteria(Accounts.RESOURCE.USERSECRETKEY.IS_VERIFIED, true))).build());
                if (usk != null) {
                    modesManager.addTOTP(usk);
                    modesManager.addEnforcedModes(AccountsConstants.MFAPreference.TOTP.dbValue());
                    enforcedDataExist = true;
                }
            }
            if (enforcedModes.contains(String.valueOf(AccountsConstants.MFAPreference.SMS.dbValue()))) {
                AccountsProto.Account.User.UserMobile[] mobiles = PhoneUtil.getUserTFANumbers(user);
                if (mobiles != null) {
                    modesManager.addMobile(mobiles);
                    modesManager.addEnforcedModes(AccountsConstants.MFAPreference.SMS.dbValue());
                    enforcedDataExist = true;
                }
            }
            if (enforcedModes.contains(String.valueOf(AccountsConstants.MFAPreference.HARDWARE_KEY.dbValue()))) {
                AccountsProto.Account.User.YubikeyRegistrationData yrd =
                        Accounts.getYubikeyRegistrationDataURI(user.getZaid(), user.getZuid()).GET();
                if (yrd != null) {
                    enforcedDataExist = true;
                    // The yubikey data and its enforced mode are recorded together, so the manager
                    // never lists an enforced hardware key without the data behind it.
                    modesManager.addYubikey(yrd);
                    modesManager.addEnforcedModes(AccountsConstants.MFAPreference.HARDWARE_KEY.dbValue());
                }
            }
            if ("true".equals(AccountsConfiguration.getConfiguration("exostar.enabled", "false"))) {
                if (enforcedModes.contains(String.valueOf(AccountsConstants.MFAPreference.EXO_STAR.dbValue()))
                        && (user.getProperties() != null && (user.getProperties().containsKey("IAM_EXO_PROPERTY")))) {
                    enforcedDataExist = true;
                    modesManager.addExoStar();
                    modesManager.addEnforcedModes(AccountsConstants.MFAPreference.EXO_STAR.dbValue());
                }
            }
            // This is added whenever recovery codes exist, whether or not they appear in the
            // enforced list.
            if (CSPersistenceAPIImpl.isRecoveryCodeExist(user)) {
                modesManager.addRecoveryCodes();
                modesManager.addEnforcedRecoveryModes(AccountsConstants.MFAPreference.RECOVERY_CODE.dbValue());
            }

            if ((this.sp != null) && this.sp.isOneAuthRequest()) {
                AccountsProto.Account.User.OneAuthPreference preference = (AccountsProto.Account.User.OneAuthPreference) RestProtoUtil.GET(Accounts.getOneAuthPreferenceURI(this.user.getZaid(), this.user.getZuid()));
                if ((preference != null) && IAMUtil.isValid(preference.getPassPhrase())) {
                    modesManager.addPassPharse();
                    modesManager.addEnforcedRecoveryModes(AccountsConstants.MFAPreference.PASS_PHRASE.dbValue());
                }
            }

            if (enforcedDataExist) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns every MFA device UserDeviceUtil reports for the user, or null on a lookup error so
     * the caller simply skips device modes.
     */
    public AccountsProto.Account.User.UserDevice[] getMZADevicesData(User user, AccountsInternalConst.AuthType authType) {
        try {
            return UserDeviceUtil.getMFAUserDevice(user);
        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Exception while getting Devices data", e);
        }
        return null;
    }

    /**
     * Splits devices by bio type. A biometric device is kept when biometric is enforced, a
     * non-biometric one when the app mode is enforced. For example, enforced [biometric] with
     * devices A (bio) and B (non-bio) returns [A] and records biometric as enforced.
     */
    public AccountsProto.Account.User.UserDevice[] getEnforcedMZADevices(User user, List<Integer> enforcedMZAModes, AuthModesManager modesManager) {
        try {
            AccountsProto.Account.User.UserDevice[] devices = UserDeviceUtil.getMFAUserDevice(user);
            if (devices == null) {
                return null;
            }
            List<AccountsProto.Account.User.UserDevice> mzaDevices = new ArrayList<AccountsProto.Account.User.UserDevice>();
            boolean isBioMetricEnforced = enforcedMZAModes.contains(AccountsConstants.MFAPreference.MYZOHO_BIOMETRIC.dbValue());
            boolean isDeviceEnforced = enforcedMZAModes.contains(AccountsConstants.MFAPreference.MYZOHO_APP.dbValue());

            for (AccountsProto.Account.User.UserDevice device : devices) {
                if (isBioMetricEnforced && AccountsInternalConst.BioType.isBio(device.getBioType())) {
                    // Called once per matching device, so the same mode may be recorded several
                    // times when the user has several such devices.
                    modesManager.addEnforcedModes(AccountsConstants.MFAPreference.MYZOHO_BIOMETRIC.dbValue());
                    mzaDevices.add(device);

                } else if (isDeviceEnforced && (!AccountsInternalConst.BioType.isBio(device.getBioType()))) {
                    modesManager.addEnforcedModes(AccountsConstants.MFAPreference.MYZOHO_APP.dbValue());
                    mzaDevices.add(device);
                }
            }
            // An empty result becomes null, which loadEnforcedData treats as "no enforced data"
            // for this group.
            return mzaDevices.size() > 0 ? mzaDevices.toArray(new AccountsProto.Account.User.UserDevice[mzaDevices.size()]) : null;
        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Exception while getting MZA Devices data", e);
        }
        return null;
    }

    /**
     * Fetches verified devices whose app version is null or "1.0", then removes devices not set up
     * in a OneAuth mode. It also removes OneAuth TOTP devices when the user has no verified
     * OneAuth-type secret key.
     */
    public AccountsProto.Account.User.UserDevice[] getOneAuthDevicesData(User user) {
        try {
            List<String> appVersion = new ArrayList<String>();
            appVersion.add(null);
            appVersion.add("1.0");
            Criteria c = new Criteria(Accounts.RESOURCE.USERDEVICE.APP_VERSION, Criteria.Comparator.IN, appVersion).and(Accounts.RESOURCE.USERDEVICE.IS_VERIFIED, true);
            AccountsProto.Account.User.UserDevice[] oneAuthDevices = Accounts.getUserDeviceURI(user.getZaid(), user.getZuid()).getQueryString().setCriteria(c).build().GETS();
            if (oneAuthDevices == null) {
                return null;
            }
            // Removal is done on a LinkedList copy while the loop walks the original array, so
            // deleting entries does not disturb the iteration.
            List<AccountsProto.Account.User.UserDevice> oaDevices = new LinkedList<AccountsProto.Account.User.UserDevice>(Arrays.asList(oneAuthDevices));
            for (AccountsProto.Account.User.UserDevice device : oneAuthDevices) {
                if (!AccountsConstants.MFAPreference.isOneAuthAppMode(device.getSetupMode())) {
                    oaDevices.remove(device);
                    continue;
                }
                if (AccountsConstants.MFAPreference.ONEAUTH_TOTP.dbValue() == device.getSetupMode()) {
                    // This key query runs again for each OneAuth TOTP device; the result does not
                    // depend on the device, only on the user.
                    AccountsProto.Account.User.UserSecretKey usk = (AccountsProto.Account.User.UserSecretKey) RestProtoUtil.GET(Accounts.getUserSecretKeyURI(user.getZaid(), user.getZuid()).getQueryString().setCriteria(
                            new Criteria(Accounts.RESOURCE.USERSECRETKEY.IS_VERIFIED, true).and(
                                    Accounts.RESOURCE.USERSECRETKEY.KEY_TYPE, AccountsInternalConst.TotpType.oneauth.getIntValue())).build());

                    if (usk == null) {
                        oaDevices.remove(device);
                    }
                }
            }
            return oaDevices.size() > 0 ? oaDevices.toArray(new AccountsProto.Account.User.UserDevice[oaDevices.size()]) : null;
        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Exception while getting One Auth Devices data", e);
        }
        return null;
    }

    /**
     * Uses the same device query as getOneAuthDevicesData but builds a new list of devices whose
     * setup mode is both enforced and a OneAuth mode. Each kept device's mode is recorded on the
     * manager as enforced.
     */
    public AccountsProto.Account.User.UserDevice[] getEnforcedOneAuthDevicesData(User user, List<Integer> enforcedOAModes, AuthModesManager modesManager) {
        try {
            List<String> appVersion = new ArrayList<String>();
            appVersion.add(null);
            appVersion.add("1.0");
            Criteria c = new Criteria(Accounts.RESOURCE.USERDEVICE.APP_VERSION, Criteria.Comparator.IN, appVersion).and(Accounts.RESOURCE.USERDEVICE.IS_VERIFIED, true);
            AccountsProto.Account.User.UserDevice[] oneAuthDevices = Accounts.getUserDeviceURI(user.getZaid(), user.getZuid()).getQueryString().setCriteria(c).build().GETS();
            if (oneAuthDevices == null) {
                return null;
            }
            List<AccountsProto.Account.User.UserDevice> oaDevices = new ArrayList<AccountsProto.Account.User.UserDevice>();
            for (AccountsProto.Account.User.UserDevice device : oneAuthDevices) {
                // getSetupMode is autoboxed to Integer here, so contains compares values against
                // the parsed enforced modes.
                if (!enforcedOAModes.contains(device.getSetupMode()) || !AccountsConstants.MFAPreference.isOneAuthAppMode(device.getSetupMode())) {
                    continue;
                }
                if (AccountsConstants.MFAPreference.ONEAUTH_TOTP.dbValue() == device.getSetupMode()) {
                    AccountsProto.Account.User.UserSecretKey usk = (AccountsProto.Account.User.UserSecretKey) RestProtoUtil.GET(Accounts.getUserSecretKeyURI(user.getZaid(), user.getZuid()).getQueryString().setCriteria(
                            new Criteria(Accounts.RESOURCE.USERSECRETKEY.IS_VERIFIED, true).and(
                                    Accounts.RESOURCE.USERSECRETKEY.KEY_TYPE, AccountsInternalConst.TotpType.oneauth.getIntValue())).build());
                    if (usk == null) {
                        // A OneAuth TOTP device without a verified OneAuth key is skipped before
                        // its mode is recorded, so it is never marked enforced.
                        continue;
                    }
                }
                modesManager.addEnforcedModes(device.getSetupMode());
                oaDevices.add(device);
            }
            return oaDevices.size() > 0 ? oaDevices.toArray(new AccountsProto.Account.User.UserDevice[oaDevices.size()]) : null;
        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Exception while getting One Auth Devices data", e);
        }
        return null;
    }

    /**
     * For the primary type this reads the stored default sign-in preference; for any other type it
     * reads the TFA option from the user's cached preferences. It returns -1 when the record is
     * missing or the lookup throws.
     */
    public int getPreference(AccountsInternalConst.AuthType type) {
        try {
            if (AccountsInternalConst.AuthType.primary == type) {
                AccountsProto.Account.User.SigninPreference signinPref = Accounts.getSigninPreferenceURI(user.getZaid(), user.getZuid()).GET();
                if (signinPref != null) {
                    return signinPref.getDefaultPreference();
                }
            } else {
                UserPreference userpref = user.getUserPreference();
                if (userpref == null) {
                    return -1;
                }
                return userpref.getTFAPrefOption();
            }
        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Exception while getting user signin preference", e);
        }
        return -1;
    }

}
