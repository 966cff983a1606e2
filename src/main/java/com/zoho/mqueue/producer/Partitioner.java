package com.zoho.mqueue.producer;

/**
 * Partitioner interface used to have a simple partition abstraction for kafka
 * partitioning.
 *
 */
public interface Partitioner {

	/**
	 * Used by MQueue internally to map a partition from input key.
	 *
	 * @param key            the message key
	 * @param partitionCount the number of partitions of the topic
	 * @return the partition for the key
	 */
	public int partition(Object key, int partitionCount);
}
