/*
 * Resolves ranked functions for dimension, measure and criteria entities by taking raw function
 * tokens from the query-detail entity and passing them to EntityFunction. The map-based overloads
 * look up the query-detail object by the metadata's unique ID and call with forceRemoveAndUpdate
 * set to false. The dimension, measure and criteria paths first check the metadata's existing
 * Function-stage rank. If a rank exists and no update is forced, the dimension path returns null,
 * the measure path returns an empty array and the criteria path returns a one-element array
 * holding null. Two helpers choose the count function for raw totals.
 */
package com.zoho.nlp.raz.function;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.function.Function;
import com.zoho.nlp.function.RankedFunction;
import com.zoho.nlp.mapper.EntityInfo;
import com.zoho.nlp.matchfinder.dbmeta.RankStage;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.raz.dataholder.core.QDCriteria;
import com.zoho.nlp.raz.dataholder.core.QDDimension;
import com.zoho.nlp.raz.dataholder.core.QDMeasure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import opennlp.tools.util.Span;

public class RAZFunctionFinderUtil {

	public static RankedFunction[] getFunctionForDimension(EntityInfo dimensionEntityInformation, Map<Integer, QDEntityInfo> idQDEnityMap, Long dbID) {

		MetaDataInfo dimensionMetaDataInformation = dimensionEntityInformation.getMetaDataInformation();
		Integer dimensionId = dimensionMetaDataInformation.getUniqueID();
		// The map entry for this ID must be a QDDimension for the cast to succeed.
		QDDimension qdDimension = (QDDimension) idQDEnityMap.get(dimensionId);
		return getFunctionForDimension(dimensionEntityInformation, qdDimension, Boolean.FALSE, dbID);
	}

	public static RankedFunction[] getFunctionForDimension(EntityInfo dimensionEntityInformation, QDDimension qdDimension, Boolean forceRemoveAndUpdate, Long dbID) {

		MetaDataInfo dimensionMetaDataInformation = dimensionEntityInformation.getMetaDataInformation();
		// The span is read before the rank check, so it is fetched even when the method then
		// returns null.
		Span functionSpan = qdDimension.getFunctionSpan();
		RankedFunction[] rankedFunctions = null;
		Object existingRankedFunObj = dimensionMetaDataInformation.getRank(RankStage.Function);

		// Returns null rather than an empty array, which differs from the measure path.
		if (existingRankedFunObj != null && !forceRemoveAndUpdate) {
			return null;
		}

		if (qdDimension.getFunctionTokens() != null) {
			String[] rawFunction = qdDimension.getFunctionTokens();
			rankedFunctions = EntityFunction.getDimensionFunctions(dimensionMetaDataInformation, rawFunction, functionSpan, dbID);
		} else {
			// For Custom entities
			rankedFunctions = EntityFunction.getDimensionFunctions(dimensionMetaDataInformation, null, null, dbID);
		}

		return rankedFunctions;
	}

	/**
	 * Has no rank check and no span; the given tokens, which may be null, go straight to
	 * EntityFunction.
	 */
	public static RankedFunction[] getFunctionForDimension(EntityInfo dimensionEntityInformation, String[] functionTokens, Long dbID) {

		MetaDataInfo dimensionMetaDataInformation = dimensionEntityInformation.getMetaDataInformation();
		RankedFunction[] rankedFunctions = null;

		rankedFunctions = EntityFunction.getDimensionFunctions(dimensionMetaDataInformation, functionTokens, null, dbID);
		return rankedFunctions;
	}

	/**
	 * Returns a single result and skips the existing-rank check.
	 */
	public static RankedFunction getFunctionForMeasure(EntityInfo measureEntityInformation, String[] functionTokens, Long dbID) {

		MetaDataInfo measureMetaDataInformation = measureEntityInformation.getMetaDataInformation();
		return EntityFunction.getMeasureFunction(measureMetaDataInformation, functionTokens, null, dbID);
	}

	public static RankedFunction[] getFunctionForMeasure(EntityInfo measureEntityInformation, Map<Integer, QDEntityInfo> idQDEnityMap, Long dbID) {

		MetaDataInfo measureMetaDataInformation = measureEntityInformation.getMetaDataInformation();
		Integer measureId = measureMetaDataInformation.getUniqueID();
		// The map entry for this ID must be a QDMeasure for the cast to succeed.
		QDMeasure qdMeasure = (QDMeasure) idQDEnityMap.get(measureId);
		return getFunctionForMeasure(measureEntityInformation, qdMeasure, Boolean.FALSE, dbID);
	}

