package com.zoho.nlp.raz.util;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.datamodel.DataModelConstants;
import com.zoho.nlp.resource.NLPResource;
import com.zoho.nlp.resource.NLPResourceManager;
import com.zoho.nlp.stats.StatsPushInterface;
import com.zoho.nlp.util.NLPUtil;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

import org.json.JSONArray;

public class RAZUtil {

	private static final Logger LOGGER = Logger.getLogger(RAZUtil.class.getName());
	
	public static Boolean isNLPReportsInTestingMode() throws IOException {
		String isTestingMode = null;
		if (isTestingMode==null) {
			isTestingMode = NLPUtil.getPropertyValue("REPORTS_NLP_TESTING_MODE");
		}
		if(isTestingMode != null) {
			// This comparison is case-sensitive, unlike Boolean.valueOf, so "TRUE" or "True"
			// counts as FALSE.
			if(isTestingMode.equals("true")) {
				return Boolean.TRUE;
			}else {
				return Boolean.FALSE;
			}
		}
		return Boolean.FALSE;
	}
	
	public static Boolean isNLPConversationEnabledForUser(String emailId) {
		try {
			String nlpUserListStr = NLPUtil.getPropertyValue("nlp.conversation.userslist");
			// The match is a plain substring test on the raw property text, so any id that appears
			// inside the list string counts as enabled. A missing property or a null emailId
			// throws, which is caught, so the result is FALSE.
			return nlpUserListStr.contains(emailId);
		}catch(Exception ex) {
			
		}
		return Boolean.FALSE;
	}
	//NDFA
	public static String getNDFATransitionTablePath() throws NLPException {
		// Relative paths in the properties are resolved against the base path of the current NLP
		// resource. The same pattern is used by the model path getters below.
		String relativePath = NLPUtil.getPropertyValue("NDFA_TRANSITION_FILE_PATH");
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
	}

	public static String getNLPReportsTestCasesPath() throws NLPException {
		return NLPUtil.getCanonicalPathForAppProp("REPORTS_NLP_TESTCASES_FILE_PATH");
	}

	public static String getNLPReportsAutoSuggestTestCasesPath() throws NLPException {
		return NLPUtil.getCanonicalPathForAppProp("REPORTS_NLP_AUTOSUGGEST_TESTCASES_FILE_PATH");
	}
	
	public static StatsPushInterface getStatsPushClass() {
		try {
			String statsPushClass = NLPUtil.getPropertyValue("RAZ_STATSPUSH_CLASS_TYPE");
			if(statsPushClass == null) {
				return null;
			}
			// The named class must have an accessible no-argument constructor and implement
			// StatsPushInterface. A missing class, a failed construction or a failed cast is
			// logged, and the method returns null, just as it does when the property is unset.
			return (StatsPushInterface) Class.forName(statsPushClass).newInstance();
		}
		catch(Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception occured while getting the statsPushClass", exception);
		}
		return null;
	}
	
	/**
	 *  if this is true, then it applies the criteria displayed as implicit date_criteria
	 *  as part of the query.
	 *        
	 * @return TRUE when the property is set to "true", FALSE otherwise
	 */
	public static Boolean useImplicitDateCriteriaForDateFunction() {
		String useStaticCriteria = null;
		if(useStaticCriteria == null) {
			useStaticCriteria = NLPUtil.getPropertyValue("APPLY_IMPLICITDATECRITERIA_FOR_DATEFUNCTION");
		}
		if(useStaticCriteria != null) {
			// The match is case-sensitive, and a missing property gives FALSE.
			if(useStaticCriteria.equals("true")) {
				return Boolean.TRUE;
			}else {
				return Boolean.FALSE;
			}
		}
		return Boolean.FALSE;
	}
	
	public static String getPathToTempDir() throws NLPException, IOException {
		String pathToWebInf = NLPUtil.getCanonicalPathToWEBINFDir();
		// The directory is created under the WEB-INF directory on first use. mkdir creates only
		// this last level, and its result is not checked, so the canonical path is returned either
		// way.
		File file = new File(pathToWebInf, "TrainingTempDir");
		
		if(!file.exists()) {
			file.mkdir();
		}
		String path = file.getCanonicalPath();
		return path;
	}

