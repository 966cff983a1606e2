/*
 * Routes notification-service requests to servers and sets up the WCP dispatcher, all through
 * static state. At class load it starts a background thread that fetches the routing cluster from
 * the routing server over HTTP, and then builds the WCP pool from seed addresses obtained from the
 * admin server. getServer maps a routing key to a server, getServerHash groups keys by server, and
 * splitEvent turns one event into one copy per server. cluster stays null until the first updater
 * thread installs it. Until then, lookups fail, start another refresh and return null.
 */
package com.zoho.pns.api;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpConnection;
import com.adventnet.wms.common.RoutingCluster;
import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.common.components.net.WCPAPIDispatcher;
import com.zoho.pns.api.util.AdminUtil;
import com.zoho.pns.api.wcp.PnsWCPCallBackListener;
import com.zoho.pns.api.wcp.PnsWCPMetaListener;
import com.zoho.pns.api.wcp.PnsWCPResponseListener;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DistributionManager {

	private static final Logger LOGGER = Logger.getLogger(DistributionManager.class.getName());

	/**
	 * Replaced as a whole by updatePnsCluster and read by getServer, getAlternateServer and
	 * getClusterVersion, which all catch the exception thrown while it is still null.
	 */
	private static RoutingCluster cluster 	= null;
	private static String routingserver	= ConfManager.getRoutingServer();
	/**
	 * Built once at class load, and also sent as the "apikey" parameter of every cluster refresh
	 * request.
	 */
	private static String routePath		= "PNSAPI"+"_"+ConfManager.getPrd()+"_"+ConfManager.getLocalServer();
	/**
	 * Guard that keeps a second updater thread from starting. refreshPnsCluster sets it, and the
	 * updater's finally block clears it, even when the refresh fails.
	 */
	private static boolean isrefreshing		= false;

	/**
	 * Gates getPnsWcpCBListener. It becomes true only after the pool, the seed list and the
	 * callback listener are all set up, or after reinitializeWCP reapplies the seeds.
	 */
	private static boolean isWCPInitialized = false ;
	/**
	 * The three listener instances are created once and reused by every initialization and
	 * reinitialization.
	 */
	private static PnsWCPCallBackListener pnsWcpCBListener = new PnsWCPCallBackListener() ;
	private static PnsWCPResponseListener pnsWcpResponseListener = new PnsWCPResponseListener() ;
	private static PnsWCPMetaListener pnsWcpMetaListener = new PnsWCPMetaListener() ;

	/**
	 * Seed map from the admin server. seedsList is its "ips" entry, and both keep their last
	 * successfully fetched values.
	 */
	private static Map<String,List<String>> seedsMap = null ;
	private static List<String> seedsList = null ;

	static {
		try
		{
			// The cluster refresh runs on its own thread, so it may still be pending when WCP
			// setup below starts, while the WCP setup is synchronous.
			refreshPnsCluster();
			initializeWCPDispatcher();
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"[PNSAPI] VNR --> error initializing DistributionManager, error="+e.getMessage(),e);
		}
	}

	public static void updatePnsCluster(Hashtable rc)
	{
		// Only the "cur" entry of the table is used, and a null rc throws here.
		cluster = new RoutingCluster((Hashtable)rc.get("cur"));
		LOGGER.info("[PNSAPI] VNR --> RoutingCluster updated "+cluster);
	}

	public static void refreshPnsCluster()
	{
		// Repeated lookup failures call this often, and this check keeps them to one refresh
		// thread at a time.
		if(isrefreshing)
		{
			LOGGER.info("[PNSAPI] VNR --> Routing cluster refreshing returinig.....");
			return;
		}
		isrefreshing = true;
		new PNSClusterUpdater().start();
	}
	/**
	 * Returns true only when seeds are non-empty and the dispatcher, meta listener, pool, seed
	 * list and callback listener all succeed. A StatsManager failure does not change the result.
	 */
	public static boolean initializeWCPDispatcher(){

		if ( ! ConfManager.useWCP() ){
			LOGGER.info("[PNSAPI] VNR --> WCP is disabled, so skipping initialization");
			isWCPInitialized =  false ;
			return false ;
		}

		LOGGER.info("[PNSAPI] VNR --> initializing WCPAPIDispatcher");

		try
		{
			// The seed fetch is tried twice. If the second attempt fails, the method returns false
			// without touching the dispatcher.
			seedsMap = AdminUtil.getSeedsOfACluster(false);
			LOGGER.info("[PNSAPI] VNR --> received seeds from AdminServer, seedsMap="+seedsMap);
			seedsList = seedsMap.get("ips");
			LOGGER.info("[PNSAPI] VNR --> received seeds from AdminServer, seedsList="+seedsList);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"[PNSAPI] VNR --> unable to get seeds list from Admin Server, retrying... , error="+e.getMessage(),e);
			try
			{
				seedsMap = AdminUtil.getSeedsOfACluster(false);
				LOGGER.info("[PNSAPI] VNR --> received seeds from AdminServer, after retrying, seedsMap="+seedsMap);
				seedsList = seedsMap.get("ips");
				LOGGER.info("[PNSAPI] VNR --> received seeds from AdminServer, after trying, seedsList="+seedsList);
			}
			catch(Exception exp)
			{
				LOGGER.log(Level.SEVERE,"[PNSAPI] VNR --> unable to get seeds list from Admin Server, error="+exp.getMessage(),exp);
				return false ;
			}
		}

		// A null or empty seed list returns false before the dispatcher is initialized.
		if (seedsList != null && !seedsList.isEmpty())
		{
			// If initialization fails, the method falls through and returns isWCPInitialized
			// unchanged, which is false on first use.
			if(!WCPAPIDispatcher.initialize())
			{
				LOGGER.info("[PNSAPI] VNR --> unable to initialze WCPCallbackListener");
			}
			else
			{
				LOGGER.info("[PNSAPI] VNR --> WCPAPIDispatcher initialized successfully");
				try
				{
					// Registered before the pool is created. A failure here returns false and
					// skips the pool entirely.
					WCPAPIDispatcher.registerMetaListener(ConfManager.getApiName(), pnsWcpMetaListener);
					LOGGER.info("[PNSAPI] VNR --> meta listener registered successfully, apiname="+ConfManager.getApiName());
				}
				catch(Exception e)
				{
					LOGGER.log(Level.INFO,"[PNSAPI] VNR --> failed initializing meta listener, error="+e.getMessage(),e);
					return false;
				}
				try
				{
					// The pool must exist before setSeedList names it, and the flag is set only
					// after the callback listener is registered last.
					WCPAPIDispatcher.createWCPConnPool(ConfManager.getWcpPoolName(), ConfManager.getWcpContext(), ConfManager.getPrd(), ConfManager.getApiName(), ConfManager.getWCPDispatchQueueSize(), ConfManager.getWCPDispatcherThreadLoadFactor());
					LOGGER.info("[PNSAPI] VNR --> connectionPool created successfully, poolName="+ConfManager.getWcpPoolName()+", wcpContext="+ConfManager.getWcpContext()+", prd="+ConfManager.getPrd()+", wcpDispatchQueueSize="+ConfManager.getWCPDispatchQueueSize()+", wcpDispatchThreadLoadFactor="+ConfManager.getWCPDispatcherThreadLoadFactor());
					WCPAPIDispatcher.setSeedList(ConfManager.getWcpPoolName(), seedsList);
					LOGGER.info("[PNSAPI] VNR --> seeds List set for WCPAPIDispatcher, poolName="+ConfManager.getWcpPoolName()+" seedsList="+seedsList);
					WCPAPIDispatcher.registerCBListener(ConfManager.getWcpContext(), pnsWcpCBListener);
					LOGGER.info("[PNSAPI] VNR --> CBListener registered successfully, wcpContext="+ConfManager.getWcpContext());
					isWCPInitialized = true;
					try
					{
						StatsManager.initialize();
					}
					catch(Exception e)
					{
						LOGGER.log(Level.INFO,"[PNSAPI] VNR --> error initializing StatsManager, error="+e.getMessage(),e);
						//don't return false	
					}
				}
				catch(Exception exp)
				{
					// A failure in the pool, seed or listener step leaves the flag unchanged, and
					// that value is returned below.
					LOGGER.log(Level.SEVERE,"[PNSAPI] VNR --> unable to create connection pool, error="+exp.getMessage(),exp);
				}
			}
		}
		else
		{
			LOGGER.info("[PNSAPI] VNR --> seedsList is null or empty, failed to initialized WCPAPI Dispatcher");
			return false ;
		}
		return isWCPInitialized ;
	}

	/**
	 * Only refetches the seeds and reapplies them to the pool named in configuration. It creates
	 * no pool and registers no listeners, so it relies on an earlier successful
	 * initializeWCPDispatcher.
	 */
	public static void reinitializeWCP()
	{
		if ( ! ConfManager.useWCP() ){
			LOGGER.info("[PNSAPI] VNR --> WCP is disabled, so skipping reinitialization");
			isWCPInitialized =  false ;
			return ;
		}

		LOGGER.info("[PNSAPI] VNR --> reinitializing WCPAPIDispatcher");

		try
		{
			seedsMap = AdminUtil.getSeedsOfACluster(false);
			LOGGER.info("[PNSAPI] VNR --> received seeds from AdminServer (reinitialize), seedsMap="+seedsMap);
			seedsList = seedsMap.get("ips");
			LOGGER.info("[PNSAPI] VNR --> received seedsList from AdminServer (reinitialize), seedsMap="+seedsList);
		}
		catch(Exception e)
		{
			// A failed fetch keeps the previous seedsList, so the check below can reapply the old
			// seeds and set the flag back to true.
			LOGGER.log(Level.INFO,"[PNSAPI] VNR --> unable to get seeds list from Admin Server (reinitialize), error="+e.getMessage(),e);
			isWCPInitialized = false;
		}

		if (seedsList != null && !seedsList.isEmpty())
		{
			try
			{
				//set seeds list for pool name again
				WCPAPIDispatcher.setSeedList(ConfManager.getWcpPoolName(), seedsList);
				LOGGER.info("[PNSAPI] VNR --> seeds List set for WCPAPIDispatcher (reinitialize), poolName="+ConfManager.getWcpPoolName()+" seedsList="+seedsList);
				isWCPInitialized = true;
				LOGGER.info("[PNSAPI] VNR --> reinitialization successful");
			}
			catch(Exception exp)
			{
				LOGGER.log(Level.SEVERE,"[PNSAPI] VNR --> unable to set seedMap list (reinitialize), error="+exp.getMessage(),exp);
				isWCPInitialized = false;
			}
			try
			{
				// Runs whether or not setSeedList above succeeded.
				StatsManager.setSeedsList();
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE,"[PNSAPI] VNR --> error setting seedsList for StatsConf (reinitialize), error="+e.getMessage(),e);	
			}
		}
		else
		{
			LOGGER.info("[PNSAPI] VNR --> seedsList is null or empty, failed to reinitialized WCPAPI Dispatcher");
			isWCPInitialized = false;
		}
		try
		{
			// The cluster is refreshed after every reinitialization that gets past the
			// WCP-disabled check, even if the seed steps failed.
			refreshPnsCluster();
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"[PNSAPI] VNR --> Error re-initializing pns cluster info, error="+e.getMessage(),e);         
		}
	}

	/**
	 * Returns null until WCP is initialized, so callers must check for null.
	 */
	public static PnsWCPCallBackListener getPnsWcpCBListener()
	{
		if(isWCPInitialized)
			return pnsWcpCBListener;
		return null ;
	}

	public static boolean isWCPInitialized()
	{
		return isWCPInitialized;
	}

	/**
	 * Unlike the callback listener, this one is returned whether or not WCP is initialized.
	 */
	public static PnsWCPResponseListener getPnsWcpResponseListener() {
		return pnsWcpResponseListener;
	}
	public static String getRoutePath()
	{
		return routePath;
	}
	/**
	 * In direct-access mode every key maps to the one configured server. Otherwise the cluster
	 * decides. Any failure, including a null cluster, starts a background refresh and returns
	 * null, and getServerHash skips keys that get null.
	 */
	public static String getServer(String rkey)
	{
		try{
			//for direct node access
			if ( ConfManager.isDirectPnsAccess() ){
				return ConfManager.getPnsServer();
			}else {
				return cluster.getServer(rkey);
			}
		}catch(Exception e){
			LOGGER.log(Level.INFO,"[PNSAPI] VNR --> exception in getServer, rkey="+rkey+", error="+e.getMessage(),e);
			refreshPnsCluster();
			return null ;
		}
	}
	/**
	 * A failed lookup returns the given server itself and, unlike getServer, starts no refresh.
	 */
	public static String getAlternateServer(String server)
	{
		try{
			//for direct node access
			if ( ConfManager.isDirectPnsAccess() ){
				return ConfManager.getPnsServer();
			}else {
				return cluster.getAlternateServer(server);
			}
		}catch(Exception exp){
			LOGGER.log(Level.INFO,"[PNSAPI] VNR --> exception in getAlternateServer, server="+server+", error="+exp.getMessage(),exp);
			return server;
		}
	}
	/**
	 * Groups routing keys by server as comma-joined strings, e.g. keys a, b on s1 and c on s2 give
	 * {s1:"a,b", s2:"c"}. A key whose server comes back null is skipped.
	 */
	public static Hashtable getServerHash(Hashtable rkeys)
	{
		Hashtable serverHash = new Hashtable();
		// Only the table's keys are read, and its values are ignored.
		for(Enumeration e=rkeys.keys();e.hasMoreElements();)
		{
			String rkey = (String)e.nextElement();
			String server = getServer(rkey);
			if(server == null)
			{
				LOGGER.info("[PNSAPI] VNR --> no server found, skipping rkey="+rkey);
				continue;
			}
			String rlist = (String)serverHash.get(server);
			if(rlist==null)
			{
				rlist=rkey;
			}
			else
			{
				rlist=rlist+","+rkey;
			}
			serverHash.put(server,rlist);
		}
		return serverHash;
	}
	/**
	 * Same grouping as above, over the keys that CommonUtil.enumerate yields from the string.
	 */
	public static Hashtable getServerHash(String rkeys)
	{
		Hashtable serverHash = new Hashtable();
		for(Enumeration e=CommonUtil.enumerate(rkeys);e.hasMoreElements();)
		{
			String rkey = (String)e.nextElement();
			String server = getServer(rkey);
			if(server == null)
			{
				LOGGER.info("[PNSAPI] VNR --> no server found, skipping rkey="+rkey);
				continue;
			}
			String rlist = (String)serverHash.get(server);
			if(rlist==null)
			{
				rlist=rkey;
			}
			else
			{
				rlist=rlist+","+rkey;
			}
			serverHash.put(server,rlist);
		}
		return serverHash;
	}
	/**
	 * Groups the event's routing keys as getServerHash does, then replaces each server's key list
	 * with a duplicate of the event carrying only that list. The input event is left unchanged,
	 * and keys with no server are dropped.
	 */
	public static Hashtable splitEvent(WmsEvent event)
	{
		Hashtable serverHash = getServerHash(event.getRKey());
		for(Enumeration e=serverHash.keys();e.hasMoreElements();)
		{
			String server = (String)e.nextElement();
			String rkeys = (String)serverHash.get(server);
			WmsEvent ev = event.duplicate();
			ev.setRKey(rkeys);
			// Only replaces the value of a key already present, so no key is added or removed
			// while the keys are being enumerated.
			serverHash.put(server,ev);
		}
		return serverHash;
	}

	/**
	 * One-shot thread started by refreshPnsCluster that fetches the current cluster description
	 * and installs it through updatePnsCluster.
	 */
	static class PNSClusterUpdater extends Thread
	{
		public PNSClusterUpdater()
		{
			super("PNSClusterUpdater");
		}
		public void run()
		{
			try
			{
				LOGGER.info("[PNSAPI] VNR --> Updating"+" "+"RoutingCluster to the latest from "+routingserver);
				// Direct access needs no cluster, so the thread returns at once, and finally still
				// clears the guard.
				if ( ConfManager.isDirectPnsAccess() ){
					return ;
				}
				HttpConnection con=new HttpConnection("http://"+routingserver+"/getpncd");
				Hashtable server = new Hashtable();
				server.put("opr","add");
				server.put("serverType",ConfManager.getServerType());
				server.put("prd",ConfManager.getPrd());
				server.put("wnet",ConfManager.getLocalServer());
				server.put("blog",ConfManager.getBlog());
				server.put("apikey",getRoutePath());
				con.addParameter("server",server);
				// Any failure here or in updatePnsCluster is logged, and the previous cluster
				// stays in place.
				Hashtable rcd=(Hashtable)con.doGet();
				LOGGER.info("[PNSAPI] VNR --> Latest RoutingCluster got from master ..."+rcd);
				updatePnsCluster(rcd);
			}
			catch(Exception exp)
			{
				LOGGER.log(Level.INFO,"[PNSAPI] VNR --> exception in getting cluster info, routingserver="+routingserver+", error="+exp.getMessage(),exp);
			}
			finally
			{
				isrefreshing = false;
			}

		}

	}

	/**
	 * Returns "-1" when the cluster is still null or the lookup throws.
	 */
	public static String getClusterVersion()
	{
		try{
			return cluster.getVersion();
		}catch(Exception exp){
			return "-1";
		}
	}

	public static Map<String,List<String>> getSeedsMap()
	{
		return seedsMap;
	}

}
