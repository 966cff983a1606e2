/*
 * Holds one interpreted query phrase in three forms: plain text, HTML and a JSON array. All three
 * are set only in the constructor, and there are no setters.
 */
package com.zoho.nlp.raz.narration;

import org.json.JSONArray;

public class InterpretedQueryPhrase {
	
	private String queryPhrase;
	private String queryHTMLPhrase;
	private JSONArray queryJSONArray;


	/**
	 * Arguments are stored as given, nulls included.
	 */
	public InterpretedQueryPhrase(String queryPhrase, String queryHTMLPhrase,
			JSONArray queryJSONArray) 
	{
		super();
		this.queryPhrase = queryPhrase;
		this.queryHTMLPhrase = queryHTMLPhrase;
		this.queryJSONArray = queryJSONArray;
	}


	/**
	 * @return the queryPhrase
	 */
	public String getQueryPhrase() {
		return queryPhrase;
	}


	/**
	 * @return the queryHTMLPhrase
	 */
	public String getQueryHTMLPhrase() {
		return queryHTMLPhrase;
	}


	/**
	 * @return the queryJSONArray
	 */
	public JSONArray getQueryJSONPhrase() {
		// Returns the stored queryJSONArray reference itself, so any change made to it through
		// this getter affects this holder.
		return queryJSONArray;
	}

}
