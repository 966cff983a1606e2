// Part of the SwisSQL stand-in: the GROUP BY items of a SELECT.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.List;
import java.util.Vector;

public class GroupByStatement {
    private final Vector<Object> groupByItemList = new Vector<>();

    GroupByStatement(List<String> tokens) {
        for (List<String> item : Sql.splitCommas(tokens)) {
            groupByItemList.add(new SelectColumn(Sql.parts(item)));
        }
    }

    private GroupByStatement() {
    }

    GroupByStatement convert(int dialect) {
        GroupByStatement c = new GroupByStatement();
        for (Object item : groupByItemList) {
            c.groupByItemList.add(((SelectColumn) item).convert(dialect));
        }
        return c;
    }

    public Vector getGroupByItemList() {
        return groupByItemList;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("GROUP BY ");
        for (int i = 0; i < groupByItemList.size(); i++) {
            sb.append(i == 0 ? "" : ", ").append(groupByItemList.get(i));
        }
        return sb.toString();
    }
}
