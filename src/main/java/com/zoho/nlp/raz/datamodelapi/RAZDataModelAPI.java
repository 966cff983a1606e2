/*
 * Serves as a static entry point that resolves search tokens and query combinations to permitted
 * data-model columns, wrapping DataModelAPI, the entity match finder, the mapper and the ranking
 * engine. Every path first loads a model with DataModelHandler.getNLPDatabase, which may be a
 * whole database (NLPDataBase) or a single cluster (NLPCluster), and branches on that type to
 * reach the right cluster. Candidate columns are then filtered through
 * DataModelUtil.isPermissionAvailable. Associated-column searches walk parent/child table links
 * from the combination's entities, after which getValidatedList checks each candidate with the
 * mapper and ranks it by relational distance. Most failures are logged and turned into null, empty
 * arrays or empty lists rather than rethrown.
 */
package com.zoho.nlp.raz.datamodelapi;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.dataholder.Pair;
import com.zoho.nlp.datamodel.DataModelAPI;
import com.zoho.nlp.datamodel.DataModelHandler;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.datamodel.meta.DBMetaFactory;
import com.zoho.nlp.datamodel.meta.DBMetaInterface;
import com.zoho.nlp.datamodel.meta.DatabaseInterface;
import com.zoho.nlp.datamodel.meta.DefaultType;
import com.zoho.nlp.datamodel.meta.NLPCluster;
import com.zoho.nlp.datamodel.meta.NLPColumn;
import com.zoho.nlp.datamodel.meta.NLPDataBase;
import com.zoho.nlp.datamodel.meta.NLPTable;
import com.zoho.nlp.datamodel.meta.RelationalInformation;
import com.zoho.nlp.datamodel.meta.integration.ConnectorIDHolder;
import com.zoho.nlp.mapper.EntityInfo;
import com.zoho.nlp.mapper.Mapper;
import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.matchfinder.ColumnWrapper;
import com.zoho.nlp.matchfinder.NLPEntityMatchFinder;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaDictSpan;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaIDHolder;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaMatchStage;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaMatchSubStage;
import com.zoho.nlp.matchfinder.dbmeta.MetaMatch;
import com.zoho.nlp.matchfinder.dbmeta.RankStage;
import com.zoho.nlp.matchfinder.dbmeta.RelationalDistanceRank;
import com.zoho.nlp.matchfinder.idholder.RankHolder;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.matchfinder.ranking.NLPRankStage;
import com.zoho.nlp.ranking.RankingEngineAPI;
import com.zoho.nlp.raz.MapperEngineUtil;
import com.zoho.nlp.raz.dataholder.RAZEntityType;
import com.zoho.nlp.raz.datamodel.meta.RAZDefaultType;
import com.zoho.nlp.raz.interpreter.RAZInterpreter;
import com.zoho.nlp.raz.mapper.RAZMapperUtil;
import com.zoho.nlp.raz.querydetails.RAZQDEntityType;
import com.zoho.nlp.raz.ranking.relational.RelationalDistanceRankHolder;
import com.zoho.nlp.raz.trie.dictionary.dbmeta.RAZMetaMatch;
import com.zoho.nlp.raz.util.DataModelProcessorUtil;
import com.zoho.nlp.raz.util.RAZConstants;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.scalarIdentifier.datamodel.Datatype;
import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.trace.StringTrace;
import com.zoho.nlp.trace.dataholder.TimeNotation;
import com.zoho.nlp.util.NLPUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

/**
 * Holds no instance state: every member is static and the only shared field is the logger, so the
 * methods below can be called in any order.
 */
public class RAZDataModelAPI
{
	private static final Logger LOGGER = java.util.logging.Logger.getLogger(RAZDataModelAPI.class.getName());
	
	/**
	 * Convenience overload that searches with no NER type, no stage restriction and an empty
	 * column-type set, then delegates to the eight-argument form; what an empty type set means to
	 * the match finder is decided there.
	 */
	public static RAZMetaMatch getMetaCandidatesByEntity(String searchToken, Boolean canBePreProcessed,Long dbID,Long clusterID) 
	{
		// passing default values here
		String nerType = null;
		DBMetaMatchStage restrictToDMStage = null;
		Set<ColumnType> limitToColumnTypes = new HashSet<ColumnType>(0);
		Boolean rankResults = Boolean.FALSE;
		
		return getMetaCandidatesByEntity(searchToken, canBePreProcessed, nerType, restrictToDMStage, limitToColumnTypes, rankResults,dbID,clusterID);
	}

	/**
	 * Same defaults as the five-argument overload above, except that the caller's NER type is
	 * passed through to the match finder.
	 */
	public static RAZMetaMatch getMetaCandidatesByEntity(String searchToken, Boolean canBePreProcessed, String nerType ,Long dbID,Long clusterID) 
	{
		// passing default values here
		DBMetaMatchStage restrictToDMStage = null;
		Set<ColumnType> limitToColumnTypes = new HashSet<ColumnType>();
		Boolean rankResults = Boolean.FALSE;

		return getMetaCandidatesByEntity(searchToken, canBePreProcessed, nerType, restrictToDMStage, limitToColumnTypes, rankResults,dbID,clusterID);
	}

