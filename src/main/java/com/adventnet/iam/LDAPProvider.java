/*
 * Holds the settings for reaching an LDAP directory through JNDI: server URL, authentication and
 * protocol, the base DN users sit under, search scope, time limit, dereferencing, referral
 * handling and admin credentials. initialize fills the fields from a map after VO's own
 * initialize. getData builds a fresh map under the same keys, writing USE_SSL as 1 or 0 rather
 * than a boolean. Referral handling is kept as 0, 1 or 2, and getReferralString turns it into the
 * JNDI strings ignore, throw and follow.
 */
package com.adventnet.iam;

import java.util.HashMap;
import java.util.Map;

import javax.naming.directory.SearchControls;

/**
 * VO class for LDAPProvider
 */
public class LDAPProvider extends VO 
{
    /**
     * Class name of the JDK's LDAP context factory, the kind of value JNDI takes for
     * Context.INITIAL_CONTEXT_FACTORY.
     */
    public static final String INITIAL_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
    private String providerURL = null;
    private String securityAuthentication = null;
    private String securityProtocol = null;
    private String orgDN = null;
    /**
     * SearchControls.ONELEVEL_SCOPE is 1, the same fallback initialize passes for SEARCH_SCOPE, so
     * both start at one-level searches.
     */
    private int searchScope = SearchControls.ONELEVEL_SCOPE;
    private boolean deReference = true;
    private int timeLimit = 0;
    private long ZOID = -1;
    private String searchCriteria = null;
    private boolean isSSL = false;
    /**
     * 0 means ignore, 1 means throw, and any other value means follow, as getReferralString maps
     * them.
     */
    private int referral = 0; 
    private String adminUser = null;
    private String adminPassword = null;
    private String plainTextPassword = null;
    
    public LDAPProvider ()
    {
        
    }


    public LDAPProvider(Map<String, Object> map)
    {
        super (map);
        initialize(map);
    }

    public void initialize(Map<String, Object> map)
    {
        super.initialize(map);
        this.providerURL = (String)map.get("PROVIDER_URL");
        this.securityAuthentication = (String)map.get("SECURITY_AUTHENTICATION");
        this.securityProtocol = (String)map.get("SECURITY_PROTOCOL");
        this.orgDN = (String)map.get("ORG_DN");
        this.ZOID = getLongValue(map, "ZOID", -1);
        this.searchScope = getInteger(map, "SEARCH_SCOPE", 1);
        this.timeLimit = getInteger(map, "TIME_LIMIT", 0);
        this.deReference = getBooleanValue(map, "DE_REF", true);
        this.searchCriteria = (String)map.get("SEARCH_CRITERIA");
        this.isSSL = getBooleanValue(map, "USE_SSL", false);
        // Passes the current field as the fallback. That is 0 on a new object, but the earlier
        // value when initialize is called again on the same object.
        this.referral = getInteger(map, "REFERRAL", this.referral);
        this.adminUser = (String)map.get("LDAP_ADMIN_EMAIL");
        this.adminPassword= (String)map.get("LDAP_ADMIN_PASSWORD");
        this.plainTextPassword= (String)map.get("PLAIN_TEXT_PASSWORD");
    }
    
    public long getZOID()
    {
        return this.ZOID;
    }
    
    public String getProviderURL()
    {
        return this.providerURL;
    }

    public String getSecurityAuthentication()
    {
        return this.securityAuthentication;
    }

    public String getSecurityProtocol()
    {
        return this.securityProtocol;
    }

    public String getOrgDN()
    {
        return this.orgDN;
    }
    
    public int getSearchScope()
    {
        return this.searchScope;
    }
    
    public int getTimeLimit()
    {
        return this.timeLimit;
    }
    
    public boolean getDeReference()
    {
        return this.deReference;
    }
    
