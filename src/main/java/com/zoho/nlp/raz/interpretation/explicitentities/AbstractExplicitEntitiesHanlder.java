/*
 * Chooses which column of a query-mentioned table or column to use, and which aggregation or
 * dimension function goes with it, then records the choice as DimensionInfo or MeasureInfo
 * entries. For table-level matches, getMeasureTableColumn and getDimensionTableColumn fetch
 * candidate columns from the data model for each ranked function. They walk fixed priority chains
 * over default, primary, lookup, measure, text and date columns, stamp the chosen clone with IDs,
 * span and query text, and rewrite the ranked function in place. For column-level matches, the
 * addEntity family settles a category through getBestEntityCategory and routes to
 * createAndAddDimensionInfo or createAndAddMeasureInfo, which build the info objects and insert
 * them into caller-owned sets. The only shared state is the static logger.
 */
package com.zoho.nlp.raz.interpretation.explicitentities;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.dataholder.Pair;
import com.zoho.nlp.datamodel.DataModelAPI;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.datamodel.meta.ColumnProperty;
import com.zoho.nlp.function.RankedFunction;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.raz.EntityCategory;
import com.zoho.nlp.raz.dataholder.SortType;
import com.zoho.nlp.raz.dataholder.core.QDDimension;
import com.zoho.nlp.raz.dataholder.core.QDMeasure;
import com.zoho.nlp.raz.dataholder.interpreter.DimensionInfo;
import com.zoho.nlp.raz.dataholder.interpreter.MeasureInfo;
import com.zoho.nlp.raz.datamodelapi.RAZDataModelAPI;
import com.zoho.nlp.raz.function.EntityFunction;
import com.zoho.nlp.raz.function.EntityFunction.EntityFunctionType;
import com.zoho.nlp.raz.function.RAZFunctionFinderUtil;
import com.zoho.nlp.raz.interpretation.InterpretationUtil;
import com.zoho.nlp.raz.mapper.RAZEntityInfo;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.translation.plugin.reports.ReportsSortTypePlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

/**
 * Has no instance fields, so each method works only on its arguments and on data model lookups.
 * The add methods mutate the dimension and measure sets passed to them, and the table-column
 * methods mutate the RankedFunction objects in the list they receive.
 */
public class AbstractExplicitEntitiesHanlder {

	/**
	 * Used only inside catch blocks, to record exceptions from data model lookups before the
	 * method falls back to null or a fixed Boolean.
	 */
	private static final Logger LOGGER = Logger.getLogger(AbstractExplicitEntitiesHanlder.class.getName());

	/**
	 * Handles a rank-1 numeric function other than count, distinct count or total over a whole
	 * table. Priority is the default measure, the first best measure, the best primary column, the
	 * default dimension, the first best text column, the first best date column, then the best
	 * lookup column. Measure columns keep the incoming function. For primary and lookup columns
	 * the measure function is recomputed from the first raw tokens. The other columns replace the
	 * function with the refined total function of the chosen column.
	 */
	private Pair<MetaDataInfo, String> getMetaDataInfoFunctionForOtherThanCountDCTotalFunctionsOverTable(MetaDataInfo metaDataInformation, Span functionSpan, MetaDataInfo bestPrimaryColumn,
			MetaDataInfo bestLookupColumn, MetaDataInfo defaultDimensionColumn, MetaDataInfo defaultMeasureColumn, MetaDataInfo[] bestTextColumns, MetaDataInfo[] bestMeasureColumns,
			MetaDataInfo[] bestDateColumns, String function, Long dbID, String[]... rawFunctionTokens) {

		// Stays null when every candidate is absent or empty, and the pair then carries the
		// incoming function unchanged.
		MetaDataInfo targetMetaDataInfo = null;
		if(defaultMeasureColumn != null) {
			targetMetaDataInfo = defaultMeasureColumn.clone();
		}
		else if(bestMeasureColumns.length > 0) {
			targetMetaDataInfo = bestMeasureColumns[0].clone();
		}
		else if(bestPrimaryColumn != null) {
			//explicit dimension and numeric function applied on primary table column
			targetMetaDataInfo = bestPrimaryColumn.clone();
			// A null result from the raw tokens keeps the caller's function rather than clearing
			// it.
			String tempFunction = getImplicitNumericFuntionForPrimaryColumnForFirstExplicitFunction(targetMetaDataInfo, functionSpan, dbID, rawFunctionTokens);
			if(tempFunction != null) {
				function = tempFunction;
			}
		}
		else if(defaultDimensionColumn != null) {
			targetMetaDataInfo = defaultDimensionColumn.clone();
			// The refined function is derived from the chosen clone here, unlike the count helper
			// below, which derives it from the incoming table entity.
			function = InterpretationUtil.getFunctionTypeInString(RAZFunctionFinderUtil.getRefinedFunctionForPrimaryColumnForRawTotalFunction(targetMetaDataInfo));
		}
		else if(bestTextColumns.length > 0) {
			targetMetaDataInfo = bestTextColumns[0].clone();
			function = InterpretationUtil.getFunctionTypeInString(RAZFunctionFinderUtil.getRefinedFunctionForPrimaryColumnForRawTotalFunction(targetMetaDataInfo));
		}
		else if(bestDateColumns.length > 0) {
			targetMetaDataInfo = bestDateColumns[0].clone();
			function = InterpretationUtil.getFunctionTypeInString(RAZFunctionFinderUtil.getRefinedFunctionForPrimaryColumnForRawTotalFunction(targetMetaDataInfo));
		}
		else if(bestLookupColumn != null) {
			targetMetaDataInfo = bestLookupColumn.clone();
			String tempFunction = getImplicitNumericFuntionForPrimaryColumnForFirstExplicitFunction(targetMetaDataInfo, functionSpan, dbID, rawFunctionTokens);
			if(tempFunction != null) {
				function = tempFunction;
			}
		}
		// Callers unpack both halves; the first may be null while the second still holds a usable
		// function string.
		return new Pair<MetaDataInfo, String>(targetMetaDataInfo, function);
	}

	/**
	 * Handles count, distinct count or a first raw function that reads as total, over a whole
	 * table. Priority is the best primary column, best lookup, default dimension, default measure,
	 * then the first text, measure or date candidate. In most branches the function is replaced
	 * only when the first raw function is total, so an explicit "count" on a primary column stays
	 * "count".
	 */
	private Pair<MetaDataInfo, String> getMetaDataInfoFunctionForCountDCTotalFunctionsOverTable(MetaDataInfo metaDataInformation, Span functionSpan, MetaDataInfo bestPrimaryColumn,
			MetaDataInfo bestLookupColumn, MetaDataInfo defaultDimensionColumn, MetaDataInfo defaultMeasureColumn, MetaDataInfo[] bestTextColumns, MetaDataInfo[] bestMeasureColumns,
			MetaDataInfo[] bestDateColumns, String function, Long dbID, String[]... rawFunctionTokens) {

		//count of table
		Boolean isFirstFunctionTotal = isFirstFunctionTotal(rawFunctionTokens);
		// Remains null if no candidate exists, which makes the caller skip stamping and leave its
		// ranked function untouched.
		MetaDataInfo targetMetaDataInfo = null;

		if(bestPrimaryColumn != null) {
			//explicit dimension and numeric function applied on primary table column
			targetMetaDataInfo = bestPrimaryColumn.clone();
			if(isFirstFunctionTotal) {
				// The refined function is computed from metaDataInformation, the matched table
				// entity, and not from the cloned column chosen above.
				function = InterpretationUtil.getFunctionTypeInString(RAZFunctionFinderUtil.getRefinedFunctionForPrimaryColumnForRawTotalFunction(metaDataInformation));
			}
		}
		else if(bestLookupColumn != null) {
			targetMetaDataInfo = bestLookupColumn.clone();
			if(isFirstFunctionTotal) {
				// Lookup columns use a lookup-specific refinement of the total function, while the
				// primary, default dimension, text and date branches share the primary-column
				// refinement.
				function = InterpretationUtil.getFunctionTypeInString(RAZFunctionFinderUtil.getRefinedFunctionForLookupColumnForRawTotalFunction(metaDataInformation));
			}
		}
		else if(defaultDimensionColumn != null) {
			targetMetaDataInfo = defaultDimensionColumn.clone();
			if(isFirstFunctionTotal) {
				function = InterpretationUtil.getFunctionTypeInString(RAZFunctionFinderUtil.getRefinedFunctionForPrimaryColumnForRawTotalFunction(metaDataInformation));
			}
		}
		else if(defaultMeasureColumn != null) {
			targetMetaDataInfo = defaultMeasureColumn.clone();
			if(isFirstFunctionTotal) {
				// getMeasureFunctionForFirstRawFunction falls back to "sum" when the raw tokens
				// yield no function.
				function = getMeasureFunctionForFirstRawFunction(targetMetaDataInfo, functionSpan, dbID, rawFunctionTokens);
			}
		}
		else {
			// The flag enforces text over measure over date, and only the first element of each
			// candidate array is considered.
			Boolean bestColumnSet = Boolean.FALSE;
			if(bestTextColumns.length > 0) {
				targetMetaDataInfo = bestTextColumns[0].clone();
				if(isFirstFunctionTotal) {
					function = InterpretationUtil.getFunctionTypeInString(RAZFunctionFinderUtil.getRefinedFunctionForPrimaryColumnForRawTotalFunction(metaDataInformation));
				}
				bestColumnSet = Boolean.TRUE;
			}
			if(bestColumnSet == false && bestMeasureColumns.length > 0) {
				targetMetaDataInfo = bestMeasureColumns[0].clone();
				bestColumnSet = Boolean.TRUE;
				// Unlike the text and date branches, this branch replaces the function whether or
				// not the first raw function is total.
				function = getMeasureFunctionForFirstRawFunction(targetMetaDataInfo, functionSpan, dbID, rawFunctionTokens);
			}
			if(bestColumnSet == false && bestDateColumns.length > 0) {
				targetMetaDataInfo = bestDateColumns[0].clone();
				if(isFirstFunctionTotal) {
					function = InterpretationUtil.getFunctionTypeInString(RAZFunctionFinderUtil.getRefinedFunctionForPrimaryColumnForRawTotalFunction(metaDataInformation));
				}
			}
		}
		return new Pair<MetaDataInfo, String>(targetMetaDataInfo, function);
	}

