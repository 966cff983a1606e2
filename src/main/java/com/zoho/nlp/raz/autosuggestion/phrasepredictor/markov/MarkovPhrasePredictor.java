/*
 * Produces auto-suggestion predictions by picking the Markov model for the approach, querying it
 * with the goal id, a whitelist chosen by prediction type and the next-word-only flag, then
 * passing the raw words through PhrasePredictorUtil's next-word rules. Both overloads run exactly
 * the same steps.
 */
package com.zoho.nlp.raz.autosuggestion.phrasepredictor.markov;

import com.zoho.nlp.autosuggestion.datastructure.ASSpan;
import com.zoho.nlp.raz.autosuggestion.phrasepredictor.ASApproach;
import com.zoho.nlp.raz.autosuggestion.phrasepredictor.PhrasePredictorInterface;
import com.zoho.nlp.raz.autosuggestion.phrasepredictor.PhrasePredictorUtil;
import com.zoho.nlp.wordprediction.QueryCursorPos;
import com.zoho.nlp.wordprediction.datastructure.PredictedWord;
import com.zoho.nlp.wordprediction.datastructure.WordPredictionType;
import com.zoho.nlp.wordprediction.markov.MarkovWordPredictor;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;
import java.util.logging.Logger;

public class MarkovPhrasePredictor implements PhrasePredictorInterface{
	
	public static final Logger LOGGER = Logger.getLogger(MarkovPhrasePredictor.class.getName());

	@Override
	public PredictedWord[] getPredictedPhrases(ASApproach asApproach, ASSpan[] goal, String goalId,
			String partiallyQuery, WordPredictionType wordPredictionType, boolean onlyNextWord,
			Set<String> phraseFinderWords, Boolean noAnd, QueryCursorPos queryCursorPos) throws IOException, ClassNotFoundException {
		
		Set<String> entities = getWhiteListedTemplates(wordPredictionType);
		
		// If MarkovModelLoader has not loaded this approach's model, this is null and the next
		// line throws NullPointerException.
		MarkovWordPredictor wordPredictor = MarkovModelFactory.getMarkovModel(asApproach);
		PredictedWord[] predictedWords = wordPredictor.getPredictedWords(goalId, wordPredictionType, entities, onlyNextWord);
		// Arrays.asList gives the rule step a fixed-size list view over the predicted array,
		// alongside the goal id and spans.
		return PhrasePredictorUtil.applyRulesOnNextWord(Arrays.asList(predictedWords), goalId, goal);
	}

	private Set<String> getWhiteListedTemplates(WordPredictionType wordPredictionType) {
		// Any type other than NEXT_WORD_PREDICTION, including null, gets the previous-word
		// whitelist.
		if (wordPredictionType == WordPredictionType.NEXT_WORD_PREDICTION) {
			return PhrasePredictorUtil.getNextWordWhitelistedSet();
		} 
		return PhrasePredictorUtil.getPrevWordWhitelistedSet();
	}

	/**
	 * Same steps as the overload above, so a change to one should be mirrored in the other.
	 */
	@Override
	public PredictedWord[] getPredictedPhrases(ASApproach asApproach, ASSpan[] goal, String goalId,
			String partiallyQuery, WordPredictionType wordPredictionType, boolean onlyNextWord,
			Set<String> phraseFinderWords, Boolean noAnd, QueryCursorPos queryCursorPos,
			HashMap<String, String[]> entityMap) throws IOException, ClassNotFoundException {
		
		Set<String> entities = getWhiteListedTemplates(wordPredictionType);
		
		MarkovWordPredictor wordPredictor = MarkovModelFactory.getMarkovModel(asApproach);
		PredictedWord[] predictedWords = wordPredictor.getPredictedWords(goalId, wordPredictionType, entities, onlyNextWord);
		return PhrasePredictorUtil.applyRulesOnNextWord(Arrays.asList(predictedWords), goalId, goal);
	}
}
