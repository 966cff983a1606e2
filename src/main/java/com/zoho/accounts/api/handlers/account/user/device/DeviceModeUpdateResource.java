/*
 * Handles a REST update that changes how the signed-in user's current device takes part in
 * sign-in. The request either sets a sign-in restriction flag, or moves the device to recovery,
 * passwordless or mfa mode. The user comes from IAMUtil and the device from the thread-local
 * "CURRENT_USER_DEVICE", so both must be set before update runs. A mode change rewrites UserDevice
 * records, may reset the default sign-in preference, and then either changes the user's MFA
 * preference or only sends an MFA update alert. Every exception is logged and converted into the
 * returned REST error.
 */
package com.zoho.accounts.api.handlers.account.user.device;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.Accounts.UserDeviceURI;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsConstants.MFAPreference;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsProto.Account.AuthDomain.MFAPolicy;
import com.zoho.accounts.AccountsProto.Account.User.UserDevice;
import com.zoho.accounts.internal.IAMResponse;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.alert.AlertUtil;
import com.zoho.accounts.internal.signin.Authenticator;
import com.zoho.accounts.internal.util.AccountsInternalConst.BioType;
import com.zoho.accounts.internal.util.AccountsInternalConst.DeviceAuthMode;
import com.zoho.accounts.internal.util.AccountsInternalConst.SigninPreference;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.accounts.internal.util.UserDeviceUtil;
import com.zoho.accounts.webclient.util.WebClientUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.util.ThreadLocalObjects;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * REST resource whose only operation is update; the id argument is not read, so the target is
 * always the caller's own user and current device.
 */
public class DeviceModeUpdateResource extends ICRESTResourceHandler {

    private static final Logger LOGGER = Logger.getLogger(DeviceModeUpdateResource.class.getName());

