/*
 * Shares one producer pool per broker address and send mode across topics. getInstance loads the
 * topic's producer properties and optionally overrides bootstrap.servers. It names the pool by
 * that address plus Async when batch.size is set, or Sync otherwise. It then returns the cached
 * pool or builds one from ProducerPoolFactory and ProducerPoolConfig.
 */
package com.zoho.mqueue.producer;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.kafka.clients.producer.KafkaProducer;

class ProducerPoolHandler {
	static Map<String, ProducerPool> producerPoolMap = new ConcurrentHashMap<>();
	private static final Logger LOGGER = Logger.getLogger(ProducerPoolHandler.class.getName());
	/**
	 * Guards only the creation of new pools.
	 */
	static Object lock = new Object();

	static ProducerPool getInstance(String topic, String producerUrl) throws Exception {
		Properties producerProp = MQProducerConfig.getInstance().getProperties(topic);
		if (producerUrl != null) {
			producerProp.setProperty("bootstrap.servers", producerUrl);
		}
		String poolName = producerProp.getProperty("bootstrap.servers");
		// Example: bootstrap.servers host1:9092 with batch.size set gives the pool name
		// host1:9092Async.
		poolName += ((producerProp.get("batch.size") != null) ? "Async" : "Sync");

		LOGGER.log(Level.INFO, "Topic :: " + topic + ", Pool Name :: " + poolName);
		ProducerPool poolObj = producerPoolMap.get(poolName);
		if (poolObj != null) {
			return poolObj;
		}

		// Double-checked creation: the lock-free lookup covers the common case, and the second
		// lookup under the lock stops two threads from each building a pool for the same name.
		synchronized (lock) {
			poolObj = producerPoolMap.get(poolName);
			if (poolObj != null) {
				return poolObj;
			}
			poolObj = createProducerPool(producerProp);
			producerPoolMap.put(poolName, poolObj);
		}

		LOGGER.log(Level.INFO, "Producer pool count:: " + producerPoolMap.size());
		return poolObj;
	}

	private static ProducerPool createProducerPool(Properties prop) throws Exception {
		PooledObjectFactory<KafkaProducer<byte[], byte[]>> factory = new ProducerPoolFactory(prop);
		ProducerPoolConfig config = new ProducerPoolConfig();
		return new ProducerPool(factory, config);
	}
}
