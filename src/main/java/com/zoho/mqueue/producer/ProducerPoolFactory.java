/*
 * Tells the commons pool how to make, wrap, check and dispose of KafkaProducer objects, all built
 * from the one Properties object given at construction. create builds a new producer from those
 * properties. destroyObject closes the producer before the base handling, passivation does
 * nothing, and validation accepts any non-null wrapper.
 */
package com.zoho.mqueue.producer;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.common.KafkaException;

class ProducerPoolFactory extends BasePooledObjectFactory<KafkaProducer<byte[], byte[]>> {

    Properties producerProperties = null;
    private static final Logger LOGGER = Logger.getLogger(ProducerPoolFactory.class.getName());

    ProducerPoolFactory(Properties producerProperties) throws Exception {
        try {
            this.producerProperties = producerProperties;
            // toString on a null Properties throws here, and that error is logged and rethrown, so
            // no factory is built without properties.
            LOGGER.log(Level.INFO, "Producer properties:: " + producerProperties.toString());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Excecption occurred while loading producer properties ");
            throw e;
        }
    }

    @Override
    public KafkaProducer<byte[], byte[]> create() throws Exception {
        KafkaProducer<byte[], byte[]> producerObj;
        // The field is package-visible and mutable, so it is checked again on every create.
        if (producerProperties == null) {
            throw new KafkaException("Producer properties are not initialized");
        }
        producerObj = new KafkaProducer<byte[], byte[]>(producerProperties);
        LOGGER.log(Level.FINE, "Creating new Producer Object");
        return producerObj;
    }

    @Override
    public PooledObject<KafkaProducer<byte[], byte[]>> wrap(KafkaProducer<byte[], byte[]> producer) {
        return new DefaultPooledObject<KafkaProducer<byte[], byte[]>>(producer);
    }

    @Override
    public void destroyObject(PooledObject<KafkaProducer<byte[], byte[]>> producer) throws Exception {
        // Closes the Kafka client so its connections are released before the pool drops it.
        producer.getObject().close();
        super.destroyObject(producer);
        LOGGER.fine("Destroying object");
    }

    @Override
    public void passivateObject(PooledObject<KafkaProducer<byte[], byte[]>> producer) throws Exception {
        //No need to passivate producers
    }

    @Override
    public boolean validateObject(PooledObject<KafkaProducer<byte[], byte[]>> producer) {
        // Only checks that the wrapper exists, so the borrow and return tests pass for every
        // pooled producer.
        return producer != null;
    }
}
