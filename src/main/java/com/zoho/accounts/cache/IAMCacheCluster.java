/*
 * Spreads cache operations for one named cluster across several nodes. Each key is hashed, and the
 * call goes to the node whose range holds that hash. Every key is hashed in its pool-prefixed
 * form, built from clusterName, through the shared mHashImpl. getCorrectNode then scans nodeList
 * in order and takes the first node whose isInRange accepts the hash. Single-key methods hand the
 * call to that one node, while the multi-key methods group keys per node, make one call per node
 * and, for reads, merge the per-node maps. When no node covers a hash, the call is logged at
 * SEVERE with the hash and then does nothing or returns null, false, 0 or -1 instead of throwing.
 */
package com.zoho.accounts.cache;

import com.zoho.accounts.AppResourceProto;
import redis.clients.jedis.Tuple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Used through the same operations as any IAMAbstractCache; each override only picks a node and
 * hands the call on.
 */
public class IAMCacheCluster extends IAMAbstractCache {

    /**
     * Passed to getKeyWithPoolPrefix for every hash, so the same MemCacheKey can land on different
     * nodes in clusters with different names; also named in the log messages.
     */
    String clusterName;
    /**
     * Order matters: getCorrectNode returns the first node whose range matches, and the grouping
     * methods walk the nodes in this order.
     */
    List<IAMCacheClusterNode> nodeList = new ArrayList<>();
    /**
     * One hash function shared by all routing; the ranges that each node's isInRange checks are
     * compared against its output.
     */
    IAMClusterHash mHashImpl = IAMCacheClusterNode.NodeImpls.REDIS_CLUSTER_NODE.getHashImpl();
    
