/*
 * Wraps one alert as an executor task. send builds an instance holding the alert type, the
 * channel-specific NotificationAlert and the string data map, and submits it to the executor that
 * channel names. When the task runs, runTask picks the channel method for the type and reads its
 * arguments from fixed map keys. The keys written by AlertUtil must therefore match the ones read
 * here.
 */
package com.zoho.accounts.internal.alert;

import com.zoho.resource.task.TaskExecutor;
import com.zoho.resource.task.TaskRunnable;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used to send Alerts to User
 *
 */
public class SendAlert extends TaskRunnable {
	
	private AlertType alertType;
	private NotificationAlert notificationAlert;
	private Map<String, String> data;
	private static final Logger LOGGER = Logger.getLogger(SendAlert.class.getName());
	
	/**
	 * Alert Types
	 *
	 */
	public static enum AlertType {
		/**
		 * Ordinals are sent as the push alert code, so the order of these constants matters.
		 */
		SIGNIN_ALERT, PASSWORD_CHANGED_ALERT, PASSWORD_EXPIRY_ALERT,  MFA_UPDATE_ALERT
	}

	private SendAlert(AlertType alertType, NotificationAlert notificationAlert, Map<String, String> data) {
		this.alertType = alertType;
		this.notificationAlert = notificationAlert;
		this.data = data;
	}

	@Override
	public void runTask() {
		switch (alertType) {
		case SIGNIN_ALERT:
			// A channel that does not override the method for this type throws
			// UnsupportedOperationException from the interface default.
			notificationAlert.sendSigninAlert(data.get("TIME"), data.get("IP_ADDRESS"), data.get("USER_AGENT"), data.get("APP_NAME"));//APP_NAME optional param
			break;
		case PASSWORD_CHANGED_ALERT:
			notificationAlert.sendPasswordChangeAlert(data.get("TIME"), data.get("IP_ADDRESS"), data.get("USER_AGENT"), data);
			break;
		case PASSWORD_EXPIRY_ALERT:
			// Numbers travel as strings and are parsed back here. A missing key or a value outside
			// int range makes Integer.valueOf throw.
			notificationAlert.sendPasswordExpiryAlert(Integer.valueOf(data.get("PASSWORD_POLICY_DAYS")), Integer.valueOf(data.get("PASSWORD_EXPIRY_REMAINING_DAYS")), data);
			break;
		case MFA_UPDATE_ALERT:
			notificationAlert.sendMFAUpdateAlert(data.get("TIME"), data.get("IP_ADDRESS"), data.get("USER_AGENT"), Boolean.valueOf(data.get("STATUS")), Integer.valueOf(data.get("MODE")));
			break;
		}
	}

	/**
	 * Submits the alert notification task to the alert's executor
	 * 
	 * @param alertType - {@link AlertType}
	 * @param notificationAlert - {@link NotificationAlert}
	 * @param data
	 */
	public static void send(AlertType alertType, NotificationAlert notificationAlert, Map<String, String> data) {
		SendAlert sendAlert = new SendAlert(alertType, notificationAlert, data);
		// Submission failures are logged and not rethrown, so callers cannot tell that the alert
		// was dropped.
		try {
			TaskExecutor.getInstance(notificationAlert.getThreadPoolExecutor()).submitTask(sendAlert);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured in sending alert notification", e);
		}
	}
			
}