	/**
	 * For each ranked function, picks a table column and function and writes the function back
	 * into the ranked function. A rank of exactly 1.0 with a numeric function goes to one of the
	 * two helpers above. A rank-1 non-numeric function tries primary, then lookup, then
	 * getTableBestColumn. Any other rank walks primary, default measure, default dimension,
	 * lookup, then measure, text and date arrays. The returned value comes from the last ranked
	 * function that produced a column, and is null for an empty list or when nothing was found.
	 */
	protected MetaDataInfo getMeasureTableColumn(List<RankedFunction> rankedFunctions, MetaDataInfo metaDataInformation, Span matchSpan, String query, String[][] rawFunctionTokens, Integer uniqueID, Long dbID,
												 Long clusterID, Long tableID) {

		MetaDataInfo refinedMetaDataInformation = null;
		for(RankedFunction rankedFunction : rankedFunctions) {
			Double functionRank = rankedFunction.getFunctionRank();
			Span functionSpan = rankedFunction.getFunctionSpan();
			String function = rankedFunction.getFunction();
			// Read before the function is replaced so it can be re-applied after setFunction,
			// under the same function span as the resolved function.
			final String windowFunction = rankedFunction.getWindowFunction();
			EntityFunctionType reportsFunctionType = EntityFunction.getEntityFunctionType(function);

			// Candidates are fetched again on every iteration for the same table, so each ranked
			// function chooses from identical candidate sets.
			MetaDataInfo defaultDimensionColumn = RAZDataModelAPI.getDefaultDimensionMetaCandidates(dbID, clusterID, tableID);
			MetaDataInfo defaultMeasureColumn = RAZDataModelAPI.getDefaultMeasureMetaCandidates(dbID, clusterID, tableID);
			MetaDataInfo bestMeasureColumns[] = DataModelAPI.getMetaCandidatesByType(RAZUtil.getMeasureColumnTypes(), Boolean.TRUE, dbID, clusterID, tableID);
			MetaDataInfo bestDateColumns[] = DataModelAPI.getMetaCandidatesByType(DataModelUtil.getDateDimensionColumnTypes(), Boolean.TRUE, dbID, clusterID, tableID);
			MetaDataInfo bestTextColumns[] = DataModelAPI.getMetaCandidatesByType(DataModelUtil.getTextDimensionColumnTypes(), Boolean.TRUE, dbID, clusterID, tableID);
			MetaDataInfo bestPrimaryColumn = getBestPrimaryColumn(dbID, clusterID, tableID);
			MetaDataInfo bestLookupColumn = getBestLookupColumn(dbID, clusterID, tableID);

			MetaDataInfo targetMetaDataInfo = null;
			//rank 1 explicit
			if(functionRank.equals(Double.valueOf(1))) {
				if(reportsFunctionType == EntityFunctionType.MEASURE_NUMERIC_FUNCTION) {
					//count of table
					final Boolean isFirstFunctionTotal = isFirstFunctionTotal(rawFunctionTokens);
					// For example, "count", "dc" or tokens whose concatenation reads as total go
					// to the count helper, while "average" with non-total tokens goes to the other
					// helper.
					if(function.equals("count") || function.equals("distinct count") || function.equals("dc") || isFirstFunctionTotal) {
						final Pair<MetaDataInfo, String> metaDataInfoFunctionPair = getMetaDataInfoFunctionForCountDCTotalFunctionsOverTable(metaDataInformation, functionSpan, bestPrimaryColumn, bestLookupColumn, defaultDimensionColumn, defaultMeasureColumn, bestTextColumns, bestMeasureColumns, bestDateColumns, function, dbID, rawFunctionTokens);
						targetMetaDataInfo = metaDataInfoFunctionPair.getFirst();
						function = metaDataInfoFunctionPair.getSecond();
					}
					else {	//remaining total functions
						final Pair<MetaDataInfo, String> metaDataInfoFunctionPair = getMetaDataInfoFunctionForOtherThanCountDCTotalFunctionsOverTable(metaDataInformation, functionSpan, bestPrimaryColumn, bestLookupColumn, defaultDimensionColumn, defaultMeasureColumn, bestTextColumns, bestMeasureColumns, bestDateColumns, function, dbID, rawFunctionTokens);
						targetMetaDataInfo = metaDataInfoFunctionPair.getFirst();
						function = metaDataInfoFunctionPair.getSecond();
					}
				}
				else {
					if(bestPrimaryColumn != null) {
						//explicit dimension and numeric function applied on primary table column
						targetMetaDataInfo = bestPrimaryColumn.clone();
						// This branch reads rawFunctionTokens[0], so it requires at least one raw
						// token row.
						RankedFunction[] tempRankedFunctions = EntityFunction.getDimensionFunctions(targetMetaDataInfo, rawFunctionTokens[0], functionSpan, dbID);
						// The function is replaced only when exactly one dimension function comes
						// back; none or several leave the incoming function in place.
						if(tempRankedFunctions != null && tempRankedFunctions.length == 1) {
							function = tempRankedFunctions[0].getFunction();
						}
					}
					else if(bestLookupColumn != null) {
						targetMetaDataInfo = bestLookupColumn.clone();
						RankedFunction[] tempRankedFunctions = EntityFunction.getDimensionFunctions(targetMetaDataInfo, rawFunctionTokens[0], functionSpan, dbID);
						if(tempRankedFunctions != null && tempRankedFunctions.length == 1) {
							function = tempRankedFunctions[0].getFunction();
						}
					}
					else {
						// getTableBestColumn already clones and populates IDs with uniqueID; the
						// stamping after the branch then repopulates them from the matched table
						// entity.
						MetaDataInfo bestTableColumns = getTableBestColumn(reportsFunctionType, uniqueID, defaultDimensionColumn, defaultMeasureColumn);
						if(bestTableColumns != null) {
							targetMetaDataInfo = bestTableColumns.clone();
							RankedFunction[] tempRankedFunctions = EntityFunction.getDimensionFunctions(targetMetaDataInfo, rawFunctionTokens[0], functionSpan, dbID);
							if(tempRankedFunctions != null && tempRankedFunctions.length == 1) {
								function = tempRankedFunctions[0].getFunction();
							}
						}
					}
				}
			}
			else {
				// For implicit ranks, primary and lookup columns keep the incoming function unless
				// the raw tokens give a measure function. The default measure and default
				// dimension always take the measure function, with "sum" as the fallback.
				if(bestPrimaryColumn != null) {
					//explicit dimension and numeric function applied on primary table column
					targetMetaDataInfo = bestPrimaryColumn.clone();
					String tempFunction = getImplicitNumericFuntionForPrimaryColumnForFirstExplicitFunction(targetMetaDataInfo, functionSpan, dbID, rawFunctionTokens);
					if(tempFunction != null) {
						function = tempFunction;
					}
				}
				else if(defaultMeasureColumn != null) {
					targetMetaDataInfo = defaultMeasureColumn.clone();
					function = getMeasureFunctionForFirstRawFunction(targetMetaDataInfo, functionSpan, dbID, rawFunctionTokens);
				}
				else if(defaultDimensionColumn != null) {
					targetMetaDataInfo = defaultDimensionColumn.clone();
					function = getMeasureFunctionForFirstRawFunction(targetMetaDataInfo, functionSpan, dbID, rawFunctionTokens);
				}
				else if(bestLookupColumn != null) {
					targetMetaDataInfo = bestLookupColumn.clone();
					String tempFunction = getImplicitNumericFuntionForPrimaryColumnForFirstExplicitFunction(targetMetaDataInfo, functionSpan, dbID, rawFunctionTokens);
					if(tempFunction != null) {
						function = tempFunction;
					}
				}
				else {
					// Order here is measure, then text, then date, which differs from the
					// text-first order used for rank-1 count functions.
					Boolean bestColumnSet = Boolean.FALSE;
					if(bestMeasureColumns.length > 0) {
						targetMetaDataInfo = bestMeasureColumns[0].clone();
						bestColumnSet = Boolean.TRUE;
					}
					if(bestColumnSet == false && bestTextColumns.length > 0) {
						targetMetaDataInfo = bestTextColumns[0].clone();
						bestColumnSet = Boolean.TRUE;
					}
					if(bestColumnSet == false && bestDateColumns.length > 0) {
						targetMetaDataInfo = bestDateColumns[0].clone();
					}
					// The function is always overwritten here, even when no array supplied a
					// column, and defaults to "sum".
					function = getMeasureFunctionForFirstRawFunction(targetMetaDataInfo, functionSpan, dbID, rawFunctionTokens);
				}
			}

			// When no column was chosen, the ranked function is left untouched and any column
			// chosen for an earlier ranked function is still returned.
			if(targetMetaDataInfo != null) {
				// IDs are populated from the unique ID of the matched table entity, so the chosen
				// column is tied to that mention in the query.
				RAZUtil.populateID(metaDataInformation.getUniqueID(), targetMetaDataInfo);
				refinedMetaDataInformation = targetMetaDataInfo;
				refinedMetaDataInformation.setMatchSpan(matchSpan);
				refinedMetaDataInformation.setQuery(query);
				rankedFunction.setFunction(function, functionSpan);
				rankedFunction.setWindowFunction(windowFunction, functionSpan);
			}
		}
		return refinedMetaDataInformation;
	}

