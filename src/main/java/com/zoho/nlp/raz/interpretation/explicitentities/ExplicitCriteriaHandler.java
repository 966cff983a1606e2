/*
 * Turns each criteria entity picked by the mapper into CriteriaInfo entries for a reports query,
 * and adds dimension or measure info when a value has to be reinterpreted. addExplicitCriteriaInfo
 * pulls the criteria, measure and dimension entities from the mapper combination. It hands each
 * criteria to handleCriteriaLocation, which looks up its QDCriteria, picks a translation type and
 * sends each value to the string, boolean or general handler. Translations are cached in the
 * caller's rawCriteriaVsTranslatedCriteria map, keyed by CriteriaContent, so the same content is
 * translated only once across calls. The general handler may convert the translated criteria to
 * fit the column's type and rewrite the QDCriteria's type before building filters. Every result
 * ends in criterionInfoSet, where equal CriteriaInfo entries are merged value by value.
 */
package com.zoho.nlp.raz.interpretation.explicitentities;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.datamodel.DataModelAPI;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.datamodel.data.ColumnData;
import com.zoho.nlp.datamodel.data.ColumnDataAPI;
import com.zoho.nlp.datamodel.meta.ColumnProperty;
import com.zoho.nlp.function.RankedFunction;
import com.zoho.nlp.mapper.EntityInfo;
import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.matchfinder.dbdata.DBDataMatch;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.dbmeta.RankStage;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.raz.EntityCategory;
import com.zoho.nlp.raz.dataholder.core.QDCriteria;
import com.zoho.nlp.raz.dataholder.core.QDCriteria.QDCriteriaType;
import com.zoho.nlp.raz.dataholder.interpreter.CriteriaInfo;
import com.zoho.nlp.raz.dataholder.interpreter.DimensionInfo;
import com.zoho.nlp.raz.dataholder.interpreter.MeasureInfo;
import com.zoho.nlp.raz.dataholder.ranking.FunctionRank;
import com.zoho.nlp.raz.function.EntityFunction;
import com.zoho.nlp.raz.function.EntityFunction.EntityFunctionType;
import com.zoho.nlp.raz.interpretation.CriteriaContent;
import com.zoho.nlp.raz.interpretation.CriteriaInReportsFormat;
import com.zoho.nlp.raz.interpretation.InterpretationEngineConstants;
import com.zoho.nlp.raz.mapper.RAZMapperUtil;
import com.zoho.nlp.raz.querydetails.RAZQDEntityType;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.translation.TranslationEngine;
import com.zoho.nlp.translation.TranslationEngine.TranslationType;
import com.zoho.nlp.translation.datastructure.StandardCriteria;
import com.zoho.nlp.translation.datastructure.date.DateCriteria;
import com.zoho.nlp.translation.datastructure.numeric.NumericCriteria;
import com.zoho.nlp.translation.datastructure.string.StringCriteria;
import com.zoho.nlp.translation.datastructure.string.StringIndvCriteria;
import com.zoho.nlp.translation.datastructure.string.StringIndvCriteria.StringIndvCriteriaType;
import com.zoho.nlp.translation.plugin.PluginFilter;
import com.zoho.nlp.translation.plugin.TranslationPlugin;
import com.zoho.nlp.translation.plugin.TranslationPlugin.ZohoPlugin;
import com.zoho.nlp.translation.plugin.reports.ReportsFilter;
import com.zoho.nlp.translation.plugin.reports.ReportsStringPlugin;
import com.zoho.nlp.translation.querydetails.TranslationQueryDetails;
import com.zoho.nlp.translation.translator.properties.date.DateProperty;
import com.zoho.nlp.util.NLPUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

/**
 * Stateless apart from the logger: every method works only on its arguments and the shared sets
 * and maps the caller passes in, so one instance can be reused across mapper combinations.
 */
public class ExplicitCriteriaHandler extends AbstractExplicitEntitiesHanlder  {
	private static final Logger LOGGER = Logger.getLogger(ExplicitCriteriaHandler.class.getName());
	/**
	 * Fills criterionInfoSet and possibly dimensionInfoSet and measureInfoSet from one mapper
	 * combination. idWiseQueryDetails must hold a QDCriteria under each criteria entity's unique
	 * ID. Translations added to rawCriteriaVsTranslatedCriteria stay there for later calls.
	 */
	public void addExplicitCriteriaInfo(MapperCombination mapperCombination,Map<Integer,QDEntityInfo> idWiseQueryDetails,Map<CriteriaContent, CriteriaInReportsFormat> rawCriteriaVsTranslatedCriteria,Set<DimensionInfo> dimensionInfoSet,Set<MeasureInfo> measureInfoSet,Set<CriteriaInfo> criterionInfoSet, Long dbID, Long clusterId) throws IOException,Exception{
		
		// The measure and dimension arrays are only passed down: getCriteriaFunction matches
		// criteria columns against the measures, and handleReportsFilter uses the sizes of both
		// arrays to decide on implicit functions.
		EntityInfo[] criteriaEntityInfoArr = RAZMapperUtil.getTargetEntityInfo(mapperCombination,RAZQDEntityType.CRITERIA);
		EntityInfo[] measureEntityInfoArr = RAZMapperUtil.getTargetEntityInfo(mapperCombination,RAZQDEntityType.MEASURE);
		EntityInfo[] dimensionEntityInfoArr = RAZMapperUtil.getTargetEntityInfo(mapperCombination,RAZQDEntityType.DIMENSION);
		
		for(EntityInfo criteriaEntityInformation : criteriaEntityInfoArr){
			handleCriteriaLocation(criteriaEntityInformation.getMetaDataInformation(),mapperCombination,dimensionInfoSet, measureInfoSet, criterionInfoSet, idWiseQueryDetails, rawCriteriaVsTranslatedCriteria,measureEntityInfoArr,dimensionEntityInfoArr, dbID, clusterId);
		}
	}
	
	/**
	 * Keeps only the mapper's ranked functions that fit the column chosen for a table-level match,
	 * and falls back to one default function at rank 0.9 when none fit. A kept 'sum' is renamed in
	 * place, so the RankedFunction object in the caller's list changes too.
	 */
	private List<RankedFunction> getTableFunctions(MetaDataInfo metaDataInfo,List<RankedFunction> existingRankedFunctions){
		
		List<RankedFunction> refinedRankedFunctions = new ArrayList<RankedFunction>();
		
		ColumnType columnType = metaDataInfo.getColumnType();
		
		ColumnProperty columnProperty = metaDataInfo.getColumnProperty();
		
		for(RankedFunction rankedFunction: existingRankedFunctions){
			
			String function = rankedFunction.getFunction();
			
			EntityFunctionType reportsFunctionType = EntityFunction.getEntityFunctionType(function);
			
			// count and distinct count ('dc') are kept for any column type.
			if(function.equals("count") || function.equals("dc")){
				refinedRankedFunctions.add(rankedFunction);
				continue;
			}
			
			if(reportsFunctionType == EntityFunctionType.MEASURE_NUMERIC_FUNCTION && (RAZUtil.isEntityTypeMeasure(columnType) || DataModelUtil.isEntityTypePercent(columnType))){
				refinedRankedFunctions.add(rankedFunction);
				continue;
			}
			
			if(reportsFunctionType == EntityFunctionType.DIMENSION_TEXT_FUNCTION && DataModelUtil.isEntityTypeText(columnType)){
				refinedRankedFunctions.add(rankedFunction);
				continue;
			}
			
			if(reportsFunctionType == EntityFunctionType.DIMENSION_DATE_FUNCTION && DataModelUtil.isEntityTypeDate(columnType)){
				refinedRankedFunctions.add(rankedFunction);
				continue;
			}

			// A 'sum' that none of the type checks above kept becomes 'count' with the same span.
			// Any other function that fails those checks is dropped.
			if(function.equals("sum")){
				rankedFunction.setFunction("count",rankedFunction.getFunctionSpan());
				refinedRankedFunctions.add(rankedFunction);
				continue;
			}
		}
		
		//No ranked function suits the column, so fall back to a default function based on the column type
		if(refinedRankedFunctions.isEmpty()){
			
			// Fallbacks: a measure or percent column that is primary or lookup gets 'count', any
			// other measure or percent column gets 'sum', and a text or date column gets 'actual'.
			// A column of any other type returns an empty list.
			if((RAZUtil.isEntityTypeMeasure(columnType) || DataModelUtil.isEntityTypePercent(columnType)) && (columnProperty == ColumnProperty.PRIMARY || columnProperty == ColumnProperty.LOOKUP)){
				
				refinedRankedFunctions.add( new RankedFunction("count",null,0.9,Boolean.TRUE));
				
			}else if(RAZUtil.isEntityTypeMeasure(columnType) || DataModelUtil.isEntityTypePercent(columnType)){
				
				refinedRankedFunctions.add( new RankedFunction("sum",null,0.9,Boolean.TRUE));
				
			}else if(RAZUtil.isEntityTypeMeasure(columnType) || DataModelUtil.isEntityTypePercent(columnType)){
				
				refinedRankedFunctions.add( new RankedFunction("dimension",null,0.9,Boolean.TRUE));
				
			}else if(DataModelUtil.isEntityTypeText(columnType) || DataModelUtil.isEntityTypeDate(columnType)){
				
				refinedRankedFunctions.add( new RankedFunction("actual",null,0.9,Boolean.TRUE));
			}
		
		}
		
		return refinedRankedFunctions;
	}
	
	
	/**
	 * Returns one span from the smallest start to the largest end of all the given spans. For
	 * example, [3,5) and [8,12) give [3,12).
	 */
	private Span getMinMaxSpanRange(Span[] criteriaValSpans){
		
		if(criteriaValSpans == null) return null;
		
		int start = Integer.MAX_VALUE; int end = -1;
		for(Span currentSpan:criteriaValSpans){
			
			if(currentSpan.getStart()< start){
				
				start = currentSpan.getStart();
			}
			
			if(currentSpan.getEnd()> end){
				
				end = currentSpan.getEnd();
			}
		}
		
		// An empty array leaves end at -1, so the result is null, as it is for a null array.
		if(start == -1 || end == -1){
			
			return null;				
		}else{
			return new Span(start, end);			
		}
		
	}
	
