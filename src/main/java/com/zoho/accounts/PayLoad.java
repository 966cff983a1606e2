/*
 * Wraps a JWT payload JSON object, and init copies the registered claims into fields. toString
 * gives the JSON text that JWTCreator encodes and RSAlgorithm signs.
 */
package com.zoho.accounts;

import com.adventnet.iam.IAMUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PayLoad {

	private String issuer;
	private String subject;
	private List<String> audience;
	private long expiresAt;
	private long notBefore;
	private long issuedAt;
	private String jwtId;
	private JSONObject payLoadJson;
	
	public PayLoad(JSONObject payLoadJson) {
		this.payLoadJson = payLoadJson;
		init();
	}

	public void init() {
		// When the JSON fails IAMUtil.isValid, the fields keep null and 0. Otherwise org.json's
		// opt methods make missing string claims read as empty strings and missing times read as
		// 0.
		if(IAMUtil.isValid(payLoadJson)) {
			this.issuer = payLoadJson.optString(JWTConstants.PayloadClaims.ISSUER.getKey());
			this.subject = payLoadJson.optString(JWTConstants.PayloadClaims.SUBJECT.getKey());
			// A string audience becomes a one-element list, an array becomes a list of strings,
			// and a missing audience becomes the empty default list.
			this.audience = JWTUtil.getCliam(payLoadJson.opt(JWTConstants.PayloadClaims.AUDIENCE.getKey()), new ArrayList<String>());
			this.expiresAt = payLoadJson.optLong(JWTConstants.PayloadClaims.EXPIRY.getKey());
			this.issuedAt = payLoadJson.optLong(JWTConstants.PayloadClaims.ISSUED_AT.getKey());
			this.notBefore = payLoadJson.optLong(JWTConstants.PayloadClaims.NOT_BEFORE.getKey());
			this.jwtId = payLoadJson.optString(JWTConstants.PayloadClaims.JWT_ID.getKey());
		}
	}

	public String getIssuer() {
		return issuer;
	}

	public String getSubject() {
		return subject;
	}

	public List<String> getAudience() {
		return audience;
	}

	public long getNotBefore() {
		return notBefore;
	}

	public long getIssuedAt() {
		return issuedAt;
	}

	public long getExpiresAt() {
		return expiresAt;
	}

	public String getJWTID() {
		return jwtId;
	}
	
	public <T> T getClaim(String key, T defaultValue){
		return JWTUtil.getCliam(payLoadJson.opt(key), defaultValue);
	}

	@Override
	public String toString() {
		return payLoadJson.toString();
	}
}
