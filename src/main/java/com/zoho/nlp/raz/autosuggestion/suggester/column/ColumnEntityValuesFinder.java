/*
 * Collects ranked column suggestions for each column entity type, keyed by entity name. With one
 * or more NLP results, each result's mapper combination is paired with the candidate columns
 * EntityColumnsFinder returns for that entity. RankingEngineAPI then ranks all the pairs together
 * under a column limit. With an empty result array, "column" receives the first columns of the
 * whole model, and other display entities are fetched without a mapper combination and ranked by
 * the other ranking overload. Limits come from getMaxColumns, which falls back to
 * AssociatedColumnDetailsFinderUtil's per-entity defaults.
 */
package com.zoho.nlp.raz.autosuggestion.suggester.column;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.NLPDetails;
import com.zoho.nlp.autosuggestion.datastructure.ASSpan;
import com.zoho.nlp.autosuggestion.datastructure.GroupInfo;
import com.zoho.nlp.dataholder.Pair;
import com.zoho.nlp.datamodel.DataModelAPI;
import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.ranking.RankingEngineAPI;
import com.zoho.nlp.raz.EntitiesGroupResult;
import com.zoho.nlp.raz.autosuggestion.ASUtil;
import com.zoho.nlp.raz.autosuggestion.phrasepredictor.TemplateConstants;
import com.zoho.nlp.raz.autosuggestion.suggester.EntityColumnsFinder;
import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.trace.StringTrace;
import com.zoho.nlp.trace.dataholder.TimeNotation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ColumnEntityValuesFinder {

	public static final Logger LOGGER = Logger.getLogger(ColumnEntityValuesFinder.class.getName());

	public static Map<String, MetaDataInfo[]> getColumnEntityValues(NLPDetails[] razDetailsArr, final String[] nextTemplates, ASSpan[] asSpans, Map<String, EntitiesGroupResult> templateWiseEntitiesGroupResult, String partialEnteredQuery, Boolean alternateSuggestions, Integer columnsCount, Long zdbid,
			Long clusterID, Long tableID) throws Exception {

		NLPTracer.startMethodAction("ColumnEntityValuesFinder.getColumnEntityValues", new StringTrace(""));
		Long startTime = System.currentTimeMillis();

		// Groups the next templates by the column entity they lead to; the first template of each
		// group drives the partial-query and grouping lookups below.
		Map<String, List<String>> columnEntityVSTemplates = ASUtil.getTemplatesForColumnEntity(nextTemplates);
		Map<String, MetaDataInfo[]> nextEntityWiseMetaDataInformation = new HashMap<String, MetaDataInfo[]>();

		Long totalRankingTime = 0L;
		Long totalTimeToGetNextColumns = 0L;

		// A null NLP result array skips every branch and returns an empty map.
		if (razDetailsArr != null) {

			Integer mapperComboLength = razDetailsArr.length;
			if (mapperComboLength > 0) {
				// Every entity in COLUMN_ENTITIES gets a map entry. An entity with no templates is
				// still ranked, just over an empty pair array.
				for (String nextColumnEntity : TemplateConstants.COLUMN_ENTITIES) {

					List<Pair<MapperCombination, MetaDataInfo[]>> mapperCombinationWiseMetaDataInformationList = new ArrayList<Pair<MapperCombination, MetaDataInfo[]>>();
					for (int i = 0; i < mapperComboLength; i++) {

						MapperCombination mapperCombination = razDetailsArr[i].getMapperCombination();
						List<String> nextTemplateForColumnEntity = columnEntityVSTemplates.get(nextColumnEntity);
						String refinedPartialEnteredQuery = null;

						// Starts empty, so a template without grouped data passes an empty map
						// rather than null.
						Map<String, List<GroupInfo>> templateWiseGroupInfoList = new HashMap<String, List<GroupInfo>>();

						if (nextTemplateForColumnEntity != null && nextTemplateForColumnEntity.size() >= 1) {

							String template = nextTemplateForColumnEntity.get(0);
							if (templateWiseEntitiesGroupResult != null) {
								EntitiesGroupResult entitiesGroupResult = templateWiseEntitiesGroupResult.get(template);
								if (entitiesGroupResult != null) {
									templateWiseGroupInfoList = entitiesGroupResult.getTemplateWiseGroupedData();
								}

							}

							String[] templateTokens = ASUtil.splitByWhiteSpace(template);
							// Cuts the part of the typed query that belongs to this entity, using
							// the template's tokens.
							refinedPartialEnteredQuery = ASUtil.getPartialEnteredColumnEntity(templateTokens, partialEnteredQuery);

							Long startTime2 = System.currentTimeMillis();
							MetaDataInfo[] tempNextEntityMetaDataInformation = EntityColumnsFinder.getEntityWiseMetaDataInformation(mapperCombination, refinedPartialEnteredQuery, asSpans, nextColumnEntity, templateWiseGroupInfoList, columnsCount, zdbid, clusterID, tableID);
							Long endTime = System.currentTimeMillis();
							totalTimeToGetNextColumns = totalTimeToGetNextColumns + (endTime - startTime2);
							Pair<MapperCombination, MetaDataInfo[]> mapperCombinationWiseMetaDataInformation = new Pair<MapperCombination, MetaDataInfo[]>(mapperCombination, tempNextEntityMetaDataInformation);
							mapperCombinationWiseMetaDataInformationList.add(mapperCombinationWiseMetaDataInformation);
						}
					}

					Pair<MapperCombination, MetaDataInfo[]>[] mapperCombinationWiseMetaDataInformationArr = mapperCombinationWiseMetaDataInformationList.toArray(new Pair[mapperCombinationWiseMetaDataInformationList.size()]);

					Long startTime3 = System.currentTimeMillis();
					// A typed partial query gives a null limit, so ranking is not capped while the
					// user is still typing.
					Integer maxColumns = getMaxColumns(nextColumnEntity, partialEnteredQuery, columnsCount);
					MetaDataInfo[] rankedNextEntityMetaDataInformation = RankingEngineAPI.getRankedSuggestions(zdbid, clusterID, nextColumnEntity, maxColumns, mapperCombinationWiseMetaDataInformationArr);
					Long endTime = System.currentTimeMillis();
					totalRankingTime = totalRankingTime + (endTime - startTime3);

					nextEntityWiseMetaDataInformation.put(nextColumnEntity, rankedNextEntityMetaDataInformation);

				}
			}
			else {
				// Used when the NLP result array is empty: there are no mapper combinations to
				// pair columns with.
				for (String entity : TemplateConstants.DISPLAY_COLUMN_ENTITIES) {
					// Plain columns skip template lookup and take the first columns of the whole
					// data model, capped by the limit.
					if (entity.equals("column")) {
						MetaDataInfo[] rankedNextEntityMetaDataInformation = getColumnsForSuggestion(zdbid, clusterID, columnsCount);

						nextEntityWiseMetaDataInformation.put(entity, rankedNextEntityMetaDataInformation);

					}
					else {
						List<String> nextTemplateForColumnEntity = columnEntityVSTemplates.get(entity);
						String refinedPartialEnteredQuery = null;

						Map<String, List<GroupInfo>> templateWiseGroupInfoList = new HashMap<String, List<GroupInfo>>();

						// Unlike the branch above, a template is used only when exactly one
						// exists. Otherwise the partial query stays null and the group map stays
						// empty, but columns are still fetched.
						if (nextTemplateForColumnEntity != null && nextTemplateForColumnEntity.size() == 1) {

							String template = nextTemplateForColumnEntity.get(0);
							if (templateWiseEntitiesGroupResult != null) {
								EntitiesGroupResult entitiesGroupResult = templateWiseEntitiesGroupResult.get(template);

								if (entitiesGroupResult != null) {
									templateWiseGroupInfoList = entitiesGroupResult.getTemplateWiseGroupedData();
								}

							}

							String[] templateTokens = ASUtil.splitByWhiteSpace(template);
							refinedPartialEnteredQuery = ASUtil.getPartialEnteredColumnEntity(templateTokens, partialEnteredQuery);
						}
						Long startTime4 = System.currentTimeMillis();
						// A null mapper combination is passed because no NLP result exists in this
						// branch.
						MetaDataInfo[] tempNextEntityMetaDataInformation = EntityColumnsFinder.getEntityWiseMetaDataInformation(null, refinedPartialEnteredQuery, asSpans, entity, templateWiseGroupInfoList, columnsCount, zdbid, clusterID, tableID);
						Long endTime = System.currentTimeMillis();

						totalTimeToGetNextColumns = totalTimeToGetNextColumns + (endTime - startTime4);

						getMaxColumns(entity, partialEnteredQuery, columnsCount);
						// Ranks this entity's candidates alone through the overload without a
						// column limit.
						MetaDataInfo[] rankedNextEntityMetaDataInformation = RankingEngineAPI.getRankedSuggestions(tempNextEntityMetaDataInformation, null, null, zdbid, clusterID);
						nextEntityWiseMetaDataInformation.put(entity, rankedNextEntityMetaDataInformation);
					}
				}
			}

		}

		Long endTime = System.currentTimeMillis();
		NLPTracer.endMethodAction("ColumnEntityValuesFinder.getColumnEntityValues", new StringTrace(""), startTime, endTime, TimeNotation.MILLI_SECOND, Boolean.FALSE);
		return nextEntityWiseMetaDataInformation;
	}



	public static MetaDataInfo[] getColumnsForSuggestion(Long dbID, Integer maxColumns) {
		return getColumnsForSuggestion(dbID, null, maxColumns);
	}

	/**
	 * Never returns null; a failed lookup is logged and yields an empty array.
	 */
	public static MetaDataInfo[] getColumnsForSuggestion(Long dbID, Long clusterID, Integer maxColumns) {
		MetaDataInfo[] metaDataInfoArr = new MetaDataInfo[0];
		try {
			metaDataInfoArr = DataModelAPI.getAllColumns(dbID, clusterID, Boolean.TRUE);

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while finding the columns", e);
		}

		// The partial query is null here, so the limit is the given count or, when that is null,
		// the default for "column".
		maxColumns = getMaxColumns("column", null, maxColumns);
		if (metaDataInfoArr != null && maxColumns != null) {
			List<MetaDataInfo> refinedMetaDataInfo = new ArrayList<MetaDataInfo>();

			// Keeps the first maxColumns entries in model order. For example, a limit of 5 over 3
			// columns returns all 3.
			for (int i = 0; i < maxColumns && i < metaDataInfoArr.length; i++) {
				refinedMetaDataInfo.add(metaDataInfoArr[i]);
			}
			return refinedMetaDataInfo.toArray(new MetaDataInfo[refinedMetaDataInfo.size()]);
		}

		return new MetaDataInfo[0];
	}



	/*
	 * No limit (null) while a partial entry is being typed; otherwise the given
	 * count, or the entity's default maximum.
	 */
	private static Integer getMaxColumns(String entity, String partialEnteredQuery, Integer maxColumns) {
		if (partialEnteredQuery != null) {
			return null;
		}

		if (maxColumns != null) {
			return maxColumns;
		}
		return AssociatedColumnDetailsFinderUtil.getMaxColumnsForEntity(entity);
	}

}
