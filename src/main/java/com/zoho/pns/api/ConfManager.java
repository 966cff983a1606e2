/*
 * Loads the API's settings from two properties files under a conf directory beside the classpath
 * root and exposes them through static getters. At class load, the first static block finds that
 * directory, the field initializers build the file paths and set defaults, and the second static
 * block calls initialize to overwrite the defaults with configured values. initialize also starts
 * PnsRequestIDGenerator and passes several values to PnsSecurityUtil. All state is static and
 * shared by every caller.
 */
package com.zoho.pns.api;

import com.zoho.pns.common.util.PnsSecurityUtil;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class loads all the configuration details from the configuration file.
 */
public class ConfManager {

	private static Logger logger = Logger.getLogger(ConfManager.class.getName());

	private static String serverHome = null;
	
	static {		
		// The classpath root's parent becomes serverHome; for a root of /srv/app/classes/ this
		// gives /srv/app, so the files resolve to /srv/app/conf/pnsapi.properties and
		// /srv/app/conf/wmsapi.properties.
		String path =  ConfManager.class.getClassLoader().getResource("").getPath();
		serverHome = new File(path).getParent();
	}
	
	/**
	 * Static initializers run in textual order, so serverHome is already set when these paths are
	 * concatenated; moving this block below them would build the paths from null.
	 */
	private static String pnsConfFile = serverHome+File.separator+"conf"+File.separator+"pnsapi.properties";
	private static String wmsConfFile = serverHome+File.separator+"conf"+File.separator+"wmsapi.properties";
	/**
	 * These initial values stay in effect when initialize returns early or a key is absent from
	 * pnsapi.properties.
	 */
	private static int eventDispatchThreads = 3;
	private static String pnsServer = null;
	private static String wnetAddress = null;
	private static String prd = null;
	private static String serverType = "appserver";
	private static String blog = "unknown";
	private static String routingserver = "localhost:6060";
	private static long eventtimeout = 120000;
	private static int eventtimeoutinterval = 5000;
	private static int maxretry = 5;
	private static long delayRestore = 100;//ms
	private static boolean tcDBInitialized = false;
	private static String context ;
	private static String cbclassname =null;
	/**
	 * Replaced only when the wmsadmin key is present.
	 */
	private static String wmsadminurl="wmsadmin.internal.example";
	private static String defaultThirdPartyGcmProvider = null;
	private static String wcpPoolName = "pnsapi";
	private static String pnsClusterName = "pnserver-main";
	private static String wmsAdminPortForGridDetails = "7070";
	private static boolean useWCP = false;
	private static String apiName = "PNSAPI";
	private static String wcpContext = "pns_default";
	private static int defaultWCPDispatcherQueueSize=4000;
	private static int minWCPDispQueueSize=1000;
	private static int wcpDispQueueSize= 4000;
	private static int minWCPDispThreadLoadFactor=15;
	private static int defaultWCPDispThreadLoadFactor=25;
	private static int maxWCPDispThreadLoadFactor=75;	
	private static int wcpDispatchThreadLoadFactor = 25;
	
	//EAR
	private static boolean useEar = false;
	private static boolean isEarExceptionLoggingEnabled = false;
	
	static {
		// This block must stay after every field initializer; if it ran earlier, the later
		// initializers would reset the values it loaded.
		initialize();
	}
	
