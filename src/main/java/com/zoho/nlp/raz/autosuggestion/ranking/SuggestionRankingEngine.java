package com.zoho.nlp.raz.autosuggestion.ranking;

import com.zoho.nlp.autosuggestion.datastructure.Suggestion;
import com.zoho.nlp.raz.autosuggestion.phrasepredictor.PhrasePredictorUtil;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Class used for ranking and ordering the suggestions. 
 *
 */
public class SuggestionRankingEngine {
	
	/**
	 * To hold the category wise weight which used to order the suggestions
	 */
	public static final Map<String, Integer> CATEGORY_WISE_WEIGHT = new HashMap<String, Integer>();
	
	static {
		//To hold all the date criteria and criteria suggestions
		CATEGORY_WISE_WEIGHT.put("datecriteria", 1);
		// Criteria kinds all share weight 1, so the comparator ranks date, string and numeric
		// criteria as equal and their relative order is left to the sort's stability.
		CATEGORY_WISE_WEIGHT.put("criteria", 1);
		CATEGORY_WISE_WEIGHT.put("numericcriteria", 1);
		//To hold all the measure suggestions
		CATEGORY_WISE_WEIGHT.put("measure", 2);
		//To hold all the dimension suggestions
		CATEGORY_WISE_WEIGHT.put("dimension", 3);
		//To hold all the filter suggestions
		CATEGORY_WISE_WEIGHT.put("filter", 4);
		//To hold all the report type suggestions
		CATEGORY_WISE_WEIGHT.put("reporttype", 5);
		//To hold all the function suggestions
		CATEGORY_WISE_WEIGHT.put("function", 6);
		// Date functions share weight 6 with other functions, so both sort together. "column" and
		// "windowfunction" have no entry here and fall back to the default weight.
		CATEGORY_WISE_WEIGHT.put("datefunction", 6);
		//To hold all the sort suggestions
		CATEGORY_WISE_WEIGHT.put("sort", 7);
		//To hold all the misc suggestions
		CATEGORY_WISE_WEIGHT.put("misc", 8);
	}
	
	/**
	 * To get the suggestions by category wise. The category detection is done based on the template id whether it is contains criteria or not etc. 
	 * @param templateWiseSuggestions Suggestions key is template id and value is suggestions
	 * @return Key is category and value is collection of suggestions
	 */
	public static Map<String, Set<Suggestion>> getCategoryWiseSuggestions(Map<String, Set<Suggestion>> templateWiseSuggestions) {
		
		// A category seen first takes the caller's own set, so later templates of the same
		// category are added into that input set, not into a copy.
		Map<String, Set<Suggestion>> categoryWiseSuggestions = new HashMap<String, Set<Suggestion>>();
		for(java.util.Map.Entry<String, Set<Suggestion>> entry : templateWiseSuggestions.entrySet()) {
			
			String template = entry.getKey();
			Set<Suggestion> suggestions = entry.getValue();
			
			//Get the suggestion category by passing the template 
			String category = getSuggestionCategory(template);
			
			// Several templates can map to one category. Their suggestions are merged by set
			// union, so a suggestion appearing under two such templates is kept once, as far as
			// Suggestion equality allows.
			if(categoryWiseSuggestions.containsKey(category)) {
				categoryWiseSuggestions.get(category).addAll(suggestions);
			}
			else {
				categoryWiseSuggestions.put(category, suggestions);
			}
		}
		return categoryWiseSuggestions;
	}
	
	/**
	 * To identify and get the suggestion category name based on the template id  
	 * @param template
	 * @return Category
	 */
	public static String getSuggestionCategory(String template) {
		
		// Tokens are matched whole for the checks below. "dimensionsort" does not trigger the
		// "dimension" check, because that check looks for the exact token.
		String[] templateTokens = template.split(" ");
		Set<String> templateTokensSet = new HashSet<String>(Arrays.asList(templateTokens));
		
		// The order of these checks is the priority. A template holding both "column" and
		// "criteria" is classed as "column".
		if(templateTokensSet.contains("column")) {
			return "column";
		}
		if(templateTokensSet.contains("dimension")) {
			return "dimension";
		}
		if(templateTokensSet.contains("measure")) {
			return "measure";
		}
		if(templateTokensSet.contains("dimensionfunction") || templateTokensSet.contains("measurefunction")) {
			return "function";
		}
		if(templateTokensSet.contains("datefunction") || templateTokensSet.contains("datefunctiontype2")) {
			return "datefunction";
		}
		if(templateTokensSet.contains("windowfunction")) {
			return "windowfunction";
		}
		// removeAll is used only as an "any overlap" test. It removes the matched tokens from the
		// local set, so later checks see a reduced set. Moving this call changes what they can
		// match.
		if(templateTokensSet.removeAll(PhrasePredictorUtil.getDateCriteriaTypesSet())) {
			return "datecriteria"; 
		}
		if(templateTokensSet.contains("criteria") || templateTokensSet.contains("in_criteria") || templateTokensSet.contains("on_criteria") || templateTokensSet.contains("by_criteria") || templateTokensSet.contains("for_criteria") || templateTokensSet.contains("criteria_withparent") ) {
			return "criteria";
		}  
		// This runs after the string-criteria check, so a template holding both kinds is classed
		// as "criteria".
		if(templateTokensSet.removeAll(PhrasePredictorUtil.getNumericCriteriaTypesSet())) {
			return "numericcriteria";
		}
		// This matches "criteriaKey" with a capital K, unlike the lowercase keys beside it.
		if(templateTokensSet.contains("criteriaKey") || templateTokensSet.contains("datecriteriakey") || templateTokensSet.contains("numericcriteriakey") || templateTokensSet.contains("stringcriteriakey")) {
			return "filter";
		}
		
		// From here on, matching is on substrings of the raw template, not on whole tokens.
		if(template.contains("reporttype")) {
			return "reporttype";
		}
		if(template.contains("dimensionsort") || template.contains("measuresort")) {
			return "sort";
		}
		return "misc";
	}
	
	//To compare the category with category_wise_weight_map
	public static Comparator<String> categoryWeightComparator = new Comparator<String>() {
		
		@Override
		public int compare(String category1, String category2) {
			Integer category1Weight = CATEGORY_WISE_WEIGHT.get(category1);
			Integer category2Weight = CATEGORY_WISE_WEIGHT.get(category2);
			
			//if the category not available in weight_map, it giving default as 10 
			if(category1Weight == null) {
				// Categories missing from the weight map get 10, which ranks them after every
				// mapped category (max 8).
				category1Weight = 10;
			}
			if(category2Weight == null) {
				category2Weight = 10;
			}
			
			//Comparing integer values
			return category1Weight.compareTo(category2Weight); 
		}
	};

}
