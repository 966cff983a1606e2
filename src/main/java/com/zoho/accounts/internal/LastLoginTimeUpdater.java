/*
 * Records a user's last web login, password check or OAuth API access time asynchronously. enqueue
 * builds a task and submits it to the audit executor unless the system is read-only; runTask later
 * writes the matching timestamp, plus the login country for web logins, to the user's account
 * properties. Failures at either stage are logged as warnings and never reach the caller.
 */
package com.zoho.accounts.internal;

import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto.Account.User.UserAccountsProperties;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.AccountsInternalConst.UserActivityType;
import com.zoho.accounts.internal.util.IPInfo;
import com.zoho.accounts.internal.util.Util;
import com.zoho.resource.task.TaskExecutor;
import com.zoho.resource.task.TaskExecutor.ExecutorConstants;
import com.zoho.resource.task.TaskRunnable;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LastLoginTimeUpdater extends TaskRunnable {
	private static final Logger LOGGER = Logger.getLogger(LastLoginTimeUpdater.class.getName());

	private String zaid;
	private String zuid;
	private long lastActivityTime;
	private UserActivityType activityType;
	private String lastLoginIPAddress;

	@Override
	public void runTask() {
		try {
			UserAccountsProperties.Builder userAccProp = UserAccountsProperties.newBuilder();
			// Each activity type sets just one timestamp field; any other type still posts the
			// properties with no field set.
			switch (activityType) {
			case WebLogin:
				// A failed country lookup is caught on its own so the login time is still written.
				try {
					IPInfo ipInfo = IPInfo.getIPInfo(lastLoginIPAddress);
					if (ipInfo != null) {
						userAccProp.setLastLoginCountry(ipInfo.getCountryName());
					}
				} catch (Exception e) {
					LOGGER.log(Level.WARNING, "@@@@@LASTLOGINTIMEUPDATER: Exception while updating last logged in country:: {0}", e);
				}
				userAccProp.setLastLoginTime(lastActivityTime);
				break;
				
			case PasswordVerify:
				userAccProp.setLastPasswordVerifiedTime(lastActivityTime);
				break;
				
			case OAuthApi:
				userAccProp.setLastApiAccessTime(lastActivityTime);
				break;
		

			default:
				break;
			}

			Accounts.getUserAccountsPropertiesURI(zaid, zuid).addAttribute("exclude.audit", "true").POSTONPUT(userAccProp.build());
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "@@@@@LASTLOGINTIMEUPDATER: Exception while executing task :: {0}", e);
		}
	}

	public LastLoginTimeUpdater(String zaid, String zuid, long lastActivityTime, String lastLoginIP, UserActivityType activityType) {
		this.zaid = zaid;
		this.zuid = zuid;
		this.lastActivityTime = lastActivityTime;
		this.lastLoginIPAddress = lastLoginIP;
		this.activityType = activityType;
	}

	/**
	 * Shorthand that records the activity as a web login.
	 */
	public static void enqueue(String zaid, String zuid, long time,String lastLoginIP) {
		try {
			enqueue(zaid, zuid, time, lastLoginIP,AccountsInternalConst.UserActivityType.WebLogin);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "@@@@LASTLOGINTIMEUPDATER: Exception while submitting the task :: {0} ", e);
		}
	}

	/**
	 * To update the user Account properties based on user activity Type
	 */
	public static void enqueue(String zaid, String zuid, long lastLoginTime,String lastLoginIP,
			UserActivityType activityType) {
		try {
			// In read-only mode nothing is queued, and the update is skipped without any log
			// entry.
			if (!Util.isReadOnlyMode()) {
				TaskExecutor.getInstance(ExecutorConstants.AuditExecutor).submitTask(
						new LastLoginTimeUpdater(zaid, zuid, lastLoginTime, lastLoginIP, activityType));
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "@@@@LASTLOGINTIMEUPDATER: Exception while submitting the task :: {0} ", e);
		}
	}

}
