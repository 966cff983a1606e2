// Part of the SwisSQL stand-in: one FROM item; its table name is a name, or the derived table's
// SelectQueryStatement, with joins and alias kept after it.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

public class FromTable {
    private final Vector<Object> parts;

    FromTable(Vector<Object> parts) {
        this.parts = parts;
    }

    FromTable convert(int dialect) {
        return new FromTable(Sql.convert(parts, dialect));
    }

    public Object getTableName() {
        for (Object p : parts) {
            if (p instanceof SelectQueryStatement) {
                return p;
            }
            if (p instanceof String && !Sql.isBlank((String) p) && !"(".equals(p)) {
                return p;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return Sql.text(parts);
    }
}