	/**
	 * Finds the QDCriteria for this entity by its unique ID. The cast assumes the entry stored
	 * under that ID is a QDCriteria.
	 */
	private void handleCriteriaLocation(MetaDataInfo columnDetails, MapperCombination mapperCombination,Set<DimensionInfo> dimensionInfoSet, Set<MeasureInfo> measureInfoSet,Set<CriteriaInfo> criterionInfoSet,Map<Integer,QDEntityInfo> idWiseQueryDetails,Map<CriteriaContent, CriteriaInReportsFormat> rawCriteriaVsTranslatedCriteria, EntityInfo[] measureEntityInfoArr, EntityInfo[] dimensionEntityInfoArr, Long dbID, Long clusterId) throws Exception {
		
		// The unique ID ties the mapper's metadata to its query details entry.
		Integer criteriaID = columnDetails.getUniqueID();
		
		QDCriteria qDCriteria = (QDCriteria)idWiseQueryDetails.get(criteriaID);
		
		handleCriteriaLocation(columnDetails,mapperCombination, dimensionInfoSet, measureInfoSet, criterionInfoSet, qDCriteria,rawCriteriaVsTranslatedCriteria, measureEntityInfoArr, dimensionEntityInfoArr, dbID, clusterId);
	}
	
	/**
	 * Builds criteria for one matched column or table. With values present, each value, or all
	 * date values together, becomes a CriteriaContent. The content goes to handleStringCriteria
	 * for string translation and to handleOtherCriteria for other types. With no values, a boolean
	 * column becomes a criteria on its true value. A rank-1.0 max or min function becomes a
	 * top/bottom criteria.
	 */
	public void handleCriteriaLocation(MetaDataInfo columnDetails, MapperCombination mapperCombination,Set<DimensionInfo> dimensionInfoSet, Set<MeasureInfo> measureInfoSet,Set<CriteriaInfo> criterionInfoSet,QDCriteria qDCriteria,Map<CriteriaContent, CriteriaInReportsFormat> rawCriteriaVsTranslatedCriteria, EntityInfo[] measureEntityInfoArr, EntityInfo[] dimensionEntityInfoArr, Long dbID, Long clusterId) throws Exception{
		
		Integer criteriaID = columnDetails.getUniqueID();
		
		Span matchSpan = columnDetails.getMatchSpan();
		
		String query = columnDetails.getQuery();
		
		// Read from the mapper's metadata before columnDetails may be replaced below.
		FunctionRank functionRankHolder = (FunctionRank) columnDetails.getRank(RankStage.Function);
		
		List<RankedFunction> rankedFunctions = functionRankHolder.getFunctionRank();
		
		// No column ID means the match was a whole table, so a representative column is chosen and
		// the function list is refined for it.
		if(columnDetails.getColumnID() == null){
			
			columnDetails = getBestTableColumn(columnDetails, dbID);
			//Take best function form mapper
			rankedFunctions = getTableFunctions(columnDetails,rankedFunctions);
			// The column comes from the data model, so the criteria's unique ID, match span and
			// query are copied onto it. Without this, the CriteriaInfo built later would not point
			// back to this criteria.
			columnDetails.setUniqueID(criteriaID);
			columnDetails.setMatchSpan(matchSpan);
			columnDetails.setQuery(query);
		}

		
		ColumnProperty locationColumnProperty = columnDetails.getColumnProperty();
		
		ColumnType locationColumnType = columnDetails.getColumnType();
		
		Boolean formulaColumn = isFormulaColumn(locationColumnProperty);
		
		// Inclusion starts at the engine default and is forced to false when the query marked this
		// criterion for exclusion.
		Boolean criteriaIncluded = InterpretationEngineConstants.DEFAULT_CRITERIA_INCLUSION;
		
		Boolean doesCriterionNeedToBeExclude = qDCriteria.isCriterionNeedToBeExclude();
		
		if(doesCriterionNeedToBeExclude){
			criteriaIncluded = false;
		}
		
		QDCriteriaType qdCriteriaType = qDCriteria.getCriteriaType();
		
		// Standardized and original tokens are indexed in parallel in the loop below, so the
		// original array is read at every index of the standardized one.
		String[] standardizedCriteriaTokens = concatStrValues(qDCriteria.getStandardizedTokens());
		
		Span[] criteriaValSpans = qDCriteria.getCriteriaValSpan();
		
		String[] orgCriteriaTokens = concatStrValues(qDCriteria.getOrgCriteriaTokens());
		
		// The translation type combines the query's criteria type with the column type; see
		// getTranslationType.
		TranslationType translationType = getTranslationType(qdCriteriaType,locationColumnType);
		
		// True whenever the criteria carries any column tokens, even an empty array.
		Boolean isCriteriaKey = isCriteriaKey(qDCriteria.getTokens());
		
		Span colSapn = qDCriteria.getSpan();
		
		// The branches are exclusive: values first, then a bare boolean column, then a max or min
		// function with no values.
		if(standardizedCriteriaTokens!=null && standardizedCriteriaTokens.length > 0){
			
			if(translationType == TranslationType.DATE_CRITERIA){
				//Create one span covering all the criteria value spans
				Span criteriaValSpan = getMinMaxSpanRange(criteriaValSpans);
				
				//Join all the standardized values into one date criteria, separated by ", " and " and "
				String dateCriteria = RAZUtil.joinStrings(", "," and ",standardizedCriteriaTokens);
				
				// All date values share one content with the merged span, so the whole date
				// expression is translated and filtered once instead of value by value.
				CriteriaContent dateCriteriaContent = new CriteriaContent(dateCriteria, translationType, criteriaValSpan);
				
				handleOtherCriteria(columnDetails, mapperCombination, criteriaIncluded, formulaColumn, locationColumnType, isCriteriaKey, dateCriteria, dateCriteria, qdCriteriaType, rawCriteriaVsTranslatedCriteria, rankedFunctions,translationType, dateCriteriaContent, dimensionInfoSet, measureInfoSet, criterionInfoSet, qDCriteria, measureEntityInfoArr, dimensionEntityInfoArr,colSapn, criteriaValSpan, null, dbID, clusterId);
				
			}else{
				
				for(int i=0;i<standardizedCriteriaTokens.length;i++){
					
					// A value without a matching span gets a null span.
					Span criteriaValSpan = getCriteriaValSpan(criteriaValSpans, i);
					
					CriteriaContent criteriaContent = new CriteriaContent(standardizedCriteriaTokens[i], translationType, criteriaValSpan);
					
					if(translationType == TranslationType.STRING_CRITERIA){
						
						// String criteria pass the original token as the value to translate, and
						// the standardized token only through criteriaContent.
						handleStringCriteria(columnDetails ,criteriaIncluded, formulaColumn, locationColumnType, isCriteriaKey,orgCriteriaTokens[i],qdCriteriaType,rawCriteriaVsTranslatedCriteria,criteriaContent, criterionInfoSet,colSapn, null, criteriaValSpan, null,dbID, clusterId);
						
					}else{
						
						handleOtherCriteria(columnDetails, mapperCombination, criteriaIncluded, formulaColumn, locationColumnType,isCriteriaKey, standardizedCriteriaTokens[i], orgCriteriaTokens[i], qdCriteriaType, rawCriteriaVsTranslatedCriteria, rankedFunctions, translationType, criteriaContent, dimensionInfoSet, measureInfoSet, criterionInfoSet, qDCriteria, measureEntityInfoArr, dimensionEntityInfoArr,colSapn, criteriaValSpan, null, dbID, clusterId);
						
					}
				}
			}
		}else if(locationColumnType!=null && locationColumnType == ColumnType.BOOLEAN){
			//Case : it is not criteria value its just column name. It means user expect all the true values of boolean column. it and it will be criteria lie criteria_column_name = 'truevalue'
			
			handleBooleanCriteria(columnDetails, criteriaIncluded, formulaColumn, locationColumnType,isCriteriaKey,qdCriteriaType, rawCriteriaVsTranslatedCriteria,criterionInfoSet,colSapn,null,null,null, dbID, clusterId);

		}else if(functionRankHolder.getRank()!=null && functionRankHolder.getRank().doubleValue() == 1.0){
			
			// Reached only when there are no values, the column is not boolean and the function
			// rank is exactly 1.0.
			List<RankedFunction> rankedFunctionList = functionRankHolder.getFunctionRank();
			
			for(RankedFunction rankedFunction: rankedFunctionList){
				
				String function = rankedFunction.getFunction();
				
				Span functionSpan = rankedFunction.getFunctionSpan();
				
				if(function == null) continue;
				
				// max and min become top/bottom criteria: the function name is the criteria text,
				// and the function's span is the value span.
				if(function.equals("max") || function.equals("min")){
					
					CriteriaContent criteriaContent = new CriteriaContent(rankedFunction.getFunction(), TranslationType.TOP_BOTTOM_CRITERIA, functionSpan);
					
					handleOtherCriteria(columnDetails, mapperCombination, criteriaIncluded, formulaColumn, locationColumnType, isCriteriaKey, rankedFunction.getFunction(), rankedFunction.getFunction(), qdCriteriaType, rawCriteriaVsTranslatedCriteria, rankedFunctions,TranslationType.TOP_BOTTOM_CRITERIA, criteriaContent, dimensionInfoSet, measureInfoSet, criterionInfoSet, qDCriteria, measureEntityInfoArr, dimensionEntityInfoArr,colSapn, functionSpan, null,dbID, clusterId);
				}
			}
		}
	}
	
