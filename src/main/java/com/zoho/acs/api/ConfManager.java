/*
 * Holds process-wide settings as static fields, starting from field defaults. A static block then
 * overwrites them from wmsapi.properties and acsapi.properties in the conf directory beside the
 * classpath root. initialize also starts the request ID generator, ADBManager and AcsSecurityUtil,
 * so loading the class has those side effects. It returns false early when a file or wms.prdid is
 * missing or the ID generator fails, which leaves the later settings at their defaults.
 */
package com.zoho.acs.api;

import com.zoho.acs.common.AcsSecurityUtil;
import com.zoho.acs.common.acsdb.ADBManager;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfManager
{
	private static Logger logger = Logger.getLogger(ConfManager.class.getName());
	private static String serverHome=null;
	static
	{
		// serverHome is the parent of the classpath root, so a root of /app/classes gives /app.
		// This block must come before the path fields below, which use it because static
		// initializers run in textual order.
		String path = ConfManager.class.getClassLoader().getResource("").getPath();
		serverHome = (new File(path)).getParent();
	}
	/**
	 * These conf paths are fixed once, at class load, from serverHome.
	 */
	private static String acsConfFile=serverHome+File.separator+"conf"+File.separator+"acsapi.properties";
	private static String acsActivityConfFile=serverHome+File.separator+"conf"+File.separator+"acsactivity.properties";
	private static String wmsConfFile=serverHome+File.separator+"conf"+File.separator+"wmsapi.properties";
	private static int eventDispatchThreads=3;
	private static int eventRestoreThreads=3;
	private static String acsServer=null;
	private static String wnetAddress=null;
	private static String prd=null;
	private static String serverType="appserver";	
	private static String blog="unknown";
	private static String routingserver="localhost:6060";
	private static long eventtimeout=120000;
	private static int eventtimeoutinterval=5000;
	private static int maxretry=5;
	private static long delayRestore=100;
	private static boolean tcDBInitialized =false;
	private static String cbclassname=null;
	private static String context;
	private static boolean isPnsReroute = false;
	private static String defaultThirdPartyGcmProvider = null;
	private static String wmsadminurl="configserver.example";
	private static String wcpPoolName="acsapi";
	private static String acsClusterName="acserver-main";
	private static String wmsAdminPortForGridDetails="7070";
	private static boolean useWCP = false;
	private static String apiName = "ACSAPI";
	private static String wcpContext = "acs_default";
	private static int defaultWCPDispatcherQueueSize = 4000;
	private static int minWCPDispQueueSize = 1000;
	/**
	 * Stays at the default 4000 unless wcpdispqueuesize is set.
	 */
	private static int wcpDispQueueSize = defaultWCPDispatcherQueueSize;
	private static int minWCPDispThreadLoadFactor = 15;
	private static int defaultWCPDispThreadLoadFactor = 25;
	private static int maxWCPDispThreadLoadFactor = 75;
	/**
	 * Stays at the default 25 unless wcpdispthreadloadfactor is set.
	 */
	private static int wcpDispatchThreadLoadFactor = defaultWCPDispThreadLoadFactor;
	private static boolean useEar=false;
	private static boolean isEarExceptionLoggingEnabled=false;;
	/*configuration is loaded once all defaults above are set*/
	static
	{
		initialize();
	}
	public static boolean initialize()
	{	
		// A missing or unreadable wmsapi.properties returns false before any setting changes.
		Properties wmsConf =getProperties(wmsConfFile);
		if(wmsConf == null) {
			return false;
		}
		prd = wmsConf.getProperty("wms.prdid");
		// A missing routingserver key keeps the current value.
		routingserver = wmsConf.getProperty("routingserver", routingserver).trim();
		// prd is required, but routingserver has already been applied even when this returns
		// false.
		if(prd == null){
			return false;
		}
		Properties acsConf =getProperties(acsConfFile);
		logger.info("[ACSAPI] VNR --> acsapi.properties, "+acsConf);
		if(acsConf == null){
			return false;
		}	
		try{
			// The ID generator starts before any acsapi settings are read, so if it fails all of
			// them keep their defaults.
			AcsRequestIDGenerator.initialize();
		}
		catch(Exception e){
			return false;
		}
		// Any value here makes isDirectAcsAccess return true.
		acsServer = acsConf.getProperty("acs.usesanboxserver");//sandbox server property
		wnetAddress = acsConf.getProperty("wnet");
		try
		{
			if(wnetAddress == null)
			{
				logger.info("[ACSAPI] VNR --> wnet not in conf");
				wnetAddress = getLANIP();
				String sasHttpPort = System.getProperty("sas.http.port");
				logger.info("[ACSAPI] VNR --> sasHttpPort="+sasHttpPort);
				if(sasHttpPort != null)
					wnetAddress = wnetAddress+":"+sasHttpPort;
			}
			logger.info("[ACSAPI] VNR --> setting wnetAddress as "+wnetAddress);
		}catch(Exception e){
			logger.log(Level.INFO, "[ACSAPI] VNR --> error while getting wnet address, error="+e.getMessage(), e);
		}
		cbclassname = acsConf.getProperty("callback.impl");
		// parseBoolean gives false for a missing key.
		isPnsReroute = Boolean.parseBoolean(acsConf.getProperty("reroute"));
		delayRestore = Long.parseLong(acsConf.getProperty("delayrestore",delayRestore+""));
		// The restore delay is capped at 1000 ms, so delayrestore=5000 becomes 1000.
		if(delayRestore > 1000)
			delayRestore=1000;
		// Unparseable values for delayrestore, eventtimeout, eventtimeoutinterval or maxretry
		// throw out of initialize. This differs from the thread counts below.
		eventtimeout=Long.parseLong(acsConf.getProperty("eventtimeout",eventtimeout+""));
		eventtimeoutinterval=Integer.parseInt(acsConf.getProperty("eventtimeoutinterval",eventtimeoutinterval+""));
		maxretry=Integer.parseInt(acsConf.getProperty("maxretry",maxretry+""));
		// context has no field default, so it stays null when the key is absent.
		context = acsConf.getProperty("context",context);
		try
		{
			// A bad thread count is ignored and the default of 3 stays.
			if(acsConf.getProperty("evdispatchthreads")!=null) eventDispatchThreads = Integer.parseInt(acsConf.getProperty("evdispatchthreads"));
		}catch(Exception e){}
		try
		{
			if(acsConf.getProperty("evrestorethreads")!=null) eventRestoreThreads = Integer.parseInt(acsConf.getProperty("evrestorethreads"));	
		}catch(Exception e){}					
		defaultThirdPartyGcmProvider = acsConf.getProperty("defaulttpgcmprovider");
		// The result is kept and reported by isTCDBAvailable.
		tcDBInitialized =ADBManager.initialize();
		if(acsConf.getProperty("wmsadmin")!=null) 
		{
			wmsadminurl = acsConf.getProperty("wmsadmin");
		}
		// useWCP can only be switched on here; once it is true, a later call with usewcp=false
		// does not reset it.
		if(Boolean.parseBoolean(acsConf.getProperty("usewcp",useWCP+"")))
		{
			useWCP=true;
		}	
		try
		{	
			// A missing key makes parseInt fail on null and lands in the catch, which restores
			// 1000, as a zero or negative value does.
			int minWcpQs = Integer.parseInt(acsConf.getProperty("minwcpdispqueuesize"));
			if(minWcpQs <= 0)
			{
				minWCPDispQueueSize = 1000;
			}
			else
			{
				minWCPDispQueueSize = minWcpQs;
			}
		}
		catch(Exception e)
		{
			minWCPDispQueueSize = 1000;
		}
		if(acsConf.getProperty("wcpdispqueuesize") != null)
		{
			try 
			{
				wcpDispQueueSize = Integer.parseInt(acsConf.getProperty("wcpdispqueuesize"));
				// A value at or below the minimum is raised to it, so 500 becomes 1000; an
				// unparseable value falls back to 4000.
				if(wcpDispQueueSize <= minWCPDispQueueSize)
				{
				 wcpDispQueueSize = minWCPDispQueueSize;
				}
			}
			catch(Exception e)
			{
				wcpDispQueueSize = defaultWCPDispatcherQueueSize;
			}
		}			
		try
		{
			int minWcpDTLf = Integer.parseInt(acsConf.getProperty("minwcpdispthreadloadfactor"));
			if(minWcpDTLf <= 0)
			{
				minWCPDispThreadLoadFactor = 15;
			}
			else
			{
				minWCPDispThreadLoadFactor = minWcpDTLf;
			}
		}
		catch(Exception e)
		{
			minWCPDispThreadLoadFactor = 15;
		}		
		try
		{
			int maxWcpDTLf = Integer.parseInt(acsConf.getProperty("maxwcpdispthreadloadfactor"));
			if(maxWcpDTLf <= 0)
			{
				// A non-positive value sets the maximum to 15, while a missing or unparseable one
				// gives 75.
				maxWCPDispThreadLoadFactor = 15;
			}
			else
			{
				maxWCPDispThreadLoadFactor = maxWcpDTLf;
			}
		}
		catch(Exception e)
		{
			maxWCPDispThreadLoadFactor = 75;
		}		
		if(acsConf.getProperty("wcpdispthreadloadfactor") != null)
		{
			try
			{
				wcpDispatchThreadLoadFactor = Integer.parseInt(acsConf.getProperty("wcpdispthreadloadfactor"));
				// Out-of-range values revert to 25 instead of being clamped, so with bounds 15..75
				// a value of 80 becomes 25; if the minimum exceeds the maximum, every value
				// reverts.
				if(wcpDispatchThreadLoadFactor < minWCPDispThreadLoadFactor || wcpDispatchThreadLoadFactor > maxWCPDispThreadLoadFactor)
				{
					wcpDispatchThreadLoadFactor = defaultWCPDispThreadLoadFactor;

				}
			}
			catch(Exception e)
			{
				wcpDispatchThreadLoadFactor = defaultWCPDispThreadLoadFactor;
			}
		}
		
		// Both flags are false when their keys are missing.
		useEar=Boolean.parseBoolean(acsConf.getProperty("useear"));
		isEarExceptionLoggingEnabled=Boolean.parseBoolean(acsConf.getProperty("earexplogging"));
		try
		{
			// A failure while configuring AcsSecurityUtil is only logged, and initialize still
			// returns true.
			AcsSecurityUtil.setPrdCode(prd);
			AcsSecurityUtil.useEAR(useEar);
			AcsSecurityUtil.setRemoteIP(wnetAddress);
			AcsSecurityUtil.enableEARExceptionLogging(isEarExceptionLoggingEnabled);	
			logger.info("[ACSAPI] VNR --> EAR enabled successfully, prd="+prd+", useEar="+useEar+", isEarExceptionLoggingEnabled="+isEarExceptionLoggingEnabled);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "[ACSAPI] VNR --> error enabling EAR, prd="+prd+", useEar="+useEar+", isEarExceptionLoggingEnabled="+isEarExceptionLoggingEnabled+", error="+e.getMessage(),e);
		}
		return true;
	}

	public static Properties getProperties(String propsFile)
	{
		try
		{
			logger.info("[ACSAPI] VNR --> Loading props "+propsFile);
			Properties props = new Properties();
			props.load(new FileInputStream(propsFile));
			return props;
		}catch(Exception exp)
		{
			logger.log(Level.SEVERE,"[ACSAPI] VNR --> error while loading conf file, file="+propsFile+", error="+exp.getMessage(),exp);
		}
		// Any load failure, such as a missing file, is logged and yields null, which initialize
		// treats as missing configuration.
		return null;
	}


	public static String getPrd()
	{
		return prd;
	}

	/**
	 * Keeps the host part of wmsadminurl and forces port 7070, so "host:8080" becomes "host:7070";
	 * a null or empty value is returned unchanged.
	 */
	public static String getAdminServerWithPortForServerConfig(){
		if(wmsadminurl!=null && !wmsadminurl.isEmpty()) {
			String basewmsadminurl=wmsadminurl.split(":")[0];
			return basewmsadminurl+":"+wmsAdminPortForGridDetails;
		}
		return wmsadminurl;
	}
	public static String getServerHome()
	{
		return serverHome;
	}

	public static String getAcsServer()
	{
		return acsServer;
	}

	public static boolean isDirectAcsAccess()
	{
		// Direct access depends only on acs.usesanboxserver having been present.
		return acsServer != null;
	}

	public static boolean isTCDBAvailable()
	{
		return tcDBInitialized;
	}

	public static String getLocalServer()
	{
		return wnetAddress;
	}

	public static int getEventDispatchThreadCount()
	{
		return eventDispatchThreads;
	}
	public static int getEventRestoreThreadCount()
	{
		return eventRestoreThreads;
	}

	public static Properties getAcsActivityProperties()
	{
		// Reads the file from disk on each call and returns null when it cannot be loaded.
		return getProperties(acsActivityConfFile);
	}

	public static String getServerType()
	{
		return serverType;
	}

	public static String getBlog()
	{
		return blog;
	}

	public static String getRoutingServer()
	{
		return routingserver;
	}

