// Part of the SwisSQL stand-in: a statement that cannot be parsed or converted.
package com.adventnet.swissqlapi.sql.exception;

public class ConvertException extends Exception {
    public ConvertException(String message, Throwable cause) {
        super(message, cause);
    }
}