	/**
	 * Maps a column type to a function for an explicit text function on a measure-tagged table.
	 * Text or date gives "actual", a measure type gives "dimension", and a null or other type
	 * returns defaultFunction.
	 */
	private String getMeasureTaggedTableExplicitTextFunction(String defaultFunction, ColumnType columnType) { //No I18N
		if(columnType != null) {
			if(DataModelUtil.isEntityTypeText(columnType) || DataModelUtil.isEntityTypeDate(columnType)) {
				return "actual"; //No I18N
			}
			else if(RAZUtil.isEntityTypeMeasure(columnType)) {
				return "dimension"; //No I18N
			}
		}
		return defaultFunction;
	}

	/**
	 * The dimension-table counterpart of getMeasureTableColumn. It takes a single raw token row
	 * and wraps it as String[][] for the shared helpers. Only a rank-1 numeric function uses those
	 * helpers. All other cases try default dimension with "actual", then default measure with its
	 * measure function, then primary, then lookup, then the text, measure or date arrays. Only the
	 * function is written back to the ranked function; the window function is not re-set here.
	 */
	protected MetaDataInfo getDimensionTableColumn(List<RankedFunction> rankedFunctions, MetaDataInfo metaDataInformation, Span matchSpan, String query, Boolean areEmptyMeasures, String[] rawFunctionTokens, Integer uniqueID, Long dbID, Long clusterID, Long tableID) {

		MetaDataInfo refinedMetaDataInformation = null;
		for(RankedFunction rankedFunction : rankedFunctions) {
			Double functionRank = rankedFunction.getFunctionRank();
			Span functionSpan = rankedFunction.getFunctionSpan();
			String function = rankedFunction.getFunction();
			EntityFunctionType reportsFunctionType = EntityFunction.getEntityFunctionType(function);

			MetaDataInfo bestTextColumns[] = DataModelAPI.getMetaCandidatesByType(DataModelUtil.getTextDimensionColumnTypes(), Boolean.TRUE, dbID, clusterID, tableID);
			MetaDataInfo bestDateColumns[] = DataModelAPI.getMetaCandidatesByType(DataModelUtil.getDateDimensionColumnTypes(), Boolean.TRUE, dbID, clusterID, tableID);
			MetaDataInfo bestMeasureColumns[] = DataModelAPI.getMetaCandidatesByType(RAZUtil.getMeasureColumnTypes(), Boolean.TRUE, dbID, clusterID, tableID);
			MetaDataInfo defaultDimensionColumn = RAZDataModelAPI.getDefaultDimensionMetaCandidates(dbID, clusterID, tableID);
			MetaDataInfo defaultMeasureColumn = RAZDataModelAPI.getDefaultMeasureMetaCandidates(dbID, clusterID, tableID);
			RAZDataModelAPI.getDefaultDateMetaCandidates(dbID, clusterID, tableID);
			MetaDataInfo bestPrimaryColumn = getBestPrimaryColumn(dbID, clusterID, tableID);
			MetaDataInfo bestLookupColumn = getBestLookupColumn(dbID, clusterID, tableID);

			MetaDataInfo targetMetaDataInfo = null;
			//rank 1 explicit
			if(functionRank.equals(Double.valueOf(1)) && reportsFunctionType == EntityFunctionType.MEASURE_NUMERIC_FUNCTION) {
				final Boolean isFirstFunctionTotal = isFirstFunctionTotal(rawFunctionTokens);
				// Only "count" and "dc" are matched here, so a "distinct count" function that is
				// not total goes to the other-than-count helper.
				if(function.equals("count") || function.equals("dc") || isFirstFunctionTotal) {
					//count of table
					final Pair<MetaDataInfo, String> metaDataInfoFunctionPair = getMetaDataInfoFunctionForCountDCTotalFunctionsOverTable(metaDataInformation, functionSpan, bestPrimaryColumn, bestLookupColumn, defaultDimensionColumn, defaultMeasureColumn, bestTextColumns, bestMeasureColumns, bestDateColumns, function, dbID, new String[][]{rawFunctionTokens});
					targetMetaDataInfo = metaDataInfoFunctionPair.getFirst();
					function = metaDataInfoFunctionPair.getSecond();
				}
				else {	//remaining total functions
					final Pair<MetaDataInfo, String> metaDataInfoFunctionPair = getMetaDataInfoFunctionForOtherThanCountDCTotalFunctionsOverTable(metaDataInformation, functionSpan, bestPrimaryColumn, bestLookupColumn, defaultDimensionColumn, defaultMeasureColumn, bestTextColumns, bestMeasureColumns, bestDateColumns, function, dbID, new String[][]{rawFunctionTokens});
					targetMetaDataInfo = metaDataInfoFunctionPair.getFirst();
					function = metaDataInfoFunctionPair.getSecond();
				}
			}
			else {
				// Chooses between the two selection chains according to whether the query has no
				// measures.
				if(areEmptyMeasures == true) {
					/*
					 * dim mea count when no measures present
					 * [+ dimension table column(TM)] + ENTITY_COUNT
					 */
					if(defaultDimensionColumn != null) {
						// A default dimension column always takes "actual", whatever the raw
						// tokens say.
						targetMetaDataInfo = defaultDimensionColumn.clone();
						function = "actual";
					} else if(defaultMeasureColumn != null) {
						targetMetaDataInfo = defaultMeasureColumn.clone();
						// A null measure function from the raw tokens keeps the incoming function.
						RankedFunction tempRankedFunction = EntityFunction.getMeasureFunction(targetMetaDataInfo, rawFunctionTokens, functionSpan, dbID);
						if (tempRankedFunction != null &&  tempRankedFunction.getFunction() != null) {
							function = tempRankedFunction.getFunction();
						}
					} else if(bestPrimaryColumn != null) {
						targetMetaDataInfo = bestPrimaryColumn.clone();
						RankedFunction tempRankedFunctions[] = EntityFunction.getDimensionFunctions(targetMetaDataInfo, rawFunctionTokens, functionSpan, dbID);
						if (tempRankedFunctions != null && tempRankedFunctions.length == 1) {
							function = tempRankedFunctions[0].getFunction();
						}
					} else if(bestLookupColumn != null) {
						targetMetaDataInfo = bestLookupColumn.clone();
						RankedFunction tempRankedFunctions[] = EntityFunction.getDimensionFunctions(targetMetaDataInfo, rawFunctionTokens, functionSpan, dbID);
						if (tempRankedFunctions != null && tempRankedFunctions.length == 1) {
							function = tempRankedFunctions[0].getFunction();
						}
					} else {
						// The order here is text over measure over date, each taking the first
						// element only.
						Boolean bestColumnSet = Boolean.FALSE;
						if(bestTextColumns.length > 0) {
							targetMetaDataInfo = bestTextColumns[0].clone();
							bestColumnSet = Boolean.TRUE;
						}
						if(bestColumnSet == false && bestMeasureColumns.length > 0) {
							targetMetaDataInfo = bestMeasureColumns[0].clone();
							bestColumnSet = Boolean.TRUE;
						}
						if(bestColumnSet == false && bestDateColumns.length > 0) {
							targetMetaDataInfo = bestDateColumns[0].clone();
						}
						// The dimension function is accepted only when it is unambiguous, that is,
						// when exactly one is returned.
						RankedFunction tempRankedFunctions[] = EntityFunction.getDimensionFunctions(targetMetaDataInfo, rawFunctionTokens, functionSpan, dbID);
						if (tempRankedFunctions != null && tempRankedFunctions.length == 1) {
							function = tempRankedFunctions[0].getFunction();
						}
					}

				}
				else {
					// Same priority order as the areEmptyMeasures chain above: default dimension,
					// default measure, primary, lookup, then the arrays.
					if(defaultDimensionColumn != null) {
						targetMetaDataInfo = defaultDimensionColumn.clone();
						function = "actual";
					} else if(defaultMeasureColumn != null) {
						targetMetaDataInfo = defaultMeasureColumn.clone();
						RankedFunction tempRankedFunction = EntityFunction.getMeasureFunction(targetMetaDataInfo, rawFunctionTokens, functionSpan, dbID);
						if (tempRankedFunction != null &&  tempRankedFunction.getFunction() != null) {
							function = tempRankedFunction.getFunction();
						}
					} else if(bestPrimaryColumn != null) {
						targetMetaDataInfo = bestPrimaryColumn.clone();
						RankedFunction tempRankedFunctions[] = EntityFunction.getDimensionFunctions(targetMetaDataInfo, rawFunctionTokens, functionSpan, dbID);
						if (tempRankedFunctions != null && tempRankedFunctions.length == 1) {
							function = tempRankedFunctions[0].getFunction();
						}
					} else if(bestLookupColumn != null) {
						targetMetaDataInfo = bestLookupColumn.clone();
						RankedFunction tempRankedFunctions[] = EntityFunction.getDimensionFunctions(targetMetaDataInfo, rawFunctionTokens, functionSpan, dbID);
						if (tempRankedFunctions != null && tempRankedFunctions.length == 1) {
							function = tempRankedFunctions[0].getFunction();
						}
					} else {
						Boolean bestColumnSet = Boolean.FALSE;
						if(bestTextColumns.length > 0) {
							targetMetaDataInfo = bestTextColumns[0].clone();
							bestColumnSet = Boolean.TRUE;
						}
						if(bestColumnSet == false && bestMeasureColumns.length > 0) {
							targetMetaDataInfo = bestMeasureColumns[0].clone();
							bestColumnSet = Boolean.TRUE;
						}
						if(bestColumnSet == false && bestDateColumns.length > 0) {
							targetMetaDataInfo = bestDateColumns[0].clone();
						}
						RankedFunction tempRankedFunctions[] = EntityFunction.getDimensionFunctions(targetMetaDataInfo, rawFunctionTokens, functionSpan, dbID);
						if (tempRankedFunctions != null && tempRankedFunctions.length == 1) {
							function = tempRankedFunctions[0].getFunction();
						}
					}
				}
			}

			// Stamps the chosen clone with IDs, span and query, exactly as in
			// getMeasureTableColumn, and writes back only the function.
			if(targetMetaDataInfo != null) {
				RAZUtil.populateID(metaDataInformation.getUniqueID(), targetMetaDataInfo);
				refinedMetaDataInformation = targetMetaDataInfo;
				refinedMetaDataInformation.setMatchSpan(matchSpan);
				refinedMetaDataInformation.setQuery(query);
				rankedFunction.setFunction(function, functionSpan);
			}
		}
		return refinedMetaDataInformation;
	}

