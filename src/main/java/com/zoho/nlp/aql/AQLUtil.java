package com.zoho.nlp.aql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * SQL pieces shared by the AQL expression builders.
 */
public class AQLUtil {

	/**
	 * A date kept as milliseconds since the epoch is turned into a datetime, e.g. {t, ".", c}
	 * becomes {"FROM_UNIXTIME(", t, ".", c, "/1000)"}.
	 */
	public static Object[] getFromUnixTimeSQLForSelExp(Object[] expr) {
		List<Object> exprList = new ArrayList<>();
		exprList.add("FROM_UNIXTIME(");
		exprList.addAll(Arrays.asList(expr));
		exprList.add("/1000)");
		return exprList.toArray();
	}

	/**
	 * Quotes a value as an SQL string literal, doubling quotes and escaping backslashes.
	 */
	public static String getSQLString(Object value) {
		// String.valueOf turns null into "null", so a null value becomes the string literal
		// 'null', not SQL NULL.
		String str = String.valueOf(value);
		// For example, it's becomes 'it''s' and a\b becomes 'a\\b'.
		return "'" + str.replace("\\", "\\\\").replace("'", "''") + "'";
	}
}
