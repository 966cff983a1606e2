/*
 * Keeps one stream consumer per lowercased stream name in a static registry and dispatches each
 * received notification by reflection. Creating a consumer starts its stream before registering
 * it, and the destroy methods stop consumers and unregister them. The update methods change count
 * or wait time only for a consumer that is already registered. Each incoming message carries a
 * protobuf IAMNotification whose handler class and method name select a static method to run.
 */
package com.zoho.accounts.stream.impl;

import com.zoho.accounts.notification.IAMStreamConsumer;
import com.zoho.resource.RedisMessageProto;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultStreamConsumer extends IAMStreamConsumer {
    private static final Logger LOGGER = Logger.getLogger(DefaultStreamConsumer.class.getName());
    
    private static Map<String,DefaultStreamConsumer> consumerMap = new HashMap<>();
    
    private DefaultStreamConsumer(String streamName) {
        super(streamName);
    }
    
    private DefaultStreamConsumer(String streamName, int count, long waitMillis) {
        super(streamName, count , waitMillis);
    }
    
    public static synchronized void createDefaultConsumer(String streamName, int consumingCount, long blockingTime) {
        streamName = streamName.toLowerCase();
        // A name that is already registered is ignored. Repeated calls with "Auth" and "auth"
        // therefore keep the first consumer along with its count and blocking time.
        if(! consumerMap.containsKey(streamName)) {
            DefaultStreamConsumer consumer = new DefaultStreamConsumer(streamName,consumingCount,blockingTime);
            consumer.startStream();
            consumerMap.put(streamName, consumer);
        }
    }
    
    public static void destroyConsumer(String streamName) {
        // Lowercasing matches the keys stored by createDefaultConsumer; an unknown name does
        // nothing.
        streamName = streamName.toLowerCase();
        if(consumerMap.containsKey(streamName)) {
            DefaultStreamConsumer consumer = consumerMap.remove(streamName);
            consumer.stopStream();
            consumer = null;
        }
    }
    
    public static synchronized void destroyConsumers() {
        if(consumerMap != null && !consumerMap.isEmpty()) {
            for (String streamName : consumerMap.keySet() ) {
                DefaultStreamConsumer consumer = consumerMap.get(streamName);
                consumer.stopStream();
                consumer = null;
            }
            // Every consumer is stopped before the registry is emptied.
            consumerMap.clear();
        }
    }
    
    public static void updateConsumingCount(String streamName, int count) {
        // Unknown stream names are ignored, and no consumer is created here.
        DefaultStreamConsumer consumer = consumerMap.get(streamName.toLowerCase());
        if(consumer != null) {
            consumer.setCount(count);
        }
    }

    public static void updateBlockingWaitTime(String streamName, long waitMillis) {
        DefaultStreamConsumer consumer = consumerMap.get(streamName.toLowerCase());
        if(consumer != null) {
            consumer.setWaitMillis(waitMillis);
        }
    }

    @Override
    public void onMessage(Map<String, String> message) {
        String proto = message.get("proto");
        try {
            // The proto field holds the serialized notification as an ISO-8859-1 string, the form
            // that DefaultStreamProducer.constructAndSend writes. That charset maps each char back
            // to exactly one byte, restoring the original protobuf bytes.
            RedisMessageProto.IAMNotification args = RedisMessageProto.IAMNotification.parseFrom(proto.getBytes("ISO-8859-1"));

            LOGGER.log(Level.FINE, "Message received", message);
            // Invoke the static handler method named in the notification
            Method m = Class.forName(args.getHandler()).getDeclaredMethod(args.getMethod(), RedisMessageProto.IAMNotification.class);
            // The null target means the handler must be a static method taking one
            // IAMNotification. Failures in parsing, class or method lookup, or the handler itself
            // are caught below.
            m.invoke(null, args);
        } catch (Exception e) {
            // Failures are logged together with the raw proto text and are not rethrown.
            LOGGER.log(Level.WARNING, "Message {0} processing failed by {1}", new Object[]{proto, e});
        }
    }
}
