/*
 * Scores candidate column matches and whole mapper combinations for query interpretation.
 * getASColumnDetailScore adds fixed bonuses for one column from its cached ranks, default type,
 * favourite table, property, priority and synonyms. getAggScore splits a combination's entities
 * into dimension, measure and criteria arrays and adds three parts: an aggregate entity score, two
 * points per entity, and a 0.2 penalty per illegal entity. getEntitiesRank walks the three arrays,
 * tracking direct matches, user selections and repeated criteria columns, then normalises by the
 * caller's entity count and the relational cost.
 */
package com.zoho.nlp.raz.interpretation.ranking;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.datamodel.data.ColumnDataAPI;
import com.zoho.nlp.datamodel.meta.ColumnPriority;
import com.zoho.nlp.datamodel.meta.ColumnProperty;
import com.zoho.nlp.datamodel.meta.TablePriority;
import com.zoho.nlp.function.RankedFunction;
import com.zoho.nlp.mapper.EntityInfo;
import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaMatchStage;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaRank;
import com.zoho.nlp.matchfinder.dbmeta.RankStage;
import com.zoho.nlp.matchfinder.dbmeta.RelationalDistanceRank;
import com.zoho.nlp.matchfinder.dbmeta.UsageFrequencyRank;
import com.zoho.nlp.matchfinder.idholder.RankHolder;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.ranking.RankingEngine;
import com.zoho.nlp.ranking.datamodel.MapperCombinationMatchStage;
import com.zoho.nlp.ranking.datamodel.ModuleScoreHolder;
import com.zoho.nlp.raz.dataholder.ranking.FunctionRank;
import com.zoho.nlp.raz.dataholder.ranking.UniqueDataRank;
import com.zoho.nlp.raz.datamodel.meta.RAZDefaultType;
import com.zoho.nlp.raz.mapper.RAZEntityInfo;
import com.zoho.nlp.raz.mapper.RAZMapperUtil;
import com.zoho.nlp.raz.querydetails.RAZQDEntityType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

public class RAZRankingEngine implements RankingEngine
{
	private static final Logger LOGGER = Logger.getLogger(RAZRankingEngine.class.getName());
	
	/**
	 * Returns an additive score. For example, relational rank 2, usage rank 5 (adds 0.5), unique
	 * rank 3 (adds 0.3), a matching default type (0.75), a non-favourite table, a non-key column
	 * (1) and synonyms (0.1) total 4.65 plus the column-priority score.
	 */
	@Override
	public Double getASColumnDetailScore(MetaDataInfo columnDetails, String nerType, Long dbID, Long clusterId)
	{
		RAZDefaultType requiredDefaultType = RankingEngineUtil.getRequiredDefaultType(nerType);
		
		Double score = 0.0;
		
		RelationalDistanceRank relRank = (RelationalDistanceRank)columnDetails.getRank(RankStage.RelationalDistance);
		if(relRank!=null)
		{
			score+=relRank.getRank();
		}
		
		UsageFrequencyRank usageFreq= (UsageFrequencyRank) columnDetails.getRank(RankStage.UsageFrequency);
		if(usageFreq!=null)
		{			
			score+=(double)usageFreq.getRank()/10;
		}
		
		UniqueDataRank uniqueDataRank=(UniqueDataRank)columnDetails.getRank(RankStage.UniqueDataCount);
		// When no unique-data rank is cached, it is built from the column's distinct count and the
		// largest distinct count in the database, then stored on columnDetails with updateRank.
		// Later calls on the same object reuse it, so this method changes its argument.
		if(uniqueDataRank==null)
		{
			int actualCount=ColumnDataAPI.getDistinctDataCount(columnDetails.getIDHolder(), dbID, clusterId);
			int maxCount=ColumnDataAPI.getMaximumDistinctDataCountInAColumn(dbID, clusterId);
			uniqueDataRank=new UniqueDataRank(actualCount, maxCount);
			columnDetails.updateRank(RankStage.UniqueDataCount,uniqueDataRank);
		}
		
		score+=(double) uniqueDataRank.getRank()/10;
		
		RAZDefaultType columnDefaultTypeHolder= (RAZDefaultType) columnDetails.getDefaultType();
		
		// If the NER type maps to a required type, the column's type must equal it. If nothing
		// maps, any type other than NIL earns the bonus. A column with no default type never gets
		// it.
		if(columnDefaultTypeHolder!=null && ((requiredDefaultType!=null && columnDefaultTypeHolder.equals(requiredDefaultType)) || (requiredDefaultType==null && !columnDefaultTypeHolder.equals(RAZDefaultType.NIL))))
		{
			score+=0.75;
		}
		
		if(columnDetails.isTableFavourite())
		{
			Double previousScore = score;
			score+=1;
		}
		
		ColumnProperty columnProperty= columnDetails.getColumnProperty();
		ColumnPriority columnPriority= columnDetails.getColumnPriority();
		
		// Primary or lookup columns lose 0.5 and all other columns gain 1, so key columns trail by
		// 1.5.
		score+=(ColumnProperty.PRIMARY.equals(columnProperty) || ColumnProperty.LOOKUP.equals(columnProperty) || columnDetails.isPrimaryOrLookupColumn())?-0.5:1;
		
		score+=RankingEngineUtil.getColumnPriorityScore(columnPriority);
		
		String[] synonyms=columnDetails.getSynonyms();
		if(synonyms!=null &&synonyms.length>0)
		{
			score+=0.1; 
		}
		
		return score;
	}
	
