/*
 * Produces IAMNotification messages onto streams, keeping one lazily created producer per
 * lowercased stream name in a static registry. getInstance creates and starts a producer whose
 * maximum length comes from getMaxSize. constructAndSend serializes a notification and hands it to
 * that producer, and the update methods change a producer's maximum length.
 */
package com.zoho.accounts.stream.impl;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.notification.IAMStreamProducer;
import com.zoho.resource.RedisMessageProto;
import com.zoho.resource.redis.RedisStats;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultStreamProducer extends IAMStreamProducer {
    private static Map<String,DefaultStreamProducer> producerMap = new HashMap<>();
    private static final Logger LOGGER = Logger.getLogger(DefaultStreamProducer.class.getName());

    private DefaultStreamProducer(String streamName) {
        super(streamName);
    }
    
    private DefaultStreamProducer(String streamName, long length,boolean isApproximate) {
        super(streamName, length, isApproximate);
    }
    
    private static synchronized DefaultStreamProducer getInstance(String streamName) {
        streamName = streamName.toLowerCase();
        DefaultStreamProducer producer = producerMap.get(streamName);
        if (producer == null) {
            // The name is already lowercased at this point, which is why getMaxSize compares
            // "GLOBAL" case-insensitively. The final true is passed to the base constructor as
            // isApproximate.
            producer = new DefaultStreamProducer(streamName, getMaxSize(streamName), true);
            producer.startStream();
            producerMap.put(streamName, producer);
        }
        return producer;
    }
    /**
     * Overriding config, to update max length
     *
     * @param streamName
     * @param maxSize
     */
    public static void updateMaxStreamSize(String streamName, long maxSize) {
        // Only affects a producer that is already registered; unlike updateStreamProps, it never
        // creates one.
        streamName = streamName.toLowerCase();
        if (producerMap.containsKey(streamName)) {
            producerMap.get(streamName).updateMaxLength(maxSize);
        }
    }

    /**
     * Cleanup all producers
     */
    public static void clearProducers() {
        // Only empties the registry without stopping any producer. The next getInstance call for a
        // name creates and starts a new producer.
        producerMap.clear();
    }

    public static void removeProducer(String producerName) {
        // Keys are stored lowercased, so the name must be passed in lowercase to match.
        producerMap.remove(producerName);
    }
    
    private static long getMaxSize(String streamName) {
        // 2000 remains the result when the service call throws IAMException. GLOBAL reads its own
        // setting instead, with 10000 as the fallback.
        long maxSize = 2000;
        if ("GLOBAL".equalsIgnoreCase(streamName)) {
            maxSize = AccountsConfiguration.getConfigurationTyped("redis.streams.global.size", 10000L);
        }
        else {
            try {
                maxSize = IAMUtil
                        .getLong(IAMProxy.getInstance().getServiceAPI().getRedisStreamConfiguration(streamName, "redis.streams.size", "2000"));
            }
            catch (IAMException e) {
                LOGGER.log(Level.WARNING, "Exception when gettting stream size of streamName {0}, {1}", new Object[] { streamName, e });
            }
        }
        return maxSize;
    }

    public static void constructAndSend(String destination, RedisMessageProto.IAMNotification proto) {
        Map<String, String> msg = new HashMap<>(1);
        try {
            // The protobuf bytes become a one-char-per-byte ISO-8859-1 string under the proto key,
            // which DefaultStreamConsumer.onMessage decodes the same way.
            msg.put("proto", proto.toByteString().toString("ISO-8859-1"));
            getInstance(destination).produceNotification(msg);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while producing notification", e);
        }
        // Stats are recorded even when encoding or producing failed, because that exception is
        // caught above.
        RedisStats.notificationStats(destination, proto.getMethod());
    }

    public static void updateStreamProps(String streamName, int maxLen) {
        // Creates and starts the producer if none exists yet, then sets its maximum length.
        getInstance(streamName).updateMaxLength(maxLen);
    }
}
