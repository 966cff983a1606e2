// Part of the SwisSQL stand-in: one condition of a WHERE, with the subquery on its right if any.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

public class WhereItem {
    private final Vector<Object> parts;

    WhereItem(Vector<Object> parts) {
        this.parts = parts;
    }

    WhereItem convert(int dialect) {
        return new WhereItem(Sql.convert(parts, dialect));
    }

    public Object getRightWhereSubQuery() {
        for (int i = parts.size() - 1; i >= 0; i--) {
            if (parts.get(i) instanceof SelectQueryStatement) {
                return parts.get(i);
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return Sql.text(parts);
    }
}
