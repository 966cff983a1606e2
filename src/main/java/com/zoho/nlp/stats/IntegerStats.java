/*
 * Stats holding an Integer, rendered as decimal text, or as an empty string when it is null.
 */
package com.zoho.nlp.stats;

public class IntegerStats extends Stats {
	
	private Integer stats;

	/**
	 * Leaves isTimeStats false through Stats().
	 */
	public IntegerStats(Integer stats)
	{
		this.stats = stats;
	}
	
	public IntegerStats(Integer stats, Boolean isTimeStats)
	{
		super(isTimeStats);
		this.stats = stats;
	}
	
	public Integer getStats() {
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
