package com.zoho.nlp.raz.interpreter;

import com.zoho.nlp.NLPDetails;
import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.query.NLPQuery;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.querydetails.QueryDetails;
import com.zoho.nlp.raz.RAZGraphEngine;
import com.zoho.nlp.raz.columnvalueprocessor.ColumnValuesValidator;
import com.zoho.nlp.raz.dataholder.Dimension;
import com.zoho.nlp.raz.dataholder.Measure;
import com.zoho.nlp.raz.dataholder.QueryInfo;
import com.zoho.nlp.raz.dataholder.RAZQuery;
import com.zoho.nlp.raz.dataholder.interpreter.CriteriaInfo;
import com.zoho.nlp.raz.dataholder.interpreter.DimensionInfo;
import com.zoho.nlp.raz.dataholder.interpreter.MeasureInfo;
import com.zoho.nlp.raz.dataholder.interpreter.VisualizationTypeInfo;
import com.zoho.nlp.raz.interpretation.CriteriaContent;
import com.zoho.nlp.raz.interpretation.CriteriaInReportsFormat;
import com.zoho.nlp.raz.interpretation.PopulateQuery;
import com.zoho.nlp.raz.interpretation.RAZVisualization;
import com.zoho.nlp.raz.interpretation.VisualizationType;
import com.zoho.nlp.raz.interpretation.explicitentities.ExplicitEntitiesHandler;
import com.zoho.nlp.raz.interpretation.implicitentities.RulesEngine;
import com.zoho.nlp.raz.narration.dataHolder.NarratedQueryHolder;
import com.zoho.nlp.raz.querydetails.RAZQueryDetails;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.trace.StringTrace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

/**
 * <Code> interpret(QueryDetails queryDetails, NLPDetails[] nlpDetails, ...) </Code> method is used to get interpretation of the query details and NLP details
 * 
 */
public class RAZInterpretationEngine {
	private static final Logger LOGGER = Logger.getLogger(RAZInterpretationEngine.class.getName()); 
	
	/**This method is used to get interpreted query object for given query
	 * 
	 * @param queryDetails - holds query interpreting details
	 * @param nlpDetails - holds interpreting details from ER 
	 * @param detectVisualization - used for visualization purpose
	 * @param zdbID - db ID
	 * @param clusterID - cluster ID
	 * @param tableID - table ID
	 * @return - NLPQuery object for given query
	 */
	public NLPQuery[] interpret(QueryDetails queryDetails,NLPDetails[] nlpDetails,Boolean detectVisualization,Long zdbID,Long clusterID, Long tableID) {
		Long startInterpretationTime = System.currentTimeMillis();
		
		// The same key opens and closes the trace, so a total interpretation time is recorded
		// alongside the resulting queries.
		NLPTracer.startMethodAction("InterpretationEngine.interpret", new StringTrace(""));
		
		// The cast assumes the caller always passes RAZ query details; any other QueryDetails type
		// fails here with a ClassCastException.
		RAZQueryDetails razQueryDetails = (RAZQueryDetails) queryDetails;
		
		RAZVisualization reportsVisualizationPlugin = new RAZVisualization(razQueryDetails.getReportTypeTokens());
		
		VisualizationType visualizationType =  reportsVisualizationPlugin.getVisualizationType();
		 
		// The explicit entities are resolved for every detail first, so the criteria translations
		// shared between details are settled before any rules run.
		QueryInfo[] queriesInfoArr = getQueriesForExplicitEntities(nlpDetails,zdbID,clusterID);
		RAZQuery[] queries = getQueries(queriesInfoArr,detectVisualization, visualizationType,zdbID,clusterID);
		
		Long interpretEndTimeInMilliSecs = System.currentTimeMillis();
		
		NLPTracer.endMethodAction("InterpretationEngine.interpret", new StringTrace(Arrays.toString(queries)+" and total taken by Interpretation Engine is"+((interpretEndTimeInMilliSecs.longValue() - startInterpretationTime))+"ms"));
		
		return queries;
	}
	
