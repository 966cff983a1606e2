/*
 * Holds one criteria value as standardized, user and org token arrays plus the span of that value.
 * Equality compares the concatenated standardized and user tokens and the span's start, end and
 * type. Clone gives a copy whose arrays and span are separate objects.
 */
package com.zoho.nlp.raz.dataholder.core;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zoho.nlp.datamodel.DataModelUtil;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.Function;

import opennlp.tools.util.Span;

public class QDCriteriaSubHolder implements Cloneable {

	@JsonProperty("st")
	private String[] standardizedTokens;

	@JsonProperty("ut")
	private String[] userTokens;

	@JsonProperty("ot")
	private String[] orgTokens;

	@JsonProperty("sp")
	private Span criteriaValSpan;

	public QDCriteriaSubHolder() {
		this(null, null, null);
	}

	/**
	 * orgTokens stays null here and is set only through setOrgTokens.
	 */
	public QDCriteriaSubHolder(String[] standardizedTokens, String[] userTokens, Span criteriaValSpan) {

		this.standardizedTokens = standardizedTokens;
		this.userTokens = userTokens;
		this.criteriaValSpan = criteriaValSpan;
	}

	public void setCriteriaValSpan(Span criteriaValSpan) {

		this.criteriaValSpan = criteriaValSpan;
	}

	public void setOrgTokens(String[] orgTokens) {

		this.orgTokens = orgTokens;
	}

	public void setUserTokens(String[] userTokens) {

		this.userTokens = userTokens;
	}

	public void setStandardizedTokens(String[] stdTokens) {

		this.standardizedTokens = stdTokens;
	}

	public String[] getStandardizedTokens() {

		return standardizedTokens;
	}

	public String[] getUserTokens() {

		return userTokens;
	}

	public String[] getOrgTokens() {

		return orgTokens;
	}

	public Span getCriteriaValSpan() {

		return criteriaValSpan;
	}

	/**
	 * Any exception inside the comparison, such as a null argument, an argument of another class
	 * or a null span on either side, yields false; orgTokens and the span probability are not
	 * compared.
	 */
	@Override
	public boolean equals(Object object) {

		String stdQuery = DataModelUtil.concatStrValues(standardizedTokens);
		String orgQuery = DataModelUtil.concatStrValues(userTokens);
		try {
			QDCriteriaSubHolder qdCriteriaSubHolder = (QDCriteriaSubHolder) object;
			String testStdQuery = DataModelUtil.concatStrValues(qdCriteriaSubHolder.getStandardizedTokens());
			String testOrgQuery = DataModelUtil.concatStrValues(qdCriteriaSubHolder.getUserTokens());
			return stdQuery.equals(testStdQuery) && orgQuery.equals(testOrgQuery) && criteriaValSpan.getStart() == qdCriteriaSubHolder.getCriteriaValSpan().getStart() && criteriaValSpan.getEnd() == qdCriteriaSubHolder.getCriteriaValSpan().getEnd() && criteriaValSpan.getType().equals(qdCriteriaSubHolder.getCriteriaValSpan().getType());
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The function receives null when no span is set, and its result becomes the new span.
	 */
	public void setSpans(Function<Span, Span> function) {

		this.setCriteriaValSpan(function.apply(this.getCriteriaValSpan()));
	}

	@Override
	public int hashCode() {

		// Null token arrays add 0, and Objects.hashCode gives 0 for a null span, so a holder with
		// all three null hashes to 5 × 73 × 73 × 73 = 1945085.
		int hash = 5;
		hash = 73 * hash + (this.standardizedTokens == null ? 0 : Objects.hashCode(DataModelUtil.concatStrValues(this.standardizedTokens)));
		hash = 73 * hash + (this.userTokens == null ? 0 : Objects.hashCode(DataModelUtil.concatStrValues(this.userTokens)));
		hash = 73 * hash + Objects.hashCode(this.criteriaValSpan);
		return hash;
	}

	@Override
	public QDCriteriaSubHolder clone() throws CloneNotSupportedException {

		// The superclass copy only copies references, so a null span stays null; the arrays are
		// then replaced by copies and a non-null span is rebuilt with the same start, end, type
		// and probability.
		QDCriteriaSubHolder subHolder = (QDCriteriaSubHolder) super.clone();

		subHolder.setOrgTokens(orgTokens != null ? orgTokens.clone() : null);
		subHolder.setStandardizedTokens(standardizedTokens != null ? standardizedTokens.clone() : null);
		subHolder.setUserTokens(userTokens != null ? userTokens.clone() : userTokens);

		if (criteriaValSpan != null) {

			subHolder.setCriteriaValSpan(new Span(criteriaValSpan.getStart(), criteriaValSpan.getEnd(), criteriaValSpan.getType(), criteriaValSpan.getProb()));
		}

		return subHolder;
	}

}
