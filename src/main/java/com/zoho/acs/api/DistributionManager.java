/*
 * Maps routing keys to servers through a RoutingCluster that a background thread fetches over
 * HTTP, and sets up the WCP dispatcher with seed addresses obtained from AdminUtil. The static
 * block starts a cluster refresh and then initializes the dispatcher without waiting for that
 * refresh, so the cluster can still be null when the first lookups arrive. getServer feeds
 * getServerHash, which groups keys by server, and splitEvent turns those groups into per-server
 * copies of an event. A failed lookup starts another refresh, and reinitializeWCP replaces the
 * seed list and then refreshes the cluster again, all through the shared static fields.
 */
package com.zoho.acs.api;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.RoutingCluster;
import com.adventnet.wms.common.components.net.WCPAPIDispatcher;
import com.zoho.acs.api.util.AdminUtil;
import com.zoho.acs.api.wcp.AcsWCPCallBackListener;
import com.zoho.acs.api.wcp.AcsWCPMetaListener;
import com.zoho.acs.common.AcsEvent;
import com.zoho.acs.common.HttpConnection;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DistributionManager
{

	private static final Logger 				logger = Logger.getLogger(DistributionManager.class.getName());
	/**
	 * Replaced wholesale by updateAcsCluster and null until the first updater thread completes;
	 * lookups made before then throw, and their callers catch that.
	 */
	private static RoutingCluster 				cluster;
	private static String 						routingserver = ConfManager.getRoutingServer();
	/**
	 * Built once at class load, e.g. product "x" and local server "h1" give "ACSAPI_x_h1"; sent as
	 * the apikey in every cluster request.
	 */
	private static String 						routePath = "ACSAPI_"+ConfManager.getPrd()+"_"+ConfManager.getLocalServer();
	/**
	 * Set before the updater thread starts and cleared in its finally block, so a pending refresh
	 * blocks new ones while a failed fetch still allows later retries.
	 */
	private static boolean 						isrefreshing = false;
	/**
	 * Set true only after the pool, the seed list and the callback listener all succeed;
	 * reinitializeWCP sets it again from the outcome of its own seed update.
	 */
	private static boolean 						isWCPInitialized = false;
	/**
	 * Replaced on each successful AdminUtil fetch; its "ips" entry becomes seedsList, the
	 * addresses handed to the dispatcher pool.
	 */
	private static Map<String, List<String>>	seedsMap = null;
	private static List<String> 				seedsList = null;
	private static AcsWCPCallBackListener 		acsWcpCBListener = new AcsWCPCallBackListener();
	private static AcsWCPMetaListener			acsWcpMetaListener = new AcsWCPMetaListener();

	static
	{
		try
		{
			// The refresh only starts the updater thread, so dispatcher setup goes ahead before
			// any cluster has loaded.
			refreshAcsCluster();

			initializeWCPDispatcher();
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"[ACSAPI] VNR --> error initialzing Distribution manager, error="+e.getMessage(),e);
		}
	}

	/**
	 * Only the "cur" entry of the response builds the new cluster; a response without it passes
	 * null to RoutingCluster.
	 */
	public static void updateAcsCluster(Hashtable rc)
	{
		cluster = new RoutingCluster((Hashtable)rc.get("cur"));
		logger.info("[ACSAPI] VNR --> RoutingCluster updated "+cluster);
	}

	public static void refreshAcsCluster()
	{
		// A call made while a refresh is still pending returns at once instead of starting a
		// second thread.
		if(isrefreshing)
		{
			logger.info("[ACSAPI] VNR --> Routing cluster refreshing returinig.....");
			return;
		}
		isrefreshing = true;
		new ACSClusterUpdater().start();
	}

	/**
	 * Returns false when WCP is disabled, when both seed fetches fail, when the seed list is null
	 * or empty, or when meta listener registration fails; otherwise it returns isWCPInitialized,
	 * which stays false if dispatcher or pool setup fails. The order is dispatcher, meta listener,
	 * pool, seeds, then callback listener.
	 */
	public static boolean initializeWCPDispatcher()
	{
		if(! (ConfManager.useWCP()))
		{
			logger.info("[ACSAPI] VNR --> skipping initializing WCPAPIDispatcher");
			return false;
		}
		logger.info("[ACSAPI] VNR --> initializing WCPAPIDispatcher");

		try
		{
			seedsMap = AdminUtil.getSeedsOfACluster(false);
			logger.info("[ACSAPI] VNR --> received seeds map from AdminServer, seedsMap="+seedsMap);
			seedsList = seedsMap.get("ips"); //No i18n
			logger.info("[ACSAPI] VNR --> received seeds from AdminServer, seedsList="+seedsList);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"[ACSAPI] VNR --> unable to get seeds list from Admin Server, retrying... , error="+e.getMessage(),e);
			// The fetch is tried exactly twice; a second failure ends initialization with false.
			try
			{
				seedsMap = AdminUtil.getSeedsOfACluster(false);
				logger.info("[ACSAPI] VNR --> received seeds map from AdminServer, after retrying, seedsMap="+seedsMap);
				seedsList = seedsMap.get("ips"); //No i18n
				logger.info("[ACSAPI] VNR --> received seeds from AdminServer, after retrying, seedsList="+seedsList);
			}
			catch(Exception exp)
			{
				logger.log(Level.SEVERE,"[ACSAPI] VNR --> unable to get seeds list from Admin Server, error="+exp.getMessage(),exp);
				return false;
			}
		}

		if(seedsList != null && !seedsList.isEmpty())
		{
			if(WCPAPIDispatcher.initialize())
			{
				logger.info("[ACSAPI] VNR --> WCPAPIDispatcher initialized successfully");
				try
				{
					WCPAPIDispatcher.registerMetaListener(ConfManager.getApiName(),acsWcpMetaListener);
					logger.info("[ACSAPI] VNR --> meta listener registered successfully, apiname="+ConfManager.getApiName());
				}
				catch(Exception e)
				{
					logger.log(Level.INFO,"[ACSAPI] VNR --> failed initializing meta listener, error="+e.getMessage(), e);
					return false;
				}

				try
				{
					WCPAPIDispatcher.createWCPConnPool(ConfManager.getWcpPoolName(),ConfManager.getWcpContext(), ConfManager.getPrd(),ConfManager.getApiName(),ConfManager.getWCPDispatchQueueSize(),ConfManager.getWCPDispatcherThreadLoadFactor());
					logger.info("[ACSAPI] VNR --> connectionPool created successfully, poolName="+ConfManager.getWcpPoolName()+", wcpContext="+ConfManager.getWcpContext()+", prd="+ConfManager.getPrd()+", wcpDispatchQueueSize="+ConfManager.getWCPDispatchQueueSize()+", wcpDispatchThreadLoadFactor="+ConfManager.getWCPDispatcherThreadLoadFactor());
					// The seeds go to the pool created just above under the same pool name, so the
					// pool has to exist first.
					WCPAPIDispatcher.setSeedList(ConfManager.getWcpPoolName(), seedsList);
					logger.info("[ACSAPI] VNR --> seeds List set for WCPAPIDispatcher, poolName="+ConfManager.getWcpPoolName()+" seedsList="+seedsList);
					WCPAPIDispatcher.registerCBListener(ConfManager.getWcpContext(), acsWcpCBListener);
					logger.info("[ACSAPI] VNR --> CBListener registered successfully, wcpContext="+ConfManager.getWcpContext());
					isWCPInitialized = true;

					// A StatsManager failure is only logged; WCP stays marked as initialized.
					try
					{
						StatsManager.initialize();		//Initializing StatsManager
					}
					catch(Exception e)
					{
						logger.log(Level.INFO,"[ACSAPI] VNR --> error initializing StatsManager, error="+e.getMessage(), e);
					}
				}
				catch(Exception exp)
				{
					logger.log(Level.SEVERE,"[ACSAPI] VNR --> unable to create connection pool, error="+exp.getMessage(),exp);
				}
			}
			else
			{
				logger.info("[ACSAPI] VNR --> unable to initialze WCPCallbackListener");
			}
		}
		else
		{
			logger.info("[ACSAPI] VNR --> seedsList is null or empty, seedsList="+seedsList+" failed to initialized WCPAPI Dispatcher");
			return false;
		}

		return isWCPInitialized;
	}

	/**
	 * If the fetch throws, seedsList keeps its previous value, so a non-empty old list is
	 * reapplied below and the flag returns to true. Trace: fetch fails, flag false, old list set,
	 * flag true.
	 */
	public static void reinitializeWCP()
	{
		if(! (ConfManager.useWCP()))
		{
			logger.info("[ACSAPI] VNR --> WCP is disabled, so skipping reinitialization");
			return;
		}
		logger.info("[ACSAPI] VNR --> reinitializing WCPAPIDispatcher");
		try
		{
			seedsMap = AdminUtil.getSeedsOfACluster(false);
			logger.info("[ACSAPI] VNR --> received seeds map from AdminServer (reinitialize), seedsMap="+seedsMap);
			seedsList = seedsMap.get("ips"); //No i18n
			logger.info("[ACSAPI] VNR --> received seeds from AdminServer (reinitialize), seedsList="+seedsList);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"[ACSAPI] VNR --> unable to get seeds list from Admin Server, error="+e.getMessage(), e);
			isWCPInitialized=false;
		}

		if(seedsList != null && !seedsList.isEmpty())
		{
			try
			{
				WCPAPIDispatcher.setSeedList(ConfManager.getWcpPoolName(), seedsList);
				logger.info("[ACSAPI] VNR --> seeds List set for WCPAPIDispatcher, poolName="+ConfManager.getWcpPoolName()+" seedsList="+seedsList);
				isWCPInitialized = true;
				logger.info("[ACSAPI] VNR --> reinitialization successful");

				try
				{
					StatsManager.setSeedsList();		//setting the seeds list in StatsConf from this place
					logger.info("[ACSAPI] VNR --> seeds list updated for StatsManager");
				}
				catch(Exception e)
				{
					logger.log(Level.SEVERE,"[ACSAPI] VNR --> error setting seedsList for StatsConf (reinitialize), error="+e.getMessage(), e);
				}
			}
			catch(Exception exp)
			{
				logger.log(Level.SEVERE,"[ACSAPI] VNR --> unable to set seedMap list, error="+exp.getMessage(), exp);
				isWCPInitialized = false;
			}
		}
		else
		{
			logger.info("[ACSAPI] VNR --> seedsList is null, failed to reinitialized WCPAPI Dispatcher");
			isWCPInitialized = false;			
		}

		// Runs whatever the seed outcome, unless WCP is disabled and the method has already
		// returned.
		try
		{
			refreshAcsCluster();
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"[ACSAPI] VNR --> error refreshing acs cluster, error="+e.getMessage(), e);
		}
	}

	public static boolean isWCPInitialized()
	{
		return isWCPInitialized;
	}

	public static String getRoutePath()
	{
		return routePath;
	}

	/**
	 * With direct access, every key maps to the one configured ACS server. Otherwise any
	 * exception, including a null cluster before the first refresh ends, starts a refresh and
	 * returns null, which getServerHash treats as a key to skip.
	 */
	public static String getServer(String rkey)
	{
		try
		{
			if(ConfManager.isDirectAcsAccess())
			{
				return ConfManager.getAcsServer();
			}
			return cluster.getServer(rkey);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"[ACSAPI] VNR --> error getServer, refreshing cluster, rkey="+rkey+", error="+e.getMessage(),e);
			refreshAcsCluster();
		}
		return null;
	}

	/**
	 * On any exception the given server itself is returned instead of null.
	 */
	public static String getAlternateServer(String server)
	{
		try
		{
			if(ConfManager.isDirectAcsAccess())
			{
				return ConfManager.getAcsServer();
			}
			return cluster.getAlternateServer(server);
		}
		catch( Exception exp) {
			logger.log( Level.INFO, "[ACSAPI] VNR --> error while getting alternate server, server="+server +", error="+exp.getMessage(), exp );
		}

		return server;
	}

	/**
	 * Groups routing keys by the server they map to. Example: keys a, b, c with a and c on s1 give
	 * {s1="a,c", s2="b"}. Keys whose lookup returns null are skipped.
	 */
	public static Hashtable getServerHash(Hashtable rkeys)
	{
		Hashtable serverHash = new Hashtable();
		Enumeration e = rkeys.keys();
		while(e.hasMoreElements())
		{
			String rkey = (String)e.nextElement();
			String server = getServer(rkey);
			if(server == null)
			{
				logger.info("[ACSAPI] VNR --> no server found, skipping rkey="+rkey);
				continue;
			}
			String rlist = (String)serverHash.get(server);
			if(rlist == null)
			{
				rlist = rkey;
			}
			else
			{
				rlist += "," + rkey;
			}
			serverHash.put(server,rlist);
		}
		return serverHash;
	}

	/**
	 * Groups keys the same way as the Hashtable overload, but takes them from CommonUtil.enumerate
	 * over the string.
	 */
	public static Hashtable getServerHash(String rkeys)
	{
		Hashtable serverHash = new Hashtable();
		Enumeration e = CommonUtil.enumerate(rkeys);
		while(e.hasMoreElements())
		{
			String rkey = (String)e.nextElement();
			String server = getServer(rkey);
			if(server == null)
			{
				logger.info("[ACSAPI] VNR --> no server found, skipping rkey="+rkey);
				continue;
			}
			String rlist = (String)serverHash.get(server);
			if(rlist == null)
			{
				rlist = rkey;
			}
			else
			{
				rlist += "," + rkey;
			}
			serverHash.put(server,rlist);
		}
		return serverHash;
	}

	/**
	 * Reuses the grouping table, replacing each comma-joined key string with a duplicate event
	 * carrying that string as its routing key, e.g. {s1="a,c"} becomes {s1=copy with rkey "a,c"}.
	 * Putting values for keys that already exist adds none during enumeration. If no key finds a
	 * server, the result is empty.
	 */
	public static Hashtable splitEvent(AcsEvent event)
	{
		Hashtable serverHash = getServerHash(event.getRKey());
		Enumeration e = serverHash.keys();
		while(e.hasMoreElements())
		{
			String server = (String)e.nextElement();
			String rkeys = (String)serverHash.get(server);
			AcsEvent ev = event.duplicate();
			ev.setRKey(rkeys);
			serverHash.put(server,ev);
		}
		return serverHash;
	}

	/**
	 * Sends a description of this server to the routing server's getacd path and passes the reply
	 * to updateAcsCluster. Under direct access it returns before any request, leaving the cluster
	 * unchanged.
	 */
	static class ACSClusterUpdater extends Thread 
	{
		public ACSClusterUpdater()
		{
			super("ACSClusterUpdater"); //No i18n
		}

		@Override
		public void run()
		{
			try
			{
				logger.info("[ACSAPI] VNR --> Updating RoutingCluster to the latest from "+routingserver); //No i18n
				if(ConfManager.isDirectAcsAccess())
				{
					return;
				}
				HttpConnection con = new HttpConnection("http://"+routingserver+"/getacd"); //No i18n
				Hashtable server = new Hashtable();
				server.put("opr","add"); //No i18n
				server.put("serverType",ConfManager.getServerType()); //No i18n
				server.put("prd",ConfManager.getPrd()); //No i18n
				server.put("wnet",ConfManager.getLocalServer()); //No i18n
				server.put("blog",ConfManager.getBlog()); //No i18n
				server.put("apikey",getRoutePath()); //No i18n
				con.addParameter("server",server); //No i18n
				// Any failure, including a reply that is not a Hashtable, is logged below and the
				// old cluster is kept.
				Hashtable rcd = (Hashtable)con.doGet();
				logger.info("[ACSAPI] VNR --> Latest RoutingCluster got from master ..."+rcd); //No i18n
				updateAcsCluster(rcd);
			}
			catch(Exception exp)
			{
				logger.log(Level.INFO,"[ACSAPI] VNR --> error while ACS Cluster infomration. error="+exp.getMessage(), exp);//No i18n
			}
			finally
			{
				// Cleared on every exit, the direct-access return included, so the next refresh
				// can start.
				isrefreshing = false;
			}
		}

	}

	/**
	 * Returns "-1" while no cluster has loaded or when the lookup throws.
	 */
	public static String getClusterVersion()
	{
		try
		{
			return cluster.getVersion();
		}
		catch(Exception exp)
		{
			return "-1"; //No i18n
		}
	}

	/**
	 * Returns the shared map itself, which stays null until a seed fetch succeeds.
	 */
	public static Map<String, List<String>> getSeedsMap()
	{
		return seedsMap;
	}

}
