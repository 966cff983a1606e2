package com.zoho.resource.redis;

import static com.zoho.resource.redis.JedisPoolUtil.Pools.DATA_POOL;
import static com.zoho.resource.redis.JedisPoolUtil.Pools.META_POOL;

import com.google.protobuf.Message;
import com.zoho.resource.RESTRepresentation;
import com.zoho.resource.RepresentationProto;
import com.zoho.resource.ResourceException;
import com.zoho.resource.ResourceMetaDataUtil;
import com.zoho.resource.ResourceProto.ResourceMetaData;
import com.zoho.resource.Transferer.Method;
import com.zoho.resource.URI;
import com.zoho.resource.cluster.AbstractClusterTransferer;
import com.zoho.resource.cluster.ClusterPipeline;
import com.zoho.resource.cluster.Node;
import com.zoho.resource.cluster.RedisNode;
import com.zoho.resource.internal.StorageTransferer;
import com.zoho.resource.util.RESTConstants;
import com.zoho.resource.util.RESTUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClusterTransferer extends AbstractClusterTransferer {

    public static final String HIT_FROM = "REDICACHECLUSTER";
	private static final String ID_HEADER = "ZRCID"; // No I18N
	private static final String DATA_HEADER = "ZRCDT"; // NO I18N
	private static final String COUNT_HEADER ="ZRCCT" ;// No I18N
	private static final String SHA_RUN_KEY = "SHA_KEY"; // NO I18N
	
	private static final Logger LOGGER = Logger.getLogger(ClusterTransferer.class.getName());

    /**
     * Checks if a resource type is enabled for caching in the cluster. Returns false if the URI has no REST
     * properties or if the resource type is not whitelisted.
     *
     * @param uri the URI to check
     * @return true if the resource type is enabled for caching, false otherwise
     */
	public static boolean isWhiteListed(URI uri){
			return uri.getRESTProperties() != null && uri.getRESTProperties().isWhiteListedResource(uri.getResourceType());
		}
	
	@Override
	public RESTRepresentation handleFetchOrPopulate(URI uri,Message representation) {

		RESTRepresentation output = null;
		
		// The sha keys the runkey lookup, the data-node choice and the per-URI lock, so every step
		// below must use this same value.
		String sha = SHA5(uri,null);
		try {
			output = performOptimisticLocking(uri, sha, representation);
			if(output == null) { //No cached result, fetch from the DB
				output = uri.getRESTProperties().getLocalTransferer().transfer(uri, Method.GET, representation);
				int responseCode = output.getPBROrBuilder().getHttpResponseCode();
				if(isCacheable(responseCode)) {
					if(!isExcludedResource(uri,output)) {
						populateURICache(uri, output, sha);
						// A request that was canonicalized is also cached under its original form,
						// with its own sha, so both spellings hit the same data.
						if(uri.getAttribute("X-Uncanonicalized-URI") != null) {
							URI uncanonicalizedURI = (URI) uri.getAttribute("X-Uncanonicalized-URI");
							populateURICache(uncanonicalizedURI, output, SHA5(uncanonicalizedURI,null));
						}
					}
				}
				// Counted as a miss whether or not the DB result was cacheable.
				auditMiss(uri);
			}
			else {
				if(!isExcludedResource(uri,output)) {
					// Comparing against the DB is skipped when the caller asked for the Redis
					// result as is.
					if(!"true".equals(uri.getHeader("X-Return-Redis"))       && uri.getRESTProperties().isCompareRedisWithDBEnabled()) {
						output = verifyMemCacheResult(uri,Method.GET, representation,output, sha);
					}
				auditHit(uri);}
				else //Excluded resource, fetch from the DB
				{
					output = uri.getRESTProperties().getLocalTransferer().transfer(uri, Method.GET, representation);
				}
			}
		}catch(Exception e) {
			LOGGER.log(Level.INFO, null, e);
			try {
				// fall back to the DB so the request does not fail when the cache is unreachable
			    output = uri.getRESTProperties().getLocalTransferer().transfer(uri, Method.GET, representation);
				return output;
			}catch(Exception re) {
				// If the DB fallback also fails, output is still the value set before the first
				// exception, or a new one for the error when that was null.
				if(output == null) {
					output = new RESTRepresentation(RepresentationProto.PBRepresentation.newBuilder().setResourceType(uri.getResourceType()).setHitFrom("DB"));
				}
				StorageTransferer.handleException(uri, representation, output.getPbrBuilder(), e);
				return output;
			}
	
		}
		finally {
			// Runs on every path, including the DB fallback and excluded resources, so a lock
			// taken during optimistic locking is never left held.
			unLockURI(sha);
		}
		
		return output;
	}
	
	
    /**
     * Convenience overload that derives the sha with no agent version, matching the key used by
     * handleFetchOrPopulate.
     */
    public static void populateURICache(URI uri, RESTRepresentation output) throws Exception {
    	String sha = SHA5(uri,null);
    	populateURICache(uri,output,sha);
    }

	
    /**
     * Populates the Redis cache for a given URI and its associated resources.
     * 
     * Root identifiers are taken from the representation. A runkey is looked up for the URI sha, or generated
     * as a sequential number, and stored together with the first root identifier.
     * 
     * For each root identifier, the runkey is added to the meta sets of every data and id resource involved,
     * so that the cached entry can later be cleared selectively. The data (or the total count for count
     * requests) is stored in the hash of the root resource under the runkey.
     * 
     * Nothing further is cached once a root identifier is excluded from Redis.
     *
     * @param uri    The URI containing root resource and query parameters used for caching
     * @param output The representation object containing the data to be cached
     * @param uriSha The SHA hash of the URI
     * @throws Exception If cache population fails
     */
	public static void populateURICache(URI uri, RESTRepresentation output,String uriSha) throws Exception {
		
		TreeSet<String> idSet = getIDResourcesSet(uri);
		TreeSet<String> dataSet = getDataResourcesSet(uri,idSet);
		String runKey = null;
		
		List<String> rootIdentifiers = getAllRootIdentifiersFromRepresentation(uri,output);
		
		String header = uri.getHeader(RESTConstants.HTTPHeader.START_TIME);
		if(output.getPbrBuilder() != null && header != null && !"".equals(header)) {
			// The header is parsed as a long in milliseconds, like the clock; a non-numeric header
			// throws here.
			int timeTaken = (int) (System.currentTimeMillis() - Long.parseLong(header));
			output.getPbrBuilder().setHitFrom("DB").setTimeTaken(timeTaken);
		}

		if(rootIdentifiers != null && rootIdentifiers.size()>0){
			TreeSet<String> aggrSet = new TreeSet<String>();
		
			try {
			    RedisNode dataNode = getRedisNode(DATA_POOL,uriSha);
				String hash = getHashName(uri);
				// The interned sha serializes runkey creation for the same URI within this JVM
				// only, so two local threads do not both INCR a new runkey for one sha.
				synchronized (uriSha.intern()) {
					runKey = getOrGenerateRunkey(uri, uriSha, rootIdentifiers);
				}
				for (String root : rootIdentifiers) {
					// Returning here skips the hset below, so roots before an excluded one may
					// already have the runkey in their meta sets with no data stored under it.
					if(uri.getRESTProperties().isExcludedFromRedis(root)) {
						//Root is excluded from Redis, nothing is cached
						return;
					}

					for (String resourceName : dataSet) {
						ResourceMetaData rmd = ResourceMetaDataUtil.getInstance(resourceName);
						String key = computeKey(uri.getRootResource(),root, rmd.getTableName(), true,uri.isCount());
						// Meta keys carry the data node name as a suffix, so clearance can find
						// which data node holds the hash entry to delete.
						aggrSet.add(key+"@"+dataNode.getNodeName());
					}

						for (String resourceName : idSet) {
							ResourceMetaData rmd = ResourceMetaDataUtil.getInstance(resourceName);
							String key = computeKey(uri.getRootResource(),root, rmd.getTableName(), false,uri.isCount());
							aggrSet.add(key+"@"+dataNode.getNodeName());
						}

						{
							RedisNode metaNode = getRedisNode(META_POOL,root); 
							ClusterPipeline pipe = metaNode.openPipeLine();
							try {
								for (String metaKey : aggrSet) {
									pipe.sadd(metaKey, runKey);
								}
							}finally {
								// The pipeline is committed even if an sadd throws, so queued
								// commands are flushed rather than dropped.
								pipe.commitPipeline();
							}
						}
						
					}
			

				if(uri.isCount()){
					// Only the first root identifier names the hash; count requests store the
					// total count as text, other requests the serialized representation.
					dataNode.hset(hash + rootIdentifiers.get(0),runKey,output.getPBROrBuilder().getTotalCount()+"");
				}
				else {
					dataNode.hset((hash + rootIdentifiers.get(0)).getBytes(),runKey.getBytes(),output.build().toByteArray());
				}
				
			} catch(Exception e) {
				LOGGER.log(Level.WARNING, "Cache Population failed ", e);
			}

			
		}
	}


    /**
     * Returns null if any Redis call fails, since the exception is only logged.
     */
    private static String getOrGenerateRunkey(URI uri, String uriSha, List<String> rootIdentifiers) {
		Map<String,String> runkeyMap = null;
		String runKey = null;
    	try {
    		runkeyMap = getRedisNode(DATA_POOL,uriSha).hgetall(uriSha);
    		if(runkeyMap.isEmpty()) {
    			// A single global counter hands out runkeys, so each new sha gets a fresh field
    			// name in the root hash, e.g. 41 then 42.
    			long runkey = getRedisNode(DATA_POOL,uriSha).incr(SHA_RUN_KEY);
				runKey = runkey + "";
    			if (LOGGER.isLoggable(Level.FINE)) {
					LOGGER.log(Level.FINE, "RUNKEY {0} URI {1} SHA {2}" , new Object[]{runKey,uri,uriSha});
				}
				HashMap<String, String> tmpMap = new HashMap<>();
				tmpMap.put("runkey", ""+runKey);
				tmpMap.put("rootid", rootIdentifiers.get(0));
				getRedisNode(DATA_POOL,uriSha).hmset(uriSha, tmpMap);
			}else {
				// For system resources a changed root id switches the runkey to the new root id
				// itself, and the URI is flagged so clearance flushes the whole root.
				if (isSystemResource(uri) && !rootIdentifiers.contains(runkeyMap.get("rootid"))) {
				    //Stored root id no longer matches, mark the root id change and use the new root id as runkey
                    uri.setRootIdChange(true);
                    getRedisNode(DATA_POOL,uriSha).hset(uriSha, "rootid", rootIdentifiers.get(0));
					runKey = rootIdentifiers.get(0) + "";
				} else {
					runKey = runkeyMap.get("runkey") + "";
				}
			}
		}catch (Exception e) {
			LOGGER.log(Level.WARNING, "Redis data exception RUNKEY {0} URI {1} SHA {2} ROOTID {3} " , new Object[]{runKey,uri,uriSha,rootIdentifiers.get(0)});
    	}
    	return runKey;
	}


	/**
	 * Handles cache clearing based on the resource state within a URI. Data and count caches are always cleared.
	 * The id cache is cleared as well when the id or rootIdentifier has changed or messages were deleted.
	 *
	 * @param uri The URI representing the resource state to check for identifier changes
	 * @throws Exception if there's an error during cache clearing operations
	 */
    @Override
	public void handleClearance(URI uri) throws Exception{
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.log(Level.FINE, "ClusterTransferer handleClearance has been called with uri : {0}", new Object[]{uri});
		}
		// Data and count entries are always cleared; id entries only when identifiers changed or
		// messages were deleted.
		clearCache(uri, true, false);
		clearCache(uri, false, true);
		//clearing id too if rootIdentifier or id is changed or messages were deleted
		if (!uri.isIdentifierChanged() && !uri.isrootIdentifierChanged() && uri.getDeletedMessages() == null) {
		        if (LOGGER.isLoggable(Level.FINE)) {
					LOGGER.log(Level.FINE, "Clearing Data alone for the URI {0}", uri);
				}
		} else {
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.log(Level.FINE, "Cleared Data and ID for the URI {0}", uri);
			}
			clearCache(uri,false, false);
		}
	}

    /**
     * Clears Redis cache entries for a given URI.
     * 
     * This method performs two distinct cache clearing strategies based on the rootIdChange flag:
     * 
     * 1. Complete root cache flush: When the root id has changed, it deletes the root resource hash of every
     *    root identifier on all data nodes and deletes the meta keys of all tables for those root identifiers.
     *    
     * 2. Selective cache clearing: Otherwise it performs targeted cache clearing:
     *    - Identifies all resource types affected by the current operation
     *    - For each root identifier, generates metadata keys based on resource type and the isData/isCount flags
     *    - Retrieves all runkeys associated with these metadata keys
     *    - Removes these runkeys from the appropriate data hashes
     *    - Deletes the metadata keys from Redis
     *    - Logs a severe message if the number of metadata keys or runkeys exceeds 1000
     * 
     * @param uri The URI containing root resource information and modified messages
     * @param isData If true, clears data cache entries; if false, clears ID cache entries
     * @param isCount If true, clears count cache entries
     * @throws Exception if cache clearing operations fail
     */
    private static void clearCache(URI uri,boolean isData,boolean isCount) throws Exception {

		try {
			List<String> rootIdentifiersUsingUri = getAllRootIdentifiers(uri);

			if (rootIdentifiersUsingUri != null ) {

			String hash = getHashName(uri);
			// A root id change drops the whole root hash on every data node plus the meta keys for
			// every table, since runkeys of the old root cannot be traced selectively.
			if (isRootIdChanged(uri)) {
				try {

					for (String rootIdentifier : rootIdentifiersUsingUri) {
						for(Node node:JedisPoolUtil.getAllNodes(DATA_POOL)) {
							((RedisNode)node).del(hash + rootIdentifier);
						}

						RedisNode metaNode = getRedisNode(META_POOL,rootIdentifier);
						ArrayList<String> keysTodel = new ArrayList<String>();
						for (String tabname : ResourceMetaDataUtil.getAllTableNames()) {
							for(Node node:JedisPoolUtil.getAllNodes(DATA_POOL)) {
								// Each table gets one meta key per data node, matching the
								// node-name suffix added when caching.
								keysTodel.add(computeKey(uri.getRootResource(),rootIdentifier, tabname,isData,isCount)+ "@" + node.getNodeName());
							}
						}
						metaNode.del(keysTodel.toArray(new String[keysTodel.size()]));
						if (uri.getRESTProperties() != null && (Boolean)uri.getRESTProperties().getRuntimeConfig("cluster.stats.enabled",false)) {
								RedisStats.getInstance("CLEARANCE_TRACKER")	.increment("rootIdFlush").increment("rootIdFlush_" + uri.getResourceType() + "_" + (rootIdentifiersUsingUri.size() > 0 ? rootIdentifiersUsingUri.get(0) : "norootid"));
							}

					}

				} catch (Exception je) {
					LOGGER.log(Level.WARNING, "error in clearing " + getHashName(uri), je);
				}
			} else {
				long start = System.currentTimeMillis();
				// Keyed by meta key so a key produced by several resources is read only once.
				HashMap<String, String> metaKeys = new HashMap<String, String>(); //metakey => rootIdentifier
				HashMap<String, ArrayList<String>> keysTodel = new HashMap<String, ArrayList<String>>(); //metanodename => listtodel

				TreeSet<String> resources = new TreeSet<String>();
				resources.add(uri.getResourceType());
				if(uri.getAllModifiedMessages() != null) {
					for(Message m:uri.getAllModifiedMessages()) {
						String rType = URI.getResourceType(m);
						// Resource types are compared ignoring case, so a modified message of the
						// URI's own type adds nothing.
						if(rType != null && !rType.equalsIgnoreCase(uri.getResourceType())){
							resources.add(rType);
						}
					}
					if(resources.size() > 1 && (Boolean)uri.getRESTProperties().getRuntimeConfig("debug.multi.root",false)) {
						LOGGER.log(Level.WARNING, "this uri {0} has more than 1 resource ie. {1}", new Object[]{uri,resources});
					}
				}
				
				try {
					
					for(String rName:resources) {
						for (String rootIdentifer : rootIdentifiersUsingUri) {
						String tableName = ResourceMetaDataUtil.getInstance(rName).getTableName();
						String metakey = computeKey(uri.getRootResource(),rootIdentifer, tableName, isData,isCount);
						metaKeys.put(metakey, rootIdentifer);
						}
					}

					if (metaKeys.size() > 1000) { // each metakey costs SMEMBERS calls, log large counts for review
						LOGGER.log(Level.SEVERE, "IAM3 Redis metakeys count is "+metaKeys.size()+" for "+uri);
					}

					for (Entry<String, String> metakey : metaKeys.entrySet()) {
						// The meta node is chosen by root identifier, the same key used when the
						// set was filled.
						Node metaNode = JedisPoolUtil.getCorrectNode(META_POOL, metakey.getValue());
						for (Node node : JedisPoolUtil.getAllNodes(DATA_POOL)) {
							String key = metakey.getKey() + "@" + node.getNodeName();
							Set<String> smembers = ((RedisNode) metaNode).smembers(key);
							if (smembers != null && !smembers.isEmpty()) {

								if (smembers.size() > 1000) {
									LOGGER.log(Level.SEVERE, "IAM3 Redis Runkeys count is " + smembers.size() + " for " + uri);
								}
								
								((RedisNode)node).hdel(hash+metakey.getValue(), smembers.toArray(new String[smembers.size()]));
								if(!keysTodel.containsKey(metaNode.getNodeName())) {
									keysTodel.put(metaNode.getNodeName(), new ArrayList<String>());
								}
								keysTodel.get(metaNode.getNodeName()).add(key);
							}
						}
					}
					for(String nodeName:keysTodel.keySet()) {
						ArrayList<String> listToDel = keysTodel.get(nodeName);
						if(listToDel.size() > 0) {
							((RedisNode)JedisPoolUtil.getNode(META_POOL, nodeName)).del(listToDel.toArray(new String[listToDel.size()]));
						}
					}

					if (uri.getRESTProperties() != null && (Boolean) uri.getRESTProperties().getRuntimeConfig("cluster.stats.enabled", false)) {
						RedisStats.getInstance("CLEARANCE_TRACKER").increment("cacheFlush").increment("cacheFlush_" + uri.getResourceType());
					}
				} catch (Exception e) {
					LOGGER.log(Level.INFO, "Error in the clearing the meta cache URI : {0}, timeTaken {1}"
							, new Object[]{uri, (System.currentTimeMillis() - start)});
				}
			}
		}
		}catch(Exception e) {
			LOGGER.log(Level.WARNING, "Error in clearing keys for uri "+uri.toLocalString(), e );		
		}
	}
	
	public static RESTRepresentation handleGET(URI uri,Message representation, String agentVersion){

		RESTRepresentation output = null;
		String sha = SHA5(uri,agentVersion);
		byte[] cachedPbr = null;
		try {
			cachedPbr = getDataFromCache(sha,uri);
			if(cachedPbr != null) {
				Long count = -1L;
				// A count request whose cached bytes do not parse as a number is treated as a data
				// representation instead.
				if(uri.isCount() && (count = RESTUtil.getLong(new String(cachedPbr))) != -1) {
					output = buildCountRepresentation(uri,count,HIT_FROM);
				}else {
					output = buildDataRepresentation(uri,cachedPbr,HIT_FROM);
				}
			}
		}catch (Exception e) {
			LOGGER.log(Level.INFO, null, e);
		}
		// Exclusion is checked after the cache read, so an excluded resource always returns null
		// and counts as a miss.
		if(isExcludedResource(uri,output)) {
			output = null;
		}
		return output;
	}
	
	private static byte[] getDataFromCache(String sha,URI uri){
	    byte[] output = null;
	    try{            
	        // The loaded runkeyGet script is called with two keys: the URI sha and the root hash
	        // name prefix.
	        output = (byte[])getRedisNode(DATA_POOL,sha).evalSHA("runkeyGet", 2 , sha.getBytes(), getHashName(uri).getBytes());
	    }catch (Exception e) {
	        LOGGER.log(Level.WARNING, "Error in evaluating lua get script",e);
	    }
	    return output;
	}
	
	public static boolean isSystemResource(URI uri) {
		// Throws if the URI has no resource space.
		return uri.getResourceSpace().equalsIgnoreCase("system");
	}
	
	/**
     * Computes the meta key used in the cluster:
     * {@code <prefix>_<rootIdentifierName>_<rootIdentifierValue>_<tableName>}, where the prefix marks
     * count, data or id entries.
     */
    private static String computeKey(String rootIdentiferName,String rootIdentifierValue, String tableName,boolean isData,boolean isCount) {
    	String key = null;
    	if(isCount) {
    		key = COUNT_HEADER + "_" + rootIdentiferName + "_" + rootIdentifierValue + "_" + tableName;
    	}
    	else if(isData) {
    		key = DATA_HEADER + "_" + rootIdentiferName + "_" + rootIdentifierValue + "_" + tableName;
    	}
    	else {
    		key = ID_HEADER + "_" + rootIdentiferName + "_" + rootIdentifierValue + "_" + tableName;
    	}
        return key;
    }
    
	public static String getHashName(URI uri) {
		// The hash name is the root resource plus an underscore; callers append the root
		// identifier, e.g. "user_" + "42".
		return uri.getRootResource() + "_";
	}
	
	public static RedisNode getRedisNode(JedisPoolUtil.Pools pool,String key) {
		return (RedisNode)JedisPoolUtil.getCorrectNode(pool, key);
	}

	@Override
	public RESTRepresentation doGET(URI uri,Message representation) throws ResourceException {
		// getRESTProperties is dereferenced here before the null check below.
		RESTRepresentation output = handleGET(uri,representation,uri.getRESTProperties().getRedisKeyVersion());
		if(uri.getRESTProperties() != null) {
			if(output != null) {
				RedisStats.getInstance("IAM3-Server_AgentCache").increment("HIT");				
			}else {
				RedisStats.getInstance("IAM3-Server_AgentCache").increment("MISS");				
			}
		}
		return output;
	}
	
	/**
     * Generates the Redis key set names for a given URI.
     * 
     * This method retrieves the data and id keys associated with a URI by:
     * 1. Determining all root identifiers from the URI's response
     * 2. Getting all resource types involved in the URI operation
     * 3. Generating set names using the computeKey method for each combination
     * 
     * The resulting strings name the Redis sets for cached data and ids. They are used to
     * display the keys in the admin page.
     * 
     * @param uri The URI for which to generate cache set names
     * @return A list of Redis key set names associated with the URI
     */
    public static ArrayList<String> getSets(URI uri) {
    	ArrayList<String> sets = new ArrayList<String>();
		TreeSet<String> idSet = getIDResourcesSet(uri);
		TreeSet<String> dataSet = getDataResourcesSet(uri,idSet);
		
		List<String> rootIdentifiers = null;
					// rootIdentifiers is always null here, so the keys always come from the URI's
					// response.
					if(rootIdentifiers == null || rootIdentifiers.isEmpty()) {
						RESTRepresentation output = null;
						try {
							output = uri._getResponse();
						} catch (Exception e) {
							LOGGER.log(Level.WARNING, "Error in populating messages for use in generating keys to be displayed in admin page",e);
						}
						rootIdentifiers = getAllRootIdentifiersFromRepresentation(uri,output);
					}
		if(rootIdentifiers != null && rootIdentifiers.size()>0){
			for (String root : rootIdentifiers) {

				for (String resourceName : dataSet) {
					String tableName = ResourceMetaDataUtil.getInstance(resourceName).getTableName();
					String key = computeKey(uri.getRootResource(),root, tableName, true,false);
						if(!sets.contains(key)) {
							sets.add(key);
						}
					}

				for (String resourceName : idSet) {
					String tableName = ResourceMetaDataUtil.getInstance(resourceName).getTableName();
					String key = computeKey(uri.getRootResource(),root, tableName, false,false);
						if(!sets.contains(key)) {
							sets.add(key);
						}
					}
				}
			}
		return sets;
	}
}
