/* Stand-in for the monitoring library (com.zoho.instrument.common): a timed call to Kafka brokers. */
package com.zoho.instrument.common;

public class KafkaCall extends CommonCall {

	private String[] destination;
	private String topic;
	private Integer partition;
	private long offset;
	private long rx;
	private long tx;
	private long messageSize;
	private long keySize;
	private long valueSize;
	private String consumerGroupName;

	public static KafkaCall newInstance(String[] destination) {
		KafkaCall call = new KafkaCall();
		call.destination = destination;
		return call;
	}

	public void setDestination(String[] destination) { this.destination = destination; }
	public void setTopic(String topic) { this.topic = topic; }
	public void setPartition(Integer partition) { this.partition = partition; }
	public void setOffset(long offset) { this.offset = offset; }
	public void setRx(long rx) { this.rx = rx; }
	public long getRx() { return rx; }
	public void setTx(long tx) { this.tx = tx; }
	public void setMessageSize(long messageSize) { this.messageSize = messageSize; }
	public void setKeySize(long keySize) { this.keySize = keySize; }
	public void setValueSize(long valueSize) { this.valueSize = valueSize; }
	public void setConsumerGroupName(String consumerGroupName) { this.consumerGroupName = consumerGroupName; }
}
