/*
 * Base token holding header and payload JSON, shared by the signed and encrypted forms.
 * verifyTimeCriteria checks the nbf, exp and iat claims against the current clock once and caches
 * the outcome for later calls. getJsonObject decodes one base64url segment into JSON, and
 * getPayLoadInstance builds a new payload stamped with iat and exp in seconds.
 */
package com.zoho.accounts.internal.jwt;

import com.zoho.accounts.AccountsConfiguration;

import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class JSONWebToken {

	private static final Logger LOGGER = Logger.getLogger(JSONWebToken.class.getName());
	private JSONObject header;
	private JSONObject payLoad;
	/**
	 * Cache for verifyTimeCriteria. setJWTPayLoad does not clear it, so a payload replaced after
	 * the first check keeps the earlier result.
	 */
	private boolean isTimeValidated;
	private boolean isValidTime;

	/**
	 * The payload stays null until setJWTPayLoad runs; validateCriteria needs it set.
	 */
	public JSONWebToken(JSONObject header) {
		this.header = header;
	}

	public JSONWebToken(JSONObject header, JSONObject payLoad) {
		this.header = header;
		this.payLoad = payLoad;
	}

	public JSONObject getJWTHeader() {
		return header;
	}

	public JSONObject getJWTPayLoad() {
		return payLoad;
	}

	public boolean verifyTimeCriteria() {
		if(!isTimeValidated) {
			isValidTime = validateCriteria();
			isTimeValidated = true;
		}
		return isValidTime;
	}

	/**
	 * Claims are in seconds and are scaled to milliseconds. exp wins over iat, so iat is checked
	 * only when exp is absent, and a payload with neither fails.
	 */
	private boolean validateCriteria() {
		long currentTime = System.currentTimeMillis();
		if(payLoad.has(JWTClaim.NOT_BEFORE.getValue())) {
			// optLong gives 0 for a non-numeric value, so such an nbf passes.
			long notBefore = payLoad.optLong(JWTClaim.NOT_BEFORE.getValue()) * 1000;
			if(notBefore > currentTime) {
				LOGGER.log(Level.FINE, "NotBefore condition failed."); //No I18N
				return false;
			}
		}
		if(payLoad.has(JWTClaim.EXPIRY_TIME.getValue())) {
			long expTime = payLoad.optLong(JWTClaim.EXPIRY_TIME.getValue()) * 1000;
			if(expTime < currentTime) {
				LOGGER.log(Level.FINE, "Expiry Time condition failed."); //No I18N
				return false;
			}
		}
		else if(payLoad.has(JWTClaim.ISSUED_AT.getValue())){
			long issuedTime = payLoad.optLong(JWTClaim.ISSUED_AT.getValue()) * 1000; 
			int max_drift = AccountsConfiguration.JWT_MAX_CLOCK_DRIFT.toIntValue() * 60 * 1000; //clock drift configured in minutes
			// With a 5-minute drift, max_drift is 300000 ms, so a token issued 6 minutes ago
			// (360000 ms) fails, as does one issued in the future.
			if(issuedTime > currentTime || (currentTime - issuedTime > max_drift)) {
				LOGGER.log(Level.FINE, "Issued Time condition failed."); //No I18N
				return false;
			}
		}
		else {
			LOGGER.log(Level.INFO, "No JWT Claim was found"); //No I18N
			return false;
		}
		return true;
	}

	public JSONWebToken setJWTPayLoad(JSONObject payLoad) {
		this.payLoad = payLoad;
		return this;
	}

	public static JSONObject getJsonObject(String headerOrPlayload) {
		// The decoded bytes become a string in the platform default charset.
		byte[] decodedJson = Base64.getUrlDecoder().decode(headerOrPlayload);
		String jsonString = new String(decodedJson);
		return new JSONObject(jsonString);
	}

	public static enum JWTClaim {

		EXPIRY_TIME("exp"),
		NOT_BEFORE("nbf"),
		ISSUED_AT("iat"),
		ISSUER("iss"),
		EMAIL("email"),
		JTI("jti")
		;

		private String value;
		private JWTClaim(String value) {
			this.value = value;
		}
		public String getValue(){
			return value;
		}
	}

	public static enum JWTHeader {

		ALGORITHM("alg"),
		KEY_ID("kid"),
		TYPE("typ"),
		ENCRYPTION("enc");

		private String value;
		private JWTHeader(String value) {
			this.value = value;
		}
		public String getValue(){
			return value;
		}
	}

	public static JSONObject getPayLoadInstance() {
		JSONObject payLoad = new JSONObject();
		payLoad.put(JWTClaim.ISSUED_AT.getValue(), System.currentTimeMillis()/1000);
		// For a validity of 10, exp is iat + 600 seconds; the two clock reads are separate, so
		// they can straddle a second.
		payLoad.put(JWTClaim.EXPIRY_TIME.getValue(), ((System.currentTimeMillis()/1000)+(AccountsConfiguration.TMP_TOKEN_VALIDTY.toIntValue() * 60)));		
		return payLoad;
	}
}
