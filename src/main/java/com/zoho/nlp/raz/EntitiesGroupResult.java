/*
 * Carries the template a grouping was run for together with the map from each template token to
 * the grouped entries of its chunk type; the map is stored as given, not copied.
 */
package com.zoho.nlp.raz;

import com.zoho.nlp.autosuggestion.datastructure.GroupInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EntitiesGroupResult {

	private final String template;
	private final Map<String, List<GroupInfo>> templateWiseGroupedData;

	public EntitiesGroupResult(String template, HashMap<String, List<GroupInfo>> templateWiseGroupedData) {
		this.template = template;
		this.templateWiseGroupedData = templateWiseGroupedData;
	}

	public String getTemplate() {
		return template;
	}

	public Map<String, List<GroupInfo>> getTemplateWiseGroupedData() {
		return templateWiseGroupedData;
	}

}
