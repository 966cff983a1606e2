// Part of the SwisSQL stand-in: UNION, INTERSECT or EXCEPT with the SELECT that follows it.
package com.adventnet.swissqlapi.sql.statement.select;

public class SetOperatorClause {
    private final String setClause;
    private final SelectQueryStatement selectQueryStatement;

    SetOperatorClause(String setClause, SelectQueryStatement selectQueryStatement) {
        this.setClause = setClause;
        this.selectQueryStatement = selectQueryStatement;
    }

    public String getSetClause() {
        return setClause;
    }

    public SelectQueryStatement getSelectQueryStatement() {
        return selectQueryStatement;
    }

    @Override
    public String toString() {
        return setClause + " " + selectQueryStatement;
    }
}
