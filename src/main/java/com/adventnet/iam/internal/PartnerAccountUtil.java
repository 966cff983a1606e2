/*
 * Resolves partner accounts from a request's host name, a domain name or a numeric ID, and caches
 * them. getPartnerAccount normalises the key and skips domains that match a configurable pattern.
 * It calls the synchronized initPartnerAccount only on a cache miss, and that method fetches the
 * org domain and account, then stores either a PartnerAccount or a null marker. The cache and the
 * skip pattern are static and built lazily; clearPartnerAccountCache drops both so the next lookup
 * rebuilds them from current configuration. While the enabled flag is off nothing is cached, so
 * every lookup returns null.
 */
package com.adventnet.iam.internal;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.PartnerAccount;
import com.adventnet.iam.VO;
import com.adventnet.iam.security.LRUCacheMap;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.resource.ResourceException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

public class PartnerAccountUtil {
	private static final Logger LOGGER = Logger.getLogger(PartnerAccountUtil.class.getName());
	
	/**
	 * Keys are partner domain names and partner IDs as strings; a null value marks a key already
	 * known not to be a partner, so it is not fetched again.
	 */
	private static LRUCacheMap<String,PartnerAccount> partnerAccountsCache = null;
	private static Pattern skippedPartnerDomainPattern = null;
	
	public static Collection<PartnerAccount> getAllPartnerAccounts() {
		return null;
	}
	
	public static PartnerAccount getCurrentPartnerAccount() {
		return getPartnerAccount(IAMUtil.getCurrentRequest());
	}
	
