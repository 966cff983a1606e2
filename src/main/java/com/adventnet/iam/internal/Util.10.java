package com.adventnet.iam.internal;
import com.adventnet.iam.AuthDomainAPI;
import com.adventnet.iam.Group;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.PartnerAccount;
import com.adventnet.iam.Ticket;
import com.adventnet.iam.User;
import com.adventnet.iam.api.CacheInternalAPI;
import com.adventnet.iam.api.OrgInternalAPI;
import com.adventnet.iam.api.UserInternalAPI;
import com.adventnet.iam.security.LRUCacheMap;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.zoho.BeanProxy;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.phone.SMSUtil;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;
import com.zoho.resource.util.ThreadLocalObjects;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;

@SuppressWarnings("boxing")
public class Util {
  
  public static final Logger logger = Logger.getLogger (Util.class.getName());

  public static OrgInternalAPI ORGAPI=null;
  public static UserInternalAPI USERAPI=null;
  public static CacheInternalAPI cacheInternalAPI = null;
  public static AuthDomainAPI authDomainAPI = null;

/**
 * Records a failed password check for audit, at most once per 15 minutes for the same email,
 * password, service, IP and user agent. Failures are only logged, never thrown, so the caller's
 * sign-in flow is unaffected.
 */
public static void passwordVerifyFailureAudit(long zuid,String zaid, String emailID, String password,String remoteipaddress,String useragent) {
	HttpServletRequest req = IAMUtil.getCurrentRequest();
	
	// Values passed in by the caller win. The current request is used only to fill a missing IP or
	// user agent.
	remoteipaddress = isValid(remoteipaddress) ? remoteipaddress :IAMUtil.getRemoteUserIPAddress(req);
	useragent = isValid(useragent) ? useragent : getUserAgentForSignin(req);
	String referer = (req != null ) ? req.getHeader("Referer") : null;
	try {
		// Only a SHA-512 hex digest of the password goes into the dedupe key, so the raw password
		// is never held in AUDITHASH.
		String pwdHash = CodecUtil.sha512Hex(new String[] {password});
		// Each distinct combination of email, password hash, service, IP and user agent gets its
		// own 15 minute window. A different password or IP is audited at once.
		String auditKey = MemCacheConstants.getTicketEntry(new Object[] {emailID, pwdHash, Invoker.getRequestServiceName(), remoteipaddress, useragent});
		// The same failure is audited at most once every 15 minutes
		boolean canAudit = !(AUDITHASH.containsKey(auditKey) && (System.currentTimeMillis() - AUDITHASH.get(auditKey) <= 900000L));
		if (canAudit) {
			long currentTime = System.currentTimeMillis ();
			String signinTrackCookie = null;
			String ticket = IAMUtil.getCurrentTicket();
			if (isValid(ticket)){
				// The sign-in tracking value exists only when a current ticket exists; otherwise
				// it is passed as null.
				signinTrackCookie  = IAMUtil.encrypt(ticket, "0");
			}
			UserAuditTaskRunnableUpdater.enQ(9, emailID, zuid, remoteipaddress, Invoker.getRequestServiceName(), referer, useragent, System.currentTimeMillis(), SignInFailedErrorCode.INVALID_PASSWORD.getValue(), 3, signinTrackCookie, zaid);	
			// The timestamp is stored only after enQ returns. If enqueueing throws, the next
			// identical failure is tried again instead of being suppressed.
			AUDITHASH.put (auditKey, currentTime);
		}
	} catch (Exception e1) {
		logger.log (Level.INFO, "Error while auditing password failure verification"+e1);
	}
	
}

public static boolean isBruteForceControllerEnabled() {
	return Boolean.parseBoolean(AccountsConfiguration.getConfiguration("enable.bruteforce.controller", "false"));
}

public static boolean isAdvancedBruteForceControllerEnabled() {
	return BeanProxy.isCacheEnabled() &&  "true".equals(AccountsConfiguration.getConfiguration("enable.advanced.bruteforce.controller", "false"));
}

/**
 * Walks the user's auth domains in priority order. The first domain with a non-null, enabled MFA
 * policy wins. Null entries are skipped, and null is returned when none qualify.
 */
public static AccountsProto.Account.AuthDomain.MFAPolicy getUserAuthDomainMFAPolicy(User user) throws IAMException {
    ArrayList<AccountsProto.Account.AuthDomain> authDomains = IAMUtil.getUserAuthDomainsInOrder(user);
    if (authDomains == null || authDomains.size() <= 0)  {
        return null;
    }
    for (AccountsProto.Account.AuthDomain authDomain : authDomains) {
        if (authDomain == null) {
            continue;
        }
        AccountsProto.Account.AuthDomain.MFAPolicy policy = authDomainAPI.getMFAPolicy(user.getZaid(), authDomain.getDomainName());
        if (policy != null && policy.getEnable() != 0) {
            return policy;
        }
    }
    return null;
}

@Deprecated
public static String getUserAuthDomainMFAPolicyModes(User user) throws IAMException {
	String modes = null;
    ArrayList<AccountsProto.Account.AuthDomain> authDomains = IAMUtil.getUserAuthDomainsInOrder(user);
    if (authDomains == null || authDomains.size() <= 0)  {
        return null;
    }
    for (AccountsProto.Account.AuthDomain authDomain : authDomains) {
        if (authDomain == null) {
            continue;
        }
        AccountsProto.Account.AuthDomain.MFAPolicy policy = authDomainAPI.getMFAPolicy(user.getZaid(), authDomain.getDomainName());
        if (policy != null && policy.getEnable() != 0) {
        	// An enabled policy with no allowed modes means every known MFA mode, joined by
        	// commas. For example, modes 1, 2 and 3 give "1,2,3".
        	modes = policy.getAllowedModes();
            if (!IAMUtil.isValid(modes)) {
                List<Integer> modesList = AccountsConstants.MFAPreference.getAllMFAModes();
				modes = modesList != null && !modesList.isEmpty()
						? modesList.stream().map(String::valueOf).collect(Collectors.joining(","))
						: null;
            }
            break;
        }
    }
    return isValid(modes) ? modes : null;
}

public static boolean isPwdVerificationNeeded(Long time) {
	Ticket ticket = null;
	if(IAMUtil.getCurrentUser() instanceof Ticket) {
		ticket = (Ticket) IAMUtil.getCurrentUser();
	}
	// Without a ticket the created time is -1, so the difference is huge and verification is
	// always required.
	long createdTime = ((ticket != null) ? ticket.getCreatedTime() : -1);
	// time is in seconds. For example, time=300 returns true once the ticket is more than 5
	// minutes old.
	return ((System.currentTimeMillis() - createdTime) > time * 1000);
}

public static String getAzureFSBackToURL(String serviceurl,String fromservice,String tenantId) {
  try {
	String redirectUrl = serviceurl;
    serviceurl = AccountsConfiguration.getConfiguration("azure.gadgets.url", serviceurl);
    serviceurl = IAMUtil.appendParam( serviceurl, "from_iam_redirectUrl", IAMEncoder.encodeURL(redirectUrl));
    serviceurl = IAMUtil.appendParam( serviceurl, "from_iam_servicename", IAMEncoder.encodeURL(fromservice));
    serviceurl = IAMUtil.isValid(tenantId) ? IAMUtil.appendParam(serviceurl, "tid", tenantId) : serviceurl;
  } catch(Exception e) {
    logger.log(Level.WARNING,"Exception while getting Azure FS service URL", e);
  }
  return serviceurl;
}

public static boolean isFaceIdEnabled(String zaid, long zuid) {
	boolean isFaceId = false;
	try {
		URI deviceURI;
		deviceURI = Accounts.getUserDeviceURI(zaid, zuid);
		deviceURI.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERDEVICE.IS_PRIMARY, true));
		AccountsProto.Account.User.UserDevice userPrimaryDevice = (AccountsProto.Account.User.UserDevice) deviceURI.GET();
		if(userPrimaryDevice != null) {
			String parimaryDeviceDetails = userPrimaryDevice.getDeviceInfo();
			// Drops everything from the last '[' onward before matching. Any device info
			// containing "iPhone X" counts, including longer model names that start with it.
			String primaryDeviceInfo = (parimaryDeviceDetails != null && parimaryDeviceDetails.contains("[")) ? parimaryDeviceDetails.substring(0, parimaryDeviceDetails.lastIndexOf('[')) : parimaryDeviceDetails;
			isFaceId = (primaryDeviceInfo != null && primaryDeviceInfo.contains("iPhone X")) ? true : false;
		}
	} catch (ResourceException e) {
		logger.log(Level.WARNING,"Exception while getting faceID Status", e);
	}
	return isFaceId;
}

