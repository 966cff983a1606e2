/*
 * Sends push versions of the sign-in, password-changed, password-expiry and MFA-update alerts to
 * the devices given at construction. Each method looks up a localized title and message for the
 * user and builds a JSON payload. Except for password expiry, the payload comes from
 * getSecretMessage, which adds device, browser, location and formatted time details.
 * PushUtil.sendPush is then called once per device, with the AlertType ordinal as the alert code.
 * SendAlert runs these methods on the push executor named by getThreadPoolExecutor, and every
 * method logs rather than rethrows its failures.
 */
package com.zoho.accounts.internal.alert;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.signin.SigninUtil;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.accounts.internal.util.PushUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.task.TaskExecutor;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * This Class is used to send Account's push Notifications
 *
 */
public class PushNotificationAlert implements NotificationAlert {

	private User user;
	/**
	 * The array is used as given, so an empty array means every method sends nothing.
	 */
	private AccountsProto.Account.User.UserDevice[] devices;
	private static final Logger LOGGER = Logger.getLogger(PushNotificationAlert.class.getName());

	public PushNotificationAlert(User user, AccountsProto.Account.User.UserDevice[] devices) {
		this.user = user;
		this.devices = devices;
	}

	@Override
	public TaskExecutor.ExecutorConstants getThreadPoolExecutor() {
		return TaskExecutor.ExecutorConstants.PushNotifyAlertExecutor;
	}

