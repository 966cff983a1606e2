/*
 * Contract shared by the NDFA and Markov phrase predictors: given an approach, spans, query and
 * direction, return scored candidate phrases. PhrasePredictor calls only the form with the phrase
 * map, which may receive null, and reads the candidates' predicted text and gram counts.
 */
package com.zoho.nlp.raz.autosuggestion.phrasepredictor;

import com.zoho.nlp.autosuggestion.datastructure.ASSpan;
import com.zoho.nlp.wordprediction.QueryCursorPos;
import com.zoho.nlp.wordprediction.datastructure.PredictedWord;
import com.zoho.nlp.wordprediction.datastructure.WordPredictionType;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

public interface PhrasePredictorInterface
{
	PredictedWord[] getPredictedPhrases(ASApproach approach, ASSpan[] asSpan, String query, String partialEnteredQuery, WordPredictionType wordPredictionType, boolean performSpellCorrectionOnPartialQuery, Set<String> ndfaStates, Boolean containsPartialEnteredQuery, QueryCursorPos queryCursorPos) throws IOException, ClassNotFoundException;

	PredictedWord[] getPredictedPhrases(ASApproach approach, ASSpan[] asSpan, String query, String partialEnteredQuery, WordPredictionType wordPredictionType, boolean performSpellCorrectionOnPartialQuery, Set<String> ndfaStates, Boolean containsPartialEnteredQuery, QueryCursorPos queryCursorPos, HashMap<String, String[]> phraseMap) throws IOException, ClassNotFoundException;
}