	/**
	 * Returns false, leaving later fields at their prior values, when either file fails to load,
	 * wms.prdid is missing, or the request ID generator throws. A non-numeric delayrestore,
	 * eventtimeout, eventtimeoutinterval or maxretry throws NumberFormatException out of this
	 * method, which during class loading becomes an ExceptionInInitializerError. Calling it again
	 * rereads both files and overwrites the fields.
	 */
	public static boolean initialize() {
		Properties wmsConf = getProperties(wmsConfFile);
		if( wmsConf == null ) {
			return false;
		}
		
		prd = wmsConf.getProperty("wms.prdid");
		// A missing routingserver key keeps the current value.
		routingserver = wmsConf.getProperty("routingserver", routingserver).trim();
		
		if( prd == null ) {
			return false;
		}
		
		Properties pnsConf = getProperties(pnsConfFile);
		logger.info("[PNSAPI] VNR --> confmanager init "+pnsConf);
		if( pnsConf == null ) {
			return false;
		}
		
		try {
			// The generator starts only after both files and the prd value are known to be
			// available.
			PnsRequestIDGenerator.initialize();
		} catch (Exception e) {
			return false;
		}
		
		pnsServer = pnsConf.getProperty("pns.usesanboxserver");// NO I18N
		if(pnsConf.getProperty("wmsadmin") != null){// NO I18N
			wmsadminurl = pnsConf.getProperty("wmsadmin");// NO I18N
		}
		wnetAddress = pnsConf.getProperty("wnet");// NO I18N
		try {
			if(wnetAddress == null){
				logger.info("[PNSAPI] VNR --> wnet not in conf");
				wnetAddress =  getLANIP();
				String sasHttpPort = System.getProperty("sas.http.port"); //No Need to Check_Modification
				logger.info("[PNSAPI] VNR --> sasHttpPort="+sasHttpPort);
				if(sasHttpPort != null) { //No Need to Check_Modification
					wnetAddress += ":" + sasHttpPort;//No I18N
				}
			}
			logger.info("[PNSAPI] VNR --> setting wnetAddress as "+wnetAddress);
		}catch(Exception er) {
			er.printStackTrace();
		}
		// Values above one second are capped, so 2500 becomes 1000.
		delayRestore = Long.parseLong(pnsConf.getProperty("delayrestore",""+delayRestore));// NO I18N
		if(delayRestore > 1000){
			 delayRestore = 1000; //MAX 1 Second
		}
		
		eventtimeout = Long.parseLong(pnsConf.getProperty("eventtimeout",""+eventtimeout));// NO I18N
		eventtimeoutinterval = Integer.parseInt(pnsConf.getProperty("eventtimeoutinterval",""+eventtimeoutinterval));// NO I18N
		maxretry = Integer.parseInt(pnsConf.getProperty("maxretry", ""+maxretry));//No Need to Check_I18N
		// Passing the current value as the default means a missing key keeps whatever context
		// already holds, which is null on first load.
		context = pnsConf.getProperty("context", context);//NO I18N
		cbclassname=pnsConf.getProperty("callback.impl");// NO I18N
		try {
			// A bad evdispatchthreads value is swallowed and the thread count stays at its
			// previous value.
			if(pnsConf.getProperty("evdispatchthreads") != null) { //No Need to Check_Modification
				eventDispatchThreads = Integer.parseInt(pnsConf.getProperty("evdispatchthreads")); //No Need to Check_Modification
			}
		}catch(Exception er) {}
		
		
		defaultThirdPartyGcmProvider = pnsConf.getProperty("defaulttpgcmprovider");// NO I18N
		useWCP = Boolean.parseBoolean(pnsConf.getProperty("usewcp",""+useWCP));// NO I18N
		
		try {
			// A missing key makes parseInt receive null and throw, so both absent and non-positive
			// values fall back to 1000.
			int minWcpQs = Integer.parseInt(pnsConf.getProperty("minwcpdispqueuesize")); //No Need to Check_Modification
			if(minWcpQs <= 0) {
				minWCPDispQueueSize=1000;
			} else {
				minWCPDispQueueSize = minWcpQs;
			}
		} catch (Exception er) {
			minWCPDispQueueSize=1000;
		}
		
		// When the key is absent, the queue size keeps its previous value; otherwise it is raised
		// to the minimum, so with a minimum of 1000 a value of 500 becomes 1000, and an unparsable
		// value becomes 4000.
		if(pnsConf.getProperty("wcpdispqueuesize") != null) { //No Need to Check_Modification
			try {
				wcpDispQueueSize= Integer.parseInt(pnsConf.getProperty("wcpdispqueuesize")); //No Need to Check_Modification
				if(wcpDispQueueSize <= minWCPDispQueueSize) {
					wcpDispQueueSize = minWCPDispQueueSize;
				}
			} catch (Exception e) {
				wcpDispQueueSize = defaultWCPDispatcherQueueSize;
			}
		}
		try {
			int minWcpDTLf = Integer.parseInt(pnsConf.getProperty("minwcpdispthreadloadfactor")); //No Need to Check_Modification
			if(minWcpDTLf <= 0) {
				minWCPDispThreadLoadFactor=15;
			} else {
				minWCPDispThreadLoadFactor = minWcpDTLf;
			}
		} catch (Exception er) {
			minWCPDispThreadLoadFactor = 15;
		}
		try {
			
			// An absent or unparsable key gives 75, while a zero or negative value gives 15.
			int maxWcpDTLf = Integer.parseInt(pnsConf.getProperty("maxwcpdispthreadloadfactor"));//No Need to Check_Modification
			if(maxWcpDTLf <= 0) {
				maxWCPDispThreadLoadFactor=15;
			} else {
				maxWCPDispThreadLoadFactor = maxWcpDTLf;
			}
		} catch (Exception er) {
			maxWCPDispThreadLoadFactor = 75;
		}
		
		// The configured factor must lie within the minimum and maximum just read; with 15 and 75,
		// a value of 80 is replaced by 25. The replacement default is not itself checked against
		// that range.
		if(pnsConf.getProperty("wcpdispthreadloadfactor") != null) {//No Need to Check_Modification
			try {
				wcpDispatchThreadLoadFactor = Integer.parseInt(pnsConf.getProperty("wcpdispthreadloadfactor"));//No Need to Check_Modification
				if((wcpDispatchThreadLoadFactor < minWCPDispThreadLoadFactor)||(wcpDispatchThreadLoadFactor > maxWCPDispThreadLoadFactor)) {					
					wcpDispatchThreadLoadFactor = defaultWCPDispThreadLoadFactor;
				}
			} catch (Exception e) {
				wcpDispatchThreadLoadFactor = defaultWCPDispThreadLoadFactor;
			}
		}	
		
		//EAR
		useEar = Boolean.parseBoolean(pnsConf.getProperty("useear"));
		// Boolean.parseBoolean returns false for null, so missing useear or earexplogging keys
		// disable both.
		isEarExceptionLoggingEnabled = Boolean.parseBoolean(pnsConf.getProperty("earexplogging"));
		
		// Failures here are only logged; initialize still returns true.
		try {
			PnsSecurityUtil.setPrdCode(prd);
			PnsSecurityUtil.useEAR(useEar);
			PnsSecurityUtil.enableEARExceptionLogging(isEarExceptionLoggingEnabled);
			PnsSecurityUtil.setRemoteIP(wnetAddress);
			logger.info("[PNSAPI] VNR --> EAR enabled successfully, prd="+prd+", useEar="+useEar+", isEarExceptionLoggingEnabled="+isEarExceptionLoggingEnabled+", wnetAddress="+wnetAddress);
		}
		catch(Exception e) {
			logger.log(Level.INFO, "[PNSAPI] VNR --> error enabling EAR, prd="+prd+", useEar="+useEar+", isEarExceptionLoggingEnabled="+isEarExceptionLoggingEnabled+", error="+e.getMessage(), e);
		}
		
		
		return true;
	}

	
	
