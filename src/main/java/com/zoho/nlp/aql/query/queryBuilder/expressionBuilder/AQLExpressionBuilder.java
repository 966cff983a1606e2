/*
 * Each call starts from the column node that AQLExpressionUtil finds for the id holder, then wraps
 * it in an Object[] of SQL text around that node, marked as a dimension or an aggregate.
 * getFilterCol reuses getSelCol for the expression it compares and wraps the comparison in a
 * filter node. The engine supplies the database and cluster ids used to look up the column.
 */
package com.zoho.nlp.aql.query.queryBuilder.expressionBuilder;

import com.zoho.nlp.aql.AQLDBInterface;
import com.zoho.nlp.aql.AQLUtil;
import com.zoho.nlp.aql.query.queryBuilder.AQLEngine;
import com.zoho.nlp.aql.query.queryBuilder.AQLQBConstants;
import com.zoho.nlp.datamodel.graph.DBGraphModel;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Builds the expression nodes of the select and filter columns of an AQL query (MySQL dialect).
 * A select column is its column, grouped by a date part or summed up by an aggregate as its
 * operation says; a filter compares that same expression with the filter values.
 */
public class AQLExpressionBuilder implements AQLQBConstants, AQLFilterConstants {

	private final AQLEngine queryIO;

	public AQLExpressionBuilder(AQLEngine queryIO) {
		this.queryIO = queryIO;
	}

	public AQLExpressionNode getSelCol(DBGraphModel graphModel, AQLDBInterface aqlDBImpl, IDHolder idHolder, String operation, boolean caseInSensitive, Double rangeInterval) throws Exception {
		AQLExpressionNode dimNode = AQLExpressionUtil.getDimNode(graphModel, aqlDBImpl, idHolder, queryIO.getDBID(), queryIO.getClusterID());
		String table = dimNode.getAssociatedTableName();
		// A missing operation means grouping by the plain column; names are matched in upper case,
		// so sum and SUM are the same.
		String op = operation == null ? "GROUPBY" : operation.toUpperCase();
		switch (op) {
		case "SUM":
		case "MIN":
		case "MAX":
		case "AVG":
		case "COUNT":
		case "VARIANCE":
			return AQLExpressionUtil.getAggNode(new Object[] { op + "(", dimNode, ")" }, table);
		// STD is written as STDDEV, and DC below counts distinct values.
		case "STDDEV":
		case "STD":
			return AQLExpressionUtil.getAggNode(new Object[] { "STDDEV(", dimNode, ")" }, table);
		case "DC":
			return AQLExpressionUtil.getAggNode(new Object[] { "COUNT(DISTINCT ", dimNode, ")" }, table);
		case "MX_DATE":
			return AQLExpressionUtil.getAggNode(new Object[] { "MAX(", dimNode, ")" }, table);
		case "MI_DATE":
			return AQLExpressionUtil.getAggNode(new Object[] { "MIN(", dimNode, ")" }, table);
		case "MEDIAN":
		case "STATS_MODE":
			return AQLExpressionUtil.getAggNode(new Object[] { op + "(", dimNode, ")" }, table);
		case "YEAR":
			return dateNode("YEAR(", dimNode, ")", table);
		case "QUARTER":
			return dateNode("CONCAT('Q', QUARTER(", dimNode, "))", table);
		case "MONTH":
			return dateNode("MONTHNAME(", dimNode, ")", table);
		case "WEEK":
			return dateNode("WEEK(", dimNode, ")", table);
		case "DAY":
			return dateNode("DAYOFMONTH(", dimNode, ")", table);
		case "HOUR":
			return dateNode("HOUR(", dimNode, ")", table);
		case "WEEKDAY":
			return dateNode("DAYNAME(", dimNode, ")", table);
		case "ABSQUARTER":
			// The column appears twice here; the second place gets its own copy of the node.
			return AQLExpressionUtil.getDimNode(new Object[] { "CONCAT('Q', QUARTER(", dimNode, "), ' ', YEAR(", dimNode.clone(), "))" }, table);
		case "ABSWEEK":
			return dateNode("YEARWEEK(", dimNode, ")", table);
		case "ABSMONTH":
			return dateNode("DATE_FORMAT(", dimNode, ", '%b %Y')", table);
		case "DATE":
			return dateNode("DATE(", dimNode, ")", table);
		case "MEACATEGORY":
			// Buckets values by the interval: with 10.0 the SQL is FLOOR(col/10.0)*10.0, so 37
			// falls in 30.0; a null, zero or negative interval leaves the column as it is.
			if (rangeInterval != null && rangeInterval > 0) {
				return AQLExpressionUtil.getDimNode(new Object[] { "FLOOR(", dimNode, "/" + rangeInterval + ")*" + rangeInterval }, table);
			}
			return dimNode;
		default:
			// GROUPBY, DISCRETE, CONTINUOUS, ACTUAL, TIMESTAMP: the column's own values
			return dimNode;
		}
	}

