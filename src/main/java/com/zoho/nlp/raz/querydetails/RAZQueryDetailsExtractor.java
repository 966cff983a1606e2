/*
 * Turns one parsed query's named-entity spans and chunk spans into a list of measure, dimension
 * and criteria entities, plus an optional forecast entity. extract keys the named-entity spans by
 * start index and groups the chunk spans by type. getQDForecast runs first and may drop forecast
 * date spans from that shared map. Each chunk group then takes the named-entity spans it encloses
 * and hands them to processGroup, which appends entities. The spans it consumed are removed, the
 * remaining spans become standalone entities and criteria, and processForecast finally links the
 * forecast to entities already in the list by matching span bounds.
 */
package com.zoho.nlp.raz.querydetails;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.querydetails.QueryDetails;
import com.zoho.nlp.querydetails.QueryDetailsExtractorUtil;
import com.zoho.nlp.querydetails.Sentence;
import com.zoho.nlp.raz.dataholder.core.QDCriteria;
import com.zoho.nlp.raz.dataholder.core.QDCriteriaSubHolder;
import com.zoho.nlp.raz.dataholder.core.QDDimension;
import com.zoho.nlp.raz.dataholder.core.QDForecast;
import com.zoho.nlp.raz.dataholder.core.QDMeasure;
import com.zoho.nlp.raz.util.RAZConstants;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.trace.StringTrace;
import com.zoho.nlp.translation.translator.forecast.ForeCastDateCriteria;
import com.zoho.nlp.util.NLPUtil;
import com.zoho.nlp.util.SpanUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

import org.json.JSONObject;

/**
 * Has no fields besides the logger, so calls on one instance share no state.
 */
public class RAZQueryDetailsExtractor {

	private static final Logger LOGGER = Logger.getLogger(RAZQueryDetailsExtractor.class.getName());

	/**
	 * The returned list is in build order: entities from chunk groups, then standalone entities
	 * from leftover spans, then criteria from leftover spans, then the forecast entity, if any, as
	 * the last element.
	 */
	public List<QDEntityInfo> extract(QueryDetails queryDetails) {

		Sentence sentence = queryDetails.getSentence();
		Span[] nerSpans = queryDetails.getNERTags();
		Span[] chunkerSpans = queryDetails.getChunkTags();
		queryDetails.getPreferredSpans();
		Map<Span, MetaDataInfo[]> preferredMetaDataInfo = queryDetails.getPreferredSpanMetaData();

		List<QDEntityInfo> entityInfoList = new ArrayList<>();
		String[] stdTokens = sentence.getStandardizedTokens();
		Long startExtractTime = System.currentTimeMillis();

		NLPTracer.startMethodAction("ExtractQueryDetailsForReports.extract", new StringTrace(Arrays.toString(nerSpans)+" | "+Arrays.toString(chunkerSpans)));

		// Convert arrays returned by openNLP to maps (span details as keys)
		TreeMap<Integer, Span> namedEntitiesMap = QueryDetailsExtractorUtil.createMapWithStart(nerSpans);
		// With isTypeGroup true, criteria types are not merged, so each key is a chunk group name
		// and its value holds every chunk span of that name, in first-seen order.
		HashMap<String, Span[]> groupSpanMap = createMapWithType(chunkerSpans, true);
		HashSet<Span> processedSpansArr = new HashSet<Span>();


		// This must run before the group loop, because it removes the date criteria spans used by
		// a forecast from namedEntitiesMap so that neither groups nor the leftover pass turn them
		// into ordinary criteria. It returns null when forecasting is disabled, no forecast is
		// detected or an exception occurs.
		QDForecast qdForecast = getQDForecast(stdTokens, nerSpans, chunkerSpans, groupSpanMap, namedEntitiesMap);


		for (Entry<String, Span[]> chunkGroupEntry : groupSpanMap.entrySet()) {

			LOGGER.log(Level.FINER, "Processing group: {0}", chunkGroupEntry.getKey());
			
			// namedEntitiesMap is not changed inside this loop, so a span enclosed by chunks of
			// two different groups is handed to both groups.
			Span[] namedEntitiesToProcess = getEntitiesForGroup(chunkGroupEntry.getValue(), namedEntitiesMap);

			// With isTypeGroup false, every criteria type listed in RAZConstants.TYPE_CRITERIA_ARR
			// is filed under the single key "criteria", which processGroup depends on.
			HashMap<String, Span[]> typeVSEntitiesMap = createMapWithType(namedEntitiesToProcess, false);
			
			String currentGroup = chunkGroupEntry.getKey();
			
			// processGroup returns an empty set when it rejects a group; the group's spans then
			// stay in namedEntitiesMap and are picked up by the leftover pass below.
			Set<Span> processedSpans = processGroup(currentGroup, typeVSEntitiesMap, groupSpanMap, sentence, preferredMetaDataInfo, entityInfoList);
			
			processedSpansArr.addAll(processedSpans);
		}

		// remove all spans processed
		for (Span eachProcessedSpan : processedSpansArr) {
			// Removal goes by start index, which is the map's key.
			namedEntitiesMap.remove(eachProcessedSpan.getStart());
		}

		Boolean topBotCriteriaPresent = false;
		
		// if unprocessed entries are present, convert them to criteria; dimensions and measures are converted to individual groups
		if (namedEntitiesMap.size() > 0) {

			Iterator<Span> entities = namedEntitiesMap.values().iterator();
			
			ArrayList<Span> criteriaSpans = new ArrayList<Span>();
			
			Boolean isCriteriaNeedToBeInclude = false;

			while (entities.hasNext()) {
				
				Span span = entities.next();
				String type = span.getType();

				// Chunk-group labels are skipped by exact, case-sensitive match, unlike the type
				// checks below, which ignore case.
				if (type.equals("group")) {
					continue;
				}
				
				// This is null when the span has no preferred metadata; the entity is only marked
				// selected when the array is non-empty.
				MetaDataInfo[] columnDetailsArr = preferredMetaDataInfo.get(span);

				if (type.equalsIgnoreCase("measure")) {

					QDMeasure measure = new QDMeasure(span, NLPUtil.getUniqueID());
					measure.setTokens(QueryDetailsExtractorUtil.getTokensCorrespondingToSpan(span,
							sentence.getStandardizedTokens()), span.getType());
					measure.setMetaDataInformation(columnDetailsArr);
					
					if (columnDetailsArr != null && columnDetailsArr.length > 0) {
						measure.setSelected(true);
					}

					measure.setEntityType(RAZQDEntityType.MEASURE);
					entityInfoList.add(measure);
					continue;

				} else if (type.equalsIgnoreCase("dimension") || type.equalsIgnoreCase("criteriaKey")) {

					QDDimension dimension = new QDDimension(span, NLPUtil.getUniqueID());
					dimension.setTokens(QueryDetailsExtractorUtil.getTokensCorrespondingToSpan(span,
							sentence.getStandardizedTokens()));
					dimension.setMetaDataInformation(columnDetailsArr);

					if (columnDetailsArr != null && columnDetailsArr.length > 0) {
						dimension.setSelected(true);
					}

					dimension.setEntityType(RAZQDEntityType.DIMENSION);
					entityInfoList.add(dimension);

					continue;

				} else if (type.equalsIgnoreCase("windowfunction")) {

					// A leftover window function becomes a measure whose only window function is
					// itself: a one-row token matrix paired with a one-element span array.
					QDMeasure measure = new QDMeasure(span, NLPUtil.getUniqueID());
					String[][] windowFunctionTokens = new String[][] {
							QueryDetailsExtractorUtil.getTokensCorrespondingToSpan(span,
									sentence.getStandardizedTokens()) };
					Span[] windowFunctionSpans = new Span[] { span };

					measure.setWindowFunctionTokens(windowFunctionTokens, windowFunctionSpans);
					measure.setMetaDataInformation(columnDetailsArr);
					
					if (columnDetailsArr != null && columnDetailsArr.length > 0) {
						measure.setSelected(true);
					}

					measure.setEntityType(RAZQDEntityType.MEASURE);
					entityInfoList.add(measure);

					continue;
				}

				else if (type.equalsIgnoreCase("datefunction")) {

					// A leftover date function becomes a dimension that carries only function
					// tokens.
					QDDimension dimension = new QDDimension(span, NLPUtil.getUniqueID());
					dimension.setFunctionTokens(QueryDetailsExtractorUtil.getTokensCorrespondingToSpan(span,
							sentence.getStandardizedTokens()), span.getType(), span);

					dimension.setMetaDataInformation(columnDetailsArr);
					
					if (columnDetailsArr != null && columnDetailsArr.length > 0) {
						dimension.setSelected(true);
					}

					dimension.setEntityType(RAZQDEntityType.DIMENSION);
					entityInfoList.add(dimension);

					continue;
				}

				else if (isEntityCriteria(span)) {
					// Criteria are only collected here so that the single call below can group all
					// leftover criteria by type together.
					criteriaSpans.add(span);
					
					if(span.getType().equalsIgnoreCase("topbottom")) {
						topBotCriteriaPresent = true;
					}
					
					continue;
				}

				else if (type.equalsIgnoreCase("criteriaKey") || type.equalsIgnoreCase("function")
						|| type.equals("sort")) {
					continue;
				}
				
				else if (type.equalsIgnoreCase("negation")) {
					// One negation anywhere among the leftovers sets the flag for every leftover
					// criterion built below.
					isCriteriaNeedToBeInclude = true;
					continue;
				}

				else {
					LOGGER.log(Level.SEVERE, "Unknown entity type found. Type: {0} ", span.getType());
				}

			}

			// Leftover criteria have no parent key and no function; the spansProcessed set passed
			// here is discarded because the leftover pass is final.
			List<QDCriteria> qdCriteriaList = processCriteriaSpans(criteriaSpans.toArray(new Span[criteriaSpans.size()]), null, null, null, null, preferredMetaDataInfo, isCriteriaNeedToBeInclude, new LinkedHashSet<Span>(), sentence);
			
			for (int j = 0; j < qdCriteriaList.size(); j++) {
				QDCriteria qdCriteria = qdCriteriaList.get(j);
				qdCriteria.setEntityType(RAZQDEntityType.CRITERIA);
				entityInfoList.add(qdCriteria);
			}
		}
		
		
		if(qdForecast != null) {
			// This runs last so that addEntityInfoForForcast can find the measure and
			// date-function entities that were already built.
			processForecast(sentence, entityInfoList, qdForecast, preferredMetaDataInfo);
		}

		Long endExtractTime = System.currentTimeMillis();

		NLPTracer.endMethodAction("ExtractQueryDetailsForReports.extract", new StringTrace(entityInfoList.toString()+" and time taken is"+(endExtractTime-startExtractTime)+"ms"));

		return entityInfoList;
	}


