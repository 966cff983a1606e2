/*
 * Converts RAZ query columns and criteria into AQL display columns and filter columns for query
 * building. getSelExpIp handles Dimension, Measure and other columns, mapping each RAZ Function to
 * an AQL function name and attaching a sort order and a currency or percent prefix. getFilterExpIp
 * takes a date, numeric, top/bottom or plain-value route and packs the criteria values into a
 * JSONArray. getTopBotAsRangeFilter runs SQL through a DBQuery to find the boundary values of a
 * ranking filter and rewrites it as a range filter. getFilterMode sorts criteria into numeric
 * modes; every method is static and keeps no shared state.
 */
package com.zoho.nlp.raz.aql;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.aql.dataholder.AQLColumnCategory;
import com.zoho.nlp.aql.dataholder.AQLDispColumn;
import com.zoho.nlp.aql.dataholder.AQLFilterColumn;
import com.zoho.nlp.aql.dataholder.AQLOrderType;
import com.zoho.nlp.aql.dataholder.AQLQuery;
import com.zoho.nlp.aql.dbquery.DBQueryType;
import com.zoho.nlp.aql.query.queryBuilder.AQLDataConstants;
import com.zoho.nlp.aql.query.queryBuilder.AQLQBConstants;
import com.zoho.nlp.aql.query.queryBuilder.expressionBuilder.AQLFilterConstants;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.datamodel.NLPScalarIdentifierEngine;
import com.zoho.nlp.datamodel.data.DataProvider;
import com.zoho.nlp.function.Function;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.raz.dataholder.Column;
import com.zoho.nlp.raz.dataholder.Criteria;
import com.zoho.nlp.raz.dataholder.Dimension;
import com.zoho.nlp.raz.dataholder.Measure;
import com.zoho.nlp.raz.dataholder.RAZQuery;
import com.zoho.nlp.raz.dataholder.SortType;
import com.zoho.nlp.raz.dbquery.DBQuery;
import com.zoho.nlp.raz.dbquery.DBQueryFactory;
import com.zoho.nlp.raz.engine.RAZQueryToExpressionUtil;
import com.zoho.nlp.raz.interpretation.CriteriaType;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.scalarIdentifier.datamodel.Datatype;
import com.zoho.nlp.scalarIdentifier.datamodel.PredictedScalarInfo;
import com.zoho.nlp.translation.datastructure.StandardCriteria;
import com.zoho.nlp.translation.datastructure.date.DateCriteria;
import com.zoho.nlp.translation.datastructure.numeric.NumericCriteria;
import com.zoho.nlp.translation.datastructure.topbot.TopBottomCriteria;
import com.zoho.nlp.translation.datastructure.topbot.TopBottomIndvCriteria;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Converts RAZ query columns and criteria to AQL columns and filters.
 */
