/*
 * Signs and verifies JWTs with HMAC-SHA256 under a shared secret string held by the instance. sign
 * checks that the header names HS256 and that a key is set, then MACs the header and payload text
 * joined by a dot and returns the digest as unpadded URL-safe Base64. verify computes the same
 * kind of digest over the token's payload-with-header text and compares it with the token's
 * signature.
 */
package com.zoho.accounts;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;

import java.security.MessageDigest;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class HSAlgorithm extends Algorithm
{
	public static final Logger LOGGER = Logger.getLogger(HSAlgorithm.class.getName());
	/**
	 * Shared secret whose bytes are the HMAC key for both signing and verifying.
	 */
	String	 key;
	public HSAlgorithm(String key){
		this.key = key;
	}
	@Override
	public JWTConstants.JWTAlgs getAlgorithm()
	{
		return JWTConstants.JWTAlgs.HS256;
	}
	
	/**
	 * This method verifies token with HS256 algorithm 
	 * @param decodedJWT DecodedJWT
	 * @return boolean true/false
	 */
	@Override
	public boolean verify(DecodedJWT decodedJWT)throws IAMException
	{
		try
		{
			SecretKey macKey = new SecretKeySpec(key.getBytes(), "HmacSHA256");//NO I18N
			String algorithmName = "HmacSHA256";//NO I18N
			Mac mac = Mac.getInstance(algorithmName);
	    	mac.init(macKey);		
	    	byte[] digest = mac.doFinal(decodedJWT.getPayloadWithHeader().getBytes());
	    	String sig = Base64.encodeBase64URLSafeString(digest);
	    	// MessageDigest.isEqual compares the whole arrays rather than stopping at the first
	    	// differing byte; the incoming signature is trimmed before the comparison.
	    	if(!MessageDigest.isEqual(sig.getBytes("UTF-8"), decodedJWT.getSignature().trim().getBytes("UTF-8")))//NO I18N
	    	{
	    		return false;
	    	}
		}
		catch(Exception ex)
        {
			// Any failure, such as a missing signature or an unavailable Mac, surfaces as JWT101
			// rather than as a false result.
			LOGGER.log(Level.SEVERE, "Exception while verifying jwt", ex);
			throw new IAMException(IAMException.IAMErrorCode.JWT101);
        }
		return true;
	}
	
	/**
	 * This method signs JWT token
     * @param header JOSEHeader
     * @param payload PayLoad
     * @return String signature of the token
     */
	@Override
	public String sign(JOSEHeader header, PayLoad payload) throws IAMException
	{
		if (header.getAlgorithm()!= getAlgorithm())
        {
        	LOGGER.log(Level.SEVERE, "JOSE Header does not support the algorithm");
            throw new IAMException(IAMException.IAMErrorCode.JWT102);
        }
        // Checked before building the Mac because an empty key cannot serve as a SecretKeySpec, so
        // sign fails with JWT106 instead.
        if (!IAMUtil.isValid(key))
        {
        	LOGGER.log(Level.INFO, "pre shared key is must to sign ");
            throw new IAMException(IAMException.IAMErrorCode.JWT106);
        }
        String signPayLoad = header.toString() + "." + payload.toString();
        try
        {
        	SecretKey macKey = new SecretKeySpec(key.getBytes(), "HmacSHA256");//NO I18N
    		String algorithmName = "HmacSHA256";//NO I18N
    		Mac mac = Mac.getInstance(algorithmName);
    	    mac.init(macKey);		
    	    
        	byte[] digest = mac.doFinal(signPayLoad.getBytes());
            return Base64.encodeBase64URLSafeString(digest);
        }
        catch (Exception e) {
        	LOGGER.log(Level.SEVERE, "Exception while signing jwt", e);
            throw new IAMException(IAMException.IAMErrorCode.JWT101);
        }
	}

}
