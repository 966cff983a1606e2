/*
 * Holds one parsed query criterion: the column tokens inherited from QDEntityInfo, optional
 * function tokens and span, a list of QDCriteriaSubHolder values, a data type string, a criteria
 * type and at most one related measure or dimension, whose id goes into relatedId. An instance
 * comes from the default constructor, a JSON object or a copy, and the add and set methods then
 * fill it. The add methods refuse a second function or a second related entity and only log it at
 * FINE. Getters that return per-value data walk the sub-holder list in order, and clone
 * deep-copies that list and the arrays.
 */
package com.zoho.nlp.raz.dataholder.core;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.raz.querydetails.RAZQDEntityType;
import com.zoho.nlp.util.NLPUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import opennlp.tools.util.Span;

import org.json.JSONException;
import org.json.JSONObject;

public class QDCriteria extends QDEntityInfo {

	private static final Logger LOGGER = Logger.getLogger(QDCriteria.class.getName());

	public static final String DATATYPE_UNKNOWN = "unknown";
	public static final String DATATYPE_DATE = "date";

	public static final String CRITERIA_TYPE_DEFAULT = "individual_values";
	public static final String CRITERIA_TYPE_RANGE = "ranges";
	public static final String CRITERIA_TYPE_TOPBOTTOM_N = "top_bottom_n";
	public static final String CRITERIA_TYPE_TOPBOTTOM_N_PERCENTAGE = "top_bottom_n%";

	@JsonProperty("ft")
	private String functionTokens[];

	/**
	 * One entry per criteria value; the array getters return one row per entry in this order, and
	 * both main constructors start it empty.
	 */
	@JsonProperty("sh")
	private List<QDCriteriaSubHolder> qdCriteriaSubHolderList;

	@JsonProperty("dt")
	private String dataType;

	/**
	 * getCriteriaType returns UNKNOWN_CRITERIA for an unrecognised span type without storing it,
	 * while the String setter maps unmatched names to STRING_CRITERIA.
	 */
	public enum QDCriteriaType {
		DATE_CRITERIA,
		NUMERIC_CRITERIA,
		TOP_BOTTOM_CRITERIA,
		STRING_CRITERIA,
		UNKNOWN_CRITERIA
	}

	@JsonProperty("ct")
	private QDCriteriaType criteriaType;

	@JsonProperty("rm")
	private QDMeasure relatedMeasure;

	@JsonProperty("rd")
	private QDDimension relatedDimension;

	/**
	 * Id of the measure or dimension attached by addRelatedMeasure or addRelatedDimension, or read
	 * from related_id; the empty methods clear the object but keep this id.
	 */
	@JsonProperty("rid")
	private Integer relatedId;

	@JsonProperty("ex")
	private Boolean criterionNeedToBeExclude;

	@JsonProperty("dm")
	private MetaDataInfo[] dataMetaDataInformation;

	@JsonProperty("fs")
	private Span functionSpan;

	@JsonProperty("ds")
	private Boolean isDataSelected;

	public QDCriteria() {

		entityType = RAZQDEntityType.CRITERIA;
		functionTokens = null;
		relatedMeasure = null;
		relatedDimension = null;
		dataType = null;
		relatedId = null;
		criterionNeedToBeExclude = false;
		qdCriteriaSubHolderList = new ArrayList<>();
		criteriaType = null;
		dataMetaDataInformation = null;
		isDataSelected = false;
	}

	/**
	 * Reads id, function_tokens, column_tokens, data_type, criteria_type and an optional
	 * related_id; no related object is restored, so the related getters can log that relatedId is
	 * set while the object is null.
	 */
	public QDCriteria(JSONObject jsonObj) throws JSONException {

		setId(jsonObj.getInt("id"));
		entityType = RAZQDEntityType.CRITERIA;
		criterionNeedToBeExclude = false;
		qdCriteriaSubHolderList = new ArrayList<>();
		isDataSelected = false;
		functionTokens = NLPUtil.getArrayForJsonArr(jsonObj.optJSONArray("function_tokens"), new String());
		tokens = NLPUtil.getArrayForJsonArr(jsonObj.optJSONArray("column_tokens"), new String());
		dataType = jsonObj.optString("data_type");
		// criteria_type must spell an enum constant exactly, for example NUMERIC_CRITERIA; any
		// other value makes valueOf throw IllegalArgumentException.
		criteriaType = QDCriteriaType.valueOf(jsonObj.optString("criteria_type"));
		if (jsonObj.has("related_id")) {
			relatedId = jsonObj.getInt("related_id");
		}
	}

