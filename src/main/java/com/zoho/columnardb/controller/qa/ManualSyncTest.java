/*
 * A command-line driver that starts one database sync and then checks its result. It sets the
 * server directory, database and user IDs and the controller's instance and node IDs, either from
 * eight arguments or from built-in values. It registers the controller, starts the sync, and polls
 * `TestScheduler.isSyncLock()` every three seconds until it clears. Then it compares per-table row
 * counts between the row store and the columnar store and prints the result.
 */
package com.zoho.columnardb.controller.qa;

import com.zoho.columnardb.admin.ControllerRegister;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.SyncDBObject;

public class ManualSyncTest {
	public static void main(String[] args) throws Exception {
		try {
			// Loads the MySQL and Ingres JDBC drivers.
			Class.forName("com.mysql.jdbc.Driver");
			Class.forName("com.ingres.jdbc.IngresDriver");

			long dbid;
			long zuid;
			long zsoid;
			boolean isSingleController;
			if (args.length == 8) {
				System.setProperty("server.dir", args[0]);
				dbid = Long.parseLong(args[1]);
				zuid = Integer.parseInt(args[2]);
				zsoid = Long.parseLong(args[3]);
				ChangeDataController.instanceID = Integer.parseInt(args[4]);
				ChangeDataController.nodeID = Integer.parseInt(args[5]);
				Integer.parseInt(args[6]);
				Boolean.getBoolean(args[7]);

			} else {

				System.setProperty("server.dir",
						"/home/local/EXAMPLECORP/user-0001/workspace1/columnardb/product_package/");
				dbid = 100000000000000013l;
				zuid = 1200;
				zsoid = 1200;
				int instanceID = 2;
				ChangeDataController.instanceID = instanceID;
				ChangeDataController.nodeID = instanceID;
				isSingleController = false;// run as single/distributed controller
			}

			// registers this node and loads the column store credentials the sync uses
			ControllerRegister.start();
			SyncDBObject syncDBObject = new SyncDBObject(dbid, zuid, zsoid, 0);
			ChangeDataController.dbSync(syncDBObject);
			log("wait for initial sync");
			int i = 0;
			do {
				// Wait for complete sync.
				Thread.sleep(3000);
				// Counts elapsed seconds from the number of sleeps only.
				i += 3;
				log("im in wait for complete sync " + " time taken :" + i + "seconds");
			} while (TestScheduler.isSyncLock());

			log("file comparition start");
			FileComparator fc = new FileComparator(dbid);
			boolean boo = fc.compareFileSize();
			log("status:" + boo);

		} catch (Exception e) {
			e.printStackTrace();
			// A nonzero exit marks the run as failed.
			System.exit(1);
		}
	}

	private static void log(Object msg) {
		System.out.println(System.currentTimeMillis() + " : " + msg);
	}
}
