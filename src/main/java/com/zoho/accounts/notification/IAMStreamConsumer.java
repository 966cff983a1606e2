/*
 * Runs consume on one daemon thread that startStream creates and stopStream interrupts. Each Redis
 * command is a Lua script on a connection from IAMStreamUtil's pool. read and handled are the
 * hooks a subclass replaces to read as a consumer group and acknowledge entries. count and
 * waitMillis may change while the thread runs and take effect on its next read.
 */
package com.zoho.accounts.notification;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;

/**
 * Reads the entries added to a Redis stream after it starts, up to count at a time, waiting
 * waitMillis between reads that find nothing, and hands each entry's fields to onMessage.
 */
public abstract class IAMStreamConsumer {

	private static final Logger LOGGER = Logger.getLogger(IAMStreamConsumer.class.getName());
	/**
	 * Gives the id of the newest entry, or "0-0" for an empty or missing stream.
	 */
	private static final String LAST_ID = "local r = redis.call('XREVRANGE', KEYS[1], '+', '-', 'COUNT', 1) if #r == 0 then return '0-0' end return r[1][1]";
	private static final String XREAD = "return redis.call('XREAD', 'COUNT', ARGV[1], 'STREAMS', KEYS[1], ARGV[2])";

	private final String streamName;
	private volatile int count;
	private volatile long waitMillis;
	private volatile boolean running;
	private Thread thread;

	protected IAMStreamConsumer(String streamName) {
		this(streamName, 100, 100);
	}

	protected IAMStreamConsumer(String streamName, int count, long waitMillis) {
		this.streamName = streamName;
		this.count = count;
		this.waitMillis = waitMillis;
	}

	public abstract void onMessage(Map<String, String> message);

	public void setCount(int count) {
		this.count = count;
	}

	public void setWaitMillis(long waitMillis) {
		this.waitMillis = waitMillis;
	}

	/**
	 * The running check keeps a second call from starting a second thread.
	 */
	public synchronized void startStream() {
		if (running) {
			return;
		}
		running = true;
		thread = new Thread(this::consume, "IAMStreamConsumer-" + streamName);
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void stopStream() {
		running = false;
		if (thread != null) {
			// The interrupt wakes a sleeping thread, which then returns from consume. Otherwise
			// the loop ends at its next check of running.
			thread.interrupt();
			thread = null;
		}
	}

	/** Up to count entries of the stream after lastId, as XREAD answers them. */
	protected Object read(Jedis jedis, List<String> key, String lastId, int count) {
		return jedis.eval(XREAD, key, Arrays.asList(String.valueOf(count), lastId));
	}

	/** Called once onMessage has taken the entry of the id; a plain reader has nothing to record. */
	protected void handled(Jedis jedis, List<String> key, String id) {
	}

	private void consume() {
		// lastId lives outside the connection loop, so after a failed read the next read resumes
		// after the last entry taken.
		String lastId = null;
		while (running) {
			try (Jedis jedis = IAMStreamUtil.getResource()) {
				List<String> key = Collections.singletonList(streamName);
				if (lastId == null) {
					lastId = (String) jedis.eval(LAST_ID, key, Collections.<String>emptyList());
				}
				Object result = read(jedis, key, lastId, count);
				// XREAD answers [[stream, [[id, [field, value, ...]], ...]]], so this takes the
				// entry list of the one stream. Any reply that is not a list, such as nil when
				// nothing is new, counts as no entries.
				List<?> entries = result instanceof List ? (List<?>) ((List<?>) ((List<?>) result).get(0)).get(1) : Collections.emptyList();
				for (Object e : entries) {
					List<?> entry = (List<?>) e;
					lastId = (String) entry.get(0);
					List<?> kv = (List<?>) entry.get(1);
					Map<String, String> fields = new LinkedHashMap<String, String>();
					// Fields come as name/value pairs; a lone trailing name is dropped.
					for (int i = 0; i + 1 < kv.size(); i += 2) {
						fields.put((String) kv.get(i), (String) kv.get(i + 1));
					}
					onMessage(fields);
					handled(jedis, key, lastId);
				}
				if (entries.isEmpty()) {
					// The thread sleeps only after an empty read, so full batches are read back to
					// back.
					Thread.sleep(waitMillis);
				}
			} catch (InterruptedException ie) {
				return;
			} catch (Exception ex) {
				LOGGER.log(Level.WARNING, "Reading stream " + streamName + " failed", ex);
				try {
					// After a failure it waits at least one second: a waitMillis of 100 becomes
					// 1000.
					Thread.sleep(Math.max(waitMillis, 1000));
				} catch (InterruptedException ie) {
					return;
				}
			}
		}
	}
}