public class AQLQueryExtractorUtil implements AQLFilterConstants,AQLQBConstants,AQLDataConstants  {
	/**
	 * Returns null when no AQL function applies: a Dimension with a null function, a Measure whose
	 * function getExprMeaFun cannot map, or another column whose getOperation gives null.
	 */
	public static AQLDispColumn   getSelExpIp(Column column){
		AQLDispColumn aQLDispColumn =null;
		if(column instanceof Dimension){
			Dimension dimension  = (Dimension) column;
			ColumnType columnType = dimension.getColumnType();
			Function function = dimension.getFunction();
			if(function != null ){
				String dimAQLFun = null;
				// DIMENSION, MEASURE and RANGE map to CONTINUOUS, DISCRETE or MEACATEGORY whatever
				// the column type. Otherwise a date column uses its date part (for example
				// ABS_MONTH becomes "ABSMONTH"), and any other column groups by its raw value.
				if(function == Function.DIMENSION || function == Function.MEASURE || function == Function.RANGE){
					dimAQLFun = getDimFunction(function);
				} else if(columnType != null && DataModelUtil.isEntityTypeDate(columnType)){
					dimAQLFun = getDateDimFun(function);
				} else {
					dimAQLFun = "GROUPBY";
				}

				MetaDataInfo metaDataInfo = dimension.getMetaDataInformation();
				aQLDispColumn = new AQLDispColumn(metaDataInfo.getIDHolder(), metaDataInfo.getColumnName(), dimAQLFun, metaDataInfo.getColumnType(), AQLColumnCategory.DIMENSION);
        
				// Only ASCENDING and DESCENDING map to an AQL order. Any other sort type leaves
				// the order as null.
				AQLOrderType aqlOrderType = getAQLOrderType(dimension.getSortType()); 
				aQLDispColumn.setOrderType(aqlOrderType);
				// The prefix is "$" for a predicted currency, "%" for a percent, and empty
				// otherwise.
				String dataPrefix = getPrefixFromScalar(column);
				aQLDispColumn.setPrefix(dataPrefix);
			}
		} else if(column instanceof Measure){
			Measure measure = (Measure) column;
			// A Measure uses the aggregation name, for example AVERAGE becomes "AVG". A null or
			// unmapped function yields null, so no column is built.
			String exprMeaFun = getExprMeaFun(measure.getFunction());
			if(exprMeaFun != null){
				MetaDataInfo metaDataInfo = measure.getMetaDataInformation();
				aQLDispColumn = new AQLDispColumn(metaDataInfo.getIDHolder(), metaDataInfo.getColumnName(), exprMeaFun, metaDataInfo.getColumnType(), AQLColumnCategory.MEASURE);
				AQLOrderType aqlOrderType = getAQLOrderType(measure.getSortType()); 
				aQLDispColumn.setOrderType(aqlOrderType);
				String dataPrefix = getPrefixFromScalar(column);
				aQLDispColumn.setPrefix(dataPrefix);
			}
		} else {
      // A column that is neither Dimension nor Measure gets its operation from getOperation, which
      // decides by entity type. It is tagged FILTER and never gets an order type.
      String function = getOperation(column);
			if(function != null){
				MetaDataInfo metaDataInfo = column.getMetaDataInformation();
				aQLDispColumn = new AQLDispColumn(metaDataInfo.getIDHolder(), metaDataInfo.getColumnName(), function, metaDataInfo.getColumnType(), AQLColumnCategory.FILTER);
				String dataPrefix = getPrefixFromScalar(column);
				aQLDispColumn.setPrefix(dataPrefix);
      }
		}
		return aQLDispColumn;
	}

	/**
	 * Builds the AQL filter for one criteria. The third constructor argument is the AQL function
	 * name and the sixth is the integer filter type. Only the date and numeric routes can return
	 * null, when one of their three parts maps to nothing.
	 */
	public static AQLFilterColumn getFilterExpIp(Criteria criteria){
		ColumnType columnType = criteria.getColumnType();
		Function function = criteria.getFunction();
		CriteriaType criteriaType = criteria.getCriteriaType();
		String[] criteriaVals = criteria.getCriteriaValue();
		Boolean isCriteriaIncluded = criteria.isCriteriaIncluded();

		StandardCriteria standardCriteria = criteria.getStandardCriteria();
		// Here the String named filterType fills the same constructor slot as filterFun in the
		// numeric route, and the Integer filterFun fills the filter-type slot. Example: ACTUAL
		// with a MONTH criteria gives "MONTH", 1 and the values from getMonths. RELATIVE gives
		// "DISCRETE", 5 and values built from the DateCriteria.
		if(DataModelUtil.isEntityTypeDate(columnType)){
			// A date column's standard criteria must be a DateCriteria, or this cast throws
			// ClassCastException.
			DateCriteria dateCriteria = (DateCriteria)criteria.getStandardCriteria();
			String filterType = getFilterDateType(function,criteriaType);
			Integer filterFun = getDateFilterFun(function,criteriaType);
			JSONArray filterVals = getDateCriteriaJSONArr(function,criteriaType,criteriaVals,dateCriteria);
			if(filterType != null && filterFun != null && filterVals != null){
				MetaDataInfo metaDataInfo = criteria.getMetaDataInformation();
				AQLFilterColumn filterAQLCol = new AQLFilterColumn(metaDataInfo.getIDHolder(), metaDataInfo.getColumnName(), filterType, metaDataInfo.getColumnType(), AQLColumnCategory.FILTER, filterFun, isCriteriaIncluded);
				filterAQLCol.setFilterValues(filterVals);
				return filterAQLCol;
			}
		} else {
			// Only INDIVIDUAL_VALUES and RANGE produce numeric values. A RANKING criteria that
			// reaches this route has null values and falls through to the final null.
			if(standardCriteria instanceof NumericCriteria ){

				NumericCriteria numericCriteria = (NumericCriteria)criteria.getStandardCriteria();
				String filterFun = getExprMeaFun(function);
				Integer filterType = getMeaFilterType(criteriaType);
				JSONArray filterVals = getNumericCriteriaJSONArr(function,criteriaType,criteriaVals,numericCriteria);
				if(filterType != null && filterFun != null && filterVals != null){
					MetaDataInfo metaDataInfo = criteria.getMetaDataInformation();
					AQLFilterColumn filterAQLCol = new AQLFilterColumn(metaDataInfo.getIDHolder(), metaDataInfo.getColumnName(), filterFun, metaDataInfo.getColumnType(), AQLColumnCategory.FILTER, filterType, isCriteriaIncluded);
					filterAQLCol.setFilterValues(filterVals);
					return filterAQLCol;
				}
			} else if(standardCriteria instanceof TopBottomCriteria){ 
				TopBottomCriteria topBottomCriteria = (TopBottomCriteria)standardCriteria;
				MetaDataInfo metaDataInfo = criteria.getMetaDataInformation();
				JSONArray filtervals = getTopBottomCriteriaJSONArr(topBottomCriteria);
				String filterFun = getExprMeaFun(function);
				Integer filterType = getMeaFilterType(criteriaType);
				AQLFilterColumn filterAQLCol = new AQLFilterColumn(metaDataInfo.getIDHolder(), metaDataInfo.getColumnName(), filterFun, metaDataInfo.getColumnType(), AQLColumnCategory.FILTER, filterType, isCriteriaIncluded);
				filterAQLCol.setFilterValues(filtervals);
				return filterAQLCol;
			} else {
				JSONArray filterVals = getStringCriteriaJSONArr(criteriaVals);
				String filterFun = getDimFunction(criteria.getFunction());
				MetaDataInfo metaDataInfo = criteria.getMetaDataInformation();
				AQLFilterColumn filterAQLCol = new AQLFilterColumn(metaDataInfo.getIDHolder(), metaDataInfo.getColumnName(), filterFun, metaDataInfo.getColumnType(), AQLColumnCategory.FILTER, 1, isCriteriaIncluded);
				filterAQLCol.setFilterValues(filterVals);
				return filterAQLCol;
			}
		}

		return null;
	}
	
