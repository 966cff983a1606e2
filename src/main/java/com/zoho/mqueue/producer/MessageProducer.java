/*
 * Gives each topic one shared producer object that rejects null messages and hands the rest to a
 * KafkaSender, while tracking configuration changes. getInstance creates the instance on first
 * request and caches it in the static producers map. The constructor builds the sender, sets its
 * enabled state from configuration and registers for change callbacks on the URL and enabled keys.
 * valueChanged then either flips the sender's enabled state or asks it to switch to a new broker
 * URL. onChange asks for the same switch, using a host first resolved through MQProducerConfig.
 */
package com.zoho.mqueue.producer;

import com.zoho.conf.Configuration;
import com.zoho.conf.ConfigurationListener;
import com.zoho.mqueue.Configurator;
import com.zoho.mqueue.MQueueUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abstraction to produce messages to kafka.
 */

public final class MessageProducer<K, V> implements Sender<K, V>, ConfigurationListener {
	private KafkaSender<K, V> sender;
	private String topic;
	private static final Logger LOGGER = Logger.getLogger(MessageProducer.class.getName());
	/**
	 * Holds one instance per topic name; ConcurrentHashMap.computeIfAbsent runs the constructor at
	 * most once per key even under concurrent calls, and a constructor failure leaves no entry.
	 */
	static Map<String, MessageProducer> producers = new ConcurrentHashMap<>(2);

	protected static final String PRODUCER_URL_KEY = "mqueue.producer.url";
	private static final String PRODUCER_ENABLED_PROP = "mqueue.producer.enabled";
	private static final String ALLOW_DATA_LOSS = "mqueue.allow.dataloss";

	public static <K, V> MessageProducer<K, V> getInstance(String topic) throws Exception {
		// A RuntimeException from the constructor propagates out of here, and the next call for
		// the same topic tries the creation again.
		producers.computeIfAbsent(topic, k -> new MessageProducer<K, V>(topic));

		return producers.get(topic);
	}

	private MessageProducer(String topic) {

		try {
			LOGGER.info("getInstance(): First time MessageProducer getInstance was invoked for Topic - " + topic);

			// Inside computeIfAbsent the topic is not yet mapped, so this check only trips when
			// the constructor is reached some other way for a topic that is already cached.
			if (producers.containsKey(topic)) {
				throw new Exception("Object can't be created using reflection");
			}

			this.topic = topic;

			sender = new KafkaSender<K, V>(topic);
			// The enabled state is read with a default of true when the property is not set.
			sender.setProducerStatus(
					Boolean.parseBoolean(Configurator.getProperty(PRODUCER_ENABLED_PROP, topic, "true")));
			registerConfigListeners();

		} catch (Exception e) {
			// Any failure surfaces as a RuntimeException that carries the original message.
			throw new RuntimeException(e.getMessage());
		}
	}

	private void registerConfigListeners() {
		// Listen to both the global keys and their topic-specific variants
		Set<String> keys = new HashSet<>();
		// For topic orders this registers four keys: mqueue.producer.url,
		// mqueue.producer.url.orders, mqueue.producer.enabled and mqueue.producer.enabled.orders,
		// and each change to them arrives in valueChanged.
		List<String> producerProperties = Arrays.asList(PRODUCER_URL_KEY, PRODUCER_ENABLED_PROP);

		producerProperties.forEach((String producerProperty) -> {
			keys.add(producerProperty);
			keys.add(producerProperty + "." + this.topic);
		});

		Configuration.registerKeys(keys, this);
	}

	public ProducerRecord send(V message) throws Exception {
		validateMessage(message);
		// Key and partition go through as null; how they are then chosen is up to KafkaSender.
		return sender.sendToKafka(null, message, null);
	}

	public ProducerRecord send(K key, V message) throws Exception {
		validateMessage(message);
		return sender.sendToKafka(key, message, null);
	}

	public ProducerRecord send(K key, V message, Integer partition) throws Exception {
		validateMessage(message);
		return sender.sendToKafka(key, message, partition);
	}

	public void sendAsync(V message, Callback callback) throws Exception {
		validateMessage(message);
		// The async overload of sendToKafka takes the callback before the partition, the reverse
		// of the public four-argument sendAsync.
		sender.sendToKafka(null, message, callback, null);
	}

	public void sendAsync(K key, V message, Callback callback) throws Exception {
		validateMessage(message);
		sender.sendToKafka(key, message, callback, null);
	}

