/*
 * Looks up a named secret key, and encrypts or decrypts string data under a key name. The encrypt
 * and decrypt calls are marked to skip the access check.
 */
package com.adventnet.iam;

import com.zoho.accounts.IAMAPIAccessHandler;

public interface CryptoAPIAgentCache {
	@IAMProxy.ProxyThreadLocalStore
    @IAMAPIAccessHandler.IAMAgentAPI
	public IAMSecretKey getSecretKey(String keyName) throws IAMException;

    @AccessControlMetaData.skipaccesscheck
    public String encrypt(String keyName, String data) throws IAMException;
    
    @AccessControlMetaData.skipaccesscheck
    public String decrypt(String keyName, String data) throws IAMException;
}
