// Part of the SwisSQL stand-in: a parsed SQL statement.
package com.adventnet.swissqlapi.sql.statement;

public interface SwisSQLStatement {
}
