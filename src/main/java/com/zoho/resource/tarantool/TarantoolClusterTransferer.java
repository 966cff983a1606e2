/*
 * Caches REST GET responses in Tarantool, using a data pool addressed by the URI's SHA5 and a meta
 * pool addressed by root identifier. A read goes through getDataFromCache, which returns the
 * stored bytes or, on a miss, leaves a run key and an insert-or-update flag in thread-local
 * storage. handleFetchOrPopulate then fetches from the local transferer, and handlePopulation
 * consumes those thread-locals to write meta index rows before the data row. Clearance reads run
 * keys from the meta rows and asks each data node to drop them, or, when a root identifier
 * changed, writes invalidation rows to every node. Meta key names are turned into real space names
 * through a mapping space that is loaded once into a static map.
 */
package com.zoho.resource.tarantool;

import com.google.protobuf.Message;
import com.zoho.resource.RESTRepresentation;
import com.zoho.resource.ResourceException;
import com.zoho.resource.ResourceMetaDataUtil;
import com.zoho.resource.ResourceProto;
import com.zoho.resource.Transferer;
import com.zoho.resource.URI;
import com.zoho.resource.cluster.AbstractClusterTransferer;
import com.zoho.resource.cluster.Node;
import com.zoho.resource.cluster.TarantoolNode;
import com.zoho.resource.redis.JedisPoolUtil;
import com.zoho.resource.redis.RedisStats;
import com.zoho.resource.util.RESTConstants;
import com.zoho.resource.util.RESTUtil;
import com.zoho.resource.util.ThreadLocalObjects;
import com.zoho.sas.pool.TResultSet;
import com.zoho.sas.pool.TRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.tarantool.TarantoolException;

public class TarantoolClusterTransferer extends AbstractClusterTransferer {

	public final static String HIT_FROM = "TARANTOOLCLUSTER";
	/**
	 * Marker payload returned by the data lookup for an entry whose data was cleared but whose run
	 * key still exists.
	 */
	private static final byte[] NIL_BYTES = "nil".getBytes();
	private static final Logger LOGGER = Logger.getLogger(TarantoolClusterTransferer.class.getName());
	/**
	 * Set only after the mapping space has been fully read into spaceMapping; until then every
	 * resolve call retries the load.
	 */
	private static boolean isMapInited = false;
	/**
	 * Maps a full meta key name (mapping row field 1) to the actual space name (field 0); shared
	 * by all instances.
	 */
	private static HashMap<String,String> spaceMapping = new HashMap<>();
	private static final String IAM3_DATA = "iam3_data";
	private static final String SPACE_MAPPING = "mapping";
	private static final String IAM3_COUNTERS = "iam_counters";
	private static final String IAM3_NORMAL_CLEARANCE_FN = "box.iam_clear_normal";
	
	private static final String IAM3_META_CLEARANCE_SPACE = "invalidation_space";
	private static final String IAM3_META_ALL_CLEARANCE_SPACE = "invalidateall_space";
	private static final String IAM3_DATA_GET_DATA = "box.iam3_data_getData";
	private static final String IAM3_DATA_OP_KEY = "tt_data_upsert";
	private static final String IAM3_RUNKEY = "tt_runkey";
	private static final String IAM3_DATA_CLEARANCE_SPACE = "data_invalidation_space";	
	private static final String PRIMARY_INDEX = "primary";
	