	public static String getPathToNERModel() throws NLPException {
		String relativePath = NLPUtil.getPropertyValue("NER_MODEL_GENERAL");
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
	}

	public static String getPathToDateDetectorConstantEntitiesDictFile() throws NLPException {
		String relativePath = NLPUtil.getPropertyValue("DATE_DETECTOR_CONSTANT_DICTIONARY_FILE");
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
	}
	
	public static String getPathToAutoSuggestCreamyModel() throws NLPException {
		String relativePath = NLPUtil.getPropertyValue("RAZ_CREAMY_AUTOSUGGEST_MODEL");
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
	}

	public static String getPathToAutoSuggestNonCreamyModel() throws NLPException {
		String relativePath = NLPUtil.getPropertyValue("RAZ_NONCREAMY_AUTOSUGGEST_MODEL");
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
	}

	public static String getPathToAutoSuggestBackupModel() throws NLPException {
		String relativePath = NLPUtil.getPropertyValue("RAZ_BACKUP_AUTOSUGGEST_MODEL");
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
	}
	
	public static String getPathToTranslationDateCriteriaNERModel() throws NLPException {
		String relativePath = NLPUtil.getPropertyValue("TRANSLATION_NER_MODEL_DATE");
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
	}
	
	public static String getPathToTranslationMultiDateCriteriaNERModel() throws NLPException {
		String relativePath = NLPUtil.getPropertyValue("TRANSLATION_NER_MODEL_MULTIDATECRITERIA");
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
	}
	
	public static String getPathToTranslationMultiCriteriaNERModel() throws NLPException {
		String relativePath = NLPUtil.getPropertyValue("TRANSLATION_NER_MODEL_MULTICRITERIA");
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
	}
	
	public static String getPathToTranslationNumericCriteriaNERModel() throws NLPException {
		String relativePath = NLPUtil.getPropertyValue("TRANSLATION_NER_MODEL_NUMERICCRITERIA");
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
	}

	public static String getPathToTranslationDateCriteriaChunkerModel() throws NLPException {
		String relativePath = NLPUtil.getPropertyValue("TRANSLATION_CHUNKER_MODEL_DATE");
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
	}
		
	public static String getPathToTranslationMultiDateCriteriaChunkerModel() throws NLPException {
		String relativePath = NLPUtil.getPropertyValue("TRANSLATION_CHUNKER_MODEL_MULTIDATECRITERIA");
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
	}
	
	public static String getPathToTranslationNumericCriteriaChunkerModel() throws NLPException {
		String relativePath = NLPUtil.getPropertyValue("TRANSLATION_CHUNKER_MODEL_NUMERICCRITERIA");
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
	}
	
	public static String getPathToUnbiasedNERModel() throws NLPException {
		String relativePath = NLPUtil.getPropertyValue("NER_MODEL_GENERAL_UNBIASED");
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
	}
	
	public static String getPathToDateDetectorNERModel() throws NLPException {
		String relativePath = NLPUtil.getPropertyValue("DATE_DETECTOR_NER_MODEL");
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
	}
	
	public static String getPathToStringDetectorNERModel() throws NLPException {
		String relativePath = NLPUtil.getPropertyValue("STRING_DETECTOR_NER_MODEL");
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
	}

	public static String getPathToNumericDetectorNERModel() throws NLPException {
		String relativePath = NLPUtil.getPropertyValue("NUMERIC_DETECTOR_NER_MODEL");
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
	}
	
	public static String getPathToPOSModel() throws NLPException {
		String relativePath = NLPUtil.getPropertyValue("POS_MODEL");
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
	}
	
