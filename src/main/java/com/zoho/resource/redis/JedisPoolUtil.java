/*
 * Builds caching clusters from JSON configuration, keeps them in a map keyed by cluster name, and
 * routes each lookup by pool name to the node whose range covers a key. initCluster parses each
 * node's host, port, properties and ranges. It then loads the Lua get script on Redis nodes or
 * starts Tarantool nodes. Finally it publishes a copied map under the class lock and destroys the
 * cluster it replaced. Once the two-argument initCluster has run, initClusterFromAgent builds
 * nothing.
 */
package com.zoho.resource.redis;

import com.zoho.resource.cluster.Cluster;
import com.zoho.resource.cluster.Node;
import com.zoho.resource.cluster.RedisNode;
import com.zoho.resource.cluster.TarantoolNode;
import com.zoho.resource.util.RESTUtil;
import com.google.common.net.HostAndPort;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * Cluster Pool Util holding the caching clusters built from JSON configuration,
 * one {@link Cluster} per {@link Pools} name
 */
public class JedisPoolUtil {
	private static final Logger LOGGER = Logger.getLogger(JedisPoolUtil.class.getName());

    /**
     * Replaced as a whole rather than changed in place, so unlocked readers iterate a map that no
     * writer touches; writers copy it under the class lock.
     */
    private static volatile HashMap<String,Cluster> clusterMap = new HashMap<String,Cluster>();
    private static boolean instrument = false;
	/**
	 * Set only by the two-argument initCluster; after that, agent-driven initialisation returns at
	 * once.
	 */
	private static boolean isAccountsClusterInited = false;

	public static void initClusterFromAgent(String clusterName,String json,String scriptId) {
		if(isAccountsClusterInited) return; //Already inited so no need to init using agent as well
		initCluster(clusterName,json,scriptId);
	}

	public static void initCluster(String clusterName,String json) {
		isAccountsClusterInited = true;
		initCluster(clusterName, json, null);
	}

	// Reads is_sync_enabled, is_sync_enabled_for_get, sync_cluster_name and clusterNode
	// (node_name, cache_type, server_ip_port, cache_properties, nodeRange) from the json
	public static void initCluster(String clusterName,String json, String scriptId) {
		// A failure while parsing or building any node is logged, and the map is not touched,
		// because the swap happens only after every node is built.
		try {
			JSONObject jobj = new JSONObject(json);
			Cluster cluster = new Cluster(clusterName);
			cluster.setEnabled(true);
			cluster.setSyncEnabled(jobj.getBoolean("is_sync_enabled"));
			cluster.setSyncEnabledForGet(jobj.getBoolean("is_sync_enabled_for_get"));
			String syncCluster = jobj.optString("sync_cluster_name");
			if(syncCluster!=null){
				cluster.setSyncClusterName(syncCluster);
			}
			JSONArray nodes = jobj.getJSONArray("clusterNode");
			for(int i=0;i<nodes.length();i++){
				JSONObject node = nodes.getJSONObject(i);
				Properties props = toProps(node.optString("cache_properties"));
				HostAndPort hostPort = HostAndPort.fromString(node.getString("server_ip_port"));
				Node rnode = Node.createInstance(node.getString("node_name"), node.getString("cache_type"), hostPort.getHost(), hostPort.getPort(), props);
				if(node.has("nodeRange")) {
					JSONArray rangearr = node.getJSONArray("nodeRange");
					for(int j=0;j<rangearr.length();j++) {
						JSONObject range = rangearr.getJSONObject(j);
						// A node may carry several ranges; each start and end is read with
						// RESTUtil.getLong.
						rnode.addRange(RESTUtil.getLong(range.get("start")), RESTUtil.getLong(range.get("end")));
					}
					
				}else {
					LOGGER.log(Level.INFO, "Node Range Not present {0}, node {1}", new Object[]{clusterName,node.getString("node_name")});
				}
				cluster.addNode(rnode);
				// Redis nodes register the script under the name runkeyGet, which the data lookup
				// later passes to evalSHA; scriptId is forwarded when given.
				if(rnode instanceof RedisNode) {
				    if (scriptId == null)
                        ((RedisNode) rnode).scriptLoad("runkeyGet");
                    else
                        ((RedisNode) rnode).scriptLoad("runkeyGet", scriptId);
                } else if (rnode != null && rnode instanceof TarantoolNode) {
                    ((TarantoolNode) rnode).initTarantoolPool();
                    ((TarantoolNode) rnode).scriptLoad();
                }
			}
			Cluster oldCluster;
			synchronized(JedisPoolUtil.class) {
				// Putting into a copy and then assigning it means readers holding the previous map
				// never see a half-updated one.
				HashMap<String,Cluster> newMap = new HashMap<String,Cluster>(clusterMap);
				oldCluster = newMap.put(clusterName, cluster);
				clusterMap = newMap;
			}
			// The replaced cluster is destroyed outside the lock, after the new map is visible, so
			// new lookups already reach the new nodes.
			if(oldCluster != null) {
				oldCluster.destroy();
			}
		}catch(Exception e) {
			LOGGER.log(Level.WARNING, "Exception in initing IAM3 cluster "+clusterName,e );
		}
		LOGGER.log(Level.INFO, "Inited "+clusterMap.size()+" clusters for IAM3");
	}
	
