/*
 * Sends account alerts (MFA update, sign-in, password changed, password expiry) to a user. Each
 * entry point gathers the alert details into a string map, such as time, IP address and user
 * agent, from the request bound to the current thread or from a sign-in token. It then hands the
 * map and a push or mail NotificationAlert to SendAlert.send, which runs the matching channel
 * method later on a pool thread. Sign-in and MFA alerts go only to the user's devices. Password
 * alerts go to the devices and then by mail whenever the user has a contact email.
 */
package com.zoho.accounts.internal.alert;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.UserDeviceUtil;
import com.zoho.data.AccountsDataObject;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * This Class is used to send Account's alert Notifications.
 *
 */
public class AlertUtil {

	private static final Logger LOGGER = Logger.getLogger(AlertUtil.class.getName());
	
	
	/**
	 * This function is used to send MFAUpdate Notifications
	 * 
	 * @param request
	 * @param user - {@link User}
	 * @param tfaStatus
	 * @param mode
	 * @return
	 */
	public static boolean sendMFAUpdateAlert(HttpServletRequest request, User user, int tfaStatus, int mode) {
		// Returns false when the user has no device array or any step throws. It returns true once
		// the task is handed to SendAlert.send, which logs submission failures itself instead of
		// throwing, so true does not mean a push was delivered.
		try {
			AccountsProto.Account.User.UserDevice[] devices = UserDeviceUtil.getAllUserDevice(user);
			// A null device array ends the call before any map is built. An empty array still goes
			// through, and the push loop then sends nothing.
			if (devices == null) {
				return false;
			}
			Map<String, String> data = new HashMap<>();
			long time = System.currentTimeMillis();
			data.put("TIME", String.valueOf(time));
			data.put("IP_ADDRESS", request.getRemoteAddr());
			// tfaStatus becomes a string flag: 0 gives "false" and any other value, such as 2,
			// gives "true". SendAlert parses it back with Boolean.valueOf.
			data.put("STATUS", tfaStatus == 0 ? "false" : "true");
			data.put("MODE", String.valueOf(mode));
			data.put("USER_AGENT", request.getHeader("User-Agent"));
			
			NotificationAlert alert = new PushNotificationAlert(user, devices);
			SendAlert.send(SendAlert.AlertType.MFA_UPDATE_ALERT, alert, data);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured in sending MFAUpdateAlert", e);
			return false;
		}
		return true;
	}

	/**
	 * This function is used to send Signin Alert Notifications
	 * 
	 * @param zuid
	 * @param iamUserADT
	 */
	public static void sendSigninAlert(String zuid, Object iamUserADT) {
		try {
			User user = Util.USERAPI.getUserFromZUID(zuid);
			// Unknown ZUIDs and client portal users get no sign-in alert.
			if (user == null || user.isClientPortalUser()) {
				return;
			}
			AccountsProto.Account.User.UserDevice[] devices = UserDeviceUtil.getAllUserDevice(user);
			if (devices == null) {
				return;
			}
			String userAgent = null, ipAddress = null;
			long time = -1L;
			// The token may be either a data-object row or a proto builder. For any other type,
			// time stays -1 and the IP address and user agent stay null, and these values are
			// still sent.
			if (iamUserADT instanceof AccountsDataObject.IAMUserAllDomainsToken) {
				AccountsDataObject.IAMUserAllDomainsToken userADT = (AccountsDataObject.IAMUserAllDomainsToken) iamUserADT;
				userAgent = userADT.getUserAgent();
				ipAddress = userADT.getIpAddress();
				time = userADT.getCreatedTime();
			} else if (iamUserADT instanceof AccountsProto.Account.User.UserAllDomainsToken.Builder) {
				AccountsProto.Account.User.UserAllDomainsToken.Builder userADT = (AccountsProto.Account.User.UserAllDomainsToken.Builder) iamUserADT;
				userAgent = userADT.getUserAgent();
				ipAddress = userADT.getIpAddress();
				time = userADT.getCreatedTime();
			}
			HttpServletRequest request = IAMUtil.getCurrentRequest();
			Map<String, String> data = new HashMap<>();
			String clientID;
			// APP_NAME is added only when the request carries a valid IAM_CID whose client type is
			// mobile app or SSO mobile app. Otherwise SendAlert passes a null app name.
			if (IAMUtil.isValid(clientID = request.getParameter("IAM_CID"))) {
				OAuthResourceProto.OAuthAppGroup.OAuthClient authClient = OAuth2Util.getClientFromClientID(clientID);
				if (authClient != null && (authClient.getClientType() == AccountsInternalConst.OAuthConstants.OAuthClientType.MOBILE_APP.getType() || authClient.getClientType() == AccountsInternalConst.OAuthConstants.OAuthClientType.SSO_MOBILEAPP.getType())) {
					data.put("APP_NAME", authClient.getClientName());
				}
			}
			data.put("TIME", String.valueOf(time));
			data.put("IP_ADDRESS", ipAddress);
			data.put("USER_AGENT", userAgent);
			NotificationAlert notificationAlert = new PushNotificationAlert(user, devices);
			SendAlert.send(SendAlert.AlertType.SIGNIN_ALERT, notificationAlert, data);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured in sending SigninAlert", e);
		}
	}
	
