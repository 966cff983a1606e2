// Stand-in for the ZohoDB ZDBSQLException: an SQL failure, keeping the driver's exception as its cause.
package com.adventnet.zoho.db.sas;

import java.sql.SQLException;

public class ZDBSQLException extends SQLException {
    public ZDBSQLException(String message, Throwable cause) {
        super(message, cause instanceof SQLException ? ((SQLException) cause).getSQLState() : null,
                cause instanceof SQLException ? ((SQLException) cause).getErrorCode() : 0, cause);
    }
}