	//table entity count
	protected String getTableFunction(MetaDataInfo metaDataInfo, EntityFunctionType entityFunType, String function) {

		ColumnType columnType = metaDataInfo.getColumnType();

		if(DataModelUtil.isEntityTypeNumeric(columnType) || DataModelUtil.isEntityTypePercent(columnType)) {

			if(entityFunType == EntityFunctionType.MEASURE_NUMERIC_FUNCTION) {
				return function;
			}
		}
		else if(DataModelUtil.isEntityTypeText(columnType) || DataModelUtil.isEntityTypeDate(columnType)) {

			if(entityFunType == EntityFunctionType.MEASURE_NUMERIC_FUNCTION) {
				// For example, "sum" on a text column returns "dc", while "distinct count" is
				// returned as is.
				if(function.equals("count") || function.equals("distinct count")) {
					return function;
				}
				return "dc";
			}
		}

		// This second block is reached only when the first block did not return, which is the case
		// for dimension function types.
		if(DataModelUtil.isEntityTypeNumeric(columnType) || DataModelUtil.isEntityTypePercent(columnType)) {

			if(entityFunType == EntityFunctionType.DIMENSION_TEXT_FUNCTION || entityFunType == EntityFunctionType.DIMENSION_DATE_FUNCTION) {
				return "dimension";
			}
		}
		else if(DataModelUtil.isEntityTypeText(columnType) || DataModelUtil.isEntityTypeDate(columnType)) {

			if(entityFunType == EntityFunctionType.DIMENSION_TEXT_FUNCTION || entityFunType == EntityFunctionType.DIMENSION_DATE_FUNCTION) {
				return function;
			}
		}
		return function;
	}

	/**
	 * Returns TRUE as soon as any criteria value span of any entity has type "topbottom". It
	 * returns FALSE for a null array, for entities without spans and when nothing matches.
	 */
	protected Boolean containsTopBotCriteria(RAZEntityInfo[] criteriaEntityInfoArr) {
		try {
			if(criteriaEntityInfoArr != null) {
				for(RAZEntityInfo entityInformation : criteriaEntityInfoArr) {
					final Span[] criteriaValSpans = entityInformation.getCriteriaValueSpans();
					if(criteriaValSpans != null) {
						for(Span span : criteriaValSpans) {
							if(span.getType().equals("topbottom")) {
								return Boolean.TRUE;
							}
						}
					}
				}
			}
			return Boolean.FALSE;
		}
		catch(Exception e) {
			return Boolean.FALSE;
		}
	}

	/**
	 * Honors the preferred category when it is possible and otherwise falls back to the other one.
	 * For example, preferred "dimension" with only MEASURE possible yields MEASURE. A null
	 * preference, any string other than "dimension" or "measure", or neither category possible
	 * yields null, and the callers then add nothing.
	 */
	private EntityCategory getBestEntityCategory(String preferredEntity, Set<EntityCategory> possibleEntityCategories) {
		if (preferredEntity != null) {
			if(preferredEntity.equals("dimension") && possibleEntityCategories.contains(EntityCategory.DIMENSION)) {
				return EntityCategory.DIMENSION;
			} else
			if(preferredEntity.equals("dimension") && possibleEntityCategories.contains(EntityCategory.MEASURE)) {
				return EntityCategory.MEASURE;
			} else
			if(preferredEntity.equals("measure") && possibleEntityCategories.contains(EntityCategory.MEASURE)) {
				return EntityCategory.MEASURE;
			} else
			if(preferredEntity.equals("measure") && possibleEntityCategories.contains(EntityCategory.DIMENSION)) {
				return EntityCategory.DIMENSION;
			}
		}
		return null;
	}

	/**
	 * Convenience overload with no window function or window span.
	 */
	protected void addEntity(EntityFunctionType reportsFunctionType, MetaDataInfo columnDetails, String function, Boolean formulaColumn, ColumnType columnType, Double functionRank, Set<DimensionInfo> dimensionInfoSet, Set<MeasureInfo> measureInfoSet, SortType sortType, Span columnSpan, Span functionSpan, Set<EntityCategory> possibleEntityCategories, String preferredEntity) {

		addEntity(reportsFunctionType, columnDetails, function, null, null, formulaColumn, columnType, functionRank, dimensionInfoSet, measureInfoSet, sortType, columnSpan, functionSpan, possibleEntityCategories, preferredEntity);
	}

