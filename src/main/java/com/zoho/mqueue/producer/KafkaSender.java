/*
 * Sends serialized keys and values to one Kafka topic through producers borrowed from a shared
 * pool, either blocking on the broker's reply or handing the result to a caller's callback. Each
 * send or metadata fetch is recorded in a KafkaCall and in Stats counters. The constructor loads
 * the optional partitioner, then initSender resolves the pool and broker URL and fetches the
 * partition count that keyed sends pass to the partitioner. That count is refreshed once
 * partitionRefreshMs has passed, under a tryLock so only one thread refreshes at a time. A
 * background SwitchEvent can move the sender to other brokers, holding sends back through isReady
 * while it rebuilds.
 */
package com.zoho.mqueue.producer;

import com.zoho.instrument.ParamVO;
import com.zoho.instrument.Stats;
import com.zoho.instrument.TimeSeries;
import com.zoho.instrument.common.CommonCall;
import com.zoho.instrument.common.KafkaCall;
import com.zoho.mqueue.Configurator;
import com.zoho.mqueue.MQueueUtil;
import com.zoho.mqueue.ObjectByteConverter;
import com.zoho.mqueue.Topic;
import com.zoho.mqueue.exception.MetadataFetchException;
import com.zoho.mqueue.exception.PartitionerClassCastException;
import com.zoho.mqueue.exception.ProducerNotReadyException;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.errors.TimeoutException;
import org.apache.kafka.common.record.Record;

class KafkaSender<K, V> {

    /*Global Vars - They will be used across threads, So Thread safe operation should be performed*/
    private ProducerPool producerPool = null;
    private String topic;
    private static final Logger LOGGER = Logger.getLogger(KafkaSender.class.getName());
    

    /*Local Vars*/
    private Object partitionClassObj = null;
    /**
     * Set together with partitionClassObj only when a partitioner class is configured;
     * getPartitionId calls its partition(Object, int) method by reflection.
     */
    private Class partitionerClass = null;
    /**
     * Partition count from the last metadata fetch, starting at 1; it is the count handed to the
     * partitioner and the loop bound of the mirror-lag check.
     */
    private int partitions = 1;
    private String[] brokers;
    /**
     * Null until initSender fills it from the topic's configured Kafka URL; SwitchEvent replaces
     * it with the new brokers' URL before calling initSender again, and initSender keeps any
     * non-null value.
     */
    private String producerUrl = null;
    /**
     * Upper bound on metadata fetch attempts, and also the number of one-second waits
     * checkAndBlockProducer makes while the producer is not ready.
     */
    private int retries = 3;
    /**
     * Compared with lastMetadataRefreshTime: once this many milliseconds have passed since the
     * last successful partition fetch, the next flush or async completion refreshes the count.
     */
    private int partitionRefreshMs;
    /**
     * Advanced only after partitionsFor succeeds, so a failed refresh leaves the next check
     * eligible to try again.
     */
    private long lastMetadataRefreshTime;

    /*By default, producer should ready*/
    private boolean isReady = true;
    
    /*Switching logic*/
    private SwitchEvent switchEvent = null;
    /**
     * Taken only with tryLock, so a thread that finds a refresh already running skips it rather
     * than waiting.
     */
    private Lock metadataUpdatorLock;
    
    KafkaSender(String topic) throws Exception {
        this.metadataUpdatorLock = new ReentrantLock();
        this.topic = topic;
        // Settings are read before initSender because fetchMetadata uses retries as its attempt
        // limit.
        this.retries = Configurator.getMetadataRetries();
        this.partitionRefreshMs = Configurator.getPartitionRefreshMs(topic);
        String pclassName = Configurator.getPartitionerClass(topic);

        if (pclassName != null) {
            this.partitionerClass = Class.forName(pclassName);
            // A configured class that does not implement Partitioner fails construction; otherwise
            // one instance is made through its no-argument constructor and reused for every keyed
            // send.
            if (!Partitioner.class.isAssignableFrom(partitionerClass)) {
                throw new PartitionerClassCastException("Class:: " + partitionerClass + " must have to implemented an interface - "
                        + "com.zoho.mqueue.producer.Partitioner");
            }

            this.partitionClassObj = partitionerClass.newInstance();
        }

        LOGGER.log(Level.INFO, "KafkaSender for Topic -"+topic+" going to initialise with MetadatMaxAge: " +
                partitionRefreshMs + ", MetadataMaxRerties: " + retries);
        
        
        // Runs last so the partitioner and settings are in place; a metadata failure here leaves
        // the constructor as MetadataFetchException.
        initSender();

    }
    