	public static String getNERModelType() {
		String modelType = NLPUtil.getPropertyValue("NERMODEL_TYPE");
		// "NORMAL" is the model type used when NERMODEL_TYPE is not configured.
		if(modelType == null) return "NORMAL";
		return modelType;
	}
	
	
	/**
	 * This returns the path to the Custom Feature XML which is given in the application properties
	 * 
	 * @return customFeatureXML
	 * @throws NLPException
	 */
	public static String getPathToCustomFeatureXML() throws NLPException {
		return NLPUtil.getCanonicalPathForAppProp("CUSTOM_FEATURE_XML");
	}

	public static String getPathToDateDetectorCustomFeatureXML() throws IOException{
		// The raw property value is returned as written, with no resolution against any base path.
		// This also holds for the string and numeric detector XML getters.
		String pathToCustomFeatureXMLFile = NLPUtil.getPropertyValue("DATE_DETECTOR_CUSTOM_FEATURE_XML");
		return pathToCustomFeatureXMLFile;
	}

	public static String getPathToStringDetectorCustomFeatureXML() throws IOException{
		String pathToCustomFeatureXMLFile = NLPUtil.getPropertyValue("STRING_DETECTOR_CUSTOM_FEATURE_XML");
		return pathToCustomFeatureXMLFile;
	}

	public static String getPathToNumericDetectorCustomFeatureXML() throws IOException{
		String pathToCustomFeatureXMLFile = NLPUtil.getPropertyValue("NUMERIC_DETECTOR_CUSTOM_FEATURE_XML");
		return pathToCustomFeatureXMLFile;
	}
	
	/**
	 * Returns umbcData file Path 
	 * @return umbcData file Path
	 * @throws NLPException
	 */
	public static String getPathToUmbcData() throws NLPException {
		return NLPUtil.getCanonicalPathForAppProp("PATH_TO_UMBC_DATA");
	}
	
	public static Integer getEditDistance() {
		String editDistanceKey = NLPUtil.getPropertyValue("EDIT_DISTANCE");
		if(editDistanceKey != null) {
			// A non-numeric value throws NumberFormatException to the caller. Only an unset
			// property falls back to 0.
			return Integer.parseInt(editDistanceKey);
		}
		return 0;
	}

	public static Boolean isCheckinEnabled() {
		// An unset property becomes FALSE, since Boolean.valueOf(null) is false. The match on
		// "true" ignores case.
		return Boolean.valueOf(NLPUtil.getPropertyValue("IS_TRAINING_FILE_CHECKIN_ENABLED"));
	}

	public static String getCheckInScript() throws IOException {
		return NLPUtil.getPropertyValue("CHECKIN_FILE");
	}

	public static String getTargetAddress() throws IOException {
		return NLPUtil.getPropertyValue("TARGET_ADDRESS");
	}

	public static String getCheckinLogFilePath() throws IOException {
		return NLPUtil.getPropertyValue("CHECKIN_LOGFILE");
	}
	

	
	/**
	 * Returns similarCriteria File Path
	 * @return similarCriteria File Path
	 * @throws NLPException
	 */
	public static String getPathToSimilarCriteria() throws NLPException {
		return NLPUtil.getCanonicalPathForAppProp("SIMILAR_CRITERIA_PATH");
	}
	
	/**
	 * Get the pattern limit for suggesting different format of each pattern
	 * @return the configured pattern limit
	 */
	public static Integer getSimpleNLGPatternLimit() {
		// There is no default here: an unset or non-numeric PATTERN_LIMIT throws
		// NumberFormatException.
		return Integer.valueOf(NLPUtil.getPropertyValue("PATTERN_LIMIT"));
	}
	
	


	/**
	 * Get the path of Lex entities Data file
	 * @return path of the Lex entities Data file
	 * @throws NLPException
	 */
	public static String getPathToLexData() throws NLPException {
		
		return NLPUtil.getCanonicalPathForAppProp("LEXDATA");
	}

	public static Double getDimensionDictProb() {
		String value = NLPUtil.getPropertyValue("NER_DICTIONARY_DIMENSION_PROB");
		if(value != null) {
			// An unparsable value is ignored, and the default dimension probability is used
			// instead.
			try {
				return Double.valueOf(value);
			}catch(Exception ex) {
				
			}
		}
		return DataModelConstants.DEFAULT_DIMENSION_DICTIONARY_PROB;
	}

