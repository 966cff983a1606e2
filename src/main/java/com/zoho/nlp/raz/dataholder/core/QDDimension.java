/*
 * Holds one dimension found in a parsed query: its tokens, optional function tokens and function
 * span, sort token groups, a data type and a flag for picking the best date column. The data type
 * starts as "unknown" and becomes "date" only when function tokens are set with a "datefunction"
 * entity type, which is what isDataTypeDate checks. getSpans and setSpans add the function span to
 * the base spans so a caller can remap all of them with one function. toJSON and the JSON
 * constructor carry only tokens, function tokens, data type and id.
 */
package com.zoho.nlp.raz.dataholder.core;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.raz.querydetails.RAZQDEntityType;
import com.zoho.nlp.util.NLPUtil;

import java.util.Arrays;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Stream;

import opennlp.tools.util.Span;

import org.json.JSONException;
import org.json.JSONObject;

public class QDDimension extends QDEntityInfo {

	public static final String DATATYPE_UNKNOWN = "unknown";
	public static final String DATATYPE_DATE = "date";
	
	private static final Logger LOGGER = Logger.getLogger(QDDimension.class.getName());
	
	// Keys for JSON
	@JsonProperty("ft")
	private String[] functionTokens;
	@JsonProperty("dt")
	private String dataType;
	@JsonProperty("st")
	private String[][] sortTokens;
	@JsonProperty("bdc")
	private Boolean pickBestDateColumn;
	@JsonProperty("fs")
	private Span functionSpan;
	
	/**
	 * Sets the defaults that every other constructor starts from: no tokens, no function or sort
	 * tokens, data type unknown and best-date picking off.
	 */
	public QDDimension(Integer id) {
		super.entityType = RAZQDEntityType.DIMENSION;
		super.tokens = null;
		functionTokens = null;
		sortTokens = null;
		dataType = DATATYPE_UNKNOWN;
		
		super.id = id;

		pickBestDateColumn = false;
	}
	
	public QDDimension(Span span, Integer id) {
		this(id);
		super.span = span;
	}
	
	public QDDimension() {
		// The cast selects the Integer constructor; a bare null would match both the Integer and
		// the JSONObject constructors.
		this((Integer)null);
	}
	
	public QDDimension(JSONObject jsonObj) throws JSONException {
		// getInt throws JSONException when id is missing, while tokens and function tokens are
		// optional; sort tokens, spans and the best-date flag are not read.
		this(jsonObj.getInt("id"));
		super.tokens = NLPUtil.getArrayForJsonArr(jsonObj.optJSONArray("tokens"), new String());
		this.functionTokens = NLPUtil.getArrayForJsonArr(jsonObj.optJSONArray("function_tokens"), new String());
		// optString falls back to its default when data_type is absent, and either way overwrites
		// the unknown set by the delegated constructor.
		this.dataType = jsonObj.optString("data_type");
	}
	
	public void setFunctionTokens(String[] functionTokens, String entityType, Span functionSpan) {
		this.functionTokens = functionTokens;
		// The match ignores case, so "DateFunction" also marks a date; any other type leaves
		// dataType as it was rather than resetting it.
		if(entityType.equalsIgnoreCase("datefunction")){
			dataType = DATATYPE_DATE;
		}
		this.functionSpan = functionSpan;
	}
	
	public void setSortTokens(String[][] sortTokens) {
		// A null argument keeps the current sort tokens, so this setter cannot clear them.
		if(sortTokens != null) {
			this.sortTokens = sortTokens;
		}
	}
	
	/**
	 * Writes the same flag as setPickBestDateColumn.
	 */
	public void pickImplicitDateCol(Boolean pickBestDateColumn) {
		this.pickBestDateColumn = pickBestDateColumn;
	}
	
	public String[] getFunctionTokens() {
		return this.functionTokens; 
	}
	
	public String[][] getSortTokens() {
		return sortTokens;
	}

	public void setPickBestDateColumn(Boolean pickBestDateColumn) {
		this.pickBestDateColumn = pickBestDateColumn;
	}

	public String getDataType() {
		return this.dataType;
	}
	
