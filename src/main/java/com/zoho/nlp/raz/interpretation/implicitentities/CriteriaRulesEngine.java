/*
 * Adds implicit measures and dimensions for a parsed query from its filter criteria, and removes a
 * measure that only restates a numeric filter. applyRules walks the criteria set and picks rules
 * by criteria type: the date, numeric and string rules run only while no table entity is present
 * among the measures and dimensions, while the top/bottom rule always runs. Each helper edits the
 * caller's measure, dimension and criteria sets in place through the addTable, addDimensionInfo
 * and addMeasureInfo helpers inherited from AbstractRulesEngine, so whatever an earlier criteria
 * adds changes which rules apply to later ones.
 */
package com.zoho.nlp.raz.interpretation.implicitentities;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.datamodel.DataModelAPI;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.datamodel.meta.ColumnProperty;
import com.zoho.nlp.function.RankedFunction;
import com.zoho.nlp.mapper.EntityInfo;
import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.raz.dataholder.RAZEntityType;
import com.zoho.nlp.raz.dataholder.core.QDCriteria;
import com.zoho.nlp.raz.dataholder.core.QDCriteria.QDCriteriaType;
import com.zoho.nlp.raz.dataholder.interpreter.CriteriaInfo;
import com.zoho.nlp.raz.dataholder.interpreter.DimensionInfo;
import com.zoho.nlp.raz.dataholder.interpreter.MeasureInfo;
import com.zoho.nlp.raz.dataholder.interpreter.VisualizationTypeInfo;
import com.zoho.nlp.raz.datamodelapi.RAZDataModelAPI;
import com.zoho.nlp.raz.function.EntityFunction;
import com.zoho.nlp.raz.interpretation.InterpretationEngineConstants;
import com.zoho.nlp.raz.interpretation.InterpretationUtil;
import com.zoho.nlp.raz.mapper.RAZMapperUtil;
import com.zoho.nlp.raz.querydetails.RAZQDEntityType;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.trace.StringTrace;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

public class CriteriaRulesEngine extends AbstractRulesEngine {

	private static final Logger LOGGER = Logger.getLogger(CriteriaRulesEngine.class.getName());

	public CriteriaRulesEngine() {
	}

	/**
	 * Processes criteria in the iteration order of criteriaInfoSet, and for each one several rules
	 * may fire, since the type checks are separate ifs rather than an else chain. Exceptions from
	 * the date rule, such as an unknown seasonal filter type, propagate out of this method; the
	 * top/bottom rule catches its own.
	 */
	@Override
	public void applyRules(
			Set<MeasureInfo> measureInfoSet, Set<DimensionInfo> dimensionInfoSet, Set<CriteriaInfo> criteriaInfoSet,
			MapperCombination mapperCombination, Map<Integer,QDEntityInfo> idQDEntityMap,
			VisualizationTypeInfo visualizationType, Long dbID, Long clusterID
									) throws Exception {
		NLPTracer.addMessageAction("ImplicitEntitesHandler.applyCriteriaRules", new StringTrace("applying criteriaRules"));
		for(CriteriaInfo criteriaInfo : criteriaInfoSet ) {

			NLPTracer.addMessageAction("ImplicitEntitesHandler.applyCriteriaRules", new StringTrace("processing criteriaInfo: "+criteriaInfo.toString()));

			QDCriteria.QDCriteriaType qDCriteriaType = criteriaInfo.getQDCriteriaType();
			String criteriaFunction = criteriaInfo.getFunction();
			String criteriaFilterType = criteriaInfo.getCriteriaType();
			String[] criteriaValues = criteriaInfo.getCriteriaValues();
			// The rank only matters to the top/bottom rule, which acts only when it is exactly
			// 1.0.
			Double prob = criteriaInfo.getFunctionRank();

			// Checked on every iteration, but once the fill adds a table, dimension or measure the
			// sets are no longer empty, so later criteria skip it. If it adds nothing, it is
			// retried for the next criteria with the same result.
			if(measureInfoSet.isEmpty() && dimensionInfoSet.isEmpty()) {
				addImplicitEntitiesForOnlyCriteria(measureInfoSet, dimensionInfoSet, criteriaInfoSet, mapperCombination, dbID, clusterID);
			}

			// Recomputed per criteria so that a table added by the fill above suppresses the date,
			// numeric and string rules for this and every later criteria.
			Boolean isTablePresent = containsTable(measureInfoSet, dimensionInfoSet);
			if(!isTablePresent && qDCriteriaType ==  QDCriteriaType.DATE_CRITERIA) {
				addImplicitEntitiesForDateCriteria(
						criteriaValues, criteriaFunction, criteriaFilterType, measureInfoSet, dimensionInfoSet, criteriaInfoSet,
						criteriaInfo, dbID, clusterID
					);
			}
			// The numeric rule scans the whole criteria set, not just this criteria, so with
			// several numeric criteria it runs once per numeric criteria and may remove one
			// measure each time.
			if(!isTablePresent && qDCriteriaType ==  QDCriteriaType.NUMERIC_CRITERIA) {
				 removeMeasureOfNumericFilter(measureInfoSet, criteriaInfoSet, mapperCombination, idQDEntityMap);
			}
			if(!isTablePresent && qDCriteriaType ==  QDCriteriaType.STRING_CRITERIA) {
				addImplicitEntitiesForStringCriteria(
						criteriaValues, measureInfoSet, dimensionInfoSet, criteriaInfoSet, criteriaInfo, dbID, clusterID
					);
			}
			// Runs even when a table is present, unlike the three rules above.
			if(qDCriteriaType ==  QDCriteriaType.TOP_BOTTOM_CRITERIA) {
				addImplicitEntitiesForTopBotCriteria(
						criteriaValues, criteriaFunction, prob, criteriaFilterType, measureInfoSet, dimensionInfoSet, criteriaInfoSet, criteriaInfo, dbID, clusterID
					);
			}
		}
	}