	/**
	 * Routes a matched column into a dimension or a measure. Formula columns follow the chosen
	 * category. Primary and lookup columns weigh rank-1 explicit functions against type defaults.
	 * All other columns use addEntityBasedOnReportsFuntionType at rank 1 and per-type defaults
	 * otherwise. Nothing is added when no category can be chosen.
	 */
	protected void addEntity(EntityFunctionType reportsFunctionType, MetaDataInfo columnDetails, String function, String windowFunction, Span windowFunctionSpan, Boolean formulaColumn, ColumnType columnType, Double functionRank, Set<DimensionInfo> dimensionInfoSet, Set<MeasureInfo> measureInfoSet, SortType sortType, Span columnSpan, Span functionSpan, Set<EntityCategory> possibleEntityCategories, String preferredEntity) {
		ColumnProperty columnProperty = columnDetails.getColumnProperty();
		EntityCategory entityCategory = getBestEntityCategory(preferredEntity, possibleEntityCategories);
		if (entityCategory != null) {
			/*
			 * formula columns
			 */
			if(columnProperty == ColumnProperty.FORMULA_COLUMN) {
				if(entityCategory == EntityCategory.DIMENSION) {
					createAndAddDimensionInfo(columnDetails, function, functionRank, dimensionInfoSet, measureInfoSet, sortType, columnSpan, functionSpan, possibleEntityCategories);
				}
				else if(entityCategory == EntityCategory.MEASURE) {
					// A formula measure always uses "actual" and discards the incoming function
					// and window function.
					createAndAddMeasureInfo(columnDetails, "actual", null, null, functionRank, measureInfoSet, sortType, columnSpan, functionSpan);
				}
			}
			/*
			 * primary and lookup columns
			 */
			else if(columnProperty == ColumnProperty.LOOKUP || columnProperty == ColumnProperty.PRIMARY){
				// For a measure, an explicit numeric function or a measure function of a text
				// column is kept at rank 1. A rank-1 function of another kind becomes a dimension
				// if that is possible. Anything else becomes a "count" measure.
				if(entityCategory == EntityCategory.MEASURE) {

					if(functionRank.equals(Double.valueOf(1)) && reportsFunctionType == EntityFunctionType.MEASURE_NUMERIC_FUNCTION && possibleEntityCategories.contains(EntityCategory.MEASURE)) {
						createAndAddMeasureInfo(columnDetails, function, windowFunction, windowFunctionSpan, functionRank, measureInfoSet, sortType, columnSpan, functionSpan);
					}
					else if(functionRank.equals(Double.valueOf(1)) && EntityFunction.isMeasureFunOfTextCol(function) && possibleEntityCategories.contains(EntityCategory.MEASURE)) {
						createAndAddMeasureInfo(columnDetails, function, windowFunction, windowFunctionSpan, functionRank, measureInfoSet, sortType, columnSpan, functionSpan);
					}
					else if(functionRank.equals(Double.valueOf(1)) && possibleEntityCategories.contains(EntityCategory.DIMENSION)) {
						// Here a column whose preferred category resolved to MEASURE still becomes
						// a dimension, because its rank-1 function is not a measure function.
						createAndAddDimensionInfo(columnDetails, function, functionRank, dimensionInfoSet, measureInfoSet, sortType, columnSpan, functionSpan, possibleEntityCategories);
					}
					else {
						createAndAddMeasureInfo(columnDetails, "count", windowFunction, windowFunctionSpan, functionRank, measureInfoSet, sortType, columnSpan, functionSpan);
					}
				}
				else if(entityCategory == EntityCategory.DIMENSION) {

					// For a dimension, a rank-1 text function keeps the function and a rank-1
					// numeric function becomes a measure when possible. Otherwise the column type
					// picks "actual" for text, "dimension" for numeric or "fulldate" for date, and
					// other types add nothing.
					if(functionRank.equals(Double.valueOf(1)) && reportsFunctionType == EntityFunctionType.DIMENSION_TEXT_FUNCTION && possibleEntityCategories.contains(EntityCategory.DIMENSION)) {
						createAndAddDimensionInfo(columnDetails, function, functionRank, dimensionInfoSet, measureInfoSet, sortType, columnSpan, functionSpan, possibleEntityCategories);
					}
					else if(functionRank.equals(Double.valueOf(1)) && reportsFunctionType == EntityFunctionType.MEASURE_NUMERIC_FUNCTION && possibleEntityCategories.contains(EntityCategory.MEASURE)) {
						createAndAddMeasureInfo(columnDetails, function, windowFunction, windowFunctionSpan, functionRank, measureInfoSet, sortType, columnSpan, functionSpan);
					}
					else if(DataModelUtil.isEntityTypeText(columnDetails.getColumnType())) {
						createAndAddDimensionInfo(columnDetails, "actual", functionRank, dimensionInfoSet, measureInfoSet, sortType, columnSpan, functionSpan, possibleEntityCategories);
					}
					else if(DataModelUtil.isEntityTypeNumeric(columnDetails.getColumnType())) {
						createAndAddDimensionInfo(columnDetails, "dimension", functionRank, dimensionInfoSet, measureInfoSet, sortType, columnSpan, functionSpan, possibleEntityCategories);
					}
					else if(DataModelUtil.isEntityTypeDate(columnDetails.getColumnType())) {
						createAndAddDimensionInfo(columnDetails, "fulldate", functionRank, dimensionInfoSet, measureInfoSet, sortType, columnSpan, functionSpan, possibleEntityCategories);
					}
				}
			}
			else {
				/*
				 * other columns
				 */
				if(functionRank.equals(Double.valueOf(1))){
					// At rank 1 the function type alone decides; a rank-1 function whose category
					// is not possible adds nothing there.
					addEntityBasedOnReportsFuntionType(reportsFunctionType, columnDetails, function, windowFunction, windowFunctionSpan, formulaColumn, columnType, functionRank, dimensionInfoSet, measureInfoSet, sortType, columnSpan, functionSpan, possibleEntityCategories);
				}
				else {
					// Text-like types default to "actual" as a dimension or to "count" as a
					// measure. An explicit numeric function is kept for measures.
					if(columnType == ColumnType.AUTO || columnType == ColumnType.BOOLEAN || columnType == ColumnType.EMAIL || columnType == ColumnType.MULTI_LINE || columnType == ColumnType.PLAIN || columnType == ColumnType.URL || columnType == ColumnType.GEO) {
						if(entityCategory == EntityCategory.DIMENSION) {
							createAndAddDimensionInfo(columnDetails, "actual", functionRank, dimensionInfoSet, measureInfoSet, sortType, columnSpan, functionSpan, possibleEntityCategories);
						}
						else if(entityCategory == EntityCategory.MEASURE) {
							String measureFunction = function;
							if(reportsFunctionType != EntityFunctionType.MEASURE_NUMERIC_FUNCTION) {
								measureFunction = "count";
							}
							createAndAddMeasureInfo(columnDetails, measureFunction, windowFunction, windowFunctionSpan, functionRank, measureInfoSet, sortType, columnSpan, functionSpan);
						}
					}
					else if(columnType == ColumnType.PERCENT) {
						if(entityCategory == EntityCategory.DIMENSION) {
							createAndAddDimensionInfo(columnDetails, "dimension", functionRank, dimensionInfoSet, measureInfoSet, sortType, columnSpan, functionSpan, possibleEntityCategories);
						}
						else if(entityCategory == EntityCategory.MEASURE) {
							String measureFunction = function;
							if(reportsFunctionType != EntityFunctionType.MEASURE_NUMERIC_FUNCTION) {
								measureFunction = "average";
							}
							createAndAddMeasureInfo(columnDetails, measureFunction, windowFunction, windowFunctionSpan, functionRank, measureInfoSet, sortType, columnSpan, functionSpan);
						}
					}
					else if(columnType == ColumnType.DATE) {
						if(entityCategory == EntityCategory.DIMENSION) {
							createAndAddDimensionInfo(columnDetails, "fulldate", functionRank, dimensionInfoSet, measureInfoSet, sortType, columnSpan, functionSpan, possibleEntityCategories);
						}
						else if(entityCategory == EntityCategory.MEASURE) {
							createAndAddMeasureInfo(columnDetails, "count", windowFunction, windowFunctionSpan, functionRank, measureInfoSet, sortType, columnSpan, functionSpan);
						}
					}
					else if(columnType == ColumnType.CURRENCY || columnType == ColumnType.DECIMAL_NUMBER || columnType == ColumnType.NUMBER || columnType == ColumnType.POSITIVE_NUMBER) {
						if(entityCategory == EntityCategory.MEASURE) {
							String measureFunction = function;
							if(reportsFunctionType != EntityFunctionType.MEASURE_NUMERIC_FUNCTION) {
								measureFunction = "sum";
							}
							createAndAddMeasureInfo(columnDetails, measureFunction, windowFunction, windowFunctionSpan, functionRank, measureInfoSet, sortType, columnSpan, functionSpan);
						}
						else if(entityCategory == EntityCategory.DIMENSION) {
							createAndAddDimensionInfo(columnDetails, "dimension", functionRank, dimensionInfoSet, measureInfoSet, sortType, columnSpan, functionSpan, possibleEntityCategories);
						}
					}
				}
			}
		}
	}

	/**
	 * Adds an entity by column type when no function is available. For example, a NUMBER column
	 * with only MEASURE possible and preference "dimension" resolves to MEASURE, skips the numeric
	 * branch because DIMENSION is not possible, and ends as a "count" measure. DATE columns fall
	 * straight through to the count measure.
	 */
	protected void addEntitiesUsingFrequency(MetaDataInfo columnDetails, Boolean formulaColumn, ColumnType columnType, Double functionRank, Set<DimensionInfo> dimensionInfoSet, Set<MeasureInfo> measureInfoSet, SortType sortType, Span columnSpan, Span functionSpan, Set<EntityCategory> possibleEntityCategories, String preferredEntity) {

		EntityCategory entityCategory = getBestEntityCategory(preferredEntity, possibleEntityCategories);
		if (entityCategory != null) {
			if(columnType == ColumnType.AUTO || columnType == ColumnType.BOOLEAN || columnType == ColumnType.EMAIL || columnType == ColumnType.MULTI_LINE || columnType == ColumnType.PLAIN || columnType == ColumnType.URL || columnType == ColumnType.GEO) {
				if(entityCategory == EntityCategory.DIMENSION) {
					createAndAddDimensionInfo(columnDetails, "actual", functionRank, dimensionInfoSet, measureInfoSet, sortType, columnSpan, functionSpan, possibleEntityCategories);
					// The early returns stop a column already added as a dimension from also being
					// added as a count measure below.
					return;
				}
			}
			else if(columnType == ColumnType.PERCENT || columnType == ColumnType.CURRENCY || columnType == ColumnType.DECIMAL_NUMBER || columnType == ColumnType.NUMBER || columnType == ColumnType.POSITIVE_NUMBER) {
				// This checks possibility rather than the chosen category, so a numeric column
				// becomes a dimension even when the preference resolved to MEASURE.
				if(possibleEntityCategories.contains(EntityCategory.DIMENSION)) {
					createAndAddDimensionInfo(columnDetails, "dimension", functionRank, dimensionInfoSet, measureInfoSet, sortType, columnSpan, functionSpan, possibleEntityCategories);
					return;
				}
			}

			if(entityCategory == EntityCategory.MEASURE) {
				createAndAddMeasureInfo(columnDetails, "count", functionRank, measureInfoSet, sortType, columnSpan, functionSpan);
			}
		}
	}

