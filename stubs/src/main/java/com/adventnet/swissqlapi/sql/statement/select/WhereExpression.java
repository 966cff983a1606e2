// Part of the SwisSQL stand-in: a WHERE condition as its items joined by AND and OR.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class WhereExpression {
    private final Vector<Object> whereItems = new Vector<>();
    private final List<String> operators = new ArrayList<>();

    WhereExpression(List<String> tokens) {
        int depth = 0;
        int start = 0;
        for (int i = 0; i < tokens.size(); i++) {
            String tok = tokens.get(i);
            if (tok.equals("(")) depth++;
            if (tok.equals(")")) depth--;
            if (depth == 0 && (Sql.isWord(tok, "AND") || Sql.isWord(tok, "OR")) && !isBetweenAnd(tokens, start, i)) {
                whereItems.add(new WhereItem(Sql.parts(tokens.subList(start, i))));
                operators.add(tok.toUpperCase());
                start = i + 1;
            }
        }
        whereItems.add(new WhereItem(Sql.parts(tokens.subList(start, tokens.size()))));
    }

    private WhereExpression() {
    }

    /** The AND of "x BETWEEN a AND b" does not end an item. */
    private static boolean isBetweenAnd(List<String> t, int start, int at) {
        int between = 0;
        int ands = 0;
        for (int i = start; i < at; i++) {
            if (Sql.isWord(t.get(i), "BETWEEN")) between++;
            if (Sql.isWord(t.get(i), "AND")) ands++;
        }
        return Sql.isWord(t.get(at), "AND") && between > ands;
    }

    WhereExpression convert(int dialect) {
        WhereExpression c = new WhereExpression();
        for (Object item : whereItems) {
            c.whereItems.add(((WhereItem) item).convert(dialect));
        }
        c.operators.addAll(operators);
        return c;
    }

    public Vector getWhereItems() {
        return whereItems;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < whereItems.size(); i++) {
            sb.append(i == 0 ? "" : " " + operators.get(i - 1) + " ").append(whereItems.get(i));
        }
        return sb.toString();
    }
}