	@Override
	public RESTRepresentation doGET(URI uri, Message representation) throws ResourceException {
		// Read-only lookup: a null result means a miss, and population is left to
		// handleFetchOrPopulate.
		RESTRepresentation output = null;
		String sha = SHA5(uri, null);
		byte[] cachedPbr = null;
		try {
			cachedPbr = this.getDataFromCache(sha, uri);
			if (cachedPbr != null) {
				Long count = -1L;
				// Count entries are stored as decimal text, so a cached total of 42 comes back as
				// the bytes "42"; if getLong yields -1 the bytes are treated as a full
				// representation instead.
				if (uri.isCount() && (count = RESTUtil.getLong(new String(cachedPbr))) != -1L) {
					output = buildCountRepresentation(uri, count, HIT_FROM);
				} else {
					output = buildDataRepresentation(uri, cachedPbr, HIT_FROM);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, null, e);
		}
		// Excluded resources are never served from cache, even when a stored entry was found.
		if (isExcludedResource(uri, output)) {
			output = null;
		}
		return output;

	}
	

	@Override
	public RESTRepresentation handleFetchOrPopulate(URI uri, Message representation) throws ResourceException {
		RESTRepresentation output = null;
		String sha = SHA5(uri, null);
		try {
			// A null from performOptimisticLocking means nothing usable was cached, so the request
			// goes to the local transferer.
			output = performOptimisticLocking( uri, sha, representation);
			if (output == null) {
				output = uri.getRESTProperties().getLocalTransferer().transfer(uri, Transferer.Method.GET, representation);
				int responseCode = output.getPBROrBuilder().getHttpResponseCode();
				// Only cacheable response codes are stored, but the miss is audited whatever the
				// code.
				if (isCacheable(responseCode)) {
					if (!isExcludedResource(uri, output)) {
						this.handlePopulation( uri, output, sha);
						// The same output is also stored under the SHA5 of the uncanonicalized
						// URI, so either form of the URI hits later.
						if (uri.getAttribute("X-Uncanonicalized-URI") != null) {
							URI uncanonicalizedURI = (URI) uri.getAttribute("X-Uncanonicalized-URI");
							this.handlePopulation( uncanonicalizedURI, output, SHA5(uncanonicalizedURI, null));
						}
					}
				}
				this.auditMiss(uri);
			} else {
				if (!isExcludedResource(uri, output)) {
					this.auditHit(uri);
				} else {
					// A cached output that turns out to be excluded is discarded and fetched fresh
					// from the local transferer.
					output = uri.getRESTProperties().getLocalTransferer().transfer(uri, Transferer.Method.GET, representation);
				}
			}
		} catch (Exception e) {
			// Failures are only logged; the caller may then receive null or a result that was not
			// cached.
			LOGGER.log(Level.INFO, null, e);
		}
		return output;
	}

	@Override
	public void handleClearance(URI uri) throws Exception {
		String sha = SHA5(uri, null);
		LOGGER.log(Level.INFO, "Clearance called for URI :" + uri + " SHA :" + sha);
		// Data keys and count keys are always cleared; computeKey gives isCount precedence, so the
		// second call targets count keys.
		clearCache(uri,true,false);
		clearCache(uri,false,true);
		if (uri.isIdentifierChanged() || uri.isrootIdentifierChanged() || uri.getDeletedMessages() != null) {
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.log(Level.FINE, "Cleared Data and ID for the URI {0}", uri);
			}
			// Identifier keys (isData and isCount both false) are cleared only when identifiers
			// changed or messages were deleted.
			clearCache(uri,false,false);
		} else {
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.log(Level.FINE, "Clearing Data alone for the URI {0}", uri);
			}
		}
	}
	
	public void handlePopulation(URI uri, RESTRepresentation output, String sha) {
		com.zoho.logs.logclient.Tracker.traceTime("Before Populating data into Tarantool");
		TreeSet<String> idSet = null, dataSet = null;
		String runKey = null;
		idSet = this.getIDResourcesSet(uri);
		dataSet = this.getDataResourcesSet(uri, idSet);
		List<String> rootIdentifiers = this.getAllRootIdentifiersFromRepresentation(uri, output);
		String header = uri.getHeader(RESTConstants.HTTPHeader.START_TIME);
		// Start time is epoch millis, so a header of 1000 read at 1250 records a time taken of 250
		// ms.
		if (output.getPbrBuilder() != null && header != null && !"".equals(header)) {
			int timeTaken = (int) (System.currentTimeMillis() - Long.parseLong(header));
			output.getPbrBuilder().setHitFrom("DB").setTimeTaken(timeTaken);
		}
		if (rootIdentifiers != null && rootIdentifiers.size() > 0) {
			TarantoolNode metaNode;
			TreeSet<String> aggrSet = new TreeSet<>();
			try {
				TarantoolNode dataNode = getNode(JedisPoolUtil.Pools.DATA_POOL_TT,sha);
				
				//get or generate runkey before meta population
				synchronized (sha.intern()) {
					// A run key left by getDataFromCache is reused so that meta rows point at the
					// existing data entry; otherwise a new one is generated.
					runKey = (ThreadLocalObjects.getThreadLocal(IAM3_RUNKEY) == null) ? this.getOrGenerateRunkey(uri, sha, rootIdentifiers) : (String) (ThreadLocalObjects.getThreadLocal(IAM3_RUNKEY));
					// Cleared so that the next request on this thread does not pick up this run
					// key.
					ThreadLocalObjects.addToThreadLocal(IAM3_RUNKEY, null);
				}
				
				//Populate meta DB as well.
				for(String root : rootIdentifiers){
		
					if (uri.getRESTProperties().isExcludedFromRedis(root)) {
						// Returns from the whole method, so no data row is written for this
						// request.
						return;
					}
					
					for(String resourceName : dataSet){
						ResourceProto.ResourceMetaData rmd = ResourceMetaDataUtil.getInstance(resourceName);
						String key = computeKey(uri.getRootResource(), rmd.getTableName(), true, uri.isCount());
						// The "@" plus data node name suffix matches the format clearCache builds,
						// letting clearance find which data node holds each run key.
						aggrSet.add(key + "@" + dataNode.getNodeName());
					}
		
					for(String resourceName : idSet){
						ResourceProto.ResourceMetaData rmd = ResourceMetaDataUtil.getInstance(resourceName);
						String key = computeKey(uri.getRootResource(), rmd.getTableName(), false, uri.isCount());
						aggrSet.add(key + "@" + dataNode.getNodeName());
					}
		
					metaNode = getNode(JedisPoolUtil.Pools.META_POOL_TT,root);
					long timestamp = System.currentTimeMillis();
					for(String metaKey : aggrSet)
						metaNode.upsertDirect(resolvePseudoSpaceMapping(metaKey), Arrays.asList(root, runKey), Arrays.asList(root, runKey, timestamp));
					
				}
				
				//Populate data DB after meta have been generated.
				Boolean insertData = (ThreadLocalObjects.getThreadLocal(IAM3_DATA_OP_KEY) == null) ? true : (Boolean) ThreadLocalObjects.getThreadLocal(IAM3_DATA_OP_KEY);
				long timestamp = System.currentTimeMillis();
				if (uri.isCount()) {
					if (insertData)
                        dataNode.insert(IAM3_DATA, Arrays.asList(sha, runKey, rootIdentifiers.get(0), uri.getRootResource(), String.valueOf(output.getPBROrBuilder().getTotalCount()).getBytes(),timestamp));                           
					else 
                        dataNode.update(IAM3_DATA, Arrays.asList(sha, uri.getRootResource()), 4, String.valueOf(output.getPBROrBuilder().getTotalCount()).getBytes(), 5, timestamp);
					
				} else {
					if (insertData)
						dataNode.insert(IAM3_DATA, Arrays.asList(sha, runKey, rootIdentifiers.get(0), uri.getRootResource(), output.build().toByteArray(), timestamp));                
					else 
						dataNode.update(IAM3_DATA, Arrays.asList(sha, uri.getRootResource()), 4, output.build().toByteArray(), 5, timestamp);					
				}
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Cache Population failed ", e);
			}
		}
		com.zoho.logs.logclient.Tracker.traceTime("After Populating data into Tarantool");
	}
	
	private byte[] getDataFromCache(String sha, URI uri) {
		com.zoho.logs.logclient.Tracker.traceTime("Before getting data from Tarantool");
		byte[] cachedPbr = null;
		LOGGER.log(Level.FINE, "GetData Called for URI SHA: " + sha);
		try {
			TRow row = null;
			TarantoolNode node = getNode(JedisPoolUtil.Pools.DATA_POOL_TT,sha);
			// The server-side function is called with the SHA and root resource; row field 0 is
			// the payload and field 1 the run key.
			TResultSet result = node.call(IAM3_DATA_GET_DATA, sha, uri.getRootResource());
			if(result != null && result.hasNext()){
				row = result.next();
				cachedPbr = row.getBytes(0);
			}
			// A "nil" payload means the data was cleared: remember its run key, switch population
			// to update mode and report a miss.
			if ((cachedPbr != null) && (cachedPbr.length == NIL_BYTES.length) && (Arrays.equals(cachedPbr, NIL_BYTES))) { // if it is a string "nil" then reuse the returned runkey and update the data entry
				ThreadLocalObjects.addToThreadLocal(IAM3_DATA_OP_KEY, (Boolean) false);
				Long runkey = Long.valueOf(row.getString(1));
				LOGGER.log(Level.FINE, "Tarantool Update in getData runkey:"+runkey);
				ThreadLocalObjects.addToThreadLocal(IAM3_RUNKEY, runkey + "");
				cachedPbr = null;
			} else if(result != null && cachedPbr == null && row.getFieldsCount() == 2){ //if only runkey has been returned, then create new data entry in Tarantool
				ThreadLocalObjects.addToThreadLocal(IAM3_DATA_OP_KEY, (Boolean) true);
				Long runkey = Long.valueOf(row.getFieldsAsList().get(1).toString());
                LOGGER.log(Level.FINE, "Tarantool Insert in getData runkey:"+runkey);
				ThreadLocalObjects.addToThreadLocal(IAM3_RUNKEY, runkey + "");
			} else if(result == null){
				LOGGER.log(Level.INFO, "Null List in Tarantool. URI:" + uri + " SHA:" + sha);
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "exception in getting data from cache. SHA" + sha + " URI:" + uri.getRootResource(), e);
		}
		com.zoho.logs.logclient.Tracker.traceTime("After getting data from Tarantool");
		return cachedPbr;
	}
	
	private void clearCache(URI uri, boolean isData, boolean isCount) throws Exception {
		com.zoho.logs.logclient.Tracker.traceTime("Before Clear data from Tarantool");
		try {
			List<String> rootIdentifiersUsingUri = getAllRootIdentifiers(uri);
			if (rootIdentifiersUsingUri != null) {
				TarantoolNode metaNode;
				// A root identifier change invalidates everything for the root, so rows are
				// written to every data node and every meta node instead of removing individual
				// run keys.
				if (isRootIdChanged(uri)) {
					try {
						String rootType = uri.getRootResource();
						long dtimestamp = System.currentTimeMillis();
						for (String rootIdentifier : rootIdentifiersUsingUri) {
                                for(Node dNode : getAllNodes(JedisPoolUtil.Pools.DATA_POOL_TT)){
                                    TarantoolNode dnode = (TarantoolNode)dNode;
                                    // Data invalidation rows are keyed by (root identifier, root
                                    // type) and stamped with one timestamp shared by all data
                                    // nodes.
                                    dnode.upsertDirect(IAM3_DATA_CLEARANCE_SPACE, Arrays.asList(rootIdentifier, rootType), Arrays.asList(rootIdentifier, rootType,dtimestamp));
                                }
                            for(Node mNode : getAllNodes(JedisPoolUtil.Pools.META_POOL_TT)){
                                TarantoolNode metaNode_ = (TarantoolNode)mNode;
                                long timestamp = System.currentTimeMillis();
                                // Meta invalidation rows carry a 0 field ahead of a timestamp
                                // taken per meta node.
                                metaNode_.upsertDirect(IAM3_META_ALL_CLEARANCE_SPACE, Arrays.asList(rootIdentifier, rootType), Arrays.asList(rootIdentifier, rootType, 0, timestamp));
                            }   
							if (uri.getRESTProperties() != null && (boolean) uri.getRESTProperties().getRuntimeConfig("cluster.stats.enabled", false)) {
								RedisStats.getInstance("CLEARANCE_TRACKER").increment("rootIdFlush").increment("rootIdFlush_" + uri.getResourceType() + "_" + (rootIdentifiersUsingUri.size() > 0 ? rootIdentifiersUsingUri.get(0) : "norootid"));
							}
							
						}
					} catch (Exception je) {
						LOGGER.log(Level.WARNING, "error in clearing for uri: " + uri, je);
					}
				} else {
					long start = System.currentTimeMillis();
					HashMap<String, ArrayList<String>> keysTodel = new HashMap<>();
					TreeSet<String> resources = new TreeSet<>();
					// The request's own resource type plus the distinct types of all modified
					// messages determine which tables' keys are cleared; the TreeSet removes
					// duplicates.
					resources.add(uri.getResourceType());
					if (uri.getAllModifiedMessages() != null) {
						for (Message m : uri.getAllModifiedMessages()) {
							String rType = URI.getResourceType(m);
							if (rType != null && !rType.equalsIgnoreCase(uri.getResourceType())) {
								resources.add(rType);
							}
						}
					}
					try {
						HashSet<String> metaKeys = new HashSet<>();
						for (String rName : resources) {
							String tableName = ResourceMetaDataUtil.getInstance(rName).getTableName();
							String metakey = computeKey(uri.getRootResource(), tableName, isData, isCount);
							// The trailing "@" is completed with each data node name below to form
							// the same space names handlePopulation writes.
							metaKeys.add(metakey + "@");
						}
						for (String rootid : rootIdentifiersUsingUri) {
							for (String metakey : metaKeys) {
								metaNode = getNode(JedisPoolUtil.Pools.META_POOL_TT,rootid);
								for (Node dataNode : JedisPoolUtil.getAllNodes(JedisPoolUtil.Pools.DATA_POOL_TT)) {
									// Reads all meta rows for this root in the node-specific
									// space; field 1 of each row is a run key on that data node.
									TResultSet smembers = metaNode.select(resolvePseudoSpaceMapping(metakey + dataNode.getNodeName()), PRIMARY_INDEX, rootid);
									if (smembers != null && smembers.hasNext()) {
										Set<String> runkeys = new HashSet<>();
										while(smembers.hasNext()){
	                                        TRow row = smembers.next();
	                                        runkeys.add(row.getString(1));
										}											
										((TarantoolNode)dataNode).call(IAM3_NORMAL_CLEARANCE_FN, Arrays.asList(runkeys.toArray(new String[runkeys.size()])));
										if (!keysTodel.containsKey(rootid)) {
											keysTodel.put(rootid, new ArrayList<String>());
										}
										// Remembers which meta spaces had entries so that only
										// those get a clearance row afterwards.
										keysTodel.get(rootid).add(metakey + dataNode.getNodeName());
									}
								}
							}
						}
						for (String rootID : keysTodel.keySet()) {
							metaNode = getNode(JedisPoolUtil.Pools.META_POOL_TT,rootID);
							for (String fullSpaceName : keysTodel.get(rootID)) {
								String space_id = resolvePseudoSpaceMapping(fullSpaceName);
								// Clearance rows use the time captured before the removals
								// started, keyed by (real space name, root identifier).
								metaNode.upsertDirect(IAM3_META_CLEARANCE_SPACE, Arrays.asList(space_id, rootID), Arrays.asList(space_id, rootID, 0, start));
							}
						}
						if (uri.getRESTProperties() != null && (boolean) uri.getRESTProperties().getRuntimeConfig("cluster.stats.enabled", false)) {
							RedisStats.getInstance("CLEARANCE_TRACKER").increment("cacheFlush").increment("cacheFlush_" + uri.getResourceType());
						}

					} catch (Exception e) {
						// Failure in this branch is logged without rethrowing, so handleClearance
						// still goes on to the next clearCache call.
						LOGGER.log(Level.INFO, "Error in the clearing the meta cache URI : {0}, timeTaken {1}", new Object[] { uri, (System.currentTimeMillis() - start) });
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Error in clearing keys for uri: " + uri, e);
		}
		com.zoho.logs.logclient.Tracker.traceTime("After Clear data from Tarantool");
	}
	
	// Resolves a full meta space name to its actual space, loading the mapping space once
	private String resolvePseudoSpaceMapping(String fullSpaceName){
		// Checked outside the lock so that the mapping space is not queried again once loaded; the
		// inner check stops a second load by a thread that waited.
		if(!isMapInited){
			synchronized (HIT_FROM) {
				try {
					if(!isMapInited){
						// The mapping space is read from the meta node chosen for the first key
						// resolved; any row with a null entry is skipped.
						TarantoolNode node = getNode(JedisPoolUtil.Pools.META_POOL_TT, fullSpaceName);
						TResultSet list = node.select(SPACE_MAPPING, PRIMARY_INDEX);
						if(list == null) throw new TarantoolException(400, "Couldn't get mapping space data");
						while(list.hasNext()){
							TRow data = list.next();
							if(data != null)
							spaceMapping.put(data.getString(1), data.getString(0));
						}
						isMapInited = true;
					}
				} catch (Exception e) {
					LOGGER.log(Level.WARNING, "Error in initing space resolution map", e);
				}
			}
		}
		String spaceName = spaceMapping.get(fullSpaceName);
		// An unknown name, or a mapping that failed to load, throws, which aborts the caller's
		// current population or clearance pass.
		if(spaceName == null) throw new TarantoolException(400, "Error cant resove space");
		return spaceName;
		
	}
	
	public static TarantoolNode getNode(JedisPoolUtil.Pools pool, String key) {
		// Node choice is delegated to JedisPoolUtil by pool and key, so the same SHA or root
		// identifier always maps through the same routing.
		return (TarantoolNode) JedisPoolUtil.getCorrectNode(pool, key);
	}
	
	private List<Node> getAllNodes(JedisPoolUtil.Pools pool){
        return JedisPoolUtil.getAllNodes(pool);
	}

	/**
	 * Prefix order checks isCount before isData, so a count request for root "R" and table "T"
	 * gives "ZRCCT_R_T" whatever isData is.
	 */
	private static String computeKey(String rootIdentiferName, String tableName, boolean isData, boolean isCount) {
		String key = null;
		if (isCount) {
			key = "ZRCCT" + '_' + rootIdentiferName + "_" + tableName;
		} else if (isData) {
			key = "ZRCDT" + '_' + rootIdentiferName + "_" + tableName;
		} else {
			key = "ZRCID" + '_' + rootIdentiferName + "_" + tableName;
		}
		return key;
	}
	
	/**
	 * gets or generates runkey
	 */
    private String getOrGenerateRunkey(URI uri, String uriSha, List<String> rootIdentifiers) {
        String runKey = null;
        try {
            com.zoho.logs.logclient.Tracker.traceTime("Before generate runkey from Tarantool");
            TarantoolNode node = getNode(JedisPoolUtil.Pools.DATA_POOL_TT,uriSha);
            // Reads the thread-local again with "null" as the default, treating both null and the
            // text "null" as no run key.
            runKey = (String) ThreadLocalObjects.getThreadLocal(IAM3_RUNKEY, "null");
            if (runKey == null || "null".equals(runKey)) {
                 // New run keys come from the counter "SHA_KEY" in the counters space on the data
                 // node chosen by the SHA.
                 long runkey = (long) node.increment(IAM3_COUNTERS,"SHA_KEY");
                 runKey = runkey + "";
                 if (LOGGER.isLoggable(Level.FINE)) {
                	LOGGER.log(Level.FINE, "GetOrGenRUNKEY {0} URI {1} SHA {2}", new Object[]{runKey, uri, uriSha});
                 }
            }
        } catch (Exception e) {
            // On failure the method returns whatever runKey held, possibly null, and population
            // continues with that value.
            LOGGER.log(Level.WARNING, "Redis data exception RUNKEY {0} URI {1} SHA {2} ROOTID {3} ", new Object[]{runKey, uri, uriSha, rootIdentifiers.get(0)});
        }
        com.zoho.logs.logclient.Tracker.traceTime("After generate runkey from Tarantool");
        return runKey;
    }

}