	/**
	 * Restricts matching to one DBMetaMatchStage; the fallback in
	 * getMetaDataInformationByIntegrationColumnName uses this form with DBMetaMatchStage.DIRECT.
	 */
	public static RAZMetaMatch getMetaCandidatesByEntity(String searchToken, Boolean canBePreProcessed, DBMetaMatchStage dmStage ,Long dbID,Long clusterID) 
	{
		// passing default values here
		String nerType = null;
		Set<ColumnType> limitToColumnTypes = new HashSet<ColumnType>(0);
		Boolean rankResults = Boolean.FALSE;

		return getMetaCandidatesByEntity(searchToken, canBePreProcessed, nerType, dmStage, limitToColumnTypes, rankResults,dbID,clusterID);

	}
	/**
	 * Finds candidate columns for searchToken and keeps only those that pass the permission check,
	 * with both the cluster restriction and the blacklisted-table restriction on. The match finder
	 * returns two views of one search, a ranked array and a map from match sub-stage to wrappers,
	 * and each view is filtered separately with the same check. On any exception the RAZMetaMatch
	 * is returned with whatever fields were set before the failure, never null, so callers must
	 * cope with unset fields.
	 */
	public static RAZMetaMatch getMetaCandidatesByEntity(String searchToken, Boolean canBePreProcessed, String nerType, DBMetaMatchStage restrictToDMStage, Set<ColumnType> limitToColumnTypes, Boolean rankResults,Long dbID,Long clusterID) 
	{
		RAZMetaMatch razMetaMatch = new RAZMetaMatch();
		try
		{
			// Resolves to either a full database or a single cluster model depending on the ids;
			// the match finder is fed that model's column finder model and the ids of all its
			// clusters.
			DatabaseInterface nlpDataModel = DataModelHandler.getNLPDatabase(dbID, clusterID);
			
			Set<IDHolder> blackListedTableIDS = nlpDataModel.getBlackListedTableIDs();
			// get match from NLP DM
			DBMetaInterface metaImpl = DBMetaFactory.getDBMetaImpl();
			// The fuzzy-match edit distance comes from DataModelUtil, so a change there affects
			// every search made through this method.
			MetaMatch metaMatch = NLPEntityMatchFinder.getMatchingColumns( searchToken, canBePreProcessed, nerType, limitToColumnTypes, restrictToDMStage,nlpDataModel.getTableColumnMatchFinderModel(),nlpDataModel.getAllClusters().keySet(),metaImpl,DataModelUtil.getEditDistanceForFuzzyMatch(), dbID,clusterID);
			
			// get the list of MetaDataInfo present in the rankedMatches
			ColumnWrapper[] columnWrappers = metaMatch.getRankedMatches();
			// Converts each permitted wrapper into a MetaDataInfo and keeps the ranked order: for
			// wrappers [A, B, C] where B fails the permission check, the result is [A, C].
			MetaDataInfo[] permittedMetaInfoArr = getPermittedMetaInfo(columnWrappers,Boolean.TRUE,Boolean.TRUE,dbID,clusterID);
			
			// get the metaStage VS metaDataInfoList information
			Map<DBMetaMatchSubStage, List<ColumnWrapper>> stageWiseColumnWrappers = metaMatch.getStageWiseMatches();
			// Same permission flags as the ranked matches, so the per-stage lists and the ranked
			// array agree on which columns are allowed.
			Map<DBMetaMatchSubStage,List<MetaDataInfo>> metaStageVSPermittedMetaInfoList = getPermittedMetaInfoForEachStage(blackListedTableIDS,Boolean.TRUE,Boolean.TRUE,dbID,clusterID,stageWiseColumnWrappers);
			// fill razMetaMatch with the permitted matches
			razMetaMatch.setRankedMatches(permittedMetaInfoArr);
			razMetaMatch.setMetaStageVSMetaDataInformationList(metaStageVSPermittedMetaInfoList);
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE,"Exception occured while finding MetaMatch",e);
		}
		return razMetaMatch;
	}

	public static MetaDataInfo[] getDefaultDimensionMetaCandidates(Long dbID,Long clusterID,Boolean rankResults) throws Exception
	{
		// Delegates to DataModelAPI with the RAZ dimension default type; the measure and date
		// variants below differ only in the type constant passed.
		return DataModelAPI.getDefaultMetaCandidatesByType(dbID, clusterID, rankResults, RAZDefaultType.DIMENSION);
	}

	public static MetaDataInfo[] getDefaultMeasureMetaCandidates(Long dbID,Long clusterID,Boolean rankResults) throws Exception 
	{
		return DataModelAPI.getDefaultMetaCandidatesByType(dbID, clusterID, rankResults, RAZDefaultType.MEASURE);
	}

	public static MetaDataInfo[] getDefaultDateMetaCandidates(Long dbID,Long clusterID,Boolean rankResults) throws Exception 
	{
		return DataModelAPI.getDefaultMetaCandidatesByType(dbID, clusterID, rankResults, RAZDefaultType.DATE);
	}
	
	/**
	 * Returns the default column of one kind configured on a single table, or null when the ids
	 * are missing, no default of that kind exists, permission is denied, or any exception occurs.
	 */
	public static MetaDataInfo getDefaultMetaCandidatesByType(Long dbID,Long clusterID, Long tableID,RAZDefaultType defaultType)
	{
		try
		{
			// Only clusterID and tableID are checked, because the lookup is scoped to one table
			// inside one cluster.
			if (clusterID == null || tableID == null) 
			{
				LOGGER.log(Level.WARNING,"Cluster(and/or)Table id is null, please call the appropriate method or with appropriate params");
				return null;
			}
			// Stays null when the model is neither type, which makes getTable throw; the catch
			// below turns that into a null result.
			NLPCluster nlpCluster = null;
			DatabaseInterface nlpDataModel = DataModelHandler.getNLPDatabase(dbID, clusterID);
			if(nlpDataModel instanceof NLPDataBase)
			{
				NLPDataBase nlpDatabase = (NLPDataBase)nlpDataModel;
				nlpCluster = nlpDatabase.getCluster(clusterID);
			}
			else if(nlpDataModel instanceof NLPCluster)
			{
				nlpCluster = (NLPCluster)nlpDataModel;
			}
			
			NLPTable nlpTable = nlpCluster.getTable(tableID);
			NLPColumn nlpColumn = null;

			// Keys of the table's default map are cast to RAZDefaultType; a key of another
			// DefaultType implementation throws ClassCastException, which ends in the catch and a
			// null return.
			Map<RAZDefaultType,NLPColumn> defaultTypeVSNLPCol = getDefaultTypeVSNLPCol(nlpTable.getDefaultTypeVSNLPColMap());
			if(defaultType != null )
			{
				// Each case reads the entry for its own constant; a null defaultType leaves
				// nlpColumn null and falls through to the warning below.
				switch(defaultType)
				{
					case DIMENSION:		nlpColumn = defaultTypeVSNLPCol.get(RAZDefaultType.DIMENSION);
										break;
					case MEASURE:		nlpColumn = defaultTypeVSNLPCol.get(RAZDefaultType.MEASURE);
										break;
					case DATE:			nlpColumn = defaultTypeVSNLPCol.get(RAZDefaultType.DATE);
										break;
				}
			}
			
			if(nlpColumn == null)
			{
				LOGGER.log(Level.WARNING,"Sorry, no defaults of this type has been specified");
				return null;
			}
			
			MetaDataInfo mdi = new MetaDataInfo(nlpTable,nlpColumn.getColumnID(),clusterID);
			// The column is returned only if the permission check with both restriction flags on
			// allows it; otherwise the caller gets null just as when no default exists.
			return DataModelUtil.isPermissionAvailable(mdi.getIDHolder(),Boolean.TRUE,Boolean.TRUE, dbID ,clusterID) ?  mdi : null; 
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE,"Exception occured while getting metamatches",e);
			return null;
		}
	}
	
	/**
	 * Re-keys the table's default map by RAZDefaultType, keeping each column value; a new HashMap
	 * is built so the table's own map is left as it was.
	 */
	private static Map<RAZDefaultType, NLPColumn> getDefaultTypeVSNLPCol(Map<DefaultType, NLPColumn> defaultTypeVSNLPColumn) 
	{
		Map<RAZDefaultType, NLPColumn> razDefaultTypeVSNLPColumn = new HashMap<RAZDefaultType, NLPColumn>();
		Iterator<Entry<DefaultType, NLPColumn>> it = defaultTypeVSNLPColumn.entrySet().iterator();
		while(it.hasNext()) 
		{
			Entry<DefaultType, NLPColumn> entry = it.next();
			DefaultType defaultType = entry.getKey();
			RAZDefaultType razDefaultType = (RAZDefaultType)defaultType;
			NLPColumn nlpColumn = entry.getValue();
			razDefaultTypeVSNLPColumn.put(razDefaultType, nlpColumn);
		}
		return razDefaultTypeVSNLPColumn;
	}

	public static MetaDataInfo getDefaultDimensionMetaCandidates(Long dbID,Long clusterID, Long tableID)
	{
		return getDefaultMetaCandidatesByType(dbID,clusterID, tableID, RAZDefaultType.DIMENSION);
	}

	public static MetaDataInfo getDefaultMeasureMetaCandidates(Long dbID,Long clusterID, Long tableID)
	{
		return getDefaultMetaCandidatesByType(dbID,clusterID, tableID, RAZDefaultType.MEASURE);
	}

	public static MetaDataInfo getDefaultDateMetaCandidates(Long dbID,Long clusterID, Long tableID)
	{
		return getDefaultMetaCandidatesByType(dbID,clusterID, tableID, RAZDefaultType.DATE);
	}
	
	/**
	 * Merges the three entity arrays in dimension, measure, criteria order and asks DataModelAPI
	 * for the relational information of the whole set. A null array makes Arrays.asList throw,
	 * which is logged and returns null.
	 */
	public static RelationalInformation getRelationalInformation(EntityInfo[] dimensions, EntityInfo[] measures,EntityInfo[] criteria,Long dbID, Long clusterID)
	{
		try
		{
			List<EntityInfo> entityInfoList = new ArrayList<>();
			entityInfoList.addAll(Arrays.asList(dimensions));
			entityInfoList.addAll(Arrays.asList(measures));
			entityInfoList.addAll(Arrays.asList(criteria));
			return DataModelAPI.getRelationalInformation(entityInfoList.toArray(new EntityInfo[entityInfoList.size()]),dbID,clusterID);
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE,"Exception occured getRelationalInformation",e);
			return null;
		}
	}
	
	public static DBMetaDictSpan getDictionarySpans(final String[] tokens,Long dbID,Long clusterID) 
	{
		// Both boolean flags passed to DataModelAPI are fixed to false in this form.
		return DataModelAPI.getDictionarySpans(tokens, Boolean.FALSE, Boolean.FALSE, dbID, clusterID);
	}

	/**
	 * Looks up a column by its integration names: the model's direct integration mapping is tried
	 * first, and only when it yields nothing does the method fall back to text matching restricted
	 * to the DIRECT stage. For table Orders and column Amount the fallback searches "Orders
	 * Amount", then "Amount" alone if that found nothing, and returns the first ranked hit or
	 * null. Exceptions from loading the model or from the direct lookup propagate to the caller.
	 */
	public static MetaDataInfo getMetaDataInformationByIntegrationColumnName(String integrationColumnName,String integrationTableName,String integrationName ,Long dbID,Long clusterID) throws Exception
	{
		DatabaseInterface nlpDataModel = DataModelHandler.getNLPDatabase(dbID, clusterID);
		IDHolder idHolderVSMatchStage = nlpDataModel.getIDHolderForIntegrationColumn(integrationColumnName,integrationTableName,integrationName);
		if(idHolderVSMatchStage != null)
		{
			return DataModelAPI.getMetaDataInformationFromIDHolder(idHolderVSMatchStage,dbID,clusterID);
		}
		else
		{
			RAZMetaMatch matches = getMetaCandidatesByEntity((integrationTableName+" "+integrationColumnName), Boolean.FALSE, DBMetaMatchStage.DIRECT,dbID,clusterID);
			matches.getRankedMatches();
			MetaDataInfo[] metaforMatches = matches.getRankedMatches();
			if(metaforMatches == null || metaforMatches.length <1)
			{
				matches = getMetaCandidatesByEntity(integrationColumnName, Boolean.FALSE, DBMetaMatchStage.DIRECT, dbID, clusterID);
				metaforMatches = matches.getRankedMatches();
			}
			
			
			// Only the top-ranked candidate is returned; any further candidates are discarded.
			if(metaforMatches != null && metaforMatches.length >= 1)
				return metaforMatches[0];
			else
				return null;
		}
	}
	
	/**
	 * Applies the wrapper permission filter to each column-type group; every key is kept in the
	 * result even when its filtered array ends up empty.
	 */
	private static Map<ColumnType, MetaDataInfo[]> getPermittedMetaDataInfoForColumnType(Map<ColumnType, List<ColumnWrapper>> columnTypeVSColumnWrappers,Set<IDHolder> blackListedTableIDS,Long dbID,Long clusterID) throws Exception
	{
		Map<ColumnType, MetaDataInfo[]> columnTypeVSPermittedMetaDataInfoArr = new HashMap<ColumnType, MetaDataInfo[]>();
		Iterator<Entry<ColumnType, List<ColumnWrapper>>> it = columnTypeVSColumnWrappers.entrySet().iterator();
		while(it.hasNext())
		{
			Entry<ColumnType, List<ColumnWrapper>> entry = it.next();
			ColumnType columnType = entry.getKey();
			List<ColumnWrapper> columnWrappers = entry.getValue();
			MetaDataInfo[] metaDataInfoArr = getPermittedMetaInfo(columnWrappers.toArray(new ColumnWrapper[columnWrappers.size()]),Boolean.TRUE,Boolean.TRUE,dbID,clusterID);
			columnTypeVSPermittedMetaDataInfoArr.put(columnType, metaDataInfoArr);
		}
		return columnTypeVSPermittedMetaDataInfoArr;
	}
	
	/**
	 * Same per-type grouping for MetaDataInfo lists; exceptions from the list filter are not
	 * caught per item, so one failure aborts the whole map.
	 */
	private static Map<ColumnType, MetaDataInfo[]> getPermittedMetaDataInfoArrForColumnType(Map<ColumnType, List<MetaDataInfo>> columnTypeVSMetaDataInfoList,Set<IDHolder> blackListedTableIDS,Long dbID,Long clusterID) throws Exception
	{
		Map<ColumnType, MetaDataInfo[]> columnTypeVSPermittedMetaDataInfoArr = new HashMap<ColumnType, MetaDataInfo[]>();
		Iterator<Entry<ColumnType, List<MetaDataInfo>>> it = columnTypeVSMetaDataInfoList.entrySet().iterator();
		while(it.hasNext())
		{
			Entry<ColumnType, List<MetaDataInfo>> entry = it.next();
			ColumnType columnType = entry.getKey();
			List<MetaDataInfo> metaDataInfoList = entry.getValue();
			metaDataInfoList = getPermittedMetaInfo( metaDataInfoList,Boolean.TRUE,Boolean.TRUE,dbID,clusterID);
			MetaDataInfo[] premittedMetaDataInfoArr = metaDataInfoList.toArray(new MetaDataInfo[metaDataInfoList.size()]);
			columnTypeVSPermittedMetaDataInfoArr.put(columnType, premittedMetaDataInfoArr);
		}
		return columnTypeVSPermittedMetaDataInfoArr;
	}
	
	/**
	 * Filters each match sub-stage's wrappers with the given restriction flags; the result lists
	 * come from Arrays.asList, so they are fixed-size and callers cannot add or remove entries.
	 */
	private static Map<DBMetaMatchSubStage,List<MetaDataInfo>> getPermittedMetaInfoForEachStage(Set<IDHolder> blackListedTableIDS,Boolean restrictToCluster,Boolean restrictBlackListedTables,Long dbID,Long clusterID,Map<DBMetaMatchSubStage, List<ColumnWrapper>> metaMatchStageVSColumnWrappers) throws Exception
	{
		Map<DBMetaMatchSubStage,List<MetaDataInfo>> metaMatchStageVSPermittedMetaDataInfoList = new HashMap<DBMetaMatchSubStage,List<MetaDataInfo>>();
		Iterator<Entry<DBMetaMatchSubStage, List<ColumnWrapper>>> it = metaMatchStageVSColumnWrappers.entrySet().iterator();
		while(it.hasNext())
		{
			Entry<DBMetaMatchSubStage, List<ColumnWrapper>> entry = it.next();
			DBMetaMatchSubStage metaMatchStage  = entry.getKey();
			List<ColumnWrapper> metaDataInfo = entry.getValue();
			MetaDataInfo[] permittedMetaDataInfo = getPermittedMetaInfo(metaDataInfo.toArray(new ColumnWrapper[metaDataInfo.size()]),restrictToCluster,restrictBlackListedTables,dbID,clusterID);
			metaMatchStageVSPermittedMetaDataInfoList.put(metaMatchStage, Arrays.asList(permittedMetaDataInfo));
		}
		return metaMatchStageVSPermittedMetaDataInfoList;
	}
		
	/**
	 * Each wrapper is handled in its own try, so one failing lookup is logged and skipped without
	 * losing the remaining matches; output order follows input order.
	 */
	private static MetaDataInfo[] getPermittedMetaInfo(ColumnWrapper[] columnWrappers,Boolean restrictToCluster,Boolean restrictBlackListedTables,Long dbID,Long clusterID)
	{
		List<MetaDataInfo> permittedMetaDataInformationList = new ArrayList<MetaDataInfo>();
		for (ColumnWrapper columnWrapper : columnWrappers) 
		{
			try
			{
				IDHolder targetIDHolder = columnWrapper.getDBMetaIDHolder().getIDHolder();
				if(DataModelUtil.isPermissionAvailable(targetIDHolder,restrictToCluster,restrictBlackListedTables,dbID,clusterID))
				{
					// Conversion happens only after the permission check, so the candidate lookup
					// is paid for permitted columns only.
					MetaDataInfo metaDataInfo = getMetaDataInfo(columnWrapper,dbID);
					permittedMetaDataInformationList.add(metaDataInfo);
				}
			}
			catch (Exception e) 
			{
				LOGGER.log(Level.SEVERE,"Exception occured doing getPermittedMetaInfo",e);
			}
		}
		return permittedMetaDataInformationList.toArray(new MetaDataInfo[permittedMetaDataInformationList.size()]);
	}

	/**
	 * Builds a MetaDataInfo from DataModelAPI.getMetaCandidate for the wrapper's cluster, table
	 * and column, then copies the match details from the wrapper so later ranking and query
	 * building know which words matched. Returns null for a null wrapper or a wrapper whose
	 * IDHolder is null.
	 */
	private static MetaDataInfo getMetaDataInfo(ColumnWrapper columnWrapper,Long dbID) 
	{
		if(columnWrapper != null)
		{
			DBMetaIDHolder dbMetaIDHolder = columnWrapper.getDBMetaIDHolder();
			IDHolder idHolder = dbMetaIDHolder.getIDHolder();
			if(idHolder != null)
			{
				MetaDataInfo metaDataInfo = DataModelAPI.getMetaCandidate(dbID, idHolder.getClusterID(), idHolder.getTableID(), idHolder.getColumnID());
				//set the columnname used in the query, 
				String dispName = columnWrapper.getDispColName();
				// A null display name, span, query or rank map leaves the candidate's existing
				// value in place instead of clearing it.
				if(dispName != null)
					metaDataInfo.setColumnNameUsedInQuery(dispName);
				//set the match index i.e, which words in the search string had a column,table or value match, 
				byte index = columnWrapper.getIndex();
				metaDataInfo.setMatchIndex(index);
				//set the match span i.e, in case of value match, what exactly the span that matches
				Span matchSpan = columnWrapper.getMatchSpan();
				if(matchSpan != null)
				{
					metaDataInfo.setMatchSpan(matchSpan);
				}
				//set the search string i.e, the string that is being searched for a match
				String query = columnWrapper.getQuery();
				if(query != null)
					metaDataInfo.setQuery(query);
				//setting the ranks
				java.util.HashMap<RankStage, RankHolder> rank = columnWrapper.getRank();
				if(rank != null)
					metaDataInfo.setRank(rank);
				// The finder's rank holder is always recorded under the FINDER stage, even when
				// the rank map above was null.
				metaDataInfo.setRankHolder(columnWrapper.getRankHolder(),NLPRankStage.FINDER);
				return metaDataInfo;
			}
		}
		return null;
	}

	/**
	 * Array form with a per-item try, so a failing permission check drops only that item and keeps
	 * the input order of the rest.
	 */
	private static MetaDataInfo[] getPermittedMetaInfo(MetaDataInfo[] metaDataInformationArr,Boolean restrictToCluster,Boolean restrictBlackListedTables,Long dbID,Long clusterID)
	{
		List<MetaDataInfo> permittedMetaDataInformationList = new ArrayList<MetaDataInfo>();
		for (MetaDataInfo mdi : metaDataInformationArr) 
		{
			try
			{
				IDHolder targetIDHolder = mdi.getIDHolder();
				if(DataModelUtil.isPermissionAvailable(targetIDHolder,restrictToCluster,restrictBlackListedTables,dbID,clusterID))
				{
					permittedMetaDataInformationList.add(mdi);
				}
			}
			catch (Exception e) 
			{
				LOGGER.log(Level.SEVERE,"Exception occured doing getPermittedMetaInfo",e);
			}
		}
		return permittedMetaDataInformationList.toArray(new MetaDataInfo[permittedMetaDataInformationList.size()]);
	}
	
	/**
	 * List form: unlike the two array forms, an exception from the permission check propagates and
	 * the whole call fails.
	 */
	private static List<MetaDataInfo> getPermittedMetaInfo(List<MetaDataInfo> metaDataInformationList,Boolean restrictToCluster,Boolean restrictBlackListedTables,Long dbID,Long clusterID) throws Exception
	{
		List<MetaDataInfo> permittedMetaDataInformationList = new ArrayList<MetaDataInfo>();
		for (MetaDataInfo mdi : metaDataInformationList) 
		{
			IDHolder targetIDHolder = mdi.getIDHolder();
			if(DataModelUtil.isPermissionAvailable(targetIDHolder,restrictToCluster,restrictBlackListedTables,dbID,clusterID))
			{
				permittedMetaDataInformationList.add(mdi);
			}
		}
		return permittedMetaDataInformationList;
	}

	
	/**
	 * Picks an NER label from a set of column types by testing whole-set containment in the order
	 * date, measure, dimension; the first constant set that contains every given type wins. An
	 * empty input is contained in any set, so it returns "datecriteria"; a set that no single
	 * constant set fully contains returns null.
	 */
	private static String getNERType(Set<ColumnType> columnTypes)
	{
		if(RAZConstants.DATE_TYPE_SET.containsAll(columnTypes))
		{
			return "datecriteria";
		}
		else if(RAZConstants.MEASURE_TYPE_SET.containsAll(columnTypes))
		{
			return "measure";
		}
		else if(RAZConstants.DIMENSION_TYPE_SET.containsAll(columnTypes))
		{
			return "dimension";
		}
		LOGGER.log(Level.FINE," Unhandled Column Types set or column type set intentionally not handled");
		return null;
	}

	/**
	 * Keeps, in order, only candidates whose column type is non-null and in the given set; an
	 * empty set yields an empty array.
	 */
	private static MetaDataInfo[] getRestrictedMetaDataInfo(MetaDataInfo[] metaDataInfoArr,Set<ColumnType> restrictedColumnTypes) 
	{
		List<MetaDataInfo> restrictedMetaDataInfo = new ArrayList<MetaDataInfo>();
		for (MetaDataInfo metaDataInfo : metaDataInfoArr)
		{
			ColumnType columnType = metaDataInfo.getColumnType();
			if(columnType != null && (restrictedColumnTypes.contains(columnType)))
				restrictedMetaDataInfo.add(metaDataInfo);
		}
		return restrictedMetaDataInfo.toArray(new MetaDataInfo[restrictedMetaDataInfo.size()]);
	}

	/**
	 * Returns the tables exactly hops parent/child steps away, not the nearer ones: hops 0 gives
	 * the input back and hops 1 gives the union of all parents and children. With A linked to
	 * child B, hops 2 from {A} yields B's neighbours, which include A itself, because no visited
	 * set is kept.
	 */
	private static Set<NLPTable> tablesToProcess(Set<NLPTable> nlpTables,Integer hops)
	{
		if(hops == 0)
			return nlpTables;
		Set<NLPTable> newNLPTables = new HashSet<NLPTable>();
		for(NLPTable nlpTable : nlpTables)
		{
			newNLPTables.addAll(tablesToProcess(nlpTable.getParentTables(), hops - 1));
			newNLPTables.addAll(tablesToProcess(nlpTable.getChildTables(), hops - 1));
		}
		return newNLPTables;
	}

	/**
	 * Wraps every permitted column of the table as a MetaDataInfo in the given cluster, in the
	 * order the table's column map iterates.
	 */
	private static List<MetaDataInfo> getPermittedMetaDataInformation(NLPTable nlpTable,Long dbID,Long clusterID) throws Exception
	{
		List<MetaDataInfo> metaDataInformationList = new ArrayList<MetaDataInfo>();
		for(NLPColumn nlpColumn : nlpTable.getAllColumnDetails().values())
		{
			MetaDataInfo mdi = new MetaDataInfo(nlpTable,nlpColumn.getColumnID(),clusterID);
			if(DataModelUtil.isPermissionAvailable(mdi.getIDHolder(),Boolean.TRUE,Boolean.TRUE,dbID,clusterID))
				metaDataInformationList.add(mdi);
		}
		return metaDataInformationList;
	}

	/**
	 * Like the overload above but also requires the column's type to be in limitToColumnTypes; the
	 * permission check runs first, so the type filter never saves a permission call.
	 */
	private static List<MetaDataInfo> getPermittedMetaDataInformation(NLPTable nlpTable,Set<ColumnType> limitToColumnTypes, Long dbID, Long clusterID) throws Exception
	{
		List<MetaDataInfo> metaDataInformationList = new ArrayList<MetaDataInfo>();
		Long tableID = nlpTable.getTableID();
		for(NLPColumn nlpColumn : nlpTable.getAllColumnDetails().values())
		{
			Long columnID = nlpColumn.getColumnID();
			
			if(DataModelUtil.isPermissionAvailable(new IDHolder(clusterID,tableID,columnID),Boolean.TRUE,Boolean.TRUE,dbID,clusterID) && limitToColumnTypes.contains(nlpColumn.getColumnType()))
				metaDataInformationList.add(new MetaDataInfo(nlpTable,columnID,clusterID));
		}
		return metaDataInformationList;
	}
	
	/**
	 * Returns the associated Columns for a given mapper combination
	 * 
	 * @param mapperCombination
	 * @param restrictToTypes
	 * @return the validated associated columns
	 */
	public static List<MetaDataInfo> getAssociatedColumns(MapperCombination mapperCombination,Set<ColumnType> restrictToTypes, RAZEntityType entityType,Long dbID,Long clusterId) throws Exception
	{
		// Always uses the cluster-wide type scan that leaves out the combination's own columns;
		// see getAssociatedColumnsByType.
		return getAssociatedColumnsByType(mapperCombination, restrictToTypes, entityType, dbID, clusterId);
	}
	
	/**
	 * With duplicatesAllowed the combination's own columns may appear among the results, otherwise
	 * they are left out. The call is bracketed by tracer start and end actions so its elapsed time
	 * is logged.
	 */
	public static List<MetaDataInfo> getAssociatedColumns(MapperCombination mapperCombination,Set<ColumnType> restrictToTypes, Boolean duplicatesAllowed,RAZEntityType entityType,Long dbID,Long clusterId) throws Exception
	{
		NLPTracer.startMethodAction("DataModelAPIs.getAssociatedColumns", new StringTrace(""), Boolean.TRUE);
		Long startTime = System.currentTimeMillis();
		List<MetaDataInfo> metaDataInfoList = new ArrayList<MetaDataInfo>();
		// Unboxing a null duplicatesAllowed throws NullPointerException before any search runs.
		if(duplicatesAllowed)
		{
			metaDataInfoList = getAssociatedColumnsByTypeWithBaseDuplicates(mapperCombination, restrictToTypes, entityType, dbID, clusterId);
		}
		else
		{
			metaDataInfoList = getAssociatedColumns(mapperCombination, restrictToTypes, entityType, dbID, clusterId);
		}
		NLPTracer.endMethodAction("DataModelAPIs.getAssociatedColumns", new StringTrace(""), startTime, System.currentTimeMillis(),TimeNotation .MILLI_SECOND);
		return metaDataInfoList;
	}

	/**
	 * Always uses the count-limited walk whatever limiter type is configured, with the
	 * combination's own columns left out; a null limitCount falls back to the configured limit.
	 */
	public static List<MetaDataInfo> getBestAssociatedColumnsLimitByCount(MapperCombination mapperCombination,Set<ColumnType> restrictToTypes, RAZEntityType entityType, Integer limitCount,Long dbID,Long clusterId) throws Exception
	{
		// duplicates not allowed by default
		NLPTracer.startMethodAction("DataModelAPIs.getBestAssociatedColumnsLimitByCount", new StringTrace(""), Boolean.TRUE);
		Long startTime = System.currentTimeMillis();
		List<MetaDataInfo> metaDataInfoList = getBestAssociatedColumnsByCountLimit(mapperCombination, restrictToTypes, entityType, Boolean.FALSE, limitCount, dbID, clusterId);
		NLPTracer.endMethodAction("DataModelAPIs.getBestAssociatedColumnsLimitByCount", new StringTrace(""), startTime, System.currentTimeMillis(),TimeNotation .MILLI_SECOND);
		return metaDataInfoList;
	}

	/**
	 * Same as the overload above, but the caller decides whether the combination's own columns may
	 * be returned.
	 */
	public static List<MetaDataInfo> getBestAssociatedColumnsLimitByCount(MapperCombination mapperCombination,Set<ColumnType> restrictToTypes, RAZEntityType entityType, Integer limitCount, Boolean duplicatesAllowed,Long dbID,Long clusterId) throws Exception
	{
		NLPTracer.startMethodAction("DataModelAPIs.getBestAssociatedColumnsLimitByCount", new StringTrace(""), Boolean.TRUE);
		Long startTime = System.currentTimeMillis();
		
		List<MetaDataInfo> metaDataInfoList = getBestAssociatedColumnsByCountLimit(mapperCombination, restrictToTypes, entityType, duplicatesAllowed, limitCount, dbID, clusterId);
		NLPTracer.endMethodAction("DataModelAPIs.getBestAssociatedColumnsLimitByCount", new StringTrace(""), startTime, System.currentTimeMillis(),TimeNotation .MILLI_SECOND);
		return metaDataInfoList;
	}
	
	/**
	 * Chooses the search by the configured limiter type: exactly "COUNT_LIMIT" runs the count walk
	 * with the configured limit, any other value runs the hop walk. The combination's own columns
	 * are always left out.
	 */
	public static List<MetaDataInfo> getBestAssociatedColumns(MapperCombination mapperCombination,Set<ColumnType> restrictToTypes, RAZEntityType entityType,Long dbID,Long clusterId)
	{
		NLPTracer.startMethodAction("DataModelAPIs.getBestAssociatedColumns", new StringTrace(""), Boolean.TRUE);
		List<MetaDataInfo> metaDataInfoList = new ArrayList<MetaDataInfo>();
		Long startTime = System.currentTimeMillis();
		// equals is called on the configured value, so a null limiter type throws
		// NullPointerException here.
		if(RAZUtil.getAssociatedMatchLimiterType().equals("COUNT_LIMIT"))
		{
			metaDataInfoList = getBestAssociatedColumnsByCountLimit(mapperCombination, restrictToTypes, entityType, Boolean.FALSE, null, dbID, clusterId);
		}
		else
		{
			metaDataInfoList = getBestAssociatedColumnsByHopLimit(mapperCombination, restrictToTypes, entityType, Boolean.FALSE, dbID, clusterId);			
		}
		NLPTracer.endMethodAction("DataModelAPIs.getBestAssociatedColumns", new StringTrace(""), startTime, System.currentTimeMillis(),TimeNotation .MILLI_SECOND);
		return metaDataInfoList;
	}
	
	/**
	 * columnsCount is honoured only by the count walk and ignored in hop mode. The non-duplicate
	 * hop branch goes through the five-argument overload, which reads the limiter type again and
	 * adds a nested trace.
	 */
	public static List<MetaDataInfo> getBestAssociatedColumns(MapperCombination mapperCombination,Set<ColumnType> restrictToTypes, RAZEntityType entityType,Integer columnsCount,Boolean duplicatesAllowed,Long dbID,Long clusterId)
	{
		NLPTracer.startMethodAction("DataModelAPIs.getBestAssociatedColumns", new StringTrace(""), Boolean.TRUE);
		Long startTime = System.currentTimeMillis();
		List<MetaDataInfo> metaDataInfoList = new ArrayList<MetaDataInfo>();
		if(duplicatesAllowed)
		{
			if(RAZUtil.getAssociatedMatchLimiterType().equals("COUNT_LIMIT"))
			{
				metaDataInfoList = getBestAssociatedColumnsByCountLimit(mapperCombination, restrictToTypes, entityType, Boolean.TRUE, columnsCount,dbID,clusterId);
			}
			else
			{
				metaDataInfoList = getBestAssociatedColumnsByHopLimit(mapperCombination, restrictToTypes, entityType, Boolean.TRUE,dbID,clusterId);
			}
		}
		else
		{
			if(RAZUtil.getAssociatedMatchLimiterType().equals("COUNT_LIMIT"))
				metaDataInfoList = getBestAssociatedColumnsByCountLimit(mapperCombination, restrictToTypes, entityType, Boolean.FALSE, columnsCount,dbID,clusterId);
			else
				metaDataInfoList = getBestAssociatedColumns(mapperCombination, restrictToTypes, entityType,dbID,clusterId);
		}
		NLPTracer.endMethodAction("DataModelAPIs.getBestAssociatedColumns", new StringTrace(""), startTime, System.currentTimeMillis(),TimeNotation .MILLI_SECOND);
		return metaDataInfoList;
	}

	/**
	 * The duplicate branch passes a null count so the configured limit applies; the non-duplicate
	 * branch delegates entirely to the five-argument overload.
	 */
	public static List<MetaDataInfo> getBestAssociatedColumns(MapperCombination mapperCombination,Set<ColumnType> restrictToTypes, RAZEntityType entityType,Boolean duplicatesAllowed,Long dbID,Long clusterId)
	{
		NLPTracer.startMethodAction("DataModelAPIs.getBestAssociatedColumns", new StringTrace(""), Boolean.TRUE);
		Long startTime = System.currentTimeMillis();
		List<MetaDataInfo> metaDataInfoList = new ArrayList<MetaDataInfo>();
		if(duplicatesAllowed)
		{
			if(RAZUtil.getAssociatedMatchLimiterType().equals("COUNT_LIMIT"))
				metaDataInfoList = getBestAssociatedColumnsByCountLimit(mapperCombination, restrictToTypes, entityType, Boolean.TRUE, null,dbID,clusterId);
			else
				metaDataInfoList = getBestAssociatedColumnsByHopLimit(mapperCombination, restrictToTypes, entityType, Boolean.TRUE,dbID,clusterId);
		}
		else
		{
			metaDataInfoList = getBestAssociatedColumns(mapperCombination, restrictToTypes, entityType,dbID,clusterId);
		}
		NLPTracer.endMethodAction("DataModelAPIs.getBestAssociatedColumns", new StringTrace(""), startTime, System.currentTimeMillis(),TimeNotation .MILLI_SECOND);
		return metaDataInfoList;
	}

	/**
	 * Collects columns of the best-dimension types across the model and orders them with the
	 * ranking engine under the "dimension" label; Arrays.asList makes the returned list
	 * fixed-size.
	 */
	public static List<MetaDataInfo> getAllBestDimensions(Long dbID,Long clusterID) throws Exception
	{
		NLPTracer.startMethodAction("DataModelAPIs.getAllBestDimensions", new StringTrace(""), Boolean.TRUE);
		Long startTime = System.currentTimeMillis();
		
		MetaDataInfo[] metaDataInformationArr = DataModelAPI.getMetaCandidatesByType(RAZConstants.BEST_DIMENSION_TYPE_SET, dbID,clusterID);
		metaDataInformationArr = RankingEngineAPI.getRankedSuggestions(metaDataInformationArr, "dimension",null,dbID,clusterID);
		NLPTracer.endMethodAction("DataModelAPIs.getAllBestDimensions", new StringTrace(""), startTime, System.currentTimeMillis(),TimeNotation .MILLI_SECOND);
		return Arrays.asList(metaDataInformationArr);
	}

	/**
	 * Same as getAllBestDimensions, but with the best-measure type set and the "measure" ranking
	 * label.
	 */
	public static List<MetaDataInfo> getAllBestMeasures(Long dbID,Long clusterID) throws Exception
	{
		NLPTracer.startMethodAction("DataModelAPIs.getAllBestMeasures", new StringTrace(""), Boolean.TRUE);
		Long startTime = System.currentTimeMillis();
		MetaDataInfo[] metaDataInformationArr = DataModelAPI.getMetaCandidatesByType(RAZConstants.BEST_MEASURE_TYPE_SET, dbID,clusterID);
		metaDataInformationArr = RankingEngineAPI.getRankedSuggestions(metaDataInformationArr, "measure",null,dbID,clusterID);
		NLPTracer.endMethodAction("DataModelAPIs.getAllBestMeasures", new StringTrace(""), startTime, System.currentTimeMillis(),TimeNotation .MILLI_SECOND);
		return Arrays.asList(metaDataInformationArr);
	}
	
	/**
	 * Maps an entity type to the label the ranking engine is given: string criteria rank like
	 * dimensions and numeric criteria like measures. Any other value, such as TOP_BOTTOM_CRITERIA,
	 * yields null, which is passed on to the ranking engine as is.
	 */
	private static String getType(RAZEntityType eType)
	{
		switch (eType) 
		{
			
			case DIMENSION 				:	return "dimension";
			case STRING_CRITERIA 		:	return "dimension";
			case DATE_CRITERIA 			:	return "datecriteria";
			case MEASURE 				:	return "measure";
			case NUMERIC_CRITERIA 		:	return "measure";
			 default						:	return null;	
		}
	}
	
	/**
	 * Breadth-first walk over parent/child table links from each base entity's table, collecting
	 * permitted columns of the requested types until that entity's count reaches the limit or the
	 * tables run out. The candidates are then validated and ranked by getValidatedList and cut to
	 * the limit. Any exception yields an empty list after the module time is updated in the
	 * tracer.
	 */
	private static List<MetaDataInfo> getBestAssociatedColumnsByCountLimit(MapperCombination mapperCombination,Set<ColumnType> restrictToColumnTypes, RAZEntityType entityType,Boolean duplicateAllowed,Integer limitCount,Long dbID,Long clusterId)
	{
		long starttime = System.nanoTime();
		try
		{
			DatabaseInterface nlpDataModel = DataModelHandler.getNLPDatabase(dbID, clusterId);
			
			HashMap<IDHolder,MetaDataInfo> idWiseMetaDataInformation = new HashMap<IDHolder, MetaDataInfo>();
			HashSet<IDHolder> addedIDHolders = new HashSet<IDHolder>();
			
			Set<IDHolder> baseIDHolders = getAllIDs(mapperCombination);
			
			// The configured limit applies unless the caller supplied one.
			Integer limit = RAZUtil.getAssociatedMatchLimit();
			if(limitCount != null)
				limit = limitCount;
			
			EntityInfo[] eiArr = getBaseEntities(mapperCombination);
			// Shared by all base entities, so a table already walked from an earlier entity is
			// skipped for later ones and its columns are not counted again.
			List<Long> visitedTableIDs = new ArrayList<Long>();
			for(EntityInfo ei : eiArr)
			{
				MetaDataInfo columnMDI = ei.getMetaDataInformation();
				// The cluster comes from the base column, so tables and new IDHolders are built in
				// that cluster, while permission checks below use the requested clusterId.
				Long currentClusterID = columnMDI.getClusterID();
				Long baseTableID = columnMDI.getTableID();
				Long baseColumnID = columnMDI.getColumnID();
				NLPCluster currentCluster = null;
				if(nlpDataModel instanceof NLPDataBase)
				{
					NLPDataBase nlpDataBase = (NLPDataBase)nlpDataModel;
					currentCluster = nlpDataBase.getCluster(currentClusterID);
				}
				else if(nlpDataModel instanceof NLPCluster)
				{
					currentCluster = (NLPCluster)nlpDataModel;
				}
				NLPTable currentTable = currentCluster.getTable(baseTableID);
				List<NLPTable> tablesToProcess = new ArrayList<NLPTable>();
				tablesToProcess.add(currentTable);
				// The counter restarts for each base entity, so with two base entities up to about
				// twice the limit may be gathered before the final cut.
				Integer matchCount = 0; 
				// The limit is checked only between tables, so one table can push the count past
				// it. With limit 3, a base table holding 2 matching columns and a child holding 4
				// gives counts 2 then 6, the loop stops, and the cut after validation keeps 3.
				while(matchCount < limit && !(tablesToProcess.isEmpty()))
				{
					NLPTable currentTableToProcess = tablesToProcess.remove(0);
					Long currentTableID = currentTableToProcess.getTableID();
					// Parent/child links can lead back to a table already seen; this skip keeps
					// the walk from cycling between linked tables.
					if(visitedTableIDs.contains(currentTableID))
						continue;
					visitedTableIDs.add(currentTableID);
					for(NLPColumn nlpColumn : currentTableToProcess.getAllColumnDetails().values())
					{
						Long currentColumnID = nlpColumn.getColumnID();
						IDHolder idh = new IDHolder(currentClusterID, currentTableID, currentColumnID);
						// addedIDHolders prevents the same column from being stored or counted
						// twice.
						if(DataModelUtil.isPermissionAvailable(idh, Boolean.TRUE, Boolean.TRUE, dbID, clusterId) && restrictToColumnTypes.contains(nlpColumn.getColumnType()) && !(addedIDHolders.contains(idh)))
						{
							addedIDHolders.add(idh);
							MetaDataInfo newMetaDataInformation = new MetaDataInfo(currentTableToProcess, currentColumnID, currentClusterID);
							idWiseMetaDataInformation.put(idh, newMetaDataInformation);
							matchCount++;
						}
					}
					// Children are queued before parents, so at equal distance child tables are
					// scanned first.
					tablesToProcess.addAll(currentTableToProcess.getChildTables());
					tablesToProcess.addAll(currentTableToProcess.getParentTables());
				}
			}
			// Removes the combination's own columns so they are not suggested back; they still
			// counted towards matchCount during the walk, so fewer than limit candidates may
			// remain.
			if(!duplicateAllowed)
				idWiseMetaDataInformation.keySet().removeAll(baseIDHolders);
			List<MetaDataInfo> result = getValidatedList(idWiseMetaDataInformation, mapperCombination, entityType, dbID, clusterId);
			// getValidatedList has already ranked the list, so the cut keeps the best limit
			// entries.
			if(result.size() > limit)
				result = result.subList(0, limit);
			return result;
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE,"Exception occured while validating metadatainfo",e);
			long endTime = System.nanoTime();
			NLPTracer.updatedModuleTimeLog("DataModelAPIs.getBestAssociatedColumnsByCountLimit", endTime - starttime);
			return new ArrayList<>();
		}
	}
	
	/**
	 * Level-by-level walk from each base entity's table, up to RAZConstants.HOP_LIMIT_VALUE
	 * levels, collecting permitted columns of the requested types. No count cap applies; the
	 * result is validated and ranked by getValidatedList, and the module time is logged on both
	 * success and failure.
	 */
	private static List<MetaDataInfo> getBestAssociatedColumnsByHopLimit(MapperCombination mapperCombination,Set<ColumnType> restrictToColumnTypes, RAZEntityType entityType,Boolean duplicatesAllowed,Long dbID,Long clusterId) 
	{
		long starttime = System.nanoTime();
		try
		{
			DatabaseInterface nlpDataModel = DataModelHandler.getNLPDatabase(dbID, clusterId);
			
			HashMap<IDHolder,MetaDataInfo> metaDataInformationList = new HashMap<IDHolder, MetaDataInfo>();
			Set<Long> visitedTableIDs = new HashSet<Long>();
			HashSet<IDHolder> addedIDHolders = new HashSet<IDHolder>();
			
			Set<IDHolder> baseIDHolders = getAllIDs(mapperCombination);
			
			EntityInfo[] eiArr = getBaseEntities(mapperCombination);
			
			for(EntityInfo ei : eiArr)
			{
				MetaDataInfo columnMDI = ei.getMetaDataInformation();
				Long currentClusterID = columnMDI.getClusterID();
				Long baseTableID = columnMDI.getTableID();
				Long baseColumnID = columnMDI.getColumnID();
				
				NLPCluster currentCluster = null;
				if(nlpDataModel instanceof NLPDataBase)
				{
					NLPDataBase nlpDataBase = (NLPDataBase)nlpDataModel;
					currentCluster = nlpDataBase.getCluster(currentClusterID);
				}
				else if(nlpDataModel instanceof NLPCluster)
				{
					currentCluster = (NLPCluster)nlpDataModel;
				}
				
				NLPTable currentTable = currentCluster.getTable(baseTableID);
				// The base table's columns are added directly, before the walk and without the
				// addedIDHolders check, and the permission check here passes the entity's cluster
				// rather than the requested one.
				for(NLPColumn nlpColumn : currentTable.getAllColumnDetails().values())
				{
					Long columnID = nlpColumn.getColumnID();
					IDHolder idh = new IDHolder(currentClusterID, baseTableID, columnID);
					if(DataModelUtil.isPermissionAvailable(idh, Boolean.TRUE, Boolean.TRUE, dbID, currentClusterID) && restrictToColumnTypes.contains(nlpColumn.getColumnType()))
					{
						MetaDataInfo mdiHolder = new MetaDataInfo(currentTable, columnID, currentClusterID);
						metaDataInformationList.put(idh, mdiHolder);
					}
				}
				List<NLPTable> currentLevelTablesToProcess = new ArrayList<NLPTable>();
				List<NLPTable> nextLevelToProcess = new ArrayList<NLPTable>();
				// hopCount is the number of completed levels. With a limit of 1 only the base
				// table is scanned: after it the level is empty, hopCount becomes 1 and the loop
				// ends, leaving its neighbours queued but unscanned.
				int hopCount = 0;
				currentLevelTablesToProcess.add(currentTable);
				while(!(currentLevelTablesToProcess.isEmpty()) && hopCount < RAZConstants.HOP_LIMIT_VALUE)
				{
					NLPTable currentTableToProcess = currentLevelTablesToProcess.remove(0);
					Long currentTableID = currentTableToProcess.getTableID();
					// A table already walked, from this or an earlier base entity, is skipped;
					// because the skip jumps past the level swap below, the swap happens only
					// after a table is actually scanned.
					if(visitedTableIDs.contains(currentTableID))
						continue;
					visitedTableIDs.add(currentTableID);
					for(NLPColumn nlpColumn : currentTableToProcess.getAllColumnDetails().values())
					{
						Long currentColumnID = nlpColumn.getColumnID();
						IDHolder idh = new IDHolder(currentClusterID, currentTableID, currentColumnID);
						if(DataModelUtil.isPermissionAvailable(idh, Boolean.TRUE, Boolean.TRUE, dbID, clusterId) && restrictToColumnTypes.contains(nlpColumn.getColumnType()) && !(addedIDHolders.contains(idh)))
						{
							addedIDHolders.add(idh);
							MetaDataInfo newMetaDataInformation = new MetaDataInfo(currentTableToProcess, currentColumnID, currentClusterID);
							metaDataInformationList.put(idh, newMetaDataInformation);
						}
					}
					// Neighbours are collected for the next level rather than appended to the
					// current one, which is what lets hopCount measure distance.
					nextLevelToProcess.addAll(currentTableToProcess.getChildTables());
					nextLevelToProcess.addAll(currentTableToProcess.getParentTables());
					// When the current level is drained, the collected neighbours become the next
					// level and the hop count grows by one.
					if(currentLevelTablesToProcess.isEmpty())
					{
						hopCount++;
						currentLevelTablesToProcess.addAll(nextLevelToProcess);
						nextLevelToProcess.clear();
					}
				}
			}
			// Drops the combination's own columns before validation so they are not offered back
			// as associated columns.
			if(!duplicatesAllowed)
				metaDataInformationList.keySet().removeAll(baseIDHolders);
			List<MetaDataInfo> result = getValidatedList(metaDataInformationList, mapperCombination, entityType, dbID, clusterId);
			long endTime = System.nanoTime();
			NLPTracer.updatedModuleTimeLog("DataModelAPIs.getBestAssociatedColumnsByHopLimit", endTime - starttime);
			return result;
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE,"Exception occured while validating metadatainfo",e);
			long endTime = System.nanoTime();
			NLPTracer.updatedModuleTimeLog("DataModelAPIs.getBestAssociatedColumnsByHopLimit", endTime - starttime);
			return new ArrayList<>();
		}
	}
	
	/**
	 * Picks the first target entity of the combination, preferring measures, then dimensions, then
	 * criteria; returns null when all three are null or empty.
	 */
	private static EntityInfo getBaseEntity(MapperCombination mapperCombination) 
	{
		EntityInfo[] meaEntityInfoArr = RAZMapperUtil.getTargetEntityInfo(mapperCombination, RAZQDEntityType.MEASURE);
		EntityInfo[] dimEntityInfoArr = RAZMapperUtil.getTargetEntityInfo(mapperCombination, RAZQDEntityType.DIMENSION);
		EntityInfo[] criEntityInfoArr = RAZMapperUtil.getTargetEntityInfo(mapperCombination, RAZQDEntityType.CRITERIA);
		EntityInfo[] eiArr = meaEntityInfoArr;
		if(eiArr == null || eiArr.length <= 0)
			eiArr = dimEntityInfoArr;
		if(eiArr == null || eiArr.length <= 0)
			eiArr = criEntityInfoArr;
		if( eiArr != null && eiArr.length > 0)
			return eiArr[0];
		return null;
	}

	/**
	 * Same preference order, but returns the whole first non-empty group rather than its first
	 * entry, and an empty array instead of null.
	 */
	private static EntityInfo[] getBaseEntities(MapperCombination mapperCombination) 
	{
		EntityInfo[] meaEntityInfoArr = RAZMapperUtil.getTargetEntityInfo(mapperCombination, RAZQDEntityType.MEASURE);
		EntityInfo[] dimEntityInfoArr = RAZMapperUtil.getTargetEntityInfo(mapperCombination, RAZQDEntityType.DIMENSION);
		EntityInfo[] criEntityInfoArr = RAZMapperUtil.getTargetEntityInfo(mapperCombination, RAZQDEntityType.CRITERIA);
		EntityInfo[] eiArr = meaEntityInfoArr;
		if(eiArr == null || eiArr.length <= 0)
			eiArr = dimEntityInfoArr;
		if(eiArr == null || eiArr.length <= 0)
			eiArr = criEntityInfoArr;
		if( eiArr != null && eiArr.length > 0)
			return eiArr;
		return new EntityInfo[]{};
	}
	
	/**
	 * Checks each candidate by adding its table to the role its entity type plays and asking the
	 * mapper whether the resulting set of tables is still a valid combination. Each valid
	 * candidate gets a relational-distance rank from the mean relational score of that table set,
	 * and the survivors are ordered by the ranking engine. Any exception returns an empty list.
	 */
	private static List<MetaDataInfo> getValidatedList(HashMap<IDHolder, MetaDataInfo> possibleMatches,MapperCombination baseMapperCombination,RAZEntityType entityType,Long dbID,Long clusterId)
	{
		long starttime = System.nanoTime();
		try
		{
			Mapper mapper = NLPUtil.getNLPMapperImpl();
			DatabaseInterface nlpDataModel = DataModelHandler.getNLPDatabase(dbID, clusterId);
			
			EntityInfo[] dimEntityInfoArr = RAZMapperUtil.getTargetEntityInfo(baseMapperCombination, RAZQDEntityType.DIMENSION);
			EntityInfo[] meaEntityInfoArr = RAZMapperUtil.getTargetEntityInfo(baseMapperCombination, RAZQDEntityType.MEASURE);
			EntityInfo[] criEntityInfoArr = RAZMapperUtil.getTargetEntityInfo(baseMapperCombination, RAZQDEntityType.CRITERIA);
			
			// All table lists hold table-level IDHolders whose column part is null, because
			// validity is judged per table.
			List<IDHolder> viewDimensionTableIDs = new ArrayList<>(getTableIDs(dimEntityInfoArr));
			List<IDHolder> viewMeasureTableIDs = new ArrayList<>(getTableIDs(meaEntityInfoArr));
			// Criteria tables are split by whether the criterion column's type is a measure type.
			Pair<Set<IDHolder>, Set<IDHolder>> criteriaTableIDs = getTableIDsForCriteria(criEntityInfoArr);
			List<IDHolder> filterDimensionTableIDs = new ArrayList<>(criteriaTableIDs.getFirst());
			List<IDHolder> filterMeasureTableIDs = new ArrayList<>(criteriaTableIDs.getSecond());

			// filterTableIds is the union of both filter lists; it feeds the relational score
			// together with the view lists.
			List<IDHolder> filterTableIds = new ArrayList<>();
			filterTableIds.addAll(filterDimensionTableIDs);
			filterTableIds.addAll(filterMeasureTableIDs);

			List<MetaDataInfo> validatedList = new ArrayList<>();

			// Each case pushes the candidate's table to the front of one list and of
			// filterTableIds, tests it, then removes index 0 of both; the push and pop must stay
			// paired or later candidates are tested against leftover tables.
			switch (entityType)
			{
				case DIMENSION : 
					for (IDHolder idh : possibleMatches.keySet())
					{
						IDHolder tableID = new IDHolder(idh.getClusterID(), idh.getTableID(), null);
						// Dimension candidates join the view dimensions and filterTableIds, but
						// not the filter dimension list given to the mapper.
						viewDimensionTableIDs.add(0, tableID);
						filterTableIds.add(0, tableID);
						// The mapper receives the four view and filter lists; filterTableIds is
						// used only for the relational score.
						if (mapper.isCombinationValid(MapperEngineUtil.getHashMapOfColumnIds(viewDimensionTableIDs.toArray(new IDHolder[viewDimensionTableIDs.size()]), viewMeasureTableIDs.toArray(new IDHolder[viewMeasureTableIDs.size()]),filterDimensionTableIDs.toArray(new IDHolder[filterDimensionTableIDs.size()]), filterMeasureTableIDs.toArray(new IDHolder[filterMeasureTableIDs.size()])),dbID))
						{
							NLPCluster nlpCluster = null;
							if (nlpDataModel instanceof NLPDataBase)
							{
								NLPDataBase nlpDataBase = (NLPDataBase) nlpDataModel;
								nlpCluster = nlpDataBase.getCluster(idh.getClusterID());
							}
							else if (nlpDataModel instanceof NLPCluster)
							{
								nlpCluster = (NLPCluster) nlpDataModel;
							}
							RelationalInformation relInfo = RAZInterpreter.getRelationalInformation(viewDimensionTableIDs, viewMeasureTableIDs, filterTableIds, nlpCluster);
							Double relDistance = relInfo.getMeanRelScore();
							MetaDataInfo metaDataInformation = possibleMatches.get(idh);
							// The relational distance is stored twice: as a RankStage entry and as
							// a rank holder under RELATIONALRANK.
							metaDataInformation.updateRank(RankStage.RelationalDistance, new RelationalDistanceRank(relDistance));
							metaDataInformation.setRankHolder(new RelationalDistanceRankHolder(relDistance), com.zoho.nlp.raz.ranking.RankStage.RELATIONALRANK);
							validatedList.add(metaDataInformation);
						}
						viewDimensionTableIDs.remove(0);
						filterTableIds.remove(0);
					}
					break;
				// String and date criteria share this branch and go into the filter dimension
				// list.
				case STRING_CRITERIA : 
				case DATE_CRITERIA : 
					for (IDHolder idh : possibleMatches.keySet())
					{
						IDHolder tableID = new IDHolder(idh.getClusterID(), idh.getTableID(), null);
						filterDimensionTableIDs.add(0, tableID);
						filterTableIds.add(0, tableID);
						if (mapper.isCombinationValid(MapperEngineUtil.getHashMapOfColumnIds(viewDimensionTableIDs.toArray(new IDHolder[viewDimensionTableIDs.size()]), viewMeasureTableIDs.toArray(new IDHolder[viewMeasureTableIDs.size()]),filterDimensionTableIDs.toArray(new IDHolder[filterDimensionTableIDs.size()]), filterMeasureTableIDs.toArray(new IDHolder[filterMeasureTableIDs.size()])),dbID))
						{
							NLPCluster nlpCluster = null;
							if (nlpDataModel instanceof NLPDataBase)
							{
								NLPDataBase nlpDataBase = (NLPDataBase) nlpDataModel;
								nlpCluster = nlpDataBase.getCluster(idh.getClusterID());
							}
							else if (nlpDataModel instanceof NLPCluster)
							{
								nlpCluster = (NLPCluster) nlpDataModel;
							}
							RelationalInformation relInfo = RAZInterpreter.getRelationalInformation(viewDimensionTableIDs, viewMeasureTableIDs, filterTableIds, nlpCluster);
							Double relDistance = relInfo.getMeanRelScore();
							MetaDataInfo metaDataInformation = possibleMatches.get(idh);
							metaDataInformation.updateRank(RankStage.RelationalDistance, new RelationalDistanceRank(relDistance));
							metaDataInformation.setRankHolder(new RelationalDistanceRankHolder(relDistance), com.zoho.nlp.raz.ranking.RankStage.RELATIONALRANK);
							validatedList.add(metaDataInformation);
						}
						filterDimensionTableIDs.remove(0);
						filterTableIds.remove(0);
					}
					break;
				// Measure candidates go into the view measure list.
				case MEASURE : 	
					for (IDHolder idh : possibleMatches.keySet())
					{
						IDHolder tableID = new IDHolder(idh.getClusterID(), idh.getTableID(), null);
						viewMeasureTableIDs.add(0, tableID);
						filterTableIds.add(0, tableID);
						if (mapper.isCombinationValid(MapperEngineUtil.getHashMapOfColumnIds(viewDimensionTableIDs.toArray(new IDHolder[viewDimensionTableIDs.size()]), viewMeasureTableIDs.toArray(new IDHolder[viewMeasureTableIDs.size()]),filterDimensionTableIDs.toArray(new IDHolder[filterDimensionTableIDs.size()]), filterMeasureTableIDs.toArray(new IDHolder[filterMeasureTableIDs.size()])),dbID))
						{
							NLPCluster nlpCluster = null;
							if (nlpDataModel instanceof NLPDataBase)
							{
								NLPDataBase nlpDataBase = (NLPDataBase) nlpDataModel;
								nlpCluster = nlpDataBase.getCluster(idh.getClusterID());
							}
							else if (nlpDataModel instanceof NLPCluster)
							{
								nlpCluster = (NLPCluster) nlpDataModel;
							}
							RelationalInformation relInfo = RAZInterpreter.getRelationalInformation(viewDimensionTableIDs, viewMeasureTableIDs, filterTableIds, nlpCluster);
							Double relDistance = relInfo.getMeanRelScore();
							MetaDataInfo metaDataInformation = possibleMatches.get(idh);
							metaDataInformation.updateRank(RankStage.RelationalDistance, new RelationalDistanceRank(relDistance));
							metaDataInformation.setRankHolder(new RelationalDistanceRankHolder(relDistance), com.zoho.nlp.raz.ranking.RankStage.RELATIONALRANK);
							validatedList.add(metaDataInformation);
						}
						viewMeasureTableIDs.remove(0);
						filterTableIds.remove(0);
					}
					break;
				// Numeric and top/bottom criteria share this branch and go into the filter measure
				// list.
				case NUMERIC_CRITERIA : 		
				case TOP_BOTTOM_CRITERIA : 	
					for (IDHolder idh : possibleMatches.keySet())
					{
						IDHolder tableID = new IDHolder(idh.getClusterID(), idh.getTableID(), null);
						filterMeasureTableIDs.add(0, tableID);
						filterTableIds.add(0, tableID);
						if (mapper.isCombinationValid(MapperEngineUtil.getHashMapOfColumnIds(viewDimensionTableIDs.toArray(new IDHolder[viewDimensionTableIDs.size()]), viewMeasureTableIDs.toArray(new IDHolder[viewMeasureTableIDs.size()]),filterDimensionTableIDs.toArray(new IDHolder[filterDimensionTableIDs.size()]), filterMeasureTableIDs.toArray(new IDHolder[filterMeasureTableIDs.size()])),dbID))
						{
							NLPCluster nlpCluster = null;
							if (nlpDataModel instanceof NLPDataBase)
							{
								NLPDataBase nlpDataBase = (NLPDataBase) nlpDataModel;
								nlpCluster = nlpDataBase.getCluster(idh.getClusterID());
							}
							else if (nlpDataModel instanceof NLPCluster)
							{
								nlpCluster = (NLPCluster) nlpDataModel;
							}
							RelationalInformation relInfo = RAZInterpreter.getRelationalInformation(viewDimensionTableIDs, viewMeasureTableIDs, filterTableIds, nlpCluster);
							Double relDistance = relInfo.getMeanRelScore();
							MetaDataInfo metaDataInformation = possibleMatches.get(idh);
							metaDataInformation.updateRank(RankStage.RelationalDistance, new RelationalDistanceRank(relDistance));
							metaDataInformation.setRankHolder(new RelationalDistanceRankHolder(relDistance), com.zoho.nlp.raz.ranking.RankStage.RELATIONALRANK);
							validatedList.add(metaDataInformation);
						}
						filterMeasureTableIDs.remove(0);
						filterTableIds.remove(0);
					}
					break;
				// Other entity types leave validatedList empty, so an empty array is ranked and an
				// empty list returned.
				default: LOGGER.log(Level.WARNING,"Please handle new entity added id any. Returning empty");
			}
			List<MetaDataInfo> finalList = new ArrayList<>();
			// The ranking label comes from getType; for TOP_BOTTOM_CRITERIA that is null.
			MetaDataInfo[] metaDataInfos = RankingEngineAPI.getRankedSuggestions(validatedList.toArray(new MetaDataInfo[validatedList.size()]), getType(entityType),null,dbID,clusterId);
			finalList.addAll(Arrays.asList(metaDataInfos));
			long endTime = System.nanoTime();
			NLPTracer.updatedModuleTimeLog("DataModelAPIs.getValidatedList", endTime - starttime);
			return finalList;
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE,"Exception occured while validating metadatainfo",e);
			long endTime = System.nanoTime();
			NLPTracer.updatedModuleTimeLog("DataModelAPIs.getValidatedList", endTime - starttime);
			return new ArrayList<>();
		}
	}
	
	/**
	 * Turns criteria entities into table-level IDHolders: tables of measure-typed columns go to
	 * the second set and all others to the first, and the sets hold each table once.
	 */
	private static Pair<Set<IDHolder>, Set<IDHolder>> getTableIDsForCriteria(EntityInfo[] eiArr) 
	{
		Set<IDHolder> dimensionSet = new HashSet<>();
		Set<IDHolder> measureSet = new HashSet<>();
		for (EntityInfo ei : eiArr) 
		{
			if (RAZConstants.MEASURE_TYPE_SET.contains(ei.getMetaDataInformation().getColumnType())) 
			{
				measureSet.add(new IDHolder(ei.getMetaDataInformation().getClusterID(), ei.getMetaDataInformation().getTableID(), null));
			} 
			else 
			{
				dimensionSet.add(new IDHolder(ei.getMetaDataInformation().getClusterID(), ei.getMetaDataInformation().getTableID(), null));
			}
		}
		return new Pair<Set<IDHolder>, Set<IDHolder>>(dimensionSet, measureSet);
	}
	
	/**
	 * Scans every table of the base entity's cluster for permitted columns of the requested types,
	 * skipping columns the combination already uses, then validates them; no table walk or count
	 * limit applies. The combination must have a target entity, since a null base entity is
	 * dereferenced and throws.
	 */
	private static List<MetaDataInfo> getAssociatedColumnsByType(MapperCombination mapperCombination,Set<ColumnType> restrictToColumnTypes, RAZEntityType entityType,Long dbID,Long clusterId) throws Exception
	{
		HashMap<IDHolder,MetaDataInfo> metaDataInformationList = new HashMap<IDHolder, MetaDataInfo>();
		Set<IDHolder> allBaseIDHolders = getAllIDs(mapperCombination); 
		EntityInfo ei = getBaseEntity(mapperCombination);
		MetaDataInfo columnMDI = ei.getMetaDataInformation();
		Long currentClusterID = columnMDI.getClusterID();
		Long baseTableID = columnMDI.getTableID();
		DatabaseInterface nlpDataModel = DataModelHandler.getNLPDatabase(dbID, clusterId);
		NLPCluster currentCluster = null;
		if(nlpDataModel instanceof NLPDataBase)
		{
			NLPDataBase nlpDataBase = (NLPDataBase)nlpDataModel;
			currentCluster = nlpDataBase.getCluster(currentClusterID);
		}
		else if(nlpDataModel instanceof NLPCluster)
		{
			currentCluster = (NLPCluster)nlpDataModel;
		}
		// Every table of the cluster is considered, regardless of how far it is linked from the
		// base table.
		Collection<NLPTable> nlpTables = currentCluster.getAllTables().values();
		for(NLPTable nlpTable : nlpTables)
		{
			Long tableID = nlpTable.getTableID();
			for(ColumnType columnType : restrictToColumnTypes)
			{
				// Columns are fetched per requested type; a column reached through two types is
				// stored under the same map key.
				List<NLPColumn> nlpColumns = nlpTable.getNLPColumnsByType(columnType);
				for(NLPColumn nlpColumn : nlpColumns)
				{
					Long columnID = nlpColumn.getColumnID();
					IDHolder idh = new IDHolder(currentClusterID, tableID, columnID);
					if(!allBaseIDHolders.contains(idh) && DataModelUtil.isPermissionAvailable(idh, Boolean.TRUE, Boolean.TRUE, dbID, clusterId))		// please make sure it should not contain the modal entity ID holders
					{
						MetaDataInfo mdiHolder = new MetaDataInfo(nlpTable, columnID, currentClusterID);
						metaDataInformationList.put(new IDHolder(currentClusterID, tableID, columnID), mdiHolder);
					}
				}
			}
		}
		return getValidatedList(metaDataInformationList, mapperCombination, entityType,dbID,clusterId);
	}
	
	/**
	 * Draws candidates from two lookups, by column type and by scalar data type, over the
	 * combination's cluster, or with a null cluster id when the combination is null or empty. The
	 * limit argument is a plain int, so it is always applied, and a limit of 0 returns an empty
	 * list.
	 */
	public static List<MetaDataInfo> getBestColumnsForWhType(MapperCombination mapperCombination,Set<ColumnType> restrictToColumnTypes, Set<Datatype> restrictToScalarTypes, int limit,RAZEntityType entityType,Long dbID,Long clusterId) throws Exception 
	{
		HashMap<IDHolder,MetaDataInfo> 	metaDataInformationList 				= new HashMap<IDHolder, MetaDataInfo>();
		Long 							currentClusterID 						= null;
		Long 							baseTableID 							= null;
		List<MetaDataInfo> 				permittedMetaDataInformationList 		= new ArrayList<MetaDataInfo>();
		/*
		 * the base cluster and table are taken from the mapper combination
		 * only when it is neither null nor empty
		 */
		if(mapperCombination != null && !(mapperCombination.isEmpty()))
		{
			EntityInfo ei 		= getBaseEntity(mapperCombination);
			MetaDataInfo columnMDI = ei.getMetaDataInformation();
			currentClusterID = columnMDI.getClusterID();
			baseTableID = columnMDI.getTableID();
		}
		DatabaseInterface nlpDataModel = DataModelHandler.getNLPDatabase(dbID, clusterId);
		NLPCluster currentCluster = null;

		if(currentClusterID!= null)
		{
			if (nlpDataModel instanceof NLPDataBase)
			{
				NLPDataBase nlpDataBase = (NLPDataBase) nlpDataModel;
				currentCluster = nlpDataBase.getCluster(currentClusterID);
			} 
			else if (nlpDataModel instanceof NLPCluster)
			{
				currentCluster = (NLPCluster) nlpDataModel;
			}
		}
		MetaDataInfo[] columnTypeMetaInformationArr = DataModelAPI.getMetaCandidatesByType(restrictToColumnTypes, dbID,currentClusterID);
		MetaDataInfo[] scalarTypeMetaInformationArr = DataModelAPI.getMetaCandidatesByScalarType(restrictToScalarTypes, dbID,currentClusterID);
		List<MetaDataInfo> allTypesMetaDataInformationList = new ArrayList<>() ;
		allTypesMetaDataInformationList.addAll(Arrays.asList(columnTypeMetaInformationArr));
		allTypesMetaDataInformationList.addAll(Arrays.asList(scalarTypeMetaInformationArr));
		// The map keyed by IDHolder feeds mapper validation, while the list feeds the ranking-only
		// path, so both are filled from the same permitted candidates.
		for (MetaDataInfo metaDataInformation : allTypesMetaDataInformationList)
		{
			IDHolder idHolder = metaDataInformation.getIDHolder();
			if (DataModelUtil.isPermissionAvailable(idHolder, Boolean.TRUE, Boolean.TRUE, dbID, clusterId)) {
					metaDataInformationList.put(idHolder, metaDataInformation);
					permittedMetaDataInformationList.add(metaDataInformation);
			}	
		}
		/*
		 * Mapper validation is done only when mapperCombination is neither null nor empty,
		 * otherwise the permitted candidates are only ranked
		 */
		if(mapperCombination != null && !(mapperCombination.isEmpty()))
		{
			permittedMetaDataInformationList = getValidatedList(metaDataInformationList, mapperCombination, entityType,dbID,clusterId);
		}
		else{
			// Passes a null ranking label, unlike the validated path, which uses
			// getType(entityType).
			MetaDataInfo[] permittedMetaDataInformationArr = RankingEngineAPI.getRankedSuggestions(permittedMetaDataInformationList.toArray(new MetaDataInfo[permittedMetaDataInformationList.size()]),null,null,dbID,clusterId);
			permittedMetaDataInformationList = Arrays.asList(permittedMetaDataInformationArr);
		}
		/*
		 * The result is cut down to the requested limit
		 */
		int numberOfMetaDataInformations = permittedMetaDataInformationList.size();
		// For 5 ranked results and limit 3, the loop copies indexes 0 to 2 and stops.
		if(numberOfMetaDataInformations>limit)
		{
			List<MetaDataInfo> filteredMetaDataInformationArr = new ArrayList<>();
			for (int i = 0; filteredMetaDataInformationArr.size() < limit && i < numberOfMetaDataInformations; i++) 
			{
				filteredMetaDataInformationArr.add(permittedMetaDataInformationList.get(i));
			}
			permittedMetaDataInformationList = filteredMetaDataInformationArr;
		}
		return permittedMetaDataInformationList;
	}
	
	/**
	 * Same cluster-wide scan as getAssociatedColumnsByType but without leaving out the
	 * combination's own columns, so they can be validated and suggested back.
	 */
	private static List<MetaDataInfo> getAssociatedColumnsByTypeWithBaseDuplicates(MapperCombination mapperCombination,Set<ColumnType> restrictToColumnTypes, RAZEntityType entityType,Long dbID,Long clusterId) throws Exception
	{
		HashMap<IDHolder,MetaDataInfo> metaDataInformationList = new HashMap<IDHolder, MetaDataInfo>();
		EntityInfo ei = getBaseEntity(mapperCombination);
		MetaDataInfo columnMDI = ei.getMetaDataInformation();
		Long currentClusterID = columnMDI.getClusterID();
		Long baseTableID = columnMDI.getTableID();
		DatabaseInterface nlpDataModel = DataModelHandler.getNLPDatabase(dbID, clusterId);
		NLPCluster currentCluster = null;
		if(nlpDataModel instanceof NLPDataBase)
		{
			NLPDataBase nlpDataBase = (NLPDataBase)nlpDataModel;
			currentCluster = nlpDataBase.getCluster(currentClusterID);
		}
		else if(nlpDataModel instanceof NLPCluster)
		{
			currentCluster = (NLPCluster)nlpDataModel;
		}
		Collection<NLPTable> nlpTables = currentCluster.getAllTables().values();
		for(NLPTable nlpTable : nlpTables)
		{
			Long tableID = nlpTable.getTableID();
			for(ColumnType columnType : restrictToColumnTypes)
			{
				List<NLPColumn> nlpColumns = nlpTable.getNLPColumnsByType(columnType);
				for(NLPColumn nlpColumn : nlpColumns)
				{
					Long columnID = nlpColumn.getColumnID();
					IDHolder idh = new IDHolder(currentClusterID, tableID, columnID);
					if(DataModelUtil.isPermissionAvailable(idh, Boolean.TRUE, Boolean.TRUE, dbID, clusterId))
					{
						MetaDataInfo mdiHolder = new MetaDataInfo(nlpTable, columnID, currentClusterID);
						metaDataInformationList.put(idh, mdiHolder);
					}
				}
			}
		}
		return getValidatedList(metaDataInformationList, mapperCombination, entityType,dbID,clusterId);
	}
	
	/**
	 * Collects full column IDHolders of every target entity in the combination; the arrays are
	 * iterated directly, so a null array from getTargetEntityInfo throws here.
	 */
	private static Set<IDHolder> getAllIDs(MapperCombination mapperCombination)
	{
		EntityInfo[] dimEntityInfoArr = RAZMapperUtil.getTargetEntityInfo(mapperCombination, RAZQDEntityType.DIMENSION);
		EntityInfo[] meaEntityInfoArr = RAZMapperUtil.getTargetEntityInfo(mapperCombination, RAZQDEntityType.MEASURE);
		EntityInfo[] criEntityInfoArr = RAZMapperUtil.getTargetEntityInfo(mapperCombination, RAZQDEntityType.CRITERIA);
		Set<IDHolder> idHolders = new HashSet<IDHolder>();
		for(EntityInfo ei : meaEntityInfoArr)
		{
			MetaDataInfo mdi = ei.getMetaDataInformation();
			idHolders.add(new IDHolder(mdi.getClusterID(), mdi.getTableID(), mdi.getColumnID()));
		}
		for(EntityInfo ei : dimEntityInfoArr)
		{
			MetaDataInfo mdi = ei.getMetaDataInformation();
			idHolders.add(new IDHolder(mdi.getClusterID(), mdi.getTableID(), mdi.getColumnID()));
		}
		for(EntityInfo ei : criEntityInfoArr)
		{
			MetaDataInfo mdi = ei.getMetaDataInformation();
			idHolders.add(new IDHolder(mdi.getClusterID(), mdi.getTableID(), mdi.getColumnID()));
		}
		return idHolders;
	}
	
	/**
	 * Builds table-level IDHolders with a null column, one per distinct table of the given
	 * entities.
	 */
	private static Set<IDHolder> getTableIDs(EntityInfo[] eiArr) 
	{
		Set<IDHolder> hashSet = new HashSet<>();
		for (EntityInfo ei : eiArr) 
		{
			hashSet.add(new IDHolder(ei.getMetaDataInformation().getClusterID(), ei.getMetaDataInformation().getTableID(), null));
		}
		return hashSet;
	}

	/**
	 * Sorting is left entirely to DataModelProcessorUtil.
	 */
	private static List<MetaDataInfo> getSortedMetaDataInformation(List<MetaDataInfo> metaDataInformationList)
	{
		return DataModelProcessorUtil.getSortedMetaDataInformation(metaDataInformationList);
	}
	
	private static MetaDataInfo[] getSortedMetaDataInformation(MetaDataInfo[] metaDataInformations)
	{
		// Arrays.asList wraps the input array before sorting is delegated to the list overload.
		List<MetaDataInfo> metaDataInformationList = Arrays.asList(metaDataInformations);
		metaDataInformationList = getSortedMetaDataInformation(metaDataInformationList);
		return metaDataInformationList.toArray(new MetaDataInfo[metaDataInformationList.size()]);
	}
	
	/**
	 * Only a whole-database model lists integrations; a single-cluster model yields an empty
	 * array.
	 */
	public static String[] getIntegrationConnectorList(Long dbID,Long clusterId) throws Exception
	{
		DatabaseInterface nlpDataModel = DataModelHandler.getNLPDatabase(dbID, clusterId);
		if(nlpDataModel instanceof NLPDataBase)
		{
			NLPDataBase nlpDatabase = (NLPDataBase)nlpDataModel;
			return nlpDatabase.getIntegrationList();
		}
		return new String[]{};
	}
	
	/**
	 * Only a whole-database model can report itself as integrated; a single-cluster model yields
	 * false.
	 */
	public static Boolean isIntegratedDB(Long dbID,Long clusterId) throws Exception
	{
		DatabaseInterface nlpDataModel = DataModelHandler.getNLPDatabase(dbID, clusterId);
		if(nlpDataModel instanceof NLPDataBase)
		{
			NLPDataBase nlpDatabase = (NLPDataBase)nlpDataModel;
			return nlpDatabase.isIntegratedDB();
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Asks DataModelHandler to refresh just the cluster when clusterId is given, otherwise the
	 * whole database.
	 */
	public static void setDataModelModified(final Long dbId,Long clusterId) throws Exception
	{
		if(clusterId != null)
		{
			DataModelHandler.refreshNLPCluster(dbId, clusterId);
		}
		else
		{
			DataModelHandler.refreshNLPDatabase(dbId);
		}
		
	}
	
	/**
	 * Returns the permitted column IDs; when clusterID is given, IDs from other clusters are
	 * dropped even if permitted, and with a null clusterID every permitted ID is kept.
	 */
	public static Set<IDHolder> getAllColumnIDs(Long dbID,Long clusterID) throws Exception
	{
		DatabaseInterface nlpDataModel = DataModelHandler.getNLPDatabase(dbID, clusterID);
		Set<IDHolder> columnIDS = nlpDataModel.getAllColumnIDs();
		Set<IDHolder> permittedIDs = new HashSet<IDHolder>(); 
		for(IDHolder idh : columnIDS)
		{
			if(DataModelUtil.isPermissionAvailable(idh, Boolean.TRUE, Boolean.TRUE, dbID, clusterID))
			{
				if(clusterID != null)
				{
					if(clusterID.equals(idh.getClusterID()))
					{
						permittedIDs.add(idh);
					}
				}
				else
				{
					permittedIDs.add(idh);
				}
			}
		}
		return permittedIDs;
	}
	
	/**
	 * Takes the first limitColumns entries in the order DataModelAPI.getAllColumns returns them; a
	 * null limitColumns throws on unboxing and 0 gives an empty array.
	 */
	public static MetaDataInfo[] getBestColumns(Set<ColumnType> restrictedColumnTypes,Integer limitColumns,Long dbID,Long clusterID) throws Exception 
	{
		MetaDataInfo[] allColumns 						= DataModelAPI.getAllColumns(restrictedColumnTypes,dbID,clusterID);
		List<MetaDataInfo> metaDataInfoList 			= new ArrayList<>();
		for(int i=0;i<allColumns.length && i< limitColumns;i++)
			metaDataInfoList.add(allColumns[i]);
		return metaDataInfoList.toArray(new MetaDataInfo[metaDataInfoList.size()]);
	}
	
	
	/**
	 * 
	 * @param idHolder
	 * 
	 * @return connectorName
	 */
	public static String getConnectorNameForIDHolder(IDHolder idHolder,Long dbID,Long clusterID) throws Exception
	{
		// If the lookup returns null, reading the connector name throws NullPointerException.
		MetaDataInfo metaDataInformation = DataModelAPI.getMetaDataInformationFromIDHolder(idHolder,dbID,clusterID);
		return metaDataInformation.getConnectorName();
	}
	
	/**
	 * Returns null when the column has no connector name, otherwise pairs the name with the
	 * column's IDHolder.
	 */
	public static ConnectorIDHolder getConnectorIDHolder(MetaDataInfo metaDataInformation) throws Exception
	{
		String connectorName = metaDataInformation.getConnectorName();
		if(connectorName != null)
			return new ConnectorIDHolder(connectorName,metaDataInformation.getIDHolder());
		return null;
	}
	
	/**
	 * The connector name is lower-cased before the lookup, so callers may pass any case; a null
	 * name throws NullPointerException.
	 */
	public static Double getConnectorPriority(String connectorName,Long dbId,Long clusterID) throws Exception
	{
		DatabaseInterface datamodel = DataModelHandler.getNLPDatabase(dbId, clusterID);
		return datamodel.getConnectorPriority(connectorName.toLowerCase());
	}
}
