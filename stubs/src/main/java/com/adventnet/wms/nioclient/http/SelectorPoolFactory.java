// Stand-in for the WMS NIO client's selector pools: the JDK HTTP client behind WebSocketRequest
// keeps its own threads, so there is nothing to set up.
package com.adventnet.wms.nioclient.http;

public class SelectorPoolFactory {

    public static void init(int port, int selectors) {
    }

    public static void init(int port, int selectors, int minThreads, int maxThreads) {
    }
}
