package com.zoho.accounts.messaging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An end of the Redis messaging between servers: a sender publishes notifications to channels, a
 * receiver listens on channels. {@link MessageImpls} creates each end.
 */
public interface IRMH {

	/** Connects to the Redis server at host and port. */
	@Deprecated
	void init(String host, int port);

	/** Connects to the Redis server at host and port, with a connection timeout in milliseconds (0: none). */
	void init(String host, int port, int timeout);

	/**
	 * Each constant names the class it builds by reflection, which needs a no-argument
	 * constructor.
	 */
	enum MessageImpls {
		REDIS_SENDER(RedisMessageSender.class), REDIS_RECIEVER(RedisMessageReciever.class);

		private static final Logger LOGGER = Logger.getLogger(MessageImpls.class.getName());
		private final Class<? extends IRMH> implClass;

		MessageImpls(Class<? extends IRMH> implClass) {
			this.implClass = implClass;
		}

		public IRMH createInstance() {
			try {
				return implClass.getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Cannot create " + implClass.getName(), e);
				// A class that cannot be built is logged and gives null, so callers have to check
				// the result.
				return null;
			}
		}
	}
}
