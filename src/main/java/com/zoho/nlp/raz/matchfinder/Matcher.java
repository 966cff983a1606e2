/*
 * Looks up metadata candidates (columns, tables, databases) for one query entity through
 * RAZDataModelAPI and decides their order. By default the API's ranked matches are returned as
 * they are. If any table-level sub-stage matched, the result is rebuilt from the stage-wise groups
 * in a fixed stage order, keeping only the first occurrence of each cluster, table and column ID
 * triple. An entity without tokens gets an empty array.
 */
package com.zoho.nlp.raz.matchfinder;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaMatchSubStage;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.raz.datamodelapi.RAZDataModelAPI;
import com.zoho.nlp.raz.trie.dictionary.dbmeta.RAZMetaMatch;
import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.trace.StringTrace;
import com.zoho.nlp.trace.dataholder.TimeNotation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class Matcher {

	private static final Logger LOGGER = Logger.getLogger(RAZDataModelAPI.class.getName());

	/**
	 * Returns the column details (columns, tables, databases) matching the given entity.
	 */
	public static MetaDataInfo[] getColumnsDetailsForEntity(QDEntityInfo entityInfo, Long dbId, Long clusterID) {

		return getColumnsDetailsForEntity(entityInfo, Boolean.FALSE, dbId, clusterID);
	}

	/**
	 * Returns the column details (columns, tables, databases) matching the given entity.
	 * The limitEntities flag is currently not used.
	 */
	public static MetaDataInfo[] getColumnsDetailsForEntity(QDEntityInfo entityInfo, Boolean limitEntities, Long dbId, Long clusterID) {
		MetaDataInfo[] targetMetaDataInfoArr = null;
		NLPTracer.startMethodAction("ColumnDetailsCache.populateColumnsDetailsForEntity", new StringTrace(""));

		Long startTime = System.currentTimeMillis();
		// The joined text is used only to detect missing tokens, since it is null exactly when
		// getTokens returns null.
		String rawToken = getStringFromArr(entityInfo.getTokens());

		if(rawToken != null) {
			targetMetaDataInfoArr = new MetaDataInfo[0];

			Map<DBMetaMatchSubStage, List<MetaDataInfo>> stageWiseMetaDataInfo = new HashMap<DBMetaMatchSubStage, List<MetaDataInfo>>();
			String searchString = DataModelUtil.arrayToString(entityInfo.getTokens());
			// The search uses the tokens joined by DataModelUtil, the span's type and the db and
			// cluster scope. The result carries both the ranked list and the matches grouped by
			// sub-stage.
			RAZMetaMatch razMetaMatch = RAZDataModelAPI.getMetaCandidatesByEntity(searchString, Boolean.TRUE, entityInfo.getSpan().getType(), dbId, clusterID);
			stageWiseMetaDataInfo = razMetaMatch.getStageWiseMatches();
			targetMetaDataInfoArr = razMetaMatch.getRankedMatches();

			// When a table-level match exists, order results by match stage instead of rank
			if(stageWiseMetaDataInfo.containsKey(DBMetaMatchSubStage.TABLE_ACTUAL_DIRECT)
					|| stageWiseMetaDataInfo.containsKey(DBMetaMatchSubStage.TABLE_ACTUAL_STEMMED)
					|| stageWiseMetaDataInfo.containsKey(DBMetaMatchSubStage.TABLE_SYNONYM_DIRECT)
					|| stageWiseMetaDataInfo.containsKey(DBMetaMatchSubStage.TABLE_SYNONYM_STEMMED)) {
				// Priority runs through the four table stages, then the four table-column stages,
				// then the four column stages, and only these twelve contribute. A candidate seen
				// under several stages keeps its earliest slot: if TABLE_SYNONYM_DIRECT holds A
				// and COLUMN_ACTUAL_DIRECT holds A and B, the result is A, B.
				targetMetaDataInfoArr = getMatchesForStages(stageWiseMetaDataInfo, DBMetaMatchSubStage.TABLE_ACTUAL_DIRECT, DBMetaMatchSubStage.TABLE_ACTUAL_STEMMED, DBMetaMatchSubStage.TABLE_SYNONYM_DIRECT,
						DBMetaMatchSubStage.TABLE_SYNONYM_STEMMED, DBMetaMatchSubStage.TABLE_COLUMN_ACTUAL_DIRECT, DBMetaMatchSubStage.TABLE_COLUMN_ACTUAL_STEMMED, DBMetaMatchSubStage.TABLE_COLUMN_SYNONYM_DIRECT,
						DBMetaMatchSubStage.TABLE_COLUMN_SYNONYM_STEMMED, DBMetaMatchSubStage.COLUMN_ACTUAL_DIRECT, DBMetaMatchSubStage.COLUMN_ACTUAL_STEMMED, DBMetaMatchSubStage.COLUMN_SYNONYM_DIRECT,
						DBMetaMatchSubStage.COLUMN_SYNONYM_STEMMED);
			}
			return targetMetaDataInfoArr;
		}
		// Only the no-token path reaches here. It closes the trace action opened above and returns
		// an empty array.
		Long endTime = System.currentTimeMillis();
		NLPTracer.endMethodAction("ColumnDetailsCache.populateColumnsDetailsForEntity", new StringTrace(""), startTime, endTime, TimeNotation.MILLI_SECOND, Boolean.FALSE);
		return new MetaDataInfo[0];
	}
	
	
	/**
	 * Stages are visited in argument order and absent ones are skipped. The seen-ID set is shared
	 * across all stages, so duplicates are removed over the whole result, not per stage.
	 */
	private static MetaDataInfo[] getMatchesForStages(Map<DBMetaMatchSubStage, List<MetaDataInfo>> stageWiseMetaDataInfo, DBMetaMatchSubStage... targetMetaMatchStages) {
		Set<IDHolder> existingUniqueIDs = new HashSet<IDHolder>();
		List<MetaDataInfo> uniqeTableMetaDataInfoList = new LinkedList<MetaDataInfo>();
		List<MetaDataInfo> tempMetaDataInfoList;
		for(DBMetaMatchSubStage metaMatchStage : targetMetaMatchStages) {
			if(stageWiseMetaDataInfo.containsKey(metaMatchStage)) {
				tempMetaDataInfoList = stageWiseMetaDataInfo.get(metaMatchStage);
				updateUniqueTableIDMetaInfo(existingUniqueIDs, tempMetaDataInfoList, uniqeTableMetaDataInfoList);
			}
		}
		return uniqeTableMetaDataInfoList.toArray(new MetaDataInfo[uniqeTableMetaDataInfoList.size()]);
	}
	
	/**
	 * Duplicates are judged by IDHolder's equals and hashCode over the cluster, table and column
	 * IDs. Later copies are dropped and the earlier order is kept.
	 */
	private static void updateUniqueTableIDMetaInfo(Set<IDHolder> existingUniqueIDs, List<MetaDataInfo> tableMetaInfoList, List<MetaDataInfo> uniqueTableMetaDataInfo) {
		for(MetaDataInfo metaDataInfo : tableMetaInfoList) {
			Long clusterID = metaDataInfo.getClusterID();
			Long tableID = metaDataInfo.getTableID();
			IDHolder idHolder = new IDHolder(clusterID, tableID, metaDataInfo.getColumnID());
			if(!existingUniqueIDs.contains(idHolder)) {
				uniqueTableMetaDataInfo.add(metaDataInfo);
				existingUniqueIDs.add(idHolder);
			}
		}
	}

	/**
	 * Clones at most maxEntities leading entries, so five details with a limit of 3 give clones of
	 * the first three, and a limit of zero or less gives an empty array.
	 */
	private MetaDataInfo[] getLimitedMetaDataInformation(MetaDataInfo[] columnDetails, int maxEntities) {
		ArrayList<MetaDataInfo> limitedMetaDataInformation = new ArrayList<MetaDataInfo>();
		for (int i=0;i<maxEntities && i<columnDetails.length;i++) {
			limitedMetaDataInformation.add(columnDetails[i].clone());
		}
		return limitedMetaDataInformation.toArray(new MetaDataInfo[limitedMetaDataInformation.size()]);
	}

	/**
	 * Tokens are joined with single spaces and then trimmed, so "top" and "sales" become "top
	 * sales". An empty array gives an empty string and a null array gives null.
	 */
	private static String getStringFromArr(String[] tokens) {
		if(tokens != null) {
			StringBuilder stringBuilder = new StringBuilder("");
			for (int i=0;i<tokens.length;i++) {
				stringBuilder.append(tokens[i]).append(" ");
			}
			return stringBuilder.toString().trim();
		}
		return null;
	}

	/**
	 * Returns cloned {@link MetaDataInfo}
	 */
	private MetaDataInfo[] getClonedMetaDataInformation(MetaDataInfo[] columnDetails) {
		MetaDataInfo[] clonedDateColumns = new MetaDataInfo[columnDetails.length];
		MetaDataInfo localMetaDataInformation;
		for(int i=0;i<columnDetails.length;i++) {
			localMetaDataInformation = columnDetails[i];
			clonedDateColumns[i] = localMetaDataInformation.clone();
		}
		return clonedDateColumns;
	}
}
