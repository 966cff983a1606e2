/*
 * Gives cached secret-key lookup and label-based encryption. getSecretKey reads an IAMSecretKey
 * from the CRYPTO region. encrypt and decrypt delegate to CryptoUtil with the key label; any
 * exception is logged at WARNING and rethrown as IAMException E100 with the original as the cause.
 */
package com.zoho.accounts.cache.api;

import static com.zoho.accounts.cache.MemCacheConstants.CRYPTO;

import com.adventnet.iam.CryptoAPIAgentCache;
import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMSecretKey;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CryptoAPIAgentCacheImpl implements CryptoAPIAgentCache {

	private static final Logger LOGGER = Logger.getLogger(CryptoAPIAgentCacheImpl.class.getName());
	
	@Override
	public IAMSecretKey getSecretKey(String keyLabel) throws IAMException {
		return (IAMSecretKey)MemCacheUtil.getVOForAgentCache(CRYPTO, MemCacheConstants.getCryptoSecretKey(keyLabel));
	}

	@Override
	public String encrypt(String keyLabel, String plainText)
			throws IAMException {

		// Every exception type is caught, so callers handle a single IAMException code while the
		// logged cause keeps the detail.
		try 
		{
			return CryptoUtil.encrypt(keyLabel, plainText);
		}
		catch(Exception e) 
		{
			LOGGER.log(Level.WARNING, e.getMessage(), e);
			throw new IAMException(IAMErrorCode.E100, e);
		}
	}

	@Override
	public String decrypt(String keyLabel, String ciperText)
			throws IAMException {
		try 
		{
			return CryptoUtil.decrypt(keyLabel, ciperText);
		}
		catch(Exception e) 
		{
			LOGGER.log(Level.WARNING, e.getMessage(), e);
			throw new IAMException(IAMErrorCode.E100, e);
		}
	}

}
