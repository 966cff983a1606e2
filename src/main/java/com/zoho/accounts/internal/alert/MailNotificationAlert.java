/*
 * Builds and sends the email versions of the password-changed and password-expiry alerts for one
 * user to one address. Each method fills a JSON template model from the user, the configuration
 * and the string map prepared by AlertUtil. SendAlert runs these methods on the mail alert
 * executor named by getThreadPoolExecutor. Sign-in and MFA alerts fall back to the interface
 * defaults, which throw. Each method catches and logs its own failures, so a bad model value or a
 * mail error never reaches the task runner.
 */
package com.zoho.accounts.internal.alert;

import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.accounts.mail.SendMail;
import com.zoho.resource.task.TaskExecutor;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * This Class is used to send Account's mail Notifications
 *
 */
public class MailNotificationAlert implements NotificationAlert {

	private User user;
	/**
	 * The address mailed to is kept apart from the user's contact email, which is written
	 * separately into the model.
	 */
	private String email;
	private static final Logger LOGGER = Logger.getLogger(MailNotificationAlert.class.getName());


	public MailNotificationAlert(User user, String email) {
		this.user = user;
		this.email = email;
	}

	@Override
	public TaskExecutor.ExecutorConstants getThreadPoolExecutor() {
		return TaskExecutor.ExecutorConstants.MailAlertExecutor;
	}

	/**
	 * This method implementation is used to send Password Change Notifications.
	 * 
	 */
	@Override
	public void sendPasswordChangeAlert(String time, String ipAddress, String userAgent, Map<String, String> data) {
		// Any failure is logged and the mail is skipped. This includes a missing ACCOUNT_TYPE key,
		// which makes AccountType.valueOf throw.
		try {
			JSONObject dataJson = new JSONObject();
			dataJson.put(MailUtil.MailConstants.FIRST_NAME.toString(), user.getDisplayName());
			dataJson.put(MailUtil.MailConstants.EMAIL_ID.toString(), user.getContactEmail());
			DateFormat dateFormat=Util.getDateFormat((Locale) null, user);
			// time is the epoch-millis string from the data map, rendered in the user's own date
			// format.
			dataJson.put("TIME", dateFormat.format(new Date(Util.getLong(time))));
			dataJson.put(MailUtil.MailConstants.IP_ADDRESS.toString(), ipAddress);
			// USER_TFA_DISABLED is the inverse of this user's TFA state, while IS_TFA_ENABLED
			// reports whether TFA configuration is enabled at all.
			dataJson.put("USER_TFA_DISABLED", !Util.isTFAEnabled(user));
			dataJson.put("FORGOT_PASSWORD", Util.getIAMURL()+"/password");
			dataJson.put("IS_TFA_ENABLED", AccountsUtil.isTFAConfigurationEnabled());
			dataJson.put("TFA_HELP_LINK", AccountsConfiguration.getConfiguration("tfa.help.document", "https://www.docs.example/accounts/help/tfa-overview.html"));
			dataJson.put("SUPPORT_EMAIL", AccountsConfiguration.SUPPORT_EMAILID.toStringValue());
			// ORG_ADMIN is copied only when ORG_EMAIL_ID is also present; otherwise the model gets
			// false. A true flag therefore always comes with an admin address.
			if(data.containsKey("ORG_ADMIN") && data.containsKey("ORG_EMAIL_ID")){
			dataJson.put("ORG_ADMIN", Boolean.valueOf(data.get("ORG_ADMIN")));
			dataJson.put("ORG_EMAIL_ID", data.get("ORG_EMAIL_ID"));
			}else{
			dataJson.put("ORG_ADMIN", false);
			}
			dataJson.put("IMG_PATH", com.zoho.accounts.internal.util.Util.getServerHome() + File.separator + ".." + File.separator + "images");
			AccountsConstants.AccountType accountType = AccountsConstants.AccountType.valueOf(data.get("ACCOUNT_TYPE"));
			SendMail sendMail = SendMail.getNewInstance(SendMail.MailType.PASSWORD_CHANGE_NOTIFICATION, email, accountType, dataJson);
			// The mail language falls back to the default language when the user has none set.
			sendMail.setZaid(user.getZaid()).setAppName(data.get("SERVICE_NAME")).setLanguage(user.getLanguage()!=null?user.getLanguage():Util.getDefaultLanguage());
			sendMail.send();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while sending password changed mail alert", e);
		}
	}

	/**
	 * This method implementation is used to send Password Expiry Notifications.
	 * 
	 */
	@Override
	public void sendPasswordExpiryAlert(int policyDays, int expiryDays, Map<String, String> data) {
		try {
			JSONObject json = new JSONObject();
			json.put(MailUtil.MailConstants.FIRST_NAME.toString(), user.getFirstName());
			json.put(MailUtil.MailConstants.ACCOUNT_NAME.toString(), data.get("ACCOUNT_NAME"));
			json.put("PASSWORD_POLICY_DAYS", policyDays);
			json.put("PASSWORD_EXPIRY_REMAINING_DAYS", expiryDays);
			// The reset link is the IAM URL, then the home page of the AaaServer service, then the
			// security password fragment.
			json.put("ACCOUNTS_RESET_PASSWORD_PAGE", Util.getIAMURL() + Util.SERVICEAPI.getService("AaaServer").getHomePage() + "#security/security_pwd");
			json.put("PRIMARY_EMAIL", user.getContactEmail());
			json.put("IMG_PATH", com.zoho.accounts.internal.util.Util.getServerHome() + File.separator + ".." + File.separator + "images");
			json.put("SUPPORT_EMAIL_ID", AccountsConfiguration.SUPPORT_EMAILID.toStringValue());
			SendMail sendMail = SendMail.getNewInstance(SendMail.MailType.PASSWORD_CHANGE_NOTIFY, email,json);
			// Unlike the password-change mail, no default-language fallback is applied here, and
			// the mail goes out through sendInstantMail rather than send.
			sendMail.setLanguage(user.getLanguage());
			sendMail.sendInstantMail();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while sending password expiry mail alert", e);
		}
	}
}
