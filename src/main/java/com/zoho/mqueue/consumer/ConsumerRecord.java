package com.zoho.mqueue.consumer;

import com.zoho.mqueue.ObjectByteConverter;

import kafka.consumer.ConsumerIterator;
import kafka.message.MessageAndMetadata;

/**
 * One message handed to a listener. Key and value are turned back into objects only when asked
 * for, so a message that cannot be read fails in the listener, after it has been instrumented;
 * a consumer set to read as byte array gets the raw bytes.
 */
public class ConsumerRecord<K, V> {

	private final String topic;
	private final int partition;
	private final long offset;
	private final byte[] key;
	private final byte[] value;
	private final AbstractConsumer receiver;
	/**
	 * Null for batch records; commit uses this to tell the two kinds apart.
	 */
	private final ConsumerIterator<byte[], byte[]> it;
	/**
	 * By default the stream moves past the record after the listener returns; a listener that
	 * clears this gets the same record again.
	 */
	private boolean moveNext = true;

	ConsumerRecord(MessageAndMetadata<byte[], byte[]> message, MessageConsumer<K, V> receiver, ConsumerIterator<byte[], byte[]> it) {
		this.topic = message.topic();
		this.partition = message.partition();
		this.offset = message.offset();
		this.key = message.key();
		this.value = message.message();
		this.receiver = receiver;
		this.it = it;
	}

	/**
	 * Batch records have no stream to move, so commit refuses them.
	 */
	ConsumerRecord(org.apache.kafka.clients.consumer.ConsumerRecord<byte[], byte[]> record, BatchMessageConsumer<K, V> receiver) {
		this.topic = record.topic();
		this.partition = record.partition();
		this.offset = record.offset();
		this.key = record.key();
		this.value = record.value();
		this.receiver = receiver;
		this.it = null;
	}

	public K getKey() throws Exception {
		// The cast is unchecked, so a wrong K fails with ClassCastException only where the caller
		// uses the value.
		return (K) convert(key);
	}

	public V getValue() throws Exception {
		return (V) convert(value);
	}

	private Object convert(byte[] bytes) throws Exception {
		// Whether bytes are converted is decided by the consumer, for all of its records alike.
		return receiver.isAsByteArray() ? bytes : ObjectByteConverter.toObject(bytes);
	}

	public String getTopic() {
		return topic;
	}

	public int getPartition() {
		return partition;
	}

	public long getOffset() {
		return offset;
	}

	public boolean isMoveNext() {
		return moveNext;
	}

	public void setMoveNext(boolean moveNext) {
		this.moveNext = moveNext;
	}

	/**
	 * Moves the stream past this record and commits the group's offset up to it. Only for records
	 * of a message consumer, where the stream then does not move again.
	 */
	public void commit() throws Exception {
		if (it == null) {
			throw new Exception("Batch records are committed by the batch consumer");
		}
		// The stream moves only once, so calling commit twice does not skip a further message.
		if (moveNext) {
			it.next();
			// Cleared so the stream is not moved again after the listener returns.
			moveNext = false;
		}
		// Commits even when an earlier commit had already moved the stream.
		receiver.commitOffset();
	}

	@Override
	public String toString() {
		return topic + "-" + partition + "@" + offset;
	}
}
