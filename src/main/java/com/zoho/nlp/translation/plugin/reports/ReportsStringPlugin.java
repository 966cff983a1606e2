/*
 * Builds report filters from string criteria and resolves criterion text against a column's stored
 * values. getStringType tells country names and email addresses apart from other text, and
 * pluginOperation wraps each string criterion in an included filter. The boolean helpers read a
 * column's distinct values through ColumnDataAPI and, when nothing there matches and NLPUtil
 * allows it, fall back to configured default true and false values. isBooleanDataTrue decides
 * which default applies by matching the text against fixed true and false patterns.
 * getStringCriteria maps text to a matching distinct value of the column.
 */
package com.zoho.nlp.translation.plugin.reports;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.datamodel.data.ColumnData;
import com.zoho.nlp.datamodel.data.ColumnDataAPI;
import com.zoho.nlp.datamodel.data.ColumnDataUtil;
import com.zoho.nlp.datamodel.data.StringColumnData;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.translation.datastructure.string.StringCriteria;
import com.zoho.nlp.translation.datastructure.string.StringIndvCriteria;
import com.zoho.nlp.translation.translator.util.TranslatorsUtil;
import com.zoho.nlp.util.NLPDefaultConstants;
import com.zoho.nlp.util.NLPUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import opennlp.tools.namefind.RegexNameFinder;
import opennlp.tools.util.Span;

public class ReportsStringPlugin {
	public enum StringType{
		CONTINENT,
		COUNTRY,
		STATE,
		CITY,
		EMAIL_ID,
		PERSON_NAME,
		UNKNOWN;
	}
	
	/**
	 * Only COUNTRY, EMAIL_ID or UNKNOWN come back from here, and text that passes both checks
	 * counts as a country because that check runs first.
	 */
	public static StringType getStringType(String rawData){
		
		Boolean country = TranslatorsUtil.isCountry(rawData);
		if(country){
			return StringType.COUNTRY;
		}
		Boolean emailID = TranslatorsUtil.isEmailID(rawData);
		if(emailID){
			return StringType.EMAIL_ID;
		}
		return StringType.UNKNOWN;	
	}

	/**
	 * Set once in the static block below; static initialisation runs in text order, so the pattern
	 * fields declared above exist before the finder is built.
	 */
	private static RegexNameFinder booleanCategories = null;
	public static final String BOOLEAN_TRUE_CATEGORY = "true";
	public static final String BOOLEAN_FALSE_CATEGORY = "false";
	public static final Pattern BOOLEAN_TRUE_CATEGORY_PATTERN1 = Pattern.compile("true");
	public static final Pattern BOOLEAN_TRUE_CATEGORY_PATTERN2 = Pattern.compile("yes");
	public static final Pattern BOOLEAN_TRUE_CATEGORY_PATTERN3 = Pattern.compile("1");
	public static final Pattern BOOLEAN_FALSE_CATEGORY_PATTERN1 = Pattern.compile("false");
	public static final Pattern BOOLEAN_FALSE_CATEGORY_PATTERN2 = Pattern.compile("no");
	public static final Pattern BOOLEAN_FALSE_CATEGORY_PATTERN3 = Pattern.compile("0");
	public static final Pattern[] BOOLEAN_TRUE_CATEOGRY_PATTERNS = new Pattern[] { BOOLEAN_TRUE_CATEGORY_PATTERN1, BOOLEAN_TRUE_CATEGORY_PATTERN2, BOOLEAN_TRUE_CATEGORY_PATTERN3 }; 
	public static final Pattern[] BOOLEAN_FALSE_CATEOGRY_PATTERNS = new Pattern[] { BOOLEAN_FALSE_CATEGORY_PATTERN1, BOOLEAN_FALSE_CATEGORY_PATTERN2, BOOLEAN_FALSE_CATEGORY_PATTERN3 }; 

	static {
		HashMap<String, Pattern[]> trueCategoryPatternMap = new HashMap<>();
		trueCategoryPatternMap.put(BOOLEAN_TRUE_CATEGORY, BOOLEAN_TRUE_CATEOGRY_PATTERNS);
		trueCategoryPatternMap.put(BOOLEAN_FALSE_CATEGORY, BOOLEAN_FALSE_CATEOGRY_PATTERNS);
		
		booleanCategories = new RegexNameFinder(trueCategoryPatternMap);
	}
	
	/**
	 * Every filter built by pluginOperation carries these two labels.
	 */
	String function = "actual";
	String criteriaType = "individualvalues";

	
	public ReportsFilter[] pluginOperation(StringCriteria stringCriteria) {    

		List<ReportsFilter> reportsFilterList = new ArrayList<>();
		StringIndvCriteria[] stringIndvCriteria = stringCriteria.getStringCriteria();
		
		// A null criteria array yields an empty array rather than null.
		if (stringIndvCriteria == null) {
			return reportsFilterList.toArray(new ReportsFilter[reportsFilterList.size()]);
		}
		
		for (StringIndvCriteria stringIndvCriterion : stringIndvCriteria) { 
				// Each criterion becomes one included filter in input order; its text is used as
				// given, without matching against column data.
				ReportsFilter reportsFilter = new ReportsFilter(function, criteriaType, stringIndvCriterion.getStringValue(), Boolean.TRUE );
				reportsFilterList.add(reportsFilter);
		}

		return reportsFilterList.toArray(new ReportsFilter[reportsFilterList.size()]);
	}
	