	/**
	 * Finds the measure functions, attaching the translated window function to each when window function tokens exist.
	 */
	public static RankedFunction[] getFunctionForMeasure(EntityInfo measureEntityInformation, QDMeasure qdMeasure, Boolean forceRemoveAndUpdate, Long dbID) {

		MetaDataInfo measureMetaDataInformation = measureEntityInformation.getMetaDataInformation();
		RankedFunction rankedFunction = null;
		List<RankedFunction> rankedFunctions = new ArrayList<RankedFunction>();
		Object existingRankedFunObj = measureMetaDataInformation.getRank(RankStage.Function);

		// When this condition fails, the list stays empty and an empty array is returned.
		if (existingRankedFunObj == null || forceRemoveAndUpdate) {
			// With both token kinds present, every window group is paired with every function
			// group, so 2 window groups and 3 function groups give up to 6 results. Each result
			// carries the translation of its own window group.
			if (qdMeasure.getFunctionTokens() != null && qdMeasure.getWindowFunctionTokens() != null) {
				for (String[] rawWindowFunctionTokens : qdMeasure.getWindowFunctionTokens()) {
					String rawWindowFunction = EntityFunction.concatStrValues(rawWindowFunctionTokens);
					String translatedWindowFunction = EntityFunction.getTranslatedWindowFunction(rawWindowFunction);
					String[][] functionTokens = qdMeasure.getFunctionTokens();
					Span[] functionSpans = qdMeasure.getFunctionSpans();
					Span[] windowFunctionspans = qdMeasure.getWindowFunctionSpans();
					for (int i = 0; i < functionTokens.length; i++) {
						String[] rawFunction = functionTokens[i];
						Span functionSpan = null;
						// Span arrays may be shorter than the token arrays; an index past their
						// end leaves the span null.
						if (functionSpans != null && i < functionSpans.length) {
							functionSpan = functionSpans[i];
						}
						rankedFunction = EntityFunction.getMeasureFunction(measureMetaDataInformation, rawFunction, functionSpan, dbID);
						Span windowFunctionSpan = null;
						// A pair is dropped when either the measure function or the window
						// translation is null. Window spans are indexed by the function index i,
						// not by the window group.
						if (rankedFunction != null && translatedWindowFunction != null) {
							if (windowFunctionspans != null && i < windowFunctionspans.length) {
								windowFunctionSpan = windowFunctionspans[i];
							}
							rankedFunction.setWindowFunction(translatedWindowFunction, windowFunctionSpan);
							rankedFunctions.add(rankedFunction);
						}
					}
				}
			} else if (qdMeasure.getWindowFunctionTokens() != null) {
				// With only window tokens, each window group gets the default measure function
				// (null tokens) plus that group's translated window and span.
				String[][] rawWindowFunctionTokens = qdMeasure.getWindowFunctionTokens();
				Span[] windowFunctionSpans = qdMeasure.getWindowFunctionSpans();
				for (int i = 0; i < rawWindowFunctionTokens.length; i++) {
					String rawWindowFunction = EntityFunction.concatStrValues(rawWindowFunctionTokens[i]);
					String translatedWindowFunction = EntityFunction.getTranslatedWindowFunction(rawWindowFunction);
					rankedFunction = EntityFunction.getMeasureFunction(measureMetaDataInformation, null, null, dbID);
					Span windowFunctionSpan = null;
					if (rankedFunction != null && translatedWindowFunction != null) {
						if (windowFunctionSpans != null && i < windowFunctionSpans.length) {
							windowFunctionSpan = windowFunctionSpans[i];
						}
						rankedFunction.setWindowFunction(translatedWindowFunction, windowFunctionSpan);
						rankedFunctions.add(rankedFunction);
					}
				}
			} else if (qdMeasure.getFunctionTokens() != null) {
				// With only function tokens, every result is added, including nulls, because this
				// branch has no null check.
				Span[] functionSpans = qdMeasure.getFunctionSpans();
				String[][] functionTokens = qdMeasure.getFunctionTokens();
				for (int i = 0; i < functionTokens.length; i++) {
					Span functionSpan = null;
					if (functionSpans != null && i < functionSpans.length) {
						functionSpan = functionSpans[i];
					}
					rankedFunction = EntityFunction.getMeasureFunction(measureMetaDataInformation, functionTokens[i], functionSpan, dbID);
					rankedFunctions.add(rankedFunction);
				}
			} else {
				// For Custom entities
				rankedFunction = EntityFunction.getMeasureFunction(measureMetaDataInformation, null, null, dbID);
				// The custom-entity result is added even when it is null.
				rankedFunctions.add(rankedFunction);
			}
		}
		return rankedFunctions.toArray(new RankedFunction[rankedFunctions.size()]);

	}

