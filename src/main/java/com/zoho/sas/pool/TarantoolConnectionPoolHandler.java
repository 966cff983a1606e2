/*
 * Keeps a static registry of Tarantool clients keyed by pool name, together with each pool's host
 * and read timeout, and hands out connection wrappers bound to a pool's async operations. A pool
 * must be initialized before getConnection is called, which throws otherwise. Initializing a name
 * that already exists changes nothing. One background thread, started when the class loads, logs
 * every client's stats each minute and adds their numeric values to the Stats counters.
 * destroyTarantoolPools closes and unregisters all clients.
 */
package com.zoho.sas.pool;

import com.zoho.instrument.Stats;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.tarantool.TarantoolClient;
import org.tarantool.TarantoolClientConfig;
import org.tarantool.TarantoolClientImpl;
import org.tarantool.TarantoolClientOps;

public class TarantoolConnectionPoolHandler
{
    /**
     * One shared client per pool. init fills this map and the two below under the same pool name.
     */
    private static Map<String,TarantoolClient> poolNameVSPool = new ConcurrentHashMap<String,TarantoolClient>();
    
    private static Map<String,Integer> poolNameVSreadTimeout = new ConcurrentHashMap<String, Integer>();
    
    private static Map<String,String> poolNameVsIp = new ConcurrentHashMap<String, String>();
    
    private static ScheduledThreadPoolExecutor scheduledStatsProcessor = new ScheduledThreadPoolExecutor(1);
    
    private static long statsPeriodicity = 60000;
    
    private static final Logger LOGGER = Logger.getLogger(TarantoolConnectionPoolHandler.class.getName());
    
    /**
     * Every initialize overload connects to this port; only the host varies.
     */
    private static final int PORT = 3301;
    
    //default pool size 
    private static int defaultMaxActiveConn = 8;
    
    //default read timeout is 2 secs. Will be overwritten incase it is given by the user while initializing the pool.
    private static int defaultReadTimeOut = 2000;
    
    static
    {
    	ClientStatsProcessor clientStatsProcessor = new ClientStatsProcessor();
    	// Started from the static initializer, so the first stats run comes 60000 ms after class
    	// load and then repeats every 60000 ms.
    	scheduledStatsProcessor.scheduleAtFixedRate(clientStatsProcessor, statsPeriodicity, statsPeriodicity, TimeUnit.MILLISECONDS);
    }
    
    static class ClientStatsProcessor implements Runnable
	{
		@Override
		public void run() 
		{
			Set<Map.Entry<String, TarantoolClient>> entSet = poolNameVSPool.entrySet();
	        Iterator<Map.Entry<String, TarantoolClient>> poolIterator = entSet.iterator();
	        while(poolIterator.hasNext())
	        {
	        	Map.Entry<String, TarantoolClient> element = poolIterator.next();
            	// The cast holds because init only ever registers PatchedTarantoolClientImpl
            	// instances.
            	TarantoolClientImpl pl = (TarantoolClientImpl)element.getValue();
            	String stats = pl.getStats().toString();

            	long currentTime = System.currentTimeMillis();
            	LOGGER.log(Level.INFO, "Tarantool Client Stats for pool : "+element.getKey()+" is : " + stats);
            	
            	String[] statList = stats.split("\n");
            	// Starts at index 1 because the first line of the stats text is skipped; each
            	// later line is read as name=value.
            	for(int i=1;i<statList.length;i++)
            	{
            		String parameter_name = parseString(statList[i], 0);
            		String parameter_value = parseString(statList[i], 1);
            		
            		// Strips the last two characters when "ms" appears anywhere in the value, so
            		// "12ms" becomes "12" and is parsed as 12.0.
            		if(parameter_value.indexOf("ms") >= 0)
            		{
            			parameter_value = parameter_value.substring(0, parameter_value.length()-2);
            		}
            		
        			double value = Double.parseDouble(parameter_value);
        			// Each value is added twice: once at JVM scope under its own name and once at
        			// global scope with a GLOBAL_ prefix.
        			Stats.increment(Stats.Scope.JVM, parameter_name, currentTime, value);
        			Stats.increment(Stats.Scope.GLOBAL, "GLOBAL_"+parameter_name, currentTime, value);
            	}
	        }
		}
		public String parseString(String rawString, int index)
		{
			// Splits on every '=', so index 1 is only the text between the first and second '='. A
			// line with no '=' throws ArrayIndexOutOfBoundsException for index 1.
			return rawString.split("=")[index].trim();
		}
	}
    
