/*
 * Resolves organization types, database resource spaces, service app IDs and a user's service-org
 * memberships, and writes KYC records for service orgs. Results are memoized in static HashMaps
 * keyed by org type or app ID; null and -1 results are memoized too, until
 * clearServiceOrgMappingCache empties every map. To find an org's type from a zsoid,
 * getResourceSpace maps each service-org type to the space that stores it, lookUpServiceOrg
 * queries those spaces, and getOrgTypeFromDB decides the search order. Membership lists come from
 * every service-org space, optionally through a memcache string, and the KYC writers check the org
 * and the member's role before a POST or PUT.
 */
package com.zoho.iam2.rest;

import com.adventnet.iam.Address;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Service;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.ServiceOrgMember;
import com.adventnet.iam.internal.Invoker;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.BeanProxy;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsInternal;
import com.zoho.accounts.AccountsInternalProto;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.accounts.internal.AccountsService;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.AppConfiguration;
import com.zoho.data.DBUtil;
import com.zoho.data.ResultTableProcessor;
import com.google.protobuf.Message;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.Transferer;
import com.zoho.resource.internal.ResultTableHandler;
import com.zoho.resource.util.RESTConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceOrgUtil {	
  
  private static final Logger LOGGER = Logger.getLogger(ServiceOrgUtil.class.getName());
  
  /**
   * Org type to app ID for service orgs, filled by getServiceAppID; a null value is stored on a
   * failed lookup, and because lookups test containsKey that null is served again without a retry.
   */
  private static Map <Integer, String> sorgTypevsAppID = new HashMap<>();
  /**
   * Same memo as sorgTypevsAppID, but filled by getServiceAppIDforAppAccount, which uses different
   * enum lookup flags and the app-account group-name configuration.
   */
  private static Map <Integer, String> orgTypevsAppID = new HashMap<>();
  /**
   * App ID to service-org type, filled by getServiceOrgType; holds -1 when no type was resolved
   * for a known service, but nothing is stored when the service itself is not found.
   */
  private static Map <String, Integer> appIDvsSorgType = new HashMap<>();
  private static Map <String, Integer> appIDvsOrgType = new HashMap<>();
  /**
   * Org type to related service names, filled by getRelatedServiceNamesFromOrgType; the stored
   * list is the same object handed to callers, so a caller that changes it changes later results.
   */
  private static Map <Integer, List<String>> serviceNamesvsType = new HashMap<>();
  
  /**
   * Maps an org type to the default value of its database space, so that callers can route a query
   * to the right store. Several types share one space, two to five per group. Returns null both
   * when the int matches no enum constant and when the constant has no case here, so callers must
   * handle a null space.
   */
  public static String getResourceSpace(int orgType)
  {
    AccountsConstants.OrgType org = AccountsConstants.OrgType.valueOf(orgType, false, true, true);
    AccountsService.Space space = null;
    if (org == null) {
      return null;
    }
    
    switch(org){
    case ONE:case DIRECTORY:case ZBSM:case REMOTELY:
      space = AccountsService.Space.APPACCOUNT1;
      break;
    case SDP:case CHARM:case PULSE:
      space = AccountsService.Space.APPACCOUNT2;
      break;
    case CRM:case CONTACTMANAGER:case MAIL_SOID_GROUP:
      space = AccountsService.Space.SERVICEORG1;
      break;
    case CAMPAIGN:case RECRUIT:case MOTIVATOR:
      space = AccountsService.Space.SERVICEORG2;
      break;
    case INVOICE:case BOOKS:case ZSM:
      space = AccountsService.Space.SERVICEORG3;
      break;
    case SUPPORT:case LIVESUPPORT:case MEETING:
      space = AccountsService.Space.SERVICEORG4;
      break;
    case CONNECT:case SITES:case SURVEY:
      space = AccountsService.Space.SERVICEORG5;
      break;
    case DISCUSSIONS:case WIKI:case PROJECTS:
      space = AccountsService.Space.SERVICEORG6;
      break;
    case REPORTS:case SALESBOX:case SPOTLIGHT:
      space = AccountsService.Space.SERVICEORG7;
      break;
    case SOCIAL:case CRMPLUS: case DIRECTORYSORG:
      space = AccountsService.Space.SERVICEORG8;
      break;
    case SHOWTIME: case BACKSTAGE:case ZPEOPLE:
      space = AccountsService.Space.SERVICEORG9;
      break;
    case TEAMDRIVE: case SPRINTS: case FLOW:
      space = AccountsService.Space.SERVICEORG10; 
      break;
    case CODE: case SIGN: case CREATOR:case REPOSITORY:
      space = AccountsService.Space.SERVICEORG11;
      break;
    case SITES_ONE: case TAX: case PAGESENSE: case WORKFLOW:
      space = AccountsService.Space.SERVICEORG12;
      break;
    case ASP: case NAMESERVER: case INK: case STARTWITH:
      space = AccountsService.Space.SERVICEORG13;
      break;
    case ASSIST: case PAY: case PARSER: case ORCHESTLY:
      space = AccountsService.Space.SERVICEORG14;
      break;
    case NOTEBOOK: case WEBINAR:case CLOUDWATCH:case WORKERLY:
      space = AccountsService.Space.SERVICEORG15;
      break;
    case PHONEBRIDGE: case OFFICEAPI:case ZIA: case FIRSTPAGE:
      space = AccountsService.Space.SERVICEORG16;
      break;
    case DATAPREP: case EMAIL_VALIDATOR: case TRENDS: case DOMAINS: case CIRRUS:
      space = AccountsService.Space.SERVICEORG17;
      break;
    case TEAMINBOX: case MARKETPLACE: case STRATUS: case SHOW: case CATALYST:
      space = AccountsService.Space.SERVICEORG18;
      break;
    case SEARCH: case OFFICE: case ZANALYTICS: case IOT:
      space = AccountsService.Space.SERVICEORG19;
      break;
    case BOOKINGS: case CLOUD: case WRITERAUTOMATION: case VIDEOPLATFORM:
      space = AccountsService.Space.SERVICEORG20;
      break;
    case JEEVES: case MTACENTRAL: case GSP: case CONTRACTS:
      space = AccountsService.Space.SERVICEORG21;
      break;
    case ZAPPS: case THRIVE: case PILOT: case CIRCUIT:
      space = AccountsService.Space.SERVICEORG22;
      break;
    case CREATORPLUS: case PUBLISH: case TABLES: case SHORTENURL: case ZVOICE:
      space = AccountsService.Space.SERVICEORG23;
      break;
    case MURPHY: case MAPS: case ZOHOIM: case REMOTEBOARD:
      space = AccountsService.Space.SERVICEORG24;
      break;
    case SHIFT: case ZMSPAMGATEWAY: case SCREENPLAY: case LABEL:
      space = AccountsService.Space.SERVICEORG25;
      break;
    case ROUTEIQ: case ZOHOGC: case ZIAPIPELINES: case ZOHOPOS: case DOCUFILLER:
      space = AccountsService.Space.SERVICEORG26;
      break;
    case AISTRATUS: case CHATSORG:  case SOLOPRENEUR: case AIDEV: case INSIGHTS:
      space = AccountsService.Space.SERVICEORG27;
      break;
    case BLUEPENCIL: case APIGATEWAY: case MEETINGBRIDGE: case AEGIS:
      space = AccountsService.Space.SERVICEORG28;
      break;
    case CODEMINE: case SUPPLIERMANAGEMENT: case COMMANDCENTER: case SIGNALS:
      space = AccountsService.Space.SERVICEORG29;
      break;
    case ZBAAS: case QUARTZ:
      space = AccountsService.Space.SERVICEORG30;
      break;
    }   
    // The switch leaves space null for any constant without a case.
    return space != null ? space.getDefaultValue() : null;
  }
  
  /**
   * Delegates to the service-org API and turns an IAMException into a logged warning and -1, so
   * callers see -1 both for failure and for no type.
   */
  public static int getOrgType(long zsoid){
    try {
      return Util.serviceOrgAPI.getRunAsGroupServiceOrgType(zsoid);
    } catch (IAMException e) {
      LOGGER.log(Level.WARNING, "@@@@SERVICEORGAPI: Exception while getting getOrgType : ", e);
    }
    return -1;
  }
 
  /**
   * Finds the type of the service org with this zsoid by searching the database, trying the
   * cheapest likely spaces first. The resourceSpaces list is shared by every search below, so a
   * space queried in an earlier step is not queried again later. Returns -1 when nothing is found
   * or when an IAMException or ResourceException cuts the search short.
   */
  public static int getOrgTypeFromDB(long zsoid) {
    if(zsoid == -1)
    {	
      return -1;
    }
    // The request's own service name picks the first guess; if it maps to no service-org type, the
    // first step is skipped.
    String requestServiceName = Invoker.getRequestServiceName();
    List<String> resourceSpaces = new ArrayList<>();
    AccountsConstants.OrgType sot  = AccountsConstants.OrgType.getServiceOrgType(requestServiceName);
    int orgType = -1;
    
    /*
    * look up first in the request service's designated space and in the spaces of its related org types,
    * then through the account group, and finally in all the service org spaces
    */
    
    try {
      if(sot != null)
      {
        orgType = lookUpServiceOrg(zsoid,resourceSpaces, sot); 
        // The related org types from the org-type detail give a second, still narrow set of spaces
        // to try before the wider searches.
        if(orgType == -1 && AccountsInternalConst.OrgTypeDetail.getOrgTypeDetailsbyServiceOrgTypeForDbSpace(sot)!= null)
        {
          orgType = lookUpServiceOrg(zsoid, resourceSpaces,AccountsInternalConst.OrgTypeDetail.getOrgTypeDetailsbyServiceOrgTypeForDbSpace(sot).getRelatedOrgTypes());
        }
      }
      if (orgType == -1) {
        // Second step: resolve the account that owns the group and read the group's type. If the
        // group exists, its result is returned at once, even -1 when the group type matches no
        // enum constant, so the full scan below runs only when no group was found.
        String zaid = RestProtoUtil.getZAIDFromZGID(String.valueOf(zsoid));
        if(zaid != null) {
          AccountsProto.Account.Group group = Accounts.getGroupURI(zaid, zsoid).GET();
          if (group != null) {
            AccountsConstants.OrgType orgSOT = AccountsConstants.OrgType.valueOf(group.getGroupType(), true, false);
            return orgSOT != null ? orgSOT.getType() : -1;
          }
        }
      }
      if (orgType == -1) {
        // Last step: every org type is passed in, and lookUpServiceOrg skips non-service-org types
        // and spaces already queried, so each space is hit at most once per call.
        orgType = lookUpServiceOrg(zsoid,resourceSpaces,AccountsConstants.OrgType.values());        
      }
    } catch (IAMException ex) {
      LOGGER.log(Level.WARNING, null, ex);
    } catch (ResourceException ex) {
      LOGGER.log(Level.WARNING, null, ex);
    }
    
    return orgType;
  }
  
  /**
   * Queries each service-org type's space for a SERVICEORG row with this zsoid and returns the
   * ORG_TYPE of the first row found. A space is added to alreadChecked before it is queried, so a
   * space that throws is also not retried by later calls sharing the list. Types that share a
   * space are queried only once; an exception in one space is logged and the loop moves to the
   * next type.
   */
  private static int lookUpServiceOrg(long zsoid, List<String> alreadChecked, AccountsConstants.OrgType...types) throws IAMException{
    if(types == null || types.length < 1){
      return -1;
    }
    // The query URI does not depend on the space, so it is built once and reused in every space.
    AccountsInternal.ServiceOrgTypeURI serviceOrgTypeURI = AccountsInternal.getServiceOrgTypeURI().getQueryString().setCriteria(new Criteria(AccountsInternal.RESOURCE.SERVICEORG.ZSOID, zsoid)).build();
    for(AccountsConstants.OrgType sot : types){
      if(sot.isServiceOrg()){
        String resourceSpace = getResourceSpace(sot.getType());
        // getResourceSpace can return null; that null is recorded like any other space, so it is
        // queried at most once.
        if(!alreadChecked.contains(resourceSpace))
        {
          LOGGER.log(Level.FINE, "Loookup  @ {0}",resourceSpace);
          alreadChecked.add(resourceSpace);  
          try{
            ResultTableHandler rt = DBUtil.getResultTable(resourceSpace, serviceOrgTypeURI, Transferer.Method.GET);
            LOGGER.log(Level.FINE, "URI : {0}, ResultTableHandler : {1}", new Object[]{serviceOrgTypeURI, rt});
            if (rt == null || rt.isEmpty()) {
              continue;
            }
            List<Object> orgTypes = rt.getValues(AccountsInternal.RESOURCE.SERVICEORGTYPE.sqlname(), AccountsInternal.RESOURCE.SERVICEORGTYPE.ORG_TYPE.column());
            // Only the first row's value is used, even if several rows came back.
            return (Integer)orgTypes.get(0);
          }
          catch(Exception e)
          {
            LOGGER.log(Level.WARNING, null, e);
          }
        }
      }
    }
    return -1;
  }
  
  /**
   * Returns the service orgs a user belongs to, filtered by role unless role is -1, or null when
   * there are none. With caching on, memcache holds the list as a string; a stored null marker
   * means a known empty result and returns null without a database query.
   */
  public static List<ServiceOrg> getUserServiceOrgs(long zuid,int role) throws IAMException
  {
    if (BeanProxy.isCacheEnabled()) {
      String value = null;
      value = MemCacheUtil.get(MemCacheConstants.SERVICEORG, MemCacheConstants.getUserServiceOrgsRoleBased(zuid, role));
      if (MemCacheUtil.isNullValue(value)) {
        return null;
      }
      else if (value == null) {
        // Cache miss: load from the database, then store the encoded list. sOrgs stays null when
        // the database found nothing, so the empty result is what gets cached.
        List<ServiceOrg> serviceOrgs = getUserServiceOrgsFromDB(zuid, role);
        String sOrgs = null;
        if (serviceOrgs != null) {
          // cached as comma separated "orgType:zsoid" entries
          StringBuilder sb = new StringBuilder();
          for (ServiceOrg serviceOrg : serviceOrgs) {
            if (sb.length() > 0) {
              sb.append(',');
            }
            // Each entry is written as type, colon, zsoid, joined by commas; for example two orgs
            // of type 5 with zsoid 100 and type 7 with zsoid 200 give "5:100,7:200".
            sb.append(serviceOrg.getOrgType()).append(':').append(serviceOrg.getZSOID());
          }
          sOrgs = sb.toString();
        }
        MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getUserServiceOrgsRoleBased(zuid, role), sOrgs);
        return serviceOrgs;
      }
      else {
        // Cache hit: each "type:zsoid" pair is split and the org is fetched again by type and
        // zsoid, so the cache stores only keys and not org details.
        String[] typeZsoids = value.split(",");
        List<ServiceOrg> serviceOrgList =  new ArrayList<>(typeZsoids.length);
        for (String typeZsoid : typeZsoids) {
          String[] arr = typeZsoid.split(":");
          ServiceOrg serviceOrg = Util.serviceOrgAPI.getServiceOrg(Integer.parseInt(arr[0]), Long.parseLong(arr[1]));
          // Orgs that no longer resolve are dropped; if all of them are dropped the result is
          // null, the same as an empty membership.
          if (serviceOrg != null) {
            serviceOrgList.add(serviceOrg);
          }
        }
        return serviceOrgList.isEmpty() ? null : serviceOrgList;
      }

    }
    else {
      return getUserServiceOrgsFromDB(zuid, role);
    }
  }
  
  public static List<ServiceOrg> getUserServiceOrgs(long zuid) throws IAMException
  {
    // -1 is the value that getUserServiceOrgsFromDB treats as no role filter.
    return getUserServiceOrgs(zuid,-1);
  }
  
  /**
   * Queries every service-org space for sub-service rows whose member ZUID matches, adding the
   * USER_ROLE filter unless role is -1. Each row's parent org is fetched and turned into a
   * ServiceOrg, one per zsoid and sub-org type pair across all spaces. A query failure in a space
   * is logged and that space is skipped, but a ResourceException while fetching a parent org stops
   * the whole call with an IAMException. Returns null instead of an empty list.
   */
  private static List<ServiceOrg> getUserServiceOrgsFromDB(long zuid,int role) throws IAMException
  {
    List<ServiceOrg> serviceOrgList = new ArrayList<>();
    Criteria criteria = new Criteria(AccountsInternal.RESOURCE.SERVICEORGMEMBER.ZUID,zuid);
    if(role!=-1)
    {
     criteria.and(new Criteria(AccountsInternal.RESOURCE.SERVICEORGMEMBER.USER_ROLE,role));
    }
    // One URI serves every space; the header asks the resource layer not to apply its default
    // criteria, so only the ZUID and role criteria filter the rows.
    AccountsInternal.ServiceOrgSubServiceURI subserviceOrgURI = (AccountsInternal.ServiceOrgSubServiceURI) AccountsInternal.getServiceOrgSubServiceURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@").addHeader(RESTConstants.HTTPHeader.IGNORE_DEFAULT_CRITERIA, "true").getQueryString().setCriteria(criteria).build();
    List<String> zsoidsWithType = new ArrayList<>();
    for(AccountsService.Space space : AccountsService.Space.values())
    {
      if(!space.isServiceOrg())
      {
        continue;
      }
      List<Message> serviceOrgsSubs = null;
      // The parent-org memo is recreated for each space, so parents are fetched at most once per
      // space, not once per call.
      Map<String,AccountsInternalProto.ServiceOrgType.ServiceOrg> sOrgs = new HashMap<>();
      try
      {
        LOGGER.log(Level.FINE, "Gonna query in space : {0}, ZUID : {1}", new Object[]{space,zuid});
        ResultTableHandler rth = DBUtil.getResultTable(space.getDefaultValue(), subserviceOrgURI, Transferer.Method.GET);
        // A null ResultTableHandler skips processing; a null processor then means no matching rows
        // in this space.
        ResultTableProcessor rtp = rth == null ? null : DBUtil.process(subserviceOrgURI,subserviceOrgURI.getResourceMetaData(),rth,false,subserviceOrgURI.getRESTProperties().isGetHandlerEnabled());
        if(rtp == null)
        {
          LOGGER.log(Level.FINE, "Nothing found in the space : {0}, ZUID : {1}, ResultTable : {2}", new Object[]{space,zuid,rth});
          continue; 
        }
        serviceOrgsSubs = rtp.getMessages();
      }
      catch(Exception e)
      {
        LOGGER.log(Level.WARNING, null, e);
      }
      if(serviceOrgsSubs != null)
      {
        LOGGER.log(Level.FINE, "{0} serviceOrgs found. Space : {1}, ZUID : {2}", new Object[]{serviceOrgsSubs.size(), space,zuid});
        for(Message message:serviceOrgsSubs){
          AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService subs = (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService) message;
          AccountsInternalProto.ServiceOrgType.ServiceOrg serviceOrg;
          if(sOrgs.containsKey(subs.getParent().getZsoid())){
            serviceOrg = sOrgs.get(subs.getParent().getZsoid());
          }
          else{
            try {
              serviceOrg = AccountsInternal.getServiceOrgURI(subs.getParent().getOrgType(), subs.getParent().getZsoid()).GET();
            } catch (ResourceException e) {
              LOGGER.log(Level.WARNING, null, e);
              throw new IAMException(IAMException.IAMErrorCode.Z101, e.getMessage());
            }
            sOrgs.put(subs.getParent().getZsoid(), serviceOrg);
          }
          // Key is zsoid, dash, sub-org type; for example zsoid 100 with sub type 7 gives "100-7",
          // so the same org seen again in another space with the same sub type adds nothing.
          String zsoidKey = serviceOrg.getZsoid() + "-" + subs.getSubOrgType();
          // Sub-org types that match no enum constant are skipped, and that key is not recorded.
          if(!zsoidsWithType.contains(zsoidKey) && AccountsConstants.OrgType.valueOf(subs.getSubOrgType(), true,false)!=null){
            zsoidsWithType.add(zsoidKey);
            serviceOrgList.add(ProtoToZliteUtil.toServiceOrg(serviceOrg, subs));
          }
        }
      }
      else
      {
        LOGGER.log(Level.FINE, "No serviceOrgs found. Space : {0}, ZUID : {1}", new Object[]{space,zuid});
      }
    }
    return serviceOrgList.isEmpty() ? null : serviceOrgList;
  }
  
  /**
   * Returns false for an int that matches no service-org constant. Otherwise migration is on when
   * the global sync setting is on, or when the service's own "soid.org.migration" setting equals
   * "true" ignoring case, with "false" used when that setting is missing.
   */
  public static boolean isMigrateToOrgEnabled(int orgType) {
    AccountsConstants.OrgType sot = AccountsConstants.OrgType.valueOf(orgType,true,false);
    if(sot == null){
      return false;
    }
    return AccountsConfiguration.SYNC_SORG_APPACCOUNT.toBooleanValue() || "true".equalsIgnoreCase(AppConfiguration.getConfiguration(sot.getServiceName(), "soid.org.migration", "false"));
  }
  /**
   * Resolves a service-org type to its service's ID as a string. It first looks the service up by
   * the type's service name; if none exists, it finds an app whose "soid.groupname" configuration
   * value equals the type's constant name and uses that app's service. Unknown ints return null
   * without caching; any other result, including null, is cached.
   */
  public static String getServiceAppID(int orgType) throws IAMException {
    if(sorgTypevsAppID.containsKey(orgType)){
      return sorgTypevsAppID.get(orgType);
    }
    AccountsConstants.OrgType stype  = AccountsConstants.OrgType.valueOf(orgType, true, false);
    if(stype == null)
    {
      return null;
    } 
    String appName = stype.getServiceName();
    Service service = Util.SERVICEAPI.getService(appName);
    if (service == null) {
      AppResourceProto.App.Configuration conf = (AppResourceProto.App.Configuration) RestProtoUtil.GET(AppResource.getConfigurationURI("_@DOUBLE_SLASH@", "soid.groupname").getQueryString().setCriteria(new Criteria(AppResource.RESOURCE.CONFIGURATION.CONFIG_VALUE, stype.name())).build());
      if (conf != null) {
        service = Util.SERVICEAPI.getService(conf.getParent().getAppName());
      }
    }
    if (service != null) {
      sorgTypevsAppID.put(orgType, String.valueOf(service.getServiceId()));
      return String.valueOf(service.getServiceId());
    }
    sorgTypevsAppID.put(orgType, null);
    return null;
  }
  
  /**
   * Same resolution as getServiceAppID but for app-account types: it accepts ints under different
   * valueOf flags, searches the "appaccount.groupname" configuration, and caches in
   * orgTypevsAppID.
   */
  public static String getServiceAppIDforAppAccount(int orgType) throws IAMException {
    if(orgTypevsAppID.containsKey(orgType)){
      return orgTypevsAppID.get(orgType);
    }
    AccountsConstants.OrgType stype  = AccountsConstants.OrgType.valueOf(orgType, true, true);
    if(stype == null)
    {
      return null;
    } 
    String appName = stype.getServiceName();
    Service service = Util.SERVICEAPI.getService(appName);
    if (service == null) {
      AppResourceProto.App.Configuration conf = (AppResourceProto.App.Configuration) RestProtoUtil.GET(AppResource.getConfigurationURI("_@DOUBLE_SLASH@", "appaccount.groupname").getQueryString().setCriteria(new Criteria(AppResource.RESOURCE.CONFIGURATION.CONFIG_VALUE, stype.name())).build());
      if (conf != null) {
        service = Util.SERVICEAPI.getService(conf.getParent().getAppName());
      }
    }
    if (service != null) {
      orgTypevsAppID.put(orgType, String.valueOf(service.getServiceId()));
      return String.valueOf(service.getServiceId());
    }
    orgTypevsAppID.put(orgType, null);
    return null;
  }
  
  /**
   * Maps an app ID to a service-org type. It first reads the service's "soid.groupname"
   * configuration, then falls back to the type registered for the service name. Returns -1 without
   * caching when no service has that ID; otherwise the result, including -1, is cached.
   */
  public static int getServiceOrgType(String appId) {
    if(appIDvsSorgType.containsKey(appId) ){
      return appIDvsSorgType.get(appId);
    }
    int serviceOrgType = -1;
    Service ser = Util.SERVICEAPI.getService(IAMUtil.getInt(appId));
    if (ser == null) {
      return -1;
    }
    AppResourceProto.App.Configuration groupNameConf = AppConfiguration.getInstance(ser.getServiceName()).getConfiguration("soid.groupname");
    if(groupNameConf != null) {
      String configValue = groupNameConf.getConfigValue();
      if(configValue != null) {
        try {
          // A trailing "_ORG" is removed by cutting at its first occurrence; for example "X_ORG"
          // becomes "X", and "A_ORG_B_ORG" becomes "A".
          if (configValue.endsWith("_ORG")) {
            configValue = configValue.substring(0, configValue.indexOf("_ORG"));
          }
          AccountsConstants.OrgType sot  = AccountsConstants.OrgType.valueOf(configValue);
          if(sot!= null)
          {
            serviceOrgType = sot.getType();
          }
        } catch (Exception e) {
          LOGGER.log(Level.WARNING, "Exception while setting soid group type :: ", e);
        }
      }
    }
    if (serviceOrgType == -1) {
      AccountsConstants.OrgType sot = AccountsConstants.OrgType.getServiceOrgType(ser.getServiceName());
      if (sot != null) {
        serviceOrgType = sot.getType();
      }
    }
    appIDvsSorgType.put(appId, serviceOrgType);
    return serviceOrgType;
  }
  
  /**
   * The app-account counterpart of getServiceOrgType: it reads "appaccount.groupname", falls back
   * to the app-account type registered for the service name, and caches in appIDvsOrgType with the
   * same -1 rules.
   */
  public static int getOrgType(String appId) {
    if (appIDvsOrgType.containsKey(appId)) {
      return appIDvsOrgType.get(appId);
    }
    int orgType = -1;
    Service ser = Util.SERVICEAPI.getService(IAMUtil.getInt(appId));
    if (ser == null) {
      return -1;
    }
    AppResourceProto.App.Configuration groupNameConf = AppConfiguration.getInstance(ser.getServiceName()).getConfiguration("appaccount.groupname");
    if (groupNameConf != null) {
      String configValue = groupNameConf.getConfigValue();
      if (configValue != null) {
        try {
          if (configValue.endsWith("_ORG")) {
            configValue = configValue.substring(0, configValue.indexOf("_ORG"));
          }
          AccountsConstants.OrgType ot = AccountsConstants.OrgType.valueOf(configValue);
          if (ot != null) {
            orgType = ot.getType();
          }
        } catch (Exception e) {
          LOGGER.log(Level.WARNING, "Exception while setting soid group type :: ", e);
        }
      }
    }
    if (orgType == -1) {
      AccountsConstants.OrgType ot = AccountsConstants.OrgType.getAppAccountOrgType(ser.getServiceName());
      if (ot != null) {
        orgType = ot.getType();
      }
    }
    appIDvsOrgType.put(appId, orgType);
    return orgType;
  }
  
  /**
   * With both flags false the three-argument form returns the parent type whenever org-type
   * details exist for this type.
   */
  public static int getconvertedOrgType(int orgType) {
    return getconvertedOrgType(orgType, false, false);
  }

  /**
   * isClient is passed as true, so this form also returns the parent whenever details exist,
   * whatever isAppAccount is.
   */
  public static int getconvertedOrgType(int orgType, boolean isAppAccount){
    return getconvertedOrgType(orgType, isAppAccount, true);
  }
  
  /**
   * Maps an org type to its parent org type from the org-type details, or -1 when there are no
   * details. Only when the caller is not a client and asks for an app account does the parent
   * require either an app-account service-org type or migration support for this type.
   */
  public static int getconvertedOrgType(int orgType, boolean isAppAccount,boolean isClient){
    AccountsInternalConst.OrgTypeDetail ot = AccountsInternalConst.OrgTypeDetail.getOrgTypeDetailsbyServiceOrgType(AccountsConstants.OrgType.valueOf(orgType, true, true,true));
    if (ot != null) {
      if (isClient || !isAppAccount) {
        return ot.getParentOrgType();
      }
      if(ot.getServiceOrgType().isAppAccountType()){
        return ot.getParentOrgType();
      }
      if (Util.isMigrateToOrgSupported(orgType)) {
        return ot.getParentOrgType();
      }
    }
    return -1;
  }
  
  /**
   * Unlike the two-argument getconvertedOrgType, this overload passes isClient as false, so
   * app-account requests go through the app-account and migration checks.
   */
  public static String getServiceNameFromOrgType(int orgType, boolean isAppAccount){
    return getServiceNameFromOrgType(orgType, isAppAccount, false);
  }

  /**
   * Returns the service name of the type using the same decision rules as getconvertedOrgType, or
   * null when the int matches no constant or the checks fail.
   */
  public static String getServiceNameFromOrgType(int orgType, boolean isAppAccount,boolean isClient){
    AccountsConstants.OrgType sot = AccountsConstants.OrgType.valueOf(orgType,true,true,true);
    if(sot != null){
      if (isClient || !isAppAccount) {
        return sot.getServiceName();
      }
      if (sot.isAppAccountType()) {
        return sot.getServiceName();
      }
      if (Util.isMigrateToOrgSupported(orgType)) {
        return sot.getServiceName();
      }
    }
    return null;
  }

  /**
   * Converts the type to its parent org type before the GET, so callers may pass either form.
   * Returns null when the org is missing or an IAMException occurs; other exceptions are not
   * caught here.
   */
  public static AccountsInternalProto.ServiceOrgType.ServiceOrg getServiceOrg(int orgType, long zsoid) {
    AccountsInternalProto.ServiceOrgType.ServiceOrg sorg = null;
    try {
      int sorgType = getconvertedOrgType(orgType);
      sorg = (AccountsInternalProto.ServiceOrgType.ServiceOrg) RestProtoUtil.GET(AccountsInternal.getServiceOrgURI(sorgType, zsoid));
    } catch (IAMException e) {
      LOGGER.log(Level.SEVERE, "Exception while getting the Service Org  :: ", e);
    }
    return sorg;
  }
  
  public static AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgKYC getServiceOrgKYC(int orgType, long zsoid) {
    AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgKYC sorgkyc = null;
    try {
      int sorgType = getconvertedOrgType(orgType);
      // The contact sub-resource is requested with the KYC record, so a single GET returns both;
      // any exception is logged and gives null.
      sorgkyc = (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgKYC) AccountsInternal.getServiceOrgKYCURI(sorgType, zsoid).getQueryString().addSubResource(AccountsInternal.RESOURCE.SERVICEORGKYCCONTACT.table()).build().GET();
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Exception while getting the Service Org KYC :: ", e);
    }
    return sorgkyc;
  }

  public static Address getServiceOrgKYCAddress(int orgType, long zsoid) {
    Address addr = null;
    try {
      // Delegates to the service-org API with a fixed address-kind argument; any failure is logged
      // and gives null.
      addr = Util.serviceOrgAPI.getServiceOrgAddress(orgType, zsoid, 8);
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Exception while getting the Service Org KYC  Address:: ", e);
    }
    return addr;
  }
  
  /**
   * Creates or replaces the KYC record of a service org for a member. The org must exist and the
   * member must have user role 2; otherwise an IAMException is thrown inside the try. That
   * exception, like any other, is caught below, so the method returns false instead of throwing.
   * employeeCount is parsed with IAMUtil.getInt; industry and contact email are set only when
   * Util.isValid accepts them.
   */
  public static boolean addServiceOrgKYC(int orgType, long zsoid, long zuid, String employeeCount, String industry,String orgContactEmail) throws IAMException {
    try {
      int orgOrgType = getconvertedOrgType(orgType);
      AccountsInternalProto.ServiceOrgType.ServiceOrg sorg = (AccountsInternalProto.ServiceOrgType.ServiceOrg) RestProtoUtil.GET(AccountsInternal.getServiceOrgURI(orgOrgType, zsoid));
      if (sorg == null) {
        throw new IAMException(IAMException.IAMErrorCode.SORG108);
      }
      ServiceOrgMember member = Util.serviceOrgAPI.getMember(orgOrgType, zsoid, zuid);
      if (member == null) {
        throw new IAMException(IAMException.IAMErrorCode.SORG103);
      } else if (member.getUserRole() != 2) {
        throw new IAMException(IAMException.IAMErrorCode.SORG129);
      }
      AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgKYC.Builder sorgKyc = AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgKYC.newBuilder().setZuid(String.valueOf(zuid)).setEmployeeCount(IAMUtil.getInt(employeeCount));
      if (Util.isValid(industry)) {
        sorgKyc.setIndustry(industry);
      }
      if (Util.isValid(orgContactEmail)) {
        sorgKyc.setOrgContactEmailid(orgContactEmail);
      }
      // The existing record decides between POST and PUT; the PUT is addressed by the zuid stored
      // on the existing record, which may differ from the zuid being written.
      AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgKYC sorgkyc = (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgKYC) RestProtoUtil.GET(AccountsInternal.getServiceOrgKYCURI(orgOrgType, zsoid));
      if (sorgkyc == null) {
        RestProtoUtil.POST(AccountsInternal.getServiceOrgKYCURI(orgOrgType, zsoid), sorgKyc.build());
      } else {
        RestProtoUtil.PUT(AccountsInternal.getServiceOrgKYCURI(orgOrgType, zsoid, sorgkyc.getZuid()), sorgKyc.build());
      }
      return true;
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Exception while adding the Service Org KYC:: ", e);
    }
    return false;
  }
 
  /**
   * Creates or replaces the KYC contact of a service org for a member. The email, phone and user
   * name are checked first, then the org, the member's role of 2, and that this zuid already has a
   * KYC record (SORG128 otherwise). Every exception, including the IAMExceptions thrown here, is
   * logged and turns into false.
   */
  public static boolean addServiceOrgKYCContact(int orgType, long zsoid, long zuid, String email, String phone, String userName, String designation, String dfsPhotoLocation) throws IAMException {
    try {
      if (!IAMUtil.isValidEmailId(email)) {
        throw new IAMException(IAMException.IAMErrorCode.U104);
      } else if (!IAMUtil.isValidPhoneNumber(phone)) {
        throw new IAMException(IAMException.IAMErrorCode.U116);
      } else if (!IAMUtil.isValid(userName)) {
        throw new IAMException(IAMException.IAMErrorCode.U103);
      }
      int orgOrgType = getconvertedOrgType(orgType);
      AccountsInternalProto.ServiceOrgType.ServiceOrg sorg = (AccountsInternalProto.ServiceOrgType.ServiceOrg) RestProtoUtil.GET(AccountsInternal.getServiceOrgURI(orgOrgType, zsoid));
      if (sorg == null) {
        throw new IAMException(IAMException.IAMErrorCode.SORG108);
      }
      ServiceOrgMember member = Util.serviceOrgAPI.getMember(orgOrgType, zsoid, zuid);
      if (member == null) {
        throw new IAMException(IAMException.IAMErrorCode.SORG103);
      } else if (member.getUserRole() != 2) {
        throw new IAMException(IAMException.IAMErrorCode.SORG129);
      }
      AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgKYC sorgkyc = (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgKYC) RestProtoUtil.GET(AccountsInternal.getServiceOrgKYCURI(orgOrgType, zsoid, zuid));
      if(sorgkyc == null) {
        throw new IAMException(IAMException.IAMErrorCode.SORG128);
      }
      // The contact builder carries only the email; it is the key of the contact record.
      AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgKYC.ServiceOrgKYCContact.Builder sorgKYCContact = AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgKYC.ServiceOrgKYCContact.newBuilder().setEmailId(email);
      AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgKYC.ServiceOrgKYCContact sKycCon = (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgKYC.ServiceOrgKYCContact) RestProtoUtil.GET(AccountsInternal.getServiceOrgKYCContactURI(orgOrgType, zsoid, zuid));
      if(sKycCon == null) {
        RestProtoUtil.POST(AccountsInternal.getServiceOrgKYCContactURI(orgOrgType, zsoid, zuid), sorgKYCContact.build());
      }
      else {
        // The PUT is addressed by the stored contact's email, so a new email replaces the old one.
        RestProtoUtil.PUT(AccountsInternal.getServiceOrgKYCContactURI(orgOrgType, zsoid, zuid, sKycCon.getEmailId()), sorgKYCContact.build());
      }
      return true;
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Exception while adding the Service Org KYC Contact:: ", e);
    }
    return false;
  }

  /**
   * Empties all five memo maps, so later lookups query the configuration and service APIs again.
   */
  public static void clearServiceOrgMappingCache()
  {
    appIDvsSorgType.clear();
    sorgTypevsAppID.clear();
    orgTypevsAppID.clear();
    serviceNamesvsType.clear();
    appIDvsOrgType.clear();
  }

  /**
   * Defaults isClient to false, so the migration-support fallback is used.
   */
  public static boolean isValidRole(int orgType, String roleId) {
    return  isValidRole( orgType,  roleId, false); 
  }
  
  /**
   * Checks that the role ID names a role of the type's service. When the type resolves and the
   * lookup does not throw, that answer is returned. Only when the type does not resolve, or the
   * lookup throws, does the fallback run: for non-clients it returns true if migration is
   * supported for the type, for clients true if the int is a known service-org type, with no role
   * check in either case.
   */
  public static boolean isValidRole(int orgType, String zarid, boolean isClient) {
    AccountsConstants.OrgType ot = AccountsConstants.OrgType.valueOf(orgType, true, true);
    if (ot != null) {
      try {
      return ProtoUtil.getRoleName(ot.getServiceName(), zarid) != null;
      }
      catch (Exception e) {
        LOGGER.log(Level.WARNING, "Exception while validating role for TYPE: {0} , ZARID {1} , PORTAL {2}", new Object[]{orgType, zarid, isClient});
      }
    }
    if (!isClient) {
      if (Util.isMigrateToOrgSupported(orgType)) {
        return true;
      }
    } else {
      AccountsConstants.OrgType type2 = AccountsConstants.OrgType.valueOf(orgType,true,false);
      if(type2 != null)
      {
        return true;
      }
    }
    return false;
  }
   
  /**
   * Defaults isClient to true, so service-org types are accepted for app-account requests without
   * a migration check.
   */
  public static int getTypeFromServiceName(String serviceName, boolean isAppAccount)
  {
    return getTypeFromServiceName(serviceName,isAppAccount, true);
  }

  /**
   * Maps a service name to a type number, or -1. For service orgs only the service-org type is
   * tried. For app accounts the app-account type wins; otherwise the service-org type is used if
   * the caller is a client or that type supports migration.
   */
  public static int getTypeFromServiceName(String serviceName, boolean isAppAccount, boolean isClient) {
    if (!isAppAccount) {
      AccountsConstants.OrgType sot = AccountsConstants.OrgType.getServiceOrgType(serviceName);
      if (sot != null) {
        return sot.getType();
      }
      return -1;
    }
    AccountsConstants.OrgType aot = AccountsConstants.OrgType.getAppAccountOrgType(serviceName);
    if (aot != null) {
      return aot.getType();
    }
    AccountsConstants.OrgType type = AccountsConstants.OrgType.getServiceOrgType(serviceName);
    if (type != null) {
      if (isClient) {
        return type.getType();
      }
      if (Util.isMigrateToOrgSupported(type.getType())) {
        return type.getType();
      }
    }
    return -1;
  }
  
  /**
   * Lists the services whose group-name configuration points at this type, with the type's own
   * service name added last; for example, if two apps A and B name the type, the result is A, B,
   * then the type's service. A failed configuration fetch, or a type that is neither app account
   * nor service org, gives just the type's service name. Unknown ints give null, and every result,
   * null included, is cached.
   */
  public static List<String> getRelatedServiceNamesFromOrgType(int type)
  {
    if(serviceNamesvsType.containsKey(type)){
      return serviceNamesvsType.get(type);
    }
    AccountsConstants.OrgType ot = AccountsConstants.OrgType.valueOf(type, true, true, true);
    AppResourceProto.App.Configuration[] confs = null;
    if (ot != null) {
      try {
        // App-account types are looked up under "appaccount.groupname" and service-org types under
        // "soid.groupname", with the constant's name as the config value.
        if (ot.isAppAccountType()) {
          confs = (AppResourceProto.App.Configuration[]) RestProtoUtil.GETS(AppResource.getConfigurationURI("_@DOUBLE_SLASH@", "appaccount.groupname").getQueryString().setCriteria(new Criteria(AppResource.RESOURCE.CONFIGURATION.CONFIG_VALUE, ot.name())).build());
        } else if (ot.isServiceOrg()) {
          confs = (AppResourceProto.App.Configuration[]) RestProtoUtil.GETS(AppResource.getConfigurationURI("_@DOUBLE_SLASH@", "soid.groupname").getQueryString().setCriteria(new Criteria(AppResource.RESOURCE.CONFIGURATION.CONFIG_VALUE, ot.name())).build());
        }
      }
      catch (IAMException e) {
        LOGGER.log(Level.WARNING, "Exception while fetching app configuration", e);
      }
      if (confs != null) {
        List<String> apps = new ArrayList<>(confs.length + 1);
        for (AppResourceProto.App.Configuration conf : confs) {
          apps.add(conf.getParent().getAppName());
        }
        apps.add(ot.getServiceName());
        
        serviceNamesvsType.put(type, apps);

        return apps;
      } 
      else {
        List<String> apps = new ArrayList<>(1);
        apps.add(ot.getServiceName());
        
        serviceNamesvsType.put(type, apps);
        return apps;
      }
    }    
    // Reached only when the int matches no constant; the null is cached, so later calls return
    // null without looking it up again.
    serviceNamesvsType.put(type, null);
    return null;
  }
}
