// Part of the SwisSQL stand-in: one select item (expression and alias).
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.List;
import java.util.Vector;

public class SelectColumn {
    private Vector<Object> columnExpression;
    private String alias;

    SelectColumn(Vector<Object> parts) {
        int as = -1;
        int depth = 0;
        for (int i = 0; i < parts.size(); i++) {
            Object p = parts.get(i);
            if ("(".equals(p)) depth++;
            if (")".equals(p)) depth--;
            if (depth == 0 && p instanceof String && Sql.isWord((String) p, "AS")) as = i;
        }
        if (as >= 0) {
            columnExpression = new Vector<>(parts.subList(0, as));
            alias = Sql.text(parts.subList(as + 1, parts.size()));
        } else {
            columnExpression = parts;
        }
    }

    SelectColumn convert(int dialect) {
        SelectColumn c = new SelectColumn(Sql.convert(columnExpression, dialect));
        c.alias = alias == null ? null : Sql.text(Sql.convert(Sql.parts(Sql.tokenize(alias)), dialect));
        return c;
    }

    public Vector getColumnExpression() {
        return columnExpression;
    }

    public String getAliasName() {
        return alias;
    }

    public void setColumnExpression(Vector expression) {
        this.columnExpression = expression;
    }

    /**
     * This item for PostgreSQL; when the statement asks to cast all to text, each THEN and ELSE
     * value and each function argument is cast to TEXT so that their types match.
     */
    public SelectColumn toPostgreSQLSelect(SelectQueryStatement sqs, SelectQueryStatement orgSqs) {
        SelectColumn c = convert(Sql.POSTGRES);
        if (sqs != null && sqs.canCastAllToTextColumns()) {
            c.columnExpression = castBranches(Sql.tokenize(Sql.text(c.columnExpression)));
        }
        return c;
    }

    private static Vector<Object> castBranches(List<String> t) {
        Vector<Object> out = new Vector<>();
        for (int i = 0; i < t.size(); i++) {
            String tok = t.get(i);
            out.add(tok);
            if (Sql.isWord(tok, "THEN") || Sql.isWord(tok, "ELSE")) {
                int start = Sql.nextNonBlank(t, i + 1);
                int end = start;
                int depth = 0;
                while (end < t.size()) {
                    String e = t.get(end);
                    if (e.equals("(")) depth++;
                    if (e.equals(")")) {
                        if (depth == 0) break;
                        depth--;
                    }
                    if (depth == 0 && (Sql.isWord(e, "WHEN") || Sql.isWord(e, "ELSE") || Sql.isWord(e, "END"))) break;
                    end++;
                }
                out.add(" CAST(" + String.join("", t.subList(start, end)).trim() + " AS TEXT) ");
                i = end - 1;
            }
        }
        return out;
    }

    void cast(String type, boolean nullOnly) {
        String expr = Sql.text(columnExpression);
        if (nullOnly && !expr.equalsIgnoreCase("NULL")) {
            return;
        }
        columnExpression = new Vector<>();
        columnExpression.add("CAST(" + expr + " AS " + type + ")");
    }

    @Override
    public String toString() {
        return Sql.text(columnExpression) + (alias == null ? "" : " AS " + alias);
    }
}