    /**
     * Returns a WriteResourceObject wrapping restURI, whose representation carries a status code,
     * a message and a localized_message. Any failure, including the ICRESTExceptions thrown
     * inside, leaves through the catch below.
     */
    @Override
    public WriteResourceObject update(ICRESTUri restURI, String id, ResourceObject input) throws ICRESTException {
        try {
            User user = IAMUtil.getCurrentUser();
            // The recovery and mfa paths dereference this device, so a request without it fails
            // with a NullPointerException that the catch converts.
            UserDevice current_device = (UserDevice) ThreadLocalObjects.getThreadLocal("CURRENT_USER_DEVICE");
            // restrict_signin takes precedence: when present, any mode field in the same input is
            // ignored. The cast means a non-Boolean value throws ClassCastException, which the
            // catch converts.
            if (input.get("restrict_signin") != null) {
                AccountsProto.Account.User.OneAuthPreference.Builder oneAuthBuilder = AccountsProto.Account.User.OneAuthPreference.newBuilder();
                oneAuthBuilder.setRestrictSignin((Boolean) input.get("restrict_signin"));
                // The written OneAuthPreference carries only the restrict_signin flag.
                Accounts.getOneAuthPreferenceURI(user.getZaid(), user.getZuid()).POSTONPUT(oneAuthBuilder.build());
                restURI.getRESTRepresentation()
                        .addCustomProperty("code", IAMStatusCode.StatusCode.SIGNIN_PREFERENCE_UPDATED.getCode())
                        .setMessage(IAMStatusCode.StatusCode.SIGNIN_PREFERENCE_UPDATED.getMessage())
                        .addCustomProperty("localized_message", I18NUtil.getMessage("IAM.ONEAUTH.SUCCESS.SIGNIN.RESTRICTION"));
            } else {
                HttpServletRequest request = IAMUtil.getCurrentRequest();
                // A missing mode, a number that getDeviceAuthMode does not map, and a mapped mode
                // the switch does not handle all end at the INVALID_MODE error below the switch.
                if (input.get("mode") != null) {
                    DeviceAuthMode authMode = DeviceAuthMode.getDeviceAuthMode(input.getInt("mode"));
                    if (authMode != null) {
                        UserDeviceURI deviceURI;
                        UserDevice primaryDevice;
                        switch (authMode) {
                            case recovery: {
                                // Only the primary device may switch the user to recovery mode.
                                if (!current_device.getIsPrimary()) {
                                    throw new ICRESTException(ICRESTErrorCode.INVALID_REQUEST_DATA).setCustomErrorCode(IAMStatusCode.StatusCode.CURRENT_DEVICE_NOT_PRIMARY.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.CURRENT_DEVICE_NOT_PRIMARY.getMessage()).addCustomData("localized_message", I18NUtil.getMessage("IAM.ONEAUTH.ERROR.INVALID.MFA.DEVICE"));
                                }
                                // Both flags stay true when the TFA preference option is off or no
                                // configured modes are returned; MFA is then switched off outright
                                // further down.
                                boolean disableMFA = true;
                                boolean allowedToDisable = true;
                                if (Util.USERAPI.isTFAPrefOptionEnabled(Util.getLong(user.getZuid()))) {
                                    Map<Integer, Integer> configuredModes = WebClientUtil.getUserConfiguredModesVsCount(user);
                                    if (configuredModes != null) {
                                        disableMFA = false;
                                        // With exactly one configured mode, disabling is refused
                                        // only when that mode is the Myzoho app mode, since
                                        // removing this device would leave no other usable factor.
                                        if (configuredModes.size() == 1) {
                                            allowedToDisable = !MFAPreference.isMyzohoAppMode(configuredModes.keySet().iterator().next());
                                        } else {
                                            // With several configured modes, disabling is allowed
                                            // only if the auth domain MFA policy lists a mode that
                                            // the user has configured and that is neither the
                                            // Myzoho app mode nor the OneAuth app mode. A null or
                                            // empty policy list keeps it refused.
                                            allowedToDisable = false;
                                            List<String> allowedModeList = com.zoho.accounts.internal.util.Util.getUserAuthDomainMFAPolicyModesList(user);
                                            if (allowedModeList != null && !allowedModeList.isEmpty()) {
                                                for (String allowedMode : allowedModeList) {
                                                    // Policy entries are strings; a non-numeric entry
                                                    // throws NumberFormatException, which the catch
                                                    // converts.
                                                    int mode = Integer.parseInt(allowedMode);
                                                    if (configuredModes.containsKey(mode) && !MFAPreference.isMyzohoAppMode(mode) && !MFAPreference.isOneAuthAppMode(mode)) {
                                                        allowedToDisable = true;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                if (!allowedToDisable) {
                                    // The error text appends the MFAPreference name derived from
                                    // the recovery mode value and the current device's bio type.
                                    throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION).setCustomErrorCode(IAMStatusCode.StatusCode.USER_NOT_ALLOWED_FOR_DISABLE_MFA.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.USER_NOT_ALLOWED_FOR_DISABLE_MFA.getMessage() + " : " + AccountsConstants.MFAPreference.valueOfInt(WebClientUtil.getEquivalentPref(authMode.getIntValue(), current_device.getBioType()))).addCustomData("localized_message", I18NUtil.getMessage("IAM.ONEAUTH.ERROR.ACCESS.PERMISSION"));
                                }
                                // This URI is addressed by account and user only, with no device
                                // token, unlike the per-device URIs used in the mfa path.
                                deviceURI = Accounts.getUserDeviceURI(user.getZaid(), user.getZuid());
                                // The written record drops the primary flag, preference and bio
                                // type to 0, and marks it unverified.
                                deviceURI.PUT(UserDevice.newBuilder().setMode(authMode.getIntValue()).setIsPrimary(false).setPrefOption(0).setBioType(0).setIsVerified(false).build());
                                Accounts.SigninPreferenceURI signinPrefURI = Accounts.getSigninPreferenceURI(user.getZaid(), user.getZuid());
                                AccountsProto.Account.User.SigninPreference preference = signinPrefURI.GET();
                                // Only a default of device is reset to password; any other default
                                // is left as it is.
                                if (preference != null && preference.getDefaultPreference() == SigninPreference.device.getIntValue()) {
                                    signinPrefURI.POSTONPUT(AccountsProto.Account.User.SigninPreference.newBuilder().setDefaultPreference(SigninPreference.password.getIntValue()).build());
                                }
                                // disableMFA is false only when the user has other configured
                                // modes, so MFA stays on and the user is just alerted.
                                if (disableMFA) {
                                    WebClientUtil.changeMFAPreference(user, 0, -1);
                                } else {
                                    AlertUtil.sendMFAUpdateAlert(request, user, 0, -1);
                                }
                                restURI.getRESTRepresentation()
                                        .addCustomProperty("code", IAMStatusCode.StatusCode.DEVICE_MODE_UPDATE_SUCCESS.getCode())
                                        .setMessage(IAMStatusCode.StatusCode.DEVICE_MODE_UPDATE_SUCCESS.getMessage())
                                        .addCustomProperty("localized_message", I18NUtil.getMessage("IAM.ONEAUTH.SUCCESS.DISABLED"));
                                return new WriteResourceObject(restURI);
                            }
                            // Passwordless is refused when the org sign-in policy check returns
                            // anything non-null, or when the auth domain MFA policy exists and has
                            // passwordless disabled. The policy is fetched only when the first
                            // check returns null, because of the short-circuit.
                            case passwordless:
                                MFAPolicy policy = null;
                                if (Authenticator.AuthPolicy.OrgZohoSigninPolicy.checkPolicyAllowed(user, IAMUtil.getCurrentRequest(), new IAMResponse(restURI)) != null || ((policy = Util.getUserAuthDomainMFAPolicy(user)) != null && !policy.getIsPasswordLessEnabled())) {
                                    throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION).setCustomErrorCode(IAMStatusCode.StatusCode.PASSWORD_LESS_SIGNIN_DISABLED.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.PASSWORD_LESS_SIGNIN_DISABLED.getMessage()).addCustomData("localized_message", I18NUtil.getMessage("IAM.ONEAUTH.ERROR.ACCESS.PERMISSION"));
                                }
                                // allowed passwordless requests continue with the mfa device setup
                            case mfa:
                                // A missing bio_type or mode_pref makes the unboxing throw
                                // NullPointerException, which the catch converts.
                                int bioType = (Integer) input.get("bio_type");
                                int modePref = (Integer) input.get("mode_pref");
                                // Permission is checked against the preference derived from the
                                // mfa mode and the requested bio type, so passwordless requests
                                // are checked the same way.
                                if (!com.zoho.accounts.internal.util.Util.isUserAllowedForMfa(user, String.valueOf(WebClientUtil.getEquivalentPref(DeviceAuthMode.mfa.getIntValue(), bioType)))) {
                                    throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION).setCustomErrorCode(IAMStatusCode.StatusCode.USER_NOT_ALLOWED_FOR_MFA.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.USER_NOT_ALLOWED_FOR_MFA.getMessage()).addCustomData("localized_message", I18NUtil.getMessage("IAM.ONEAUTH.ERROR.ACCESS.PERMISSION"));
                                }
                                // The next step depends on the existing primary device: there is
                                // none, the current device is that primary, or another device
                                // holds the primary role.
                                deviceURI = Accounts.getUserDeviceURI(user.getZaid(), user.getZuid()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERDEVICE.IS_PRIMARY, true)).build();
                                primaryDevice = deviceURI.GET();
                                // The user has no primary device yet, so the current device
                                // becomes the primary mfa device with the requested preference.
                                if (primaryDevice == null) {
                                    deviceURI = Accounts.getUserDeviceURI(user.getZaid(), user.getZuid(), current_device.getDeviceTokenApl());
                                    deviceURI.PUT(UserDevice.newBuilder().setMode(DeviceAuthMode.mfa.getIntValue()).setIsPrimary(true).setPrefOption(modePref).setBioType(bioType).build());
                                } else if (current_device.getDeviceToken().equals(primaryDevice.getDeviceToken())) {
                                    // The current device is already primary, so only its
                                    // preference and bio type change. It is updated before the
                                    // query below, which then matches only the non-primary
                                    // devices.
                                    deviceURI = Accounts.getUserDeviceURI(user.getZaid(), user.getZuid(), current_device.getDeviceTokenApl());
                                    deviceURI.PUT(UserDevice.newBuilder().setMode(DeviceAuthMode.mfa.getIntValue()).setPrefOption(modePref).setBioType(bioType).build());
                                    deviceURI = Accounts.getUserDeviceURI(user.getZaid(), user.getZuid()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERDEVICE.IS_PRIMARY, false)).build();
                                    // The GETS before the PUT means the bulk demotion to recovery
                                    // runs only when some non-primary device exists; a null result
                                    // means none.
                                    UserDevice[] devices = deviceURI.GETS();
                                    if (devices != null) {
                                        deviceURI.PUT(UserDevice.newBuilder().setMode(DeviceAuthMode.recovery.getIntValue()).setPrefOption(0).setBioType(0).setIsVerified(Boolean.valueOf(false)).build());
                                    }
                                } else {
                                    // Another device is primary, so its preference and bio type
                                    // are needed for comparison. For a OneAuth V1 primary both
                                    // come from its setup mode, with index 0 as the preference and
                                    // index 1 as the bio type.
                                    int primaryModePref;
                                    int primaryBioType;
                                    if (UserDeviceUtil.isOneAuthV1(primaryDevice)) {
                                        int[] v2MFAPreference = UserDeviceUtil.getV2MFAPreference(primaryDevice.getSetupMode());
                                        primaryModePref = v2MFAPreference[0];
                                        primaryBioType = v2MFAPreference[1];
                                    } else {
                                        primaryModePref = primaryDevice.getPrefOption();
                                        primaryBioType = primaryDevice.getBioType();
                                    }
                                    // Bio types are compared after mapping through
                                    // BioType.getBioType, so two raw values that map to the same
                                    // BioType count as a match. A differing preference alone is
                                    // enough for a mismatch.
                                    boolean isModeMismatch = (modePref != primaryModePref) || (!BioType.getBioType(bioType).equals(BioType.getBioType(primaryBioType)));
                                    if (input.getBoolean("make_primary")) {
                                        // The current device takes over the primary role and
                                        // copies the old primary's setup mode. The extra attribute
                                        // is set on this write only.
                                        Accounts.getUserDeviceURI(user.getZaid(), user.getZuid(), current_device.getDeviceTokenApl())
                                                .addAttribute("exclude.mobile.auth.check", "true")
                                                .PUT(UserDevice.newBuilder()
                                                        .setMode(DeviceAuthMode.mfa.getIntValue())
                                                        .setIsPrimary(true).setPrefOption(modePref)
                                                        .setBioType(bioType)
                                                        .setSetupMode(primaryDevice.getSetupMode())
                                                        .build()
                                                );
                                        UserDeviceUtil.updateUserPreference(primaryDevice, primaryBioType);
                                        if (isModeMismatch) {
                                            // On a mismatch, every device except the current one,
                                            // including the old primary, is demoted to recovery,
                                            // unverified and non-primary. The GETS avoids the bulk
                                            // PUT when no such device exists.
                                            deviceURI = Accounts.getUserDeviceURI(user.getZaid(), user.getZuid()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERDEVICE.DEVICE_TOKEN_APL, Criteria.Comparator.NOT_EQUALS, current_device.getDeviceTokenApl())).build();
                                            UserDevice[] devices = RestProtoUtil.GETS(deviceURI);
                                            if (devices != null) {
                                                RestProtoUtil.PUT(deviceURI, UserDevice.newBuilder().setMode(DeviceAuthMode.recovery.getIntValue()).setPrefOption(0).setBioType(0).setIsVerified(Boolean.valueOf(false)).setIsPrimary(false).build());
                                            }
                                        } else {
                                            // When the modes match, the old primary only loses its
                                            // primary flag and keeps its mfa setup.
                                            Accounts.getUserDeviceURI(user.getZaid(), user.getZuid(), primaryDevice.getDeviceTokenApl()).PUT(UserDevice.newBuilder().setIsPrimary(false).build());
                                        }
                                    } else if (isModeMismatch) {
                                        // Without make_primary, a secondary device must use the
                                        // same preference and bio type as the primary.
                                        throw new ICRESTException(ICRESTErrorCode.INVALID_REQUEST_DATA).setCustomErrorCode(IAMStatusCode.StatusCode.MFA_MODE_MISSMATCH.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.MFA_MODE_MISSMATCH.getMessage()).addCustomData("localized_message", I18NUtil.getMessage("IAM.ONEAUTH.ERROR.INVALID.SECONDARY.MODE"));
                                    } else {
                                        // Modes match, so the current device joins as a
                                        // non-primary mfa device.
                                        Accounts.getUserDeviceURI(user.getZaid(), user.getZuid(), current_device.getDeviceTokenApl()).PUT(UserDevice.newBuilder().setMode(DeviceAuthMode.mfa.getIntValue()).setIsPrimary(false).setPrefOption(modePref).setBioType(bioType).build());
                                    }
                                }
                                // current_device still holds the record read at the start of the
                                // request, so a device just promoted through make_primary also
                                // takes this alert-only path. The preference and MFA change below
                                // run only when the current device became primary with no earlier
                                // primary, or was primary already.
                                if (primaryDevice != null && !current_device.getIsPrimary()) {
                                    AlertUtil.sendMFAUpdateAlert(request, user, 1, WebClientUtil.getEquivalentPref(DeviceAuthMode.mfa.getIntValue(), bioType));
                                } else {
                                    Accounts.SigninPreferenceURI signinPrefURI = Accounts.getSigninPreferenceURI(user.getZaid(), user.getZuid());
                                    AccountsProto.Account.User.SigninPreference signinPref = RestProtoUtil.GET(signinPrefURI);
                                    // mfa mode makes password the default sign-in, while
                                    // passwordless makes the device the default. The preference is
                                    // written only when it is absent or differs.
                                    SigninPreference signinPreference = authMode == DeviceAuthMode.mfa ? SigninPreference.password : SigninPreference.device;
                                    if (signinPref == null || signinPref.getDefaultPreference() != signinPreference.getIntValue()) {
                                        RestProtoUtil.POSTonPUT(signinPrefURI, AccountsProto.Account.User.SigninPreference.newBuilder().setDefaultPreference(signinPreference.getIntValue()).build());
                                    }
                                    // The second argument 1 turns MFA on, as 0 turned it off in
                                    // the recovery path, with the preference derived from the mfa
                                    // mode and bio type.
                                    WebClientUtil.changeMFAPreference(user, 1, WebClientUtil.getEquivalentPref(DeviceAuthMode.mfa.getIntValue(), bioType));
                                }
                                restURI.getRESTRepresentation()
                                        .addCustomProperty("code", IAMStatusCode.StatusCode.DEVICE_MODE_UPDATE_SUCCESS.getCode())
                                        .setMessage(IAMStatusCode.StatusCode.DEVICE_UPDATE_SUCCESS.getMessage())
                                        .addCustomProperty("localized_message", I18NUtil.getMessage("IAM.ONEAUTH.SUCCESS.ENABLED"));
                                return new WriteResourceObject(restURI);
                            // Any other mode falls out of the switch to the INVALID_MODE error.
                            default:
                        }
                    }
                }
                throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_MODE.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_MODE.getMessage()).addCustomData("localized_message", I18NUtil.getMessage("IAM.ONEAUTH.ERROR.INVALID.MFA.MODE"));
            }
            // Only the restrict_signin path reaches this return; every mode path either returns
            // inside the switch or throws.
            return new WriteResourceObject(restURI);
        } catch (Exception e) {
            // The ICRESTExceptions thrown above are also logged here and pass through the same
            // conversion as unexpected failures.
            LOGGER.log(Level.WARNING, "Exception while device mode updating ", e);
            throw com.zoho.accounts.internal.util.Util.getICRESTException(e);
        }
    }
}
