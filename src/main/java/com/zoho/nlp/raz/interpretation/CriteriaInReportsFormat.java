/*
 * Holds reports filters and a standard criteria object, together with tokens and the OpenNLP NER
 * and chunk spans over them. Each getter returns the stored reference.
 */
package com.zoho.nlp.raz.interpretation;

import com.zoho.nlp.translation.datastructure.StandardCriteria;
import com.zoho.nlp.translation.plugin.reports.ReportsFilter;

import opennlp.tools.util.Span;

public class CriteriaInReportsFormat {
	private ReportsFilter[] reportsFilterArr;
	private StandardCriteria transCriteria;
	/**
	 * OpenNLP spans hold start and end positions, here indexing into tokens.
	 */
	private Span[] nerSpans, chunkSpans;
	private String[] tokens;

	public CriteriaInReportsFormat(ReportsFilter[] reportsFilterArr, StandardCriteria transCriteria, Span[] nerSpans,
			Span[] chunkSpans, String[] tokens) {
		super();
		this.reportsFilterArr = reportsFilterArr;
		this.transCriteria = transCriteria;
		this.nerSpans = nerSpans;
		this.chunkSpans = chunkSpans;
		this.tokens = tokens;
	}

	/**
	 * Returns the reportsFilterArr given to the constructor.
	 */
	public ReportsFilter[] getReportsCriteriaValue() {
		return reportsFilterArr;
	}
	public StandardCriteria getTransCriteria() {
		return transCriteria;
	}
	public Span[] getNERSpans() {
		return this.nerSpans;
	}
	public Span[] getChunkSpans() {
		return this.chunkSpans;
	}

	public String[] getTokens() {
		return this.tokens;
	}

}
