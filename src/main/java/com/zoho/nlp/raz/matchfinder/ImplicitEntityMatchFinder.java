/*
 * Proposes columns that a single parsed query entity implies but the user did not name: a date
 * dimension, a criteria column, a forecast date, or the column a wh word asks about. Each
 * candidate is wrapped as a RAZEntityInfo whose metadata carries a function rank.
 * getRelatedImplicitEntities picks a branch by the entity's runtime type. Date, numeric, geo and
 * person candidates come from RAZUtil's best-column lookups. String criteria go through data-value
 * matching, a table-compatibility check with the Mapper, and the ranking engine. For HOW_MANY and
 * HOW_MUCH wh words nothing is returned; instead updateFunctionForWhType re-ranks the functions on
 * the metadata of an entity already in the mapper combination.
 */
package com.zoho.nlp.raz.matchfinder;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.dataholder.Pair;
import com.zoho.nlp.dataholder.core.QDWhType;
import com.zoho.nlp.datamodel.DataModelAPI;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.datamodel.data.ColumnDataAPI;
import com.zoho.nlp.function.Function;
import com.zoho.nlp.function.NLPFunction;
import com.zoho.nlp.function.RankedFunction;
import com.zoho.nlp.mapper.EntityInfo;
import com.zoho.nlp.mapper.Mapper;
import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.matchfinder.dbdata.DBDataMatch;
import com.zoho.nlp.matchfinder.dbdata.DBDataMatchStage;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.dbmeta.RankStage;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.ranking.RankingEngineAPI;
import com.zoho.nlp.raz.MapperEngineUtil;
import com.zoho.nlp.raz.dataholder.core.QDCriteria;
import com.zoho.nlp.raz.dataholder.core.QDCriteriaSubHolder;
import com.zoho.nlp.raz.dataholder.core.QDDimension;
import com.zoho.nlp.raz.dataholder.core.QDForecast;
import com.zoho.nlp.raz.dataholder.core.QDMeasure;
import com.zoho.nlp.raz.dataholder.ranking.FunctionRank;
import com.zoho.nlp.raz.datamodelapi.RAZDataModelAPI;
import com.zoho.nlp.raz.function.EntityFunction;
import com.zoho.nlp.raz.interpretation.InterpretationUtil;
import com.zoho.nlp.raz.mapper.RAZEntityInfo;
import com.zoho.nlp.raz.mapper.RAZMapperUtil;
import com.zoho.nlp.raz.querydetails.RAZQDEntityType;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.trace.StringTrace;
import com.zoho.nlp.translation.datastructure.date.DateIndvCriteria.DateType;
import com.zoho.nlp.translation.translator.forecast.ForeCastDateCriteria;
import com.zoho.nlp.util.NLPUtil;
import com.zoho.nlp.util.SpanUtil;
import com.zoho.nlp.wh.WhType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

import org.json.JSONException;

/**
 * Holds no per-call state besides the static logger, so one instance can serve many calls; every
 * input arrives through method arguments.
 */
public class ImplicitEntityMatchFinder {
	
	private static final Logger LOGGER = Logger.getLogger(ImplicitEntityMatchFinder.class.getName());
	
