/*
 * Base consumer that holds a topic, consumer group and connection URL, and reacts to live
 * configuration reloads. config builds the consumer properties, clamps the fetcher count, reads
 * the enabled flag, resolves the URL and partition count through initConsumer, and only then
 * registers for reloads. valueChanged sends each reloaded key down one path: enabled keys set
 * isReady, a fetcher change restarts, and URL or mirror keys start a SwitchEvent thread that may
 * wait for lag to reach zero before killing and restarting streams under switchLock. Subclasses
 * supply killStreams, start and shutdown, and their workers poll isReady and killStreamStatus
 * through checkAndBlockConsumer.
 */
package com.zoho.mqueue.consumer;

import com.zoho.conf.Configuration;
import com.zoho.conf.ConfigurationListener;
import com.zoho.mqueue.Configurator;
import com.zoho.mqueue.MQueueUtil;
import com.zoho.mqueue.Topic;
import com.zoho.mqueue.exception.ConsumerNotReadyException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

abstract class AbstractConsumer implements Receiver, ConfigurationListener {

	private String topic;
	private String consumerTopicName;
	String consumerGroup;
	private String consumerFetcherCountProp;
	private String consumerUrl;
	/**
	 * Built per topic in config; group.id and num.consumer.fetchers are written there, and a
	 * switch rewrites both zookeeper.connect and bootstrap.servers so either consumer type sees
	 * the new cluster.
	 */
	Properties consumerProp;
	/**
	 * Written by config reloads, by SwitchEvent threads and by setStatus; workers read it through
	 * getStatus.
	 */
	private boolean isReady = true;
	int partitions;
	int numThread;
	private boolean asByteArray = false;
	/**
	 * Latest switch only; starting a new one interrupts this one, so a superseded event stops its
	 * lag wait and skips the restart if it has not yet entered switchLock.
	 */
	private SwitchEvent switchEvent = null;
	String[] consumerHosts;
	/**
	 * Set by subclasses when streams are killed and cleared by initConsumer, so a restart lets new
	 * streams run.
	 */
	AtomicBoolean killStreamStatus = new AtomicBoolean(false);
	boolean isBatchConsumer = false;
	private MQRebalanceListener rebalanceListener;
	private static final String CONSUMER_URL_PROPERTY = "mqueue.consumer.url";
	private static final String CONSUMER_SWITCH_URL_PROPERTY = "mqueue.consumer.switch.url";
	private static final String CONSUMER_USE_MIRROR_TOPIC_PROPERTY = "mqueue.consumer.usemirrortopic";
	private static final Logger LOGGER = Logger.getLogger(AbstractConsumer.class.getName());
	private static final String CONSUMER_ENABLED_PROP = "mqueue.consumer.enabled";
	private static final String ALLOW_DATA_LOSS = "mqueue.allow.dataloss";
	private static final String MIRROR_TOPIC_SUFFIX = "_mirror";
	private static final String CACHED_PROCESSING_ENABLED_KEY = "mq.consumer.cached.processing.enabled";
	private static final String MQ_CONSUMER_FETCHERS_PROP = "mq.consumer.fetchers";
	private static final String NUM_CONSUMER_FETCHERS_PROP = "num.consumer.fetchers";
	private boolean isMirrorTopic = false;
	/**
	 * Makes checkForPendingSwitch act at most once per instance.
	 */
	private boolean doPendingCheck = true;
	private static final int MIN_CONSUMER_FETCHERS_VALUE = 1;
	private static final int MAX_CONSUMER_FETCHERS_VALUE = 10;
	
	private int numFetchers = 0;
	/**
	 * Serialises the kill-and-restart part of switch events, so two switches never tear down
	 * streams at the same time.
	 */
	private final Object switchLock = new Object();

	abstract void killStreams();
	abstract void processCachedMsgs();

	void config(String topic, String consumerGroup) throws Exception {
		this.topic = topic;
		this.consumerGroup = consumerGroup;

		// The properties depend on isBatchConsumer, so a subclass must set that flag before
		// calling config.
		this.consumerProp = MQConsumerConfig.getInstance().getProperties(topic, isBatchConsumer);
		this.consumerProp.put("group.id", consumerGroup);

		// For topic "orders" and group "g1" this gives mq.consumer.fetchers.orders.g1.
		consumerFetcherCountProp = MQ_CONSUMER_FETCHERS_PROP + "." + topic + "." + consumerGroup;

		// Clamped to 1..10, so a configured 25 becomes 10 and 0 becomes 1.
		numFetchers = getNormalizedFetcherCount(Configurator.getInteger(consumerFetcherCountProp));
		consumerProp.put(NUM_CONSUMER_FETCHERS_PROP, String.valueOf(numFetchers));

		this.isReady = Boolean
				.parseBoolean(Configurator.getProperty(CONSUMER_ENABLED_PROP, this.topic, Boolean.TRUE.toString()));
		// initConsumer runs before listeners are registered, so consumerUrl and partitions exist
		// before any reload can trigger a switch.
		initConsumer();
		registerConfigListeners();
	}
	
