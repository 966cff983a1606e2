// Part of the SwisSQL stand-in: the select list of a SELECT.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class SelectStatement {
    private Vector<Object> selectItemList = new Vector<>();
    private String qualifier = "";

    SelectStatement(List<String> tokens) {
        int first = Sql.nextNonBlank(tokens, 0);
        if (first >= 0 && (Sql.isWord(tokens.get(first), "DISTINCT") || Sql.isWord(tokens.get(first), "ALL"))) {
            qualifier = tokens.get(first).toUpperCase() + " ";
            tokens = tokens.subList(first + 1, tokens.size());
        }
        for (List<String> item : Sql.splitCommas(tokens)) {
            selectItemList.add(new SelectColumn(Sql.parts(item)));
        }
    }

    private SelectStatement() {
    }

    SelectStatement convert(int dialect) {
        SelectStatement c = new SelectStatement();
        c.qualifier = qualifier;
        for (Object item : selectItemList) {
            c.selectItemList.add(((SelectColumn) item).convert(dialect));
        }
        return c;
    }

    public Vector getSelectItemList() {
        return selectItemList;
    }

    Set<Integer> positionsWith(String... words) {
        Set<Integer> positions = new LinkedHashSet<>();
        for (int i = 0; i < selectItemList.size(); i++) {
            for (String word : words) {
                if (Sql.contains(((SelectColumn) selectItemList.get(i)).getColumnExpression(), word)) {
                    positions.add(i);
                }
            }
        }
        return positions;
    }

    void castItem(int position, String type, boolean nullOnly) {
        if (position < selectItemList.size()) {
            ((SelectColumn) selectItemList.get(position)).cast(type, nullOnly);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("SELECT ").append(qualifier);
        for (int i = 0; i < selectItemList.size(); i++) {
            sb.append(i == 0 ? "" : ", ").append(selectItemList.get(i));
        }
        return sb.toString();
    }
}
