/*
 * Builds and refreshes the rank holders attached to a MetaDataInfo. updatePropertyRank and
 * updateHistoryRank each fetch the stage collector already on the metadata or create one, set
 * fresh holders into it, and store it back, so repeated calls merge through the collectors'
 * setRankHolder rather than start over. Separate helpers score table and column priority on a
 * scale one tenth of DBLevelMetaPropertyRankUtil's and map a type string to RAZDefaultType.
 */
package com.zoho.nlp.raz.ranking.util;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.datamodel.data.ColumnDataAPI;
import com.zoho.nlp.datamodel.meta.ColumnPriority;
import com.zoho.nlp.datamodel.meta.TablePriority;
import com.zoho.nlp.raz.datamodel.meta.RAZDefaultType;
import com.zoho.nlp.raz.datamodelapi.RAZDataModelAPI;
import com.zoho.nlp.raz.ranking.RankStage;
import com.zoho.nlp.raz.ranking.history.UsageHistoryRankStage;
import com.zoho.nlp.raz.ranking.history.UserHistoryBasedRankCollector;
import com.zoho.nlp.raz.ranking.history.usageFrequency.UsageFrequencyRankHolder;
import com.zoho.nlp.raz.ranking.property.PropertyBasedRankCollector;
import com.zoho.nlp.raz.ranking.property.PropertyBasedRankStage;
import com.zoho.nlp.raz.ranking.property.dataproperty.UniqueDataRankHolder;
import com.zoho.nlp.raz.ranking.property.metaproperty.MetaPropertyBasedRankStage;
import com.zoho.nlp.raz.ranking.property.metaproperty.MetaPropertyRankCollector;
import com.zoho.nlp.raz.ranking.property.metaproperty.dblevel.DBLevelMetaPropertyRankHolder;
import com.zoho.nlp.raz.ranking.property.metaproperty.servicelevel.ServiceLevelMetaPropertyRankHolder;
import com.zoho.nlp.raz.util.RAZUtil;

public class RankingEngineUtil 
{
	public static double getColumnPriorityScore(ColumnPriority columnPriority) 
	{
		// HIGH, MEDIUM, DEFAULT and LOW score 0.1, 0.075, 0.05 and 0.025; null scores 0.
		double score = 0;
		if(columnPriority != null)
		{
			switch (columnPriority) 
			{
				case HIGH:
					score = 0.1;
					break;
				case MEDIUM:
					score = 0.075;
					break;
				case DEFAULT:
					score = 0.05;
					break;
				case LOW:
					score = 0.025;
					break;
			}
		}
		return score;
	}
	
	public static double getTablePriorityScore(TablePriority tablePriority) 
	{
		double score = 0;
		if(tablePriority != null)
		{
			switch (tablePriority) 
			{
				case HIGH:
					score = 0.1;
					break;
				case MEDIUM:
					score = 0.075;
					break;
				case DEFAULT:
					score = 0.05;
					break;
				case LOW:
					score = 0.025;
					break;
			}
		}
		return score;
	}

	public static double getPriorityScoreforColumn(TablePriority tablePriority, ColumnPriority columnPriority) 
	{
		double tableScore = getTablePriorityScore(tablePriority);
		double columnScore = getColumnPriorityScore(columnPriority);
		// Averaged only when a column priority is given, so table HIGH with column MEDIUM gives
		// (0.1 + 0.075) / 2 = 0.0875, and table HIGH alone gives 0.1.
		if (columnPriority != null)
		{
			return (tableScore + columnScore) / 2;
		}
		return tableScore;
	}
	