	/**
	 * Each inner array of the result holds alternative candidates for one implicit slot. An empty
	 * list means nothing was proposed: a null entity, an unhandled type or wh word, missing
	 * candidate columns, or a string-criteria failure that was logged. clonedIdQDEntityMap is
	 * iterated only on the wh-word branch, and limitColumns caps how many best columns are
	 * requested.
	 */
	public List<EntityInfo[]> getRelatedImplicitEntities( MapperCombination mapperCombination, QDEntityInfo qdEntityInfo , Map<Integer,QDEntityInfo> clonedIdQDEntityMap , Span[] nerSpanArr ,Span[] chunkSpanArr ,int limitColumns ,Long dbID ,Long clusterID) throws CloneNotSupportedException, Exception {
		Long startTime = System.currentTimeMillis();
		NLPTracer.startMethodAction("ImplicitEntityMatchFinder.getRelatedImplicitEntities", new StringTrace("Finding Related Entites for a Single QDEntity"));
		// May be null or empty. Only an empty array triggers the fallback to all date-dimension
		// column types below. A null result stays null and switches off every date branch.
		MetaDataInfo[] bestDateColumns = RAZUtil.getBestDateColumns(mapperCombination,limitColumns ,dbID ,clusterID);
		
		if(bestDateColumns != null && bestDateColumns.length == 0) {
			bestDateColumns = RAZDataModelAPI.getBestColumns(DataModelUtil.getDateDimensionColumnTypes(),limitColumns ,dbID ,clusterID);
		}
		
		List<EntityInfo[]> relatedImplicitEntiyList = new ArrayList<EntityInfo[]>();
		if(qdEntityInfo!=null) {
			if(qdEntityInfo instanceof QDDimension) {
			
				QDDimension qdDimension = (QDDimension)qdEntityInfo;
				// Only date-typed dimensions get candidates. Any other dimension falls through to
				// the final return with an empty list.
				if(qdDimension.isDataTypeDate() && bestDateColumns!=null) {
					List<EntityInfo> tempEntityInfoList = new ArrayList<EntityInfo>();
					for(MetaDataInfo bestDateColumn:bestDateColumns) {
						// The column is cloned before getDimensionEntityInfo writes the query id
						// into it via populateID. This keeps the array returned by RAZUtil free of
						// that id.
						MetaDataInfo clonedBestDataColumn = bestDateColumn.clone();
						EntityInfo dimensionEntityInfo = getDimensionEntityInfo(qdDimension, clonedBestDataColumn ,dbID);
						tempEntityInfoList.add(dimensionEntityInfo);
					}
					// Every best date column becomes one alternative in a single inner array, so a
					// date dimension yields exactly one slot.
					relatedImplicitEntiyList.add(tempEntityInfoList.toArray(new EntityInfo[tempEntityInfoList.size()]));
					Long endTime = System.currentTimeMillis();
					NLPTracer.endMethodAction("ImplicitEntityMatchFinder.getRelatedImplicitEntities",new StringTrace("Time Taken to Find Implicit match for Single Entity (Dimension)" + (endTime-startTime)  + "ms"));
					return relatedImplicitEntiyList;
				}
			
			}else if(qdEntityInfo instanceof QDCriteria) {
				
				QDCriteria qdCriteria = (QDCriteria)qdEntityInfo;
				if(qdCriteria.getCriteriaType()!=null) {
					switch(qdCriteria.getCriteriaType()) {
					case DATE_CRITERIA :
						// When candidates exist, this branch returns early. The else branch below
						// instead lets RAZUtil update the criteria itself and returns an empty
						// list.
						if(bestDateColumns!=null && bestDateColumns.length >0) {
							List<EntityInfo> tempEntityInfoList = new ArrayList<EntityInfo>();
							for(MetaDataInfo bestDateColumn:bestDateColumns) {
								MetaDataInfo clonedBestDataColumn = bestDateColumn.clone();
								tempEntityInfoList.add(getCriteriaEntityInfo(qdCriteria,qdCriteria.getCriteriaValSpan(),clonedBestDataColumn ,dbID));
								Long endTime = System.currentTimeMillis();
								NLPTracer.endMethodAction("ImplicitEntityMatchFinder.getRelatedImplicitEntities",new StringTrace("Time Taken to Find Implicit match for Single Entity (Date Criteria)" + (endTime-startTime)  + "ms"));
							}
							relatedImplicitEntiyList.add(tempEntityInfoList.toArray(new EntityInfo[tempEntityInfoList.size()]));
							return relatedImplicitEntiyList;
						}
						
						else {
							// No date column is available to offer, so the criteria is left for
							// RAZUtil to attach columns directly.
							RAZUtil.updateQDCriteriaWithColumns(qdCriteria,dbID ,clusterID);
						}
					break;
					case NUMERIC_CRITERIA :
						// Same shape as the date case, but it uses numeric columns ranked against
						// the mapper combination.
						MetaDataInfo[] bestNumericColumns = RAZUtil.getBestNumericColumns(mapperCombination,limitColumns ,dbID ,clusterID);
						if(bestNumericColumns!=null && bestNumericColumns.length > 0) {
							List<EntityInfo> tempEntityInfoList = new ArrayList<EntityInfo>();
							for(MetaDataInfo bestNumericColumn:bestNumericColumns) {
								MetaDataInfo clonedBestNumericCol =  bestNumericColumn.clone();
								tempEntityInfoList.add(getCriteriaEntityInfo(qdCriteria,qdCriteria.getCriteriaValSpan(),clonedBestNumericCol ,dbID));
							}
							relatedImplicitEntiyList.add(tempEntityInfoList.toArray(new EntityInfo[tempEntityInfoList.size()]));
							Long endTime = System.currentTimeMillis();
							NLPTracer.endMethodAction("ImplicitEntityMatchFinder.getRelatedImplicitEntities",new StringTrace("Time Taken to Find Implicit match for Single Entity (Numeric Criteria)" + (endTime-startTime)  + "ms"));
							return relatedImplicitEntiyList;
						}
						
						else {
							RAZUtil.updateQDCriteriaWithColumns(qdCriteria,dbID ,clusterID);
						}
					break;
					case TOP_BOTTOM_CRITERIA :
						// Like the numeric case, except that when no numeric columns are found the
						// criteria is not updated; the method just returns an empty list.
						MetaDataInfo[] bestNumericColumnsforTopBot = RAZUtil.getBestNumericColumns(mapperCombination,limitColumns ,dbID ,clusterID);
						if(bestNumericColumnsforTopBot!=null && bestNumericColumnsforTopBot.length > 0) {
							List<EntityInfo> tempEntityInfoList = new ArrayList<EntityInfo>();
							for(MetaDataInfo bestNumericColumn:bestNumericColumnsforTopBot) {
								MetaDataInfo clonedBestNumericCol =  bestNumericColumn.clone();
								tempEntityInfoList.add(getCriteriaEntityInfo(qdCriteria,qdCriteria.getCriteriaValSpan(),clonedBestNumericCol ,dbID));
							}
							relatedImplicitEntiyList.add(tempEntityInfoList.toArray(new EntityInfo[tempEntityInfoList.size()]));
							Long endTime = System.currentTimeMillis();
							NLPTracer.endMethodAction("ImplicitEntityMatchFinder.getRelatedImplicitEntities",new StringTrace("Time Taken to Find Implicit match for Single Entity (TopBottom )" + (endTime-startTime)  + "ms"));
							return relatedImplicitEntiyList;
						}
					break;
					case STRING_CRITERIA:
						// The related id is compared with the uniqueID of mapped dimension,
						// measure and criteria metadata, in that order. The parent found there may
						// be null.
						Integer parentID = qdCriteria.getRelatedId();
						MetaDataInfo parentMetaDataInfo = getParentMetaDataInfo(mapperCombination,parentID);
						
						try {
							// Each criteria sub-holder contributes its own inner array. An
							// exception is thrown before addAll runs, so on failure the list stays
							// empty and is returned at the end.
							relatedImplicitEntiyList.addAll(getImplictStringCriteriaEntityInfoList(qdCriteria,parentMetaDataInfo,mapperCombination,limitColumns ,dbID ,clusterID));
							Long endTime = System.currentTimeMillis();
							NLPTracer.endMethodAction("ImplicitEntityMatchFinder.getRelatedImplicitEntities",new StringTrace("Time Taken to Find Implicit match for Single Entity (String Criteria)" + (endTime-startTime)  + "ms"));
							return relatedImplicitEntiyList;
						}
						catch(Exception e) {
							
							LOGGER.log(Level.SEVERE,"Couldn't Find Matches For Implicit String Criteria",e);
						}
					break;
				
					default:
						break;
					}
				}
				
			}
			else if(qdEntityInfo instanceof QDForecast) {
				// Of the forecast's parts, only the date-function entities and the extracted
				// future dates affect the result.
				QDEntityInfo[] dateFunctionEntityInfoArr = ((QDForecast)qdEntityInfo).getDateFunctionEntityInfoArr();
				((QDForecast)qdEntityInfo).getDateCriteriaEntityInfoArr();
				((QDForecast)qdEntityInfo).getMeasureEntityInfoArr();
				ArrayList<ForeCastDateCriteria> extractedFutureDatesArr = ((QDForecast)qdEntityInfo).getExtractedFutureDatesArr();
				
				EntityInfo[] dimensionEntityInfoList = RAZMapperUtil.getTargetEntityInfo(mapperCombination.getEntityInfoArr(), RAZQDEntityType.DIMENSION);
				
				
				// A forecast date candidate is offered only when all three hold: the forecast has
				// no explicit date function, date columns exist, and no mapped dimension is
				// already a DATE column. There is no early return, so the end trace is still
				// recorded.
				if(dateFunctionEntityInfoArr.length == 0 && bestDateColumns!=null && !hasDateColumn(dimensionEntityInfoList)) {
					
					List<EntityInfo> tempEntityInfoList = new ArrayList<EntityInfo>();
					for(MetaDataInfo bestDateColumn:bestDateColumns) {
						
						MetaDataInfo clonedBestDateColumn = bestDateColumn.clone();
						RankedFunction rankedFunction = null;
						// The granularity comes from the first extracted future date only. With
						// none, rankedFunction stays null and getDimensionEntityInfo uses the
						// first default dimension function.
						if(extractedFutureDatesArr.size()>0) {
							rankedFunction = getBestDateFunctionForForecastDateCriteria(extractedFutureDatesArr.get(0),bestDateColumn ,dbID);
						}
						EntityInfo forecastEntityInfo = getDimensionEntityInfo(qdEntityInfo,rankedFunction,clonedBestDateColumn ,dbID);
						tempEntityInfoList.add(forecastEntityInfo);
						
					}
					relatedImplicitEntiyList.add(tempEntityInfoList.toArray(new EntityInfo[tempEntityInfoList.size()]));
				}
			}
			else if(qdEntityInfo instanceof QDWhType) {
				QDWhType qDWhType = (QDWhType)qdEntityInfo;
				// Requires at least one non-wh entity in the query. A query made only of wh words
				// gets no implicit interpretation.
				Boolean interpretationPossible = isWhInterpretationPossible(clonedIdQDEntityMap);
				if(qDWhType.getWhType()!=null && interpretationPossible) {
					Span nerSpan = qDWhType.getSpan();
					// The chunk that contains the wh word is looked up first. The related spans
					// are then the NER spans that exactly cover the other chunks of the same chunk
					// type.
					Span chunkSpan = SpanUtil.getChunkSpan(nerSpan,chunkSpanArr);
					Span[] relatedNERSpanArr = new Span[0];
					if(chunkSpan!=null) {
						relatedNERSpanArr = getRelatedNERSpanArr(chunkSpan,nerSpanArr,chunkSpanArr);
					}
					// This is set before the switch even when empty. HOW_MANY tests for that empty
					// array to decide on its fallback search.
					qDWhType.setRelatedNERSpans(relatedNERSpanArr);
					switch(qDWhType.getWhType()) {
					
					case WHEN :
						// WHEN proposes date columns only when no mapped dimension is already a
						// date, mirroring the forecast rule.
						if(bestDateColumns!=null && !hasDateColumn(RAZMapperUtil.getTargetEntityInfo(mapperCombination.getEntityInfoArr(), RAZQDEntityType.DIMENSION))) {
							List<EntityInfo> tempEntityInfoList = new ArrayList<EntityInfo>();
							for(MetaDataInfo bestDateColumn:bestDateColumns) {
								MetaDataInfo clonedBestDateColumn = bestDateColumn.clone();
								// The function is looked up on the uncloned column, while the
								// entity is built on the clone. A null function here means a
								// measure-typed criteria is mapped, and the default dimension
								// function is used instead.
								RankedFunction rankedFunction = getBestDateFunctionUsingMapperCombination(mapperCombination,bestDateColumn ,dbID);
								EntityInfo whEntityInfo = getDimensionEntityInfo(qDWhType,rankedFunction,clonedBestDateColumn ,dbID);
								tempEntityInfoList.add(whEntityInfo);
							}
							relatedImplicitEntiyList.add(tempEntityInfoList.toArray(new EntityInfo[tempEntityInfoList.size()]));
							Long endTime = System.currentTimeMillis();
							NLPTracer.endMethodAction("ImplicitEntityMatchFinder.getRelatedImplicitEntities",new StringTrace("Time Taken to Find Implicit match for Single Entity (WH When)" + (endTime-startTime)  + "ms"));
							return relatedImplicitEntiyList;
						}
					break;
					case WHERE:
						// WHERE and WHO test only for null. An empty array therefore still returns
						// a list holding one empty inner array.
						MetaDataInfo[] bestGeoColumns = RAZUtil.getBestGeoColumns(mapperCombination,dbID ,clusterID);
						if(bestGeoColumns!=null) {
							List<EntityInfo> tempEntityInfoList = new ArrayList<EntityInfo>();
							for(MetaDataInfo bestGeoColumn:bestGeoColumns) {
								MetaDataInfo clonedBestGeoColumn = bestGeoColumn.clone();
								EntityInfo whEntityInfo = getDimensionEntityInfo(qDWhType,null,clonedBestGeoColumn ,dbID);
								tempEntityInfoList.add(whEntityInfo);
							}
							relatedImplicitEntiyList.add(tempEntityInfoList.toArray(new EntityInfo[tempEntityInfoList.size()]));
							Long endTime = System.currentTimeMillis();
							NLPTracer.endMethodAction("ImplicitEntityMatchFinder.getRelatedImplicitEntities",new StringTrace("Time Taken to Find Implicit match for Single Entity (WH Where)" + (endTime-startTime)  + "ms"));
							return relatedImplicitEntiyList;
						}
					break;
					case WHO:
						MetaDataInfo[] bestPersonColumns =  RAZUtil.getBestPersonColumns(mapperCombination,dbID ,clusterID);
						if(bestPersonColumns!=null) {
							List<EntityInfo> tempEntityInfoList = new ArrayList<EntityInfo>();
							for(MetaDataInfo bestPersonColumn:bestPersonColumns) {
								MetaDataInfo clonedBestPersonColumn = bestPersonColumn.clone();
								EntityInfo whEntityInfo = getDimensionEntityInfo(qDWhType,null,clonedBestPersonColumn ,dbID);
								tempEntityInfoList.add(whEntityInfo);
							}
							relatedImplicitEntiyList.add(tempEntityInfoList.toArray(new EntityInfo[tempEntityInfoList.size()]));
							Long endTime = System.currentTimeMillis();
							NLPTracer.endMethodAction("ImplicitEntityMatchFinder.getRelatedImplicitEntities",new StringTrace("Time Taken to Find Implicit match for Single Entity (WH WHO)" + (endTime-startTime)  + "ms"));
							return relatedImplicitEntiyList;
						}
					break;
					case HOW_MANY :
						// When no same-type chunk produced a related span, the nearest measure or
						// dimension span after the wh word is used instead.
						if(qDWhType.getRelatedNERSpans()!=null && qDWhType.getRelatedNERSpans().length==0) {
							relatedNERSpanArr = getOtherRelatedNERSpanArr(nerSpan,nerSpanArr);
							qDWhType.setRelatedNERSpans(relatedNERSpanArr);
						}
						// HOW_MANY and HOW_MUCH only mutate function ranks on already-mapped
						// metadata and add nothing to the result list.
						updateFunctionForWhType(qDWhType,clonedIdQDEntityMap,mapperCombination ,dbID);
					break;
				
					case HOW_MUCH : 
						updateFunctionForWhType(qDWhType,clonedIdQDEntityMap,mapperCombination ,dbID);
					break;
					
					default :
						break;
					
					}
				}
			}
		}
		
		Long endTime = System.currentTimeMillis();
		NLPTracer.endMethodAction("ImplicitEntityMatchFinder.getRelatedImplicitEntities",new StringTrace("Time Taken to Find Implicit match for Single Entity" + (endTime-startTime)  + "ms"));
		return relatedImplicitEntiyList;
	}
	
	
	/**
	 * Maps the forecast granularity to a date-function name, for example MONTH to "absmonth" and
	 * HOUR to "datetime". Any other DateType yields null, and the caller then falls back to the
	 * default dimension function.
	 */
	private static RankedFunction getBestDateFunctionForForecastDateCriteria(ForeCastDateCriteria dateCriteria ,MetaDataInfo bestDateColumn ,Long dbID) {
		String function = null;
		DateType dateType = dateCriteria.getType();
		
		if(dateType == DateType.YEAR) {
			function="year";
		}
		else if(dateType == DateType.MONTH) {
			function="absmonth";
		}
		else if(dateType == DateType.QUARTER) {
			function="absquarter";
		}
		else if(dateType == DateType.WEEK) {
			function="absweek";
		}
		else if(dateType == DateType.DAY || dateType == DateType.WEEKDAY) {
			function="fulldate";
		}
		else if(dateType == DateType.HOUR || dateType == DateType.MINUTE || dateType == DateType.SECOND) {
			function="datetime";
		}
		if(function!=null) {
			return EntityFunction.getDateColumnFunction(function, null, bestDateColumn ,dbID);
		}
		return null;
	}
	
	
	/**
	 * Builds a DIMENSION entity for a date-typed query dimension on the given column. It asks
	 * NLPFunction for candidate functions and feeds each one into updateFunctionRank on that
	 * column's metadata. populateID writes into the column passed in, so callers pass a clone.
	 */
	private EntityInfo getDimensionEntityInfo(QDDimension qdDimension ,MetaDataInfo bestDateColumn ,Long dbID) {
		
		NLPFunction nlpFunction = NLPUtil.getNLPFunctionImpl();
		
		Span span = qdDimension.getSpan();
		String[] tokens = qdDimension.getTokens();
		Integer id = qdDimension.getId();
		
		RAZUtil.populateID(id, bestDateColumn);
		
		EntityInfo dimensionEntityInfo = new RAZEntityInfo(tokens,span,null,bestDateColumn,RAZQDEntityType.DIMENSION,qdDimension.isSelected(),false);
		
		RankedFunction[] rankedFunctions = nlpFunction.getFunctions(dimensionEntityInfo, qdDimension ,false ,dbID);
		
		if(rankedFunctions != null) {
			for(RankedFunction rankedFunction : rankedFunctions) {
				nlpFunction.updateFunctionRank(rankedFunction, dimensionEntityInfo.getMetaDataInformation(),false);
			}
		}
		return dimensionEntityInfo;
	}
	
