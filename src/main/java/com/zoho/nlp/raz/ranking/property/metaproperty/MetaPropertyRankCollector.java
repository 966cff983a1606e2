/*
 * Groups meta-property rank holders by stage byte and blends them into one rank. setRankHolder
 * merges a holder into any already stored at its stage through that holder's updateRank,
 * updateRank combines two collectors stage by stage into a new collector, and getRank weights the
 * DB-level and service-level stages. The map is the inherited rankMap, created empty in the
 * constructor and handed to callers through getRankMap.
 */
package com.zoho.nlp.raz.ranking.property.metaproperty;

import com.zoho.nlp.ranking.datamodel.AbstractRankCollector;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class MetaPropertyRankCollector extends AbstractRankCollector<MetaPropertyRankHolderInterface> implements
		MetaPropertyRankHolderInterface<MetaPropertyRankCollector> 
{
	/**
	 *This is constructor for MetaPropertyRankCollector which initializes rankMap .
	 */
	public MetaPropertyRankCollector() 
	{
		this.rankMap = new HashMap<Byte, MetaPropertyRankHolderInterface>();
	}
	
	@Override
	public MetaPropertyRankHolderInterface getRankHolder(Byte rankStage) 
	{
		// Any stage with no stored holder yields null; every branch of the switch below also
		// returns null.
		if(rankMap.containsKey(rankStage))
		{
			return rankMap.get(rankStage);
		}
		switch (rankStage) {
		case 0:
			return null;
		case 1:
			return null;
		default:
			return null;
		}
	}

	@Override
	public void setRankHolder(MetaPropertyRankHolderInterface rankHolder, Byte rankStage) 
	{	
		MetaPropertyRankHolderInterface finalRankHolder = rankHolder;
		if (rankMap.containsKey(rankStage)) 
		{
			// The existing holder decides the result; for a DBLevelMetaPropertyRankHolder that
			// means the new holder replaces the old one.
			finalRankHolder = (MetaPropertyRankHolderInterface) rankMap.get(rankStage).updateRank(rankHolder);
		}
		rankMap.put(rankStage, finalRankHolder);
	}

	/**
	 * Merges the rank holders of this collector and the given one into a temporary collector.
	 * It updates common holders in both
	 * 
	 * At last adds new rank holders from param.
	 * The merged collector is returned.
	 */
	@Override
	public MetaPropertyRankCollector updateRank(Object obj) 
	{
		MetaPropertyRankCollector tempMetaPropertyBasedRankCollector = new MetaPropertyRankCollector();
		try
		{
			if (obj instanceof MetaPropertyRankCollector)
			{
				MetaPropertyRankCollector propertyBasedRankCollector = (MetaPropertyRankCollector) obj;
				/*
				 * updated common holders
				 */
				for (Entry<Byte, MetaPropertyRankHolderInterface> rankHolderMap : rankMap.entrySet()) 
				{
					MetaPropertyRankHolderInterface rankHolder = rankHolderMap.getValue();
					Byte rankStage = rankHolderMap.getKey();
					// Holders present only in this collector are passed null from the argument, so
					// the result is whatever this holder's updateRank returns for null.
					rankHolder = (MetaPropertyRankHolderInterface) rankHolder.updateRank(propertyBasedRankCollector.rankMap.get(rankStage));
					tempMetaPropertyBasedRankCollector.setRankHolder(rankHolder, rankStage);
				}
				/*
				 * new holders from param
				 */
				for (Entry<Byte, MetaPropertyRankHolderInterface> rankHolderMap : propertyBasedRankCollector.rankMap.entrySet()) 
				{
					MetaPropertyRankHolderInterface rankHolder = rankHolderMap.getValue();
					Byte rankStage = rankHolderMap.getKey();
					// Stages already filled by the first loop are skipped, so only stages absent
					// from this collector are copied.
					if (!tempMetaPropertyBasedRankCollector.rankMap.containsKey(rankStage))
					{
						tempMetaPropertyBasedRankCollector.setRankHolder(rankHolder, rankStage);
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any exception, such as one from a null holder stored in this map, drops the partial
			// merge and keeps this collector unchanged.
			return this ;
		}
		return obj instanceof MetaPropertyRankCollector ? tempMetaPropertyBasedRankCollector : this;
	}

	@Override
	public Double getRank() 
	{
		/*
		 * object.getRank * norm.cont
		 */
		double rank = 0.0;
		
		int count = 0;
		MetaPropertyRankHolderInterface rankHolder = getRankHolder(MetaPropertyBasedRankStage.DB_LEVEL_PROPERTY.getRankStage());
		double dbLevelMetaPropertyRank = 0.0;
		if(rankHolder != null)
		{
			dbLevelMetaPropertyRank = rankHolder.getRank();
		}
		rankHolder = getRankHolder(MetaPropertyBasedRankStage.SERVICE_LEVEL_PROPERTY.getRankStage());
		double serviceLevelMetaPropertyRank = 0.0;
		if(rankHolder != null)
		{
			serviceLevelMetaPropertyRank = rankHolder.getRank();
		}
		
		// A missing stage counts as 0.0; for example a DB-level rank of 0.6 and a service-level
		// rank of 1.0 give 0.85 * 0.6 + 0.15 * 1.0 = 0.66.
		rank = 0.85 * dbLevelMetaPropertyRank + 0.15 * serviceLevelMetaPropertyRank; 
		
		return rank;
	}

	@Override
	public Map<Byte, MetaPropertyRankHolderInterface> getRankMap() 
	{
		// Returns the collector's own map, so changes made through it alter this collector.
		return rankMap;
	}
	
	@Override
	public String toString() 
	{
		StringBuilder string = new StringBuilder();
		for (Entry<Byte, MetaPropertyRankHolderInterface> rankStageVsHolder : rankMap.entrySet()) 
		{
			string.append("MetaPropertyRankCollectorRankStage ").append(rankStageVsHolder.getKey()).append("\n");
			string.append("______________________________________").append("\n");
			// Null holders still get a header and separators but no holder text.
			if(rankStageVsHolder.getValue() != null)
			{
				string.append(rankStageVsHolder.getValue().toString());
			}
			string.append("______________________________________").append("\n");
		}
		
		return string.toString();
	}

	
}