	/**This method is used to get interpreted Query information , that qualifies explicit entities
	 * 
	 * @param razDetailsArr - RAZDetails object that holds mappercombination,idvsqdentity info map for the query
	 * @return QueryInfo object that might be either one query info or collection of queries information 
	 */
	public QueryInfo[] getQueriesForExplicitEntities(NLPDetails[] razDetailsArr,Long zdbID,Long clusterId) {
		
		// This map is shared across all details, so a criterion translated once is reused by later
		// details, not translated again.
		HashMap<CriteriaContent, CriteriaInReportsFormat> rawCriteriaVsTranslatedCriteria = new HashMap<CriteriaContent, CriteriaInReportsFormat>();
		
		// A LinkedHashSet keeps the order of the details and drops a QueryInfo that is equal to
		// one already added.
		Set<QueryInfo> queriesInfo = new LinkedHashSet<QueryInfo>();
		
		for (NLPDetails razDetails : razDetailsArr) {
			QueryInfo queryInfo = getQueryInfo(razDetails, rawCriteriaVsTranslatedCriteria, zdbID, clusterId);
			
			// A detail that failed returns null and is skipped, so the result may hold fewer
			// entries than the input, or none at all.
			if(queryInfo != null) {
				queriesInfo.add(queryInfo);
			}
		}
	
		return queriesInfo.toArray(new QueryInfo[queriesInfo.size()]);
		
	}
	
	/**This method is used to get QueryInfo object for given RAZDetails object along with raw criteria vs translated criteria
	 * 
	 * @param razDetails - RAZDetails
	 * @param rawCriteriaVsTranslatedCriteria - for sharing translated values 
	 * @param zdbId - dbID
	 * @param clusterID - clusterId
	 * @return - QueryInfo
	 */
	public QueryInfo getQueryInfo(NLPDetails razDetails,HashMap<CriteriaContent, CriteriaInReportsFormat> rawCriteriaVsTranslatedCriteria,Long zdbId,Long clusterId) {
		// Any exception is logged and turned into null, so one bad detail does not stop the rest.
		try{
		MapperCombination mapperCombination = razDetails.getMapperCombination();
		
		Map<Integer,QDEntityInfo> idQDEntityMap = razDetails.getIDVSQDEntityInfoMap();
		
		ExplicitEntitiesHandler explicitEntitiesHandler = new ExplicitEntitiesHandler();
		
		explicitEntitiesHandler.handledExplicitEntities(mapperCombination, idQDEntityMap,rawCriteriaVsTranslatedCriteria,zdbId,clusterId);
		
		Set<MeasureInfo> measureInfoSet = explicitEntitiesHandler.getExplicitMeasuresInfo();
		Set<DimensionInfo> dimensionInfoSet = explicitEntitiesHandler.getExplicitDimensionsInfo();
		Set<CriteriaInfo> criteriaInfoSet = explicitEntitiesHandler.getExplicitCriteriaInfo();
		
		ColumnValuesValidator columnValuesValidator = new ColumnValuesValidator();
		
		// The column values in the criteria are validated only after the explicit handler has
		// filled them in.
		columnValuesValidator.validateColumnValues(criteriaInfoSet, Boolean.TRUE, zdbId, clusterId);
		
		return new QueryInfo(measureInfoSet, dimensionInfoSet, criteriaInfoSet, razDetails);
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception occured while finding queryinfo ",e);
			return null;
		}
	}
		