	public static Double getMeasureDictProb() {
		String value = NLPUtil.getPropertyValue("NER_DICTIONARY_MEASURE_PROB");
		if(value != null) {
			// An unparsable value is ignored, and the default measure probability is used instead.
			try {
				return Double.valueOf(value);
			}catch(Exception ex) {
				
			}
		}
		return DataModelConstants.DEFAULT_MEASURE_DICTIONARY_PROB;
	}
	
	/**
	 * Get the threshold limit for the queries that has combination columns and column list resource 
	 * @return the configured threshold, or the default one when missing or invalid
	 */
	public static Integer getMapperCombThresholdLimit(){
		// A non-integer value is caught by the outer handler and also yields the default
		// threshold.
		try {
			String defaultValue = NLPUtil.getPropertyValue("NLP_MAPPER_COMBINATION_THRESHOLD");
			if(defaultValue != null) {
				return Integer.valueOf(defaultValue);
			}
			return RAZConstants.DEFAULT_MAX_MAPPER_COMBINATIONS_THRESHOLD;
		}
		catch(Exception e) {
			return RAZConstants.DEFAULT_MAX_MAPPER_COMBINATIONS_THRESHOLD;
		}
	}

	
	public static Double getCriteriaProb() {
		// This reads the same NER_DICTIONARY_MEASURE_PROB property as getMeasureDictProb. The
		// constant default applies only when the property is unset, and a non-numeric value throws
		// NumberFormatException here.
		String nerMeasureDictProbKey = NLPUtil.getPropertyValue("NER_DICTIONARY_MEASURE_PROB");
		if(nerMeasureDictProbKey != null) {
			Double nerMeasureDictProb = Double.valueOf(nerMeasureDictProbKey);
			return nerMeasureDictProb;
		}
		return DataModelConstants.DEFAULT_CRITERIA_DICTIONARY_PROB;
	}
	
