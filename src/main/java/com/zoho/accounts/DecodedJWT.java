/*
 * Splits a compact JWT into its three dot-separated parts, Base64-decodes the first two into a
 * JOSEHeader and a PayLoad, and keeps the third as the raw signature string.
 */
package com.zoho.accounts;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.zoho.resource.CodecUtil;

import org.json.JSONObject;

public class DecodedJWT  
{
	String token; 
	String[] parts;

	private JOSEHeader header;
	private PayLoad payload;
	String signature;

	public DecodedJWT(String jwt) throws IAMException
	{
		this.token = jwt;
		init();
	}

	public void init() throws IAMException
	{
		// An empty or invalid token leaves parts, header, payload and signature null.
		if(!IAMUtil.isValid(token))
		{
			return;
		}
		parts = JWTUtil.splitJWT(token);
		this.header = new JOSEHeader(new JSONObject(new String(CodecUtil.BASE64_DECODE(parts[0]))));
		this.payload = new PayLoad(new JSONObject(new String(CodecUtil.BASE64_DECODE(parts[1]))));
		this.signature = parts[2];
	}

	public JOSEHeader getHeader()
	{
		return this.header;
	}

	public PayLoad getPayload()
	{
		return this.payload;
	}

	public JWTConstants.JWTAlgs getAlgorithm() 
	{
		return this.header.getAlgorithm();
	}

	public String getPayloadWithHeader() 
	{
		// Rebuilds the encoded header.payload text over which the signature is computed.
		return parts[0]+"."+parts[1];
	}

	public String getSignature()
	{
		return signature;
	}

	@Override
	public String toString()
	{
		return this.token;
	}
}
