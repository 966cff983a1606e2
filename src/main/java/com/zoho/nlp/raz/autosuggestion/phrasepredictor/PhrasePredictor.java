/*
 * Predicts phrases to place before, after or inside a query by asking an NDFA predictor first and
 * a Markov predictor only when the NDFA yields nothing. The start and end entry points fix the
 * direction to previous-word or next-word prediction and hand off to getPredictedPhrases. Mid
 * prediction cuts the query at a token index, grows the left part by repeated next-phrase
 * predictions, and keeps only the growths that end with the right part. The class holds no state
 * between calls, and each call builds its own predictor objects.
 */
package com.zoho.nlp.raz.autosuggestion.phrasepredictor;

import com.zoho.nlp.autosuggestion.datastructure.ASSpan;
import com.zoho.nlp.raz.autosuggestion.ASUtil;
import com.zoho.nlp.raz.autosuggestion.phrasepredictor.markov.MarkovPhrasePredictor;
import com.zoho.nlp.raz.autosuggestion.phrasepredictor.ndfa.NDFAPhrasePredictor;
import com.zoho.nlp.wordprediction.QueryCursorPos;
import com.zoho.nlp.wordprediction.datastructure.PredictedWord;
import com.zoho.nlp.wordprediction.datastructure.WordPredictionType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class PhrasePredictor {

	public static final Logger LOGGER = Logger.getLogger(PhrasePredictor.class.getName());
	
	/**
	 * Start phrases use previous-word prediction, so suggestions are looked for before the query;
	 * spans are passed as null.
	 */
	public String[] getPredictedStartPhrases(String query, String partialEnteredQuery, Boolean containsPartialEnteredQuery, QueryCursorPos queryCursorPos) 
		throws IOException, ClassNotFoundException{
		return getPredictedPhrases(null, query, partialEnteredQuery, WordPredictionType.PREV_WORD_PREDICTION, containsPartialEnteredQuery, queryCursorPos);
	}

	public String[] getPredictedStartPhrases(ASSpan asSpan[], String query, String partialEnteredQuery, Boolean containsPartialEnteredQuery, QueryCursorPos queryCursorPos) 
		throws IOException, ClassNotFoundException{
		return getPredictedPhrases(asSpan, query, partialEnteredQuery, WordPredictionType.PREV_WORD_PREDICTION, containsPartialEnteredQuery, queryCursorPos);
	}

	/**
	 * End phrases use next-word prediction, so suggestions are looked for after the query.
	 */
	public String[] getPredictedEndPhrases(String query, String partialEnteredQuery, Boolean containsPartialEnteredQuery, QueryCursorPos queryCursorPos) throws IOException, ClassNotFoundException{
		return getPredictedPhrases(null, query, partialEnteredQuery, WordPredictionType.NEXT_WORD_PREDICTION, containsPartialEnteredQuery, queryCursorPos);
	}

	public String[] getPredictedEndPhrases(ASSpan asSpan[], String query, String partialEnteredQuery, Boolean containsPartialEnteredQuery, QueryCursorPos queryCursorPos) throws IOException, ClassNotFoundException{
		return getPredictedPhrases(asSpan, query, partialEnteredQuery, WordPredictionType.NEXT_WORD_PREDICTION, containsPartialEnteredQuery, queryCursorPos);
	}

	/**
	 * Same as the span-taking overload, with the spans left null.
	 */
	public String[] getPredictedMidPhrases(String query, String partialEnteredQuery, int midTemplateStartPos, QueryCursorPos queryCursorPos) throws IOException, ClassNotFoundException{
		return getPredictedMidPhrases(null, query, partialEnteredQuery, midTemplateStartPos, queryCursorPos);
	}

	/**
	 * Returns only the text that fits between the left and right parts of the query, trimmed; the
	 * result is empty when no expansion of the left part ends with the right part.
	 */
	public String[] getPredictedMidPhrases(ASSpan asSpan[], String query, String partialEnteredQuery, int midTemplateStartPos, QueryCursorPos queryCursorPos) throws IOException, ClassNotFoundException{
		
		// Splits on single spaces, so runs of spaces give empty tokens that still count toward
		// midTemplateStartPos.
		String currentTemplateTokens[] = query.split(" ");
		// Token indices 0 to midTemplateStartPos-1 form the left part and the rest form the right
		// part; for "a b c d" with position 2 the two bounds are 0..1 and 2..3.
		String leftPartOfTheTemplate = PhrasePredictorUtil.getStringBasedOnTokens(currentTemplateTokens, 0, (midTemplateStartPos-1));
		String rightPartOfTheTemplate = PhrasePredictorUtil.getStringBasedOnTokens(currentTemplateTokens, midTemplateStartPos, (currentTemplateTokens.length-1));
		String[] intermediateTemplates = getIntermediateTemplates(asSpan, leftPartOfTheTemplate, rightPartOfTheTemplate, partialEnteredQuery, queryCursorPos);
		ArrayList<String> midTemplates = new ArrayList<String>();

		for(String intermediateTemplate: intermediateTemplates) {
			// An expansion that does not end with the right part cannot bridge the gap and is
			// dropped.
			if(intermediateTemplate.endsWith(rightPartOfTheTemplate))	{
				String tempTemplate = intermediateTemplate;
				int templateLength = tempTemplate.length();
				// Cuts the right part off the end, then the left part's length off the front,
				// which relies on each candidate starting with the left part; for "a b x y c d"
				// with left "a b" and right "c d", this gives "a b x y ", then " x y ", trimmed to
				// "x y".
				tempTemplate = tempTemplate.substring(0, templateLength - rightPartOfTheTemplate.length());
				tempTemplate = tempTemplate.substring(leftPartOfTheTemplate.length());
				midTemplates.add(tempTemplate.trim());
			}
		}
		return midTemplates.toArray(new String[midTemplates.size()]);
	}
	
	/**
	 * Same as the full overload with no phrase map.
	 */
	public String[] getPredictedPhrases(ASSpan asSpan[], String query, String partialEnteredQuery, WordPredictionType wordPredictionType, Boolean containsPartialEnteredQuery, QueryCursorPos queryCursorPos) 
			throws IOException, ClassNotFoundException{
		return getPredictedPhrases(asSpan, query, partialEnteredQuery, wordPredictionType, containsPartialEnteredQuery, queryCursorPos, null);
	}
		
	/**
	 * Stops at the first source that yields anything: NDFA creamy, then NDFA non-creamy, and only
	 * after both are empty the Markov approaches, whose results are merged.
	 */
	public String[] getPredictedPhrases(ASSpan asSpan[], String query, String partialEnteredQuery, WordPredictionType wordPredictionType, Boolean containsPartialEnteredQuery, QueryCursorPos queryCursorPos, HashMap<String, String[]> phraseMap) 
		throws IOException, ClassNotFoundException{

		// One state set is fetched per call and shared by every NDFA and Markov request below.
		Set<String> ndfaStates = PhrasePredictorUtil.getStatesSet();
		PredictedWord[] creamyNDFAPredictions = new PredictedWord[0];
		PhrasePredictorInterface ndfaStateNextPhraseFinder = new NDFAPhrasePredictor();
		
		/**************************************** NDFA predictions: Creamy Start *****************************************/
		creamyNDFAPredictions = ndfaStateNextPhraseFinder.getPredictedPhrases(
			ASApproach.CREAMY_APPROACH, asSpan, query, partialEnteredQuery, wordPredictionType, 
			true, ndfaStates, Boolean.FALSE, queryCursorPos, phraseMap);
		
		// Rules use the query and spans, and their output replaces the raw NDFA list before it is
		// checked for emptiness.
		creamyNDFAPredictions = PhrasePredictorUtil.applyRulesOnNextWord(Arrays.asList(creamyNDFAPredictions), query, asSpan);
		
		// A non-empty creamy NDFA result returns at once, so non-creamy NDFA and all Markov work
		// are skipped.
		if(creamyNDFAPredictions.length > 0) {
			Set<String> ndfaCreamyTemplates = PhrasePredictorUtil.getPhrases(creamyNDFAPredictions);
			return ndfaCreamyTemplates.toArray(new String[ndfaCreamyTemplates.size()]);
		}
		/**************************************** NDFA predictions: Creamy End *******************************************/
		
		/**************************************** NDFA predictions: Non Creamy Start ***************************************/
		PredictedWord[] nonCreamyNDFAPredictions = new PredictedWord[0];
		nonCreamyNDFAPredictions = ndfaStateNextPhraseFinder.getPredictedPhrases(
			ASApproach.NONCREAMY_APPROACH, asSpan, query, partialEnteredQuery, wordPredictionType, 
			true, ndfaStates, Boolean.FALSE, queryCursorPos, phraseMap);
		
		nonCreamyNDFAPredictions = PhrasePredictorUtil.applyRulesOnNextWord(Arrays.asList(nonCreamyNDFAPredictions), query, asSpan);

		Set<String> ndfaNonCreamyTemplates = PhrasePredictorUtil.getPhrases(nonCreamyNDFAPredictions);
		// The emptiness check is made on the distinct phrase set rather than on the array, unlike
		// the creamy branch.
		if(ndfaNonCreamyTemplates.size() > 0) {
			return ndfaNonCreamyTemplates.toArray(new String[ndfaNonCreamyTemplates.size()]);
		}
		/**************************************** NDFA predictions: Non Creamy End *****************************************/
		
		/**************************************** Markov High N-grams - In case NDFA predictions are empty *****************************************/

		PhrasePredictorInterface markovNextPhraseFinder = new MarkovPhrasePredictor();
		
		// 1st approach - Markov creamy model		
		PredictedWord[] nextPhrasesUsingMarkovBestModel = markovNextPhraseFinder.getPredictedPhrases(
				ASApproach.CREAMY_APPROACH, asSpan, query, partialEnteredQuery, wordPredictionType, 
				true, ndfaStates, Boolean.FALSE, queryCursorPos, phraseMap);
			
		// Raw Markov output is refined first, and the refined array is kept because the
		// gram-restricted fallback below reads it.
		PredictedWord[] refinedNextPhrasesUsingMarkovModel = PhrasePredictorUtil.getRelatedPhrases(nextPhrasesUsingMarkovBestModel);
		
		List<PredictedWord> markovNGramPredictions = new ArrayList<PredictedWord>();
		markovNGramPredictions = Arrays.asList(PhrasePredictorUtil.getNGramsMatchedPhrases(refinedNextPhrasesUsingMarkovModel));
		// Insertion order records approach priority (creamy, non-creamy, backup), and the merge
		// step receives the map in that order.
		Map<ASApproach, List<PredictedWord>> markovApproachWisePredictedPhrasesMap = new LinkedHashMap<ASApproach, List<PredictedWord>>();
		addMarkovPredictionsInMap(markovNGramPredictions, ASApproach.CREAMY_APPROACH, markovApproachWisePredictedPhrasesMap);

		// 2nd approach - Markov non creamy model
		PredictedWord[] nextPhrasesUsingMarkovNonCreamyModel = markovNextPhraseFinder.getPredictedPhrases(
			ASApproach.NONCREAMY_APPROACH, asSpan, query, partialEnteredQuery, wordPredictionType, 
			true, ndfaStates, Boolean.FALSE, queryCursorPos, phraseMap);
			
		PredictedWord[] refinedNextPhrasesUsingMarkovNonCreamyModel = PhrasePredictorUtil.getRelatedPhrases(nextPhrasesUsingMarkovNonCreamyModel);
		
		PredictedWord[] nonCreamyNGramPredictedWord = PhrasePredictorUtil.getNGramsMatchedPhrases(refinedNextPhrasesUsingMarkovNonCreamyModel);
		
		addMarkovPredictionsInMap(nonCreamyNGramPredictedWord, ASApproach.NONCREAMY_APPROACH, markovApproachWisePredictedPhrasesMap);

		/**************************************** Markov low N-grams - In case high order grams predictions are empty  *****************************************/

		// 3rd approach - Markov backup model
		PredictedWord[] nextPhrasesUsingMarkovBackupModel = new PredictedWord[0];
		PredictedWord[] refinedNextPhrasesUsingMarkovBackupModel = new PredictedWord[0];

		// templateGrams is the query's token count and sets how many grams the fallbacks below
		// require.
		String[] queryTokens = ASUtil.splitByWhilteSpace(query);
		int templateGrams = queryTokens.length;

		// values().size() is the number of approaches stored, at most three, so this compares
		// approach count, not prediction count, with the threshold.
		if(markovNGramPredictions.isEmpty() && 
				(markovApproachWisePredictedPhrasesMap.isEmpty() || 
						markovApproachWisePredictedPhrasesMap.values().size() < TemplateConstants.NEXT_TEMPLATES_THRESHOLD)) {
			// Creamy fallback needs about half the query's grams; a 5-token query gives 5/2+1 = 3.
			int xGrams = (templateGrams/2) + 1;
			ArrayList<PredictedWord> xGramsPredictedWords = restrictPredictedWordsToXGrams(refinedNextPhrasesUsingMarkovModel, xGrams);
			addMarkovPredictionsInMap(xGramsPredictedWords, ASApproach.CREAMY_APPROACH, markovApproachWisePredictedPhrasesMap);
		}

		// Non-creamy fallback asks for fewer grams; a 5-token query gives 5/3+1 = 2.
		if(nonCreamyNGramPredictedWord.length == 0 && 
			(markovApproachWisePredictedPhrasesMap.isEmpty() || 
					markovApproachWisePredictedPhrasesMap.values().size() < TemplateConstants.NEXT_TEMPLATES_THRESHOLD)) {
			int xGrams = ((templateGrams/3) + 1);
			ArrayList<PredictedWord> xGramsPredictedWords = restrictPredictedWordsToXGrams(refinedNextPhrasesUsingMarkovNonCreamyModel, xGrams);
			addMarkovPredictionsInMap(xGramsPredictedWords, ASApproach.NONCREAMY_APPROACH, markovApproachWisePredictedPhrasesMap);
		}

		// Runs the backup model when too few approaches have results, or whenever the user has
		// typed a partial query; the Boolean is unboxed here, so it must not be null.
		if(markovApproachWisePredictedPhrasesMap.isEmpty() || markovApproachWisePredictedPhrasesMap.values().size() < TemplateConstants.NEXT_TEMPLATES_THRESHOLD ||
				containsPartialEnteredQuery) {
			nextPhrasesUsingMarkovBackupModel = markovNextPhraseFinder.getPredictedPhrases(
				ASApproach.BACKUP_APPROACH, asSpan, query, partialEnteredQuery, wordPredictionType, 
				true, ndfaStates, Boolean.FALSE, queryCursorPos, phraseMap);
			
			refinedNextPhrasesUsingMarkovBackupModel = PhrasePredictorUtil.getRelatedPhrases(nextPhrasesUsingMarkovBackupModel);
			PredictedWord[] backupNGramPredictedWord = PhrasePredictorUtil.getNGramsMatchedPhrases(refinedNextPhrasesUsingMarkovBackupModel);

			addMarkovPredictionsInMap(backupNGramPredictedWord, ASApproach.BACKUP_APPROACH, markovApproachWisePredictedPhrasesMap);
		}

		// If the backup model was skipped above, its refined array is still empty and this step
		// adds nothing.
		if(markovApproachWisePredictedPhrasesMap.isEmpty()) {
			int xGrams = ((templateGrams/3) + 1); 
			ArrayList<PredictedWord> xGramsPredictedWords = restrictPredictedWordsToXGrams(refinedNextPhrasesUsingMarkovBackupModel, xGrams);
			addMarkovPredictionsInMap(xGramsPredictedWords, ASApproach.BACKUP_APPROACH, markovApproachWisePredictedPhrasesMap);
		}
		
		/**************************************** Merge Predictions based on priority order *****************************************/
		List<PredictedWord> predictedWords = PhrasePredictorUtil.getBestPredictedWordBasedOnProbability(markovApproachWisePredictedPhrasesMap, containsPartialEnteredQuery);

		// The merged predictions become a phrase set, whose iteration order decides the returned
		// array's order.
		Set<String> markovTemplates = PhrasePredictorUtil.getPhrases(predictedWords);
		
		return markovTemplates.toArray(new String[markovTemplates.size()]);
	}

	/**
	 * Array form, wrapped with Arrays.asList so both forms share one path.
	 */
	private void addMarkovPredictionsInMap(PredictedWord[] markovPredictions, ASApproach asApproach, Map<ASApproach, List<PredictedWord>> markovApproachWisePredictedPhrasesMap) {
		addMarkovPredictionsInMap(Arrays.asList(markovPredictions), asApproach, markovApproachWisePredictedPhrasesMap);
	}
	
	/**
	 * Empty input adds nothing, so a key exists only for approaches that produced results; the
	 * list passed in is stored as is, and a later call for the same approach appends into that
	 * same list.
	 */
	private void addMarkovPredictionsInMap(List<PredictedWord> markovPredictions, ASApproach asApproach, Map<ASApproach, List<PredictedWord>> markovApproachWisePredictedPhrasesMap) {
		if(markovPredictions.size() > 0) {
			if(markovApproachWisePredictedPhrasesMap.containsKey(asApproach)) {
				markovApproachWisePredictedPhrasesMap.get(asApproach).addAll(markovPredictions);
			}
			else {
				markovApproachWisePredictedPhrasesMap.put(asApproach, markovPredictions);
			}
		}
	}

	/**
	 * Keeps predictions whose context grams reach xGrams; a 3-token prediction with 5 grams used
	 * counts 5-2 = 3 and passes for xGrams 3 or less.
	 */
	private ArrayList<PredictedWord> restrictPredictedWordsToXGrams(PredictedWord[] predictedWords, int xGrams) {
		ArrayList<PredictedWord> predictedWordList = new ArrayList<>();
		for(PredictedWord predictedWord: predictedWords) {
			String[] predictedWordTokens = ASUtil.splitByWhiteSpace(predictedWord.getPredictedWord());
			// Subtracts one gram for each predicted token after the first.
			int noOfGramsUsed = predictedWord.getNoOfGramsUsed() - (predictedWordTokens.length - 1);
			if(noOfGramsUsed >= xGrams) {
				predictedWordList.add(predictedWord);
			}
		}
		return predictedWordList;
	}

	/**
	 * Returns phrases found by both predictors in Markov order, followed by the remaining NDFA
	 * phrases in NDFA order, and drops phrases only Markov found; Markov [a,b,c] with NDFA [c,d,a]
	 * gives [a,c,d].
	 */
	private Set<String> mergeMarkovNDFAPredictions(PredictedWord[] markovPredictions, PredictedWord[] ndfaPredictions, int totalSuggestions) {
		Set<String> cumulativePredictions = new LinkedHashSet<String>();
		Set<String> markovPredictionSet = new LinkedHashSet<String>();
		Set<String> ndfaPredictionSet = new LinkedHashSet<String>();

		for(PredictedWord markovPrediction: markovPredictions) {
			markovPredictionSet.add(markovPrediction.getPredictedWord());
		}
		
		for(PredictedWord ndfaPrediction: ndfaPredictions) {
			ndfaPredictionSet.add(ndfaPrediction.getPredictedWord());
		}
		
		for(Iterator markovIterator = markovPredictionSet.iterator(); markovIterator.hasNext(); ) {
			String prediction = (String) markovIterator.next();
			if(ndfaPredictionSet.contains(prediction)) {
				cumulativePredictions.add(prediction);
				// Removing the shared phrase keeps the later addAll from adding it a second time.
				ndfaPredictionSet.remove(prediction);
			}
		}		
		cumulativePredictions.addAll(ndfaPredictionSet);
		
		
		return cumulativePredictions;
	}

	/**
	 * Builds candidate full templates by growing the left part one predicted phrase per round,
	 * across one more round than the right part has whitelisted entities.
	 */
	private String[] getIntermediateTemplates(ASSpan asSpans[], String leftPartOfTheTemplate, String rightPartOfTheTemplate, String partialEnteredQuery, QueryCursorPos queryCursorPos) throws IOException, ClassNotFoundException {
		int noOfWhiteListedValues = PhrasePredictorUtil.getNoOfWhiteListedEntities(rightPartOfTheTemplate);
		
		int iterations = noOfWhiteListedValues + 1;
		
		ArrayList<String> sourceTemplateList = new ArrayList<String>();
		sourceTemplateList.add(leftPartOfTheTemplate);

		// Each round replaces every template with all of its next-phrase expansions, so the list
		// can grow multiplicatively; after k rounds each candidate carries k predicted phrases.
		for(int i = 1; i <= iterations; i++) {
			ArrayList<String> tempList = new ArrayList<String>();
			for(int j = 0; j < sourceTemplateList.size(); j++) {
				// Recurses into the full cascade with next-word direction and no partial query, so
				// the backup model runs here only when the threshold check calls for it.
				String[] tempSuggestions = getPredictedPhrases(asSpans, sourceTemplateList.get(j), partialEnteredQuery, WordPredictionType.NEXT_WORD_PREDICTION, Boolean.FALSE, queryCursorPos);
				tempSuggestions = PhrasePredictorUtil.appendString(sourceTemplateList.get(j), tempSuggestions);
				tempList.addAll(Arrays.asList(tempSuggestions));
			}
			// If a round yields no expansions, the list becomes empty, later rounds do nothing,
			// and the method returns an empty array.
			sourceTemplateList = (ArrayList<String>) tempList.clone();
		}
		return sourceTemplateList.toArray(new String[sourceTemplateList.size()]);
	}
}
