/*
 * Narrates a structured query (measures, dimensions, filter criteria and ignored entities) as an
 * English sentence kept in three parallel forms: plain text, HTML with each word in a colored
 * span, and a JSON token array for autosuggest. The six-argument constructor does all the
 * narrating. It appends measures, then " grouped by " and dimensions, then " where " and criteria,
 * then the ignored entities, into the three shared builders; the getters only read the result.
 * Lists are joined with "," between items and "and" (or "or" for criterion values) before the
 * last. Each column or criterion first becomes an InterpretedQueryPhrase bundling its text, HTML
 * and tokens, and callers append those bundles to the shared outputs in the same order.
 */
package com.zoho.nlp.raz.narration;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.raz.autosuggestion.ASUtil;
import com.zoho.nlp.raz.autosuggestion.jsonhanlder.ASJSONConstants;
import com.zoho.nlp.raz.dataholder.Criteria;
import com.zoho.nlp.raz.dataholder.Dimension;
import com.zoho.nlp.raz.dataholder.Measure;
import com.zoho.nlp.raz.interpretation.InterpretationUtil;
import com.zoho.nlp.trashhandler.TrashedEntityDetails;
import com.zoho.utils.WordProcessor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are single-use: narration runs once inside the constructor and nothing in the class
 * resets or re-runs it, so a new query needs a new instance.
 */
@Deprecated
public class NarrationEngine {

	/**
	 * Plain-text narration; the constructor and the interpret methods append to it in sentence
	 * order, so the order of calls in the constructor is the order of words in the output.
	 */
	protected StringBuilder query;
	/**
	 * HTML form of the same narration. Connector words go through getDefaultHtmlSpan and columns,
	 * functions and values through their own colored spans. The ignored-entities header with its
	 * line break is written only here.
	 */
	protected StringBuilder queryInHTML;
	/**
	 * Token form of the narration for autosuggest. Spaces and connectors are pushed as separate
	 * "other" tokens beside the column, function and criterion tokens, so the array follows the
	 * text nearly word for word.
	 */
	protected JSONArray queryWithMeta;
	/**
	 * Read by getColumnJSON to choose between a virtual column ID built from the database ID and
	 * the raw column ID; constructors that do not take it pass Boolean.FALSE.
	 */
	protected Boolean areAllColsUnique;

	/**
	 * Only meaningful after a narrating constructor has run; the protected no-argument constructor
	 * leaves the builders null, so subclasses using it must set them first.
	 */
	public String getInterpretedQuery() {
		return this.query.toString();
	}

	/**
	 * Returns the HTML as built; escapeHtml is applied only to ignored entity names, while every
	 * other piece is whatever the span helpers produced.
	 */
	public String getInterpretedHTMLQuery() {
		return this.queryInHTML.toString();
	}
	