	/**
	 * Any failure to open or parse the file is logged and turned into a null return, which
	 * initialize treats as a load failure.
	 */
	public static Properties getProperties(String propsFile) {
		try {
			logger.info("[PNSAPI] VNR --> Loading props "+propsFile);
			Properties props = new Properties();
			props.load(new FileInputStream(propsFile));
			return props;
		}catch(Exception exp) {
			logger.severe("[PNSAPI] VNR --> Unable to load conf file "+propsFile);
			exp.printStackTrace();
		}
		return null;
	}
	
	public static String getPrd() {
		return prd;
	}
	
	/**
	 * Only the stored field changes; PnsSecurityUtil keeps the prd it received during initialize.
	 */
	public static void setPrd(String prdId) {
		prd = prdId;
	}
	
	public static String getServerHome() {
		return serverHome;
	}
	
	public static String getPnsServer() {
		return pnsServer;
	}
	
	public static String getAdminServer() {
		return wmsadminurl;
	}
	
	public static String getAdminServerWithPortForServerConfig() {
		if(wmsadminurl != null && !wmsadminurl.isEmpty() ) {
			// The port part is dropped and replaced, so host:8080 becomes host:7070; a null or
			// empty URL is returned unchanged.
			String basewmsadminurl = wmsadminurl.split(":")[0];
			return basewmsadminurl+":"+wmsAdminPortForGridDetails;
		}
		return wmsadminurl;
	}
	
