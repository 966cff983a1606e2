/*
 * Hands out one IAMCache per pool name, built from the cluster configuration the service API
 * returns, and keeps it in a static map that getCache fills and clearCache empties. When the
 * configuration enables sync, the stored object is a dynamic proxy whose invoke sends each call to
 * the primary cache first and then mirrors it to the sync cache: read results are copied into the
 * sync cache, other calls are replayed on it, and in compare mode string reads are checked against
 * it. Pools that are disabled or fail to build are stored as null, so later lookups go straight to
 * cacheNotInited, which throws a per-pool IAMException and logs it at most once every
 * TIME_INTERVAL minutes. When cache tracking is on, per-thread call counts and caller stacks are
 * collected in thread-local objects.
 */
package com.zoho.accounts.cache;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AppResourceProto;
import com.zoho.resource.util.ThreadLocalObjects;
import com.zoho.resource.util.logs.Tracker;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class IAMCacheFactory implements InvocationHandler
{
    private static final Logger LOGGER = Logger.getLogger(IAMCacheFactory.class.getName());

    /**
     * A present key means the pool was already tried; a null value means it is disabled or failed
     * to build, and it stays that way until clearCache removes the key.
     */
    protected static HashMap<String, IAMCache> proxyObjects = new HashMap();

    /**
     * The primary cache that every proxied call is sent to first; only set on proxy handler
     * instances.
     */
    IAMCache cache = null;
    
    /**
     * Cache that receives copies of primary reads and replays of primary writes.
     */
    IAMCache syncCache = null;

    /**
     * Instances are created only inside getCache, where each one becomes the handler of a sync
     * proxy.
     */
    private IAMCacheFactory(IAMCache cache , IAMCache syncCache)
    {
        this.cache = cache;
        this.syncCache = syncCache;
    }

    public enum CacheType {
        MEMCACHED, REDIS, CLUSTER
    };

    /**
     * Minutes between repeated "not inited" log lines for one pool; 15 minutes is 900000 ms.
     */
    public static final int TIME_INTERVAL = 15;

    public enum MemCacheOperation
    {
        GET, GET_MULTI, GET_BYTES, PUT, PUT_BYTES, REMOVE;

        /**
         * Relies on Enum.valueOf, so an unknown name throws IllegalArgumentException and null
         * throws NullPointerException.
         */
        public static MemCacheOperation getOperation(String val)
        {
            return MemCacheOperation.valueOf(val);
        }
    }

    /**
     * Removing the key makes the next getCache call rebuild the pool from its current
     * configuration; the method always returns true.
     */
    public synchronized static boolean clearCache(String poolName) 
    {
        LOGGER.log(Level.INFO, "Clearing the pool {0}", poolName);
        LOGGER.log(Level.INFO, "Object before clearing {0}", proxyObjects);
        proxyObjects.remove(poolName);
        LOGGER.log(Level.INFO, "New object after clearing {0}", proxyObjects);
        return true;
    }

    public synchronized static boolean clearCache()
    {
        LOGGER.log(Level.INFO, "Clearing all the pools ");
        LOGGER.log(Level.INFO, "Object before clearing {0}", proxyObjects);
        proxyObjects.clear();
        LOGGER.log(Level.INFO, "New object after clearing {0}", proxyObjects);
        return true;
    }

    public synchronized static IAMCache getCache(String poolName)
            throws IAMException
    {
        // Runs under the class lock that clearCache also takes, so only one thread reads or
        // writes the map at a time.
        boolean contains = proxyObjects.containsKey(poolName);
        if (!contains)
        {
            IAMCache cp = null;
            IAMCache proxy = null;
            // The class lock already excludes other callers; the inner null check still catches a
            // pool stored earlier.
            synchronized(poolName) {
                if (proxyObjects.get(poolName) != null) {
                    // already inited by 'other' thread in duplicate/parallel sync block
                }else {
                    try {
                        // The cluster is looked up by pool name together with this service's name.
                        AppResourceProto.CacheCluster cacheConfig = IAMProxy.getInstance().getServiceAPI().getCacheCluster(poolName, IAMProxy.getServiceName());
                        if (cacheConfig == null)
                        {
                            LOGGER.log(Level.WARNING, "Cache pool is disabled {0}", (Object) cacheConfig);
                            // cp is still null here, so the pool is recorded as disabled rather
                            // than left absent.
                            proxyObjects.put(poolName, cp);
                        }
                        else
                        {
                            
                            cp = initCache(poolName, CacheType.CLUSTER.name(), cacheConfig);
                            
                            if (cacheConfig.getIsSyncEnabled()) {
                                // The sync cluster's configuration is fetched by the name the
                                // primary configuration gives, then built the same way as the
                                // primary.
                                AppResourceProto.CacheCluster syncConfig = IAMProxy.getInstance().getServiceAPI().getCacheCluster(cacheConfig.getSyncClusterName(), IAMProxy.getServiceName());
                                IAMCache syncCache = null;
                                syncCache = initCache(cacheConfig.getSyncClusterName(), CacheType.CLUSTER.name(), syncConfig);
                                IAMCacheFactory instance = new IAMCacheFactory(cp,syncCache);
                                // The proxy implements only IAMCache, so every interface call goes
                                // through invoke on this handler.
                                proxy = (IAMCache) Proxy.newProxyInstance(IAMCache.class.getClassLoader(), new Class[]
                                {
                                    IAMCache.class
                                }, instance);;
                                proxyObjects.put(poolName, proxy);
                            }                                                    
                            else{
                                    proxyObjects.put(poolName, cp);
                            }
                        }
                    }
                    catch (Exception e) {
                        LOGGER.log(Level.WARNING, "Exception while initing the poolName " + poolName, e);
                        // Storing null keeps the key present, so later calls throw without
                        // retrying the build.
                        proxyObjects.put(poolName, null);
                    }
                }
            }
        }
        IAMCache iamCache = proxyObjects.get(poolName);
        // cacheNotInited always throws, so the return below is reached only with a non-null cache.
        if (iamCache == null)
        {
            cacheNotInited(poolName);
        }
        return iamCache;
    }

    /**
     * Both maps are shared across threads and hold at most one entry per pool name.
     */
    public static ConcurrentHashMap<String, Long> lastLoggedTimeMap = new ConcurrentHashMap();
    public static ConcurrentHashMap<String, IAMException> exceptionMap = new ConcurrentHashMap();

    /**
     * Always throws, reusing one exception instance per pool so repeated failures do not build new
     * exceptions.
     */
    public static void cacheNotInited(String poolName) throws  IAMException
    {
        IAMException e = exceptionMap.get(poolName);
        if (e == null) {
            e = new IAMException(IAMException.IAMErrorCode.CACHE_NOT_INITED, "Cache not inited for the poolName " + poolName);
            exceptionMap.put(poolName, e);
        }
        Long lastLoggedTime = lastLoggedTimeMap.get(poolName);
        // Example: logged at time T, the next log line for that pool comes only after T + 900000
        // ms; a stored -1 forces an immediate log.
        if (lastLoggedTime == null || lastLoggedTime == -1 || System.currentTimeMillis() > lastLoggedTime + (1000 * 60 * TIME_INTERVAL)) {
            LOGGER.log(Level.INFO, e.getMessage());
            lastLoggedTimeMap.put(poolName, System.currentTimeMillis());
        }
        throw e;
    }

    /**
     * Only CLUSTER yields a cache; any other known type returns null, and an unknown name makes
     * valueOf throw.
     */
    private static IAMCache initCache(String poolName, String cacheType, AppResourceProto.CacheCluster cacheConf)
            throws IAMCacheException
    {
        IAMCache cp = null;
        CacheType ct = CacheType.valueOf(cacheType.toUpperCase());
        if (ct == CacheType.CLUSTER) {
            cp = new IAMCacheCluster(poolName, cacheConf);
        }
        return cp;
    }

    /**
     * First parses cacheProps as a JSON array of [name, value] pairs, e.g. [["a","1"],["b",2]]
     * gives a=1 and b=2; pairs can overwrite the pools and servers entries set first.
     */
    public static Properties toProperties(String poolName, String serverIp, String cacheProps)
    {
        Properties props = new Properties();
        props.setProperty("pools", poolName);
        props.setProperty(poolName + ".servers", serverIp);
        try {
            JSONArray cachePropArray = new JSONArray(cacheProps);
            for (int i = 0; i < cachePropArray.length(); i++) {
                JSONArray propertyArr = cachePropArray.getJSONArray(i);
                props.setProperty(propertyArr.getString(0), propertyArr.get(1).toString());
            }
        } 
            catch (Exception e) {
                LOGGER.log(Level.WARNING, "Error in to properties method for(trying old props) " + poolName, e);
                try {
                    // Fallback format is comma-separated name=value, keeping pairs already set;
                    // "x=1,y,z=2=3" sets only x=1, because entries without exactly one '=' are
                    // skipped.
                    String[] cacheProp = cacheProps.split(",");
                    int j = cacheProp.length;                    
                    for (int i = 0; i < j; i++) {
                        String prop = cacheProp[i];
                        String[] prop1 = prop.split("=");
                        if (prop1.length == 2) {
                            props.setProperty(prop1[0], prop1[1]);
                        }
                    } 
                } catch (Exception r) {
                LOGGER.log(Level.WARNING, "Error in to properties method for " + poolName, e);
                }
            }
        return props;
    }

         
    /**
     * Replays the same method with the same arguments on the sync cache.
     */
    public static void syncWrite(Method method, IAMCache destination,Object[] args) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException{
             method.invoke(destination, args);
    }
    
    private static void syncGetOperation(Method method, IAMCache destination, Object[] args, Object result) throws IAMCacheException {
           // Nothing is copied when read sync is switched off or the primary returned null.
           if (!isSyncEnabledForGet() || result == null)
            return;
           
           String methodName = method.getName();

            if ("getBytes".equals(methodName)) {
                MemCacheKey key = (MemCacheKey) args[0]; 
                destination.put(key, (byte[]) result);

            } else if ("get".equals(methodName)) {
                MemCacheKey key = (MemCacheKey) args[0];
                if (result instanceof byte[]) {
                    destination.put(key, (byte[]) result);
                } else {
                    // Non-byte results are cast to String before being stored.
                    destination.put(key, (String) result);
                }

            } else if ("getMulti".equals(methodName)) {
                // The primary result map is keyed by each key's lowercased string, so values are
                // looked up with getKey; keys with no value are not copied.
                MemCacheKey[] keys = (MemCacheKey[]) args[0];
                HashMap<MemCacheKey, String> args2 = new HashMap(keys.length);
                Map<String, Object> map = (Map<String, Object>) result;
                for (MemCacheKey memCacheKey : keys) {
                    Object value = map.get(memCacheKey.getKey());
                    if(value != null){
                        args2.put(memCacheKey, value.toString());
                    }                    
                }
                destination.putMulti(args2);

            }
    }

    private static boolean isSyncEnabledForGet() {
        // Read sync defaults to on when the property is unset.
        return "true".equals(AccountsConfiguration.getConfiguration("cache.sync.enabled.get", "true"));
    }
    
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        
        Object result = null;
        try{
            Tracker.traceTime("BEFORE FETCHING DATA FROM PRIMARY CACHE");
            track(method);
            // Reflection wraps the cache's own exception in InvocationTargetException, so the
            // catch below rethrows its cause.
            result = method.invoke(this.cache, args);
            Tracker.traceTime("AFTER FETCHING DATA FROM PRIMARY CACHE");
        }
        catch(Exception e){
            LOGGER.log(Level.WARNING, "Pool : {0}, SyncPool : {1}, Key : {2}, Method : {3}, Error : {4}", new Object[]{this.cache,this.syncCache,args[0],method.getName(),e.getCause().getMessage()});
            throw e.getCause();
        }
           
        // Mirroring needs at least one argument with a non-null first value, sync switched on and
        // a sync cache present.
        if (args != null && args.length > 0) {            
        try {
            if (isSyncEnabled() && this.syncCache != null && args[0] != null)  {
                
                // Comparison runs before the read is copied, so it sees the sync cache's earlier
                // value rather than the one just written.
                if (isCompareMode()) {
                    compareRedisResult(method, args, result, this.syncCache);
                }
                
                // Every method whose name starts with "get" is treated as a read; all others are
                // replayed as writes.
                if(method.getName().startsWith("get")){
                    syncGetOperation(method, this.syncCache, args, result);
                }
                else{
                    syncWrite(method,this.syncCache,args);
                }   
                
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error while syncing. Pool : {0}, SyncPool : {1}, Key : {2}, Method : {3}, Error : {4} {5}", new Object[]{this.cache == null?null:this.cache,this.syncCache==null?null:this.syncCache,args[0],method.getName(),e.getCause()==null?e.getMessage():e.getCause().getMessage(), e.getCause() == null?e:e.getCause()});         
            LOGGER.log(Level.WARNING,null, e.getCause() == null?e:e.getCause());
            // A sync failure reaches the caller even though the primary call has already
            // completed.
            throw e.getCause() == null ? e : e.getCause();
        }
            }
        return result;
    }
    
    private boolean isCompareMode() {
        // Compare mode is off unless the property is set to "true".
        return "true".equals(AccountsConfiguration.getConfiguration("memcache.redis.db.compare", "false"));
    }

    /**
     * Checks only get and getMulti with a non-null primary result; byte[] results are skipped,
     * values are compared as trimmed strings, and a value missing on either side is not a
     * mismatch.
     */
    private static void compareRedisResult(Method method, Object[] args, Object memcacheResult, IAMCache syncCache) {
        try {
            String methodName = method.getName();
            
            if (memcacheResult != null) {
                if ("get".equals(methodName)) {
                    MemCacheKey key = (MemCacheKey) args[0];
                    if (memcacheResult instanceof byte[]) {
                           return;
                    }
                    Object redisResult = syncCache.get(key);
                    if (redisResult != null &&  !memcacheResult.toString().trim().equals(redisResult.toString().trim())){
                        LOGGER.log(Level.SEVERE, "Cache comparision failure memcache {0} redis {1}", new Object[]{memcacheResult, redisResult});
                        // This exception is caught and logged below, so a mismatch never reaches
                        // the caller of invoke.
                        throw new IAMCacheException("Cache comparision failure");
                    }


                } else if ("getMulti".equals(methodName)) {
                    MemCacheKey[] keys = (MemCacheKey[]) args[0];
                    Map<String, Object> memcacheMap =  (Map<String, Object>) memcacheResult;
                    Map<String, Object> redisMap = syncCache.getMulti(keys);
                    if (redisMap != null) {
                        // Only keys returned by the sync cache are compared.
                        for (Map.Entry<String, Object> entry : redisMap.entrySet()) {
                             Object memcacheResultObject =memcacheMap.get(entry.getKey());
                             Object redisResultObject =redisMap.get(entry.getKey());
                             
                            if(memcacheResultObject != null && redisResultObject != null && !memcacheResultObject.toString().trim().equals(redisResultObject.toString().trim())){
                                LOGGER.log(Level.SEVERE, "Cache comparision failure memcache {0} redis {1}", new Object[]{memcacheResultObject, redisResultObject});
                                 throw new IAMCacheException("Cache comparision failure");
                            }    
                            
                        }
                    }
                }
            }
        } catch (Exception e) {
          LOGGER.log(Level.WARNING,null, e);
        }
    }
          
  private void track(Method method)
  {
    // Both tracking steps run only when cache tracking is configured on.
    if (AccountsConfiguration.CACHE_TRACKING.toBooleanValue()) {
      trackMemCacheCalls(method.getName());
      trackCaller(IAMCacheFactory.class.getName(), true);
    }
  }
  
  private static boolean isSyncEnabled() {
        return "true".equals(AccountsConfiguration.getConfiguration("cache.sync.enabled", "true"));
  }
  
/**
 * Counts calls per method name in a map held in this thread's thread-local objects, creating the
 * map on first use.
 */
public static void trackMemCacheCalls(String method)
{
  HashMap<String, Integer> total = (HashMap)ThreadLocalObjects.getThreadLocal("cache-callers-total");
  if (total == null) {
    total = new HashMap();
    ThreadLocalObjects.addToThreadLocal("cache-callers-total", total);
  }
  if (total.get(method) == null) {
    total.put(method, Integer.valueOf(1));
  } else {
    Integer integer = total.get(method);
    total.put(method, Integer.valueOf(integer.intValue() + 1));
  }
}


/**
 * Skips stack frames up to the first frame of className, then appends each later frame whose class
 * name contains one of the API names; if className is absent, only the separator is added.
 */
public static StringBuilder trackCaller(String className, boolean removePackage)
{
  StackTraceElement[] stack = new Throwable().getStackTrace();
  int ix;
  for (ix = 0; ix < stack.length; ix++)
  {
    StackTraceElement frame = stack[ix];
    String cname = frame.getClassName();
    if (cname.equals(className)) {
      break;
    }
  }
  // The builder lives in thread-local objects, so entries from every tracked call on this thread
  // accumulate in it.
  StringBuilder sb = (StringBuilder)ThreadLocalObjects.getThreadLocal("cache-callers-info");
  if (sb == null)
  {
    sb = new StringBuilder();
    ThreadLocalObjects.addToThreadLocal("cache-callers-info", sb);
  }
  for (; ix < stack.length; ix++)
  {
    StackTraceElement frame = stack[ix];
    String cname = frame.getClassName();
    if ((cname.contains("UserAPI")) || (cname.contains("OrgAPI")) || (cname.contains("GroupAPI")) || (cname.contains("ServiceOrgAPI")) || (cname.contains("AuthAPI")))
    {
      if (removePackage)
      {
        int idx = cname.lastIndexOf('.');
        // For example "com.x.UserAPIImpl" becomes "UserAPIImpl", producing a line such as
        // "UserAPIImpl.getUser:42".
        cname = idx != -1 ? cname.substring(idx + 1) : cname;
      }
      sb.append(cname).append(".").append(frame.getMethodName()).append(':').append(frame.getLineNumber()).append("\n");
    }
  }
  return sb.append("--\n");
}}
