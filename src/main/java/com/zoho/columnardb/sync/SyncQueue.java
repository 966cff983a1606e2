/*
 * Runs database and table sync jobs on two fixed-size thread pools owned by one shared instance,
 * and keeps in-flight jobs in a static concurrent set. Callers hand a SyncDBObject to addDB,
 * addDBAndWaitForResponse or addTable. Each of these first asks AlreadyInQueue whether an
 * equivalent job already exists, and if so waits on that job or returns instead of starting a new
 * one. Table jobs whose cluster and table locks are both free try the secondary pool first and
 * fall back to the default pool. Failure paths release the cluster lock and the set entry through
 * cleanupQueueWithClusterLockAlone, and cleanupQueueSet notifies a caller blocked in addDB.
 */
package com.zoho.columnardb.sync;

import com.zoho.columnardb.controller.util.DataGridInstanceFetchUtil;
import com.zoho.columnardb.controller.util.SyncConfigurationUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.exist.AlreadyInQueue;
import com.zoho.columnardb.sync.exist.AlreadyInQueueNotifyObject;
import com.zoho.columnardb.sync.lock.FallbackControllerLock;
import com.zoho.columnardb.sync.lock.cluster.ClusterLock;
import com.zoho.columnardb.sync.lock.table.TableLock;
import com.zoho.columnardb.sync.lock.thread.ThreadCountLock;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SyncQueue {

	private static final Logger LOGGER = Logger.getLogger(SyncQueue.class.getName());
	
	/**
	 * Bounded work queue of the default pool. Core and maximum sizes are equal, so once every
	 * thread is busy and this queue is full, execute throws RejectedExecutionException instead of
	 * adding threads.
	 */
	private BlockingQueue<Runnable> queue;

	/**
	 * Static, but assigned by the constructor. It doubles as the monitor that addDB waits on and
	 * that cleanupQueueSet notifies.
	 */
	public static Set<SyncDBObject> queueSet;

	/**
	 * Read once per instance from a system property, defaulting to 100; a non-numeric value fails
	 * class initialisation with NumberFormatException.
	 */
	private int queueSize = Integer.parseInt(System.getProperty("coldb.sync.queue.size",  "100"));
	
	private ThreadPoolExecutor threadPoolEx;

	/**
	 * Built eagerly when the class initialises, so the controller thread counts read by the
	 * constructor must already hold their intended values.
	 */
	private static SyncQueue syncQueue = new SyncQueue(); // Singleton
	
	private BlockingQueue<Runnable> qtQueue;

	/**
	 * Secondary pool that addTaskToQTPoolExecutor tries before the default pool. It is static but
	 * created by the singleton's constructor.
	 */
	private static ThreadPoolExecutor qtAloneExecutor;

	private SyncQueue() {
		this.queue = new ArrayBlockingQueue<Runnable>(queueSize);
		// A keep-alive of zero with core equal to maximum means the pool holds a fixed number of
		// threads.
		this.threadPoolEx = new ThreadPoolExecutor(SyncConfigurationUtil.maximumCoreThreadsAllowed, SyncConfigurationUtil.maximumCoreThreadsAllowed, 0l, TimeUnit.SECONDS, queue); 
		this.queueSet = Collections.newSetFromMap(new ConcurrentHashMap<SyncDBObject, Boolean>());
		// Half the main capacity by integer division, e.g. 100 gives 50. A configured size of 1
		// gives 0, which ArrayBlockingQueue rejects with IllegalArgumentException.
		this.qtQueue = new ArrayBlockingQueue<Runnable>(queueSize/2);
		 
		SyncQueue.qtAloneExecutor = new ThreadPoolExecutor(ChangeDataController.noOfWorkerThread, ChangeDataController.noOfWorkerThread, 0l, TimeUnit.SECONDS, qtQueue);
	}

	public static SyncQueue getQueue() {
		return syncQueue;
	}

	
	/**
	 * This method is generic to remove SyncDbObject from the set and also it tries to remove waiting DbObjects dependingTables from the aleady In Queue Map and also clearing the locks.
	 */
	public static void removeFromSet(SyncDBObject syncDBObject) {
		LOGGER.log(Level.INFO, "Removing sync objects from sync queue and cleaning up locks");

		TableLock.removeDependingTablesSyncLockFromMap(syncDBObject);
		
		ClusterLock.removeClusterIpFromMap(syncDBObject.clusterIp, syncDBObject.requestTime, syncDBObject.dbId, syncDBObject.getDependingTablesList(true), syncDBObject.isMaterialize, true, syncDBObject.isSyncLockNeeded);
		
		// The set entry is removed after both lock releases, so a caller woken by the notify finds
		// this job's locks already gone.
		cleanupQueueSet(syncDBObject);
	}
	
	/**
	 * Removes the job from the set and from the AlreadyInQueue map together under the set's
	 * monitor, which notify requires. notify wakes only one addDB caller; any others keep waiting
	 * until their timed wait ends. The thread count is cleaned up outside the monitor.
	 */
	public static void cleanupQueueSet(SyncDBObject syncDBObject) {
		LOGGER.log(Level.INFO, "Cleaning up everything with queue set");
		synchronized(queueSet) {
			queueSet.remove(syncDBObject);
			AlreadyInQueue.removeAlreadyInQueueNotifyObjectFromMap(syncDBObject);
			queueSet.notify();
		}
		ThreadCountLock.cleanupThreadCount(syncDBObject.allowToUpdateThreadCount);
	}

	/**
	 * Failure-path cleanup: releases the cluster connection request details and the set entry,
	 * without the TableLock release that removeFromSet performs.
	 */
	public static void cleanupQueueWithClusterLockAlone(SyncDBObject syncDBObject, boolean isDependingTablesAlreadyInSet) {
		LOGGER.log(Level.INFO, "Cleaning up request details with cluster lock alone");
		ClusterLock.cleanupConnectionRequestDetails(syncDBObject.clusterIp, syncDBObject.requestTime, syncDBObject.dbId, syncDBObject.getDependingTablesList(true), isDependingTablesAlreadyInSet);
		
		cleanupQueueSet(syncDBObject);
	}
	
	/**
	 * Counts only jobs waiting in the default pool's queue, not running jobs or jobs queued in the
	 * secondary pool.
	 */
	public int size() {
		return this.queue.size();
	}

	public void addDBAndWaitForResponse(SyncDBObject obj){
		obj.setResponse(4);
		// Index 0 holds the notify object of an existing equivalent job, or null. Index 3 is the
		// flag passed on as isDependingTablesAlreadyInSet; getAllBooleanFlagsBasedOnType also
		// reads indexes 1 and 2.
		Object[] resultObject = AlreadyInQueue.isAlreadyInSyncQueue(obj);
		AlreadyInQueueNotifyObject alreadyInQueueNotifyObject = resultObject[0] == null ? null :(AlreadyInQueueNotifyObject) resultObject[0];
		
		if(alreadyInQueueNotifyObject == null) {
			try {
				LOGGER.log(Level.INFO, "Executing DB Sync in default executor ");
				synchronized (obj) {
					// Monitor taken before execute, so the job cannot notify until this caller
					// is waiting.
					threadPoolEx.execute(obj);
					// Blocks for queryTableSyncTimeout seconds at most, e.g. 30 gives 30000 ms. A
					// timeout of 0 makes Object.wait block until notified.
					obj.wait(ChangeDataController.queryTableSyncTimeout*1000);
				}
			} catch(RejectedExecutionException ree) {
				// Response 2 marks a rejection by the full default pool.
				obj.setResponse(2); 
				cleanupQueueWithClusterLockAlone(obj, (Boolean) resultObject[3]);
			} catch(Exception ex) {
				// Other exceptions, including an interrupt during the wait, clean up without
				// changing the response.
				cleanupQueueWithClusterLockAlone(obj, (Boolean) resultObject[3]);
				SyncQueue.log(ex);
			}
		} else {
			// Response 3 marks a duplicate; the caller then blocks on the existing job's notify
			// object instead of submitting.
			obj.setResponse(3); 
			AlreadyInQueue.waitForAlreadyInQueueNotifyObjectResponse(obj, alreadyInQueueNotifyObject);
		}
	}

	public void addDB(SyncDBObject obj) {

		boolean isSyncAllowed = false;
		try {
			synchronized(queueSet) {
				do {
					// Admission test, rechecked after every wake-up. Entry is allowed when the set
					// is empty or the job is a default scheduler sync. Backup-node mode allows it
					// while the set holds fewer than the configured count, 8 by default. A
					// read-only grid allows it while the set holds fewer than
					// schedulerMaxQueueCountForRO.
					isSyncAllowed = queueSet.isEmpty() || obj.isDefaultCustomerSchedulerSync || (Boolean.parseBoolean(System.getProperty("coldb.sync.use.backup.node", "false")) && queueSet.size() < Integer.getInteger("coldb.sync.backup.node.queue.size", 8)) || (DataGridInstanceFetchUtil.isReadOnlyDataGrid() && queueSet.size() < ChangeDataController.schedulerMaxQueueCountForRO);
					
					if(!isSyncAllowed) {
						log("Queue is not empty so waiting");
						// Waits schBusyWaitTime minutes per round, e.g. 5 gives 300000 ms, or less
						// if cleanupQueueSet notifies.
						queueSet.wait(ChangeDataController.schBusyWaitTime*60*1000); // wait the busy time or until notified to start the next sync job
					}
				} while(!isSyncAllowed);
			}
		} catch (InterruptedException ie) {
			// After an interrupt, isSyncAllowed is still false, so nothing below runs and the
			// object is neither submitted nor cleaned up.
			SyncQueue.log(ie);
		}

		if (isSyncAllowed){
			boolean isDependingTablesAlreadyInSet = false;
			try {

				log("Queue is empty so going to add this");
				obj.setResponse(0);
				
				Object[] resultObject = AlreadyInQueue.isAlreadyInSyncQueue(obj);
				AlreadyInQueueNotifyObject alreadyInQueueNotifyObject = resultObject[0] == null ? null :(AlreadyInQueueNotifyObject) resultObject[0];
				isDependingTablesAlreadyInSet = (Boolean) resultObject[3];
				
				if(alreadyInQueueNotifyObject == null) {
					obj.syncStartTime = System.currentTimeMillis();
					// Scheduler syncs run in the calling thread, and only when index 3 of the
					// lookup is true; otherwise the locks are released and the call returns. When
					// an equivalent job exists, addDB simply returns without waiting.
					if(obj.isDefaultCustomerSchedulerSync){
						if(isDependingTablesAlreadyInSet) {
							obj.run();
						} else {
							log("table sync is waiting/running for the dependent tables so exiting now");
							cleanupQueueWithClusterLockAlone(obj, isDependingTablesAlreadyInSet);
						}
					} else {
						// Other jobs go to the default pool without waiting for a result; a
						// rejection reaches the catch below, which releases the locks.
						threadPoolEx.execute(obj);
					}				
				}
			} catch (Exception e){
				SyncQueue.log(e);
				cleanupQueueWithClusterLockAlone(obj, isDependingTablesAlreadyInSet);
			}
		}	
	}
	
	
	public void addTableInSchedulerQueue(SyncDBObject obj) {
		
		obj.closeAll();
		// A response of 0, the value addDB sets on admission, is turned into 5. Any other code
		// already set is kept.
		if(obj.getResponse() == 0) {
			obj.setResponse(5);
		}
		// Only scheduler table syncs proceed; they run in the current thread when index 3 of the
		// lookup is true and otherwise release their locks.
		if(obj.isTableSyncScheduler) {
			boolean isDependingTablesAlreadyInSet = false;
			try {				
				Object[] resultObject = AlreadyInQueue.isAlreadyInSyncQueue(obj);
				AlreadyInQueueNotifyObject alreadyInQueueNotifyObject = resultObject[0] == null ? null :(AlreadyInQueueNotifyObject) resultObject[0];
				isDependingTablesAlreadyInSet = (Boolean) resultObject[3];
				
				if(alreadyInQueueNotifyObject == null) {
					if(isDependingTablesAlreadyInSet) {
						LOGGER.log(Level.INFO, "Starting sync in table sync scheduler thread");
						obj.run();
					} else {
						log("table sync is waiting/running for the dependent tables so exiting now");
						cleanupQueueWithClusterLockAlone(obj, isDependingTablesAlreadyInSet);
					}
				}
			} catch (Exception e){
				SyncQueue.log(e);
				cleanupQueueWithClusterLockAlone(obj, isDependingTablesAlreadyInSet);
			}
		}
	}
	
	public void addTable(SyncDBObject obj){
		
		// Scheduler table syncs take the in-thread path and never reach the pools below.
		if(obj.isTableSyncScheduler) {
			addTableInSchedulerQueue(obj);
			return;
		}
		obj.closeAll();
		if(obj.getResponse() == 0) {
			obj.setResponse(5);
		}
		
		Object[] resultObject = AlreadyInQueue.isAlreadyInSyncQueue(obj);
		AlreadyInQueueNotifyObject alreadyInQueueNotifyObject = resultObject[0] == null ? null :(AlreadyInQueueNotifyObject) resultObject[0];
		if(alreadyInQueueNotifyObject == null) {
			try {
				Object[] flagsArray = this.getAllBooleanFlagsBasedOnType(resultObject, obj);
				boolean isVWFlag = (boolean) flagsArray[0];
				boolean waitFlag = (boolean) flagsArray[1];
				boolean isVWForcedFlag = (boolean) flagsArray[2];
				boolean isLessThanCoreThreadsRunning = (boolean) flagsArray[3];
				boolean isClusterIpLockAvailable = (boolean) flagsArray[4];
				boolean isTableLockAvailable = (boolean) flagsArray[5];
				boolean needToFallBackRequestNow = (boolean) flagsArray[6];
				boolean needToWaitForFallBack = (boolean) flagsArray[7];
				// The caller blocks only if the job needs a wait or forced mode applies, and no
				// immediate fallback is due. For example, waitFlag true with
				// needToFallBackRequestNow true gives no wait.
				boolean waitForResponse = (waitFlag || isVWForcedFlag) && !needToFallBackRequestNow;
				// Can be true only for table types 3 and 8, since getAllBooleanFlagsBasedOnType
				// leaves the lock flags false for every other type.
				boolean isAllLocksAvailableExceptThreads = isClusterIpLockAvailable && isTableLockAvailable && !isLessThanCoreThreadsRunning ;
				int queryTableWaitTimeOutInSec = (int) flagsArray[8];
				
				if(obj.isSyncCanBeRunInSameRequestThread()) {
					obj.startSyncInSameRequestThread(isClusterIpLockAvailable, isTableLockAvailable, isLessThanCoreThreadsRunning);
				} else {	
					// The response code for the queued case is worked out before submission;
					// addTaskToExecutor applies it only if the job lands in the default pool.
					addTaskToExecutor(obj, obj.getAlreadyInQueueResponse(!waitForResponse, needToFallBackRequestNow),isAllLocksAvailableExceptThreads);
					waitForSyncResponse(obj, isVWForcedFlag, waitForResponse, needToWaitForFallBack, isTableLockAvailable, queryTableWaitTimeOutInSec);
				}
			} catch(RejectedExecutionException ree) {
				LOGGER.log(Level.SEVERE, "Exception while adding job to main Pool Executor", ree);
				// When the default pool rejects a job, response 17 or 18 is kept while the
				// property is true, its default; any other code becomes the queue-full response.
				if((obj.getResponse() != 17 && obj.getResponse() != 18) || !Boolean.parseBoolean(System.getProperty("coldb.rejected.task.old.data.return", "true"))) {
					obj.setResponseAsQueueFull();
				}
				cleanupQueueWithClusterLockAlone(obj, (Boolean) resultObject[3]);
			} catch(Exception ex) {
				LOGGER.log(Level.SEVERE, "Exception while adding jobs to executor ", ex);
				cleanupQueueWithClusterLockAlone(obj, (Boolean) resultObject[3]);
			}
		} else {
			// A duplicate request waits on the existing job's notify object instead of running
			// again.
			obj.waitForAlreadyInQueueResponse(alreadyInQueueNotifyObject);
		}
	}
	
	private void addTaskToExecutor(SyncDBObject obj, int response, boolean isAllLocksAvailableExceptThreads) {
		boolean isJobAdded = this.addTaskToQTPoolExecutor(obj, isAllLocksAvailableExceptThreads);
		if(!isJobAdded) {
			LOGGER.log(Level.INFO,"adding job to the default executor");
			// The response is set and copied into the notify object shared with duplicate callers
			// before the job is handed to the default pool.
			obj.setResponse(response);
			AlreadyInQueue.setResponseOfAlreadyInQueueNotifyObject(obj);
			this.threadPoolEx.execute(obj);
		}
	}
	
	private boolean addTaskToQTPoolExecutor(SyncDBObject obj, boolean isAllLocksAvailableExceptThreads) {
		if(!isAllLocksAvailableExceptThreads) {
			return false;
		}
		boolean isJobAdded = false;
		// Cleared before execute; a rejected job gets its previous value back.
		boolean previousAllowToUpdateThreadCount = obj.allowToUpdateThreadCount;
		obj.allowToUpdateThreadCount = false;
		try {
			LOGGER.log(Level.INFO,"runs in QT Alone Thread Pool Executor");
			qtAloneExecutor.execute(obj);
			isJobAdded = true;
			// The thread count is adjusted only after the secondary pool accepts the job. A
			// rejection skips the adjustment and returns false, so addTaskToExecutor uses the
			// default pool.
			ThreadCountLock.updateThreadCount("SUB");
		} catch(RejectedExecutionException ree) {
			LOGGER.log(Level.SEVERE, "Exception while adding job to QT Pool Executor", ree);
			obj.allowToUpdateThreadCount = previousAllowToUpdateThreadCount;
		}
		return isJobAdded;
	}
	
	private void waitForSyncResponse(SyncDBObject obj,boolean isVWForcedSync, boolean waitForResponse, boolean isWaitForSyncLock, boolean isTableLockAvailable, int queryTableWaitTimeOutInSec) throws Exception {
		// No blocking when waitForResponse is false. Otherwise the fallback path waits on
		// FallbackControllerLock with the given timeout and table-lock flag; every other case
		// waits on the object itself.
		if(waitForResponse) {
			if(isWaitForSyncLock) {
				FallbackControllerLock.acquireSyncLockForFallBack(obj, queryTableWaitTimeOutInSec, isTableLockAvailable);
			} else {
				obj.waitForSyncResponse(isVWForcedSync);
			}
		}
	}
	
	private Object[] getAllBooleanFlagsBasedOnType(Object[] resultObject, SyncDBObject obj) {
		// Forced mode needs the global switch on, old data disabled, and the user id absent from
		// the '#'-delimited list. For example, id 123 matches only "#123#", so an entry "#1234#"
		// does not exempt it.
		boolean isVWForcedFlag = ChangeDataController.isVWForced && !obj.isOldDataEnabled() && ! ChangeDataController.qaAllowUserToMySql.contains("#" + obj.zuId + "#");
		boolean waitFlag = obj.getSyncWaitFlag();
		// Index 0:isVWFlag, Index 1:waitFlag, Index 2:isVWForcedFlag, Index 3:isLessThanCoreThreadsRunning, Index 4:isClusterIpLockAvailable,
		// Index 5:isTableLockAvailable, Index 6:needToFallBackRequestNow, Index 7:isWaitForSyncLock needed or not, Index 8: queryTableWaitTimeOutInSec
		Object[] flagsArray = {Boolean.FALSE, Boolean.FALSE, isVWForcedFlag, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, ChangeDataController.queryTableSyncTimeout};
		switch(obj.tableType) { 
			case 1:
	            if(obj.syncTableObject.getSyncSubType() == 3 || obj.emailSchedulerResponseTimeOut != null || (!obj.isDataSheetView && (obj.syncTableObject.getSyncSubType() == 1 || obj.syncTableObject.getSyncSubType() == 2))) {
	            	flagsArray[1] = waitFlag;
	            }
	            break;
			case 2:
				// && binds tighter than ||, so the non-cyclic condition applies only to subtype 3;
				// the scheduler-timeout and data-sheet conditions are checked without it.
				if(!obj.syncRelObject.isCyclic && obj.syncRelObject.getSyncSubType() == 3 || obj.emailSchedulerResponseTimeOut != null || (!obj.isDataSheetView && (obj.syncRelObject.getSyncSubType() == 1 || obj.syncRelObject.getSyncSubType() == 2 || obj.syncRelObject.getSyncSubType() == 4))) {
					flagsArray[1] = waitFlag;
				}
				break;
			case 3:
			case 8:
				flagsArray[0] = Boolean.TRUE;
				flagsArray[1] = waitFlag;
				flagsArray[3] = (Boolean) resultObject[1];
				flagsArray[4] = (Boolean) resultObject[2];
				flagsArray[5] = (Boolean) resultObject[3];
				if(obj.tableType == 3 && obj.isMaterialize && obj.isFallbackAllow && !ChangeDataController.isWaitAllowedForQueryTableSync && !obj.isRelatedTablesSync) {
					flagsArray[6] = FallbackControllerLock.needToFallBackRequestNow(obj, (Boolean) resultObject[3], (Boolean) resultObject[2], (Boolean) resultObject[1]);
					flagsArray[7] = Boolean.TRUE;
					// Fallback timeout is one and a half sync timeouts, truncated by integer
					// division, e.g. 20 gives 30 and 21 gives 31.
					flagsArray[8] = (ChangeDataController.syncTimeout*3/2);
				}
				break;
		}
		return flagsArray;
	}
	
	/**
	 * Calls toString, so a null message throws NullPointerException.
	 */
	private static void log(Object msg) {
		LOGGER.log(Level.INFO, msg.toString());
	}
	
	/**
	 * Manual run that submits the same object twice through addDB and logs its response code after
	 * each call.
	 */
	public static void main(String[] args) {
		SyncDBObject syncObj = new SyncDBObject(1l,1l,1l,0);
		getQueue().addDB(syncObj);
		log(syncObj.getResponse());
		getQueue().addDB(syncObj);
		log(syncObj.getResponse());
	}

	
	public static void log(Exception e) {
		LOGGER.log(Level.SEVERE, "Exception Caught on SyncQueue", e);
	}
	
	 public void setCorePoolSize(int corePoolSize){
		this.threadPoolEx.setCorePoolSize(corePoolSize);
		this.log("configured thread pool executor's core size :"+this.threadPoolEx.getCorePoolSize()) ;
	 } 
	 
	 public void setMaximumPoolSize(int maximumPoolSize){
		this.threadPoolEx.setMaximumPoolSize(maximumPoolSize);;
		this.log("configured thread pool executor's max pool size :"+this.threadPoolEx.getMaximumPoolSize());
	 }
	 
	 public void setQtAloneThreadExcecutorPoolSize(int corePoolSize, int maxPoolSize){
		 // When growing, the maximum is raised first so the core size never exceeds it. When
		 // shrinking, the core is lowered first and the maximum after. For example, 4/4 to 8/8
		 // sets max 8, core 8, max 8; 4/4 to 2/2 sets core 2, then max 2.
		 if(maxPoolSize >= qtAloneExecutor.getCorePoolSize()) {
			 qtAloneExecutor.setMaximumPoolSize(maxPoolSize);
		 }
		 qtAloneExecutor.setCorePoolSize(corePoolSize);
		 qtAloneExecutor.setMaximumPoolSize(maxPoolSize);
		 this.log("configured qtAlone thread pool executor's core & max pool size :"+corePoolSize+" , "+maxPoolSize) ;
	 }
	 
	 /**
	  * Returns the live queue and executor the pool uses, so changes made through them affect
	  * scheduling directly.
	  */
	 public BlockingQueue<Runnable> getBlockingQueue(){
		 return queue;
	 }
	 
	 public ThreadPoolExecutor getThreadPoolExecutor(){
		 return threadPoolEx;
	 }
	 
	 public void reInitSyncQueueThreadPools(){
		 // Passes defaultSyncWorkerThreadCount with selector 1, and with selector 2
		 // noOfWorkerThread, the count the secondary pool was built with.
		 ThreadCountLock.resetCorePoolThreads(ChangeDataController.defaultSyncWorkerThreadCount, ChangeDataController.defaultSyncWorkerThreadCount, 1);
		 ThreadCountLock.resetCorePoolThreads(ChangeDataController.noOfWorkerThread, ChangeDataController.noOfWorkerThread, 2);
	 }
 }
