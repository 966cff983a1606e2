/*
 * Asks the admin server for seed lists over an HTTP POST, signing each request with
 * CommonIamUtil.getISCSignature. Both public pairs send identical parameters to the same
 * getseedsforapi.do endpoint, and the no-argument forms pass withPort false. The response is cast
 * to a map of string lists. Any failure, including a signing error, is logged as SEVERE and
 * returns null, so callers must check for null.
 */
package com.zoho.pns.api.util;

import com.adventnet.wms.common.HttpConnection;
import com.zoho.pns.api.ConfManager;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AdminUtil {

	private static final Logger LOGGER = Logger.getLogger(AdminUtil.class.getName());
	/**
	 * This method returns seeds given by admin
	 * @return seeds the list of seeds given by admin
	 */
    public static Map<String, List<String>> getSeeds(){
        return getSeeds(false);
    }

    public static Map<String, List<String>> getSeeds(boolean withPort) {
		try{
			Hashtable<String, String> headers = new Hashtable<>();
			Hashtable<String, String> params = new Hashtable<>();
			params.put("apiname", "pnsapi");
			params.put("prd",ConfManager.getPrd());
            params.put("withport", Boolean.toString(withPort));
			params.put("iscsignature",CommonIamUtil.getISCSignature());
			HttpConnection conn = new HttpConnection("http://"+ ConfManager.getAdminServerWithPortForServerConfig()+"/getseedsforapi.do",20000,5000);
			// Only the Map type is checked at runtime. A non-map response throws
			// ClassCastException here and yields null, while wrong element types show up later in
			// the caller.
			return (Map<String, List<String>>) (Object) conn.doPost(params, headers);
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "NS--> Error while getting seeds from admin. error="+e.getMessage(),e);
			return null;
		} 
    }

	public static Map<String, List<String>> getSeedsOfACluster(){
		return getSeedsOfACluster(false);
	}

	/**
	 * Sends exactly the same request as getSeeds(boolean).
	 */
	public static Map<String, List<String>> getSeedsOfACluster(boolean withPort) {
		try{
			Hashtable<String, String> headers = new Hashtable<>();
			Hashtable<String, String> params = new Hashtable<>();
			params.put("apiname", "pnsapi");
			params.put("prd", ConfManager.getPrd());
			params.put("withport", Boolean.toString(withPort));
			params.put("iscsignature",CommonIamUtil.getISCSignature());
			HttpConnection conn = new HttpConnection("http://"+ ConfManager.getAdminServerWithPortForServerConfig()+"/getseedsforapi.do",20000,5000);
			return (Map<String, List<String>>) (Object) conn.doPost(params, headers);
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "NS--> Error while getting seeds from admin. error="+e.getMessage(),e);
			return null;
		}
	}
	
}