	/**
	 * convert Filter to valid range filter<br>
	 * steps :<br>
	 * 1. execute mdfquery to get data<br>
	 * 2. get the criteria value which contains how many min and max(from top/bot filter)<br>
	 * 3. get seperate query for min value min to max(this top filter of the given column)<br>
	 */
	public static AQLFilterColumn getTopBotAsRangeFilter(Criteria criteria, List<AQLFilterColumn> whereList, List<AQLFilterColumn> mdfList, RAZQuery razQuery, Long dbID, Long clusterID){
		// Collects the [operator, value] pairs of the resulting range, one per side that finds a
		// boundary, so at most two.
		JSONArray rangeCriteriaVal =new JSONArray();
		AQLQueryExtractor aQLQueryBuilder = new AQLQueryExtractor(razQuery,dbID, clusterID);
		// Builds the AQL query that ranks the filtered column over the where and mdf lists, then
		// renders it as SQL. sqlQuery stays null when no SQL DBQuery is available.
		AQLQuery mdfAQLQuery = aQLQueryBuilder.getTopFilterAQLQuery(criteria, whereList, mdfList);
		DBQuery dbQuery = DBQueryFactory.getDBQuery(DBQueryType.SQL_QUERY);
		String sqlQuery = null;
    if(dbQuery != null){
				sqlQuery = dbQuery.getQuery(mdfAQLQuery, dbID, clusterID);
    }
		
		
		// The top/bottom route returns values as [bottom N, top N], each a string or JSON null.
		AQLFilterColumn filExpIp = getFilterExpIp(criteria);
		if(filExpIp==null){
			return null;
		}
		JSONArray criteriaVal = filExpIp.getFilterValues();
		
		boolean exclude = !criteria.isCriteriaIncluded();
		// Filter type 4 means both counts are percentages of the row count, not row counts.
		boolean isPercent = filExpIp.getFilterType() == 4;
		
		// The total row count is fetched only when percentages must be scaled or exclusion counts
		// clamped.
		if(isPercent || exclude) {
			if(criteriaVal.isNull(0) && criteriaVal.isNull(1)) {
				return null;
			}
	
			// The ranked query becomes derived table T2. The string starts with "select", so
			// trimSql leaves it intact.
			String countQry = "select count(*) from "+ sqlQuery+" as T2" ;
			Number countVal  = getSqlQueryResult(countQry, dbQuery);
			if(countVal==null) {
				return null;
			}
			
			long totalCount= countVal.longValue();
			
			if(isPercent) {
				for (int i=0;i<=1;i++) {
					if(!criteriaVal.isNull(i)) {
						long value = Long.parseLong(criteriaVal.getString(i));
						// Converts a percentage to a row count. For example, 10% of 37 rows is
						// round(3.7) = 4. 1% of 20 rows rounds to 0 and is raised to 1, so at
						// least one row remains.
						value = Math.round(value * totalCount / 100.0);  
						value = value == 0 ? 1 : value;
						criteriaVal.put(i,value);
					}
				}
			} 
			
			if(exclude) {
				for (int i=0;i<=1;i++) {
					if(!criteriaVal.isNull(i)) {
						long value = Long.parseLong(criteriaVal.getString(i));
						// For an excluded filter, a count above the total is clamped: bottom 50
						// over 30 rows becomes 30, keeping the offset below inside the result.
						value = totalCount < value ? totalCount : value;
						criteriaVal.put(i,value);
					}
				}
			}
		}
		
		if(!criteriaVal.isNull(0)){
			long botValue = Long.parseLong(criteriaVal.getString(0));
			
			
			// sqlQuery is a parenthesised subquery. Its closing ")" is cut, ordering and paging
			// are appended, and it is closed again. For bottom 5, ASC with offset 4 returns the
			// fifth smallest value of the first column. trimSql strips the outer parentheses
			// before it runs.
			String topBotQuery = sqlQuery.substring(0,sqlQuery.length()-1)+" ORDER BY 1 ASC limit 1 offset "+(botValue-1) + ")";
			Number botRangeVal = getSqlQueryResult(topBotQuery, dbQuery);
			if(botRangeVal!=null){
				
				BigDecimal val = new BigDecimal(botRangeVal.toString()); 
				// Bounds are cut to three decimals outward, so the Nth value itself stays in the range: this upper
				// bound is raised (12.34567 becomes 12.346), the top filter's lower bound is lowered (12.345).
				val = val.setScale(3, RoundingMode.CEILING);
				JSONArray rangeCriVal = new JSONArray();
				// The bottom boundary is stored with operator code 8, paired with its rounded
				// value as a string.
				rangeCriVal.put(8).put(String.valueOf(val));
				rangeCriteriaVal.put(rangeCriVal);
			}
		}
		
		
		if(!criteriaVal.isNull(1)){
			long topValue = Long.parseLong(criteriaVal.getString(1));
			// For top N, DESC order with offset N-1 returns the Nth largest value. For example,
			// top 3 uses offset 2.
			String topBotQuery = sqlQuery.substring(0,sqlQuery.length()-1)+" ORDER BY 1 DESC limit 1 offset "+(topValue-1) + ")";

			Number topRangeVal = getSqlQueryResult(topBotQuery, dbQuery);
			if(topRangeVal!=null){
				BigDecimal val = new BigDecimal(topRangeVal.toString()); 
				val = val.setScale(3, RoundingMode.FLOOR);
				
				JSONArray rangeCriVal = new JSONArray();
				// The top boundary is stored with operator code 6. When both sides are present,
				// this pair follows the bottom pair.
				rangeCriVal.put(6).put(String.valueOf(val));
				rangeCriteriaVal.put(rangeCriVal);
			}	
		}
		
		// No filter is produced when neither boundary query returned a row.
		if(rangeCriteriaVal.length()==0){
			return null;
		}
		
		// Type 2 is the code getMeaFilterType gives RANGE, so the ranking filter now acts as a
		// value range over the collected pairs.
		filExpIp.setFilterType(2);
		filExpIp.setFilterValues(rangeCriteriaVal);
		
		return filExpIp;
	}
	
