/*
 * Pool limits for producer pools, each read from a mqueue.producer.pool property with a built-in
 * default, such as at most 50 producers and between 10 and 20 idle ones.
 */
package com.zoho.mqueue.producer;

import com.zoho.mqueue.Configurator;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

class ProducerPoolConfig extends GenericObjectPoolConfig {

	private static final Logger LOGGER = Logger.getLogger(ProducerPoolConfig.class.getName());

	ProducerPoolConfig() {

		setMaxTotal(Configurator.getInteger("mqueue.producer.pool.count", 50));
		LOGGER.log(Level.INFO, "Producer pool size:: " + getMaxTotal());

		setMaxIdle(Configurator.getInteger("mqueue.producer.pool.idle.max", 20));
		setMinIdle(Configurator.getInteger("mqueue.producer.pool.idle.min", 10));

		setTestOnBorrow(true); // This will make the factory test it before returning it to the user
		setTestOnReturn(true);

		// A negative value makes each eviction run examine all idle producers.
		setNumTestsPerEvictionRun(-1);
		setMaxWaitMillis(Configurator.getInteger("mqueue.producer.pool.wait.ms", 2000));
		// Soft idle eviction drops a producer that has been idle over 60 s by default, but only
		// while more than minIdle remain.
		setSoftMinEvictableIdleTimeMillis(Configurator.getInteger("mqueue.producer.pool.evictable.ms", 60000));
		setTimeBetweenEvictionRunsMillis(Configurator.getInteger("mqueue.producer.pool.evictable.schedule.ms", 30000));

	}
}
