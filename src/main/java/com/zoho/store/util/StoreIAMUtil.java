/*
 * Supplies a security signature and the current IAM ticket from one of two sources. When StoreConf
 * names a MailIAMBean class, a new instance is created by reflection on every call and its JSON
 * reply is read; otherwise the IAM library is called directly. Failures yield an empty string
 * rather than an exception.
 */
package com.zoho.store.util;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.store.StoreConf;
import com.zoho.store.bean.MailIAMBean;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class StoreIAMUtil {
	private static final Logger LOGGER      = Logger.getLogger(StoreAPI.class.getName());
	private static final String SECURITYSIGN = "securitysign";
	private static final String TICKET = "ticket";
	
   /**
    * A reply without the securitysign key, a class that cannot be loaded or cast, or any other
    * Exception all end in the empty string, which StoreAPIUtil then sends as the signature.
    */
   public static String getSecuritySign() {

		try
		{
	    	if(StoreConf.getMailIAMImpl() != null)
	    	{
	    		MailIAMBean mailiamBean = (MailIAMBean)Class.forName(StoreConf.getMailIAMImpl()).newInstance();
	    		JSONObject serviceObj = mailiamBean.getSecuritySign();
	    		return serviceObj.has(SECURITYSIGN) ? serviceObj.getString(SECURITYSIGN) : "";
	    	}
	    	else
	    	{
	    		return SecurityUtil.sign();
	    	}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while fetching security sign ::::"+e.getMessage(), e);
		}
		return "";
		
	}
   
   /**
    * Returns a masked copy: null in gives null, and an empty object gives a new empty one.
    * Otherwise the toString round-trip copy leaves the input untouched, and only top-level keys
    * are checked. For example, {"a":1,"pwd":"x"} with ["pwd","k"] gives {"a":1,"pwd":"***"}.
    */
   public static JSONObject removeSecretParams(JSONObject json, String[] secretParams) {
		JSONObject resultJSON = null;
		try {
			if (json != null) {
				resultJSON = new JSONObject();
				if (json.length() > 0) {
					resultJSON = new JSONObject(json.toString());
					if (secretParams != null && secretParams.length > 0) {
						for (String sec_param : secretParams) {
							if (resultJSON.has(sec_param)) {
								resultJSON.put(sec_param, "***");
							}
						}
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Problem while :: removeSecretParams() :::::"+e.getMessage(), e);
		}
		return resultJSON;
	}
	
	/**
	 * Same two-source pattern as getSecuritySign, reading the ticket key or asking IAMUtil.
	 */
	public static String getCurrentTicket() {

		try {
			if (StoreConf.getMailIAMImpl() != null) {
				MailIAMBean mailiamBean = (MailIAMBean) Class.forName(StoreConf.getMailIAMImpl()).newInstance();
				JSONObject serviceObj = mailiamBean.getCurrentTicket();
				return serviceObj.has(TICKET) ? serviceObj.getString(TICKET) : "";
			} else {
				return IAMUtil.getCurrentTicket();
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception while fetching currentTicket ::::" + e.getMessage(), e);
		}
		return "";
	}
	
}
