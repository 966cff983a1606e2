/*
 * Scores a column by its distinct-value count for property ranking: updateRank keeps whichever of
 * two holders has the larger count, and getRank turns the counts into a value through
 * RankingUtil.normalizer.
 */
package com.zoho.nlp.raz.ranking.property.dataproperty;

import com.zoho.nlp.ranking.util.RankingUtil;
import com.zoho.nlp.raz.ranking.property.PropertyBasedRankHolderInterface;

public class UniqueDataRankHolder implements PropertyBasedRankHolderInterface<UniqueDataRankHolder>{
	Integer uniqueDataCount;
	Integer maxFrequency;
	
	
	public UniqueDataRankHolder(Integer uniqueDataCount,Integer maxFrequency) 
	{
		this.uniqueDataCount = uniqueDataCount;
		this.maxFrequency = maxFrequency;
	}

	/**
	 * If given rank holder is higher than this, then it will return that 
	 * else return this
	 */
	@Override
	public UniqueDataRankHolder updateRank(Object obj) 
	{	
		if(obj != null)
		{
			UniqueDataRankHolder udRankHolder = (UniqueDataRankHolder) obj;
			// Only uniqueDataCount decides; a tie keeps this holder, and an argument that is not a
			// UniqueDataRankHolder makes the cast throw ClassCastException.
			int val = udRankHolder.compareTo(this);
			UniqueDataRankHolder temp;
			if(val > 0)
			{
				temp = udRankHolder;
			}
			else
			{
				temp = this;
			}
			return temp;
		}
		return this;
	}

	/**
	 * This method will return the rank value .
	 */
	@Override
	public Double getRank() 
	{
		// A zero count returns 0.0 without calling the normalizer; RankingEngineUtil sets the
		// count to zero for date columns, so those rank 0.0 here.
		if(uniqueDataCount == 0)
		{
			return 0.0;
		}
		return 1 - RankingUtil.normalizer(maxFrequency.doubleValue(), 0d, uniqueDataCount.doubleValue());
	}

	public int compareTo(UniqueDataRankHolder rankHolder)
	{
		return uniqueDataCount.compareTo(rankHolder.uniqueDataCount);
	}

	@Override
	public String toString() 
	{
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("UniqueDataRankHolder").append("\t");
		stringBuilder.append("UniqueDataCount-").append(uniqueDataCount).append("\t");
		stringBuilder.append("Max Data Count-").append(maxFrequency).append("\t");
		stringBuilder.append("Rank-").append(getRank()).append("\n");
		return stringBuilder.toString();
	}
	
}
