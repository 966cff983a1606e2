/*
 * Reads client settings from the shared Configuration store and turns host lists into broker and
 * ZooKeeper connection strings. Per-topic lookups try "key.topic" first and fall back to the plain
 * key. Typed getters pass their default in as text and parse whatever comes back. Loading the
 * class has side effects that run in source order: optional MI setup, then the two port constants,
 * then the diagnostics file watcher. Other classes in the package read ZK_PORT and KAFKA_PORT
 * directly.
 */
package com.zoho.mqueue;

import com.zoho.conf.Configuration;

import java.util.logging.Logger;

public class Configurator {

    // MQ configurations
    private static final String PARTITONER_CLASS = "mqueue.producer.partitioner.class";
    private static final String PARTITION_REFRESH_MS = "mqueue.partition.refresh.ms";
    private static final String METADATA_RETRIES = "mqueue.metadata.retries";
    private static final String PRODUCER_SEND_RETRIES = "mqueue.producer.send.retries";
    private static final String REFLOW_ENABLED_KEY="mqueue.reflow.enabled";

    //Server (Kafka & ZooKeeper) configurations
    private static final String KAFKA_PORT_KEY = "mqueue.broker.port";
    private static final String ZOOKEEPER_PORT_KEY = "mqueue.zookeeper.port";

    /**
     * Used when neither a topic-specific nor a common refresh value is set: 180000 ms, three
     * minutes.
     */
    private static final int DEFAULT_PARTITION_REFRESH_MS = 180000;
    
    static {
        // MI setup runs only when mqueue.mi.enabled parses as true and a host is configured; a
        // missing host skips it silently.
        if (Configurator.getBoolean("mqueue.mi.enabled", "false")) {
            String miDomain = Configurator.getString("mqueue.mi.host");
            if (miDomain != null) {
                MIInitializer.initialize(miDomain);
            }
        }
    }

    /**
     * Both ports are read once, when the class loads, with defaults 2181 and 9092.
     */
    final static int ZK_PORT = Configurator.getInteger(ZOOKEEPER_PORT_KEY, 2181);
    final static int KAFKA_PORT  = Configurator.getInteger(KAFKA_PORT_KEY, 9092);

    static {
    	// Placed after the port fields so they are assigned before the watcher thread starts.
    	Diagnostics.initialize();
    }

    public static String getPartitionerClass(String topic) {
    	return Configurator.getProperty(PARTITONER_CLASS, topic);
    }

    public static int getMetadataRetries() {
        return Configurator.getInteger(METADATA_RETRIES, 3);
	}

    public static int getPartitionRefreshMs(String topic) {
        String maxage = Configurator.getProperty(PARTITION_REFRESH_MS, topic);
        return maxage == null? DEFAULT_PARTITION_REFRESH_MS : Integer.parseInt(maxage);
    }

    /**
     * Keeps only the part before ":" in each comma-separated entry, e.g. "h1:9092,h2" gives
     * "h1,h2". The trailing comma added by the loop is cut off at the end; url must be non-null.
     */
    public static String getHosts(String url) {
        String[] ips = url.split(",");
        String HOST = "";
        for(String ip: ips) {
            String[] hosts = ip.split(":");
            HOST += hosts[0] + ",";
        }
        return HOST.substring(0, HOST.length()-1);
    }

    /**
     * Replaces or adds the port on every host: "h1:1,h2" with 9092 becomes "h1:9092,h2:9092".
     */
    static String getURLWithPort(String url, int port) {
        String hosts = getHosts(url);
        return bindHostPort(hosts, port);
    }

    private static String bindHostPort(String url, int port) {
        String[] ips = url.split(",");
        StringBuilder sb = new StringBuilder(20);
        for(String ip: ips) {
            sb.append(ip).append(":").append(port).append(",");
        }
        return sb.substring(0,sb.length()-1);
    }

    /**
     * For key "mqueue.reflow.enabled" and topic "orders", "mqueue.reflow.enabled.orders" is looked
     * up first.
     */
    public static String getProperty(String key, String topic) { // topic specific (takes precedence), else common config
        String clientSpecProp = Configurator.getString(key + "." + topic);
        return clientSpecProp != null ? clientSpecProp : Configurator.getString(key);
    }

    public static String getProperty(String key, String topic, String def) {
        String value = Configurator.getProperty(key, topic);
        return value == null? def : value;
    }

    public static String getString(String key) {
        return Configuration.getString(key);
    }

    public static String getString(String key, String defValue) {
        return Configuration.getString(key, defValue);
    }
    
    public static boolean getBoolean(String key) {
        return Configurator.getBoolean(key, "false"); 
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case; any other text gives
     * false.
     */
    public static boolean getBoolean(String key, String defValue) {
        String value = Configuration.getString(key, defValue);
        return Boolean.parseBoolean(value);
    }

    public static int getInteger(String key) {
        return Configurator.getInteger(key, 0); // default
    }

    /**
     * Configured and default values share one parse, so a non-numeric setting throws
     * NumberFormatException.
     */
    public static int getInteger(String key, int defValue) {
        String value = Configuration.getString(key, defValue+"");
        return Integer.parseInt(value);
    }

    public static long getLong(String key) {
        return Configurator.getLong(key, 0); // default
    }

    public static long getLong(String key, long defValue) {
        String value = Configuration.getString(key, defValue+"");
        return Long.parseLong(value);
    }

    private static final Logger LOGGER = Logger.getLogger(Configurator.class.getName());

    public static int getProducerSendRetries() {
        return Configurator.getInteger(PRODUCER_SEND_RETRIES, 0);
    }

    /**
     * When neither the topic key nor the common key exists, reflow is off.
     */
    public static boolean reflowEnabled(String topic) {
        String st= Configurator.getProperty(REFLOW_ENABLED_KEY, topic);
        if(st != null) {
            return Boolean.parseBoolean(st);
        }
        else
        {
            return false;
        }
    }

}
