/*
 * Base for one statistic value: subclasses render their value through getStatsInStr, and a flag
 * marks time statistics, which is false unless a constructor sets it.
 */
package com.zoho.nlp.stats;

public abstract class Stats {

	private Boolean isTimeStats;
	public Stats(Boolean isTimeStats)
	{
		this.isTimeStats = isTimeStats;
	}
	
	public Stats() {
		this.isTimeStats = false;
	}

	public abstract String getStatsInStr();

	public Boolean getIsTimeStats() {
		return this.isTimeStats;
	}

}