	/**
	 * Update property rank for MetaDataInformation
	 * @param metaDataInformation
	 * @param addDataProperty
	 * @param dbID
	 * @param clusterID
	 * @throws Exception
	 */
	public static void updatePropertyRank(MetaDataInfo metaDataInformation, boolean addDataProperty, Long dbID, Long clusterID) throws Exception 
	{		
		PropertyBasedRankCollector propertyBasedRankCollector = (PropertyBasedRankCollector) metaDataInformation.getRankHolder(RankStage.PROPERTY);
		if(propertyBasedRankCollector == null)
		{
			propertyBasedRankCollector = new PropertyBasedRankCollector();
		}
		// With no connector name the service-level holder gets priority 0.0 and no lookup is made.
		Double connectorPriority = 0.0;
		String connectorName = metaDataInformation.getConnectorName();
		if(connectorName != null)
		{
			connectorPriority = RAZDataModelAPI.getConnectorPriority(connectorName, dbID, clusterID);
		}
		ServiceLevelMetaPropertyRankHolder serviceLevelMetaPropertyRankHolder = new ServiceLevelMetaPropertyRankHolder(connectorPriority);
		
		MetaPropertyRankCollector metaPropertyRankCollector = (MetaPropertyRankCollector) propertyBasedRankCollector.getRankHolder(PropertyBasedRankStage.META_PROPERTY.getRankStage());
		if(metaPropertyRankCollector == null)
		{
			metaPropertyRankCollector = new MetaPropertyRankCollector();
		}
		
		DBLevelMetaPropertyRankHolder dbLevelMetaPropertyRankHolder = new DBLevelMetaPropertyRankHolder(metaDataInformation.getTablePriority(), metaDataInformation.getColumnPriority(), metaDataInformation.getColumnProperty(), metaDataInformation.getColumnType(), metaDataInformation.isPrimaryOrLookupColumn());
		// Both holders go through MetaPropertyRankCollector.setRankHolder, so an existing DB-level
		// holder is replaced by the new one and an existing service-level holder is merged by its
		// own updateRank.
		metaPropertyRankCollector.setRankHolder(serviceLevelMetaPropertyRankHolder, MetaPropertyBasedRankStage.SERVICE_LEVEL_PROPERTY.getRankStage());
		metaPropertyRankCollector.setRankHolder(dbLevelMetaPropertyRankHolder, MetaPropertyBasedRankStage.DB_LEVEL_PROPERTY.getRankStage());
		// The meta collector is put back into the property collector after its holders are set,
		// which also covers the case where it was newly created.
		propertyBasedRankCollector.setRankHolder(metaPropertyRankCollector, PropertyBasedRankStage.META_PROPERTY.getRankStage());
		if(addDataProperty)
		{
			//Get UniqueCount and Max unique data count
			int actualCount = ColumnDataAPI.getDistinctDataCount(metaDataInformation.getIDHolder(), dbID, clusterID);
			
			if(DataModelUtil.isEntityTypeDate(metaDataInformation.getColumnType()) ||
					RAZUtil.isEntityScalarTypeDate(metaDataInformation.getScalarType()))
			{
				// Date columns, judged by column type or scalar type, get a count of zero, which
				// makes UniqueDataRankHolder.getRank return 0.0.
				actualCount = 0;
			}
			// This maximum is fetched with only the database and cluster ids, not the column, and
			// becomes the holder's maxFrequency while the column's own count becomes
			// uniqueDataCount.
			int maxCount = ColumnDataAPI.getMaximumDistinctDataCountInAColumn(dbID, clusterID);
			UniqueDataRankHolder uniqueDataRankHolder = new UniqueDataRankHolder(actualCount,maxCount);
			propertyBasedRankCollector.setRankHolder(uniqueDataRankHolder, PropertyBasedRankStage.DATA_PROPERTY.getRankStage());
		}
		// Storing the collector back is needed when it was created above; exceptions from the
		// data-model calls propagate before this line, so a newly created collector is then not
		// attached.
		metaDataInformation.setRankHolder(propertyBasedRankCollector, RankStage.PROPERTY);
	}

	
	/**
	 * Update history rank for MetaDataInformation
	 * @param metaDataInformation
	 */
	public static void updateHistoryRank(MetaDataInfo metaDataInformation)
	{
		
		UserHistoryBasedRankCollector userHistoryBasedRankCollector = (UserHistoryBasedRankCollector) metaDataInformation.getRankHolder(RankStage.HISTORY);
		if(userHistoryBasedRankCollector == null)
		{
			userHistoryBasedRankCollector = new UserHistoryBasedRankCollector();
		}
		Integer usageFrequency = metaDataInformation.getUsageCount();
		// The holder is built fresh from the metadata's usage count with Integer.MAX_VALUE as its
		// second argument and stored at USAGE_FREQUENCY, where the collector's setRankHolder
		// decides how it combines with any earlier holder.
		UsageFrequencyRankHolder usageFrequencyRankHolder = new UsageFrequencyRankHolder(usageFrequency,Integer.MAX_VALUE);
		
		userHistoryBasedRankCollector.setRankHolder(usageFrequencyRankHolder, UsageHistoryRankStage.USAGE_FREQUENCY.getRankStage());
		metaDataInformation.setRankHolder(userHistoryBasedRankCollector, RankStage.HISTORY);
	}
	
	/**
	 * Get RAZDefaultType from nerType
	 * @param nerType
	 * @return
	 */
	public static RAZDefaultType getRequiredDefaultType(String nerType) {
		if (nerType == null)
		{
			return null;
		}
		
		// Matching is exact and case-sensitive, so "Measure" returns null; "datecriteria" maps to
		// DATE, and unknown strings return null.
		switch(nerType)
		{
			case "measure":
				return RAZDefaultType.MEASURE;
			case "dimension":
				return RAZDefaultType.DIMENSION;
			case "datecriteria":
				return RAZDefaultType.DATE;
			default:
				return null;
		}
	}
}
