// Stand-in for the reporting client library's ParseException: a server answer could not be read.
package com.adventnet.zoho.client.report;

public class ParseException extends Exception {

    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
