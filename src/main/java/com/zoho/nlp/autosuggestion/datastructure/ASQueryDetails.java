/*
 * Carries the state of one auto-suggestion request: the raw and partial query, its token arrays at
 * the standard, stemmed and pre-processed stages, the current and previous ASSpan arrays, a tokens
 * JSONArray, the next template, a pre-process key and a request ID. Values are written and read
 * through plain setters and getters without copying, except getPreProcessedHistoricalSpans, which
 * converts its list to an array. equals and hashCode look only at the current spans, the query and
 * suggestionsAfter, so the other fields do not affect identity in hash-based collections.
 */
package com.zoho.nlp.autosuggestion.datastructure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import opennlp.tools.util.Span;

import org.json.JSONArray;

public class ASQueryDetails {
	
	/**
	 * Both span arrays start empty so the length checks in equals and the loop in toString work
	 * before any setter runs.
	 */
	private ASSpan[] currentASSpans = new ASSpan[0];
	private ASSpan[] prevASSpans = new ASSpan[0];
	private String query = null;
	private String suggestionsAfter;
	private JSONArray tokensJSONArray = new JSONArray();
	private String nextTemplate = null;
	private String partialEnteredQuery;
	private String stdQuery;
	private String preProcessedStdQuery;
	private String[] stdQueryTokens;
	private String[] preProcessedStdQuerTokens;
	private String[] stemmedQueryTokens;
	private String[] preProcessedStemmedQueryTokens;
	private String[] orgQueryTokens;
	private String preProcessKey;
	private String requestID;
	/**
	 * Stored as a list but handed out as an array by its getter.
	 */
	private List<Span> preProcessedHistoricalSpans = new ArrayList<Span>();
	
	public void setRequestID(String requestID){
		this.requestID = requestID;
	}
	
	public void setPreProcessKey(String preProcessKey){
		this.preProcessKey = preProcessKey;
	}
	public void setStdQuery(String stdQuery) {
		this.stdQuery = stdQuery;
	}

	public void setStdQueryTokens(String[] stdQueryTokens) {
		this.stdQueryTokens = stdQueryTokens;
	}
	
	public void setPreProcessedStdQueryTokens(String[] preProcessedStdQuerTokens) {
		this.preProcessedStdQuerTokens = preProcessedStdQuerTokens;
	}
		
	public void setStemmedTokens(String[] stemmedQueryTokens) {
		this.stemmedQueryTokens = stemmedQueryTokens;
	}
	public void setPreProcessedStemmedTokens(String[] preProcessedStemmedQueryTokens){
		this.preProcessedStemmedQueryTokens = preProcessedStemmedQueryTokens;
	}
	public void setOrgQueryTokens(String[] orgQueryTokens) {
		this.orgQueryTokens = orgQueryTokens;
	}
	public void setPreProcessedHistoricalSpans(List<Span> preProcessedHistoricalSpans){
		this.preProcessedHistoricalSpans = preProcessedHistoricalSpans;
	}
			
	public void setCurrentASSpans(ASSpan[] asSpans){
		this.currentASSpans = asSpans;
	}
	
	public void setPrevASSpans(ASSpan[] asSpans){
		this.prevASSpans = asSpans;
	}
	
	public void setCurrentQuery(String currentQuery){
		this.query = currentQuery;
	}
	
	public void setSetSuggestionsAfter(String suggestionsAfter){
		this.suggestionsAfter = suggestionsAfter;
	}
	
	public void setTokensJSONArray(JSONArray tokensJSONArray){
		this.tokensJSONArray = tokensJSONArray;
	}
	
	public void setNextTemplate(String nextTemplate){
		this.nextTemplate = nextTemplate;
	}
	
	public void setPartialEnteredQuery(String partialColName){
		this.partialEnteredQuery = partialColName;
	}
	
	public ASSpan[] getCurrentASSpans(){
		return this.currentASSpans;
	}
	
	public ASSpan[] getPrevASSpans(){
		return this.prevASSpans;
	}
	
	public String getCurrentQuery(){
		return this.query;
	}
	
	public String getSuggestionsAfter(){
		return this.suggestionsAfter;
	}
	
	public String getNextTemplate(){
		return this.nextTemplate;
	}
	
	public String getPartialEnteredQuery(){
		return this.partialEnteredQuery;
	}
	
	public JSONArray getTokensJSONArray(){
		return tokensJSONArray;
	}
	
	public String getStdQuery(){
		return this.stdQuery;
	}
	
	public String[] getStdQueryTokens(){
		return this.stdQueryTokens;
	}
	
	public String[] getPreProcessedStdQueryTokens(){
		return this.preProcessedStdQuerTokens;
	}
	
	public String[] getPreProcessedStemmedQueryTokens(){
		return this.preProcessedStemmedQueryTokens;
	}
		
	public String[] getStemmedQueryTokens(){
		return this.stemmedQueryTokens;
	}
	
	public String[] getOrgQueryTokens(){
		return this.orgQueryTokens;
	}

	public String getPreProcessKey(){
		return this.preProcessKey;
	}
	
	/**
	 * Each call builds a new array, so changing it does not change the stored list.
	 */
	public Span[] getPreProcessedHistoricalSpans(){
		return this.preProcessedHistoricalSpans.toArray(new Span[this.preProcessedHistoricalSpans.size()]);
	}
	
	public String getRequestID(){
		return this.requestID;
	}
	@Override
	public boolean equals(Object object) {
		ASQueryDetails asQueryDetails = (ASQueryDetails) object;
		boolean isEqual = true;
		// A different span count returns false before any element or string is compared.
		if(this.currentASSpans.length != asQueryDetails.getCurrentASSpans().length){
			return false;
		}
		else{
			for(int i = 0 ; i < this.currentASSpans.length ; i++){
				if(! this.currentASSpans[i].equals(asQueryDetails.getCurrentASSpans()[i])){
					isEqual = false;
					break;
				}
			}
		}
		if(isEqual){
			return this.query.equals(asQueryDetails.getCurrentQuery()) && this.suggestionsAfter.equals(asQueryDetails.getSuggestionsAfter());
		}else{
			return isEqual;
		}
	}
		
	@Override
	public int hashCode() {
		int hash = 3;
		// The multiplier 71 mixes the three fields in sequence, and deepHashCode depends on span
		// order, matching the ordered comparison in equals.
		hash = 71 * hash + Arrays.deepHashCode(this.currentASSpans);
		hash = 71 * hash + Objects.hashCode(this.query);
		hash = 71 * hash + Objects.hashCode(this.suggestionsAfter);
		return hash;
	}

	@Override
	public String toString(){
		
		StringBuilder stringBuilder = new StringBuilder("");
		// No separator is added, so query "sales" with suggestionsAfter "by" gives "Current Query=
		// salesSuggestions After= by".
		stringBuilder.append("Current Query= ").append(this.query).append("Suggestions After= ").append(this.suggestionsAfter);
		
		for(int i = 0 ; i < this.currentASSpans.length ; i++){
			// Spans are numbered from 1, so the first one appears as "ASSpan [1]=".
			stringBuilder.append("ASSpan [").append(i+1).append("]").append("=").append(this.currentASSpans[i].toString());
		}
		return stringBuilder.toString();
	}
	
}
