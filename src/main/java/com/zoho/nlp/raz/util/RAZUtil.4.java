package com.zoho.nlp.raz.util;
import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.dataholder.Pair;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.raz.DataModelRequestInterface;
import com.zoho.nlp.raz.autosuggestion.phrasepredictor.TemplateConstants;
import com.zoho.nlp.raz.dataholder.core.QDCriteria;
import com.zoho.nlp.raz.dataholder.core.QDCriteriaSubHolder;
import com.zoho.nlp.raz.datamodel.meta.MetaDataCollection;
import com.zoho.nlp.raz.datamodelapi.RAZDataModelAPI;
import com.zoho.nlp.raz.interpretation.InterpretationEngineConstants;
import com.zoho.nlp.raz.interpretation.InterpretationUtil;
import com.zoho.nlp.resource.NLPResource;
import com.zoho.nlp.resource.NLPResourceManager;
import com.zoho.nlp.scalarIdentifier.datamodel.Datatype;
import com.zoho.nlp.translation.TranslationEngine;
import com.zoho.nlp.translation.querydetails.TranslationQueryDetails;
import com.zoho.nlp.translation.translator.util.TranslatorsUtil;
import com.zoho.nlp.util.NLPUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import opennlp.tools.util.Span;

import org.json.JSONArray;
import org.json.JSONException;

public class RAZUtil {

	private static final Logger LOGGER = Logger.getLogger(RAZUtil.class.getName());

	public static final Datatype[] NUMERIC_SCALAR_DATATYPES = new Datatype[] {
		     Datatype.NUMBER, Datatype.DECIMAL_NUMBER, Datatype.POSITIVE_NUMBER, Datatype.CURRENCY, Datatype.SEMI_AGGREGATIVE, Datatype.TEMPERATURE
		};
	
	public static final Datatype[] PERCENTAGE_SCALAR_DATATYPES = new Datatype[] {
		     Datatype.PERCENT
		 };

	/**
	 * Returns null, not an empty array, for a null or zero-length input; an empty inner row
	 * therefore becomes a JSON null entry.
	 */
	public static <T> JSONArray getJSONArrForArray(T[][] value2DArr) {
		if (value2DArr != null && value2DArr.length > 0) {
			JSONArray jsonArr = new JSONArray();
			for(T[] valueArr: value2DArr){
				jsonArr.put(getJSONArrForArray(valueArr));
			}
			return jsonArr;
		}
		return null;
	}

	/**
	 * The element type is chosen by the runtime class of the sample dataType; only String is
	 * supported, anything else throws. A null dataType throws NullPointerException unless the
	 * array is null or empty, which returns null first.
	 */
	public static Object[] getArrayForJsonArr(JSONArray jsonArr, Object dataType) throws JSONException {
		if (jsonArr != null && jsonArr.length() > 0) {
			switch(dataType.getClass().toString()){
				case "class java.lang.String":
					ArrayList<String> list = new ArrayList<String>();
					for(int i=0;i<jsonArr.length();i++){
						list.add(jsonArr.getString(i));
					}
					return list.toArray(new String[list.size()]);
				default:
					throw new UnsupportedOperationException("Cannot get data from json array. Data type: \""+dataType.getClass().toString()+"\"");
			}
		}
		return null;
	}

	/**
	 * Each inner JSONArray is converted through getArrayForJsonArr, so an empty inner array yields
	 * a null row.
	 */
	public static Object[][] get2DArrayForJsonArr(JSONArray jsonArr, Object dataType) throws JSONException {
		if (jsonArr != null && jsonArr.length() > 0) {
			switch(dataType.getClass().toString()){
				case "class java.lang.String":
					ArrayList<String[]> list = new ArrayList<String[]>();
					for(int i=0;i<jsonArr.length();i++){
						list.add((String[]) getArrayForJsonArr(jsonArr.getJSONArray(i),dataType));
					}
					return list.toArray(new String[list.size()][]);
				default:
					throw new UnsupportedOperationException("Cannot get data from json array. Data type: \""+dataType.getClass().toString()+"\"");
			}
		}
		return null;
	}

