/*
 * Starts an embedded Tomcat (Catalina) instance, then the controller's background jobs. main
 * redirects standard output and error to SysLogStream, calls ControllerRegister.start and starts
 * Tomcat. It then creates a java.util.Timer per task; which tasks run depends on static engine
 * flags in ChangeDataController and on whether the data grid is read-write. start refuses to
 * launch when the first Connector port in conf/server.xml under server.dir cannot be bound.
 */
package com.zoho.columnardb.admin;

import com.adventnet.iam.security.SecurityUtil;
import com.zoho.columnardb.controller.util.CStoreDBStatsCollector;
import com.zoho.columnardb.controller.util.ClusterWiseJobScheduler;
import com.zoho.columnardb.controller.util.DataGridInstanceFetchUtil;
import com.zoho.columnardb.controller.util.DowngradedUsersDataDeletionTask;
import com.zoho.columnardb.controller.util.FrequentlyUpdatedTablesRewriteScheduler;
import com.zoho.columnardb.controller.util.GeoDataPopulator;
import com.zoho.columnardb.controller.util.MetaTableRewriteScheduler;
import com.zoho.columnardb.controller.util.PropsLoader;
import com.zoho.columnardb.controller.util.QueryTableMaterializer;
import com.zoho.columnardb.controller.util.SyncScheduler;
import com.zoho.columnardb.controller.util.SyncedFilesCleaner;
import com.zoho.columnardb.controller.util.SysLogStream;
import com.zoho.columnardb.controller.util.TableRewriteScheduler;
import com.zoho.columnardb.controller.util.TableStatsGenerationScheduler;
import com.zoho.columnardb.controller.util.TableSyncScheduler;
import com.zoho.columnardb.controller.util.UnusedTablesCleanupScheduler;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.dataCache.DataCacheScheduler;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import org.apache.catalina.startup.Catalina;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TomcatServer
{
        /**
         * Assigned only in start, so stop does nothing until Catalina has been created.
         */
        private Catalina cl=null;
        private static final Logger LOGGER = Logger.getLogger(TomcatServer.class.getName());
        /**
* Start Tomcat instance
*/
public void start() throws Exception
        {
        	// Checks the port before Catalina is created, so a busy port leaves cl null.
        	if(!checkTomcatPort(System.getProperty("server.dir") + File.separator + "conf"+File.separator+"server.xml"))
    		{
    			throw (new Exception("The port is in use. Tomcat may be running already."));
    		}

		cl = new Catalina();
		// Web apps get the current thread's context loader as parent, so the launcher's classes
		// are visible to them.
		cl.setParentClassLoader(Thread.currentThread().getContextClassLoader());
		cl.start();
		

}
/**
* Stop Tomcat instance
*/
public void stop() throws Exception {
	if(cl!=null){
		cl.stop();
	}	
}
/**
 * Returns false when server.xml has no Connector or the port is taken; throws when the file is
 * missing or fails to parse.
 */
private boolean checkTomcatPort(String fileName) throws Exception
{
		boolean isFree=false;


		File serverxml = new File(fileName);
		if(!serverxml.exists()){
			throw new FileNotFoundException("Specified File Not Found :: [" +fileName+"]");
		}

		// A parse failure is logged with a hint to restore the backup copy, then rethrown to the
		// caller.
		DocumentBuilder  docBuilder = SecurityUtil.getDocumentBuilder();
		Document doc;
		try {
			doc = docBuilder.parse(serverxml);
		} catch (Exception e) {
			log(serverxml.getName()+" might be corrupted. Kindly move [conf/"+serverxml.getName()+".backup] as [conf/server.xml] and start the server again.");
			throw e;
		}

			Element root = doc.getDocumentElement();
			NodeList connList = root.getElementsByTagName("Connector");
			int length = connList.getLength();
			if(length>0)
			{
					// Only the first Connector in document order is checked.
					Element connectorEl = (Element) connList.item(0);
					String portStr = connectorEl.getAttribute("port");
					// An absent port attribute reads as "", which makes parseInt throw.
					int origPort = Integer.parseInt(portStr);
					isFree = isPortFree(origPort);
			}

			return isFree;
}

public static boolean isPortFree(int port)
{
	if(port<=0){
			return false;
	}
	ServerSocket sock = null;
	try
	{
		String bindAddress = System.getProperty("bindaddress","127.0.0.1");
		// A backlog of 0 selects the default backlog; the socket only tests the bind and never
		// accepts.
		sock = new ServerSocket(port,0,InetAddress.getByName(bindAddress));
	}
	catch(Exception ex)
	{
		return false;
	} finally {
		if (sock != null) {
			try {
				sock.close();
			} catch (Exception e) {
				log(e);
			};	
		}
	}
	return true;
}

private static void log(Object msg) {
		LOGGER.log(Level.INFO, msg.toString());
	}

	public static void log(Exception e) {
		LOGGER.log(Level.SEVERE, "Exception Caught on TomcatServer", e);
	}

public static void main(String[] args) throws Exception { 
		// The redirects come first, so all later output, including Tomcat's, goes through
		// SysLogStream.
		System.setOut(new SysLogStream(true));
		System.setErr(new SysLogStream(false));
		ControllerRegister.start();
		TomcatServer tomcat = new TomcatServer();
		// If start throws because the port is busy, none of the timers below are created.
		tomcat.start();
		SyncedFilesCleaner syncCleaner = new SyncedFilesCleaner();
		Timer tmr1 = new Timer();
		// Delays are in milliseconds: first run after 10 minutes, then every 24 hours.
		tmr1.schedule(syncCleaner, 10 * 60 * 1000l,24 * 60 * 60 * 1000l);
		TableStatsGenerationScheduler statsGenSch = new TableStatsGenerationScheduler();
		Timer tmr2 = new Timer();
		// A one-shot task that runs once, one minute after startup.
		tmr2.schedule(statsGenSch, 1 * 60 * 1000l);
		PropsLoader propLoader = new PropsLoader();
		Timer tmr3 = new Timer();
		// Runs every 2 minutes after a 10-minute delay.
		tmr3.schedule(propLoader, 10 * 60 * 1000l,2 * 60 * 1000l);
		if(!ChangeDataController.isOnPremiseBuild) {
			GeoDataPopulator geoLoader = new GeoDataPopulator();
			Timer tmr4 = new Timer();
			tmr4.schedule(geoLoader, 10 * 60 * 1000l, 5 * 60 * 1000l);
			if(ChangeDataController.isPostgresEngine) {
				 CStoreDBStatsCollector statsCollector = new CStoreDBStatsCollector();
				 Timer tmr5 = new Timer();
				 tmr5.schedule(statsCollector, 10 * 60 * 1000l, 60 * 60 * 1000l);
			}
		}
		// Sync-related jobs are skipped for the data-cache and ML engines.
		boolean isSyncNeeded = !ChangeDataController.isDataCacheEngine && !ChangeDataController.isMLEngine;
		if(isSyncNeeded) {
			DowngradedUsersDataDeletionTask downgradeTask = new DowngradedUsersDataDeletionTask();
			Timer tmr16 = new Timer();
			tmr16.schedule(downgradeTask, 10 * 60 * 1000l, 30 * 60 * 1000l);
			SyncScheduler syncSch = new SyncScheduler();
			Timer tmr6 = new Timer();
			// syncTimeInterval is in minutes; for example, 15 gives a period of 900000 ms.
			tmr6.schedule(syncSch, 10 * 60 * 1000l, ChangeDataController.syncTimeInterval * 60 * 1000);
			FrequentlyUpdatedTablesRewriteScheduler fuscheduler = new FrequentlyUpdatedTablesRewriteScheduler();
			Timer tmr15 = new Timer();
			tmr15.schedule(fuscheduler, 1 * 60 * 1000l);
			TableRewriteScheduler rewriter = new TableRewriteScheduler();
			Timer tmr7 = new Timer();
			tmr7.schedule(rewriter, 10 * 60 * 1000l,720 * 60 * 1000l);
			MetaTableRewriteScheduler metaRewriter = new MetaTableRewriteScheduler();
			Timer tmr8 = new Timer();
			tmr8.schedule(metaRewriter, 10 * 60 * 1000l,240 * 60 * 1000l);
			UnusedTablesCleanupScheduler cleanupSch = new UnusedTablesCleanupScheduler();
			Timer tmr9 = new Timer();
			tmr9.schedule(cleanupSch, 10 * 60 * 1000l, 60 * 60 * 1000l);
			// Cluster-wide jobs and scheduled table syncs run only on a read-write grid.
			if(DataGridInstanceFetchUtil.isReadWriteDataGrid()){
				ClusterWiseJobScheduler scheduler = new ClusterWiseJobScheduler();
                                new Timer().schedule(scheduler, 1 * 60 * 1000l);
				TableSyncScheduler tableScheduler = new TableSyncScheduler();
				Timer tmr10 = new Timer();
				// defaultSchedulerSyncTimeInterval is likewise in minutes, after a one-minute
				// start delay.
				tmr10.schedule(tableScheduler, 1 * 60 * 1000l, ChangeDataController.defaultSchedulerSyncTimeInterval * 60 * 1000);
			}
			QueryTableMaterializer qtm = new QueryTableMaterializer();
			Timer tmr11 = new Timer();
			tmr11.schedule(qtm, 1 * 60 * 1000l, ChangeDataController.queryTableMaterializerInterval * 60 * 1000);
		}
		// The create (0) and delete (1) data-cache schedulers each run every 15 seconds, starting
		// one minute after launch.
		if( ChangeDataController.isDataCacheEngine && DataGridInstanceFetchUtil.isReadWriteDataGrid() ) {
			DataCacheScheduler dcCreateSch = new DataCacheScheduler(0);
			DataCacheScheduler dcDeleteSch = new DataCacheScheduler(1);
			Timer tmr12 = new Timer();
			tmr12.schedule(dcCreateSch, 1 * 60 * 1000l,  15 * 1000);
			Timer tmr13 = new Timer();
			tmr13.schedule(dcDeleteSch, 1 * 60 * 1000l,  15 * 1000);
		}
}
}
