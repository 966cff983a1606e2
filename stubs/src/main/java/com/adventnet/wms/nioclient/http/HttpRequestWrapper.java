// Stand-in for the WMS NIO client's request wrapper handed to listener events: the request's
// address and its last response.
package com.adventnet.wms.nioclient.http;

public class HttpRequestWrapper {

    private final String address;
    private final HttpResponse response;

    public HttpRequestWrapper(String address, HttpResponse response) {
        this.address = address;
        this.response = response;
    }

    public HttpResponse getResponse() {
        return response;
    }

    @Override
    public String toString() {
        return address;
    }
}
