/*
 * Lazily caches services, roles and per-service stream configurations from the IAM service API in
 * static volatile fields, and answers lookups from them. The getters for services and roles check
 * for null and call a synchronized init that checks again before fetching, so two threads cannot
 * load at once. Each getter then reads the field once into a local, so a clearServiceCache call in
 * between cannot turn the checked map into null. If a fetch returns null the field stays null, and
 * every later call tries the fetch again.
 */
package com.zoho.accounts.cache.jvm.api;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Role;
import com.adventnet.iam.Service;
import com.adventnet.iam.ServiceAPIAgentCache;
import com.adventnet.iam.VOMap;
import com.zoho.accounts.AccountsConfiguration;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Pattern;

public class ServiceAPIAgentCacheImpl implements ServiceAPIAgentCache{

	/**
	 * Both maps are shared by all instances; null means not loaded yet or cleared.
	 */
	private static volatile Map<String, Service> serviceCacheMap = null;
	private static volatile Map<String, Role> roleCacheMap = null;

	@Override
	public Collection<Service> getAllServices() {
        if(serviceCacheMap == null ){
        	initServiceCache();
		}
		// The local copy keeps the null check and the read on the same map even if another thread
		// clears the field.
		Map<String, Service> map = serviceCacheMap;
		return map != null ? new HashSet<>(map.values()) : null;
	}

    private static synchronized void initServiceCache(){
 		if(serviceCacheMap == null){
 			Map<String,Service> cacheMap = null;
 			Collection<Service> serviceCache = IAMProxy.getInstance().getServiceAPI()._getAllServices();
 			if(serviceCache != null){
 				cacheMap = new HashMap<>(serviceCache.size());
 				for(Service service : serviceCache){
 					// Each service is stored twice, under its lower-cased name and under its id as
 					// a string, so name and id lookups share one map; getAllServices lists each once.
 					cacheMap.put(service.getServiceName().toLowerCase(), service);
 					cacheMap.put(service.getServiceId() + "", service);
 				}
 			}
 			// The field is set only after the map is fully built, so readers never see a
 			// half-filled map.
 			serviceCacheMap = cacheMap;
 		}
 	}
 	
 	private static synchronized void initRoleCache(){
 		if(roleCacheMap == null){
 			Map<String,Role> cacheMap = null;
 			Collection<Role> roleCache = IAMProxy.getInstance().getServiceAPI().getAllRoles();
 			if(roleCache != null){
 				cacheMap = new HashMap<>(roleCache.size());
 				for (Role role : roleCache) {
 					// Roles are keyed only by their id as a string, which matches how getRole
 					// builds its key.
 					cacheMap.put(role.getRoleId() + "", role);
 				}
 			}
 			roleCacheMap = cacheMap;
 		}
 	}
	
	/**
	 * Clears all three caches at once, so the next lookup of any kind fetches fresh data.
	 */
	public static void clearServiceCache(){
		serviceCacheMap = null;
		roleCacheMap = null;
		clearStreamConfiguration();
	}

	@Override
	public Service getService(String serviceName) {
        if(serviceCacheMap == null){
		   initServiceCache();
		}
		Map<String, Service> map = serviceCacheMap;
		// Lookup ignores case because keys were stored lower-cased; a name that IAMUtil.isValid
		// rejects gives null without touching the map.
		return IAMUtil.isValid(serviceName) && map != null ? map.get(serviceName.toLowerCase()) : null;
	}
 	
	@Override
	public Service getService(int serviceId){
		if(serviceCacheMap == null){
			   initServiceCache();
	    }
		Map<String, Service> map = serviceCacheMap;
		// The id becomes its decimal string, so 12 looks up key "12".
		return map != null ? map.get(serviceId+"") : null;
	}

	@Override
	public String getRoleNames(String roleIds) {
		if(roleIds == null || roleIds.isEmpty()){
			return "";
		}
		String[] rs = roleIds.split(",");
		StringBuilder rolesSB = new StringBuilder();
		for (String rid : rs) {
			int roleId = IAMUtil.getInt(rid.trim());
			Role role = roleId != -1 ? getRole(roleId) : null;
			if(role != null){
				rolesSB.append(role.getRoleName()).append(";");
			}
		}
		int len = rolesSB.length();
		if(len > 0){
			// Drops the trailing separator left by the loop; with no matched roles the result is
			// "".
			rolesSB.deleteCharAt(len - 1);
		}
		return rolesSB.toString();
	}

	@Override
	public Role getRole(int roleId) {
		if(roleCacheMap == null){
 			initRoleCache();
 		}
 		Map<String, Role> map = roleCacheMap;
 		return map != null ? map.get(roleId+"") : null;
	}

	@Override
	public boolean isTrustedIP(String ipAddress) throws IAMException {
		// The "admin.ip" setting is used as a regular expression; when it is empty, no address
		// counts as trusted.
		String ips = AccountsConfiguration.getConfiguration("admin.ip", "");
		if("".equals(ips)){
			return false;
		}
		// The pattern is compiled on every call, and matches() requires the whole address to fit
		// it.
		Pattern adminip = Pattern.compile(ips);
		return adminip.matcher(ipAddress).matches();
	}

	private static volatile VOMap<VOMap<String>> redisStreamConfigurations = null;

	@Override
	public String getRedisStreamConfiguration(String serviceName, String configName, String defaultValue) throws IAMException {
		if (IAMUtil.isValid(serviceName)) {
			serviceName = serviceName.toLowerCase();
			if (redisStreamConfigurations == null) {
				// Loaded once and kept until clearStreamConfiguration; a null result leaves the
				// field null, so the fetch is repeated on the next call.
				redisStreamConfigurations = IAMProxy.getInstance().getServiceAPI()._getAllStreamConfigurations();
			}
			VOMap<VOMap<String>> configs = redisStreamConfigurations;
			if (configs != null && configs.containsKey(serviceName)) {
				// A known service with no such config name, an unknown service or an invalid name
				// all return defaultValue.
				String val = configs.get(serviceName).get(configName);
				return val == null ? defaultValue : val;
			}
		}
		return defaultValue;
	}

	public static void clearStreamConfiguration() {
	    redisStreamConfigurations = null;
    }

}
