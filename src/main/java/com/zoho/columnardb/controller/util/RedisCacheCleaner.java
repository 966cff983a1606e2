/*
 * Timer task that reads the Redis-related props on each run. It clears the sync details cache when
 * a clear is requested, and it updates the controller's flag for using Redis metadata.
 */
package com.zoho.columnardb.controller.util;

import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.metadata.redis.cache.RedisQueryAPI;

import java.util.HashMap;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class will be used to clear the sync details cache and to reset
 * the redis metadata usage flag based on the redis related props
 *
 */
public class RedisCacheCleaner extends TimerTask {
	private static final Logger LOGGER = Logger.getLogger(RedisCacheCleaner.class.getName());
    @Override
	public void run() {
	    try {
	        HashMap<String, String> propMap = SyncUtil.getColDBRedisRelProps();
	        // The clear request is acted on only when the value is a case-insensitive "true".
	        if (propMap.get("coldb.metadata.clearcache") != null && propMap.get("coldb.metadata.clearcache").equalsIgnoreCase("true")) {
	            int status = RedisQueryAPI.clearSyncDetailsCache();
	            // Only a status of 1 resets the request to false; any other status leaves it set,
	            // so the next run tries the clear again.
	            if (status == 1) {
	                SyncUtil.updateRedisCacheClearFlag("coldb.metadata.clearcache", "false");
	            }
	            LOGGER.log(Level.INFO, "meta data cache cleared status : " + status);
	        }
	        if (propMap.containsKey("coldb.reset.canuse.redis")) {
	            // parseBoolean gives false for any value other than a case-insensitive "true",
	            // including null.
	            boolean status = Boolean.parseBoolean(propMap.get("coldb.reset.canuse.redis"));
	            // The new value applies only when Redis metadata use is enabled by system
	            // property. The flag is written only when it differs, so the log line records an
	            // actual change.
	            if(System.getProperty("coldb.canuse.redis.metadata", "false").equalsIgnoreCase("true") && ChangeDataController.canUseRedisMeta != status) {
	                ChangeDataController.canUseRedisMeta = status;
	                LOGGER.log(Level.INFO, "can use redis flag update status : " + status);
	            }
	        }
	    }catch(Exception e){}
	}
}
