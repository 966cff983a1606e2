/*
 * Maps an auto-suggestion approach to one of the two Markov predictors held by MarkovModelLoader,
 * returning whatever that loader currently holds, which may be null.
 */
package com.zoho.nlp.raz.autosuggestion.phrasepredictor.markov;

import com.zoho.nlp.raz.autosuggestion.phrasepredictor.ASApproach;
import com.zoho.nlp.wordprediction.markov.MarkovWordPredictor;

public abstract class MarkovModelFactory {

	public static MarkovWordPredictor getMarkovModel(ASApproach approach) {
		
		switch(approach) {
			case CREAMY_APPROACH: {
				return MarkovModelLoader.getCreamyMarkovModel();
			}
			
			case NONCREAMY_APPROACH: {
				return MarkovModelLoader.getNonCreamyMarkovModel();
			}
			
			// Any other approach falls back to the creamy model.
			default : {
				return MarkovModelLoader.getCreamyMarkovModel();
			}
		}
	}
}