	/**
	 * Convenience overload with no window function or window span.
	 */
	protected void addEntityBasedOnReportsFuntionType(EntityFunctionType reportsFunctionType, MetaDataInfo columnDetails, String function, Boolean formulaColumn, ColumnType columnType, Double functionRank, Set<DimensionInfo> dimensionInfoSet, Set<MeasureInfo> measureInfoSet, SortType sortType, Span columnSpan, Span functionSpan, Set<EntityCategory> possibleEntityCategories) {
		addEntityBasedOnReportsFuntionType(reportsFunctionType, columnDetails, function, null, null, formulaColumn, columnType, functionRank, dimensionInfoSet, measureInfoSet, sortType, columnSpan, functionSpan, possibleEntityCategories);
	}

	/**
	 * Records the table itself as a dimension with only its metadata, the explicit flag and its
	 * span. Using the DEFAULT sort type routes it through the duplicate check.
	 */
	protected void addTable(MetaDataInfo metaDataInformation, Span metaSpan, Set<DimensionInfo> dimensionInfoSet) {

		DimensionInfo dimensionInfo = getDimensionInfo(metaDataInformation, null, null, null, null, null, Boolean.TRUE, metaSpan, null);
		addToDimensionInfoList(dimensionInfoSet, dimensionInfo, SortType.DEFAULT);
	}

	/**
	 * A date or text function becomes a dimension and a numeric function becomes a measure, each
	 * only if that category is possible. Other function types add nothing.
	 */
	protected void addEntityBasedOnReportsFuntionType(EntityFunctionType reportsFunctionType, MetaDataInfo columnDetails, String function, String windowFunction, Span windowFunctionSpan, Boolean formulaColumn, ColumnType columnType, Double functionRank, Set<DimensionInfo> dimensionInfoSet, Set<MeasureInfo> measureInfoSet, SortType sortType, Span columnSpan, Span functionSpan, Set<EntityCategory> possibleEntityCategories) {
		if(reportsFunctionType == EntityFunctionType.DIMENSION_DATE_FUNCTION || reportsFunctionType == EntityFunctionType.DIMENSION_TEXT_FUNCTION) {
			if(possibleEntityCategories.contains(EntityCategory.DIMENSION)) {
				createAndAddDimensionInfo(columnDetails, function, functionRank, dimensionInfoSet, measureInfoSet, sortType, columnSpan, functionSpan, possibleEntityCategories);
			}
		}
		else if(reportsFunctionType == EntityFunctionType.MEASURE_NUMERIC_FUNCTION) {
			if(possibleEntityCategories.contains(EntityCategory.MEASURE)) {
				createAndAddMeasureInfo(columnDetails, function, windowFunction, windowFunctionSpan, functionRank, measureInfoSet, sortType, columnSpan, functionSpan);
			}
		}
	}

	/**
	 * Returns a boxed flag that is TRUE only for FORMULA_COLUMN, including FALSE for a null
	 * property.
	 */
	protected Boolean isFormulaColumn(ColumnProperty locationColumnProperty) {
		return locationColumnProperty == ColumnProperty.FORMULA_COLUMN ? Boolean.TRUE : Boolean.FALSE;
	}

	protected String[] convertStringToStringArr(String value) {
		return new String[]{value};
	}

	/**
	 * A LinkedHashSet keeps the single value in insertion order if the caller adds more.
	 */
	protected Set<String> convertStringToSet(String value) {
		Set<String> set = new LinkedHashSet<String>();
		set.add(value);
		return set;
	}	
	
	/**
	 * Each row is joined into one string by DataModelUtil.concatStrValues, so the output has one
	 * entry per row, and an empty input gives an empty array.
	 */
	protected String[] concatStrValues(String[][] values) {

		String[] strValues = new String[values.length];
		for(int i = 0; i < values.length; i++) {
			strValues[i] = DataModelUtil.concatStrValues(values[i]);
		}
		return strValues;
	}

	/**
	 * Explicit sort tokens win when the plugin resolves them to ascending or descending. Failing
	 * that, a "total percentage" window function gives DESCENDING, any other window function gives
	 * NO_SORT, and no window function gives DEFAULT.
	 */
	protected SortType getSortType(String[][] sortTokens, String windowFunction) {
		if(sortTokens != null) {
			final ReportsSortTypePlugin reportsSortTypePlugin = new ReportsSortTypePlugin();
			final String sortType = reportsSortTypePlugin.getSortType(sortTokens);
			if(sortType.equals("ascending")) {
				return SortType.ASCENDING;
			}
			else if(sortType.equals("descending")) {
				return SortType.DESCENDING;
			}
		}
		if(windowFunction != null) {
			if(windowFunction.equals("total percentage")) {
				return SortType.DESCENDING;
			}
			return SortType.NO_SORT;
		}
		return SortType.DEFAULT;
	}

	protected MeasureInfo getMeasureInfo(MetaDataInfo columnDetails, String function, Double functionRank, SortType sortType, Boolean isExplicitEntity, Span columnSpan, Span functionSpan) {

		// Convenience overload with no window function.
		return getMeasureInfo(columnDetails, function, null, null, functionRank, sortType, isExplicitEntity, columnSpan, functionSpan);
	}

	/**
	 * Derives the formula flag and the column type from columnDetails itself. The window function
	 * is set only when present, so a null never overwrites whatever the MeasureInfo constructor
	 * leaves.
	 */
	protected MeasureInfo getMeasureInfo(MetaDataInfo columnDetails, String function, String windowFunction, Span windowFunctionSpan, Double functionRank, SortType sortType, Boolean isExplicitEntity, Span columnSpan, Span functionSpan) {

		ColumnProperty columnProperty = columnDetails.getColumnProperty();
		ColumnType columnType = columnDetails.getColumnType();
		Boolean formulaColumn = Boolean.FALSE;
		if(columnProperty == ColumnProperty.FORMULA_COLUMN) {
			formulaColumn = Boolean.TRUE;
		}
		MeasureInfo measureInfo = new MeasureInfo(columnDetails, function, formulaColumn, isExplicitEntity, columnSpan, functionSpan);
		measureInfo.setColumnType(columnType);
		measureInfo.setFunctionRank(functionRank);
		measureInfo.setSortType(sortType);
		if(windowFunction != null) {
			measureInfo.setWindowFunction(windowFunction, windowFunctionSpan);
		}
		return measureInfo;
	}
	
	/**
	 * Unlike getMeasureInfo, the caller supplies the formula flag and the column type here, and
	 * addTable passes null for both.
	 */
	protected DimensionInfo getDimensionInfo(MetaDataInfo columnDetails, String function, Boolean formulaColumn, ColumnType locationColumnType, Double functionRank, SortType sortType, Boolean isExplicitEntity, Span columnSpan, Span functionSpan) {
		
		DimensionInfo dimensionInfo = new DimensionInfo(columnDetails, function, formulaColumn, isExplicitEntity, columnSpan, functionSpan);
		dimensionInfo.setColumnType(locationColumnType);
		dimensionInfo.setFunctionRank(functionRank);
		dimensionInfo.setSortType(sortType);
		return dimensionInfo;
	}
	
	/**
	 * avoids duplicates unless the info has sort order
	 */
	protected void addToDimensionInfoList(Set<DimensionInfo> dimensionInfoList, DimensionInfo dimensionInfo, SortType sortType) {
		
		// addTable and createAndAddDimMeaInfo always pass DEFAULT, so their entries go through the
		// contains check; other sort types skip it.
		if(sortType != SortType.DEFAULT) {
			dimensionInfoList.add(dimensionInfo);
		}
		else {
			if(!dimensionInfoList.contains(dimensionInfo)) {
				dimensionInfoList.add(dimensionInfo);
			}
		}
	}
	
	/**
	 * Same rule as addToDimensionInfoList, applied to measures.
	 */
	protected void addToMeasureInfoList(Set<MeasureInfo> measureInfoSet, MeasureInfo measureInfo, SortType sortType) {
		
		if(sortType != SortType.DEFAULT) {
			measureInfoSet.add(measureInfo);
		}
		else {
			if(!measureInfoSet.contains(measureInfo)) {
				measureInfoSet.add(measureInfo);
			}
		}
	}