	private static AQLExpressionNode dateNode(String open, AQLExpressionNode dimNode, String close, String table) {
		return AQLExpressionUtil.getDimNode(new Object[] { open, dimNode, close }, table);
	}

	/**
	 * filterType 1 compares with the listed values (a null value means "is null"); 2 and 5 take
	 * [operator code, value] pairs that must all hold; filterMode true negates the filter.
	 */
	public AQLExpressionNode getFilterCol(DBGraphModel graphModel, AQLDBInterface aqlDBImpl, IDHolder idHolder, String operation, int filterType, JSONArray filterValue, boolean filterMode, boolean caseInSensitive, Long dbId) throws Exception {
		// No range interval is passed, so a MEACATEGORY filter compares the raw column.
		AQLExpressionNode colNode = getSelCol(graphModel, aqlDBImpl, idHolder, operation, caseInSensitive, null);
		String table = colNode.getAssociatedTableName();
		List<Object> expr = new ArrayList<>();
		expr.add(filterMode ? "NOT (" : "(");
		switch (filterType) {
		case FILTER_INDIVIDUAL_VALUES: {
			List<String> values = new ArrayList<>();
			boolean hasNull = false;
			// A null array is treated like an empty one.
			for (int i = 0; filterValue != null && i < filterValue.length(); i++) {
				if (filterValue.isNull(i)) {
					hasNull = true;
				} else {
					String value = filterValue.get(i).toString();
					values.add(AQLUtil.getSQLString(caseInSensitive ? value.toLowerCase() : value));
				}
			}
			// e.g. values ["a", null, "B"] with caseInSensitive give an IN test on the lower-cased
			// column against 'a' and 'b', OR the column IS NULL; the null test uses the column
			// without LOWER.
			if (!values.isEmpty()) {
				expr.add(caseInSensitive ? new Object[] { "LOWER(", colNode, ")" } : colNode);
				expr.add(" IN (" + String.join(", ", values) + ")");
			}
			if (hasNull) {
				expr.add(values.isEmpty() ? "" : " OR ");
				expr.add(colNode.clone());
				expr.add(" IS NULL");
			}
			// With no values at all the test is 1=1, matching every row, or no row when negated.
			if (values.isEmpty() && !hasNull) {
				expr.add("1=1");
			}
			break;
		}
		case FILTER_RANGE:
		case FILTER_RELATIVE: {
			int conditions = 0;
			for (int i = 0; filterValue != null && i < filterValue.length(); i++) {
				JSONArray condition = filterValue.getJSONArray(i);
				// The post-increment means the first pair adds no AND and uses colNode itself;
				// later pairs use clones.
				if (conditions++ > 0) {
					expr.add(" AND ");
				}
				expr.add(conditions == 1 ? colNode : colNode.clone());
				// e.g. [[6, 10], [8, 20]] gives (col >= 10 AND col <= 20).
				expr.add(getOperator(condition.getInt(0)) + getSQLValue(condition.get(1)));
			}
			if (conditions == 0) {
				expr.add("1=1");
			}
			break;
		}
		default:
			// Ranking types 3 and 4 reach here and throw.
			throw new Exception("Filter type " + filterType + " has to be turned into a range filter first");
		}
		expr.add(")");
		return new AQLExpressionNode(NODE_FILTER, expr, table);
	}

	/**
	 * Numbers and strings that parse as a double go in unquoted, e.g. "42" stays 42; any other
	 * text is quoted, e.g. abc becomes 'abc'.
	 */
	private static String getSQLValue(Object value) {
		if (value instanceof Number) {
			return value.toString();
		}
		String str = value.toString();
		try {
			Double.parseDouble(str);
			return str;
		} catch (NumberFormatException e) {
			return AQLUtil.getSQLString(str);
		}
	}

	/**
	 * Codes 3 and 4 are not operators and throw like any other unknown code.
	 */
	static String getOperator(int opCode) throws Exception {
		switch (opCode) {
		case OP_EQUAL:
			return " = ";
		case OP_NOT_EQUAL:
			return " <> ";
		case OP_GREATER:
			return " > ";
		case OP_GREATER_OR_EQUAL:
			return " >= ";
		case OP_LESSER:
			return " < ";
		case OP_LESSER_OR_EQUAL:
			return " <= ";
		default:
			throw new Exception("Unknown operator code " + opCode);
		}
	}
}
