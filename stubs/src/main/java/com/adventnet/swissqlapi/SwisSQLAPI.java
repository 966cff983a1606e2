// Stand-in for the SwisSQL API: parses a MySQL SELECT into clauses and converts it to the
// PostgreSQL (4) or VectorWise (13) dialect: backquoted names become double quoted (in lower case
// for PostgreSQL), double quoted
// strings single quoted, IFNULL becomes COALESCE for PostgreSQL and "LIMIT o, n" becomes
// "LIMIT n OFFSET o". Removal option 3 drops ORDER BY and LIMIT.
package com.adventnet.swissqlapi;

import com.adventnet.swissqlapi.sql.exception.ConvertException;
import com.adventnet.swissqlapi.sql.statement.SwisSQLStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatementParser;

public class SwisSQLAPI {
    private String sqlString;
    private int removalOption;

    public SwisSQLAPI() {
    }

    public SwisSQLAPI(String sqlString) {
        this.sqlString = sqlString;
    }

    public void setSQLString(String sqlString) {
        this.sqlString = sqlString;
    }

    public void setRemovalOptionForOrderAndFetchClauses(int option) {
        this.removalOption = option;
    }

    public SwisSQLStatement parse() throws ConvertException {
        try {
            return SelectQueryStatementParser.parse(sqlString);
        } catch (RuntimeException e) {
            throw new ConvertException("Cannot parse " + sqlString, e);
        }
    }

    public void updateSwisOptionsToSQS(SelectQueryStatement sqs) {
        SelectQueryStatementParser.setRemovalOption(sqs, removalOption);
    }

    public String convert(int dialect) throws ConvertException {
        SelectQueryStatement sqs = (SelectQueryStatement) parse();
        updateSwisOptionsToSQS(sqs);
        return (dialect == 13 ? sqs.toVectorWiseSelect() : sqs.toPostgreSQLSelect()).toString();
    }

    /** While set, statements print without their LIMIT and FETCH clauses. */
    public static void updateRemoveLimitAndFetchClauseStatus(boolean remove) {
        SelectQueryStatementParser.setRemoveLimitAndFetch(remove);
    }

    // options the conversion takes as given
    public void setCanUseUDFFunctionsForNumeric(boolean b) {
    }

    public void setCanUseUDFFunctionsForText(boolean b) {
    }

    public void setCanUseUDFFunctionsForDateTime(boolean b) {
    }

    public void setCanHandleStringLiteralsForDateTime(boolean b) {
    }

    public void setCanHandleStringLiteralsForNumeric(boolean b) {
    }

    public void setCanHandleNullsInsideINClause(boolean b) {
    }

    public void setCanCastStringLiteralToText(boolean b) {
    }

    public void setCanUseIfFunctionForCaseWhenExp(boolean b) {
    }

    public void setCanHandleHavingWithoutGroupBy(boolean b) {
    }

    public void canUseCitextOverText(boolean b) {
    }
}