	/**
	 * Any exception is logged as a warning without the exception itself, and null is returned, so
	 * callers must handle a null holder.
	 */
	@Override
	public ModuleScoreHolder getAggScore(MapperCombination mapperCombination, Integer numberOfEntities, Long dbID, Long clusterID)
	{
		try
		{
			ModuleScoreHolder moduleScoreHolder = new ModuleScoreHolder();

			RAZEntityInfo[] dimensionEntityInformationArr = RAZMapperUtil.getTargetEntityInfo(mapperCombination.getEntityInfoArr(),RAZQDEntityType.DIMENSION);
			RAZEntityInfo[] measureEntityInformationArr = RAZMapperUtil.getTargetEntityInfo(mapperCombination.getEntityInfoArr(),RAZQDEntityType.MEASURE);
			RAZEntityInfo[] criteriaEntityInformationArr = RAZMapperUtil.getTargetEntityInfo(mapperCombination.getEntityInfoArr(),RAZQDEntityType.CRITERIA);
			
			
			double relationalDistance = mapperCombination.getDistance();
			double involvedTblsCount=mapperCombination.getInvolvedTblsCount();
			double aggEntitiesScore = getAggEntitiesScore(dimensionEntityInformationArr, measureEntityInformationArr,criteriaEntityInformationArr, relationalDistance, involvedTblsCount, numberOfEntities, dbID, clusterID);
			double noOfEntitiesScore = getNoOfEntitiesScore(dimensionEntityInformationArr, measureEntityInformationArr,criteriaEntityInformationArr);
			int illegalEntitiesCount = getIllegalEntitesCount(dimensionEntityInformationArr,measureEntityInformationArr,criteriaEntityInformationArr);
			
			// Example: an aggregate score of 3.2, three entities (6.0) and one illegal entity
			// (-0.2) give 9.0.
			double totalScore = (aggEntitiesScore + noOfEntitiesScore)+(illegalEntitiesCount * (-0.2));
			
			moduleScoreHolder.setTotalScore(totalScore);
			
			return moduleScoreHolder;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "Expection occuring while ranking mapper combination");
		}
		return null;
		
		
	}
	
	/**
	 * Each mapped entity adds a flat 2, whatever its role.
	 */
	private double getNoOfEntitiesScore(EntityInfo[] dimensionEntityInformationArr,EntityInfo[] measureEntityInformationArr, EntityInfo[] criteriaEntityInformationArr)
	{
		int noOfEntities = this.getNofOfEntities(dimensionEntityInformationArr, measureEntityInformationArr, criteriaEntityInformationArr);
		return (double)noOfEntities * 2;
	}
	
	private int getNofOfEntities(EntityInfo[] dimensionEntityInformationArr,EntityInfo[] measureEntityInformationArr, EntityInfo[] criteriaEntityInformationArr)
	{
		return dimensionEntityInformationArr.length + measureEntityInformationArr.length + criteriaEntityInformationArr.length;
	}
	
	private double getAggEntitiesScore(RAZEntityInfo[] dimensionEntityInformationArr, RAZEntityInfo[] measureEntityInformationArr, RAZEntityInfo[] criteriaEntityInformationArr, double relationalDistance, double involvedTblsCount, Integer numberOfEntities, Long dbID, Long clusterID)
	{
		double entitiesScore = 0;
		ArrayList<RAZEntityInfo[]> allMetaDataInformationArrList = new ArrayList<>();
		allMetaDataInformationArrList.add(dimensionEntityInformationArr);
		allMetaDataInformationArrList.add(measureEntityInformationArr);
		allMetaDataInformationArrList.add(criteriaEntityInformationArr);
		entitiesScore = getEntitiesRank(allMetaDataInformationArrList,relationalDistance,involvedTblsCount,numberOfEntities,dbID,clusterID);
		return entitiesScore;
	}
	
	private int getIllegalEntitesCount(EntityInfo[] dimensionEntityInformationArr,EntityInfo[] measureEntityInformationArr, EntityInfo[] criteriaEntityInformationArr)
	{
		int illegalEntities = 0;
		illegalEntities+=getIllegalEntitiesCount(dimensionEntityInformationArr);
		illegalEntities+=getIllegalEntitiesCount(criteriaEntityInformationArr);
		illegalEntities+=getIllegalEntitiesCount(measureEntityInformationArr);
		return illegalEntities;
	}
	
	/**
	 * An entity counts as illegal only when all of these hold: no "count" or "dc" function is
	 * ranked for it, it has a column ID, its property is LOOKUP or PRIMARY, and its data-model
	 * stage is something other than DIRECT, STEMMED or MISC.
	 */
	private int getIllegalEntitiesCount(EntityInfo[] entityInformationArr)
	{
		int illegalEntitiesCount=0;
		for (EntityInfo entityInformation : entityInformationArr)
		{
			MetaDataInfo metaDataInformation = entityInformation.getMetaDataInformation();
			Long columnID = metaDataInformation.getColumnID();
			
			// Expects a Function rank on every entity. If it is missing, the exception reaches
			// getAggScore's catch, which returns null.
			FunctionRank functionRankHolder = (FunctionRank)metaDataInformation.getRank(RankStage.Function);
			List<RankedFunction> rankedFunctionList = functionRankHolder.getFunctionRank();
			Boolean isCountFunctionApplied = false;
			if(rankedFunctionList!=null) {
			for(int j=0;j<rankedFunctionList.size();j++)
			{
				RankedFunction rankedFunction = rankedFunctionList.get(j);
				if(rankedFunction!=null && (rankedFunction.getFunction().equals("count") || rankedFunction.getFunction().equals("dc")))
				{
					isCountFunctionApplied = true;
				}
			}
			}
			if(!isCountFunctionApplied)
			{
				if(columnID!=null)
				{
					if(metaDataInformation.getColumnProperty() == ColumnProperty.LOOKUP || metaDataInformation.getColumnProperty() == ColumnProperty.PRIMARY) 
					{
						RankHolder dataModelRankHolder = metaDataInformation.getRank(RankStage.DataModel);
						// A missing data-model rank counts as MISC, so such a key column is never
						// counted as illegal.
						DBMetaMatchStage dataModelStage = dataModelRankHolder==null?DBMetaMatchStage.MISC:((DBMetaRank)dataModelRankHolder).getMetaMatchStage();
						if(!dataModelStage.equals(DBMetaMatchStage.DIRECT) && !dataModelStage.equals(DBMetaMatchStage.STEMMED) && !dataModelStage.equals(DBMetaMatchStage.MISC))
						{
							illegalEntitiesCount++;
						}
					}
				}
			}
		}
		return illegalEntitiesCount;
	}
	
	/**
	 * Returns 0 after logging at SEVERE if any exception occurs, including a null numberOfEntities
	 * during unboxing.
	 */
	private double getEntitiesRank(ArrayList<RAZEntityInfo[]> allEntityInformationArrList,double relationalDistance, double involvedTblsCount, Integer numberOfEntities, Long dbID, Long clusterID) 
	{
		try
		{
			double allEntitiesScore=0;
			double entitiesScore;
			double totalLocColumnMatchProb=0;
			// Starts at 1, so a combination with no direct matches keeps its summed score when it
			// is multiplied later. Two direct matches give a multiplier of 3.
			int directMatchCount=1;
			Integer userSelectedEntities=0;
			MapperCombinationMatchStage matchStage=MapperCombinationMatchStage.DIRECT;
			// Holds the IDHolders of criteria entities seen so far. A later criteria entity with
			// an equal IDHolder counts as a duplicate, which depends on IDHolder's equals and
			// hashCode.
			Set<IDHolder> traversedCriteriaIDHSet=new HashSet<>();
			Integer criteriaEntitiesCount=0,criteriaDuplicates=0;
			for(RAZEntityInfo[] entityInformationArr : allEntityInformationArrList)
			{
				entitiesScore=0;
				Integer currentArrSize = 0;
				for(RAZEntityInfo entityInformation : entityInformationArr)
				{
					MetaDataInfo entityMetaDataInformation = entityInformation.getMetaDataInformation();
					if(entityMetaDataInformation.isColumnSelectedByUser())
					{
						userSelectedEntities++;
					}
					
					RankHolder dataModelRankHolder = entityMetaDataInformation.getRank(RankStage.DataModel);
					
					DBMetaRank dmRank;
					
					if(dataModelRankHolder == null)
					{
						// A missing data-model rank is treated as a MISC match with probability
						// 0.0.
						dmRank = new DBMetaRank(DBMetaMatchStage.MISC, 0.0D);
					}
					else
					{
						dmRank = (DBMetaRank)dataModelRankHolder;
					}

					double columnDetailsProb=entityMetaDataInformation.getDoubleValueOfDataModelRank();
					totalLocColumnMatchProb+=columnDetailsProb;
					
					RAZDefaultType defaultType = (RAZDefaultType) entityMetaDataInformation.getDefaultType();
					// The required type comes from the entity's NER span type. With no span it
					// starts as null.
					RAZDefaultType requiredDefaultType = entityInformation.getSpan()!=null?RankingEngineUtil.getRequiredDefaultType(entityInformation.getSpan().getType()):null;
					Span[] criteriaValueSpan = entityInformation.getCriteriaValueSpans();
					
					if(criteriaValueSpan!=null &&criteriaValueSpan.length>0)
					{
						criteriaEntitiesCount++;
						// Falls back to the first criteria value span's type: "topbottom" requires
						// MEASURE, "datecriteria" requires DATE, and any other type leaves it
						// null.
						if(requiredDefaultType==null)
						{
							String spanType = criteriaValueSpan[0].getType();
							requiredDefaultType = spanType.equals("topbottom")?RAZDefaultType.MEASURE:spanType.equals("datecriteria")?RAZDefaultType.DATE:requiredDefaultType;
						}
						IDHolder currentIDH=entityInformation.getMetaDataInformation().getIDHolder();
						
						if(traversedCriteriaIDHSet.contains(currentIDH))
						{
							criteriaDuplicates++;
						}
						else
						{
							traversedCriteriaIDHSet.add(currentIDH);
						}
					
					}
					
					// These small bonuses (0.05 for a type match, 0.075 for a favourite table) are
					// added to the raw probability before getMetaDataInformationScore converts it.
					if(defaultType!=null && requiredDefaultType!=null && defaultType.equals(requiredDefaultType))
					{
						columnDetailsProb+=0.05;
					}
					if(entityMetaDataInformation.isTableFavourite())
					{
						columnDetailsProb+=0.075;
					}
					
					ColumnPriority columnPriority = entityMetaDataInformation.getColumnPriority();
					ColumnProperty columnProperty = entityMetaDataInformation.getColumnProperty();
					
					TablePriority tablePriority = entityMetaDataInformation.getTablePriority();
					
					
					if(dmRank.getMetaMatchStage().equals(DBMetaMatchStage.DIRECT))
					{
						directMatchCount++;
					}
					if(matchStage.equals(MapperCombinationMatchStage.DIRECT))
					{
						if(!dmRank.getMetaMatchStage().equals(DBMetaMatchStage.DIRECT))
						{
							if(dmRank.getMetaMatchStage().equals(DBMetaMatchStage.STEMMED))
							{
								matchStage=MapperCombinationMatchStage.STEMMED;
							}
							else
							{
								matchStage=MapperCombinationMatchStage.PARTIAL;
							}
						}
					}
					else if(matchStage.equals(MapperCombinationMatchStage.STEMMED) && (!dmRank.getMetaMatchStage().equals(DBMetaMatchStage.DIRECT) && !dmRank.getMetaMatchStage().equals(DBMetaMatchStage.STEMMED)))
					{
						matchStage=MapperCombinationMatchStage.PARTIAL;
						
					}
					

					double columnDetailsScore = RankingEngineUtil.getMetaDataInformationScore(columnDetailsProb);
					double functionScore = RankingEngineUtil.getFunctionScore(entityInformation);
					double dataMatchScore = RankingEngineUtil.getDataMatchScore(entityInformation);
					
					// The entity score is the column score plus the function score plus the
					// data-match score, summed in two steps.
					double entityScore = getEntityScore(columnDetailsScore, functionScore);
					
					entityScore = getEntityScore(entityScore, dataMatchScore);
					
			
					// The base is 1.0 for DIRECT or STEMMED matches and 0.5 for any other stage.
					// The table and column priority score is then added to it.
					Double propertyScoreHolder=(dmRank.getMetaMatchStage().equals(DBMetaMatchStage.DIRECT) || dmRank.getMetaMatchStage().equals(DBMetaMatchStage.STEMMED))?1.0:.5;
					Double scoreHolder= propertyScoreHolder;
					if(columnProperty!=null)
					{
						scoreHolder = (columnProperty.equals(ColumnProperty.PRIMARY) || columnProperty.equals(ColumnProperty.LOOKUP))?propertyScoreHolder:propertyScoreHolder;
					}
					

					scoreHolder+=RankingEngineUtil.getPriorityScoreforColumn(tablePriority,columnPriority);
					
					entityScore+=scoreHolder;
					
					entitiesScore=getEntitiesSocre(entityScore,entitiesScore);
				}
				allEntitiesScore+=entitiesScore;
			}
			// The share of criteria entities that repeat a column. For example, three criteria
			// entities with two on the same column give 1/3. With no criteria the share is 0.
			Double criteriaScore=criteriaEntitiesCount!=0?((double)criteriaDuplicates/(double)criteriaEntitiesCount):0.0;
						
			// Multiplies the summed score by the direct-match counter, so each direct match adds
			// one more copy of the total.
			allEntitiesScore=getRefinedEntiesScore(allEntitiesScore,directMatchCount);
			
			// Divides by the caller's numberOfEntities, not by the array lengths. A value of zero
			// is double division and yields Infinity or NaN rather than an exception.
			Double avgLocColumnMatchProb=totalLocColumnMatchProb/(double)numberOfEntities;
		
			// Averages the score, then subtracts a relational-cost penalty that grows as match
			// confidence falls. Example: score 12 over 3 entities gives 4. Average probability
			// 0.8, distance 1 and 2 tables give (0.2+0.01)*3*0.2 = 0.126, for a result of 3.874.
			allEntitiesScore=(allEntitiesScore/numberOfEntities)-((((1-avgLocColumnMatchProb)+(0.01)))*((relationalDistance)+(involvedTblsCount))*0.2);
			// Each user-selected column adds 100, which outweighs the other terms, so a
			// combination with more user-selected columns ranks above one with fewer.
			allEntitiesScore=(100*userSelectedEntities)+allEntitiesScore;
			allEntitiesScore+=criteriaScore;
			return allEntitiesScore;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, e.toString());
		}
		return 0;	
	}
	
	private double getEntityScore(double columnDetailsScore, double functionScore)
	{	
		return columnDetailsScore + functionScore;
	}
	
	private double getEntitiesSocre(double entityScore, double overallEntitiesScore)
	{
		return overallEntitiesScore + entityScore;
	}
	
	/**
	 * The multiplier is the count of direct matches plus one, as set up by the starting value of
	 * 1.
	 */
	private double getRefinedEntiesScore(double entitiesScore, int directMatchCount)
	{
		return  entitiesScore*directMatchCount;
	}
}