	/**
	 * Same flow as the dimension builder, but typed CRITERIA. It also carries the value spans and
	 * the data-selected flag. The column argument may be a date, numeric or string-criteria column
	 * despite its name.
	 */
	private EntityInfo getCriteriaEntityInfo(QDCriteria qdCriteria ,Span[] criteriaValSpans, MetaDataInfo bestDateColumn, Long dbID) {
		
		NLPFunction nlpFunction = NLPUtil.getNLPFunctionImpl();
		
		Span span = qdCriteria.getSpan();
		String[] tokens = qdCriteria.getTokens();
		Integer id = qdCriteria.getId();
		
		RAZUtil.populateID(id, bestDateColumn);
		
		Boolean isColumnSelected = qdCriteria.isSelected();
		Boolean isDataSelected = qdCriteria.isDataSelected();
		
		EntityInfo criteriaEntityInfo = new RAZEntityInfo(tokens,span,criteriaValSpans,bestDateColumn,RAZQDEntityType.CRITERIA,isColumnSelected,isDataSelected);
		
		RankedFunction[] rankedFunctions = nlpFunction.getFunctions(criteriaEntityInfo, qdCriteria,false ,dbID);
		
		if(rankedFunctions != null) {
			for(RankedFunction rankedFunction : rankedFunctions) {
				nlpFunction.updateFunctionRank(rankedFunction, criteriaEntityInfo.getMetaDataInformation(),false);
			}
		}
		
		return criteriaEntityInfo;
	}
	
	
	/**
	 * Searches dimensions, then measures, then criteria, and the first metadata whose uniqueID
	 * equals targetID wins. Returns null when the id or combination is null or nothing matches.
	 */
	private MetaDataInfo getParentMetaDataInfo(MapperCombination mapperComb, Integer targetID) {
		if(targetID != null && mapperComb!=null) {
			
			EntityInfo[] dimEntityInfo = RAZMapperUtil.getTargetEntityInfo(mapperComb.getEntityInfoArr(), RAZQDEntityType.DIMENSION);
			EntityInfo[] meaEntityInfo = RAZMapperUtil.getTargetEntityInfo(mapperComb.getEntityInfoArr(), RAZQDEntityType.MEASURE);
			EntityInfo[] criEntityInfo = RAZMapperUtil.getTargetEntityInfo(mapperComb.getEntityInfoArr(), RAZQDEntityType.CRITERIA);
			
			MetaDataInfo targetMetaDataInfo = getTargetMetaDataInfo(targetID,dimEntityInfo);
			if(targetMetaDataInfo == null){
				targetMetaDataInfo = getTargetMetaDataInfo(targetID,meaEntityInfo);
				if(targetMetaDataInfo == null){
					targetMetaDataInfo = getTargetMetaDataInfo(targetID,criEntityInfo);
				}
			}
			return targetMetaDataInfo;
		}
		return null;
	}
	
	
	/**
	 * Integer ids are compared with equals rather than ==, so boxed values above the small-integer
	 * cache still match. entityInfoArr must be non-null.
	 */
	private MetaDataInfo getTargetMetaDataInfo(Integer targetID,EntityInfo[] entityInfoArr) {
		
		if(targetID != null) {
			for(EntityInfo entityInfo : entityInfoArr) {
				MetaDataInfo metaDataInfo = entityInfo.getMetaDataInformation();
				if(metaDataInfo != null) {
					Integer metaDataInfoID = metaDataInfo.getUniqueID();
					if(metaDataInfoID != null && metaDataInfoID.equals(targetID)) {
						return metaDataInfo;
					}
				}
			}
		}
		return null;
	}
	
	
	/**
	 * For each sub-holder, the concatenated user tokens are looked up as data values. Matches are
	 * narrowed to exact or else partial, then grouped by column. Columns are restricted to those
	 * joinable with the current combination. Each surviving column's metadata gets its matched
	 * values attached before ranking, and at most limitColumns criteria entities are built.
	 */
	private List<EntityInfo[]> getImplictStringCriteriaEntityInfoList(QDCriteria qdCriteria, MetaDataInfo parentMetaDataInfo, MapperCombination existingMapperCombination ,int limitColumns ,Long dbID ,Long clusterID) throws JSONException, InterruptedException, ExecutionException, InstantiationException, ClassNotFoundException, IllegalAccessException {
		
		QDCriteriaSubHolder[] qdCriteriaSubHolders = qdCriteria.getQDCriteriaSubHolders();
		List<EntityInfo[]> newCriteriaEntityInfoList = new ArrayList<EntityInfo[]>();
		if(qdCriteriaSubHolders!=null) {
			for(QDCriteriaSubHolder qdCriteriaSubHolder : qdCriteriaSubHolders) {
				if(qdCriteriaSubHolder!=null) {
					String rawCriteria = DataModelUtil.concatStrValues(qdCriteriaSubHolder.getUserTokens());
					if(rawCriteria!=null) {
						DBDataMatch[] dataMatches = ColumnDataAPI.getDataMatches(rawCriteria,dbID ,clusterID);
						DBDataMatch[] exactMatches = RAZUtil.getExactlyMatchedDataMatches(dataMatches);
						DBDataMatch[] refinedDataMatches =new DBDataMatch[0];
						// Exact matches win outright. If a value matches exactly in one column and
						// only partially in three others, only the exact column is considered.
						if(exactMatches.length > 0) {
							refinedDataMatches = exactMatches;
						}
						else {
							refinedDataMatches = RAZUtil.getPartialMatchedDataMatches(dataMatches);
						}
						getIDHolderVSDBDataMatchMap(refinedDataMatches);
						Set<IDHolder> dataMatchIDHolders = RAZUtil.getIDHolders(refinedDataMatches);
						// The nested map goes from column to match stage, then to a
						// probability-ordered TreeMap, then to matched values. It is attached to
						// each metadata below so the ranking can see what matched.
						Map<IDHolder,Map<DBDataMatchStage,TreeMap<Double, Set<String>>>> idHolderVSDataSet = RAZUtil.getIDHolderVSMatchStageVSProbabilityVSDataSet(refinedDataMatches);

						IDHolder[] criteriaIDHolders = getStringCriteriaIDHolders(dataMatchIDHolders,parentMetaDataInfo,existingMapperCombination ,dbID ,clusterID);
						List<EntityInfo> tempEntityInfoList = new ArrayList<EntityInfo>();
						List<MetaDataInfo> metaDataInformations = new ArrayList<MetaDataInfo>();
						// A null result means no joinable column, and then nothing is added for
						// this sub-holder, not even an empty array.
						if(criteriaIDHolders!=null) {
							for(IDHolder idHolder : criteriaIDHolders) {
								// Columns without matched data are skipped. The metadata comes
								// straight from DataModelAPI and is not cloned before
								// setDataInMetaDataInfo.
								if(idHolderVSDataSet.containsKey(idHolder)) {
									Map<DBDataMatchStage,TreeMap<Double, Set<String>>> dbDataMatchStageVSDataMap = idHolderVSDataSet.get(idHolder);
									MetaDataInfo metaDataInfo = DataModelAPI.getMetaCandidate(dbID,idHolder.getClusterID(), idHolder.getTableID(), idHolder.getColumnID());
									RAZUtil.setDataInMetaDataInfo(metaDataInfo, dbDataMatchStageVSDataMap);
									metaDataInformations.add(metaDataInfo);
								}
							}
							
							MetaDataInfo[] rankedMetaDataInformations = RankingEngineAPI.getRankedSuggestions(metaDataInformations.toArray(new MetaDataInfo[metaDataInformations.size()]), null, null, dbID, clusterID);

							// A limitColumns of zero still adds an inner array for this
							// sub-holder, just an empty one.
							int count = 0;
							for(MetaDataInfo meta : rankedMetaDataInformations) {
								if(count>=limitColumns) {
									break;
								}
								// Each candidate gets only this sub-holder's value span, not the
								// value spans of the whole criteria.
								Span[] tempCriteriaValSpan = new Span[] {qdCriteriaSubHolder.getCriteriaValSpan()};
								tempEntityInfoList.add(getCriteriaEntityInfo(qdCriteria,tempCriteriaValSpan,meta ,dbID));
								count++;
							}
							newCriteriaEntityInfoList.add(tempEntityInfoList.toArray(new EntityInfo[tempEntityInfoList.size()]));
						}
					}
				}
			
			}
		}
		
		return newCriteriaEntityInfoList;
		
	}