	/**
	 * Measure and date-function entries are looked up among existing entities rather than rebuilt.
	 * The date criteria are built fresh and stored only inside the forecast, because getQDForecast
	 * kept those spans out of every other path. The forecast is appended to entityInfoList.
	 */
	private  void processForecast(Sentence sentence, List<QDEntityInfo> entityInfoList, QDForecast qdForecast, Map<Span, MetaDataInfo[]> preferredMetaDataInfo) {
		ArrayList<QDEntityInfo> qdMeasuresArr = new ArrayList<>();
		ArrayList<QDEntityInfo> qdDateCriteriaArr = new ArrayList<>();
		ArrayList<QDEntityInfo> qdDateFunctionArr = new ArrayList<>();

		HashMap<String, ArrayList<Span>> forecastEntitiesMap = qdForecast.getForecastEntitiesMap();


		if(forecastEntitiesMap.containsKey("measure")) {
			addEntityInfoForForcast(qdMeasuresArr, "measure", entityInfoList, forecastEntitiesMap);
		}
		if(forecastEntitiesMap.containsKey("datecriteria")) {
			ArrayList<Span> criteriaSpanArr = forecastEntitiesMap.get("datecriteria"); 
			// The negation flag is fixed to false, and the processed-span set is discarded.
			List<QDCriteria> qdCriteriaArr = processCriteriaSpans(criteriaSpanArr.toArray(new Span[criteriaSpanArr.size()]), null, null, null, null, preferredMetaDataInfo, false, new HashSet<>(), sentence);
			
			for(QDCriteria qdCriteria: qdCriteriaArr) {
				qdCriteria.setEntityType(RAZQDEntityType.CRITERIA);
				qdDateCriteriaArr.add(qdCriteria);
			}
		}
		if(forecastEntitiesMap.containsKey("datefunction")) {			
			addEntityInfoForForcast(qdDateFunctionArr, "datefunction", entityInfoList, forecastEntitiesMap);
		}

		qdForecast.setDateCriteriaEntityInfoArr(qdDateCriteriaArr.toArray(new QDEntityInfo[qdDateCriteriaArr.size()]));
		qdForecast.setDateFunctionEntityInfoArr(qdDateFunctionArr.toArray(new QDEntityInfo[qdDateFunctionArr.size()]));
		qdForecast.setMeasureEntityInfoArr(qdMeasuresArr.toArray(new QDEntityInfo[qdMeasuresArr.size()]));
		entityInfoList.add(qdForecast);
	}


	/**
	 * Matches each span of the given type to the first entity in list order with the same start
	 * and end. A span with no matching entity adds nothing, so the result can be shorter than the
	 * span list.
	 */
	private void addEntityInfoForForcast(ArrayList<QDEntityInfo> qdTypeEntityInfoArr, String nerType, List<QDEntityInfo> entityInfoList,
			HashMap<String, ArrayList<Span>> forecastEntitiesMap) {
		if(forecastEntitiesMap.containsKey(nerType)) {
			ArrayList<Span> spanArr = forecastEntitiesMap.get(nerType);
			for(Span span : spanArr) {
				for(QDEntityInfo entityInfo : entityInfoList) {
					Span currSpan = entityInfo.getSpan();
					if(currSpan != null && currSpan.getStart() == span.getStart() && currSpan.getEnd() == span.getEnd()) {
						qdTypeEntityInfoArr.add(entityInfo);
						break;
					}
				}
			}
		}
	}

