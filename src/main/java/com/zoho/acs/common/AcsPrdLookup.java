/*
 * Maps product codes to display names using a properties file read when the class loads, found at
 * conf/acsprd.conf under the server.home system property. The set of codes is rebuilt from the
 * properties on each initialize. addPrd updates both the properties and the set, and reInitialize
 * swaps in new properties and rebuilds the set. A missing or unreadable file yields an empty table
 * rather than an error.
 */
package com.zoho.acs.common;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

public class AcsPrdLookup	
{
    public	static	Logger	logger	= Logger.getLogger(AcsPrdLookup.class.getName());
	private static HashMap<String,String> prd = new HashMap<String,String>();
	private static String[] all = null;
	private static Properties acsPrds = null;
	private static HashSet<String> acsPrdSet = null;
	private static String acsPrdConf = null;
	
	static 
	{
		initialize();
	}
	
	private static void initialize()
	{
		String SERVERHOME = System.getProperty("server.home");
		
		// Skipped when reInitialize passes a non-null conf, so the file is read only at class load
		// or when conf is null.
		if(acsPrds == null)
		{
			acsPrdConf = SERVERHOME + File.separator + "conf" + File.separator + "acsprd.conf";
			acsPrds = getProperties(acsPrdConf);
			if(acsPrds == null)
				acsPrds = new Properties();
		}

		acsPrdSet = new HashSet<>(acsPrds.stringPropertyNames());
		logger.info("acsPrds = "+acsPrds);
		logger.info("acsPrdSet = "+acsPrdSet);
	}
	
	public static String getServiceName(String wmscode)
	{		
		// Falls back to the code itself, so a non-null code never yields null.
		String name = acsPrds.getProperty(wmscode);
		
		if(name == null)
			return wmscode;
		return name;
	}
	
	public static Set<String> getAllPrd()
	{
		return acsPrdSet;
	}
	
	public static void addPrd(String prdCode,String prdName)
	{
		acsPrds.setProperty(prdCode, prdName);
		acsPrdSet.add(prdCode);
	}
	
	public static Properties getProperties(String propsFile)
    {
        try
        {
            logger.info("Loading props " + propsFile);

            Properties props = new Properties();

            props.load(new FileInputStream(propsFile));

            return props;
        }
        catch(Exception exp)
        {
            logger.severe("Unable to load conf file " + propsFile);
            
            exp.printStackTrace();

            return null;
        }
    }
	
	public static boolean reInitialize(Properties conf)
	{
		try
		{
			acsPrds	= conf;
			logger.info("SM --> reinitializing AcsPrdLookup with conf="+conf);
			initialize();
			logger.info("SM --> AcsPrdLookup reinitialization successful");
			return true;			
		}
		catch(Exception e)
		{
			logger.info("SM--> Exception during reinitialize. Exception: "+e.getMessage());
			logger.info("SM --> AcsPrdLookup reinitialization failed");
			return false;
		}
	}
}