public static String getCurrentOrgLogoURL( HttpServletRequest request) {
	return getOrgLogoURL(request, IAMUtil.getCurrentOrgPolicy());
}
  
  public static String getOrgLogoURL(HttpServletRequest request, long ZOID) throws IAMException {
    // -1 means no org. A null policy falls through to the default logo.
    OrgPolicy policy = ZOID != -1 ? ORGAPI.getOrgPolicy (ZOID) : null;
    return getOrgLogoURL(request, policy);
  }

public static String getOrgLogoURL(HttpServletRequest request, OrgPolicy policy) {
    if(policy != null && policy.isRebrandSupportNeeded()) {
      // The changing nocache value makes each URL distinct, so a freshly uploaded org logo is not
      // served from a cache.
      return IAMProxy.getContactsServerURL(true)+ "/static/file?t=org&ID="+policy.getZOID()+"&nocache="+System.currentTimeMillis();
    }
    boolean isStatic = "true".equals(AccountsConfiguration.getConfiguration("iam.static", "false"));
    // request is dereferenced when static images are off, so it must be non-null for users without
    // rebranding.
    String imgurl = isStatic ? getIMGURL (request): (request.getContextPath()+"/images");
    imgurl = imgurl+"/zlogo.png";
    return imgurl;
  }

  private static int[][] captchaSizes ;
  public static int[][] getCaptchaImageSizes() {
	  String captchaImageSizes = AccountsConfiguration.getConfiguration("captcha.image.sizes","120,320,200,45,125,75");
	  String[] captchaSizesArray = captchaImageSizes.split(",");
	  // The sizes are parsed once and reused, so later config changes are not picked up. If the
	  // config does not split into exactly 6 values, nothing is built and null is returned.
	  if(captchaSizes == null && captchaSizesArray.length == 6) {
		  captchaSizes = new int[2][3];
		  // The first three values fill row 0 and the last three fill row 1. The default gives
		  // {120,320,200} and {45,125,75}.
		  for(int i = 0; i < 6; i++) {
			  if(i < 3) {
				  captchaSizes[0][i%3] = IAMUtil.getInt(captchaSizesArray[i]);
			  }
			  else {
				  captchaSizes[1][i%3] = IAMUtil.getInt(captchaSizesArray[i]);
			  }
		  }
	  }
	  return captchaSizes;
  }

