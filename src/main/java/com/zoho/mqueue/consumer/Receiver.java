/*
 * Lifecycle contract: start, optionally with a thread count, commit offsets, and shut down.
 */
package com.zoho.mqueue.consumer;

interface Receiver {

	void commitOffset();

    void shutdown() throws Exception;

    void start(int numThreads) throws Exception;

    void start() throws Exception;

}
