/*
 * Pairs one template token with its candidate values, kept untyped because their runtime type
 * depends on the token.
 */
package com.zoho.nlp.raz.autosuggestion.suggester;

public class TemplateSuggestions {
	private final String templateToken;
	private final Object suggestions;

	public TemplateSuggestions(String templateToken, Object suggestions) {
		this.templateToken = templateToken;
		this.suggestions = suggestions;
	}

	public String getTemplateToken() {
		return templateToken;
	}

	public Object getSuggestions() {
		return suggestions;
	}
}
