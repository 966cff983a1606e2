package com.zoho.columnardb.controller.util;

import com.zlabs.cstorestats.CStoreStatsCollector;
import com.zlabs.cstorestats.utils.StatsLogger;

import java.time.LocalDateTime;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CStoreDBStatsCollector extends TimerTask {
	
	private static final Logger LOGGER = Logger.getLogger(CStoreDBStatsCollector.class.getName());

	/**
	 * Pushes the cstore db stats to the reports client when pushing is enabled for
	 * this data grid and the configured hour of day (0 meaning any hour) matches.
	 */
	@Override
	public void run() {
		try {
			Thread.currentThread().setName("CStore Stats Collector - Thread - " + Thread.currentThread().getId() + " - " + System.currentTimeMillis());
			
			// The && operators bind before the ||. Push runs on a read-write grid when push is
			// enabled, or on a read-only grid when DR push is enabled.
			if (Boolean.parseBoolean(System.getProperty("cstore.stats.push.enabled","false")) && DataGridInstanceFetchUtil.isReadWriteDataGrid() || DataGridInstanceFetchUtil.isReadOnlyDataGrid() && Boolean.parseBoolean(System.getProperty("cstore.stats.push.dr.enabled","false"))) {
				// An hour of 0 means push on every run. Any other value pushes only during that
				// hour, so midnight alone cannot be selected.
				if (Integer.getInteger("cstore.stats.push.hour.of.day",0) == 0 || LocalDateTime.now().getHour() == Integer.getInteger("cstore.stats.push.hour.of.day",0)) {
					StatsLogger.setLogger(LOGGER);
					CStoreStatsCollector.pushStats(); //push stats to reports client
					LOGGER.log(Level.INFO,"stats data push operation finished !!!");
				}
			}
			
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while pushing cstore db stats to reports client", e);
		}
	}
}
