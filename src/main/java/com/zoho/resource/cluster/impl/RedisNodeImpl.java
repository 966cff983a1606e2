/*
 * RedisNodeImpl runs key, hash, set, sorted-set, list and Lua-script commands against one Redis
 * server through a Jedis connection pool built from node properties. Each command method borrows a
 * client with getResource, issues one or two commands, and always hands the client back through
 * returnResource in a finally block. The client is flagged broken only when a connection-level
 * exception escapes, so the pool discards it instead of reusing it. The static setWrappedJedis
 * picks the instrumentation class that getResource wraps clients in, and scriptMap caches script
 * hashes for evalSHA. Failure handling differs by method: some log and return null, false or 0,
 * and others rethrow.
 */
package com.zoho.resource.cluster.impl;

import com.zoho.resource.cluster.ClusterPipeline;
import com.zoho.resource.cluster.LuaUtil;
import com.zoho.resource.cluster.Node;
import com.zoho.resource.cluster.RedisNode;
import com.zoho.resource.monitoring.IAMWrappedJedis;
import com.zoho.resource.redis.JedisPoolUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Tuple;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisException;

public class RedisNodeImpl extends Node  implements RedisNode {
    /**
     * Charset used to turn String keys and script hashes into bytes and to decode binary hash
     * field names back into Strings.
     */
    static final String ENCODING = "UTF-8";
    /**
     * Static, so one choice applies to every node; getResource instantiates it through a
     * constructor taking a single String, which receives the node IP.
     */
    private static Class<IAMWrappedJedis> wrappedClass = IAMWrappedJedis.class;
    /**
     * Created once in the constructor and shut down by destroy; every command borrows from it.
     */
    JedisPool connectionPool;
    /**
     * Maps a script name to the SHA1 hash returned by SCRIPT LOAD; a concurrent map lets evalSHA
     * read it from many threads without locking.
     */
    ConcurrentHashMap<String, String> scriptMap = new ConcurrentHashMap<>();
    
    private static final Logger LOGGER = Logger.getLogger( RedisNodeImpl.class.getName() );
    
    /**
     * Requires MAX_ACTIVE, MIN_IDLE, MAX_WAIT_MILLIS, DB, TIMEOUT and READ_TIMEOUT to be present
     * and numeric; a missing or non-numeric value makes Integer.parseInt throw
     * NumberFormatException, so the node is never built.
     */
    public RedisNodeImpl(String nodeName, String ip, int port, Properties props) {
        super(nodeName, ip, port);
        setProperties(props);
        JedisPoolConfig poolConfig = new JedisPoolConfig();
        poolConfig.setMaxTotal(Integer.parseInt(props.getProperty(PoolProperties.MAX_ACTIVE.getPropName())));
        poolConfig.setMinIdle(Integer.parseInt(props.getProperty(PoolProperties.MIN_IDLE.getPropName())));
        String serviceName ="AaaServer";
        poolConfig.setMaxWaitMillis(Integer.parseInt(props.getProperty(PoolProperties.MAX_WAIT_MILLIS.getPropName())));
        int db = Integer.parseInt(props.getProperty(PoolProperties.DB.getPropName()));
        // Accepts databases 0 through 15; anything else is logged and replaced, so DB=20 or DB=-1
        // both end up using database 1.
        if(db < 0 || db > 15){
            String log = "Invalid Database for Node: "+nodeName;
            LOGGER.log( Level.SEVERE, log );
            db = 1;
        }
        // Passes the connect timeout, the read timeout, a null password, the database index,
        // "AaaServer" as the client name, no SSL, and null for the three SSL settings.
        connectionPool = new JedisPool(poolConfig, ip, port, Integer.parseInt(props.getProperty(PoolProperties.TIMEOUT.getPropName())), Integer.parseInt(props.getProperty(PoolProperties.READ_TIMEOUT.getPropName())),	
                null, db, serviceName, false,null,null,null);
    }

