/*
 * Names two NER model kinds, each with a fixed integer code read through getNERModelType.
 */
package com.zoho.nlp.raz.ner;

public enum RAZNERModelType {
	
	UNBIASED(0),
	CONVERSATION(1);
	
	private final int nerModelType;
	
	private RAZNERModelType(int nerModelType) {
		this.nerModelType = nerModelType;
	}
	
	public int getNERModelType() {
		return this.nerModelType;
	}

}