	/**
	 * Modes: 1 is a plain dimension filter, 4 a ranking on a dimension, 5 a plain aggregate filter
	 * and 6 a ranking on an aggregate. Example: a numeric RANKING criteria with SUM gives type 3
	 * and operation "SUM", which is an aggregate ranking, so mode 6.
	 */
	static int getFilterMode(Criteria criteria){
		int filterType = DataModelUtil.isEntityTypeDate(criteria.getColumnType()) ? getDateFilterType(criteria.getCriteriaType()) : getFilterType(criteria.getCriteriaType());
		
		String operation = getOperation(criteria);
		// Both adjustments use the raw code and operation from above, so they see the same inputs.
		int origFilterType = getFilterType(filterType, operation);
		String origOperation = getOperation(filterType, operation);
		
		boolean isTopFilter = (origFilterType == 3 || origFilterType == 4);
		boolean isTopByFilter = false;
		// A filter counts as a dimension filter unless its final operation is one of the names in
		// isAggregateOperation.
		boolean isDimFilter = !isAggregateOperation(origOperation);
		int filterMode;
		if(isDimFilter){
			if(isTopByFilter){
				filterMode = 2;
			} else if(isTopFilter){
				filterMode = 4;
			} else {
				filterMode = 1;
			}
		} else {
			if(isTopByFilter){
				filterMode = 3;
			} else if(isTopFilter){
				filterMode = 6;
			} else {
				filterMode = 5;
			}
		}
		return filterMode;
	}

