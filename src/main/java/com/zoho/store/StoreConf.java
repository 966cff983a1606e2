/*
 * Holds the store configuration in static fields, which are filled once when the class loads. The
 * static block treats the parent of the context class loader's root resource as the server home
 * and builds the path to conf/storehandler.properties from it. It then calls initialize, which
 * reads handler class names and payment settings from that file and starts AsyncStoreCall. The
 * getters hand back the loaded values. getPaymentsURL works out the payments URL on its first call
 * and then caches it. If the file cannot be read, every field keeps its default and initialize
 * returns false.
 */
package com.zoho.store;

import com.zoho.store.util.StoreAPI;
import com.zoho.store.util.async.AsyncStoreCall;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stores the configuration loaded from storehandler.properties
 *
 */
public class StoreConf {

	private static final Logger LOGGER = Logger.getLogger(StoreConf.class.getName());

	private static String serverHome= null;
	private static String subscriptionimpl = null;
	private static String eventhandlerimpl = null;
	private static String mailiamimpl = null;
	private static String paymentsURL = null;
	private static String payments_debug_url = null;
	private static String paymentsService = "ZohoPayments";
	private static String referralimpl = null;
	private static String commonimpl = null;
	private static String serverConfFile = null;

	/**
	 * Each key overwrites its field only when it is present, and the value is trimmed first; a
	 * missing key leaves the earlier value in place, so calling this again re-reads the file
	 * without clearing anything. It returns true as soon as the file loads, even when
	 * AsyncStoreCall fails.
	 */
	public static boolean initialize(){
		Properties serverConf = getProperties(serverConfFile);
		if(serverConf != null){
			if(serverConf.getProperty("store.subscriptionhandler") != null){
				subscriptionimpl = serverConf.getProperty("store.subscriptionhandler").trim();
			}
			if(serverConf.getProperty("store.eventhandler") != null){
				eventhandlerimpl = serverConf.getProperty("store.eventhandler").trim();
			}
			if(serverConf.containsKey("store.mailiamhandler") && serverConf.getProperty("store.mailiamhandler") != null){
				mailiamimpl = serverConf.getProperty("store.mailiamhandler").trim();
			}
			if(serverConf.getProperty("store.payments") != null) {
				paymentsService = serverConf.getProperty("store.payments").trim();
			}
			if(serverConf.getProperty("store.payments.debug.url") != null) {
				payments_debug_url = serverConf.getProperty("store.payments.debug.url").trim();
			}
			
			if(serverConf.getProperty("store.referralhandler") != null) {
				referralimpl = serverConf.getProperty("store.referralhandler").trim();
			}
			
			if(serverConf.getProperty("store.commonhandler") != null) {
				commonimpl = serverConf.getProperty("store.commonhandler").trim();
			}
			
			// A failure here is only logged, so it does not change the true result.
			try {
				AsyncStoreCall.initialize();
			}
			catch(Exception e){
				LOGGER.log(Level.SEVERE, "Unable to initialize AsyncStoreCall ",e);
			}
			
			return true;
		}		
		return false;
	}

	/**
	 * Returns null on any failure, such as a missing or unreadable file, and initialize treats
	 * null as not configured.
	 */
	public static Properties getProperties(String propsFile){
		try{
			LOGGER.info("Loading props "+propsFile);
			Properties props = new Properties();
			props.load(new FileInputStream(propsFile));
			return props;
		}
		catch(Exception exp){
			LOGGER.log(Level.SEVERE, "Unable to load conf file "+propsFile,exp);
		}
		return null;
	}

	static{
		// Runs at class load, before any getter can be called. The empty resource name resolves to
		// the class path root, so a root of /srv/app/classes gives the file
		// /srv/app/conf/storehandler.properties.
		URL url = Thread.currentThread().getContextClassLoader().getResource("");
		String path = url.getPath();
		File f;
		try {
			// toURI decodes escapes such as %20 in the path; if that conversion fails, the raw URL
			// path is used instead.
			f = new File(url.toURI());
		}
		catch(Exception e) {
			f = new File(path);
		}
		serverHome = f.getParent();		
		serverConfFile=serverHome+File.separator+"conf"+File.separator+"storehandler.properties";
		initialize();
	}

	public static String getMailIAMImpl() {
		return mailiamimpl;
	}

	public static String getSubscriptionImpl(){
		return subscriptionimpl;
	}
	public static String getEventHandlerImpl(){
		return eventhandlerimpl;
	}
	
	public static String getCommonImpl() {
		return commonimpl;
	}
	/**
	 * On the first call it asks StoreAPI for the web URL of paymentsService. A non-empty debug URL
	 * replaces that result only when the result is a development setup. The value is then cached,
	 * but a null result is not kept, so the next call tries again.
	 */
	public static String getPaymentsURL() {
		if(paymentsURL == null) {
			paymentsURL = StoreAPI.getWebUrl(paymentsService);
			if(payments_debug_url != null && !payments_debug_url.equals("")) {
				if(isDevelopmentSetup(paymentsURL)) {
					paymentsURL = payments_debug_url;
				}
			}
		}
		return paymentsURL;
	}
	
	public static String paymentsServiceName() {
		return paymentsService;
	}

	public static String getReferralImpl(){
		return referralimpl;
	}
	
	/**
	 * True only for a non-null URL that contains "localzoho" or "csez"; for example, a URL
	 * containing neither gives false.
	 */
	public static boolean isDevelopmentSetup(String paymentsUrl) {
		boolean development = false;
		if(paymentsUrl != null && (paymentsUrl.contains("localzoho") || paymentsUrl.contains("csez"))) {
			development = true;
		}
		return development;
	}


}
