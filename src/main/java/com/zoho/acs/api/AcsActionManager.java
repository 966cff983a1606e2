/*
 * Keeps a registry of activity types mapped to implementation class names, loaded from
 * configuration when the class is first used, and creates a fresh activity instance by reflection
 * for every call. invoke runs an activity's handleAction on the caller's thread, while restore and
 * callback hand work to one shared fixed-size thread pool. Restore tasks record each fdk in
 * restoreMap as pending and update the shared raised, completed and error counters.
 * removeFromRestoreMap counts a completion and clears the entry, while failures are counted and
 * cleared inside the task itself.
 */
package com.zoho.acs.api;

import com.adventnet.iam.security.UploadedFileItem;
import com.zoho.acs.common.FailedEvent;
import com.zoho.acs.common.exception.ACSException;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/* ACS Action Manger is a facade/repository for all the configured action types */
public class AcsActionManager
{
	/* logger for ACS Action Manager */
	private static final Logger logger = Logger.getLogger(AcsActionManager.class.getName());

	/**
	 * Activity type to fully qualified implementation class name; an unregistered type yields
	 * null, which makes instantiation fail.
	 */
	private static ConcurrentHashMap<String,String> activityMap = new ConcurrentHashMap<String,String>();

	/**
	 * Minimum age in milliseconds, measured from a failed event's evctime header, before its
	 * restore proceeds.
	 */
	private static long delay = ConfManager.getTimeToDelayRestore();

	private static LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
	/**
	 * Core and maximum sizes are equal and the queue is unbounded, so extra restore and callback
	 * tasks wait in the queue instead of being rejected.
	 */
	private static ThreadPoolExecutor thpoolex=new ThreadPoolExecutor(ConfManager.getEventRestoreThreadCount(),ConfManager.getEventRestoreThreadCount(),100,TimeUnit.MILLISECONDS,queue);

	/**
	 * fdk string to activity type for restores that have started but are not yet reported
	 * complete; its size is logged as the pending count.
	 */
	private static ConcurrentHashMap<String,String> restoreMap = new ConcurrentHashMap<String,String>();

	/**
	 * Stays null when no callback class is configured or it fails to load.
	 */
	private static AcsCallbackInterface cb = null;
	/* restore counters */
	private static long restoreRaised;
	private static long restoreCompleted;
	private static long restoreError;

	static { initialize(); restoreRaised = 0L; restoreCompleted=0L; restoreError=0L; }

	/* method to load the properties file as initialization to ACS repo of activities */
	public static boolean initialize() {
		try {
			/* Load the properties into memory */
			Properties props = ConfManager.getAcsActivityProperties();
			// Each property name is an activity type and its value the implementation class;
			// calling initialize again overwrites matching entries but never removes any.
			Enumeration en = props.propertyNames();
			while(en.hasMoreElements()) {
				String type = (String)en.nextElement();
				String impl = props.getProperty(type);
				activityMap.put(type,impl);
			}
           		if(ConfManager.getCallbackClassName() != null){
               			try{
                   			 // The class needs an accessible no-argument constructor and must
                   			 // implement AcsCallbackInterface; a failure is only logged, so
                   			 // initialization still reports success.
                   			 cb = (AcsCallbackInterface)Class.forName(ConfManager.getCallbackClassName()).newInstance();
               			}catch(Exception ex){
                   			 logger.warning("Exception while loading callback class"+ex.getMessage());
                		}
            		}
			logger.info("[ACSAPI] VNR --> AcsActionManager initialized =" + activityMap); // NO I18N
			return true;
		} catch(Exception e) { 
			logger.log(Level.INFO,"[ACSAPI] VNR --> error initializing AcsActionManager, error=" + e.getMessage(),e); // NO I18N
			return false;
		}
	}

	/*
		ACS Action Manager's core method to invoke the action handler
	*/
	public static Object invoke(String activityType,String fdk,String by,String action,Hashtable data, ArrayList<UploadedFileItem> filesList,String accFrom) throws ACSException,ACSActivityException {
		try {
			logger.fine("[ACSAPI] VNR --> AcsActionManager type= " + activityType + " fdk=" + fdk + " by=" + by + " action=" + action + " accFrom=" + accFrom + " data=" + data); // NO I18N
			// A new instance is built per call, so activities keep no state between actions; an
			// unknown type fails here and surfaces as the generic ACSException below.
			AbstractActivity activity = (AbstractActivity)Class.forName(activityMap.get(activityType)).newInstance();
			activity.setType(activityType);
			activity.setFDK(FDK.parse(fdk));
			return activity.handleAction(by,action,data, filesList,accFrom);
		} catch(ACSActivityException aae) {
			// Validation failures pass through unchanged so their message, title and properties
			// reach the caller; any other exception is logged and replaced.
			throw aae;// No I18N
		} catch(Exception e) { 
			logger.log(Level.INFO,"[ACSAPI] VNR --> error invoking handleAction of activity object, activityType=" + activityType + ", fdk=" + fdk + ", by=" + by + ", action=" + action +  ", error=" + e.getMessage(),e); // NO I18N
			throw new ACSException("Unable to invoke action"); // NO I18N
		}
	}

