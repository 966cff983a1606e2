/*
 * Three positions, start, middle and end, at which a phrase can be predicted.
 */
package com.zoho.nlp.raz.autosuggestion.phrasepredictor;

public enum PhrasePredictorPosition {
	START,
	MID,
	END;
}