	/**
	 * Get Boolean type column data in clustre based on NLP Query Criteria
	 * @param criteriaValue
	 * @param columnDetails
	 * @return Boolean data available in data base for the criteriaValue
	 */
	public static String getBooleanColumnData(String criteriaValue, MetaDataInfo columnDetails, Long dbID, Long clusterId) throws InstantiationException, IllegalAccessException, Exception{
		String booleanValue = null;
		ColumnData columnData = ColumnDataAPI.getColumnData( new IDHolder( columnDetails.getClusterID(), columnDetails.getTableID(), columnDetails.getColumnID()), dbID, clusterId);
		// Only a string column with distinct values is matched against; any other case goes
		// straight to the default fallback.
		if(columnData != null && columnData instanceof StringColumnData){
			StringColumnData stringColumnData = (StringColumnData)columnData;
			String distinctData[] = stringColumnData.getDistinctData();
			if(distinctData!=null && distinctData.length > 0){
				booleanValue =  ColumnDataUtil.getMatchedData(distinctData, criteriaValue);
			}
			
		}
		
		// The fallback runs when nothing matched or there was no data; for example "Yes" gives the
		// default true value, while text matching neither pattern set leaves the result null.
		if(booleanValue == null && NLPUtil.canUseDefaultValuesForBooleanColumn()){
			Boolean isBooleanTrue = isBooleanDataTrue( criteriaValue);
			if(isBooleanTrue != null){
				if(isBooleanTrue.booleanValue()){
					booleanValue = NLPUtil.getDefaultBooleanTrueValue();
				}else{
					booleanValue = NLPUtil.getDefaultBooleanFalseValue();
				}
			}
		}
		
		return booleanValue;
	}
	
	/**
	 * Get True value of a boolean in data base. 
	 * For boolean true column These values are considered BOOLEAN_POSITIVE_VALUES  defined in NLPDefaultConstants
	 * @param columnDetails
	 * @param dbID
	 * @return
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws Exception
	 */
	public static String getBooleanTrueValue(MetaDataInfo columnDetails, Long dbID, Long clusterId) throws InstantiationException, IllegalAccessException, Exception{
		String booleanValue = null;
		ColumnData columnData = ColumnDataAPI.getColumnData( new IDHolder( columnDetails.getClusterID(), columnDetails.getTableID(), columnDetails.getColumnID()), dbID, clusterId);
		if(columnData != null && columnData instanceof StringColumnData){
			StringColumnData stringColumnData = (StringColumnData)columnData;
			String distinctData[] = stringColumnData.getDistinctData();
			if(distinctData!=null && distinctData.length > 0){
				// Positive values are tried in the constant's order and the first one found in the
				// column wins.
				for(String booleanPosVal : NLPDefaultConstants.BOOLEAN_POSITIVE_VALUES){
					booleanValue =  ColumnDataUtil.getMatchedData(distinctData, booleanPosVal);
					if(booleanValue != null){
						break;
					}
				}
				
				// Returns here even when nothing matched, so with distinct data present the
				// default true value is never used.
				return booleanValue;
			}
			
		}
		
		// Reached only when the column is not a string column or has no distinct values.
		if(NLPUtil.canUseDefaultValuesForBooleanColumn()){
			return NLPUtil.getDefaultBooleanTrueValue();
		}
		
		return null;
	}
	
	
	/**
	 * Tells whether the given data denotes a true or a false value
	 * @param data
	 * @return TRUE or FALSE, or null when the data denotes neither
	 */
	public static Boolean isBooleanDataTrue(String data){
		
		if(data != null){
				// Lowercasing is needed because every pattern is lower case; for example "YES"
				// becomes "yes" and matches the true set.
				String lowerCasedData = data.toLowerCase();
				Span[] querySpans = booleanCategories.find( lowerCasedData);
				Span bestSpan = TranslatorsUtil.getBestSpan(querySpans);
				
				// No span means the text matched neither set, so the answer is null, not false.
				if(bestSpan == null){
					return null;
				}
				
				String spanType = bestSpan.getType();
				
				if(spanType.equals(BOOLEAN_TRUE_CATEGORY)){
					return Boolean.TRUE;
				}else if(spanType.equals(BOOLEAN_FALSE_CATEGORY)){
					return Boolean.FALSE;
				}	
			
		}
		// A null input also gives null.
		return null;
	}
	
	/**
	 * Always returns exactly one criterion: the column's matching distinct value when one exists,
	 * otherwise the original text, also when the column has no string data.
	 */
	public static List<StringIndvCriteria> getStringCriteria(String orgCriteria, MetaDataInfo columnDetails, Long dbID, Long clusterId) throws InstantiationException, IllegalAccessException, Exception{
		
		List<StringIndvCriteria>  stringIndvCriteria = new ArrayList<>();
		
		ColumnData columnData = ColumnDataAPI.getColumnData( new IDHolder( columnDetails.getClusterID(), columnDetails.getTableID(), columnDetails.getColumnID()), dbID, clusterId);
		// instanceof is false for null, so a column with no data takes the else branch and keeps
		// the original text.
		StringColumnData stringColumnData = (columnData instanceof StringColumnData) ? (StringColumnData)columnData : null;
		String[] distinctDataSet = (stringColumnData != null) ? stringColumnData.getDistinctData() : null;
		
		if (distinctDataSet != null && distinctDataSet.length>0) {
			
			String targetCriteria = ColumnDataUtil.getMatchedData(distinctDataSet, orgCriteria);
			
			if (targetCriteria == null) {
				targetCriteria = orgCriteria;
			}
			
			StringIndvCriteria stringIndcCriterion = new StringIndvCriteria();
			stringIndcCriterion.setStringValue(targetCriteria);
			stringIndvCriteria.add(stringIndcCriterion);
			
		}else{
			StringIndvCriteria stringIndcCriterion = new StringIndvCriteria();
			stringIndcCriterion.setStringValue(orgCriteria);
			stringIndvCriteria.add(stringIndcCriterion);
		}
		
		return stringIndvCriteria;
	}
}
