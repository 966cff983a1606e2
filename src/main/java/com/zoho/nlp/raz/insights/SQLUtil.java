/*
 * Builds pieces of SQLite query text as strings: select, from, where, having, group by and order
 * by clauses, plus aggregate expressions with aliases. It also maps column types and result
 * strings to storage types and numeric wrappers. Callers build a full query by joining the pieces,
 * and each method that makes an optional clause returns null when there is nothing to add, so
 * callers must skip nulls. Aggregates go through two steps that must stay in step: getFunStr turns
 * a SQLFunction into a short code such as "dc", and getColWithFun turns that code back into an
 * expression. Filter clauses use ? placeholders, and the caller binds the values.
 */
package com.zoho.nlp.raz.insights;

import com.zoho.nlp.genericnumber.GenericBigDecimal;
import com.zoho.nlp.genericnumber.GenericLong;
import com.zoho.nlp.genericnumber.GenericShort;
import com.zoho.nlp.genericnumber.Numeric;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.raz.insights.sql.QueryColumn;
import com.zoho.nlp.raz.insights.sql.sqlite.SQLFunction;
import com.zoho.nlp.raz.insights.sql.sqlite.SQLiteHandlerConstants;
import com.zoho.nlp.sql.Column;
import com.zoho.nlp.sqlite.SQLiteDataType;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SQLUtil {

	public static String getSelectClause() {
		return "select";
	}

	/**
	 * Returns the order by clause on the given column, or null if there is no column.
	 */
	public static String getOrderColClause(Column insightCol) {
		// orderByCol stays null when no column is given. ACTUAL reaches the default branch of
		// getAggFunOnCol, so the clause holds the bare name, e.g. "order by sales".
		String orderByCol = null;
		
		if(insightCol!=null) {
			orderByCol = getAggFunOnCol(insightCol.getColName(), SQLFunction.ACTUAL);
		}
		
		if (orderByCol != null) {
			return "order by" + " " + orderByCol;
		}
		return null;
	}

	/**
	 * Wraps the column in the aggregate for the function, while ACTUAL, any unlisted constant and
	 * null leave the name bare. For example SUM on "profit" gives "sum(profit)" and DISTINCT_COUNT
	 * gives "count(distinct(profit))".
	 */
	public static String getAggFunOnCol(String colName, SQLFunction function) {
		if (function != null) {
			switch (function) {
			case SUM:
				return "sum" + "(" + colName + ")";
			case AVG:
				return "avg" + "(" + colName + ")";
			case DISTINCT_COUNT:
				return "count" + "(" + "distinct" + "(" + colName
						+ ")" + ")";
			case COUNT:
				return "count" + "(" + colName + ")";
			case MAX:
				return "max" + "(" + colName + ")";
			case MIN:
				return "min" + "(" + colName + ")";
			default:
				return colName;
			}
		}

		return colName;
	}

	/**
	 * Returns the function applied on the column, aliased with the display name.
	 */
	public static String getAggFunOnColWithDispName(String colName, String dispName, SQLFunction function) {
		String aggFunOnCol = getAggFunOnCol(colName, function);
		// The expression is null only when no function applies and colName itself is null, and
		// then no alias is built.
		if (aggFunOnCol != null) {
			return aggFunOnCol + " " + "as" + " " + dispName;
		}

		return null;
	}

	public static String getTableClause(String tableName) {
		return "from" + " " + tableName;
	}

	public static String getGroupByClause(QueryColumn[] groupByCols) {
		if (groupByCols != null && groupByCols.length > 0) {
			StringBuilder groupByBuilder = new StringBuilder("");
			// Every name but the last gets a comma, each gets a space, and the last space is
			// trimmed, so columns a and b give "group by a, b".
			for (int i = 0; i < groupByCols.length; i++) {
				groupByBuilder.append(groupByCols[i].getDispColName());
				
				if(i!=groupByCols.length-1) {
					groupByBuilder.append(",");
				}
				groupByBuilder.append(" ");
			}

			return "group by" + " " + groupByBuilder.toString().trim();
		}

		return null;
	}
	
	public static String getOrderByClause(QueryColumn orderByColumn){
		if(orderByColumn!=null){
			return "order by" + " " + orderByColumn.getDispColName();
		}
		return null;
	}

	/**
	 * Returns the where clause based on the filter columns, where(column_name=?).
	 * 
	 * @param filterDataArr
	 * @return
	 */
	public static String getWhereEqualClause(FilterColumn[] filterDataArr) {
		if (filterDataArr != null) {
			String equalClause = getEqualClause(filterDataArr);
			// Filter columns with no values add nothing to the clause, so an array of only empty
			// filters gives null rather than a bare "where".
			if (equalClause != null && equalClause.length() > 0) {
				return "where" + " " + equalClause;
			}
		}
		return null;
	}

	/**
	 * Returns the having clause based on filters.
	 * having(column_name=?)
	 * 
	 * @param filterDataArr
	 * @return
	 */
	public static String getHavingEqualClause(FilterColumn[] filterDataArr) {
		if (filterDataArr != null) {
			String equalClause = getEqualClause(filterDataArr);
			// Uses the same placeholders as the where form, so values bind in the same order.
			if (equalClause != null && equalClause.length() > 0) {
				return "having" + " " + equalClause;
			}
		}
		return null;
	}

	/**
	 * Display col after applying function.
	 * 
	 * @param tbl
	 * @param actualCol
	 * @param function
	 * @return
	 */
	public static String getDispCol(String tbl, String actualCol, String function) {
		// Joins table, column and function with underscores, e.g. "sales1", "profit", "sum" gives
		// "sales1_profit_sum". With no function, the bare column comes back without its table
		// prefix.
		if (function != null) {
			return tbl + "_" + actualCol + "_" + function;
		}
		return actualCol;
	}

	/**
	 * Unlike the string overload, this one keeps the table prefix when there is no function.
	 * ACTUAL still adds "_actual", because getFunStr gives it a code.
	 */
	public static String getDispCol(String actualTbl, String actualCol, SQLFunction function) {
		String fun = getFunStr(function);

		if (fun != null) {
			return getTblColName(actualTbl, actualCol) + "_" + fun;
		}

		return getTblColName(actualTbl, actualCol);
	}

	private static String getTblColName(String actualTbl, String actualCol) {
		return actualTbl + "_" + actualCol;
	}

	/**
	 * Returns the column=? conditions for the filter values, joined by OR
	 * for the values of a column.
	 * 
	 * @param filterDataArr
	 * @return
	 */
	public static String getEqualClause(FilterColumn[] filterDataArr) {
		// There is one ? per filter value, so values must be bound in filter order and then value
		// order. For example, two values on region give "(region=? OR region=?)", and the groups of
		// different columns are joined by AND.
		StringBuilder stringBuilder = new StringBuilder("");
		if (filterDataArr != null && filterDataArr.length > 0) {
			for (FilterColumn filterData : filterDataArr) {
				String columnName = filterData.getDispColName();
				int filterValSize = filterData.getFilterData().size();
				// An empty filter is skipped before the AND is written, so no empty "()" group and
				// no dangling AND appear.
				if (filterValSize == 0) {
					continue;
				}
				if (stringBuilder.length() > 0) {
					stringBuilder.append(" ").append("AND").append(" ");
				}
				stringBuilder.append("(");

				for (int j = 0; j < filterValSize; j++) {
					stringBuilder.append(columnName).append("=").append("?");
					
					if(j!=filterValSize-1) {
						stringBuilder.append(" ").append("OR").append(" ");
					}
				}
				stringBuilder.append(")");
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * singleValue picks "col = ?" or "col in (?)", and either form holds one placeholder. A null
	 * argument gives null.
	 */
	public static String getEqualFilterClause(String columnName, Boolean singleValue) {
		if (singleValue == null || columnName == null) {
			return null;
		}

		StringBuilder filterCondition = new StringBuilder("");
		if (singleValue) {
			filterCondition.append(columnName).append(" = ?");
		} else {
			filterCondition.append(columnName).append(" in (?)");
		}

		return filterCondition.toString();
	}

	/**
	 * Takes the short codes from getFunStr. "actual", null and unknown codes give the bare column,
	 * and "dc" on region gives "count(distinct(region))".
	 */
	public static String getColWithFun(String actualCol, String function) {
		if (function == null || function.equals("actual")) {
			return actualCol;
		} else if (function.equals("avg") || function.equals("count")
				|| function.equals("max") || function.equals("min")
				|| function.equals("sum")) {
			return function + "(" + actualCol + ")";
		} else if (function.equals("dc")) {
			return "count" + "("
					+ "distinct" + "(" + actualCol + ")"
					+ ")";
		}

		return actualCol;
	}

	/**
	 * Maps each listed function to its short code. Null, or a constant not listed here, gives
	 * null.
	 */
	public static String getFunStr(SQLFunction sqlFun) {
		if (sqlFun != null) {
			switch (sqlFun) {
			case AVG:
				return "avg";
			case COUNT:
				return "count";
			case DISTINCT_COUNT:
				return "dc";
			case MAX:
				return "max";
			case MIN:
				return "min";
			case SUM:
				return "sum";
			case ACTUAL:
				return "actual";
			}
		}

		return null;
	}

	/**
	 * Returns display col vs QueryCol.
	 * 
	 * @param queryColumns
	 * @return
	 */
	public static Map<String, QueryColumn> getDispColVSQueryCol(QueryColumn[] queryColumns) {
		// A later column with the same display name replaces the earlier one in the map, and a
		// null array throws NullPointerException.
		Map<String, QueryColumn> dispColVSQueryCol = new HashMap<>();
		for (QueryColumn queryColumn : queryColumns) {
			dispColVSQueryCol.put(queryColumn.getDispColName(), queryColumn);
		}

		return dispColVSQueryCol;
	}

	public static String getDispColVSActualCol(QueryColumn[] queryColumns) {
		// Every "expr as alias" pair is followed by ", ". Trimming leaves one trailing comma,
		// which is then cut off, so SUM on sales shown as total plus ACTUAL on region shown as r
		// give "sum(sales) as total, region as r". An empty array gives an empty string.
		StringBuilder dispColBuilder = new StringBuilder("");
		for (int i = 0; i < queryColumns.length; i++) {
			QueryColumn queryColumn = queryColumns[i];
			String colName = queryColumn.getColName();
			String dispName = queryColumn.getDispColName();
			SQLFunction function = queryColumn.getSQLFunction();
			String sqlLiteFun = SQLUtil.getFunStr(function);

			String colWithFun = SQLUtil.getColWithFun(colName, sqlLiteFun);

			dispColBuilder.append(colWithFun).append(" ").append("as").append(" ")
					.append(dispName);
			dispColBuilder.append(", ");
		}
		
		String dispColVal = dispColBuilder.toString().trim();
		if(dispColVal.endsWith(",")) {
			return dispColVal.substring(0, dispColVal.length()-1);
		}

		return dispColVal;

	}

	/**
	 * Returns dispCol vs actual col.
	 * 
	 * @param dispColVSActualColMap
	 * @return
	 */
	private static String getDispColsClause(Map<String, String> dispColVSActualColMap) {
		StringBuilder stringBuilder = new StringBuilder("");

		// counter holds the entry's position, so no comma follows the last entry, and the final
		// space is trimmed. The map's iteration order sets the column order.
		int counter = 0;
		int totalCols = dispColVSActualColMap.size();

		for (Iterator<Map.Entry<String, String>> iterator = dispColVSActualColMap.entrySet()
				.iterator(); iterator.hasNext();) {
			Map.Entry<String, String> entry = iterator.next();
			String dispCol = entry.getKey();
			String actualCol = entry.getValue();

			if (dispCol != null && actualCol != null) {
				stringBuilder.append(actualCol).append(" as ").append(dispCol);
			}

			if(counter!=(totalCols-1)) {
				stringBuilder.append(",");
			}
			stringBuilder.append(" ");
			counter=counter+1;
		}

		return stringBuilder.toString().trim();
	}

	/**
	 * Date and numeric types both map to NUMERIC. The sets are checked in this order, so a type
	 * found in more than one set takes the first match, and a type in none, or null, gives null.
	 */
	public static String getDataType(ColumnType columnType) {
		if (columnType != null) {
			if (SQLiteHandlerConstants.DATE_COLUMNTYPES_SET.contains(columnType)) {
				return "NUMERIC";
			} else if (SQLiteHandlerConstants.NUMERIC_COLUMNTYPES_SET.contains(columnType)) {
				return "NUMERIC";
			} else if (SQLiteHandlerConstants.DOUBLE_COLUMNTYPES_SET.contains(columnType)) {
				return "DOUBLE";
			} else if (SQLiteHandlerConstants.VARCHAR100_COLUMNTYPES_SET.contains(columnType)) {
				return "VARCHAR(100)";
			} else if (SQLiteHandlerConstants.VARCHAR250_COLUMNTYPES_SET.contains(columnType)) {
				return "VARCHAR(250)";
			}

		}
		return null;
	}

	/**
	 * An AVG result is parsed as BigDecimal whatever the column type, because an average of
	 * integers can be fractional. Otherwise BIG_INT_20 gives a long, TINY_INT_1 a short and any
	 * other type a BigDecimal. A value that does not parse, such as "2.5" for a BIG_INT_20 column,
	 * throws NumberFormatException.
	 */
	public static Numeric getNumericVal(QueryColumn queryColumn, SQLFunction sqlFunction, String value) {
		SQLiteDataType sqlDataType = SQLiteDataType.valueOf(queryColumn.getSQLDataType());
		
		if(sqlFunction==SQLFunction.AVG) {
			return new GenericBigDecimal(new BigDecimal(value));
		}
		
		switch (sqlDataType) {
		case BIG_INT_20:
			return new GenericLong(Long.valueOf(value));
		case TINY_INT_1:
			return new GenericShort(Short.valueOf(value));
		case DOUBLE:
			return new GenericBigDecimal(new BigDecimal(value));
		default:
			return new GenericBigDecimal(new BigDecimal(value));

		}
	}
}
