/*
 * Holds a secret key record: its label, current and previous key bytes, algorithm, length,
 * validity in days and creation time. Both constructors funnel into initialize, which reads the
 * values from a map keyed by column names and accepts each key either as a byte array or as a
 * string turned into bytes with S2B. isExpired compares the whole days elapsed since creation
 * against the validity period.
 */
package com.adventnet.iam;

import java.util.HashMap;
import java.util.Map;

public class IAMSecretKey extends VO{
	
	private String keyLabel = null;
	private byte[] secretKey = null;
	private byte[] previousSecretKey = null;
	/**
	 * Defaults to Integer.MAX_VALUE, so a key without a validity period effectively never expires.
	 */
	private int validityPeriod = Integer.MAX_VALUE;
	private String keyAlgorithm = "AES";
	private int keyLength = 128;
	private long createdTime = -1;
	
	/**
	 * Milliseconds in one day, 86,400,000, used to turn elapsed time into whole days.
	 */
	static final long ONEDAY = 24*60*60*1000;
	
	public IAMSecretKey(){}
	
	public IAMSecretKey(String keyLabel, byte[] secretKey, String previousSecretKey, int validityPeriod, String keyAlgorithm, int keyLength){
		 Map<String, Object> map = new HashMap<>();
		 map.put("KEY_LABEL", keyLabel);
		 map.put("SECRET_KEY", B2S(secretKey));
		 map.put("PREVIOUS_SECRET_KEY", S2B(previousSecretKey));
		 map.put("VALIDITY_PERIOD", validityPeriod);
		 map.put("KEY_ALGORITHM", keyAlgorithm);
		 map.put("KEY_LENGTH", keyLength);
		 // Stamps the creation time now; a map without CREATED_TIME gets the same fallback in
		 // initialize.
		 map.put("CREATED_TIME", System.currentTimeMillis());
		 initialize(map);
	 }

	public IAMSecretKey(Map<String, Object> map){
		super(map);
		initialize(map);
	}
	
	@Override
	public void initialize(Map<String, Object> map){
		this.keyLabel = (String) map.get("KEY_LABEL");
		Object sk = map.get("SECRET_KEY");
		this.secretKey = sk instanceof byte[] ? (byte[]) sk : S2B((String) sk);
		sk = map.get("PREVIOUS_SECRET_KEY");
		// Stays null when the map has no previous key.
		this.previousSecretKey = sk != null ? sk instanceof byte[] ? (byte[]) sk : S2B((String) sk) : null;
		this.validityPeriod = getInteger(map, "VALIDITY_PERIOD", Integer.MAX_VALUE);
		this.keyAlgorithm = (String) map.get("KEY_ALGORITHM");
		this.keyLength = getInteger(map, "KEY_LENGTH", 128);
		this.createdTime = getLong(map, "CREATED_TIME", System.currentTimeMillis());
		super.initialize(map);
	}
	
	public byte[] getSecretKey() {
		return this.secretKey;
	}
	
	public byte[] getPreviousSecretKey() {
		return this.previousSecretKey;
	}
	
	public String getKeyLabel() {
		return this.keyLabel;
	}
	
	public int getValidityPeriod() {
		return this.validityPeriod;
	}
	
	public String getKeyAlgorithm() {
		return this.keyAlgorithm;
	}
	
	public int getKeyLength() {
		return this.keyLength;
	}
	
	public long getCreatedTime() {
		return this.createdTime;
	}
	
	// validityPeriod is counted in days
	public boolean isExpired() {
		// Integer division drops partial days: 36 hours elapsed gives 1, so with a validity of 1
		// the key counts as expired only once 48 hours have passed.
		return ((System.currentTimeMillis() - this.createdTime) / ONEDAY) > this.validityPeriod;
	}
}
