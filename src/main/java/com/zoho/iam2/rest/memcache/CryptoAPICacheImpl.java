/*
 * Fetches a named secret key from the REST-backed parent implementation through a separate parent
 * instance. It stores the key in the CRYPTO memcache pool, under a key derived from the name,
 * before returning it; a null result is stored as well.
 */
package com.zoho.iam2.rest.memcache;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMSecretKey;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.iam2.rest.CryptoAPIRestProtoImpl;

public class CryptoAPICacheImpl extends CryptoAPIRestProtoImpl {

	private CryptoAPIRestProtoImpl cryptoAPIRestImpl = new CryptoAPIRestProtoImpl();
	
	@Override
	public IAMSecretKey getSecretKey(String name) throws IAMException {
		IAMSecretKey sk =this.cryptoAPIRestImpl.getSecretKey(name);
		MemCacheInternalUtil.put(MemCacheConstants.CRYPTO, MemCacheConstants.getCryptoSecretKey(name), sk);
		return sk;
	}

}
