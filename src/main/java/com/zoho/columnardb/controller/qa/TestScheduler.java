/*
 * Drives a long-running sync test against a column store. main reads nine arguments or falls back
 * to fixed defaults, loads configuration, runs one initial dbSync and waits for the SyncLock table
 * to empty. It then starts a DataChanger on a two-second timer and starts this task on a second
 * timer whose period is factor times ten minutes. Some runs of the task call sync(), which stops
 * the DataChanger, runs dbSync, waits for the lock to clear and compares table sizes through
 * FileComparator before restarting a DataChanger. Ids and settings live in static fields shared by
 * main, run and sync.
 */
package com.zoho.columnardb.controller.qa;

import com.zoho.columnardb.admin.ColDBPropsUtil;
import com.zoho.columnardb.admin.ControllerRegister;
import com.zoho.columnardb.controller.util.SyncConfigurationUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.SyncDBObject;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class TestScheduler extends TimerTask {

    /**
     * Position in a four-run cycle read by run(); it is reset to 0 on the fourth run and
     * incremented right after, so it stays within 1..4 and the byte never overflows.
     */
    private  byte itrCount = 1;
    /**
     * Number of multi-controller syncs since the last size comparison; compared against the
     * threshold in sync().
     */
    private  long fileCheckCount = 0;
    /**
     * Scales the scheduler period in main (factor 2 gives 20 minutes) and lowers the comparison
     * threshold in sync().
     */
    public static long factor = 1;

    /**
     * Replaced by a new Timer at the end of each sync(), because a cancelled Timer cannot schedule
     * tasks again.
     */
    public  Timer dataChangerTimer = new Timer();
    
    public DataChanger dataChanger;

	public static long zuid;

	public static long dbid;

	public static long zsoid;	

    public static HashMap<Long,Long> maxTableMap = new HashMap<Long,Long>();
    public static HashMap<Long,Long> minTableMap = new HashMap<Long,Long>();

    /**
     * When true, sizes are compared after every sync; when false, only once the fileCheckCount
     * threshold is met, and after an extra wait and sync.
     */
    public static boolean isSingleController = true;
    public static boolean isDDLEnabled = true;

    @Override
    public void run() {
        try {
            log("sync scheduler called");
            // Trace of the cycle: itrCount 1 runs a DML sync, 2 and 3 do nothing, and 4 runs a
            // combine sync, so two of every four runs sync.
            if (( itrCount % 4 ) == 1) {
                ChangeDataController.combineSwitchCount = 1500 ;
                log("call DML sync (10 minutes) ");
                sync();
            }
            if (( itrCount % 4 ) == 0) {
                ChangeDataController.combineSwitchCount = 10;
                log("call combine sync (30 minutes) ");
                sync();
                
                log("changing JDBC flag");
                // Flipped after each combine sync, so the flag value alternates from one cycle to
                // the next.
                if ( ChangeDataController.isJDBC == true ) 
                    ChangeDataController.isJDBC = false ;
                else
                    ChangeDataController.isJDBC = true ;

	    	// Set to 0 so the increment below brings it back to 1 and the next run starts a new
	    	// cycle.
	    	itrCount = 0;
            } 
            itrCount++;
            
        } catch (Exception e) {
            // Printed and swallowed so the Timer thread survives; an uncaught exception would end
            // this Timer.
            e.printStackTrace();
        }
    }

    /**
     * Runs one sync round while no DataChanger is active: the change timer is cancelled and the
     * changer closed first, and a fresh timer and changer are started only after the sizes match,
     * since a mismatch exits the JVM.
     */
    private void sync() throws Exception {

        log("data changer scheduler cancelled");
        dataChangerTimer.cancel();
        dataChanger.close();

	Thread.sleep(2000);

	SyncDBObject syncDBObject = new SyncDBObject(dbid,zuid,zsoid, 0) ;

        // Waits out any sync that already holds a SyncLock row before issuing this one.
        while (isSyncLock()) {
            Thread.sleep(3000);
        }

	ChangeDataController.dbSync(syncDBObject);

        // wait for sync complete
	waitForSyncCompletion();

        // multi controller setup
        if (isSingleController == false) {
            log("inside multi controller part");
            fileCheckCount++;
            log("fileCheckcount :"+fileCheckCount);
            log("factor:"+factor);
            // With factor 1 this holds when fileCheckCount reaches 4; with factor 2, at 2. For
            // other factors (e.g. 3) it holds at the first count where the product reaches 2.
            if (((0.5*factor) * fileCheckCount) >= 2) {
            // wait 20 minutes
                Thread.sleep(20 * 60 * 1000);
                // Reset so the next comparison again needs the full number of counts.
                fileCheckCount = 0;
                while (isSyncLock()) {
                    Thread.sleep(3000);
                }
                ChangeDataController.dbSync(syncDBObject);
                waitForSyncCompletion();
                log("wait 10 minutes");
                Thread.sleep(10 * 60 * 1000);
                log("Going to compare the tables size ..");
                FileComparator fc = new FileComparator(dbid);
                boolean boo = fc.compareFileSize();
                log("status:" + boo);
                // Both FileComparator connections are closed before the result is acted on.
                closeAll(null,null,fc.sourceCon);
                closeAll(null,null,fc.destCon);
                if (boo == false) {
                    log("Once failed then it should be analysed");
                    // Stops with status 0 and leaves the synced data as it is, so the mismatch can
                    // be examined.
                    System.exit(0);
                }
            }
        } else {
            log("Going to compare the tables size ..");
            FileComparator fc = new FileComparator(dbid);
            boolean boo = fc.compareFileSize();
            log("status:" + boo);
            closeAll(null,null,fc.sourceCon);
            closeAll(null,null,fc.destCon);
            if (boo == false) {
                log("Once failed then it should be analysed");
                System.exit(0);
            }
        }

		log("you can stop the code now");

		Thread.sleep(5000);

		log("data changer schedule started again");
		dataChangerTimer = new Timer();
		dataChanger = new DataChanger(dbid,zuid,zsoid);
		// First run after one second, then two seconds after each run ends, because Timer.schedule
		// uses fixed delay.
		dataChangerTimer.schedule(dataChanger,1*1000,2*1000);
    }

    /**
     * Any row in SyncLock counts as a held lock. The count arrives as an Object and is parsed from
     * its string form.
     */
    public static boolean isSyncLock() throws Exception {
        Object t = SQLQueryAPI.getFirstValue("select count(*) from SyncLock",new RptSlaveAdapter(ChangeDataController.adminCredential));
        int count = Integer.parseInt(t.toString());
        System.out.println(t);
        if(count>0) {
            return true;
        } else {
            return false;
        }
    }

    static void closeAll(ResultSet rs, Statement st, Connection conn) {
        ConnectionHandler.closeAll(rs,st,conn);
    }



    private static void log(Object msg) {
        PrintStream ps = System.out;
        ps.println(System.currentTimeMillis() + " : " + msg);
    }

    /**
     * Always sleeps 3 seconds before the first lock check, then keeps polling every 3 seconds
     * until SyncLock is empty; i only feeds the log.
     */
    private static void waitForSyncCompletion() throws Exception {
	int i=0;
        do {
            Thread.sleep(3000);
            i=i+3;
            log("im in wait for complete sync  time taken :"+i+"seconds");
        } while(isSyncLock());
    }

    /**
     * With exactly nine arguments the order is: server dir, dbid, zuid, zsoid, instance id, node
     * id, factor, isSingleController, isDDLEnabled. Any other count uses the fixed values below.
     */
    public static void main(String[] args) throws Exception {
        try {
            Class.forName("com.mysql.jdbc.Driver");
            Class.forName("com.ingres.jdbc.IngresDriver");
	    if (args.length == 9) {
                System.setProperty("server.dir",args[0]);
                dbid = Long.parseLong(args[1]);
                // Parsed as an int and widened, so zuid must fit in an int even though the field
                // is long.
                zuid = Integer.parseInt(args[2]);
                zsoid = Long.parseLong(args[3]);
                ChangeDataController.instanceID = Integer.parseInt(args[4]);
                ChangeDataController.nodeID = Integer.parseInt(args[5]);
                factor = Integer.parseInt(args[6]);
                // Boolean.valueOf gives true only for "true" in any letter case; any other text
                // gives false.
                isSingleController = Boolean.valueOf(args[7]);
                log("isSingleController:"+isSingleController);
                isDDLEnabled = Boolean.valueOf(args[8]);
            } else {
                System.setProperty("server.dir","/home/likewise-open/EXAMPLECORP/tester-0001/repository/VW_qa/columnardb/product_package/");
                dbid = 5000000868606L;
                zuid = 10469;
                zsoid = 1815869;
                factor = 1;
                ChangeDataController.instanceID = 3;
                ChangeDataController.nodeID = 1 ;
                isSingleController = false;
                isDDLEnabled = false;
            }
	    // registers this node and loads the column store credentials the sync uses
	    ControllerRegister.start();
	    SyncConfigurationUtil.loadSyncConfigurationUtil();
            ColDBPropsUtil.loadColDBPropsUtil();
            ChangeDataController.loadStaticVariables();
            SyncDBObject syncDBObject = new SyncDBObject(dbid,zuid,zsoid, 0) ;
     	    ChangeDataController.dbSync(syncDBObject);       
 
            while (isSyncLock()) {
                Thread.sleep(3000);
            }
            System.out.println("wait for initial sync");
            waitForSyncCompletion();
	    TestScheduler sch = new TestScheduler();
	    sch.dataChanger = new DataChanger(dbid,zuid,zsoid);
            sch.dataChangerTimer.schedule(sch.dataChanger,1*1000,2*1000);
            Timer t = new Timer();
            // The first run and each repeat are factor*10 minutes apart (600000 ms for factor 1).
            // With fixed delay, the long sleeps inside sync() push every later run back.
            t.schedule(sch,factor*10*60*1000,factor*10*60*1000);
        } catch (Exception e) {
            e.printStackTrace();
            // Status 1 marks a setup failure, distinct from the 0 used for a size mismatch.
            System.exit(1);
        }
    }
}
