/*
 * Contract that MessageProducer implements: three blocking send overloads that return a
 * ProducerRecord, and three sendAsync overloads that report through a Callback, with the key and
 * an explicit partition as optional arguments.
 */
package com.zoho.mqueue.producer;

/**
 * Simple interface to produce messages to kafka with simple APIs.
 */
interface Sender<K, V> {

	public abstract ProducerRecord send(V messageAsBytes) throws Exception;

	public abstract ProducerRecord send(K keyAsBytes, V messageAsBytes) throws Exception;

	public abstract ProducerRecord send(K keyAsBytes, V messageAsBytes, Integer partition) throws Exception;

	public abstract void sendAsync(V messageAsBytes, Callback callback) throws Exception;

	public abstract void sendAsync(K keyAsBytes, V messageAsBytes, Callback callback) throws Exception;

	public abstract void sendAsync(K keyAsBytes, V messageAsBytes, Integer partition, Callback callback)
			throws Exception;

}