    /**
     * A class that is not an IAMWrappedJedis subtype is ignored without error, and the previously
     * set class stays in use.
     */
    public static void setWrappedJedis(Class classInstance) {
        if(!(IAMWrappedJedis.class.isAssignableFrom(classInstance))) {
            return;
        }
        wrappedClass = classInstance;
    }

    /**
     * Callers must pass the returned client to returnResource. When instrumentation is on, each
     * call builds a fresh wrapper by reflection around the pooled client; any reflection failure
     * surfaces as a RuntimeException.
     */
    public Jedis getResource() throws Exception {
        Jedis jedis = connectionPool.getResource();
        if(jedis != null && JedisPoolUtil.isInstrumentEnabled()) {
            IAMWrappedJedis instrumentJedis = null;
            try {
                instrumentJedis = wrappedClass.getDeclaredConstructor(String.class).newInstance(getIp());
                instrumentJedis.setWrappedJedis(jedis, getIp());
                return instrumentJedis;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return jedis;
    }

    /**
     * close() returns a healthy pooled client to its pool. A broken client (the pooled one, when
     * it comes wrapped) goes to returnBrokenResource so the pool drops it. Errors here are only
     * logged, so they never hide the exception that the calling method is already rethrowing.
     */
    public void returnResource(Jedis client, boolean isBroken) {
        try {
            if(client != null) {
                if(!isBroken) {
                    client.close();
                } else {
                    // The pool tracks only the instance it handed out, so a wrapper is unwrapped
                    // before being reported broken.
                    connectionPool.returnBrokenResource(client instanceof IAMWrappedJedis ? ((IAMWrappedJedis) client).getWrappedJedis() : client);
                }
            }
        } catch (Exception e) {
            LOGGER.log( Level.WARNING, "exception when returning client to "+getNodeName()+" of "+getClusterName(), e);
        }
    }
    
    @Override
    public void destroy() {
        try {
            connectionPool.destroy();
        } catch (Exception e) {
            LOGGER.log( Level.WARNING, "exception when destroying "+getNodeName()+" of "+getClusterName(), e);
        }
    }

    @Override
    public Long incr(String key) throws Exception {
        Jedis cli = null;
        boolean isBroken = false;
        try {
            cli = getResource();
            return cli.incr(key);
        } catch (JedisConnectionException jce) {
            isBroken = true;
            throw jce;
        } catch (Exception e) {
        	throw e;
        } finally {
            returnResource(cli, isBroken);
        }
    }

    @Override
    public Long decr(String key) throws Exception {
        Jedis cli = null;
        boolean isBroken = false;
        try {
            cli = getResource();
            return cli.decr(key);
        } catch (JedisConnectionException jce) {
            isBroken = true;
            throw jce;
        } catch (Exception e) {
           throw e;
        } finally {
            returnResource(cli, isBroken);
        }
    }

    @Override
    public String get(String key) {
        String value = null;
        Jedis cli = null;
        boolean isBroken = false;
        try {
            cli = getResource();
            value = cli.get(key);
        } catch (JedisConnectionException jce) {
            isBroken = true;
            throw jce;
        } catch (Exception e) {
            LOGGER.log( Level.WARNING, "Exception during get from cache", e );
        } finally {
            returnResource( cli, isBroken );
        }
        return value;
    }

    @Override
    public byte[] get(byte[] key) {
        byte[] value = null;
        Jedis cli = null;
        boolean isBroken = false;
        try {
            cli = getResource();
            value = cli.get(key);
        } catch (JedisConnectionException jce) {
            isBroken = true;
            throw jce;
        } catch (Exception e) {
            LOGGER.log( Level.WARNING, "Exception during get from cache", e );
        } finally {
            returnResource( cli, isBroken );
        }
        return value;
    }

    @Override
    public boolean set(String key, String value) throws Exception {
        Jedis cli = null;
        boolean isBroken = false;
        try {
            cli = getResource();
            cli.set(key, value);
            return true;
        } catch (JedisConnectionException jce) {
            isBroken = true;
            throw jce;
        } catch (Exception e) {
           throw e;
        } finally {
            returnResource(cli, isBroken);
        }
    }

    @Override
    public boolean set(String key, byte[] value) throws Exception {
        // -1 is the sentinel for no expiry.
        return set(key, value, -1);
    }

     @Override
    public boolean set(String key, byte[] value, int expireSec) throws Exception {
        Jedis cli = null;
        boolean isBroken = false;
        try {
            cli = getResource();
            // The key is encoded as UTF-8 here, and Jedis also encodes String keys as UTF-8, so
            // the EXPIRE below targets the same key.
            cli.set(key.getBytes(ENCODING), value);
            if(expireSec != -1) {
                cli.expire(key, expireSec);
            }
            return true;
        } catch (JedisConnectionException jce) {
            isBroken = true;
            throw jce;
        } catch (Exception e) {
            throw e;
        } finally {
            returnResource(cli, isBroken);
        }
    }

    @Override
    public boolean set(String key, String value, int validity) throws Exception {
        Jedis cli = null;
        boolean isBroken = false;
        try {
            cli = getResource();
            cli.setex(key, validity, value);
            return true;
        } catch (JedisConnectionException jce) {
            isBroken = true;
            throw jce;
        } catch (Exception e) {
            throw e;
        } finally {
            returnResource(cli, isBroken);
        }
    }

    @Override
    public boolean hset(String key, String field, String value) throws Exception {
        Jedis cli = null;
        boolean isBroken = false;
        try {
            cli = getResource();
            cli.hset(key, field, value);
            return true;
        } catch (JedisConnectionException jce) {
            isBroken = true;
            throw jce;
        } catch (Exception e) {
            throw e;
        } finally {
            returnResource(cli, isBroken);
        }
    }

    @Override
    public boolean hset(byte[] key, byte[] field, byte[] value) throws Exception {
        Jedis cli = null;
        boolean isBroken = false;
        try {
            cli = getResource();
            cli.hset(key, field, value);
            return true;
        } catch (JedisConnectionException jce) {
            isBroken = true;
            throw jce;
        } catch (Exception e) {
            throw e;
        } finally {
            returnResource(cli, isBroken);
        }
    }

    @Override
    public boolean hmset(String key, HashMap<String, String> keyValueMap) throws Exception {
        Jedis cli = null;
        boolean isBroken = false;
        try {
            cli = getResource();
            cli.hmset(key, keyValueMap);
            return true;
        } catch (JedisConnectionException jce) {
            isBroken = true;
            throw jce;
        } catch (Exception e) {
            throw e;
        } finally {
            returnResource(cli, isBroken);
        }
    }

    @Override
    public boolean scriptLoad(String name) {
        boolean success = false;
        Jedis cli = null;
        boolean isBroken = false;
        try {
            cli = getResource();
            String script = LuaUtil.getLuaScript(getClusterName(), name);
            if(script == null) {
                // Returning from inside try still runs finally, so the borrowed client goes back
                // to the pool.
                return false;
            }
            addLuaScript(name, cli.scriptLoad(script));
            success = true;
        } catch (JedisConnectionException jce) {
            isBroken = true;
            throw jce;
        } catch (Exception e) {
            LOGGER.log( Level.SEVERE, "exception during loading lua script", e );
        } finally {
            returnResource( cli, isBroken );
        }
        return success;
    }

    @Override
    public boolean scriptLoad(String name, String scriptIdentifier) {
        scriptMap.put( name, scriptIdentifier );
        return true;
    }

    @Override
    public String evalSHA(String scriptName, int argc, String... args) {
        String value = null;
        Jedis cli = null;
        boolean isBroken = false;
        try {
            cli = getResource();
            String identifier = scriptMap.get(scriptName);
            if(identifier == null) {
                identifier = cli.scriptLoad(LuaUtil.getLuaScript(getClusterName(), scriptName));
                addLuaScript(scriptName, identifier);
            }
            // The result is cast to String; a script returning a number yields a Long, and the
            // ClassCastException is caught below so the method returns null.
            value = (String) cli.evalsha(identifier, argc, args);
        } catch (JedisConnectionException jce) {
            isBroken = true;
            throw jce;
        } catch (Exception e) {
            // Errors such as an unknown script hash on the server end here and return null, and
            // the cached hash stays in scriptMap.
            LOGGER.log( Level.WARNING, "exception in getting data via evalsha", e );
        } finally {
            returnResource( cli, isBroken );
        }
        return value;
    }

    @Override
    public byte[] evalSHA(String scriptName, int argc, byte[] ... args) {
        byte[] value = null;
        Jedis cli = null;
        boolean isBroken = false;
        try {
            cli = getResource();
            String identifier = scriptMap.get(scriptName);
            if(identifier == null) {
                identifier = cli.scriptLoad(LuaUtil.getLuaScript(getClusterName(), scriptName));
                addLuaScript(scriptName, identifier);
            }
            value = (byte[]) cli.evalsha(identifier.getBytes(ENCODING), argc, args);
        } catch (JedisConnectionException jce) {
            isBroken = true;
            throw jce;
        } catch (Exception e) {
            LOGGER.log( Level.WARNING, "exception in getting data via evalsha", e );
        } finally {
            returnResource( cli, isBroken );
        }
        return value;
    }

    /**
     * For the same script name, the last writer's hash wins.
     */
    private synchronized void addLuaScript(String scriptName, String scriptIdentifier) {
        scriptMap.put( scriptName, scriptIdentifier );
    }

    @Override
    public String hget(String key, String field) {
        Jedis cli = null;
        String value = null;
        boolean isBroken = false;
        try {
            cli = getResource();
            value = cli.hget(key, field);
        } catch (JedisConnectionException jce) {
            isBroken = true;
            throw jce;
        } catch (Exception e) {
            LOGGER.log( Level.WARNING, "exception in hget", e );
        } finally {
            returnResource(cli, isBroken);
        }
        return value;    
    }

    @Override
    public byte[] hget(byte[] key, byte[] field) {
        Jedis cli = null;
        byte[] value = null;
        boolean isBroken = false;
        try {
            cli = getResource();
            value = cli.hget(key, field);
        } catch (JedisConnectionException jce) {
            isBroken = true;
            throw jce;
        } catch (Exception e) {
            LOGGER.log( Level.WARNING, "exception in hget", e );
        } finally {
            returnResource(cli, isBroken);
        }
        return value;    
    }

    @Override
    public Map<String, String> hgetall(String key) {
        Jedis cli = null;
        Map<String, String> data = null;
        boolean isBroken = false;
        try {
            cli = getResource();
            data = cli.hgetAll(key);
        } catch (JedisConnectionException jce) {
            isBroken = true;
            throw jce;
        } catch (Exception e) {
            LOGGER.log( Level.WARNING, "exception in hgetall", e );
        } finally {
            returnResource(cli, isBroken);
        }
        return data;    
    
    }

    @Override
    public Map<String, byte[]> hgetall(byte[] key) {
        Jedis cli = null;
        Map<String, byte[]> data = null;
        boolean isBroken = false;
        try {
            cli = getResource();
            Map<byte[], byte[]> d = cli.hgetAll(key);
            if(d != null) {
                data = new HashMap<>(d.size());
                Iterator<Map.Entry<byte[], byte[]>> itr = d.entrySet().iterator();
                while(itr.hasNext()) {
                    Map.Entry<byte[], byte[]> entry = itr.next();
                    String mapKey = new String(entry.getKey(), ENCODING);
                    data.put(mapKey, entry.getValue());
                }
            }
        } catch (JedisConnectionException jce) {
            isBroken = true;
            throw jce;
        } catch (Exception e) {
            LOGGER.log( Level.WARNING, "exception in hgetall", e );
        } finally {
            returnResource(cli, isBroken);
        }
        return data;    
    }

    @Override
    public boolean del( String... key) throws Exception {
        Jedis cli = null;
        boolean isBroken = false;
        try {
            cli = getResource();
            cli.del(key);
            return true;
        } catch (JedisConnectionException jce) {
            isBroken = true;
            throw jce;
        } catch (Exception e) {
           throw e;
        } finally {
            returnResource(cli, isBroken);
        }
    }

    @Override
    public boolean hdel(String key, String...field) throws Exception {
        Jedis cli = null;
        boolean isBroken = false;
        try {
            cli = getResource();
            cli.hdel(key, field);
            return true;
        } catch (JedisConnectionException jce) {
            isBroken = true;
            throw jce;
        } catch (Exception e) {
            throw e;
        } finally {
            returnResource(cli, isBroken);
        }
    }

    @Override
    public Set<String> smembers(String key) {
        Jedis cli = null;
        Set<String> data = null;
        boolean isBroken = false;
        try {
            cli = getResource();
            data = cli.smembers(key);
        } catch (JedisConnectionException jce) {
            isBroken = true;
            throw jce;
        } catch (Exception e) {
            LOGGER.log( Level.WARNING, "exception in getting set", e );
        } finally {
            returnResource(cli, isBroken);
        }
        return data;
    }

    @Override
    public boolean sadd(String key, String...value) throws Exception {
        return sadd(key, -1, value);
    }

    @Override
    public boolean sadd(String key, int expireSec,String...value) throws Exception {
        Jedis cli = null;
        boolean isBroken = false;
        try {
            cli = getResource();
            cli.sadd(key, value);
            if(expireSec != -1) {
                cli.expire(key, expireSec);
            }
            return true;
        } catch (JedisConnectionException jce) {
            isBroken = true;
            throw jce;
        } catch (Exception e) {
            LOGGER.log( Level.WARNING, "exception in sadd", e );
            throw e;
        } finally {
            returnResource(cli, isBroken);
        }
    }

    @Override
    public boolean srem(String key, String...value) throws Exception {
        Jedis cli = null;
        boolean isBroken = false;
        try {
            cli = getResource();
            cli.srem(key, value);
            return true;
        } catch (JedisConnectionException jce) {
            isBroken = true;
            throw jce;
        } catch (Exception e) {
            LOGGER.log( Level.WARNING, "exception in srem", e );
            throw e;
        } finally {
            returnResource(cli, isBroken);
        }
    }

    @Override
    public ClusterPipeline openPipeLine() throws Exception {
        return new RedisClusterPipeline(this);
    }

    @Override
    public long hincrby(byte[] key, byte[] field, long value) throws Exception {
        Jedis cli = null;
        boolean isBroken = false;
        try {
            cli = getResource();
            return cli.hincrBy(key, field, value);
        } catch (JedisConnectionException jce) {
            isBroken = true;
            throw jce;
        } catch (Exception e) {
            LOGGER.log( Level.WARNING, "exception in srem", e );
            throw e;
        } finally {
            returnResource(cli, isBroken);
        }
    }

    @Override
    public long hincrby(String key, String field, long value) throws Exception {
        Jedis cli = null;
        boolean isBroken = false;
        try {
            cli = getResource();
            return cli.hincrBy(key, field, value);
        } catch (JedisConnectionException jce) {
            isBroken = true;
            throw jce;
        } catch (Exception e) {
            LOGGER.log( Level.WARNING, "exception in srem", e );
            throw e;
        } finally {
            returnResource(cli, isBroken);
        }
    }
    
    @Override
    public long putIntoSortedSet(String key, Map<String, Double> map) throws Exception {
        Jedis cli = null;
        boolean isBroken = false;
        long changedKeys = 0;
        try {
        	cli = getResource();
        	changedKeys = cli.zadd(key, map);
        }
        catch (JedisException jce) {
        	isBroken = true;
            LOGGER.log(Level.WARNING, "{Redis Cluster} Connection error {0}", jce);
            return changedKeys;
        }
        catch (Exception e) {
            LOGGER.log(Level.WARNING, "{Redis Cluster}error in ismember from set {0} exception {1}",new Object[]{key,e});
            return changedKeys;
        }
        finally {
            returnResource(cli, isBroken);
        }
    	return changedKeys;
    }

	@Override
	public Set<Tuple> getFromSortedSet(String key, long start, long limit, boolean isAsc) {
		if(limit <= 0 || start < 0) {//NO I18N
			return null;
		}
		Jedis cli = null;
		boolean isBroken = false;
		Set<Tuple> set = null;
		try {
			cli = getResource();
			if(isAsc){
				set = cli.zrangeWithScores(key, start, (start + limit - 1));
			}else{
				set = cli.zrevrangeWithScores(key, start, (start + limit - 1));
			}
			
		}
		catch (JedisException jce) {
			isBroken = true;
			LOGGER.log(Level.WARNING, "{Redis Cluster} Connection error {0}",jce);//NO I18N
			return set;
		}
		catch (Exception e){
			LOGGER.log(Level.WARNING,"{Redis Cluster}error in ismember from set {0} exception {1}", new Object[] {key,e});//NO I18N
			return set;
		}
		finally{
			returnResource(cli, isBroken);
		}
		return set;
	}
	

	
	@Override
	public Long delFromSortedSet(String key, String value) {
		if(key == null || value == null) {//NO I18N
			return 0L;
		}
		Jedis cli = null;
		boolean isBroken = false;Long noOfaddedValues = 0L;
		try { 
			 cli = getResource();
			 noOfaddedValues = cli.zrem(key, value);
			
		}
		catch (JedisException jce) {
			isBroken = true;
			LOGGER.log(Level.WARNING, "{Redis Cluster} Connection error {0}",jce);//NO I18N
		}	
		catch (Exception e){
			LOGGER.log(Level.WARNING,"{Redis Cluster}error in ismember from set {0} exception {1}", new Object[] {key,e});//NO I18N
		}
		finally { 
			returnResource(cli, isBroken);
		}
		return noOfaddedValues;
	}

    @Override
    public boolean rpush(String name,  int expire, String ... values) throws Exception {
        Jedis cli = null;
        boolean isBroken = false;
        try {
            cli = getResource();
            cli.rpush(name, values);
            if(expire != -1) {
                cli.expire(name, expire);
            }
            return true;
        } 
        catch (JedisConnectionException jce) {
            isBroken = true;
            LOGGER.log(Level.WARNING, "{Redis Cluster} Connection error {0}", jce);//NO I18N
            return false;
        }
        catch (Exception e){
            LOGGER.log(Level.WARNING,"{Redis Cluster}error in rpush into list {0} exception {1}", new Object[]{name,e});//NO I18N
            throw e;
        }
        finally { 
			returnResource(cli, isBroken);
		}
    }

    @Override
    public List<String> lrange(String name, int offset, int limit) throws Exception {
        Jedis cli = null;
        boolean isBroken = false;
        try {
            cli = getResource();
            if(limit > 0) {
                limit = offset + limit - 1;
            }
            return cli.lrange(name, offset, limit);
        } 
        catch (JedisConnectionException jce) {
            isBroken = true;
            LOGGER.log(Level.WARNING, "{Redis Cluster} Connection error {0}", jce);//NO I18N
            return null;
        }
        catch (Exception e){
            LOGGER.log(Level.WARNING,"{Redis Cluster}error in lrange from list {0} exception {1}", new Object[]{name,e});//NO I18N
            throw e;
        }
        finally { 
			returnResource(cli, isBroken);
		}
        
    }

    @Override
    public boolean lrem(String name, int instances, String value) throws Exception {
        Jedis cli = null;
        boolean isBroken = false;
        try {
            cli = getResource();
            cli.lrem(name, instances, value);
            return true;
        } 
        catch (JedisConnectionException jce) {
            isBroken = true;
            LOGGER.log(Level.WARNING, "{Redis Cluster} Connection error {0}", jce);//NO I18N
            return false;
        }
        catch (Exception e){
            LOGGER.log(Level.WARNING,"{Redis Cluster}error in rpush into list {0} exception {1}", new Object[]{name,e});//NO I18N
            throw e;
        }
        finally { 
            returnResource(cli, isBroken);
        }
    }
   
}