	/**
	 * Turns a bare mention of a boolean column into an equals criteria on that column's true
	 * value. Nothing is added if no column can be found or no true value is known.
	 */
	private void handleBooleanCriteria(MetaDataInfo columnDetails,Boolean criteriaIncluded,Boolean formulaColumn,ColumnType locationColumnType,Boolean isCriteriaKey,QDCriteriaType qdCriteriaType,Map<CriteriaContent, CriteriaInReportsFormat> rawCriteriaVsTranslatedCriteria,Set<CriteriaInfo> criterionInfoSet,Span colSapn,Span functionSpan,Span negationSpan,Span criteriaValSpan,Long dbID, Long clusterId) throws Exception{
		
		if(columnDetails.getColumnID() == null){

			columnDetails = getBestTableColumn(columnDetails, dbID);				    
		}
		
		if(columnDetails != null){

			// The true value is read from the column's data, and a null result adds nothing.
			String columnData = ReportsStringPlugin.getBooleanTrueValue(columnDetails,dbID, clusterId);
		
			if(columnData != null){
				
				// The true value is handled like any other string value.
				CriteriaContent criteriaContent = new CriteriaContent(columnData, TranslationType.STRING_CRITERIA, criteriaValSpan);
				
				handleStringCriteria(columnDetails, criteriaIncluded, formulaColumn, locationColumnType, isCriteriaKey, columnData, qdCriteriaType, rawCriteriaVsTranslatedCriteria, criteriaContent, criterionInfoSet, colSapn, functionSpan, criteriaValSpan, negationSpan, dbID, clusterId);
			}
		}		
	}
	
	/**
	 * Returns the span at the index, or null when the array is null or too short. For example,
	 * index 2 of a two-span array gives null.
	 */
	private Span getCriteriaValSpan(Span[] spans,int index) {
		
		if(spans == null) return null;
		
		if(index < spans.length){
			return spans[index];
		}
		
		return null;
	}
	
	/**
	 * Picks the column that stands for a whole table: the first primary column, else the first
	 * lookup column, else the first column of all of its columns. An empty table or any exception
	 * gives null; the exception is logged.
	 */
	private MetaDataInfo getBestTableColumn(MetaDataInfo table,Long dbID){
		
		try{
						
			MetaDataInfo[] primaryColumns = DataModelAPI.getPrimaryColumns(dbID, table.getClusterID(), table.getTableID());
			
			MetaDataInfo[] lookupColumns = DataModelAPI.getLookupColumns(dbID, table.getClusterID(), table.getTableID());
		
			// Primary columns are preferred over lookup columns even when both exist.
			if(primaryColumns.length > 0){
				
				return primaryColumns[0];
			
			}else if(lookupColumns.length > 0){
				
				return lookupColumns[0];
			
			}else{
				
				// All columns are fetched only when the table has neither primary nor lookup
				// columns.
				MetaDataInfo[] tableColumns = DataModelAPI.getAllColumnsFromTable(dbID, table.getClusterID(), table.getTableID(),Boolean.TRUE);
				if(tableColumns.length > 0){
					return tableColumns[0];
				}
			}
		
		} catch (Exception e) {
			
			LOGGER.log(Level.SEVERE, "Exception occured",e);
		}
		return null;
	}
	
	
	/**
	 * True when any ranked function has a rank of exactly 1.0, and false for a null or empty list.
	 */
	private Boolean hasExplicitMeasureFunction(List<RankedFunction> rankedFunctions){
		
		if(rankedFunctions != null){
			
			for(RankedFunction rankedFunction: rankedFunctions){
				
				if(rankedFunction.getFunctionRank().equals(1.0)){
					
					return Boolean.TRUE;
				}
			}
		}
		
		return Boolean.FALSE;
	}
	
	/**
	 * True only for PRIMARY or LOOKUP column properties. A null property gives false.
	 */
	private Boolean isPrimaryOrLookupColumn(MetaDataInfo metaDataInfo){
		
		ColumnProperty columnProperty = metaDataInfo.getColumnProperty();
		
		if(columnProperty == ColumnProperty.PRIMARY || columnProperty == ColumnProperty.LOOKUP){
			
			return Boolean.TRUE;
		}
		
		return Boolean.FALSE;
	}
	
