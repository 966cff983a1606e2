/*
 * Checks OAuth request rates per request type and scope, and keeps the cache settings that
 * service-scope checks need. isRequestAllowed joins the caller's keys into one throttle key, then
 * asks isThresholdReached once per scope of the request type. APPSERVER and SERVICE scopes go
 * through the security library's fixed-window AccessInfo lock; the SERVICE scope first picks a
 * Redis node whose hash range holds the key. DYNAMIC keeps its own counter through
 * getCountFromCache, which decrementCount also calls to lower it, and only DEVICE_CODE has such a
 * counter. Redis settings are loaded lazily per pool into a shared static map.
 */
package com.zoho.accounts.internal.util;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.security.AccessInfo;
import com.adventnet.iam.security.FixedWindowThrottleRule;
import com.adventnet.iam.security.ThrottleRule;
import com.adventnet.iam.security.ThrottlesRule;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.cache.IAMCacheClusterNode;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.security.cache.CacheConfiguration;
import com.zoho.security.util.HashUtil;
import com.google.common.net.HostAndPort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SecurityDOSThrottlerImpl {

    /**
     * Pool name to its Redis node settings, filled by getCacheConfigurations and read by
     * getSutableConfigurationForKey.
     */
    private static Map<String, List<CacheConfiguration>> cacheConfigurations = new HashMap<>();

    private static final Logger LOGGER = Logger.getLogger(SecurityDOSThrottlerImpl.class.getName());

    /**
     * Each constant carries a key separator and a limit, and shares a 10M fixed window and the
     * OAUTH cache. GRANT and REFRESH_TOKEN keep the defaults of 10 requests at APPSERVER scope,
     * DEVICE_CODE allows 30 at DYNAMIC scope, and DEVICE_USER allows 5 at SERVICE scope.
     */
    public enum ThrottleRequestName {
        GRANT("_g_"),
        REFRESH_TOKEN("_rt_"),
        DEVICE_CODE("_dc_", 30, ScopeOfThrottle.DYNAMIC),//enabling dynamic feature which needs caching
        DEVICE_USER("_du_", 5, ScopeOfThrottle.SERVICE);

        String throttleKey;
        String windowLength = "10M";
        int throttle_count = 10;
        ThrottlesRule.Windows window = ThrottlesRule.Windows.FIXED;
        ScopeOfThrottle[] scopes = new ScopeOfThrottle[]{ScopeOfThrottle.APPSERVER};
        MemCacheConstants memCacheConstants = MemCacheConstants.OAUTH;

        ThrottleRequestName(String key) {
            this.throttleKey = key;
        }

        /**
         * The given scopes replace the default APPSERVER scope rather than adding to it.
         */
        ThrottleRequestName(String key, int throttle_count, ScopeOfThrottle... scopes) {
            this(key);
            this.throttle_count = throttle_count;
            this.scopes = scopes;
        }

        public ThrottlesRule.Windows getWindow() {
            return this.window;
        }

        public ScopeOfThrottle[] getScopes() {
            return this.scopes;
        }

        public String getKey() {
            return this.throttleKey;
        }
    }

    public enum ScopeOfThrottle {
        APPSERVER(ThrottlesRule.Scopes.APPSERVER),
        SERVICE(ThrottlesRule.Scopes.SERVICE),
        /**
         * The library scope is APPSERVER, but isThresholdReached handles this case with its own
         * cache counter and never builds an AccessInfo for it.
         */
        DYNAMIC(ThrottlesRule.Scopes.APPSERVER);

        ThrottlesRule.Scopes scopes;

        private ScopeOfThrottle(ThrottlesRule.Scopes scopes) {
            this.scopes = scopes;
        }

        public ThrottlesRule.Scopes getScopes() {
            return this.scopes;
        }
    }

    /**
     * A count of -1 means the type's default limit, e.g. 30 for DEVICE_CODE. The result is true as
     * soon as any scope's check returns true, so later scopes are skipped; it is false only when
     * every scope returns false.
     */
    public static boolean isRequestAllowed(ThrottleRequestName requestType, int numberOfRequests, String... keys) throws IAMException {
        if (numberOfRequests == -1) {
            numberOfRequests = requestType.throttle_count;
        }
        String throttlesKey = "";
        for (String k : keys) {
            // The type's key goes between keys only once Util.isValid accepts what has been built
            // so far, so keys "a" and "b" under GRANT give "a_g_b" when the empty start is
            // rejected.
            if (Util.isValid(throttlesKey)) {
                throttlesKey += requestType.getKey();
            }
            throttlesKey += k;
        }

        for (ScopeOfThrottle scopes : requestType.getScopes()) {
            if (isThresholdReached(requestType, scopes, numberOfRequests, throttlesKey)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isThresholdReached(ThrottleRequestName requestType, ScopeOfThrottle scopeOfThrottle, int numberOfRequests, String key) throws IAMException {

        // A fresh rule is built on every call, so the limit passed in takes effect at once.
        ThrottlesRule throttlesRule = new ThrottlesRule(requestType.window, scopeOfThrottle.getScopes());

        ThrottleRule throttleRule = null;

        switch (requestType.window) {
            case FIXED:
            default:
                // Each request type has a single window, so only the fixed-window path exists and
                // the default branch shares it.
                throttleRule = new FixedWindowThrottleRule(requestType.windowLength, numberOfRequests);
                throttlesRule.addThrottle(throttleRule);
                AccessInfo accessInfo = null;
                switch (scopeOfThrottle) {
                    case APPSERVER:
                        accessInfo = AccessInfo.getAppServerScopeInstance(key, throttlesRule);
                        break;
                    case SERVICE:
                        // The Redis node comes from the key's hash, so the same key always reaches
                        // the same node while the pool list stays the same.
                        accessInfo = AccessInfo.getServiceScopeInstance(key, throttlesRule, getSutableConfigurationForKey(key, requestType.memCacheConstants.getPoolName()));
                        break;
                    case DYNAMIC:
                        // This call raises the counter, creating it with the window as its expiry
                        // if it is absent.
                        long count = getCountFromCache(requestType, true, key);
                        // At or under the limit this returns true. Above it, the result is the
                        // enable.dynamic.throttling setting, which defaults to false.
                        if (count <= numberOfRequests) {
                            return true;
                        }
                        // Mail goes out each time the excess is a multiple of 100: with a limit of
                        // 30, counts 130 and 230 send mail, while 31 does not.
                        if ((count - numberOfRequests) % 100 == 0) {
                            OAuth2Util.sendMailForThresholdReach(key, count, requestType.windowLength);
                        }
                        return AccountsConfiguration.getConfigurationTyped("enable.dynamic.throttling", false);
                }
                // A null lock from tryLock makes the check return true.
                if (accessInfo.tryLock() == null) {
                    return true;
                }
        }
        return false;
    }

    /**
     * The key is built exactly as in isRequestAllowed, so the same counter is lowered; any type
     * other than DEVICE_CODE ends in an IAMException.
     */
    public static void decrementCount(ThrottleRequestName requestType, String... keys) throws IAMException {
        String throttlesKey = "";
        for (String k : keys) {
            if (Util.isValid(throttlesKey)) {
                throttlesKey += requestType.getKey();
            }
            throttlesKey += k;
        }
        getCountFromCache(requestType, false, throttlesKey);
    }


    /**
     * The cache is per pool and filled lazily. The lock is the interned pool name, but the check
     * and the put happen outside it, so two threads may both load the pool, and the later put
     * replaces the earlier one. A failed load returns an empty list without caching it, so the
     * next call retries.
     */
    private static List<CacheConfiguration> getCacheConfigurations(String poolName) {

        if (cacheConfigurations.get(poolName) == null) {
            List<CacheConfiguration> configuration = new ArrayList<>();
            synchronized (poolName.intern()) {
                try {
                    AppResourceProto.CacheCluster cacheConfig = IAMProxy.getInstance().getServiceAPI().getCacheCluster(poolName, IAMProxy.getServiceName());

                    if (cacheConfig != null) {
                        List<AppResourceProto.CacheCluster.ClusterNode> clusterNode = cacheConfig.getClusterNodeList();

                        for (AppResourceProto.CacheCluster.ClusterNode node : clusterNode) {
                            if (node.getCacheType().equalsIgnoreCase("redis")) {
                                // Only nodes whose cache type is "redis" are kept, each named by
                                // the cluster name and node name joined with "_".
                                configuration.add(loadCacheConfiguration(node, cacheConfig.getClusterName() + "_" + node.getNodeName()));
                            }
                        }
                    }
                } catch (IAMException e) {
                    LOGGER.log(Level.SEVERE, "Exception while loading cache configuration", e);
                    return configuration;
                }
            }
            cacheConfigurations.put(poolName, configuration);
        }

        return cacheConfigurations.get(poolName);
    }

    /**
     * Unset properties fall back to defaults: the configured cluster DB, 8 min idle, 20 max idle
     * and a 1000 ms read timeout. A non-numeric value makes Integer.parseInt throw
     * NumberFormatException.
     */
    private static com.zoho.security.cache.CacheConfiguration loadCacheConfiguration(AppResourceProto.CacheCluster.ClusterNode node, String clusterName) {
        HostAndPort hostPort = HostAndPort.fromString(node.getServerIpPort());
        CacheConfiguration cacheConfiguration = new CacheConfiguration(clusterName, hostPort.getHost(), hostPort.getPort());
        Properties props = IAMCacheClusterNode.toProps(node.getCacheProperties());
        if (props.containsKey("database")) {
            cacheConfiguration.setDb(Integer.parseInt(props.getProperty("database")));
        } else {
            cacheConfiguration.setDb((Integer) AccountsConfiguration.REDIS_CLUSTER_DB.getValue());
        }

        if (props.containsKey("minidle")) {
            cacheConfiguration.setMinIdle(Integer.parseInt(props.getProperty("minidle")));
        } else {
            cacheConfiguration.setMinIdle(8);
        }

        if (props.containsKey("maxactive")) {
            // The "maxactive" property is what sets the max idle count.
            cacheConfiguration.setMaxIdle(Integer.parseInt(props.getProperty("maxactive")));
        } else {
            cacheConfiguration.setMaxIdle(20);
        }

        if (props.containsKey("readtimeout")) {
            cacheConfiguration.setReadTimeoutInMilliSeconds(Integer.parseInt(props.getProperty("readtimeout")));
        } else {
            cacheConfiguration.setReadTimeoutInMilliSeconds(1000);
        }

        // Only the node's first range is used, so a node must list at least one range.
        AppResourceProto.CacheCluster.ClusterNode.NodeRange noderange = node.getNodeRange(0);
        cacheConfiguration.setRange(com.zoho.security.api.Range.createRange(noderange.getStart(), noderange.getEnd(), null));
        return cacheConfiguration;
    }

    private static CacheConfiguration getSutableConfigurationForKey(String throttlesKey, String poolName) {
        // Returns the first node whose range holds the key's murmur hash. The result is null when
        // no range matches or the pool list is empty, as it is after a failed load.
        for (CacheConfiguration c : getCacheConfigurations(poolName)) {
            long hash = Math.abs(HashUtil.murmurHash(throttlesKey).longValue());
            if (c.isInRange(hash)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Only DEVICE_CODE has a counter. When raising it, an absent counter is stored as "1" with the
     * window length in milliseconds as its lifetime, and 1 is returned. Lowering happens only if
     * the counter still exists and returns 0 otherwise, so a decrement after expiry does not
     * create a counter.
     */
    private static long getCountFromCache(ThrottleRequestName requestType, boolean increment, String throttlesKey) throws IAMException {
        MemCacheKey key = null;
        switch (requestType) {
            case DEVICE_CODE:
                key = MemCacheInternalUtil.getOAuthDeviceCodeGenerationCount(throttlesKey);

                if (increment) {
                    String count = MemCacheUtil.get(requestType.memCacheConstants, key);
                    if (count == null) {
                        MemCacheInternalUtil.putString(requestType.memCacheConstants, key, "1", com.zoho.security.dos.Util.getTimeInMillis(requestType.windowLength));
                        return 1;
                    }
                    return MemCacheInternalUtil.increment(MemCacheConstants.OAUTH, key);
                } else {
                    String count = MemCacheUtil.get(requestType.memCacheConstants, key);
                    if (count != null) {
                        return MemCacheInternalUtil.decrement(MemCacheConstants.OAUTH, key);
                    }
                    return 0;
                }
        }
        // Any other request type reaches here, is logged and ends with IAMException A102.
        LOGGER.log(Level.SEVERE, "Need to implement the caching for case {0} for dynamic throttling", requestType.name());
        throw new IAMException(IAMException.IAMErrorCode.A102);
    }
}