    private static final  Logger LOGGER = Logger.getLogger(IAMCacheCluster.class.getName());
    /**
     * Builds one node per cluster node entry in cacheConfig, in configuration order, which becomes
     * the lookup order.
     */
    public IAMCacheCluster(String clusterName, AppResourceProto.CacheCluster cacheConfig) {
        // Registers under clusterName with CacheType.CLUSTER.
        super(clusterName, IAMCacheFactory.CacheType.CLUSTER);
        this.clusterName = clusterName;
        // The index lives outside the try so nodes created before a failing one stay in nodeList.
        // A failure while building one node ends the loop, and later nodes are never added; the
        // exception is logged and rethrown, so the cluster is not constructed.
        int i = 0;
        try {
            // With zero configured nodes nothing is added, so sanityCheck logs a SEVERE total of 0
            // and every key lookup finds no node.
            for(; i < cacheConfig.getClusterNodeCount(); ++i) {
                IAMCacheClusterNode clusterNode = IAMCacheClusterNode.createInstance(clusterName, cacheConfig.getClusterNode(i));
                nodeList.add(clusterNode);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error while initializing the cache cluster {0}", new Object[]{clusterName});
            LOGGER.log(Level.WARNING, null, e);
            // The original exception becomes the cause of an unchecked IllegalStateException, so
            // the constructor declares no checked exception.
            throw new IllegalStateException("Error while initializing the cache cluster " + clusterName, e);
        }
        // Runs only once every configured node was created, so a malformed range shows up as a
        // SEVERE range log.
        sanityCheck();
    }

    /**
     * Adds up every node's weight and expects the total to be exactly Long.MAX_VALUE. For example,
     * weights 4611686018427387903 and 4611686018427387904 sum to 9223372036854775807 and log INFO.
     * Any other total only logs SEVERE, and construction still completes.
     */
    private void sanityCheck() {
        long accumulator = 0l;
        for (IAMCacheClusterNode node : nodeList) {
            accumulator += node.weight;
        }
        if(accumulator == Long.MAX_VALUE) {
            LOGGER.log(Level.INFO, "Range inited properly for " + clusterName);
        } else {
            LOGGER.log(Level.SEVERE,  "Range malformed for cluster " + clusterName + " Expected:::" + Long.MAX_VALUE + " Got:::::" + accumulator);
        }  
    }

    @Override
    public void remove(MemCacheKey key) throws IAMCacheException {
        IAMCacheClusterNode node = getCorrectNode(key);
        if(node != null) {
            node.remove(key);
        } else {
                // The hash is computed again here only to put it in the message.
                LOGGER.log(Level.SEVERE, "Node Skipped a range ::: {0}", new Object[]{getHash(key)});
        }
    }
    
    @Override
    public void remove(List<MemCacheKey> keys) throws IAMCacheException {
        // A null list is ignored; an empty list makes no node calls and logs nothing, because a
        // counter of 0 equals a size of 0.
        if(keys != null) {
            // Counts key-to-node matches, not distinct keys, so it equals keys.size() only when
            // each key falls in exactly one range. Example: 5 keys with one uncovered give counter
            // 4 and the SEVERE log.
            int counter = 0;
            for (IAMCacheClusterNode node : nodeList) {
                List<MemCacheKey> keysToClear = new ArrayList<>();
                for(MemCacheKey key : keys) {
                    if(node.isInRange(getHash(key))) {
                        keysToClear.add(key);
                        counter++;
                    }
                }
                if(keysToClear.size() > 0) {
                    node.remove(keysToClear);
                }
            }
            if(keys.size() != counter) {
                LOGGER.log(Level.SEVERE, "Node Skipped a range ::: for " + counter + " keys in the list of " +keys.size());
            }
        }
    }

    @Override
    public void put(MemCacheKey key, String value) throws IAMCacheException {
        IAMCacheClusterNode node = getCorrectNode(key);
        if(node != null) {
            node.put(key, value);
        } else {
                LOGGER.log(Level.SEVERE, "Node Skipped a range ::: {0}", new Object[]{getHash(key)});
        }
    }
    
    @Override
    public void putMulti(HashMap<MemCacheKey, String> keyValues) throws IAMCacheException {
        if(keyValues != null) {
            for (IAMCacheClusterNode node : nodeList) {
                HashMap<MemCacheKey, String> grouppedKeys = new HashMap<MemCacheKey, String>();
                for(Map.Entry<MemCacheKey, String> keyValue : keyValues.entrySet()) {
                    if(node.isInRange(getHash(keyValue.getKey()))) {
                        grouppedKeys.put(keyValue.getKey(), keyValue.getValue());
                    }
                }
                if(grouppedKeys.size() > 0) {
                    node.putMulti(grouppedKeys);
                }
            }
        }
    }

    @Override
    public void put(MemCacheKey key, String value, long validity) throws IAMCacheException {
        IAMCacheClusterNode node = getCorrectNode(key);
        if(node != null) {
            node.put(key, value, validity);
        } else {
                LOGGER.log(Level.SEVERE, "Node Skipped a range ::: {0}", new Object[]{getHash(key)});
        }
    }
    
    @Override
    public Map<String, Object> getMulti(MemCacheKey[] keys) throws IAMCacheException {
        Map<IAMCacheClusterNode, List<MemCacheKey>> grouppedNodes = groupNodes(keys);
        Map<String, Object>returnMap = new HashMap<>();
        if(grouppedNodes != null) {
            for(Map.Entry<IAMCacheClusterNode, List<MemCacheKey>> grouppedNode : grouppedNodes.entrySet()) {
                // Converts the node's key list to an array sized to its length, so toArray fills
                // the given array.
                Map<String, Object>multi = grouppedNode.getKey().getMulti(grouppedNode.getValue().toArray(new MemCacheKey[grouppedNode.getValue().size()]));
                if(multi != null) {
                    returnMap.putAll(multi);
                }
            }
        }
        return returnMap;
    }
    
    @Override
    public Map<String, byte[]> getMultiBytes(MemCacheKey[] keys) throws IAMCacheException {
        Map<IAMCacheClusterNode, List<MemCacheKey>> grouppedNodes = groupNodes(keys);
        Map<String, byte[]> returnMap = new HashMap<>();
        if(grouppedNodes != null) {
            for(Map.Entry<IAMCacheClusterNode, List<MemCacheKey>> grouppedNode : grouppedNodes.entrySet()) {
                Map<String, byte[]> multi = grouppedNode.getKey().getMultiBytes(grouppedNode.getValue().toArray(new MemCacheKey[grouppedNode.getValue().size()]));
                if(multi != null) {
                    returnMap.putAll(multi);
                }
            }
        }
        return returnMap;
    }
    
    /**
     * Maps each node to the keys whose hash it accepts and leaves out nodes with no keys; a null
     * array gives an empty map. Example: keys a, b, c, with a and c in node 1's range and b in
     * node 2's, give {node1:[a,c], node2:[b]}. Order inside each list follows the array.
     */
    private Map<IAMCacheClusterNode, List<MemCacheKey>> groupNodes(MemCacheKey[] keys) {
        Map<IAMCacheClusterNode, List<MemCacheKey>> groupped = new HashMap<>();
        if(keys != null) {
            for (IAMCacheClusterNode node : nodeList) {
                List<MemCacheKey> grouppedKeys = new ArrayList<MemCacheKey>();
                for(MemCacheKey memCacheKey : keys) {
                    if(node.isInRange(getHash(memCacheKey))) {
                        grouppedKeys.add(memCacheKey);
                    }
                }
                if(grouppedKeys.size() > 0) {
                    groupped.put(node, grouppedKeys);
                }
            }
        }
        return groupped;
    }

    @Override
    public byte[] getBytes(MemCacheKey key) throws IAMCacheException {
        IAMCacheClusterNode node = getCorrectNode(key);
        byte[] value = null;
        if(node != null) {
            value = node.getBytes(key);
        } else {
                LOGGER.log(Level.SEVERE, "Node Skipped a range ::: {0}", new Object[]{getHash(key)});
        }
        return value;
    }

    @Override
    public Object get(MemCacheKey key) throws IAMCacheException {
        IAMCacheClusterNode node = getCorrectNode(key);
        Object value = null;
        if(node != null) {
            value = node.get(key);
        } else {
                LOGGER.log(Level.SEVERE, "Node Skipped a range ::: {0}", new Object[]{getHash(key)});
        }
        return value;
    }

    @Override
    public void put(MemCacheKey key, byte[] value) throws IAMCacheException {
        IAMCacheClusterNode node = getCorrectNode(key);
        if(node != null) {
            node.put(key, value);
        } else {
                LOGGER.log(Level.SEVERE, "Node Skipped a range ::: {0}", new Object[]{getHash(key)});
        }
    }

    @Override
    public Map getStats() throws IAMCacheException {
        return null;
    }

    /**
     * Linear scan in nodeList order that returns the first node whose range contains the hash, or
     * null if none does. If ranges overlapped, a later node would never be picked for single-key
     * calls.
     */
    protected IAMCacheClusterNode getCorrectNode(MemCacheKey key) {
        long hash = getHash(key);
        for(IAMCacheClusterNode n : nodeList) {
            if(n.isInRange(hash)) {
                return n;
            }
        }
        return null;
    }

    /**
     * Routing depends on both the key and clusterName; the boxed Long is unboxed when
     * getCorrectNode stores it in a long.
     */
    protected Long getHash(MemCacheKey key) {
        return mHashImpl.getHash(key.getKeyWithPoolPrefix(clusterName));
    }

    @Override
    public void putInHashMap(MemCacheKey key, String field, byte[] value) throws IAMCacheException {
        IAMCacheClusterNode node = getCorrectNode(key);
        if(node != null) {
            node.putInHashMap(key, field, value);
        } else {
                LOGGER.log(Level.SEVERE, "Node Skipped a range ::: {0}", new Object[]{getHash(key)});
        }
    }

    @Override
    public void putInHashMap(MemCacheKey key, String field, String value) throws IAMCacheException {
        IAMCacheClusterNode node = getCorrectNode(key);
        if(node != null) {
            node.putInHashMap(key, field, value);
        } else {
                LOGGER.log(Level.SEVERE, "Node Skipped a range ::: {0}", new Object[]{getHash(key)});
        }
    }

    @Override
    public void putInHashMap(MemCacheKey key, String field, String value,
    int expirySec) throws IAMCacheException {
        IAMCacheClusterNode node = getCorrectNode(key);
        if(node != null) {
            node.putInHashMap(key, field, value, expirySec);
        } else {
                LOGGER.log(Level.SEVERE, "Node Skipped a range ::: {0}", new Object[]{getHash(key)});
        }
    }

    @Override
    public void removeFromHashMap(MemCacheKey key, String field) throws IAMCacheException {
        IAMCacheClusterNode node = getCorrectNode(key);
        if(node != null) {
            node.removeFromHashMap(key, field);
        } else {
                LOGGER.log(Level.SEVERE, "Node Skipped a range ::: {0}", new Object[]{getHash(key)});
        }
    }

    @Override
    public Object getFromHashMap(MemCacheKey key, String field) throws IAMCacheException {
        IAMCacheClusterNode node = getCorrectNode(key);
        if(node != null) {
            return node.getFromHashMap(key, field);
        } else {
                LOGGER.log(Level.SEVERE, "Node Skipped a range ::: {0}", new Object[]{getHash(key)});
                return null;
        }
    }

    @Override
    public Iterator<Map.Entry<String, String>> getMultiFromHashMap(
            MemCacheKey key, int count, String pattern) throws IAMCacheException {
        IAMCacheClusterNode node = getCorrectNode(key);
        if(node != null) {
            return node.getMultiFromHashMap(key, count, pattern);
        } else {
                LOGGER.log(Level.SEVERE, "Node Skipped a range ::: {0}", new Object[]{getHash(key)});
                return null;
        }
    }

    @Override
    public byte[] getBytesFromHashMap(MemCacheKey key, String field) throws IAMCacheException {
        IAMCacheClusterNode node = getCorrectNode(key);
        if(node != null) {
            return node.getBytesFromHashMap(key, field);
        } else {
                LOGGER.log(Level.SEVERE, "Node Skipped a range ::: {0}", new Object[]{getHash(key)});
                return null;
        }
    }

    @Override
    public Iterator<Map.Entry<String, String>> getHashMap(MemCacheKey key) throws IAMCacheException {
        IAMCacheClusterNode node = getCorrectNode(key);
        if(node != null) {
            return node.getHashMap(key);
        } else {
                LOGGER.log(Level.SEVERE, "Node Skipped a range ::: {0}", new Object[]{getHash(key)});
                return null;
        }
    }

    @Override
    public long addToSet(MemCacheKey key, String... values)	throws IAMCacheException {
        return addToSet(key, -1, values);
    }

    @Override
    public long addToSet(MemCacheKey key, int expireSec, String... values) throws IAMCacheException {
        IAMCacheClusterNode node = getCorrectNode(key);
        if(node != null) {
            return node.addToSet(key, expireSec, values);
        } else {
                LOGGER.log(Level.SEVERE, "Node Skipped a range ::: {0}", new Object[]{getHash(key)});
                return -1;
        }
    }

    @Override
    public Set<String> fetchAndRemoveFromSet(MemCacheKey key, int count) throws IAMCacheException {
        IAMCacheClusterNode node = getCorrectNode(key);
        if(node != null) {
            return node.fetchAndRemoveFromSet(key, count);
        } else {
                LOGGER.log(Level.SEVERE, "Node Skipped a range ::: {0}", new Object[]{getHash(key)});
                return null;
        }

    }

    @Override
    public long getCountInSet(MemCacheKey key) throws IAMCacheException {
        IAMCacheClusterNode node = getCorrectNode(key);
        if(node != null) {
            return node.getCountInSet(key);
        } else {
                LOGGER.log(Level.SEVERE, "Node Skipped a range ::: {0}", new Object[]{getHash(key)});
                return -1;
        }
    }

    @Override
    public boolean removeFromSet(MemCacheKey key, String... values) throws IAMCacheException {
        IAMCacheClusterNode node = getCorrectNode(key);
        if(node != null) {
            return node.removeFromSet(key, values);
        } else {
                LOGGER.log(Level.SEVERE, "Node Skipped a range ::: {0}", new Object[]{getHash(key)});
                return false;
        }
    }

    @Override
    public Iterator<String> getSet(MemCacheKey key) throws IAMCacheException {
        IAMCacheClusterNode node = getCorrectNode(key);
        if(node != null) {
            return node.getSet(key);
        } else {
                LOGGER.log(Level.SEVERE, "Node Skipped a range ::: {0}", new Object[]{getHash(key)});
                return null;
        }
    }

    @Override
    public boolean isInSet(MemCacheKey key, String value) throws IAMCacheException {
        IAMCacheClusterNode node = getCorrectNode(key);
        if(node != null) {
            return node.isInSet(key, value);
        } else {
                LOGGER.log(Level.SEVERE, "Node Skipped a range ::: {0}", new Object[]{getHash(key)});
                return false;
        }
    }

    @Override
    public Set<String> getFromSortedSet(MemCacheKey key, long start, long limit, boolean isAsc) {
        IAMCacheClusterNode node = getCorrectNode(key);
        if(node != null) {
            return node.getFromSortedSet(key, start, limit, isAsc);
        } else {
                LOGGER.log(Level.SEVERE, "Node Skipped a range ::: {0}", new Object[]{getHash(key)});
                return null;
        }
    }

    @Override
    public Set<Tuple> getSortedSetWithScore(MemCacheKey key, long start, long limit, boolean isAsc) {
        IAMCacheClusterNode node = getCorrectNode(key);
        if(node != null) {
            return node.getSortedSetWithScore(key, start, limit, isAsc);
        } else {
                LOGGER.log(Level.SEVERE, "Node Skipped a range ::: {0}", new Object[]{getHash(key)});
                return null;
        }

    }

    @Override
    public Double getScore(MemCacheKey key, String field) {
        IAMCacheClusterNode node = getCorrectNode(key);
        if(node != null) {
            return node.getScore(key, field);
        } else {
                LOGGER.log(Level.SEVERE, "Node Skipped a range ::: {0}", new Object[]{getHash(key)});
                return null;
        }
    }

    @Override
    public void putIntoSortedSet(MemCacheKey key, String member, Double score) throws IAMCacheException {
        IAMCacheClusterNode node = getCorrectNode(key);
        if(node != null) {
            node.putIntoSortedSet(key, member, score);
        } else {
                // The hash is passed directly rather than inside an Object array; Logger treats a
                // single Object as the {0} parameter either way.
                LOGGER.log(Level.SEVERE, "Node Skipped a range ::: {0}", getHash(key));
        }
    }

    @Override
    public long putIntoSortedSet(MemCacheKey key, Map<String, Double> map) throws IAMCacheException {
        IAMCacheClusterNode node = getCorrectNode(key);
        if(node != null) {
            return node.putIntoSortedSet(key, map);
        } else {
            LOGGER.log(Level.SEVERE, "Node Skipped a range ::: {0}", new Object[]{getHash(key)});
            return 0;
        }
    }

    @Override
    public Double incrSortedSet(MemCacheKey key, String field, Double increment) throws IAMCacheException {
        IAMCacheClusterNode node = getCorrectNode(key);
        if(node != null) {
            return node.incrSortedSet(key, field, increment);
        } else {
            LOGGER.log(Level.SEVERE, "Node Skipped a range ::: {0}", new Object[]{getHash(key)});
            return null;
        }
    }

    @Override
    public boolean exists(MemCacheKey key) throws IAMCacheException {
        IAMCacheClusterNode node = getCorrectNode(key);
        if(node != null) {
            return node.exists(key);
        } else {
            LOGGER.log(Level.SEVERE, "Node Skipped a range ::: {0}", new Object[]{getHash(key)});
            return false;
        }
    }
    
    @Override
    public long getCountinSortedSet(MemCacheKey key) throws IAMCacheException{
        IAMCacheClusterNode node = getCorrectNode(key);
        if(node != null) {
            return node.getCountinSortedSet(key);
        } else {
                LOGGER.log(Level.SEVERE, "Node Skipped a range ::: {0}", new Object[]{getHash(key)});
                return -1;
        }
    }

    @Override
    public long increment(MemCacheKey key) throws IAMCacheException {
        if (key != null) {
            IAMCacheClusterNode node = getCorrectNode(key);
            if (node != null) {
                return node.increment(key);
            } else {
                LOGGER.log(Level.SEVERE, "Node Skipped a range ::: {0}", new Object[]{getHash(key)});
                return -1;
            }
        }
        return -1;
    }
    
    @Override
	public long decrement(MemCacheKey key) throws IAMCacheException {
        if(key != null) {
            IAMCacheClusterNode node = getCorrectNode(key);
            if(node != null) {
                return node.decrement(key) ;
            } else {
		LOGGER.log(Level.SEVERE, "Node Skipped a range ::: {0}", new Object[]{getHash(key)});
		return -1;
            }
        } 
        return -1;
    }
    
    @Override
	public void putHashMap(MemCacheKey key, HashMap<String, String> hash) throws IAMCacheException {
        if(key != null) {
            IAMCacheClusterNode node = getCorrectNode(key);        
            if(node != null) {
                node.putHashMap(key, hash);
            } else {
                LOGGER.log(Level.SEVERE, "Node Skipped a range ::: {0}", new Object[]{getHash(key)});
            }
        } 
    }

    @Override
    public void putHashMap(MemCacheKey key, HashMap<String, String> hash, int expirySec) throws IAMCacheException {

        if(key != null) {
            IAMCacheClusterNode node = getCorrectNode(key);        
            if(node != null) {
                node.putHashMap(key, hash, expirySec);
            } else {
                LOGGER.log(Level.SEVERE, "Node Skipped a range ::: {0}", new Object[]{getHash(key)});
            }
        } 
    
       
    }
    
    @Override
	public Map<String, Long> getFromSortedSet(MemCacheKey key, List<String> members) throws IAMCacheException {
        if(key != null) {
            IAMCacheClusterNode node = getCorrectNode(key);
            if(node != null) {
               return node.getMultiWithRankFromSortedSet(key, members) ;  
            } else {
               LOGGER.log(Level.SEVERE, "Node Skipped a range ::: {0}", new Object[]{getHash(key)});
            }
        } 
        return null;
	}

    @Override
    public void addToList(MemCacheKey key, List<String> values) throws IAMCacheException {
        if(key != null) {
            IAMCacheClusterNode node = getCorrectNode(key);
            if(node != null) {
                node.addToList(key, values) ;  
            } else {
                LOGGER.log(Level.SEVERE, "Node Skipped a range ::: {0}", new Object[]{getHash(key)});
            }
        } 
    }

    @Override
    public void addToList(MemCacheKey key, int expirySec, List<String> values) throws IAMCacheException {
        if(key != null) {
            IAMCacheClusterNode node = getCorrectNode(key);
            if(node != null) {
                node.addToList(key, expirySec, values) ;  
            } else {
                LOGGER.log(Level.SEVERE, "Node Skipped a range ::: {0}", new Object[]{getHash(key)});
            }
        }
    }
    
    @Override
    public void setList(MemCacheKey key, List<String> values) throws IAMCacheException {
        if(key != null) {
            IAMCacheClusterNode node = getCorrectNode(key);
            if(node != null) {
                node.setList(key, values) ;  
            } else {
                LOGGER.log(Level.SEVERE, "Node Skipped a range ::: {0}", new Object[]{getHash(key)});
            }
        }
    }

    @Override
    public void setList(MemCacheKey key, int expirySec, List<String> values) throws IAMCacheException {
        if(key != null) {
            IAMCacheClusterNode node = getCorrectNode(key);
            if(node != null) {
                node.setList(key, expirySec, values) ;  
            } else {
                LOGGER.log(Level.SEVERE, "Node Skipped a range ::: {0}", new Object[]{getHash(key)});
            }
        }
    }
    
    @Override
    public List<String> getList(MemCacheKey key) throws IAMCacheException {
        if(key != null) {
            IAMCacheClusterNode node = getCorrectNode(key);
            if(node != null) {
                return node.getList(key) ;  
            } else {
                LOGGER.log(Level.SEVERE, "Node Skipped a range ::: {0}", new Object[]{getHash(key)});
            }
        }
        return null;
    }

    @Override
    public List<String> getList(MemCacheKey key, int start, int limit) throws IAMCacheException {
        if(key != null) {
            IAMCacheClusterNode node = getCorrectNode(key);
            if(node != null) {
                return node.getList(key, start, limit) ;  
            } else {
                LOGGER.log(Level.SEVERE, "Node Skipped a range ::: {0}", new Object[]{getHash(key)});
            }
        }
        return null;
    }

    @Override
    public Long getZCount(MemCacheKey key, String minRank, String maxRank) throws IAMCacheException {
        if(key != null) {
            IAMCacheClusterNode node = getCorrectNode(key);
            if(node != null) {
                return node.zcount(key, minRank, maxRank) ;
            } else {
                LOGGER.log(Level.SEVERE, "Node Skipped a range ::: {0}", new Object[]{getHash(key)});
            }
        }
        return null;
    }

    @Override
    public void putIntoSortedSetWithExpiry(MemCacheKey key, String member, Double score, long validity) throws IAMCacheException {
        if(key != null) {
            IAMCacheClusterNode node = getCorrectNode(key);
            if (node != null) {
                node.putIntoSortedSetWithExpiry(key, member, score, validity);
            } else {
                LOGGER.log(Level.SEVERE, "Node Skipped a range ::: {0}", new Object[]{getHash(key)});
            }
        }
    }

}
