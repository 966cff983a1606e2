/* Stand-in for the monitoring library (com.zoho.instrument.common): a timed connection to a Kafka broker. */
package com.zoho.instrument.common;

public class KafkaConnectionCall extends CommonCall {

	private String destination;

	public void setDestination(String destination) {
		this.destination = destination;
	}
}
