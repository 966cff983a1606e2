/*
 * Fields are filled directly by AQLQueryBuilder in this package and only read when getQuery
 * assembles them; an empty list leaves its clause out.
 */
package com.zoho.nlp.aql.query.queryBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * The SQL built for an AQL query, in parts. getQuery gives the whole select in parentheses, so it
 * can stand as a derived table as it is.
 */
public class AQLSelectQuery {

	List<String> selectCols = new ArrayList<>();
	String fromClause = null;
	List<String> joins = new ArrayList<>();
	List<String> whereCriteria = new ArrayList<>();
	List<String> groupByCols = new ArrayList<>();
	List<String> havingCriteria = new ArrayList<>();
	List<String> orderByCols = new ArrayList<>();
	Long limit = null;
	Long offset = null;

	/**
	 * e.g. select [a, SUM(b)], from `t` AS TC_1, group by [a] and limit 10 give (SELECT a, SUM(b)
	 * FROM `t` AS TC_1 GROUP BY a LIMIT 10).
	 */
	public String getQuery() {
		StringBuilder sql = new StringBuilder("(SELECT ");
		sql.append(String.join(", ", selectCols));
		sql.append(" FROM ").append(fromClause);
		for (String join : joins) {
			sql.append(' ').append(join);
		}
		if (!whereCriteria.isEmpty()) {
			sql.append(" WHERE ").append(String.join(" AND ", whereCriteria));
		}
		if (!groupByCols.isEmpty()) {
			sql.append(" GROUP BY ").append(String.join(", ", groupByCols));
		}
		if (!havingCriteria.isEmpty()) {
			sql.append(" HAVING ").append(String.join(" AND ", havingCriteria));
		}
		if (!orderByCols.isEmpty()) {
			sql.append(" ORDER BY ").append(String.join(", ", orderByCols));
		}
		// OFFSET is written only together with LIMIT; an offset without a limit is dropped.
		if (limit != null) {
			sql.append(" LIMIT ").append(limit);
			if (offset != null) {
				sql.append(" OFFSET ").append(offset);
			}
		}
		sql.append(')');
		return sql.toString();
	}

	@Override
	public String toString() {
		return getQuery();
	}
}
