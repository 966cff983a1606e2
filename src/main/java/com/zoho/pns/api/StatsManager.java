/*
 * Registers a fixed set of stats definitions and a seed list with the stats library, then forwards
 * stat values to StatsDB once it is ready. initialize must run first: it loads the definitions and
 * builds the seed list from DistributionManager. Only if both succeed does it call
 * StatsDB.initialize, whose result gates every later addData and addDataInstant call. Until then,
 * or if setup fails, those calls drop their values without error.
 */
package com.zoho.pns.api;

import com.adventnet.wms.common.stats.influx.StatsDB;
import com.adventnet.wms.common.stats.influx.conf.StatsConf;
import com.zoho.pns.common.util.PnsSecurityUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StatsManager {
	
	private static Logger logger = Logger.getLogger(StatsManager.class.getName());
	
	/**
	 * Set only by initialize from the result of StatsDB.initialize; while false, both add methods
	 * do nothing.
	 */
	private static boolean statsdbinitialized = false;
	
	/**
	 * Maps each stat name to its definition string; filled once in the static block and handed to
	 * StatsConf.loadStatsKeyDef.
	 */
	private static Hashtable<String,String> statsdefs = new Hashtable<String,String>();
	
	static {
		statsdefs.put("pnsapi_async_calls","[[\"qos\",\"pnsapi\",\"\",\"async_calls\",false,,,,,true],[\"prd\",\"operation\",\"dispatchtype\",\"status\"],[\"remoteip\"],[\"count\"]]");
		statsdefs.put("pnsapi_sync_calls","[[\"qos\",\"pnsapi\",\"\",\"sync_calls\",false,,,,,true],[\"prd\",\"operation\",\"dispatchtype\",\"status\"],[\"remoteip\"],[\"count\",\"timetaken\"]]");
		statsdefs.put("pnsapi_credentials_calls","[[\"qos\",\"pnsapi\",\"\",\"credentials_calls\",false,,,,,true],[\"prd\",\"operation\",\"pnskey\",\"status\"],[\"remoteip\"],[\"count\"]]");
		statsdefs.put("pnsapi_sync_calls_dispersion","[[\"qos\",\"pnsapi\",\"\",\"sync_calls_dispersion\",false,true,3,,,true],[\"prd\",\"operation\",\"dispatchertype\"],[],[\"timetaken\"]]");
		statsdefs.put("api_ear_stats","[[\"qos\",\"pnsapi\",\"\",\"api_ear_stats\",false,,,,,true],[\"prd\",\"operation\",\"algorithm\",\"status\"],[\"remoteip\"],[\"count\",\"timetaken\"]]");
	}
	
	public static void initialize(){
		// The && short-circuits, so the seed list is built only after the definitions have loaded.
		if(StatsConf.loadStatsKeyDef(statsdefs) && setSeedsList()) {
			statsdbinitialized = StatsDB.initialize();
			PnsSecurityUtil.punchApiStats(statsdbinitialized);
			logger.info("[PNSAPI] VNR --> StatsManager initialised successfully.");
		} else {
			logger.info("[PNSAPI] VNR --> StatsManager not initialized as seedsMap is null/empty or unable to load statsKeyDef");
		}
	}
	
	public static boolean setSeedsList() {
		
		try {
			Map<String,List<String>> seedsMap = DistributionManager.getSeedsMap();
			if(seedsMap == null || seedsMap.isEmpty()) {
				return false;		
			}
			// A missing "ips" entry leaves seedsMapList null, so the loop throws inside the try
			// and the method returns false.
			List<String> seedsMapList = seedsMap.get("ips");
			
			List<String> seedsList = new ArrayList<String>();
			for (int i=0;i<seedsMapList.size();i++) {
				// Each IP gets the fixed suffix ":7070" appended before the list is passed to
				// StatsConf.
				seedsList.add(seedsMapList.get(i)+":7070");
			}
			StatsConf.setSeedList(seedsList);
			logger.info("[PNSAPI] VNR --> seedsList set successfully for StatsManager.");
			return true;
		} catch (Exception ex) {
			logger.log(Level.INFO, "[PNSAPI] VNR --> error setting seedsList in statsmanager, error="+ex.getMessage(),ex);
			return false;
		}	
	}

	public static void addData(Object... values) {
		if(statsdbinitialized) {
			try {

				// Failures are logged and swallowed, so a stats error never reaches the caller.
				StatsDB.addData(values);
			}
			catch (Exception e) {
				logger.log(Level.INFO, "[PNSAPI] VNR --> error punching stats, error="+e.getMessage(),e);
			}
		}
	}
	
	public static void addDataInstant(Object... values) {
		if(statsdbinitialized) {
			try {

				// Same as addData, but the values are stamped with the current wall-clock time.
				StatsDB.addDataInstant(System.currentTimeMillis(), values);
			}
			catch (Exception e) {
				logger.log(Level.INFO, "[PNSAPI] VNR --> error punching instant stats, error="+e.getMessage(),e);
			}
		}
	}

}
