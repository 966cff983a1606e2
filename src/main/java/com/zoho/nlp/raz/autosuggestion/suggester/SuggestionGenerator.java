/*
 * Builds ready-to-show query suggestions for each candidate next template, grouped by suggestion
 * category. For each template, TemplateValuesFinder returns maps from template token to candidate
 * values, and each map is stored under the template with its column-like tokens renamed to
 * "column". Each token's values then become SuggestionFragment lists, and the lists of successive
 * tokens are combined as a cartesian product. Each combination becomes one Suggestion, and the
 * sets are merged under the category SuggestionRankingEngine assigns to the refined template. The
 * class keeps no fields, so all state lives within one call.
 */
package com.zoho.nlp.raz.autosuggestion.suggester;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.NLPDetails;
import com.zoho.nlp.autosuggestion.datastructure.ASSpan;
import com.zoho.nlp.autosuggestion.datastructure.GroupInfo;
import com.zoho.nlp.autosuggestion.datastructure.Suggestion;
import com.zoho.nlp.autosuggestion.datastructure.SuggestionFragment;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.raz.EntitiesGroupResult;
import com.zoho.nlp.raz.autosuggestion.ASUtil;
import com.zoho.nlp.raz.autosuggestion.ranking.SuggestionRankingEngine;
import com.zoho.nlp.raz.util.RAZConstants;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.trace.StringTrace;
import com.zoho.nlp.trace.dataholder.TimeNotation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import opennlp.tools.util.Span;

public class SuggestionGenerator {
	public Map<String, Set<Suggestion>> getTemplateWiseSuggestions(
			String[] nextTemplates, ASSpan[] refinedASSpans,
			String partialEnteredQuery,
			Map<String, EntitiesGroupResult> templateWiseEntitiesGroupResult,
			Map<String, MetaDataInfo[]> nextColumnEntityMetaDataInformation,
			boolean onlyBestColumnsReq,
			Map<Span, List<MetaDataInfo>> spanWiseMetaDataInformation,
			NLPDetails[] razDetailsArr, Long zdbid, Long clusterID)
			throws InterruptedException, ExecutionException, Exception {
		// Paired with endMethodAction below, which receives startTime so the trace can record the
		// elapsed milliseconds of the whole call.
		NLPTracer.startMethodAction(
				"SuggestionGenerator.getTemplateWiseSuggestions",
				new StringTrace(""));
		Long startTime = System.currentTimeMillis();

		Map<String, List<Map<String, TemplateSuggestions>>> templateWiseContextualSuggestion = new LinkedHashMap<String, List<Map<String, TemplateSuggestions>>>();
		for (String nextTemplate : nextTemplates) {
			EntitiesGroupResult entitiesGroupResult = templateWiseEntitiesGroupResult
					.get(nextTemplate);
			// Falls back to an empty map so the finder always receives a non-null grouping, even
			// for templates with no grouping result.
			Map<String, List<GroupInfo>> templateWiseGroupInfoMap = new HashMap<String, List<GroupInfo>>();
			if (entitiesGroupResult != null) {
				templateWiseGroupInfoMap = entitiesGroupResult
						.getTemplateWiseGroupedData();
			}
			List<Map<String, TemplateSuggestions>> templateWiseSuggestionsList = TemplateValuesFinder
					.getTemplateValues(nextTemplate, templateWiseGroupInfoMap,
							refinedASSpans, partialEnteredQuery,
							nextColumnEntityMetaDataInformation,
							spanWiseMetaDataInformation, onlyBestColumnsReq,
							razDetailsArr, zdbid, clusterID);
			// Templates for which no values were found are dropped here and never reach the
			// suggestion stage.
			if (templateWiseSuggestionsList.size() > 0) {
				// Because the key is the refined template, templates differing only in dimension,
				// measure or criteriaKey share a key, and a later put replaces the earlier list
				// while LinkedHashMap keeps the key's first position.
				templateWiseContextualSuggestion.put(
						getRefinedTemplate(nextTemplate),
						templateWiseSuggestionsList);
			}
		}

		Map<String, Set<Suggestion>> templateWiseSuggestions = getTemplateWiseSuggestionSet(
				templateWiseContextualSuggestion, zdbid);

		NLPTracer.endMethodAction("SuggestionGenerator.getTemplateWiseSuggestions", 
				new StringTrace(""), startTime, System.currentTimeMillis(), TimeNotation.MILLI_SECOND, false);
		
		return templateWiseSuggestions;
	}

