/*
 * Stores protobuf resource messages in Redis as byte values under keys built from an identifier,
 * the lowercased pool name and "_id", keeps a per-parent list of child data keys under "_keys",
 * and queues metadata entries in a sorted set scored by insert time, with their fields held in one
 * hash per entry. Every public method first picks the read-only or normal pool through
 * getRedisPool, then asks JedisPoolUtil.getCorrectNode for the node that owns the key. Reads,
 * updates and deletes decode the stored bytes with the pool's builder and run checkCriterias,
 * throwing A102 when a given criteria does not match. updateData increments a counter hash that
 * canDeleteData decrements, and a lock key with a 1800-second expiry guards metadata processing.
 */
package com.zoho.resource.redis;

import com.google.protobuf.Message;
import com.zoho.resource.Criteria;
import com.zoho.resource.Criteria.Comparator;
import com.zoho.resource.ResourceException;
import com.zoho.resource.ResourceMetaDataUtil;
import com.zoho.resource.ResourceProto;
import com.zoho.resource.ResourceType;
import com.zoho.resource.cluster.RedisNode;
import com.zoho.resource.internal.CacheStorageTransfererInterface;
import com.zoho.resource.redis.JedisPoolUtil.Pools;
import com.zoho.resource.util.RESTUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.Tuple;

public class RedisCacheStorageTransfererImpl implements CacheStorageTransfererInterface
{
    /**
     * Suffix for a data key; identifier "42" in pool "Token" gives "42_token_id".
     */
    public static final String ID = "_id";
    public static final String METADATA = "metadata";
    public static final String URISTRING = "uri";
    public static final String METHOD = "method";
    public static final String MESSAGE = "message";
    public static final String TOKENRESOURCEMETADATA = "TOKEN_RESOURCE_METADATA";
    /**
     * Suffix for the list of child data keys under a parent; parent "7" in pool "Token" gives
     * "7_token_keys".
     */
    public static final String KEY = "_keys";
    public static final String MD = "_md";
    /**
     * Lock key, kept on the node that owns TOKENRESOURCEMETADATA; set by canLockMetaData and
     * removed by unLockMetaData.
     */
    public static final String PRIMARY_STORAGE_LOCK = "primary_storage_lock";
    /**
     * Hash whose fields are identifier keys without suffix, such as "42_token", and whose values
     * are update counts stored as text.
     */
    public static final String TOKEN_COUNTER_ENTRY = "TOKEN_COUNTER_ENTRY";

    private static final Logger LOGGER = Logger.getLogger(RedisCacheStorageTransfererImpl.class.getName());

    @Override
    public void insertData(String dbName,String poolName,Message m, boolean isParentResourceAllowed, String parentOrCustomIdentifier) throws Exception
    {
        if(m != null)
        {
            ResourceProto.ResourceMetaData rmd = ResourceMetaDataUtil.getInstance(poolName);

            // With no usable identifier passed in, it is read from the message's "parent"
            // submessage, using the identifier field name of the parent resource's metadata.
            if(!RESTUtil.isValid(parentOrCustomIdentifier))
            {
                String parentKey = ResourceMetaDataUtil.getInstance(rmd.getParentResourceName()).getIdentifier();
                Message parentField=(Message) RESTUtil.getField(m, "parent");
                parentOrCustomIdentifier=String.valueOf(RESTUtil.getField(parentField, parentKey));
            }
            String identifier = rmd.hasIdentifier() ? String.valueOf(RESTUtil.getField(m, rmd.getIdentifier())) : parentOrCustomIdentifier;

            String nodeKey = getIdentifierKey(identifier, poolName)+ID;

            Pools redisPools = getRedisPool();
            RedisNode node = (RedisNode) JedisPoolUtil.getCorrectNode(redisPools, nodeKey);

            if (node != null) {
                // One day (86400 s) in read-only mode, thirty days (2592000 s) otherwise;
                // updateData uses the same rule, so each write resets the expiry.
                int expireSec = RESTUtil.isReadOnlyMode() ? 86400 : 2592000;
                node.set(nodeKey, m.toByteArray(), expireSec);
                // The child key is appended to the parent list only when parents are allowed and a
                // valid parent value exists; the list key uses this pool's name, not the parent
                // resource's.
                if (isParentResourceAllowed && RESTUtil.isValid(parentOrCustomIdentifier)) {
                    String parentNodeKey = getIdentifierKey(parentOrCustomIdentifier, poolName) + KEY;
                    RedisNode parentNode = (RedisNode) JedisPoolUtil.getCorrectNode(redisPools, parentNodeKey);
                    if (parentNode != null) {
                        parentNode.rpush(parentNodeKey, expireSec, nodeKey);
                    }
                }
            } else {
                LOGGER.log(Level.WARNING, "@@@@REDISCACHESTORAGETRANSFERER: Redis pool {0} for nodekey {1} is null", new Object[]{redisPools, nodeKey});
            }
        }
    }