	/**
	 * The operation must be non-null, because switching on a null String throws
	 * NullPointerException. Any name not listed returns false.
	 */
	public static boolean isAggregateOperation(String operation){
		boolean isNumericOp = false;
		switch(operation){
		case "SUM":
		case "MIN":
		case "MAX":
		case "AVG":
		case "STDDEV":
		case "STD":
		case "VARIANCE":
		case "MEDIAN":
		case "STATS_MODE":
		case "COUNT":
		case "DC":
		case "MX_DATE":
		case "MI_DATE":
		case "AGG_FORMULA":
		case "VIEWFORMULA":
			isNumericOp = true;
			break;
		}
		return isNumericOp;
	}
	
	/**
	 * For dimension entity types this repeats the dimension mapping in getSelExpIp. Every other
	 * type gets the measure aggregation name. The result is null for a dimension with no function
	 * or an unmapped measure function.
	 */
	public static String getOperation(Column column){
		String operation = null;
		ColumnType columnType = column.getColumnType();
		Function function = column.getFunction();

		if(RAZUtil.isEntityTypeDimension(columnType)){
			if(function != null){
				if(function == Function.DIMENSION || function == Function.MEASURE || function == Function.RANGE){
					operation = getDimFunction(function);
				} else if(columnType != null && DataModelUtil.isEntityTypeDate(columnType)){
					operation = getDateDimFun(function);
				} else {
					operation = "GROUPBY";
				}
			}
		} else {
			operation = getExprMeaFun(function);
		}
		return operation;
	}

	/**
	 * Gives the same codes as getMeaFilterType, and null for any other or null criteria type.
	 */
	private static Integer getFilterType(CriteriaType criteriaType){
		if(criteriaType!=null)
		switch(criteriaType){
		case INDIVIDUAL_VALUES :
			return 1;
		case RANGE:
			return 2;
		case RANKING:
			return 3;
		case RANKING_PCT:
			return 4;
		}
		return null;
	}


	/**
	 * FULLDATE and DATE share 105, and RANGE and DATE_RANGE share 107. Criteria types not listed
	 * return null.
	 */
	private static Integer getDateFilterType(CriteriaType criteriaType){
		if(criteriaType!=null)
		switch(criteriaType){
		case YEAR :
			return 100;
		case QUARTER:
			return 108;
		case MONTH:
			return 101;
		case WEEK:
			return 109;
		case DAY:
			return 103;
		case HOUR:
			return 104;
		case WEEKDAY:
			return 102;
		case ABS_QUARTER:
			return 4;
		case ABS_WEEK :
			return 6;
		case ABS_MONTH :
			return 2;
		case FULLDATE:
			return 105;
		case DATE:
			return 105;
		case DATE_TIME:
			return 106;
		case RANGE:
		case DATE_RANGE:
			return 107;
		}
		return null;
	}
	
	
	/**
	 * For "ABS" and "REL", a date range code (107) becomes 2 and any other code becomes 1. "PF"
	 * becomes 5, "GROUPBY" becomes 1, and any other operation keeps its code.
	 */
	private static int getFilterType(int filterType,String operation){
		if(operation.equals("ABS") || operation.equals("REL")){
			filterType = (filterType == 107) ? 2 : 1;
		} else if(operation.equals("PF")){
			
			filterType = 5;
		} else if(operation.equals("GROUPBY")){
			filterType = 1;
		}
		return filterType;
	}
	