public static String getRequestPartnerAccountDomain() {
	return (String) ThreadLocalObjects.getThreadLocal("PARTNER_ACCOUNT_DOMAIN");
}

public static void setRequestPartnerAccountDomain(HttpServletRequest request) {
	try {
		PartnerAccount partnerAccount = PartnerAccountUtil.getPartnerAccount(request);
		if (partnerAccount != null) {
			// Stored lower-cased, so readers of PARTNER_ACCOUNT_DOMAIN can compare without case
			// folding. Nothing is set when there is no partner account.
			ThreadLocalObjects.addToThreadLocal("PARTNER_ACCOUNT_DOMAIN",
					partnerAccount.getPartnerDomain().toLowerCase());
		}
	} catch (Exception e) {
		logger.log(Level.WARNING,"Exception while fetching partner domain ", e);
	}
}

@SuppressWarnings("deprecation") 
public static String[] jsonArrayToStrArray (JSONArray js) {
	String [] res = new String[js.length()];
	for (int i=0;i<res.length;i++) {
		// optString converts non-string elements to text. A null js throws at js.length().
		res[i] = js.optString (i);
	}
	return res;
}

@Deprecated
public static boolean isSAMLExcludedUser(User user) {
    try {
    	String authDomains = getSAMLAuthDomainNameForUser(user);
    	return isSAMLExcludedUser(user, true, authDomains);
    } catch (IAMException e) {
      logger.log(Level.WARNING,"Exception when retrieving user domain", e);
    }
    return false;
}
@Deprecated
public static boolean isSAMLExcludedUser(User user, boolean skipOrgAdmin, String authdomain) {
	try {
		if (user != null) {
			// Role 2 is the org administrator
			if (skipOrgAdmin && user.getUserRole() == 2) {
				return true;
			}
			AccountsProto.Account.AuthDomain.UserDomain userDomain = (AccountsProto.Account.AuthDomain.UserDomain) RestProtoUtil.GET(Accounts.getUserDomainURI(Long.valueOf(user.getZOID()), authdomain, Long.valueOf(user.getZUID())));
			// The user is excluded if their own user-domain entry is excluded, or if any of their
			// groups' entries is. The first excluded group ends the search.
			if (userDomain != null && userDomain.getIsExcluded()) {
				return true;
			}
			List<Group> groups = USERAPI.getUserGroups(user.getZUID());
			if (groups != null && groups.size() > 0) {
				for(Group g : groups) {
					userDomain = (AccountsProto.Account.AuthDomain.UserDomain) RestProtoUtil.GET(Accounts.getUserDomainURI(Long.valueOf(user.getZOID()), authdomain, Long.valueOf(g.getZGID())));
					boolean isExcludedUser = (userDomain != null) ? userDomain.getIsExcluded() : false;
					if (isExcludedUser) {
						return isExcludedUser;
					}
				}
			}
		}
	} catch (IAMException e) {
		logger.log(Level.WARNING,"Exception when retrieving user domain", e);
	}
	return false;
}