	/**
	 * Translates one value, adapts the translated criteria and filters when the column's type
	 * differs from the translation type, then turns each reports filter into a CriteriaInfo. The
	 * conversions change the shared QDCriteria's type, and sometimes its metadata candidates, so
	 * later readers of the query details see the new interpretation.
	 */
	private void handleOtherCriteria(MetaDataInfo columnDetails, MapperCombination mapperCombination,Boolean criteriaIncluded,Boolean formulaColumn,ColumnType locationColumnType,Boolean isCriteriaKey, String stdCriteria, String orgCriteria, QDCriteriaType qdCriteriaType, Map<CriteriaContent, CriteriaInReportsFormat> rawCriteriaVsTranslatedCriteria, List<RankedFunction> rankedFunctions, TranslationType translationType, CriteriaContent criteriaContent,Set<DimensionInfo> dimensionInfoSet,Set<MeasureInfo> measureInfoSet,Set<CriteriaInfo> criterionInfoSet, QDCriteria qDCriteria, EntityInfo[] measureEntityInfoArr, EntityInfo[] dimensionEntityInfoArr,Span colSapn,Span criteriaValSpan,Span negationSpan, Long dbID, Long clusterId) throws Exception{
		
		// Must run before the cache lookup below: it fills the cache for this content when
		// translation succeeds.
		updateTransCriteria(rawCriteriaVsTranslatedCriteria, stdCriteria, translationType, criteriaContent);
		
		ReportsFilter[] reportsFilters = null;
		
		StandardCriteria transCriteria = null;
		
		Span[] criteriaNERSpans = null;
		
		String[] transCriteriaTokens = null;
		
		Span colSpan = qDCriteria.getSpan();
		
		// If translation failed, the filters and criteria stay null, and nothing is added unless a
		// conversion below builds filters.
		if(rawCriteriaVsTranslatedCriteria.containsKey(criteriaContent)){
			
			CriteriaInReportsFormat criteriaInReportsFormat = rawCriteriaVsTranslatedCriteria.get(criteriaContent);
			
			reportsFilters = criteriaInReportsFormat.getReportsCriteriaValue();
			transCriteria = criteriaInReportsFormat.getTransCriteria();
			criteriaNERSpans = criteriaInReportsFormat.getNERSpans();
			transCriteriaTokens = criteriaInReportsFormat.getTokens();
		}
		
			
		// Kept so the column used for the filters can be given this criteria's unique ID again at
		// the end.
		Integer criteriaUniqueID = columnDetails.getUniqueID();
		
		MetaDataInfo clonedColumnDetails = columnDetails.clone();
		
		if(clonedColumnDetails!=null){
				
				// Numeric column, date criteria: the date is turned into a numeric filter, and the
				// criteria type becomes NUMERIC both in the shared QDCriteria and locally, so the
				// CriteriaInfo carries the new type.
				if(DataModelUtil.isEntityTypeNumeric(clonedColumnDetails.getColumnType()) && translationType == TranslationType.DATE_CRITERIA){
					
					transCriteria = RAZUtil.convertDateToNumericFilter((DateCriteria) transCriteria, criteriaNERSpans, transCriteriaTokens);
					
					TranslationPlugin translationPlugin = new TranslationPlugin();
					
					// Filters are rebuilt from the converted criteria using the current time zone
					// and locale, and they replace the cached ones only for this call.
					reportsFilters =  (ReportsFilter[])translationPlugin.transformFilter(ZohoPlugin.ZOHO_REPORTS, transCriteria,NLPUtil.getTimeZone(),NLPUtil.getLocale());
					
					qDCriteria.setQDCriteriaType(QDCriteriaType.NUMERIC_CRITERIA);
					
					qdCriteriaType = QDCriteriaType.NUMERIC_CRITERIA;
					
				}else if(DataModelUtil.isEntityTypeNumeric(clonedColumnDetails.getColumnType()) && translationType == TranslationType.STRING_CRITERIA){
					
					// Numeric column, string criteria: the text is first tried as a numeric
					// filter.
					transCriteria = RAZUtil.convertStringToNumericFilter((StringCriteria) transCriteria);
										
					if(transCriteria != null){
						
						TranslationPlugin translationPlugin = new TranslationPlugin();
						
						reportsFilters =  (ReportsFilter[])translationPlugin.transformFilter(ZohoPlugin.ZOHO_REPORTS, transCriteria,NLPUtil.getTimeZone(),NLPUtil.getLocale());
					
						qDCriteria.setQDCriteriaType(QDCriteriaType.NUMERIC_CRITERIA);
						
						qdCriteriaType = QDCriteriaType.NUMERIC_CRITERIA;
						
					}else{						
						
						// The string is not numeric, so the column is recorded as a dimension, and
						// the value is looked up as exact data in the database's columns. The
						// cached string filters are still applied to this column below.
						Set<EntityCategory> possibleEntityCategories = new HashSet<EntityCategory>();
						
						possibleEntityCategories.add(EntityCategory.DIMENSION);
						
						createAndAddDimMeaInfo(columnDetails,dimensionInfoSet, measureInfoSet, rankedFunctions, possibleEntityCategories, dbID);
						
						DBDataMatch[] dataMatches = ColumnDataAPI.getDataMatches(stdCriteria,dbID,clusterId);
						
						DBDataMatch[] exactDataMatches = RAZUtil.getExactlyMatchedDataMatches(dataMatches);
						
						Set<IDHolder> colIDS = RAZUtil.getIDHolders(exactDataMatches);
						
						// Only a single exactly matching column moves the QDCriteria to that
						// column as a string criteria. With no match or several matches, the
						// QDCriteria is left unchanged.
						if(colIDS!=null && colIDS.size() == 1){
						
							MetaDataInfo[] metaDataInfoArr = DataModelAPI.getMetaCandidates(colIDS, dbID, clusterId);
								
							qDCriteria.setMetaDataInformation(metaDataInfoArr);
							
							qDCriteria.setQDCriteriaType(QDCriteriaType.STRING_CRITERIA);
							
							qdCriteriaType = QDCriteriaType.STRING_CRITERIA;

						}
					}
					
				}else if(DataModelUtil.isEntityTypeText(clonedColumnDetails.getColumnType()) && translationType == TranslationType.DATE_CRITERIA){

					//add dimension and measure for date to string... and lookup column is required
					
					Set<EntityCategory> possibleEntityCategories = new HashSet<EntityCategory>();
					
					// Text column, date criteria: the column is still recorded as a dimension.
					possibleEntityCategories.add(EntityCategory.DIMENSION);
					
					createAndAddDimMeaInfo(columnDetails,dimensionInfoSet, measureInfoSet, rankedFunctions, possibleEntityCategories,dbID);
					
					MetaDataInfo bestMetaDataColumn = RAZUtil.getBestDateColumn(mapperCombination, dbID, clusterId);
					
					// Without a date column in the combination, the date is rewritten as a string
					// filter on the text column. With a date column, that column replaces the
					// clone, and the cached date filters are applied to it.
					if(bestMetaDataColumn ==null){
						
						transCriteria = RAZUtil.convertDateToStringFilter((DateCriteria) transCriteria, criteriaNERSpans, transCriteriaTokens, stdCriteria,orgCriteria,clonedColumnDetails , dbID, clusterId);
				
						TranslationPlugin translationPlugin = new TranslationPlugin();
						
						reportsFilters =  (ReportsFilter[])translationPlugin.transformFilter(ZohoPlugin.ZOHO_REPORTS, transCriteria,NLPUtil.getTimeZone(),NLPUtil.getLocale());
					
						qDCriteria.setQDCriteriaType(QDCriteriaType.STRING_CRITERIA);
						
						qdCriteriaType = QDCriteriaType.STRING_CRITERIA;
					}else{
						
						clonedColumnDetails = bestMetaDataColumn;
					}
					
				}else if(DataModelUtil.isEntityTypeText(clonedColumnDetails.getColumnType()) && translationType == TranslationType.NUMERIC_CRITERIA){
					
					// Text column, numeric criteria: converted to a string filter only when no
					// function has rank 1.0 and the column is neither primary nor lookup.
					// Otherwise the numeric filters are applied to the text column as they are.
					if(!hasExplicitMeasureFunction(rankedFunctions) && !isPrimaryOrLookupColumn(clonedColumnDetails)){
					
						//if no explicit fn and not a primary or lookup column, convert the filter to a string filter
						transCriteria = RAZUtil.convertNumericToStringFilter((NumericCriteria) transCriteria, stdCriteria, orgCriteria, clonedColumnDetails, dbID, clusterId);
					
						TranslationPlugin translationPlugin = new TranslationPlugin();
						
						reportsFilters =  (ReportsFilter[])translationPlugin.transformFilter(ZohoPlugin.ZOHO_REPORTS, transCriteria,NLPUtil.getTimeZone(),NLPUtil.getLocale());
					
						qDCriteria.setQDCriteriaType(QDCriteriaType.STRING_CRITERIA);
						
						qdCriteriaType = QDCriteriaType.STRING_CRITERIA;
					}
					
				}else if(DataModelUtil.isEntityTypeDate(clonedColumnDetails.getColumnType()) && translationType == TranslationType.STRING_CRITERIA){
					
					// Date column, string criteria: the text is first tried as a date filter.
					transCriteria = RAZUtil.convertStringToDateFilter((StringCriteria) transCriteria,stdCriteria,clonedColumnDetails, dbID);
					
					if(transCriteria != null){
						
						TranslationPlugin translationPlugin = new TranslationPlugin();
						
						reportsFilters =  (ReportsFilter[])translationPlugin.transformFilter(ZohoPlugin.ZOHO_REPORTS, transCriteria,NLPUtil.getTimeZone(),NLPUtil.getLocale());
					
						qDCriteria.setQDCriteriaType(QDCriteriaType.DATE_CRITERIA);
						
						qdCriteriaType = QDCriteriaType.DATE_CRITERIA;

					}else{
						
						// The string is not a date, so the same single exact-match lookup as in
						// the numeric case can move the QDCriteria to another column, here without
						// recording a dimension.
						DBDataMatch[] dataMatches = ColumnDataAPI.getDataMatches(stdCriteria,dbID,clusterId);
						
						DBDataMatch[] exactDataMatches = RAZUtil.getExactlyMatchedDataMatches(dataMatches);
						
						Set<IDHolder> colIDS = RAZUtil.getIDHolders(exactDataMatches);
						
						if(colIDS!=null && colIDS.size() == 1){
						
							MetaDataInfo[] metaDataInfoArr = DataModelAPI.getMetaCandidates(colIDS, dbID, clusterId);
								
							qDCriteria.setMetaDataInformation(metaDataInfoArr);
							
							qDCriteria.setQDCriteriaType(QDCriteriaType.STRING_CRITERIA);
							
							qdCriteriaType = QDCriteriaType.STRING_CRITERIA;

						}
					}
					
				}else if(DataModelUtil.isEntityTypeDate(clonedColumnDetails.getColumnType()) && translationType == TranslationType.NUMERIC_CRITERIA){

					// Date column, numeric criteria: the number is read as a date filter, and the
					// criteria type becomes DATE.
					transCriteria = RAZUtil.convertNumericToDateFilter((StringCriteria) transCriteria,stdCriteria, clonedColumnDetails, dbID);
					
					TranslationPlugin translationPlugin = new TranslationPlugin();
					
					reportsFilters =  (ReportsFilter[])translationPlugin.transformFilter(ZohoPlugin.ZOHO_REPORTS, transCriteria,NLPUtil.getTimeZone(),NLPUtil.getLocale());
				
					qDCriteria.setQDCriteriaType(QDCriteriaType.DATE_CRITERIA);
					
					qdCriteriaType = QDCriteriaType.DATE_CRITERIA;

				}
				
				// The column that gets the filters, whether the clone or the best date column,
				// must carry this criteria's unique ID, because addToCriteriaInfoList records that
				// ID.
				clonedColumnDetails.setUniqueID(criteriaUniqueID);
							
				handleReportsFilters(reportsFilters, clonedColumnDetails, criteriaIncluded, formulaColumn, locationColumnType, isCriteriaKey, qdCriteriaType, rankedFunctions, dimensionInfoSet, measureInfoSet, criterionInfoSet,transCriteria, measureEntityInfoArr, dimensionEntityInfoArr,colSpan,criteriaValSpan,negationSpan);
		}
	}
	