	public void setDataMetaDataInformation(MetaDataInfo[] dataMetaDataInformation) {
		this.dataMetaDataInformation = dataMetaDataInformation;
	}

	public void setDataSelectedStatus(Boolean isDataSelected) {
		this.isDataSelected = isDataSelected;
	}

	/**
	 * Shares the token arrays, sub-holder list and related objects with the source, so a change to
	 * one instance's list shows in the other; dataMetaDataInformation and functionSpan are not
	 * carried over. Use clone for an independent copy.
	 */
	public QDCriteria(QDCriteria qdCriteria) {

		this.tokens = qdCriteria.tokens;
		this.functionTokens = qdCriteria.functionTokens;
		this.relatedMeasure = qdCriteria.relatedMeasure;
		this.relatedDimension = qdCriteria.relatedDimension;
		this.dataType = qdCriteria.dataType;
		this.relatedId = qdCriteria.relatedId;
		this.id = qdCriteria.id;
		this.criteriaType = qdCriteria.criteriaType;
		this.criterionNeedToBeExclude = qdCriteria.criterionNeedToBeExclude;
		this.qdCriteriaSubHolderList = qdCriteria.qdCriteriaSubHolderList;
		this.isDataSelected = qdCriteria.isDataSelected;
	}

	public void setQDCriteriaSubHolderList(List<QDCriteriaSubHolder> qdCriteriaSubHolderList) {
		
		this.qdCriteriaSubHolderList = qdCriteriaSubHolderList;
	}

	public void setQDCriteriaType(QDCriteriaType qdCriteriaType) {
		
		this.criteriaType = qdCriteriaType;
	}

	/**
	 * Matching ignores case: "datecriteria" gives dataType date and DATE_CRITERIA, "topbottom"
	 * gives TOP_BOTTOM_CRITERIA, "range", "greater", "lesser" or "numericcriteria" give
	 * NUMERIC_CRITERIA, and anything else gives STRING_CRITERIA. Every name but datecriteria sets
	 * dataType to unknown, so "Greater" yields unknown and NUMERIC_CRITERIA; null changes nothing.
	 */
	public void setQDCriteriaType(String entityType) {
		
		if (entityType != null) {
			if (entityType.equalsIgnoreCase("datecriteria")) {
				dataType = DATATYPE_DATE;
			} else {
				dataType = DATATYPE_UNKNOWN;
			}
			if (entityType.equalsIgnoreCase("topbottom")) {
				criteriaType = QDCriteriaType.TOP_BOTTOM_CRITERIA;
			} else if (entityType.equalsIgnoreCase("range") || entityType.equalsIgnoreCase("greater") || entityType.equalsIgnoreCase("lesser") || entityType.equalsIgnoreCase("numericcriteria")) {
				criteriaType = QDCriteriaType.NUMERIC_CRITERIA;
			} else if (entityType.equalsIgnoreCase("datecriteria")) {
				criteriaType = QDCriteriaType.DATE_CRITERIA;
			} else {
				criteriaType = QDCriteriaType.STRING_CRITERIA;
			}
		}
	}

	public void emptyFunctionTokens() {
		
		this.functionTokens = null;
	}

	/**
	 * Only the first function tokens are kept and later ones are logged and dropped, yet
	 * functionSpan is replaced on every call; call emptyFunctionTokens first to swap the tokens.
	 */
	public void addFunctionTokens(String functionTokens[], Span functionSpan) {
		
		if (this.functionTokens == null) {
			this.functionTokens = functionTokens;
		} else {
			LOGGER.log(Level.FINE, "Cannot add multiple functions to a criteria. ");
		}
		this.functionSpan = functionSpan;
	}

