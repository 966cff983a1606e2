/*
 * Acquires, for one sync request, a slot in its cluster IP lock and then the table lock, repeating
 * passes until both are held. Cluster state lives in a ClusterIpNotifyObject from ClusterLock and
 * is read and changed only inside its monitor. On each pass a request takes a connection slot,
 * registers as a waiter and blocks, or polls in timed waits. TableLock.isTableLockAcquired then
 * settles the pass, and a failed pass sleeps 500 ms before retrying.
 */
package com.zoho.columnardb.sync.lock;

import com.zoho.columnardb.sync.SyncDBObject;
import com.zoho.columnardb.sync.lock.cluster.ClusterIpNotifyObject;
import com.zoho.columnardb.sync.lock.cluster.ClusterLock;
import com.zoho.columnardb.sync.lock.table.TableLock;
import com.zoho.columnardb.sync.lock.thread.ThreadCountLock;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Lock
{
	/**
	 * The logger is named after SyncDBObject, so these messages appear under that logger name.
	 */
	private static final Logger LOGGER = Logger.getLogger(SyncDBObject.class.getName());
	
	/**
	 * Never returns false: the loop exits only once the result is true, so a failure surfaces only
	 * as an exception. needToRetryClusterLock makes eligibility depend on being the longest waiter
	 * for this db, not across the cluster.
	 */
	public static boolean isBothClusterAndTableLocksAcquired(String logMsg, int maxConnection, boolean needToRetryClusterLock, SyncDBObject syncObject) throws Exception
	{
		boolean isClusterIpLockAcquired = false;
		
		do
		{
		//Cluster Lock
		Object[] resultObject = ClusterLock.getClusterLockObject(false, "SyncDBObject", syncObject);
		// With no cluster object, the cluster step is skipped. The table lock is tried only on a
		// retry; otherwise the pass sleeps and repeats.
		ClusterIpNotifyObject clusterIpNotifyObject = resultObject[0] == null ? null : (ClusterIpNotifyObject)resultObject[0];
		
		if(clusterIpNotifyObject != null)
		{
			synchronized (clusterIpNotifyObject)
			{
				int clusterIpConnectionCount = clusterIpNotifyObject.getClusterIpConnectionCount();
				if(clusterIpNotifyObject.getNotifyStatus().equals("Waiting"))
				{
					boolean isThisNewOrLongestWaitingObjectForClusterLock = false;
					boolean isThisLongestWaitingObjectForDBLock = false;
					boolean needToWaitForClusterLock = false;

					if(needToRetryClusterLock)
					{
						isThisLongestWaitingObjectForDBLock = clusterIpNotifyObject.isItLongestWaitingObjectForDBLock(syncObject.dbId, syncObject.requestTime);
					}
					else if(syncObject.isSyncLockNeeded)
					{
						// Eligible only below maxConnection and as the earliest waiting time. With
						// max 4, count 3 and waiting set {100,120}, request time 100 qualifies and
						// 120 does not.
						isThisNewOrLongestWaitingObjectForClusterLock = clusterIpConnectionCount < maxConnection && clusterIpNotifyObject.isItLongestWaitingObject(syncObject.requestTime);
						needToWaitForClusterLock = clusterIpNotifyObject.getClusterIpConnectionCount() >= maxConnection;
					}

					// A request that needs no sync lock always takes this branch and never uses a
					// connection slot.
					if(isThisNewOrLongestWaitingObjectForClusterLock || isThisLongestWaitingObjectForDBLock || !syncObject.isSyncLockNeeded) // Acquire the cluster lock
					{
						// Checking the acquired-by record keeps a repeated pass from counting the
						// same request twice.
						if(!clusterIpNotifyObject.isClusterLockAlreadyAcquiredBy(syncObject.requestTime))
						{
							if(syncObject.isSyncLockNeeded)
							{
								int clusterIpCount = clusterIpNotifyObject.getClusterIpConnectionCount() + 1;
								clusterIpNotifyObject.setClusterIpConnectionCount(clusterIpCount);
							}
							clusterIpNotifyObject.addClusterLockAcquiredBy(syncObject.requestTime);
						}
						if(needToRetryClusterLock)
						{
							clusterIpNotifyObject.removeLongestWaitingObjectFromMap(syncObject.dbId, syncObject.requestTime);
						}
						else
						{
							clusterIpNotifyObject.removeWaitingObject(syncObject.requestTime);
						}
						// The request is dropped from the waiting structures so it no longer
						// stands ahead of other waiters.
						clusterIpNotifyObject.removeDBFromClusterLockMap(syncObject.requestTime);
						isClusterIpLockAcquired = true;
						log("Added cluster ip ("+syncObject.clusterIp+" [connection:"+clusterIpNotifyObject.getClusterIpConnectionCount()+")  on set for db "+syncObject.dbId+" set values is "+ClusterLock.clusterIpNotifyMap.keySet().toString()+" for request "+syncObject.requestIDVal+logMsg);
					}
					else if(!isThisNewOrLongestWaitingObjectForClusterLock && !isThisLongestWaitingObjectForDBLock && syncObject.isSyncLockNeeded)
					{
						// At the connection limit the request registers as a waiter and blocks in
						// ThreadCountLock. The cluster lock is not taken on this pass, so the pass
						// ends in the sleep and a new attempt.
						if(needToWaitForClusterLock)
						{
							log("failed to add cluster ip ("+syncObject.clusterIp+") on set for db "+syncObject.dbId+" so put into waiting state for request "+syncObject.requestIDVal+logMsg);
							// Adding request time into cluster ip object's waiting set
							clusterIpNotifyObject.addWaitingObject(syncObject.requestTime);
							
							// Adding this DB and its depending tables into cluster ip object's cluster lock map
							clusterIpNotifyObject.putDBIntoClusterLockMap(syncObject.requestTime, syncObject.dbId, syncObject.getDependingTablesList(true));
							
							// Updating the running status and the core thread count while waiting for the cluster lock
							syncObject.runningStatus = "Waiting for Cluster Lock";
							ThreadCountLock.addCoreThreadWhileWaitingForLock(clusterIpNotifyObject, null, "ClusterLock", syncObject.allowToUpdateThreadCount, syncObject.requestTime);
							
							log("resuming operation for db "+syncObject.dbId+" for Cluster IP ("+syncObject.clusterIp+") for request "+syncObject.requestIDVal+logMsg);
						}
						else
						{
							log("connection count : "+clusterIpConnectionCount+" maxConnection : "+maxConnection+" isItLongestWaitingObject : "+clusterIpNotifyObject.isItLongestWaitingObject(syncObject.requestTime));
							// The timed wait is on unless the system property is set to false.
							// Each 500 ms wait releases the monitor; leaving the loop does not
							// take the lock, and the next pass takes it.
							if(!needToRetryClusterLock && Boolean.parseBoolean(System.getProperty("coldb.enable.clusterlock.timed.waiting", "true")))
							{
								log("Waiting to acquire cluster lock for ip ("+syncObject.clusterIp+") on set for db "+syncObject.dbId);
								//Adding request time into cluster ip object's waiting list
								clusterIpNotifyObject.addWaitingObject(syncObject.requestTime);

								//Adding this DB and its depending tables into cluster ip object's cluster lock map
								clusterIpNotifyObject.putDBIntoClusterLockMap(syncObject.requestTime, syncObject.dbId, syncObject.getDependingTablesList(true));
								syncObject.runningStatus = "Timed Waiting to Acquire Cluster Lock";
								boolean isLockAvailable = false;
								do
								{
									isLockAvailable = clusterIpConnectionCount < maxConnection && clusterIpNotifyObject.isItLongestWaitingObject(syncObject.requestTime);
									if(!isLockAvailable)
									{
										clusterIpNotifyObject.wait(500L);
									}
								} while (!isLockAvailable);
								log("resuming from cluster lock timed waiting block");
							}
						}
					}
				}
			}
		}
		
		// Table Lock
		if(isClusterIpLockAcquired || (!isClusterIpLockAcquired && needToRetryClusterLock))
		{
			// On a retry the table lock is tried even when the cluster step failed, and this
			// pass's result is the table lock's result.
			isClusterIpLockAcquired = TableLock.isTableLockAcquired(logMsg, maxConnection, syncObject);
		}
		
		if(!isClusterIpLockAcquired)
		{
			// Each failed attempt pauses and then tries again until both locks are
			// held.
			Thread.sleep(500L);
		}
		} while(!isClusterIpLockAcquired);
		return isClusterIpLockAcquired;
	}
	
	private static void log(Object msg)
	{
		LOGGER.log(Level.INFO,msg.toString());
	}
}