	/**
	 * Builds one EQUALS string criteria per value, in array order. For example, ["A","B"] gives
	 * two EQUALS criteria.
	 */
	private StringCriteria getStringCriteria(String[] dataArr) {
		
		List<StringIndvCriteria> stringIndvCriteriaList  = new ArrayList<StringIndvCriteria>();
		
		for(String data : dataArr){
			
			StringIndvCriteria stringIndvCriteria = new StringIndvCriteria();
			
			stringIndvCriteria.setStringValue(data);
			
			stringIndvCriteria.setStringIndvCriteriaType(StringIndvCriteriaType.EQUALS);
			
			stringIndvCriteriaList.add(stringIndvCriteria);
		}
		
		StringCriteria stdCriteria = new StringCriteria();
		
		stdCriteria.setStringCriteria(stringIndvCriteriaList.toArray(new StringIndvCriteria[stringIndvCriteriaList.size()]));
		
		return stdCriteria;
	}
	
	/**
	 * Adds a string criteria for one value. If the mapper already matched actual column data,
	 * those values are used directly as equals values. Otherwise the value is translated and
	 * expanded against the column's data. A table-level match is first replaced by its best
	 * column.
	 */
	private void handleStringCriteria(MetaDataInfo columnDetails,Boolean criteriaIncluded,Boolean formulaColumn,ColumnType locationColumnType, Boolean isCriteriaKey, String criteriaValue,QDCriteriaType qdCriteriaType,Map<CriteriaContent, CriteriaInReportsFormat> rawCriteriaVsTranslatedCriteria,CriteriaContent criteriaContent,Set<CriteriaInfo> criterionSet,Span colSapn,Span functionSpan,Span criteriaValSpan,Span negationSpan, Long dbID, Long clusterId) throws Exception{
		
		if(columnDetails.getColumnID() == null){
			columnDetails = getBestTableColumn(columnDetails, dbID);
		}
				
		if(columnDetails!=null){
			
			// Values the mapper matched in the column's data. The length is read below, so this
			// must not be null.
			String[] columnDataUsed = columnDetails.getColumnDataUsed();
		
			Double functionRank = InterpretationEngineConstants.EXACT_EXPLICIT_FUNCTION;
		
			String function = "actual";
			
			ColumnType columnType = columnDetails.getColumnType();
			
			String criteriaType = "individualvalues";
			
			// With matched data, no translation is needed: the data becomes 'individualvalues'
			// with function 'actual', and the original-data flag is TRUE.
			if(columnDataUsed.length>0){
				
				createAndAddCriteriaInfo(columnDetails,function,new LinkedHashSet<String>(Arrays.asList(columnDataUsed)),criteriaType,criteriaIncluded,formulaColumn,locationColumnType,isCriteriaKey,functionRank,qdCriteriaType,criterionSet,getStringCriteria(columnDataUsed),colSapn,functionSpan,criteriaValSpan,negationSpan,Boolean.TRUE);
				
			}else{
				
				//For boolean columns, map the criteria value to the column's true or false data
				if(columnType == ColumnType.BOOLEAN){
					
					// When allowed, the spoken value is swapped for the column's own true or false
					// data before translation.
					if(RAZUtil.canUseDefaultValuesForBooleanColumn()){
						criteriaValue = ReportsStringPlugin.getBooleanColumnData(criteriaValue, columnDetails, dbID, clusterId);
					}
				}
				
				Set<String> criteriaValues = convertStringToSet(criteriaValue);
			
				// Translates only if this content has not been translated before, so a cached
				// result wins over the value passed here.
				updateTransCriteria(rawCriteriaVsTranslatedCriteria, criteriaValue, TranslationType.STRING_CRITERIA,criteriaContent);
		
				// Checked on the raw value set: for example, 'abc' on a number column is rejected
				// before any expansion.
				Boolean isValidReportsFilter = isValidReportsFilter(columnType, criteriaType,criteriaValues);
		
				if(isValidReportsFilter){
					
					StandardCriteria transCriteria = null;
					
					if(rawCriteriaVsTranslatedCriteria.containsKey(criteriaContent)){
						
						transCriteria = rawCriteriaVsTranslatedCriteria.get(criteriaContent).getTransCriteria();
					}
					
					// A failed translation leaves no cached criteria, and then nothing is added.
					if(transCriteria != null){
						updateStringCriteriaValues(columnDetails,function,criteriaType,transCriteria,criteriaIncluded,formulaColumn,columnType,isCriteriaKey,functionRank,qdCriteriaType,criterionSet,transCriteria,colSapn,functionSpan,criteriaValSpan,negationSpan,dbID, clusterId);
					}
				}
			}
		}
	}
	
