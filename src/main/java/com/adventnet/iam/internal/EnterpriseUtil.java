/*
 * Enterprise domain records are written through a persistence API and read back through one of two
 * caches. When the shared memcache is enabled, that cache holds a comma-joined list of domain
 * names plus one entry per domain and one per API key. Otherwise the records live in two
 * in-process maps, one keyed by domain name and one by API key. initEnterpriseDomains loads every
 * record, rebuilds both maps and, with memcache on, republishes them, while lookups call it lazily
 * whenever the list key or a map is missing. clearEnterpriseCache drops the maps and the list key
 * so that the next read reloads them.
 */
package com.adventnet.iam.internal;

import com.adventnet.iam.EnterpriseDomain;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.VO;
import com.adventnet.zoho.BeanProxy;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
*Facility to do Enterprise Domain Domains management 
*/

public class EnterpriseUtil {
	
	public static final Logger LOGGER = Logger.getLogger(EnterpriseUtil.class.getName());
	/**
	 * Null means not loaded yet. Only initEnterpriseDomains assigns it, and only when persistence
	 * returns at least one domain, so a reader sees either null or a fully built map.
	 */
	private static volatile Map<String, EnterpriseDomain> etrDomainCacheByDomain =  null;
	/**
	 * Shares the lifecycle of the by-domain map and is always replaced together with it, keyed by
	 * API key instead.
	 */
	private static volatile Map<String, EnterpriseDomain> etrDomainCacheByApiKey =  null;
	
	
	
	/**
	 * Delegates straight to persistence; this method does not touch either cache.
	 */
	public static boolean addEnterpriseDomain(String domainName,long ownerZUID,int edType,String serviceName,String [] fromIP ,String [] toIP) throws IAMException
	{
		return CSPersistenceAPIImpl.addEnterpriseDomain(domainName, ownerZUID, edType, serviceName, fromIP, toIP) ;
	}
        
	public static boolean updateEnterpriseDomain(String apiKey,String domainName,long ownerZUID,int edType,int status,String [] fromIPAddress,String [] toIPAddress) throws IAMException
	{
		return CSPersistenceAPIImpl.updateEnterpriseDomain(apiKey, domainName, ownerZUID, edType, status, fromIPAddress, toIPAddress);
	}
	
	public static boolean deleteEnterpriseDomain(String domainName) throws IAMException
	{
		return  CSPersistenceAPIImpl.deleteEnterpriseDomain(domainName);
	}
	
	public static EnterpriseDomain getEnterpriseDomain(String domainName) throws IAMException
	{
		// The memcache path reads a domain entry only when the stored name list mentions the
		// requested name.
		if(BeanProxy.isCacheEnabled()) {
			String etrs = MemCacheUtil.get(MemCacheConstants.ENTERPRISE, MemCacheConstants.getAllEnterpriseDomainsKey());
			// On a miss it reloads and re-reads the list; if the list is still absent, the method
			// ends with null.
			if(etrs == null) {
				initEnterpriseDomains();
				etrs = MemCacheUtil.get(MemCacheConstants.ENTERPRISE, MemCacheConstants.getAllEnterpriseDomainsKey());
			}
			if(etrs != null && etrs.contains(domainName)) {
				VO vo = MemCacheUtil.getVO(MemCacheConstants.ENTERPRISE, MemCacheConstants.getEnterpriseDomainKey(domainName));
				// A cached value that memcache reports as null-valued ends the lookup with null,
				// without a persistence call.
				if(MemCacheUtil.isNullValue(vo)) {
					return null;
				}
				// With no cached entry, the domain is fetched by name (false here, true in the
				// API-key lookup) and cached. A persistence error is logged and turned into null,
				// so it never propagates from this branch.
				if(vo == null) {
					try {
						EnterpriseDomain ed = CSPersistenceAPIImpl.getEnterpriseDomain(domainName,false);
						MemCacheInternalUtil.put(MemCacheConstants.ENTERPRISE, MemCacheConstants.getEnterpriseDomainKey(domainName), ed);
						return ed;
					}
					catch(IAMException e) {
						LOGGER.log(Level.WARNING, "Error while fetchong EnterpriseDomain",e);
						return null;
					}
				}
				else {
					return (EnterpriseDomain)vo;
				}
			}
			return null;
		}
		// If persistence returned no domains, the map stays null and every later call reloads.
		if(etrDomainCacheByDomain == null) {
			initEnterpriseDomains();
		}
		return Util.isValid(domainName) && etrDomainCacheByDomain != null? etrDomainCacheByDomain.get(domainName): null;
	}
	