	/**
	 * Renames each dimension, measure or criteriaKey token to "column" and joins tokens with
	 * single spaces, e.g. "dimension by measure" gives "column by column"; a null template gives
	 * null.
	 */
	private String getRefinedTemplate(String template) {
		if (template != null) {
			StringBuilder refinedTemplate = new StringBuilder();
			String[] templateTokens = RAZUtil.splitByWhiteSpace(template);
			for (String templateToken : templateTokens) {
				if (templateToken.equals("dimension")
						|| templateToken.equals("measure")
						|| templateToken.equals("criteriaKey")) {
					refinedTemplate.append("column").append(" ");
				} else {
					refinedTemplate.append(templateToken).append(" ");
				}
			}
			return refinedTemplate.toString().trim();
		}
		return null;
	}

	// Iteratively call getSuggestionSet
	private Map<String, Set<Suggestion>> getTemplateWiseSuggestionSet(
			Map<String, List<Map<String, TemplateSuggestions>>> templateWiseContextualSuggestion,
			Long zdbid) throws Exception {
		// LinkedHashMap keeps categories in the order the first template of each category was met.
		Map<String, Set<Suggestion>> templateWiseSuggestions = new LinkedHashMap<String, Set<Suggestion>>();
		for (Iterator<Map.Entry<String, List<Map<String, TemplateSuggestions>>>> iterator = templateWiseContextualSuggestion
				.entrySet().iterator(); iterator.hasNext();) {

			Map.Entry<String, List<Map<String, TemplateSuggestions>>> entry = iterator
					.next();
			String template = entry.getKey();
			// Several refined templates can map to one category, which is why sets are merged
			// below rather than stored per template.
			String templateCategory = SuggestionRankingEngine
					.getSuggestionCategory(template);

			List<Map<String, TemplateSuggestions>> contextualSuggestions = entry
					.getValue();
			Set<Suggestion> suggestionSet = getSuggestionSet(
					contextualSuggestions,
					RAZConstants.MAX_SUGGESTIONS_FOR_CATEGORY, zdbid);
			// Empty sets are skipped; a non-empty set joins the set already stored for its
			// category through addAll, so the first stored set grows in place and keeps encounter
			// order.
			if (suggestionSet.size() > 0) {
				if (templateWiseSuggestions.containsKey(templateCategory)) {
					templateWiseSuggestions.get(templateCategory).addAll(
							suggestionSet);
				} else {
					templateWiseSuggestions.put(templateCategory,
							suggestionSet);
				}
			}
		}
		return templateWiseSuggestions;
	}

	private Set<Suggestion> getSuggestionSet(
			List<Map<String, TemplateSuggestions>> contextualSuggestions,
			int maxLimit, Long zdbid) throws Exception {

		// Each value map is expanded on its own, so fragments from different maps are never
		// combined into one suggestion.
		Set<Suggestion> suggestionSet = new LinkedHashSet<Suggestion>();
		for (Map<String, TemplateSuggestions> contextualSuggestion : contextualSuggestions) {
			Iterator<Map.Entry<String, TemplateSuggestions>> iterator = contextualSuggestion
					.entrySet().iterator();
			ArrayList<ArrayList<SuggestionFragment>> suggestionFragList = new ArrayList<ArrayList<SuggestionFragment>>();
			// The map's iteration order decides the fragment order inside every suggestion, since
			// each token's fragments are appended after those of the tokens before it.
			while (iterator.hasNext()) {
				Map.Entry<String, TemplateSuggestions> entry = iterator.next();
				TemplateSuggestions templateSuggestions = entry.getValue();
				String template = templateSuggestions.getTemplateToken();
				Object suggestions = templateSuggestions.getSuggestions();

				ArrayList<SuggestionFragment> childSuggestionFragList = getSuggestionFragList(
						template, suggestions, zdbid);
				// Replaces the running list with its product with this token's fragments, so after
				// tokens with 2, 3 and 1 values there are 2 × 3 × 1 = 6 combinations.
				suggestionFragList = doSuggestionCombinations(
						suggestionFragList, childSuggestionFragList);
			}
			Set<Suggestion> tempSuggestionSet = getSuggestionList(
					suggestionFragList, maxLimit);
			suggestionSet.addAll(tempSuggestionSet);
		}
		return suggestionSet;
	}