    /**
     * Returns the current Producer status.
     * 
     * @return isReady - true/false
     */
    boolean getProducerStatus() {
        return this.isReady;
    }
    
    /**
     * Set the Kafka Producer status
     * 
     */
    void setProducerStatus(boolean isReady) {
        this.isReady = isReady;
    }
    
    /**
     * Looks up the pool with the current producerUrl, which is null on the first call; brokers
     * comes from splitting the URL on commas and is what each new KafkaCall is created with.
     */
    private void initSender() throws Exception {
        this.producerPool = ProducerPoolHandler.getInstance(topic, producerUrl);
        this.producerUrl = producerUrl == null ? MQProducerConfig.getInstance().getKafkaURL(topic) : producerUrl;
        this.brokers = producerUrl.split(",");
        fetchMetadata();
            
    }

    /**
     * Returns the leader host of the partition the record landed in, using rm.partition() as an
     * index into the partitionsFor list; null when the list is null or empty or the entry or
     * leader is missing.
     */
    private String checkAndGetHost(KafkaProducer<byte[], byte[]> sender, RecordMetadata rm) {
        List<PartitionInfo> partitionInfoList = sender.partitionsFor(topic);
        if (partitionInfoList != null && !partitionInfoList.isEmpty()) {
            PartitionInfo partitionInfo = partitionInfoList.get(rm.partition());
            if (partitionInfo == null) {
                return null;
            }
            Node leader = partitionInfo.leader();
            if (leader == null) {
                return null;
            }
            return leader.host();
        }
        return null;
    }