	/**
	 * Expands each part of a translated string criteria into concrete column values and adds one
	 * CriteriaInfo holding all of them. EQUALS keeps the value. STARTS_WITH, ENDS_WITH and
	 * CONTAINS pull the matching distinct values from the column.
	 */
	private void updateStringCriteriaValues(MetaDataInfo metaDataInfo,String function,String criteriaType,StandardCriteria stdCriteria,Boolean criteriaIncluded,Boolean formulaColumn,ColumnType columnType,Boolean isCriteriaKey,Double functionRank,QDCriteriaType qdCriteriaType,Set<CriteriaInfo> criterionSet,StandardCriteria transCriteria,Span colSapn,Span functionSpan,Span criteriaValSpan,Span negationSpan, Long dbID, Long clusterId){
		
		StringCriteria stringCriteria = (StringCriteria)stdCriteria;
		
		StringIndvCriteria[] stringIndvCriteriaArr = stringCriteria.getStringCriteria();
		
		Set<String> criteriaValues = new LinkedHashSet<String>();
		
		Set<IDHolder> idHolderSet = new LinkedHashSet<IDHolder>();	
		
		// The starts-with lookup takes a set of columns; only this column is asked for.
		idHolderSet.add(metaDataInfo.getIDHolder());
		
		Boolean orgDataAdded = Boolean.FALSE;
		
		for(StringIndvCriteria stringIndvCriteria : stringIndvCriteriaArr ){
			
			Boolean tempCriteriaIncluded = stringIndvCriteria.isCriteriaIncluded();
			
			StringIndvCriteriaType stringIndvCriteriaType = stringIndvCriteria.getStringIndvCriteriaType();
			
			String value = stringIndvCriteria.getStringValue();
			
			// Once inclusion is false it stays false; while it is TRUE it takes each part's own
			// flag. For example, TRUE with parts TRUE then FALSE ends as FALSE.
			if(Objects.equals(criteriaIncluded, Boolean.TRUE)){
				
				criteriaIncluded = tempCriteriaIncluded;
			}
			
			if(stringIndvCriteriaType!=null){
				
				switch(stringIndvCriteriaType){
					
					case EQUALS	:
					
						criteriaValues.add(stringIndvCriteria.getStringValue());
					
					break;
					
					case STARTS_WITH :
						
						// Matching values come back per column, and only this column's set is
						// read. No match is skipped.
						Map<IDHolder, Set<String>> idHolderVSDataMap = ColumnDataAPI.getColumnDataThatStartWith(value, idHolderSet,dbID,clusterId );
						
						Set<String> startsWithData = idHolderVSDataMap.get(metaDataInfo.getIDHolder());
						
						if(startsWithData!=null){
							criteriaValues.addAll(startsWithData);
						}
						
						// Set for every STARTS_WITH part, even when no data matched, and passed on
						// as the original-data flag.
						orgDataAdded = Boolean.TRUE;
						
					break;
					
					case ENDS_WITH : 
						
						// Unlike STARTS_WITH, this lookup and the CONTAINS one leave the
						// original-data flag untouched.
						Set<String> endsWithData = getStringColumnDataThatEndsWith(metaDataInfo, value, dbID, clusterId);

						if(endsWithData!= null){
							criteriaValues.addAll(endsWithData);
						}
						
					break;
						
					case CONTAINS : 

						Set<String> containsData = getStringColumnDataThatContains(metaDataInfo, value,dbID, clusterId);

						if(containsData!= null){
							criteriaValues.addAll(containsData);
						}
					
					break;
						
					// Any other part type, or a null type, adds no values.
					default : break;
				}
			}
		}
		
		// Runs even when no value matched, so an empty value set can be added.
		createAndAddCriteriaInfo(metaDataInfo,function,criteriaValues,criteriaType,criteriaIncluded,formulaColumn,columnType,isCriteriaKey,functionRank,qdCriteriaType,criterionSet,transCriteria,colSapn,functionSpan,criteriaValSpan,negationSpan,orgDataAdded);
	}
	
	/**
	 * Returns the column's distinct values that end with the query, ignoring case but keeping each
	 * value's own case. For example, 'TON' over ["Boston","Austin"] gives "Boston". It returns an
	 * empty set, never null.
	 */
	private Set<String> getStringColumnDataThatEndsWith(MetaDataInfo metaDataInfo,String query,Long dbID,Long clusterId){
		
		Set<String> endsWithData = new LinkedHashSet<String>();
		
		String lowerCasedQuery = RAZUtil.convertToLowerCase(query);
		
		ColumnData columnData = ColumnDataAPI.getColumnData(metaDataInfo.getIDHolder(), Boolean.TRUE,dbID,clusterId);
		
		if(columnData!=null){
			
			String[] distinctData = columnData.getDistinctData();
			//Check only columns whose distinct data is small enough for the ends with check
			Integer maxDataForEndsContiansCheck = RAZUtil.getMaxDataForEndsContainsCheck();
			
			// Columns with more distinct values than the configured limit are not scanned at all,
			// so they give an empty set.
			if(distinctData!= null && distinctData.length <= maxDataForEndsContiansCheck){
				
				for(String data : distinctData){
					
					String lowerCasedData = RAZUtil.convertToLowerCase(data);
					
					if(lowerCasedData.endsWith(lowerCasedQuery)){
						
						endsWithData.add(data);
					}
				}
			}
		}
		
		return endsWithData;
	}
	
	/**
	 * Same as the ends-with search but matching anywhere in the value. For example, 'ost' over
	 * ["Boston","Austin"] gives "Boston". It is bounded by the same distinct-value limit.
	 */
	private Set<String> getStringColumnDataThatContains(MetaDataInfo metaDataInfo,String query,Long dbID,Long clusterId){
		
		Set<String> dataContains = new LinkedHashSet<String>();
		
		String lowerCasedQuery = RAZUtil.convertToLowerCase(query);
		
		ColumnData columnData = ColumnDataAPI.getColumnData(metaDataInfo.getIDHolder(), Boolean.TRUE,dbID,clusterId);
		
		if(columnData!=null){
			
			String[] distinctData = columnData.getDistinctData();
			
			//Check only columns whose distinct data is small enough for the contains check
			Integer maxDataForEndsContiansCheck = RAZUtil.getMaxDataForEndsContainsCheck();

			if(distinctData!= null && distinctData.length <= maxDataForEndsContiansCheck){
				for(String data : distinctData){
					
					String lowerCasedData = RAZUtil.convertToLowerCase(data);
					
					// Both sides are lowercased by the same helper, so case never blocks a match.
					if(lowerCasedData.contains(lowerCasedQuery)){
						
						dataContains.add(data);
					}
				}
			}
		}
		
		return dataContains;
	}
	
	//Given array of reports filter and create criteria info for each reports filter 
	private void handleReportsFilters(ReportsFilter[] reportsFilters,MetaDataInfo columnDetails,Boolean criteriaIncluded,Boolean formulaColumn,ColumnType locationColumnType,Boolean isCriteriaKey,QDCriteriaType criteriaType,List<RankedFunction> rankedFunctions,Set<DimensionInfo> dimensionInfoSet,Set<MeasureInfo> measureInfoSet, Set<CriteriaInfo> criterionInfoSet, StandardCriteria transCriteria, EntityInfo[] measureEntityInfoArr, EntityInfo[] dimensionEntityInfoArr,Span colSapn,Span criteriaValSpan,Span negationSpan){

		// A null array, for example from a failed translation, adds nothing.
		if(reportsFilters!= null){
			for(ReportsFilter reportsFilter : reportsFilters){
			
				handleReportsFilter(reportsFilter,columnDetails,criteriaIncluded,formulaColumn,locationColumnType,isCriteriaKey,criteriaType,rankedFunctions,dimensionInfoSet,measureInfoSet,criterionInfoSet, transCriteria, measureEntityInfoArr, dimensionEntityInfoArr,colSapn,criteriaValSpan,negationSpan);
			}
		}
	}
	
	//Call translate method from translation engine and update criteriaVSReportsFilter maintained only for reports
	private void updateTransCriteria(Map<CriteriaContent, CriteriaInReportsFormat> rawCriteriaVsTranslatedCriteria,String rawCriteriaTokens,TranslationType translationType,CriteriaContent criteriaContent) throws Exception{
		
		// Translation happens at most once per content. A failed translation stores nothing, so
		// callers treat a missing key as failure and a later call will try again.
		if(!rawCriteriaVsTranslatedCriteria.containsKey(criteriaContent)){
			
			// The date property carries the current time zone and locale, so relative dates are
			// read in the user's settings.
			DateProperty dateProperty = new DateProperty(NLPUtil.getTimeZone(),NLPUtil.getLocale());
			
			TranslationEngine translationEngine = new TranslationEngine(ZohoPlugin.ZOHO_REPORTS, dateProperty);

			TranslationQueryDetails transaltionQueryDetails = translationEngine.translate(rawCriteriaTokens, translationType);
			
			if(transaltionQueryDetails!=null){

				PluginFilter[] pluginFilters = transaltionQueryDetails.getPluginFilters();
			
				// Only a result with criteria is cached. Plugin filters may be null, and then the
				// cached filter array stays null.
				if(transaltionQueryDetails.getCriteria()!=null){
				
					StandardCriteria transCriteria = transaltionQueryDetails.getCriteria();
					
					ReportsFilter[] reportsFilters = null; 
					
					if(pluginFilters!=null){
					
						// The engine was built for the reports plugin, so its filters are stored
						// as reports filters.
						reportsFilters = (ReportsFilter[])pluginFilters;
					}
					
					CriteriaInReportsFormat criteriaInReportsFormat = new CriteriaInReportsFormat(reportsFilters, transCriteria, transaltionQueryDetails.getNERTags(), transaltionQueryDetails.getChunkTags(), transaltionQueryDetails.getTokens());
	
					rawCriteriaVsTranslatedCriteria.put(criteriaContent, criteriaInReportsFormat);
					
				}else{
					
					LOGGER.log(Level.WARNING, "Ignoring the criteria because Translation Engine failed to translate it");
				}
			}
		}
	}
	
