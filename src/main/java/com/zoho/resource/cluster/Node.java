/*
 * Builds cluster nodes and decides which node owns a key. createInstance fills in missing
 * connection-pool defaults, picks a Redis or Tarantool implementation, and builds it by reflection
 * through its (String, String, int, Properties) constructor. Each node keeps a list of hash ranges
 * added with addRange. isInRange hashes a key with the shared hash implementation and reports
 * whether any of those ranges contains it.
 */
package com.zoho.resource.cluster;

import com.zoho.resource.RESTProperties;
import com.zoho.resource.util.RESTUtil;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class Node
{
	
	protected enum NodeType
	{
		REDIS,TARANTOOL;
	}
	
	/**
	 * Pairs a node implementation class name with a hash class name. Both are resolved by name
	 * through RESTUtil.getClass when an instance is needed.
	 */
	protected enum NodeImpls
	{
		
		REDIS_CLUSTER_NODE("com.zoho.resource.cluster.impl.RedisNodeImpl","com.zoho.resource.cluster.impl.ClusterHashImpl"),
		TARANTOOL_CLUSTER_NODE("com.zoho.resource.cluster.impl.TarantoolNodeImpl","com.zoho.resource.cluster.impl.ClusterHashImpl");
		
		String className = "";
		String hashClassName = "";
		NodeType nodeType = NodeType.REDIS;
		
		NodeImpls(String className,String hashName)
		{
			
			this.className = className;
			this.hashClassName = hashName;
			
		}
		
		/**
		 * Returns null after logging a warning if the hash class cannot be loaded or instantiated,
		 * so no exception reaches the caller.
		 */
		ClusterHash getHashImpl()
		{
			ClusterHash hashImpl = null;
			
			try
			{
				hashImpl = (ClusterHash) RESTUtil.getClass(hashClassName).newInstance();
			}
			catch(Exception e)
			{
				Logger.getLogger(NodeImpls.class.getName()).log(Level.WARNING,"Exception during resolving hash impl",e);
			}
			
			return hashImpl;
			
		}
		
		/**
		 * Unlike getHashImpl, a failure here is logged and rethrown wrapped in RuntimeException.
		 * The named class must declare exactly this four-argument constructor.
		 */
		Node getImpl(String nodeName,String ip,int port,Properties props)
		{
			Node nodeImpl = null;
			try {
				Constructor cons = RESTUtil.getClass(className).getDeclaredConstructor(new Class[]{String.class,String.class,int.class,Properties.class});
				nodeImpl = (Node) cons.newInstance(new Object[] { nodeName, ip, port, props });
				return nodeImpl;
			} catch (Exception e) {
				Logger.getLogger(NodeImpls.class.getName()).log(Level.WARNING, "Exception during resolving node impl", e);
				throw new RuntimeException(e);
			}
			
		}
	}

	/**
	 * Returns null when nodeType is TARANTOOL (any letter case) but the Tarantool cache property
	 * is off. Every other nodeType string, including unknown ones, yields a Redis node. A null
	 * nodeType or port throws NullPointerException.
	 */
	public static Node createInstance(String nodeName, String nodeType, String ip, Integer port, Properties props)
	{
		Node mNode = null;
		/*
		 * Connection pool related properties
		 */
		if(props == null || props.isEmpty())
		{
			// A fresh Properties object is used here, so an empty props passed by the caller is
			// left unchanged.
			props = PoolProperties.getDefaultProps();
		}
		else
		{
			// A non-empty props is changed in place, and only missing keys get defaults, so the
			// caller's values win. For example, props holding only maxactive=50 keeps 50 and gains
			// timeout=1000, database=1 and the other defaults.
			if(!props.containsKey(PoolProperties.TIMEOUT.getPropName()))
			{
				props.setProperty(PoolProperties.TIMEOUT.getPropName(), PoolProperties.TIMEOUT.getPropValue());
			}
			if(!props.containsKey(PoolProperties.MAX_ACTIVE.getPropName()))
			{
				props.setProperty(PoolProperties.MAX_ACTIVE.getPropName(), PoolProperties.MAX_ACTIVE.getPropValue());
			}
			if(!props.containsKey(PoolProperties.DB.getPropName()))
			{
				props.setProperty(PoolProperties.DB.getPropName(), PoolProperties.DB.getPropValue());
			}
			if(!props.containsKey(PoolProperties.MAX_WAIT_MILLIS.getPropName()))
			{
				props.setProperty(PoolProperties.MAX_WAIT_MILLIS.getPropName(), PoolProperties.MAX_WAIT_MILLIS.getPropValue());
			}
			if(!props.containsKey(PoolProperties.READ_TIMEOUT.getPropName()))
			{
				props.setProperty(PoolProperties.READ_TIMEOUT.getPropName(), PoolProperties.READ_TIMEOUT.getPropValue());
			}
			if(!props.containsKey(PoolProperties.MIN_IDLE.getPropName()))
			{
				props.setProperty(PoolProperties.MIN_IDLE.getPropName(), PoolProperties.MIN_IDLE.getPropValue());
			}
		}
		
		if(nodeType.equalsIgnoreCase(NodeType.TARANTOOL.name()))
		{
			if (RESTProperties.getDefaultInstance().getTarantoolCacheEnabledProperty())
			{
				mNode = NodeImpls.TARANTOOL_CLUSTER_NODE.getImpl(nodeName,ip,port,props);
			}
		}
		else
		{
			mNode = NodeImpls.REDIS_CLUSTER_NODE.getImpl(nodeName,ip,port,props);
		}
		
		return mNode;
	}
	
	/**
	 * Properties are not set here. Subclasses get them through the reflective constructor and must
	 * store them with setProperties; otherwise getProperties returns null.
	 */
	public Node(String nodeName, String ip, int port) {
		this.nodeName = nodeName;
		this.ip = ip;
		this.port = port;		
		
	}
	
	public void setClusterName(String clusterName)
	{
		this.clusterName = clusterName;
	}
	
	public String getClusterName()
	{
		return this.clusterName;
	}
	
	public void addRange(long start,long end)
	{
		rangeList.add(new Range(start, end));
	}
	
	public String getNodeName()
	{
		return nodeName;
	}
	
	public String getIp()
	{
		return ip;
	}
	
	public int getPort()
	{
		return port;
	}
	
	public Properties getProperties()
	{
		return props;
	}
	
	protected void setProperties(Properties props)
	{
		this.props = props;
	}
	
	private String clusterName;
	private String nodeName;
	private String ip;
	private int port;
	
	private Properties props;
	
	private ArrayList<Range> rangeList = new ArrayList<Range>();
	
	/**
	 * Every node, Tarantool included, hashes keys with the class named by REDIS_CLUSTER_NODE,
	 * resolved once per node instance.
	 */
	private ClusterHash mHashImpl = NodeImpls.REDIS_CLUSTER_NODE.getHashImpl();
	
	protected static enum PoolProperties
	{
		TIMEOUT("timeout","1000"),MAX_ACTIVE("maxactive","20"),DB("database","1"),MAX_WAIT_MILLIS("maxwaitmillis","1000"),READ_TIMEOUT("readtimeout","1000"),MIN_IDLE("minidle","8");
		
		private String propName = null;
		private String propValue ;
		
		PoolProperties(String prop,String value)
		{
			this.propName = prop;
			this.propValue = value;
		}
		
		public String getPropName()
		{
			return this.propName;
		}
		
		public String getPropValue()
		{
			return propValue;
		}
		
		public static Properties getDefaultProps()
		{
			Properties props = new Properties();
			for (PoolProperties prop : PoolProperties.values()) 
			{
				props.setProperty(prop.getPropName(), prop.getPropValue());
			}
			return props;
		}
		
	}
	
	/**
	 * With no ranges added, this returns false for every key.
	 */
	public boolean isInRange(String key)
	{
		long hash = mHashImpl.getHash(key);
		for(Range range : rangeList)
		{
			if(range.isInRange(hash))
			{
				return true;
			}
		}
		return false;
	}
	
	public abstract void destroy();
}