    /**
     * Builds a full DN by appending orgDN after a comma: principal "cn=user1" with orgDN
     * "ou=staff,o=org" gives "cn=user1,ou=staff,o=org". A null principal returns null instead of a
     * string.
     */
    public String getDN(String principal)
    {
        if(principal == null)
        {
            return null;
        }
        
        return principal+","+this.orgDN;
    }

    public String getSearchCriteria()
    {
        return this.searchCriteria;
    }

    public void setSearchCriteria(String searchCriteria)
    {
        this.searchCriteria = searchCriteria;
    }

    public boolean isSSL()
    {
        return this.isSSL;
    }

    public void setSSL(boolean isSSL)
    {
        this.isSSL = isSSL;
    }

    public int getReferral()
    {
        return this.referral;
    }
    public String getReferralString()
    {
         // Maps 0 to "ignore", 1 to "throw" and every other value, such as 2 or 7, to "follow".
         return (this.referral == 0)?"ignore":((this.referral == 1)?"throw":"follow");
    }

    public void setReferral(int referral)
    {
        this.referral = referral;
    }

    /**
     * Parses case-insensitively. Null gives 0, "Throw" gives 1, and any unrecognised text, such as
     * "yes", gives 2, which reads back as "follow".
     */
    public void setReferral(String referral)
    {
        if(referral == null)
        {
            setReferral(0);
            return;
        }
        referral = referral.toLowerCase();
        this.referral = ("ignore".equals(referral))?0:("throw".equals(referral))?1:2;
    }

    public String getAdminUser()
    {
        
        return this.adminUser;
    }

    public void setAdminUser(String adminUser) 
    {
        this.adminUser = adminUser;
    }
    
    public String getAdminPassword()
    {
        return this.adminPassword;
    }
    
    public String getPlainTextPassword()
    {
        return this.plainTextPassword;
    }
    
    public void setPlainTextPassword(String plainTextPassword)
    {
        this.plainTextPassword=plainTextPassword;
    }

    public void setProviderURL (String providerURL)
    {
        this.providerURL = providerURL;
    }
    
    public void setSecurityAuthentication(String securityAuthentication)
    {
        this.securityAuthentication = securityAuthentication;
    }
    
    public void setSecurityProtocol(String securityProtocol)
    {
        this.securityProtocol = securityProtocol;
    }

    public void setOrgDN(String orgDN)
    {
        this.orgDN = orgDN;
    }

    public void setSearchScope(int searchScope)
    {
        this.searchScope = searchScope;
    }

    public boolean isDeReference()
    {
        return this.deReference;
    }

    public void setDeReference(boolean deReference)
    {
        this.deReference = deReference;
    }

    public void setTimeLimit(int timeLimit)
    {
        this.timeLimit = timeLimit;
    }

    public void setZOID(long ZOID)
    {
        this.ZOID = ZOID;
    }
    
    /**
     * Each call returns a new map, so changing it does not change this object. Primitive fields
     * are boxed; isSSL is written as 1 or 0, while DE_REF stays a Boolean.
     */
    public HashMap<String, Object> getData()
    {
        HashMap<String, Object> map = new HashMap<String, Object> ();
        map.put("PROVIDER_URL", this.providerURL);
        map.put("SECURITY_AUTHENTICATION", this.securityAuthentication);
        map.put("SECURITY_PROTOCOL", this.securityProtocol);
        map.put("ORG_DN", this.orgDN);
        map.put("ZOID", this.ZOID);
        map.put("SEARCH_SCOPE", this.searchScope);
        map.put("TIME_LIMIT", this.timeLimit);
        map.put("DE_REF", this.deReference);
        map.put("SEARCH_CRITERIA", this.searchCriteria);
        map.put("USE_SSL", this.isSSL?1:0);
        map.put("REFERRAL", this.referral);
        map.put("LDAP_ADMIN_EMAIL", this.adminUser);
        map.put("LDAP_ADMIN_PASSWORD", this.adminPassword);
        map.put("PLAIN_TEXT_PASSWORD", this.plainTextPassword);
        return map;
    }
}
