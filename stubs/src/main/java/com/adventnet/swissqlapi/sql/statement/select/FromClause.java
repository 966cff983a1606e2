// Part of the SwisSQL stand-in: the FROM items of a SELECT.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.List;
import java.util.Vector;

public class FromClause {
    private final Vector<Object> fromItemList = new Vector<>();

    FromClause(List<String> tokens) {
        for (List<String> item : Sql.splitCommas(tokens)) {
            fromItemList.add(new FromTable(Sql.parts(item)));
        }
    }

    private FromClause() {
    }

    FromClause convert(int dialect) {
        FromClause c = new FromClause();
        for (Object item : fromItemList) {
            c.fromItemList.add(((FromTable) item).convert(dialect));
        }
        return c;
    }

    public Vector getFromItemList() {
        return fromItemList;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("FROM ");
        for (int i = 0; i < fromItemList.size(); i++) {
            sb.append(i == 0 ? "" : ", ").append(fromItemList.get(i));
        }
        return sb.toString();
    }
}
