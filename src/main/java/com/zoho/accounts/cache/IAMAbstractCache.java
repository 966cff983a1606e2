/*
 * Base for cache implementations that stores the pool name, cache type and server properties
 * behind the IAMCache accessors, leaving every data operation to subclasses.
 */
package com.zoho.accounts.cache;

import java.util.Properties;

public abstract class IAMAbstractCache implements IAMCache {

	protected String poolName = null;
	protected IAMCacheFactory.CacheType cacheType = null;
	private Properties serverProperties = null;
	
	public IAMAbstractCache(String poolName, IAMCacheFactory.CacheType cacheType)
	{
		this.poolName = poolName;
		this.cacheType = cacheType;
	}

	@Override
	public String getPoolName() {
		return this.poolName;
	}
	
	@Override
	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}
	
	@Override
	public IAMCacheFactory.CacheType getCacheType() {
		return this.cacheType;
	}
	
	@Override
	public void setCacheType(IAMCacheFactory.CacheType cacheType) {
		this.cacheType = cacheType;
	}
	
	@Override
	public String toString() {
		// Renders as poolName:cacheType, with "null" in place of either part when it is unset.
		return poolName + ":" + cacheType;
	}
	
	@Override
	public Properties getServerProperties() {
		return serverProperties;
	}
	
	@Override
	public void setServerProperties(Properties serverProperties) {
		this.serverProperties = serverProperties;
	}
	
}