	/*
		ACS Action Manager method to invoke restore on handler */
	public static void restore(FailedEvent fe) {
		 // Returns at once; the restore runs later on a pool thread.
		 thpoolex.execute(new AcsRestoreExecutor(fe));
	}

	/*
		ACS Action Manager callback, runs the callback operation on the pool
	*/
	static void callback(String cbOpr,Hashtable cbData) {
		 thpoolex.execute(new AcsCallbackExecutor(cbOpr,cbData));
	}
	
	static class AcsCallbackExecutor implements Runnable{
		private String cbOpr = null;
		private Hashtable cbData = null;

		private AcsCallbackExecutor(String cbOpr,Hashtable cbData){
			this.cbOpr = cbOpr;
			this.cbData = cbData;
		}

		public void run(){
			try{
				// Only notifyOnNoDevice is acted on; other operation names do nothing, and a null
				// callback object raises an exception that is caught and logged.
				if(new String("notifyOnNoDevice").equals(cbOpr)){
					cb.handleNoDevice((String)cbData.get("user"));
				}
				/* Other callback types have to be handled here */
			}catch(Exception e){
				logger.info("[ACSAPI] VNR --> AcsCallbackExecutor execution failed = " + e.getMessage() + " fe=" + cbData); // NO I18N
			}
		}
	}
	
	static class AcsRestoreExecutor implements Runnable
	{
		private FailedEvent fe = null;
		private String reqid = null;

		public AcsRestoreExecutor(FailedEvent fe) {
			this.fe = fe;
			// Read up front so the finally block can report completion even when the event cannot
			// be processed.
			this.reqid = fe.getHeader("reqid"); // NO I18N
		}

		public void run() {
			try {
				restoreRaised++;
				logger.fine("[ACSAPI] VNR --> AcsActionManager restore fe= " + fe); // NO I18N
				// The sleep occupies this pool thread, so other queued tasks wait longer while all
				// threads are busy.
				delayIfConfigured();
				String activityType = fe.getHeader("actType"); // NO I18N
				FDK fdk = FDK.parse(fe.getHeader("fdk")); // NO I18N

				AbstractActivity activity = (AbstractActivity)Class.forName(activityMap.get(activityType)).newInstance();
				activity.setType(activityType);
				activity.setFDK(fdk);
				// Serialized activity and comment tables are replaced by typed objects, so
				// handleRestore receives an AbstractActivity and a TextComment instead of raw
				// maps.
				if(fe.getData("activity") != null){
					AbstractActivity act = (AbstractActivity)Class.forName(activityMap.get(activityType)).newInstance();
					act.setData((Hashtable)fe.getData("activity")); // NO I18N
					fe.putData("activity",act); // NO I18N
				}
				if(fe.getData("comment") != null){
					TextComment tc = new TextComment();
					tc.setData((Hashtable)fe.getData("comment")); // NO I18N
					fe.putData("comment",tc); // NO I18N
				}

				// Marked pending just before the handler runs; on success the entry stays until
				// removeFromRestoreMap is called.
				restoreMap.put(fdk.toString() , activityType);
				activity.handleRestore(fdk,fe);
			} catch(Exception e) { 
				restoreError++;
				logger.log(Level.INFO,"[ACSAPI] VNR --> AcsActionManager restore error = " + e.getMessage() + " fe=" + fe,e); // NO I18N
				logger.info("[ACSAPI] VNR --> Restore Stats OnError - restore raise/completed/error =" + restoreRaised + "/" + restoreCompleted + "/" + restoreError + " Pending count [" + restoreMap.size() + "] = " + restoreMap); // NO I18N
				restoreMap.remove(fe.getHeader("fdk")); // No I18N
				return;
			} finally {
				// Runs on success and on failure, including after the return above, so the
				// dispatcher hears about every request id.
				AcsEventDispatcher.restoreCompleted(reqid);
			}
		}

		public void delayIfConfigured() { 
			try { 
					long evcElapsed = (System.currentTimeMillis() - Long.parseLong(fe.getHeader("evctime"))); // NO I18N
					// Example: with delay 5000 and evctime 2000 ms ago, the task sleeps 3000 ms; a
					// negative elapsed time, one at or beyond the delay, or a missing or
					// non-numeric header means no wait.
					if(evcElapsed >= 0 && evcElapsed < delay) {
						logger.info("[ACSAPI] VNR --> AcActionManager Restore Delaying by " + (delay - evcElapsed) + " ms"); // NO I18N
						Thread.sleep(delay - evcElapsed);
					}
			} catch(InterruptedException ie) { logger.info("[ACSAPI] VNR --> AcsActionManger restore delay interrupted " + ie.getMessage()); } catch(Exception e) { /* ignore */ }
		}
	}

	/* restore handler helper methods */
	public static void removeFromRestoreMap(String fdk){
		 try {
			 restoreCompleted++;
			 restoreMap.remove(fdk);
			 // Stats are logged on every tenth completion, such as 10, 20 and 30.
			 if(restoreCompleted % 10 == 0 ){
				 logger.info("[ACSAPI] VNR --> Restore Stats - restore raise/completed/error =" + restoreRaised + "/" + restoreCompleted + "/" + restoreError + " Pending count [" + restoreMap.size() + "] = " + restoreMap); // NO I18N
			 }
		 } catch(Exception e) {
		 }
	}
}