	/**
	 * Accepts the measure only while neither a measure nor a dimension is attached, then copies
	 * its id into relatedId; a null measure fails at getId.
	 */
	public void addRelatedMeasure(QDMeasure measure) {
		
		if (relatedDimension == null && relatedMeasure == null) {
			relatedMeasure = measure;
			relatedId = measure.getId();
		} else if (relatedDimension != null) {
			LOGGER.log(Level.FINE, "Cannot add a related measure to a criteria if criteria is already associated to a dimension. ");
		} else {
			LOGGER.log(Level.FINE, "Cannot add multiple measures related to a criteria. ");
		}
	}

	/**
	 * Clears only the object, so relatedId still holds the old id.
	 */
	public void emptyRelatedDimensions() {
		
		relatedDimension = null;
	}

	public void emptyRelatedMeasures() {
		
		relatedMeasure = null;
	}

	/**
	 * Same rule with the roles swapped; after emptyRelatedMeasures a dimension can be added and
	 * relatedId takes its id.
	 */
	public void addRelatedDimension(QDDimension dimension) {
		
		if (relatedDimension == null && relatedMeasure == null) {
			this.relatedDimension = dimension;
			relatedId = dimension.getId();
		} else if (relatedMeasure != null) {
			LOGGER.log(Level.FINE, "Cannot add a related dimension to a criteria if criteria is already associated to a measure. ");
		} else {
			LOGGER.log(Level.FINE, "Cannot add multiple dimensions related to a criteria. ");
		}
	}

	public void setCriterionNeedToBeExclude(Boolean negation) {
		
		this.criterionNeedToBeExclude = negation;
	}

	/**
	 * One row per sub-holder in list order; a sub-holder with null tokens gives a null row, and an
	 * empty list gives a zero-length array.
	 */
	public String[][] getStandardizedTokens() {

		List<String[]> stdCriteriaTokensList = new ArrayList<>();
		for (QDCriteriaSubHolder qdCriteriaSubHolder : qdCriteriaSubHolderList) {
			stdCriteriaTokensList.add(qdCriteriaSubHolder.getStandardizedTokens());
		}

		return stdCriteriaTokensList.toArray(new String[stdCriteriaTokensList.size()][]);
	}

	public MetaDataInfo[] getDataMetaDataInformation() {
		
		return dataMetaDataInformation;
	}

	public String[][] getOrgCriteriaTokens() {

		List<String[]> orgCriteriaTokensList = new ArrayList<>();
		for (QDCriteriaSubHolder qdCriteriaSubHolder : qdCriteriaSubHolderList) {
			orgCriteriaTokensList.add(qdCriteriaSubHolder.getUserTokens());
		}

		return orgCriteriaTokensList.toArray(new String[orgCriteriaTokensList.size()][]);
	}

	public String[] getFunctionTokens() {
		
		return functionTokens;
	}

	/**
	 * relatedId does not record which kind of entity it names, so this warning also logs when the
	 * id came from a dimension or from JSON.
	 */
	public QDMeasure getRelatedMeasure() {
		
		if (relatedId != null && relatedMeasure == null) {
			LOGGER.log(Level.WARNING, "Related ID is set for criteria but related measure is null");
		}
		return relatedMeasure;
	}

	public QDDimension getRelatedDimension() {
		
		if (relatedId != null && relatedDimension == null) {
			LOGGER.log(Level.WARNING, "Related ID is set for criteria but related dimension is null");
		}
		return relatedDimension;
	}

	public Integer getRelatedId() {
		
		return relatedId;
	}

	/**
	 * Unlike the add methods, these setters skip the one-entity check and leave relatedId
	 * unchanged.
	 */
	public void setRelatedDimension(QDDimension relatedDimension) {
		
		this.relatedDimension = relatedDimension;
	}

	public void setRelatedMeasure(QDMeasure relatedMeasure) {
		
		this.relatedMeasure = relatedMeasure;
	}

	public void setRelatedId(Integer relatedId) {
		
		this.relatedId = relatedId;
	}