	/**
	 * Falls back to a concrete column for a table-level entity. It takes the first primary column,
	 * or else the first of all table columns, and returns null when the table has none or a lookup
	 * throws.
	 */
	private MetaDataInfo getBestColumnDetails(IDHolder idHolder, List<RankedFunction> rankedFunctions, Long dbID) {
		try {
			MetaDataInfo[] primaryColumns = DataModelAPI.getPrimaryColumns(dbID, idHolder.getClusterID(), idHolder.getTableID(), true);
			if(primaryColumns.length > 0) {
				return primaryColumns[0]; 
			}
			else {
				MetaDataInfo[] tableColumns = DataModelAPI.getAllColumnsFromTable(dbID, idHolder.getClusterID(), idHolder.getTableID(), true);
				if(tableColumns.length > 0) {
					return tableColumns[0];
				}	
			}
			return null;
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception occured while getting bestcolumns", e);
			return null;
		}

	}

	/**
	 * Adds one entity per ranked function for a column, using a type-based default when the
	 * function does not fit. A null list adds nothing. A column without a column ID is replaced by
	 * getBestColumnDetails, and the whole call adds nothing when that replacement is null.
	 */
	protected void createAndAddDimMeaInfo(MetaDataInfo columnDetails, Set<DimensionInfo> dimensionInfoList, Set<MeasureInfo> measureInfoList, List<RankedFunction> rankedFunctions, Set<EntityCategory> possibleEntityCategories, Long dbID) {

		if(rankedFunctions != null) {
			// Read before any replacement, so the original property still chooses the branch below
			// even after columnDetails has been swapped for a best column.
			final ColumnProperty columnProperty = columnDetails.getColumnProperty();
			final Long columnID = columnDetails.getColumnID();
			if(columnID == null) {
				columnDetails = getBestColumnDetails(columnDetails.getIDHolder(), rankedFunctions, dbID);
			}
			if(columnDetails != null) {
				final ColumnType columnType = columnDetails.getColumnType();
				for(RankedFunction rankedFunction : rankedFunctions) {
					final String function = rankedFunction.getFunction();
					final Double functionRank = rankedFunction.getFunctionRank();
					final String windowFunction = rankedFunction.getWindowFunction();
					/**
					 * lookup, or primary columns						
					 */
					if(columnProperty == ColumnProperty.LOOKUP || columnProperty == ColumnProperty.PRIMARY) {
						// Primary and lookup columns become measures only for a measure function
						// of a text column; otherwise text gives "actual", numeric gives
						// "dimension", and other types add nothing.
						if(function != null && EntityFunction.isMeasureFunOfTextCol(function)) {
							createAndAddMeasureInfo(columnDetails, function, windowFunction, null, functionRank, measureInfoList, SortType.DEFAULT, null,  null);
						}
						else if(DataModelUtil.isEntityTypeText(columnType) || DataModelUtil.isEntityTypeText(columnType)) {
							createAndAddDimensionInfo(columnDetails, "actual", functionRank, dimensionInfoList, measureInfoList, SortType.DEFAULT, null,  null, possibleEntityCategories);
						}
						else if(DataModelUtil.isEntityTypeNumeric(columnType)) {
							createAndAddDimensionInfo(columnDetails, "dimension", functionRank, dimensionInfoList, measureInfoList, SortType.DEFAULT, null,  null, possibleEntityCategories);
						}
					}
					/**
					 * other columns of this table
					 */
					else {
						// Numeric and percent columns take a numeric measure function, and become
						// "dimension" dimensions otherwise.
						if(DataModelUtil.isEntityTypeNumeric(columnType) || DataModelUtil.isEntityTypePercent(columnType)) {
							if(function != null && EntityFunction.isMeasureFunOfNumCol(function)) {
								createAndAddMeasureInfo(columnDetails, function, windowFunction, null, functionRank, measureInfoList, SortType.DEFAULT, null,  null);
							}
							else {
								createAndAddDimensionInfo(columnDetails, "dimension", functionRank, dimensionInfoList, measureInfoList, SortType.DEFAULT, null,  null, possibleEntityCategories);
							}
						}
						else if(DataModelUtil.isEntityTypeText(columnType)) {
							if(function != null && EntityFunction.isMeasureFunOfTextCol(function)) {
								createAndAddMeasureInfo(columnDetails, function, windowFunction, null, functionRank, measureInfoList, SortType.DEFAULT, null,  null);
							}
							else {
								createAndAddDimensionInfo(columnDetails, "actual", functionRank, dimensionInfoList, measureInfoList, SortType.DEFAULT, null,  null, possibleEntityCategories);
							}
						}
						else if(DataModelUtil.isEntityTypeDate(columnType)) {
							// Date columns accept text-column measure functions and otherwise
							// become dimensions using "year".
							if(function != null && EntityFunction.isMeasureFunOfTextCol(function)) {
								createAndAddMeasureInfo(columnDetails, function, windowFunction, null, functionRank, measureInfoList, SortType.DEFAULT, null,  null);
							}
							else {
								createAndAddDimensionInfo(columnDetails, "year", functionRank, dimensionInfoList, measureInfoList, SortType.DEFAULT, null,  null, possibleEntityCategories);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Formula columns are turned into measures with the given function, and only when MEASURE is
	 * possible; otherwise they are dropped. All other columns become dimensions carrying their own
	 * column type.
	 */
	protected void createAndAddDimensionInfo(MetaDataInfo columnDetails, String function, Double functionRank, Set<DimensionInfo> dimensionInfoList, Set<MeasureInfo> measureInfoList, SortType sortType, Span columnSpan, Span functionSpan, Set<EntityCategory> possibleEntityCategories) {
		final ColumnProperty columnProperty = columnDetails.getColumnProperty();
		final ColumnType columnType = columnDetails.getColumnType();
		Boolean formulaColumn = Boolean.FALSE;
		if(columnProperty == ColumnProperty.FORMULA_COLUMN) {
			formulaColumn = Boolean.TRUE;
		}
		if(formulaColumn) {
			if(possibleEntityCategories.contains(EntityCategory.MEASURE)) {
				final MeasureInfo measureInfo = getMeasureInfo(columnDetails, function, functionRank, sortType, Boolean.TRUE, columnSpan, functionSpan);
				addToMeasureInfoList(measureInfoList, measureInfo, sortType);
			}
		}
		else {
			final DimensionInfo dimensionInfo = getDimensionInfo(columnDetails, function, formulaColumn, columnType, functionRank, sortType, Boolean.TRUE, columnSpan, functionSpan);
			addToDimensionInfoList(dimensionInfoList, dimensionInfo, sortType);
		}
	}

	/**
	 * Convenience overload with no window function or window span.
	 */
	protected void createAndAddMeasureInfo(MetaDataInfo columnDetails, String function, Double functionRank, Set<MeasureInfo> measureInfoList, SortType sortType, Span columnSpan, Span functionSpan) {
		createAndAddMeasureInfo(columnDetails, function, null, null, functionRank, measureInfoList, sortType, columnSpan, functionSpan);
	}

	/**
	 * Marks every measure it creates as explicit and adds it subject to the DEFAULT-sort duplicate
	 * check.
	 */
	protected void createAndAddMeasureInfo(MetaDataInfo columnDetails, String function, String windowFunction, Span windowFunctionSpan, Double functionRank, Set<MeasureInfo> measureInfoList, SortType sortType, Span columnSpan, Span functionSpan) {
		final MeasureInfo measureInfo = getMeasureInfo(columnDetails, function, windowFunction, windowFunctionSpan, functionRank, sortType, Boolean.TRUE, columnSpan, functionSpan);
		addToMeasureInfoList(measureInfoList, measureInfo, sortType);
	}

	/**
	 * Returns the first element, or null for a null or empty array.
	 */
	protected MetaDataInfo getTopMostMetaDataInfo(MetaDataInfo[] metaDataInfoArr) {
		if(metaDataInfoArr != null && metaDataInfoArr.length > 0) {
			return metaDataInfoArr[0];
		}
		return null;
	}

	/**
	 * Adjusts the function for a table's primary column. NO_TYPE is treated as PLAIN. For example,
	 * a numeric column with "sum" yields "count", while "average" is left unchanged. A null
	 * function type returns existingFunction unchanged.
	 */
	protected String getTablePrimaryColumnFunction(EntityFunctionType reportsFunctionType, ColumnType columnType, String existingFunction) {
		String function = existingFunction;

		if(columnType == ColumnType.NO_TYPE) {
			columnType = ColumnType.PLAIN;
		}
		if(DataModelUtil.isEntityTypeNumeric(columnType) || DataModelUtil.isEntityTypePercent(columnType)) {

			if(reportsFunctionType != null) {
				switch (reportsFunctionType) {

					case MEASURE_NUMERIC_FUNCTION:
						//sum on a primary column becomes count
						if(existingFunction.equals("sum")) {
							function = "count";
						}
						break;

					case DIMENSION_TEXT_FUNCTION:
						//reports dimension function ('actual');
						function = "actual";
						break;

					case DIMENSION_DATE_FUNCTION:
						//datetime
						function = "datetime";
						break;

					default :
						break;
				}
			}
		} else if(DataModelUtil.isEntityTypeText(columnType) || DataModelUtil.isEntityTypeDate(columnType)) {

			if(reportsFunctionType != null) {
				switch (reportsFunctionType) {
					case MEASURE_NUMERIC_FUNCTION:
						function = "count";
						break;

					case DIMENSION_TEXT_FUNCTION:
						function = "actual";
						break;

					case DIMENSION_DATE_FUNCTION:
						//datetime
						function = "datetime";
						break;

					default :
						break;
				}
			}
		}
		return function;
	}

	/**
	 * For a numeric function, prefers the measure column and falls back to the dimension column; a
	 * text function uses the reverse order. A date function, any other type, or null returns null.
	 * The result is a clone with IDs populated from uniqueID.
	 */
	protected MetaDataInfo getTableBestColumn(EntityFunctionType reportsFunctionType, Integer uniqueID, MetaDataInfo bestDimensionColumn, MetaDataInfo bestMeasureColumn) {

		MetaDataInfo metaDataInformation = null;
		if(reportsFunctionType != null ) {
			switch (reportsFunctionType) {
			case MEASURE_NUMERIC_FUNCTION:
				if(bestMeasureColumn != null) {
					MetaDataInfo metaDataInfo = bestMeasureColumn.clone();
					RAZUtil.populateID(uniqueID, metaDataInfo);
					metaDataInformation = metaDataInfo;
				}
				else if(bestDimensionColumn != null) {
					MetaDataInfo metaDataInfo = bestDimensionColumn.clone();
					RAZUtil.populateID(uniqueID, metaDataInfo);
					metaDataInformation = metaDataInfo;
				}
				break;
			case DIMENSION_TEXT_FUNCTION:
				if(bestDimensionColumn != null) {
					MetaDataInfo metaDataInfo = bestDimensionColumn.clone();
					RAZUtil.populateID(uniqueID, metaDataInfo);
					metaDataInformation = metaDataInfo;
				}
				else if(bestMeasureColumn != null) {
					MetaDataInfo metaDataInfo = bestMeasureColumn.clone();
					RAZUtil.populateID(uniqueID, metaDataInfo);
					metaDataInformation = metaDataInfo;
				}
				break;
			default :
				break;
			}
		}
		return metaDataInformation;
	}

	/**
	 * Passes only the first raw token row, or null when there is none, and returns null if no
	 * measure function is found.
	 */
	protected String getImplicitNumericFuntionForPrimaryColumnForFirstExplicitFunction(MetaDataInfo metaDataInformation, Span functionSpan, Long dbID, String[]... rawFunctionTokens) {
		
		String[] firstRawFunction = null;
		if(rawFunctionTokens != null && rawFunctionTokens.length > 0) {
			firstRawFunction = rawFunctionTokens[0];
		}
		RankedFunction tempRankedFunction = EntityFunction.getMeasureFunction(metaDataInformation, firstRawFunction, functionSpan, dbID);
		if(tempRankedFunction != null) {
			return tempRankedFunction.getFunction();
		}
		return null;
	}

	/**
	 * Copies every element except the one at restrictedIndex, so an index that is negative or past
	 * the end returns all elements in their original order.
	 */
	public RAZEntityInfo[] removeSpecifiedEntityInfo(RAZEntityInfo[] entityInfoArr, int restrictedIndex) {
		List<RAZEntityInfo> refinedEntityInformationList = new ArrayList<RAZEntityInfo>();
		for(int i = 0; i < entityInfoArr.length; i++) {
			if(i != restrictedIndex) {
				refinedEntityInformationList.add(entityInfoArr[i]);
			}
		}
		return refinedEntityInformationList.toArray(new RAZEntityInfo[refinedEntityInformationList.size()]);
	}

	/**
	 * Primary columns are ranked by getBestColumn; any exception is logged and yields null.
	 */
	protected MetaDataInfo getBestPrimaryColumn(Long dbID, Long clusterID, Long tableID) {
		try {
			MetaDataInfo[] primaryColumns = DataModelAPI.getPrimaryColumns(dbID, clusterID, tableID);
			return this.getBestColumn(primaryColumns, dbID, clusterID, tableID);
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while finding the best primary column,", e);
			return null;
		}
	}

	/**
	 * Same as getBestPrimaryColumn, but for lookup columns.
	 */
	protected MetaDataInfo getBestLookupColumn(Long dbID, Long clusterID, Long tableID) {
		try {
			MetaDataInfo[] lookupColumns = DataModelAPI.getLookupColumns(dbID, clusterID, tableID);
			return this.getBestColumn(lookupColumns, dbID, clusterID, tableID);
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while finding the best lookup column,", e);
			return null;
		}
	}

	/**
	 * A single candidate is returned directly. Several candidates are ranked by the order of all
	 * table columns, and the first whose IDHolder matches is returned. An empty array or no match
	 * gives null.
	 */
	private MetaDataInfo getBestColumn(MetaDataInfo[] targetCols, Long dbID, Long clusterID, Long tableID) {
		try {
			if(targetCols.length == 1) {
				return targetCols[0];
			}
			else if(targetCols.length > 0) {
				// Keyed by IDHolder, so candidates with equal holders collapse to the last one.
				Map<IDHolder, MetaDataInfo> primaryColIDHolderMetaDataInfo = new HashMap<IDHolder, MetaDataInfo>();
				for(MetaDataInfo primaryCol:targetCols) {
					primaryColIDHolderMetaDataInfo.put(primaryCol.getIDHolder(), primaryCol);
				}
				// The order of this full column list decides which of several candidates wins.
				MetaDataInfo[] bestColumns = DataModelAPI.getAllColumnsFromTable(dbID, clusterID, tableID, true);
				for(MetaDataInfo metaDataInformation : bestColumns) {
					if(primaryColIDHolderMetaDataInfo.containsKey(metaDataInformation.getIDHolder())) {
						return primaryColIDHolderMetaDataInfo.get(metaDataInformation.getIDHolder());
					}
				}
				return null;
			}
			return null;
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while finding the best primary column", e);
			return null;
		}
	}

	/**
	 * Only the first raw token row is checked: its tokens are concatenated and tested as a total
	 * function. A null or empty input gives FALSE.
	 */
	private Boolean isFirstFunctionTotal(String[]... rawFunctionTokens) {
		if(rawFunctionTokens != null && rawFunctionTokens.length > 0) {
			if(rawFunctionTokens[0] != null && EntityFunction.isFunctionTotal(DataModelUtil.concatStrValues(rawFunctionTokens[0]))) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	/**
	 * Derives a measure function from the first raw token row, or from null when there are no
	 * rows. It returns "sum" when no function is found.
	 */
	private String getMeasureFunctionForFirstRawFunction(MetaDataInfo targetMetaDataInfo, Span functionSpan, Long dbID, String[]... rawFunctionTokens) {
		
		if(rawFunctionTokens != null && rawFunctionTokens.length > 0) {
			RankedFunction tempRankedFunction = EntityFunction.getMeasureFunction(targetMetaDataInfo, rawFunctionTokens[0], functionSpan, dbID);
			if(tempRankedFunction != null &&  tempRankedFunction.getFunction() != null) {
				return tempRankedFunction.getFunction();
			}
		} else {
			RankedFunction tempRankedFunction = EntityFunction.getMeasureFunction(targetMetaDataInfo, null, functionSpan, dbID);
			if(tempRankedFunction != null && tempRankedFunction.getFunction() != null) {
				return tempRankedFunction.getFunction();
			}
		}
		return "sum";
	}

	/**
	 * Counts entries that are QDDimension or QDMeasure and returns TRUE when there are more than
	 * one. For example, one dimension plus one measure gives 2 and TRUE, while a single measure
	 * plus filters gives FALSE.
	 */
	protected Boolean containsMultipleDimensionsOrMeasures(Map<Integer, QDEntityInfo> idWiseQueryDetails) {

		try {
			int dimMeaCounter = 0;
			if(idWiseQueryDetails != null) {

				final Iterator iterator = idWiseQueryDetails.entrySet().iterator();
				while(iterator.hasNext()) {
					final Map.Entry<Integer, QDEntityInfo> entry = (Map.Entry) iterator.next();
					final QDEntityInfo qdEntityInfo = entry.getValue();
					if(qdEntityInfo != null) {
						if(qdEntityInfo instanceof QDDimension || qdEntityInfo instanceof QDMeasure) {
							dimMeaCounter++;
						}
					}
				}
			}
			if(dimMeaCounter > 1) {
				return Boolean.TRUE;
			}
			return Boolean.FALSE;
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while checking whether the query has multiple dimensions or measures", e);
			// On failure the method reports multiple entities, which is the opposite of
			// containsTopBotCriteria's fallback to FALSE.
			return Boolean.TRUE;
		}
	}

	/**
	 * Returns TRUE when any ranked function has a rank of exactly 1.0, the same rank the
	 * table-column methods treat as explicit; a null list gives FALSE.
	 */
	protected Boolean isExternalFunctionPresent(List<RankedFunction> rankedFunctions) {
		if(rankedFunctions != null) {
			for(RankedFunction rankedFunction : rankedFunctions) {

				if(rankedFunction.getFunctionRank().doubleValue() == 1.0) {
					return Boolean.TRUE;
				}
			}
		}
		return Boolean.FALSE;
	}
}