	private Set<Suggestion> getSuggestionList(
			ArrayList<ArrayList<SuggestionFragment>> suggestionFragList,
			int maxLimit) {
		Set<Suggestion> suggestionSet = new LinkedHashSet<Suggestion>();

		// The bound i <= maxLimit admits indices 0 through maxLimit, so at most maxLimit + 1
		// combinations are turned into suggestions, taken in product order.
		for (int i = 0; i < suggestionFragList.size() && i <= maxLimit; i++) {
			ArrayList<SuggestionFragment> tempSuggestionFragList = suggestionFragList
					.get(i);
			if (!tempSuggestionFragList.isEmpty()) {
				Suggestion suggestion = new Suggestion(tempSuggestionFragList);
				suggestionSet.add(suggestion);
			}
		}
		return suggestionSet;
	}

	private void createAndSuggestionFragment(
			ArrayList<SuggestionFragment> suggestionFragList,
			String entityType, String entityValue) {
		SuggestionFragment suggestionFragment = new SuggestionFragment(
				entityType, entityValue);
		suggestionFragList.add(suggestionFragment);
	}

	/**
	 * Same as the overload above, but attaches the matched column metadata; a null array leaves
	 * the fragment's columns unset.
	 */
	private void createAndSuggestionFragment(
			ArrayList<SuggestionFragment> suggestionFragList,
			String entityType, String entityValue,
			MetaDataInfo[] columnDetails) {
		SuggestionFragment suggestionFragment = new SuggestionFragment(
				entityType, entityValue);
		if (columnDetails != null) {
			suggestionFragment.setColumnsInfo(columnDetails);
		}
		suggestionFragList.add(suggestionFragment);
	}

