package com.zoho.nlp.raz.remotedb.mysql;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide registry of one MySQLRAZDMCache per database ID, held in a static map.
 */
public class MySQLRAZDMCacheHandler {
	
	private static MySQLRAZDMCacheHandler instance;
	
	private static Map<Long, MySQLRAZDMCache> dbidVSCache;
	
	static {
		getInstance();
	}
	
	
	/**
	 * Initializes all the required elements
	 * 
	 */
	private MySQLRAZDMCacheHandler(){
		
		// The map is static but is created here; the static initializer calls getInstance so the
		// static methods below find it ready.
		dbidVSCache = new HashMap<Long, MySQLRAZDMCache>();
		
	}


	/**
	 * 
	 * @return singleton instance of MySQLRAZDMCacheHandler 
	 */
	public synchronized static MySQLRAZDMCacheHandler getInstance(){
		
		if(instance == null){
			instance = new MySQLRAZDMCacheHandler();
		}
		
		return instance;
		
	}
	
	
	/**
	 * 
	 * @param dbID the database ID
	 * @return <code>true</code> if metadata exists for the specified dbID, <code>false</code> otherwise
	 */
	public synchronized static Boolean contains(Long dbID){
		// Synchronized on the class, the same lock as getCache and addCache.
		return dbidVSCache.containsKey(dbID);
	}
	
	
	/**
	 * Retrieves {@link MySQLRAZDMCache} of the specified dbID
	 * 
	 * @param dbID the database ID
	 * @return {@link MySQLRAZDMCache} of the specified dbID
	 */
	public synchronized static MySQLRAZDMCache getCache(Long dbID){
		return dbidVSCache.get(dbID);
	}

	
	/**
	 * Adds the {@link MySQLRAZDMCache} corresponding to the specified dbID
	 * 
	 * @param dbID the database ID
	 * @param cache
	 */
	public synchronized static void addCache(Long dbID, MySQLRAZDMCache cache){
		// Replaces any cache already stored for this ID.
		dbidVSCache.put(dbID, cache);
	}

}
