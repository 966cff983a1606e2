/*
 * Holds a template string with its NER form, a list of integer groups and a map from an index to a
 * set of type strings, which the loaders fill through addGroup and addRule after construction.
 */
package com.zoho.nlp.raz.querysuggestion.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Template {
    private final String template;
    private final String nerTemplate;
    private final List<Set<Integer>> groups;
    private final Map<Integer, Set<String>> rules;

    public Template(String template, String nertemplate) {
        this.template = template;
        this.nerTemplate = nertemplate;
        this.groups = new ArrayList<>();
        this.rules = new HashMap<>();
    }

    public void addGroup(Set<Integer> group) {
        this.groups.add(group);
    }

    /**
     * A later rule for the same index replaces the earlier set rather than merging with it.
     */
    public void addRule(int index, Set<String> type) {
        this.rules.put(index, type);
    }

    public String getTemplate() {
        return this.template;
    }

    public String getNerTemplate() {
        return this.nerTemplate;
    }

    /**
     * Returns the live list, so changes made by the caller alter this template's groups.
     */
    public List<Set<Integer>> getGroups() {
        return this.groups;
    }

    /**
     * An index with no rule yields a new empty set on each call, and adding to that set does not
     * record a rule; a stored set is returned as is.
     */
    public Set<String> getRulesMap(int index) {
        if (this.rules.containsKey(index)) {
            return this.rules.get(index);
        }
        return new HashSet<>();
    }
}
