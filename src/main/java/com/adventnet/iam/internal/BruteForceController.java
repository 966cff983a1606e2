/*
 * Tracks failure counters per use case and parameter value, and maps each counter to an allow,
 * captcha or verify action. register reads thresholds from configuration into a static map. get
 * loads each parameter's counter JSON, either from a local map of counters that reached their
 * strongest action or from the AUDIT memcache. getAction only reads those counters, while
 * increment raises and stores them; both report the strongest action across all parameters. A
 * counter JSON holds "v" (the count), "et" (end of the counting window), "ps" (a sticky earlier
 * action priority) and "pset" (when that sticky state ends).
 */
package com.adventnet.iam.internal;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.security.LRUCacheMap;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.cache.MemCacheUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class BruteForceController {

	/**
	 * Maps each use case to its thresholds in the order register accepted the parameter names.
	 * Callers must pass parameter values in that same order, because get pairs them by position.
	 */
	private static final Map<String, List<BruteForceControllerConstants>> USECASE_PARAMETER_THRESHOLD_MAP = new HashMap<String, List<BruteForceControllerConstants>>();
	/**
	 * Local copies of counters whose count reached the parameter's strongest action, keyed by
	 * memcache key string, so get can skip memcache for them until their "et" passes.
	 */
	private static final LRUCacheMap<String, JSONObject> MAX_THRESHOLD_REACHED_KEYS = new LRUCacheMap<String, JSONObject>(5000, 1000, 1, TimeUnit.HOURS);

	/**
	 * Priorities are compared numerically throughout, and the higher one always wins.
	 */
	public enum Action{
		allow(0), captcha(1), verify(2);
		int priority;
		Action(int priority){
			this.priority = priority;
		}
		public int getPriority() {
			return this.priority;
		}
		/**
		 * Returns null for any number other than 0, 1 or 2.
		 */
		public static Action getAction(int priority) {
			for(Action action : Action.values()) {
				if(action.getPriority() ==  priority) {
					return action;
				}
			}
			return null;
		}
	}

	private static final Logger LOGGER = Logger.getLogger(BruteForceController.class.getName());

	/**
	 * Each parameter's setting must split into exactly five comma fields: window minutes, captcha
	 * count, captcha lock minutes, verify count and verify lock minutes. Any other field count
	 * skips that parameter. The default of all -1 yields a threshold whose strongest action is
	 * allow, and get ignores such thresholds. A use case with no accepted parameter is not put, so
	 * any earlier entry for it stays.
	 */
	public static void register(String usecase, String[] params) {
		List<BruteForceControllerConstants> usecaseThresholds = new ArrayList<BruteForceControllerConstants>();
		for(String paramName : params) {
			String threshold = AccountsConfiguration.getConfiguration("iam."+usecase+"."+paramName+".thresholds", "-1,-1,-1,-1,-1");
			String[] thresholds = threshold.split(",");
			if(thresholds.length == 5) {
				usecaseThresholds.add(new BruteForceControllerConstants(paramName, IAMUtil.getLong(thresholds[0]), IAMUtil.getInt(thresholds[1]), IAMUtil.getLong(thresholds[2]), IAMUtil.getInt(thresholds[3]), IAMUtil.getLong(thresholds[4])));
			}
		}
		if(usecaseThresholds.size() > 0) {
			USECASE_PARAMETER_THRESHOLD_MAP.put(usecase, usecaseThresholds);
		}
	}
	
	/**
	 * Re-reads configuration for every registered use case, using the parameter names it already
	 * holds. register only replaces values for existing keys here, so the key set is not
	 * structurally changed during the loop.
	 */
	public static void reinit() {
		Set<String> usecases = USECASE_PARAMETER_THRESHOLD_MAP.keySet();
		for(String usecase : usecases) {
			List<BruteForceControllerConstants> thresholds = USECASE_PARAMETER_THRESHOLD_MAP.get(usecase);
			ArrayList<String> params = new ArrayList<String>(thresholds.size());
			for (BruteForceControllerConstants threshold : thresholds) {
				params.add(threshold.getParameterName());
			}
			register(usecase, params.toArray(new String[params.size()]));
		}
	}


	/**
	 * Returns a map from cache key to counter JSON, each tagged with "index", the position of its
	 * parameter and threshold. It returns null if a JSONException occurs.
	 */
	private static HashMap<MemCacheKey, JSONObject> get(String usecase, String[] parameters, List<BruteForceControllerConstants> thresholdsList) {
		try {
			HashMap<MemCacheKey, JSONObject> keysWithValues = new HashMap<MemCacheKey, JSONObject>();
			HashMap<MemCacheKey, Integer> keysWithIndex = new HashMap<MemCacheKey, Integer>();
			Iterator<BruteForceControllerConstants> thresholdsIterator = thresholdsList.iterator();
			// Stops at the shorter of the parameter array and the thresholds list. A blank value,
			// or a threshold that can only return allow, gets no entry.
			for(int i = 0; i < parameters.length && thresholdsIterator.hasNext(); i++) {
				BruteForceControllerConstants threshold = thresholdsIterator.next();
				if(Util.isValid(parameters[i]) && threshold.getMaxPriority().getPriority() > Action.allow.getPriority()) {
					JSONObject jsonValue = new JSONObject();
					MemCacheKey key = MemCacheConstants.getBruteForceControllerKey(usecase, threshold.getParameterName(), parameters[i]);
					if(MAX_THRESHOLD_REACHED_KEYS.containsKey(key.toString())) {
						JSONObject val = MAX_THRESHOLD_REACHED_KEYS.get(key.toString());
						// The local copy's window has ended, so it is dropped and re-read from
						// memcache below.
						if(val.optLong("et", 0) < System.currentTimeMillis()) {
							MAX_THRESHOLD_REACHED_KEYS.remove(key.toString());
							keysWithIndex.put(key, i);
						}
						else {
							// The window is still open but the sticky state has lapsed, so the
							// local copy loses "ps" and "pset".
							if(val.has("ps") && val.optLong("pset", 0) < System.currentTimeMillis()) {
								val.remove("ps");
								val.remove("pset");
								MAX_THRESHOLD_REACHED_KEYS.put(key.toString(), val);
							}
							jsonValue = val;
						}
					}
					else {
						keysWithIndex.put(key, i);
					}
					// Each accepted parameter gets an entry even when nothing is stored for it, so
					// callers read it as v = 0.
					jsonValue.put("index", i);
					keysWithValues.put(key, jsonValue);
				}
			}
			if(keysWithIndex.size() > 0) {
				Set<MemCacheKey> keySet = keysWithIndex.keySet();
				MemCacheKey[] keys = keySet.toArray(new MemCacheKey[keySet.size()]);
				Map<String, Object> values = MemCacheUtil.get(MemCacheConstants.AUDIT, keys);
				for(MemCacheKey key : keys) {
					if(values.containsKey(key.toString())) {
						JSONObject value = new JSONObject(values.get(key.toString()).toString());
						// The window has ended but the sticky state is still live, so the count
						// restarts at 0 and keeps "ps". increment then opens a new window because
						// it sees v = 0. Once both have lapsed, the counter is emptied and deleted
						// from memcache.
						if(value.optLong("et", 0) < System.currentTimeMillis()) {
							if(value.optLong("pset", 0) >= System.currentTimeMillis()) {
								value.put("v", 0);
							}
							else {
								value = new JSONObject();
								MemCacheInternalUtil.clear(MemCacheConstants.AUDIT, key);
							}
						}
						else if(value.has("ps") && value.optLong("pset", 0) < System.currentTimeMillis()) {
							value.remove("ps");
							value.remove("pset");
						}
						value.put("index", keysWithIndex.get(key));
						keysWithValues.put(key, value);
					}
				}
			}
			return keysWithValues;
		}
		catch (JSONException e) {
			LOGGER.log(Level.WARNING, "Exception : fetching the data from cache @@@bruteforcecontroller get method", e);
			return null;
		}
	}

	/**
	 * Read-only check. It returns {"action": Action} and, for a non-allow result, "usecase"
	 * holding the winning parameter's name. It returns null for an unregistered use case, null or
	 * empty parameters, or a failed read.
	 */
	public static JSONObject getAction(String usecase, String[] parameters) {
		if(USECASE_PARAMETER_THRESHOLD_MAP.containsKey(usecase) ) {
			List<BruteForceControllerConstants> thresholdsList = USECASE_PARAMETER_THRESHOLD_MAP.get(usecase);
			if(parameters != null &&  parameters.length > 0) {
				HashMap<MemCacheKey, JSONObject> values = get(usecase, parameters, thresholdsList);
				if(values != null) {
					try {					
						JSONObject actionJson = new JSONObject();
						actionJson.put("action", Action.allow);
						for(MemCacheKey key : values.keySet()) {
							JSONObject value = values.get(key);
							BruteForceControllerConstants threshold = thresholdsList.get(value.optInt("index"));
							int val = value.optInt("v", 0);
							Action action = threshold.getAction(val);
							// A live sticky level above the count's own level wins. For example,
							// with captcha at 3 and verify at 5, v = 1 and ps = 2 gives verify.
							if(action.getPriority() < threshold.getMaxPriority().getPriority()) {
								int previousStateAction = value.optInt("ps", 0);
								if(previousStateAction > action.getPriority()) {
									action = Action.getAction(previousStateAction);
								}
							}
							// The comparison is strict, so on equal priorities the key seen first
							// in HashMap iteration keeps the result.
							if(((Action)actionJson.opt("action")).getPriority() < action.getPriority()) {
								actionJson.put("action", action);
								actionJson.put("usecase", threshold.getParameterName());
							}
						}
						return actionJson;
					}
					catch (JSONException e) {
						LOGGER.log(Level.WARNING, "Exception : Get action @@@ bruteforce controller", e);
						return null;
					}
				}
			}
		}
		else {
			LOGGER.log(Level.FINE, "Exception : usecase"+usecase+"is not configured");
		}
		return null;
	}

	/**
	 * The method is synchronized on the class, so increments within this JVM cannot interleave
	 * between the read in get and the memcache write.
	 */
	public static synchronized JSONObject increment(String usecase, String[] parameters) {
		if(USECASE_PARAMETER_THRESHOLD_MAP.containsKey(usecase) ) {
			List<BruteForceControllerConstants> thresholdsList = USECASE_PARAMETER_THRESHOLD_MAP.get(usecase);
			if(parameters != null &&  parameters.length > 0) {
				HashMap<MemCacheKey, JSONObject> values = get(usecase, parameters, thresholdsList);
				if(values == null) {
					return null;
				}
				try {
					JSONObject actionJson = new JSONObject();
					actionJson.put("action", Action.allow);
					for(MemCacheKey key : values.keySet()) {
						JSONObject value = values.get(key);
						BruteForceControllerConstants threshold = thresholdsList.get(value.optInt("index"));
						// Drops the position tag so it is not stored with the counter.
						value.remove("index");
						int val = value.optInt("v", 0);
						Action action = threshold.getAction(val);
						// The first count in a window opens the window at now plus the threshold's
						// duration.
						if(val == 0) {
							value.put("et", (System.currentTimeMillis()+threshold.getDurationInMillis()));
						}
						// Counting stops once the count already gives the strongest action, and
						// the stored counter is left unchanged.
						if(action.getPriority() < threshold.getMaxPriority().getPriority()) {
							val++;
							value.put("v", val);
							Action incAction = threshold.getAction(val);
							int currentStateAction = incAction.getPriority();
							if(value.has("ps")) {
								int previousStateAction = value.optInt("ps", 0);
								// At the same level as the sticky state, the lock is refreshed
								// only when this increment crossed into that level. For example,
								// with a captcha count of 3 and a 5 minute lock, going from v = 2
								// to 3 sets pset to now + 300000.
								if(previousStateAction == currentStateAction) {
									if(incAction != action) {
										value.put("pset", (System.currentTimeMillis()+threshold.getThreshold(currentStateAction)));
									}
								}
								else if(previousStateAction < currentStateAction){
									value.put("ps", currentStateAction);
									value.put("pset", (System.currentTimeMillis()+threshold.getThreshold(currentStateAction)));
								}
								else {
									incAction = Action.getAction(previousStateAction);
								}
							}
							else if(incAction != Action.allow){
								value.put("ps", currentStateAction);
								value.put("pset", (System.currentTimeMillis()+threshold.getThreshold(currentStateAction)));
							}
							// Memcache is written only when the count changed.
							MemCacheInternalUtil.putString(MemCacheConstants.AUDIT, key, value.toString());
							action = incAction ;
						}
						// Once the count gives the strongest action, the counter is kept locally
						// so later gets skip memcache until its "et".
						if(threshold.getAction(val) == threshold.getMaxPriority() && !MAX_THRESHOLD_REACHED_KEYS.containsKey(key.toString())) {
							MAX_THRESHOLD_REACHED_KEYS.put(key.toString(), value);
						}
						if(((Action)actionJson.opt("action")).getPriority() < action.getPriority()) {
							actionJson.put("action", action);
							actionJson.put("usecase", threshold.getParameterName());
						}
					}
					return actionJson;
				}
				catch (JSONException e) {
					LOGGER.log(Level.WARNING, "Exception : Posting the data in redis cache @@@ bruteforce controller", e);
					return null;
				}
			}
		}
		else {
			LOGGER.log(Level.FINE, "Exception : usecase"+usecase+"is not configured");
		}
		return null;
	}
	public static void incrementWithRW(String usecase, String ZUID, int validity) throws IAMException {
		Util.USERAPI.addLastFailureAudit(usecase, ZUID, String.valueOf(System.currentTimeMillis()), validity);
	}

	/**
	 * Returns the lock end time in ms when failures within the last duration minutes reach
	 * allowedFailedAttempts, else -1. For example, lockPeriod 30 and a last failure at T gives T +
	 * 1800000. It also returns -1 when no last failure time is stored, or when no failures were
	 * counted, even with a limit of 0.
	 */
	public static long isFailureLimitReached(String usecase, String ZUID, int lockPeriod, int allowedFailedAttempts, int duration) throws IAMException {
		long failureCount = Util.USERAPI.getFailureAuditCount(usecase, ZUID, String.valueOf(System.currentTimeMillis() - (duration * 60L * 1000) ), String.valueOf(System.currentTimeMillis()));
		if(failureCount > 0 && failureCount >= allowedFailedAttempts) {
			long lockPeriodInMs = (lockPeriod * 60L * 1000);
			String lastFailedAudit = Util.USERAPI.getLastFailedAuditTime(usecase, ZUID);
			if(lastFailedAudit != null) {
				return lockPeriodInMs + IAMUtil.getLong(lastFailedAudit);
			}
		}
		return -1;
	}

	public static void clearFailureAudit(String usecase, String ZUID) throws IAMException {
		Util.USERAPI.resetFailureAttempts(usecase, ZUID);
	}

}
