// Stand-in for the host framework's messenger (com.adventnet.mfw.message.Messenger): topics that listeners
// subscribe to and that publish hands each message on, in this JVM. The host (Starter) publishes
// "startupNotification" once every service has started.
package com.adventnet.mfw.message;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Messenger {

	private static final Logger LOGGER = Logger.getLogger(Messenger.class.getName());
	private static final Map<String, List<MessageListener>> TOPICS = new ConcurrentHashMap<String, List<MessageListener>>();

	/** Subscribes the listener to the topic; the flag and the filter (kept for the callers' form) are not used. */
	public static void subscribe(String topic, MessageListener listener, boolean persistent, Object filter) {
		TOPICS.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<MessageListener>()).add(listener);
	}

	/** Hands the message to each listener of the topic, in the order they subscribed. */
	public static void publish(String topic, Object message) {
		for (MessageListener listener : TOPICS.getOrDefault(topic, List.of())) {
			try {
				listener.onMessage(message);
			} catch (RuntimeException e) {
				LOGGER.log(Level.WARNING, "Listener of " + topic + " failed", e);
			}
		}
	}
}
