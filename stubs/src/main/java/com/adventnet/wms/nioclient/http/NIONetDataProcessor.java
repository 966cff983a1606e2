// Stand-in for the WMS NIO client's data processor pool: received frames reach the listener
// through EventDispatcher, so there is nothing to set up.
package com.adventnet.wms.nioclient.http;

public class NIONetDataProcessor {

    public static void initialize(int readerThreads, int writerThreads) {
    }
}