	public static EnterpriseDomain getEnterpriseDomainByApikey(String apiKey) throws IAMException
	{
		// Here the name list is used only to trigger a load when it is missing; its contents are
		// not checked.
		if(BeanProxy.isCacheEnabled()) {
			String etrs = MemCacheUtil.get(MemCacheConstants.ENTERPRISE, MemCacheConstants.getAllEnterpriseDomainsKey());
			if(etrs == null) {
				initEnterpriseDomains();
			}
			VO vo = MemCacheUtil.getVO(MemCacheConstants.ENTERPRISE, MemCacheConstants.getEnterpriseApiKey(apiKey));
			if(MemCacheUtil.isNullValue(vo)) {
				return null;
			}
			if(vo == null) {
				try {
					EnterpriseDomain ed = CSPersistenceAPIImpl.getEnterpriseDomain(apiKey,true);
					// Only the API-key entry is written back, not the by-domain entry.
					MemCacheInternalUtil.put(MemCacheConstants.ENTERPRISE, MemCacheConstants.getEnterpriseApiKey(apiKey), ed);
					return ed;
				}
				catch(IAMException e) {
					LOGGER.log(Level.WARNING, "Error while fetchong EnterpriseDomain",e);
					return null;
				}
			} else {
				return (EnterpriseDomain)vo;
			}
		}
		if(etrDomainCacheByApiKey == null) {
			initEnterpriseDomains();
		}
		return Util.isValid(apiKey) && etrDomainCacheByApiKey != null? etrDomainCacheByApiKey.get(apiKey): null;

	}
	
	/**
	 * Gives all the Enterprise Domains
	 * 
	 * */
	
	public static List<EnterpriseDomain> getAllEnterpriseDomains () throws IAMException
	{
		if(BeanProxy.isCacheEnabled()) {
			String etrs = MemCacheUtil.get(MemCacheConstants.ENTERPRISE, MemCacheConstants.getAllEnterpriseDomainsKey());
			if(etrs == null) {
				initEnterpriseDomains();
				etrs = MemCacheUtil.get(MemCacheConstants.ENTERPRISE, MemCacheConstants.getAllEnterpriseDomainsKey());
			}
			if(etrs != null) {
				// split drops trailing empty strings, so the trailing comma written by
				// initEnterpriseDomains yields no blank name: "a.com,b.com," gives
				// ["a.com","b.com"].
				String [] etrSpl = etrs.split(",");
				List<EnterpriseDomain> list = new ArrayList<>(etrSpl.length);
				for(String domain : etrSpl) {
					EnterpriseDomain ed = (EnterpriseDomain)MemCacheUtil.getVO(MemCacheConstants.ENTERPRISE, MemCacheConstants.getEnterpriseDomainKey(domain));
					if(ed == null) {
						// Unlike the single-domain lookups, an IAMException from this fetch
						// propagates to the caller.
						ed = CSPersistenceAPIImpl.getEnterpriseDomain(domain, false);
						if(ed != null) {
							MemCacheInternalUtil.put(MemCacheConstants.ENTERPRISE, MemCacheConstants.getEnterpriseDomainKey(domain), ed);
							MemCacheInternalUtil.put(MemCacheConstants.ENTERPRISE, MemCacheConstants.getEnterpriseApiKey(ed.getApiKey()), ed);
						}
						else {
							// A listed name with no record is logged and skipped, so the result
							// can be shorter than the name list.
							LOGGER.log(Level.SEVERE, "Enterprise Domain list polluted for domain : " + domain + " Etrs : " + etrs);
						}
					}
					if(ed != null) {
						list.add(ed);
					}
				}
				return list;
			}
			// Returns null, not an empty list, when the name list is still absent after a reload.
			return null;
		}
		if(etrDomainCacheByDomain == null) {
			initEnterpriseDomains();
		}
		if(etrDomainCacheByDomain != null && !etrDomainCacheByDomain.isEmpty()) {
			Collection<EnterpriseDomain> collection = etrDomainCacheByDomain.values();
			// Copies the values into a new list, so callers can change it without affecting the
			// map.
			List<EnterpriseDomain> list = new ArrayList<EnterpriseDomain>(collection.size());
			for(EnterpriseDomain etrDomain : collection) {
				list.add(etrDomain);
			}
			return list;
		}
		return null;
	}
        
