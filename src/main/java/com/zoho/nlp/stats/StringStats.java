/*
 * Stats holding a String, returned unchanged, or as an empty string when null.
 */
package com.zoho.nlp.stats;

public class StringStats extends Stats {
	
	private String stats;

	/**
	 * Leaves isTimeStats false.
	 */
	public StringStats(String stats)
	{
		this.stats = stats;
	}
	
	public String getStats() {
		return stats;
	}

	@Override
	public String getStatsInStr() 
	{
		if(stats != null)
		{
			return stats;
		}
		return "";
	}

}