/**
 * Returns the first non-loopback, non-link-local, site-local address found while walking the
 * interfaces in order, or null if there is none. Each candidate is printed to standard output.
 */
private static String getLANIP() throws Exception
{
	java.util.Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
    while(interfaces.hasMoreElements()) 
	{
        NetworkInterface i = interfaces.nextElement();
		System.out.println("Interface: "+i.getName());
        java.util.Enumeration<InetAddress> addresses = i.getInetAddresses();
 		while(addresses.hasMoreElements())
 		   {
 			InetAddress addr = addresses.nextElement();
 			if(!addr.isLoopbackAddress()
 					&& !addr.isLinkLocalAddress()
 					&& addr.isSiteLocalAddress())
			{
				System.out.println("Needed  "+addr.getHostAddress());
				return addr.getHostAddress();
			}
			else
				System.out.println("Not Needed  "+addr.getHostAddress());
		}
    }
    return null;
}
	/**
	 * Milliseconds an event may go untouched before AcsEventTimeOutListener treats it as expired
	 * and retries it; read once when that tracker is built.
	 */
	public static long getEventTimeOut()
	{
		return eventtimeout;
	}
	public static long getTimeToDelayRestore()
	{
		return delayRestore;
	}
	/**
	 * Passed to the AcsEventTimeOutListener constructor as its interval.
	 */
	public static int getEventTimeOutInterval()
	{
		return eventtimeoutinterval;
	}

	public static int getMaxRetry()
	{
		return maxretry;
	}

	public static String getCallbackClassName()
	{
		return cbclassname;
	}

	public static String getContext()
	{
		return context;
	}

	public static boolean isPnsReroute()
	{
		return isPnsReroute;
	}

	public static String getDefaultThirdPartyGcmProvider()
	{
		return defaultThirdPartyGcmProvider;
	}

	public static String getAcsClusterName()
	{
		return acsClusterName;
	}

	public static String getWcpPoolName()
	{
		return wcpPoolName;
	}

	public static boolean useWCP()
	{
		return useWCP;
	}

	public static String getApiName()
	{
		return apiName;
	}

	public static String getWcpContext()
	{
		return wcpContext;
	}
	
	public static int getWCPDispatchQueueSize() 
	{
		return wcpDispQueueSize;
	}

	public static int getWCPDispatcherThreadLoadFactor()
	{
		return wcpDispatchThreadLoadFactor;
	}

	public static int getMinWCPDispatchQueueSize()
	{
		return minWCPDispQueueSize;
	}

	public static int getDefaultWCPDispatchQueueSize() 
	{
		return defaultWCPDispatcherQueueSize;
	}

	public static int getMaxWCPDispatchThreadLoadFactor()
	{
		return maxWCPDispThreadLoadFactor;
	}

	public static int getMinWCPDispatchThreadLoadFactor()
	{
		return minWCPDispThreadLoadFactor;
	}

	public static int getDefaultWCPDispatchThreadLoadFactor() 
	{
		return defaultWCPDispThreadLoadFactor;
	}

	public static boolean useEar()
	{
		return useEar;
	}

}
