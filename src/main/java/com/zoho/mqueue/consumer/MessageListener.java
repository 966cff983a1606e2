/*
 * Callback that receives each consumed record; processing cached messages is an optional no-op by
 * default.
 */
package com.zoho.mqueue.consumer;

public interface MessageListener<K, V> {

	void processMessage(ConsumerRecord<K, V> message) throws Exception;
	default void processCachedMsgs(Consumer consumer){};
}