    /**
     * Records the leader of partition 0 as the call's destination; none is recorded when metadata
     * or the leader is unavailable.
     */
    private void setFirstLeaderDestination(KafkaProducer<byte[], byte[]> sender, KafkaCall kcall) {
        try {
            kcall.setDestination(new String[]{sender.partitionsFor(topic).get(0).leader().host()});
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "No leader of partition 0 for topic {0}", topic);
        }
    }

    /**
     * Synchronously sends the data to broker
     * 
     * @param key
     * @param message
     * @param partition
     * @return
     * @throws Exception
     */
    ProducerRecord sendToKafka(K key, V message, Integer partition) throws Exception {
        ProducerRecord metadata = null;
        KafkaCall kcall = KafkaCall.newInstance(this.brokers);
        int sendMaxRetries = Configurator.getProducerSendRetries();
        Exception ex = null;
        try {
            MQueueUtil.kcallStart(kcall, CommonCall.OperationType.WRITE);
            // Waits up to retries seconds if a switch has marked the producer not ready, throwing
            // ProducerNotReadyException if it stays so.
            checkAndBlockProducer();
            metadata = produceMessage(key, message, partition, kcall, sendMaxRetries);
            // Counted only after produceMessage returned, so a send that needed retries counts
            // once.
            Stats.increment(topic + "MessageSent", System.currentTimeMillis(), 1L);
        } catch (Exception e) {
            ex = e;
            Stats.increment("MessageFailed-" + topic, System.currentTimeMillis(), 1L);
            LOGGER.log(Level.SEVERE, "Exception occurred while sending message to Topic {0}, Exception: {1} ",
                    new Object[]{topic, e});
            // Rethrown after counting; kcallEnd in finally still receives the exception so the
            // call is closed as failed.
            throw e;
        } finally {
            MQueueUtil.kcallEnd(kcall, ex);
        }
        return metadata;
    }

    /**
     * Retries only when the blocking send fails with an ExecutionException caused by a Kafka
     * TimeoutException; any other exception leaves at once after finally returns the producer.
     * With sendMaxRetries 2, the checks see retry 0 and 1 and continue, and the third timeout
     * (retry 2) is thrown, so there are at most three attempts.
     */
    private ProducerRecord produceMessage(K key, V message, Integer partition, KafkaCall kcall, int sendMaxRetries) throws Exception {
        int retry = 0;
        ProducerRecord metadata = null;
        KafkaProducer<byte[], byte[]> sender = null;
        while (true) {
            try {
                sender = producerPool.borrowObject();
                metadata = produceMessageToKafka(sender, key, message, partition, kcall);
                break;
            } catch (ExecutionException e) {
                // The failed send gave no metadata for its real partition, so partition 0's leader
                // is recorded as destination.
                setFirstLeaderDestination(sender, kcall);
                boolean isTimeoutException = e.getCause() instanceof TimeoutException;
                if (!isTimeoutException) {
                    throw e;
                }
                // Invalidating hands the producer back to the pool as broken; nulling sender keeps
                // finally from also flushing and returning it.
                producerPool.invalidateObject(sender);
                sender = null;
                if (retry++ >= sendMaxRetries) {
                    throw e;
                } else {
                    continue;
                }
            } finally {
                // A producer still held, after success or a non-timeout failure, is flushed, which
                // may also refresh the partition count, and then returned.
                if (sender != null) {
                    doFlush(sender);
                    producerPool.returnObject(sender);
                }
            }
        }
        // retry counts the timeouts survived before the attempt that succeeded.
        if (retry > 0) {
            LOGGER.log(Level.FINE, "Message sent after {0} retries to topic {1}", new Object[]{retry, topic});
            Stats.increment("SendAfterRetriesCount", System.currentTimeMillis(), 1L);
        }
        return metadata;
    }

    /**
     * Blocks on the future from send, so a broker error surfaces as ExecutionException for
     * produceMessage to inspect. The result is wrapped in this library's ProducerRecord from the
     * Kafka metadata's hashCode, partition, offset and topic.
     */
    private ProducerRecord produceMessageToKafka(KafkaProducer<byte[], byte[]> sender, K key, V message, Integer partition, KafkaCall kcall) throws Exception {
        RecordMetadata rm;
        LOGGER.log(Level.FINE, "Idle Pool Object:: {0}, Active Pool Object:: {1}",
                new Object[]{producerPool.getNumIdle(), producerPool.getNumActive()});
        org.apache.kafka.clients.producer.ProducerRecord<byte[], byte[]> producerRecord = getProducerRecord(key, message, partition, kcall);
        rm = sender.send(producerRecord).get();
        ProducerRecord metadata = new ProducerRecord(rm.hashCode(), rm.partition(), rm.offset(), rm.topic());
        kcall.setPartition(rm.partition());
        kcall.setOffset(rm.offset());
        String host = checkAndGetHost(sender, rm);
        // Destination is recorded only when a leader host is known; otherwise kcall keeps whatever
        // destination it had.
        if (host == null || host.isEmpty()) {
            LOGGER.log(Level.FINE, "This request for topic {0} to partition {1} cannot be instrumented as metadata fetch returned null",
                    new Object[]{rm.topic(), rm.partition()});
        } else {
            kcall.setDestination(new String[]{host});
        }
        return metadata;
    }

    /**
     * Asynchronously sends the data to broker
     * 
     * @param key
     * @param message
     * @param callback
     * @param partition
     * @throws Exception
     */
    void sendToKafka(K key, V message, Callback callback, Integer partition) throws Exception {
        KafkaProducer<byte[], byte[]> sender = null;
        KafkaCall kcall = KafkaCall.newInstance(this.brokers);
        Exception ex = null;
        try {
            MQueueUtil.kcallStart(kcall, CommonCall.OperationType.WRITE);
            checkAndBlockProducer();
            // Serialization and partition choice run before borrowing, so a failure there never
            // holds a producer.
            org.apache.kafka.clients.producer.ProducerRecord<byte[], byte[]> producerRecord = getProducerRecord(key, message, partition, kcall);
            sender = producerPool.borrowObject();
            // The real partition is known only in the callback, so partition 0's leader is
            // recorded as destination here.
            setFirstLeaderDestination(sender, kcall);
            // send returns once the record is queued; the producer goes back to the pool in
            // finally without a flush, and the outcome reaches the caller only through the wrapped
            // callback.
            sender.send(producerRecord, getCallBack(kcall, callback));
        } catch (Exception e) {
            ex = e;
            // Counts only failures raised before or while queueing; failures reported by the
            // broker reach the callback instead.
            Stats.increment(topic + "SendFailedRequest", System.currentTimeMillis(), 1L);
            LOGGER.log(Level.SEVERE, "Exception occurred while sending message to Topic {0}, Exception: {1}",
                    new Object[]{topic, e});
            throw e;
        } finally {
            MQueueUtil.kcallEnd(kcall, ex);
            if (sender != null) {
                producerPool.returnObject(sender);
            }
        }
    }

    /**
     * Adapts Kafka's completion callback to this library's Callback; Kafka runs it on the
     * producer's I/O thread, so any partition refresh it starts and the user's callback both run
     * there.
     */
    private org.apache.kafka.clients.producer.Callback getCallBack(KafkaCall kcall, Callback callback) {
        return new org.apache.kafka.clients.producer.Callback() {
            public void onCompletion(RecordMetadata rm, Exception e) {
                // resp stays null when Kafka reports no metadata, so the user callback gets null
                // plus the exception.
                ProducerRecord resp = null;
                if (rm != null) {
                    resp = new ProducerRecord(rm.hashCode(), rm.partition(), rm.offset(), rm.topic());
                    updatePartitionForAsyncProducer();
                    kcall.setPartition(rm.partition());
                    kcall.setOffset(rm.offset());
                    // Passes the offset to TimeSeries.max under a key made of the topic, "$#" and
                    // the partition number.
                    TimeSeries.max(new ParamVO("MQueue",
                            topic + "$#" + rm.partition(), "Producer", "Stats", System.currentTimeMillis(), rm.offset(), ParamVO.Scope.SERVICE));
                }
                // Counted for every completion, whether it succeeded or failed.
                Stats.increment(topic + "SentRequest", System.currentTimeMillis(), 1L);

                if (callback != null) {
                    callback.onCompletion(resp, e);
                }
            }
        };
    }

    /**
     * The record form depends on which of key and partition are given: neither gives a value-only
     * record that Kafka places itself; a key without partition asks the partitioner, whose null
     * answer leaves the choice to Kafka; a partition without key sends a null key to that
     * partition.
     */
    private org.apache.kafka.clients.producer.ProducerRecord<byte[], byte[]> getProducerRecord(K key, V message, Integer partition, KafkaCall kcall) throws Exception {
        org.apache.kafka.clients.producer.ProducerRecord<byte[], byte[]> producerRecord;
        byte[] serializedKey = null;
        byte[] serializedMessage = ObjectByteConverter.toByteArray(message);
        Integer partitionId = partition;
        if (key == null && partitionId == null) {
            producerRecord = new org.apache.kafka.clients.producer.ProducerRecord<>(topic, serializedMessage);
        } else {
            if (key != null) {
                serializedKey = ObjectByteConverter.toByteArray(key);
                if (partitionId == null) {
                    partitionId = getPartitionId(key);
                }
            }
            producerRecord = new org.apache.kafka.clients.producer.ProducerRecord<>(topic, partitionId, serializedKey, serializedMessage);
        }
        // Size recorded in kcall is Kafka's record size for the serialized key and value plus a
        // fixed 12; a null key or value counts as 0 in the separate key and value sizes.
        int size = 12 + Record.recordSize(serializedKey, serializedMessage);
        kcall.setTx(size);
        kcall.setMessageSize((long) size);
        kcall.setTopic(topic);
        kcall.setPartition(partitionId);

        int keySize = serializedKey == null ? 0 : serializedKey.length;
        kcall.setKeySize((long) keySize);

        int valueSize = serializedMessage == null ? 0 : serializedMessage.length;
        kcall.setValueSize((long) valueSize);
        return producerRecord;
    }

    /**
     * Calls the partitioner with the key and the latest partition count, looking the method up on
     * every call; getDeclaredMethod finds only a partition(Object, int) declared directly in the
     * configured class, not one inherited.
     */
    private Integer getPartitionId(K key) throws Exception {
        if (this.partitionClassObj == null) {
            LOGGER.log(Level.FINE, "Partitioner class is not set so default partioning will be done");
            return null;
        }
        Object keyObj = key;
        LOGGER.log(Level.FINE, "Applying partitioning for the key:: " + keyObj);
        Method method = partitionerClass.getDeclaredMethod("partition", Object.class, int.class);
        return (Integer) method.invoke(this.partitionClassObj, keyObj, partitions);
    }

    /**
     * Tries up to retries times to read the partition count with a pooled producer, reusing one
     * kcall for each FETCH attempt. ex is cleared at the start of each attempt, so only a failure
     * of the last one is thrown: with retries 3, two failures then a success return normally,
     * while three failures throw with i equal to 3. With retries 0 nothing is fetched and nothing
     * is thrown.
     */
    void fetchMetadata() throws Exception {
        KafkaProducer<byte[], byte[]> sender = null;
        KafkaCall kcall = KafkaCall.newInstance(this.brokers);
        Exception ex = null;
        int i = 0;
        LOGGER.log(Level.INFO, "Fetching partition details for the topic {0}", topic);
        for (; i < retries; i++) {
            try {
                ex = null;
                MQueueUtil.kcallStart(kcall, CommonCall.OperationType.FETCH);
                sender = producerPool.borrowObject();
                updateTopicPartition(sender);
                break;
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Exception occurred while fetching metadata, attempt : {0}", i);
                ex = e;
                Stats.increment(topic + "MetadataRefreshFailed", System.currentTimeMillis(), 1L);
            } finally {
                // Each attempt's kcallStart is paired here with that attempt's exception or null.
                MQueueUtil.kcallEnd(kcall, ex);
                // sender is reset after it is returned, so a producer borrowed in an earlier
                // attempt is never returned again if a later borrowObject throws.
                if (sender != null) {
                    producerPool.returnObject(sender);
                    sender = null;
                }
            }
        }

        if (ex != null) {
            throw new MetadataFetchException("Failed to refresh meta-data for Topic: - " + topic + ", after " + i + " retries. "
                    + "Exception : " + ex);
        }
    }

    int getPartitionCount() {
        return this.partitions;
    }

    /**
     * Returns at once when ready; otherwise polls isReady once a second for at most retries
     * seconds. It throws only when all waits ran out and isReady is still false, so a switch that
     * finishes during the last sleep lets the send go on.
     */
    private void checkAndBlockProducer() throws ProducerNotReadyException {
        int tries = 0;
        
        if(isReady) {
            return;
        }
        
        while (isReady == false && tries < retries) {
            MQueueUtil.sleep(1000L);
            tries++;
        }
        
        if(tries == retries && isReady == false) {
            throw new ProducerNotReadyException("Failed after "+tries+" retries, Cluster is not ready for producer");
        }
    }

    /**
     * Starts a switch to brokerHosts on a new thread named after the topic, unless they match the
     * hosts of the current URL. A switch already running is flagged with interrupt, which is
     * checked only in and right after its mirror-lag wait.
     */
    void checkAndSwitchProducer(String brokerHosts, boolean readyStatus, boolean checkMirrorLag) throws Exception {
        
        String oldBrokerHosts = Configurator.getHosts(producerUrl);
        if(MQueueUtil.isSameIPs(oldBrokerHosts, brokerHosts)) {
            LOGGER.log(Level.WARNING, "Producer switch is not triggered since old URL {0} and new URL {1} are same.", new String[]{oldBrokerHosts,brokerHosts});
            return;
        }
        if(switchEvent != null) {
            switchEvent.interrupt();
        }
        
        switchEvent = new SwitchEvent(brokerHosts, readyStatus, checkMirrorLag);
        
        Thread eventThread = new Thread(switchEvent, topic+"ProducerSwitch");
        eventThread.start();
        
        
    }
    
    /**
     * Skips the refresh without waiting when another thread holds the lock; an exception from
     * updateTopicPartition still releases the lock and propagates to doFlush.
     */
    private void lockAndUpdateTopicPartition(KafkaProducer<byte[], byte[]> producerObj) throws Exception {
        if (this.metadataUpdatorLock.tryLock()) {
            try {
                updateTopicPartition(producerObj);
            } finally {
                this.metadataUpdatorLock.unlock();
            }
        }
    }

    /**
     * The count is the size of the partition list, so a topic reported with no partitions gives 0.
     */
    private void updateTopicPartition(KafkaProducer<byte[], byte[]> producerObj) throws Exception{
        List<PartitionInfo> info = producerObj.partitionsFor(topic);
        this.partitions = info.size();
        this.lastMetadataRefreshTime = System.currentTimeMillis();
        LOGGER.log(Level.INFO, "Topic - {0} has {1} partition(s).", new Object[]{topic, this.partitions});
    }
    
    /**
     * Refreshes the partition count through the given producer first if partitionRefreshMs has
     * passed. Any failure in either step is only logged, so produceMessage still returns the
     * producer to the pool.
     */
    void doFlush(KafkaProducer<byte[], byte[]> producerObj) {
        try {
            if (System.currentTimeMillis() - lastMetadataRefreshTime >= partitionRefreshMs ) {
                lockAndUpdateTopicPartition(producerObj);
            }
            producerObj.flush();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Producer flush failed" , e.getMessage());
        }
    }
    
    /**
     * Same timed refresh as doFlush, but through fetchMetadata, which borrows its own producer and
     * retries; failures are only logged, so the user callback still runs.
     */
    private void updatePartitionForAsyncProducer() {
        if(System.currentTimeMillis() - lastMetadataRefreshTime >= partitionRefreshMs) {
            if (this.metadataUpdatorLock.tryLock()) {
                try {
                    fetchMetadata();
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Failed to update topic partition count for Topic - " + topic);
                } finally {
                    this.metadataUpdatorLock.unlock();
                }  
            }
        }

    }
    /**
     * Holds one switch request; interrupted is set by the thread starting a newer switch and read
     * by this one.
     */
    class SwitchEvent implements Runnable {
        
        String brokerHosts;
        boolean readyStatus;
        boolean checkMirrorLag;
        boolean interrupted = false;
        
        SwitchEvent(String brokerHosts, boolean readyStatus, boolean checkMirrorLag) {
            this.brokerHosts = brokerHosts;
            this.readyStatus = readyStatus;
            this.checkMirrorLag = checkMirrorLag;
        }
        
        @Override
        public void run() {
            // Sets isReady to readyStatus, then points producerUrl at the new brokers, zeroes
            // partitions and marks the sender not ready before waiting a second and
            // re-initialising. Sends arriving meanwhile wait in checkAndBlockProducer.
            try {
                isReady = readyStatus;
                String oldUrl = producerUrl;
                String oldBrokerHosts = Configurator.getHosts(producerUrl);
                LOGGER.log(Level.INFO, "Switch triggered for Producer of Topic {0}", topic);
                LOGGER.log(Level.INFO, "Status? {0}, old brokers: {1}, "
                        + "new brokers: {2}, check Mirror lag? {3}", new Object[] {isReady, oldBrokerHosts, brokerHosts, checkMirrorLag});
                
                producerUrl = MQProducerConfig.getInstance().getBrokerURLForHost(brokerHosts);
                partitions = 0;//to detect the bad urls
                LOGGER.log(Level.INFO, "Switched-off Producer of Topic {0}", topic);
                isReady = false;
                MQueueUtil.sleep(1000L);
                initSender();

                // partitions stays 0 when the new cluster's metadata could not be read or the
                // topic has none there; the sender then stays not ready with producerUrl on the
                // new brokers.
                if (partitions != 0) {
                    
                    if (checkMirrorLag) {
                        checkForMirrorLag(oldUrl);
                        if (interrupted) {
                            LOGGER.log(Level.INFO, "Switch event has been interrupted so exiting for Topic -" + topic);
                            return;
                        }
                    }
                    // The topic's configured cluster URL is reloaded before sends resume.
                    MQProducerConfig.getInstance().loadClusterUrl(topic);
                    
                    // Restored to the requested status, which may itself be false.
                    isReady = readyStatus;
                    LOGGER.log(Level.INFO, "Switched-on Producer of Topic {0}", topic);
                }

            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred while switching producer of Topic: {0}, Exception: {1}",
                        new Object[]{topic, e});
            }
            LOGGER.log(Level.INFO, "Switching completed for Producer of Topic: {0}", topic);
        }

        /**
         * Sums, over all partitions, how far the new cluster's log size is behind the old one. It
         * loops until that total is exactly 0 or the switch is interrupted, and errors only lead
         * to another attempt.
         */
        void checkForMirrorLag(String oldUrl) {
            LOGGER.log(Level.INFO, "Checking Mirror lag for Topic {0}, between old brokers: {1} and new brokers: {2}",
                    new Object[]{topic, oldUrl, producerUrl});
            boolean mirrorLag = true;
            long sleepMs = 0;
            long oldLag = 0;
            
            while (mirrorLag && !interrupted) {
                long totalLag = 0;
                try {
                    for (int i = 0; i < partitions; i++) {
                        Topic oldTopic = new Topic(topic, oldUrl);
                        Topic newTopic = new Topic(topic, producerUrl);

                        long sourceOffset = oldTopic.fetchLogSize(i);
                        long destOffset = newTopic.fetchLogSize(i);

                        // A negative lag, where the new cluster holds more data than the old one,
                        // counts as no lag for that partition.
                        totalLag += Math.max(0L, sourceOffset - destOffset);
                    }
                    if (totalLag != 0) {
                        // The wait comes from MQueueUtil.getWaitingTimeMS given the previous
                        // total, the current total and the previous wait, with both starting at 0
                        // on the first pass.
                        sleepMs = MQueueUtil.getWaitingTimeMS(oldLag, totalLag, sleepMs);
                        LOGGER.log(Level.INFO, "Mirror lag for Topic - {0}, is: {1}, waiting for {2} Sec.",
                                new Object[] {topic, totalLag, (sleepMs / 1000)});
                        MQueueUtil.sleep(sleepMs);
                        oldLag = totalLag;
                    } else {
                        mirrorLag = false;
                    }
                } catch (Exception e) {
                    // An error skips the wait, so the next pass starts at once.
                    LOGGER.log(Level.SEVERE, "Exception occurred while checking mirror lag of Topic:: " + topic + " : " + e.getMessage());
                }
            }
        }
        
        /**
         * Only sets the flag; a sleep already running in this switch lasts to its end.
         */
        void interrupt() {
            this.interrupted = true;
        }
    }

    public String getProducerUrl() {
        return producerUrl;
    }

    /**
     * A non-null URL set here before the next initSender is kept there instead of the configured
     * one.
     */
    public void setProducerUrl(String producerUrl) {
        this.producerUrl = producerUrl;
    }
    

}
