/*
 * Works out which sync flag bit position (1 to 15) a user or workspace uses on this controller
 * node, and assigns a free one when none exists. A static map loaded from the database is reloaded
 * whenever a stored update time is newer than the last load. getBitPosition tries that map, then a
 * direct query, then assignBitPosition. Assignment takes a row lock by retrying an insert into a
 * lock table, picks the lowest unused position, records it with a node mapping in one transaction,
 * and deletes the lock row when done. On-premise builds skip all of this and use the node ID.
 */
package com.zoho.columnardb.sync.flag;

import com.zoho.columnardb.controller.framework.RowStoreTransAdapter;
import com.zoho.columnardb.controller.framework.RowStoreTransHandler;
import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.exception.SyncFlagBitUnAssignedException;
import com.zoho.reports.framework.common.Task;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SyncFlagBitPositionConfig {

	private static final Logger LOGGER = Logger.getLogger(SyncFlagBitPositionConfig.class.getName());
	/**
	 * Maps a user or workspace ID to its bit position for this node. It is shared by all callers
	 * and refilled in place, so the object never changes and also serves as the reload monitor.
	 */
	private static HashMap<Long, Integer> syncFlagBitPositionMap = null;
	/**
	 * Wall-clock millis of the last successful load, compared with the database's update time to
	 * decide on a reload. It stays 0 if the first load fails, so any stored time then triggers a
	 * reload.
	 */
	private static long lastUpdatedTime = 0l;

	static {
		syncFlagBitPositionMap = new HashMap<>();
		initializeCustomerSyncFlagBitPosition();
	}

	/**
	 * Fills the map only with this node's rows; on-premise builds leave it empty because
	 * getBitPosition never reads it there. A failed query is logged and swallowed, and
	 * lastUpdatedTime keeps its old value so a later lookup can try the load again.
	 */
	public static void initializeCustomerSyncFlagBitPosition() {
		if (!ChangeDataController.isOnPremiseBuild) {
			try {
				String query = QueryUtil.getSQLString("GetNodeWiseCustomerSyncFlagBitPosition", new Object[][] { { "NODEID", ChangeDataController.nodeID } });
				SQLQueryAPI.getAsHashmap(query, syncFlagBitPositionMap, 1, 2, false, new RptSlaveAdapter(ChangeDataController.adminCredential));
				lastUpdatedTime = System.currentTimeMillis();
				log("Sync flag bit position map initialized time in millis :: " + lastUpdatedTime);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while initializing sync flag bit configurations", e);
			}
		}
	}

	/**
	 * Reloads the cache when the database reports a change newer than the last load, then looks up
	 * the user ID and falls back to the workspace ID. A null result means neither ID has a cached
	 * position.
	 */
	private static Integer getBitPositionFromMap(long zuId, long dbId) throws Exception {
		String sql = QueryUtil.getSQLString("GetColDBSyncBitFlagUpdatedTime");
		Object updatedTime = SQLQueryAPI.getFirstValue(sql, new RptSlaveAdapter(ChangeDataController.adminCredential));
		if (updatedTime != null && Long.parseLong(updatedTime.toString()) > lastUpdatedTime) {
			// Clear and refill run under the map's monitor so two threads that both see a newer
			// time do not interleave their clear and fill steps.
			synchronized (syncFlagBitPositionMap) {
				syncFlagBitPositionMap.clear();
				initializeCustomerSyncFlagBitPosition();
			}
		}
		Integer bitPosition = syncFlagBitPositionMap.get(zuId);
		if (bitPosition == null) { // To handle downgraded Workspace/Owners
			bitPosition = syncFlagBitPositionMap.get(dbId);
		}
		return bitPosition;
	}

	/**
	 * Returns the node ID on on-premise builds and the fixed position 1 when syncing without flag.
	 * Otherwise it tries the cache, then a direct query over both IDs for this node, and assigns a
	 * new position only when that query also returns nothing.
	 */
	public static int getBitPosition(long zuId, long dbId, boolean isSyncWithFlag) throws Exception {
		if (ChangeDataController.isOnPremiseBuild) {
			return Integer.parseInt(ChangeDataController.nodeID + "");
		} else if (!isSyncWithFlag) {
			return 1;
		}
		Integer bitPosition = getBitPositionFromMap(zuId, dbId);
		// A position stored after the last cache load may be missing from the map, so the database
		// is asked before a new one is assigned.
		if (bitPosition == null) {
			String query = QueryUtil.getSQLString("GetSyncFlagBitID", new Object[][] { { "IDS", new Object[] { zuId, dbId } }, { "NODEID", ChangeDataController.nodeID } });
			Object result = SQLQueryAPI.getFirstValue(query, new RptSlaveAdapter(ChangeDataController.adminCredential));
			if (result == null) {
				bitPosition = assignBitPosition(zuId, dbId);
			} else {
				bitPosition = Integer.parseInt(result.toString());
			}
		}
		log("Sync Flag Bit Position is " + bitPosition);
		return bitPosition;
	}

	private static int assignBitPosition(long zuId, long dbId) throws Exception {
		return assignBitPosition(zuId, dbId, 1);
	}

	/**
	 * retryCount starts at 1 and grows by one with each recursive attempt; when it reaches 15, a
	 * failed transaction is thrown instead of retried.
	 */
	private static int assignBitPosition(long zuId, long dbId, int retryCount) throws Exception {
		int position = 0;
		boolean isLocked = false;
		boolean throwException ;
		int deletedCount = 0;
		// Lock waits last one second each, up to sixty seconds in total, so there are at most 60
		// waits before the stale-lock path runs.
		long totalWaitTime = 60000l;
		long waitTime = 1000l;
		long totalElapsedTime = 0;
		Object lockObj = new Object();

		String query = QueryUtil.getSQLString("GetColDBUserOrDBAloneUserID", new Object[][] { { "ZUID", zuId }, { "DBID", dbId } });
		Object customerID = SQLQueryAPI.getFirstValue(query, new RptSlaveAdapter(ChangeDataController.adminCredential));
		// Only IDs present in the column store can receive a position; null means neither the user
		// nor the workspace was found there.
		if(customerID == null) {
			throw new RuntimeException("User / Workspace is not in ColStore Engine... Might be downgraded");
		}
		Long ID = Long.parseLong(customerID.toString());

		// The loop ends only by the break after a successful insert or by an exception.
		// throwException set to false, after a wait or after a stale lock is deleted, sends it
		// round again.
		do {
			throwException = true;

			try {
				SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("InsertIntoSyncFlagBitLock", new Object[][] { { "ID", ID } }), new RptSlaveAdapter(ChangeDataController.adminCredential));
				isLocked = true;
				break;
			} catch (Exception e) {

				// A message containing the insert statement is taken to mean the lock row already
				// exists; any other failure goes straight to the stale-lock check.
				if (e.getMessage().contains("INSERT INTO ColDBSyncBitLock values")) {
					log("Exception caught while inserting into ColDBSyncBitLock Table for ID = " + ID);

					if (totalElapsedTime < totalWaitTime) {
						synchronized (lockObj) {
							log("put into wait state as ColDBSyncBitLock exception caught and flag set to true for ID = " + ID);
							lockObj.wait(waitTime); // waits for sometime
							log("resuming from wait state off ColDBSyncBitLock wait and repeat ColDBSyncBitLock table insert again for ID = " + ID);
							totalElapsedTime = totalElapsedTime + waitTime;
							throwException = false;
						}
					}
				}

				// Reached once sixty seconds of waiting are used up, or on any other insert error.
				if (throwException) {
					// Clears a lock older than 30 minutes; if none was cleared, the lock is held elsewhere
					deletedCount = SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("DeleteFromSyncFlagBitLockOver30Mins", new Object[][] { { "ID", ID } }), new RptSlaveAdapter(ChangeDataController.adminCredential));
					// If a stale row was deleted, the insert is tried again on the next pass.
					if (deletedCount <= 0 && throwException) {
						throw new SyncFlagBitUnAssignedException("SyncFlagBit is locked by some other controller .. Will be cleared in 30 mins if it is locked for ID :: " + ID, e);
					} else {
						throwException = false;
					}
				}
			}

		} while (isLocked == false || throwException == false);

		try {
			synchronized (ID) {

				query = QueryUtil.getSQLString("GetAssignedBitPositionsForUser", new Object[][] { { "IDS", new Object[] { zuId, dbId } } });
				List assignedBitPositionsList = SQLQueryAPI.getAsList(query, 1, new RptSlaveAdapter(ChangeDataController.adminCredential));

				// Picks the lowest position from 1 to 15 that neither ID uses; for example, with
				// 1, 2 and 4 taken it picks 3. A null list leaves position at 0, which leads to
				// the exception below.
				for (int i = 1; i <= 15; i++) {
					if (assignedBitPositionsList != null && !assignedBitPositionsList.contains(i)) {
						position = i;
						break;
					}
				}

				if (position > 0) {
					try {
						final int freePosition = position;
						RowStoreTransAdapter rowStoreTransAdapter = new RowStoreTransAdapter(ChangeDataController.adminCredential, TransactionOption.EXISTING_OR_CREATE_TXN);
						// Resets any earlier transaction state, then runs the position insert and
						// the node-mapping insert inside one transaction.
						RowStoreTransHandler.INST.setRowStoreTransState(null);
						RowStoreTransHandler.INST.invokeInTransaction(new Task() {
							@Override
							public Object execute(Object callBackData) throws Exception {
								String query = QueryUtil.getSQLString("InsertIntoSyncFlagBitPosition", new Object[][] { { "ID", ID }, { "BIT_POSITION", freePosition } });
								SQLQueryAPI.executeUpdate(query, rowStoreTransAdapter);

								// The generated ID of the new position row becomes the BIT_ID of
								// this node's mapping.
								query = QueryUtil.getSQLString("GetLastInserID", true);
								Object activeBitId = SQLQueryAPI.getFirstValue(query, rowStoreTransAdapter);

								query = QueryUtil.getSQLString("InsertIntoNodeSyncFlagMapping", new Object[][] { { "ID", ID }, { "NODEID", ChangeDataController.nodeID }, { "BIT_ID", Long.parseLong(activeBitId.toString()) } });
								SQLQueryAPI.executeUpdate(query, rowStoreTransAdapter);

								log("SyncFlagBitPosition assigned :: " + freePosition + " for ID ::" + ID);
								return null;
							}
						}, null);
					} catch (Exception e) {
						// On a failed transaction the lock is released and the whole assignment
						// runs again with a fresh list of used positions; the failure on attempt
						// 15 is thrown instead.
						if (retryCount == 15) {
							throw new SyncFlagBitUnAssignedException("Sync Flag Bit Position couldn't be assigned ... Due to all 15 positions were already assigned .. Please check the SyncFlagBitPosition table for ID .." + ID, e);
						} else {
							SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("DeleteFromSyncFlagBitLock", new Object[][] { { "ID", ID } }), new RptSlaveAdapter(ChangeDataController.adminCredential));
							// Cleared because the lock row was already deleted above, so the
							// finally block does not delete it a second time after the recursive
							// call.
							isLocked = false;
							position = assignBitPosition(zuId, dbId, retryCount + 1);
						}
					}
					return position;
				} else {
					throw new SyncFlagBitUnAssignedException("Sync Flag Bit Position couldn't be assigned .... ", "Please check the SyncFlagBitPosition table for further analysis for ID..." + ID);
				}
			}
		} finally {
			// Releases the lock on every exit once it was taken, including thrown exceptions, so
			// the next caller does not have to wait for the 30-minute stale-lock cleanup.
			if (isLocked) {
				SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("DeleteFromSyncFlagBitLock", new Object[][] { { "ID", ID } }), new RptSlaveAdapter(ChangeDataController.adminCredential));
			}
		}
	}

	private static void log(Object msg) {
		LOGGER.log(Level.INFO, msg.toString());
	}

}