	public static boolean isDirectPnsAccess() {
		// Direct access depends only on whether the pns.usesanboxserver key exists, not on its
		// value.
		return pnsServer != null;
	}
	
	public static boolean isTCDBAvailable() {
		return tcDBInitialized;
	}
	
	public static String getLocalServer() {
		return wnetAddress;
	}
	
	public static int getEventDispatchThreadCount() {
		return eventDispatchThreads;
	}
	
	public static String getServerType() {
		return serverType;
	}
	
	public static String getBlog() {
		return blog;
	}
	
	public static String getRoutingServer() {
		return routingserver;
	}
	
	/**
	 * Scans interfaces and their addresses in enumeration order and returns the first site-local
	 * one, skipping loopback, link-local and public addresses; it returns null when none is found.
	 */
	private static String getLANIP() throws Exception {
		Enumeration<NetworkInterface> n = NetworkInterface.getNetworkInterfaces();
        for (; n.hasMoreElements();)
        {
            NetworkInterface e = n.nextElement();
            logger.info("[PNSAPI] VNR --> Interface: " + e.getName());
            Enumeration<InetAddress> a = e.getInetAddresses();
            for (; a.hasMoreElements();)
            {
                InetAddress addr = a.nextElement();
                if(addr.isLoopbackAddress() || addr.isLinkLocalAddress()) {
                	logger.info("[PNSAPI] VNR --> Not Needed  "+addr.getHostAddress());  
                } else if(addr.isSiteLocalAddress()) {
                	logger.info("[PNSAPI] VNR --> Needed  "+addr.getHostAddress());
                	return addr.getHostAddress();
                }  else {
                	logger.info("[PNSAPI] VNR --> Not Needed  "+addr.getHostAddress());
                } 
            }
        }
        return null;
	}
	

	public static long getEventTimeOut() {
		return eventtimeout;
	}
	
	public static long getTimeToDelayRestore() {
		return delayRestore;
	}
	
	public static int getEventTimeOutInterval() {
		return eventtimeoutinterval;
	}

	public static int getMaxRetry() {
		return maxretry;
	}

	public static String getContext()
	{
		return context;
	}
	
	public static String getCallbackClassName()
	{
		return cbclassname;
	}
	
	public static String getDefaultThirdPartyGcmProvider() {
		return defaultThirdPartyGcmProvider;
	}

	public static String getPnsClusterName() {
		return pnsClusterName;
	}

	public static String getWcpPoolName() {
		return wcpPoolName;
	}
	
	public static boolean useWCP() {
		return useWCP;
	}
	
	public static String getApiName() {
		return apiName;
	}
	
	public static String getWcpContext() {
		return wcpContext;
	}
	
	/**
	 * @return the wcpQueueSize
	 */
	public static int getWCPDispatchQueueSize() {
		// After a successful initialize, this is at least the minimum queue size whenever
		// wcpdispqueuesize was present and numeric.
		return wcpDispQueueSize;
	}
	/**
	 * @return the wcpMinimumQueueSize
	 */
	public static int getMinWCPDispatchQueueSize() {
		return minWCPDispQueueSize;
	}

	public static int getDefaultWCPDispatchQueueSize() {
		return defaultWCPDispatcherQueueSize;
	}
	/**
	 * @return the WCP dispatcher thread load factor
	 */
	public static int getWCPDispatcherThreadLoadFactor() {
		// Holds the configured value only when it fell within the minimum and maximum factors;
		// otherwise it is the default of 25.
		return wcpDispatchThreadLoadFactor;
	}
/**
	 * @return the maximum WCP dispatcher thread load factor
	 */
	public static int getMaxWCPDispatchThreadLoadFactor() {
		return maxWCPDispThreadLoadFactor;
	}

	public static int getMinWCPDispatchThreadLoadFactor() {
		return minWCPDispThreadLoadFactor;
	}
	
	public static int getDefaultWCPDispatchThreadLoadFactor() {
		return defaultWCPDispThreadLoadFactor;
	}
	
	public static boolean useEar()
	{
		return useEar;
	}
	
}
