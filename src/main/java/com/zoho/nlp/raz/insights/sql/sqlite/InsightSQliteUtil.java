/*
 * Static helpers for SQLite queries: binding filter values into a PreparedStatement, reading a
 * query column's value from a ResultSet as a CellInfo, joining strings with commas, and testing
 * whether a list holds exactly one value. getCellData builds on getCellValue, which turns any
 * failure into a logged null.
 */
package com.zoho.nlp.raz.insights.sql.sqlite;

import com.zoho.nlp.raz.insights.CellInfo;
import com.zoho.nlp.raz.insights.FilterColumn;
import com.zoho.nlp.raz.insights.InsightSQLiteAPIImpl;
import com.zoho.nlp.raz.insights.sql.QueryColumn;
import com.zoho.nlp.sqlite.SQLiteDataType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InsightSQliteUtil {

		/**
		 * Records are logged under InsightSQLiteAPIImpl's name rather than this class's name.
		 */
		private final static Logger LOGGER = Logger.getLogger(
	            InsightSQLiteAPIImpl.class.getName());
		
		/**
		 * Binds each filter value as a string at startIndex, startIndex+1 and so on, so startIndex
		 * 3 with two values sets placeholders 3 and 4. The caller passes the 1-based index of the
		 * first placeholder and must advance past the number of values itself.
		 */
		public static void updatePreparedStatement(FilterColumn filterData, PreparedStatement preparedStatement, int startIndex) throws SQLException {
			SQLiteDataType dataType = SQLiteDataType.valueOf(filterData.getInsightColumn().getDataType());
			if(dataType != null) {
				List<String> string = filterData.getFilterData();
				
				for(int i =0;i< string.size();i++) {
					
				
						preparedStatement.setString(startIndex + i,string.get(i));
				}
			}
		}
		/**
		 * Reads the column labelled dispCol as a string whatever the function is. It returns null
		 * when the ResultSet is null or when any exception is thrown, and that exception is
		 * logged.
		 */
		public static String getCellValue(ResultSet resultSet,QueryColumn insightCol,String dispCol)   {
			String colValue;
			try {
				int dataType = insightCol.getSQLDataType();
				SQLiteDataType sqliteDataType = SQLiteDataType.valueOf(dataType);
				SQLFunction sqlFunction = insightCol.getSQLFunction();
				if(resultSet == null) {
					return null;
				}
				if(sqlFunction == SQLFunction.DISTINCT_COUNT || sqlFunction == SQLFunction.COUNT) {
					colValue =  resultSet.getString(dispCol);
				}
				else {
					colValue = resultSet.getString(dispCol);
				}
				return colValue;
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occured",e);
				return null;
			}
			
		}
		/**
		 * A SQL NULL cell and a read failure both give null here, so callers cannot tell them
		 * apart.
		 */
		public static CellInfo getCellData(ResultSet resultSet,QueryColumn insightCol,String dispCol) {
			String cellValue = getCellValue(resultSet,insightCol,dispCol);
			if(cellValue != null) {
				return new CellInfo(insightCol, cellValue);
			}
			return null;
		}
		
		/**
		 * For {a, b, c} this gives a,b,c; a null or empty array gives an empty string.
		 */
		public static String getCommaSeparatedValues(String[] valArr) {
			StringBuilder stringBuilder = new StringBuilder("");
			if(valArr!= null)
			{
				for (int i = 0; i < valArr.length; i++) {
					stringBuilder.append(valArr[i]);
					if(i!= valArr.length-1) {
						stringBuilder.append(",");
					}
				}
			}
			return stringBuilder.toString();
		}
		/**
		 * Three-valued: true for size 1, false for a larger size, and null for a null or empty
		 * list, so callers must check for null before unboxing.
		 */
		public static <T> Boolean isSingleValue(List<T> values) {
			if(values != null && values.size() == 1) {
				return true;
			}
			else if(values != null && values.size() > 1) {
				return false;
			}
			return null;
		}
		
}
