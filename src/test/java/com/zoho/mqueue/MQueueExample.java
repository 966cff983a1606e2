package com.zoho.mqueue;

import com.zoho.mqueue.consumer.MessageConsumer;
import com.zoho.mqueue.producer.MessageProducer;

import java.util.concurrent.SynchronousQueue;

/**
 * README example: produces one message to a topic and consumes it back.
 * Args: [topic [message]]; without a topic a new one is used. Needs the broker of .ci/setup/20-kafka.sh.
 */
public class MQueueExample {

	public static void main(String[] args) throws Exception {
		// Without arguments, a new timestamped topic and "hello" are used.
		String topic = args.length > 0 ? args[0] : "example" + System.currentTimeMillis();
		String message = args.length > 1 ? args[1] : "hello";
		System.out.println("produced: " + message + " at offset " + MessageProducer.<String, String>getInstance(topic).send(message).getOffset());
		// Hands the consumed value from the consumer thread to main; put blocks until take
		// receives it.
		SynchronousQueue<String> got = new SynchronousQueue<>();
		MessageConsumer<String, String> consumer = new MessageConsumer<>(topic, "example",
				rec -> {
					// the group resumes after the committed message on the next run
					rec.commit();
					got.put(rec.getValue() + " at offset " + rec.getOffset());
				});
		consumer.start();
		System.out.println("consumed: " + got.take());
		consumer.shutdown();
		// Ends the JVM even if producer or consumer threads are still running.
		System.exit(0);
	}
}