    private static void init(String cip, int port, String poolName, int readTimeOut)throws Exception
    {
    	// A repeat call keeps the first client, host and timeout; the new arguments are ignored.
    	if(poolExist(poolName))
        {
            return;
        }
    	TarantoolClientConfig taranCltConf = new TarantoolClientConfig();
    	// The init and write timeouts are fixed at 2000 ms. readTimeOut sets both the connect
    	// limit in the socket provider and the per-request wait in TarantoolDBConnection.
    	taranCltConf.initTimeoutMillis =  2000;
    	taranCltConf.writeTimeoutMillis = 2000;
    	PatchedTarantoolClientImpl impl = new PatchedTarantoolClientImpl(new SocketChannelProviderImpl(cip,port,readTimeOut), taranCltConf);
        poolNameVSPool.put(poolName, impl);
        poolNameVsIp.put(poolName, cip);
        poolNameVSreadTimeout.put(poolName, readTimeOut);
        LOGGER.log(Level.INFO,"Tarantool Pool has been initialized successfully.... Cluster IP :"+cip+" PoolName :"+poolName);
    }
    private static boolean poolExist(String key) throws Exception
    {
        if(poolNameVSPool.containsKey(key))
        {
            LOGGER.log(Level.INFO,"Already intialized a tarantool connection pool with pool name :"+key+". Reusing the same.");
            return true;
        }
        return false;
    }
    
    public static void initialize(String cip, String poolName, int readTimeOut) throws Exception
    {
        init(cip, PORT, poolName, readTimeOut);
    }
    
    /**
     * Uses the host as the pool name, so getConnection must then be called with that same host
     * string.
     */
    public static void initialize(String cip, int readTimeOut) throws Exception
    {
        initialize(cip,cip,readTimeOut);
    }
    
    /**
     * Falls back to the 2000 ms default read timeout.
     */
    public static void initialize(String cip, String poolName) throws Exception
    {
        initialize(cip, poolName, defaultReadTimeOut);
    }
    
    public static void initialize(String cip) throws Exception
    {
        initialize(cip,cip);
    }
    
    private static TarantoolClientOps getConnection_(String poolName) throws Exception
    {
        TarantoolClient pool = poolNameVSPool.get(poolName);
        if(pool == null)
        {
            throw new Exception("Tarantool connection pool : "+poolName+" is not initialized. Initialize it and get the connection.");
        }
        // Every wrapper from the same pool is built on this one client's async operations.
        return pool.asyncOps();
    }
    
    public static void destroyTarantoolPools() throws Exception
    {
        LOGGER.log(Level.INFO,"Destroying the tarantool pools and interrupting the selector thread. destroyTarantoolPools");
        Set<Map.Entry<String, TarantoolClient>> entSet = poolNameVSPool.entrySet();
        Iterator<Map.Entry<String, TarantoolClient>> poolIterator = entSet.iterator();
        while(poolIterator.hasNext())
        {
        	Map.Entry<String, TarantoolClient> element = poolIterator.next();
            TarantoolClient pl = element.getValue();
            pl.close();
            // Only the client map is emptied. The host and timeout maps keep their entries, but
            // getConnection still fails because it looks up the client first, and a later
            // initialize overwrites them.
            poolIterator.remove();
        }
        LOGGER.log(Level.INFO,"Destroyed the tarantool pools and interrupted selector. destroyTarantoolPools");
    }
    
    private static TarantoolDBConnection wrapConnection(TarantoolClientOps conn, int readTO, String clusterIp) throws Exception
    {
        TarantoolDBConnection wCon = new TarantoolDBConnection();
        wCon.setWrappedConn(conn, readTO, clusterIp);
        return wCon;
    }
    
    /**
     * Returns a new wrapper on each call. The wrapper is lightweight; the pooled client behind it
     * is shared.
     */
    public static TarantoolDBConnection getConnection(String poolName) throws Exception
    {
        TarantoolDBConnection con = null;
        try
        {
        	// Fails with a clear message when the pool was never initialized
        	TarantoolClientOps ops = getConnection_(poolName);
        	// Unboxed from the map, which init filled together with the client.
        	int readTOut = poolNameVSreadTimeout.get(poolName);
        	String clusIp = poolNameVsIp.get(poolName);
        	con = wrapConnection(ops,readTOut,clusIp );
            return con;
        }
        catch (Exception ex)
        {
            throw ex;
        }
    }
}