	/**
	 * Falls back to HOP_LIMIT when the property is absent or reading it throws.
	 */
	public static String getAssociatedMatchLimiterType() {
		try {
			String limiter = NLPUtil.getPropertyValue("ASSOCIATED_MATCH_LIMITER_TYPE");
			return limiter == null ? "HOP_LIMIT" : limiter;
		} catch (final Exception e) {
		}
		return "HOP_LIMIT";
	}

	/**
	 * Any failure, including a missing property (parseInt of null) or a non-integer value, returns
	 * 10.
	 */
	public static Integer getAssociatedMatchLimit() {
		try {
			return Integer.parseInt(NLPUtil.getPropertyValue("ASSOCIATED_MATCH_LIMIT"));
		} catch (final Exception e) {
		}
		return 10;
	}

	/**
	 * Any failure, including a missing or non-integer property, returns 5.
	 */
	public static Integer getAssociatedMatchHOPLimit() {
		try {
			return Integer.parseInt(NLPUtil.getPropertyValue("ASSOCIATED_MATCH_HOP_LIMIT"));
		} catch (final Exception e) {
		}
		return 5;
	}

	public static DataModelRequestInterface getDataModelRequest() throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		String dateModelRequestImplClass = getDataModelRequestImplClass();
		return (DataModelRequestInterface) Class.forName(dateModelRequestImplClass).newInstance();
	}

	/**
	 * Default implementations force the multi-thread flow on; otherwise only an explicit "false"
	 * in any case disables it.
	 */
	public static Boolean isRankingEngineMultiThreadFlowEnabled() {
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		if (Objects.equals(nlpResource.getUseDefaultImplementations(), Boolean.TRUE)) {
			return true;
		}
		String value = getRankingEngineMultiThreadFlow();
		if (value != null) {
			if (value.equalsIgnoreCase("false")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Same rule as the ranking flag: enabled unless the configured value is "false", ignoring
	 * case.
	 */
	public static Boolean isNewNarrationEngineFlowEnabled() {
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		if (Objects.equals(nlpResource.getUseDefaultImplementations(), Boolean.TRUE)) {
			return true;
		}
		String value = getNarrationEngineFlow();
		if (value != null) {
			if (value.equalsIgnoreCase("false")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A missing property gives -1. A non-integer value is not caught and throws
	 * NumberFormatException.
	 */
	public static Integer getMapperClusterCombinationLimit() {
		String combinationPropertyValue = NLPUtil.getPropertyValue("MAPPER_CLUSTER_COMBINATION_LIMIT");
		if(combinationPropertyValue == null) {
			return -1;
		}
		Integer combinatonLimit = Integer.parseInt(combinationPropertyValue);
		return combinatonLimit;
	}

	public static String getTrimmedValue(final String value) {
		return value.trim();
	}

	public static String joinStrings(final CharSequence delimiter, final CharSequence endDelimiter, final CharSequence... elements) {
		return joinStrings(delimiter, endDelimiter, Arrays.asList(elements));
	}

	/**
	 * The last element is joined with endDelimiter, all earlier ones with delimiter. Example: (",
	 * ", " and ", [a, b, c]) gives "a, b and c"; a single element is returned as is, and an empty
	 * iterable gives "". endDelimiter is cast to String, so passing another CharSequence type such
	 * as StringBuilder throws ClassCastException.
	 */
	public static String joinStrings(final CharSequence delimiter, final CharSequence endDelimiter, final Iterable<? extends CharSequence> elements) {
		final Iterator<? extends CharSequence> it = elements.iterator();
		final StringJoiner joiner = new StringJoiner(delimiter);
	    while (it.hasNext()) {
			final String value = it.next().toString();
			// The last element is attached with the end delimiter instead of the regular one
			if (!it.hasNext()) {
				final String joinedString = joiner.toString();
				// An empty joiner means this was the only element, so no end delimiter is added
				// before it.
				return joinedString.isEmpty() ? value : joinedString.concat((String) endDelimiter).concat(value);
			}
			joiner.add(value);
		}
	    return joiner.toString();
	}

	/**
	 * Splits on single spaces only after trimming, so repeated inner spaces produce empty tokens.
	 * Null or empty input gives an empty array.
	 */
	public static String[] splitByWhiteSpace(final String value) {
		if (value != null && value.length() > 0) {
			final String trimmedValue = RAZUtil.getTrimmedValue(value);
			return trimmedValue.split(" ");
		}
		return new String[0];
	}
	public static String[] splitByWhiteSpaceAndQuotes(final String value) {
		if (value != null && value.length() > 0) {
			List<String> tokenstemp=new ArrayList<>();
			// Single-quoted phrases stay one token, with the quotes removed
			Matcher m=Pattern.compile("([^']\\S*|'.+?')\\s*").matcher(value);
			while (m.find()) {
				tokenstemp.add(m.group(1).replace("'", ""));
			}
			return tokenstemp.toArray(new String[tokenstemp.size()]);
		}
		return new String[0];
	}

	/**
	 * Returns distinct column hints from the NER spans. A span whose type is itself a backup date
	 * column name is kept by type. A "format" span is kept as its standardized format, and only
	 * when one exists. A null span array gives an empty array. Order follows HashSet iteration and
	 * is not stable.
	 */
	public static String[] getDateCriteriaColumnName(final Span[] nerSpans, final String[] tokens) {
		final Set<String> probableColumnNames = new HashSet<String>();
		if (nerSpans != null) {
			for (Span nerSpan : nerSpans) {
				final String spanType = nerSpan.getType();
				if (InterpretationUtil.isBackupDatecolumn(spanType)) {
					probableColumnNames.add(spanType);
				} else if (spanType.equals("format")) {
					// The span end is exclusive, so end-1 is passed as the inclusive last token
					// index.
					final String formatType = TranslatorsUtil.getStandardizedFormat(NLPUtil.getTokenUsingStartAndEndIndex(nerSpan.getStart(), nerSpan.getEnd()-1, tokens));
					if (formatType != null) {
						probableColumnNames.add(formatType);
					}
				}
			}
		}
		return probableColumnNames.toArray(new String[probableColumnNames.size()]);
	}

	public static String convertToLowerCase(final String sourceString) {
		return sourceString.toLowerCase();
	}

	/**
	 * Any value other than "true", ignoring case, disables reordering; only a missing property
	 * uses the default.
	 */
	public static Boolean areEntitiesReorderingAllowed() {
		final String reorderingAllowed = NLPUtil.getPropertyValue("RAZ_ENTITIES_REORDERING_ALLOWED");
		if (reorderingAllowed != null) {
			return reorderingAllowed.equalsIgnoreCase("true");
		}
		return RAZConstants.RAZPROPERTY_ENTITIES_REORDERING_ALLOWED_DEFAULT;
	}

	public static String getRAZNerFactoryClassName() {
		String razNerFactoryClassName = "com.zoho.nlp.raz.features.CustomTokenNameFinderFactory";
		return razNerFactoryClassName;
	}

	public static String getDateDetectorNerFactoryClassName() {
		String dateDetectorNerFactoryClassName = "com.zoho.nlp.translation.translator.datedetector.features.CustomTokenNameFinderFactory";
		return dateDetectorNerFactoryClassName;
	}

	public static String getStringDetectorNerFactoryClassName() {
		String stringDetectorNerFactoryClassName = "com.zoho.nlp.translation.translator.stringcriteriadetector.features.StringCriteriaDetectorTokenNameFinderFactory";
		return stringDetectorNerFactoryClassName;
	}

	public static String getNumericDetectorNerFactoryClassName() {
		String numericDetectorNerFactoryClassName = "com.zoho.nlp.translation.translator.numericdetector.features.CustomTokenNameFinderFactory";
		return numericDetectorNerFactoryClassName;
	}
	
	public static String getRAZNerBioCodecClassName() {
		String razNerBioCodecClassName = "com.zoho.nlp.features.CustomBioCodec";
		return razNerBioCodecClassName;
	}

	/**
	 * Builds a new array of cloned entries; a null element throws NullPointerException.
	 */
	public static MetaDataInfo[] getClonedColumnDetails(MetaDataInfo[] columnDetailsArr) {
		List<MetaDataInfo> clonedColumnDetails = new ArrayList<MetaDataInfo>();
		for (MetaDataInfo columnDetails : columnDetailsArr) {
			clonedColumnDetails.add(columnDetails.clone());
		}
		return (MetaDataInfo[]) clonedColumnDetails.toArray(new MetaDataInfo[clonedColumnDetails.size()]);
	}

	/**
	 * A non-integer value is logged and the default is kept; the outer catch covers failures while
	 * reading the property.
	 */
	public static Integer getMaxCandidatesForFuzzyMatch() {
		Integer maxCandidates = RAZConstants.DEFAULT_MAX_CANDIDATES_FUZZY_MATCH;
		try {
			String property = NLPUtil.getPropertyValue("MAX_CANDIDATES_FUZZY_MATCH");
			if(property != null) {
				try {
					maxCandidates = Integer.parseInt(property);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Property value for MAX_CANDIDATES_FUZZY_MATCH is not integer", e);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception occured while getting max candidates for fuzzy match", e);
		}
		return maxCandidates;
	}

	/**
	 * A missing or non-integer value gives the default.
	 */
	public static Integer getMaxColumnsStartEndDate() {
		String value = NLPUtil.getPropertyValue("MAX_COLUMNS_START_END_TIME");
		if (value != null) {
			try {
				return Integer.parseInt(value);
			} catch (Exception e) {
				return RAZConstants.DEFAULT_COLUMNS_START_END_TIME;
			}
		}
		return RAZConstants.DEFAULT_COLUMNS_START_END_TIME;
	}


	public static void populateID(final Integer id, MetaDataInfo columnDetails) {
		setUniqueIDForMetaDataInformation(columnDetails, id);
	}


	/**
	 * Assigns the id to every entry before registering the array under that id in the collection.
	 */
	public static void populateID(final Integer id, final MetaDataInfo[] columnDetailsArr, final MetaDataCollection metaDataCollection) {
		setUniqueIDForMetaDataInformation(columnDetailsArr, id);
		metaDataCollection.set(id, columnDetailsArr);
	}

	public static void setUniqueIDForMetaDataInformation(final MetaDataInfo[] columnDetailsArr, final Integer uniqueID) {
		for (final MetaDataInfo columnDetails : columnDetailsArr) {
			setUniqueIDForMetaDataInformation(columnDetails, uniqueID);
		}
	}

	/**
	 * Null entries are skipped.
	 */
	public static void setUniqueIDForMetaDataInformation(final MetaDataInfo columnDetails, final Integer uniqueID) {
		if (columnDetails != null) {
			columnDetails.setUniqueID(uniqueID);
		}
	}


	/**
	 * Collects candidate columns for the criteria and stores them de-duplicated on qdCriteria. For
	 * each sub holder the dictionary-matched column phrase is looked up first. For date criteria,
	 * columns implied by the translated date text are looked up too. Only when nothing at all was
	 * found are the fixed backup date columns tried. The function tokens, related dimensions and
	 * related measures of a date criteria are always emptied, even when no column is found.
	 */
	public static void updateQDCriteriaWithColumns(final QDCriteria qdCriteria, final Long dbID, final Long clusterID) {
		List<MetaDataInfo> columnDetailsList = new ArrayList<MetaDataInfo>();
		final QDCriteria.QDCriteriaType qdCriteriaType = qdCriteria.getCriteriaType();
		final QDCriteriaSubHolder[] qdCriteriaSubHolders = qdCriteria.getQDCriteriaSubHolders();
		for (final QDCriteriaSubHolder qdCriteriaSubHolder : qdCriteriaSubHolders) {
			final String rawCriteria = RAZUtil.mergeStringArrToString(qdCriteriaSubHolder.getUserTokens());
			final Span orgCriteriaValSpan = qdCriteriaSubHolder.getCriteriaValSpan();
			// Criteria value span shifted to start at index 0
			final Span tempCriteriaValSpan = new Span(orgCriteriaValSpan.getStart()-orgCriteriaValSpan.getStart(), orgCriteriaValSpan.getEnd()-orgCriteriaValSpan.getStart(), orgCriteriaValSpan.getType());
			final Pair<Span,Span> columnEntitySpan = getColumnEntityUsingDictionary(tempCriteriaValSpan, (String) rawCriteria, (Long) dbID, (Long) clusterID);
			if (columnEntitySpan != null) {
				final Span criteriaColSpan = columnEntitySpan.getFirst();
				// Span ends are exclusive while the token helper takes an inclusive end index,
				// hence the -1.
				final String columnEntity = NLPUtil.getTokenUsingStartAndEndIndex(criteriaColSpan.getStart(), criteriaColSpan.getEnd()-1, qdCriteriaSubHolder.getUserTokens());
				final QDEntityInfo qdEntityInfo = new QDEntityInfo();
				qdEntityInfo.setTokens(RAZUtil.splitByWhiteSpace(columnEntity));
				final String searchString = DataModelUtil.arrayToString(qdEntityInfo.getTokens());
				final Span span = qdEntityInfo.getSpan();
				final MetaDataInfo[] metaDataInfoArr = RAZDataModelAPI.getMetaCandidatesByEntity(searchString, true, (span!=null)?span.getType():null, dbID, clusterID).getRankedMatches();
				qdEntityInfo.setMetaDataInformation(metaDataInfoArr);
				columnDetailsList.addAll(Arrays.asList(qdEntityInfo.getMetaDataInformation()));
			}
			if(qdCriteriaType == QDCriteria.QDCriteriaType.DATE_CRITERIA) {
				final TranslationEngine translationEngine = new TranslationEngine();
				final TranslationQueryDetails translationQueryDetails = translationEngine.translate(rawCriteria, TranslationEngine.TranslationType.DATE_CRITERIA);
				String[] backupColNamesUsingData = RAZUtil.getDateCriteriaColumnName(translationQueryDetails.getNERTags(), translationQueryDetails.getTokens());
				for(String backupColNamesUsingDatum:backupColNamesUsingData) {
					final QDEntityInfo qdEntityInfo = new QDEntityInfo();
					qdEntityInfo.setTokens(RAZUtil.splitByWhiteSpace(backupColNamesUsingDatum));
					final String searchString = DataModelUtil.arrayToString(qdEntityInfo.getTokens());
					final Span span = qdEntityInfo.getSpan();
					final MetaDataInfo[] metaDataInfoArr = RAZDataModelAPI.getMetaCandidatesByEntity(searchString, true, (span!=null)?span.getType():null, dbID, clusterID).getRankedMatches();
					qdEntityInfo.setMetaDataInformation(metaDataInfoArr);
					columnDetailsList.addAll(Arrays.asList(qdEntityInfo.getMetaDataInformation()));
				}
			}
		}
		if(qdCriteriaType == QDCriteria.QDCriteriaType.DATE_CRITERIA) {
			qdCriteria.emptyFunctionTokens();
			qdCriteria.emptyRelatedDimensions();
			qdCriteria.emptyRelatedMeasures();
		}

		// The backup date columns are a last resort; they are searched only when both earlier
		// passes added nothing.
		if(columnDetailsList.isEmpty() && qdCriteriaType == QDCriteria.QDCriteriaType.DATE_CRITERIA) {
			for(String probableDateColumn:InterpretationEngineConstants.BACKUP_DATE_COLUMNS) {
				final QDEntityInfo qdEntityInfo = new QDEntityInfo();
				qdEntityInfo.setTokens(RAZUtil.splitByWhiteSpace(probableDateColumn));
				final String searchString = DataModelUtil.arrayToString(qdEntityInfo.getTokens());
				final Span span = qdEntityInfo.getSpan();
				final MetaDataInfo[] metaDataInfoArr = RAZDataModelAPI.getMetaCandidatesByEntity(searchString, true, (span!=null)?span.getType():null, dbID, clusterID).getRankedMatches();
				qdEntityInfo.setMetaDataInformation(metaDataInfoArr);
				columnDetailsList.addAll(Arrays.asList(qdEntityInfo.getMetaDataInformation()));
			}
		}
		qdCriteria.setMetaDataInformation(getDeDuplicatedMetaDataInformation(columnDetailsList));
	}

	public static Set<ColumnType> getDimensionColumnTypes() {
		Set<ColumnType> dimensionColumnTypes = new LinkedHashSet<ColumnType>();
		dimensionColumnTypes.addAll(Arrays.asList(DataModelUtil.TEXT_COLUMNTYPES));
		dimensionColumnTypes.addAll(Arrays.asList(DataModelUtil.DATE_COLUMNTYPES));
		return dimensionColumnTypes;
	}

	public static Set<ColumnType> getMeasureColumnTypes() {
		Set<ColumnType> measureColumnTypes = new LinkedHashSet<ColumnType>();
		measureColumnTypes.addAll(Arrays.asList(DataModelUtil.NUMBER_COLUMNTYPES));
		measureColumnTypes.addAll(Arrays.asList(DataModelUtil.PERCENTAGE_COLUMNTYPES));
		return measureColumnTypes;
	}
	
	public static Set<Datatype > getDimensionDatatypes() {
		final Set<Datatype > dimensionColumnTypes = new LinkedHashSet<Datatype >();
		dimensionColumnTypes.addAll(Arrays.asList(TEXT_SCALAR_DATATYPES));
		dimensionColumnTypes.addAll(Arrays.asList(DATE_SCALAR_DATATYPES));
		return dimensionColumnTypes;
	}
	
	public static Set<Datatype > getDateDimensionDatatypes() {
		final Set<Datatype > dimensionColumnTypes = new LinkedHashSet<Datatype >();
		dimensionColumnTypes.addAll(Arrays.asList(DATE_SCALAR_DATATYPES));
		return dimensionColumnTypes;
	}
	
	public static Set<Datatype > getTextDimensionDatatypes() {
		final Set<Datatype > dimensionColumnTypes = new LinkedHashSet<Datatype >();
		dimensionColumnTypes.addAll(Arrays.asList(TEXT_SCALAR_DATATYPES));
		return dimensionColumnTypes;
	}

	public static Set<Datatype> getMeasureDatatypes() {
		final Set<Datatype> measureColumnTypes = new LinkedHashSet<Datatype>();
		measureColumnTypes.addAll(Arrays.asList(NUMERIC_SCALAR_DATATYPES));
		measureColumnTypes.addAll(Arrays.asList(PERCENTAGE_SCALAR_DATATYPES));
		return measureColumnTypes;
	}
	public static Set<Datatype> getNumberMeasureDatatypes() {
		final Set<Datatype> measureColumnTypes = new LinkedHashSet<Datatype>();
		measureColumnTypes.addAll(Arrays.asList(NUMERIC_SCALAR_DATATYPES));
		return measureColumnTypes;
	}
	public static Set<Datatype> getPercentMeasureDatatypes() {
		final Set<Datatype> measureColumnTypes = new LinkedHashSet<Datatype>();
		measureColumnTypes.addAll(Arrays.asList(PERCENTAGE_SCALAR_DATATYPES));
		return measureColumnTypes;
	}

	/**
	 * Each check builds a new set on every call.
	 */
	public static Boolean isEntityTypeMeasure(ColumnType columnType) {
		return getMeasureColumnTypes().contains(columnType);
	}

	public static Boolean isEntityTypeDimension(ColumnType columnType) {
		return getDimensionColumnTypes().contains(columnType);
	}

	public static Boolean isEntityScalarTypeMeasure(final Datatype datatype) {
		return getMeasureDatatypes().contains(datatype);
	}
	
	public static Boolean isEntityScalarTypeDimension(final Datatype datatype) {
		return getDimensionDatatypes().contains(datatype);
	}
	
	public static Boolean isEntityScalarTypeText(final Datatype datatype) {
		return getTextDimensionDatatypes().contains(datatype);
	}
	
	public static Boolean isEntityScalarTypeDate(final Datatype datatype) {
		return getDateDimensionDatatypes().contains(datatype);
	}
	
	public static Boolean isEntityScalarTypePercent(final Datatype datatype) {
		return getPercentMeasureDatatypes().contains(datatype);
	}
	
	public static Boolean isEntityScalarTypeNumeric(final Datatype datatype) {
		return getNumberMeasureDatatypes().contains(datatype);
	}
	
	public static Boolean isColumnEntity(final String entity) {
		if(TemplateConstants.COLUMN_ENTITIES_SET.contains(entity)) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

}