	/**
	 * Packs the narration for autosuggest: "eqt" holds the token array, while "eq" and "sugaf"
	 * both hold the plain-text builder.
	 */
	public JSONObject getAutoSuggestJSON() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("eqt", this.queryWithMeta);
		jsonObject.put("eq", this.query);
		jsonObject.put("sugaf", this.query);
		return jsonObject;
	}

	/**
	 * Leaves all four fields null and narrates nothing, for subclasses that fill the fields
	 * themselves.
	 */
	protected NarrationEngine() {

	}

	/**
	 * No ignored entities, and raw column IDs in the tokens.
	 */
	public NarrationEngine(Measure[] measures, Dimension[] dimensions, Criteria[] criterias, Long dbID) throws JSONException {
		this(measures, dimensions, criterias, new TrashedEntityDetails[0], Boolean.FALSE, dbID);
	}

	/**
	 * Same narration with no ignored entities; the uniqueness flag is passed through to
	 * getColumnJSON.
	 */
	public NarrationEngine(Measure[] measures, Dimension[] dimensions, Criteria[] criterias, Boolean areAllColumnsUnique, Long dbID) throws JSONException {
		this(measures, dimensions, criterias, new TrashedEntityDetails[0], areAllColumnsUnique, dbID);
	}

	/**
	 * Keeps raw column IDs in tokens while still listing the given ignored entities.
	 */
	public NarrationEngine(Measure[] measures, Dimension[] dimensions, Criteria[] criterias, TrashedEntityDetails[] thrashedEntitiesDetails, Long dbID) throws JSONException {
		this(measures, dimensions, criterias, thrashedEntitiesDetails, Boolean.FALSE, dbID);
	}

	/**
	 * Narrates everything in one pass. The arrays must be non-null since their lengths are read
	 * directly; an empty array just drops its part of the sentence. For example, one measure and
	 * one dimension with no criteria give "<measure phrase> grouped by <dimension phrase>", while
	 * criteria alone give only " where <criteria>".
	 */
	public NarrationEngine(Measure[] measures, Dimension[] dimensions, Criteria[] criterias, TrashedEntityDetails[] thrashedEntitiesDetails, Boolean areAllColumnsUnique, Long dbID) throws JSONException {

		this.areAllColsUnique = areAllColumnsUnique;

		// All three outputs start empty here and every later step appends to each of them, which
		// keeps the text, HTML and token forms aligned.
		this.query = new StringBuilder();
		this.queryInHTML = new StringBuilder();
		this.queryWithMeta = new JSONArray();

		StringBuilder interpretedQueryBuilder = new StringBuilder();
		interpretedQueryBuilder.append(getDefaultHtmlSpan("showing")).append(" ");

		// Chooses the sentence shape. With both lists present, measures come first and dimensions
		// follow "grouped by", both with singular column names. Measures alone are narrated as
		// they are. Dimensions alone get plural display names, because makePlural is TRUE only on
		// that branch.
		if (measures.length > 0 && dimensions.length > 0) {

			interpretMeasures(measures, dbID, Boolean.FALSE);

			if (dimensions.length > 0) {
				// The connector is spelled out for all three outputs; in the token array each
				// surrounding space becomes its own "other" token, so " grouped by " yields five
				// tokens.
				this.query.append(" ").append("grouped").append(" ").append("by").append(" ");
				this.queryInHTML.append(" ").append(getDefaultHtmlSpan("grouped")).append(" ").append(getDefaultHtmlSpan("by")).append(" ");
				this.queryWithMeta.put(getOtherJSON(" "));
				this.queryWithMeta.put(getOtherJSON("grouped"));
				this.queryWithMeta.put(getOtherJSON(" "));
				this.queryWithMeta.put(getOtherJSON("by"));
				this.queryWithMeta.put(getOtherJSON(" "));
				interpretDimensions(dimensions, dbID, Boolean.FALSE);
			}
		} else if (measures.length > 0) {
			interpretMeasures(measures, dbID, Boolean.FALSE);
		} else if (dimensions.length > 0) {
			interpretDimensions(dimensions, dbID, Boolean.TRUE);
		}

		// Criteria always come last, after the measure and dimension part, introduced by " where "
		// in the same three-way form.
		if (criterias.length > 0) {
			this.query.append(" ").append("where").append(" ");
			this.queryInHTML.append(" ").append(getDefaultHtmlSpan("where")).append(" ");
			this.queryWithMeta.put(getOtherJSON(" "));
			this.queryWithMeta.put(getOtherJSON("where"));
			this.queryWithMeta.put(getOtherJSON(" "));
			interpretCriteria(criterias, dbID);
		}

		// The header and its line break go only into the HTML form; the plain text gets the entity
		// names with no label in front.
		if (thrashedEntitiesDetails.length > 0) {
			this.queryInHTML.append(" <br/>  Ignored Entities: ");
		}

		// Entities are joined like columns: the one before last gets " and ", earlier ones " , ",
		// the last nothing. With entities a, b and c, i=0 appends " a , ", i=1 (length - 2)
		// appends " b and ", and i=2 appends " c", giving " a ,  b and  c" in the plain text.
		for (int i = 0; i < thrashedEntitiesDetails.length; i++) {
			TrashedEntityDetails indvThrashedEntitiesDetails = thrashedEntitiesDetails[i];
			String thrashedEntity = indvThrashedEntitiesDetails.getEntity();
			String htmlThrashedEntity = null;

			// The span built here serves only as a non-empty test; the HTML output receives the
			// escaped raw name, not this span. Empty or null names are skipped in every position
			// except the last, which is appended without the check.
			if (thrashedEntity != null && thrashedEntity.length() > 0) {
				htmlThrashedEntity = getThrashedEntitiesSpan(thrashedEntity);
			}

			if (i == thrashedEntitiesDetails.length - 2) {
				if (htmlThrashedEntity != null && htmlThrashedEntity.length() > 0) {
					this.query.append(" ").append(thrashedEntity).append(" ").append("and").append(" ");
					this.queryInHTML.append(" ").append(escapeHtml(thrashedEntity)).append(getDefaultHtmlSpan("and")).append(" ");
				}
			} else if (i != thrashedEntitiesDetails.length - 1) {
				if (htmlThrashedEntity != null && htmlThrashedEntity.length() > 0) {
					this.query.append(" ").append(thrashedEntity).append(" ").append(",").append(" ");
					this.queryInHTML.append(" ").append(escapeHtml(thrashedEntity)).append(getDefaultHtmlSpan(",")).append(" ");
				}
			} else {
				this.query.append(" ").append(thrashedEntity);
				this.queryInHTML.append(" ").append(escapeHtml(thrashedEntity));
			}
		}

		// Copies the HTML content into a fresh builder and swaps it into the field; the characters
		// are unchanged, so getInterpretedHTMLQuery returns the same text either way.
		StringBuilder tempBulder = new StringBuilder();
		tempBulder.append(this.queryInHTML);
		this.queryInHTML = tempBulder;
	}

	/**
	 * Appends every token of the phrase to the shared queryWithMeta array in order; the interpret
	 * methods call it after each column or criterion phrase.
	 */
	private void updateEnteredQueryTokensJSONArr(JSONArray phraseJSONArr) throws JSONException {
		for (int i = 0; i < phraseJSONArr.length(); i++) {
			this.queryWithMeta.put(phraseJSONArr.get(i));
		}
	}

	/**
	 * Replaces the five characters & < > " ' with entities, keeps all others, and returns null for
	 * null. Each character is handled once, so "a<b & c" becomes "a&lt;b &amp; c". Text that is
	 * already escaped is escaped again: "&amp;" becomes "&amp;amp;". In this class it is applied
	 * only to ignored entity names.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&#39;"); break;
				default: escaped.append(c); break;
			}
		}
		return escaped.toString();
	}
	
	/**
	 * Unboxes the stored Boolean, so it needs a non-null flag from the constructor.
	 */
	public boolean areAllColumnsUnique() {
		return this.areAllColsUnique;
	}
	
	/**
	 * Copies the phrase tokens onto the end of the given array instead of the shared field, so
	 * sub-phrase token lists can be assembled before they reach queryWithMeta.
	 */
	private void updateEnteredQueryTokensJSONArr(JSONArray parentJSONArr, JSONArray phraseJSONArr) throws JSONException {
		for (int i = 0; i < phraseJSONArr.length(); i++) {
			parentJSONArr.put(phraseJSONArr.get(i));
		}
	}

	/**
	 * Fills newJSONArr with all tokens of parentJSONArr followed by those of phraseJSONArr,
	 * leaving both source arrays untouched; this puts a column phrase's tokens ahead of its
	 * criterion tokens.
	 */
	private void updateEnteredQueryTokensJSONArr(JSONArray newJSONArr, JSONArray parentJSONArr, JSONArray phraseJSONArr) throws JSONException {
		for (int i = 0; i < parentJSONArr.length(); i++) {
			newJSONArr.put(parentJSONArr.get(i));
		}
		for (int i = 0; i < phraseJSONArr.length(); i++) {
			newJSONArr.put(phraseJSONArr.get(i));
		}
	}

	/**
	 * Narrates each criterion with getInterpretedFilterPhrase and appends the result to all three
	 * outputs, joined like the measure and dimension lists.
	 */
	private void interpretCriteria(Criteria[] criterias, Long dbID) throws JSONException {
		StringBuilder columnPhraseBuilder = new StringBuilder();
		StringBuilder columnPhraseHTMLBuilder = new StringBuilder();
		JSONArray phraseJSONArray = new JSONArray();

		for (int i = 0; i < criterias.length; i++) {
			Criteria indvCriteria = criterias[i];

			indvCriteria.getColumnName();
			indvCriteria.getTableName();
			indvCriteria.getColumnType();

			// The function and type become strings because every later choice is a string
			// comparison. The function picks relative, seasonal or general phrasing. The type
			// picks the preposition and value refinements such as "absmonth", "range" or
			// "ranking".
			String criterionFunction = InterpretationUtil.getFunctionTypeInString(indvCriteria.getFunction());
			String criterionType = InterpretationUtil.getCriteriaTypeInString(indvCriteria.getCriteriaType());
			String[] criterionValues = indvCriteria.getCriteriaValue();
			Boolean isCriteriaIncluded = indvCriteria.isCriteriaIncluded();

			MetaDataInfo columnDetails = indvCriteria.getMetaDataInformation();

			int totalCriteria = criterias.length;
			// Separator choice by position. For two criteria, the first gets " and " and the
			// second nothing. For three, the first gets " , ", the second " and ", the third
			// nothing. A single criterion matches neither of the first two tests and falls to the
			// last branch.
			if (i == totalCriteria - 2) {
				InterpretedQueryPhrase phraseQuery = getInterpretedFilterPhrase(columnDetails, criterionFunction, criterionType, criterionValues, isCriteriaIncluded, dbID);
				this.query.append(phraseQuery.getQueryPhrase()).append(" ").append("and").append(" ");
				this.queryInHTML.append(phraseQuery.getQueryHTMLPhrase()).append(" ").append(getDefaultHtmlSpan("and")).append(" ");
				updateEnteredQueryTokensJSONArr(phraseQuery.getQueryJSONPhrase());
				this.queryWithMeta.put(getOtherJSON(" "));
				this.queryWithMeta.put(getOtherJSON("and"));
				this.queryWithMeta.put(getOtherJSON(" "));
			} else if (i != totalCriteria - 1) {
				InterpretedQueryPhrase phraseQuery = getInterpretedFilterPhrase(columnDetails, criterionFunction, criterionType, criterionValues, isCriteriaIncluded, dbID);
				this.query.append(phraseQuery.getQueryPhrase()).append(" ").append(",").append(" ");
				this.queryInHTML.append(phraseQuery.getQueryHTMLPhrase()).append(" ").append(getDefaultHtmlSpan(",")).append(" ");
				updateEnteredQueryTokensJSONArr(phraseQuery.getQueryJSONPhrase());
				this.queryWithMeta.put(getOtherJSON(" "));
				this.queryWithMeta.put(getOtherJSON(","));
				this.queryWithMeta.put(getOtherJSON(" "));
			} else {
				InterpretedQueryPhrase phraseQuery = getInterpretedFilterPhrase(columnDetails, criterionFunction, criterionType, criterionValues, isCriteriaIncluded, dbID);
				this.query.append(phraseQuery.getQueryPhrase());
				this.queryInHTML.append(phraseQuery.getQueryHTMLPhrase());
				updateEnteredQueryTokensJSONArr(phraseQuery.getQueryJSONPhrase());
			}
		}
	}

	/**
	 * Appends each dimension's column phrase to the three outputs. makePlural is forwarded, so
	 * only display names change and each column token still carries the raw column name. For
	 * example, dimensions whose functions map to "year" and "month" on Order Date and Ship Date
	 * give "Order Date as year and Ship Date as month".
	 */
	private void interpretDimensions(Dimension[] dimensions, Long dbID, boolean makePlural) throws JSONException {
		for (int i = 0; i < dimensions.length; i++) {
			Dimension indvDimension = dimensions[i];

			String dimensionFunction = InterpretationUtil.getFunctionTypeInString(indvDimension.getFunction());
			MetaDataInfo columnDetails = indvDimension.getMetaDataInformation();

			// Position decides the joiner: index length - 2 gets " and ", other non-last indexes
			// get " , ", and the last gets none. With one dimension, index 0 equals length - 1 and
			// nothing follows it.
			int totalDimensions = dimensions.length;

			if (i == totalDimensions - 2) {

				InterpretedQueryPhrase interpretedQueryPhrase = getInterpretedColumnPhrase("dimension", columnDetails, dimensionFunction, dbID, makePlural);
				String columnPhrase = interpretedQueryPhrase.getQueryPhrase();
				String columnHTMLPhrase = interpretedQueryPhrase.getQueryHTMLPhrase();
				JSONArray columnJSONPhrase = interpretedQueryPhrase.getQueryJSONPhrase();

				this.queryInHTML.append(columnHTMLPhrase).append(" ").append(getDefaultHtmlSpan("and")).append(" ");
				this.query.append(columnPhrase).append(" ").append("and").append(" ");
				updateEnteredQueryTokensJSONArr(columnJSONPhrase);
				this.queryWithMeta.put(getOtherJSON(" "));
				this.queryWithMeta.put(getOtherJSON("and"));
				this.queryWithMeta.put(getOtherJSON(" "));
			} else if (i != totalDimensions - 1) {

				InterpretedQueryPhrase interpretedQueryPhrase = getInterpretedColumnPhrase("dimension", columnDetails, dimensionFunction, dbID, makePlural);
				String columnPhrase = interpretedQueryPhrase.getQueryPhrase();
				String columnHTMLPhrase = interpretedQueryPhrase.getQueryHTMLPhrase();
				JSONArray columnJSONPhrase = interpretedQueryPhrase.getQueryJSONPhrase();

				this.queryInHTML.append(columnHTMLPhrase).append(" ").append(getDefaultHtmlSpan(",")).append(" ");
				this.query.append(columnPhrase).append(" ").append(",").append(" ");
				updateEnteredQueryTokensJSONArr(columnJSONPhrase);
				this.queryWithMeta.put(getOtherJSON(" "));
				this.queryWithMeta.put(getOtherJSON(","));
				this.queryWithMeta.put(getOtherJSON(" "));
			} else {
				InterpretedQueryPhrase interpretedQueryPhrase = getInterpretedColumnPhrase("dimension", columnDetails, dimensionFunction, dbID, makePlural);
				String columnPhrase = interpretedQueryPhrase.getQueryPhrase();
				String columnHTMLPhrase = interpretedQueryPhrase.getQueryHTMLPhrase();
				JSONArray columnJSONPhrase = interpretedQueryPhrase.getQueryJSONPhrase();

				this.queryInHTML.append(columnHTMLPhrase);
				this.query.append(columnPhrase);
				updateEnteredQueryTokensJSONArr(columnJSONPhrase);
			}
		}
	}

	/**
	 * Joins like interpretDimensions, with each measure's window function resolved to a string
	 * when present; a measure without one passes null and gets no window phrase.
	 */
	private void interpretMeasures(Measure[] measures, Long dbID, boolean makePlural) throws JSONException {
		for (int i = 0; i < measures.length; i++) {
			Measure indvMeasure = measures[i];
			String measureFunction = InterpretationUtil.getFunctionTypeInString(indvMeasure.getFunction());
			String windowFunction = null;
			// The window function type is read only when the measure has a window function object,
			// so measures without one never touch it.
			if (indvMeasure.getWindowFunction() != null) {
				windowFunction = InterpretationUtil.getWindowFunctionTypeInString(indvMeasure.getWindowFunction().getWindowFunctionType());
			}

			MetaDataInfo columnDetails = indvMeasure.getMetaDataInformation();

			int totalMeasures = measures.length;

			if (i == totalMeasures - 2) {

				InterpretedQueryPhrase interpretedQueryPhrase = getInterpretedColumnPhrase("measure", columnDetails, measureFunction, windowFunction, dbID, makePlural);
				String columnPhrase = interpretedQueryPhrase.getQueryPhrase();
				String columnHTMLPhrase = interpretedQueryPhrase.getQueryHTMLPhrase();
				JSONArray columnJSONPhrase = interpretedQueryPhrase.getQueryJSONPhrase();

				this.queryInHTML.append(columnHTMLPhrase).append(" ").append(getDefaultHtmlSpan("and")).append(" ");
				this.query.append(columnPhrase).append(" ").append("and").append(" ");
				updateEnteredQueryTokensJSONArr(columnJSONPhrase);
				this.queryWithMeta.put(getOtherJSON(" "));
				this.queryWithMeta.put(getOtherJSON("and"));
				this.queryWithMeta.put(getOtherJSON(" "));
			} else if (i != totalMeasures - 1) {

				InterpretedQueryPhrase interpretedQueryPhrase = getInterpretedColumnPhrase("measure", columnDetails, measureFunction, windowFunction, dbID, makePlural);
				String columnPhrase = interpretedQueryPhrase.getQueryPhrase();
				String columnHTMLPhrase = interpretedQueryPhrase.getQueryHTMLPhrase();
				JSONArray columnJSONPhrase = interpretedQueryPhrase.getQueryJSONPhrase();

				this.queryInHTML.append(columnHTMLPhrase).append(" ").append(getDefaultHtmlSpan(",")).append(" ");
				this.query.append(columnPhrase).append(" ").append(",").append(" ");
				updateEnteredQueryTokensJSONArr(columnJSONPhrase);
				this.queryWithMeta.put(getOtherJSON(" "));
				this.queryWithMeta.put(getOtherJSON(","));
				this.queryWithMeta.put(getOtherJSON(" "));
			} else {

				InterpretedQueryPhrase interpretedQueryPhrase = getInterpretedColumnPhrase("measure", columnDetails, measureFunction, windowFunction, dbID, makePlural);
				String columnPhrase = interpretedQueryPhrase.getQueryPhrase();
				String columnHTMLPhrase = interpretedQueryPhrase.getQueryHTMLPhrase();
				JSONArray columnJSONPhrase = interpretedQueryPhrase.getQueryJSONPhrase();

				this.queryInHTML.append(columnHTMLPhrase);
				this.query.append(columnPhrase);
				updateEnteredQueryTokensJSONArr(columnJSONPhrase);
			}
		}
	}

	/**
	 * Column phrase with no window function, used for dimensions and criterion keys.
	 */
	private InterpretedQueryPhrase getInterpretedColumnPhrase(String entityType, MetaDataInfo columnDetails, String function, Long dbID, boolean makePlural) throws JSONException {
		return getInterpretedColumnPhrase(entityType, columnDetails, function, null, dbID, makePlural);
	}

	/**
	 * Builds the phrase for one column from its function string, filling text, HTML and tokens in
	 * the same order. When function is null all three stay empty and an empty phrase is returned,
	 * so the column itself does not appear. entityType chooses the token template code and the
	 * column span color.
	 */
	private InterpretedQueryPhrase getInterpretedColumnPhrase(String entityType, MetaDataInfo columnDetails, String function, String windowFunction, Long dbID, boolean makePlural) throws JSONException {
		String column = columnDetails.getColumnName();
		String displayColumnName = column;
		// Pluralizing changes only the displayed name; column tokens from getColumnJSON and the
		// alt tag of the column span keep the raw column name.
		if (makePlural) {
			displayColumnName = WordProcessor.pluralize(column);
		}

		String table = columnDetails.getTableName();
		ColumnType columnType = columnDetails.getColumnType();

		InterpretedQueryPhrase interpretedQueryPhrase = null;

		StringBuilder columnPhraseHTMLBuilder = new StringBuilder("");
		StringBuilder columnPhraseBuilder = new StringBuilder("");
		JSONArray columnJSONArray = new JSONArray();

		// 0 means no window phrase. It changes only when a window function is given and
		// QueryInterpreterUtil reports a position for its display name.
		Integer windowFunctionPos = 0;
		String displayWindowFunction = null;

		if (windowFunction != null) {
			displayWindowFunction = QueryInterpreterUtil.getDisplayWindowFunction(windowFunction);
			windowFunctionPos = QueryInterpreterUtil.getWindowFunctionPos(displayWindowFunction);
		}

		if (function != null) {

			// position 1: window function phrase goes before the column, position 2: after it
			if (windowFunctionPos == 1 && displayWindowFunction.equals("difference")) {
				columnPhraseHTMLBuilder.append(getWindowFunctionHtmlSpan("difference")).append(" ").append(getDefaultHtmlSpan("in"));
				columnPhraseBuilder.append("difference").append(" ").append("in");
				columnJSONArray.put(getWindowFunctionJSON("difference"));
				columnJSONArray.put(getOtherJSON(" "));
				columnJSONArray.put(getOtherJSON("in"));
			}

			// Worked cases: "sum" on Sales gives "total Sales"; "max" and "min" give "maximum" and
			// "minimum"; "stddev" and "variance" add "of"; "count" gives "number of" plus the
			// pluralized display name; "dc" inserts "unique" before that name. Grouping and date
			// functions put the column first, e.g. "month" on Order Date gives "Order Date as
			// month". Any other string, such as "relative" or "seasonal" from criteria, shows the
			// column alone.
			switch (function) {
				case "sum":
					columnPhraseHTMLBuilder.append(getFunctionHtmlSpan("total")).append(getColumnHtmlSpan(column, displayColumnName, table, entityType));
					columnPhraseBuilder.append("total").append(" ").append(displayColumnName);
					columnJSONArray.put(getFunctionJSON("total"));
					columnJSONArray.put(getOtherJSON(" "));
					columnJSONArray.put(getColumnJSON(entityType, columnDetails, dbID));
					break;
				case "max":
					columnPhraseHTMLBuilder.append(getFunctionHtmlSpan("maximum")).append(getColumnHtmlSpan(column, displayColumnName, table, entityType));
					columnPhraseBuilder.append("maximum").append(" ").append(displayColumnName);
					columnJSONArray.put(getFunctionJSON("maximum"));
					columnJSONArray.put(getOtherJSON(" "));
					columnJSONArray.put(getColumnJSON(entityType, columnDetails, dbID));
					break;
				case "min":
					columnPhraseHTMLBuilder.append(getFunctionHtmlSpan("minimum")).append(getColumnHtmlSpan(column, displayColumnName, table, entityType));
					columnPhraseBuilder.append("minimum").append(" ").append(displayColumnName);
					columnJSONArray.put(getFunctionJSON("minimum"));
					columnJSONArray.put(getOtherJSON(" "));
					columnJSONArray.put(getColumnJSON(entityType, columnDetails, dbID));
					break;
				case "average":
					columnPhraseHTMLBuilder.append(getFunctionHtmlSpan("average")).append(getColumnHtmlSpan(column, displayColumnName, table, entityType));
					columnPhraseBuilder.append("average").append(" ").append(displayColumnName);
					columnJSONArray.put(getFunctionJSON("average"));
					columnJSONArray.put(getOtherJSON(" "));
					columnJSONArray.put(getColumnJSON(entityType, columnDetails, dbID));
					break;
				case "stddev":
					columnPhraseHTMLBuilder.append(getFunctionHtmlSpan("standard deviation")).append(" ").append(getDefaultHtmlSpan("of")).append(" ").append(getColumnHtmlSpan(column, displayColumnName, table, entityType));
					columnPhraseBuilder.append("standard deviation").append(" ").append("of").append(" ").append(displayColumnName);
					columnJSONArray.put(getFunctionJSON("standard deviation"));
					columnJSONArray.put(getOtherJSON(" "));
					columnJSONArray.put(getOtherJSON("of"));
					columnJSONArray.put(getOtherJSON(" "));
					columnJSONArray.put(getColumnJSON(entityType, columnDetails, dbID));
					break;
				case "variance":
					columnPhraseHTMLBuilder.append(getFunctionHtmlSpan("variance")).append(" ").append(getDefaultHtmlSpan("of")).append(" ").append(getColumnHtmlSpan(column, displayColumnName, table, entityType));
					columnPhraseBuilder.append("variance").append(" ").append("of").append(" ").append(displayColumnName);
					columnJSONArray.put(getFunctionJSON("variance"));
					columnJSONArray.put(getOtherJSON(" "));
					columnJSONArray.put(getOtherJSON("of"));
					columnJSONArray.put(getOtherJSON(" "));
					columnJSONArray.put(getColumnJSON(entityType, columnDetails, dbID));
					break;
				// count and dc show the pluralized display name in text and HTML, but their token
				// still holds the raw column name via getColumnJSON.
				case "count":
					columnPhraseHTMLBuilder.append(getFunctionHtmlSpan("number")).append(" ").append(getDefaultHtmlSpan("of")).append(" ").append(getColumnHtmlSpan(column, WordProcessor.pluralize(displayColumnName), table, entityType));
					columnPhraseBuilder.append("number").append(" ").append("of").append(" ").append(WordProcessor.pluralize(displayColumnName));
					columnJSONArray.put(getFunctionJSON("number"));
					columnJSONArray.put(getOtherJSON(" "));
					columnJSONArray.put(getOtherJSON("of"));
					columnJSONArray.put(getOtherJSON(" "));
					columnJSONArray.put(getColumnJSON(entityType, columnDetails, dbID));
					break;
				case "dc":
					columnPhraseHTMLBuilder.append(getFunctionHtmlSpan("number")).append(" ").append(getDefaultHtmlSpan("of")).append(" ").append(getFunctionHtmlSpan("unique")).append(" ").append(getColumnHtmlSpan(column, WordProcessor.pluralize(displayColumnName), table, entityType));
					columnPhraseBuilder.append("number").append(" ").append("of").append(" ").append("unique").append(" ").append(WordProcessor.pluralize(displayColumnName));
					columnJSONArray.put(getFunctionJSON("number"));
					columnJSONArray.put(getOtherJSON(" "));
					columnJSONArray.put(getOtherJSON("of"));
					columnJSONArray.put(getOtherJSON(" "));
					columnJSONArray.put(getFunctionJSON("unique"));
					columnJSONArray.put(getOtherJSON(" "));
					columnJSONArray.put(getColumnJSON(entityType, columnDetails, dbID));
					break;
				case "measure":
				case "dimension":
				case "range":
				case "year":
				case "quarter":
				case "absquarter":
				case "month":
				case "absmonth":
				case "week":
				case "absweek":
				case "day":
				case "hour":
				case "datetime":
				case "fulldate":
				case "date":
					// The function key itself is shown and tokenized after "as", so these cases
					// print the key string (for example "absmonth") exactly as given.
					columnPhraseHTMLBuilder.append(getColumnHtmlSpan(column, displayColumnName, table, entityType)).append(" ").append(getDefaultHtmlSpan("as")).append(" ").append(getFunctionHtmlSpan(function));
					columnPhraseBuilder.append(displayColumnName).append(" ").append("as").append(" ").append(function);
					columnJSONArray.put(getColumnJSON(entityType, columnDetails, dbID));
					columnJSONArray.put(getOtherJSON(" "));
					columnJSONArray.put(getOtherJSON("as"));
					columnJSONArray.put(getOtherJSON(" "));
					columnJSONArray.put(getFunctionJSON(function));
					break;
				default:
					columnPhraseHTMLBuilder.append(getColumnHtmlSpan(column, displayColumnName, table, entityType));
					columnPhraseBuilder.append(displayColumnName);
					columnJSONArray.put(getColumnJSON(entityType, columnDetails, dbID));
					break;
			}

			// Position 2 puts "as" and the display window function after the whole column phrase,
			// once the switch has run.
			if (windowFunctionPos == 2) {
				columnPhraseHTMLBuilder.append(getDefaultHtmlSpan("as")).append(" ").append(getWindowFunctionHtmlSpan(displayWindowFunction));
				columnPhraseBuilder.append("as").append(" ").append(displayWindowFunction);
				columnJSONArray.put(getOtherJSON("as"));
				columnJSONArray.put(getOtherJSON(" "));
				columnJSONArray.put(getWindowFunctionJSON(displayWindowFunction));
			}

		}
		
		// Always returns a phrase object, possibly with empty strings and an empty array, so
		// callers never get null.
		interpretedQueryPhrase = new InterpretedQueryPhrase(columnPhraseBuilder.toString(), columnPhraseHTMLBuilder.toString(), columnJSONArray);

		return interpretedQueryPhrase;

	}

	/**
	 * Makes the token for a column. "tt" is the template code ASUtil gives for the entity type
	 * ("measure", "dimension" or "criteriaKey" here), "tv" is the raw column name, and "cid" holds
	 * one ID. With the uniqueness flag set, that ID is ASUtil's virtual ID for this database and
	 * column; otherwise it is the column ID itself.
	 */
	private JSONObject getColumnJSON(String tokenType, MetaDataInfo columnDetails, Long dbID) throws JSONException {
		int tokenTypeCode = ASUtil.getTemplateCode(tokenType);
		String tokenValue = columnDetails.getColumnName();
		JSONArray colIDArr = new JSONArray();
		if (this.areAllColsUnique) {
			colIDArr.put(ASUtil.getVirtualID(dbID, columnDetails.getColumnID()));
		} else {
			colIDArr.put(columnDetails.getColumnID());
		}

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("tt", tokenTypeCode);
		jsonObject.put("tv", tokenValue);
		jsonObject.put("cid", colIDArr);
		jsonObject.put("asp", ASJSONConstants.ASP_TRUE);
		jsonObject.put("ts", ASJSONConstants.TS_TRUE);

		return jsonObject;
	}

	/**
	 * Token for a function word such as "total" or "number", with the "asp" and "ts" flags set
	 * true like column tokens.
	 */
	private JSONObject getFunctionJSON(String function) throws JSONException {

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("tt", ASJSONConstants.TYPE_FUNCTION_CODE);
		jsonObject.put("tv", function);
		jsonObject.put("asp", ASJSONConstants.ASP_TRUE);
		jsonObject.put("ts", ASJSONConstants.TS_TRUE);
		return jsonObject;
	}

	/**
	 * Token for a window function display name such as "difference"; its flags match function
	 * tokens.
	 */
	private JSONObject getWindowFunctionJSON(String windowFunction) throws JSONException {

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("tt", ASJSONConstants.TYPE_WINDOWFUNCTION_CODE);
		jsonObject.put("tv", windowFunction);
		jsonObject.put("asp", ASJSONConstants.ASP_TRUE);
		jsonObject.put("ts", ASJSONConstants.TS_TRUE);
		return jsonObject;
	}

	private JSONObject getDateFunctionJSON(String function) throws JSONException {

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("tt", ASJSONConstants.TYPE_DATEFUNCTION_CODE);
		jsonObject.put("tv", function);
		jsonObject.put("asp", ASJSONConstants.ASP_TRUE);
		jsonObject.put("ts", ASJSONConstants.TS_TRUE);
		return jsonObject;
	}

	/**
	 * Token for spaces, connectors, prepositions and negations. "asp" is false and there is no
	 * "ts" or "cid" key, which sets filler words apart from column, function and value tokens.
	 */
	private JSONObject getOtherJSON(String tokenValue) throws JSONException {

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("tt", ASJSONConstants.TYPE_OTHER_CODE);
		jsonObject.put("tv", tokenValue);
		jsonObject.put("asp", ASJSONConstants.ASP_FALSE);

		return jsonObject;
	}

	/**
	 * Token for one criterion value. "cid" holds the raw column ID even when getColumnJSON would
	 * use a virtual one, and "isData" and "vt" mark it as a data value.
	 */
	private JSONObject getCriteriaJSON(String criteriaData, MetaDataInfo columnDetails) throws JSONException {
		JSONArray colIDArr = new JSONArray();
		colIDArr.put(columnDetails.getColumnID());

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("tt", ASJSONConstants.TYPE_CRITERIA_CODE);
		jsonObject.put("tv", criteriaData);
		jsonObject.put("cid", colIDArr);
		jsonObject.put("asp", ASJSONConstants.ASP_TRUE);
		jsonObject.put("ts", ASJSONConstants.TS_TRUE);
		jsonObject.put("isData", Boolean.TRUE);
		jsonObject.put("vt", ASJSONConstants.VT_TRUE);
		
		return jsonObject;
	}

	private JSONObject getDateCriteriaJSON(String dateCriteria, MetaDataInfo columnDetails) throws JSONException {
		JSONArray colIDArr = new JSONArray();
		colIDArr.put(columnDetails.getColumnID());

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("tt", ASJSONConstants.TYPE_DATECRITERIA_CODE);
		jsonObject.put("tv", dateCriteria);
		jsonObject.put("cid", colIDArr);
		jsonObject.put("asp", ASJSONConstants.ASP_TRUE);
		jsonObject.put("ts", ASJSONConstants.TS_TRUE);
		jsonObject.put("isData", Boolean.TRUE);
		jsonObject.put("vt", ASJSONConstants.VT_TRUE);
		
		return jsonObject;
	}

	private JSONObject getNumericCriteriaJSON(String numericCriteria, MetaDataInfo columnDetails) throws JSONException {
		JSONArray colIDArr = new JSONArray();
		colIDArr.put(columnDetails.getColumnID());

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("tt", ASJSONConstants.TYPE_NUMERICCRITERIA_CODE);
		jsonObject.put("tv", numericCriteria);
		jsonObject.put("cid", colIDArr);
		jsonObject.put("asp", ASJSONConstants.ASP_TRUE);
		jsonObject.put("ts", ASJSONConstants.TS_TRUE);
		jsonObject.put("isData", Boolean.TRUE);
		jsonObject.put("vt", ASJSONConstants.VT_TRUE);
		
		return jsonObject;
	}

	private JSONObject getNegationJSON(String negationValue) throws JSONException {

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("tt", ASJSONConstants.TYPE_NEGATION_CODE);
		jsonObject.put("tv", negationValue);
		jsonObject.put("asp", ASJSONConstants.ASP_FALSE);
		
		return jsonObject;
	}

	private JSONObject getTopBotJSON(String negationValue) throws JSONException {

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("tt", ASJSONConstants.TYPE_TOPBOTTOM_CODE);
		jsonObject.put("tv", negationValue);
		jsonObject.put("asp", ASJSONConstants.ASP_FALSE);
		
		return jsonObject;
	}

	private JSONObject getSortJSON(String negationValue) throws JSONException {

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("tt", ASJSONConstants.TYPE_SORT_CODE);
		jsonObject.put("tv", negationValue);
		jsonObject.put("asp", ASJSONConstants.ASP_FALSE);
		
		return jsonObject;
	}

	private JSONObject getReportTypeJSON(String negationValue) throws JSONException {

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("tt", ASJSONConstants.TYPE_REPORTTYPE_CODE);
		jsonObject.put("tv", negationValue);
		jsonObject.put("asp", ASJSONConstants.ASP_TRUE);
		
		return jsonObject;
	}

	private Boolean isPlural(String value) {

		String[] tokens = value.split(" ");
		try {
			Integer tempValue = Integer.parseInt(tokens[1]);
			if (tempValue > 1) {
				return true;
			} else {
				return false;
			}
		} catch (Exception nfe) {
			return false;
		}

	}

	private Boolean isContainingThis(String value) {
		if (value.contains("this")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Lowercases the value, drops every token that is exactly "1", and rejoins the rest with
	 * single spaces. "Last 1 Month" becomes "last month", while "last 10 days" keeps "10" because
	 * only the exact token "1" is removed.
	 */
	private String getRelativeDateValue(String value) {
		value = value.toLowerCase();
		String[] tokens = value.split(" ");
		StringBuilder valueBuilder = new StringBuilder("");

		for (int i = 0; i < tokens.length; i++) {
			if (tokens[i].equals("1")) {
				continue;
			} else {
				valueBuilder.append(tokens[i]).append(" ");
			}
		}
		return valueBuilder.toString().trim();
	}

	/**
	 * Included criteria get an empty string and excluded ones "not". Callers test the length, so
	 * the empty string means no negation word is added. A null flag cannot be unboxed here.
	 */
	private String getIncludePhrase(Boolean isCriteriaIncluded) {
		if (isCriteriaIncluded) {
			return "";
		} else {
			return "not";
		}
	}

	/**
	 * Joins up to four parts in order (column, preposition, negation, values) in all three forms,
	 * skipping null parts and adding a space after each part present. Column "Order Date",
	 * preposition P, negation "not" and values "last month" give "Order Date P not last month ",
	 * with a trailing space.
	 */
	private InterpretedQueryPhrase getDateCriteriaPhraseHtmlSpan(InterpretedQueryPhrase interpretedColumnPhrase, InterpretedQueryPhrase interpretedPrePosPhrase, InterpretedQueryPhrase interpretedNegPhrase, InterpretedQueryPhrase interpretedCriteriaValuePhrase) throws JSONException {

		StringBuilder queryPhraseBuilder = new StringBuilder();
		StringBuilder queryPhraseHTMLBuilder = new StringBuilder();
		JSONArray queryJSONArr = new JSONArray();

		queryPhraseBuilder.append(interpretedColumnPhrase.getQueryPhrase());
		queryPhraseHTMLBuilder.append(interpretedColumnPhrase.getQueryHTMLPhrase());
		updateEnteredQueryTokensJSONArr(queryJSONArr, interpretedColumnPhrase.getQueryJSONPhrase());
		queryPhraseBuilder.append(" ");
		queryPhraseHTMLBuilder.append(" ");
		queryJSONArr.put(getOtherJSON(" "));

		if (interpretedPrePosPhrase != null) {
			queryPhraseBuilder.append(interpretedPrePosPhrase.getQueryPhrase());
			queryPhraseHTMLBuilder.append(interpretedPrePosPhrase.getQueryHTMLPhrase());
			updateEnteredQueryTokensJSONArr(queryJSONArr, interpretedPrePosPhrase.getQueryJSONPhrase());
			queryPhraseBuilder.append(" ");
			queryPhraseHTMLBuilder.append(" ");
			queryJSONArr.put(getOtherJSON(" "));
		}

		if (interpretedNegPhrase != null) {
			queryPhraseBuilder.append(interpretedNegPhrase.getQueryPhrase());
			queryPhraseHTMLBuilder.append(interpretedNegPhrase.getQueryHTMLPhrase());
			updateEnteredQueryTokensJSONArr(queryJSONArr, interpretedNegPhrase.getQueryJSONPhrase());
			queryPhraseBuilder.append(" ");
			queryPhraseHTMLBuilder.append(" ");
			queryJSONArr.put(getOtherJSON(" "));
		}

		if (interpretedCriteriaValuePhrase != null) {
			queryPhraseBuilder.append(interpretedCriteriaValuePhrase.getQueryPhrase());
			queryPhraseHTMLBuilder.append(interpretedCriteriaValuePhrase.getQueryHTMLPhrase());
			updateEnteredQueryTokensJSONArr(queryJSONArr, interpretedCriteriaValuePhrase.getQueryJSONPhrase());
			queryPhraseBuilder.append(" ");
			queryPhraseHTMLBuilder.append(" ");
			queryJSONArr.put(getOtherJSON(" "));
		}
		
		return new InterpretedQueryPhrase(queryPhraseBuilder.toString(), queryPhraseHTMLBuilder.toString(), queryJSONArr);
	}

	/**
	 * Narrates a relative date filter. Each value is simplified by getRelativeDateValue and shown
	 * in a date-criteria span; getDateCriteriaPhraseHtmlSpan then puts the column, preposition and
	 * optional "not" in front.
	 */
	private InterpretedQueryPhrase getRelativeDatePhrase(String criterionFunction, String criterionType, String[] criterionValues, Boolean isCriteriaIncluded, MetaDataInfo columnDetails, Long dbID) throws JSONException {
		StringBuilder columnValueBuilder = new StringBuilder("");
		StringBuilder columnValueHTMLBuilder = new StringBuilder("");
		JSONArray columnValueJSONArr = new JSONArray();
		for (int i = 0; i < criterionValues.length; i++) {
			String refinedValue = getRelativeDateValue(criterionValues[i]);
			String htmlSpannedCriterionValue = getDateCriteriaHtmlSpan(refinedValue);
			// Values are joined with "or" before the last and "," elsewhere, so "Last 1 week" and
			// "Last 1 month" give "last week or last month".
			if (i == criterionValues.length - 2) {
				columnValueHTMLBuilder.append(htmlSpannedCriterionValue).append(" ").append(getDefaultHtmlSpan("or")).append(" ");
				columnValueBuilder.append(refinedValue).append(" ").append("or").append(" ");
				columnValueJSONArr.put(getCriteriaJSON(refinedValue, columnDetails));
				columnValueJSONArr.put(getOtherJSON(" "));
				columnValueJSONArr.put(getOtherJSON("or"));
				columnValueJSONArr.put(getOtherJSON(" "));
			} else if (i != criterionValues.length - 1) {
				columnValueHTMLBuilder.append(htmlSpannedCriterionValue).append(" ").append(getDefaultHtmlSpan(",")).append(" ");
				columnValueBuilder.append(refinedValue).append(" ").append(",").append(" ");
				columnValueJSONArr.put(getCriteriaJSON(refinedValue, columnDetails));
				columnValueJSONArr.put(getOtherJSON(" "));
				columnValueJSONArr.put(getOtherJSON(","));
				columnValueJSONArr.put(getOtherJSON(" "));
			} else {
				columnValueHTMLBuilder.append(htmlSpannedCriterionValue);
				columnValueBuilder.append(refinedValue);
				columnValueJSONArr.put(getCriteriaJSON(refinedValue, columnDetails));
			}
		}
		
		InterpretedQueryPhrase interpredCriteriaValuePhrase = new InterpretedQueryPhrase(columnValueBuilder.toString(), columnValueHTMLBuilder.toString(), columnValueJSONArr);
		
		// criterionFunction here is "relative", which matches no case in
		// getInterpretedColumnPhrase, so the key phrase is just the column name with a
		// "criteriaKey" token.
		InterpretedQueryPhrase interpretedColumnPhrase = getInterpretedColumnPhrase("criteriaKey", columnDetails, criterionFunction, dbID, false);

		// The preposition phrase is always built, even if QueryInterpreterUtil returns an empty
		// word, so getDateCriteriaPhraseHtmlSpan always adds it and the space after it.
		String preoposition = QueryInterpreterUtil.getPrePreposition(criterionType);
		String htmlSpannedPrePosition = getDefaultHtmlSpan(preoposition);
		JSONArray prepositionJSONArray = new JSONArray();
		JSONObject jsonObject = getOtherJSON(preoposition);
		prepositionJSONArray.put(jsonObject);

		InterpretedQueryPhrase interpretedPrepPhrase = new InterpretedQueryPhrase(preoposition, htmlSpannedPrePosition, prepositionJSONArray);
		
		String negationPhrase = getIncludePhrase(isCriteriaIncluded);
		InterpretedQueryPhrase interpretedNegationPhrase = null;

		// A negation part exists only for excluded criteria; for included ones it stays null and
		// getDateCriteriaPhraseHtmlSpan leaves it out.
		if (negationPhrase != null && negationPhrase.length() > 0) {
			String htmlSpannedNeg = getDefaultHtmlSpan(negationPhrase);
			JSONArray negJSONArray = new JSONArray();
			JSONObject negJSONObject = getOtherJSON(negationPhrase);
			negJSONArray.put(negJSONObject);
			interpretedNegationPhrase = new InterpretedQueryPhrase(negationPhrase, htmlSpannedNeg,negJSONArray);
		}

		return getDateCriteriaPhraseHtmlSpan(interpretedColumnPhrase, interpretedPrepPhrase, interpretedNegationPhrase, interpredCriteriaValuePhrase);
	}

	/**
	 * Rewrites a lowercased range value as words, returning null when no pattern applies so the
	 * caller keeps the original. For DATE columns "to" must be a whole word: "jan to mar" gives
	 * "in between jan and mar", "to mar" gives "upto mar", "jan to" gives "from jan", and "from
	 * jan" gives "from jan". Other column types pass each bound through
	 * QueryInterpreterUtil.getNumValue.
	 */
	private String getRangeDataPhrase(String data, ColumnType columnType) {
		String startValue = null;
		String endValue = null;

		if (columnType == ColumnType.DATE) {

			if (data.matches(".*\\bto\\b.*")) {
				// The -1 limit keeps a trailing empty piece, so "jan to" splits into "jan " and
				// "", and the empty end becomes null instead of causing an index error.
				String[] tempTokens = data.split("\\bto\\b", -1);
				if (tempTokens[0].length() > 0) {
					startValue = tempTokens[0].trim();
					endValue = tempTokens[1].trim().isEmpty() ? null : tempTokens[1].trim();
				} else {
					endValue = tempTokens[1].trim().isEmpty() ? null : tempTokens[1].trim();
				}
			} else if (data.contains("from")) {
				startValue = data.replaceAll("from", "").trim();
			}

			if (startValue != null && endValue != null) {
				return new StringBuilder().append("in between ").append(startValue).append(" ").append("and").append(" ").append(endValue).toString();
			} else if (startValue != null) {
				return "from " + startValue;
			} else if (endValue != null) {
				return "upto " + endValue;
			}

		} else {

			// Numeric forms: "10 to 20" gives "in between" with both bounds; text before "and
			// below" becomes an upper bound phrased "less than"; text before "and above" becomes a
			// lower bound phrased "greater than". The split here is on the plain letters "to", not
			// a whole word.
			if (data.contains("to")) {
				String[] tempTokens = data.split("to");
				if (tempTokens[0].length() > 0) {
					startValue = QueryInterpreterUtil.getNumValue(tempTokens[0].trim());
					endValue = QueryInterpreterUtil.getNumValue(tempTokens[1].trim());
				} else {
					endValue = QueryInterpreterUtil.getNumValue(tempTokens[1].trim());
				}
			} else if (data.contains("below")) {
				String[] tempTokens = data.split("and below");
				if (tempTokens.length > 0) {
					if (tempTokens[0].length() > 0) {
						endValue = QueryInterpreterUtil.getNumValue(tempTokens[0]);
					}
				}
			} else if (data.contains("above")) {
				String[] tempTokens = data.split("and above");
				if (tempTokens.length > 0) {
					if (tempTokens[0].length() > 0) {
						startValue = QueryInterpreterUtil.getNumValue(tempTokens[0]);
					}
				}
			}

			if (startValue != null && endValue != null) {
				return new StringBuilder().append("in between ").append(startValue).append(" ").append("and").append(" ").append(endValue).toString();
			} else if (startValue != null) {
				return "greater than " + startValue;
			} else if (endValue != null) {
				return "less than " + endValue;
			}
		}

		return null;
	}

	/**
	 * Expects a month token then a year token; the first is swapped for
	 * QueryInterpreterUtil.getMonthFullForm's result and the second kept as given. An unknown
	 * month returns null. Input with one token throws on the second index and also returns null,
	 * so the caller keeps the original value.
	 */
	private String getRefinedActualMonthValue(String monthYear) {

		try {
			String[] monthYearTokens = monthYear.split(" ");
			String monthFullForm = QueryInterpreterUtil.getMonthFullForm(monthYearTokens[0]);

			if (monthFullForm == null) {
				return null;
			}

			return monthFullForm + " " + monthYearTokens[1];

		} catch (Exception e) {
			return null;
		}

	}

	private InterpretedQueryPhrase getActualDatePhrase(String criterionFunction, String criterionType, String[] criterionValues, Boolean isCriteriaIncluded, MetaDataInfo columnDetails, Long dbID) throws JSONException {
		ColumnType columnType = columnDetails.getColumnType();

		StringBuilder criterionValueBuilder = new StringBuilder("");
		StringBuilder criterionValueHTMLBuilder = new StringBuilder("");
		JSONArray criterionValueJSONArr = new JSONArray();
		for (int i = 0; i < criterionValues.length; i++) {
			String criteriaValue = criterionValues[i];
			String lowerCasedCriteriaValue = criteriaValue.toLowerCase();

			if (criterionType.equals("absmonth")) {
				String refinedCriteriaValue = getRefinedActualMonthValue(lowerCasedCriteriaValue);
				if (refinedCriteriaValue != null) {
					criteriaValue = refinedCriteriaValue;
				}
			} else if (criterionType.equals("range")) {
				String refinedCriteriaValue = getRangeDataPhrase(lowerCasedCriteriaValue, columnType);
				if (refinedCriteriaValue != null) {
					criteriaValue = refinedCriteriaValue;
				}
			}

			String htmlSpannedCriterionValue = getDateCriteriaHtmlSpan(criteriaValue);
			if (i == criterionValues.length - 2) {
				criterionValueHTMLBuilder.append(htmlSpannedCriterionValue).append(" ").append(getDefaultHtmlSpan("or")).append(" ");
				criterionValueBuilder.append(criteriaValue).append(" ").append("or").append(" ");
				criterionValueJSONArr.put(getCriteriaJSON(criteriaValue, columnDetails));
				criterionValueJSONArr.put(getOtherJSON(" "));
				criterionValueJSONArr.put(getOtherJSON("or"));
				criterionValueJSONArr.put(getOtherJSON(" "));
			} else if (i != criterionValues.length - 1) {
				criterionValueHTMLBuilder.append(htmlSpannedCriterionValue).append(" ").append(getDefaultHtmlSpan(",")).append(" ");
				criterionValueBuilder.append(criteriaValue).append(" ").append("or").append(" ");
				criterionValueJSONArr.put(getCriteriaJSON(criteriaValue, columnDetails));
				criterionValueJSONArr.put(getOtherJSON(" "));
				criterionValueJSONArr.put(getOtherJSON(","));
				criterionValueJSONArr.put(getOtherJSON(" "));
			} else {
				criterionValueHTMLBuilder.append(htmlSpannedCriterionValue);
				criterionValueBuilder.append(criteriaValue);
				criterionValueJSONArr.put(getCriteriaJSON(criteriaValue, columnDetails));
			}

		}
		
		InterpretedQueryPhrase interpredCriteriaValuePhrase = new InterpretedQueryPhrase(criterionValueBuilder.toString(), criterionValueHTMLBuilder.toString(), criterionValueJSONArr);

		InterpretedQueryPhrase interpredColumnPhrase = getInterpretedColumnPhrase("criteriaKey", columnDetails, criterionFunction, dbID, Boolean.FALSE);

		String preoposition = QueryInterpreterUtil.getPrePreposition(criterionType);
		String htmlSpannedPrePosition = getDefaultHtmlSpan(preoposition);
		JSONArray prepositionJSONArray = new JSONArray();
		JSONObject jsonObject = getOtherJSON(preoposition);
		prepositionJSONArray.put(jsonObject);
		
		InterpretedQueryPhrase interpretedPrepPhrase = new InterpretedQueryPhrase(preoposition, htmlSpannedPrePosition, prepositionJSONArray);

		String negationPhrase = getIncludePhrase(isCriteriaIncluded);

		StringBuilder miscCriteriaHTMLPhraseBuilder = new StringBuilder("");
		StringBuilder miscCriteriaPhraseBuilder = new StringBuilder("");
		JSONArray miscCriteriaJSONArr = new JSONArray();

		if (interpretedPrepPhrase != null) {
			miscCriteriaHTMLPhraseBuilder.append(htmlSpannedPrePosition).append(" ");
			miscCriteriaPhraseBuilder.append(preoposition).append(" ");
			miscCriteriaJSONArr.put(getOtherJSON(preoposition));
			miscCriteriaJSONArr.put(getOtherJSON(" "));
		}

		if (negationPhrase != null && negationPhrase.length() > 0) {
			String htmlSpannedNegationPhrase = getNegationHtmlSpan(negationPhrase);
			miscCriteriaHTMLPhraseBuilder.append(htmlSpannedNegationPhrase).append(" ");
			miscCriteriaPhraseBuilder.append(negationPhrase).append(" ");
			miscCriteriaJSONArr.put(getOtherJSON(negationPhrase));
			miscCriteriaJSONArr.put(getOtherJSON(" "));
		}

		miscCriteriaHTMLPhraseBuilder.append(criterionValueHTMLBuilder);
		miscCriteriaPhraseBuilder.append(criterionValueBuilder);
		updateEnteredQueryTokensJSONArr(miscCriteriaJSONArr, criterionValueJSONArr);

		String interpretedQuery = interpredColumnPhrase.getQueryPhrase() + " " + miscCriteriaPhraseBuilder.toString();
		String interpretedHTMLQuery = interpredColumnPhrase.getQueryHTMLPhrase() + " " + miscCriteriaHTMLPhraseBuilder.toString();
		JSONArray jsonArray = new JSONArray();
		updateEnteredQueryTokensJSONArr(jsonArray, interpredColumnPhrase.getQueryJSONPhrase(), miscCriteriaJSONArr);
		
		return new InterpretedQueryPhrase(interpretedQuery, interpretedHTMLQuery, jsonArray);
	}

	/**
	 * Narrates every criterion that is neither relative nor seasonal. Each value is first refined
	 * for "absmonth" and "range" types. The joined values then follow the column phrase, either
	 * after the preposition and optional negation or, for ranking types, after "are limited to"
	 * phrasing.
	 */
	private InterpretedQueryPhrase getMiscPhrase(String criterionFunction, String criterionType, String[] criterionValues, Boolean isCriteriaIncluded, MetaDataInfo columnDetails, Long dbID) throws JSONException {
		ColumnType columnType = columnDetails.getColumnType();

		StringBuilder criterionValueBuilder = new StringBuilder("");
		StringBuilder criterionValueHTMLBuilder = new StringBuilder("");
		JSONArray criterionValueJSONArr = new JSONArray();
		for (int i = 0; i < criterionValues.length; i++) {
			String criteriaValue = criterionValues[i];
			String lowerCasedCriteriaValue = criteriaValue.toLowerCase();

			// A null refinement leaves the raw value as it was, so unrecognized input is still
			// shown unchanged.
			if (criterionType.equals("absmonth")) {
				String refinedCriteriaValue = getRefinedActualMonthValue(lowerCasedCriteriaValue);
				if (refinedCriteriaValue != null) {
					criteriaValue = refinedCriteriaValue;
				}
			} else if (criterionType.equals("range")) {
				String refinedCriteriaValue = getRangeDataPhrase(lowerCasedCriteriaValue, columnType);
				if (refinedCriteriaValue != null) {
					criteriaValue = refinedCriteriaValue;
				}
			}

			// Every value uses the date-criteria span, whatever the column type.
			String htmlSpannedCriterionValue = getDateCriteriaHtmlSpan(criteriaValue);
			if (i == criterionValues.length - 2) {
				criterionValueHTMLBuilder.append(htmlSpannedCriterionValue).append(" ").append(getDefaultHtmlSpan("or")).append(" ");
				criterionValueBuilder.append(criteriaValue).append(" ").append("or").append(" ");
				criterionValueJSONArr.put(getCriteriaJSON(criteriaValue, columnDetails));
				criterionValueJSONArr.put(getOtherJSON(" "));
				criterionValueJSONArr.put(getOtherJSON("or"));
				criterionValueJSONArr.put(getOtherJSON(" "));
			} else if (i != criterionValues.length - 1) {
				criterionValueHTMLBuilder.append(htmlSpannedCriterionValue).append(" ").append(getDefaultHtmlSpan(",")).append(" ");
				criterionValueBuilder.append(criteriaValue).append(" ").append("or").append(" ");
				criterionValueJSONArr.put(getCriteriaJSON(criteriaValue, columnDetails));
				criterionValueJSONArr.put(getOtherJSON(" "));
				criterionValueJSONArr.put(getOtherJSON(","));
				criterionValueJSONArr.put(getOtherJSON(" "));
			} else {
				criterionValueHTMLBuilder.append(htmlSpannedCriterionValue);
				criterionValueBuilder.append(criteriaValue);
				criterionValueJSONArr.put(getCriteriaJSON(criteriaValue, columnDetails));
			}

		}
		
		InterpretedQueryPhrase interpredCriteriaValuePhrase = new InterpretedQueryPhrase(criterionValueBuilder.toString(), criterionValueHTMLBuilder.toString(), criterionValueJSONArr);

		InterpretedQueryPhrase interpredColumnPhrase = getInterpretedColumnPhrase("criteriaKey", columnDetails, criterionFunction, dbID, Boolean.FALSE);

		String preoposition = QueryInterpreterUtil.getPrePreposition(criterionType);
		String htmlSpannedPrePosition = getDefaultHtmlSpan(preoposition);
		JSONArray prepositionJSONArray = new JSONArray();
		JSONObject jsonObject = getOtherJSON(preoposition);
		prepositionJSONArray.put(jsonObject);
		
		InterpretedQueryPhrase interpretedPrepPhrase = new InterpretedQueryPhrase(preoposition, htmlSpannedPrePosition, prepositionJSONArray);

		String negationPhrase = getIncludePhrase(isCriteriaIncluded);

		StringBuilder miscCriteriaHTMLPhraseBuilder = new StringBuilder("");
		StringBuilder miscCriteriaPhraseBuilder = new StringBuilder("");
		JSONArray miscCriteriaJSONArr = new JSONArray();
		// Ranking filters skip the preposition and negation word and fold inclusion into the
		// phrase itself. Column phrase "total Sales" with value "5" gives "total Sales  are
		// limited to 5", with two spaces because this part starts with its own space.
		if (criterionType.equals("ranking")) {

			if (isCriteriaIncluded) {
				miscCriteriaHTMLPhraseBuilder.append(" ").append(getDefaultHtmlSpan("are limited to")).append(" ").append(criterionValueHTMLBuilder);
				miscCriteriaPhraseBuilder.append(" ").append("are limited to").append(" ").append(criterionValueBuilder);
				miscCriteriaJSONArr.put(getOtherJSON(" "));
				miscCriteriaJSONArr.put(getOtherJSON("are limited to"));
				miscCriteriaJSONArr.put(getOtherJSON(" "));
				updateEnteredQueryTokensJSONArr(miscCriteriaJSONArr, criterionValueJSONArr);
			} else {
				miscCriteriaHTMLPhraseBuilder.append(" ").append(getDefaultHtmlSpan("are not limited to")).append(" ").append(criterionValueHTMLBuilder);
				miscCriteriaPhraseBuilder.append(" ").append("are not limited to").append(" ").append(criterionValueBuilder);
				miscCriteriaJSONArr.put(getOtherJSON(" "));
				miscCriteriaJSONArr.put(getOtherJSON("are not limited to"));
				miscCriteriaJSONArr.put(getOtherJSON(" "));
				updateEnteredQueryTokensJSONArr(miscCriteriaJSONArr, criterionValueJSONArr);
			}

		} else if (criterionType.equals("rankingpct")) {
			if (isCriteriaIncluded) {
				miscCriteriaHTMLPhraseBuilder.append(" ").append(getDefaultHtmlSpan("are limited to")).append(" ").append(criterionValueHTMLBuilder).append(" ").append("percentage");
				miscCriteriaPhraseBuilder.append(" ").append("are limited to").append(" ").append(criterionValueBuilder).append(" ").append("percentage");
				miscCriteriaJSONArr.put(getOtherJSON(" "));
				miscCriteriaJSONArr.put(getOtherJSON("are limited to"));
				miscCriteriaJSONArr.put(getOtherJSON(" "));
				updateEnteredQueryTokensJSONArr(miscCriteriaJSONArr, criterionValueJSONArr);
				miscCriteriaJSONArr.put(getOtherJSON(" "));
				miscCriteriaJSONArr.put(getOtherJSON("percentage"));
			} else {
				miscCriteriaHTMLPhraseBuilder.append(" ").append(getDefaultHtmlSpan("are not limited to")).append(" ").append(criterionValueHTMLBuilder).append(" ").append("percentage");
				miscCriteriaPhraseBuilder.append(" ").append("are not limited to").append(" ").append(criterionValueBuilder).append(" ").append("percentage");
				miscCriteriaJSONArr.put(getOtherJSON(" "));
				miscCriteriaJSONArr.put(getOtherJSON("are not limited to"));
				miscCriteriaJSONArr.put(getOtherJSON(" "));
				updateEnteredQueryTokensJSONArr(miscCriteriaJSONArr, criterionValueJSONArr);
				miscCriteriaJSONArr.put(getOtherJSON(" "));
				miscCriteriaJSONArr.put(getOtherJSON("percentage"));
			}

		} else {
			// interpretedPrepPhrase was just created above, so this test always passes and the
			// preposition is always written.
			if (interpretedPrepPhrase != null) {
				miscCriteriaHTMLPhraseBuilder.append(htmlSpannedPrePosition).append(" ");
				miscCriteriaPhraseBuilder.append(preoposition).append(" ");
				miscCriteriaJSONArr.put(getOtherJSON(preoposition));
				miscCriteriaJSONArr.put(getOtherJSON(" "));
			}

			if (negationPhrase != null && negationPhrase.length() > 0) {
				String htmlSpannedNegationPhrase = getNegationHtmlSpan(negationPhrase);
				miscCriteriaHTMLPhraseBuilder.append(htmlSpannedNegationPhrase).append(" ");
				miscCriteriaPhraseBuilder.append(negationPhrase).append(" ");
				miscCriteriaJSONArr.put(getOtherJSON(negationPhrase));
				miscCriteriaJSONArr.put(getOtherJSON(" "));
			}

			// Values come last, after the preposition and any "not", e.g. column, P, "not", then
			// the joined values.
			miscCriteriaHTMLPhraseBuilder.append(criterionValueHTMLBuilder);
			miscCriteriaPhraseBuilder.append(criterionValueBuilder);

			updateEnteredQueryTokensJSONArr(miscCriteriaJSONArr, criterionValueJSONArr);

		}

		// The column phrase and the rest are joined with one space in text and HTML; the tokens
		// are the column tokens followed by the rest.
		String interpretedQuery = interpredColumnPhrase.getQueryPhrase() + " " + miscCriteriaPhraseBuilder.toString();
		String interpretedHTMLQuery = interpredColumnPhrase.getQueryHTMLPhrase() + " " + miscCriteriaHTMLPhraseBuilder.toString();
		JSONArray	jsonArray = new JSONArray();
		updateEnteredQueryTokensJSONArr(jsonArray, interpredColumnPhrase.getQueryJSONPhrase(), miscCriteriaJSONArr);

		return new InterpretedQueryPhrase(interpretedQuery, interpretedHTMLQuery, jsonArray); 
	}

	/**
	 * Narrates a seasonal filter such as a month, weekday, quarter, day or hour. Each value is
	 * spelled out first, then joined and combined with the column, preposition and optional "not"
	 * as for relative dates.
	 */
	private InterpretedQueryPhrase getSeasonalDatePhrase(String criterionFunction, String criterionType, String[] criterionValues, Boolean isCriteriaIncluded, MetaDataInfo columnDetails, Long dbID) throws JSONException {

		StringBuilder columnValueHTMLBuilder = new StringBuilder("");
		StringBuilder columnValueBuilder = new StringBuilder("");
		JSONArray columnValueJSONArr = new JSONArray();

		for (int i = 0; i < criterionValues.length; i++) {

			String criteriaValue = criterionValues[i];
			String lowerCasedCriteriaValue = criteriaValue.toLowerCase();

			// Day and hour values keep their original case and get a word in front, so "5" becomes
			// "day 5". Quarter, month and weekday values are looked up from their lowercased form
			// and kept unchanged when the lookup returns null.
			if (criterionType.equals("day")) {
				criteriaValue = "day " + criteriaValue;
			} else if (criterionType.equals("hour")) {
				criteriaValue = "hour " + criteriaValue;
			} else if (criterionType.equals("quarter")) {

				String refinedQuarterValue = QueryInterpreterUtil.getQuarterFullForm(lowerCasedCriteriaValue);
				if (refinedQuarterValue != null) {
					criteriaValue = refinedQuarterValue;
				}

			} else if (criterionType.equals("month")) {

				String refinedQuarterValue = QueryInterpreterUtil.getMonthFullForm(lowerCasedCriteriaValue);
				if (refinedQuarterValue != null) {
					criteriaValue = refinedQuarterValue;
				}

			} else if (criterionType.equals("weekday")) {

				String refinedQuarterValue = QueryInterpreterUtil.getWeeknameFullForm(lowerCasedCriteriaValue);
				if (refinedQuarterValue != null) {
					criteriaValue = refinedQuarterValue;
				}

			}

			String htmlSpannedCriterionValue = getDateCriteriaHtmlSpan(criteriaValue);

			if (i == criterionValues.length - 2) {
				columnValueHTMLBuilder.append(htmlSpannedCriterionValue).append(" ").append(getDefaultHtmlSpan("or")).append(" ");
				columnValueBuilder.append(criteriaValue).append(" ").append("or").append(" ");
				columnValueJSONArr.put(getCriteriaJSON(criteriaValue, columnDetails));
				columnValueJSONArr.put(getOtherJSON(" "));
				columnValueJSONArr.put(getOtherJSON("or"));
				columnValueJSONArr.put(getOtherJSON(" "));
			} else if (i != criterionValues.length - 1) {
				columnValueHTMLBuilder.append(htmlSpannedCriterionValue).append(" ").append(getDefaultHtmlSpan(",")).append(" ");
				columnValueBuilder.append(criteriaValue).append(" ").append(",").append(" ");
				columnValueJSONArr.put(getCriteriaJSON(criteriaValue, columnDetails));
				columnValueJSONArr.put(getOtherJSON(" "));
				columnValueJSONArr.put(getOtherJSON(","));
				columnValueJSONArr.put(getOtherJSON(" "));
			} else {
				columnValueHTMLBuilder.append(htmlSpannedCriterionValue);
				columnValueBuilder.append(criteriaValue);
				columnValueJSONArr.put(getCriteriaJSON(criteriaValue, columnDetails));
			}

		}
		
		InterpretedQueryPhrase interpretedColValuePhrase = new InterpretedQueryPhrase(columnValueBuilder.toString(), columnValueHTMLBuilder.toString(), columnValueJSONArr);

		// criterionFunction is "seasonal" here, which falls to the default case, so the key phrase
		// is the column name alone.
		InterpretedQueryPhrase interpretedColumnPhrase = getInterpretedColumnPhrase("criteriaKey", columnDetails, criterionFunction, dbID, Boolean.FALSE);

		String preoposition = QueryInterpreterUtil.getPrePreposition(criterionType);
		String htmlSpannedPrePosition = getDefaultHtmlSpan(preoposition);
		JSONArray prepositionJSONArray = new JSONArray();
		JSONObject jsonObject = getOtherJSON(preoposition);
		prepositionJSONArray.put(jsonObject);
		
		InterpretedQueryPhrase interpretedPrepPhrase = new InterpretedQueryPhrase(preoposition, htmlSpannedPrePosition, prepositionJSONArray);

		String negationPhrase = getIncludePhrase(isCriteriaIncluded);
		InterpretedQueryPhrase interpretedNegationPhrase = null;

		if (negationPhrase != null && negationPhrase.length() > 0) {
			String htmlSpannedNeg = getDefaultHtmlSpan(negationPhrase);
			JSONArray negJSONArray = new JSONArray();
			JSONObject negJSONObject = getOtherJSON(negationPhrase);
			negJSONArray.put(negJSONObject);
			interpretedNegationPhrase = new InterpretedQueryPhrase(negationPhrase, htmlSpannedNeg,negJSONArray);
		}

		return getDateCriteriaPhraseHtmlSpan(interpretedColumnPhrase, interpretedPrepPhrase, interpretedNegationPhrase, interpretedColValuePhrase);
	}

	/**
	 * Routes by the function string: "relative" and "seasonal" get their own date phrasing, and
	 * anything else goes to getMiscPhrase. criterionFunction must be non-null since equals is
	 * called on it.
	 */
	private InterpretedQueryPhrase getInterpretedFilterPhrase(MetaDataInfo columnDetails, String criterionFunction, String criterionType, String[] criterionValues, Boolean isCriteriaIncluded, Long dbID) throws JSONException {
		columnDetails.getColumnName();
		columnDetails.getTableName();
		columnDetails.getColumnType();

		if (criterionFunction.equals("relative")) {
			return getRelativeDatePhrase(criterionFunction, criterionType, criterionValues, isCriteriaIncluded, columnDetails, dbID);
		} else if (criterionFunction.equals("seasonal")) {
			return getSeasonalDatePhrase(criterionFunction, criterionType, criterionValues, isCriteriaIncluded, columnDetails, dbID);
		} else {
			return getMiscPhrase(criterionFunction, criterionType, criterionValues, isCriteriaIncluded, columnDetails, dbID);
		}
	}

	/**
	 * Returns "" for a null or empty name, so the constructor can use a non-empty result as its
	 * test for whether to list the entity.
	 */
	private String getThrashedEntitiesSpan(String thrashedEntity) {
		if (thrashedEntity != null && thrashedEntity.length() > 0) {

			return QueryInterpreterUtil.getHtmlSpan(thrashedEntity, QueryInterpreterUtil.getColorType("thrashedEntity"));

		} else {
			return "";
		}
	}

	/**
	 * Function words get a span colored by the "function" type; null or empty gives "".
	 */
	private String getFunctionHtmlSpan(String function) {

		if (function != null && function.length() > 0) {

			return QueryInterpreterUtil.getHtmlSpan(function, QueryInterpreterUtil.getColorType("function"));

		} else {
			return "";
		}
	}

	/**
	 * Unlike the other span helpers, an empty or null input gives null rather than "".
	 */
	private String getWindowFunctionHtmlSpan(String windowFunction) {

		if (windowFunction != null && windowFunction.length() > 0) {
			return QueryInterpreterUtil.getHtmlSpan(windowFunction, QueryInterpreterUtil.getColorType("windowfunction"));

		} else {
			return null;
		}
	}

	/**
	 * Shows the display name, puts "table.column" with the raw names in the alt tag, and picks the
	 * color from the entity type key. Table Orders and column Amount shown as "Amounts" get alt
	 * "Orders.Amount". columnValue must be non-null because its length is read.
	 */
	private String getColumnHtmlSpan(String columnValue, String displayColumnValue, String tableValue, String columnType) {

		if (columnValue.length() > 0) {
			return QueryInterpreterUtil.getHtmlSpanWithAltTag(displayColumnValue, tableValue + "." + columnValue, QueryInterpreterUtil.getColorType(columnType));

		} else {
			return "";
		}
	}

	/**
	 * Used for every criterion value, not only dates; null or empty gives "".
	 */
	private String getDateCriteriaHtmlSpan(String dateCriteria) {

		if (dateCriteria != null && dateCriteria.length() > 0) {

			return QueryInterpreterUtil.getHtmlSpan(dateCriteria, QueryInterpreterUtil.getColorType("datecriteria"));

		} else {
			return "";
		}
	}

	/**
	 * Colors negation words such as "not" with the "negation" type; null or empty gives "".
	 */
	private String getNegationHtmlSpan(String negation) {

		if (negation != null && negation.length() > 0) {

			return QueryInterpreterUtil.getHtmlSpan(negation, QueryInterpreterUtil.getColorType("negation"));

		} else {
			return "";
		}
	}

	/**
	 * Public and static, so other classes can wrap connector words the same way. It uses one fixed
	 * color string instead of a getColorType lookup; null or empty gives "".
	 */
	public static String getDefaultHtmlSpan(String value) {

		if (value != null && value.length() > 0) {

			return QueryInterpreterUtil.getHtmlSpan(value, "#757575");

		} else {
			return "";
		}
	}

}