	public static Boolean canUseReportsColumnData() throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		String value = 	NLPUtil.getPropertyValue("reports.nlp.can.use.data");
		try {
			if(value != null) {
				// Boolean.valueOf gives TRUE only for "true" in any letter case. Every other text
				// gives FALSE.
				return Boolean.valueOf(value);
			}
			return Boolean.FALSE;
		}catch(Exception ex) {
			
		}
		return Boolean.FALSE;
	}

	public static Boolean canUseReportsColumnDataForAutoSuggestValidation() {
		String value = 	NLPUtil.getPropertyValue("reports.nlp.can.use.data.autosuggestvalidation");
		try {
			if(value != null) {
				// The parse is case-insensitive, and any text other than "true" gives FALSE.
				return Boolean.valueOf(value);
			}
			return Boolean.FALSE;
		}catch(Exception ex) {
			
		}
		return Boolean.FALSE;
	}

	public static String getColumnDataRequestImplClass() {
		return NLPUtil.getPropertyValue("COLUMNVALUES_CLASS");
	}
	
	public static String getDataModelVersion() {
		return NLPUtil.getPropertyValue("DATAMODEL_VERSION");
	}
	
	public static String getDataModelRequestImplClass() {
		return NLPUtil.getPropertyValue("DATAMODEL_CREATOR_IMPL");
	}
	
	public static String getRankingEngineMultiThreadFlow() {
		return NLPUtil.getPropertyValue("RANKING_ENGINE_MULTITHREADFLOW_ENABLED");
	}
	public static String isNewRankingEngineImplEnabled() {
		return NLPUtil.getPropertyValue("RANKING_ENGINE_IMPL");
	}

	/**
	 * Get the enabled flow of narration engine.
	 * @return the configured property value
	 */
	public static String getNarrationEngineFlow() {
		return NLPUtil.getPropertyValue("NARRATION_ENGINE_NEW_FLOW_ENABLED");
	}
	
	public static String getPathToChunkerModel() throws NLPException {
		String relativePath = NLPUtil.getPropertyValue("CHUNKER_MODEL");
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
	}
	
	public static String getPathToUnbiasedChunkerModel() throws NLPException {
		String relativePath =  NLPUtil.getPropertyValue("CHUNKER_MODEL_UNBIASED");
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
	}
	
	public static String getPathToExplicitChunkerModel() throws NLPException {
		String relativePath =  NLPUtil.getPropertyValue("EXPLICIT_CHUNKER_MODEL");
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
	}

	public static String getPathToIntegratedDBQuerySuggestionTemplates ()throws NLPException {
		String relativePath =  NLPUtil.getPropertyValue("RAZ_INTEGRATED_QUERY_SUGGESTION_TEMPLATE_FILE_PATH");
		// These templates are resolved with the one-argument getFullPath, not against the NLP
		// resource base path as the non-integrated templates are. The result is null when the
		// property is unset.
		if(relativePath != null){
			return NLPUtil.getFullPath(relativePath);
		}

		return null;
	}

	public static String getPathToIntegratedDBQuerySuggestionTemplatesXML ()throws NLPException {
		String relativePath =  NLPUtil.getPropertyValue("RAZ_INTEGRATED_QUERY_SUGGESTION_TEMPLATE_XML_FILE_PATH");
		// This is resolved the same way as the integrated CSV templates. The result is null when
		// the property is unset.
		if(relativePath != null){
			return NLPUtil.getFullPath(relativePath);
		}

		return null;
	}

	/**
	 * Get the path of query suggestion templates under the NLP resource base path
	 * @return the full path, or null when the property is not set
	 * @throws NLPException
	 */
	public static String getPathToQuerySuggestionTemplates() throws NLPException {
		String relativePath = NLPUtil.getPropertyValue("RAZ_QUERY_SUGGESTION_TEMPLATE_FILE_PATH");
		// The resource is looked up only when the property is set, and an unset property gives
		// null rather than an error.
		if(relativePath != null) {
			NLPResource nlpResource = NLPResourceManager.getNLPResource();
			return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
		}
		return null;
	}

	/**
	 * Get the path of query suggestion templates XML under the NLP resource base path
	 * @return the full path, or null when the property is not set
	 * @throws NLPException
	 */
	public static String getPathToQuerySuggestionTemplatesXML() throws NLPException {
		String relativePath = NLPUtil.getPropertyValue("RAZ_QUERY_SUGGESTION_TEMPLATE_XML_FILE_PATH");
		if(relativePath != null) {
			NLPResource nlpResource = NLPResourceManager.getNLPResource();
			return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
		}
		return null;
	}

	// The property may hold several comma separated template paths
	public static String[] getPathToAllQuerySuggestionTemplates() throws NLPException {
		String [] filePaths = null;
		String file1Path = NLPUtil.getPropertyValue("RAZ_QUERY_SUGGESTION_TEMPLATE_FILE_PATH");
		if(file1Path != null) {
			NLPResource nlpResource = NLPResourceManager.getNLPResource();
			// The paths are split on bare commas with no trimming, so spaces around a comma stay
			// in each relative path. Each part is resolved against the resource base path on its
			// own. The result is null when the property is unset.
			filePaths = file1Path.split(",");
			for (int i = 0; i < filePaths.length; i++) {
				filePaths[i] = NLPUtil.getFullPath(filePaths[i],nlpResource.getBasePath());
			}
		}
		
		return filePaths;
	}
	
	/**
	 * Get the path of keywords of columnTypeFinder under the NLP resource base path
	 * @return the full path of the keywords file
	 * @throws NLPException
	 */
	public static String getPathToColumnTypeFinderKeywords() throws NLPException {
		String relativePath = NLPUtil.getPropertyValue("SCALARIDENTIFIER_KEYWORDS_FILE_PATH");
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
	}
	
	public static String getPathToGeoData() throws NLPException {
		String relativePath =  NLPUtil.getPropertyValue("SCALARIDENTIFIER_GEODATA");
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		return NLPUtil.getFullPath(relativePath,nlpResource.getBasePath());
	}

	public static String getPathToWordnetDictionary() throws IOException {
		return NLPUtil.getPropertyValue("WORDNET_PATH");
	}
	
	public static String getPathToChunkerModelImplClass() {
		return NLPUtil.getPropertyValue("CHUNKER_TYPE");
	}
	
	/**
	 * Method to get the formatted string to be logged
	 * @param spanArr the Span array
	 * @param tokens String array of the tokenized query
	 * @return String containing the full query with spans being appropriately tagged
	 */
	public static String getLoggerString(Span[] spanArr, String[] tokens) {
		// Spans must be sorted by start and must not overlap. A span that starts before the tokens
		// already written gets no leading tokens, and its inner loop only writes the tokens still
		// left before its end.
		StringBuilder loggerStr = new StringBuilder();
		// The "#.00" pattern always prints two decimals but drops a zero integer part, so a
		// probability of 0.876 prints as ".88".
		DecimalFormat formatter = new DecimalFormat("#.00"); 
		int tokenCounter = 0;
		// For the tokens [show, sales, by, region] and one span (1,2,"M",0.876), the result is
		// "show <start(.88):M> sales <end> by region " with a trailing space.
		for(Span span : spanArr) {
			int start = span.getStart();
			int end = span.getEnd();
			String label = span.getType();
			double prob = span.getProb();
			
			for(; tokenCounter<start; tokenCounter++) {
				loggerStr.append(tokens[tokenCounter]).append(" ");
			}
			loggerStr.append("<start(").append(formatter.format(prob)).append("):").append(label).append("> ");
			for(; tokenCounter<end; tokenCounter++) {
				loggerStr.append(tokens[tokenCounter]).append(" ");
			}
			loggerStr.append("<end> ");
		}
		// This writes the tokens after the last span, or every token when spanArr is empty.
		for(; tokenCounter<tokens.length; tokenCounter++) {
			loggerStr.append(tokens[tokenCounter]).append(" ");
		}
		return loggerStr.toString();
	}
	
	/**
	 * Method to get the formatted string to be logged
	 * @param strArr String array
	 * @param doubleArr double arr
	 * @return String with each string followed by its value in brackets, or null when the lengths differ
	 */
	public static String getLoggerString(String [] strArr, double[] doubleArr) {
		StringBuilder loggerStr = new StringBuilder();
		// When the lengths differ, a warning is logged and null is returned, not a partial string.
		if (strArr.length==doubleArr.length) {
			for(int i=0;i<strArr.length;i++) {
				loggerStr.append(strArr[i]).append("(").append(doubleArr[i]).append(")").append(" ");
			}
			return loggerStr.toString().trim();
		}
		else {
			LOGGER.log(Level.WARNING, "String array and double array have different lengths.");
			return null;
		}
	}
	
	/**
	 * Utility method to check if a value is present in the array
	 * @param <T> the type of the array elements
	 * @param value the value to be checked in the array
	 * @param arr the array to check for the value
	 * @return Boolean TRUE when the value is in the array and FALSE otherwise
	 */
	public static <T> Boolean isValueInArray(T value, T[] arr) {
		// A null value throws NullPointerException as soon as arr has any element. Null elements
		// inside arr are skipped safely, since equals(null) is false. A null arr throws.
		for(T valueInArr : arr) {
			if(value.equals(valueInArr)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Utility method to convert an array to a JSON array
	 * @param <T> The data type of the elements of the input array
	 * @param valueArr The array to be converted to a JSON array
	 * @return The created JSONArray or null in case of an empty or null input array
	 */
	public static <T> JSONArray getJSONArrForArray(T[] valueArr){
		// An empty array gives null, not an empty JSONArray, so callers must check for null in
		// both cases.
		if(valueArr !=null && valueArr.length>0) {
			JSONArray jsonArr = new JSONArray();
			for(T value : valueArr) {
				jsonArr.put(value);
			}
			return jsonArr;
		}
		return null;
	}
	
}
