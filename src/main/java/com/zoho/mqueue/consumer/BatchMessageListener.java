package com.zoho.mqueue.consumer;

import java.util.List;

/**
 * Used for batch consumer class
 * 
 * @param <K> key type in message
 * @param <V> value type in message
 */
@Deprecated
public interface BatchMessageListener<K, V> {

	/**
	 * 
	 * @param records
	 * @throws Exception
	 */
	public void processBatchMessage(List<ConsumerRecord<K, V>> records) throws Exception;
}