	/**
	 * Only the name list key is removed from memcache. The per-domain and per-API-key entries stay
	 * until a reload, which the missing list key triggers, overwrites them.
	 */
	public static void clearEnterpriseCache() {
		etrDomainCacheByDomain =  null;
		etrDomainCacheByApiKey =  null;
		if(BeanProxy.isCacheEnabled()) {
			MemCacheInternalUtil.clear(MemCacheConstants.ENTERPRISE, MemCacheConstants.getAllEnterpriseDomainsKey());
		}
	}
	
	public static void initEnterpriseDomains() throws IAMException {
		// A null or empty result leaves any previously loaded maps in place.
		List<EnterpriseDomain> enterpriseDomains = CSPersistenceAPIImpl.getEnterpriseDomains();
		if(enterpriseDomains != null && !enterpriseDomains.isEmpty()) {
			// Both maps are filled locally and swapped in at the end, so readers never see a
			// half-built map. On a duplicate domain name or API key, the later record wins.
			Map<String, EnterpriseDomain> byDomain = new HashMap<>(enterpriseDomains.size());
			Map<String, EnterpriseDomain> byApiKey = new HashMap<>(enterpriseDomains.size());
			for(EnterpriseDomain ed : enterpriseDomains) {
				byDomain.put(ed.getDomainName(), ed);
				byApiKey.put(ed.getApiKey(), ed);
			}
			etrDomainCacheByDomain = byDomain;
			etrDomainCacheByApiKey = byApiKey;
		}
		
		if(BeanProxy.isCacheEnabled()) {
			// The publish step reads the static maps, so earlier maps are republished even when
			// this load returned nothing.
			if(etrDomainCacheByDomain != null && etrDomainCacheByDomain.size() > 0) {
				StringBuilder sb = new StringBuilder();
				for(Iterator<Map.Entry<String, EnterpriseDomain>> itr = etrDomainCacheByDomain.entrySet().iterator();itr.hasNext();) {
					Map.Entry<String, EnterpriseDomain> etr = itr.next();
					sb.append(etr.getKey()).append(",");
					MemCacheInternalUtil.put(MemCacheConstants.ENTERPRISE, MemCacheConstants.getEnterpriseDomainKey(etr.getKey()), etr.getValue());
				}
				// Stored as "name1,name2," with a trailing comma. It is written after the
				// per-domain entries, so a reader that finds the list can also find each entry.
				MemCacheInternalUtil.putString(MemCacheConstants.ENTERPRISE, MemCacheConstants.getAllEnterpriseDomainsKey(), sb.toString());
			}
			if(etrDomainCacheByApiKey != null && etrDomainCacheByApiKey.size() > 0) {
				for(Iterator<Map.Entry<String, EnterpriseDomain>> itr = etrDomainCacheByApiKey.entrySet().iterator();itr.hasNext();) {
					Map.Entry<String, EnterpriseDomain> etr = itr.next();
					MemCacheInternalUtil.put(MemCacheConstants.ENTERPRISE, MemCacheConstants.getEnterpriseApiKey(etr.getKey()), etr.getValue());
				}
			}
		}
	}
	
	
}
