package com.zoho.acs.api.util;

import com.adventnet.wms.common.HttpConnection;
import com.zoho.acs.api.ConfManager;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AdminUtil {
	private static final Logger LOGGER = Logger.getLogger(AdminUtil.class.getName());

	/**
	 * Returns the seeds fetched from the admin server, without ports.
	 * 
	 * @return map of seeds, or null on failure.
	 */
	public static Map<String, List<String>> getSeeds() {
		return getSeeds(false);
	}

	/**
	 * Returns the seeds fetched from the admin server.
	 * 
	 * @param withPort true - to get IP along with port. false - get only IP.
	 * @return map of seeds, or null on failure.
	 */
	public static Map<String, List<String>> getSeeds(boolean withPort) {
		// Posts "prd", "apiname" and "withport" plus a freshly computed ISC signature to the admin
		// server; any failure returns null.
		try {
			LOGGER.info("[ACSAPI] VNR --> getting seeds, withPort="+withPort);
			Hashtable<String, String> reqheaders = new Hashtable<String, String>();
			Hashtable<String, String> reqParams = new Hashtable<String, String>();

			LOGGER.info("[ACSAPI] VNR --> [getSeeds] prd = "+ConfManager.getPrd());
			reqParams.put("prd", ConfManager.getPrd());
			reqParams.put("apiname", "acsapi");
			reqParams.put("withport", Boolean.toString(withPort));

			String iscsign = CommonIamUtil.getISCSignature();
			reqParams.put("iscsignature", iscsign);

			LOGGER.info("[ACSAPI] VNR --> [getSeeds] admin server url = "+ConfManager.getAdminServerWithPortForServerConfig());
			// Uses plain HTTP to the configured admin host. The two numbers are passed to
			// HttpConnection as 20000 and 5000.
			HttpConnection con = new HttpConnection("http://" + ConfManager.getAdminServerWithPortForServerConfig() + "/getseedsforapi.do", 20000, 5000);

			// The response is cast unchecked; a reply of another type fails here, is caught, and
			// null is returned.
			return (Map<String, List<String>>) con.doPost(reqParams, reqheaders);

		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "NS--> Error while getting seeds from admin. error=" + ex.getMessage(), ex);
		}
		return null;
	}

	/**
	 * Get the seeds(IPs or Host), without ports.
	 * 
	 * @return map of seeds, or null on failure.
	 */
	public static Map<String, List<String>> getSeedsOfACluster() {

		return getSeedsOfACluster(false);
	}

	/**
	 * Get the seeds(IPs or Host)
	 * 
	 * @param withPort true - to get IP along with port. false - get only IP.
	 * @return map of seeds, or null on failure.
	 */
	public static Map<String, List<String>> getSeedsOfACluster(boolean withPort) {

		// Sends the same request to the same endpoint as getSeeds(boolean), so both return the
		// same data.
		try {
			LOGGER.info("[ACSAPI] VNR --> getting seeds of a cluster, withPort="+withPort);
			Hashtable<String, String> reqheaders = new Hashtable<String, String>();
			Hashtable<String, String> reqParams = new Hashtable<String, String>();

			LOGGER.info("[ACSAPI] VNR --> [getSeedsOfACluster] prd = "+ConfManager.getPrd());
			reqParams.put("prd", ConfManager.getPrd());
			reqParams.put("apiname", "acsapi");
			reqParams.put("withport", Boolean.toString(withPort));

			String iscsign = CommonIamUtil.getISCSignature();
			reqParams.put("iscsignature", iscsign);

			LOGGER.info("[ACSAPI] VNR --> [getSeedsOfACluster] admin server url = "+ConfManager.getAdminServerWithPortForServerConfig());
			HttpConnection con = new HttpConnection("http://" + ConfManager.getAdminServerWithPortForServerConfig() + "/getseedsforapi.do", 20000, 5000);
			return (Map<String, List<String>>) con.doPost(reqParams, reqheaders);

		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "[ACSAPI] VNR --> Error while getting seeds from admin. error=" + ex.getMessage(), ex);
		}

		return null;
	}
}
