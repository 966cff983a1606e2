/*
 * Pairs a template string with a symbol string, both fixed at construction and exposed only
 * through getters.
 */
package com.zoho.nlp.raz.autosuggestion.phrasepredictor;

public class TemplateSymbol {
	private String template;
	private String symbol;

	public TemplateSymbol(String template, String symbol) {
		this.template = template;
		this.symbol = symbol;
	}
	
	public String getTemplate() {
		return template;
	}
	
	public String getSymbol() {
		return symbol;
	}

}
