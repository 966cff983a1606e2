/*
 * Turns a partly typed query over a data model of tables and columns into a JSON string of
 * suggestions, or of alternate suggestions when the request names a target position. The main path
 * in getSuggestions retokenizes the client's spans by merging engine NER labels with the client's
 * own span labels and attaches column metadata (getModifiedOrgASSpans). It then builds query
 * details and a template, ranks mapper combinations, writes their columns back onto the tokenized
 * spans, and realigns those spans onto the original text (getRefinedOrgSpans). After that it
 * predicts next templates and merges the phrase suggestions with the other-value suggestions
 * before serializing them. An invalid request is rebuilt from the raw query and run again, at most
 * two full passes, through the private getSuggestions overload. Each step takes arrays and maps
 * from the one before and often changes the ASSpan objects in place, so the order of calls
 * matters.
 */
package com.zoho.nlp.raz.autosuggestion.interpretation;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.NLPCoreEngine;
import com.zoho.nlp.NLPDetails;
import com.zoho.nlp.autosuggestion.datastructure.ASMetaDataHolder;
import com.zoho.nlp.autosuggestion.datastructure.ASQueryDetails;
import com.zoho.nlp.autosuggestion.datastructure.ASSpan;
import com.zoho.nlp.autosuggestion.datastructure.Suggestion;
import com.zoho.nlp.datamodel.DataModelAPI;
import com.zoho.nlp.datamodel.DataModelHandler;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.engine.PreProcessedInfo;
import com.zoho.nlp.interpreter.InterpretationEngine;
import com.zoho.nlp.mapper.EntityInfo;
import com.zoho.nlp.mapper.Mapper;
import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaMatchSubStage;
import com.zoho.nlp.matchfinder.fuzzystring.FuzzyStringMatcher;
import com.zoho.nlp.matchfinder.fuzzystring.StringMatcher;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.querydetails.QueryDetails;
import com.zoho.nlp.raz.EntitiesGroupCallable;
import com.zoho.nlp.raz.EntitiesGroupResult;
import com.zoho.nlp.raz.autosuggestion.ASEngineConstants;
import com.zoho.nlp.raz.autosuggestion.ASTemplateGenerator;
import com.zoho.nlp.raz.autosuggestion.ASUtil;
import com.zoho.nlp.raz.autosuggestion.alternatesuggestions.AlternateSuggestionsGenerator;
import com.zoho.nlp.raz.autosuggestion.jsonhanlder.JSONToASQueryDetails;
import com.zoho.nlp.raz.autosuggestion.jsonhanlder.SuggestionToJSON;
import com.zoho.nlp.raz.autosuggestion.suggester.SuggestionGenerator;
import com.zoho.nlp.raz.autosuggestion.suggester.column.ColumnEntityValuesFinder;
import com.zoho.nlp.raz.autosuggestion.suggester.column.OtherPossibleColumnsDataHolder;
import com.zoho.nlp.raz.autosuggestion.suggester.column.OtherPossibleValuesSuggester;
import com.zoho.nlp.raz.dataholder.RAZEntityType;
import com.zoho.nlp.raz.dataholder.core.QDCriteria;
import com.zoho.nlp.raz.dataholder.core.QDDimension;
import com.zoho.nlp.raz.dataholder.core.QDMeasure;
import com.zoho.nlp.raz.datamodelapi.RAZDataModelAPI;
import com.zoho.nlp.raz.mapper.RAZEntityInfo;
import com.zoho.nlp.raz.mapper.RAZMapperUtil;
import com.zoho.nlp.raz.querydetails.RAZQDEntityType;
import com.zoho.nlp.raz.trie.dictionary.dbmeta.RAZMetaMatch;
import com.zoho.nlp.raz.util.RAZConstants;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.stats.IntegerStats;
import com.zoho.nlp.stats.LongStats;
import com.zoho.nlp.trace.LogTextColor;
import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.trace.StringTrace;
import com.zoho.nlp.trace.dataholder.TimeNotation;
import com.zoho.nlp.util.NLPUtil;
import com.zoho.nlp.wordprediction.QueryCursorPos;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ASInterpreter {

	private static final Logger LOGGER = Logger.getLogger(ASInterpreter.class.getName());

	/**
	 * Orders raw Span objects by start index alone, ascending; spans with equal starts compare as
	 * equal whatever their end or type, and any argument that is not a Span throws
	 * ClassCastException.
	 */
	class SpanComparator implements Comparator {

		@Override
		public int compare(Object category1, Object category2) {

			Span span1 = (Span) category1;
			Span span2 = (Span) category2;

			// Boxing the starts lets Integer.compareTo give the sign, so no subtraction is done
			// and nothing can overflow.
			Integer span1Start = span1.getStart();
			Integer span2Start = span2.getStart();
			return span1Start.compareTo(span2Start);

		}

	}

	/**
	 * Builds a minimal client request from the plain query so that a request whose token list
	 * disagreed with its query can be parsed again. Example: query "sales by", suggAfter "sales"
	 * gives eq "sales by", sugaf "sales" and one token "sales by"; with suggAfter "region" the
	 * sugaf becomes "sales by".
	 */
	public String createClientRequestUsingQuery(String query, String partialEnteredQuery, String suggAfter, String requestID) throws JSONException {

		JSONObject jsonObject = new JSONObject();

		if (query != null) {
			jsonObject.put("eq", query);
			// sugaf keeps the client's value only when it is a prefix of the query; a null or
			// non-prefix value is replaced by the whole query, so suggestions start after the full
			// text.
			if (suggAfter!=null && query.startsWith(suggAfter)) {
				jsonObject.put("sugaf", suggAfter);
			} else {
				jsonObject.put("sugaf", query);
			}
		}

		// The whole query is sent as one token, so it is split again from scratch downstream; with
		// a null query the token object gets no tv entry, because org.json drops null values.
		JSONArray enteredQueryTokensJSONArray = new JSONArray();
		JSONObject tokenJSONObject = new JSONObject();
		tokenJSONObject.put("tv", query);
		enteredQueryTokensJSONArray.put(tokenJSONObject);
		jsonObject.put("eqt", enteredQueryTokensJSONArray);


		if (partialEnteredQuery != null) {
			jsonObject.put("peq", partialEnteredQuery);
		}

		if (requestID != null) {
			jsonObject.put("rid", requestID);
		}
		return jsonObject.toString();
	}

	/**
	 * Caps the number of ranked combinations at 2 when there is no partial entered query and at 5
	 * when there is one. The work runs on the passed asInterpreter rather than on this.
	 * emptyMetaDataInformationSpans is filled as a side effect, and the caller relies on that for
	 * the synonym flags it sets later.
	 */
	public NLPDetails[] getRankedRAZDetails(String partialEnteredQuery, ASInterpreter asInterpreter, QueryDetails nlpQueryDetails, Set<Span> emptyMetaDataInformationSpans, Long zdbid, Long clusterID, Long tableID) throws Exception {

		NLPTracer.startMethodAction("ASInterpreter.getRankedMapperCombinations", new StringTrace(""), Boolean.TRUE, LogTextColor.BLUE);
		Long startTime = System.currentTimeMillis();

		NLPDetails[] razDetailsArr = new NLPDetails[0];

		if (partialEnteredQuery == null) {
			razDetailsArr = asInterpreter.getRefinedRAZDetails(nlpQueryDetails, emptyMetaDataInformationSpans, 2, zdbid, clusterID, tableID);
		} else {
			razDetailsArr = asInterpreter.getRefinedRAZDetails(nlpQueryDetails, emptyMetaDataInformationSpans, 5, zdbid, clusterID, tableID);

		}

		Long endTime = System.currentTimeMillis();
		NLPTracer.endMethodAction("ASInterpreter.getRankedMapperCombinations", new StringTrace(""), startTime, endTime, TimeNotation.MILLI_SECOND, Boolean.TRUE, LogTextColor.BLUE);

		return razDetailsArr;

	}

	/**
	 * Flattens each ranked combination into span-to-column pairs. Every combination adds to
	 * spanWiseExistingColDetails in rank order, and only the first, top-ranked one also adds to
	 * topMostCombSpanWiseExistingColDetails. updateMetaDataInfoInTokenizedASSpans later reads the
	 * top map for non-criteria spans and the all-ranks map for plain criteria. An empty array
	 * leaves both maps as they were.
	 */
	public void appendExistingSpanWiseMetaDataInformation(NLPDetails[] razDetailsArr, Map<Span, List<MetaDataInfo>> topMostCombSpanWiseExistingColDetails, Map<Span, List<MetaDataInfo>> spanWiseExistingColDetails) {

		for (int i = 0; i < razDetailsArr.length; i++) {

			NLPDetails razDetails = razDetailsArr[i];
			MapperCombination mapperCombination = razDetails.getMapperCombination();

			Map<Span, MetaDataInfo> tempSpanWiseMetaDataInformation = ASInterpreter.getSpanWiseLocationUsingMapperComb(mapperCombination);

			if (i == 0) {
				appendSpanWiseMetaDataInformation(tempSpanWiseMetaDataInformation, topMostCombSpanWiseExistingColDetails);
			}

			appendSpanWiseMetaDataInformation(tempSpanWiseMetaDataInformation, spanWiseExistingColDetails);

		}

	}

	/**
	 * Appends each child entry to the parent's list for that span and creates the list on first
	 * sight. Keys equal under Span.equals share one list, and duplicate columns are kept here;
	 * removing them is left to getDeDuplicatedMetaDataInformation.
	 */
	private void appendSpanWiseMetaDataInformation(Map<Span, MetaDataInfo> childSpanWiseMetaDataInformation, Map<Span, List<MetaDataInfo>> parentSpanWiseMetaDataInformation) {

		Iterator iterator = childSpanWiseMetaDataInformation.entrySet().iterator();

		while (iterator.hasNext()) {

			Map.Entry<Span, MetaDataInfo> entry = (Map.Entry) iterator.next();

			Span span = entry.getKey();
			MetaDataInfo columnDetails = entry.getValue();

			if (parentSpanWiseMetaDataInformation.containsKey(span)) {
				parentSpanWiseMetaDataInformation.get(span).add(columnDetails);
			} else {
				List<MetaDataInfo> tempMetaDataInformation = new ArrayList<MetaDataInfo>();
				tempMetaDataInformation.add(columnDetails);
				parentSpanWiseMetaDataInformation.put(span, tempMetaDataInformation);
			}

		}

	}

	/**
	 * Dimensions are written first, then measures, then criteria, and later puts replace earlier
	 * ones for an equal span. So if a criteria entity shares a span with a dimension, the criteria
	 * column is the one kept.
	 */
	public static Map<Span, MetaDataInfo> getSpanWiseLocationUsingMapperComb(MapperCombination mapperCombination) {

		Map<Span, MetaDataInfo> spanWiseMetaDataInformation = new HashMap<Span, MetaDataInfo>();

		EntityInfo[] dimensionEntityInformationArr = RAZMapperUtil.getTargetEntityInfo(mapperCombination, RAZQDEntityType.DIMENSION);
		updateSpanLocationMapWithDisplayLocations(dimensionEntityInformationArr, spanWiseMetaDataInformation);

		EntityInfo[] measureEntityInformationArr = RAZMapperUtil.getTargetEntityInfo(mapperCombination, RAZQDEntityType.MEASURE);
		updateSpanLocationMapWithDisplayLocations(measureEntityInformationArr, spanWiseMetaDataInformation);

		RAZEntityInfo[] criteriaEntityInformationArr = RAZMapperUtil.getTargetEntityInfo(mapperCombination, RAZQDEntityType.CRITERIA);
		updateSpanLocationMapWithCriteriaLocations(criteriaEntityInformationArr, spanWiseMetaDataInformation);

		return spanWiseMetaDataInformation;

	}

	/**
	 * Each display entity maps its own span to its single metadata entry; a null span is skipped
	 * by the helper below.
	 */
	private static void updateSpanLocationMapWithDisplayLocations(EntityInfo[] entityInformationArr, Map<Span, MetaDataInfo> spanWiseEntityInformationMap) {

		for (EntityInfo entityInformation : entityInformationArr) {

			Span span = entityInformation.getSpan();
			updateSpanLocationMapWithDisplayLocation(entityInformation, span, spanWiseEntityInformationMap);

		}

	}

	private static void updateSpanLocationMapWithDisplayLocation(EntityInfo entityInformation, Span span, Map<Span, MetaDataInfo> spanWiseEntityInformationMap) {

		if (span != null) {
			spanWiseEntityInformationMap.put(span, entityInformation.getMetaDataInformation());
		}

	}


	/**
	 * A criteria entity is recorded under its key span and again under each of its value spans,
	 * all with the same metadata. For example, key "region" and value "east" both point to the
	 * region column. Null value-span arrays and null spans are skipped.
	 */
	private static void updateSpanLocationMapWithCriteriaLocations(RAZEntityInfo[] criteriaEntityInformationArr, Map<Span, MetaDataInfo> spanWiseEntityInformationMap) {

		for(RAZEntityInfo criteriaEntityInformation : criteriaEntityInformationArr) {
			Span span = criteriaEntityInformation.getSpan();
			updateSpanLocationMapWithCriteriaLocation(criteriaEntityInformation, span, spanWiseEntityInformationMap);
			Span[] valueSpans = criteriaEntityInformation.getCriteriaValueSpans();
			if (valueSpans != null) {
				for (Span valueSpan: valueSpans) {
					updateSpanLocationMapWithCriteriaLocation(criteriaEntityInformation, valueSpan, spanWiseEntityInformationMap);
				}
			}
		}
	}


	/**
	 * The key is a fresh Span with the same start, end, type and probability, so the stored key is
	 * a separate object from the one the entity holds.
	 */
	private static void updateSpanLocationMapWithCriteriaLocation(EntityInfo criteriaEntityInformation, Span span, Map<Span, MetaDataInfo> spanWiseEntityInformationMap) {

		if (span != null) {
			String spanType = span.getType();
			span = new Span(span.getStart(), span.getEnd(), spanType, span.getProb());
			spanWiseEntityInformationMap.put(span, criteriaEntityInformation.getMetaDataInformation());
		}
	}

	/**
	 * Builds the template from the standardized tokens, NER and chunk tags, and the given spans,
	 * then records per-category token counts for tracing before returning the template unchanged.
	 */
	public String getCurrentQueryTemplate(ASSpan[] modifiedCurrentOrgASSpans, QueryDetails nlpQueryDetails, Long zdbid, Long clusterId) throws Exception {

		Long templateCreationStartTime = System.currentTimeMillis();
		NLPTracer.startMethodAction("ASInterpreter.getCurrentQueryTemplate", new StringTrace(""), Boolean.TRUE, LogTextColor.BLUE);

		String currentQueryTemplate = ASTemplateGenerator.getASTemplate(nlpQueryDetails.getSentence().getStandardizedTokens(), nlpQueryDetails.getNERTags(), nlpQueryDetails.getChunkTags(), modifiedCurrentOrgASSpans, true, zdbid, clusterId);

		Long templateCreationEndTime = System.currentTimeMillis();
		updateTemplateStats(currentQueryTemplate);
		NLPTracer.endMethodAction("ASInterpreter.getCurrentQueryTemplate", new StringTrace(""), templateCreationStartTime, templateCreationEndTime, TimeNotation.MILLI_SECOND, Boolean.TRUE, LogTextColor.BLUE);

		return currentQueryTemplate;

	}

	/**
	 * Counts the template's whitespace-separated words by category. Example: "measure by
	 * dimension" records 3 template tokens, 1 measure and 1 dimension, and 0 for the other four
	 * categories, since "by" matches no case. For a null template the total is not recorded, but
	 * all six category counts are recorded as 0.
	 */
	private static void updateTemplateStats(String currentTemplate) {

		int dateCriteriaTemplateTokensCount = 0;
		int numericCriteriaTemplateTokensCount = 0;
		int stringCriteriaTemplateTokensCount = 0;
		int dimensionTemplateTokensCount = 0;
		int measureTemplateTokensCount = 0;
		int reportsTypeTemplateTokensCount = 0;

		if (currentTemplate != null) {

			String[] currentTemplateTokens = RAZUtil.splitByWhiteSpace(currentTemplate);

			for (String template : currentTemplateTokens) {
				switch (template) {
				case "dimension": dimensionTemplateTokensCount++; break;
				case "measure": measureTemplateTokensCount++; break;
				case "datecriteria": dateCriteriaTemplateTokensCount++; break;
				case "numericcriteria": numericCriteriaTemplateTokensCount++; break;
				case "criteria": stringCriteriaTemplateTokensCount++; break;
				case "reporttype": reportsTypeTemplateTokensCount++; break;
				}
			}
			NLPTracer.updateStats("TEMPLATE_TOKENS", new IntegerStats(currentTemplateTokens.length));
		}
		NLPTracer.updateStats("DIMENSION_TOKENS", new IntegerStats(dimensionTemplateTokensCount));
		NLPTracer.updateStats("MEASURE_TOKENS", new IntegerStats(measureTemplateTokensCount));
		NLPTracer.updateStats("DATECRITERIA_TOKENS", new IntegerStats(dateCriteriaTemplateTokensCount));
		NLPTracer.updateStats("NUMERICCRITERIA_TOKENS", new IntegerStats(numericCriteriaTemplateTokensCount));
		NLPTracer.updateStats("STRINGCRITERIA_TOKENS", new IntegerStats(stringCriteriaTemplateTokensCount));
		NLPTracer.updateStats("REPORTSTYPE_TOKENS", new IntegerStats(reportsTypeTemplateTokensCount));
	}

	/**
	 * Trailing space wins over equality. For example, "sales " gives QUERY_ENDS_WITH_SPACE even
	 * when it equals suggestionAfter, while "sales" with suggestionAfter "sales" gives
	 * QUERY_SUGGESTIONAFTER_EQUAL. Any null argument, or a mismatch, falls through to
	 * QUERY_SUGGESTIONAFTER_NOT_EQUAL.
	 */
	private QueryCursorPos getQueryEndType(String query, String suggestionAfter) {

		if (query != null && suggestionAfter != null) {

			if (query.endsWith(" ")) {
				return QueryCursorPos.QUERY_ENDS_WITH_SPACE;
			} else if (query.equals(suggestionAfter)) {
				return QueryCursorPos.QUERY_SUGGESTIONAFTER_EQUAL;
			} 
		}

		return QueryCursorPos.QUERY_SUGGESTIONAFTER_NOT_EQUAL;

	}

	/**
	 * A template sent by the client wins outright and is returned as the only entry. With no
	 * client template, a null or empty current template yields the fixed initial templates;
	 * otherwise templates are predicted from the current template and cursor position.
	 * templatesMessage belongs to the caller and is serialized with the response, so a failed
	 * prediction is reported to the client rather than thrown.
	 */
	public String[] getNextTemplateForSuggestion(String nextTemplateByClient, String query, String currentQueryTemplate, String suggestionsAfter, String partialEnteredQuery, ASSpan[] modifiedCurrentOrgASSpans, QueryDetails nlpQueryDetails, StringBuilder templatesMessage) throws JSONException, IOException, ClassNotFoundException {

		Long templateCreationStartTime = System.currentTimeMillis();
		QueryCursorPos queryEndType = getQueryEndType(query, suggestionsAfter);
		NLPTracer.startMethodAction("ASInterpreter.getNextTemplateForSuggestion", new StringTrace(currentQueryTemplate), Boolean.TRUE, LogTextColor.BLUE);

		String[] nextTemplates = new String[0];

		if (nextTemplateByClient == null) {
			if (currentQueryTemplate != null && currentQueryTemplate.length() > 0) {

				nextTemplates = ASUtil.getPredictedPhrases(query, currentQueryTemplate, partialEnteredQuery, suggestionsAfter, modifiedCurrentOrgASSpans, ASUtil.containsPartialEnteredQuery(partialEnteredQuery), queryEndType);

				// When the current template has no valid entity yet, only predicted templates that
				// have starters are kept.
				if (!ASUtil.isValidEntityPresentInTemplate(currentQueryTemplate)) {
					nextTemplates = ASUtil.getTemplatesThatHaveStarters(nextTemplates);
				}

				// An empty prediction still returns an empty array; the message is the only sign
				// of it.
				if (nextTemplates.length == 0) {
					templatesMessage.append("Current template= ").append(currentQueryTemplate).append(" ").append("Unable to find next templates");
				}

			} else {
				nextTemplates = ASEngineConstants.INITIAL_TEMPLATES;
			}
		} else {
			nextTemplates = new String[] {nextTemplateByClient};
		}

		Long templateCreationEndTime = System.currentTimeMillis();
		NLPTracer.endMethodAction("ASInterpreter.getNextTemplateForSuggestion", new StringTrace(currentQueryTemplate), Boolean.TRUE, templateCreationStartTime, templateCreationEndTime, TimeNotation.MILLI_SECOND, Boolean.TRUE, LogTextColor.BLUE);
		// Elapsed time is recorded as a stat in addition to the traced start and end.
		NLPTracer.updateStats("ASInterpreter.getNextTemplateForSuggestion", new LongStats(templateCreationEndTime - templateCreationStartTime, Boolean.TRUE));

		return nextTemplates;
	}

	/**
	 * Writes ranked column candidates onto the tokenized spans in place. Each span is looked up by
	 * a new Span built from its start, end and type, so it must equal the key produced from the
	 * mapper combinations. Columns are de-duplicated by column ID. The method does nothing when
	 * either map is null, which the alternate-suggestions path uses to skip it.
	 */
	public void updateMetaDataInfoInTokenizedASSpans(ASSpan[] tokenizedASSpans, Map<Span, List<MetaDataInfo>> besMapperCombColumnDetails, Map<Span, List<MetaDataInfo>> possibleMapperCombColumnDetails, Set<Span> emptyColumnDetailsSpans) {

		if (besMapperCombColumnDetails != null && possibleMapperCombColumnDetails != null) {

			for (ASSpan tokenizedASSpan : tokenizedASSpans) {

				Span span = new Span(tokenizedASSpan.getStart(), tokenizedASSpan.getEnd(), tokenizedASSpan.getSpanType());
				String tokenType = tokenizedASSpan.getSpanType();
				MetaDataInfo[] deDuplicatedColumnDetails =  new MetaDataInfo[0]; 

				// Only the plain "criteria" type draws on candidates from every ranked
				// combination; "datecriteria", "numericcriteria" and all other types take the top
				// combination's columns only.
				if (span.getType().equals("criteria")) {

					if (possibleMapperCombColumnDetails.containsKey(span)) {

						List<MetaDataInfo> spanColsDetail = possibleMapperCombColumnDetails.get(span);
						deDuplicatedColumnDetails = getDeDuplicatedMetaDataInformation(spanColsDetail.toArray(new MetaDataInfo[spanColsDetail.size()]));
					}

				} else {
					if (besMapperCombColumnDetails.containsKey(span)) {

						List<MetaDataInfo> spanColsDetail = besMapperCombColumnDetails.get(span);
						deDuplicatedColumnDetails = getDeDuplicatedMetaDataInformation(spanColsDetail.toArray(new MetaDataInfo[spanColsDetail.size()]));
					}
				}

				// Span types not listed here, such as "other", keep whatever metadata they already
				// had.
				switch (tokenType) {
				case "dimension" :
				case "measure":
				case "criteriaKey": {

					// The synonym flag is only changed when no column was found: true if the
					// interpretation engine reported this span as having empty column details,
					// false otherwise. When columns exist the flag is left untouched.
					if (deDuplicatedColumnDetails.length==0) {
						if (emptyColumnDetailsSpans.contains(span)) {
							tokenizedASSpan.setIsSynonym(Boolean.TRUE);
						} else {
							tokenizedASSpan.setIsSynonym(Boolean.FALSE);
						}
					}

					tokenizedASSpan.setMetaDataInfo(deDuplicatedColumnDetails);

					break;
				}

				case "criteria": 
				case "datecriteria": 
				case "numericcriteria": {

					tokenizedASSpan.setMetaDataInfo(deDuplicatedColumnDetails);
					break;
				}


				}

			}
		}


	}
	/**
	 * Realigns tokenized spans onto the original text character by character. Matching ignores
	 * case and whitespace, and each rebuilt span carries the original casing plus the tokenized
	 * span's metadata and flags. Example: original "Sales  by" with tokens "sales" and "by" yields
	 * "Sales", a whitespace span "  " of type other, then "by". A mismatching token is dropped,
	 * and leftover text becomes a final other span.
	 */
	public ASSpan[] getRefinedOrgSpans(ASSpan[] orgASSpans, ASSpan[] tokenizedASSpans) {

		NLPTracer.startMethodAction("ASInterpreter.getRefinedOrgSpans", new StringTrace(""));
		Long startTime = System.currentTimeMillis();

		ArrayList<ASSpan> refinedOrgASSpanList = new ArrayList<ASSpan>();

		StringBuilder orgValueBuilder = ASUtil.getOrgValueBuilder(orgASSpans);
		String orgValue = orgValueBuilder.toString();
		String lowerCasedOrgValue = orgValue.toLowerCase();

		int orgValueIndex = 0;

		// One step budget covers the whole method, at five times the original text length; a
		// 10-character text allows 50 steps. Running out returns an empty array instead of a
		// partial one. Every token with non-blank text uses at least one step, even when it
		// consumes no characters.
		int safetyCounter = 0;
		int safetyCounterThreshold = orgValue.length() * 5;

		for (ASSpan tokenizedASSpan : tokenizedASSpans) {

			Integer asSpanStart = tokenizedASSpan.getStart();
			Integer asSpanEnd = tokenizedASSpan.getEnd();
			String asSpanType = tokenizedASSpan.getSpanType();
			Integer parentCriteriaKeyIndex = tokenizedASSpan.getParentCriteriaColumnIndex();
			MetaDataInfo[] columnDetails = tokenizedASSpan.getMetaInfo();
			String tokenizedASSpanValue = tokenizedASSpan.getSpanValue();
			Boolean isValidtoken = tokenizedASSpan.isValidToken();
			Boolean isSynonym = tokenizedASSpan.isSynonym();

			String lowerCasedTokenizedASSpanValue = tokenizedASSpanValue.toLowerCase();
			String trimedTokenizedASSpanValue = ASUtil.removeWhiteSpaces(lowerCasedTokenizedASSpanValue);
			Boolean initialCharacter = true;
			// Tokens that are empty once whitespace is removed produce no span and use none of the
			// budget.
			if (trimedTokenizedASSpanValue.length() > 0) {

				if (orgValueIndex < lowerCasedOrgValue.length()) {

					// Whitespace sitting before the token in the original text is collected into
					// its own other span, so separators survive in the realigned output.
					if (initialCharacter && ASUtil.isWhiteSpace(lowerCasedOrgValue.charAt(orgValueIndex)+"")) {

						StringBuilder spaceAppender = new StringBuilder("");
						while (orgValueIndex < lowerCasedOrgValue.length() && ASUtil.isWhiteSpace(lowerCasedOrgValue.charAt(orgValueIndex)+"")) {

							spaceAppender.append(lowerCasedOrgValue.charAt(orgValueIndex));
							orgValueIndex++;

							if (++safetyCounter >= safetyCounterThreshold) {

								NLPTracer.endMethodAction("ASInterpreter.getRefinedOrgSpans", new StringTrace(""), startTime, System.currentTimeMillis(), TimeNotation.MILLI_SECOND, Boolean.FALSE);
								return new ASSpan[]{};
							}
						}

						if (spaceAppender.length() > 0) {

							// The whitespace span's start and end are both set to its position in
							// the output list, not to a token index.
							ASSpan spaceASSpan = new ASSpan(refinedOrgASSpanList.size(), refinedOrgASSpanList.size(), "other", spaceAppender.toString());
							refinedOrgASSpanList.add(spaceASSpan);

						}
						initialCharacter = false;
					}

					int tokenizedASSpanValueLength = trimedTokenizedASSpanValue.length();
					StringBuilder spanValueBuilder = new StringBuilder("");

					int counter = 0;
					Boolean illegalMatches = false;
					// Whitespace inside the token's stretch of text is copied into its value. A
					// non-whitespace character that differs from the next expected token character
					// stops the match and sets illegalMatches. orgValueIndex stays at that
					// character, so the next token resumes matching there.
					while (orgValueIndex < lowerCasedOrgValue.length()) {

						Character lowerCasedOrgChar = lowerCasedOrgValue.charAt(orgValueIndex);
						Character orgChar = orgValue.charAt(orgValueIndex);

						if (ASUtil.isWhiteSpace(lowerCasedOrgChar+"")) {

							spanValueBuilder.append(lowerCasedOrgChar);
							orgValueIndex++;

						} else if (lowerCasedOrgChar.equals(trimedTokenizedASSpanValue.charAt(counter))) {

							spanValueBuilder.append(orgChar);
							counter++;
							orgValueIndex++;

							if (counter == tokenizedASSpanValueLength) {
								break;
							}

						} else {
							illegalMatches = true;
							break;
						}

						if (++safetyCounter >= safetyCounterThreshold) {
							NLPTracer.endMethodAction("ASInterpreter.getRefinedOrgSpans", new StringTrace(""), startTime, System.currentTimeMillis(), TimeNotation.MILLI_SECOND, Boolean.FALSE);
							return new ASSpan[]{};
						}
					}

					// A span is kept only if every character matched and something was consumed;
					// it copies start, end, type, columns, parent criteria index, validity and
					// synonym flag from the tokenized span.
					if (!illegalMatches && spanValueBuilder.length() > 0) {

						ASSpan asSpan = new ASSpan(asSpanStart, asSpanEnd, asSpanType, spanValueBuilder.toString());
						asSpan.setMetaDataInfo(columnDetails);
						asSpan.setParentCriteriaColumnIndex(parentCriteriaKeyIndex);
						asSpan.setValidToken(isValidtoken);
						asSpan.setIsSynonym(isSynonym);

						refinedOrgASSpanList.add(asSpan);

					}

				}

				if (++safetyCounter >= safetyCounterThreshold) {

					NLPTracer.endMethodAction("ASInterpreter.getRefinedOrgSpans", new StringTrace(""), startTime, System.currentTimeMillis(), TimeNotation.MILLI_SECOND, Boolean.FALSE);
					return new ASSpan[]{};
				}

			}

		}

		// Whatever text remains after the last token, usually trailing spaces, is kept in its
		// original casing as one other span at 0, 0.
		StringBuilder spaceAtTheEndBuilder = new StringBuilder("");
		while (orgValueIndex < orgValue.length()) {
			spaceAtTheEndBuilder.append(orgValue.charAt(orgValueIndex));
			orgValueIndex++;
		}

		if (spaceAtTheEndBuilder.length() > 0) {

			ASSpan asSpan = new ASSpan(0, 0, "other", spaceAtTheEndBuilder.toString());
			refinedOrgASSpanList.add(asSpan);

		}

		NLPTracer.endMethodAction("ASInterpreter.getRefinedOrgSpans", new StringTrace(""), startTime, System.currentTimeMillis(), TimeNotation.MILLI_SECOND, Boolean.FALSE);

		return refinedOrgASSpanList.toArray(new ASSpan[refinedOrgASSpanList.size()]);

	}

	/**
	 * Keeps the first metadata seen for each column ID, in first-seen order. Example: columns with
	 * IDs 7, 9, 7 become the ones with 7 and 9. A null ID is a valid key, so all null-ID entries
	 * collapse into the first one.
	 */
	private MetaDataInfo[] getDeDuplicatedMetaDataInformation(MetaDataInfo[] multiMetaDataInformation) {

		Map<Long, MetaDataInfo> deDuplicatedMetaDataInformationMap = new LinkedHashMap<Long, MetaDataInfo>();

		for (MetaDataInfo columnDetails : multiMetaDataInformation) {

			Long columnID = columnDetails.getColumnID();

			if (!deDuplicatedMetaDataInformationMap.containsKey(columnID)) {
				deDuplicatedMetaDataInformationMap.put(columnID, columnDetails);
			}

		}

		return deDuplicatedMetaDataInformationMap.values().toArray(new MetaDataInfo[deDuplicatedMetaDataInformationMap.values().size()]);

	}

	/**
	 * Merges a list of span-to-column maps into span-to-list form; for each span, columns appear
	 * in the order of the list of maps.
	 */
	private Map<Span, List<MetaDataInfo>> getSpanWiseMultipleColDetails(List<Map<Span, MetaDataInfo>> spanWiseLocations) {

		Map<Span, List<MetaDataInfo>> spanWiseColsDetail = new HashMap<Span, List<MetaDataInfo>>();

		for (int i = 0; i < spanWiseLocations.size(); i++) {

			Iterator iterator = spanWiseLocations.get(i).entrySet().iterator();

			while (iterator.hasNext()) {

				Map.Entry<Span, MetaDataInfo> entry = (Map.Entry)iterator.next();

				Span span = entry.getKey();
				MetaDataInfo colDetails = entry.getValue();

				if (spanWiseColsDetail.containsKey(span)) {

					spanWiseColsDetail.get(span).add(colDetails);

				} else {

					ArrayList<MetaDataInfo> tempColsDetail = new ArrayList<MetaDataInfo>();
					tempColsDetail.add(colDetails);
					spanWiseColsDetail.put(span, tempColsDetail);

				}

			}

		}

		return spanWiseColsDetail;

	}

	/**
	 * Builds query entities from every span except the one at targetPos and asks the mapper for
	 * combinations, so the target's alternatives can be judged against the rest of the query.
	 * Combinations covering every collected entity are preferred. If none covers them all, a
	 * single combination is still returned, but two or more lead to null. If the mapper returns
	 * nothing, the result is an empty array.
	 */
	public NLPDetails[] getASMapperCombinationsBySkippingTargetEntity(ASSpan[] asSpans, int targetPos, Long zdbid, Long clusterID, Long tabledID) throws Exception {

		Mapper mapper = NLPUtil.getNLPMapperImpl();

		Map<Span, MetaDataInfo[]> multiDimensionMetaDataInformationArr = new LinkedHashMap<Span, MetaDataInfo[]>();
		Map<Span, MetaDataInfo[]> multiMeasureMetaDataInformationArr = new LinkedHashMap<Span, MetaDataInfo[]>();
		Map<Span, MetaDataInfo[]> multiCriteriaKeyMetaDataInformationArr = new LinkedHashMap<Span, MetaDataInfo[]>();

		int totalSet = 0;
		for (int i = 0; i < asSpans.length; i++) {

			ASSpan asSpan = asSpans[i];
			String asSpanType = asSpan.getSpanType();
			String asSpanValue = asSpan.getSpanValue();

			Span span = new Span(asSpan.getStart(), asSpan.getEnd(), asSpanType);

			// The skipped span contributes nothing, including its metadata, to the mapper input.
			if (i != targetPos) {

				MetaDataInfo[] columnDetailsArr = new MetaDataInfo[0];

				switch (asSpanType) {

				case "dimension" :

				case "measure":
				// Column-like spans that carry no columns are looked up by their text;
				// criteria-valued spans are used only with the columns they already carry.
				case "criteriaKey": {

					columnDetailsArr = asSpans[i].getMetaInfo();

					if (columnDetailsArr.length == 0) {
						columnDetailsArr = getMetaDataInformationForToken(asSpanValue, zdbid, clusterID);
					}
					break;

				}

				case "datefunction": 
				case "datecriteria" :
				case "numericcriteria":
				case "criteria": {

					columnDetailsArr = asSpans[i].getMetaInfo();
					break;
				}

				}

				// Spans that still have no columns are left out entirely, so they do not count
				// toward totalSet.
				if (columnDetailsArr.length > 0) {


					switch (asSpanType) {

					case "dimension" :
					// Date functions are fed to the mapper as dimensions.
					case "datefunction":{

						multiDimensionMetaDataInformationArr.put(span, columnDetailsArr);
						break;

					}
					case "measure":{
						multiMeasureMetaDataInformationArr.put(span, columnDetailsArr);
						break;

					}
					// Criteria keys and criteria values share one bucket and both become criteria
					// entities.
					case "criteriaKey": 
					case "datecriteria" :
					case "numericcriteria":
					case "criteria": {

						multiCriteriaKeyMetaDataInformationArr.put(span, columnDetailsArr);

						break;
					}

					}
				}
			}
		}

		// Because the maps are keyed by Span, two spans equal under Span.equals count once.
		// Example: three distinct entities give totalSet 3, so only combinations of 3 entities are
		// taken as best.
		totalSet = multiDimensionMetaDataInformationArr.size() + multiMeasureMetaDataInformationArr.size() + multiCriteriaKeyMetaDataInformationArr.size();

		QDEntityInfo[] qdEntityInfo = getQDEntityInfoArr(multiDimensionMetaDataInformationArr, multiMeasureMetaDataInformationArr, multiCriteriaKeyMetaDataInformationArr);

		List<MapperCombination> mapperCombinations = mapper.getMapperCombinations(qdEntityInfo, Boolean.TRUE, zdbid, clusterID);

		List<MapperCombination> bestMapperCombinations = new ArrayList<MapperCombination>();

		for (MapperCombination mapperCombination : mapperCombinations) {

			int mapperCombLocations = mapperCombination.getNumberOfEntities();
			if (totalSet == mapperCombLocations) {
				bestMapperCombinations.add(mapperCombination); 
			}
		}

		// Example: combinations of 2 and 2 entities against totalSet 3 give null, while a single
		// combination of 2 entities is returned as is.
		if (mapperCombinations.size() > 0 && bestMapperCombinations.isEmpty()) {
			if (mapperCombinations.size() == 1) {
				return getRAZDetails(mapperCombinations);
			} else {
				return null;
			}
		} else {
			return getRAZDetails(bestMapperCombinations);
		}

	}

	/**
	 * Entities are ordered as all dimensions, then measures, then criteria, each group in span
	 * insertion order.
	 */
	private QDEntityInfo[] getQDEntityInfoArr(Map<Span, MetaDataInfo[]> multiDimensionMetaDataInformationArr, Map<Span, MetaDataInfo[]> multimeasureMetaDataInformationArr, Map<Span, MetaDataInfo[]> multiCriteriaMetaDataInformationArr) {

		List<QDEntityInfo> qdEntityInfoList = new ArrayList<QDEntityInfo>();
		qdEntityInfoList.addAll(getQDDimensionEntityInfoArr(multiDimensionMetaDataInformationArr));
		qdEntityInfoList.addAll(getQDMeasureEntityInfoArr(multimeasureMetaDataInformationArr));
		qdEntityInfoList.addAll(getQDCriteriaEntityInfoArr(multiCriteriaMetaDataInformationArr));

		return qdEntityInfoList.toArray(new QDEntityInfo[qdEntityInfoList.size()]);
	}

	/**
	 * Wraps each combination in an NLPDetails whose first two arguments are null, keeping the list
	 * order.
	 */
	private NLPDetails[] getRAZDetails(List<MapperCombination> mapperCombinations) {

		List<NLPDetails> razDetailsList = new ArrayList<NLPDetails>();
		for (MapperCombination mapperComb : mapperCombinations) {

			NLPDetails razDetails = new NLPDetails(null, null, mapperComb);
			razDetailsList.add(razDetails);

		}

		return razDetailsList.toArray(new NLPDetails[razDetailsList.size()]);
	}

	/**
	 * Each span becomes one dimension entity carrying the span's whole candidate array, so the
	 * mapper chooses among them.
	 */
	private List<QDEntityInfo> getQDDimensionEntityInfoArr(Map<Span, MetaDataInfo[]> columnDetailsArrList) {

		List<QDEntityInfo> entityInfoList = new ArrayList<QDEntityInfo>();

		Iterator iterator = columnDetailsArrList.entrySet().iterator();

		while (iterator.hasNext()) {

			Map.Entry<Span, MetaDataInfo[]> entry = (Map.Entry)iterator.next();

			Span span = entry.getKey();
			MetaDataInfo[] columnDetails = entry.getValue();

			QDDimension entityInfo = new QDDimension();
			entityInfo.setMetaDataInformation(columnDetails);
			entityInfo.setSpan(span);
			entityInfo.setEntityType(RAZQDEntityType.DIMENSION);

			entityInfoList.add(entityInfo);

		}

		return entityInfoList;

	}

	/**
	 * Measure spans are wrapped the same way, with the measure entity type.
	 */
	private List<QDEntityInfo> getQDMeasureEntityInfoArr(Map<Span, MetaDataInfo[]> columnDetailsArrList) {

		List<QDEntityInfo> entityInfoList = new ArrayList<QDEntityInfo>();

		Iterator iterator = columnDetailsArrList.entrySet().iterator();

		while (iterator.hasNext()) {

			Map.Entry<Span, MetaDataInfo[]> entry = (Map.Entry)iterator.next();

			Span span = entry.getKey();
			MetaDataInfo[] columnDetails = entry.getValue();

			QDMeasure entityInfo = new QDMeasure();
			entityInfo.setMetaDataInformation(columnDetails);
			entityInfo.setSpan(span);
			entityInfo.setEntityType(RAZQDEntityType.MEASURE);

			entityInfoList.add(entityInfo);

		}

		return entityInfoList;

	}

	/**
	 * Every entry is turned into a criteria entity, including criteria keys and criteria values.
	 */
	private List<QDEntityInfo> getQDCriteriaEntityInfoArr(Map<Span, MetaDataInfo[]> columnDetailsArrList) {

		List<QDEntityInfo> entityInfoList = new ArrayList<QDEntityInfo>();

		Iterator iterator = columnDetailsArrList.entrySet().iterator();

		while (iterator.hasNext()) {

			Map.Entry<Span, MetaDataInfo[]> entry = (Map.Entry)iterator.next();

			Span span = entry.getKey();
			MetaDataInfo[] columnDetails = entry.getValue();

			QDCriteria entityInfo = new QDCriteria();
			entityInfo.setMetaDataInformation(columnDetails);
			entityInfo.setSpan(span);
			entityInfo.setEntityType(RAZQDEntityType.CRITERIA);

			entityInfoList.add(entityInfo);

		}

		return entityInfoList;

	}

	/**
	 * Collects direct and stemmed matches at the table, table-column and column levels, in the
	 * fixed order of the array rather than map order. Stages not listed are ignored. The result
	 * may hold the same column more than once if several stages found it.
	 */
	private MetaDataInfo[] getDirectMatches(Map<DBMetaMatchSubStage, List<MetaDataInfo>> metaMatchStageVSMetaDataInfoList) {

		List<MetaDataInfo> directMatches = new ArrayList<MetaDataInfo>();

		DBMetaMatchSubStage[] directMetaMatchStages = { DBMetaMatchSubStage.TABLE_ACTUAL_DIRECT, DBMetaMatchSubStage.TABLE_ACTUAL_STEMMED, DBMetaMatchSubStage.TABLE_SYNONYM_DIRECT, DBMetaMatchSubStage.TABLE_SYNONYM_STEMMED, DBMetaMatchSubStage.TABLE_COLUMN_ACTUAL_DIRECT, DBMetaMatchSubStage.TABLE_COLUMN_ACTUAL_STEMMED, DBMetaMatchSubStage.TABLE_COLUMN_SYNONYM_DIRECT, DBMetaMatchSubStage.TABLE_COLUMN_SYNONYM_STEMMED, DBMetaMatchSubStage.COLUMN_ACTUAL_DIRECT, DBMetaMatchSubStage.COLUMN_ACTUAL_STEMMED, DBMetaMatchSubStage.COLUMN_SYNONYM_DIRECT, DBMetaMatchSubStage.COLUMN_SYNONYM_STEMMED };

		for (DBMetaMatchSubStage metaMatchStage : directMetaMatchStages) {
			if (metaMatchStageVSMetaDataInfoList.containsKey(metaMatchStage)) {
				directMatches.addAll(metaMatchStageVSMetaDataInfoList.get(metaMatchStage));
			}
		}

		return directMatches.toArray(new MetaDataInfo[directMatches.size()]);

	}

	/**
	 * Resolves a bare token to columns. Any direct match wins, and all direct matches are
	 * returned. Otherwise at most the first three ranked matches are kept; for example, five
	 * ranked matches give the first three, and none gives an empty array.
	 */
	private MetaDataInfo[] getMetaDataInformationForToken(String token, Long zdbid, Long clusterId) throws Exception {

		List<MetaDataInfo> bestLocationList = new ArrayList<MetaDataInfo>();

		RAZMetaMatch metaMatch = RAZDataModelAPI.getMetaCandidatesByEntity(token, Boolean.TRUE, zdbid, clusterId);
		Map<DBMetaMatchSubStage, List<MetaDataInfo>> metaMatchStageVSMetaDataInfoList = metaMatch.getStageWiseMatches();

		MetaDataInfo[] directMatches = getDirectMatches(metaMatchStageVSMetaDataInfoList);
		if (directMatches.length > 0) {
			return directMatches;
		}

		MetaDataInfo[] tempMetaDataInformation = metaMatch.getRankedMatches();

		for (int i = 0; i < 3 && i < tempMetaDataInformation.length; i++) {
			bestLocationList.add(tempMetaDataInformation[i]);
		}

		return bestLocationList.toArray(new MetaDataInfo[bestLocationList.size()]);
	}

	/**
	 * A null array yields an empty set. An empty array yields every dimension or every measure
	 * column in the database, and nothing for other types. A non-empty array yields the union of
	 * the columns associated with each combination that has entities. The LinkedHashSet drops
	 * repeats across combinations and keeps first-found order.
	 */
	public Set<MetaDataInfo> getMetaDataInformationBasedOnMapperCombinationsAndType(MapperCombination[] mapperCombinations, String entityType, Long zdbid, Long clusterId) throws ClassNotFoundException, InstantiationException, IllegalAccessException, Exception {

		Set<MetaDataInfo> targetLocations = new LinkedHashSet<MetaDataInfo>();
		if (mapperCombinations != null) {

			if (mapperCombinations.length > 0) {
				for (MapperCombination mapperCombination : mapperCombinations) {

					int entitiesCount = getMapperEntitiesSize(mapperCombination);
					if (entitiesCount > 0) {

						switch (entityType) {

						case "dimension": {

							targetLocations.addAll(RAZDataModelAPI.getAssociatedColumns(mapperCombination, RAZUtil.getDimensionColumnTypes(), RAZEntityType.DIMENSION, zdbid, clusterId));

							break;
						}
						case "measure": {

							targetLocations.addAll(RAZDataModelAPI.getAssociatedColumns(mapperCombination, RAZUtil.getMeasureColumnTypes(), RAZEntityType.MEASURE, zdbid, clusterId));

							break;

						}
						case "criteriaKey": {

							// A generic criteria key can be a date, numeric or text column, so all
							// three associated sets are added.
							targetLocations.addAll(RAZDataModelAPI.getAssociatedColumns(mapperCombination, DataModelUtil.getDateDimensionColumnTypes(), Boolean.TRUE, RAZEntityType.DATE_CRITERIA, zdbid, clusterId));
							targetLocations.addAll(RAZDataModelAPI.getAssociatedColumns(mapperCombination, DataModelHandler.getNumberMeasureColumnTypes(), Boolean.TRUE, RAZEntityType.NUMERIC_CRITERIA, zdbid, clusterId));
							targetLocations.addAll(RAZDataModelAPI.getAssociatedColumns(mapperCombination, DataModelUtil.getTextDimensionColumnTypes(), Boolean.TRUE, RAZEntityType.STRING_CRITERIA, zdbid, clusterId));

							break;
						}

						}
					}
				}

			}else {

				switch (entityType) {

				case "dimension": {

					targetLocations.addAll(Arrays.asList(DataModelAPI.getMetaCandidatesByType(RAZUtil.getDimensionColumnTypes(), zdbid, clusterId)));

					break;

				}

				case "measure": {
					targetLocations.addAll(Arrays.asList(DataModelAPI.getMetaCandidatesByType(RAZUtil.getMeasureColumnTypes(), zdbid, clusterId)));

					break;
				}

				}

			}

		}

		return targetLocations;
	}

	/**
	 * Returns null for a null combination, so callers can tell a missing combination from one with
	 * zero entities.
	 */
	private Integer getMapperEntitiesSize(MapperCombination mapperCombination){
		if (mapperCombination == null) {
			return null;
		}
		return mapperCombination.getNumberOfEntities();
	}

	/**
	 * One metadata per entity, in array order.
	 */
	public MetaDataInfo[] getColumnDetailFromEntityInformationArray(EntityInfo[] entityInformationArr) {

		List<MetaDataInfo> metaDataInformationList = new ArrayList<MetaDataInfo>();
		for (EntityInfo entityInformation : entityInformationArr) {
			metaDataInformationList.add(entityInformation.getMetaDataInformation());
		}

		return metaDataInformationList.toArray(new MetaDataInfo[metaDataInformationList.size()]);
	}

	/**
	 * Restricts to one table when tableID is given; otherwise date columns come from the whole
	 * database or cluster.
	 */
	public MetaDataInfo[] getAllDateMetaDataInformation(Long dbID, Long clusterID, Long tableID) throws Exception, ClassNotFoundException {

		NLPTracer.startMethodAction("ASInterpreter.getAllDateMetaDataInformation", new StringTrace(""), Boolean.TRUE);
		Long startTime = System.currentTimeMillis();

		MetaDataInfo[] metaDataInfoList = new MetaDataInfo[0];

		if (tableID == null) {
			metaDataInfoList = DataModelAPI.getMetaCandidatesByType(DataModelUtil.getDateDimensionColumnTypes(), dbID, clusterID);
		} else {
			metaDataInfoList = DataModelAPI.getMetaCandidatesByType(DataModelUtil.getDateDimensionColumnTypes(), dbID, clusterID, tableID);
		}
		Long endTime = System.currentTimeMillis();
		NLPTracer.endMethodAction("ASInterpreter.getAllDateMetaDataInformation", new StringTrace(""), startTime, endTime, TimeNotation.MILLI_SECOND, Boolean.TRUE);

		return metaDataInfoList;

	}

	/**
	 * Same table rule as the date variant, for columns of every type.
	 */
	public MetaDataInfo[] getAllMetaDataInformation(Long zdbid, Long clusterID, Long tableID) throws Exception, ClassNotFoundException, Exception {

		NLPTracer.startMethodAction("ASInterpreter.getAllMetaDataInformation", new StringTrace(""), Boolean.TRUE);
		Long startTime = System.currentTimeMillis();

		MetaDataInfo[] columnDetails = new MetaDataInfo[0];

		if (tableID == null) {
			columnDetails = DataModelAPI.getAllColumns(zdbid, clusterID);
		} else {
			columnDetails = DataModelAPI.getAllColumnsFromTable(zdbid, clusterID, tableID);
		}

		Long endTime = System.currentTimeMillis();
		NLPTracer.endMethodAction("ASInterpreter.getAllMetaDataInformation", new StringTrace(""), startTime, endTime, TimeNotation.MILLI_SECOND, Boolean.TRUE);

		return columnDetails;
	}

	/**
	 * Picks candidate columns for the next entity in three modes. With no entities yet, it lists
	 * columns across the database, or within the table for "column" and "datecriteriakey" when a
	 * cluster is set. With entities and no partial query, it takes the best associated columns
	 * capped at maxColumnsLimit. With a partial query, it takes all associated columns uncapped.
	 * An unknown entity name yields an empty array.
	 */
	public MetaDataInfo[] getNextMetaDataInformation(String entity, String partialEnteredQuery, MapperCombination mapperCombination, Integer maxColumnsLimit, Long zdbid, Long clusterID, Long tableID) throws Exception {

		Long startTime = System.currentTimeMillis();
		List<MetaDataInfo> columnDetails = new ArrayList<MetaDataInfo>();

		Integer prevColDetailsCount = getMapperEntitiesSize(mapperCombination);

		// A null combination and one with zero entities are treated alike.
		if (prevColDetailsCount == null || prevColDetailsCount == 0) {

			if (clusterID == null) {

				switch (entity) {

				case "column": {

					columnDetails = Arrays.asList(DataModelAPI.getAllColumns(zdbid, clusterID));
					break;

				}

				case "dimension": {

					columnDetails = RAZDataModelAPI.getAllBestDimensions(zdbid, clusterID);
					break;

				}

				case "measure": {

					columnDetails = RAZDataModelAPI.getAllBestMeasures(zdbid, clusterID);
					break;

				}

				case "datecriteriakey": {

					columnDetails = Arrays.asList(DataModelAPI.getMetaCandidatesByType(DataModelUtil.getDateDimensionColumnTypes(), zdbid, clusterID));
					break;

				}

				}

			} else {

				switch (entity) {

				case "column": {

					columnDetails = Arrays.asList(DataModelAPI.getAllColumnsFromTable(zdbid, clusterID, tableID));
					break;

				}

				case "dimension": {

					columnDetails = RAZDataModelAPI.getAllBestDimensions(zdbid, clusterID);
					break;

				}

				case "measure": {

					columnDetails = RAZDataModelAPI.getAllBestMeasures(zdbid, clusterID);
					break;

				}

				case "datecriteriakey": {

					columnDetails = Arrays.asList(DataModelAPI.getMetaCandidatesByType(DataModelUtil.getDateDimensionColumnTypes(), zdbid, clusterID, tableID));
					break;

				}



				}

			}

		} else {

			// The numeric and string criteria keys are only resolved when the combination already
			// has entities.
			if (partialEnteredQuery == null) {

				switch (entity) {

				case "column": {
					if (clusterID != null) {
						columnDetails = Arrays.asList(DataModelAPI.getAllColumnsFromTable(zdbid, clusterID, tableID));

					} else {
						columnDetails = Arrays.asList(DataModelAPI.getAllColumns(zdbid, clusterID));
					}
					break;

				}
				case "dimension": {

					// The boolean passed after the limit is false for dimensions and measures and
					// true for the criteria keys.
					columnDetails = RAZDataModelAPI.getBestAssociatedColumnsLimitByCount(mapperCombination, RAZUtil.getDimensionColumnTypes(), RAZEntityType.DIMENSION, maxColumnsLimit, Boolean.FALSE, zdbid, clusterID);
					break;

				}

				case "measure": {

					columnDetails = RAZDataModelAPI.getBestAssociatedColumnsLimitByCount(mapperCombination, RAZUtil.getMeasureColumnTypes(), RAZEntityType.MEASURE, maxColumnsLimit, Boolean.FALSE, zdbid, clusterID);
					break;

				}

				case "datecriteriakey": {

					columnDetails = RAZDataModelAPI.getBestAssociatedColumnsLimitByCount(mapperCombination, DataModelUtil.getDateDimensionColumnTypes(), RAZEntityType.DATE_CRITERIA, maxColumnsLimit, Boolean.TRUE, zdbid, clusterID);
					break;

				}

				case "numericcriteriakey": {

					columnDetails = RAZDataModelAPI.getBestAssociatedColumnsLimitByCount(mapperCombination, DataModelHandler.getNumberMeasureColumnTypes(), RAZEntityType.NUMERIC_CRITERIA, maxColumnsLimit, Boolean.TRUE, zdbid, clusterID);
					break;

				}

				case "stringcriteriakey": {

					columnDetails = RAZDataModelAPI.getBestAssociatedColumnsLimitByCount(mapperCombination, DataModelUtil.getTextDimensionColumnTypes(), RAZEntityType.STRING_CRITERIA, maxColumnsLimit, Boolean.TRUE, zdbid, clusterID);
					break;

				}


				}

			} else {

				switch (entity) {

				case "column": {
					if (clusterID != null) {
						columnDetails = Arrays.asList(DataModelAPI.getAllColumnsFromTable(zdbid, clusterID, tableID));

					} else {

						columnDetails = Arrays.asList(DataModelAPI.getAllColumns(zdbid, clusterID));
					}
					break;

				}
				// With partial text being typed, no count cap is applied, so the suggester can
				// filter a full list.
				case "dimension": {

					columnDetails = RAZDataModelAPI.getAssociatedColumns(mapperCombination, RAZUtil.getDimensionColumnTypes(), RAZEntityType.DIMENSION, zdbid, clusterID);
					break;

				}

				case "measure": {

					columnDetails = RAZDataModelAPI.getAssociatedColumns(mapperCombination, RAZUtil.getMeasureColumnTypes(), RAZEntityType.MEASURE, zdbid, clusterID);
					break;

				}

				case "datecriteriakey": {

					columnDetails = RAZDataModelAPI.getAssociatedColumns(mapperCombination, DataModelUtil.getDateDimensionColumnTypes(), RAZEntityType.DATE_CRITERIA, zdbid, clusterID);
					break;

				}

				case "numericcriteriakey": {

					columnDetails = RAZDataModelAPI.getAssociatedColumns(mapperCombination, DataModelHandler.getNumberMeasureColumnTypes(), RAZEntityType.NUMERIC_CRITERIA, zdbid, clusterID);
					break;

				}

				case "stringcriteriakey": {

					columnDetails = RAZDataModelAPI.getAssociatedColumns(mapperCombination, DataModelUtil.getTextDimensionColumnTypes(), RAZEntityType.STRING_CRITERIA, zdbid, clusterID);
					break;

				}

				}
			}

		}

		return columnDetails.toArray(new MetaDataInfo[columnDetails.size()]);
	}

	public NLPDetails[] getRefinedRAZDetails(QueryDetails nlpQueryDetails, Set<Span> emptyMetaDataInformationSpans, Integer maxNoOfCombinations, Long zdbid, Long clusterID, Long tabledID) throws Exception {

		return getRAZDetails(nlpQueryDetails, emptyMetaDataInformationSpans, maxNoOfCombinations, zdbid, clusterID, tabledID);

	}

	/**
	 * Derives NER spans and a span-to-columns map from the spans and hands them to the core engine
	 * with no chunk spans and a false flag. The spans' metadata therefore reaches the query
	 * details through that map.
	 */
	public QueryDetails getNLPQueryDetails(String query, String[] queryTokens, String[] stdQueryTokens, String[] stemmedQueryTokens, ASSpan[] asSpans, Long zdbid, Long clusterID) throws Exception {

		NLPTracer.startMethodAction("ASInterpreter.getNLPQueryDetails", new StringTrace(query), Boolean.TRUE, LogTextColor.BLUE);
		Long startTime = System.currentTimeMillis();

		Span[] nerSpans = ASUtil.getNERSpansUsingASSpans(asSpans);
		Span[] chunkSpans = null;
		Map<Span, MetaDataInfo[]> spanWiseMetaDataInformation = ASUtil.getSpanWiseLocationsUsingASpans(asSpans);
		NLPCoreEngine nlpCoreEngine = new NLPCoreEngine();
		QueryDetails queryDetails = nlpCoreEngine.processSentence(query, queryTokens, stdQueryTokens, stemmedQueryTokens, nerSpans, chunkSpans, spanWiseMetaDataInformation, null, Boolean.FALSE, zdbid, clusterID);

		Long endTime = System.currentTimeMillis();
		NLPTracer.endMethodAction("ASInterpreter.getNLPQueryDetails", new StringTrace(query), Boolean.TRUE, startTime, endTime, TimeNotation.MILLI_SECOND, Boolean.TRUE, LogTextColor.BLUE);
		NLPTracer.updateStats("ASInterpreter.getNLPQueryDetails", new LongStats(endTime - startTime, Boolean.TRUE));

		return queryDetails;
	}

	/**
	 * Carries type, columns and validity from the previous request's spans onto current spans that
	 * fuzzy-match them and are not valid themselves, changing the current span objects in place.
	 * Whitespace-only previous spans are removed first, so reference indices point into the
	 * filtered list. The output has one span per string match, so its length can differ from
	 * currentSpans. An empty prevSpans returns the input array itself.
	 */
	public ASSpan[] getModifiedASSpansUsingPrevASSpans(ASSpan[] currentSpans, ASSpan[] prevSpans) {

		if (prevSpans.length > 0) {

			String[] orgTokens = new String[currentSpans.length];

			for (int i = 0; i < currentSpans.length; i++) {
				orgTokens[i] = currentSpans[i].getSpanValue();
			}

			List<ASSpan> prevSpansAfterRemovingWhiteSpaces = new ArrayList<ASSpan>();
			List<String> prevTokens = new ArrayList<String>();

			for (ASSpan prevSpan : prevSpans) {
				if (!ASUtil.isWhiteSpace(prevSpan.getSpanValue())) {
					prevSpansAfterRemovingWhiteSpaces.add(prevSpan);
					prevTokens.add(prevSpan.getSpanValue());
				}
			}

			FuzzyStringMatcher fuzzyStringMatcher = new FuzzyStringMatcher();

			fuzzyStringMatcher.match(prevTokens.toArray(new String[prevTokens.size()]), orgTokens);

			StringMatcher[] stringMatches = fuzzyStringMatcher.getStringMatches();

			List<ASSpan> refinedOrgASSpanList = new ArrayList<ASSpan>();
			Integer targetPos = 0;

			for (StringMatcher stringMatch : stringMatches) {

				Integer orgIndex = stringMatch.getOrgIndex();
				Integer referenceIndex = stringMatch.getReferenceIndex();

				ASSpan orgASSpan = currentSpans[orgIndex];

				// Only invalid current spans take over data, and only from a previous span that
				// was valid; every other match passes through unchanged.
				if (referenceIndex != null && orgASSpan.isValidToken() == false) {

					ASSpan prevASSpan = prevSpansAfterRemovingWhiteSpaces.get(referenceIndex);

					if (prevASSpan.isValidToken()) {					
						orgASSpan.setMetaDataInfo(prevASSpan.getMetaInfo());
						orgASSpan.setValidToken(prevASSpan.isValidToken());
						orgASSpan.setSpanType(prevASSpan.getSpanType());
						refinedOrgASSpanList.add(orgASSpan);					
					} else {
						refinedOrgASSpanList.add(orgASSpan);
					}

				} else {
					refinedOrgASSpanList.add(orgASSpan);
				}

			}

			return refinedOrgASSpanList.toArray(new ASSpan[refinedOrgASSpanList.size()]);

		} else {
			return currentSpans;
		}

	}

	/**
	 * One empty holder per standardized token index, in a LinkedHashMap so iteration follows token
	 * order, which appendAggregateSpans relies on.
	 */
	private Map<Integer, SpanHolder> getDefaultSpanHolderMap(String[] standardizedTokens) {

		Map<Integer, SpanHolder> spanHolderMap = new LinkedHashMap<Integer, SpanHolder>();
		for (int i = 0; i < standardizedTokens.length; i++) {
			SpanHolder spanHolder = new SpanHolder();
			spanHolderMap.put(i, spanHolder);
		}

		return spanHolderMap;

	}

	/**
	 * Labels a token position: for a dimension span starting at 2, index 2 gets "dimension_Start"
	 * and index 3 gets "dimension_Continue".
	 */
	private String getNERSpanInfo(String nerSpanType, Integer nerStart, int testPos) {

		String nerSpanInfo = nerSpanType + "_";
		if (nerStart == testPos) {
			nerSpanInfo = nerSpanInfo + "Start";
		} else {
			nerSpanInfo = nerSpanInfo + "Continue";
		}

		return nerSpanInfo;

	}

	/**
	 * Writes engine NER labels onto every token each span covers. A span reaching past the holders
	 * makes the lookup throw; that is logged with counts and the end of the last span, and
	 * labelling carries on.
	 */
	private void populateNERSpansInfo(Span[] nerSpans, Map<Integer, SpanHolder> spanHolderMap) {

		for (int i=0; i<nerSpans.length; i++) {

			Span nerSpan = nerSpans[i];
			Integer nerStart = nerSpan.getStart();
			Integer nerEnd = nerSpan.getEnd();
			String nerSpanType = nerSpan.getType();

			for (int j = nerStart; j < nerEnd; j++) {

				String nerSpanInfo = getNERSpanInfo(nerSpanType, nerStart, j);

				try {
					spanHolderMap.get(j).setNERSpanInfo(nerSpanInfo);
				} catch (Exception e) {
					String logMessage = String.format("Exception Occoured while populating NERSpanInfo. No of NER Spans = %d, No of SpanMapHolders = %d , EndIndex of Last Span = %d", nerSpans.length, spanHolderMap.size(), nerSpans[nerSpans.length-1].getEnd());
					LOGGER.log(Level.INFO, logMessage, e);
				}

			}
		}
	}

	/**
	 * Writes labels from the client's own spans. Spans of type "unknown" are skipped, and an index
	 * past the holders is not caught here, so the exception reaches the caller.
	 */
	private void populateHistoricalSpansInfo(Collection<Span> historicalSpans, Map<Integer, SpanHolder> spanHolderMap) {

		for (Span nerSpan : historicalSpans) {

			Integer nerStart = nerSpan.getStart();
			Integer nerEnd = nerSpan.getEnd();
			String nerSpanType = nerSpan.getType();

			if (!nerSpanType.equals("unknown")) {

				for (int j = nerStart; j < nerEnd; j++) {

					String nerSpanInfo = getNERSpanInfo(nerSpanType, nerStart, j);
					spanHolderMap.get(j).setHistoricalSpanInfo(nerSpanInfo);
				}
			}
		}
	}

	/**
	 * Rebuilds spans from per-token labels; tokens with no label count as other. A run starts at a
	 * labelled token and runs until an other token or a label ending in "Start". Its type comes
	 * from the first label only. Example: measure_Start, measure_Continue, other, dimension_Start,
	 * dimension_Start gives measure[0,2), other[2,3), dimension[3,4), dimension[4,5). Only typed
	 * spans go to spanList; spanWithOtherTagList gets every span, including others, in token
	 * order.
	 */
	private void appendAggregateSpans(Map<Integer, SpanHolder> spanHolderMap, ArrayList<Span> spanList, ArrayList<Span> spanWithOtherTagList) {

		Iterator iterator = spanHolderMap.entrySet().iterator();
		List<String> spanListInString = new ArrayList<String>();
		while (iterator.hasNext()) {


			Map.Entry<Integer, SpanHolder> entry = (Map.Entry)iterator.next();
			SpanHolder spanHolder = entry.getValue();

			if (spanHolder.getSpanInfo() == null) {
				spanListInString.add("other");
			} else {
				spanListInString.add(spanHolder.getSpanInfo());

			}
		}

		for (int i = 0; i < spanListInString.size(); i++) {

			String spanInString = spanListInString.get(i);

			if (!spanInString.startsWith("other")) {

				String[] spanInStringTokens = spanInString.split("_");

				if (spanInStringTokens != null && spanInStringTokens.length == 2) {

					String nerSpanType = spanInStringTokens[0];

					Integer nerStartIndex = i;

					Integer nerEndIndex = i + 1;

					while (nerEndIndex < spanListInString.size() && !spanListInString.get(nerEndIndex).equals("other") && !spanListInString.get(nerEndIndex).endsWith("Start") ) {
						nerEndIndex++;
					}

					// Setting i to one before the run's end makes the loop increment resume at the
					// first token after the run.
					i = nerEndIndex -1;

					Span span = new Span(nerStartIndex, nerEndIndex, nerSpanType);

					spanList.add(span);
					spanWithOtherTagList.add(span);

				}

			} else {

				Span span = new Span(i, i+1, "other");
				spanWithOtherTagList.add(span);

			}

		}

	}

	/**
	 * String.split takes the key as a regular expression and drops trailing empty strings;
	 * "sales_amount" split by "_" gives 2, "region" gives 1.
	 */
	private int getTokensCountBySplittingPreProcessedChar(String preProcessedKey, String token) {

		return token.split(preProcessedKey).length;

	}

	// Maps spans over the pre-processed tokens back onto token positions obtained by splitting each token by the pre-process character.
	private Span[] getRefinedSpansUsingSpecialCharacter(Span[] preProcessedNERSpans, String[] standardizedTokens, String preProcessCharacter) {

		Integer start = 0;
		Integer end = null;

		HashMap<Integer, String> tokensMap = new HashMap<Integer, String>();
		for (int i = 0; i < standardizedTokens.length; i++) {
			tokensMap.put(i, standardizedTokens[i]);
		}

		List<Span> spanList = new ArrayList<Span>();
		int tokenCount = 0;

		// Spans are taken in array order, and each gap is measured from the previous span's end,
		// with split counts of gap tokens and span tokens added to one running total. Example:
		// tokens "sales_amount", "by", "region" with "_" and spans [0,1) and [2,3) give [0,2) and
		// [3,4). Tokens after the last span are never counted, and gaps produce no span.
		for (Span preProcessedNERSpan : preProcessedNERSpans) {

			end = preProcessedNERSpan.getStart();
			String spanType = preProcessedNERSpan.getType();

			for (int intermediate = start; intermediate < end; intermediate++) {
				String token = tokensMap.get(intermediate);
				int tempTokenCount = getTokensCountBySplittingPreProcessedChar(preProcessCharacter, token);
				tokenCount += tempTokenCount;
			}

			int tempStart = tokenCount;

			for (int i = preProcessedNERSpan.getStart(); i < preProcessedNERSpan.getEnd(); i++) {
				String token = tokensMap.get(i);
				int tempTokenCount = getTokensCountBySplittingPreProcessedChar(preProcessCharacter, token);
				tokenCount += tempTokenCount;
			}

			int tempEnd = tokenCount;
			start = preProcessedNERSpan.getEnd();

			Span span = new Span(tempStart, tempEnd, spanType);
			spanList.add(span);

		}

		return spanList.toArray(new Span[spanList.size()]);

	}

	/**
	 * When a pre-process character and non-empty pre-processed tokens and stems exist, NER runs on
	 * the pre-processed tokens and the spans are mapped back through the special character. Any
	 * exception there falls back to NER without that mapping, using the dictionary spans from
	 * pre-processing in place of the auto-suggest spans. Without a pre-process character, NER runs
	 * directly on the standardized tokens with the client's spans.
	 */
	private Span[] getNERSpansUsingPartiallySelectedInfo(String query, String standardizedQuery, String[] standardizedTokens, String[] preProcessedStdTokens, String[] stdStemmedTokens, String[] preProcessedStdStemmedTokens, String preProcessCharacter, Span[] preProcessedHistoricalSpans, Long zdbID, Long clusterID) throws Exception {

		NLPTracer.startMethodAction("getNERSpansUsingPartiallySelectedInfo", new StringTrace(""), Boolean.TRUE);
		Long startTime = System.currentTimeMillis();

		NLPCoreEngine nlpCoreEngine = new NLPCoreEngine();
		Span[] nerSpans = new Span[0];

		if (preProcessCharacter != null && preProcessedStdTokens.length > 0 && preProcessedStdStemmedTokens.length > 0) {

			try {

				standardizedTokens = preProcessedStdTokens;
				PreProcessedInfo preProcessedInfo = NLPCoreEngine.getPreProcessedInfo(standardizedTokens, Boolean.FALSE, zdbID, clusterID);
				Span[] autoSuggestSpansAfterPreProcessing = NLPCoreEngine.getAutoSuggestSpansAfterPreProcessing(standardizedTokens, preProcessedHistoricalSpans, preProcessedInfo);
				Span[] preProcessedNERSpans = nlpCoreEngine.getNERSpans(null, standardizedQuery, preProcessedStdTokens, preProcessedInfo, preProcessedStdStemmedTokens, autoSuggestSpansAfterPreProcessing, Boolean.FALSE, zdbID, clusterID);
				Span[] refinedNERSpans = getRefinedSpansUsingSpecialCharacter(preProcessedNERSpans, preProcessedStdTokens, preProcessCharacter);
				nerSpans = refinedNERSpans;

			} catch (Exception e) {

				PreProcessedInfo preProcessedInfo = NLPCoreEngine.getPreProcessedInfo(standardizedTokens, Boolean.FALSE, zdbID, clusterID);
				nerSpans = nlpCoreEngine.getNERSpans(null, standardizedQuery, standardizedTokens, preProcessedInfo, stdStemmedTokens, preProcessedInfo.getPreProcessedDictSpans(), Boolean.FALSE, zdbID, clusterID);

			}

		} else {

			PreProcessedInfo preProcessedInfo = NLPCoreEngine.getPreProcessedInfo(standardizedTokens, Boolean.FALSE, zdbID, clusterID);
			Span[] autoSuggestSpansAfterPreProcessing = NLPCoreEngine.getAutoSuggestSpansAfterPreProcessing(standardizedTokens, preProcessedHistoricalSpans, preProcessedInfo);
			nerSpans = nlpCoreEngine.getNERSpans(null, standardizedQuery, standardizedTokens, preProcessedInfo, stdStemmedTokens, autoSuggestSpansAfterPreProcessing, Boolean.FALSE, zdbID, clusterID);

		}

		NLPTracer.endMethodAction("getNERSpansUsingPartiallySelectedInfo", new StringTrace(""), startTime, System.currentTimeMillis(), TimeNotation.MILLI_SECOND, Boolean.TRUE);

		return nerSpans;

	}

	/**
	 * Unpacks the request held in metaDataHolder and runs the retokenizing pipeline.
	 * useExactlyMatchedColumns is false on the suggestion path and true on the alternate path.
	 */
	public ASSpan[] getModifiedOrgASSpans(ASMetaDataHolder metaDataHolder, Boolean useExactlyMatchedColumns) throws IOException, Exception {

		Long dbID = metaDataHolder.getDBID();
		Long clusterID = metaDataHolder.getClusterID();
		metaDataHolder.getTableID();

		ASQueryDetails asQueryDetails = metaDataHolder.getASQueryDetails();

		String query = asQueryDetails.getCurrentQuery();
		String standardizedQuery = asQueryDetails.getStdQuery();
		String[] orgSentenceTokens = asQueryDetails.getOrgQueryTokens();
		String[] standardizedTokens = asQueryDetails.getStdQueryTokens();
		String[] preProcessedStdTokens = asQueryDetails.getPreProcessedStdQueryTokens();
		String[] stdStemmedTokens = asQueryDetails.getStemmedQueryTokens();
		String[] preProcessedStemmedTokens = asQueryDetails.getPreProcessedStemmedQueryTokens();
		ASSpan[] initialASSpans = asQueryDetails.getCurrentASSpans();
		ASSpan[] prevASSpans = asQueryDetails.getPrevASSpans();
		String preProcessCharacter = asQueryDetails.getPreProcessKey();
		Span[] preProcessedHistoricalSpans = asQueryDetails.getPreProcessedHistoricalSpans();

		return getModifiedOrgASSpans(query, standardizedQuery, orgSentenceTokens, standardizedTokens, preProcessedStdTokens, stdStemmedTokens, preProcessedStemmedTokens, initialASSpans, prevASSpans, preProcessCharacter, useExactlyMatchedColumns, preProcessedHistoricalSpans, dbID, clusterID);

	}

	/**
	 * Builds the spans the rest of the request works on. Per-token labels come from engine NER and
	 * then from the client spans, and are merged into runs turned into spans over the original
	 * tokens. Columns are attached by matching text prefixes against the client spans, and data is
	 * carried over from the previous request. Chunk spans over the typed runs then give each span
	 * its group, and grouped criteria values are checked.
	 */
	private ASSpan[] getModifiedOrgASSpans(String query, String standardizedQuery, String[] orgSentenceTokens, String[] standardizedTokens, String[] preProcessedStdTokens, String[] stdStemmedTokens, String[] preProcessedStdStemmedTokens, ASSpan[] initialASSpans, ASSpan[] prevASSpans, String preProcessCharacter, Boolean useExactlyMatchedColumns, Span[] preProcessedHistoricalSpans, Long zdbID, Long clusterID) throws IOException, Exception {

		NLPTracer.startMethodAction("ASInterpreter.getModifiedOrgASSpans", new StringTrace(""), Boolean.TRUE, LogTextColor.BLUE);
		Long startTime = System.currentTimeMillis();

		Map<Integer, SpanHolder> spanHolderMap = getDefaultSpanHolderMap(standardizedTokens);

		Span[] nerSpansUsingNLPEngine = getNERSpansUsingPartiallySelectedInfo(query, standardizedQuery, standardizedTokens, preProcessedStdTokens, stdStemmedTokens, preProcessedStdStemmedTokens, preProcessCharacter, preProcessedHistoricalSpans, zdbID, clusterID);
		populateNERSpansInfo(nerSpansUsingNLPEngine, spanHolderMap);

		Map<Integer, Span> indexWiseHistoricalSpan = ASUtil.getHistoricalNERSpansUsingASSpans(initialASSpans);
		Collection<Span> nerSpansUsignHistoricalInformation = indexWiseHistoricalSpan.values();
		populateHistoricalSpansInfo(nerSpansUsignHistoricalInformation, spanHolderMap);

		ArrayList<Span> refinedNERTagList = new ArrayList<Span>();
		ArrayList<Span> refinedNERTagWithOtherTagList = new ArrayList<Span>();
		appendAggregateSpans(spanHolderMap, refinedNERTagList, refinedNERTagWithOtherTagList);

		List<ASSpan> asSpanList = ASUtil.getASSpansUsingNERSpans(refinedNERTagWithOtherTagList, indexWiseHistoricalSpan, initialASSpans, orgSentenceTokens);

		// Locations are keyed by the running whitespace-free, lower-cased text of the client
		// spans; getASSpansWithLocations looks up the same kind of prefix.
		HashMap<String, MetaDataInfo[]> entityValueWiseLocations = getValueWiseLocations(initialASSpans);
		ASSpan[] currentASSpans = getASSpansWithLocations(asSpanList, entityValueWiseLocations, useExactlyMatchedColumns, zdbID, clusterID);

		ASSpan[] refinedOrgASSpans = getModifiedASSpansUsingPrevASSpans(currentASSpans, prevASSpans);

		NLPCoreEngine nlpCoreEngine = new NLPCoreEngine();
		Span[] chunkSpans = nlpCoreEngine.getChunkSpans(null, refinedNERTagList.toArray(new Span[refinedNERTagList.size()]), standardizedTokens, stdStemmedTokens, zdbID);
		Map<String, Span> startEndSpanMap = ASUtil.getStartEndSpanMap(chunkSpans);

		setGroupInfo(refinedOrgASSpans, startEndSpanMap);
		validateCriteriaInASSpans(refinedOrgASSpans, zdbID);

		Long endTime = System.currentTimeMillis();
		NLPTracer.endMethodAction("ASInterpreter.getModifiedOrgASSpans", new StringTrace(""), Boolean.TRUE, startTime, endTime, TimeNotation.MILLI_SECOND, Boolean.TRUE, LogTextColor.BLUE);
		NLPTracer.updateStats("ASInterpreter.getModifiedOrgASSpans", new LongStats(endTime - startTime, Boolean.TRUE));

		// The carried-over spans are returned only if carry-over kept the same count; otherwise
		// the spans from before carry-over are returned.
		if (refinedOrgASSpans.length == currentASSpans.length) {
			return refinedOrgASSpans;
		}

		return currentASSpans;

	}

	/**
	 * First pass: criteria keys that have a chunk type are set aside, and the indices of all other
	 * grouped spans are listed under their chunk type. The second pass can then reach the values
	 * sharing a key's group.
	 */
	private void validateCriteriaInASSpans(ASSpan[] asSpans, Long zdbid) throws Exception, Exception {

		Map<String, List<Integer>> groupWiseIndeces = new HashMap<String, List<Integer>>();
		Set<ASSpan> targetCriteriaASSpans = new HashSet<ASSpan>();

		for (int i = 0; i < asSpans.length; i++) {

			ASSpan asSpan = asSpans[i];

			if (asSpan.getChunkSpanType() != null) {

				String chunkType = asSpan.getChunkSpanType();
				String asSpanType = asSpan.getSpanType();
				asSpan.isTokenSelectedByAlternateSuggestions();

				if (chunkType != null) {

					if (asSpanType.equals("criteriaKey")) {
						targetCriteriaASSpans.add(asSpan);
					} else if (groupWiseIndeces.containsKey(chunkType)) {
						groupWiseIndeces.get(chunkType).add(i);
					} else {
						List<Integer> indecesList = new ArrayList<Integer>();
						indecesList.add(i);
						groupWiseIndeces.put(chunkType, indecesList);
					}

				}
			}
		}

		// Values grouped with a criteria key chosen from alternate suggestions lose their locations
		for (ASSpan targetCriteriaKeyASSpan : targetCriteriaASSpans) {

			if (targetCriteriaKeyASSpan.isTokenSelectedByAlternateSuggestions()) {

				String groupType = targetCriteriaKeyASSpan.getChunkSpanType();

				if (groupType != null) {

					List<Integer> targetValueIndeces = groupWiseIndeces.get(groupType);

					if (targetValueIndeces == null) {
						continue;
					}

					for (Integer targetValueIndece : targetValueIndeces) {

						ASSpan targetValueASSpan = asSpans[targetValueIndece];

						if (targetValueASSpan != null) {

							String targetSpanType = targetValueASSpan.getSpanType();

							if (targetSpanType.equals("datecriteria") || targetSpanType.equals("numericcriteria") || targetSpanType.equals("criteria")) {
								targetValueASSpan.setMetaDataInfo(new MetaDataInfo[0]);
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Sets each span's index to its position in this array, which the parent criteria index below
	 * refers to. A span gets a group only when a chunk span has exactly its start and end. Groups
	 * are keyed by chunk type, so separate chunks of the same type form one group, and only groups
	 * holding a criteria value are linked.
	 */
	private void setGroupInfo(ASSpan[] asSpans, Map<String, Span> startEndGroupSpan) {

		Map<String, List<ASSpan>> groupTypeWiseASSpans = new HashMap<String, List<ASSpan>>();
		Set<String> groupTypesContainingCriteria = new HashSet<String>();

		for (int i = 0; i < asSpans.length; i++) {

			ASSpan asSpan = asSpans[i];
			String startEnd = ASUtil.getASSpanStartEnd(asSpan);
			asSpan.setASSpanIndex(i);
			String asSpanType = asSpan.getSpanType();

			if (startEndGroupSpan.containsKey(startEnd)) {

				Span span = startEndGroupSpan.get(startEnd);
				String groupType = span.getType();

				if (asSpanType.equals("criteria") || asSpanType.equals("datecriteria") || asSpanType.equals("numericcriteria")) {
					groupTypesContainingCriteria.add(groupType);
				}

				asSpan.setChunkSpanType(span.getType());

				if (groupTypeWiseASSpans.containsKey(groupType)) {
					groupTypeWiseASSpans.get(groupType).add(asSpan);
				} else {
					List<ASSpan> tempASSpanList = new ArrayList<ASSpan>();
					tempASSpanList.add(asSpan);
					groupTypeWiseASSpans.put(groupType, tempASSpanList);
				}

			}
		}

		// Link the criteria values of each group to the first criteria key in that group
		for (String groupType : groupTypesContainingCriteria) {

			List<ASSpan> asSpanList = groupTypeWiseASSpans.get(groupType);
			Integer criteriaKeyIndex = null;

			if (asSpanList != null) {
				for (ASSpan asSpan : asSpanList) {
					if (asSpan.getSpanType().equals("criteriaKey")) {
						criteriaKeyIndex = asSpan.getASSpanIndex();
						break;
					}
				}
			}

			if (criteriaKeyIndex != null) {

				for (ASSpan asSpan : asSpanList) {

					String spanType = asSpan.getSpanType();

					if (spanType.equals("criteria") || spanType.equals("datecriteria") || spanType.equals("numericcriteria")) {
						asSpan.setParentCriteriaColumnIndex(criteriaKeyIndex);
					}
				}
			}
		}

	}

	/**
	 * Collects the positions in [start, end) that are keys of spanMap; start 2, end 5 and keys {3,
	 * 7} give {3}.
	 */
	private Set<Integer> getUsedStartValues(int start, int end, Map<Integer, Span> spanMap) {

		Set<Integer> usedStartValues = new HashSet<Integer>();

		for (int i = start; i < end; i++) {
			if (spanMap.containsKey(i)) {
				usedStartValues.add(i);
			}
		}

		return usedStartValues;

	}

	/**
	 * A span gets columns only when the whitespace-free, lower-cased text of all spans up to and
	 * including it equals a prefix key built from the client spans. Example: client spans "Sales",
	 * "by", "Region" give keys "sales", "salesby" and "salesbyregion", so new spans "sales" and
	 * "by region" take Sales's and Region's columns. Spans with no match get an empty array,
	 * replacing what they held.
	 */
	private ASSpan[] getASSpansWithLocations(List<ASSpan> asSpanList, HashMap<String, MetaDataInfo[]> valueWiseLocations, Boolean useExactlyMatchedColumns, Long zdbID, Long clusterId) throws IOException, Exception {

		StringBuilder spanValueBuilder = new StringBuilder("");
		ArrayList<ASSpan> refinedASSpans = new ArrayList<ASSpan>();

		for (int i = 0; i < asSpanList.size(); i++) {

			ASSpan asSpan = asSpanList.get(i);
			String value = asSpan.getSpanValue();

			if (!ASUtil.isWhiteSpace(value)) {
				spanValueBuilder.append(value);
			}

			String lowerCasedValue = spanValueBuilder.toString().toLowerCase();
			String tempSpanValue = ASUtil.removeWhiteSpaces(lowerCasedValue);

			MetaDataInfo[] locationArr = new MetaDataInfo[0];

			if (valueWiseLocations.containsKey(tempSpanValue)) {

				locationArr = valueWiseLocations.get(tempSpanValue);

				// On exact-match requests, a matched prefix that has no columns is resolved
				// directly from the span's type and text.
				if (useExactlyMatchedColumns && locationArr.length == 0) {
					locationArr = ASUtil.getDirectMatchedLocations(asSpan.getSpanType(), asSpan.getSpanValue(), zdbID, clusterId);
				}
			}

			asSpan.setMetaDataInfo(locationArr);
			refinedASSpans.add(asSpan);

		}

		return refinedASSpans.toArray(new ASSpan[refinedASSpans.size()]);

	}

	/**
	 * Builds the prefix-to-columns map read by getASSpansWithLocations. Each non-blank span
	 * extends the running text and stores its columns under that prefix. Criteria-type spans keep
	 * whatever columns they carry, while other spans keep them only when flagged as valid tokens.
	 * Blank spans neither extend the prefix nor add a key.
	 */
	private HashMap<String, MetaDataInfo[]> getValueWiseLocations(ASSpan[] asSpans) throws IOException, Exception {

		HashMap<String, MetaDataInfo[]> valueWiseLocations = new HashMap<String, MetaDataInfo[]>();
		StringBuilder asSpanValueBuilder = new StringBuilder("");

		for (ASSpan asSpan : asSpans) {

			String asSpanValue = asSpan.getSpanValue();
			String lowerCasedValue = asSpanValue.toLowerCase();
			String value = ASUtil.removeWhiteSpaces(lowerCasedValue);
			MetaDataInfo[] locationArr = asSpan.getMetaInfo();
			String asSpanType = asSpan.getSpanType();
			Boolean isValidToken = asSpan.isValidToken();

			if (locationArr.length > 0 && asSpanType.equals("criteria") || asSpanType.equals("numericcriteria") || asSpanType.equals("datecriteria")) {
				// criteria values keep their locations even when the token is not valid
			} else if (!isValidToken) {
				locationArr = new MetaDataInfo[0];
			}

			if (value.length() > 0) {
				asSpanValueBuilder.append(value);
				String tempValue = asSpanValueBuilder.toString();
				valueWiseLocations.put(tempValue, locationArr);
			}

		}

		return valueWiseLocations;

	}

	/**
	 * Valid spans stay single tokens even when they contain spaces; other spans are split again by
	 * the tokenizer.
	 */
	public String[] getQueryTokens(ASSpan[] asSpans, String query) throws IOException {

		ArrayList<String> tokens = new ArrayList<String>();

		for (ASSpan asSpan : asSpans) {

			String spanValue = asSpan.getSpanValue();

			if (asSpan.isValidToken()) {
				tokens.add(spanValue);
			} else {

				tokens.addAll(Arrays.asList(NLPUtil.tokenize(spanValue)));

			}

		}
		return tokens.toArray(new String[tokens.size()]);
	}

	/**
	 * Appends one span-to-column map per combination, in array order.
	 */
	public void processMapperSets(MapperCombination[] mapperCombinations, List<Map<Span, MetaDataInfo>> possibleSpanWiseLocation) {

		for (MapperCombination mapperCombination : mapperCombinations) {
			processMapperSet(mapperCombination, possibleSpanWiseLocation);
		}

	}

	private void processMapperSet(MapperCombination mapperCombination, List<Map<Span, MetaDataInfo>> possibleSpanWiseLocation) {

		Map<Span, MetaDataInfo> spanWiseEntityInformationMap = ASInterpreter.getSpanWiseLocationUsingMapperComb(mapperCombination);
		possibleSpanWiseLocation.add(spanWiseEntityInformationMap);


	}


	/**
	 * Groups combinations by entity count in a descending TreeMap and returns those with the
	 * highest count; counts 3, 2, 3 return the two with 3. An empty array makes firstKey throw
	 * NoSuchElementException.
	 */
	private MapperCombination[] getRefinedMapperCombinations(MapperCombination[] mapperCombinations, int noOfEntitiesEntered) {


		TreeMap<Integer, ArrayList<MapperCombination>> noOfEntitiesWiseMapperCombinations = new TreeMap<Integer, ArrayList<MapperCombination>>(Collections.reverseOrder());


		for (MapperCombination mapperCombination : mapperCombinations) {

			Integer mapperCombLength = mapperCombination.getNumberOfEntities();

			if (noOfEntitiesWiseMapperCombinations.containsKey(mapperCombLength)) {
				noOfEntitiesWiseMapperCombinations.get(mapperCombLength).add(mapperCombination);
			} else {

				ArrayList<MapperCombination> mapperCombList = new ArrayList<MapperCombination>();
				mapperCombList.add(mapperCombination);
				noOfEntitiesWiseMapperCombinations.put(mapperCombLength, mapperCombList);

			}

		}

		Integer maxEntitiesAfterValidatingRelation = noOfEntitiesWiseMapperCombinations.firstKey();

		ArrayList<MapperCombination> mapperCombList = new ArrayList<MapperCombination>();
		mapperCombList = noOfEntitiesWiseMapperCombinations.get(maxEntitiesAfterValidatingRelation);

		return mapperCombList.toArray(new MapperCombination[mapperCombList.size()]);

	}

	/**
	 * Runs the interpretation engine with the combination cap and three true flags, then adds the
	 * engine's empty-column spans to the caller's set. That set is what later marks dimension,
	 * measure and criteria-key spans as synonyms.
	 */
	private NLPDetails[] getRAZDetails(QueryDetails nlpQueryDetails, Set<Span> emptyMetaDataInformationSpans, Integer maxNofCombinations, Long zdbid, Long clusterID, Long tabledID) throws Exception {

		InterpretationEngine interpretationEngine = new InterpretationEngine();
		NLPDetails[] razDetailsArr = interpretationEngine.getNLPDetails(nlpQueryDetails, maxNofCombinations, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, zdbid, clusterID, tabledID);

		emptyMetaDataInformationSpans.addAll(interpretationEngine.getEmptyColumnDetailsSpans());

		return razDetailsArr;

	}

	/**
	 * Same keying as updateSpanLocationMapWithCriteriaLocation: a fresh Span copy maps to the
	 * criteria entity's metadata, and null spans are ignored.
	 */
	private void updateSpanMetaDataInformationMapWithCriteriaMetaDataInformation(EntityInfo criteriaEntityInformation, Span span, Map<Span, MetaDataInfo> spanWiseEntityInformationMap) {

		if (span != null) {
			String spanType = span.getType();

			span = new Span(span.getStart(), span.getEnd(), spanType, span.getProb());
			spanWiseEntityInformationMap.put(span, criteriaEntityInformation.getMetaDataInformation());
		}

	}

	/**
	 * Runs each template's grouping in turn on this thread. Results are keyed by the template the
	 * result reports and kept in input order, so a later result with the same template replaces an
	 * earlier one. Null results are logged and left out.
	 */
	public Map<String, EntitiesGroupResult> getTemplateWiseEntitiesGroupResult(ASSpan[] asSpans, Span[] nerSpans, String[] standardizedTokens, String[] stemmedTokens, String[] nextTemplates) throws InterruptedException, ExecutionException, Exception {

		NLPTracer.startMethodAction("ASInterpreter.getTemplateWiseEntitiesGroupResult", new StringTrace(""));
		Long startTime = System.currentTimeMillis();

		Map<String, EntitiesGroupResult> entitiesGroupResultMap = new LinkedHashMap<String, EntitiesGroupResult>();

		for (String nextTemplate : nextTemplates) {

			EntitiesGroupCallable entitiesGroupCallable = new EntitiesGroupCallable(asSpans,  nerSpans, stemmedTokens, nextTemplate);
			EntitiesGroupResult entitiesGroupResult = entitiesGroupCallable.getEntitiesGroupResult();

			if (entitiesGroupResult != null) {
				String template = entitiesGroupResult.getTemplate();
				entitiesGroupResultMap.put(template, entitiesGroupResult);
			} else {
				LOGGER.log(Level.INFO, "entitiesGroupResult is null for template "+nextTemplate);
			}
		}

		Long endTime = System.currentTimeMillis();
		NLPTracer.endMethodAction("ASInterpreter.getTemplateWiseEntitiesGroupResult", new StringTrace(""), startTime, endTime, TimeNotation.MILLI_SECOND, Boolean.FALSE);

		return entitiesGroupResultMap;
	}

	/**
	 * Main suggestion entry. passCount is incremented locally and handed on by value: a first call
	 * at 0 runs as pass 1, a rebuilt request runs as pass 2, and a third attempt returns null. The
	 * request is rejected and rebuilt when the lower-cased span text differs from the query. The
	 * branches below gather other-value and phrase suggestions, which are merged and serialized.
	 * Any exception gives an error JSON that echoes the client's tokens.
	 */
	public String getSuggestions(ASMetaDataHolder metaDataHolder, boolean limitColumns, boolean generateSuggestions, String partialEnteredQuery, String optionalMessage, int passCount) throws JSONException, Exception {

		if (++passCount >= 3) {
			LOGGER.log(Level.SEVERE, "Number of passes exceed the limit");
			return null;
		}

		ASQueryDetails asQueryDetails = metaDataHolder.getASQueryDetails();
		Long dbID = metaDataHolder.getDBID();
		Long clusterID = metaDataHolder.getClusterID();
		Long tableID = metaDataHolder.getTableID();

		String query = asQueryDetails.getCurrentQuery();
		ASSpan[] currentOrgASSpans = asQueryDetails.getCurrentASSpans();
		String suggestionsAfter = asQueryDetails.getSuggestionsAfter();
		JSONArray tokensJSONArray = asQueryDetails.getTokensJSONArray();
		String nextTemplateByClient = asQueryDetails.getNextTemplate();
		String[] stdQueryTokens = asQueryDetails.getStdQueryTokens();
		String[] stemmedQueryTokens = asQueryDetails.getStemmedQueryTokens();
		String[] orgQueryTokens = asQueryDetails.getOrgQueryTokens();
		String requestID = asQueryDetails.getRequestID();
		// Stays true unless the cursor is found to sit at the end of the query.
		Boolean editAtMid = Boolean.TRUE;

		if (partialEnteredQuery == null) {
			partialEnteredQuery = asQueryDetails.getPartialEnteredQuery();
		}
		ASInterpreter asInterpreter = new ASInterpreter();

		// Taken from the original suggestionsAfter before it may be replaced by the other-values
		// result, so the output index still refers to the client's position.
		int suggestionStartIndex = suggestionsAfter.length();

		SuggestionToJSON suggestionToJSON = new SuggestionToJSON();

		try {


			String asSpansValue = ASUtil.getStringValueFromASSpans(currentOrgASSpans);

			String lowerCasedQuery = ASUtil.convertToLowerCase(query);
			String lowerCasedASSpanValue = ASUtil.convertToLowerCase(asSpansValue);

			// Span values joined and lower-cased must reproduce the query; if not, the request is
			// rebuilt from the query alone with a message saying why.
			if (!lowerCasedQuery.equals(lowerCasedASSpanValue)) {

				String refinedClientRequest = asInterpreter.createClientRequestUsingQuery(query, partialEnteredQuery, suggestionsAfter, requestID);
				return getSuggestions(refinedClientRequest, metaDataHolder, "Invalid Client request. Entered Query and EnteredQueryTokens are not equal", passCount);

			}

			if (currentOrgASSpans == null) {

				String refinedClientRequest = asInterpreter.createClientRequestUsingQuery(query, partialEnteredQuery, suggestionsAfter, requestID);
				return getSuggestions(refinedClientRequest, metaDataHolder, "Invalid Client request. tokens are invalid", passCount);

			}

			String lowerCasedSuggAfter = null;

			if (suggestionsAfter != null) {
				lowerCasedSuggAfter = ASUtil.convertToLowerCase(suggestionsAfter);
			}

			// Equal after lower-casing and trimming means suggestions follow the whole query, so
			// the cursor is at the end and next-template suggestions apply.
			if (lowerCasedQuery != null && suggestionsAfter != null && lowerCasedQuery.trim().equals(lowerCasedSuggAfter.trim())) {
				editAtMid = Boolean.FALSE;
			}

			// Column attachment here uses only prefix matches, without direct lookups for empty
			// matches.
			ASSpan[] tokenizedOrgASSpans = asInterpreter.getModifiedOrgASSpans(metaDataHolder, Boolean.FALSE);

			Long startTime = System.currentTimeMillis();

			QueryDetails nlpQueryDetails = asInterpreter.getNLPQueryDetails(query, orgQueryTokens, stdQueryTokens, stemmedQueryTokens, tokenizedOrgASSpans, dbID, clusterID);

			String currentQueryTemplate = asInterpreter.getCurrentQueryTemplate(tokenizedOrgASSpans, nlpQueryDetails, dbID, clusterID);
			String standardizedTemplate = ASTemplateGenerator.getStandardizedASTemplate(currentQueryTemplate, Boolean.FALSE, dbID, clusterID);

			ASSpan[] refinedOrgASSpans = new ASSpan[0];

			boolean extraSpaceRequired = false;
			String[] nextTemplates = new String[0];

			StringBuilder templatesMessage = new StringBuilder();

			Map<Span, List<MetaDataInfo>> topMostCombExistingSpanWiseColDetails = new HashMap<Span, List<MetaDataInfo>>();

			Map<String, Set<Suggestion>> unstructuredSuggestions = new LinkedHashMap<String, Set<Suggestion>>();
			Map<String, Set<Suggestion>> phraseCategoryWiseSuggestions = new LinkedHashMap<String, Set<Suggestion>>();
			Map<String, Set<Suggestion>> categoryWiseSuggestions = new LinkedHashMap<String, Set<Suggestion>>();

			Boolean phraseSuggPossible = Boolean.TRUE;
			if (Objects.equals(editAtMid, Boolean.FALSE)) {

				// Other possible values for the tokens already typed are only sought when the
				// cursor is at the end. clone copies the array only; the span objects inside are
				// shared.
				OtherPossibleColumnsDataHolder otherPossibleColumnsDataHolder = getSuggestionsForPreviouslyTypedTokens(nlpQueryDetails, currentOrgASSpans, tokenizedOrgASSpans.clone(), partialEnteredQuery, RAZConstants.MAX_COLUMNS_FOR_SUGGESTIONS, clusterID, dbID);

				if (otherPossibleColumnsDataHolder != null) {
					unstructuredSuggestions = otherPossibleColumnsDataHolder.getCategoryWiseSuggestions();
					refinedOrgASSpans = otherPossibleColumnsDataHolder.getRefinedASSpans();

					String suggestionsAfterForOtherPossibleValues = otherPossibleColumnsDataHolder.getSuggestionsAfter();

					// When the other-values suggester moves the suggestion point, phrase
					// suggestions are skipped and the new point is reported to the client.
					if (!suggestionsAfterForOtherPossibleValues.equals(suggestionsAfter)) {
						phraseSuggPossible = Boolean.FALSE;
						suggestionsAfter = suggestionsAfterForOtherPossibleValues;
					}

					extraSpaceRequired = false;

				}
			}

			if (phraseSuggPossible) {

				Span[] nerSpans = nlpQueryDetails.getNERTags();

				Set<Span> emptyMetaDataInformationSpans = new HashSet<Span>();

				// Ranking must run first because it fills emptyMetaDataInformationSpans, which the
				// metadata update reads. Metadata must be written before realignment, because
				// getRefinedOrgSpans copies it onto the rebuilt spans.
				NLPDetails[] rankedRAZDetailsArr = asInterpreter.getRankedRAZDetails(partialEnteredQuery, asInterpreter, nlpQueryDetails, emptyMetaDataInformationSpans, dbID, clusterID, tableID);

				Map<Span, List<MetaDataInfo>> existingSpanWiseColDetails = new HashMap<Span, List<MetaDataInfo>>();
				asInterpreter.appendExistingSpanWiseMetaDataInformation(rankedRAZDetailsArr, topMostCombExistingSpanWiseColDetails, existingSpanWiseColDetails);
				asInterpreter.updateMetaDataInfoInTokenizedASSpans(tokenizedOrgASSpans, topMostCombExistingSpanWiseColDetails, existingSpanWiseColDetails, emptyMetaDataInformationSpans);

				refinedOrgASSpans = asInterpreter.getRefinedOrgSpans(currentOrgASSpans, tokenizedOrgASSpans);

				SuggestionGenerator suggestionGenerator = new SuggestionGenerator();
				if (Objects.equals(editAtMid, Boolean.FALSE)) {

					nextTemplates = asInterpreter.getNextTemplateForSuggestion(nextTemplateByClient, query, standardizedTemplate, suggestionsAfter, partialEnteredQuery, tokenizedOrgASSpans, nlpQueryDetails, templatesMessage);

					// Predicted templates are filtered against the standardized template and the
					// partial text before any grouping work is done for them.
					nextTemplates = ASUtil.getLegalTemplates(standardizedTemplate, nextTemplates, partialEnteredQuery);

					Map<String, EntitiesGroupResult> templateWiseEntitiesGroupResult = asInterpreter.getTemplateWiseEntitiesGroupResult(tokenizedOrgASSpans,  nerSpans, orgQueryTokens, stemmedQueryTokens, nextTemplates);
					Map<String, MetaDataInfo[]> nextColumnEntityMetaDataInformation = ColumnEntityValuesFinder.getColumnEntityValues(rankedRAZDetailsArr, nextTemplates, refinedOrgASSpans, templateWiseEntitiesGroupResult, partialEnteredQuery, Boolean.FALSE, RAZConstants.MAX_COLUMNS_FOR_SUGGESTIONS, dbID, clusterID, tableID);

					// Decided from the possibly replaced suggestionsAfter and the client's
					// original spans.
					extraSpaceRequired = ASUtil.isExtraSpaceRequired(suggestionsAfter, currentOrgASSpans);

					phraseCategoryWiseSuggestions = suggestionGenerator.getTemplateWiseSuggestions(nextTemplates, tokenizedOrgASSpans, partialEnteredQuery, templateWiseEntitiesGroupResult, nextColumnEntityMetaDataInformation, true, existingSpanWiseColDetails, rankedRAZDetailsArr, dbID, clusterID);

				}

			}

			// Phrase categories are merged first and other-value categories after, so in the
			// insertion-ordered result, categories first seen among phrase suggestions come first.
			updateSuggestions(unstructuredSuggestions, phraseCategoryWiseSuggestions, categoryWiseSuggestions, nextTemplates);

			return suggestionToJSON.getSuggestionsJSON(categoryWiseSuggestions, refinedOrgASSpans, topMostCombExistingSpanWiseColDetails, suggestionsAfter, extraSpaceRequired, suggestionStartIndex, currentQueryTemplate, standardizedTemplate, nextTemplates, templatesMessage, optionalMessage, requestID, dbID, clusterID);


		} catch (Exception e) {

			LOGGER.log(Level.SEVERE, "Exception occured while finding suggestions", e);

			NLPTracer.exceptionEndMethodAction("ASEngine.getSuggestions" , new StringTrace("Server Side Error"));
			// The error response is built from the client's own tokens and suggestion point, so
			// the client keeps its state.
			return suggestionToJSON.getSuggestionJSONForError(tokensJSONArray, suggestionsAfter, requestID, "Server Side Error");

		}
	}

	/**
	 * Realigns spans and asks for other columns of the tokens already typed. Any exception is
	 * logged and null is returned, which the caller treats as no other-value suggestions.
	 */
	private OtherPossibleColumnsDataHolder getSuggestionsForPreviouslyTypedTokens(QueryDetails nlpQueryDetails, ASSpan[] currentOrgASSpans, ASSpan[] tokenizedOrgASSpans, String partialEnteredQuery, Integer maxColumns, Long clusterID, Long dbID) {

		OtherPossibleColumnsDataHolder otherPossibleColumnsDataHolder = null;

		try {
			ASInterpreter asInterpreter = new ASInterpreter();

			ASSpan[] refinedOrgASSpans = asInterpreter.getRefinedOrgSpans(currentOrgASSpans, tokenizedOrgASSpans);
			otherPossibleColumnsDataHolder = OtherPossibleValuesSuggester.getOtherColumns(refinedOrgASSpans, partialEnteredQuery, maxColumns, clusterID, dbID);

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Some exception occured while trying to find the other possible columns ", e);
		}

		return otherPossibleColumnsDataHolder;
	}

	/**
	 * Copies phrase categories, then the first map's categories, into
	 * refinedCategoryWiseSuggestions, merging sets for repeated categories. A category first seen
	 * is stored with its source Set, so later additions to that category also change that set.
	 */
	private void updateSuggestions(Map<String, Set<Suggestion>> categoryWiseSuggestions, Map<String, Set<Suggestion>> phraseCategoryWiseSuggestions, Map<String, Set<Suggestion>> refinedCategoryWiseSuggestions, String[] nextTemplates)
	{
		Iterator iterator = phraseCategoryWiseSuggestions.entrySet().iterator();

		while (iterator.hasNext())
		{
			Map.Entry<String, Set<Suggestion>> entry = (Map.Entry)iterator.next();
			String category = entry.getKey();

			Set<Suggestion> suggestions = entry.getValue();

			if (refinedCategoryWiseSuggestions.containsKey(category))
			{
				refinedCategoryWiseSuggestions.get(category).addAll(suggestions);
			}
			else {
				refinedCategoryWiseSuggestions.put(category, suggestions);	
			}

		}

		Iterator iterator2 = categoryWiseSuggestions.entrySet().iterator();

		while (iterator2.hasNext())
		{
			Map.Entry<String, Set<Suggestion>> entry = (Map.Entry)iterator2.next();
			String category = entry.getKey();

			Set<Suggestion> suggestions = entry.getValue();

			if (refinedCategoryWiseSuggestions.containsKey(category))
			{
				refinedCategoryWiseSuggestions.get(category).addAll(suggestions);
			}
			else {
				refinedCategoryWiseSuggestions.put(category, suggestions);	
			}

		}

	}

	/**
	 * A request with a target position goes straight to alternate suggestions and does not count
	 * toward passCount. Otherwise the holder is reloaded from the JSON and the main path is rerun
	 * with a null partial query, so the partial query is read from the reloaded holder.
	 */
	private String getSuggestions(String queryJSON, ASMetaDataHolder metaDataHolder, String optionalMessage, int passCount) throws JSONException, Exception {

		Integer targetPostion = JSONToASQueryDetails.getTargetPosition(queryJSON);

		if (targetPostion != null) {
			return getAlternateSuggestions(queryJSON, metaDataHolder);
		}

		JSONToASQueryDetails.updatedMetaDataHolder(queryJSON, false, metaDataHolder, Boolean.FALSE);
		ASInterpreter asInterpreter = new ASInterpreter();
		return asInterpreter.getSuggestions(metaDataHolder, true, true, null, optionalMessage, passCount);
	}

	/**
	 * Reloads the holder with its own flags and retokenizes with direct column lookups enabled.
	 * The metadata update is called with null maps, so it changes nothing, and the spans keep the
	 * columns from retokenizing when they are realigned. Everything then goes to the alternate
	 * generator with null start and end indices. An exception after reloading returns the same
	 * error JSON shape as the main path.
	 */
	public String getAlternateSuggestions(String queryJSON, ASMetaDataHolder metaDataHolder) throws JSONException, Exception {

		NLPTracer.startMethodAction("ASEngine.getAlternateSuggestions" , new StringTrace(queryJSON));


		JSONToASQueryDetails.updatedMetaDataHolder(queryJSON, Boolean.FALSE, Boolean.TRUE, metaDataHolder, Boolean.FALSE);

		ASQueryDetails asQueryDetails = metaDataHolder.getASQueryDetails();
		Long dbID = metaDataHolder.getDBID();
		Long clusterID = metaDataHolder.getClusterID();
		Long tableID = metaDataHolder.getTableID();

		String query = asQueryDetails.getCurrentQuery();
		ASSpan[] currentOrgASSpans = asQueryDetails.getCurrentASSpans();
		String[] orgQueryTokens = asQueryDetails.getOrgQueryTokens();
		String[] stdQueryTokens = asQueryDetails.getStdQueryTokens();
		String[] stemmedQueryTokens = asQueryDetails.getStemmedQueryTokens();
		String suggestionsAfter = asQueryDetails.getSuggestionsAfter();
		String partialEnteredQuery = asQueryDetails.getPartialEnteredQuery();
		String requestID = asQueryDetails.getRequestID();
		JSONArray tokensJSONArray = asQueryDetails.getTokensJSONArray();

		ASInterpreter asInterpreter = new ASInterpreter();

		// The target position is unboxed to int, so it must be present in queryJSON, as the
		// private getSuggestions checks before calling.
		int orginalTargetPosition = JSONToASQueryDetails.getTargetPosition(queryJSON);
		Integer startIndex = null;
		Integer endIndex = null;

		SuggestionToJSON suggestionToJSON = new SuggestionToJSON();

		try {

			ASSpan[] tokenizedOrgASSpans = asInterpreter.getModifiedOrgASSpans(metaDataHolder, Boolean.TRUE);

			QueryDetails nlpQueryDetails = asInterpreter.getNLPQueryDetails(query, orgQueryTokens, stdQueryTokens, stemmedQueryTokens, tokenizedOrgASSpans, dbID, clusterID);
			Span[] nerSpans = nlpQueryDetails.getNERTags();

			asInterpreter.updateMetaDataInfoInTokenizedASSpans(tokenizedOrgASSpans, null, null, new HashSet<Span>());
			ASSpan[] refinedOrgASSpans = asInterpreter.getRefinedOrgSpans(currentOrgASSpans, tokenizedOrgASSpans);

			AlternateSuggestionsGenerator alternateSuggestionsGenerator = new AlternateSuggestionsGenerator();
			String alternateSuggestionsResponse = alternateSuggestionsGenerator.getAlternateSuggestions(currentOrgASSpans, orginalTargetPosition, asQueryDetails, queryJSON, refinedOrgASSpans, nlpQueryDetails, nerSpans, stdQueryTokens, stemmedQueryTokens, partialEnteredQuery, startIndex, endIndex, requestID, dbID, clusterID, tableID);

			NLPTracer.endMethodAction("ASEngine.getAlternateSuggestions" , new StringTrace(alternateSuggestionsResponse));

			return alternateSuggestionsResponse;

		} catch (Exception e) {

			LOGGER.log(Level.SEVERE, "Exception occured while finding alternate suggestions", e);

			NLPTracer.exceptionEndMethodAction("ASEngine.getAlternateSuggestions" , new StringTrace("Server Side Error"));
			return suggestionToJSON.getSuggestionJSONForError(tokensJSONArray, suggestionsAfter, requestID, "Server Side Error");

		}
	}

}
