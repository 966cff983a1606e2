// Stand-in for the WMS NIO client's event dispatcher: listener events run on one executor.
package com.adventnet.wms.nioclient.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EventDispatcher {

    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    public static synchronized void initialize(int threads) {
        executor = Executors.newFixedThreadPool(threads);
    }

    public static synchronized void dispatch(Runnable event) {
        executor.execute(event);
    }
}