	/**
	 * For "ABS", the date code picks the absolute part name, for example 101 becomes "ABSMONTH".
	 * For "REL", 101 becomes "MONTH". Codes not listed leave "ABS" or "REL" unchanged, and "PF"
	 * always becomes "DISCRETE".
	 */
	private static String getOperation(int filterType,String operation){
		if(operation.equals("ABS")){
			switch(filterType){
			case 100:
				operation = "YEAR";
			break;
			case 101:
				operation = "ABSMONTH";
				break;
			case 109:
				operation = "ABSWEEK";
				break;
			case 108:
				operation = "ABSQUARTER";
				break;
			case  105:
				operation = "DATE";
				break;
			case 106:
				operation = "TIMESTAMP";
				break;
			case 107:
				operation = "DISCRETE";
				break;
			}
		} else if(operation.equals("REL")){
			switch(filterType){
			case 101: 
				operation = "MONTH";
				break;
			case 109: 
				operation = "WEEK";
				break;
			case 102: 
				operation = "WEEKDAY";
				break;
			case 103: 
				operation = "DAY";
				break;
			case 104: 
				operation = "HOUR";
				break;
			case 108: 
				operation = "QUARTER";
				break;
			}
		} else if(operation.equals("PF")){
			operation = "DISCRETE";
		}
		return operation;
	}
	
	/**
	 * Copies the values in order, one entry per value. The array must be non-null.
	 */
	private static JSONArray getStringCriteriaJSONArr(String[] values){
		JSONArray valJSONArray = new  JSONArray();
		for(int i = 0;i<values.length;i++){
			valJSONArray.put(values[i]);
		}
		return valJSONArray;
	}
	
	/**
	 * INDIVIDUAL_VALUES copies the strings as they are. RANGE delegates the pairing to
	 * getRangeNumVals. Every other criteria type gives null.
	 */
	private static JSONArray getNumericCriteriaJSONArr(Function function,CriteriaType criteriaType,String[] values,NumericCriteria dateCriteria){
		if(criteriaType == CriteriaType.INDIVIDUAL_VALUES){
			JSONArray valJSONArray = new  JSONArray();
			for(int i = 0;i<values.length;i++){
				valJSONArray.put(values[i]);
			}
			return valJSONArray;
		} else if(criteriaType == CriteriaType.RANGE){

			return RAZQueryToExpressionUtil.getRangeNumVals(values);
		}
		return null;
		
	}


	/**
	 * Keeps the largest TOP value and the largest BOTTOM value, so TOP 5 and TOP 10 give 10. For
	 * percentages, values above 100 are dropped. Values of zero or below become JSON null.
	 * Example: only BOTTOM 3 gives ["3", null].
	 */
	private static JSONArray getTopBottomCriteriaJSONArr(TopBottomCriteria topBottomCriteria){
		Long top = null, bottom = null;
		TopBottomIndvCriteria[] topBottomIndvCriterias = topBottomCriteria.getTopBottomIndvCriterias();
		for(TopBottomIndvCriteria topBottomIndvCriteria : topBottomIndvCriterias){
			if(topBottomIndvCriteria.getTopBottomType() == TopBottomCriteria.TopBottomType.TOP){
				if(top == null)
					top = topBottomIndvCriteria.getNumericValue().longValue();
				else{
					Long newTop = topBottomIndvCriteria.getNumericValue().longValue();
					if(top < newTop)
						top = newTop;
				}
			} else if(topBottomIndvCriteria.getTopBottomType() == TopBottomCriteria.TopBottomType.BOTTOM){
				if(bottom == null)
					bottom = topBottomIndvCriteria.getNumericValue().longValue();
				else{
					Long newBottom = topBottomIndvCriteria.getNumericValue().longValue();
					if(bottom < newBottom)
						bottom = newBottom;
				}
			}
		}
		
		if(topBottomCriteria.getTopBottomValueType() == TopBottomCriteria.TopBottomValueType.PERCENTAGE) {
			bottom = (bottom != null && bottom <= 100 )? bottom  : null;
			top = (top != null  && top <= 100) ? top: null;
		}
		
		JSONArray criteriaValue = new  JSONArray();
		criteriaValue.put(bottom != null && bottom > 0 ? String.valueOf(bottom) : JSONObject.NULL);
		criteriaValue.put(top != null && top > 0 ? String.valueOf(top) : JSONObject.NULL);
		return criteriaValue;
	}

