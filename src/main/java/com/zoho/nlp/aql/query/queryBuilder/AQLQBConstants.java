package com.zoho.nlp.aql.query.queryBuilder;

/**
 * Names the AQL query builder uses: expression node types, join node roles, join types and the
 * operator codes of range filter values ([code, value] pairs).
 */
public interface AQLQBConstants {

	String NODE_AGG = "Agg";
	String NODE_DIM = "Dim";
	String NODE_TABLE = "TableName";
	String NODE_FILTER = "Filter";
	String NODE_WINDOW = "Window";

	/** Join type codes of AQLJoinType */
	int INNER_JOIN = 1;
	/**
	 * Must stay equal to the codes in AQLJoinType; AQLQueryBuilder compares query.joinType with
	 * LEFT_JOIN.
	 */
	int LEFT_JOIN = 2;

	/** Prefix of the table aliases given by the join tree */
	String TABLE_ALIAS_PREFIX = "TC_";

	/** Operator codes of a range filter value; 6 is the lower and 8 the upper bound of a rank range */
	int OP_EQUAL = 1;
	/**
	 * Codes 3 and 4 have no constant, and getOperator throws on them.
	 */
	int OP_NOT_EQUAL = 2;
	int OP_GREATER = 5;
	int OP_GREATER_OR_EQUAL = 6;
	int OP_LESSER = 7;
	int OP_LESSER_OR_EQUAL = 8;
}