	public String getDataType() {
		
		return dataType;
	}

	/**
	 * Derives the type from the inherited span's type only while criteriaType is null, and caches
	 * it: a span of type "lesser" stores NUMERIC_CRITERIA. An unrecognised span type returns
	 * UNKNOWN_CRITERIA uncached, so later calls derive again; with no span, null is returned.
	 */
	public QDCriteriaType getCriteriaType() {

		// Derive the criteria type from the span type when it has not been set yet
		if (criteriaType == null && span != null) {
			String entityType = span.getType();
			if (entityType.equalsIgnoreCase("topbottom")) {
				criteriaType = QDCriteriaType.TOP_BOTTOM_CRITERIA;
			} else if (entityType.equalsIgnoreCase("range") || entityType.equalsIgnoreCase("greater") || entityType.equalsIgnoreCase("lesser") || entityType.equalsIgnoreCase("numericcriteria")) {
				criteriaType = QDCriteriaType.NUMERIC_CRITERIA;
			} else if (entityType.equalsIgnoreCase("datecriteria")) {
				criteriaType = QDCriteriaType.DATE_CRITERIA;
			} else {
				return QDCriteriaType.UNKNOWN_CRITERIA;
			}
		}
		return criteriaType;
	}

	public Span getFunctionSpan() {
		
		return functionSpan;
	}

	public void setFunctionTokens(String[] functionTokens) {
		
		this.functionTokens = functionTokens;
	}

	public void setFunctionSpan(Span functionSpan) {
		
		this.functionSpan = functionSpan;
	}

	public Boolean isDataTypeDate() {
		
		if (dataType != null && dataType.equals(DATATYPE_DATE)) {
			return true;
		}
		return false;
	}

	/**
	 * Null value spans are skipped, so the array can be shorter than the sub-holder list and its
	 * positions need not match sub-holder positions.
	 */
	public Span[] getCriteriaValSpan() {

		List<Span> criteriaValSpanList = new ArrayList<>();
		for (QDCriteriaSubHolder qdCriteriaSubHolder : qdCriteriaSubHolderList) {
			if (qdCriteriaSubHolder.getCriteriaValSpan() != null) {
				criteriaValSpanList.add(qdCriteriaSubHolder.getCriteriaValSpan());
			}
		}

		return criteriaValSpanList.toArray(new Span[criteriaValSpanList.size()]);
	}

	public Boolean isCriterionNeedToBeExclude() {
		
		return criterionNeedToBeExclude;
	}

	public List<QDCriteriaSubHolder> getQDCriteriaSubHolderList() {
		
		return qdCriteriaSubHolderList;
	}

	public QDCriteriaSubHolder[] getQDCriteriaSubHolders() {
		
		return qdCriteriaSubHolderList.toArray(new QDCriteriaSubHolder[qdCriteriaSubHolderList.size()]);
	}

	/**
	 * Inherited spans come first, then one value span per sub-holder in list order; Stream.of with
	 * one null argument yields a one-element stream, so a sub-holder without a span adds a null
	 * element.
	 */
	@Override
	public Stream<Span> getSpans() {
		
		Stream<Span> spansStream = Stream.of();
		// Add Criteria related spans
		spansStream = Stream.concat(spansStream, super.getSpans());
		// Add Criteria value spans
		for(QDCriteriaSubHolder criteriaSubHolder: getQDCriteriaSubHolders()) {
			spansStream = Stream.concat(spansStream, Stream.of(criteriaSubHolder.getCriteriaValSpan()));
		}
		return spansStream;
	}

	/**
	 * The function also receives null for a sub-holder with no value span, and its result replaces
	 * that span.
	 */
	@Override
	public void setSpans(Function<Span, Span> function) {
		
		super.setSpans(function);
		for (QDCriteriaSubHolder criteriaSubHolder : getQDCriteriaSubHolders()) {
			criteriaSubHolder.setSpans(function);
		}
	}

