/*
 * Runs the consuming loop for one Kafka stream on its own thread. Each message is peeked, wrapped
 * in a ConsumerRecord and handed to the receiver's listener, and the iterator moves on only when
 * the record asks it to. Around each message, instrumentation may be started (the switch is
 * re-read from configuration every time), a READ Kafka call and lag series are recorded, and the
 * request is completed. The receiver supplies brokers, group, topic, listener, the auto-commit
 * setting and pause blocking. The loop ends on interruption, on a false from processing, or on an
 * exception, which is logged; Errors are rethrown.
 */
package com.zoho.mqueue.consumer;

import com.zoho.conf.Configuration;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.ParamVO;
import com.zoho.instrument.Request;
import com.zoho.instrument.TimeSeries;
import com.zoho.instrument.common.CommonCall;
import com.zoho.instrument.common.KafkaCall;
import com.zoho.mqueue.MQueueUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import kafka.consumer.ConsumerIterator;
import kafka.consumer.KafkaStream;
import kafka.message.MessageAndMetadata;

import org.apache.kafka.common.record.Record;

class StreamProcessor<K,V> implements Runnable {

	
	MessageConsumer<K,V> receiver = null;
	
	private static final Logger LOGGER = Logger.getLogger(StreamProcessor.class.getName());
	private final int streamId;
	private final ConsumerIterator<byte[], byte[]> it;
	private final boolean autoCommitEnabled;
	/**
	 * Static, so it is shared by every StreamProcessor in the JVM and reassigned at the start of
	 * each message; the most recent configuration read wins for all of them.
	 */
	private static boolean isConsumerInstrumentationEnabled = false;
	private static final String MI_MQ_MODULE_NAME="Kafka";
	/**
	 * Filled when run starts and reused for every KafkaCall built afterwards.
	 */
	private String[] brokers = null;
	
	StreamProcessor(KafkaStream<byte[], byte[]> stream,int streamId,MessageConsumer<K,V> receiver) {
		this.it = (ConsumerIterator)stream.iterator();
		this.receiver = receiver;
		this.streamId = streamId;
		// Read once at construction; it decides whether the loop checks for interruption before
		// each message.
		this.autoCommitEnabled = receiver.getAutoCommitConf();
	}

	public void run() {
		try {
			 brokers = receiver.getConsumerHosts();
			 LOGGER.log(Level.INFO, "Inside run, stream Id: {0}, group: {1}, topic: {2}", new Object[]{this.streamId, this.receiver.getConsumerGroup(), this.receiver.getTopic()});
			this.it.clearCurrentChunk();
			// hasNext blocks until a message is available; an exception thrown here ends the
			// thread through the Exception handler below.
			while(it.hasNext()){
				// With auto-commit on, this check is skipped, but processMessage still checks for
				// interruption after each handled message.
				if(!this.autoCommitEnabled && Thread.currentThread().isInterrupted()){ // check for manual break of the consuming loop
                    LOGGER.log(Level.SEVERE, "Consumer thread was interrupted.");
                    return;
                }
				// False means an interrupt was seen after a message was handled, so run returns
				// without taking another.
				if(!instrumentAndProcessMessage()) {
					return;
				}
			}
		}
		catch (InterruptedException interruptedException) {
			// Sets the interrupt flag again so the thread's owner can still see that it was
			// interrupted.
			Thread.currentThread().interrupt();
			// run is stopped as the thread is interrupted
			LOGGER.log(Level.INFO, "Consumer stopped as run() has been interrupted...");
		}
		catch (Exception e) { // to handle exceptions from caller
			LOGGER.log(Level.SEVERE, "Consumer stopped as Exception occurred while message processing", e);
		}
		catch (Throwable t) { // to handle errors from caller
			LOGGER.log(Level.SEVERE, "Consumer thread execution stopped for {0} due to {1}", new Object[]{this.receiver.getTopic(), t.toString()});
			// Errors and other non-Exception throwables are logged with the topic and rethrown, so
			// the thread dies with them, while plain Exceptions are only logged.
			throw t;
		}
	}
	
	/**
	 * Per message: read the switch, start instrumentation, block while paused, then process. On an
	 * exception the request is completed and the exception rethrown. When enabled,
	 * finishInstrumentation runs in the finally block on both normal return and exception.
	 */
	private boolean instrumentAndProcessMessage() throws Exception {
		Request req = null;
		isConsumerInstrumentationEnabled = Configuration.getBoolean("mqueue.consumer.instrumentation.enabled", "true");
		if(isConsumerInstrumentationEnabled){
			req = startInstrumentation();
		}
		// if consumer is paused, blocks the thread
		receiver.checkAndBlockConsumer();
		try {
			return processMessage(req);
		} catch (Exception e) {
			//mark the request as completed, if any errors/exceptions
			completeRequest(req);
			throw e;
		} finally {
			if(isConsumerInstrumentationEnabled){
				finishInstrumentation();
			}
		}
	}
	
