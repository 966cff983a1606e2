/*
 * Builds a signed compact JWT. A Builder collects header and payload claims in two maps, and
 * build() wraps them as a JOSEHeader and a PayLoad. sign() then has an Algorithm compute the
 * signature and joins the Base64 of each part with dots. The Builder pre-fills issuer, issued-at
 * and an expiry equal to the issue moment. Callers normally call setLeeway to push expiry forward,
 * and setAlgorithm so the header names the algorithm the signer checks for.
 */
package com.zoho.accounts;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.zoho.resource.CodecUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JWTCreator {
	
	JOSEHeader header;
	
	PayLoad payload;
	
	private JWTCreator(Map<String, Object> headerMap,Map<String, Object> payloadMap) {
		this.payload = new PayLoad(new JSONObject(payloadMap));
		this.header = new JOSEHeader(new JSONObject(headerMap));
	}
	
	
	/**
	 * The result is base64(header JSON) + "." + base64(payload JSON) + "." + signature. The signer
	 * checks the header first, so RSAlgorithm throws JWT102 unless setAlgorithm(RS256) was called
	 * on the builder.
	 */
	public String sign(Algorithm alg) throws IAMException {
		String signature = alg.sign(header, payload);
		return CodecUtil.BASE64_ENCODE(header.toString().getBytes()) +"."+
				CodecUtil.BASE64_ENCODE(payload.toString().getBytes()) +"."+
				signature;
	}
	
	static Builder newBuilder() {
		return new Builder();
	}
	
	public static class Builder {
		
		Map<String, Object> headerMap = new HashMap<String, Object>();
		
		Map<String, Object> payloadMap = new HashMap<String, Object>();
		
		/**
		 * Issued-at and expiry are whole seconds since the epoch. setLeeway(0) makes the token
		 * expire at the moment it is issued until a later setLeeway call replaces the expiry.
		 */
		public Builder() {
			payloadMap.put(JWTConstants.PayloadClaims.ISSUER.getKey(), IAMProxy.getIAMServerURL());
			payloadMap.put(JWTConstants.PayloadClaims.ISSUED_AT.getKey(), System.currentTimeMillis()/1000);
			setLeeway(0);
		}

		public Builder setType(String type) {
			headerMap.put(JWTConstants.HeaderClaims.TYPE.getKey(), type);
			return this;
		}

		public Builder setKID(String key_id) {
			headerMap.put(JWTConstants.HeaderClaims.KEY_ID.getKey(), key_id);
			return this;
		}

		public Builder setContentType(String type) {
			headerMap.put(JWTConstants.HeaderClaims.CONTENT_TYPE.getKey(), type);
			return this;
		}
		
		/**
		 * Expiry is recomputed from the clock at call time, not from issued-at: setLeeway(3600)
		 * called at second 1000 gives an expiry of 4600.
		 */
		public Builder setLeeway(long timeDiffInSec) {
			payloadMap.put(JWTConstants.PayloadClaims.EXPIRY.getKey(), (System.currentTimeMillis()/1000) + timeDiffInSec);
			return this;
		}
		
		public Builder setAudience(String clientId) {
			payloadMap.put(JWTConstants.PayloadClaims.AUDIENCE.getKey(), clientId);
			return this;
		}
		
		public Builder setAuthorizedParty(String clientId) {
			payloadMap.put(JWTConstants.PayloadClaims.AUTORIZED_PARTY.getKey(), clientId);
			return this;
		}
		
		public Builder setSubject(String subject) {
			payloadMap.put(JWTConstants.PayloadClaims.SUBJECT.getKey(), subject);
			return this;
		}
		
		public Builder setEmail(String email) {
			payloadMap.put(JWTConstants.PayloadClaims.EMAIL.getKey(), email);
			return this;
		}
		
		public Builder setEmailVerified(boolean emailVerfied) {
			payloadMap.put(JWTConstants.PayloadClaims.EMAIL_VERIFIED.getKey(), emailVerfied);
			return this;
		}
		
		public Builder setJWTID(String jti) {
			payloadMap.put(JWTConstants.PayloadClaims.JWT_ID.getKey(), jti);
			return this;
		}
		
		public Builder setAlgorithm(JWTConstants.JWTAlgs alg) {
			headerMap.put(JWTConstants.HeaderClaims.ALGORITHM.getKey(), alg.name());
			return this;
		}
		
		public Builder setClaims(String key, Object claims) {
			if(claims == null) {
				payloadMap.remove(key);
			}
			payloadMap.put(key, claims);
			return this;
		}
		
		public JWTCreator build() {
			return new JWTCreator(headerMap, payloadMap);
		}
	}
}
