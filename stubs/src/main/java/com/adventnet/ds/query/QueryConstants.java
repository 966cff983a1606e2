// Stand-in for the persistence framework's query constants (com.adventnet.ds.query.QueryConstants):
// the comparison operators of a criteria, as the tree passes them by number, and the join types.
package com.adventnet.ds.query;

public interface QueryConstants {
	int EQUAL = 0;
	int NOT_EQUAL = 1;
	int LIKE = 2;
	int NOT_LIKE = 3;
	int GREATER_EQUAL = 4;
	int GREATER_THAN = 5;
	int LESS_EQUAL = 6;
	int LESS_THAN = 7;
	int IN = 8;
	int NOT_IN = 9;
	int STARTS_WITH = 10;
	int ENDS_WITH = 11;
	int CONTAINS = 12;
	int NOT_CONTAINS = 13;
	int BETWEEN = 14;
	int NOT_BETWEEN = 15;

	int LEFT_JOIN = 1;
	int INNER_JOIN = 2;
}