public static String getSAMLAuthDomainNameForUser(User user) throws IAMException {
    if (user == null) {
        return null;
    }
    AccountsProto.Account.AuthDomain.Saml saml =CSPersistenceAPIImpl.getHighPrioritySAMLAuthDomain(user);
    if (saml != null) {
    	return saml.getParent().getDomainName();
    }
    // With no high-priority SAML domain, the default domain name "saml" is returned rather than
    // null.
    return "saml";
}

@Deprecated
public static AccountsProto.Account.AuthDomain.Saml getSAMLAuthDomainForUser(User user) throws IAMException {
    if (user == null) {
        return null;
    }
    OrgPolicy orgPolicy = ORGAPI.getOrgPolicy(user.getZOID());
    Org partnerOrg;
    AccountsProto.Account.AuthDomain.Saml s = null;
    if(orgPolicy != null && orgPolicy.isPartnerSamlConfigInherited()) {
    	long parentZAID = getParentZAID(user.getZOID());
    	if (parentZAID != -1 && (partnerOrg = ORGAPI.getOrg(parentZAID)) != null && partnerOrg.getIsSamlEnabled()) {
            s = ORGAPI.getSaml(getParentZAID(user.getZOID()) + "", "saml");
    	} else {
        AccountsProto.Account.AuthDomain.Saml saml =CSPersistenceAPIImpl.getHighPrioritySAMLAuthDomain(user);
        if (saml != null) {
        	return saml;
        }
        s = ORGAPI.getSaml(user.getZaid(), "saml");
    	}
    } else {
    	AccountsProto.Account.AuthDomain.Saml saml =CSPersistenceAPIImpl.getHighPrioritySAMLAuthDomain(user);
        if (saml != null) {
        	return saml;
        }
        s = ORGAPI.getSaml(user.getZaid(), "saml");
    }
    return s != null && s.getIsSamlEnabled() && !isSAMLExcludedUser(user, true, "saml") ? s : null;
  }
  
  public static AccountsProto.Account.AuthDomain.Saml getSamlAuthDomainForUser(User user) throws IAMException {
	// Only org users can have SAML. Client portal users skip partner inheritance and high-priority
	// lookup and use the account's "saml" domain directly. The exclusion check is also skipped for
	// them.
	if (user == null || !user.isOrgUser()) {
		return null;
	} 
	if (!user.isClientPortalUser()) {
		OrgPolicy orgPolicy = ORGAPI.getOrgPolicy(user.getZOID());
		Org partnerOrg;
		if(orgPolicy != null && orgPolicy.isPartnerSamlConfigInherited()) {
			long parentZAID = getParentZAID(user.getZOID());
			// An inherited partner config takes precedence over the user's own domains, but only
			// when the parent org exists and has SAML enabled. Otherwise lookup continues with the
			// user's own configuration.
			if (parentZAID != -1 && (partnerOrg = ORGAPI.getOrg(parentZAID)) != null && partnerOrg.getIsSamlEnabled()) {
				return !isSAMLExcludedUser(user, "saml") ? ORGAPI.getSaml(String.valueOf(parentZAID), "saml") :null;
			}
		} 
		AccountsProto.Account.AuthDomain.Saml samlAuthDomain = CSPersistenceAPIImpl.getHighPrioritySAMLAuthDomain(user);
		if (samlAuthDomain != null) {
			return samlAuthDomain;
		}
	}
	AccountsProto.Account.AuthDomain.Saml saml = ORGAPI.getSaml(user.getZaid(), "saml");
	return saml != null && saml.getIsSamlEnabled() && (user.isClientPortalUser() || !isSAMLExcludedUser(user, "saml")) ? saml : null;
  }
  
	public static boolean isSAMLExcludedUser(User user, String authdomain) throws IAMException {
	    if(user != null) {
	    	AccountsProto.Account.AuthDomain.UserDomain userDomain = (AccountsProto.Account.AuthDomain.UserDomain) RestProtoUtil.GET(Accounts.getUserDomainURI(Long.valueOf(user.getZOID()), authdomain, user.getZuid()));
	      if (userDomain != null && userDomain.getIsExcluded()) {
	    	  return true;
	      }
	      List<Group> groups = USERAPI.getUserGroups(user.getZUID());
	      if (groups != null && groups.size() > 0) {
	    	  for(Group g : groups) {
	    		  userDomain = (AccountsProto.Account.AuthDomain.UserDomain) RestProtoUtil.GET(Accounts.getUserDomainURI(Long.valueOf(user.getZOID()), authdomain, Long.valueOf(g.getZGID())));
	    		  boolean isExcludedUser = (userDomain != null) ? userDomain.getIsExcluded() : false;
	    		  if (isExcludedUser) {
	    			  return isExcludedUser;
	    		  }
	    	  }
	      }
	    }
	    return false;
	}
	
	public static String getPhoneNumberWithDailingCode(String phoneNumber, String countryCode) {
	    String phoneNo = phoneNumber;
	    int dialingCode = SMSUtil.getISDCode(countryCode);
	    if(dialingCode != -1) {
	      // The numeric code is prepended with no '+' or separator. For example, 91 and
	      // "9876543210" give "919876543210". An unknown country leaves the number unchanged.
	      phoneNo = dialingCode + phoneNo;
	    }
	    return phoneNo;
	}

	/**
	 * Dedupe store for passwordVerifyFailureAudit, holding up to 5000 keys. The 900000 ms expiry
	 * matches the 15 minute window checked there. It is a static field, so it is initialised with
	 * the class before any static method runs.
	 */
	private static final LRUCacheMap<String,Long> AUDITHASH = new LRUCacheMap<String,Long>(5000, 500 , 900000, TimeUnit.MILLISECONDS);
	

  
	public static void setUserSuccessSigninCount(String ZUID) {
	    try {
	    	User user = USERAPI.getUserFromZUID(ZUID);
	    	String ulang = (user.getLanguage() != null) ? user.getLanguage() : getDefaultLanguage();
			// The counter key is per user per day, built from the date formatted with the user's
			// language. It is incremented in the cache and expires only as the cache defines.
			cacheInternalAPI.incrementCache(MemCacheConstants.AUDIT, MemCacheConstants.getUserSuccessSigninAuditKey(ZUID, getDateFormat(user, ulang, "dd_MM_YYYY").format(new Date())));
		} catch (IAMException e) {
			logger.log(Level.WARNING,"Exception while fetching the user in set successful signin count", e);
		}
	}

	public static int getUserSuccessSigninCount(User user) {
		String ulang = (isValid(user.getLanguage())) ? user.getLanguage() : getDefaultLanguage();
		String count = cacheInternalAPI.getCache(MemCacheConstants.AUDIT, MemCacheConstants.getUserSuccessSigninAuditKey(user.getZuid(), getDateFormat(user, ulang, "dd_MM_YYYY").format(new Date())));
		// A missing or invalid cache value counts as zero sign-ins today.
		if(isValid(count))
			return IAMUtil.getInt(count);
		else
			return 0;
	}

	public static boolean isEnabledAccountLocking(String ZOID, String ZUID) {
		if (isUserAllowedForFeature("successful.account.block.release", "successful.account.lock.enable.org", ZOID, ZUID)) {
			return true;
		}
		return false;
	}

	public static int successfulSigninThresholdPerDay() {
		return IAMUtil.getInt(AccountsConfiguration.getConfiguration("successful.signin.threshold", "10"));
	}

	/**
	 * Returns the value from the first auth domain, in priority order, whose policies contain
	 * policyName. Any exception yields null rather than propagating.
	 */
	public static String getHighPriorityAuthPolicy(String zuid, String policyName) {
		try {
			if (isValid(policyName)) {
				User user = USERAPI.getUser(IAMUtil.getLong(zuid));
				if (user != null && user.isOrgUser()) {
					List<AccountsProto.Account.AuthDomain> authDomainsInOrder = IAMUtil.getUserAuthDomainsInOrder(user);
					if (authDomainsInOrder != null) {
						for (AccountsProto.Account.AuthDomain authDomain : authDomainsInOrder) {
							Map<String, String> policies = authDomainAPI.getAuthDomainPolicyValue(user.getZOID(), authDomain.getDomainName());
							if (policies != null && policies.containsKey(policyName)) {
								return policies.get(policyName);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception while fetching user authdomains with policy", e);
			return null;
		}
		return null;
	}

	public static Map<String,List<String>> geAuthtokenScopeDetails(String[] scopelist) {
		
		Map<String,List<String>> scopeMap = new HashMap<>();
		if(scopelist==null) {
			return scopeMap;
		}
		for(String scope : scopelist) {
			if(scope!=null) {
				String serviceName=null;
				String scopename=null;
				// "ZohoMail/read" maps to service ZohoMail and scope read. A scope with no slash
				// goes under ZohoCommonService. Segments after the second are ignored, so "a/b/c"
				// gives scope b under a.
				String[] strs = scope.split("/");
				if(strs.length==1) {
					serviceName="ZohoCommonService";
					scopename=strs[0];
				}else {
					serviceName=strs[0];
					scopename=strs[1];
				}
				List<String> serviceScopeLists = scopeMap.get(serviceName);
				if(serviceScopeLists != null) {
					// Repeated scopes under the same service are stored once, and first-seen order
					// is kept.
					if(!serviceScopeLists.contains(scopename)) {
						serviceScopeLists.add(scopename);
					}
					scopeMap.put(serviceName, serviceScopeLists);
				}else {
					List<String> scopeLists = new ArrayList<>();
					scopeLists.add(scopename);
					scopeMap.put(serviceName, scopeLists);
				}
			}
		}
		return scopeMap;

	
	}

	public static String removeParamsFromQueryString(String queryString, List<String> params) {
		if (IAMUtil.isValid(queryString) && params != null && params.size() > 0) {
			String[] paramArr = queryString.split("&");
			StringBuilder qString = new StringBuilder();
			boolean firstParam = true;
			for (String param : paramArr) {
				String[] p = param.split("=");
				// Only pairs with exactly one '=' survive. Bare flags like "c" and values
				// containing '=' are dropped along with the listed names. For example, "a=1&b=2&c"
				// with [b] gives "a=1".
				if (!(p.length == 2 && !params.contains(p[0]))) {
					continue;
				}
				if (!firstParam) {
					qString.append("&");
				}
				qString.append(p[0]).append("=").append(p[1]);
				firstParam = false;
			}
			// If no pair survives, the original query string is returned unchanged.
			return firstParam ?  queryString : qString.toString();
		}
		return queryString;
	}
	
	public static  String getDefaultOrgKey(int environment) {
		StringBuilder db = new StringBuilder();
		db.append("defaultorg");
		// For example, environment 2 gives "defaultorg_2", which getFromOrgKey turns back into 2.
		db.append("_").append(environment);
		return db.toString();
	}
	
	public static int getFromOrgKey(String key) {
		String[] split = key.split("_");
		// Any key that does not split into exactly two parts on '_' returns -1.
		if(split.length==2) {
			return IAMUtil.getInt(split[1]);
		}
		return -1;
	}
}