	private ArrayList<SuggestionFragment> getSuggestionFragList(
			String entityType, Object entityValues, Long dbID) throws Exception {
		ArrayList<SuggestionFragment> suggestionFragList = new ArrayList<SuggestionFragment>();
		String value;

		// The runtime type of entityValues is fixed by the token: a String for "other",
		// MetaDataInfo[] for column-like tokens, a map of column to SuggestionValueHolder for
		// criteria tokens, and String[] for the rest. A token matching no case yields an empty
		// list, and a null token throws NullPointerException from the string switch.
		switch (entityType) {
		case "other":
			value = (String) entityValues;
			SuggestionFragment suggestionFragment = new SuggestionFragment(
					"other", value);
			suggestionFragList.add(suggestionFragment);
			break;

		case "dimension":
		case "measure":
		case "criteriaKey":
		case "column":
			MetaDataInfo[] columnDetails = (MetaDataInfo[]) entityValues;
			// Columns are grouped by display name so one fragment is offered per visible name,
			// carrying every column that shares that name.
			Map<String, List<MetaDataInfo>> displayNameWiseMetaDataInformation = ASUtil
					.getDisplayNameWiseMetaDataInformation(columnDetails);

			for (Iterator<Map.Entry<String, List<MetaDataInfo>>> iterator = displayNameWiseMetaDataInformation
					.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<String, List<MetaDataInfo>> entry = iterator.next();
				String colDispName = entry.getKey();
				List<MetaDataInfo> columnDetailsList = entry.getValue();
				createAndSuggestionFragment(suggestionFragList, entityType,
						colDispName, columnDetailsList
								.toArray(new MetaDataInfo[columnDetailsList
										.size()]));
			}
			break;

		case "criteria":
		case "numericcriteria":
		case "datecriteria":
		case "datefunction":
			Map<MetaDataInfo, SuggestionValueHolder> colDetailsWiseStringCriteriaHolder = (Map<MetaDataInfo, SuggestionValueHolder>) entityValues;
			// Each distinct criteria value becomes one fragment; its ID holders are resolved to
			// column metadata for the given database ID.
			Map<String, Set<IDHolder>> criteriaWiseMetaDataInformation = ASUtil
					.getMultipleMetaDataInformationForCriteriaValue(colDetailsWiseStringCriteriaHolder);

			for (Iterator<Map.Entry<String, Set<IDHolder>>> iterator = criteriaWiseMetaDataInformation
					.entrySet().iterator(); iterator.hasNext();) {

				Map.Entry<String, Set<IDHolder>> entry = iterator.next();
				String criteria = entry.getKey();
				Set<IDHolder> idHolders = entry.getValue();

				MetaDataInfo[] metaDataInfoArr = RAZUtil.getMetaDataInfoArr(
						idHolders.toArray(new IDHolder[idHolders.size()]), dbID);

				createAndSuggestionFragment(suggestionFragList, entityType,
						criteria, metaDataInfoArr);
			}

			break;

		// These five tokens fall through to one shared body, each string value becoming a fragment
		// labelled with its own token.
		case "function":
		case "topbottom":

		case "reporttype":
		case "sort":

		case "windowfunction":
			String[] values = (String[]) entityValues;
			if (values.length > 0) {
				for (String tempValue : values) {
					createAndSuggestionFragment(suggestionFragList, entityType,
							tempValue);
				}
			}
			break;

		// Starter phrases are labelled "other" rather than with their own token, so they become
		// fragments of the same kind as fixed template words.
		case "initialStarters":
			values = (String[]) entityValues;
			if (values.length > 0) {
				for (String tempValue : values) {
					createAndSuggestionFragment(suggestionFragList,
							"other", tempValue);
				}
			}
			break;
		}
		return suggestionFragList;
	}

	/**
	 * Cartesian product: an empty base gives one single-fragment list per child, otherwise every
	 * base list is extended by every child, e.g. base [[A],[B]] with children [x,y] gives
	 * [[A,x],[A,y],[B,x],[B,y]]. An empty child list with a non-empty base yields an empty result.
	 */
	private ArrayList<ArrayList<SuggestionFragment>> doSuggestionCombinations(
			ArrayList<ArrayList<SuggestionFragment>> baseSuggestionFragmentList,
			ArrayList<SuggestionFragment> childSuggestionFragmentList) {
		ArrayList<ArrayList<SuggestionFragment>> finalSuggestionList = new ArrayList<>();
		if (baseSuggestionFragmentList.isEmpty()) {
			for (int i = 0; i < childSuggestionFragmentList.size(); i++) {
				ArrayList<SuggestionFragment> tempSuggestionFragList = new ArrayList<>();
				tempSuggestionFragList.add(childSuggestionFragmentList.get(i));
				finalSuggestionList.add(tempSuggestionFragList);
			}
		} else {
			for (ArrayList<SuggestionFragment> baseSuggestionFragment : baseSuggestionFragmentList) {
				for (SuggestionFragment childSuggestionFragment : childSuggestionFragmentList) {
					// ArrayList.clone is a shallow copy, so combinations get independent lists
					// while sharing the same fragment objects.
					ArrayList<SuggestionFragment> tempSuggestionFragList = (ArrayList<SuggestionFragment>) baseSuggestionFragment
							.clone();
					tempSuggestionFragList.add(childSuggestionFragment);
					finalSuggestionList.add(tempSuggestionFragList);
				}
			}
		}
		return finalSuggestionList;
	}
}
