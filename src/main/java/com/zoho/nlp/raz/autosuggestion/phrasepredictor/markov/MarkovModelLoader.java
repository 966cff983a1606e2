/*
 * Builds two MarkovWordPredictor models, each from a path supplied by RAZUtil, into static fields
 * that the getters expose. The getters return null until the matching load method has run, so
 * loading must come before any prediction.
 */
package com.zoho.nlp.raz.autosuggestion.phrasepredictor.markov;

import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.wordprediction.markov.MarkovWordPredictor;

public class MarkovModelLoader {

	private static MarkovWordPredictor creamyNextWordFinder = null;
	private static MarkovWordPredictor nonCreamyNextWordFinder = null;
	

	public static synchronized void loadMarkovModels() throws Exception {

		loadCreamyNextWordFinderModel();
		loadNonCreamyNextWordFinderModel();
	}

	public static synchronized void loadCreamyNextWordFinderModel() throws Exception {
		// The null check turns repeated loads into no-ops, and the synchronized methods stop two
		// threads from building the same model at once.
		if (creamyNextWordFinder == null) {
			String autoSuggestModelPath = RAZUtil.getPathToAutoSuggestCreamyModel();
			creamyNextWordFinder = new MarkovWordPredictor(autoSuggestModelPath);
		}
	}

	public static synchronized void loadNonCreamyNextWordFinderModel() throws Exception {
		if (nonCreamyNextWordFinder == null) {
			String autoSuggestModelPath = RAZUtil.getPathToAutoSuggestNonCreamyModel();
			nonCreamyNextWordFinder = new MarkovWordPredictor(autoSuggestModelPath);
		}
	}

	public static MarkovWordPredictor getCreamyMarkovModel() {
		return creamyNextWordFinder;
	}

	public static MarkovWordPredictor getNonCreamyMarkovModel() {
		return nonCreamyNextWordFinder;
	}
}