	/**
	 * Groups matches by column, keeping first-seen order through the LinkedHashMap. Grouping
	 * relies on IDHolder equality.
	 */
	private Map<IDHolder, List<DBDataMatch>> getIDHolderVSDBDataMatchMap(DBDataMatch[] refinedDataMatches) {
		Map<IDHolder, List<DBDataMatch>> idHolderVSDBDataMatch = new LinkedHashMap<IDHolder, List<DBDataMatch>>();
		for(DBDataMatch dbDataMatch : refinedDataMatches) {
			IDHolder idHolder = dbDataMatch.getIDHolder();
			if(idHolderVSDBDataMatch.containsKey(idHolder)) {
				idHolderVSDBDataMatch.get(idHolder).add(dbDataMatch);
			}
			else {
				List<DBDataMatch> dbDataMatchList = new ArrayList<DBDataMatch>();
				dbDataMatchList.add(dbDataMatch);
				idHolderVSDBDataMatch.put(idHolder, dbDataMatchList);
			}
		}
		return idHolderVSDBDataMatch;
	}
	
	/**
	 * If the parent column survives the filtering, it alone is returned. Otherwise all surviving
	 * columns are returned in ranked order, or null when none survive.
	 */
	private static IDHolder[] getStringCriteriaIDHolders(Set<IDHolder> dataMatchIDHolders, MetaDataInfo parentMetaDataInfo,MapperCombination existingMapperCombination ,Long dbID ,Long clusterID) {
		Set<IDHolder> refinedIDHolders = getPossibleDataIDHolders(dataMatchIDHolders,existingMapperCombination,"stringcriteriakey" ,dbID ,clusterID);
		if(parentMetaDataInfo!=null) {
			IDHolder parentIDHolder = parentMetaDataInfo.getIDHolder();
			if(refinedIDHolders.contains(parentIDHolder)) {
				return new IDHolder[] {parentIDHolder};
			}
		}
		if(refinedIDHolders.size() > 0) {
			return refinedIDHolders.toArray(new IDHolder[refinedIDHolders.size()]);
		}
		return null;
	}

