/*
 * Serializable result of a send, holding the topic, partition, offset and a hash value. The
 * package-private constructor sets them once, and afterwards they are only read through getters.
 */
package com.zoho.mqueue.producer;

import java.io.Serializable;

public class ProducerRecord implements Serializable {

	private static final long serialVersionUID = 1L;
	private int hash = 0;
	private final int partition;
	private final String topic;
	private final long offset;

	ProducerRecord(int hash, int partition, long offset, String topic) {
		this.hash = hash;
		this.offset = offset;
		this.partition = partition;
		this.topic = topic;
	}

	public long getOffset() {
		return this.offset;
	}

	public String getTopic() {
		return this.topic;
	}

	public int getPartition() {
		return this.partition;
	}

	public int getHash() {
		return this.hash;
	}

}
