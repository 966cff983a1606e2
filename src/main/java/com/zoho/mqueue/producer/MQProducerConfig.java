/*
 * Singleton producer configuration built on MQueueConfig with a topic-to-URL map it shares with
 * that class. It resolves broker and ZooKeeper URLs per topic and builds the Properties for
 * creating Kafka producers, with byte-array serializers for keys and values.
 */
package com.zoho.mqueue.producer;

import com.zoho.mqueue.MQueueConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

final class MQProducerConfig extends MQueueConfig {

    /**
     * Declared before CONFIG so the map is already set when the constructor hands it to
     * MQueueConfig.
     */
    private static final Map<String, String> TOPIC_URL = new ConcurrentHashMap(10);
    private static final MQProducerConfig CONFIG = new MQProducerConfig(TOPIC_URL);
    
    private static final Logger LOGGER = Logger.getLogger(MQProducerConfig.class.getName());
    private static final String SERIALIZER_CLASS = "org.apache.kafka.common.serialization.ByteArraySerializer";

    private MQProducerConfig(Map<String, String> topicVsUrl) {
        super(topicVsUrl);
    }

    static MQProducerConfig getInstance() {
        return CONFIG;
    }

    String getKafkaURL(String topic) {
        return super.getBrokerURL(topic);
    }
    
    String getZKURL(String topic) {
        return super.getZookeeperURL(topic);
    }
    String getBrokerURLForHost(String host) {
        // Joins the given hosts with the configured Kafka port.
        return super.getURLWithPort(host, super.getKafkaPort());
    }
    
    String getHosts(String topic) {
        return super.getHost(topic);
    }

    Properties getProperties(String topic) throws Exception {
        Map<String, String> prop = ProducerKeys.PROPERTIES;
        Map<String, String> minKeys = new HashMap(2);
        // minKeys holds the settings getProperty resolves for the topic, with their default
        // values; the url entry has none.
        minKeys.put("mqueue.producer.acks", "all");
        minKeys.put("mqueue.producer.url", null);
        minKeys.put("mqueue.producer.timeout.ms", "10000");
        minKeys.put("mqueue.producer.metadata.fetch.timeout.ms", "9000");
        minKeys.put("mqueue.producer.request.timeout.ms", "9000");
        minKeys.put("mqueue.producer.metadata.max.age.ms", "3600000");
        Properties producerProp = getProperty(minKeys, topic, prop);
        /*
         mandatory props
         */
        producerProp.put("key.serializer", SERIALIZER_CLASS);
        producerProp.put("value.serializer", SERIALIZER_CLASS);
        // The broker URL goes under the property name ProducerKeys maps from mqueue.producer.url,
        // after loading the topic's cluster URL if the map has none yet.
        String urlKey = prop.get("mqueue.producer.url");
        if (!TOPIC_URL.containsKey(topic)) {
            loadClusterUrl(topic);
        }
        producerProp.put(urlKey, getBrokerURL(topic));

        LOGGER.log(Level.INFO, "Loading Producer properties for Topic: {0}, Properties: {1}", new Object[]{topic, producerProp});
        return producerProp;
    }
    /**
     * Loads with the producer client type; KafkaSender calls it after a switch, before sends
     * resume.
     */
    void loadClusterUrl(String topic) {
        super.loadClientUrl(topic, "producer");
    }

}
