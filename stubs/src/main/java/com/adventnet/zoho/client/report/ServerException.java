// Stand-in for the reporting client library's ServerException: the server answered with an error.
package com.adventnet.zoho.client.report;

public class ServerException extends Exception {

    private final int httpStatusCode;

    public ServerException(int httpStatusCode, String message) {
        super("HttpStatusCode " + httpStatusCode + " : " + message);
        this.httpStatusCode = httpStatusCode;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }
}