	/**
	 * ACTUAL and SEASONAL convert the string values by date part. RELATIVE builds values from the
	 * DateCriteria object instead. Any other function, or an unlisted criteria type, returns null.
	 */
	private static JSONArray getDateCriteriaJSONArr(Function function,CriteriaType criteriaType,String[] criteriaVals,DateCriteria dateCriteria){
		if(function == Function.ACTUAL || function == Function.SEASONAL ){
			switch(criteriaType){
			case RANGE:
			case DATE_RANGE:
				return RAZQueryToExpressionUtil.getDateRanges(criteriaVals);
			case YEAR:
				return RAZQueryToExpressionUtil.getYears(criteriaVals);
			case QUARTER:
				return RAZQueryToExpressionUtil.getQuarters(criteriaVals);
			case MONTH:
				return RAZQueryToExpressionUtil.getMonths(criteriaVals);
			case WEEK:
				return RAZQueryToExpressionUtil.getWeeks(criteriaVals);
			case DAY:
				return RAZQueryToExpressionUtil.getDays(criteriaVals);
			case HOUR:
				return RAZQueryToExpressionUtil.getHours(criteriaVals);
			case WEEKDAY:
				return RAZQueryToExpressionUtil.getWeekdays(criteriaVals);
			case ABS_QUARTER:
				return RAZQueryToExpressionUtil.getAbsQuarters(criteriaVals);
			case ABS_WEEK:
				return RAZQueryToExpressionUtil.getAbsWeeks(criteriaVals);
			case ABS_MONTH:
				return RAZQueryToExpressionUtil.getAbsMonths(criteriaVals);
			case FULLDATE:
				return RAZQueryToExpressionUtil.getFullDates(criteriaVals);
			case DATE_TIME:
				return RAZQueryToExpressionUtil.getFullDateTimes(criteriaVals);
			case DATE:
				return RAZQueryToExpressionUtil.getFullDates(criteriaVals);
			}
		} else if(function == Function.RELATIVE){
			return RAZQueryToExpressionUtil.getRelativeDates(dateCriteria);
		}
		return null;
	}
	
	/**
	 * Any criteria type outside the four listed, and null, gives null, which makes numeric filter
	 * building return null.
	 */
	private static Integer getMeaFilterType(CriteriaType criteriaType){
		if(criteriaType!=null)
		switch(criteriaType){
		case INDIVIDUAL_VALUES :
			return 1;
		case RANGE:
			return 2;
		case RANKING:
			return 3;
		case RANKING_PCT:
			return 4;
		}
		return null;
	}
	
	private static Integer getDateFilterFun(Function function,CriteriaType criteriaType){
		// A RANGE or DATE_RANGE criteria is filter function 2 whatever the date function is.
		if(criteriaType != null && (criteriaType == CriteriaType.RANGE || criteriaType == CriteriaType.DATE_RANGE)){
			return 2;
		} else if(function!=null){
			switch(function){
			case ACTUAL:
				return 1;
			case SEASONAL:
				return 1;
			case RELATIVE:
				return 5;
			}
		}
		return null;
	}
	
	

	/**
	 * Unlisted functions and null both fall back to "GROUPBY", so callers always get a name.
	 */
	private static String getDateDimFun(Function function){
		if(function!=null){
			switch(function){
			case YEAR:
				return "YEAR";
			case QUARTER:
				return "QUARTER";
			case MONTH:
				return "MONTH";
			case WEEK:
				return "WEEK";
			case DAY:
				return "DAY";
			case HOUR:
				return "HOUR";
			case WEEKDAY:
				return "WEEKDAY";
			case ABS_QUARTER:
				return "ABSQUARTER";
			case ABS_WEEK:
				return "ABSWEEK";
			case ABS_MONTH:
				return "ABSMONTH";
			case FULLDATE:
				return "DATE";
			case DATE_TIME:
				return "TIMESTAMP";
			}
		}
		return "GROUPBY";
	}
	
	
	
