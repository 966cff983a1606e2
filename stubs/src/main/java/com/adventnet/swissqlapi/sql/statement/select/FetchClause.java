// Part of the SwisSQL stand-in: the FETCH FIRST clause of a SELECT.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

public class FetchClause {
    final Vector<Object> parts;

    FetchClause(Vector<Object> parts) {
        this.parts = parts;
    }

    @Override
    public String toString() {
        return "FETCH " + Sql.text(parts);
    }
}