    @Override
    public void insertMetaData(String dbName, String poolName,String metaKey, Map<String, Object> metaData) throws Exception
    {
        RedisNode node = (RedisNode) JedisPoolUtil.getCorrectNode(getRedisPool(), TOKENRESOURCEMETADATA);
        if(node != null)
        {
            Map<String, Double> set = new HashMap<>();
            // The score is epoch milliseconds, which getMultiData compares against
            // syncAllStartTime.
            set.put(metaKey, Double.parseDouble(""+System.currentTimeMillis()));
            node.putIntoSortedSet(TOKENRESOURCEMETADATA, set);
            RedisNode metaNode = (RedisNode) JedisPoolUtil.getCorrectNode(getRedisPool(), metaKey);
            if(metaNode != null)
            {
                try
                {
                    metaNode.hset(metaKey, METHOD, (String)metaData.get(METHOD));
                    metaNode.hset(metaKey, URISTRING, (String)metaData.get(URISTRING));
                    if(metaData.containsKey(MESSAGE))
                    {
                        Message m = (Message)metaData.get(MESSAGE);
                        if(m != null)
                        {
                            // The byte-array form of hset keeps the serialized protobuf as raw
                            // bytes rather than text.
                            metaNode.hset(metaKey.getBytes(("UTF-8")), MESSAGE.getBytes("UTF-8"), m.toByteArray());
                        }
                    }
                }
                catch (Exception e)
                {
                    LOGGER.log(Level.WARNING, "@@@@REDISCACHESTORAGETRANSFERER: Exception while inserting metadata to redis ",e);
                    LOGGER.log(Level.FINE, "@@@@REDISCACHESTORAGETRANSFERER: Meta data is " + metaData);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public Message getData(String dbName,String poolName,String identifier,String identifierValue, Criteria criteria) throws Exception
    {
        String key = getIdentifierKey(identifierValue, poolName)+ID;
        RedisNode node = (RedisNode) JedisPoolUtil.getCorrectNode(getRedisPool(), key);
        if(node != null)
        {
            byte[] bs = node.get((key.getBytes("UTF-8")));
            if(bs != null)
            {
                Message m = ResourceType.getInstance(poolName).getNewBuilder().mergeFrom(bs).build();
                if (m != null && criteria != null) {
                    if (!checkCriterias(m, criteria)) {
                        throw new ResourceException(ResourceException.ResourceErrorCode.A102);
                    }
                }
                return m;
            }
        }
        return null;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public List<Object> getMultiData(String dbName, String poolName,String identifier,String identifierValue, Criteria criteria, long syncAllStartTime,  int start,  int count) throws Exception
    {
        if(identifier == null && identifierValue == null)
        {
            RedisNode node = (RedisNode) JedisPoolUtil.getCorrectNode(getRedisPool(), TOKENRESOURCEMETADATA);
            if(node != null)
            {
                // The page size here is fixed at 100 entries from position start; count is only
                // used in the child-list mode.
                Set<Tuple> tupleSet = (Set<Tuple>) node.getFromSortedSet(TOKENRESOURCEMETADATA, start, 100, true);
                if(tupleSet != null && tupleSet.size() > 0)
                {
                    List<Object> messages = new ArrayList<>();
                    Iterator<Tuple> itr = tupleSet.iterator();
                    while(itr.hasNext())
                    {
                        Tuple t = itr.next();
                        // Keeps entries scored more than 600000 ms before the sync start; start
                        // 1,000,000 with score 300,000 gives 700,000 and is kept, while score
                        // 500,000 gives 500,000 and is skipped.
                        if(Double.parseDouble(""+syncAllStartTime)-t.getScore() > 600000)       //To exclude the newly added metadata
                        {
                            String metaKey = t.getElement();
                            RedisNode metaNode = (RedisNode) JedisPoolUtil.getCorrectNode(getRedisPool(), metaKey);
                            if(metaNode !=null)
                            {
                                // An entry whose hash is empty or lacks uri or method is removed
                                // from the sorted set instead of being returned.
                                Map<String, byte[]> metaData = metaNode.hgetall(metaKey.getBytes("UTF-8"));
                                if(metaData != null && !metaData.isEmpty() && metaData.containsKey(URISTRING) && metaData.containsKey(METHOD))
                                {
                                    // The metadata key is added under "_id" so a caller can later
                                    // pass it to deleteData; the list holds these maps and may be
                                    // empty when every entry was skipped.
                                    metaData.put(ID, metaKey.getBytes());
                                    messages.add(metaData);
                                }
                                else
                                {
                                    node.delFromSortedSet(TOKENRESOURCEMETADATA, metaKey);
                                }
                            }
                        }
                    }
                    return messages;
                }
            }
        }
        else
        {
            // Each listed key is fetched and decoded only to run the criteria; the result holds
            // the stored bytes, and null is returned when nothing matched.
            String parentKey = getIdentifierKey(identifierValue, poolName)+KEY;
            RedisNode node = (RedisNode) JedisPoolUtil.getCorrectNode(getRedisPool(), parentKey);
            if(node != null)
            {
                List<String> listOfMsg = node.lrange(parentKey, start, count);
                if(listOfMsg != null && listOfMsg.size() > 0)
                {
                    List<Object> messages = new ArrayList<>();
                    for(String nodeKey: listOfMsg)
                    {
                        RedisNode dataNode = (RedisNode) JedisPoolUtil.getCorrectNode(getRedisPool(), nodeKey);
                        if(dataNode !=null)
                        {
                            byte[] bs = dataNode.get((nodeKey.getBytes("UTF-8")));
                            if(bs != null)
                            {
                                Message m = ResourceType.getInstance(poolName).getNewBuilder().mergeFrom(bs).build();
                                if (m != null && (criteria == null || checkCriterias(m, criteria))) {
                                    messages.add(bs);
                                }
                            }
                        }
                    }
                    if (messages.size() > 0) {
                        return messages;
                    }
                }
            }
        }

        return null;
    }

    @Override
    public boolean updateData(String dbName,String poolName,String identifier,String identifierValue, Criteria criteria,Message updateMessage,boolean isPrimaryStorageDeleteEnabled) throws Exception
    {
        String nodeKey = getIdentifierKey(identifierValue, poolName)+ID;
        RedisNode node = (RedisNode) JedisPoolUtil.getCorrectNode(getRedisPool(), nodeKey);
        if(node != null)
        {
            byte[] msg = node.get((nodeKey.getBytes("UTF-8")));
            if(msg != null)
            {
                Message message = ResourceType.getInstance(poolName).getNewBuilder().mergeFrom(msg).build();
                if (message != null && criteria != null) {
                    if (!checkCriterias(message, criteria)) {
                        throw new ResourceException(ResourceException.ResourceErrorCode.A102);
                    }
                }

                // Counts updates per identifier key for canDeleteData; with no entry the count
                // becomes 1, and a stored "3" becomes 4.
                if (isPrimaryStorageDeleteEnabled && !RESTUtil.isReadOnlyMode()) {
                    RedisNode putNode = (RedisNode) JedisPoolUtil.getCorrectNode(getRedisPool(), TOKEN_COUNTER_ENTRY);
                    int count = 1;
                    String countStr;
                    if ((countStr = putNode.hget(TOKEN_COUNTER_ENTRY, getIdentifierKey(identifierValue, poolName))) != null) {
                        count = Integer.parseInt(countStr);
                        count++;
                    }
                    putNode.hset(TOKEN_COUNTER_ENTRY, getIdentifierKey(identifierValue, poolName), "" + count);
                }

                int expireSec = RESTUtil.isReadOnlyMode() ? 86400 : 2592000;
                return node.set(nodeKey, updateMessage.toByteArray(), expireSec);
            }
        }
        return false;
    }

    @Override
    public boolean deleteData(String dbName,String poolName,String identifier,String identifierValue,String parentIdenVal,Criteria criteria) throws Exception
    {
        boolean deleted = false;
        String nodeKey = poolName.equals(METADATA) ? identifierValue : getIdentifierKey(identifierValue, poolName)+ID;
        RedisNode node = (RedisNode) JedisPoolUtil.getCorrectNode(getRedisPool(), nodeKey);
        // The metadata branch runs only when the hash has a nonempty method field; otherwise the
        // same key goes through the data path below.
        if(poolName.equals(METADATA) && node != null && node.hget(nodeKey, METHOD) != null && node.hget(nodeKey, METHOD).length()>0)
        {
            deleted = node.hdel(nodeKey, METHOD, URISTRING, MESSAGE);
        }
        else
        {
            if(node != null)
            {
                byte[] msg = node.get((nodeKey.getBytes("UTF-8")));
                if(msg != null)
                {
                    Message message = ResourceType.getInstance(poolName).getNewBuilder().mergeFrom(msg).build();
                    if (message != null && criteria != null && !checkCriterias(message, criteria)) {
                        throw new ResourceException(ResourceException.ResourceErrorCode.A102);
                    }
                    deleted = node.del(nodeKey);
                }
            }
        }

        // Parent cleanup runs only after a successful delete, and its outcome becomes the return
        // value. A metadata parent is a sorted set; otherwise lrem with count 0 removes every
        // occurrence of the key from the parent list.
        if(parentIdenVal != null && deleted)
        {
            String parentKey = poolName.equals(METADATA) ? parentIdenVal: getIdentifierKey(parentIdenVal, poolName)+KEY;
            RedisNode parentNode = (RedisNode) JedisPoolUtil.getCorrectNode(getRedisPool(), parentKey);
            return poolName.equals(METADATA) ? parentNode.delFromSortedSet(parentKey, nodeKey) > 0 : parentNode.lrem(parentKey, 0, nodeKey);
        }
        return deleted;
    }

    @Override
    public boolean canLockMetaData() throws Exception {
        RedisNode node = (RedisNode) JedisPoolUtil.getCorrectNode(getRedisPool(), TOKENRESOURCEMETADATA);
        if (node != null) {
            if (node.get(PRIMARY_STORAGE_LOCK) == null) {
                node.set(PRIMARY_STORAGE_LOCK, "true", 1800);
                return true;
            }
        }
        return false;
    }

    @Override
    public void unLockMetaData() throws Exception {
        RedisNode node = (RedisNode) JedisPoolUtil.getCorrectNode(getRedisPool(), TOKENRESOURCEMETADATA);
        node.del(PRIMARY_STORAGE_LOCK);
    }

    @Override
    public boolean canDeleteData(String poolName, String identifierValue) throws Exception {
        RedisNode putNode = (RedisNode) JedisPoolUtil.getCorrectNode(getRedisPool(), TOKEN_COUNTER_ENTRY);
        boolean canDelete = true;
        String key = getIdentifierKey(identifierValue, poolName);
        String countStr;
        if ((countStr = putNode.hget(TOKEN_COUNTER_ENTRY, key)) != null) {
            int count = Integer.parseInt(countStr);
            canDelete = false;
            if (count <= 1) {
                putNode.hdel(TOKEN_COUNTER_ENTRY, key);
            } else {
                count--;
                putNode.hset(TOKEN_COUNTER_ENTRY, key, "" + count);
            }
        }
        return canDelete;
    }

    /**
     * Builds the shared key stem; identifier "42" with resource "Token" gives "42_token", to which
     * callers append "_id" or "_keys".
     */
    private static String getIdentifierKey(String identifier,String resourceName)
    {
        return identifier+"_"+resourceName.toLowerCase();
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static boolean checkCriterias(Message m, Criteria c) throws ResourceException
    {
        if((c.getComparator() == Comparator.EQUALS || c.getComparator() == Comparator.NOT_EQUALS || c.getComparator() == Comparator.ENDS_WITH) && (!c.hasAND() || !c.hasOR()))
        {
            // The column name is lowercased before the field is looked up on the message.
            Object field = RESTUtil.getField(m, c.getColumn().getColumnName().toLowerCase());
            boolean dataComparisonPass = false;
            if(field.getClass().equals(c.getValue().getClass()))
            {
                if (field instanceof String) {
                    dataComparisonPass = c.isCaseSenitive() ? c.getValue().equals(field) : String.valueOf(c.getValue()).equalsIgnoreCase((String)field);
                    if(!dataComparisonPass && c.getComparator() == Comparator.ENDS_WITH)
                    {
                        dataComparisonPass = ((String)field).endsWith(String.valueOf(c.getValue()));
                    }
                }
                else {
                    dataComparisonPass = c.getValue().equals(field);
                }
            }
            else
            {
                // Different classes compare by text ignoring case, so Long 5 matches String "5";
                // the finally step then falls back to plain equals if that failed.
                try
                {
                    dataComparisonPass = RESTUtil.isValid(field)&&RESTUtil.isValid(c.getValue()) && ( field.toString().equalsIgnoreCase(c.getValue().toString()) );
                }
                finally
                {
                    if(!dataComparisonPass)
                    {
                        dataComparisonPass = c.getValue().equals(field);
                    }
                }
            }

            // Negation is applied before the result is combined with any child criteria.
            if( c.getComparator() == Comparator.NOT_EQUALS)
            {
                dataComparisonPass = !dataComparisonPass;
            }


            // Short-circuits: a passing term with ORs is already true, and a failing term with
            // ANDs is already false.
            if(dataComparisonPass && c.hasOR() || (!dataComparisonPass && c.hasAND()) )
            {
                return dataComparisonPass;
            }

            // The whole AND subtree is validated for ORs before any child is evaluated, then every
            // child must pass.
            if(c.hasAND())
            {
                List<Criteria> andS = c.getANDs();
                for (Criteria ac : andS) {
                    checkOneAndOnlyANDs(ac);
                }
                for (Criteria ac : andS) {
                    if (!checkCriterias(m, ac)) {
                        return false;
                    }
                }
            }

            // Returns true on the first passing OR child; if none pass, the result below is false,
            // since a passing term with ORs returned earlier.
            if(c.hasOR())
            {
                List<Criteria> orS = c.getORs();
                for (Criteria oc : orS) {
                    checkOneAndOnlyORs(oc);
                }
                for (Criteria oc : orS) {
                    if (checkCriterias(m, oc)) {
                        return true;
                    }
                }
            }

            return dataComparisonPass;
        }
        throw new ResourceException(ResourceException.ResourceErrorCode.R109);
    }

    /**
     * Recursively rejects an OR anywhere inside an AND chain with R109.
     */
    private static void checkOneAndOnlyANDs(Criteria c) throws ResourceException
    {
        if(c.hasOR())
        {
            throw new ResourceException(ResourceException.ResourceErrorCode.R109);
        }
        if(c.hasAND())
        {
            for (Criteria ac : c.getANDs()) {
                checkOneAndOnlyANDs(ac);
            }
        }
    }

    /**
     * Recursively rejects an AND anywhere inside an OR chain with R109.
     */
    private static void checkOneAndOnlyORs(Criteria c) throws ResourceException
    {
        if(c.hasAND())
        {
            throw new ResourceException(ResourceException.ResourceErrorCode.R109);
        }
        if(c.hasOR())
        {
            for (Criteria oc : c.getORs()) {
                checkOneAndOnlyORs(oc);
            }
        }
    }

    /**
     * Read-only mode selects OPT_POOL_RO, so the mode at call time decides which pool every key
     * here is read from or written to.
     */
    private static Pools getRedisPool() {
        if (RESTUtil.isReadOnlyMode()) {
            return Pools.OPT_POOL_RO;
        } else{
            return Pools.OPT_POOL;
        }
    }
}