	private void registerConfigListeners() {
		Set<String> keys = new HashSet<>();
		// Each key is registered both plainly and with the topic suffix, e.g. mqueue.consumer.url
		// and mqueue.consumer.url.orders; the fetcher key exists only in its topic-and-group form.
		List<String> consumerProperties = Arrays.asList(CONSUMER_URL_PROPERTY, CONSUMER_SWITCH_URL_PROPERTY,
				CONSUMER_USE_MIRROR_TOPIC_PROPERTY, CONSUMER_ENABLED_PROP);
		consumerProperties.forEach(consumerProperty -> {
			keys.add(consumerProperty);
			keys.add((consumerProperty + "." + this.topic));
		});

		keys.add(consumerFetcherCountProp);

		Configuration.registerKeys(keys, this);
	}

	private void initConsumer() throws Exception {
		// Resolved from config only the first time; after a switch SwitchEvent has already put the
		// new URL here, so it is kept.
		if (this.consumerUrl == null) {
			this.consumerUrl = MQConsumerConfig.getInstance().getHosts(topic);
		}

		// Must precede getTopicPartitions, because getTopic returns the name this sets, which may
		// carry the mirror suffix.
		updateMirrorTopicStatus(Boolean.parseBoolean(
				Configurator.getProperty(CONSUMER_USE_MIRROR_TOPIC_PROPERTY, this.topic, Boolean.FALSE.toString())));

		// The batch consumer gets the Kafka form of the hosts and the other type the ZooKeeper
		// form; the comma-separated result becomes consumerHosts.
		this.consumerUrl = (isBatchConsumer) ? MQConsumerConfig.getInstance().getKafkaURLForHost(this.consumerUrl)
				: MQConsumerConfig.getInstance().getZkURLForHost(this.consumerUrl);
		this.consumerHosts = this.consumerUrl.split(",");
		this.partitions = this.getTopicPartitions();
		LOGGER.log(Level.INFO, "No of partitions :: " + this.partitions);
		// Clears the kill flag left by an earlier killStreams so restarted streams do not exit at
		// once.
		this.killStreamStatus.set(false);
	}

	protected void checkForPendingSwitch() throws Exception {
		// Clearing the flag first means a second start call on the same instance never re-triggers
		// the switch.
		if (Configurator.reflowEnabled(this.topic) && doPendingCheck) {
			doPendingCheck = false;
			String switchUrl = Configurator.getProperty(CONSUMER_SWITCH_URL_PROPERTY, this.topic);
			if ((switchUrl != null) && !this.consumerUrl.equals(MQConsumerConfig.getInstance().getZkURLForHost(switchUrl))) {
				LOGGER.log(Level.INFO, "Triggering pending switch");
				switchConsumer(switchUrl);
			}
		} else {
			LOGGER.log(Level.INFO, "No pending switch");
		}
	}

	/**
	 * Order matters: enabled keys return before any switch logic, and the common enabled key
	 * applies only when no topic-specific key is set. A non-numeric fetcher value makes
	 * Integer.valueOf throw, and a restart happens only when the clamped count really changes.
	 */
	@Override
	public void valueChanged(String key, String reloadedValue) {
		/* Checking for consumer enabled property starts */
		if ((CONSUMER_ENABLED_PROP + "." + topic).equals(key)) {
			this.isReady = Boolean.parseBoolean(reloadedValue);
			return;
		} else if (CONSUMER_ENABLED_PROP.equals(key)
				&& (Configuration.getString(CONSUMER_ENABLED_PROP + "." + topic) == null)) {
			this.isReady = Boolean.parseBoolean(reloadedValue);
			return;
		}
		/* Checking for consumer enabled property ends */
		else if(consumerFetcherCountProp.equals(key)) {
			int value = getNormalizedFetcherCount(Integer.valueOf(reloadedValue));
			if(numFetchers != value){
				numFetchers = value;
				consumerProp.put(NUM_CONSUMER_FETCHERS_PROP, String.valueOf(numFetchers));
				LOGGER.log(Level.INFO, "Restarting consumer {0} of topic {1} with {2} fetcher threads.", new Object[] {consumerGroup, topic, numFetchers});
				restart();
			}
			return;
		
		}else if (Configurator.reflowEnabled(topic)) { // For Switch flow
			reflowValueChanged(key, reloadedValue);
		} else { // For old flow
			oldValueChanged(key, reloadedValue);
		}
	}

