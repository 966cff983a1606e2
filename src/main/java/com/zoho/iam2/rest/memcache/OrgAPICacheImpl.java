/*
 * Wraps a REST-backed org API so that lookups also fill a shared memcache, keyed by
 * MemCacheConstants helpers under named cache groups. Most methods are write-through: they always
 * call the delegate in orgAPRestImpl and then store what came back. getSaml, getSamlApp,
 * getAllSamlApp, getSAMLAttributes and isSamlAppLogoExist read the cache first and call the
 * delegate only on a miss. List lookups store each element under its own key, plus a delimited
 * string of member identifiers under a list key, and most write null there when the delegate
 * returns null. Paged lookups read identifier strings through RestProtoUtil and load the members
 * through MemCacheUtil, while the static comparators order users for the by-name and by-email
 * listings.
 */
package com.zoho.iam2.rest.memcache;

import com.adventnet.iam.Arg;
import com.adventnet.iam.Group;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IPRange;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.OrgIPRange;
import com.adventnet.iam.OrgInvitation;
import com.adventnet.iam.OrgLocation;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.PartnerAccount;
import com.adventnet.iam.PasswordPolicy;
import com.adventnet.iam.User;
import com.adventnet.iam.UserLite;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsProto.Account.AuthDomain.Saml;
import com.zoho.accounts.AccountsProto.Account.Invitation;
import com.zoho.accounts.AccountsProto.Account.Logo;
import com.zoho.accounts.AccountsProto.Account.SAMLApp;
import com.zoho.accounts.AccountsProto.Account.SAMLApp.SAMLAttribute;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.iam2.rest.OrgAPIRestProtoImpl;
import com.zoho.iam2.rest.RestProtoUtil;
import com.google.protobuf.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrgAPICacheImpl extends OrgAPIRestProtoImpl
{
  private static final Logger LOGGER = Logger.getLogger(OrgAPICacheImpl.class.getName());
  /**
   * Separate plain instance that performs the uncached REST calls; since it is not this object,
   * calls on it reach the base implementation rather than these overrides.
   */
  private OrgAPIRestProtoImpl orgAPRestImpl = new OrgAPIRestProtoImpl();

  public OrgAPICacheImpl()
  {
  }
  
  @Override
  public Org getOrg (long orgId) throws IAMException
  {
    // The delegate is called on every request and whatever it returns is handed to put under the
    // org ID key, replacing any cached copy.
    Org org =  orgAPRestImpl.getOrg(orgId);
    MemCacheInternalUtil.put(MemCacheConstants.ORG, MemCacheConstants.getOrgZOIDKey(orgId),org);
    return org;
  }

  @Override
  public Saml getSaml(String orgId, String domain) throws IAMException
  {
    // A null org ID or domain returns null without reading the cache or calling the delegate.
    if(orgId != null && domain != null)
    {
      Saml saml = null;
      Message value = MemCacheUtil.getMessage(MemCacheConstants.ORG, MemCacheConstants.getSamlKey(orgId, domain));
      // A stored value that isNullValue recognises as a null marker is treated like a miss, so the
      // delegate is asked again.
      if(value != null && !MemCacheUtil.isNullValue(value))
      {
        saml = (Saml)value;
      }
      if(saml == null)
      {
        saml = orgAPRestImpl.getSaml(orgId, domain);
        if(saml != null)
        {
          // The key is built from the parent domain name of the returned record, not from the
          // requested domain argument; nothing is stored when the delegate returns null.
          MemCacheInternalUtil.putMessage(MemCacheConstants.ORG, MemCacheConstants.getSamlKey(orgId, saml.getParent().getDomainName()), saml);
        }
      }
      return saml;
    }
    return null;
  }

  @Override
  public Org getOrg (String screenName) throws IAMException
  {
    Org org =  orgAPRestImpl.getOrg(screenName);
    MemCacheInternalUtil.put(MemCacheConstants.ORG,MemCacheConstants.getOrgScreenNameKey(screenName), org);
    return org;
  }

  @Override
  public OrgDomain getOrgDomain(String domainName) throws IAMException
  {
    OrgDomain orgDomain = orgAPRestImpl.getOrgDomain(domainName);
    MemCacheInternalUtil.put(MemCacheConstants.ORG_DOMAIN,MemCacheConstants.getOrgDomainKey(domainName), orgDomain);
    return orgDomain;
  }

  @Override
  public long getOrgUsersCount(long orgId, int userStatus) throws IAMException
  {
    long count =  orgAPRestImpl.getOrgUsersCount(orgId, userStatus);
    // The count is stored as its decimal string under a key combining org ID and status, e.g. 42
    // becomes "42".
    MemCacheInternalUtil.putString(MemCacheConstants.ORG, MemCacheConstants.getOrgUsersCountKey (orgId, userStatus),""+count);
    return count;
  }

  @Override
  public OrgLocation getOrgLocation(long orgId, String locationName) throws IAMException
  {
    OrgLocation location = orgAPRestImpl.getOrgLocation(orgId, locationName);
    MemCacheInternalUtil.put(MemCacheConstants.ORG_LOCATION, MemCacheConstants.getOrgLocationKey(orgId, locationName), location);
    return location;
  }
  
  @Override
  public List<OrgLocation> getAllOrgLocation(long orgId) throws IAMException
  {
    // An org ID of -1 is rejected before any remote call or cache write.
    if(orgId == -1)
    {
      throw new IAMException(IAMException.IAMErrorCode.O101, "Org ID cannot be -1");//No I18n
    }
    
    List<OrgLocation> locations = orgAPRestImpl.getAllOrgLocation(orgId);
    if(locations == null)
    {
      // A null result is recorded as a null string under the list key, while an empty list stores
      // "" because the builder stays empty.
      MemCacheInternalUtil.putString(MemCacheConstants.ORG_LOCATION, MemCacheConstants.getOrgLocationListKey(orgId),null);
      return null;
    }
    StringBuilder value = new StringBuilder();
    for(OrgLocation l : locations)
    {
      // Each name is followed by '$', so locations "HQ" and "Lab" give "HQ$Lab$" with a trailing
      // separator; each location is also cached under its own key.
      value.append(l.getLocationName()).append('$');
      MemCacheInternalUtil.put(MemCacheConstants.ORG_LOCATION, MemCacheConstants.getOrgLocationKey(orgId, l.getLocationName()), l);
    }
    MemCacheInternalUtil.putString(MemCacheConstants.ORG_LOCATION,MemCacheConstants.getOrgLocationListKey(orgId),""+value);
    return locations;
  }
  
  @Override
  public long getOrgGroupsCount(long orgId) throws IAMException
  {
    long count =  orgAPRestImpl.getOrgGroupsCount(orgId);
    MemCacheInternalUtil.putString(MemCacheConstants.ORG_GROUP ,MemCacheConstants.getOrgGroupsCountKey (orgId),""+count);//No I18N
    return count;
  }

  @Override
  public List<OrgDomain> getAllOrgDomain (long ZOID) throws IAMException
  {
    // Same -1 guard as the location list, applied before the delegate is called.
    if(ZOID == -1)
    {
      throw new IAMException(IAMException.IAMErrorCode.O101, "Org ID cannot be -1");//No I18n
    }
    StringBuilder allDomain = new StringBuilder();
    List<OrgDomain> allOrgDomain = orgAPRestImpl.getAllOrgDomain(ZOID);
    if(allOrgDomain != null)
    {
      for (OrgDomain dom : allOrgDomain)
      {
        MemCacheInternalUtil.put(MemCacheConstants.ORG_DOMAIN, MemCacheConstants.getOrgDomainKey(dom.getDomainName()), dom);
        // Names are joined with a trailing comma, e.g. "a.com,b.com,", and each domain is cached
        // under its own domain-name key.
        allDomain.append(dom.getDomainName()).append(',');
      }
      
      MemCacheInternalUtil.putString(MemCacheConstants.ORG_DOMAIN, MemCacheConstants.getOrgDomainListKey(ZOID),""+allDomain);
      
    }
    else
    {
      // A null domain list writes a null string under the list key.
      MemCacheInternalUtil.putString(MemCacheConstants.ORG_DOMAIN, MemCacheConstants.getOrgDomainListKey(ZOID),null);
    }
    return allOrgDomain;
  }
  
  @Override
  public OrgPolicy getOrgPolicy(long id) throws IAMException
  {
    OrgPolicy policy = orgAPRestImpl.getOrgPolicy(id);
    MemCacheInternalUtil.put(MemCacheConstants.ORG_POLICY, MemCacheConstants.getOrgPolicyKey(id), policy);
    return policy;
  }
  
  /**
   * Returns the IPID of the first allowed range for the org role, or -1 when the lookup throws,
   * returns null or returns an empty list; it goes through Util.ORGAPI rather than the delegate
   * and writes nothing to the cache.
   */
  protected long getOrgIPID(long orgId,int roleId)
  {
    List<IPRange> ipRangeList = null;
    try
    {
      ipRangeList = Util.ORGAPI.getAllowedIPsForOrgRole(orgId, roleId);
    }
    catch (IAMException e)
    {
      LOGGER.log(Level.WARNING , "Error while fetching the org IPID", e);//No I18n
      return -1;
    }
    
    if(ipRangeList== null)
    {
      return -1;
    }
    else
    {
      if(ipRangeList != null && ipRangeList.size()>0)
      {
        return ipRangeList.get(0).getIPID();
      }
    }
    return -1;
  }
  
  @Override
  public List<OrgIPRange> getAllowedIPsForOrg(long orgId) throws IAMException
  {
    List<OrgIPRange> ipRangeList = null;
    try
    {
      // The range list is cached as JSON text: a null result becomes {"null":true}, otherwise
      // {"ips":[...]} with each range as its XML string.
      JSONObject json = new JSONObject();
      ipRangeList = orgAPRestImpl.getAllowedIPsForOrg(orgId);
      if(ipRangeList== null)
      {
        json.put("null", true);//No I18n
      }
      else
      {
        JSONArray array = new JSONArray();
        for(OrgIPRange r : ipRangeList)
        {
          array.put(r.toXMLString());
        }
        json.put("ips",array);//No I18n
      }
      
      MemCacheInternalUtil.putString(MemCacheConstants.ALLOWED_IP, MemCacheConstants.getOrgAllowedIPKey(orgId),json.toString());
    }
    catch (JSONException e)
    {
      // When building the JSON fails, the list is fetched again from the delegate and returned
      // without caching.
      LOGGER.log(Level.WARNING, null, e);
      ipRangeList = orgAPRestImpl.getAllowedIPsForOrg(orgId);
    }
    return ipRangeList;
  }
   
  @Override
  public PasswordPolicy getPasswordPolicy(long ZAID) throws IAMException
  {
    PasswordPolicy pp = orgAPRestImpl.getPasswordPolicy(ZAID);
    MemCacheInternalUtil.put(MemCacheConstants.PASSWORD_POLICY, MemCacheConstants.getPasswordPolicyKey(ZAID), pp);
    return pp;
  }
  
  /**
   * Case-insensitive full-name order; a null user or one without a full name sorts after named
   * users, and two such users compare equal. For example "bob", null, "Alice" sorts to Alice, bob,
   * null.
   */
  public static Comparator<User> fullNameComparatorAsc = new Comparator<User>()
  {
    public int compare(User user1, User user2)
    {
      if (user1 == null || user1.getFullName() == null)
      {
        return (user2 == null || user2.getFullName() == null) ? 0 : 1;
      }
      else if (user2 == null || user2.getFullName() == null)
      {
        return -1;
      }
      else
      {
        return user1.getFullName().compareToIgnoreCase(user2.getFullName());
      }
    }
  };

  /**
   * Reverses only the comparison between two named users; nameless users still sort last.
   */
  public static Comparator<User> fullNameComparatorDesc = new Comparator<User>()
  {
    public int compare(User user1, User user2)
    {
      if (user1 == null || user1.getFullName() == null)
      {
        return (user2 == null || user2.getFullName() == null) ? 0 : 1;
      }
      else if (user2 == null || user2.getFullName() == null)
      {
        return -1;
      }
      else
      {
        return user2.getFullName().compareToIgnoreCase(user1.getFullName());
      }
    }
  };
  
  @Override
  public Collection<User> getOrgUsersByName(long orgId, boolean isAsc)
      throws IAMException
  {
    if (orgId == -1)
    {
      throw new IAMException(IAMException.IAMErrorCode.O101, "Org ID cannot be -1");
    }

    // The whole user collection comes from Util.ORGAPI and is copied into a new list before
    // sorting; nothing is cached here.
    Collection<User> users = Util.ORGAPI.getOrgUsers(orgId);
    if (users == null)
    {
      return null;
    }
    List<User> usersList = new ArrayList<User>(users);
    if(isAsc)
    {
      Collections.sort(usersList, fullNameComparatorAsc);
    }
    else
    {
      Collections.sort(usersList, fullNameComparatorDesc);
    }
    return usersList;
  }
  
  /**
   * Case-insensitive order by primary email; a null user or one without an email is reported as
   * greater, so it sorts after users that have one.
   */
  public static Comparator<User> emailComparatorAsc = new Comparator<User>()
  {
    public int compare(User user1, User user2)
    {
      if (user1 == null || user1.getPrimaryEmail() == null)
      {
        return 1;
      }
      else if (user2 == null || user2.getPrimaryEmail() == null)
      {
        return -1;
      }
      else
      {
        return user1.getPrimaryEmail().compareToIgnoreCase(user2.getPrimaryEmail());
      }
    }
  };

  /**
   * Reverses only the comparison between two emails; users without an email still sort last.
   */
  public static Comparator<User> emailComparatorDesc = new Comparator<User>()
  {
    public int compare(User user1, User user2)
    {
      if (user1 == null || user1.getPrimaryEmail() == null)
      {
        return 1;
      }
      else if (user2 == null || user2.getPrimaryEmail() == null)
      {
        return -1;
      }
      else
      {
        return user2.getPrimaryEmail().compareToIgnoreCase(user1.getPrimaryEmail());
      }
    }
  };
  
  @Override
  public Collection<User> getOrgUsersByEmail(long orgId, boolean isAsc)
      throws IAMException
  {
    if (orgId == -1)
    {
      throw new IAMException(IAMException.IAMErrorCode.O101, "Org ID cannot be -1");
    }

    // Same loading and copying as the by-name listing; only the comparator differs.
    Collection<User> users = Util.ORGAPI.getOrgUsers(orgId);
    if (users == null)
    {
      return null;
    }
    List<User> usersList = new ArrayList<User>(users);
    if(isAsc)
    {
      Collections.sort(usersList, emailComparatorAsc);
    }
    else
    {
      Collections.sort(usersList, emailComparatorDesc);
    }
    return usersList;
  }
  
  /**
   * Loads all the userlites of the org starting the index start with the no.of users limit
   * @param orgId
   * @param start
   * @param limit
   * @return
   * @throws IAMException
   */
  @Override
  public Collection<UserLite> getOrgUserLites (long orgId,int status,int start,int limit) throws IAMException
  {
	  // The ZUID string for the org and status is checked with Util.isValid before MemCacheUtil
	  // pages through it using the current client portal ZAID; otherwise null is returned.
	  String zuids = RestProtoUtil.loadOrgUserZUIDs(orgId, status);
	  if(Util.isValid(zuids))
	  {
		return MemCacheUtil.loadUserLites(Util.getCurrentClientPortalZAID(), orgId,zuids, start, limit);  
	  }
	  return null;
  }

  /**
   * Loads all the groups of the org starting the index start with the no.of groups limit
   * @param orgId
   * @param start
   * @param limit
   * @return
   * @throws IAMException
   */
  @Override
  public List<Group> internalGetOrgGroups(long orgId, int start, int limit) throws IAMException
  {
	  if(orgId == -1)
	    {
	      throw new IAMException(IAMException.IAMErrorCode.O101,"Org ID cannot be -1");//No I18n
	    }
	  // Only a null check gates the ZGID string here before paging with start and limit.
	  String zgids = RestProtoUtil.loadOrgGroupZGIDs(orgId);
	  if(zgids != null)
	  {
		return MemCacheUtil.loadGroups(zgids,start, limit);
	  }
	  return null;
  }

  /**
   * Loads all the users of the org starting with index start and no.of users limit
   * @param orgId
   * @param start
   * @param limit
   * @return
   * @throws IAMException
   */
  @Override
  public Collection<User> internalGetOrgUsers(long orgId, int status, int start, int limit) throws IAMException 
  {
		// This path has no -1 guard and only checks the ZUID string for null before paging.
		String zuids = RestProtoUtil.loadOrgUserZUIDs(orgId, status);
		if(zuids != null)
		{
		 return MemCacheUtil.loadUsers(Util.getCurrentClientPortalZAID(), zuids, start, limit);
		}
		return null;
  }

  @Override
  public Collection<UserLite> _getOrgUserLites(long id, Long[] zuids) throws IAMException
  {
    // An ID of -1 returns null without calling the delegate.
    if(id == -1)
    {
       return null;
    }
    Collection<UserLite> users = orgAPRestImpl._getOrgUserLites(id, zuids);
    // Records which requested ZUIDs were found so that the rest can be cached as null below.
    List<Long> fetchedZuids = new ArrayList<Long>();
    if(users != null && users.size() > 0)
    {
      for(UserLite u : users)
      {
        if(u != null)
        {
          MemCacheKey ukey = MemCacheConstants.getUserLiteKey(String.valueOf(u.getZuid()));
          MemCacheInternalUtil.put(MemCacheConstants.USERLITE, ukey, u);
          fetchedZuids.add(u.getZuid());
        }
      }
    }
    // The requested array is iterated regardless of the result, so it must be non-null; e.g. a
    // request for 1, 2, 3 that returns 1 and 3 writes a null entry for 2.
    for(Long zuid : zuids)
    {
      if(!fetchedZuids.contains(zuid))
      {
        MemCacheKey ukey = MemCacheConstants.getUserLiteKey(String.valueOf(zuid));
        MemCacheInternalUtil.put(MemCacheConstants.USERLITE, ukey, null);
      }
    }
    return users;
  }

  @Override
  public boolean isOrgLogoExist(long id) throws IAMException
  {
    boolean orgLogoExists = orgAPRestImpl.isOrgLogoExist(id);
    MemCacheKey mkey = MemCacheConstants.getOrgLogoExistKey(id);
    // The flag is stored as the string "true" or "false".
    MemCacheInternalUtil.putString(MemCacheConstants.ORG, mkey, String.valueOf(orgLogoExists));
    return orgLogoExists;
  }

  @Override
  public List<OrgInvitation> getUserInvitations(long ZAID) throws IAMException
  {
    List<OrgInvitation> invitations = orgAPRestImpl.getUserInvitations(ZAID);
    MemCacheKey mkey = MemCacheConstants.getUserInvitationsKey(ZAID);
    // A non-empty list caches each invitation under its (ZAID, email) key and the emails with a
    // trailing comma; null and empty results both write null under the list key.
    if(invitations != null && invitations.size() > 0)
    {
      StringBuilder sb = new StringBuilder();
      for(OrgInvitation inv : invitations)
      {
        sb.append(inv.getEmailId()).append(",");
        MemCacheKey emailKey = MemCacheConstants.getUserInvitationKey(ZAID, inv.getEmailId());
        MemCacheInternalUtil.put(MemCacheConstants.ORG, emailKey, inv);
      }
      MemCacheInternalUtil.putString(MemCacheConstants.ORG, mkey, sb.toString());
    }
    else
    {
      MemCacheInternalUtil.putString(MemCacheConstants.ORG, mkey, null);
    }
    return invitations;
  }

  @Override
  public OrgInvitation getUserInvitation(long ZAID, String emailId) throws IAMException
  {
    OrgInvitation invitation = orgAPRestImpl.getUserInvitation(ZAID,emailId);
    MemCacheKey emailKey = MemCacheConstants.getUserInvitationKey(ZAID, emailId);
    MemCacheInternalUtil.put(MemCacheConstants.ORG, emailKey, invitation);
    return invitation;
  }
  
  @Override
  public List<Long> getEmailIDInvitedOrgs(String emailId,int inviteType) throws IAMException
  {
    List<Long> invitedUserOrg = orgAPRestImpl.getEmailIDInvitedOrgs(emailId,inviteType);
    // Identifiers are comma-separated with no trailing comma, e.g. 10 and 20 give "10,20"; a null
    // or empty result writes null.
    if(invitedUserOrg!=null && invitedUserOrg.size()>0 && !invitedUserOrg.isEmpty() )
    {
      StringBuilder orgIDs = new StringBuilder();
      for(long orgID : invitedUserOrg)
      {
        if(orgIDs.length()>0)
        {
          orgIDs.append(",");
        }
        orgIDs.append(orgID);
      }
      MemCacheInternalUtil.putString(MemCacheConstants.ORG, MemCacheConstants.getInvitedUserDetailsKey(emailId, inviteType), orgIDs.toString());
    }
    else
    {
      MemCacheInternalUtil.putString(MemCacheConstants.ORG, MemCacheConstants.getInvitedUserDetailsKey(emailId, inviteType), null);
    }
    return invitedUserOrg;
  }

  @Override
  public Invitation getInvitedUserDetails(int type, long ZAID, String emailId) throws IAMException
  {
    Invitation inv = orgAPRestImpl.getInvitedUserDetails(type, ZAID, emailId);
    // Write-through: the delegate result is stored under a key built from type, ZAID and email.
    MemCacheInternalUtil.putMessage(MemCacheConstants.ORG, MemCacheConstants.getInvitedUserDetailsKey(type, ZAID, emailId), inv);
    return inv;
  }

  @Override
  public List<Invitation> getInvitedUserDetails(int type, long ZAID, String[] emailIds) throws IAMException
  {
    List<Invitation> invList = orgAPRestImpl.getInvitedUserDetails(type,ZAID,emailIds);
    if(invList != null)
    {
      for(Invitation invitation : invList)
      {
        MemCacheInternalUtil.putMessage(MemCacheConstants.ORG, MemCacheConstants.getInvitedUserDetailsKey(type, ZAID, invitation.getEmailId()), invitation);
      }
    }
    // The missing-email pass runs only when the result is null or its size differs from the number
    // of emails requested.
    if(invList == null || invList.size() != emailIds.length)
    {
      List<String> emailList = new ArrayList<String>(invList == null ? 0 : invList.size());
      if(invList != null)
      {
        for(Invitation invitation : invList)
        {
          emailList.add(invitation.getEmailId().toLowerCase());//No I18N
        }
      }
      // cache a null entry for every requested email that was not found
      for(String emailId : emailIds)
      {
        if(!emailList.contains(emailId.toLowerCase()))
        {
          MemCacheInternalUtil.putMessage(MemCacheConstants.ORG, MemCacheConstants.getInvitedUserDetailsKey(type, ZAID, emailId), (Invitation)null);
        }
      }
    }
    return invList;
  }
  
  @Override
  public List<Invitation> getAllInvitedUserDetails(int inviteType, long orgId, int status) throws IAMException
  {
    List<Invitation> invList = orgAPRestImpl.getAllInvitedUserDetails(inviteType,orgId,status);
    if(invList != null)
    {
      StringBuilder sb = new StringBuilder();
      for(Invitation inv : invList)
      {
        // A comma goes only between entries, so the stored list has no trailing separator.
        if(sb.length() > 0)
        {
          sb.append(',');//No i18n
        }
        sb.append(inv.getEmailId());
        MemCacheInternalUtil.putMessage(MemCacheConstants.ORG, MemCacheConstants.getInvitedUserDetailsKey(inviteType, orgId, inv.getEmailId()), inv);
      }
      MemCacheInternalUtil.putString(MemCacheConstants.ORG, MemCacheConstants.getAllInvitedUserDetailsKey(inviteType, orgId,status),sb.toString());//No I18n
    }
    else
    {
      // A null result writes a null string under the status-specific list key.
      MemCacheInternalUtil.putString(MemCacheConstants.ORG, MemCacheConstants.getAllInvitedUserDetailsKey(inviteType, orgId,status),null);//No I18n
    }
    return invList;
  }

  @Override
  public SAMLApp getSamlApp (String ZAID,String appId) throws IAMException
  {
    // Cache-first: a real cached message is returned directly, and a null marker falls through to
    // the delegate.
    Message value = MemCacheUtil.getMessage(MemCacheConstants.ORG,MemCacheConstants.getSamlApp(ZAID, appId));
    if(value != null && !MemCacheUtil.isNullValue(value))
    {
      return (SAMLApp)value;
    }
    SAMLApp app = orgAPRestImpl.getSamlApp(ZAID, appId);
    // The delegate result is stored even when it is null.
    MemCacheInternalUtil.putMessage(MemCacheConstants.ORG,MemCacheConstants.getSamlApp(ZAID, appId),app);
    return app;
  }

  @Override
  public List<SAMLApp> getAllSamlApp(String ZAID) throws IAMException
  {
    // On a hit the list key holds comma-separated app IDs; each one is resolved through
    // getSamlApp, which may call the delegate per app, and null apps are left out.
    String value = MemCacheUtil.get(MemCacheConstants.ORG, MemCacheConstants.getSamlAppKey(ZAID));
    if(value != null && !MemCacheUtil.isNullValue(value))
    {
      String appids[] = value.split(",");
      List<SAMLApp> appList = new ArrayList<SAMLApp>(appids.length);
      for(String appId : appids)
      {
        SAMLApp app = getSamlApp(ZAID, appId);
        if(app != null)
        {
          appList.add(app);
        }
      }
      return appList;
    }
    // On a miss every app is cached under its own key and the joined IDs under the list key; a
    // null list writes null.
    List<SAMLApp> apps = orgAPRestImpl.getAllSamlApp(ZAID);
    if(apps != null)
    {
      StringBuilder sb = new StringBuilder();
      for(SAMLApp ap : apps)
      {
        if(sb.length() > 0)
        {
          sb.append(',');
        }
        MemCacheInternalUtil.putMessage(MemCacheConstants.ORG,MemCacheConstants.getSamlApp(ZAID, ap.getAppId()), ap);
        sb.append(ap.getAppId());
      }
      MemCacheInternalUtil.putString(MemCacheConstants.ORG, MemCacheConstants.getSamlAppKey(ZAID), sb.toString());
    }
    else
    {
      MemCacheInternalUtil.putString(MemCacheConstants.ORG, MemCacheConstants.getSamlAppKey(ZAID), null);
    }
    return apps;
  }

  @Override
  public List<SAMLAttribute> getSAMLAttributes(String ZAID, String appId) throws IAMException
  {
    // A cached attribute list is held as an Arg and converted back to messages; on a miss the
    // whole fetched list is stored as one entry.
    Arg attListStr = MemCacheUtil.getArg(MemCacheConstants.ORG,MemCacheConstants.getSamlAttributekey(ZAID, appId));
    if(attListStr != null && !MemCacheUtil.isNullValue(attListStr))
    {
      return MemCacheUtil.convertToMessageList(attListStr);
    }
    List<SAMLAttribute> sa = orgAPRestImpl.getSAMLAttributes(ZAID, appId);
    MemCacheInternalUtil.putMessage(MemCacheConstants.ORG,MemCacheConstants.getSamlAttributekey(ZAID, appId),sa);
    return sa;
  }

  @Override
  public boolean isSamlAppLogoExist(String ZAID, long appId) throws IAMException
  {
    MemCacheKey mkey = MemCacheConstants.getSamlAppLogoKey(ZAID,appId);
    String logoExists = MemCacheUtil.get(MemCacheConstants.ORG,mkey);
    // A cached "false" counts as a hit, so the delegate is skipped for both values.
    if(logoExists != null && !MemCacheUtil.isNullValue(logoExists))
    {
      return Boolean.parseBoolean(logoExists);
    }
    boolean samlAppLogoExists = orgAPRestImpl.isSamlAppLogoExist(ZAID, appId);
    MemCacheInternalUtil.putString(MemCacheConstants.ORG, mkey, String.valueOf(samlAppLogoExists));
    return samlAppLogoExists;
  }

  @Override
  public List<Invitation> getAllOrgMergeInvitations(Long ZAID) throws IAMException
  {
    List<Invitation> invitations = orgAPRestImpl.getAllOrgMergeInvitations(ZAID);
    // A non-null list is stored as one message entry rather than per invitation; a null list
    // writes a null string.
    if(invitations != null)
    {
      MemCacheInternalUtil.putMessage(MemCacheConstants.ORG,MemCacheConstants.getOrgMergeInvitaionsKey(ZAID),invitations);
    }
    else
    {
      MemCacheInternalUtil.putString(MemCacheConstants.ORG, MemCacheConstants.getOrgMergeInvitaionsKey(ZAID), null);
    }
    return invitations;
  }
  
  @Override
  public Collection<OrgInvitation> getOrgInvitations (long ZAID,int start,int limit) throws IAMException
  {
    // Delegates to the four-argument overload with status 0.
    return getOrgInvitations (ZAID,0,start,limit);
  }
  
  @Override
  public Collection<OrgInvitation> getOrgInvitations (long ZAID,int statusInvi,int start,int limit) throws IAMException
  {
    // The invited-email string for the ZAID and status is paged through MemCacheUtil when valid,
    // otherwise null is returned.
    String emailds = RestProtoUtil.loadOrgInvitedEmails(ZAID,statusInvi);
	if(Util.isValid(emailds))
	{
		return MemCacheUtil.loadOrgInvitations(null,ZAID, emailds, start, limit);
	}
	return null;
  }

  @Override
  public Collection<OrgInvitation> _getOrgInvitations(long ZAID,String[] emailIds) throws IAMException
  {
    Collection<OrgInvitation> invitations = orgAPRestImpl._getOrgInvitations(ZAID, emailIds);
    // Invitations are serialized with convertVOtoString and written together in one putMulti call.
    HashMap<MemCacheKey,String> data = new HashMap<MemCacheKey,String>();
    if(invitations != null && invitations.size() > 0)
    {
      List<String> fetchedEmails = new ArrayList<String>(invitations.size());
      for(OrgInvitation inv : invitations)
      {
        data.put(MemCacheConstants.getUserInvitationKey(ZAID, inv.getEmailId()), MemCacheInternalUtil.convertVOtoString(inv));
        fetchedEmails.add(inv.getEmailId());
      }
      if(data.size() > 0)
      {
        MemCacheInternalUtil.putMulti(MemCacheConstants.ORG,data);
      }
      // Null entries for requested emails missing from the result are written only inside this
      // branch and match case exactly, so a null or empty result writes none.
      for(String email : emailIds)
      {
        if(!fetchedEmails.contains(email))
        {
          MemCacheInternalUtil.put(MemCacheConstants.ORG,MemCacheConstants.getUserInvitationKey(ZAID, email),null);
        }
      }
    }
    return invitations;
  }

  @Override
  public boolean hasUserDomainsforSAML(String ZAID) throws IAMException
  {
    // Write-through: the flag is fetched on every call and stored as "true" or "false".
    boolean hasSamlUserDomains = orgAPRestImpl.hasUserDomainsforSAML(ZAID);
    MemCacheKey mkey = MemCacheConstants.getHasSamlUserDomain(ZAID);
    MemCacheInternalUtil.putString(MemCacheConstants.ORG,mkey,String.valueOf(hasSamlUserDomains));
    return hasSamlUserDomains;
  }

  @Override
  public Logo getOrgAccountLogo(String accountId) throws IAMException
  {
    // The logo message is fetched on every call and stored under the account ID key.
    Logo accountLogo = orgAPRestImpl.getOrgAccountLogo(accountId);
    MemCacheKey mkey = MemCacheConstants.getOrgLogoKey(accountId);
    MemCacheInternalUtil.putMessage(MemCacheConstants.ORG, mkey, accountLogo);
    return accountLogo;
  }

  @Override
  public PartnerAccount getOrgPartnerAccount(String domainNameOrPartnerID) 
  {
    // The key is built from the argument as given, which may be a domain name or a partner ID;
    // this method declares no checked exception.
    PartnerAccount pacc =  orgAPRestImpl.getOrgPartnerAccount(domainNameOrPartnerID);
    MemCacheInternalUtil.put(MemCacheConstants.ORG, MemCacheConstants.getPartnerAccountKey(domainNameOrPartnerID),pacc);
    return pacc;
  }
}
