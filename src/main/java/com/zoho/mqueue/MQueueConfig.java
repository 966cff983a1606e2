/*
 * Resolves per-topic broker and ZooKeeper addresses and builds client Properties from
 * configuration. The topic-to-URL map given to the constructor is kept as is and filled by
 * loadClientUrl or setClientUrl. One of those must run for a topic before the URL getters, which
 * rewrite every host with the configured port.
 */
package com.zoho.mqueue;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MQueueConfig {
    private static final Logger LOGGER = Logger.getLogger(MQueueConfig.class.getName());
    protected static final String MQUEUE_PRODUCER_URL="mqueue.producer.url";
    protected static final String MQUEUE_CONSUMER_URL="mqueue.consumer.url";
    private Map<String, String> topicVsUrl;

    protected MQueueConfig(Map<String, String> topicVsUrl) {
        this.topicVsUrl = topicVsUrl;
    }

    /**
     * The topic must already have a URL in the map.
     */
    protected String getBrokerURL(String topic){
        return Configurator.getURLWithPort(topicVsUrl.get(topic), Configurator.KAFKA_PORT);
    }

    protected String getZookeeperURL(String topic){
        return Configurator.getURLWithPort(topicVsUrl.get(topic),Configurator.ZK_PORT);
    }

    protected String getURLWithPort(String url, int port) {
        return Configurator.getURLWithPort(url, port);
    }

    protected String getHost(String topic){
        return Configurator.getHosts(topicVsUrl.get(topic));
    }

    protected int getKafkaPort(){
        return Configurator.KAFKA_PORT;
    }

    protected int getZKPort(){
        return Configurator.ZK_PORT;
    }

    /**
     * For each configuration key in propertyMap, reads the topic-specific or common value and
     * stores it under the client property name that propertyMap maps the key to. A missing value
     * for a key starting with either URL prefix throws. Other missing values fall back to minKeys,
     * and keys still without a value are left out.
     */
    protected Properties getProperty(Map<String, String> minKeys, String topic, Map<String, String> propertyMap) throws Exception {
        Properties configs = new Properties();
        for(Iterator<String> iterator = propertyMap.keySet().iterator(); iterator.hasNext();) {

            String key = iterator.next();
            String value = Configurator.getProperty(key, topic);
            if(value == null && (key.startsWith("mqueue.producer.url") || key.startsWith("mqueue.consumer.url")))
            {
                throw new Exception(key+" cannot be null. Check the Topic to Producer/Consumer mapping in ZDCM.");
            }
            if(value == null && minKeys.containsKey(key)) {
                value = minKeys.get(key);
            }
            if(value != null) {
                key = propertyMap.get(key);
                configs.put(key, value);
            }
        }
        return configs;
    }

    protected void loadClientUrl(String topic,String type) {
        try{
            // Any type other than "producer" selects the consumer URL key. Whatever the lookup
            // returns, null included, is stored for the topic; a failure is logged only at FINE.
            String key = "producer".equals(type)?MQUEUE_PRODUCER_URL:MQUEUE_CONSUMER_URL;
            String actualUrl = Configurator.getProperty(key, topic);
            topicVsUrl.put(topic, actualUrl);
        }
        catch(Exception e)
        {
            LOGGER.log(Level.FINE, "Exception occurred while fetching URL for- {0} of Topic - {1}", new Object[]{type, topic});
        }
    }

    protected void setClientUrl(String topic, String url)
    {
        topicVsUrl.put(topic,url);
    }
}