	public static PartnerAccount getPartnerAccount(HttpServletRequest request) {
		try {
			String partnerDomain = request != null ? request.getServerName() : null;
			if (IAMUtil.isValid(partnerDomain)) {
				partnerDomain = IAMUtil.getDomain(partnerDomain);
				// The host name is reduced through IAMUtil.getDomain and then its first label is
				// dropped, e.g. "a.b.c" becomes "b.c"; a name without a dot is kept as is. A null
				// request gives a null key, and any exception is logged and yields null.
				int idx = partnerDomain.indexOf('.');
				partnerDomain = idx != -1 ? partnerDomain.substring(idx + 1, partnerDomain.length()) : partnerDomain;
			}
			return getPartnerAccount(partnerDomain);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, null, e);
		}
		return null;
	}
	
	public static PartnerAccount getPartnerAccount(String domainNameOrPartnerID) {
		if (!Util.isValid(domainNameOrPartnerID)) {
			return null;
		} else if (Util.getLong(domainNameOrPartnerID) == -1 && isSkippedPartnerDomain(domainNameOrPartnerID)) {
			return null;
		}
		// This check runs outside the lock; initPartnerAccount checks containsKey again under
		// synchronization, so concurrent misses on one key fetch it once.
		if (partnerAccountsCache == null || !partnerAccountsCache.containsKey(domainNameOrPartnerID)) {
			initPartnerAccount(domainNameOrPartnerID);
		}
		
		// The cache can still be null here when the feature is disabled, since initPartnerAccount
		// returns before creating it.
		return partnerAccountsCache != null ? partnerAccountsCache.get(domainNameOrPartnerID) : null;
	}

	public synchronized static void initPartnerAccount(String domainNameOrPartnerID) {
		try {
			if (!"true".equalsIgnoreCase(AccountsConfiguration.getConfiguration("iam.partneraccount.enabled", "false"))) { //No I18N
				return;
			}
			if (partnerAccountsCache == null) { // will create only once, if not found or disabled marked as null
				int maxSize = IAMUtil.getInt(AccountsConfiguration.getConfiguration("iam.partneraccount.cache.maxsize", "100")); //No I18N
				// A configured value of -1 falls back to 100. The eviction batch uses integer
				// division, e.g. 100 gives 10 and 55 gives 5; entries idle for 3 hours expire.
				maxSize = maxSize == -1 ? 100 : maxSize; //No I18N
				int evictionBatchSize = Math.round(maxSize / 10);
				int idleTime = 3; //No I18N
				partnerAccountsCache = new LRUCacheMap<String, PartnerAccount>(maxSize, evictionBatchSize, idleTime, TimeUnit.HOURS); //No I18N
			}
			if (partnerAccountsCache.containsKey(domainNameOrPartnerID)) {
				return;
			}
			OrgDomain domain = null;
			// A numeric key is treated as an org ID and resolved to its primary domain; otherwise
			// it must pass IAMUtil.isValidDomainName, and anything else leaves domain null.
			long ZOID = Util.getLong(domainNameOrPartnerID);
			if (ZOID != -1) {
				domain = Util.ORGAPI.getPrimaryOrgDomain(ZOID);
			} else if (IAMUtil.isValidDomainName(domainNameOrPartnerID)) {
				domain = Util.ORGAPI.getOrgDomain(domainNameOrPartnerID);
			}
			if(domain == null) {//marking null in cache for the given domainName or Id not a valid org domain
				if (Util.isValid(domainNameOrPartnerID)) {
					partnerAccountsCache.put(domainNameOrPartnerID, null);
				}
				return;
			}
			AccountsProto.Account partnerAccountOrg = Accounts.getAccountURI(domain.getZOID()).GET();
			// No marker is stored on this path, so the same key is fetched again on the next
			// lookup.
			if (partnerAccountOrg == null) {
				LOGGER.log(Level.WARNING, "Account resource not found for the valid domain of :: {0}", domainNameOrPartnerID);//No I18N
				return;
			}
			try {
				if (AccountsConstants.AccountType.PARTNER.name().equalsIgnoreCase(partnerAccountOrg.getAccountType())) {
					Map<String,Object> partnerAccountMap = new HashMap<String, Object>();
					partnerAccountMap.put("ZAID",partnerAccountOrg.getZaid());//No I18N
					partnerAccountMap.put("ACCOUNT_NAME",partnerAccountOrg.getAccountName());//No I18N
					partnerAccountMap.put("DISPLAY_NAME",partnerAccountOrg.getDisplayName());//No I18N
					partnerAccountMap.put("CREATED_BY",partnerAccountOrg.getCreatedBy());//No I18N
					partnerAccountMap.put("PARTNER_DOMAIN",domain.getDomainName());//No I18N
					VO configurations = getPartnerAccountConfigurations(partnerAccountOrg.getZaid());
					if (configurations != null) {
						partnerAccountMap.put("CONFIGURATIONS",configurations);//No I18N
					}
					PartnerAccount partnerAccount = new PartnerAccount(partnerAccountMap);
					// The account is stored under both its partner domain and its partner ID, so
					// either form hits the cache later.
					partnerAccountsCache.put(partnerAccount.getPartnerDomain(), partnerAccount);
					partnerAccountsCache.put(String.valueOf(partnerAccount.getPartnerID()), partnerAccount);
				} else {
					// A non-partner org is marked with null under its own domain name.
					partnerAccountsCache.put(domain.getDomainName(), null);
				}
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Exception while initializing partner accounts", e);//No I18N
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, null, e);
		}
	}
	/**
	 * Turns the account's configuration list into a name-to-value map, where a later entry with
	 * the same name overwrites an earlier one. A null or empty list gives an empty VO, while a
	 * ResourceException gives null and the caller then leaves out CONFIGURATIONS.
	 */
	private static VO getPartnerAccountConfigurations(String partnerID) {
		try {
			AccountsProto.Account.AccountConfiguration[] configurations = Accounts.getAccountConfigurationURI(partnerID).GETS();
			HashMap<String, Object> map = new HashMap<String, Object>(configurations == null ? 0 : configurations.length); 
			if (configurations != null && configurations.length > 0) {
				for (AccountsProto.Account.AccountConfiguration c : configurations) {
					map.put(c.getConfigName(), c.getConfigValue());
				}
			}
			return new VO(map);
		} catch (ResourceException e) {
			LOGGER.log(Level.WARNING, null, e);
		}
		return null;
	}
	
	public static boolean isPartnerLogoExists(long partnerID) {
		try {
			// The ID must first resolve to a partner account, cached or fetched, before the org
			// logo check runs; -1 skips both and returns false.
			PartnerAccount partnerAccount = partnerID != -1 ?  getPartnerAccount(String.valueOf(partnerID)) : null;
			return partnerAccount != null && Util.ORGAPI.isOrgLogoExist(partnerID);
		} catch (Exception e) {
			LOGGER.log(Level.FINE,"Exception while checking partner logo for the id "+partnerID,e);
		}
		return false;
	}

	 public static boolean isPartnerLogoExists(PartnerAccount partner) {
		try {
			return partner != null && Util.ORGAPI.isOrgLogoExist(partner.getPartnerID());
		} catch (Exception e) {
			LOGGER.log(Level.FINE,"Exception while checking partner logo ",e);
		}
		return false;
	} 

	private static boolean isSkippedPartnerDomain(String domain) {
		// The pattern is compiled once from configuration and stays until
		// clearPartnerAccountCache. Its default matches one fixed domain and its subdomains, and
		// matches() requires the whole domain to match.
		if (skippedPartnerDomainPattern == null) {
			String pattern =  ".*\\.vendor\\.example|vendor\\.example";
			pattern = AccountsConfiguration.getConfiguration("skipped.partnerdomain.pattern", pattern);
			skippedPartnerDomainPattern = Pattern.compile(pattern);
		}
		return skippedPartnerDomainPattern.matcher(domain).matches();
	}

	public static void clearPartnerAccountCache() {
		partnerAccountsCache = null;
		skippedPartnerDomainPattern = null;
	}

	public static void removePartnerFromCache(String domainNameOrPartnerID) {
		if (partnerAccountsCache != null) {
			PartnerAccount partnerAccount = partnerAccountsCache.get(domainNameOrPartnerID);
			// Both keys of a cached partner are removed; null markers stay in place because get
			// returns null for them.
			if(partnerAccount != null) {
				partnerAccountsCache.remove(partnerAccount.getPartnerDomain());
				partnerAccountsCache.remove(String.valueOf(partnerAccount.getPartnerID()));
			}
		}
	}
	
	public static boolean canAddPartnerUserThroughAPI(){
		// Off unless the configuration value is "true", compared case-insensitively.
		return "true".equalsIgnoreCase(AccountsConfiguration.getConfiguration("enable.partneruser.api_registration","false"));
	}

}
