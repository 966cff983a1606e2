package com.zoho.nlp.raz.autosuggestion.phrasepredictor;

import com.zoho.nlp.autosuggestion.datastructure.ASSpan;
import com.zoho.nlp.raz.autosuggestion.ASEngineConstants;
import com.zoho.nlp.raz.autosuggestion.ASUtil;
import com.zoho.nlp.raz.autosuggestion.phrasepredictor.markov.MarkovPhrasePredictor;
import com.zoho.nlp.raz.function.EntityFunction;
import com.zoho.nlp.wordprediction.QueryCursorPos;
import com.zoho.nlp.wordprediction.datastructure.PredictedWord;
import com.zoho.nlp.wordprediction.datastructure.WordPredictionType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class PhrasePredictorUtil {

	public static final HashSet<String> DATERANGEREQUIRED_DATETPES_SET = new HashSet<String>(); 
	public static final HashSet<String> DATEFUNCTION_SET = new HashSet<String>();
	public static final HashMap<String, String> UI_VS_SERVER_TEMPLATE = new HashMap<String, String>();
	public static final HashSet<String> BLACK_LISTED_ENTITIES_AFTER_REPORTSTYPE_SET = new HashSet<String>();
	public static final HashSet<String> WHITE_LISTED_PARTIAL_ENTITIES_SET = new HashSet<String>();
	public static final HashSet<String> NEXTWORD_WHITELISTED_SET = new HashSet<String>();
	public static final HashSet<String> PREVWORD_WHITELISTED_SET=new HashSet<String>();
	public static final HashSet<String> DATECRITERIA_TYPES_SET = new HashSet<String>();
	public static final HashSet<String> NUMERICCRITERIA_TYPES_SET = new HashSet<String>();
	public static final HashSet<String> STATES_SET = new HashSet<String>();
	public static final HashSet<String> STRINGCRITERIA_TYPES_SET = new HashSet<>();
	
	static {
		NEXTWORD_WHITELISTED_SET.addAll(Arrays.asList(TemplateConstants.NEXTWORD_WHITELISTED_LIST));
		DATECRITERIA_TYPES_SET.addAll(Arrays.asList(TemplateConstants.DATECRITERIA_TYPES));
		NUMERICCRITERIA_TYPES_SET.addAll(Arrays.asList(TemplateConstants.NUMERICCRITERIA_TYPES));
		STRINGCRITERIA_TYPES_SET.addAll(Arrays.asList(TemplateConstants.STRINGCRITERIA_TYPES));
		STATES_SET.addAll(Arrays.asList(TemplateConstants.NDFA_STATES));
		DATEFUNCTION_SET.addAll(Arrays.asList(ASEngineConstants.INITIAL_DATEFUNCTIONS));
		PREVWORD_WHITELISTED_SET.addAll(Arrays.asList(TemplateConstants.PREVWORD_WHITELISTED_LIST));
		WHITE_LISTED_PARTIAL_ENTITIES_SET.addAll(Arrays.asList(TemplateConstants.WHITE_LISTED_PARTIAL_ENTITIES));
		BLACK_LISTED_ENTITIES_AFTER_REPORTSTYPE_SET.addAll(Arrays.asList(TemplateConstants.BLACK_LISTED_ENTITIES_AFTER_REPORTSTYPE));

		// Several UI templates share one server template, so the mapping cannot be inverted back
		// to a single UI form.
		UI_VS_SERVER_TEMPLATE.put("in <year>", "in year");
		UI_VS_SERVER_TEMPLATE.put("in <month> <year>", "in month_year");
		UI_VS_SERVER_TEMPLATE.put("on <day> <month> <year>", "on day_month_year");
		UI_VS_SERVER_TEMPLATE.put("on <dd/mm/yyyy>", "on date");
		UI_VS_SERVER_TEMPLATE.put("on <mm/dd/yyyy>", "on date");
		UI_VS_SERVER_TEMPLATE.put("is above #", "is greater");
		UI_VS_SERVER_TEMPLATE.put("is below #", "is lesser");
		UI_VS_SERVER_TEMPLATE.put("is between # and #", "is range");
		UI_VS_SERVER_TEMPLATE.put("is #", "is numericcriteria");
		UI_VS_SERVER_TEMPLATE.put("is <value>", "is criteria");
		UI_VS_SERVER_TEMPLATE.put("in the last # days", "in the relativedate");
		UI_VS_SERVER_TEMPLATE.put("in the last # weeks", "in the relativedate");
		UI_VS_SERVER_TEMPLATE.put("in the last # months", "in the relativedate");
		UI_VS_SERVER_TEMPLATE.put("in the last # quarters", "in the relativedate");
		UI_VS_SERVER_TEMPLATE.put("in the last # years", "in the relativedate");

		DATERANGEREQUIRED_DATETPES_SET.addAll(Arrays.asList(TemplateConstants.DATERANGEREQUIRED_DATETYPES));
	}
	
	/*
	 * Apply the rules on the predicted next word list.
	 */
	public static PredictedWord[] applyRulesOnNextWord(List<PredictedWord> predictedWordList, String currentPhrase, ASSpan[] asSpans) {
		if(asSpans!=null) {
			ArrayList<PredictedWord> refinedNextWordList=new ArrayList<PredictedWord>();
			for(int k=0;k<predictedWordList.size();k++) {
				// A phrase of only spaces splits to a single empty token, which then serves as
				// both first and last word.
				String[] predictedWords=predictedWordList.get(k).getPredictedWord().trim().split(" ");
				String firstPredictedWord=predictedWords[0];
				String lastPredictedWord=predictedWords[predictedWords.length-1];
				String category=predictedWordList.get(k).getPredictedWordCategory();
				//Apply the Rules on the predicted words.
				//Only phrases ending with a whitelisted next word are kept.
				if(NEXTWORD_WHITELISTED_SET.contains(lastPredictedWord)) {
					// Phrases starting with a conjunction or separator are dropped, even when
					// their last word is whitelisted.
					if(firstPredictedWord.equals("-") || firstPredictedWord.equals("and") || firstPredictedWord.equals("are") || firstPredictedWord.equals("or") || firstPredictedWord.equals(",")) {
						//Do nothing
						int i=0;
					}else {
						// The category is compared directly, so a null category throws
						// NullPointerException.
						if(category.equals("measure")) {
							//Get the latest measure function present in AS spans.
							String measureFunctionValue=getLatestMeasureFunction(asSpans);
							if(measureFunctionValue!=null) {
								measureFunctionValue=measureFunctionValue.toLowerCase();
								// Only for an initial measure function is a phrase starting with
								// "of" dropped; every other measure phrase is kept.
								if(ASUtil.getInitialMeasureFunctions().contains(measureFunctionValue)) {
									//if the category is measures,then next word should not be "of" for the initial measure functions.
									if(!firstPredictedWord.equals("of")) {
										//If the first predicted word is "of" then we are not considering such type
										//of predicted words.
										//Continue with other rules.
										refinedNextWordList.add(predictedWordList.get(k));
									}
								}else {
									//The measure function is not an initial measure function. Follow other rules.
									refinedNextWordList.add(predictedWordList.get(k));
								}
							}else {
								//No measure function found in the AS spans.
								refinedNextWordList.add(predictedWordList.get(k));
							}
						}else {
							//Follow other rules.
							refinedNextWordList.add(predictedWordList.get(k));
						}
					}
				}
			}
			return refinedNextWordList.toArray(new PredictedWord[refinedNextWordList.size()]);
		}
		// Without spans no rule is applied and the list is returned unchanged as an array.
		return predictedWordList.toArray(new PredictedWord[predictedWordList.size()]);
	}
	
	/*
	 * The last recent measure function value will be returned.
	 * Spans of type 'other' are skipped; any other span type ends the search.
	 */
	private static String getLatestMeasureFunction(ASSpan[] asSpans) {
		// Search goes from the newest span backwards, so the function nearest the end of the query
		// wins.
		for(int i=asSpans.length-1;i>=0;i--) {
			if(asSpans[i].getSpanType().equals("function")) {
				return asSpans[i].getSpanValue(); 
			}else if(asSpans[i].getSpanType().equals("other")) {
				continue;
			}else {
				break;
			}
		}
		return null;
	}
	
	/**
	 * 
	 * @param measureFunction : Measure function that preceds before a measure field.
	 * @param ndfaMap		  : It contains the phrases remaining after applying first level rules on the map.				
	 */
	public static void applyMeasureFunctionRulesOnNDFAMap(String measureFunction, HashMap<String, String[]> ndfaMap) {
		if(measureFunction!=null) {
			// A null return from getMeasureFunctionType here throws NullPointerException.
			String measureFunctionType=EntityFunction.getMeasureFunctionType(measureFunction);
			if(measureFunctionType.equals("measureFunctionType1")) {
				// Type-1 measure functions lose the "of" continuation; all others lose the
				// empty-key continuation.
				ndfaMap.remove("of");
			}else {
				ndfaMap.remove("");
			}
		}
		
	}
	
	/**
	 * Both bounds are inclusive; tokens are joined with single spaces. For tokens a,b,c with 0..1
	 * the result is "a b".
	 */
	public static String getStringBasedOnTokens(String[] tokens,int start,int end) {
		StringBuilder templateBuilder=new StringBuilder();
		for(int i=start;i<=end;i++) {
			templateBuilder.append(" ").append(tokens[i]);	
		}
		return templateBuilder.toString().trim();
	}
	
	/**
	 * Each target token gets the source prefixed with one space, e.g. "in" and {"year"} gives {"in
	 * year"}.
	 */
	public static String[] appendString(String sourceString, String[] targetStringTokens) {
		String[] refinedStringArr=new String[targetStringTokens.length];
		for(int i=0;i<targetStringTokens.length;i++) {
			refinedStringArr[i]=sourceString+" "+targetStringTokens[i];
		}
		return refinedStringArr;
	}
	
	/**
	 * Tokens are split on single spaces, so repeated whitelisted words are counted each time.
	 */
	public static int getNoOfWhiteListedEntities(String template) {
		String[] templateTokens=template.split(" ");
		int count=0;
		for(String templateToken:templateTokens) {
			if(NEXTWORD_WHITELISTED_SET.contains(templateToken)) {
				count++;
			}
		}
		return count;
	}
	
	/*
	 * Returns the category wise best phrases.
	 * Return type is List<PredictedWord>.
	 */
	public static List<PredictedWord> getBestPredictedWordBasedOnProbability(Map<ASApproach, List<PredictedWord>> markovApproachWisePredictedPhrasesMap,Boolean containsPartialEnteredQuery){
		List<PredictedWord> predictedWordList=new ArrayList<PredictedWord>();
		// Results are concatenated per approach in map iteration order, with no reference phrases
		// used.
		for(Map.Entry<ASApproach, List<PredictedWord>> maP:markovApproachWisePredictedPhrasesMap.entrySet()) {
			ASApproach asApproach=maP.getKey();
			List<PredictedWord> tempPredictedWordList=maP.getValue();
			predictedWordList.addAll(getBestPredictedWordBasedOnProbability(tempPredictedWordList, null, asApproach, containsPartialEnteredQuery));
		}
		return predictedWordList;
	}
	
	/**
	 * Only a template of exactly two tokens is treated as having a leading preposition, e.g. "in
	 * year" gives "in".
	 */
	private static String getDateCriteriaPreposition(String[] tokens) {
		if(tokens.length==2) {
			return tokens[0];
		}
		return null;
	}
	
	/**
	 * Every listed date category gives the same answer: true only for a two-token template;
	 * unlisted categories give false.
	 */
	private static Boolean isDateCriteriaTemplateContainingPreposition(PredictedWord predictedWord) {
		String category=predictedWord.getPredictedWordCategory();
		String template=predictedWord.getPredictedWord();
		String[] templateTokens=ASUtil.splitByWhilteSpace(template);
		String preposition=null;
		// A null category makes this switch throw NullPointerException.
		switch(category) {
			case "year" :
			case "month_year":
			case "month":
			case "week":
			case "week_year":
			case "quarter":
			case "quarter_year":
				preposition=getDateCriteriaPreposition(templateTokens);
				if(preposition!=null) {
					return Boolean.TRUE;
				}else if(preposition==null) {
					 return Boolean.FALSE;
				}
				break;
			case "day":
			case "day_month_year":
			case "day_year":
			case "day_month":
			case "date":
			case "weekname":
				preposition=getDateCriteriaPreposition(templateTokens);
				if(preposition!=null) {
					return Boolean.TRUE;
				}else if(preposition==null) {
					return Boolean.FALSE;
				}
				break;
			case "relativedate":
				preposition=getDateCriteriaPreposition(templateTokens);
				if(preposition!=null) {
					return Boolean.TRUE;
				}else if(preposition==null) {
					return Boolean.FALSE;
				}
				break;
			case "implicit":
			case "rangedate":
				preposition=getDateCriteriaPreposition(templateTokens);
				if(preposition!=null) {
					return Boolean.TRUE;
				}else if(preposition==null) {
					return Boolean.FALSE;
				}
				break;
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Each map entry becomes one PredictedWord, with the key as category and the value as phrase,
	 * all sharing the given gram, probability and count values.
	 */
	private static List<PredictedWord> getPredictedUsingWhiteListedTemplates(Map<String, String> templates,String queryBeforePrediction,int noOfGrams,Boolean isNGramsUsed,Double prob,Integer inputQueryCount) {
		List<PredictedWord> predictedWordList=new ArrayList<PredictedWord>();
		Iterator<Map.Entry<String, String>> templateItr=templates.entrySet().iterator();
		while(templateItr.hasNext()) {
			Map.Entry<String, String> mP=templateItr.next();
			String category=mP.getKey();
			String phrase=mP.getValue();
			PredictedWord predictedWord=new PredictedWord(queryBeforePrediction, phrase, noOfGrams, isNGramsUsed, prob, category, inputQueryCount);
			predictedWordList.add(predictedWord);
		}
		return predictedWordList;
	}
	
	/**
	 * The original phrase is replaced by the full set of date phrases chosen by preposition
	 * presence, keeping its scores.
	 */
	public static List<PredictedWord> getDateCriteriaPhrases(PredictedWord predictedWord){
		//true: the template starts with a preposition.
		//false: the template has no preposition.
		Boolean isDateCriteriaContainingPreposition=isDateCriteriaTemplateContainingPreposition(predictedWord);
		Map<String, String> dateCategoryWisePhrases=new LinkedHashMap<String, String>();
		int noOfGrams=predictedWord.getNoOfGramsUsed();
		Boolean isNGramsUsed=predictedWord.isNgramsUsed();
		Double prob=predictedWord.getPredictedWordProb();
		Integer inputQueryCount=predictedWord.getInputQueryCount();
		String queryBeforePrediction=predictedWord.getQueryBeforePrediction();
		// Unboxing is safe here because the helper only returns Boolean.TRUE or Boolean.FALSE.
		if(isDateCriteriaContainingPreposition) {
			dateCategoryWisePhrases=ASUtil.getDateCriteriaPhrasesWithPreposition();
		}else {
			dateCategoryWisePhrases=ASUtil.getDateCriteriaPhrasesWithoutPreposition();
		}
		return getPredictedUsingWhiteListedTemplates(dateCategoryWisePhrases, queryBeforePrediction, noOfGrams, isNGramsUsed, prob, inputQueryCount);
	}
		
	//The first date criteria phrase is expanded into all date criteria phrases; later ones are dropped.
	public static PredictedWord[] getRelatedPhrases(PredictedWord[] predictedWords) {
		List<PredictedWord> refinedPredictedWordList=new ArrayList<PredictedWord>();
		Boolean isDateCriteriaTemplateFound=Boolean.FALSE;
		// Non-date phrases keep their relative order; the expanded date phrases go where the first
		// date phrase was.
		for(PredictedWord predictedWord:predictedWords) {
			String category=predictedWord.getPredictedWordCategory();
			if(ASUtil.isDateCriteriaCategory(category)) {
				if(Objects.equals(isDateCriteriaTemplateFound,Boolean.FALSE)) {
					List<PredictedWord> dateCriteriaPhrases=getDateCriteriaPhrases(predictedWord);
					refinedPredictedWordList.addAll(dateCriteriaPhrases);
					isDateCriteriaTemplateFound=Boolean.TRUE;
				}
			}else {
				refinedPredictedWordList.add(predictedWord);
			}
		}
		return refinedPredictedWordList.toArray(new PredictedWord[refinedPredictedWordList.size()]);
	}
	
	public static List<PredictedWord> getBestPredictedWordBasedOnProbability(List<PredictedWord> predictedWords,ASApproach asApproach,Boolean containsPartialEnteredQuery) {
		return getBestPredictedWordBasedOnProbability(predictedWords, null, asApproach,containsPartialEnteredQuery);
	}
	
	/**
	 * noOfGramsUsed is the isNgramsUsed flag of the word. Unboxing a null Boolean, Integer or
	 * Double here throws NullPointerException.
	 */
	private static Boolean isBetterNextTemplate(Integer inputQueryCount,ASApproach asApproach,Boolean noOfGramsUsed,Double probability) {
		switch(asApproach) {
			// Any n-gram-matched template passes in this approach; others need only the
			// probability threshold, with no count check.
			case CREAMY_APPROACH:
				if(noOfGramsUsed) {
					return Boolean.TRUE;
				}else if(probability>=TemplateConstants.ASTEMPLATE_INPUTQUERY_NONCREAMYAPPROACH_PROB_THRESHOLD) {
					return Boolean.TRUE;
				}
				return Boolean.FALSE;
			case NONCREAMY_APPROACH:
				if(noOfGramsUsed) {
					if(inputQueryCount>=TemplateConstants
							.ASTEMPLATE_INPUTQUERY_NONCREAMYAPPROACH_THRESHOLD_LIMIT1
								&&
									probability>=TemplateConstants
										.ASTEMPLATE_INPUTQUERY_NONCREAMYAPPROACH_PROB_THRESHOLD) {
						return Boolean.TRUE;
					}else {
						return Boolean.FALSE;
					}
				}else {
					if(inputQueryCount>=TemplateConstants
										.ASTEMPLATE_INPUTQUERY_NONCREAMYAPPROACH_THRESHOLD_LIMIT2
											&&
												probability>=TemplateConstants
													.ASTEMPLATE_INPUTQUERY_NONCREAMYAPPROACH_PROB_THRESHOLD) {
						return Boolean.TRUE;
					}else {
						return Boolean.FALSE;
					}
				}
			// Every approach other than the two named ones uses the backup thresholds, with
			// separate limits for n-gram and non-n-gram matches.
			default:
				if(noOfGramsUsed) {
					if(inputQueryCount>=TemplateConstants
							.ASTEMPLATE_INPUTQUERY_BACKUP_THRESHOLD_LIMIT1
								&&
									probability>=TemplateConstants
										.ASTEMPLATE_INPUTQUERY_BACKUP_PROB_THRESHOLD_LIMIT1) {
						return Boolean.TRUE;
					}else {
						return Boolean.FALSE;
					}
				}else {
					if(inputQueryCount>=TemplateConstants
										.ASTEMPLATE_INPUTQUERY_BACKUP_THRESHOLD_LIMIT2
											&&
												probability>=TemplateConstants
													.ASTEMPLATE_INPUTQUERY_BACKUP_PROB_THRESHOLD_LIMIT2) {
						return Boolean.TRUE;
					}else {
						return Boolean.FALSE;
					}
				}
		}
	}
	
	/*
	 * The below function contains integrated code for both ASphrases and regular phrases.
	 * Treshold for predicted phrases will be chosen as per the approach.
	 * If only predicted phrases are the resource,then we can pass it as params and send reference phrase as null.
	 * 
	 */
	public static List<PredictedWord> getBestPredictedWordBasedOnProbability(List<PredictedWord> predictedWords,List<PredictedWord> referencePredictedWords,ASApproach asApproach,Boolean containsPartialEnteredQuery) {
		// Output order follows HashMap iteration order over categories, not the input order.
		Map<String, ArrayList<PredictedWord>> categoryWisePredictedWord=new HashMap<String, ArrayList<PredictedWord>>();
		//Get all the predicted word of respective categories.
		for(PredictedWord predictedWord:predictedWords) {
			double probability=predictedWord.getPredictedWordProb();
			Boolean isNGramsUsed=predictedWord.isNgramsUsed();
			Integer inputQueryCount=predictedWord.getInputQueryCount();
			//Get the Category
			String category=predictedWord.getPredictedWordCategory();
			if(categoryWisePredictedWord.containsKey(category)) {
				//While predicting phrases and store them,probability wise filtering is done for template and application of rules are done initially.
				//so here based on inputQueryCount,if the templates are best templates?.
				//If it is better template, then we will consider it for predicting phrase.
				if(inputQueryCount!=null && !isBetterNextTemplate(inputQueryCount, asApproach, isNGramsUsed, probability)) {
					continue;//The current template is not a best template.
				}
				
				//If the category already exist,we will check the inputQueryCount and if it is higher, the existing words will be replaced,
				//if it is equal, the word is added, else the word is ignored and the next word is taken for consideration.
				ArrayList<PredictedWord> tempPredictedWord=categoryWisePredictedWord.get(category);
				// Only the first element is read, because every element of a category list has the
				// same inputQueryCount as the one that started it, except partial-entity
				// additions.
				double tempPredictedWordProb=tempPredictedWord.get(0).getPredictedWordProb();				
				Integer tempInputQueryCount=tempPredictedWord.get(0).getInputQueryCount();				
				//Phrases starting with a whitelisted partial entity are always kept for a partially entered query.
				String [] predictedTokens=predictedWord.getPredictedWord().split(" ");
				// Partial-entity phrases skip the count comparison entirely, so they can sit in a
				// list alongside words with a different count.
				if(containsPartialEnteredQuery && predictedTokens!=null && WHITE_LISTED_PARTIAL_ENTITIES_SET.contains(predictedTokens[0])) {
					categoryWisePredictedWord.get(category).add(predictedWord);
				}else {
					// A lower count than the current best is dropped, an equal count joins the
					// list, and a higher count or a null count replaces the whole list.
					if(inputQueryCount!=null && tempInputQueryCount!=null && inputQueryCount<=tempInputQueryCount) {
						if(Objects.equals(inputQueryCount,tempInputQueryCount)) {
							categoryWisePredictedWord.get(category).add(predictedWord);
						}
					}else {
						ArrayList<PredictedWord> tempPredictedWordList=new ArrayList<PredictedWord>();
						tempPredictedWordList.add(predictedWord);
						categoryWisePredictedWord.put(category, tempPredictedWordList);
					}
				}
			}
			else {
				//If category does not exist,create an entry for the category with the predicted word.
				if(inputQueryCount!=null && !isBetterNextTemplate(inputQueryCount, asApproach, isNGramsUsed, probability)) {
					continue;//The current template is not a best template.
				}
				ArrayList<PredictedWord> tempPredictedWordList=new ArrayList<PredictedWord>();
				tempPredictedWordList.add(predictedWord);
				categoryWisePredictedWord.put(category, tempPredictedWordList);
			}
		}
		//Get the phrases set from reference phrases.In case of ASPhrases, the reference phrase is null.
		Set<String> referencePhrases=getPhrases(referencePredictedWords);
		//Fetch the predicted words one by one for each category,compare the predicted word against the reference.
		//If the phrase exists in reference phrases,add it to best list. Otherwise all the words of the category are added.
		ArrayList<PredictedWord> bestPredictedWords=new ArrayList<PredictedWord>();
		Iterator<Map.Entry<String,ArrayList<PredictedWord>>> it=categoryWisePredictedWord.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String, ArrayList<PredictedWord>> mP=it.next();
			ArrayList<PredictedWord> tempPredictedWords=mP.getValue();
			// A category with a single candidate is kept as is; the reference set only decides
			// between several candidates.
			if(tempPredictedWords.size()<=1) {
				bestPredictedWords.addAll(tempPredictedWords);
			}else {
				boolean phrasesAdded=false;
				for(int i=0;i<tempPredictedWords.size();i++) {
					String phrase=tempPredictedWords.get(i).getPredictedWord().trim();
					// Only the first candidate whose trimmed phrase is in the reference set is
					// kept, so list order decides the winner.
					if(referencePhrases.contains(phrase)) {
						bestPredictedWords.add(tempPredictedWords.get(i));
						phrasesAdded=true;
						break;
					}
				}
				if(!phrasesAdded) {
					//Add all the best words, this is to retain field names such as productId,productName if available.
					bestPredictedWords.addAll(tempPredictedWords);
				}
			}
		}
		return bestPredictedWords;
	}
	
	public static Set<String> getPhrases(PredictedWord[] predictedWords){
		Set<String> nextPhrases=new LinkedHashSet<String>();
		if(predictedWords!=null) {
			for(PredictedWord predictedWord:predictedWords) {
				nextPhrases.add(predictedWord.getPredictedWord());
			}
		}
		return nextPhrases;
	}
	
	public static Set<String> getPhrases(List<PredictedWord> predictedWordList){
		Set<String> nextPhrases=new LinkedHashSet<String>();
		if(predictedWordList!=null) {
			for(PredictedWord predictedWord:predictedWordList) {
				nextPhrases.add(predictedWord.getPredictedWord());
			}
		}
		return nextPhrases;
	}
	
	/*
	 * Filtering of phrases for a query that is shorter than ngrams.
	 * If the first set of phrases is present, it will be returned, else the second set is returned.
	 */
	public static PredictedWord[] getLessThanNGramsPhrases(PredictedWord[] markov1NextPhrases, PredictedWord[] markov2NextPhrases) {
		// A null array throws NullPointerException; an empty first array falls through to the
		// second.
		if(markov1NextPhrases.length>0) {
			return markov1NextPhrases;
		}
		return markov2NextPhrases;
	}
	
	/*
	 * Fetch the records, where the nGramsUsed is True.
	 */
	public static PredictedWord[]getNGramsMatchedPhrases(List<PredictedWord> predictedWords){
		return getNGramsMatchedPhrases(predictedWords.toArray(new PredictedWord[predictedWords.size()]));
	}
	public static PredictedWord[]getNGramsMatchedPhrases(PredictedWord[] predictedWords){
		List<PredictedWord> nGramNextWordList=new ArrayList<PredictedWord>();
		for(PredictedWord predictedWord:predictedWords) {
			if(predictedWord.isNgramsUsed()) {
				nGramNextWordList.add(predictedWord);
			}
		}
		return nGramNextWordList.toArray(new PredictedWord[nGramNextWordList.size()]);
	}
	
	/*
	 * N-1gram matched phrases will be fetched, using the query tokens from gramSize onwards.
	 */
	public static PredictedWord[] getNminusNgramMatchedPhrases(String[] queryTokens,int gramSize,ASApproach asApproach,ASSpan [] asSpan,String query, WordPredictionType wordPredictionType, boolean useSupportingTag, Set<String> ndfaStates, Boolean useAllSynonymSymbols, QueryCursorPos queryCursorPos) throws IOException, ClassNotFoundException {
		int totalQueryLength=queryTokens.length;
		// This always equals gramSize, so tokens from index gramSize to the end are joined; with 5
		// tokens and gramSize 2, tokens 2..4 are used. If gramSize is at least the token count,
		// the builder stays empty and no prediction is made.
		int startOfQuery=(totalQueryLength-(totalQueryLength-gramSize));
		StringBuilder stringBuilder=new StringBuilder("");
		for(int i=startOfQuery;i<totalQueryLength;i++) {
			stringBuilder.append(" ").append(queryTokens[i]);
		}
		PredictedWord [] nextPhrasesUsingMarkovBestModel;
		// An empty builder means no tokens remained after gramSize, so an empty array is returned
		// instead of querying the Markov model.
		if(stringBuilder.length()>0) {
			MarkovPhrasePredictor markovNextPhraseFinder=new MarkovPhrasePredictor();
			nextPhrasesUsingMarkovBestModel=markovNextPhraseFinder.getPredictedPhrases(asApproach,asSpan,stringBuilder.toString().trim(),null, wordPredictionType, useSupportingTag, ndfaStates, useAllSynonymSymbols, queryCursorPos);
		}else {
			nextPhrasesUsingMarkovBestModel=new PredictedWord[0];
		}
		return  nextPhrasesUsingMarkovBestModel;
	}
		
	/*
	 * Returns true, if the test value is present in the set else,false.
	 */
	private static Boolean isValuePresent(Set<String> values,String testValue){
		if(values.contains(testValue)) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	
	/*
	 * Returns cloned nextWordWhiteListed Set.
	 */
	public static Set<String> getNextWordWhitelistedSet(){
		// Each getter returns a shallow copy so callers cannot change the shared static set.
		return (Set<String>)NEXTWORD_WHITELISTED_SET.clone();
	}
	
	/*
	 * Returns true, if entity is present in whiteListed nextword set., else false.
	 */
	public static Boolean isEntityPresentInNextWordWhiteListedSet(String entity) {
		return isValuePresent(NEXTWORD_WHITELISTED_SET, entity);
	}
	
	/*
	 * Returns cloned dateCriteria Set.
	 */
	public static Set<String> getDateCriteriaTypesSet(){
		return (Set<String>)DATECRITERIA_TYPES_SET.clone();
	}
	
	/*
	 * Returns true, if entity is present in dateCriteriaTypes., else false.
	 */
	public static Boolean isEntityPresentInDateCriteriaSet(String entity) {
		return isValuePresent(DATECRITERIA_TYPES_SET, entity);
	}
	
	/*
	 * Returns cloned numericCriteria Set.
	 */
	public static Set<String> getNumericCriteriaTypesSet(){
		return (Set<String>)NUMERICCRITERIA_TYPES_SET.clone();
	}
	
	/*
	 * Returns true, if entity is present in numericCriteriaTypes., 
	 * else false.
	 */
	public static Boolean isEntityPresentInNumericCriteriaSet(String entity) {
		return isValuePresent(NUMERICCRITERIA_TYPES_SET, entity);
	}
	
	/*
	 * Returns cloned StringCriteria set.
	 */
	public static Set<String> getStringCriteriaTypesSet(){
		return (Set<String>)STRINGCRITERIA_TYPES_SET.clone();
	}
	
	public static Boolean isEntityPresentInStringCriteriaSet(String entity) {
		return isValuePresent(STRINGCRITERIA_TYPES_SET, entity);
	}
	
	/*
	 * Returns cloned state set.
	 */
	public static Set<String> getStatesSet(){
		return (Set<String>)STATES_SET.clone();
	}
	
	/*
	 * Returns true, if the state is present in state set., else false.
	 */
	public static Boolean isStatePresentInStateSet(String state) {
		return isValuePresent(STATES_SET, state);
	}
	
	/*
	 * Return cloned DateFunction set.
	 */
	public static Set<String> getDateFunctionsSet(){
		return (Set<String>)DATEFUNCTION_SET.clone();
	}
	
	/*
	 * Returns cloned prevWordWhiteListed Set.
	 */
	public static Set<String> getPrevWordWhitelistedSet(){
		return (Set<String>)PREVWORD_WHITELISTED_SET.clone();
	}
	
	/*
	 * Returns true, if entity is present in whiteListed prewords set., else false.
	 */
	public static Boolean isEntityPresentInPrevWhiteListedSet(String entity) {
		return isValuePresent(PREVWORD_WHITELISTED_SET, entity);
	}
		
	/*
	 * Returns cloned WhiteListedPartialEntities Set.
	 */
	public static Set<String> getWhilteListedPartialEntitiesSet(){
		return (Set<String>)WHITE_LISTED_PARTIAL_ENTITIES_SET.clone();
	}
	
	/*
	 * Returns true, if entity is present in WhiteListedPartialEntities Set., else false.
	 */
	public static Boolean isEntityPresentInWhiteListedPartialEntities(String entity) {
		return isValuePresent(WHITE_LISTED_PARTIAL_ENTITIES_SET, entity);
	}
	
	/*
	 * Returns cloned BlackListedAfterReports type Set.
	 */
	public static Set<String> getBlackListedAfterReportsTypeSet(){
		return (Set<String>)BLACK_LISTED_ENTITIES_AFTER_REPORTSTYPE_SET.clone();
	}
	
	/*
	 * Returns true, if entity is present in BlackListedAfterReportsTypes Set., else false.
	 */
	public static Boolean isEntityPresentInBlackListedAfterReportsTypesSet(String entity) {
		return isValuePresent(BLACK_LISTED_ENTITIES_AFTER_REPORTSTYPE_SET, entity);
	}
	
	/*
	 * Returns cloned UI vs Server template HashMap.
	 */
	 public static Map<String, String> getUIvsServerTemplateMap(){
		 return (Map<String, String>)UI_VS_SERVER_TEMPLATE.clone();
	 }
	 
	 /*
	  * Returns true, if template is present in UI vs Server template map., else false.
	  */
	 public static Boolean isTemplatePresentInUIvsServerTemplate(String template) {
		 // Keys must match exactly, including the placeholder brackets, e.g. "in <year>".
		 if(UI_VS_SERVER_TEMPLATE.containsKey(template)) {
			 return Boolean.TRUE;
		 }
		 return Boolean.FALSE;
	 }
	 
	 /*
	  * Returns server template.
	  */
	 public static String getTemplateFromUIVsServerTemplate(String template) {
		 return UI_VS_SERVER_TEMPLATE.get(template);
	 }
	 
	 /*
	  * Returns cloned dateRangeRequired dateTypes set.
	  */
	 public static Set<String> getDateRangeRequiredDateTypesSet(){
		 return (Set<String>)DATERANGEREQUIRED_DATETPES_SET.clone();
	 }
	 
	 public static Boolean isDateTypePresentInDateRangeRequiredDateTypeSet(String dateType) {
		 return isValuePresent(DATERANGEREQUIRED_DATETPES_SET, dateType);
	 }

}
