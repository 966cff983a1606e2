/*
 * Appends entries to a Redis stream once startStream has been called; stopStream refuses further
 * entries. Each call borrows a connection from IAMStreamUtil's pool and runs XADD as a Lua script.
 */
package com.zoho.accounts.notification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import redis.clients.jedis.Jedis;

/** Appends entries to a Redis stream (XADD), trimming it to a maximum length. */
public abstract class IAMStreamProducer {

	/**
	 * ARGV[1] is the trim mode and ARGV[2] the length. The rest are unpacked as field/value pairs,
	 * and '*' lets Redis assign the id.
	 */
	private static final String XADD = "return redis.call('XADD', KEYS[1], 'MAXLEN', ARGV[1], ARGV[2], '*', unpack(ARGV, 3))";

	private final String streamName;
	private volatile long maxLength;
	private final boolean approximate;
	private volatile boolean started;

	protected IAMStreamProducer(String streamName) {
		this(streamName, 2000, true);
	}

	protected IAMStreamProducer(String streamName, long maxLength, boolean isApproximate) {
		this.streamName = streamName;
		this.maxLength = maxLength;
		this.approximate = isApproximate;
	}

	public void startStream() {
		started = true;
	}

	public void stopStream() {
		started = false;
	}

	public void updateMaxLength(long maxLength) {
		this.maxLength = maxLength;
	}

	/** Adds the fields as one stream entry and returns its id. */
	public String produceNotification(Map<String, String> fields) {
		if (!started) {
			throw new IllegalStateException("Stream " + streamName + " is not started");
		}
		List<String> args = new ArrayList<String>();
		// "~" lets Redis trim lazily, so the stream may hold somewhat more than maxLength entries;
		// "=" trims to exactly maxLength.
		args.add(approximate ? "~" : "=");
		args.add(String.valueOf(maxLength));
		// Fields are added in the map's iteration order.
		for (Map.Entry<String, String> e : fields.entrySet()) {
			args.add(e.getKey());
			args.add(e.getValue());
		}
		try (Jedis jedis = IAMStreamUtil.getResource()) {
			return (String) jedis.eval(XADD, Collections.singletonList(streamName), args);
		}
	}
}