	/**
	 * The old flow reacts only to mqueue.consumer.url.
	 */
	private void oldValueChanged(String key, String reloadedValue) {
		if (triggerSwitch(CONSUMER_URL_PROPERTY, key)) {
			switchConsumer(reloadedValue);
		}
	}

	/**
	 * The reflow flow reacts to the switch URL and to the mirror-topic flag, not to the plain URL.
	 */
	private void reflowValueChanged(String key, String reloadedValue) {
		if (triggerSwitch(CONSUMER_SWITCH_URL_PROPERTY, key)) {
			switchConsumer(reloadedValue);
		} else if (triggerSwitch(CONSUMER_USE_MIRROR_TOPIC_PROPERTY, key)) {
			handleMirrorTopicSwitch(reloadedValue);
		}
	}

	/**
	 * The topic key always triggers; the common key triggers only without a topic override.
	 * Example: for topic "orders", reloading mqueue.consumer.url while mqueue.consumer.url.orders
	 * is set returns false.
	 */
	private boolean triggerSwitch(final String key, final String reloadedKey) {
		String topicKey = key + "." + this.topic;
		boolean isTopicKey = topicKey.equals(reloadedKey);
		boolean isCommonKey = key.equals(reloadedKey);
		boolean topicKeyExists = (Configurator.getString(topicKey) != null);

		return (isTopicKey || (isCommonKey && !topicKeyExists));
	}

	private void handleMirrorTopicSwitch(String reloadedValue) {
		boolean mirrorTopicEnabled = "true".equals(reloadedValue);
		// isMirrorTopic is not set here; initConsumer rereads the flag during the switch through
		// updateMirrorTopicStatus.
		if (this.isMirrorTopic == mirrorTopicEnabled) {
			LOGGER.log(Level.INFO, "Not switching the consumers as the Mirror topic status has not changed");
			return;
		}

		String url = Configurator.getProperty(CONSUMER_SWITCH_URL_PROPERTY, topic);
		// Falls back to the normal URL when no switch URL is set.
		if (url == null) {
			url = Configurator.getProperty(CONSUMER_URL_PROPERTY, topic);
		}
		// The topic changes even on the same URL, so the same-IP check is not applied here.
		boolean consumerEnabled = Boolean
				.parseBoolean(Configurator.getProperty(CONSUMER_ENABLED_PROP, this.topic, Boolean.TRUE.toString()));
		// Waiting for lag is needed only when leaving the current cluster and data loss is not
		// allowed.
		boolean consumerLagCheck = !MQueueUtil.isSameCluster(Configurator.getHosts(this.consumerUrl), url)
				&& !isDataLossAllowed();
		switchConsumer(url, consumerEnabled, consumerLagCheck);
	}

	void switchConsumer(String url, boolean consumerEnabled, boolean checkConsumerLag) {
		// An event already inside switchLock still finishes; the new one then waits on the lock.
		if (switchEvent != null) {
			switchEvent.interrupt();
		}
		switchEvent = new SwitchEvent(consumerEnabled, checkConsumerLag, url);
		Thread t = new Thread(switchEvent);
		t.start();
	}

	void switchConsumer(String url) {
		String oldUrl = Configurator.getHosts(this.consumerUrl);
		String newUrl = url;

		// No switch when both URLs resolve to the same IPs, which avoids a needless restart.
		if (MQueueUtil.isSameIPs(oldUrl, newUrl)) {
			LOGGER.log(Level.WARNING, "Consumer switch is not triggered since old URL {0} and new URL {1} are same.",
					new String[] { oldUrl, newUrl });
			return;
		}

		boolean consumerEnabled = Boolean
				.parseBoolean(Configurator.getProperty(CONSUMER_ENABLED_PROP, this.topic, Boolean.TRUE.toString()));
		boolean consumerLagCheck = false;

		// Within one cluster offsets carry over, so the lag wait is skipped.
		if (!MQueueUtil.isSameCluster(oldUrl, newUrl)) {
			consumerLagCheck = !isDataLossAllowed();
		}

		switchConsumer(newUrl, consumerEnabled, consumerLagCheck);
	}