	/**
	 * For a numeric criteria whose function is not exactly explicit, returns the top-ranked
	 * function of the measure entity on the same column, so the filter uses the function the user
	 * asked for on that measure. In every other case, and on any exception (which is logged), the
	 * existing function is kept.
	 */
	private String getCriteriaFunction(String existingFunction,Double functionRank,StandardCriteria transCriteria, EntityInfo[] measureEntityInfoArr,MetaDataInfo criteriaMetaDataInfo){
		
		try{
			IDHolder criteriaIDHolder = criteriaMetaDataInfo.getIDHolder();
			
			//For numeric criteria without an explicit function, use the first ranked function of the matching measure
			if(!functionRank.equals(InterpretationEngineConstants.EXACT_EXPLICIT_FUNCTION) && transCriteria!=null && transCriteria instanceof NumericCriteria){
				
				for(EntityInfo entityInfo : measureEntityInfoArr){
		
					MetaDataInfo metaDataInfo = entityInfo.getMetaDataInformation();
		
					IDHolder measureIDHolder = metaDataInfo.getIDHolder();
					
					FunctionRank functionRankHolder = (FunctionRank) metaDataInfo.getRank(RankStage.Function);
					
					// Columns are matched by IDHolder equality, and measures without function
					// ranking are skipped.
					if(functionRankHolder != null && criteriaIDHolder.equals(measureIDHolder)){
						
						List<RankedFunction> rankedFunList = functionRankHolder.getFunctionRank();
						
						// The first measure on the same column with a non-empty ranking decides;
						// later measures are not checked.
						if(rankedFunList.size() > 0){
							
							return rankedFunList.get(0).getFunction();
						}
					}
				}
			}
			return existingFunction;
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception occured while finding the function for filter",e);
			return existingFunction;
		}
	}
	
	//Function to create criteria info if its satisfies the condition to use reports filter
	private void handleReportsFilter(ReportsFilter reportsFilter,MetaDataInfo columnDetails,Boolean criteriaIncluded,Boolean formulaColumn,ColumnType locationColumnType,Boolean isCriteriaKey,QDCriteriaType qdCriteriaType,List<RankedFunction> rankedFunctions,Set<DimensionInfo> dimensionInfoSet,Set<MeasureInfo> measureInfoSet, Set<CriteriaInfo> criterionSet,StandardCriteria transCriteria, EntityInfo[] measureEntityInfoArr, EntityInfo[] dimensionEntityInfoArr,Span colSapn,Span criteriaValSpan,Span negationSpan){
		
		// A function set by the filter itself is used as is, at exact explicit rank and with no
		// span.
		String function = reportsFilter.getFunction();	
		
		Span functionSpan = null;
		
		Double functionRank = InterpretationEngineConstants.EXACT_EXPLICIT_FUNCTION;
			
		String criteriaType = reportsFilter.getFilterType();
			
		// The filter's value string is split into the value set that is checked and stored.
		Set<String> criteriaValues = convertStringToSet(reportsFilter.getValue());
		
		ColumnType columnType = columnDetails.getColumnType();
		
		// With no filter function, the column's first ranked function gives the function, its rank
		// and its span.
		if(function == null){
			
			//Set the first ranked function
			if(rankedFunctions.size() > 0){
					
				function = rankedFunctions.get(0).getFunction();
				functionRank = rankedFunctions.get(0).getFunctionRank();
				functionSpan = rankedFunctions.get(0).getFunctionSpan();
				Boolean isDefaultFunction = rankedFunctions.get(0).isDefaultFunction();
				
				// The measure's function may replace the ranked one, while the ranked function's
				// rank and span are kept.
				function = getCriteriaFunction(function,functionRank,transCriteria,measureEntityInfoArr,columnDetails);
				
				// Implicit rule for non-explicit ranks: either a default function on a top/bottom
				// criteria with no dimensions and exactly one measure, or exactly one dimension
				// and no measures. For example, rank 0.9 on a text column with one dimension and
				// no measures becomes 'count'.
				if(!functionRank.equals(1.0) &&  ((Objects.equals(isDefaultFunction,Boolean.TRUE) && qdCriteriaType == QDCriteriaType.TOP_BOTTOM_CRITERIA && dimensionEntityInfoArr.length == 0 && measureEntityInfoArr.length == 1) || (dimensionEntityInfoArr.length == 1 && measureEntityInfoArr.length ==0))){
					
					//Apply Implicit Functions Logic. NO change of fn for explici function
					
					//For "Number", "Percent" and "Date" columns the default fn will get changed to actual.
					//For "Text" column the default fn will get changed to count.
					
					if(DataModelUtil.isEntityTypeNumeric(columnType) || DataModelUtil.isEntityTypePercent(columnType) || DataModelUtil.isEntityTypeDate(columnType)){
						function = "actual";
					}else if(DataModelUtil.isEntityTypeText(columnType)){
						function = "count";
					}
				}
			}
		}
			
		// Filters that fail the value check are dropped without error.
		Boolean isValidReportsFilter = isValidReportsFilter(columnType, criteriaType, criteriaValues);
		
		if(isValidReportsFilter){
			
			createAndAddCriteriaInfo(columnDetails,function,criteriaValues,criteriaType,criteriaIncluded,formulaColumn,locationColumnType,isCriteriaKey,functionRank,qdCriteriaType,criterionSet,transCriteria,colSapn,functionSpan,criteriaValSpan,negationSpan,Boolean.FALSE);
		}
	}
	
	/**
	 * Rejects 'individualvalues' filters on number-like columns (currency, decimal, number,
	 * percent, positive number) when any value does not parse as a double. Ranking filters, other
	 * filter types and other column types always pass.
	 */
	private Boolean isValidReportsFilter(ColumnType columnType,String criteriaType,Set<String> criteriaValues){
			
		Boolean isValid = Boolean.TRUE;
		
		// Ranking values are counts or percentages, not column data, so they are never checked.
		if(criteriaType.equals("ranking") || criteriaType.equals("rankingpct")){
			
			return Boolean.TRUE;
		}
		
		if(criteriaType.equals("individualvalues")){

			if(columnType == ColumnType.CURRENCY || columnType == ColumnType.DECIMAL_NUMBER || columnType == ColumnType.NUMBER || columnType == ColumnType.PERCENT || columnType == ColumnType.POSITIVE_NUMBER){
				
				for(String value : criteriaValues){
					
					try{
						// Parsed only to test the value; for example '12.5' passes and 'abc'
						// rejects the whole filter.
						Double.parseDouble(value);
					}catch(Exception e){
						return Boolean.FALSE;
					}	
				}
			}
		}

		return isValid;
	}
	
	//Function to create the criteria info and add it to the criteria set
	private void createAndAddCriteriaInfo(MetaDataInfo columnDetails, String function, Set<String> criteriaValues, String criteriaType,Boolean criteriaIncluded,Boolean formulaColumn,ColumnType locationColumnType,Boolean isCriteriaKey,Double functionRank,QDCriteriaType qdCriteriaType, Set<CriteriaInfo> criterionSet,StandardCriteria transCriteria,Span colSapn,Span functionSpan,Span criteriaValSpan,Span negationSpan,Boolean orgColumDataPresent){
		
		// Builds the CriteriaInfo and merges it into the set instead of adding duplicates.
		CriteriaInfo criteriaInfo = getCriteriaInfo(columnDetails,function, criteriaValues, criteriaType,criteriaIncluded,formulaColumn,locationColumnType,isCriteriaKey,functionRank,qdCriteriaType,transCriteria,colSapn,functionSpan,criteriaValSpan,negationSpan,orgColumDataPresent);
				
		addToCriteriaInfoList(criterionSet, criteriaInfo);
	}
	
