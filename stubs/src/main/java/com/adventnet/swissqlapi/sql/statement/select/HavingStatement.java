// Part of the SwisSQL stand-in: the HAVING condition of a SELECT.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

public class HavingStatement {
    final Vector<Object> parts;

    HavingStatement(Vector<Object> parts) {
        this.parts = parts;
    }

    @Override
    public String toString() {
        return "HAVING " + Sql.text(parts);
    }
}