	void checkAndBlockConsumer() throws InterruptedException, ConsumerNotReadyException {
		// If the consumer is disabled, thread will block itself every 3 sec until
		// consumer is enabled again.
		while (!getStatus()) {
			MQueueUtil.sleep(3000L);
			LOGGER.log(Level.INFO, "Consumer is not ready, waiting for 3 sec");
			// Checked after each sleep, so a killed stream exits instead of waiting forever for
			// re-enabling.
			if (killStreamStatus.get()) {
				throw new InterruptedException("Kill stream has been triggered so exiting!!");
			}
		}
	}

	/**
	 * Switches the consumer to a new URL on its own thread, optionally waiting
	 * until the consumer lag drops to zero.
	 */
	class SwitchEvent implements Runnable {
		private boolean consumerEnabled;
		private boolean checkConsumerLag;
		private String url;
		private volatile boolean interrupted = false;

		SwitchEvent(boolean consumerEnabled, boolean checkConsumerLag, String url) {
			this.consumerEnabled = consumerEnabled;
			this.checkConsumerLag = checkConsumerLag;
			this.url = url;
		}

		@Override
		public void run() {
			try {

				// Set to the target state first, so streams keep consuming, or stay stopped, while
				// the lag drains.
				isReady = consumerEnabled;
				LOGGER.log(Level.INFO, "Switch has been triggered for consumer group: {0}, topic: {1}",
						new Object[] { consumerGroup, topic });
				LOGGER.log(Level.INFO, "Status:: " + isReady + ", Url:: " + url + " ,Consumer Lag Check:: "
						+ checkConsumerLag);
				if (checkConsumerLag) {
					LOGGER.log(Level.INFO,
							"Consumer will switch once lag will become 0, since it is not forced switch");
					// Returns once total lag is zero or the event is interrupted.
					checkLagAndSwitch();
				}
				synchronized (switchLock) {
					// Checked again under the lock, so an event superseded during its lag wait
					// changes nothing.
					if (interrupted) {
						LOGGER.log(Level.INFO,
								"Switch event has been interrupted so exiting for Topic -" + topic);
						return;
					}
				// Pauses workers in checkAndBlockConsumer while the connection is replaced.
				isReady = false;
				consumerUrl = url;
				consumerProp.setProperty("zookeeper.connect",
						MQConsumerConfig.getInstance().getZkURLForHost(this.url));
				consumerProp.setProperty("bootstrap.servers",
						MQConsumerConfig.getInstance().getKafkaURLForHost(this.url));
				// Zeroed so startConsumer can tell whether initConsumer found any partitions.
				partitions = 0;
				killStreams();
				startConsumer();
				LOGGER.log(Level.INFO, "Consumers switched successfully");
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occurred while switching consumer of topic: " + topic
						+ ", group: " + consumerGroup + ", Exception ", e);
			}
		}

		private void startConsumer() throws Exception {
			// Restarts with the previous thread count; readiness comes back after 3 s only if
			// partitions were found, otherwise isReady stays false.
			initConsumer();
			start(numThread);
			MQConsumerConfig.getInstance().setClientUrl(topic, this.url);
			MQueueUtil.sleep(3000l);
			if (partitions != 0) {
				isReady = consumerEnabled;
			}
			OffsetHandler.refreshGroupCoordinator(topic, consumerGroup);
		}

		private void checkLagAndSwitch() {
			// The sleep adapts through getWaitingTimeMS. If cached processing is on and two reads
			// give the same nonzero lag, processCachedMsgs runs and oldLag stays: lag 500 then 500
			// calls it, while 500 then 400 updates oldLag to 400.
			long oldLag = 0;
			long sleepMs = 1000;
			boolean mirrorLag = true;
			while (mirrorLag && !interrupted) {
				long totalLag = getTotalLag();
				if (totalLag > 0) {
					sleepMs = MQueueUtil.getWaitingTimeMS(oldLag, totalLag, sleepMs);
					LOGGER.log(Level.INFO, "Mirror lag for Topic - {0}, is: {1}, waiting for {2} Sec.",
							new Object[] { topic, totalLag, (sleepMs / 1000) });
					MQueueUtil.sleep(sleepMs);

					boolean cachedProcessingEnabled = Boolean.parseBoolean(Configurator
							.getProperty(CACHED_PROCESSING_ENABLED_KEY, topic, Boolean.FALSE.toString()));
					if (cachedProcessingEnabled && oldLag != 0 && oldLag == totalLag) {
						processCachedMsgs();
					} else {
						oldLag = totalLag;
					}
				} else {
					mirrorLag = false;
				}
			}
		}

