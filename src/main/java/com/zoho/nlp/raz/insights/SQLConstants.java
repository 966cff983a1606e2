/*
 * Holds string constants naming SQL aggregate functions and clause keywords, plus an underscore
 * separator. All are lowercase except SQL_OR.
 */
package com.zoho.nlp.raz.insights;

public class SQLConstants {
    public static final String SQL_FUNCTION_SUM = "sum";
    public static final String SQL_FUNCTION_AVG = "avg";
    public static final String SQL_FUNCTION_MIN = "min";
    public static final String SQL_FUNCTION_MAX = "max";
    public static final String SQL_FUNCTION_COUNT = "count";
    public static final String SQL_FUNCTION_DISTINCT = "distinct";
    public static final String SQL_FUNCTION_ACTUAL = "actual";
    public static final String SQL_FUNCTION_DC = "dc";
    
    public static final String SQL_SELECT = "select";
    public static final String SQL_WHERE = "where";
    public static final String SQL_HAVING = "having";
    /**
     * Multi-word clauses are stored with a single space between words, ready to be placed directly
     * into query text.
     */
    public static final String SQL_GROUP_BY = "group by";
    public static final String SQL_ORDER_BY = "order by";
    public static final String SQL_FROM = "from";
    public static final String SQL_OR = "OR";
    public static final String UNDERSCORE = "_";
}
