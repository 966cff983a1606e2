/*
 * Wraps a JWT's JOSE header JSON and reads its alg, typ, kid and cty claims into fields once, at
 * construction; other claims are read on demand through getClaim.
 */
package com.zoho.accounts;

import com.adventnet.iam.IAMUtil;

import org.json.JSONObject;

public class JOSEHeader
{
	JSONObject header;
	public JOSEHeader(JSONObject header)
	{
		this.header= header;
		init();
	}
	
	/**
	 * Initializes header details
	 */
	public void init(){
		if(IAMUtil.isValid(header)){
			// optString yields an empty string for absent keys, so a missing or unknown alg
			// becomes NONE and a missing typ or cty is empty rather than null; the fields stay
			// null only when the header fails the validity check.
			algorithm = JWTConstants.JWTAlgs.getJWTAlgorithmUsed(header.optString( JWTConstants.HeaderClaims.ALGORITHM.getKey()));
			type = header.optString(JWTConstants.HeaderClaims.TYPE.getKey());
			keyId = header.optString(JWTConstants.HeaderClaims.KEY_ID.getKey());
			contentType = header.optString(JWTConstants.HeaderClaims.CONTENT_TYPE.getKey());
		}
	}
	
	private JWTConstants.JWTAlgs algorithm;
	private String type;
	private String keyId;
	private String contentType;
	
	public JWTConstants.JWTAlgs getAlgorithm(){
		return algorithm;
	}
	
	public String getType(){
		return type;
	}
	
	public String getKeyId(){
		return keyId;
	}
	
	public String getContentType()
	{
		return contentType;
	}
	
	public <T> T getClaim(String key, T defaultValue ){
		return JWTUtil.getCliam(header.opt(key), defaultValue);
	}
	
	@Override
	public String toString()
	{
		return header.toString();
	}

}