		private long getTotalLag() {
			// Sums partitions 0 to partitions-1; with zero partitions it returns 0, so the wait
			// ends at once.
			long lagTotal = 0;
			try {
				for (int i = 0; i < partitions; i++) {
					lagTotal += OffsetHandler.getConsumerLag(getTopic(), i, consumerGroup);
				}
			} catch (Exception e) {
				lagTotal = 1; // Non-zero so the lag check keeps waiting after an exception
				LOGGER.log(Level.SEVERE, "Exception occurred while fetching consumer lag", e);
			}
			return lagTotal;
		}

		void interrupt() {
			// Volatile, so the lag loop and the lock check on the switch thread see the change
			// made by another thread.
			interrupted = true;
		}
	}

	private int getTopicPartitions() throws Exception {
		// Uses the current topic name, possibly mirrored, and hosts from the current URL.
		Topic topic = new Topic(getTopic(), Configurator.getHosts(this.consumerUrl));
		return topic.getPartitionCount();
	}

	/**
	 * Stop stream and can't be started again
	 */
	public void stop() {
		// Only kills streams; unlike restart it neither reinitialises nor starts again.
		LOGGER.log(Level.INFO, "Stop has been called, so calling killStream()");
		killStreams();
	}

	/**
	 * Use this method to restart the consumers.
	 * 
	 */
	public void restart() {
		LOGGER.log(Level.INFO, "restart() has been called...");
		try {
			// Partitions are zeroed before shutdown; all exceptions are logged and not passed to
			// the caller.
			this.partitions = 0;
			shutdown();
			initConsumer();
			start(numThread);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "exception occurred while restarting consumer", e);
		}
	}

	/***
	 * Use this method to poll the current consumer lag of all the partition of a
	 * given topic.
	 * 
	 * @return
	 */
	public Map<Integer, Long> getPartitionLag() {
		Map<Integer, Long> partitionVsOffset = new HashMap<>(partitions);
		// A failure midway leaves only the partitions fetched before it in the map.
		try {
			for (int i = 0; i < partitions; i++) {
				partitionVsOffset.put(i, OffsetHandler.getConsumerLag(getTopic(), i, consumerGroup));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while fetching consumer lag", e);
		}
		return partitionVsOffset;
	}

	private void updateMirrorTopicStatus(boolean status) {
		this.isMirrorTopic = status;
		// The suffix is added only when reflow is on and the flag is true, e.g. "orders" becomes
		// "orders_mirror".
		this.consumerTopicName = (Configurator.reflowEnabled(this.topic) && this.isMirrorTopic)
				? (this.topic + MIRROR_TOPIC_SUFFIX)
				: this.topic;
	}

	private boolean isDataLossAllowed() {
		// Data loss is disallowed unless configured.
		String dataLossAllowed = Configurator.getProperty(ALLOW_DATA_LOSS, this.topic, "false");
		return Boolean.parseBoolean(dataLossAllowed);
	}
	
	/**
	 * Returns fetcher count value in range of {@value #MIN_CONSUMER_FETCHERS_VALUE}-{@value #MAX_CONSUMER_FETCHERS_VALUE}
	 * @param fetcherCount
	 * @return
	 */
	private int getNormalizedFetcherCount(int fetcherCount) {
		if(fetcherCount < MIN_CONSUMER_FETCHERS_VALUE) {
			return MIN_CONSUMER_FETCHERS_VALUE;
		}else if(fetcherCount > MAX_CONSUMER_FETCHERS_VALUE) {
			return MAX_CONSUMER_FETCHERS_VALUE;
		}
		
		return fetcherCount;
	}

	public boolean getStatus() {
		return this.isReady;
	}

	void setStatus(boolean isReady) {
		this.isReady = isReady;
	}

	public String getTopic() {
		// May differ from the configured topic by the mirror suffix.
		return consumerTopicName;
	}

	public String getConsumerGroup() {
		return consumerGroup;
	}

	public boolean isAsByteArray() {
		return asByteArray;
	}

	public void setAsByteArray(boolean asByteArray) {
		this.asByteArray = asByteArray;
	}

	public int getPartitions() {
		return partitions;
	}

	public MQRebalanceListener getRebalanceListener() {
		return rebalanceListener;
	}

	public void setRebalanceListener(MQRebalanceListener rebalanceListener) {
		this.rebalanceListener = rebalanceListener;
	}
}