	/**
	 * Parses comma-separated name=value pairs, and any entry without exactly one '=' is dropped.
	 * For example, "timeout=5,bad,x=1=2" yields only timeout=5.
	 */
	public static Properties toProps(String propStr) {
		Properties props = new Properties();
		if(propStr!=null){
			for(String prop:propStr.split(",")){
				String[] components = prop.split("=");
				if(components.length == 2) {
					props.setProperty(components[0], components[1]);
				}
			}
		}
		return props;
	}
	
	public static int getDefaultDatabase() {
		return 1;
	}

	// Returns null when no node of the pool covers the key
    public static Node getCorrectNode(Pools pool,String key){
        // Nodes are tried in list order and the first whose range covers the key wins. An unknown
        // pool name also gives null.
        if(clusterMap.containsKey(pool.poolName)){
            for(Node node : clusterMap.get(pool.poolName).getNodeList()){
                if(node.isInRange(key)) {
                    return node;
                }
            }
        }
        return null;
    }
    
    public static void sendEmailAlert(String subject ,String content) {
    }
    
    public static boolean isInstrumentEnabled() {
    	return instrument;
    }
    public static void setInstrument(boolean instrument) {
		JedisPoolUtil.instrument = instrument;
	}
    
	/**
	 * Each poolName is the key into the cluster map, so a cluster must be initialised under that
	 * exact name, such as "datapool", to be found.
	 */
	public enum Pools {
		DATA_POOL("datapool"),STATS_POOL("statspool"),MSG_POOL("messagepool"),AGENT_CACHE_POOL("iam3agentcache") ,META_POOL("metapool"), EPHEMERAL_POOL("epool"),DCL_POOL("dclpool"),DATA_POOL_TT("datapool_tt"),META_POOL_TT("metapool_tt"),KAFKA_POOL("KafkaPool"), OPT_POOL("optionalpool"), OPT_POOL_RO("optionalpool_ro") ;

	    String poolName = null;
		Pools(String poolName) {
		    this.poolName = poolName;
		}
		public String getPoolName() {
			return poolName;
		}

        @Override
        public String toString() {
            return getPoolName();
        }       
	}

	/**
	 * Requires the pool's cluster to be initialised: without a containsKey check, a missing pool
	 * makes get return null and the call throw.
	 */
	public static List<Node> getAllNodes(Pools dataPool) {
		return clusterMap.get(dataPool.poolName).getNodeList();
	}

	/**
	 * Node names match ignoring case; the same initialised-pool precondition applies.
	 */
	public static Node getNode(Pools pool, String nodename) {
		for(Node node : clusterMap.get(pool.poolName).getNodeList()){
			if(node.getNodeName().equalsIgnoreCase(nodename))
				return node;
		}
		return null;
	}
}