	public Boolean isDataTypeDate() {
		// Case-sensitive match against the constant that setFunctionTokens assigns.
		if(dataType.equals(DATATYPE_DATE)) {
			return true;
		}
		return false;
	}
		
	public Span getFunctionSpan() {
		return functionSpan;
	}

	public void setFunctionSpan(Span functionSpan) {
		this.functionSpan = functionSpan;
	}

	public Boolean shouldPickBestDateColumn() {
		return this.pickBestDateColumn;
	}
	
	@Override
	public String toString() {
		String newLine  = System.getProperty("line.separator");
		StringBuilder builder = new StringBuilder();
		builder.append("Tokens: "+ Arrays.toString(tokens));
		builder.append(newLine);
		builder.append("Function Tokens: "+ Arrays.toString(functionTokens));
		if(sortTokens != null) {
			// Each sort token group is appended with no separator, on the same line as the
			// function tokens.
			for(int i=0;i<sortTokens.length;i++) {
				builder.append("Sort Tokens: "+ Arrays.toString(sortTokens[i]));
			}
		}
		builder.append(newLine);
		builder.append("Data Type: "+ dataType);
		builder.append(newLine);
		builder.append("ID: "+ id);
		builder.append(newLine);
		
		return builder.toString();
	}
	
	/**
	 * Used to create JSON object for a dimension.
	 */
	public JSONObject toJSON() throws JSONException{
		JSONObject dimensionJson = new JSONObject();
		dimensionJson.put("tokens", NLPUtil.getJSONArrForArray(getTokens()));
		dimensionJson.put("function_tokens", NLPUtil.getJSONArrForArray(getFunctionTokens()));
		dimensionJson.put("data_type", getDataType());
		dimensionJson.put("id", getId());
		return dimensionJson;
	}
	
	/**
	 * Overloads rather than overrides Object.equals, so hash-based collections never call it. Id,
	 * spans, sort tokens and the flag are not compared: two dimensions with tokens ["region"], no
	 * function tokens and type unknown are equal even with ids 1 and 2.
	 */
	public Boolean equals(QDDimension qdDimension) {
		if(Arrays.equals(this.tokens, qdDimension.getTokens())
			&& Arrays.equals(this.functionTokens, qdDimension.getFunctionTokens())
			&& this.dataType.equals(qdDimension.getDataType())) {
			return true;
		}
		else {
			return false;
		}
	}
	
	@Override
	public QDDimension cloneQDEntityInfo() throws CloneNotSupportedException {
		return this.clone();
	}
	
	@Override
	public Stream<Span> getSpans() {

		Stream<Span> spans = super.getSpans();
		
		// Base spans come first, and the function span is appended last only when it is set.
		if (getFunctionSpan() != null) {
			spans = Stream.concat(spans, Stream.of(getFunctionSpan()));
		}
		return spans;
	}

	@Override
	public void setSpans(Function<Span, Span> function) {

		// Span and tokens may have been cleared; only then are the base spans skipped.
		if (getSpan() != null && getTokens() != null) {
			super.setSpans(function);
		}

		// Runs even when the function span is null, so the function must accept a null argument.
		setFunctionSpan(function.apply(getFunctionSpan()));
	}
	
	@Override
	public QDDimension clone() throws CloneNotSupportedException {
		
		QDDimension dimension = (QDDimension)super.clone();
		
		// Without a function span, the function tokens are not re-set here and the copy keeps the
		// values produced by super.clone.
		if (functionSpan != null) {

			Span fSpan = new Span(functionSpan.getStart(), functionSpan.getEnd(), functionSpan.getType(), functionSpan.getProb());
			// Passing childType re-runs the datefunction check on the copy, which also gets its
			// own Span object and its own function token array.
			dimension.setFunctionTokens(functionTokens != null ? functionTokens.clone() : functionTokens, this.childType, fSpan);
		}

		// An array clone copies only the outer array, so the inner sort token rows stay shared
		// with this object.
		dimension.setSortTokens(sortTokens != null ? sortTokens.clone() : sortTokens);

		dimension.setPickBestDateColumn(pickBestDateColumn);
		
		return dimension;
	}
}