	public void sendAsync(K key, V message, Integer partition, Callback callback) throws Exception {
		validateMessage(message);
		sender.sendToKafka(key, message, callback, partition);
	}

	/**
	 * Only null is rejected; the failure is logged at SEVERE before the checked exception is
	 * thrown.
	 */
	private void validateMessage(V message) throws Exception {
		String msg = "Message can not be null";

		if (message == null) {
			LOGGER.log(Level.SEVERE, msg);
			throw new Exception(msg);
		}
	}

	public String getTopic() {
		return this.topic;
	}

	public int getPartitionCount() {
		// Returns -1 instead of throwing when no sender exists.
		return sender == null ? -1 : sender.getPartitionCount();
		
	}

	public boolean getStatus() {
		return sender.getProducerStatus();
	}

	void setStatus(boolean status) {
		sender.setProducerStatus(status);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Blocks cloning so the per-topic instance held in producers stays the only one.
		throw new CloneNotSupportedException();
	}

	/**
	 * Resolves the given host to a broker URL and then asks the sender to switch; any failure is
	 * logged and swallowed, so the caller never sees it.
	 */
	void onChange(String mqUrl, boolean isReady, boolean checkMirrorLag) {
		try {
			mqUrl = MQProducerConfig.getInstance().getBrokerURLForHost(mqUrl);
			sender.checkAndSwitchProducer(mqUrl, isReady, checkMirrorLag);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while switching producer: ", e);
		}
	}

	@Override
	public void valueChanged(String key, String reloadedValue) {
		LOGGER.log(Level.INFO, "Producer for Topic {0} detected change for key {1} : \'{2}\'",
				new Object[] { topic, key, reloadedValue });

		// The topic-specific enabled key always wins. For topic orders,
		// mqueue.producer.enabled.orders=false disables the producer, and a later
		// mqueue.producer.enabled=true is ignored while the topic key exists.
		if ((PRODUCER_ENABLED_PROP + "." + topic).equals(key)) {
			sender.setProducerStatus(Boolean.parseBoolean(reloadedValue));
			return;
		} else if (PRODUCER_ENABLED_PROP.equals(key)
				&& Configuration.getString(PRODUCER_ENABLED_PROP + "." + topic) == null) {
			// Apply the global status only when no topic-specific status is set
			sender.setProducerStatus(Boolean.parseBoolean(reloadedValue));
			return;
		} else if (!key.contains(PRODUCER_URL_KEY)) {
			return;
		}

		// The current enabled state, defaulting to true, is passed along with the switch request.
		boolean producerEnabled = Boolean.parseBoolean(Configurator.getProperty(PRODUCER_ENABLED_PROP, topic, "true"));
		boolean checkMirrorLag = checkMirrorLag(reloadedValue);
		LOGGER.log(Level.INFO, "Producer for Topic {0}, Producer enabled?  {1}, check Mirror lag? {2}",
				new Object[] { topic, producerEnabled, checkMirrorLag });
		try {
			if ((PRODUCER_URL_KEY + "." + topic).equals(key)) {
				sender.checkAndSwitchProducer(reloadedValue, producerEnabled, checkMirrorLag);
			} else if (PRODUCER_URL_KEY.equals(key) && Configurator.getString(PRODUCER_URL_KEY + "." + topic) == null) {
				sender.checkAndSwitchProducer(reloadedValue, producerEnabled, checkMirrorLag);
			}
		} catch (Exception e) {
			// Switch failures are logged at INFO and not rethrown, so this listener callback never
			// fails.
			LOGGER.log(Level.INFO, "Failed to switch Producers for Topic " + topic, e);
		}
	}

	private boolean checkMirrorLag(String newUrl) {
		String oldUrl = Configurator.getHosts(sender.getProducerUrl());

		// Mirror lag is considered only when reflow is off for the topic and the new URL points at
		// a different cluster from the sender's current one. With mqueue.allow.dataloss unset, the
		// default true makes the result false.
		if (!Configurator.reflowEnabled(topic) && !MQueueUtil.isSameCluster(oldUrl, newUrl)) {
			// Mirror lag is checked only when data loss is not allowed
			return !Configurator.getBoolean(ALLOW_DATA_LOSS, "true");
		}

		// The same cluster, or reflow being enabled, means no mirror lag check.
		return false;
	}

}
