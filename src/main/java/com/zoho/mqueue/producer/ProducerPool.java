/*
 * Apache Commons pool of byte-array KafkaProducer objects; it adds nothing to GenericObjectPool
 * beyond fixing the element type, and callers supply the factory and an optional config.
 */
package com.zoho.mqueue.producer;

import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.kafka.clients.producer.KafkaProducer;

class ProducerPool extends GenericObjectPool<KafkaProducer<byte[], byte[]>> {

    ProducerPool(PooledObjectFactory<KafkaProducer<byte[], byte[]>> factory) {
        super(factory);
    }

    ProducerPool(PooledObjectFactory<KafkaProducer<byte[], byte[]>> factory, ProducerPoolConfig config) {
        super(factory, config);
    }


}
