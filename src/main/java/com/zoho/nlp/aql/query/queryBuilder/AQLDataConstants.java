package com.zoho.nlp.aql.query.queryBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Date operations of the AQL query and the kind of value each one gives: 1 month of a year, 2 year
 * and month, 11 full date, 12 timestamp in the column's own format.
 */
public interface AQLDataConstants {

	int OP_YEAR = 1;
	int OP_ABSMONTH = 2;
	int OP_DATE = 11;
	int OP_TIMESTAMP = 12;

	/**
	 * Each operation maps to the type with the same number, e.g. OP_DATE 11 to 11. The wrapper
	 * makes put fail with UnsupportedOperationException.
	 */
	Map<Integer, Integer> OPERATION_VS_TYPE_MAP = Collections.unmodifiableMap(new HashMap<Integer, Integer>() {
		{
			put(OP_YEAR, 1);
			put(OP_ABSMONTH, 2);
			put(OP_DATE, 11);
			put(OP_TIMESTAMP, 12);
		}
	});
}
