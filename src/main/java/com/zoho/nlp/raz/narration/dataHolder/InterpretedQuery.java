/*
 * Holds one narrated query in three forms: plain text, HTML, and a JSON array with metadata. Only
 * the HTML form can be replaced after construction.
 */
package com.zoho.nlp.raz.narration.dataHolder;

import org.json.JSONArray;

public class InterpretedQuery {
    	
    private String query;
    private String queryInHTML;
    /**
     * Stored as given, so the caller and this holder share the same JSONArray.
     */
    private JSONArray queryWithMeta;

    public InterpretedQuery(String query, String queryInHTML, JSONArray queryWithMeta) {
        this.query = query;
        this.queryInHTML = queryInHTML;
        this.queryWithMeta = queryWithMeta;
    }

    public String getNarratedQueryString() {
        return query;
    }
    
    public String getNarratedQueryHtmlInString() {
        return queryInHTML;
    }
    
    public JSONArray getNarratedQueryWithMetaJSON() {
        return queryWithMeta;
    }
    
    public void setNarratedQueryHtmlInString(String queryInHTML) {
        this.queryInHTML = queryInHTML;
    }
    
}