	private boolean processMessage(Request req) throws Exception {
		// peek does not advance the iterator, so a message that is not moved past is delivered
		// again on the next loop pass.
		MessageAndMetadata<byte[], byte[]> message = it.peek(); //no messages, blocking call
		//message should be deserialized by the keydeserializer and valuederializer after instrumenting the request, to avoid thrown exceptions.
		ConsumerRecord<K,V> metadata = new ConsumerRecord<K,V>(message, this.receiver, this.it);
		
		// Instrumentation runs before the listener and logs its own failures, so it never stops
		// the message from being delivered.
		instrumentRequest(req, metadata, message); 
		
		this.receiver.getListener().processMessage(metadata);

		// If the listener leaves moveNext false, the same message is peeked and processed again on
		// the next iteration.
		if (metadata.isMoveNext()) {
			// move the offset to next
			it.next();
		}
		// check if the execution has been interrupted by caller
		if(Thread.currentThread().isInterrupted()){
			LOGGER.log(Level.SEVERE, "Consumer thread was interrupted.");
			// Returning here skips completeRequest; run then returns as well.
			return false;
		}
		LOGGER.log(Level.FINE, "Processed:: {0} ,Group: {1} Partition: {2}",new Object[]{metadata.getOffset(), receiver.getConsumerGroup(), metadata.getPartition()});

		//mark the request as completed
		completeRequest(req);
		return true;
	}
	
	/**
	 * Returns null when starting fails; the other methods treat a null request as nothing to
	 * record.
	 */
	private Request startInstrumentation() {
		Request req = null;
		try {
			InstrumentManager.startInstrumentation();
			req = InstrumentManager.getCurrentRequest();
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Failed to start MI instrumentation due to ", e);
		}
		return req;
	}
	
	private void finishInstrumentation() {
		try {
			InstrumentManager.finishInstrumentation();
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Failed to finish MI instrumentation due to ", e);
		}
	}
	
	/**
	 * Records one READ KafkaCall per message and two lag samples; every failure is logged and
	 * swallowed.
	 */
	private void instrumentRequest(Request req, ConsumerRecord<K,V> metadata, MessageAndMetadata<byte[], byte[]> message) {
		try {
			KafkaCall kcall = KafkaCall.newInstance(this.brokers);
			MQueueUtil.kcallStart(kcall, CommonCall.OperationType.READ);
			if(req != null) {
				// For group g1, topic orders and partition 3 the URL is g1-orders-3.
				req.setURL(receiver.getConsumerGroup() + '-' + receiver.getTopic() + '-' + metadata.getPartition()); //<consumerGroup>-<topic>-<partition>
				req.setRequestType(Request.requestType.MQCONSUMER_REQUEST.ordinal());
			}
			setKcallFields(kcall, metadata, message);
			
			long consumedTime = System.currentTimeMillis();
			// For example, a current time of 10000 ms and a message timestamp of 9250 ms give a
			// lag of 750 ms.
			long timeDiff = consumedTime - message.timestamp(); //lag in processing
			TimeSeries.max(new ParamVO(MI_MQ_MODULE_NAME, receiver.getConsumerGroup(), "consumer", "lag", consumedTime, timeDiff, ParamVO.Scope.SERVICE));
			// The same lag value is recorded a second time, keyed by topic with the consumer group
			// as the name.
			TimeSeries.max(new ParamVO(MI_MQ_MODULE_NAME, receiver.getTopic(), "consumerlag", receiver.getConsumerGroup(), consumedTime, timeDiff, ParamVO.Scope.SERVICE));
			MQueueUtil.kcallEnd(kcall, null);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Failed to instrument the request due to ", e);
		}
	}
	
	/**
	 * Does nothing for a null request, and only logs failures, so it can run inside a catch block
	 * without hiding the original exception.
	 */
	private void completeRequest(Request req) {
		if(req == null) {
			return;
		}
		try {
			req.complete();
		}catch (Exception e) {
			LOGGER.log(Level.WARNING, "Failed to instrument the request due to ", e);
		}
	}
	
	private void setKcallFields(KafkaCall kcall, ConsumerRecord<K,V> metadata, MessageAndMetadata<byte[], byte[]> message) {
    	// Kafka's record size for this key and value; the same figure is also stored as the
    	// message size.
    	kcall.setRx(Record.recordSize(message.key(), message.message()));
    	LOGGER.log(Level.FINE, "Record size: {0}", kcall.getRx());
    	kcall.setMessageSize(Record.recordSize(message.key(), message.message()));
    	kcall.setTopic(receiver.getTopic());
    	kcall.setPartition(metadata.getPartition());
    	// A null key or value counts as 0 bytes.
    	int keySize = message.key() == null ? 0 : message.key().length;
    	kcall.setKeySize(keySize);
    	int valueSize = message.message() == null ? 0 : message.message().length;
    	kcall.setValueSize(valueSize);
    	kcall.setOffset(metadata.getOffset());
    	kcall.setConsumerGroupName(this.receiver.getConsumerGroup());
	}
}