	/**
	 * Keeps the matched columns whose table, added to the combination's dimension filter tables,
	 * still forms a valid combination, and returns them re-ranked under the nerType key. A null
	 * combination returns the input unchanged. On an exception, the set as it stood is returned:
	 * empty, or filtered but not yet ranked.
	 */
	private static Set<IDHolder> getPossibleDataIDHolders(Set<IDHolder> dataMatchIDHolders , MapperCombination existingMapperCombination , String nerType ,Long dbID ,Long clusterID) {
		
		Set<IDHolder> possibleDataIDHolders = new LinkedHashSet<IDHolder>();
		
		try {
		
			if(existingMapperCombination == null) {
				return dataMatchIDHolders;
			}
			
			Mapper mapper = NLPUtil.getNLPMapperImpl();
			
			Set<IDHolder> dimTableIDs = new HashSet<IDHolder>();
			Set<IDHolder> meaTableIDs = new HashSet<IDHolder>();
			
			HashSet<IDHolder> dimFilterTableIDs = new HashSet<IDHolder>();
			Set<IDHolder> meaFilterTableIDs = new HashSet<IDHolder>();
			
			
			updateTableIDS(dimTableIDs,meaTableIDs,dimFilterTableIDs,meaFilterTableIDs,existingMapperCombination);
			
			IDHolder[] dimTableIDArr = dimTableIDs.toArray(new IDHolder[dimTableIDs.size()]);
			
			IDHolder[] meaTableIDArr = meaTableIDs.toArray(new IDHolder[meaTableIDs.size()]);
			IDHolder[] filterMeaTableIDArr = meaFilterTableIDs.toArray(new IDHolder[meaFilterTableIDs.size()]);
			
			if(dataMatchIDHolders!=null) {
				for(IDHolder idHolder : dataMatchIDHolders) {
					// Cloned per candidate, so each validity check adds only that candidate's
					// table. The table-level IDHolder has a null column.
					Set<IDHolder> clonedTableIDs = (Set<IDHolder>) dimFilterTableIDs.clone();
					clonedTableIDs.add(new IDHolder(idHolder.getClusterID(),idHolder.getTableID(),null));
					// The check receives four table groups: dimension display, measure display,
					// dimension filter plus the candidate, and measure filter.
					Boolean combValid = mapper.isCombinationValid(MapperEngineUtil.getHashMapOfColumnIds(dimTableIDArr,meaTableIDArr,clonedTableIDs.toArray(new IDHolder[clonedTableIDs.size()]),filterMeaTableIDArr)  ,dbID);
					if(combValid) {
						possibleDataIDHolders.add(idHolder);
					}
				}
			}
			
			Set<MetaDataInfo> possibleMetaDataInfoArr = new LinkedHashSet<MetaDataInfo>();
			
			for(IDHolder idHolder : possibleDataIDHolders) {
				MetaDataInfo metaDataInfo = DataModelAPI.getMetaCandidate(dbID,idHolder.getClusterID(), idHolder.getTableID(), idHolder.getColumnID());
				// Columns with no metadata are dropped. The LinkedHashSet keeps the filtered order
				// and removes duplicates before ranking.
				if(metaDataInfo!=null) {
					possibleMetaDataInfoArr.add(metaDataInfo);
				}
			}
			
			Pair<MapperCombination , MetaDataInfo[]> mapperCombVSMetaDataInfoArr = new Pair<MapperCombination , MetaDataInfo[]>(existingMapperCombination,possibleMetaDataInfoArr.toArray(new MetaDataInfo[possibleMetaDataInfoArr.size()]));
			MetaDataInfo[] metaDataInfoArr = RankingEngineAPI.getRankedSuggestions(dbID,clusterID,nerType,null,mapperCombVSMetaDataInfoArr);
			// The ranked metadata replaces the filtered set, so the order seen by
			// getStringCriteriaIDHolders is the ranking order.
			possibleDataIDHolders = RAZUtil.getIDHolderSet(metaDataInfoArr);
			
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE,"Exception occured while getting valid data match idholders",e);
		}
		return possibleDataIDHolders;
	}

	/**
	 * Sorts the tables of the mapped entities into four sets. Dimensions and measures fill the
	 * display sets, and criteria are split by column type into the measure-filter and
	 * dimension-filter sets.
	 */
	private static void updateTableIDS(Set<IDHolder> dimTableIDs, Set<IDHolder> meaTableIDs,Set<IDHolder> dimFilterTableIDs, Set<IDHolder> meaFilterTableIDs, MapperCombination existingMapperCombination) {
		EntityInfo[]  dimEntityInfoArr = RAZMapperUtil.getTargetEntityInfo(existingMapperCombination.getEntityInfoArr(), RAZQDEntityType.DIMENSION);
		updateDisplayTableIDS(dimEntityInfoArr,dimTableIDs);
		EntityInfo[]  meaEntityInfoArr =RAZMapperUtil.getTargetEntityInfo(existingMapperCombination.getEntityInfoArr(), RAZQDEntityType.MEASURE);
		updateDisplayTableIDS(meaEntityInfoArr,meaTableIDs);
		EntityInfo[]  criEntityInfoArr = RAZMapperUtil.getTargetEntityInfo(existingMapperCombination.getEntityInfoArr(), RAZQDEntityType.CRITERIA);
		updateFilterTableIDS(criEntityInfoArr,meaFilterTableIDs,dimFilterTableIDs);
	}

	/**
	 * Stores table-level IDHolders with a null column, so two columns of one table differ only by
	 * column and map to the same cluster and table entry.
	 */
	private static void updateDisplayTableIDS(EntityInfo[] entityInfoArr,Set<IDHolder> tableIDs) {
		if(entityInfoArr!=null) {
			for(EntityInfo entityInfo : entityInfoArr) {
				 MetaDataInfo metaDataInfo = entityInfo.getMetaDataInformation();
				 if(metaDataInfo!=null) {
					 tableIDs.add(new IDHolder(metaDataInfo.getClusterID(),metaDataInfo.getTableID(),null));
				 }
			}
		}
	}
	
	/**
	 * The measure set comes first in the parameters, matching the caller's argument order. Any
	 * column type that RAZUtil does not report as a measure is treated as a dimension filter.
	 */
	private static void updateFilterTableIDS(EntityInfo[] entityInfoArr,Set<IDHolder> meaTableIDs,Set<IDHolder> dimTableIDs) {
		if(entityInfoArr!=null) {
			for(EntityInfo entityInfo : entityInfoArr) {
				 MetaDataInfo metaDataInfo = entityInfo.getMetaDataInformation();
				 if(metaDataInfo!=null) {
					 ColumnType columnType = metaDataInfo.getColumnType();
					 if(RAZUtil.isEntityTypeMeasure(columnType)) {
						 meaTableIDs.add(new IDHolder(metaDataInfo.getClusterID(),metaDataInfo.getTableID(),null));
					 }
					 else {
						 dimTableIDs.add(new IDHolder(metaDataInfo.getClusterID(),metaDataInfo.getTableID(),null));
					 }
				 }
			}
		}
	}

	/**
	 * Returns true at the first value that is not a wh word. An empty map returns false.
	 */
	private Boolean isWhInterpretationPossible(Map<Integer,QDEntityInfo> clonedIDQDEntityMap) {
		for(Entry entry:clonedIDQDEntityMap.entrySet()) {
			if(!(entry.getValue() instanceof QDWhType)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns null as soon as any mapped criteria has a measure column type. Otherwise the
	 * function is read from the lowercased date format. "dd-MM-yyyy" becomes "dd-mm-yyyy" and
	 * gives fulldate. "MM/yyyy" becomes "mm/yyyy" and gives absmonth. Exactly "yyyy" gives year. A
	 * null or other format gives fulldate. Each criteria entity must carry metadata.
	 */
	private RankedFunction getBestDateFunctionUsingMapperCombination(MapperCombination mapperCombination, MetaDataInfo bestDateColumn ,Long dbID) {
		if(mapperCombination!=null) {
			EntityInfo[] criEntityInfoArr = RAZMapperUtil.getTargetEntityInfo(mapperCombination,RAZQDEntityType.CRITERIA);
			for(EntityInfo eachCriteriaEntityInfo:criEntityInfoArr) {
				ColumnType columnType = eachCriteriaEntityInfo.getMetaDataInformation().getColumnType();
				if(InterpretationUtil.getMeasureColumnTypes().contains(columnType)) {
					return null; 
				}
			}
		}
		String dateFormat = bestDateColumn.getDateFormat();
		String function = "fulldate";
		
		if(dateFormat!=null) {
			dateFormat = dateFormat.toLowerCase();
			if(dateFormat.contains("dd")) {
				function = "fulldate";
			}
			else if(dateFormat.contains("mm")) {
				function = "absmonth";
			}
			else if(dateFormat.equals("yyyy")) {
				function = "year";
			}
			else {
				function="fulldate";
			}
		}
		return EntityFunction.getDateColumnFunction(function, null, bestDateColumn,dbID);
	}
	
	/**
	 * Used for forecast and wh candidates, which are always typed DIMENSION. Unlike the other
	 * builder, it writes one function rank directly: the given function, or else the first default
	 * dimension function for the column.
	 */
	private static EntityInfo getDimensionEntityInfo(QDEntityInfo qdEntityInfo ,RankedFunction rankedFunction ,MetaDataInfo metaDataInformation ,Long dbID) {
		
		Span span = qdEntityInfo.getSpan();
		String[] tokens = qdEntityInfo.getTokens();
		Integer id = qdEntityInfo.getId();
		
		RAZUtil.populateID(id, metaDataInformation);
		
		EntityInfo whEntityInfo = new RAZEntityInfo(tokens,span,null,metaDataInformation,RAZQDEntityType.DIMENSION,qdEntityInfo.isSelected(),false);
		
		if(rankedFunction == null) {
			rankedFunction = EntityFunction.getDimensionFunctions(metaDataInformation,null,null ,dbID)[0];
		}
		metaDataInformation.updateRank(RankStage.Function, new FunctionRank(rankedFunction));
		return whEntityInfo;
	}
	
	/**
	 * Each entity must have non-null metadata, and the array must be non-null.
	 */
	private Boolean hasDateColumn(EntityInfo[] dimensionEntityInfos) {
		for(EntityInfo entity:dimensionEntityInfos) {
			if(entity.getMetaDataInformation().getColumnType() == ColumnType.DATE) {
				return true;
			}
		}
		return false;
	}

	
	/*************************************************** Wh Type Implicit Measure Interpretation ********************************************************/
	
	
	public void updateFunctionForWhType(QDWhType qDWhType , Map<Integer, QDEntityInfo> clonedIDQDEntityMap , MapperCombination mapperCombination ,Long dbID) throws CloneNotSupportedException {
		
		// Takes the first measure or dimension span among the wh word's related spans and finds
		// the query entity with an equal span. It then finds the mapped entity sharing its id and
		// picks a function from the wh type. That function becomes the sole function token on a
		// clone, and the mapped metadata's function ranks are recomputed. It returns silently when
		// no related span or query entity is found.
		NLPFunction nlpFunction = NLPUtil.getNLPFunctionImpl();
		
		WhType whType = qDWhType.getWhType();
		Span[] relatedNERSpans = qDWhType.getRelatedNERSpans();
		

		
		Span relatedMeasure = getRelatedColumnSpan(relatedNERSpans);
		if(relatedMeasure!=null) {
		QDEntityInfo relatedqdEntityInfo = getQDEntityInfo(relatedMeasure,clonedIDQDEntityMap);

					if(relatedqdEntityInfo!=null) {
						if(relatedqdEntityInfo instanceof QDMeasure) {	
							
							// The clone receives the new function tokens, so the query entity held
							// in the shared map keeps the user's original function words.
							QDMeasure relatedQDMeasure = ((QDMeasure)relatedqdEntityInfo).clone();
							EntityInfo relatedEntityInformation = getEntityinformation(relatedqdEntityInfo, mapperCombination);

							MetaDataInfo relatedMetaDataInformation = relatedEntityInformation.getMetaDataInformation();

							ColumnType columnType = null;
							
							// Without a column id the column type stays null, and getBestFunction
							// then treats HOW_MANY as a distinct count.
							if(relatedMetaDataInformation.getColumnID()!=null) {
								columnType = relatedMetaDataInformation.getColumnType();
							}
										
							Function function = getBestFunction(whType,relatedQDMeasure.getFunctionSpans(),relatedQDMeasure.getFunctionTokens(),columnType);

							if(function!=null) {
								String functionVal = InterpretationUtil.getFunctionTypeInString(function);
								// A single token such as the string for DISTINCT_COUNT replaces
								// whatever function words the user gave. It is passed as true so
								// getFunctions and updateFunctionRank run in their implicit-wh
								// mode.
								String[][] functionTokens = new String[1][1];
								functionTokens[0][0] = functionVal;
								relatedQDMeasure.setFunctionTokens(functionTokens, null);
								RankedFunction[] rankedFunctions =  nlpFunction.getFunctions(relatedEntityInformation, relatedQDMeasure,true ,dbID);
								if(rankedFunctions!=null) {
									for(RankedFunction rankedFunction : rankedFunctions) {
										nlpFunction.updateFunctionRank(rankedFunction, relatedMetaDataInformation,true);
									}
								}
							}
						}
						
						else if(relatedqdEntityInfo instanceof QDDimension) {
							// Despite its name, this variable holds a dimension clone. A dimension
							// has at most one function span.
							QDDimension relatedQDMeasure = ((QDDimension)relatedqdEntityInfo).clone();
							EntityInfo relatedEntityInformation = getEntityinformation(relatedqdEntityInfo, mapperCombination);
							
							MetaDataInfo relatedMetaDataInformation = relatedEntityInformation.getMetaDataInformation();

							ColumnType columnType = null;
							
							if(relatedMetaDataInformation.getColumnID()!=null) {
								columnType = relatedMetaDataInformation.getColumnType();
							}
							
							Span[] functionSpanArr = null;
							String[][] functionTokensArr = null;
							// The single span and its tokens are wrapped as one-element arrays so
							// dimensions can share getBestFunction with measures. With no function
							// span, both arrays stay null.
							if(relatedQDMeasure.getFunctionSpan()!=null) {
								functionSpanArr = new Span[1];
								functionSpanArr[0] = relatedQDMeasure.getFunctionSpan();
								functionTokensArr = new String[1][1];
								functionTokensArr[0] = relatedQDMeasure.getFunctionTokens();
							}
							Function function = getBestFunction(whType,functionSpanArr,functionTokensArr,columnType);
							if(function!=null) {
								String functionVal = InterpretationUtil.getFunctionTypeInString(function);
								String functionTokens[] = new String[1];
								functionTokens[0] = functionVal;
								relatedQDMeasure.setFunctionTokens(functionTokens, "dimension", null);
								RankedFunction[] rankedFunctions =  nlpFunction.getFunctions(relatedEntityInformation, relatedQDMeasure,true ,dbID);
								if(rankedFunctions!=null) {
									for(RankedFunction rankedFunction : rankedFunctions) {
										nlpFunction.updateFunctionRank(rankedFunction, relatedMetaDataInformation,true);
									}
								}
							}
						}
					}
				}
	}
	

	
	/**
	 * For HOW_MANY with zero or one function span, a null column type gives DISTINCT_COUNT, and a
	 * dimension type gives DISTINCT_COUNT. A measure type with no span gives SUM. A measure type
	 * with one span gives DISTINCT_COUNT only if its translation includes "actual", and otherwise
	 * keeps the dimension result. For HOW_MUCH, no span gives SUM. Everything else returns null,
	 * which leaves the ranks untouched.
	 */
	private Function getBestFunction(WhType whType, Span[] functionSpanArr , String[][] functionTokensArr ,  ColumnType columnType) {
		Function function = null;
		
		
		// Two or more function spans mean the user already stated functions, so HOW_MANY chooses
		// nothing.
		if(whType == WhType.HOW_MANY && (functionSpanArr==null || functionSpanArr.length == 1 )) {
			
			if(columnType!=null) {
				
				if(InterpretationUtil.getDimensionColumnTypes().contains(columnType)) {
					function = Function.DISTINCT_COUNT;
					
				}
				// This check runs after the dimension check, so a type found in both sets follows
				// the measure rules.
				if(InterpretationUtil.getMeasureColumnTypes().contains(columnType)) {
					if(functionSpanArr !=null && functionSpanArr.length==1) {
						
						String rawFunction = DataModelUtil.arrayToString(functionTokensArr[0]);
						
						Set<String> transltedFunctions = EntityFunction.getTranslatedFunctions(rawFunction);
						
						if(transltedFunctions.contains("actual")) {
							function = Function.DISTINCT_COUNT;
						}
						
					}
					else {
						function = Function.SUM;
					}
					
				}
			}
			
			else {
				function = Function.DISTINCT_COUNT;
			}
		}
		
		// A HOW_MUCH with even one function span returns null, deferring to the user's own
		// function.
		if(whType == WhType.HOW_MUCH && functionSpanArr == null) {
			function = Function.SUM;
		}
		
		return function;
	}
	
	/**
	 * Measures are searched before dimensions. An entity matches when its metadata uniqueID equals
	 * the query entity's id. Each mapped entity's metadata and uniqueID must be non-null. Returns
	 * null when there is no match or no combination.
	 */
	public static EntityInfo getEntityinformation(QDEntityInfo qdEntityInfo, MapperCombination mapperCombination) {
		Integer id = qdEntityInfo.getId();
		if(mapperCombination!=null) {
			EntityInfo[] meaEntityInfoArr = RAZMapperUtil.getTargetEntityInfo(mapperCombination, RAZQDEntityType.MEASURE);
			for(EntityInfo entityInformation : meaEntityInfoArr) {
				if(entityInformation.getMetaDataInformation().getUniqueID().equals(id)) {
					return entityInformation;
				}
			}
			EntityInfo[] dimEntityInfoArr = RAZMapperUtil.getTargetEntityInfo(mapperCombination, RAZQDEntityType.DIMENSION);
			for(EntityInfo entityInformation : dimEntityInfoArr) {
				if(entityInformation.getMetaDataInformation().getUniqueID().equals(id)) {
					return entityInformation;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the first entry whose span is equal under Span.equals. The scan order is the
	 * iteration order of the map passed in.
	 */
	public static QDEntityInfo getQDEntityInfo(Span span,Map<Integer, QDEntityInfo> clonedIDQDEntityMap) {
		for(Entry entry:clonedIDQDEntityMap.entrySet()) {
			QDEntityInfo entityInfo = (QDEntityInfo) entry.getValue();
			if(entityInfo.getSpan()!=null && entityInfo.getSpan().equals(span)) {
				return entityInfo;
			}
		}
		return null;
	}
	
	/**
	 * Returns the first span typed "measure" or "dimension". Every span must have a non-null type.
	 */
	public static Span getRelatedColumnSpan(Span[] relatedNERSpans) {
		if(relatedNERSpans!=null) {
			for(Span relatedSpan:relatedNERSpans) {
				String type = relatedSpan.getType();
				if(type.equals("measure") || type.equals("dimension")) {
					return relatedSpan;
				}
			}
		}
		return null;
	}

	/**
	 * Finds the measure or dimension span starting closest after the wh span's end. With a wh end
	 * of 4 and candidates starting at 4, 6 and 9, the span at 4 is skipped because the test is
	 * strict, and 6 wins. The initial MAX_VALUE makes the first candidate always closer. At most
	 * one span is returned.
	 */
	private Span[] getOtherRelatedNERSpanArr(Span whNERSpan ,Span[] nerSpanArr) {
		int whIndex = whNERSpan.getEnd();
		
		int nearestSpanIndex = Integer.MAX_VALUE;
		Span nearestSpan = null;
		
		for(Span currentSpan : nerSpanArr) {
			if(currentSpan.getType().equals("dimension") || currentSpan.getType().equals("measure")) {
				int currentSpanStart = currentSpan.getStart();
				if(currentSpanStart > whIndex && (currentSpanStart-whIndex) < (nearestSpanIndex-whIndex) ) {
					nearestSpanIndex = currentSpanStart;
					nearestSpan = currentSpan;
				}
			}
		}
		if(nearestSpan!=null) {
			return new Span[] {nearestSpan};
		}
		return new Span[0];
	}
	
	/**
	 * Collects every other chunk of the wh chunk's type, for example the other noun phrases. This
	 * happens only if the wh chunk itself appears in chunkSpanArr with the same bounds; otherwise
	 * nothing is returned.
	 */
	private static Span[] getRelatedNERSpanArr(Span chunkSpan ,Span[] nerSpanArr ,Span[] chunkSpanArr) {
		ArrayList<Span> relatedGroupSpanArr = new ArrayList<Span>();
		Boolean found = false;
		
		for(Span eachSpan:chunkSpanArr) {
			if(eachSpan.getType().equals(chunkSpan.getType())) {
				if(eachSpan.getStart()==chunkSpan.getStart() && eachSpan.getEnd()==chunkSpan.getEnd()) {
					found = true;
				}
				else {
					relatedGroupSpanArr.add(eachSpan);
				}
			}
		}
		if(found) {
			return getFilteredNERSpans(nerSpanArr,relatedGroupSpanArr.toArray(new Span[relatedGroupSpanArr.size()]));
		}
		return new Span[0];
	}
	
	/**
	 * Both arrays are sorted in place, so the caller's NER array is reordered. The chunk index
	 * advances only on an exact bounds match. With NER spans [0,2), [3,5), [6,8) and chunks [3,5),
	 * [6,8), both match. With chunks [1,2), [6,8), [1,2) never matches, and [6,8) is never
	 * compared.
	 */
	private static Span[] getFilteredNERSpans(Span[] nerSpansArr, Span[] chunkSpanArr) {
		ArrayList<Span> filteredNERSpanArr = new ArrayList<Span>();
		Arrays.sort(nerSpansArr);
		Arrays.sort(chunkSpanArr);
		int chunkIndex = 0;
		for(Span eachNERSpan : nerSpansArr) {
			if(chunkIndex<chunkSpanArr.length) {
				if(eachNERSpan.getStart() == chunkSpanArr[chunkIndex].getStart() && eachNERSpan.getEnd() == chunkSpanArr[chunkIndex].getEnd()) {
					filteredNERSpanArr.add(eachNERSpan);
					chunkIndex++;
				}
			}	
		}
		return filteredNERSpanArr.toArray(new Span[filteredNERSpanArr.size()]);
	}
	
}
