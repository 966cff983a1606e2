/*
 * Base for beans with cache-backed alternatives: init loads the classes named by the "cache" and
 * "agentcache" properties. When the global flag reports caching on, BeanProxy.invokeAPI and
 * BeanUtil.getBean prefer the agent cache, then the cache.
 */
package com.adventnet.zoho;

import java.util.Properties;

public class Cacheable<T> {

    T cacheImpl = null;
    T agentCacheImpl = null;

    /**
     * Either property may be absent, leaving its field null; a class that fails to load or
     * instantiate aborts init with a RuntimeException.
     */
    public void init(Properties props) {
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            String cacheImplName = props.getProperty("cache");
            if (cacheImplName != null) {
                cacheImpl = (T) cl.loadClass(cacheImplName).newInstance();
            }
            String agentCacheImplName = props.getProperty("agentcache");
            if(agentCacheImplName != null) {
                Class<?> classObj = cl.loadClass(agentCacheImplName);
                if (classObj != null) {
                    agentCacheImpl = (T) classObj.newInstance();
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public T getCacheImpl() {
        return cacheImpl;
    }

    public boolean isCacheEnabled() {
        return BeanProxy.isCacheEnabled();
    }
    
    public T getAgentCacheImpl(){
        return agentCacheImpl;
    }
}
