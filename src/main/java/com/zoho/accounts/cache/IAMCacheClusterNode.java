/*
 * Abstract base for one node of a sharded cache cluster: it declares the key, hash, set,
 * sorted-set and list operations a backend implements, and holds the node's address, pool
 * properties and hash ranges. createInstance is the entry point. It parses the node's configured
 * properties and fills missing pool settings from the PoolProperties defaults. It then builds the
 * concrete subclass reflectively through NodeImpls, turns the node's ranges into JSON and hands
 * them to setRanges, which also totals the weight. isInRange then tells a caller whether a hash
 * belongs to this node, so ranges must be set before it is used.
 */
package com.zoho.accounts.cache;

import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AppResourceProto;
import redis.clients.jedis.Tuple;
import com.zoho.resource.util.RESTUtil;
import com.google.common.net.HostAndPort;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class IAMCacheClusterNode 
{

	protected String nodeName = null;
	protected String clusterName = null;
	protected String ip = null;
	protected int port = 6379; // default
	/**
	 * Null until setRanges runs; isInRange iterates it, so a node built outside createInstance has
	 * no ranges to check.
	 */
	protected ArrayList<Range> ranges;
	/**
	 * Sum of end minus start over all ranges, added to by populateWeight.
	 */
	protected long weight = 0;
	protected Properties props = null;
	
	/**
	 * Maps a backend to the class names loaded reflectively for its node implementation and its
	 * hash implementation.
	 */
	protected enum  NodeImpls
	{
		REDIS_CLUSTER_NODE("com.zoho.accounts.cache.impl.IAMRedisClusterNode","com.zoho.accounts.cache.impl.IAMClusterHashImpl");
		
		
		String className = "";
		String hashClassName="";
		
		private NodeImpls(String className,String hashclassname)
		{
			this.className = className;
			this.hashClassName = hashclassname;
		}
		
		
		
		/**
		 * Instantiates the hash class through its no-argument constructor; any failure is logged
		 * and null is returned, so callers must handle null.
		 */
		IAMClusterHash getHashImpl()
		{
			IAMClusterHash hashImpl = null;
			try
			{
				hashImpl = (IAMClusterHash) RESTUtil.getClass(hashClassName).newInstance();
			}
			catch(Exception e)
			{
				LOGGER.log(Level.WARNING,"exception during cluster hash impl resolution",e);
			}
			return hashImpl;
		}
		
		
		/**
		 * Looks up a constructor taking (String, String, String, int, Properties) in exactly that
		 * order, so a node class must declare this signature. Unlike getHashImpl, a failure is
		 * rethrown as RuntimeException, which createInstance catches.
		 */
		IAMCacheClusterNode getImpl(String clusterName,String nodeName,String ip,int port,Properties props)
		{
			IAMCacheClusterNode nodeImpl = null;
			try
			{
				Constructor cons = RESTUtil.getClass(className).getDeclaredConstructor(new Class[] {String.class,String.class,String.class,int.class,Properties.class});

				nodeImpl =  (IAMCacheClusterNode) cons.newInstance(clusterName,nodeName,ip,port,props);
				
			}
			catch(Exception e)
			{
				LOGGER.log(Level.WARNING,"Exception during resolving node impl",e);
				throw new RuntimeException(e);
			}	
			return nodeImpl;
		}
		
		
	}
	
	/**
	 * Stores the values only; ranges and weight stay unset until setRanges is called.
	 */
	public IAMCacheClusterNode(String clusterName, String nodeName, String ip, int port,Properties props)  
	{
		this.clusterName = clusterName;
		this.nodeName = nodeName;
		this.ip = ip;
		this.port = port;
		this.props = props;
	}
	
	public abstract void remove(MemCacheKey memCacheKey) throws IAMCacheException;

	public abstract void remove(List<MemCacheKey> keys) throws IAMCacheException;
	public abstract void put(MemCacheKey memCacheKey, String value) throws IAMCacheException;

	public abstract void put(MemCacheKey memCacheKey, String value, long validity) throws IAMCacheException;

	public abstract byte[] getBytes(MemCacheKey memCacheKey) throws IAMCacheException;

	public abstract Object get(MemCacheKey memCacheKey) throws IAMCacheException;

	public abstract void put(MemCacheKey memCacheKey, byte[] bytes) throws IAMCacheException;

	public abstract void putMulti(HashMap<MemCacheKey, String> keyValues);
	
	public abstract Map<String,Object> getMulti(MemCacheKey[] memCacheKeys);

	public abstract Map<String,byte[]> getMultiBytes(MemCacheKey[] memCacheKeys);

	public abstract Object getFromHashMap(MemCacheKey memCacheKey, String key) throws IAMCacheException;

	public abstract Iterator<Map.Entry<String, String>> getMultiFromHashMap(MemCacheKey memCacheKey, int cursor,String pattern) throws IAMCacheException;

	public abstract Iterator<Map.Entry<String, String>> getHashMap(MemCacheKey memCacheKey) throws IAMCacheException;

	public abstract byte[] getBytesFromHashMap(MemCacheKey memCacheKey, String key) throws IAMCacheException;

	public abstract void putInHashMap(MemCacheKey memCacheKey, String key, byte[] value) throws IAMCacheException;

	public abstract void putInHashMap(MemCacheKey memCacheKey, String key, String value) throws IAMCacheException;

	public abstract void putInHashMap(MemCacheKey memCacheKey, String key, String value, int validity) throws IAMCacheException;

	public abstract void removeFromHashMap(MemCacheKey memCacheKey, String key) throws IAMCacheException;
	
	public abstract long addToSet(MemCacheKey memCacheKey, String... values) throws IAMCacheException;
	
	public abstract long addToSet(MemCacheKey memCacheKey, int validity, String... values) throws IAMCacheException;
		
	public abstract Set<String> fetchAndRemoveFromSet(MemCacheKey memCacheKey, int iterationCount) throws IAMCacheException;

	public abstract long getCountInSet(MemCacheKey memCacheKey) throws IAMCacheException;
	
	public abstract boolean removeFromSet(MemCacheKey memCacheKey, String... values) throws IAMCacheException;
	
	public abstract Iterator<String> getSet(MemCacheKey memCacheKey) throws IAMCacheException;
	
	public abstract boolean isInSet(MemCacheKey memCacheKey, String value) throws IAMCacheException;
	
	public abstract Set<String> getFromSortedSet(MemCacheKey memCacheKey, long start, long end, boolean rev);
	
	public abstract Set<Tuple> getSortedSetWithScore(MemCacheKey memCacheKey, long start, long end,boolean rev);
	
	public abstract Double getScore(MemCacheKey memCacheKey, String member);
	
	public abstract long putIntoSortedSet(MemCacheKey memCacheKey, Map<String, Double> values) throws IAMCacheException;
	
	public abstract void putIntoSortedSet(MemCacheKey memCacheKey, String value, Double score) throws IAMCacheException;
	
	public abstract Double incrSortedSet(MemCacheKey memCacheKey, String value, Double score) throws IAMCacheException;
	
	public abstract boolean exists(MemCacheKey memCacheKey) throws IAMCacheException;
	
	public abstract long getCountinSortedSet(MemCacheKey memCacheKey) throws IAMCacheException;
	
	public abstract long increment(MemCacheKey memCacheKey) throws IAMCacheException;
	
	public abstract long decrement(MemCacheKey memCacheKey) throws IAMCacheException;
	
	public abstract void putHashMap(MemCacheKey memCacheKey,HashMap<String,String>map) throws IAMCacheException;
	
	public abstract void putHashMap(MemCacheKey memCacheKey,HashMap<String,String>map,int validity) throws IAMCacheException;
	
	public abstract void addToList(MemCacheKey memCacheKey,List<String>values) throws IAMCacheException;
	
	public abstract void addToList(MemCacheKey memCacheKey, int validity, List<String> values) throws IAMCacheException;
	
	public abstract List<String> getList(MemCacheKey memCacheKey) throws IAMCacheException;
	
	public abstract List<String> getList(MemCacheKey memCacheKey,int start,int end) throws IAMCacheException;
	
	public abstract Map<String,Long> getMultiWithRankFromSortedSet(MemCacheKey memCacheKey,List<String>keys) throws IAMCacheException;
	
	public abstract void setList(MemCacheKey memCacheKey, List<String> values) throws IAMCacheException;

	public abstract void setList(MemCacheKey memCacheKey, int timeout, List<String> values) throws IAMCacheException;
	
	public abstract Long zcount(MemCacheKey memCacheKey,String start,String end) throws IAMCacheException;
	
	public abstract void putIntoSortedSetWithExpiry(MemCacheKey memCacheKey, String value, Double score, long expireTimeInMillis) throws IAMCacheException;
   
	/**
	 * Shared with the nested enums for their failure logs.
	 */
	static final Logger LOGGER = Logger.getLogger(IAMCacheClusterNode.class.getName());
	/**
	 * Replaces ranges with a fresh list and parses each element's start and end through
	 * AccountsUtil.getLong. If an element is malformed, the exception ends the loop, the ranges
	 * parsed so far are kept, and weight is still computed from them.
	 */
	private void setRanges(JSONArray obj) 
	{
		ranges = new ArrayList<Range>();
		try
		{
			for(int i = 0;i< obj.length();i++)
			{
				// optJSONObject gives null for a non-object element; the get on it then throws and
				// ends parsing.
				JSONObject json = obj.optJSONObject(i);
				ranges.add(new Range(AccountsUtil.getLong(json.get("start")),AccountsUtil.getLong(json.get("end"))));
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Malformed Configuration:::::::"+obj,e);
		}
		populateWeight(ranges);
	}
	
	/**
	 * Adds each range's width to weight, e.g. ranges 0-100 and 200-300 add 100 + 100 = 200; the
	 * sum is added to the current weight, not assigned.
	 */
	private void populateWeight(ArrayList<Range> ranges2) 
	{
		try
		{
			for(Range r : ranges2)
			{
				weight += (r.end - r.start);
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Error in cluster configuration::::"+ranges,e);
		}
	}

	/**
	 * True as soon as any range accepts the hash, as decided by Range.isInRange; false when none
	 * does, including when the list is empty.
	 */
	public boolean isInRange(long hash) 
	{
		for(Range r : ranges)
		{
			if(r.isInRange(hash))
			{
				return true;
			}
		}
		return false;
	}
	
	public String getNodeName()
	{
		return nodeName;
	}
	
	public String getClusterName()
	{
		return clusterName;
	}
	
	public String getIp()
	{
		return ip;
	}
	
	/**
	 * Joins cluster and node names with an underscore, e.g. cluster main and node n1 give main_n1.
	 */
	public String getClusterNodeName()
	{
		return clusterName+"_"+nodeName;
		}
	public int getPort()
	{
		return port;
	}
	
	@Override
	public String toString()
	{
		// The ip goes through redactIP, so only its first and last octets appear in the text.
		return "Cluster Name : " + clusterName + " Node Name : " + nodeName + " Ranges : " + ranges + " Properties : " + props.toString() + " IP : " + redactIP(ip) + " PORT : " + port;
	}
	private String redactIP(String ip) {
		String redactedIP = "";
		if(ip != null) {
			String s[] = ip.split("\\."); 
			if(s.length == 4)
				redactedIP = s[0] +".xx.xx."+ s[3];
		}
		return redactedIP;
	}

	/**
	 * Returns null instead of throwing when any step fails, including a failed reflective
	 * construction; the failure is logged as SEVERE.
	 */
	public static IAMCacheClusterNode createInstance(String clusterName,AppResourceProto.CacheCluster.ClusterNode node) 
	{
		IAMCacheClusterNode clusterNode = null;
		try
		{
		// Guava's HostAndPort.getPort throws when the string has no port, so such an entry ends in
		// the catch and a null result rather than falling back to 6379.
		HostAndPort hostPort = HostAndPort.fromString(node.getServerIpPort());
		Properties props = toProps(node.getCacheProperties());
		  // With no usable properties every PoolProperties default applies; otherwise each missing
		  // key is filled in one at a time, leaving configured values untouched.
		  if(props.isEmpty())
		  {
			   props = PoolProperties.getDefaultProps();
		  }
		  else
		  {
		  	  if(!props.containsKey(PoolProperties.TIMEOUT.getPropName()))
			  {
			  	props.setProperty(PoolProperties.TIMEOUT.getPropName(),PoolProperties.TIMEOUT.getPropValue());
			  }
			  if(!props.containsKey(PoolProperties.MAX_ACTIVE.getPropName()))
			  {
			  	props.setProperty(PoolProperties.MAX_ACTIVE.getPropName(),PoolProperties.MAX_ACTIVE.getPropValue());
			  }
			  if(!props.containsKey(PoolProperties.DB.getPropName()))
			  {
			  	props.setProperty(PoolProperties.DB.getPropName(),PoolProperties.DB.getPropValue());
			  }
			  if(!props.containsKey(PoolProperties.MAX_WAIT_MILLIS.getPropName()))
			  {
			  	props.setProperty(PoolProperties.MAX_WAIT_MILLIS.getPropName(),PoolProperties.MAX_WAIT_MILLIS.getPropValue());
			  }
			  if(!props.containsKey(PoolProperties.READ_TIMEOUT.getPropName()))
			  {
			  	props.setProperty(PoolProperties.READ_TIMEOUT.getPropName(),PoolProperties.READ_TIMEOUT.getPropValue());
			  }
			  if(!props.containsKey(PoolProperties.MIN_IDLE.getPropName()))
			  {
			  	props.setProperty(PoolProperties.MIN_IDLE.getPropName(),PoolProperties.MIN_IDLE.getPropValue());
			  }
		  }
		  
		  // Ranges are set only after construction, so the subclass constructor cannot rely on
		  // them.
		  clusterNode = NodeImpls.REDIS_CLUSTER_NODE.getImpl(clusterName,node.getNodeName(), hostPort.getHost(), hostPort.getPort(),props);
		  clusterNode.setRanges(getNodeRanges(node));
		  LOGGER.log(Level.INFO, "Cluster successfully configured for "+clusterName+" props::::"+node);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Cache config failed for ::" + clusterName, e);
		}
		return clusterNode;
		}
	
	
	
	
	
	/**
	 * Copies each configured range into a JSON object with start and end keys, the shape setRanges
	 * reads back; on an error the array built so far is returned.
	 */
	private static JSONArray getNodeRanges(AppResourceProto.CacheCluster.ClusterNode node) 
	{
		JSONArray arr = new JSONArray();
		try
		{
			for(AppResourceProto.CacheCluster.ClusterNode.NodeRange range : node.getNodeRangeList())
			{
				JSONObject obj = new JSONObject();
				obj.put("start", range.getStart());
				obj.put("end", range.getEnd());
				arr.put(obj);
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Range config failed for ::::"+node.getNodeName(),e);
		}
		return arr;
	}
	
	
	/**
	 * Parses comma-separated key=value pairs, e.g. timeout=500,minidle=4 gives two entries. Keys
	 * and values are not trimmed, pairs that do not split into exactly two parts (a=b=c or a bare
	 * key) are skipped, and a null string throws inside the try and yields empty Properties.
	 */
	public static Properties toProps(String propStr)
	{
		Properties p = new Properties();
		try
		{
		for(String props : propStr.split(","))
		{
			String[] components = props.split("=");
			if(components.length==2)
			{
				p.setProperty(components[0], components[1]);
			}
		}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING,"error in initing properties for cluster node",e);
		}
		return p;
	}
	
	

	/**
	 * Pool settings, each with its property name and the default value used when a node's
	 * configuration omits it.
	 */
	protected  enum PoolProperties
	{
	
		
		TIMEOUT("timeout","1000"),
		MAX_ACTIVE("maxactive","20"),
		DB("database","-1"),
		MAX_WAIT_MILLIS("maxwaitmillis","1000"),
		READ_TIMEOUT("readtimeout","1000"),
	
		MIN_IDLE("minidle","8");
		private String propName = null;
		
		private String propValue;

		private PoolProperties(String propName, String propValue) 
		{
			this.propName = propName;
			this.propValue = propValue;
		}
		public String getPropName()
		{
			return propName;
		}
		
		public String getPropValue()
		{
			return propValue;
		}
		
		/**
		 * Builds a new Properties holding every default, so callers can modify the result without
		 * affecting the enum or later calls.
		 */
		public static Properties getDefaultProps()
		{
			Properties props = new Properties();
			for(PoolProperties prop : values())
			{
				props.setProperty(prop.getPropName(), prop.getPropValue());
			}
			return props;
		}
	}


}
