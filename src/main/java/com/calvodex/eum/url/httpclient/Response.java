package com.calvodex.eum.url.httpclient;

/**
 * The answer to a request: status code and body.
 */
public class Response {

    private final int statusCode;
    private final String body;

    public Response(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    @Override
    public String toString() {
        // For example, status 200 with body "OK" gives "200 OK"; a null body prints "null".
        return statusCode + " " + body;
    }
}