	/**
	 * This function is used to send Password Change Notifications.
	 * 
	 * @param user - {@link User}
	 * @param time
	 * @param appName - SIGNIN Service
	 * @param accountType - {@link com.zoho.accounts.AccountsConstants.AccountType}
	 */
	public static void sendPasswordChangeAlert(User user,long time,String appName,String accountType){
		Map<String,String> params = new HashMap<String, String>();
		params.put("TIME",String.valueOf(time));
		// IP address and user agent come from the request bound to the current thread, and these
		// three keys are read by both the push and the mail alerts.
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		params.put("IP_ADDRESS", request.getRemoteAddr());
		params.put("USER_AGENT", request.getHeader("User-Agent"));
		// Push failures are logged here and do not stop the mail alert below.
		try {
		AccountsProto.Account.User.UserDevice[] devices = UserDeviceUtil.getAllUserDevice(user);
		if(devices != null){
		NotificationAlert pushNotificationAlert = new PushNotificationAlert(user, devices);
		SendAlert.send(SendAlert.AlertType.PASSWORD_CHANGED_ALERT, pushNotificationAlert, params);
		}
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured in sending PasswordChangeAlert", e);
		}
		// The mail alert does not depend on devices: it is sent whenever the user has a contact
		// email.
		String email = user.getContactEmail();
		if(email != null){
		boolean isOrgAdmin = false;
		User currentUser = IAMUtil.getCurrentUser();
		// ORG_ADMIN is true only for an org user whose ZOID and ZUID both match the signed-in
		// user's. A non-org user always gets false.
		if(user.isOrgUser()){
			isOrgAdmin = currentUser != null && user.getZOID() == currentUser.getZOID() && currentUser.getZuid().equals(user.getZuid());
		}
		// These mail-only keys are added to the same map already handed to the push task, whose
		// password-change handler does not read its data map.
		params.put("ORG_ADMIN", String.valueOf(isOrgAdmin));
		// ORG_EMAIL_ID is added only with a true ORG_ADMIN, and the mail alert copies ORG_ADMIN
		// only when both keys are present.
		if(isOrgAdmin){
			params.put("ORG_EMAIL_ID", currentUser.getContactEmail());
		}
		params.put("ACCOUNT_TYPE", accountType);
		params.put("SERVICE_NAME", appName);
		NotificationAlert mailNotificationAlert = new MailNotificationAlert(user, email);
		SendAlert.send(SendAlert.AlertType.PASSWORD_CHANGED_ALERT, mailNotificationAlert, params);
		}
	}
	
	/**
	 * This function is used to send Password Expiry Notifications.
	 * 
	 * @param user - {@link User}
	 * @param accountName
	 * @param passExpiryDay
	 * @param remainingDays
	 */
	public static void sendPasswordExpiryAlert(User user,String accountName,int passExpiryDay,long remainingDays){
		Map<String,String> params = new HashMap<String, String>();
		// remainingDays is a long stored as text, and SendAlert parses it back with
		// Integer.valueOf.
		params.put("PASSWORD_POLICY_DAYS", String.valueOf(passExpiryDay));
		params.put("PASSWORD_EXPIRY_REMAINING_DAYS", String.valueOf(remainingDays));
		try {
			AccountsProto.Account.User.UserDevice[] devices = UserDeviceUtil.getAllUserDevice(user);
			if(devices != null) {
				NotificationAlert pushNotificationAlert = new PushNotificationAlert(user, devices);
				SendAlert.send(SendAlert.AlertType.PASSWORD_EXPIRY_ALERT, pushNotificationAlert, params);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured in sending PasswordChangeAlert", e);
		}
		String email = user.getContactEmail();
		if(email != null){
			// ACCOUNT_NAME is read only by the mail alert, so it is added after the push task is
			// submitted.
			params.put("ACCOUNT_NAME", accountName);
			NotificationAlert mailNotificationAlert = new MailNotificationAlert(user, email);
			SendAlert.send(SendAlert.AlertType.PASSWORD_EXPIRY_ALERT, mailNotificationAlert, params);
		}
	}
}