	/**
	 * Adds a new CriteriaInfo, or merges its values into the equal one already in the set.
	 * Equality and set lookup rely on CriteriaInfo's own equals and hashCode, so two criteria on
	 * the same column can become one entry.
	 */
	private void addToCriteriaInfoList(Set<CriteriaInfo> criterionInfoSet,CriteriaInfo criteriaInfo){
		
		if(!criterionInfoSet.contains(criteriaInfo)){
			
			MetaDataInfo columnDetails = criteriaInfo.getMetaDataInformation();
	
			// The criteria ID is recorded on the new entry so it is known which query criteria
			// produced it.
			criteriaInfo.addCriteriaID(columnDetails.getUniqueID());
			
			criterionInfoSet.add(criteriaInfo);
		}else{
			
			CriteriaInfo parentCriteriaInfo = null ;
			
			Set<String> existingCriteriaValues = new LinkedHashSet<String>();
			
			Set<Span> existingSpans = new LinkedHashSet<>();
			
			// Scans for the stored instance because Set offers no direct lookup of an equal
			// element.
			for(CriteriaInfo criterionInfo : criterionInfoSet){
				
				if(criterionInfo.equals(criteriaInfo)){
					
					parentCriteriaInfo = criterionInfo;
				}
			}
			
			if(parentCriteriaInfo!=null){
				
				// These sets belong to the stored entry, so adding spans to them changes that
				// entry directly.
				existingCriteriaValues = parentCriteriaInfo.getModifiableCriteriaValues();
				
				existingSpans = parentCriteriaInfo.getModifiableCriteriaSpans();
			}
			
			String[] newCriteriaValues = criteriaInfo.getCriteriaValues();
			
			if(newCriteriaValues!=null){
				
				for(String newCriteriaValue : newCriteriaValues){
				
					// For each value not yet present, the ID, the value, the standard criteria and
					// the spans are added again. Values already present add nothing.
					if(!existingCriteriaValues.contains(newCriteriaValue)){
						
						Integer newCriteriaID = criteriaInfo.getMetaDataInformation().getUniqueID();
						
						parentCriteriaInfo.addCriteriaID(newCriteriaID);
						
						parentCriteriaInfo.addCriteriaValue(newCriteriaValue);
						
						parentCriteriaInfo.addStdCriteriaArr(criteriaInfo.getStdCriteria());
						
						existingSpans.addAll(criteriaInfo.getModifiableCriteriaSpans());
					}
				}
			}
		}
	}
	
	//Function to create CriteriaInfo and set possible values into it.
	private CriteriaInfo getCriteriaInfo(MetaDataInfo columnDetails, String function, Set<String> criteriaValues, String criteriaType,Boolean criteriaIncluded,Boolean formulaColumn,ColumnType locationColumnType,Boolean isCriteriaKey,Double functionRank,QDCriteriaType qdCriteriaType,StandardCriteria transCriteria,Span colSapn,Span functionSpan,Span criteriaValSpan,Span negationSpan,Boolean orgColumDataPresent) {
		
		// Wraps the inputs in a CriteriaInfo, then sets the column type, key status, function rank
		// and query criteria type on it.
		CriteriaInfo criteriaInfo = new CriteriaInfo(columnDetails, function, criteriaValues, criteriaType,criteriaIncluded,formulaColumn,Boolean.TRUE,transCriteria,colSapn,functionSpan,criteriaValSpan,negationSpan,orgColumDataPresent);

		criteriaInfo.setColumnType(locationColumnType);
				
		criteriaInfo.setCriteriaKeyStatus(isCriteriaKey);
		
		criteriaInfo.setFunctionRank(functionRank);
		
		criteriaInfo.setQDCriteriaType(qdCriteriaType);
		
		return criteriaInfo;
	}
	
	/**
	 * Any non-null token array, even an empty one, marks the criteria as keyed by a column
	 * mention.
	 */
	private Boolean isCriteriaKey(String[] columnTokens){
		
		if(columnTokens != null){
			return true;
		}
				
		return false;
	}
	
	/**
	 * Chooses how a value is translated from the query's criteria type and the column type.
	 * Top/bottom always wins. A numeric or date reading from the query wins over a string column,
	 * and a date reading wins over a numeric column. For example, a STRING criteria on a numeric
	 * column translates as NUMERIC, and a NUMERIC criteria on a date column as DATE.
	 */
	private static TranslationType getTranslationType(QDCriteriaType qdCriteriaType,ColumnType locationColumnType){
			
		TranslationType transTypeUsingCriteriaType = null;
		
		TranslationType transTypeUsingColType = null;
		
		if(qdCriteriaType!=null){
			
			switch (qdCriteriaType){
			
				case DATE_CRITERIA 		: 
					
					transTypeUsingCriteriaType = TranslationType.DATE_CRITERIA;
					
				break;
				
				case NUMERIC_CRITERIA	: 
					
					transTypeUsingCriteriaType = TranslationType.NUMERIC_CRITERIA;
					
				break;
					
				// Returned before the column type is looked at, so top/bottom criteria never turn
				// into value filters.
				case TOP_BOTTOM_CRITERIA : 
					
					return TranslationType.TOP_BOTTOM_CRITERIA;
					
				case STRING_CRITERIA : 
					
					transTypeUsingCriteriaType = TranslationType.STRING_CRITERIA;
					
				break;
					
				default					: break;
			}
		}
		
		// Numeric types are checked first, so only a column that is not numeric can be mapped to
		// STRING because it is text or percent.
		if(locationColumnType!=null){
			
			if(DataModelUtil.isEntityTypeNumeric(locationColumnType)){
				
				transTypeUsingColType = TranslationType.NUMERIC_CRITERIA;
				
			}else if(DataModelUtil.isEntityTypeText(locationColumnType) || DataModelUtil.isEntityTypePercent(locationColumnType)){
				
				transTypeUsingColType = TranslationType.STRING_CRITERIA;
				
			}else if(DataModelUtil.isEntityTypeDate(locationColumnType)){
				
				transTypeUsingColType = TranslationType.DATE_CRITERIA;
			}

		}
		
		if(transTypeUsingCriteriaType == TranslationType.NUMERIC_CRITERIA && transTypeUsingColType == TranslationType.NUMERIC_CRITERIA){
			return TranslationType.NUMERIC_CRITERIA; 
		}
		
		if(transTypeUsingCriteriaType == TranslationType.DATE_CRITERIA && transTypeUsingColType == TranslationType.NUMERIC_CRITERIA){
			return TranslationType.DATE_CRITERIA; 
		}
		
		if(transTypeUsingCriteriaType == TranslationType.STRING_CRITERIA && transTypeUsingColType == TranslationType.NUMERIC_CRITERIA){
			return TranslationType.NUMERIC_CRITERIA; 
		}
		if(transTypeUsingCriteriaType == TranslationType.STRING_CRITERIA && transTypeUsingColType == TranslationType.STRING_CRITERIA){
			return TranslationType.STRING_CRITERIA; 
		}
		
		if(transTypeUsingCriteriaType == TranslationType.DATE_CRITERIA && transTypeUsingColType == TranslationType.STRING_CRITERIA){
			return TranslationType.DATE_CRITERIA; 
		}
		
		if(transTypeUsingCriteriaType == TranslationType.NUMERIC_CRITERIA && transTypeUsingColType == TranslationType.STRING_CRITERIA){
			return TranslationType.NUMERIC_CRITERIA; 
		}
		
		if(transTypeUsingCriteriaType == TranslationType.DATE_CRITERIA && transTypeUsingColType == TranslationType.DATE_CRITERIA){
			
			return TranslationType.DATE_CRITERIA; 
		}
		
		if(transTypeUsingCriteriaType == TranslationType.STRING_CRITERIA && transTypeUsingColType == TranslationType.DATE_CRITERIA){
			
			return TranslationType.DATE_CRITERIA; 
		}
		
		if(transTypeUsingCriteriaType == TranslationType.NUMERIC_CRITERIA && transTypeUsingColType == TranslationType.DATE_CRITERIA){
			
			return TranslationType.DATE_CRITERIA; 
		}
		
		// Pairs not listed above, including a null criteria type, fall back to the column's own
		// type, which can be null.
		return transTypeUsingColType;
	}
}
