/*
 * Works on a user's OneAuth device records through REST calls and maps between v1 and v2 MFA
 * settings. Deleting a device also revokes its refresh token, and the v1 setup mode is turned into
 * a v2 mode and bio-type pair. App version strings decide whether a device counts as v1 or v2:
 * updateUserPreference acts only on v1 devices, while the listing methods filter out the stored
 * versions "null" and "1.0".
 */
package com.zoho.accounts.internal.util;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.Version;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.webclient.util.WebClientUtil;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Criteria;

public class UserDeviceUtil {

    public static boolean deleteUserDevice(AccountsProto.Account.User.UserDevice deviceToken) throws IAMException {
        // The device resource is addressed by the parent account's zaid and zuid and the device's
        // token.
        boolean deleted = RestProtoUtil.DELETE(Accounts.getUserDeviceURI(deviceToken.getParent().getZaid(), deviceToken.getParent().getZuid(), deviceToken.getDeviceTokenApl()));
        // The refresh token is revoked only after the record is reported deleted, so a failed
        // delete leaves the token usable.
        if (deleted) {
            OAuth2Util.deleteRefreshToken(null, deviceToken.getRefreshToken(), true, AccountsInternalConst.OAuthTokenRevokeReason.user_revoked);
        }
        return deleted;
    }

    /**
     * Returns the pair {mode preference value, bio type value}, e.g. ONEAUTH_TOTP gives totp with
     * NoBIO. Any setup mode not listed falls back to push with NoBIO.
     */
    public static int[] getV2MFAPreference(int v1SetUpMode) {
        AccountsConstants.MFAPreference preference = AccountsConstants.MFAPreference.valueOfInt(v1SetUpMode);
        AccountsInternalConst.BioType bioType;
        AccountsInternalConst.DevicePrefOption modePref;
        switch (preference) {
            case ONEAUTH_FACE_ID:
                bioType = AccountsInternalConst.BioType.FaceID;
                modePref = AccountsInternalConst.DevicePrefOption.push;
                break;
            case ONEAUTH_TOUCH_ID:
                bioType = AccountsInternalConst.BioType.TouchID;
                modePref = AccountsInternalConst.DevicePrefOption.push;
                break;
            case ONEAUTH_TOTP:
                bioType = AccountsInternalConst.BioType.NoBIO;
                modePref = AccountsInternalConst.DevicePrefOption.totp;
                break;
            case ONEAUTH_SCAN_QR:
                bioType = AccountsInternalConst.BioType.NoBIO;
                modePref = AccountsInternalConst.DevicePrefOption.scanqr;
                break;
            default:
                bioType = AccountsInternalConst.BioType.NoBIO;
                modePref = AccountsInternalConst.DevicePrefOption.push;
                break;
        }
        return new int[]{modePref.getValue(), bioType.getIntValue()};
    }

    public static boolean isOneAuthV1(AccountsProto.Account.User.UserDevice device) {
        // A missing or invalid version counts as v1, as does exactly "1.0".
        return !IAMUtil.isValid(device.getAppVersion()) || device.getAppVersion().equals("1.0");
    }

    public static boolean isOneAuthV2(AccountsProto.Account.User.UserDevice device) {
        // A valid version other than "1.0" that parses below "2.0" satisfies neither this check
        // nor isOneAuthV1.
        return IAMUtil.isValid(device.getAppVersion()) && Version.parse(device.getAppVersion()).compareTo(Version.parse("2.0")) >= 0;
    }

    public static void updateUserPreference(AccountsProto.Account.User.UserDevice v1Primary, int bioType) throws IAMException {
        // Devices that are not v1 are left untouched.
        if (isOneAuthV1(v1Primary)) {
            Accounts.PreferenceURI preferenceURI = Accounts.getPreferenceURI(v1Primary.getParent().getZaid(), v1Primary.getParent().getZuid());
            AccountsProto.Account.User.Preference userPreference = (AccountsProto.Account.User.Preference) RestProtoUtil.GET(preferenceURI);
            // The TFA option is written only when the user has no preference yet or the current
            // one already uses the oadevice auth mode, so a preference set for another mode is
            // kept.
            if (userPreference == null || AccountsConstants.MFAPreference.valueOfInt(userPreference.getTfaPrefOption()).getAuthMode() == AccountsConstants.AuthModes.oadevice) {
                RestProtoUtil.POSTonPUT(preferenceURI, AccountsProto.Account.User.Preference.newBuilder().setTfaPrefOption(WebClientUtil.getEquivalentPref(AccountsInternalConst.DeviceAuthMode.mfa.getIntValue(), bioType)).build());
            }

            // A locked v1 primary device also turns on restricted sign-in in the user's OneAuth
            // preference.
            if (v1Primary.getIsLocked()) {
                RestProtoUtil.POSTonPUT(Accounts.getOneAuthPreferenceURI(v1Primary.getParent().getZaid(), v1Primary.getParent().getZuid()), AccountsProto.Account.User.OneAuthPreference.newBuilder().setRestrictSignin(true).build());
            }
        }
    }

    public static AccountsProto.Account.User.UserDevice[] getAllUserDevice(User user, Criteria criteria) throws IAMException {
        // The stored versions "null" and "1.0" are excluded, matching the v1 cases of isOneAuthV1;
        // the caller's criteria are passed to and() on this base filter.
        Criteria oneAuthV2 = new Criteria(Accounts.RESOURCE.USERDEVICE.APP_VERSION, Criteria.Comparator.NOT_EQUALS, "null").and(new Criteria(Accounts.RESOURCE.USERDEVICE.APP_VERSION, Criteria.Comparator.NOT_EQUALS, "1.0"));
        if (criteria != null) {
            oneAuthV2.and(criteria);
        }

        return (AccountsProto.Account.User.UserDevice[]) RestProtoUtil.GETS(Accounts.getUserDeviceURI(user.getZaid(), user.getZuid()).getQueryString().setCriteria(oneAuthV2).build());
    }

    public static AccountsProto.Account.User.UserDevice[] getAllUserDevice(User user) throws IAMException {
        return getAllUserDevice(user, null);
    }

    public static AccountsProto.Account.User.UserDevice[] getMFAUserDevice(User user) throws IAMException {
        // Limits the list to devices whose mode is the MFA device mode.
        return getAllUserDevice(user, new Criteria(Accounts.RESOURCE.USERDEVICE.MODE, AccountsInternalConst.DeviceAuthMode.mfa.getIntValue()));
    }
}
