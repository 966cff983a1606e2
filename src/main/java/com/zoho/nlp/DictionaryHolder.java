/*
 * Carries dictionary and auto-suggest match spans with their database and cluster IDs, a
 * partial-match flag and a training-mode flag.
 */
package com.zoho.nlp;

import opennlp.tools.util.Span;

public class DictionaryHolder 
{
	private Long dbID;
	private Long clusterID;
	
	Span[] autoSugestSpanArr;
	Span[] dictionarySpanArr;
	
	Boolean usePartialMatches;
	Boolean isTraining;
	/**
	 * Only the training flag is set here; spans, IDs and the partial-match flag stay null.
	 */
	public DictionaryHolder()
	{
		this.isTraining=Boolean.FALSE;
	}
	public DictionaryHolder(Boolean isTraining)
	{
		this.isTraining=isTraining;
	}
	/**
	 * Built for matching results, so training mode is FALSE here.
	 */
	public DictionaryHolder(Span[] dictionarySpanArr, Span[] autoSugestSpanArr, Boolean usePartialMatches,Long dbID, Long clusterID)
	{
		this.dictionarySpanArr=dictionarySpanArr;
		this.autoSugestSpanArr=autoSugestSpanArr;
		this.dbID = dbID;
		this.clusterID = clusterID;
		this.usePartialMatches = usePartialMatches;
		this.isTraining=Boolean.FALSE;
	}

	public Span[] getDictionarySpanArr()
	{
		return dictionarySpanArr;
	}

	public Span[] getAutoSugestSpanArr()
	{
		return autoSugestSpanArr;
	}

	public Long getDBID() {
		return dbID;
	}

	public Long getClusterID() {
		return clusterID;
	}

	public Boolean getUsePartialMatches() {
		return usePartialMatches;
	}

	public Boolean getTrainingMode()
	{
		return isTraining;

	}
}