	/**
	 * Builds each IDHolder with a null column so that only cluster and table identify an entry,
	 * letting criteria on different columns of one table count once. A null or empty criteria
	 * array leaves the set empty and also yields TRUE, as does a single table; two distinct tables
	 * yield FALSE.
	 */
	private Boolean allCriteriaBelongToSameTable(MapperCombination mapperCombination) {
		Set<IDHolder> tableIDHolders = new HashSet<IDHolder>();
		EntityInfo[] entityInfoArr = RAZMapperUtil.getTargetEntityInfo(mapperCombination, RAZQDEntityType.CRITERIA);
		if(entityInfoArr!=null){
			for(EntityInfo entityInfo : entityInfoArr) {
				IDHolder dataIDHolder = entityInfo.getMetaDataInformation().getIDHolder();
				tableIDHolders.add(
						new IDHolder(dataIDHolder.getClusterID(), dataIDHolder.getTableID(), null)
					);
			}
		}
		if(tableIDHolders.size()<=1){
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * Tries three fallbacks in order and stops at the first that adds something: a whole-table
	 * view when table views are allowed and all criteria share one table, then the best associated
	 * dimension column, then the best associated measure column. If none succeeds, the sets are
	 * left unchanged.
	 */
	public void addImplicitEntitiesForOnlyCriteria(
			Set<MeasureInfo> measureInfoSet, Set<DimensionInfo> dimensionInfoSet, Set<CriteriaInfo> criteriaInfoSet,
			MapperCombination mapperCombination, Long dbID, Long clusterID
												) {
		if(RAZUtil.isTableViewAllowed() && allCriteriaBelongToSameTable(mapperCombination)) {
			EntityInfo[] entityInfoArr = RAZMapperUtil.getTargetEntityInfo(mapperCombination, RAZQDEntityType.CRITERIA);
			if(entityInfoArr!=null && entityInfoArr.length>0) {
				MetaDataInfo criteriaMetaDataInfo = entityInfoArr[0].getMetaDataInformation();
				// Passing a null column ID asks for the table-level candidate rather than a
				// column, which is what addTable receives.
				MetaDataInfo tableMetaDataInfo = DataModelAPI.getMetaCandidate(
						dbID, criteriaMetaDataInfo.getClusterID(), criteriaMetaDataInfo.getTableID(), null
					);
				addTable(tableMetaDataInfo, null, dimensionInfoSet);
				return;
			}
		}
		List<MetaDataInfo> bestDimColumns = RAZDataModelAPI.getBestAssociatedColumns(mapperCombination, RAZUtil.getDimensionColumnTypes(), RAZEntityType.DIMENSION, Boolean.FALSE, dbID, clusterID);
		if(bestDimColumns.size() > 0) {
			MetaDataInfo bestMetaDataInformation = bestDimColumns.get(0);
			// Only the first ranked dimension function is considered; if it or its function is
			// null, control falls through to the measure fallback.
			RankedFunction rankedFunction = EntityFunction.getDimensionFunctions(bestMetaDataInformation, null, null, dbID)[0];
			if(rankedFunction!=null && rankedFunction.getFunction()!=null){
				addDimensionInfo(measureInfoSet, dimensionInfoSet, criteriaInfoSet, bestMetaDataInformation, rankedFunction.getFunction(), Boolean.FALSE, null, null, dbID, clusterID);
				return;
			}
		}
		List<MetaDataInfo> bestMeaColumns = RAZDataModelAPI.getBestAssociatedColumns(mapperCombination, RAZUtil.getMeasureColumnTypes(), RAZEntityType.MEASURE, Boolean.FALSE, dbID, clusterID);
		if(bestMeaColumns.size() > 0) {
			MetaDataInfo bestMetaDataInformation = bestMeaColumns.get(0);
			// The measure fallback is reached only when no dimension column was found or its
			// function was unusable.
			RankedFunction rankedFunction = EntityFunction.getMeasureFunction(bestMetaDataInformation, null, null, dbID);
			if(rankedFunction!=null && rankedFunction.getFunction()!=null) {
				addMeasureInfo(measureInfoSet, dimensionInfoSet, criteriaInfoSet, bestMetaDataInformation, rankedFunction.getFunction(), Boolean.FALSE, null, null, dbID, clusterID);
				return;
			}
		}
	}

	/**
	 * Returns the first criteria in the set's iteration order, or null for an empty set.
	 */
	private CriteriaInfo getTopMostCriteriaInfo(Set<CriteriaInfo> criteriaInfoSet) {
		Iterator<CriteriaInfo> iterator = criteriaInfoSet.iterator();
		if(iterator.hasNext()){
			return iterator.next();
		}
		return null;
	}

	/**
	 * Adds one text dimension with the "actual" function when the criteria function rank is
	 * exactly 1.0 and no dimension exists yet. A null rank throws on equals, which the catch below
	 * logs like any other failure.
	 */
	private void addImplicitEntitiesForTopBotCriteria(
			String[] criteriaValues, String criteriaFunction, Double functionProb, String criteriaFilterType,
			Set<MeasureInfo> measureInfoSet, Set<DimensionInfo> dimensionInfoSet, Set<CriteriaInfo> criteriaInfoSet,
			CriteriaInfo criteriaInfo, Long dbID, Long clusterID
													){
		try {
		if(functionProb.equals(1.0) && dimensionInfoSet.isEmpty()){
			if(criteriaInfo.getMetaDataInformation() != null) {
				MetaDataInfo criteriaMetaDataInfo = criteriaInfo.getMetaDataInformation();
				ColumnType criteriaColumnType = criteriaMetaDataInfo.getColumnType();
				
				// Prefer the criteria column itself, then a text column of its table, then of its cluster
				MetaDataInfo bestStringColumn = null;
				// The criteria column is reused directly only when its own type is text; otherwise
				// the search widens below.
				if(criteriaColumnType!=null && DataModelUtil.isEntityTypeText(criteriaColumnType)) {
					bestStringColumn =  DataModelAPI.getMetaCandidate(
							dbID, criteriaMetaDataInfo.getClusterID(), criteriaMetaDataInfo.getTableID(), criteriaMetaDataInfo.getColumnID()
						);
				}
				if(bestStringColumn == null) {
					MetaDataInfo[] bestTableColumns = DataModelAPI.getAllColumnsFromTable(
							dbID, criteriaMetaDataInfo.getClusterID(), criteriaMetaDataInfo.getTableID(), Boolean.TRUE
						);
					// Keeps only text dimension column types, and the first remaining column of
					// the table is taken.
					bestTableColumns = RAZUtil.getRestrictedColumns(bestTableColumns, DataModelUtil.getTextDimensionColumnTypes());
					if(bestTableColumns.length > 0) {
						bestStringColumn = bestTableColumns[0];
					}
				}
				if(bestStringColumn == null) {
					// Reached only when the table has no text dimension column; the same filter is
					// applied across every table of the criteria's cluster.
					MetaDataInfo[] bestClusterColumns = DataModelAPI.getAllColumns(dbID, criteriaMetaDataInfo.getClusterID(), Boolean.TRUE);
					bestClusterColumns = RAZUtil.getRestrictedColumns(bestClusterColumns, DataModelUtil.getTextDimensionColumnTypes());
					if(bestClusterColumns.length > 0) {
						bestStringColumn = bestClusterColumns[0];
					}
				}
				if(bestStringColumn!=null) {
					ColumnProperty columnProperty = bestStringColumn.getColumnProperty();
					Boolean isFormulaCol = Boolean.FALSE;
					if(columnProperty!=null && columnProperty == ColumnProperty.FORMULA_COLUMN){
						isFormulaCol = Boolean.TRUE ;
					}
					ColumnType columnType = bestStringColumn.getColumnType();
					// The chosen column must also pass isEntityTypeText; if it fails, nothing is
					// added even though a column was found.
					if(columnType!=null && DataModelUtil.isEntityTypeText(columnType)) {
						addDimensionInfo(measureInfoSet, dimensionInfoSet, criteriaInfoSet, bestStringColumn, "actual", Boolean.FALSE, null, null, dbID, clusterID);
					}
				}
			}
		}
		}catch(Exception e) {
			// Failures are logged and swallowed so that the remaining criteria are still processed
			// by applyRules.
			LOGGER.log(Level.SEVERE, "Exception occured while applying implicit dimension for top bot criteria", e);
		}
	}

	/**
	 * Two independent date rules, and both can fire for one criteria: several values produce a
	 * date dimension on the criteria column, and a "seasonal" function produces a seasonal date
	 * dimension. A null function throws from equals.
	 */
	private void addImplicitEntitiesForDateCriteria(
			String[] criteriaValues, String criteriaFunction, String criteriaFilterType,
			Set<MeasureInfo> measureInfoSet, Set<DimensionInfo> dimensionInfoSet, Set<CriteriaInfo> criteriaInfoSet,
			CriteriaInfo criteriaInfo, Long dbID, Long clusterID
												) {
		NLPTracer.addMessageAction("ImplicitEntitesHandler.applyCriteriaRules", new StringTrace("applying rules on Date Criteria"));
		// A single date value adds nothing here; only two or more values, sharing one function and
		// filter type, trigger the implicit date dimension.
		if(criteriaValues.length > 1) {
			NLPTracer.addMessageAction("ImplicitEntitesHandler.applyCriteriaRules", new StringTrace(
					"There are multiple date criteria values ("+Arrays.toString(criteriaValues)+
					") with the same Function: "+criteriaFunction+" and with the same FilterType: "+criteriaFilterType)
				);
			addImplictDateDimensions(criteriaInfo, measureInfoSet, dimensionInfoSet, criteriaInfoSet, dbID, clusterID);
		}
		if(criteriaFunction.equals("seasonal")) {
			NLPTracer.addMessageAction("ImplicitEntitesHandler.applyCriteriaRules", new StringTrace(
					"applying Seasonal Date Criteria rules. Seasonal Date Criteria are "+Arrays.toString(criteriaValues)));
			addImplicitDateDimensionsUsingSeasonalDateCriteria(
					criteriaFilterType, criteriaInfo, measureInfoSet, dimensionInfoSet, criteriaInfoSet, dbID, clusterID
				);
		}
	}

	/**
	 * A single string value adds nothing; with two or more values the criteria column becomes a
	 * measure or a dimension depending on its function.
	 */
	private void addImplicitEntitiesForStringCriteria(
			String[] criteriaValues, Set<MeasureInfo> measureInfoSet, Set<DimensionInfo> dimensionInfoSet,
			Set<CriteriaInfo> criteriaInfoSet, CriteriaInfo criteriaInfo, Long dbID, Long clusterID
													) {
		NLPTracer.addMessageAction("ImplicitEntitesHandler.applyCriteriaRules", new StringTrace("applying rules on String Criteria"));
		if(criteriaValues.length > 1) {
				applyImplicitEntitiesForTextCriteriaKey(criteriaInfo, measureInfoSet, dimensionInfoSet, criteriaInfoSet, dbID, clusterID);
		}
	}

	/**
	 * Only records a trace message and changes none of the sets.
	 */
	private void addImplicitEntitiesForNumericCriteria() {
		NLPTracer.addMessageAction("ImplicitEntitesHandler.applyCriteriaRules", new StringTrace("applying rules on Numeric Criteria"));
	}

	private void addImplictDateDimensions(
			CriteriaInfo criteriaInfo, Set<MeasureInfo> measureInfoSet, Set<DimensionInfo> dimensionInfoSet,
			Set<CriteriaInfo> criteriaInfoSet, Long dbID, Long clusterID
										) {
		String criteriaFilterType = criteriaInfo.getCriteriaType();
		// The dimension's date function is derived from the criteria filter type by
		// InterpretationUtil, and the dimension is built on the criteria's own column.
		String dimensionDateFunction = InterpretationUtil.getDimensionFunctionUsingDateCriteriaType(criteriaFilterType);
		NLPTracer.addMessageAction("ImplicitEntitesHandler.applyImplicitDateDimensionForCriteriaKey", new StringTrace("Adding implicit Date Dimension Table: "+criteriaInfo.getTableName()+" Column: "+criteriaInfo.getColumnName()+" Function: "+dimensionDateFunction));
		addDimensionInfo(measureInfoSet, dimensionInfoSet, criteriaInfoSet, criteriaInfo.getMetaDataInformation(), dimensionDateFunction, Boolean.FALSE, null, null, dbID, clusterID);
	}

	/**
	 * Maps the seasonal filter type to a dimension date function, for example "month" gives
	 * "absmonth" and "quarter" gives "absquarter". Both "weekday" and "day" map to "fulldate". Any
	 * other type, including one differing only in case, throws IllegalArgumentException, which
	 * this class does not catch.
	 */
	private void addImplicitDateDimensionsUsingSeasonalDateCriteria(
			String seasonalFilterType, CriteriaInfo criteriaInfo, Set<MeasureInfo> measureInfoSet,
			Set<DimensionInfo> dimensionInfoSet, Set<CriteriaInfo> criteriaInfoSet, Long dbID, Long clusterID
																	) {
        String dimensionFunction;
        switch(seasonalFilterType) {
	        case "quarter": dimensionFunction = "absquarter";
	        				break;
	        case "month"  : dimensionFunction = "absmonth";
	        				break;
	        case "week"   : dimensionFunction = "absweek";
	        				break;
	        case "weekday": dimensionFunction = "fulldate";
	        				break;
	        case "day"    : dimensionFunction = "fulldate";
	        				break;
	        case "hour"   : dimensionFunction = "hour";
	        				break;
	        default : throw new IllegalArgumentException("Invalid seasonal dateCriteria Filter Type");
        }
		NLPTracer.addMessageAction("ImplicitEntitesHandler.applySeasonalDateCriteriaRule", new StringTrace(
				"Date Criteria(s) is Seasonal so adding new date dimension Table: "+criteriaInfo.getTableName()+"Column: "+criteriaInfo.getColumnName()+" Function: "+dimensionFunction)
			);
		addDimensionInfo(measureInfoSet, dimensionInfoSet, criteriaInfoSet, criteriaInfo.getMetaDataInformation(), dimensionFunction, Boolean.FALSE, null, null, dbID, clusterID);
	}

	private void applyImplicitEntitiesForTextCriteriaKey(
			CriteriaInfo criteriaInfo, Set<MeasureInfo> measureInfoSet, Set<DimensionInfo> dimensionInfoSet,
			Set<CriteriaInfo> criteriaInfoSet, Long dbID, Long clusterID
														) {
		String criteriaFunction = criteriaInfo.getFunction();
		
		// A function listed among the numeric criteria key functions turns the criteria column
		// into a measure using that same function; any other function gives a dimension on the
		// column with "actual".
		if(isCriteriaKeyFunctionNumeric(criteriaFunction)) {
			addMeasureInfo(
					measureInfoSet, dimensionInfoSet, criteriaInfoSet, criteriaInfo.getMetaDataInformation(), criteriaInfo.getFunction(), 
					Boolean.FALSE, null, null, dbID, clusterID
				);
		}else{
			addDimensionInfo(
					measureInfoSet, dimensionInfoSet, criteriaInfoSet, criteriaInfo.getMetaDataInformation(), "actual", 
					Boolean.FALSE, null, null, dbID, clusterID
				);
		}
	}

	/**
	 * Linear scan with exact, case-sensitive equality against the listed functions; a null
	 * criteriaFunction throws on the first comparison.
	 */
	private Boolean isCriteriaKeyFunctionNumeric(String criteriaFunction) {
		for(String function : InterpretationEngineConstants.NUMERICCRITERIAKEY_MEASUREFUNCTIONS) {
			if(criteriaFunction.equals(function)) {
				return true;
			}
		}
		return false;
	}

	// Removes the first measure that refers to the same column and span as a numeric criteria
	private void removeMeasureOfNumericFilter(
			Set<MeasureInfo> measureInfoSet, Set<CriteriaInfo> criteriaInfoSet, MapperCombination mapperCombination, Map<Integer, QDEntityInfo> clonedIDQDEntityMap
											) {
		// Keyed by column ID, so when two numeric criteria share a column the later one in
		// iteration order overwrites the earlier, and only its span is compared.
		HashMap<Long, CriteriaInfo> numericCriteriaIdvsCriteriaInfo = getNumericCriteriaIdvsCriteriaInfo(criteriaInfoSet);
		if(numericCriteriaIdvsCriteriaInfo.size() > 0) {
			for(MeasureInfo measureInfo : measureInfoSet) {
				Long measureColumnId = measureInfo.getMetaDataInformation().getColumnID();
				// Measures without a column ID are never removed, since the map cannot hold them
				// as a match.
				if(measureColumnId != null && numericCriteriaIdvsCriteriaInfo.containsKey(measureColumnId)) {
					Span criteriaColumnSpan = numericCriteriaIdvsCriteriaInfo.get(measureColumnId).getColumnSpan();
					if(isSameSpan(measureInfo.getColumnSpan(), criteriaColumnSpan)) {
						// The loop breaks right after removing because continuing a for-each over
						// a set that was just modified can fail on fail-fast iterators, and the
						// rule removes at most one measure per call anyway.
						measureInfoSet.remove(measureInfo);
						break;
					}
				}
			}
		}
	}

	private HashMap<Long, CriteriaInfo> getNumericCriteriaIdvsCriteriaInfo(Set<CriteriaInfo> criteriaInfoSet) {
		HashMap<Long, CriteriaInfo> numericCriteriaIdvsCriteriaInfo = new HashMap<>();
		for(CriteriaInfo criteriaInfo : criteriaInfoSet) {
			if(criteriaInfo.getQDCriteriaType() == QDCriteriaType.NUMERIC_CRITERIA) {
				// Every numeric criteria is collected, not only the one that triggered the rule in
				// applyRules.
				numericCriteriaIdvsCriteriaInfo.put(criteriaInfo.getMetaDataInformation().getColumnID(), criteriaInfo);
			}
		}
		return numericCriteriaIdvsCriteriaInfo;
	}

	private boolean isSameSpan(Span columnSpan1, Span columnSpan2) {
		// Spans match only when both are non-null and start and end agree, so [3,7) and [3,7)
		// match while [3,7) and [3,8) do not; a missing span on either side never matches, keeping
		// that measure.
		if(columnSpan1 != null && columnSpan2 != null && columnSpan1.getStart() == columnSpan2.getStart() && columnSpan1.getEnd() == columnSpan2.getEnd() ) {
			return true;
		}
		return false;
	}
}
