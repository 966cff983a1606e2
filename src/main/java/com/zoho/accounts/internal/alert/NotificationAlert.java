package com.zoho.accounts.internal.alert;

import com.zoho.resource.task.TaskExecutor;

import java.util.Map;

/**
 * This interface is implemented by Alert Classes where {@link MailNotificationAlert MailNotificationAlert} and {@link PushNotificationAlert PushNotificationAlert}
 *
 */
public interface NotificationAlert {

	/**
	 * This method is used to set ThreadPool Executor For Task
	 * 
	 * @return {@link TaskExecutor.ExecutorConstants}
	 */
	public TaskExecutor.ExecutorConstants getThreadPoolExecutor();

	/**
	 * Override this method to send Signin Alert Notification
	 * 
	 * @param time
	 * @param ipAddress
	 * @param userAgent
	 * @param appName - Will be send only to Mobile Signin Users.
	 */
	public default void sendSigninAlert(String time, String ipAddress, String userAgent, String appName) {
		// Each default throws, so an alert type sent to a class that does not override it fails
		// inside the executor task.
		throw new UnsupportedOperationException("Signin Alert was not supported for the " + this.getClass().getName());
	}

	/**
	 * Override this method to send Password Expiry Alert Notification
	 * 
	 * @param policyDays
	 * @param expiryDays
	 * @param data
	 */
	public default void sendPasswordExpiryAlert(int policyDays, int expiryDays, Map<String, String> data) {
		throw new UnsupportedOperationException("Password Expiry Alert was not supported for the " + this.getClass().getName());
	}
	
	/**
	 * Override this method to send Password Change Alert Notification
	 * 
	 * @param time
	 * @param ipAddress
	 * @param userAgent
	 * @param data
	 */
	public default void sendPasswordChangeAlert(String time, String ipAddress, String userAgent, Map<String, String> data) {
		throw new UnsupportedOperationException("Password Change Alert was not supported for the " + this.getClass().getName());
	}
	
	/**
	 * Override this method to send MFA Update Alert Notification
	 * 
	 * @param time
	 * @param ipAddress
	 * @param userAgent
	 * @param tfaStatus False for disabling else true
	 * @param mode TFA mode
	 */	
	public default void sendMFAUpdateAlert(String time, String ipAddress, String userAgent, boolean tfaStatus, int mode) {
		throw new UnsupportedOperationException("MFA Update Alert was not supported for the " + this.getClass().getName());
	}
}
