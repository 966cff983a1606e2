/*
 * Keeps an in-memory sign-in counter per username, taken from the request's hip_username
 * attribute, and decides when a HIP challenge is due. Two LRU maps share the username key: one
 * holds the count and the other the time of the last recorded attempt. setUserSignInCount updates
 * both under a lock on the count map, isUnderHIPControl reads them, and clearUserSignInCount
 * removes both. These methods do nothing unless enable.dos.controller is "true", which is the
 * default. Other helpers read throttle counts from DoSController's thread-local access info, or
 * ask BruteForceController about the userTn use case.
 */
package com.adventnet.iam.internal;

import com.adventnet.iam.security.AccessInfo;
import com.adventnet.iam.security.DoSController;
import com.adventnet.iam.security.LRUCacheMap;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.internal.util.AccountsInternalConst;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class DosControllerUtil {
	
	static final Logger LOGGER = Logger.getLogger(DosControllerUtil.class.getName());
	static final LRUCacheMap<String, Object> USER_IP_REQUEST_COUNT_MAP = new LRUCacheMap<String, Object>(5000, 1000, 1, TimeUnit.HOURS);
	private static final LRUCacheMap<String, Long> USER_IP_LOCK_STARTED_TIME = new LRUCacheMap<String, Long>(5000, 1000, 1, TimeUnit.HOURS);

	public static boolean isEnabledDosController() {
		return "true".equals(AccountsConfiguration.getConfiguration("enable.dos.controller", "true"));
	}

	/**
	 * Converts minutes to ms, so the default of 10 gives 600000.
	 */
	public static int getSignInLockPeriodTime() {
		String lockPeriodStr = AccountsConfiguration.getConfiguration("dos.controller.lockperiod", "10");
		return Integer.parseInt(lockPeriodStr) * 1000 * 60;
	}

	public static int getSignInLockDuration() {
		String duration = AccountsConfiguration.getConfiguration("dos.controller.duration", "1");
		return Integer.parseInt(duration) * 1000 * 60;
	}

	public static int getMaxAllowedSignInCount() {
		return Integer.parseInt(AccountsConfiguration.getConfiguration("dos.controller.maxallowed.count", "5"));
	}

	public static boolean isUnderHIPControl(HttpServletRequest request) {		
		return isUnderHIPControl(request, getMaxAllowedSignInCount(), getSignInLockPeriodTime());
	}

	public static boolean isUnderHIPControl(HttpServletRequest request, long limit) {		
		return isUnderHIPControl(request, limit, getSignInLockPeriodTime());
	}

	/**
	 * True only when the count has reached the limit and the last attempt is within duration. Each
	 * new attempt refreshes that time, which extends the lock. For example, with a limit of 5 and
	 * 600000 ms: a fifth attempt 4 minutes ago gives true, while 11 minutes ago clears the counter
	 * and gives false.
	 */
	public static boolean isUnderHIPControl(HttpServletRequest request, long limit, long duration) {
		boolean result = false;
		String userName = (String) request.getAttribute("hip_username");
		if(isEnabledDosController() && Util.isValid(userName) && USER_IP_LOCK_STARTED_TIME.containsKey(userName)) {
			long lockedTime = USER_IP_LOCK_STARTED_TIME.get(userName);
			if (getUserSignInCount(userName) >= limit) {	
				if ((System.currentTimeMillis() - lockedTime) > duration) {
					clearUserSignInCount(userName);
					result = false;
				}
				else {
					result = true;
				}
			}			
		}
		return result;
	}

	/**
	 * The count comes from the single AccessInfo on the thread, using the first key its throttle
	 * rule map yields as the duration. With no entry, or more than one, the count is 0. A start
	 * stage triggers at 4 instead of 5, and any exception gives false.
	 */
	public static boolean isUnderSecurityHIP(HttpServletRequest request, boolean startStage) {
		if(Util.isBruteForceControllerEnabled()) {
			int count;
			try {
				List<AccessInfo> accessInfoList = DoSController.getAccessInfoListFromThreadLocal();
				count = 0;
				if(accessInfoList != null && accessInfoList.size() == 1) {
					AccessInfo accessInfo = accessInfoList.get(0);
					long throttleDuration = accessInfo.getThrottlesRule().getThrottleRuleMap().keySet().iterator().next();
					count = accessInfo.getAccessCount(throttleDuration);
				}
			}
			catch (Exception e) {
				LOGGER.log(Level.WARNING, "Exception while fetching access info in dos controller", e);
				return false;
			}
			int t = 5;// failed login attempts max 5 attempts
			return count >= (startStage ? t-1 : t);
		}
		return false;
	}

	public static int getUserSignInCount(String userName) {
		int count = 0;
		try {
			// A missing entry makes this cast throw, which is caught and read as 0.
			count = (int) USER_IP_REQUEST_COUNT_MAP.get(userName);
		}
		catch (Exception e) {
			count = 0;
		}
		return count < 0 ? 0 : count;
	}

	public static void setUserSignInCount(HttpServletRequest request) {
		setUserSignInCount(request, getSignInLockDuration());
	}

	/**
	 * A gap longer than duration since the last attempt restarts counting at 1. For example, with
	 * the default 60000 ms, attempts 2 minutes apart never pass a count of 1. The lock keeps
	 * concurrent read, increment and write steps in this JVM from losing counts.
	 */
	public static void setUserSignInCount(HttpServletRequest request, long duration) {
		String userName = (String) request.getAttribute("hip_username");
		if(isEnabledDosController() && Util.isValid(userName)) {
			synchronized (USER_IP_REQUEST_COUNT_MAP) {
				int count = getUserSignInCount(userName)+1;
				if (USER_IP_LOCK_STARTED_TIME.containsKey(userName)) {
					long lastAddedTime = USER_IP_LOCK_STARTED_TIME.get(userName);
					if ((System.currentTimeMillis() - lastAddedTime) > duration) {
						count = 1;
					}
				}
				USER_IP_REQUEST_COUNT_MAP.put(userName, count);
				USER_IP_LOCK_STARTED_TIME.put(userName, System.currentTimeMillis());
			}
		}
	}

	public static void clearUserSignInCount(HttpServletRequest request) {
		String userName = (String) request.getAttribute("hip_username");
		clearUserSignInCount(userName);
	}

	/**
	 * Does nothing when the name is blank or the controller is disabled.
	 */
	public static void clearUserSignInCount(String userName) {
		if(Util.isValid(userName) && isEnabledDosController()) {
			if(USER_IP_REQUEST_COUNT_MAP.containsKey(userName)) {
				USER_IP_REQUEST_COUNT_MAP.remove(userName);
			}
			if(USER_IP_LOCK_STARTED_TIME.containsKey(userName)) {
				USER_IP_LOCK_STARTED_TIME.remove(userName);
			}
		}
	}

	/**
	 * True for any action other than allow. False when getAction returns null, such as for an
	 * unregistered use case, empty parameters or a failed cache read.
	 */
	public static boolean isUserTransactionLimitExceeded(String[] params) {
		JSONObject actionJson = BruteForceController.getAction(AccountsInternalConst.AdvanceBruteForceControllerUsecases.userTn.name(), params);
		if(actionJson != null && actionJson.opt("action") != BruteForceController.Action.allow) {
			return true;
		}
		return false;
	}
}