	@Override
	public String toString() {
		
		String newLine = System.getProperty("line.separator");
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < qdCriteriaSubHolderList.size(); i++) {
			builder.append("Tokens: " + Arrays.toString(qdCriteriaSubHolderList.get(i).getStandardizedTokens()));
			builder.append(newLine);
		}
		builder.append(newLine);
		builder.append("Column Tokens: " + Arrays.toString(tokens));
		builder.append(newLine);
		builder.append("Function Tokens: " + Arrays.toString(functionTokens));
		builder.append(newLine);
		builder.append("Criteria Type: " + criteriaType);
		builder.append(newLine);
		builder.append("Data Type: " + dataType);
		builder.append(newLine);
		builder.append("ID: " + id);
		builder.append(newLine);
		builder.append("Related ID: " + relatedId);
		builder.append(newLine);
		return builder.toString();
	}

	/**
	 * Overloads rather than overrides Object.equals, so collections never call it. Sub-holders are
	 * compared pairwise by standardized tokens only, then function tokens, column tokens, criteria
	 * type (the stored field here, getCriteriaType on the other, both non-null), data type and
	 * relatedId; the exclusion flag, related objects, spans and metadata are not compared. This
	 * instance's dataType must be non-null.
	 */
	public Boolean equals(QDCriteria qdCriteria) {
		
		Boolean criteriaTokensAreEqual = true;
		if (qdCriteriaSubHolderList.size() == qdCriteria.getQDCriteriaSubHolders().length) {
			for (int i = 0; i < qdCriteriaSubHolderList.size() && i < qdCriteria.getQDCriteriaSubHolders().length; i++) {
				criteriaTokensAreEqual = Arrays.equals(qdCriteriaSubHolderList.get(i).getStandardizedTokens(), qdCriteria.getQDCriteriaSubHolders()[i].getStandardizedTokens());
				if (!criteriaTokensAreEqual) {
					break;
				}
			}
		} else {
			criteriaTokensAreEqual = false;
		}
		QDCriteriaType qdCriteriaType = qdCriteria.getCriteriaType();
		// relatedId is compared as text, so two null ids match: both become "null", just as 7 and
		// 7 both become "7".
		if (criteriaTokensAreEqual && Arrays.equals(functionTokens, qdCriteria.getFunctionTokens()) && Arrays.equals(tokens, qdCriteria.getTokens()) && criteriaType != null && qdCriteriaType != null && criteriaType.equals(qdCriteriaType) && dataType.equals(qdCriteria.getDataType()) && String.valueOf(relatedId).equals(String.valueOf(qdCriteria.getRelatedId()))) {
			return true;
		} else {
			return false;
		}
	}

	public Boolean isDataSelected() {
		
		return this.isDataSelected;
	}

	@Override
	public QDCriteria cloneQDEntityInfo() throws CloneNotSupportedException {
		return this.clone();
	}

	@Override
	public QDCriteria clone() throws CloneNotSupportedException {

		QDCriteria criteria = (QDCriteria) super.clone();
		criteria.setCriterionNeedToBeExclude(criterionNeedToBeExclude);
		// Array clone copies the array only; the MetaDataInfo elements stay shared with this
		// instance.
		criteria.setDataMetaDataInformation(dataMetaDataInformation != null ? dataMetaDataInformation.clone() : null);
		criteria.setDataSelectedStatus(isDataSelected);
		// The String setter runs on the data type string, but the two assignments after it restore
		// dataType and criteriaType exactly from this instance.
		criteria.setQDCriteriaType(dataType);
		criteria.dataType = this.dataType;
		criteria.criteriaType = this.criteriaType;
		criteria.setRelatedId(relatedId);
		criteria.setFunctionTokens(functionTokens != null ? functionTokens.clone() : null);

		// Each sub-holder is cloned, so the copy's value spans and token arrays can change without
		// touching this instance.
		List<QDCriteriaSubHolder> subHolders = new ArrayList<>(qdCriteriaSubHolderList.size());

		for (QDCriteriaSubHolder subHolder : qdCriteriaSubHolderList) {
			subHolders.add(subHolder.clone());
		}

		criteria.setQDCriteriaSubHolderList(subHolders);

		return criteria;
	}

}
