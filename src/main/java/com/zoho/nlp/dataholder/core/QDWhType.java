/*
 * Marks a query span as a WH_TYPE entity that carries a WhType value. It extends the inherited
 * span handling so that related NER spans are listed and remapped together with the entity's own
 * span.
 */
package com.zoho.nlp.dataholder.core;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zoho.nlp.dataholder.NLPQueryConstants;
import com.zoho.nlp.querydetails.NLPQDEntityType;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.wh.WhType;

import java.util.Arrays;
import java.util.function.Function;
import java.util.stream.Stream;

import opennlp.tools.util.Span;

public class QDWhType extends QDEntityInfo
{
	@JsonProperty(NLPQueryConstants.QDWHTYPE_WHTYPE)
	WhType whType;
	
	/**
	 * Stays null until it is set; while it is null, the span methods handle only the inherited
	 * spans.
	 */
	@JsonProperty(NLPQueryConstants.QDWHTYPE_RELATED_NER_SPANS)
	Span[] relatedNERSpans;
	
	/**
	 * Starts whType at NONE rather than null.
	 */
	public QDWhType()
	{
		entityType = NLPQDEntityType.WH_TYPE;
		this.whType = WhType.NONE;
	}
	
	public QDWhType(String[] tokensArr, Span nerSpan, WhType whType, Integer id)
	{
		entityType = NLPQDEntityType.WH_TYPE;
		this.whType = whType;
		super.setId(id);
		super.setTokens(tokensArr);
		super.setSpan(nerSpan);
	}

	public WhType getWhType() {
		return whType;
	}

	public Span[] getRelatedNERSpans() {
		return relatedNERSpans;
	}

	public void setRelatedNERSpans(Span[] relatedNERSpans) {
		this.relatedNERSpans = relatedNERSpans;
	}

	public void setWhType(WhType whType) {
		this.whType = whType;
	}

	@Override
	public Stream<Span> getSpans() {
		Stream<Span> spanStream = super.getSpans();
		if (relatedNERSpans != null) {
			spanStream = Stream.concat(spanStream,Arrays.stream(relatedNERSpans));
		}
		return spanStream;
	}

	@Override
	public void setSpans(Function<Span, Span> function) {
		super.setSpans(function);
		
		// Rewrites the array in place, so a caller still holding the array passed to
		// setRelatedNERSpans also sees the remapped spans; for example, a function that shifts
		// each span by 3 turns (0,2) into (3,5).
		Span[] relNERSpans = relatedNERSpans;
		if (relNERSpans != null) {
			for (int i=0;i<relNERSpans.length;i++) {
				relNERSpans[i] = function.apply(relNERSpans[i]);
			}
			setRelatedNERSpans(relNERSpans);
		}
		
	}

}