	public static RankedFunction[] getFunctionForCriteria(EntityInfo criteriaEntityInformation, QDEntityInfo qdEntityInfo, Boolean forceRemoveAndUpdate, Long dbID) {

		MetaDataInfo criteriaMetaDataInformation = criteriaEntityInformation.getMetaDataInformation();
		criteriaMetaDataInformation.getUniqueID();
		Object existingRankedFunObj = criteriaMetaDataInformation.getRank(RankStage.Function);
		RankedFunction rankedFunction = null;

		// As in the dimension and measure paths, an existing rank leaves the function null
		// unless a forced update is requested.
		if (existingRankedFunObj == null || forceRemoveAndUpdate) {
			// Requires qdEntityInfo to be a QDCriteria.
			QDCriteria qdCriteria = (QDCriteria) qdEntityInfo;
			QDCriteria.QDCriteriaType qdCriteriaType = qdCriteria.getCriteriaType();
			ArrayList<String[]> rawFunctions = getCriteriaRawFunctions(qdCriteria);
			if (!rawFunctions.isEmpty()) {
				// Each pass overwrites rankedFunction, so with three raw functions only the third
				// one's result is returned.
				for (int fun = 0; fun < rawFunctions.size(); fun++) {
					String[] rawFunction = rawFunctions.get(fun);
					rankedFunction = EntityFunction.getCriteriaFunction(criteriaMetaDataInformation, rawFunction, null, qdCriteriaType, dbID);
				}
			} else {
				// For Custom entities
				rankedFunction = EntityFunction.getCriteriaFunction(criteriaMetaDataInformation, null, null, qdCriteriaType, dbID);
			}
		}

		// Always a one-element array whose element may be null.
		return new RankedFunction[] { rankedFunction };
	}

	/**
	 * Collects raw token groups for a criteria. When a related ID is set, it takes all of the
	 * related measure's groups, or else the related dimension's single group. Without a related
	 * ID, it uses the criteria's own tokens. A related ID with no related measure or dimension
	 * gives an empty list, which sends the caller to the custom-entity branch.
	 */
	private static ArrayList<String[]> getCriteriaRawFunctions(QDCriteria qDCriteria) {

		ArrayList<String[]> rawCriteriaFunctions = new ArrayList<String[]>();
		if (qDCriteria.getRelatedId() != null) {
			QDMeasure qdMeasure = qDCriteria.getRelatedMeasure();
			QDDimension qdDimension = qDCriteria.getRelatedDimension();
			if(qdMeasure != null) {
				String[][] measureFunctions = qDCriteria.getRelatedMeasure().getFunctionTokens();
				if(measureFunctions != null) {
					rawCriteriaFunctions.addAll(Arrays.asList(measureFunctions));
				}
			} else if (qdDimension != null) {
				String[] dimensionFunctions = qDCriteria.getRelatedDimension().getFunctionTokens();
				if(dimensionFunctions != null) {
					rawCriteriaFunctions.add(dimensionFunctions);
				}
			}
		} else if (qDCriteria.getFunctionTokens() != null) {
			rawCriteriaFunctions.add(qDCriteria.getFunctionTokens());
		}
		return rawCriteriaFunctions;
	}
	
	// Keeps the user's default count function, otherwise falls back to COUNT
	public static Function getRefinedFunctionForPrimaryColumnForRawTotalFunction(MetaDataInfo metaDataInformation) {
		// A null default and any function other than the two count kinds both fall back to COUNT.
		Function function = metaDataInformation.getDefaultUserMeasureFunction();
		if(function != null && (function == Function.COUNT || function == Function.DISTINCT_COUNT)) {
			return function;
		} else {
			return Function.COUNT;
		}
		
	}
	
	// Keeps the user's default count function, otherwise falls back to DISTINCT_COUNT
	public static Function getRefinedFunctionForLookupColumnForRawTotalFunction(MetaDataInfo metaDataInformation) {
		// A null default and any function other than the two count kinds both fall back to
		// DISTINCT_COUNT.
		Function function = metaDataInformation.getDefaultUserMeasureFunction();
		if(function != null && (function == Function.COUNT || function == Function.DISTINCT_COUNT)) {
			return function;
		} else {
			return Function.DISTINCT_COUNT;
		}
	}

}
