/*
 * Builds one JSON sync document for the calling app's device, taken from the thread-local
 * "CURRENT_USER_DEVICE". The document has the device's own fields, the user's sign-in and MFA
 * state, org MFA and password policies for org users, and the server clock. The user comes from
 * IAMUtil, and the primary device, sign-in preference, OneAuth preference and verified TFA mobile
 * are read through Accounts URIs. When re-auth checking is on, the device's refresh token is still
 * active and the request carries the migration header with a mapped client, the token is cloned to
 * that client and the device record is updated. Any exception is logged and rethrown as an
 * ICRESTException.
 */
package com.zoho.accounts.api.handlers.account.user.device;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OAuthToken;
import com.adventnet.iam.PasswordPolicy;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.internal.IAMResponse;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.signin.Authenticator;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CryptoUtil;
import com.zoho.accounts.internal.util.UserDeviceUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.util.ThreadLocalObjects;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class DeviceLaunchSyncResource extends ICRESTResourceHandler {
	private static final Logger LOGGER = Logger
			.getLogger(DeviceLaunchSyncResource.class.getName());
	/**
	 * The value of this header is treated as an app build type and lowercased into the
	 * configuration key that maps to a new OAuth client.
	 */
	public static final String CLIENTMIGRATIONHEADER = "X-MIG-HEADER";

	/**
	 * Returns a list holding exactly one resource object, the whole sync document, whatever
	 * restURI addresses.
	 */
	public List<ResourceObject> fetchAll(ICRESTUri restURI)
			throws ICRESTException {

		User user = IAMUtil.getCurrentUser();
		// Set earlier on the same thread; the code below reads it without a null check, so it must
		// be present when this handler runs.
		AccountsProto.Account.User.UserDevice device = (AccountsProto.Account.User.UserDevice) ThreadLocalObjects
				.getThreadLocal("CURRENT_USER_DEVICE");
		JSONObject jsonresp = new JSONObject();
		ArrayList<ResourceObject> arrayList = new ArrayList<>();

		try {

			JSONObject deviceJson = new JSONObject();
			// False only while the device is still in recovery mode; any other mode counts as set
			// up.
			deviceJson.put("setup_completed", device.getMode()
					!= AccountsInternalConst.DeviceAuthMode.recovery
							.getIntValue());
			deviceJson.put("is_primary", device.getIsPrimary());
			deviceJson.put("app_version", device.getAppVersion());
			deviceJson.put("app_id", device.getAppId());
			deviceJson.put("apns_mode", device.getApnsMode());
			deviceJson.put("device_type", device.getDeviceType());
			deviceJson.put("device_info", device.getDeviceInfo());
			deviceJson.put("device_name", device.getDeviceName());
			deviceJson.put("os_version", device.getDeviceOsVersion());
			deviceJson.put("raw_device_token", device.getDeviceToken());
			// The token is returned both raw and EAR-encrypted under the same label that is used
			// below to decrypt the stored secret key, which is added only when it is valid.
			String encryptedToken = CryptoUtil.EAREncrypt(
					"accounts.ear.secret.label", device.getDeviceToken(), false);
			deviceJson.put("device_token", encryptedToken);
			if (IAMUtil.isValid(device.getSecretKey())) {
				String secretKey = CryptoUtil.EARDecrypt(
						"accounts.ear.secret.label", device.getSecretKey(),
						false);
				deviceJson.put("secret", secretKey);
			}
			LOGGER.log(Level.FINE,
					"@@@ Encrypted device token : {0}", encryptedToken);

			jsonresp.put("device_details", deviceJson);

			JSONObject userJSON = new JSONObject();
			// The setting defaults to "true" and is compared exactly, so any other value,
			// including "TRUE", skips the refresh-token check and leaves is_reauth unset.
			if ("true".equals(AccountsConfiguration.getConfiguration("reauth.enabled",
					"true"))) {
				OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken refToken = Util.oAuthInternalAPI
						.getRefreshToken(device.getRefreshToken(), true);
				// An inactive token only marks is_reauth and skips migration, so the client must
				// sign in again before any token is cloned.
				if (!OAuth2Util.isActiveToken(refToken)) {
					userJSON.put("is_reauth", true);
				} else {
					userJSON.put("is_reauth", false);
					HttpServletRequest request = IAMUtil.getCurrentRequest();
					if (request != null) {
						String appBuildType = request.getHeader(CLIENTMIGRATIONHEADER);
						if (appBuildType != null) {
							OAuthToken mobileAppToken = AccountsUtil.getCurrentOAuthToken();
							// For client ZID "ABC" and header "Release" the key read is
							// "oauth.one.auth.client.id.abc.release"; with no mapping nothing is
							// migrated.
							String newClientId = AccountsConfiguration.getConfigurationValue(
									"oauth.one.auth.client.id."
									+ mobileAppToken.getClientZID().toLowerCase() + "." + appBuildType.toLowerCase());
							
							if (newClientId != null) {
							
								OAuthResourceProto.OAuthAppGroup.OAuthClient newClient =  Util.oAuthInternalAPI.getOAuthClient(OAuth2Util.getOAuthGroupForClientID(newClientId), newClientId, false);
								// The clone records the caller's address and user agent; the plain
								// new token is returned once in the response, while the device
								// table below keeps only its hash.
								String newRefreshToken = OAuth2Util.cloneRefreshToken(newClient, refToken, true,request.getRemoteAddr(),request.getHeader("User-Agent"));
								userJSON.put("client_id", newClientId);
								userJSON.put("new_refresh_token", newRefreshToken);
								// Migrating the refresh token in the device table
								Accounts.getUserDeviceURI(device.getParent().getZaid(), device.getParent()
										.getZuid(), device.getDeviceTokenApl())
										.PUT(AccountsProto.Account.User.UserDevice.newBuilder()
												.setRefreshToken(OAuth2Util.getTokenHash(newRefreshToken, false)).build());	
							}
						} 
					}
				}
			}

			// The current device is reused if it is primary; otherwise the user's device flagged
			// primary is queried, and a null result leaves the mode at recovery.
			AccountsProto.Account.User.UserDevice primaryDevice = device.getIsPrimary() ? device
					: Accounts.getUserDeviceURI(user.getZaid(), user.getZuid())
							.getQueryString().setCriteria(new Criteria(
									Accounts.RESOURCE.USERDEVICE.IS_PRIMARY,
									true))
							.build().GET();

			int mode = AccountsInternalConst.DeviceAuthMode.recovery.getIntValue();
			if (primaryDevice != null) {
				// V1 devices keep a packed setup mode that is split into preference and biometric
				// type, and they always count as mfa.
				if (UserDeviceUtil.isOneAuthV1(primaryDevice)) {
					int[] v2MFAPreference = UserDeviceUtil
							.getV2MFAPreference(primaryDevice.getSetupMode());
					userJSON.put("mode_pref", v2MFAPreference[0]);
					userJSON.put("bio_type", v2MFAPreference[1]);
					mode = AccountsInternalConst.DeviceAuthMode.mfa.getIntValue();
				} else {
					userJSON.put("mode_pref", primaryDevice.getPrefOption());
					userJSON.put("bio_type", primaryDevice.getBioType());
					mode = primaryDevice.getMode();
				}
				userJSON.put("primary_device_name", primaryDevice.getDeviceName());
			}
			AccountsProto.Account.User.SigninPreference preference = Accounts.getSigninPreferenceURI(
					user.getZaid(), user.getZuid()).GET();
			// MFA is reported as passwordless only when the user's default sign-in preference is
			// the device.
			if (preference != null && mode == AccountsInternalConst.DeviceAuthMode.mfa
								.getIntValue() && preference
									 .getDefaultPreference() == AccountsInternalConst.SigninPreference.device
											.getIntValue()) {
				mode = AccountsInternalConst.DeviceAuthMode.passwordless
						.getIntValue();
			}

			// A non-null result means the restriction applies; otherwise restrict_signin is left
			// out rather than set to false.
			if (Authenticator.AuthPolicy.UserRestrictSignin.checkPolicyAllowed(user,
					IAMUtil.getCurrentRequest(), new IAMResponse(
							restURI)) != null)
				userJSON.put("restrict_signin", true);

			com.zoho.accounts.AccountsProto.Account.User.OneAuthPreference oneAuthPref = (com.zoho.accounts.AccountsProto.Account.User.OneAuthPreference) RestProtoUtil
					.GET(Accounts
					.getOneAuthPreferenceURI(user.getZaid(), user.getZuid()));
			// Without a OneAuth preference record, has_passphrase and tp_secret_sync are left out;
			// passphrase_time appears only with a passphrase.
			if(oneAuthPref != null) {
			boolean hasPassphrase = IAMUtil.isValid(oneAuthPref.getPassPhrase());
			userJSON.put("has_passphrase", hasPassphrase);
			if(hasPassphrase) {
				userJSON.put("passphrase_time", oneAuthPref.getPassPhraseTime());
			}
			userJSON.put("tp_secret_sync", oneAuthPref.getTpSecretSync());
			}
		
			// Only a verified number in TFA mode counts as a backup number.
			AccountsProto.Account.User.UserMobile userMobile = (AccountsProto.Account.User.UserMobile) RestProtoUtil.GET(Accounts.getUserMobileURI(
					user.getZaid(), user.getZuid()).getQueryString()
					.setCriteria(new Criteria(
							Accounts.RESOURCE.USERMOBILE.IS_VERIFIED, true)
									.and(Accounts.RESOURCE.USERMOBILE.MODE,
											AccountsInternalConst.UserMobileMode.TFA_NUMBER
													.getValue()))
					.build());
			userJSON.put("has_backup_number", userMobile != null);
			userJSON.put("mode", mode);
			userJSON.put("mfa_enabled", Util.isTFAEnabled(user));
			

			jsonresp.put("user_details", userJSON);

			JSONObject policyJson = new JSONObject();

			// Non-org users get an empty policies object.
			if (user.isOrgUser()) {
				AccountsProto.Account.AuthDomain.MFAPolicy policy = Util.getUserAuthDomainMFAPolicy(user);
				if (policy != null) {
					JSONObject jo = new JSONObject();
					jo.put("is_enable", policy.getEnable());
					boolean isPasswordless = true;
					// Passwordless stays true when the org sign-in policy check returns a result;
					// only when it returns null is the MFA policy's own flag used.
					if (Authenticator.AuthPolicy.OrgZohoSigninPolicy.checkPolicyAllowed(user,
							IAMUtil.getCurrentRequest(),
							new IAMResponse(restURI)) == null)
						isPasswordless = policy.getIsPasswordLessEnabled();
					jo.put("is_passwordless_enabled", isPasswordless);
					jo.put("allowed_modes", policy.getAllowedModes());
					jo.put("restrict_backup", policy.getRestrictBackup());
					policyJson.put("mfa_policy", jo);
				}
				PasswordPolicy pp = Util.USERAPI
						.getPasswordPolicy(user.getZuid());
				if (pp != null) {
					JSONObject jo = new JSONObject();
					jo.put("max_length", pp.getMaximumPasswordLength());
					jo.put("min_length", pp.getMinimumPasswordLength());
					jo.put("min_special_chars", pp.getMinimumSpecialChars());
					jo.put("min_numeric_chars", pp.getMinimumNumericChars());
					jo.put("mixed_case_enforced", pp.isMixedCaseEnforced());
					jo.put("history", pp.getNumberOfPasswordsToRember());
					policyJson.put("password_policy", jo);

				}
			}

			jsonresp.put("policies", policyJson);

			JSONObject serverJson = new JSONObject();
			// Epoch milliseconds, so the app can measure its clock offset.
			serverJson.put("server_time", System.currentTimeMillis());
			jsonresp.put("server_details", serverJson);

			arrayList.add(new DefaultResourceObject(jsonresp));

			return arrayList;
		}
		catch (Exception e) {
			// ICRESTExceptions thrown inside the block are caught here too and pass through
			// getICRESTException.
			LOGGER.log(Level.WARNING, "Exception while fetching sync", e);
			throw com.zoho.accounts.internal.util.Util.getICRESTException(e);
		}
	}

}