	/**
	 * Scans every named-entity span once to collect forecast spans, measures in the forecast's
	 * chunk groups, future date criteria and date functions, then decides whether the query is a
	 * forecast.
	 */
	private QDForecast getQDForecast(String[] tokensArr, Span[] nerSpanArr, Span[] chunkSpanArr, HashMap<String, Span[]> groupSpanMap, TreeMap<Integer, Span> namedEntitiesMap) {
		Span forecastSpan = null;
		try {
			if(!RAZUtil.isForecastEnabled()) {
				return null;
			}
			Boolean hasForecast = false;
			Boolean hasFutureDate = false;
			Boolean hasDate = false;
			Boolean isSeasonalDate = false;
			ArrayList<ForeCastDateCriteria> extractedFutureDatesArr = new ArrayList<>();
			ArrayList<Span> measureSpanArr = new ArrayList<>();
			HashMap<String, ArrayList<Span>> forecastEntitiesMap = new HashMap<>();

			for (Span span : nerSpanArr) {
				String nerType = span.getType();

				if (nerType.equals("forecast")) {
					hasForecast = true;

					forecastSpan = span;
					addToForecastEntityMap(forecastEntitiesMap, nerType, span);

					// For each chunk span returned for the forecast span, every chunk span of the
					// same group type is gathered, and the measure spans they enclose are recorded
					// as forecast measures.
					Span[] forecastChunkSpanArr = SpanUtil.getChunkSpanArr(span, chunkSpanArr);
					
					for(Span chunkSpan : forecastChunkSpanArr) {
						String chunkType = chunkSpan.getType();

						Span[] relatedChunkSpanArr = groupSpanMap.get(chunkType);
						Span[] relatedNERSpanArr = getEntitiesForGroup(relatedChunkSpanArr, namedEntitiesMap);

						for(Span relatedNER : relatedNERSpanArr) {
							if(relatedNER.getType().equals("measure")) {
								addToForecastEntityMap(forecastEntitiesMap, relatedNER.getType(), relatedNER);
							}
						}
					}
				}else if(nerType.equals("datecriteria")) {

					hasDate = true;
					String dateToken = SpanUtil.getTokenFromSpan(tokensArr, span);
					ForeCastDateCriteria foreCastDateCriteria = new ForeCastDateCriteria();
					foreCastDateCriteria.processDateInput(dateToken);
					// A positive duration is what counts as a future date here. Dates with zero
					// duration only set hasDate, which blocks the path where a forecast has no
					// date.
					if(foreCastDateCriteria.getDuration() > 0L) {
						// This is overwritten for each future date, so it reflects only the last
						// one processed.
						isSeasonalDate = isSeasonalDate(foreCastDateCriteria);
						hasFutureDate = true;
						addToForecastEntityMap(forecastEntitiesMap, nerType, span);
						extractedFutureDatesArr.add(foreCastDateCriteria);
					}
				}  else if (nerType.equals("datefunction")) {

					addToForecastEntityMap(forecastEntitiesMap, nerType, span);
				} else if(nerType.equals("measure")) {

					// Measures outside the forecast's groups are kept as a fallback and are used
					// only when no measure was found through those groups.
					measureSpanArr.add(span);
				}


			}
			// The condition reduces to (hasFutureDate or (hasForecast and not hasDate)) and (not
			// isSeasonalDate or hasForecast). For example, "forecast sales" with no date
			// qualifies, and "sales next month" without a forecast word qualifies through its
			// future date. "forecast sales last year" fails because it has a date but no future
			// date, and a seasonal future date without a forecast word also fails.
			if((hasFutureDate
					&& ((hasForecast && hasFutureDate) || !hasForecast)
					|| (hasForecast && !hasDate)) && (!isSeasonalDate || (hasForecast && isSeasonalDate))) {

				ArrayList<Span> dateCriteriaSpanArr = forecastEntitiesMap.get("datecriteria");
				if(dateCriteriaSpanArr != null && dateCriteriaSpanArr.size() > 0) {
					for(Span dateCriteriaSpan : dateCriteriaSpanArr) {
						// This keeps the future date spans away from group processing and the
						// leftover pass; they come back only as the forecast's date criteria in
						// processForecast.
						namedEntitiesMap.remove(dateCriteriaSpan.getStart());
					}
				}

				ArrayList<Span> forecastMeasureSpanArr = forecastEntitiesMap.get("measure");

				if(forecastMeasureSpanArr == null || forecastMeasureSpanArr.isEmpty() ) {
					for(Span measureSpan : measureSpanArr) {
						addToForecastEntityMap(forecastEntitiesMap, measureSpan.getType(), measureSpan);
					}
				}

				// forecastSpan stays null when the forecast was triggered by a future date alone,
				// and the forecast's own token array is empty.
				QDForecast qdForecast = new QDForecast(NLPUtil.getUniqueID(), new String[] {}, forecastSpan, forecastEntitiesMap);
				qdForecast.setExtractedFutureDatesArr(extractedFutureDatesArr);
				return qdForecast;
			}
		}catch (Exception e) {
			// Any exception, including one thrown by isSeasonalDate, means no forecast for this
			// query.
			LOGGER.log(Level.SEVERE, "Exception occured while identifying the forecast Info", e);
		}
		return null;
	}

