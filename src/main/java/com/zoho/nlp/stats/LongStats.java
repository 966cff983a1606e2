/*
 * Stats holding a Long, rendered as decimal text, or as an empty string when it is null.
 */
package com.zoho.nlp.stats;

public class LongStats extends Stats {
	
	private Long stats;

	/**
	 * Leaves isTimeStats false through Stats().
	 */
	public LongStats(Long stats)
	{
		this.stats = stats;
	}
	
	public LongStats(Long stats,Boolean isTimeStats)
	{
		super(isTimeStats);
		this.stats = stats;
	}
	
	public Long getStats() {
		return stats;
	}

	@Override
	public String getStatsInStr() 
	{
		if(stats != null)
		{
			return stats+"";
		}
		return "";
	}

}
