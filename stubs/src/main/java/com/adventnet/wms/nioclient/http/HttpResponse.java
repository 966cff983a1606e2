// Stand-in for the WMS NIO client's response: the text of a received frame and the headers of
// the connection's handshake.
package com.adventnet.wms.nioclient.http;

import java.util.List;
import java.util.Map;

public class HttpResponse {

    private final String responseString;
    private final Map<String, List<String>> responseHeaders;

    public HttpResponse(String responseString, Map<String, List<String>> responseHeaders) {
        this.responseString = responseString;
        this.responseHeaders = responseHeaders;
    }

    public String getResponseString() {
        return responseString;
    }

    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }
}
