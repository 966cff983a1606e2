/*
 * Sets up metrics reporting through StatsDB and forwards data points to it once set up. initialize
 * loads the stat definitions held in statsdefs, then sets the seed addresses taken from
 * DistributionManager, and only then starts StatsDB. The outcome is kept in statsdbinitialized.
 * addData and addDataInstant do nothing until that flag is true, and they log any failure rather
 * than throw it.
 */
package com.zoho.acs.api;

import com.adventnet.wms.common.stats.influx.StatsDB;
import com.adventnet.wms.common.stats.influx.conf.StatsConf;
import com.zoho.acs.common.AcsSecurityUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StatsManager
{
	private static Logger logger = Logger.getLogger(StatsManager.class.getName());
	private static boolean statsdbinitialized = false;
	
	private static Hashtable<String, String> statsdefs = new Hashtable<>();
	static
	{
		statsdefs.put("acsapi_async_calls", "[[\"qos\",\"acsapi\",\"\",\"async_calls\",false,,,,,true],[\"prd\",\"operation\",\"dispatchtype\",\"status\"],[\"remoteip\"],[\"count\"]]");	// no i18n
		statsdefs.put("acsapi_sync_calls", "[[\"qos\",\"acsapi\",\"\",\"sync_calls\",false,,,,,true],[\"prd\",\"operation\",\"dispatchtype\",\"status\"],[\"remoteip\"],[\"count\",\"timetaken\"]]");	// no i18n
		statsdefs.put("api_ear_stats", "[[\"qos\",\"acsapi\",\"\",\"api_ear_stats\",false,,,,,true],[\"prd\",\"operation\",\"algorithm\",\"status\"],[\"remoteip\"],[\"count\",\"timetaken\"]]");	// no i18n
		statsdefs.put("acsapi_sync_calls_dispersion","[[\"qos\",\"acsapi\",\"\",\"sync_calls_dispersion\",false,true,3,,,true],[\"prd\",\"operation\",\"dispatchertype\"],[],[\"timetaken\"]]");
	}
	
	public static void initialize()
	{
		// Because && short-circuits, seeds are not set when the definitions fail to load, and
		// StatsDB starts only when both steps return true.
		if(StatsConf.loadStatsKeyDef(statsdefs) && setSeedsList())
		{
			statsdbinitialized = StatsDB.initialize();
			// Reports whether StatsDB started; this runs even when StatsDB.initialize returned
			// false.
			AcsSecurityUtil.punchApiStats(statsdbinitialized);
			logger.info("[ACSAPI] VNR --> StatsManager initialised successfully."); // No I18N
		}
		else
		{
			logger.info("[ACSAPI] VNR --> StatsManager not initialized as seedsMap is null/empty or unable to load statskeyDef"); // No I18N
		}
	}
	
	public static boolean setSeedsList()
	{
		try
		{
			Map<String, List<String>> seedsMap = DistributionManager.getSeedsMap();
			if(seedsMap != null && !seedsMap.isEmpty())
			{
				// Only the "ips" entry is read; if it is absent, the size() call throws and the
				// catch returns false.
				List<String> seedsMapList=seedsMap.get("ips"); // No I18N
				List<String> seedsList = new ArrayList<>();
				for (int i=0; i < seedsMapList.size(); i++)
				{
					// Each address gets port 7070 appended, so "host" becomes "host:7070".
					seedsList.add(seedsMapList.get(i) + ":7070");
				}
				StatsConf.setSeedList(seedsList);
				logger.info("[ACSAPI] VNR --> seedsList set successfully in statsManager");
			}
			else
			{
				return false;
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "[ACSAPI] VNR --> error setting seedsList in statsmanager, error="+e.getMessage(), e);
			return false;
		}
		return true;
	}
	
	public static void addData(Object... values)
	{
		if(statsdbinitialized)
		{
			try
			{
				StatsDB.addData(values);
			}
			catch (Exception e)
			{
				logger.log(Level.INFO, "[ACSAPI] VNR --> error punching stats, error="+e.getMessage(), e);
			}
		}
	}
	
	public static void addDataInstant(Object... values)
	{
		if(statsdbinitialized)
		{
			try
			{
				// Unlike addData, this stamps the point with the current wall-clock time in
				// milliseconds.
				StatsDB.addDataInstant(System.currentTimeMillis(), values);
			}
			catch (Exception e)
			{
				logger.log(Level.INFO, "[ACSAPI] VNR --> error punching instant stats, error="+e.getMessage(), e);
			}
		}
	}
}