	/**
	 * RELATIVE is checked first and always gives "DISCRETE". Without it, both range kinds give
	 * "DISCRETE" and other types give their part name. An unmatched type gives null.
	 */
	private static String getFilterDateType(Function function,CriteriaType criteriaType){
		if(function != null && function == Function.RELATIVE){
			return "DISCRETE";
		}
		
		if(criteriaType!=null)
		switch(criteriaType){
		case RANGE:
			return "DISCRETE";
		case YEAR:
			return "YEAR";
		case QUARTER:
			return "QUARTER";
		case MONTH:
			return "MONTH";
		case WEEK:
			return "WEEK";
		case DAY:
			return "DAY";
		case HOUR:
			return "HOUR";
		case WEEKDAY:
			return "WEEKDAY";
		case ABS_QUARTER:
			return "ABSQUARTER";
		case ABS_WEEK:
			return "ABSWEEK";
		case ABS_MONTH:
			return "ABSMONTH";
		case FULLDATE:
			return "DATE";
		case DATE_TIME:
			return "TIMESTAMP";
		case DATE_RANGE:
			return "DISCRETE";
		case DATE:
			return "DATE";
		}
		return null;
	}
	
	/**
	 * Returns null for a null or unmapped function. Callers take null to mean that no column or
	 * filter is built.
	 */
	private static String getExprMeaFun(Function function){
		if(function!=null){
			switch(function){
			case ACTUAL:
				return "ACTUAL";
			case SUM:
				return "SUM";
			case MAXIMUM:
				return "MAX";
			case MINIMUM:
				return "MIN";
			case AVERAGE:
				return "AVG";
			case STANDARD_DEVIATION:
				return "STDDEV";
			case VARIANCE:
				return "VARIANCE";
			case COUNT:
				return "COUNT";
			case DISTINCT_COUNT:
				return "DC";
			case MEDIAN:
				return "MEDIAN";
			case MODE:
				return "STATS_MODE";
			}
		}
		return null;
	}
	
	/**
	 * Any function besides these three, and null, gives "GROUPBY", so this never returns null.
	 */
	private static String getDimFunction(Function function){
		if(function!=null){
			switch(function){
			case MEASURE:
				return "CONTINUOUS";
			case DIMENSION:
				return "DISCRETE";
			case RANGE:
				return "MEACATEGORY";
			}
		}
		return "GROUPBY";
	}
	/**
	 * The first value of the first result row is read as a number; an empty or missing list gives null.
	 */
	private static Number getSqlQueryResult(String queryString , DBQuery dbQuery){
		Number numVal = null;
		// Strips the enclosing parentheses so a subquery built by getTopBotAsRangeFilter runs as a
		// statement of its own.
		queryString = trimSql(queryString);
		DataProvider dataProvider = dbQuery.fetchData(queryString);
		List<Object> data = dataProvider.getDataList();
		if(data!=null && data.size()>0){
			// Each row must be an Object[] whose first cell is a Number, or this cast throws
			// ClassCastException.
			numVal  = (Number) ((Object[]) data.get(0))[0];
		}
		return numVal;
	}
	/**
	 * Removes one pair of parentheses, only when the trimmed text both starts with "(" and ends
	 * with ")".
	 */
	public static String trimSql(String sql) {

		sql = sql.trim();
		if (sql.startsWith("(") && sql.endsWith(")")) {
			//Strip the parentheses enclosing a subquery
			sql = sql.substring(1, sql.length() - 1);
		}
		return sql;

	}
	/**
	 * A null sort type makes this switch throw NullPointerException before any case is reached.
	 */
	private static AQLOrderType getAQLOrderType(SortType sortType) {
		switch(sortType) {
			case ASCENDING:
				return AQLOrderType.ASCENDING;
			case DESCENDING:
				return AQLOrderType.DESCENDING;
			default:
				return null;
		}
	}

	
	/**
	 * Asks the scalar identifier for the column's predicted data type by name and column type, and
	 * turns that type into a display prefix.
	 */
	private static String getPrefixFromScalar(Column column) {
		PredictedScalarInfo predictedScalarInfo = null;
		predictedScalarInfo = NLPScalarIdentifierEngine.getColumnScalarInfo(column.getColumnName(), column.getColumnType(), true);
		Datatype dataType = predictedScalarInfo.getDatatype();
		switch (dataType) {
			case CURRENCY:
				return "$";
			case PERCENT:
				return "%";
			default:
				return "";
		}
	}
}