	/**This method is used to get RAZQuery array object for given QueryInfo array
	 * 
	 * @param sortedQueriesInfo - QueryInfo array
	 * @param detectVisualization - detectVisualization for visualization
	 * @param visualizationType - VisualizationType for visualization
	 * @param dbID - dbID
	 * @param clusterId - clusterId
	 * @return - RAZQuery array
	 */
	public RAZQuery[] getQueries(QueryInfo[] sortedQueriesInfo,Boolean detectVisualization,VisualizationType visualizationType,Long dbID,Long clusterId) {
		Set<RAZQuery> queriesSet = new LinkedHashSet<RAZQuery>();
		
		// The try wraps the whole loop, so an exception on one query drops that query and every
		// later one, while earlier queries are still returned.
		try {
		for(int i=0;i<sortedQueriesInfo.length;i++) {
			
			QueryInfo sortedQueryInfo = sortedQueriesInfo[i];
			Set<MeasureInfo> measureInfoSet = sortedQueryInfo.getMeasureInfoSet();
			Set<DimensionInfo> dimensionInfoSet = sortedQueryInfo.getDimensionInfoSet();
			Set<CriteriaInfo> criteriaInfoSet = sortedQueryInfo.getCriteriaInfoSet();
			
			VisualizationTypeInfo visualizationTypeInfo = new VisualizationTypeInfo(visualizationType);
			
			NLPDetails razDetails = sortedQueryInfo.getRAZDetails();
			
			RulesEngine implicitEntitiesHandler = new RulesEngine();
			
			// The rules change the same sets read above, so the sets passed to PopulateQuery
			// already hold the implicit entities.
			implicitEntitiesHandler.applyRules(sortedQueryInfo.getMeasureInfoSet(), sortedQueryInfo.getDimensionInfoSet(), sortedQueryInfo.getCriteriaInfoSet(), razDetails.getMapperCombination(), razDetails.getIDVSQDEntityInfoMap(), visualizationTypeInfo,dbID,clusterId);
			
			NLPTracer.addMessageAction("InterpretationEngine.interpret", new StringTrace("entities information after applying rules"));
			
			// The index decides start and end date use, so only the first
			// getMaxColumnsStartEndDate() queries may use it; with a limit of 2, queries 0 and 1
			// may and query 2 may not.
			RAZQuery query = PopulateQuery.getQuery(measureInfoSet, dimensionInfoSet, criteriaInfoSet,canUseStartAndEndTimeForDateFun(i),razDetails,dbID,clusterId);
			
			query.setThrashedEntities(razDetails.getThrashedEntityDetails());
			
			// The visualization is chosen after the query is populated, because it depends on the
			// final dimensions, measures and criteria.
			query.setVisualizationType(RAZGraphEngine.getVisualizationType(query.getDimensions(), query.getMeasures(), query.getCriteria(), detectVisualization, visualizationTypeInfo.getVisualizationType()));
			
			query.setDBID(dbID);
			
			// The narration is built before the table dimension is expanded, so it describes the
			// query as it stood before expansion.
			query.setNarratedQuery(new NarratedQueryHolder(query.getDimensions(),query.getMeasures(),query.getCriteria(),query.getThrashedEntityDetails(),visualizationType,Boolean.TRUE,dbID));
					
			expandTableDimensionIfTableViewAllowed(query);
			
			NLPTracer.addMessageAction("InterpretationEngine.interpret", new StringTrace("Query "+(i+1)));
			NLPTracer.addMessageAction("InterpretationEngine.interpret", new StringTrace(query.toString()));
			queriesSet.add(query);
				
		}
	}catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception occured ",e);
		}
		return queriesSet.toArray(new RAZQuery[queriesSet.size()]);
	}
	
	/**This method is used to get separate SpanIndex keys for given spans
	 * 
	 * @param spans - Span
	 * @return - separate SpanIndex key collection
	 */
	private Set<String> getSpanIndexKeySet(Span[] spans) {

		Set<String> spanKeySet = new HashSet<String>();

		for (Span span : spans) {
			spanKeySet.add(getSpanIndexKey(span));
		}

		return spanKeySet;
	}
	
	/**
	 * For example, a span from 2 to 5 gives the key "2 5"; the space keeps 1 to 23 apart from 12
	 * to 3.
	 */
	private String getSpanIndexKey(Span span) {
		return span.getStart() + " " + span.getEnd();
	}
	
	/**This method is used to get can use start and end date function or not (limited by the max columns allowed for start and end date)
	 * 
	 * @param queryIndex
	 * @return - start and end date function
	 */
	private Boolean canUseStartAndEndTimeForDateFun(Integer queryIndex) {
		
		// The index is zero-based, so the comparison is strictly less than the limit.
		if (queryIndex < RAZUtil.getMaxColumnsStartEndDate()) {
			return Boolean.TRUE;
		}
		
		return Boolean.FALSE;
		
	}
	
	/**This method is used to expand table dimension into best dimensions for 'table view' if table view allowed
	 * 
	 * @param query - querybuilder
	 */
	private void expandTableDimensionIfTableViewAllowed(RAZQuery query) {
		
		Dimension[] dimensions = query.getDimensions();
		Measure[] measures = query.getMeasures();
		
		ArrayList<Dimension> refinedDimensions = new ArrayList<Dimension>();
		
		// Expansion applies only to a bare single dimension with no measures that stands for a
		// whole table.
		if(measures.length == 0 && dimensions.length == 1) {
			
			Dimension dimension = dimensions[0];
			
			if(dimension.isTableAlone()) {
				refinedDimensions.addAll(Arrays.asList(RAZUtil.getBestDimensionsForTable(dimension.getMetaDataInformation(), query.getDBID())));
				query.addMultipleDimensions(refinedDimensions.toArray(new Dimension[refinedDimensions.size()]));
			}
		}
		
	}
	
	
}