	/**
	 * This method implementation is used to send Signin Push Notifications
	 * 
	 * @param time
	 * @param ipAddress
	 * @param userAgent
	 * @param appName - Service from where the signin operation was done.
	 */
	@Override
	public void sendSigninAlert(String time, String ipAddress, String userAgent, String appName) {
		String pushMessage = I18NUtil.getMessage(user, "IAM.PUSH.MESSAGE.SIGNIN.ALERT");
		String pushTitle = I18NUtil.getMessage(user, "IAM.PUSH.TITLE.SIGNIN.ALERT");
		// One try wraps the whole loop, so an exception on one device skips the remaining devices.
		// The same payload object is reused for every device.
		try {
			JSONObject secretMessage = getSecretMessage(ipAddress, time, userAgent);
			// When no APP_NAME was in the data map, appName is null and org.json's put leaves the
			// key out.
			secretMessage.put("app_name", appName);
			for (AccountsProto.Account.User.UserDevice device : devices) {
				// The last argument is the AlertType ordinal, so reordering AlertType changes the
				// code each push carries.
				PushUtil.sendPush(device, pushMessage, secretMessage, ipAddress, 1, PushUtil.PushType.ALERT_PUSH.name(), "", pushTitle, "true", "true", PushUtil.PushType.ALERT_PUSH, SendAlert.AlertType.SIGNIN_ALERT.ordinal());
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while sending Signin push alert", e);
		}
	}

	/**
	 * This method implementation is used to send Password Expiry Push Notifications
	 * 
	 */
	@Override
	public void sendPasswordExpiryAlert(int policyDays, int expiryDays, Map<String, String> data) {

		String pushTitle = I18NUtil.getMessage(user, "IAM.PUSH.TITLE.PASSWORD.EXPIRY.ALERT");
		String pushMessage = I18NUtil.getMessage(user, "IAM.PUSH.MESSAGE.PASSWORD.EXPIRY.ALERT");
		// Expiry pushes carry only the zuid and a null IP address, with no location or user-agent
		// lookup.
		JSONObject secretMessage = new JSONObject(); // No need to send Details for Pwd Expiry
		secretMessage.put("zuid", user.getZuid());
		for (AccountsProto.Account.User.UserDevice device : devices) {
			// Each device has its own try here, so one failed push is logged and the loop moves on
			// to the next device.
			try {
				PushUtil.sendPush(device, pushMessage, secretMessage, null, 1, PushUtil.PushType.ALERT_PUSH.name(), "", pushTitle, "true", "true", PushUtil.PushType.ALERT_PUSH, SendAlert.AlertType.PASSWORD_EXPIRY_ALERT.ordinal());
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occured while sending password expiry push alert", e);
			}
		}
	}

	/**
	 * This method implementation is used to send Password Changed Push Notifications
	 * 
	 */
	@Override
	public void sendPasswordChangeAlert(String time, String ipAddress, String userAgent, Map<String, String> data) {
		String pushTitle = I18NUtil.getMessage(user, "IAM.PUSH.TITLE.PASSWORD.CHANGED.ALERT");
		String pushMessage = I18NUtil.getMessage(user, "IAM.PUSH.MESSAGE.PASSWORD.CHANGED.ALERT");
		try {
			JSONObject secretMessage = getSecretMessage(ipAddress, time, userAgent);
			for (AccountsProto.Account.User.UserDevice device : devices) {
				PushUtil.sendPush(device, pushMessage, secretMessage, ipAddress, 1, PushUtil.PushType.ALERT_PUSH.name(), "", pushTitle, "true", "true", PushUtil.PushType.ALERT_PUSH, SendAlert.AlertType.PASSWORD_CHANGED_ALERT.ordinal());
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while sending password changed push alert", e);
		}
	}

	/**
	 * This method implementation is used to send MFA Update Push Notifications
	 * 
	 */
	@Override
	public void sendMFAUpdateAlert(String time, String ipAddress, String userAgent, boolean tfaStatus, int mode) {
		try {
			JSONObject secretMessage = getSecretMessage(ipAddress, time, userAgent);
			// status is DISABLED unless tfaStatus is true, and it is spliced into the message
			// keys. For example, true gives the title key IAM.PUSH.TITLE.MFA.ENABLED.ALERT.
			String status = "DISABLED";
			if (tfaStatus) {
				String modePref = null;
				// For modes the MFAPreference check accepts, the label comes from the preference
				// option of the user's primary device, fetched with an IS_PRIMARY criteria query.
				// Options 0, 1 and 2 each pick one key.
				if (AccountsConstants.MFAPreference.isMyzohoAppMode(mode)) {
					AccountsProto.Account.User.UserDevice device = Accounts.getUserDeviceURI(user.getZaid(), user.getZuid()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERDEVICE.IS_PRIMARY, Boolean.valueOf(true))).build().GET();
					if (device.getPrefOption() == 0) {
						modePref = "IAM.PUSH.NOTIFICATION";
					}
					else if (device.getPrefOption() == 1) {
						modePref = "IAM.SCAN.QR";
					}
					else if (device.getPrefOption() == 2) {
						modePref = "IAM.TOTP.TIME.BASED.OTP";
					}
				} else {
					// Other modes map by number: 0, 1, 6 and 8 each pick a fixed key, and any
					// other value leaves modePref null. For example, mode 0 gives
					// IAM.TFA.SMS.TEXT.MESSAGE.
					if (mode == 0) {
						modePref = "IAM.TFA.SMS.TEXT.MESSAGE";
					} else if (mode == 1) {
						modePref = "IAM.GOOGLE.AUTHENTICATOR";
					} else if (mode == 6) {
						modePref = "IAM.EXO.AUTHENTICATE";
					} else if (mode == 8) {
						modePref = "IAM.YUBIKEY.AUTHENTICATE";
					}
				}
				// The mode label is added only for enabled alerts, so a disable alert carries no
				// mode.
				secretMessage.put("mode", I18NUtil.getMessage(user, modePref));
				status = "ENABLED";
			}
			String pushTitle = I18NUtil.getMessage(user, "IAM.PUSH.TITLE.MFA." + status + ".ALERT");
			String pushMessage = I18NUtil.getMessage(user, "IAM.PUSH.MESSAGE.MFA." + status + ".ALERT");
			for (AccountsProto.Account.User.UserDevice device : devices) {
				PushUtil.sendPush(device, pushMessage, secretMessage, ipAddress, 1, PushUtil.PushType.ALERT_PUSH.name(), "", pushTitle, "true", "true", PushUtil.PushType.ALERT_PUSH, SendAlert.AlertType.MFA_UPDATE_ALERT.ordinal());
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while sending MFA Update push alert", e);
		}
	}
	
	/**
	 * This method is used to return SecretMessage JsonObject.It contains JsonValues like below.
	 * <ul>
	 * <li>Device Name</li>
	 * <li>Browser</li>
	 * <li>Location</li>
	 * <li>City</li>
	 * <li>Country</li>
	 * <li>Date Format</li>
	 * <li>Zuid</li>
	 * <li>Time</li>
	 * </ul>
	 * 
	 * @param ipAddress
	 * @param time
	 * @param userAgent
	 * @return {@link JSONObject}
	 * @throws IAMException
	 */
	private JSONObject getSecretMessage(String ipAddress, String time, String userAgent) throws IAMException {
		// User-agent and location details are added only when these lookups return non-null, so
		// their keys may be missing from the payload.
		JSONObject jsonUserAgent = SigninUtil.getUserAgentDetails(userAgent);
		JSONObject location = SigninUtil.getLocation(ipAddress);
		JSONObject secretMessage = new JSONObject();
		if (jsonUserAgent != null) {
			secretMessage.put("device_name", jsonUserAgent.optString("deviceType").equals("desktop") ? jsonUserAgent.optString("os") : jsonUserAgent.optString("deviceName")); //Desktop doesn't have a name so os is used as device name
			secretMessage.put("browser", jsonUserAgent.optString("browser"));
		}
		if (location != null) {
			secretMessage.put("location", location.optString("region_for_mail"));
			secretMessage.put("city", location.optString("city"));
			secretMessage.put("country", location.optString("country"));
		}
		DateFormat dateFormat = Util.getDateFormat((Locale) null, user);
		// time is kept both as the raw string and formatted in the user's date format.
		secretMessage.put("date_format", dateFormat.format(new Date(Util.getLong(time))));
		secretMessage.put("zuid", user.getZuid());
		secretMessage.put("time", time);
		return secretMessage;
	}
}
