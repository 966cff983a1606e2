package com.zoho.nlp.raz.autosuggestion.phrasepredictor.ndfa;

/**
 * A standardized template and its type, the NDFA state it starts from.
 */
public class TemplateTypePair {

	private String template;
	private String templateType;

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	/**
	 * The type set here is what getStartState returns.
	 */
	public void setTemplateType(String templateType) {
		this.templateType = templateType;
	}

	// The template's type is the state the NDFA starts in
	public String getStartState() {
		return templateType;
	}
}
