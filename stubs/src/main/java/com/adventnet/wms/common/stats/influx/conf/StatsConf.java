/* Stand-in for the message server's stats library (com.adventnet.wms.common.stats): the stats key definitions and stats servers. */
package com.adventnet.wms.common.stats.influx.conf;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StatsConf {

	static final Map<String, String> KEY_DEFS = new ConcurrentHashMap<>();
	static volatile List<String> seeds;

	public static boolean loadStatsKeyDef(Hashtable<String, String> defs) {
		KEY_DEFS.putAll(defs);
		return true;
	}

	public static void setSeedList(List<String> seedList) {
		seeds = seedList;
	}
}
