/*
 * Holds one measure found in a parsed query: its tokens, a data type, sort token groups, and two
 * pairs of arrays, function token groups with their spans and window function token groups with
 * their spans. Each pair is replaced together by a single setter. getSpans and setSpans expose the
 * base spans plus every function and window function span so a caller can remap them in one pass.
 * clone copies the outer span arrays so that remapping a copy does not reach the original. toJSON
 * and the JSON constructor carry only tokens, function tokens, data type and id.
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

public class QDMeasure extends QDEntityInfo {

	public static final String DATATYPE_UNKNOWN = "unknown";
	
	private static final Logger LOGGER = Logger.getLogger(QDMeasure.class.getName());
	
	// Keys for JSON
	@JsonProperty("ft")
	private String[][] functionTokens;
	@JsonProperty("wft")
	private String[][] windowFunctionTokens;
	@JsonProperty("st")
	private String[][] sortTokens;
	@JsonProperty("dt")
	private String dataType;
	@JsonProperty("fs")
	private Span[] functionSpans;
	@JsonProperty("wfs")
	private Span[] windowFunctionSpans;
	
	/**
	 * Unlike QDDimension, dataType stays null here; only setTokens with a "measure" type or the
	 * JSON constructor assigns it.
	 */
	public QDMeasure(Integer id) {
		super.id = id;
		super.entityType = RAZQDEntityType.MEASURE;
		functionTokens = null;
		sortTokens = null;
		functionSpans = null;
	}
	
	public QDMeasure() {
		this((Integer)null);
	}
	
	public QDMeasure(JSONObject jsonObj) throws JSONException {
		this(jsonObj.getInt("id"));
		super.tokens = NLPUtil.getArrayForJsonArr(jsonObj.optJSONArray("tokens"), new String());
		// Function tokens are read as a two-dimensional array; window function tokens, sort tokens
		// and spans are not read.
		this.functionTokens = NLPUtil.get2DArrayForJsonArr(jsonObj.optJSONArray("function_tokens"), new String());
		this.dataType = jsonObj.optString("data_type");
	}
	
	public QDMeasure(Span meaSpan, Integer id) {
		this(id);
		super.span = meaSpan;
	}
	
	/**
	 * Overload of the inherited token setter that also sets dataType to unknown when the type is
	 * "measure" in any case; other types leave dataType as it was.
	 */
	public void setTokens(String[] tokens, String entitytype) {
		this.tokens = tokens;
		if(entitytype.equalsIgnoreCase("measure")) {
			dataType = DATATYPE_UNKNOWN;
		}
	}
	
	public void setFunctionTokens(String[][] functionTokens, Span[] functionSpans) {
		this.functionTokens = functionTokens;
		this.functionSpans = functionSpans;
	}
	
	public void setWindowFunctionTokens(String[][] windowFunctionTokens, Span[] windowFunctionSpans) {
		this.windowFunctionTokens = windowFunctionTokens;
		this.windowFunctionSpans = windowFunctionSpans;
	}
	
	public void setSortTokens(String[][] sortTokens) {
		// A null argument keeps the current sort tokens.
		if(sortTokens != null) {
			this.sortTokens = sortTokens;
		}
	}
	
	public String[][] getFunctionTokens() {
		return this.functionTokens; 
	}
	
	public String[][] getWindowFunctionTokens() {
		return this.windowFunctionTokens; 
	}
	
	public String[][] getSortTokens() {
		return sortTokens;
	}

	public String getDataType() {
		return this.dataType;
	}
	
	public Span[] getFunctionSpans() {
		return functionSpans;
	}

	public void setFunctionSpans(Span[] functionSpans) {
		this.functionSpans = functionSpans;
	}
	
	public void setWindowFunctionSpans(Span[] windowFunctionSpans) {
		this.windowFunctionSpans = windowFunctionSpans;
	}
	
	public Span[] getWindowFunctionSpans() {
		return windowFunctionSpans;
	}

	@Override
	public String toString() {
		String newLine  = System.getProperty("line.separator");
		StringBuilder builder = new StringBuilder();
		builder.append("Tokens: "+ Arrays.toString(tokens));
		builder.append(newLine);
		// A null array prints once as null; otherwise each function group is appended in turn with
		// no separator, followed by the sort groups on the same line.
		if(functionTokens != null) {
			for(String[] funcToken : functionTokens) {
				builder.append("Function Tokens: "+ Arrays.toString(funcToken));
			}
		}
		else {
			builder.append("Function Tokens: "+ Arrays.toString(functionTokens));
		}
		if(sortTokens != null) {
			for(String[] sortToken : sortTokens) {
				builder.append("Sort Tokens: "+ Arrays.toString(sortToken));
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
	 * Used to create JSON object for a measure.
	 */
	public JSONObject toJSON() throws JSONException{
		JSONObject measureJson = new JSONObject();
		measureJson.put("tokens", NLPUtil.getJSONArrForArray(getTokens()));
		measureJson.put("function_tokens", NLPUtil.getJSONArrForArray(getFunctionTokens()));
		measureJson.put("data_type", getDataType());
		measureJson.put("id", getId());
		return measureJson;
	}
	
	@Override
	public Stream<Span> getSpans() {
		// Order is base spans, then each function span, then each window function span, which is
		// the order setSpans remaps them in.
		Stream<Span> spans = Stream.of();
		spans = Stream.concat(spans, super.getSpans());
		
		Span[] fSpans = getFunctionSpans();
		if (fSpans != null) {
			for (Span fSpan : fSpans) {
				spans = Stream.concat(spans, Stream.of(fSpan));
			}
		}
		
		Span[] wSpans = getWindowFunctionSpans();
		if (wSpans != null) {
			for (Span wSpan : wSpans) {
				spans = Stream.concat(spans, Stream.of(wSpan));
			}
		}
		return spans;
	}
	
	@Override
	public void setSpans(Function<Span, Span> function) {
		
		// Unlike QDDimension, the base spans are remapped unconditionally here.
		super.setSpans(function);
		
		Span[] fSpans = getFunctionSpans();
		if (fSpans != null) {
			for (int i = 0; i < fSpans.length; i++) {
				// Replaces elements in place, so any other holder of this array sees the new spans
				// too; a clone holds its own copy.
				fSpans[i] = function.apply(fSpans[i]);
			}
		}
		
		Span[] wSpans = getWindowFunctionSpans();
		if (wSpans != null) {
			for (int i = 0; i < wSpans.length; i++) {
				wSpans[i] = function.apply(wSpans[i]);
			}
		}
		
		// Both arrays were already changed in place, so these calls reassign the same references.
		setFunctionSpans(fSpans);
		setWindowFunctionSpans(wSpans);
	}
	
	/**
	 * Overloads Object.equals instead of overriding it. Function tokens are compared deeply, row
	 * by row; window function tokens, sort tokens, spans and id are ignored, so measures that
	 * differ only in a window function compare equal.
	 */
	public Boolean equals(QDMeasure qdMeasure) {
		if(Arrays.equals(this.tokens, qdMeasure.getTokens())
			&& Arrays.deepEquals(this.functionTokens, qdMeasure.getFunctionTokens())
			&& this.dataType.equals(qdMeasure.getDataType())) {
			return true;
		}
		else {
			return false;
		}
	}
	
	@Override
	public QDMeasure clone() throws CloneNotSupportedException {
		
		QDMeasure measure = (QDMeasure)super.clone();
		
		// Token arrays are copied only at the outer level, so their rows stay shared with this
		// measure; the window function arrays are copied the same way.
		measure.setFunctionTokens(functionTokens != null ? functionTokens.clone() : functionTokens, functionSpans != null ? functionSpans.clone() : functionSpans);
		measure.setWindowFunctionTokens(windowFunctionTokens != null ? windowFunctionTokens.clone() : windowFunctionTokens, windowFunctionSpans != null ? windowFunctionSpans.clone() : windowFunctionSpans);
		
		// A null argument keeps whatever super.clone copied.
		measure.setSortTokens(sortTokens != null ? sortTokens.clone() : sortTokens);
		
		return measure;
	}

	@Override
	public QDMeasure cloneQDEntityInfo() throws CloneNotSupportedException {
		return this.clone();
	}

}
