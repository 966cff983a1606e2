package com.zoho.nlp.autosuggestion.datastructure;

/**
 * A group of the query: either a span of the query or a template of the suggestion.
 */
public class GroupInfo {

    private final String value;
    private final Boolean template;
    /**
     * Null until setASSpanIndex is called, since the constructor leaves it unset.
     */
    private Integer asSpanIndex;

    public GroupInfo(String value, Boolean template) {
        this.value = value;
        this.template = template;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the Boolean as given, so it is null if the constructor got null.
     */
    public Boolean isTemplate() {
        return template;
    }

    public Integer getASSpanIndex() {
        return asSpanIndex;
    }

    public void setASSpanIndex(Integer asSpanIndex) {
        this.asSpanIndex = asSpanIndex;
    }
}