	/**
	 * Returns true only when the "individual" object has exactly one key and that key is
	 * "seasonal". For example, {"seasonal":...} gives true, while {"seasonal":...,"month":...}
	 * gives false. Null criteria details give false, and with org.json a missing "individual" key
	 * throws rather than returning null.
	 */
	private Boolean isSeasonalDate(ForeCastDateCriteria foreCastDateCriteria) {

		JSONObject criteriaDetails = foreCastDateCriteria.getCriteriaDetails();
		if(criteriaDetails != null) {
			JSONObject individualObj = criteriaDetails.getJSONObject("individual");
			if(individualObj != null) {

				if(individualObj.length() == 1 && individualObj.has("seasonal")) {
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * Appends the span to the list for its type, creating that list on first use, so spans keep
	 * their scan order within each type.
	 */
	private void addToForecastEntityMap(HashMap<String, ArrayList<Span>> forecastEntitiesMap, String nerType, Span span) {
		if(forecastEntitiesMap.containsKey(nerType)) {
			ArrayList<Span> spanArr = forecastEntitiesMap.get(nerType);
			spanArr.add(span);
		} else {
			ArrayList<Span> spanArr = new ArrayList<>();
			spanArr.add(span);
			forecastEntitiesMap.put(nerType, spanArr);

		}
	}

	private static Span[] getRelatedNERSpanArr(Span span, HashMap<String, Span[]> groupSpanMap, Span[] nerSpanArr) {

		for (Entry<String, Span[]> chunkGroupEntry : groupSpanMap.entrySet()) {
			ArrayList<Span> relatedGroupSpanArr = new ArrayList<>();
			Boolean found = false;
			String groupName = chunkGroupEntry.getKey();
			Span[] chunkerSpans = chunkGroupEntry.getValue();
			for(Span eachSpan : chunkerSpans) {
				if(eachSpan.getStart() == span.getStart() && eachSpan.getEnd() == span.getEnd() ) {
					found = true;
				} else {
					relatedGroupSpanArr.add(eachSpan);
				}
			}
			if(found) {
				return getFilteredNERSpans(nerSpanArr, relatedGroupSpanArr.toArray(new Span[relatedGroupSpanArr.size()]));
			}
		}
		return new Span[] {};
	}
	
	private static Span[] getFilteredNERSpans( Span[] nerSpansArr, Span[] chunkSpanArr) {
		
		ArrayList<Span> filteredNERSpanArr = new ArrayList<>();
		Arrays.sort(nerSpansArr);
		Arrays.sort(chunkSpanArr);
		
		int chunkIndex = 0;
		for(Span eachNERSpan : nerSpansArr) {
			if(chunkIndex < chunkSpanArr.length  
					&& eachNERSpan.getStart() == chunkSpanArr[chunkIndex].getStart() 
					&& eachNERSpan.getEnd() == chunkSpanArr[chunkIndex].getEnd()) {
				filteredNERSpanArr.add(eachNERSpan);
				++ chunkIndex;
			}
		}
		return filteredNERSpanArr.toArray(new Span[filteredNERSpanArr.size()]);
	}


	private QDDimension convertCriteriaToDimension(QDCriteria qdCriterion, Sentence sentence, Integer uniqueID) {

		Span span = qdCriterion.getSpan();
		QDDimension dimension = new QDDimension(span, uniqueID);
		dimension.setTokens(
				QueryDetailsExtractorUtil.getTokensCorrespondingToSpan(span, sentence.getStandardizedTokens()));
		dimension.setMetaDataInformation(null);

		return dimension;
	}

	/**
	 * Concatenates the metadata arrays of every criteria span and lets RAZUtil remove the
	 * duplicates. This is only called on the single-group path, where all spans share the same
	 * column IDs.
	 */
	private MetaDataInfo[] getAllMetaDataInformationFromMap(Map<Span, MetaDataInfo[]> criteriaSpanWiseMetaDataInformation) {
		List<MetaDataInfo> columnDetailsList = new ArrayList<MetaDataInfo>();
		Iterator criteriaSpanWiseMetaDataInformationItearator = criteriaSpanWiseMetaDataInformation.entrySet().iterator();
		while(criteriaSpanWiseMetaDataInformationItearator.hasNext()) {
			Entry<Span, MetaDataInfo[]> entry = (Entry<Span, MetaDataInfo[]>) criteriaSpanWiseMetaDataInformationItearator.next();
			columnDetailsList.addAll(Arrays.asList(entry.getValue()));
		}
		return RAZUtil.getDeDuplicatedMetaDataInformation(columnDetailsList);
	}

	
	/**
	 * Criteria spans are bucketed by exact type in first-seen order, and each bucket is turned
	 * into criteria separately. If every span in a bucket maps to the same set of column IDs, one
	 * criterion holds one sub-holder per span. Otherwise each span gets its own criterion. For
	 * example, "east or west" both mapping to column 7 gives one criterion with two sub-holders,
	 * while east mapping to 7 and west to 9 gives two criteria. A null array yields no buckets.
	 */
	private List<QDCriteria> processCriteriaSpans(Span[] criteriaSpanArr, String[] criteriaParentTokens, Span criteriaParentSpan, String[] criteriaFunctionTokens, Span criteriaFunctionSpan, Map<Span, MetaDataInfo[]> spanMetaDataInformationMap, Boolean isCriteriaNeedToBeInclude, Set<Span> spansProcessed, Sentence sentence) {

		
		List<QDCriteria> qdCriteriaArr = new ArrayList<>();
		Map<String, List<Span>> criteriaTypeWiseSpans = new LinkedHashMap<String, List<Span>>();
		if(criteriaSpanArr != null) {
			for (Span span : criteriaSpanArr) {
				String spanType = span.getType();
				if(criteriaTypeWiseSpans.containsKey(spanType)) {
					criteriaTypeWiseSpans.get(spanType).add(span);
				} else {
					List<Span> spanList = new ArrayList<Span>();
					spanList.add(span);
					criteriaTypeWiseSpans.put(spanType, spanList);
				}
			}
		}
		Iterator iterator = criteriaTypeWiseSpans.entrySet().iterator();
		while(iterator.hasNext()) {
			Entry<String, List<Span>> entry = (Entry<String, List<Span>>) iterator.next();
			String criteriaType = entry.getKey();
			List<Span> spanList = entry.getValue();
			Map<Span, MetaDataInfo[]> criteriaSpanWiseMetaDataInformation = getCriteriaSpanWiseMetaDataInformation(spanList, spanMetaDataInformationMap);
			// A bucket with a single span always takes this path, because the equality check is
			// true for a one-element list.
			if(allCriteriaSpanBelongsToSingleGroup(criteriaSpanWiseMetaDataInformation)) {
				MetaDataInfo[] dataMetaDataInformation = getAllMetaDataInformationFromMap(criteriaSpanWiseMetaDataInformation);
				// Only this path narrows the data columns by criteria type; the per-span path
				// keeps each span's metadata unfiltered.
				dataMetaDataInformation = getColumnBasedUsingType(dataMetaDataInformation, criteriaType);
				List<Span> criteriaValueSpanList = new ArrayList<Span>();
				List<QDCriteriaSubHolder> qdCriteriaSubHolderList = new ArrayList<QDCriteriaSubHolder>();
				for(int i = 0;i < spanList.size() ; i++) {
					Span span = spanList.get(i);
					String[] criteriaOrgTokens = QueryDetailsExtractorUtil.getTokensCorrespondingToSpan(span, sentence.getStandardizedTokens());
							
					String[] criteriaStandardizedTokens = QueryDetailsExtractorUtil.getTokensCorrespondingToSpan(span, sentence.getStandardizedTokens());
					criteriaValueSpanList.add(span);
					QDCriteriaSubHolder qdCriteriaSubHolder = new QDCriteriaSubHolder(criteriaStandardizedTokens, criteriaOrgTokens, span);
					qdCriteriaSubHolderList.add(qdCriteriaSubHolder);
				}
				QDCriteria qdCriteria = new QDCriteria();
				qdCriteria.setQDCriteriaType(criteriaType);
				qdCriteria.setTokens(criteriaParentTokens);
				qdCriteria.setId(NLPUtil.getUniqueID());
				qdCriteria.setSpan(criteriaParentSpan);
				// Every criterion in the call gets the same parent key span, tokens and key
				// metadata. This helper returns an empty array when the key is absent, so selected
				// then stays false.
				MetaDataInfo[] criteriaKeyMetaDataInfoArr = getSpanMetaDataInformation(spanMetaDataInformationMap, criteriaParentSpan);
				qdCriteria.setMetaDataInformation(criteriaKeyMetaDataInfoArr);
				qdCriteria.setDataMetaDataInformation(dataMetaDataInformation);
				if (criteriaKeyMetaDataInfoArr != null && criteriaKeyMetaDataInfoArr.length > 0) {
					qdCriteria.setSelected(true);
				}
				if (dataMetaDataInformation != null && dataMetaDataInformation.length > 0) {
					qdCriteria.setDataSelectedStatus(true);
				}
				qdCriteria.addFunctionTokens(criteriaFunctionTokens, criteriaFunctionSpan);
				qdCriteria.setCriterionNeedToBeExclude(isCriteriaNeedToBeInclude);
				// All value spans are reported back so that the caller removes them from the
				// named-entity map.
				spansProcessed.addAll(criteriaValueSpanList);
				qdCriteria.setQDCriteriaSubHolderList(qdCriteriaSubHolderList);
				qdCriteriaArr.add(qdCriteria);
			} else {
				// Each span here keeps its own metadata, and its original tokens come from the
				// tokens after tokenization.
				Iterator criteriaSpanWiseMetaDataInformationIterator = criteriaSpanWiseMetaDataInformation.entrySet().iterator();
				while(criteriaSpanWiseMetaDataInformationIterator.hasNext()) {
					Entry<Span, MetaDataInfo[]> criteriaSpanWiseMetaDataInformationIteratorEntry = (Entry<Span, MetaDataInfo[]>)criteriaSpanWiseMetaDataInformationIterator.next();
					Span criteriaSpan =  criteriaSpanWiseMetaDataInformationIteratorEntry.getKey();
					MetaDataInfo[] dataMetaDataInformation =  criteriaSpanWiseMetaDataInformationIteratorEntry.getValue();
					
					String[] criteriaOrgTokens = QueryDetailsExtractorUtil.getTokensCorrespondingToSpan(criteriaSpan, sentence.getTokensAfterTokenization());
							
					String[] criteriaStandardizedTokens = QueryDetailsExtractorUtil.getTokensCorrespondingToSpan(criteriaSpan, sentence.getStandardizedTokens());
					QDCriteria qdCriteria = new QDCriteria();
					QDCriteriaSubHolder qdCriteriaSubHolder = new QDCriteriaSubHolder(criteriaStandardizedTokens, criteriaOrgTokens, criteriaSpan);
					List<QDCriteriaSubHolder> qdCriteriaSubHolderList = new ArrayList<QDCriteriaSubHolder>();
					qdCriteriaSubHolderList.add(qdCriteriaSubHolder);
					qdCriteria.setQDCriteriaSubHolderList(qdCriteriaSubHolderList);
					qdCriteria.setQDCriteriaType(criteriaSpan.getType());
					qdCriteria.setTokens(criteriaParentTokens);
					qdCriteria.setId(NLPUtil.getUniqueID());
					qdCriteria.setSpan(criteriaParentSpan);
					MetaDataInfo[] criteriaKeyMetaDataInfoArr = getSpanMetaDataInformation(spanMetaDataInformationMap, criteriaParentSpan);
					qdCriteria.setMetaDataInformation(criteriaKeyMetaDataInfoArr);
					if (criteriaKeyMetaDataInfoArr.length > 0) {
						qdCriteria.setSelected(true);
					}
					qdCriteria.setDataMetaDataInformation(dataMetaDataInformation);
					if (dataMetaDataInformation.length > 0) {
						qdCriteria.setDataSelectedStatus(true);
					}
					qdCriteria.addFunctionTokens(criteriaFunctionTokens, criteriaFunctionSpan);
					qdCriteria.setCriterionNeedToBeExclude(isCriteriaNeedToBeInclude);
					spansProcessed.add(criteriaSpan);
					qdCriteriaArr.add(qdCriteria);
				}
			}
		}
		// Runs only when nothing was built but a parent key exists. For example, a key with no
		// value spans yields one criterion with the key's tokens and metadata, no criteria type
		// and no sub-holders.
		if (qdCriteriaArr.isEmpty() && criteriaParentTokens != null && criteriaParentTokens.length >0 && criteriaParentSpan != null){
			QDCriteria qdCriteria = new QDCriteria();
			qdCriteria.setTokens(criteriaParentTokens);
			qdCriteria.setSpan(criteriaParentSpan);
			qdCriteria.setId(NLPUtil.getUniqueID());
			qdCriteria.setMetaDataInformation(getSpanMetaDataInformation(spanMetaDataInformationMap, criteriaParentSpan));
			qdCriteria.setCriterionNeedToBeExclude(isCriteriaNeedToBeInclude);
			qdCriteria.addFunctionTokens(criteriaFunctionTokens, criteriaFunctionSpan);
			spansProcessed.add(criteriaParentSpan);
			qdCriteriaArr.add(qdCriteria);
		}
		return qdCriteriaArr;
	
	}
	

	private Span[] removeLowProbablityEntities(Span[] namedEntities) {

		ArrayList<Span> restictedSpanList = new ArrayList<Span>();

		for (int i = 0; i < namedEntities.length; i++) {

			double minTagProb = getMinProbForTag(namedEntities[i].getType());
			if (namedEntities[i].getProb() >= minTagProb) {
				restictedSpanList.add(namedEntities[i]);
			} else {
				LOGGER.log(Level.FINE, "Removing the following tag: {0}", namedEntities[i].getType());
			}
		}

		return restictedSpanList.toArray(new Span[restictedSpanList.size()]);
	}

	private Boolean areEntitiesValidGroupEntities(HashMap<String, Span[]> typeVSEntitiesMap) {
		for (String type : typeVSEntitiesMap.keySet()) {
			if (!NLPUtil.isValueInArray(type, RAZConstants.TYPE_ALLOWED_IN_GROUP)) {
				LOGGER.log(Level.WARNING, "Span not a valid group entity. Entity type: {0}", type);
				return false;
			}
		}

		return true;
	}

	private Boolean isGroupValid(HashMap<String, Span[]> typeVSEntitiesMap) {
		if (areEntitiesValidGroupEntities(typeVSEntitiesMap) == false) {
			LOGGER.log(Level.FINER, "isGroupValid. Unknown entity found. Aborting!");
			return false;
		} else {

			Boolean isDimensionPresent = typeVSEntitiesMap.containsKey("dimension");
			Boolean isMeasurePresent = typeVSEntitiesMap.containsKey("measure");
			Boolean isCriteriaKeyPresent = typeVSEntitiesMap.containsKey("criteriaKey");

			if ((isDimensionPresent && isMeasurePresent) || (isDimensionPresent && isCriteriaKeyPresent)
					|| (isMeasurePresent && isCriteriaKeyPresent)
					|| (isDimensionPresent && isMeasurePresent && isCriteriaKeyPresent)) {
				LOGGER.log(Level.FINER,
						"Two or more of the following in a group: Dimension, Measure, CriteriaKey. Aborting");
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * For each chunk span, the named-entity spans are walked in ascending start order and kept if
	 * they lie wholly inside the chunk. For example, with chunk [2,5), a span [2,4) is kept, [4,6)
	 * is skipped but the walk continues, and a span starting at 5 ends the walk. A span inside two
	 * chunks of the group is returned twice.
	 */
	private Span[] getEntitiesForGroup(Span[] chunkerSpans, TreeMap<Integer, Span> namedEntitiesMap) {

		ArrayList<Span> entities = new ArrayList<Span>();

		for (Span span : chunkerSpans) {

			int groupStart = span.getStart();
			int groupEnd = span.getEnd();

			Iterator<Integer> mapKeyIterator = namedEntitiesMap.keySet().iterator();
			// iterating based on index start
			while (mapKeyIterator.hasNext()) {
				int namedEntityStart = mapKeyIterator.next();
				if (groupStart <= namedEntityStart && namedEntitiesMap.get(namedEntityStart).getEnd() <= groupEnd) {
					entities.add(namedEntitiesMap.get(namedEntityStart));

				} else if (groupEnd <= namedEntityStart) {
					break;
				}
			}
		}
		return entities.toArray(new Span[entities.size()]);
	}

	/**
	 * Compares only neighbouring pairs. Because equality of column-ID sets is transitive, this
	 * suffices to show that all entries match. An empty or one-element list gives true, and any
	 * null entry gives false.
	 */
	private Boolean areMetaDataInformationEqual(List<MetaDataInfo[]> columnDetailsList) {
		for (int i = 0; i < columnDetailsList.size(); i++) {
			MetaDataInfo[] firstMetaDataInformation = columnDetailsList.get(i);
			MetaDataInfo[] secondMetaDataInformation = new MetaDataInfo[0];
			if (i + 1 < columnDetailsList.size()) {
				secondMetaDataInformation = columnDetailsList.get(i + 1);
			} else {
				return true;
			}
			Boolean areColDetailsEqual = compareMetaDataInformationArr(firstMetaDataInformation, secondMetaDataInformation);
			if (areColDetailsEqual.equals(false)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns a LinkedHashMap typed as HashMap, so types keep their first-seen order and spans
	 * keep their input order within each type; no key ever maps to an empty array.
	 */
	private HashMap<String, Span[]> createMapWithType(Span[] spanArr, Boolean isTypeGroup) {

		HashMap<String, ArrayList<Span>> map = new LinkedHashMap<String, ArrayList<Span>>();

		for (Span span : spanArr) {

			String type = span.getType();
			if (isTypeGroup == false && isEntityCriteria(span)) {
				type = "criteria";
			}

			if (map.containsKey(type)) {
				map.get(type).add(span);
			} else {
				ArrayList<Span> spanList = new ArrayList<Span>();
				spanList.add(span);
				map.put(type, spanList);
			}
		}

		HashMap<String, Span[]> mapToReturn = new LinkedHashMap<String, Span[]>();
		for (Entry<String, ArrayList<Span>> entry : map.entrySet()) {
			String type = entry.getKey();
			ArrayList<Span> spanList = entry.getValue();
			mapToReturn.put(type, spanList.toArray(new Span[spanList.size()]));
		}

		return mapToReturn;
	}

	/**
	 * Any exception while comparing counts as "not one group", which sends the caller down the
	 * per-span path.
	 */
	private Boolean allCriteriaSpanBelongsToSingleGroup(Map<Span, MetaDataInfo[]> criteriaSpanWiseMetaDataInformation) {
		try {
			Iterator iterator = criteriaSpanWiseMetaDataInformation.entrySet().iterator();
			List<MetaDataInfo[]> columnDetaisList = new ArrayList<MetaDataInfo[]>();
			while(iterator.hasNext()) {
				Entry<Span, MetaDataInfo[]> entry = (Entry<Span, MetaDataInfo[]>) iterator.next();
				MetaDataInfo[] columnDetails = entry.getValue();
				columnDetaisList.add(columnDetails);
			}
			Boolean areColDetailsEqual = areMetaDataInformationEqual(columnDetaisList);
			if (Objects.equals(areColDetailsEqual, true)) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	private int getNumberOfDimensions(Span[] spanArr) {

		if (spanArr != null) {
			Span[] filteredSpanArr = SpanUtil.getFilteredNERTagsByType(spanArr, "dimension");
			return filteredSpanArr.length ;
		}

		return 0;
	}

	private void handleTopBotCriteria(List<QDEntityInfo> entityInfoList) {
		QDMeasure[] measures = getQDMeasures(entityInfoList);
		QDCriteria[] qdCriteria = getQDCriteria(entityInfoList);
		QDMeasure targetMeasure = null;

		if (measures.length > 0) {
			targetMeasure = measures[0];
			// take the first measure, always
		}

		for(QDCriteria qdCriterion : qdCriteria) {

			QDCriteria.QDCriteriaType qdCriteriaType = qdCriterion.getCriteriaType();

			if (qdCriteriaType != null && qdCriteriaType == QDCriteria.QDCriteriaType.TOP_BOTTOM_CRITERIA && targetMeasure != null) {
				qdCriterion.addRelatedMeasure(targetMeasure);
			}
		}
	}

	private QDMeasure[] getQDMeasures(List<QDEntityInfo> entityInfoList) {

		List<QDMeasure> qdMeasureList = new ArrayList<QDMeasure>();

		for (QDEntityInfo qdEntityInfo : entityInfoList) {
			if (qdEntityInfo instanceof QDMeasure) {
				qdMeasureList.add((QDMeasure) qdEntityInfo);
			}
		}

		return qdMeasureList.toArray(new QDMeasure[qdMeasureList.size()]);
	}

	private QDCriteria[] getQDCriteria(List<QDEntityInfo> entityInfoList) {

		List<QDCriteria> qdCriteriaList = new ArrayList<QDCriteria>();

		for (QDEntityInfo qdEntityInfo : entityInfoList) {
			if (qdEntityInfo instanceof QDCriteria) {
				qdCriteriaList.add((QDCriteria) qdEntityInfo);
			}
		}

		return qdCriteriaList.toArray(new QDCriteria[qdCriteriaList.size()]);
	}

	private QDDimension[] getQDDimensions(List<QDEntityInfo> entityInfoList) {

		List<QDDimension> qdDimensionList = new ArrayList<QDDimension>();

		for (QDEntityInfo qdEntityInfo : entityInfoList) {
			if (qdEntityInfo instanceof QDDimension) {
				qdDimensionList.add((QDDimension) qdEntityInfo);
			}
		}

		return qdDimensionList.toArray(new QDDimension[qdDimensionList.size()]);
	}

	private void applyRulesOnQueryDetails(List<QDEntityInfo> entityInfoList, Sentence sentence) {

		QDDimension[] qdDimensions = getQDDimensions(entityInfoList);
		QDMeasure[] qdMeasures = getQDMeasures(entityInfoList);

		QDCriteria[] qdCriteria = getQDCriteria(entityInfoList);

		// rule 1
		if (qdDimensions.length == 0 && qdMeasures.length == 0) {

			for (int i = 0; i < qdCriteria.length; i++) {

				QDCriteria qdCriterion = qdCriteria[i];

				if (qdCriterion.getTokens() == null) {
					continue;
				}
				Integer uniqueID = NLPUtil.getUniqueID();
				
				QDCriteria.QDCriteriaType qdCriteriaType = qdCriterion.getCriteriaType();
				
				if (qdCriteriaType != null && qdCriteriaType == QDCriteria.QDCriteriaType.NUMERIC_CRITERIA) {
					QDMeasure qdMeasure = convertCriteriaToMeasure(qdCriterion, sentence, uniqueID);
					qdMeasure.setEntityType(RAZQDEntityType.MEASURE);
					entityInfoList.add(qdMeasure);
					qdCriterion.addRelatedMeasure(qdMeasure);
				} else {
					QDDimension qdDimension = convertCriteriaToDimension(qdCriterion, sentence, uniqueID);
					qdDimension.setEntityType(RAZQDEntityType.DIMENSION);
					entityInfoList.add(qdDimension);
					qdCriterion.addRelatedDimension(qdDimension);
				}
				qdCriterion.setTokens(null);
			}
		}
	}

	/**
	 * Column IDs go into a set, so order and repeats do not affect comparisons made with it.
	 */
	private Set<Long> getMetaDataInformationIDS(MetaDataInfo[] columnDetails) {
		Set<Long> columnIDS = new HashSet<Long>();
		if (columnDetails != null) {
			for (MetaDataInfo columnDetail : columnDetails) {
				columnIDS.add(columnDetail.getColumnID());
			}
		}
		return columnIDS;
	}

	/**
	 * Membership test against the configured criteria types; the same test drives the "criteria"
	 * merging in createMapWithType.
	 */
	private Boolean isEntityCriteria(Span span) {
		return NLPUtil.isValueInArray(span.getType(), RAZConstants.TYPE_CRITERIA_ARR);
	}

	/**
	 * A group is handled in one of three modes: criteriaKey first, else measures, else a dimension
	 * or date function. Criteria not claimed by a key are then attached to what was built. Every
	 * rejection returns before anything is appended, so a rejected group adds no entities and its
	 * spans stay unprocessed.
	 */
	private Set<Span> processGroup(String currentGroupName, HashMap<String, Span[]> typeVSEntitiesMap, HashMap<String, Span[]> groupSpanMap, Sentence sentence, Map<Span, MetaDataInfo[]> preferredMetaDataInfo, List<QDEntityInfo> entityInfoList) {

		LOGGER.log(Level.FINER, "Processing group.");

		QDDimension dimension = null;
		QDMeasure measure = null;
		Set<Span> spansProcessed  = new LinkedHashSet<>();

		// In key mode, every criterion in the group takes the key as its parent, and the
		// "criteria" entry is removed so that the criteria block at the end does not build them a
		// second time.
		if (typeVSEntitiesMap.containsKey("criteriaKey")) {


			// This can be null when the key has no value spans; processCriteriaSpans then builds
			// its fallback criterion from the key alone.
			Span[] criteriaSpanArr = typeVSEntitiesMap.get("criteria");
			Span[] criteriaKeySpanArr = typeVSEntitiesMap.get("criteriaKey");
			if(criteriaKeySpanArr.length > 1) {
				LOGGER.log(Level.WARNING, "Multiple criteriakey in group. Group will not be processed!");
				return new LinkedHashSet<>();
			}
			if(criteriaKeySpanArr.length == 1) {
				spansProcessed.add(criteriaKeySpanArr[0]);
			}
			String[] criteriaKeyTokens = QueryDetailsExtractorUtil.getTokensCorrespondingToSpan(criteriaKeySpanArr[0],
					sentence.getStandardizedTokens());

			Span[] criteriaFunctionSpanArr = typeVSEntitiesMap.get("function");
			String[] criteriaFunctionTokens = null;
			Span criteriaFunctionSpan = null;
			// A single function is attached to every criterion of the key; two or more reject the
			// whole group.
			if (criteriaFunctionSpanArr != null && criteriaFunctionSpanArr.length > 1) {
				LOGGER.log(Level.WARNING, "Multiple functions in group. Group will not be processed!");
				return new LinkedHashSet<>();
			} else {
				if(criteriaFunctionSpanArr != null) {
					criteriaFunctionTokens = QueryDetailsExtractorUtil.getTokensCorrespondingToSpan(criteriaFunctionSpanArr[0], sentence.getStandardizedTokens());
					criteriaFunctionSpan = criteriaFunctionSpanArr[0];
					spansProcessed.addAll(Arrays.asList(criteriaFunctionSpanArr));
				}
			}

			// remove criteria type mapping from map; the criteria spans are assigned to this criteria key
			if (typeVSEntitiesMap.containsKey("criteria")) {
				typeVSEntitiesMap.remove("criteria");
			}

			// a negation in the group marks the criteria as excluded
			Span[] negationSpans = typeVSEntitiesMap.get("negation");
			Boolean isCriteriaNeedToBeInclude = false;
			if (negationSpans != null) {
				isCriteriaNeedToBeInclude = true;
				spansProcessed.addAll(Arrays.asList(negationSpans));
			}

			List<QDCriteria> qdCriteriaArr = processCriteriaSpans(criteriaSpanArr, criteriaKeyTokens,criteriaKeySpanArr[0], criteriaFunctionTokens, criteriaFunctionSpan, preferredMetaDataInfo, isCriteriaNeedToBeInclude, spansProcessed, sentence);

			for(QDCriteria qdCriteria :qdCriteriaArr) {
				qdCriteria.setEntityType(RAZQDEntityType.CRITERIA);
				entityInfoList.add(qdCriteria);
			}

		} else {
			if (typeVSEntitiesMap.containsKey("measure")) {
				
				Span[] measureSpanArr = typeVSEntitiesMap.get("measure");
				// One measure is built per measure span, with its own metadata; the type is always
				// taken from the first measure span, and every function, window function and sort
				// span is attached to each measure.
				for (int i = 0; i < measureSpanArr.length; i++) {
					Span measureSpan = measureSpanArr[i];
					measure = new QDMeasure(measureSpan, NLPUtil.getUniqueID());
					measure.setTokens(QueryDetailsExtractorUtil.getTokensCorrespondingToSpan(measureSpan, sentence.getStandardizedTokens()), measureSpanArr[0].getType());
					MetaDataInfo[] metaDataInfoArr = preferredMetaDataInfo.get(measureSpan);
					measure.setMetaDataInformation(metaDataInfoArr);
					
					if(metaDataInfoArr != null && metaDataInfoArr.length > 0) {
						measure.setSelected(true);
					}
					
					// The same measure spans are added on every iteration; the set absorbs the
					// repeats.
					spansProcessed.addAll(Arrays.asList(measureSpanArr));
					// The group's function spans go to every measure, and when there is exactly
					// one it is also attached to the group's criteria further down.
					if (typeVSEntitiesMap.containsKey("function")) {
						
						Span[] functionSpanArr = typeVSEntitiesMap.get("function");
						
						String[][] functionTokens = new String[functionSpanArr.length][];
						
						for (int spanIndex = 0; spanIndex < functionSpanArr.length; spanIndex++) {
							functionTokens[spanIndex] = QueryDetailsExtractorUtil.getTokensCorrespondingToSpan(functionSpanArr[spanIndex], sentence.getStandardizedTokens());
						}
						measure.setFunctionTokens(functionTokens, functionSpanArr);
						spansProcessed.addAll(Arrays.asList(functionSpanArr));
					}
					if (typeVSEntitiesMap.containsKey("windowfunction")) {
						Span[] windowFunctionSpanArr = typeVSEntitiesMap.get("windowfunction");
						String[][] windowFunctionTokens = new String[windowFunctionSpanArr.length][];
						for (int spanIndex = 0; spanIndex < windowFunctionSpanArr.length; spanIndex++) {
							windowFunctionTokens[spanIndex] = QueryDetailsExtractorUtil.getTokensCorrespondingToSpan(windowFunctionSpanArr[spanIndex], sentence.getStandardizedTokens());
						}
						measure.setWindowFunctionTokens(windowFunctionTokens, windowFunctionSpanArr);
						spansProcessed.addAll(Arrays.asList(windowFunctionSpanArr));
					}
					if (typeVSEntitiesMap.containsKey("sort")) {
						Span[] sortSpanArr = typeVSEntitiesMap.get("sort");
						String[][] sortTokens = new String[sortSpanArr.length][];
						for (int spanIndex = 0; spanIndex < sortTokens.length; spanIndex++) {
							sortTokens[spanIndex] = QueryDetailsExtractorUtil.getTokensCorrespondingToSpan(sortSpanArr[spanIndex], sentence.getStandardizedTokens());
						}
						measure.setSortTokens(sortTokens);
						spansProcessed.addAll(Arrays.asList(sortSpanArr));
					}

					measure.setEntityType(RAZQDEntityType.MEASURE);
					entityInfoList.add(measure);
				}
			} 
			else if (typeVSEntitiesMap.containsKey("dimension") || typeVSEntitiesMap.containsKey("datefunction")) {
				// Only the first dimension span, or else the first date-function span, becomes the
				// dimension. When both kinds are present, the date function supplies the
				// dimension's function tokens rather than a second entity.
				Span[] dimensionSpanArr = typeVSEntitiesMap.get("dimension");
				Span[] functionSpanArr = typeVSEntitiesMap.get("function");
				Span[] datefunctionSpanArr = typeVSEntitiesMap.get("datefunction");
				if(dimensionSpanArr != null) {
					dimension = new QDDimension(dimensionSpanArr[0], NLPUtil.getUniqueID());
					MetaDataInfo[] dimMetaDataInfoArr = preferredMetaDataInfo.get(dimensionSpanArr[0]);
					dimension.setMetaDataInformation(dimMetaDataInfoArr);
					if(dimMetaDataInfoArr != null && dimMetaDataInfoArr.length > 0) {
						dimension.setSelected(true);
					}
				}else if(datefunctionSpanArr != null) {
					dimension = new QDDimension(datefunctionSpanArr[0], NLPUtil.getUniqueID());
					MetaDataInfo[] dimMetaDataInfoArr = preferredMetaDataInfo.get(datefunctionSpanArr[0]);
					dimension.setMetaDataInformation(dimMetaDataInfoArr);
					if(dimMetaDataInfoArr != null && dimMetaDataInfoArr.length > 0) {
						dimension.setSelected(true);
					}
				}
				if (dimensionSpanArr != null) {
					// The dimension object is already built at this point but is not yet in the
					// list, so rejecting here adds nothing.
					if (dimensionSpanArr.length > 1) {
						LOGGER.log(Level.WARNING, "Multiple dimensions in group. Group will not be processed!");
						return new LinkedHashSet<>();
					}

					dimension.setTokens(QueryDetailsExtractorUtil.getTokensCorrespondingToSpan(dimensionSpanArr[0],
							sentence.getStandardizedTokens()));
					spansProcessed.addAll(Arrays.asList(dimensionSpanArr));
				}
				// A date function and a plain function in one group are rejected, because the
				// dimension can hold only one function.
				if(datefunctionSpanArr != null && functionSpanArr != null) {
					LOGGER.log(Level.WARNING, "Datefunction and function in group. Group will not be processed!");
					return new LinkedHashSet<>();
				}
				if (datefunctionSpanArr != null ) {
					if(datefunctionSpanArr.length > 1) {
						LOGGER.log(Level.WARNING, "Multiple datefunctions in group. Group will not be processed!");
						return new LinkedHashSet<>();
					}
					dimension.setFunctionTokens(QueryDetailsExtractorUtil.getTokensCorrespondingToSpan(datefunctionSpanArr[0], sentence.getStandardizedTokens()), datefunctionSpanArr[0].getType(), datefunctionSpanArr[0]);
					spansProcessed.addAll(Arrays.asList(datefunctionSpanArr));
				}else if (functionSpanArr != null) {
					if(functionSpanArr.length > 1) {
						LOGGER.log(Level.WARNING, "Multiple functions in group. Group will not be processed!");
						return new LinkedHashSet<>();
					}
					dimension.setFunctionTokens(QueryDetailsExtractorUtil.getTokensCorrespondingToSpan(functionSpanArr[0], sentence.getStandardizedTokens()), functionSpanArr[0].getType(), functionSpanArr[0]);
					spansProcessed.addAll(Arrays.asList(functionSpanArr));
				}
				if (typeVSEntitiesMap.containsKey("sort")) {
					Span[] sortSpanArr = typeVSEntitiesMap.get("sort");
					String[][] sortTokens = new String[sortSpanArr.length][];
					for (int spanIndex = 0; spanIndex < sortTokens.length; spanIndex++) {
						sortTokens[spanIndex] = QueryDetailsExtractorUtil.getTokensCorrespondingToSpan(sortSpanArr[spanIndex], sentence.getStandardizedTokens());
					}
					dimension.setSortTokens(sortTokens);
					spansProcessed.addAll(Arrays.asList(sortSpanArr));
				}

				dimension.setEntityType(RAZQDEntityType.DIMENSION);
				entityInfoList.add(dimension);
			}
		}

		// Reached in measure or dimension mode, or when the key mode left no "criteria" entry.
		// Each criterion links to the measure built last, or else to the dimension, or to neither
		// if the group had only criteria.
		if (typeVSEntitiesMap.containsKey("criteria")) {

			Span[] criteriaSpanArr = typeVSEntitiesMap.get("criteria");
			Span[] negationSpans = typeVSEntitiesMap.get("negation");
			Boolean isCriteriaNeedToBeExclude = false;
			if (negationSpans != null) {
				isCriteriaNeedToBeExclude = true;
				spansProcessed.addAll(Arrays.asList(negationSpans));
			}
			
			Span[] criteriaFunctionSpanArr = typeVSEntitiesMap.get("function");
			String[] criteriaFunctionTokens = null;
			Span criteriaFunctionSpan = null;
			// Only a single function span is attached here; with two or more, the criteria get no
			// function.
			if (criteriaFunctionSpanArr != null && criteriaFunctionSpanArr.length == 1) {
				criteriaFunctionTokens = QueryDetailsExtractorUtil.getTokensCorrespondingToSpan(criteriaFunctionSpanArr[0], sentence.getStandardizedTokens());
				criteriaFunctionSpan = criteriaFunctionSpanArr[0];
				spansProcessed.addAll(Arrays.asList(criteriaFunctionSpanArr));
			}

			List<QDCriteria> qdCriteriaArr = processCriteriaSpans(criteriaSpanArr, null,null, criteriaFunctionTokens, criteriaFunctionSpan , preferredMetaDataInfo, isCriteriaNeedToBeExclude, spansProcessed, sentence);

			for(QDCriteria qdCriteria: qdCriteriaArr) {
				
				if (measure != null) {
					qdCriteria.addRelatedMeasure(measure);
				} else if (dimension != null) {
					qdCriteria.addRelatedDimension(dimension);
				}
				qdCriteria.setEntityType(RAZQDEntityType.CRITERIA);
				entityInfoList.add(qdCriteria);
			}
		}

		return spansProcessed;
	}

	/**
	 * Builds an ordered span-to-metadata map where a missing entry becomes an empty array, so an
	 * unmatched span compares equal to other unmatched spans. Spans that are equal to each other
	 * collapse into one key.
	 */
	private Map<Span, MetaDataInfo[]> getCriteriaSpanWiseMetaDataInformation(List<Span> spanList, Map<Span, MetaDataInfo[]> spanMetaDataInformationMap) {
		Map<Span, MetaDataInfo[]> criteriaSpanWiseMetaDataInformation = new LinkedHashMap<Span, MetaDataInfo[]>();
		for (Span span : spanList) {
			if (spanMetaDataInformationMap.containsKey(span)) {
				MetaDataInfo[] columnDetails = spanMetaDataInformationMap.get(span);
				criteriaSpanWiseMetaDataInformation.put(span, columnDetails);
			} else {
				criteriaSpanWiseMetaDataInformation.put(span, new MetaDataInfo[0]);
			}
		}
		return criteriaSpanWiseMetaDataInformation;
	}

	private Span[] getOtherRelatedNERSpanArr(Span whNERSpan, Span[] nerSpanArr) {

		int whIndex = whNERSpan.getEnd();
		int nearestSpanIndex = Integer.MAX_VALUE;
		Span nearestSpan = null;

		for (Span currentSpan : nerSpanArr) {

			if (currentSpan.getType().equals("dimension") || currentSpan.getType().equals("measure")) {

				int currentSpanStart = currentSpan.getStart();
				if(currentSpanStart > whIndex && currentSpanStart - whIndex < (nearestSpanIndex - whIndex)) {

					nearestSpanIndex = currentSpanStart;
					nearestSpan = currentSpan;
				}
			}
		}

		if(nearestSpan != null) {

			return new Span[] {nearestSpan};
		}

		return new Span[] {};
	}

	/**
	 * Returns the stored array only when it is non-empty; otherwise it returns a new empty array,
	 * so callers never get null.
	 */
	private MetaDataInfo[] getSpanMetaDataInformation(Map<Span, MetaDataInfo[]> spanWiseMetaDataInformation, Span span) {
		MetaDataInfo[] criteriaLocations = spanWiseMetaDataInformation.get(span);
		if (criteriaLocations != null && criteriaLocations.length > 0) {
			return criteriaLocations;
		}

		return new MetaDataInfo[0];
	}

	private QDMeasure convertCriteriaToMeasure(QDCriteria qdCriterion, Sentence sentence, Integer uniqueID) {

		Span span = qdCriterion.getSpan();
		QDMeasure measure = new QDMeasure(span, uniqueID);
		measure.setTokens(
				QueryDetailsExtractorUtil.getTokensCorrespondingToSpan(span, sentence.getStandardizedTokens()), span.getType());
		measure.setMetaDataInformation(null);

		return measure;
	}

	private double getMinProbForTag(String tag) {
		double minTagProb = 0.5;

		if (tag.equalsIgnoreCase("dimension") || tag.equalsIgnoreCase("measure")) {
			minTagProb = 0.50;
		} else if (tag.equalsIgnoreCase("datefunction")) {
			minTagProb = 0.35;
		} else if (tag.equalsIgnoreCase("criteria")) {
			minTagProb = 0.42;
		} else if (tag.equalsIgnoreCase("datecriteria")) {
			minTagProb = 0.45;
		} else if (tag.equalsIgnoreCase("group")) {
			minTagProb = 0.65;
		} else if (tag.equalsIgnoreCase("function")) {
			minTagProb = 0.50;
		}

		return minTagProb;
	}

	/**
	 * Keeps the columns whose type fits the criteria type: date columns for "datecriteria",
	 * numeric or percent columns for numericcriteria, range, greater and lesser, and text columns
	 * for "criteria". Any other type keeps every column.
	 */
	private MetaDataInfo[] getColumnBasedUsingType(MetaDataInfo[] columnsDetail, String spanType) {

		List<MetaDataInfo> columnDetailsList = new ArrayList<MetaDataInfo>();
		for (MetaDataInfo columnDetails : columnsDetail) {

			ColumnType columnType = columnDetails.getColumnType();

			if (spanType.equals("datecriteria")) {
				if (DataModelUtil.isEntityTypeDate(columnType)) {
					columnDetailsList.add(columnDetails);

				}
			} else if (spanType.equals("numericcriteria") || spanType.equals("range") || spanType.equals("greater") || spanType.equals("lesser")){
				if (DataModelUtil.isEntityTypeNumeric(columnType) || DataModelUtil.isEntityTypePercent(columnType)) {
					columnDetailsList.add(columnDetails);
				}
			} else if (spanType.equals("criteria")) {
				if (DataModelUtil.isEntityTypeText(columnType)) {
					columnDetailsList.add(columnDetails);
				}
			} else {
				columnDetailsList.add(columnDetails);
			}
		}

		return columnDetailsList.toArray(new MetaDataInfo[columnDetailsList.size()]);
	}

	private int getNumberOfMeasures(Span[] spanArr) {

		if (spanArr != null) {
			Span[] filteredSpanArr = SpanUtil.getFilteredNERTagsByType(spanArr, "measure");
			return filteredSpanArr.length;
		}

		return 0;
	}

	/**
	 * Compares the two arrays as sets of column IDs, ignoring order and repeats. For example, IDs
	 * [7,7,9] and [9,7] are equal, while a null array on either side gives false.
	 */
	private Boolean compareMetaDataInformationArr(MetaDataInfo[] firstMetaDataInformation, MetaDataInfo[] secondMetaDataInformation) {

		if (firstMetaDataInformation != null && secondMetaDataInformation != null) {
			Set<Long> firstColumnIDS = getMetaDataInformationIDS(firstMetaDataInformation);
			Set<Long> secondColumnIDS = getMetaDataInformationIDS(secondMetaDataInformation);
			if (firstColumnIDS.equals(secondColumnIDS)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}

	}
}
