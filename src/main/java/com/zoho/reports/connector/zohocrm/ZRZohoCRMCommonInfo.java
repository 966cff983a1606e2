/*
 * Supplies the Zoho CRM connector's fixed settings and its account and organization setup steps
 * through one shared instance. Scheduler task details, display text, limits and flags are returned
 * as constants or read from global settings. Token, organization and module lookups branch on
 * ZDBUtil.IS_ONPREMISE_BUILD: on-premise builds use client credentials and an access token carried
 * on the request, and cloud builds set USETICKET instead. Each lookup writes request attributes
 * such as ACCESSTOKEN, ORGID and INSTANCEURL before calling ZRZohoCRMUtil, which reads them.
 */
package com.zoho.reports.connector.zohocrm;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.analytics.platform.ZASolution;
import com.zoho.analytics.platform.ZASolutionUtil;
import com.zoho.reports.connector.ConnectorCommonInfo;
import com.zoho.reports.connector.ConnectorDBInfo;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.ZRConnectorFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZRZohoCRMCommonInfo extends ConnectorCommonInfo implements ZRZohoCRMConstants
{
    /**
     * Created eagerly when the class loads; with the constructor private, getInstance hands every
     * caller this same object.
     */
    private static ZRZohoCRMCommonInfo commonInfo=new ZRZohoCRMCommonInfo();
    private ZRZohoCRMCommonInfo()
    {
        // Registers the instance under the ZOHOCRM service group, the same group getOrgDetails
        // later passes to ZRConnectorFactory.
        super(ConnectorService.ZOHOCRM.getGroup());
    }
    
    public static ZRZohoCRMCommonInfo getInstance()
    {
        return commonInfo;
    }
    
    /**
     * Each array holds a task name, a fully qualified task class and a third key. Sync and
     * sync-now share a task class but differ in the third entry, and the new-module entry reuses
     * the initial task class and key.
     */
    public static final String CRM_INITIAL_SCH_DETAILS[]={"ZRZohoCRMInitialSchTask","com.zoho.reports.connector.zohocrm.ZRZohoCRMInitialSchTask","ZCRMINITIALCONNDBID"};
    public static final String CRM_SYNC_SCH_DETAILS[]={"ZRZohoCRMSyncSchTask","com.zoho.reports.connector.zohocrm.ZRZohoCRMSyncSchTask","ZCRMSYNCCONNDBID"};
    public static final String CRM_SYNC_SCHNOW_DETAILS[]={"ZRZohoCRMSyncSchTask","com.zoho.reports.connector.zohocrm.ZRZohoCRMSyncSchTask","ZCRMSYNCNOWCONNDBID"};
    public static final String CRM_NEW_COL_SCH_DETAILS[]={"ZRZohoCRMSNewColSchTask","com.zoho.reports.connector.zohocrm.ZRZohoCRMMonitorSchTask","ZCRMNEWCOLCONNDBID"};
    public static final String CRM_NEW_MOD_SCH_DETAILS[]={"ZRZohoCRMNewModSchTask","com.zoho.reports.connector.zohocrm.ZRZohoCRMInitialSchTask","ZCRMINITIALCONNDBID"};
    public static final String CRM_UPDATE_DATA_SCH_DETAILS[]={"ZRZohoCRMUpdDataSchTask","com.zoho.reports.connector.zohocrm.ZRZohoCRMUpdateDataSchTask","ZCRMSYNCUPDATECONNDBID"};
    public String[] getInitialFetchSchDetails() {
        return CRM_INITIAL_SCH_DETAILS;
    }

    
    
    public String[] getSyncFetchSchDetails() {
        return CRM_SYNC_SCH_DETAILS;
    }

    public String[] getSyncNowSchDetails() {
        return CRM_SYNC_SCHNOW_DETAILS;
    }
    public String[] getNewColMonitorDetails() {
        return CRM_NEW_COL_SCH_DETAILS;
    }
	
    public String[] getNewModMonitorDetails() {
        return CRM_NEW_MOD_SCH_DETAILS;
    }

    public String[] getSyncUpdateMonitorDetails(){
    	return CRM_UPDATE_DATA_SCH_DETAILS;
    }
    
    @Override
    public String getDisplayName(ZDBRequest req,String service) 
    {
    	if(req != null)
    	{
    		ZASolution zaSolution = ZASolutionUtil.getCurrentZASolution(req);
			// A solution on a custom domain is labelled with its own app name; otherwise,
			// including when req is null, the localized CRM label is returned.
			if(zaSolution.isSolutionCustomDomain())
			{
				return zaSolution.getAppName();
			}
    	}
        return I18NAPI.getValForRequest(req,"zrpt.connector.js.zcrm");
    }
    
    public boolean isModStatusReq(String service) 
    {
        return false;
    }
    
    @Override
    public ConnectorDBInfo getConnectorDBInfo(long connectorDBInfoId,ZDBRequest req) throws Exception
    {
        return new ZRZohoCRMDBInfo(connectorDBInfoId,req);
    }
    
    public long getSyncWaitTimeInterval(String service) 
    {
        // The value comes from global settings with a string default; a setting that is not a
        // number makes parseLong throw NumberFormatException.
        return Long.parseLong(ZDBGlobalSettings.get("crm.max.time.interval", "43200000"));
    }
    
    public boolean isEnabledByDefault(ZDBRequest req, String service) 
    {
        return false;
    }
    
    @Override
    public int getMaxFieldCount(ZDBRequest req,String service,Long zuid)
    {
        return 100;
    }
    
    public boolean isAuthReq(String service, ZDBRequest req) 
    {
        return true;
    }
    
    public boolean isInstantSyncAvl(ZDBRequest req, String service) throws Exception
    {
        // Instant sync is switched on per user, through a feature check keyed on the caller's
        // ZUID.
        return ZDBGlobalSettings.isNewImplmn(req.getZUID(), "zr.integ.crm.instant.sync.enable");
    }
    
    public String getHelpLink(ZDBRequest req,String service)
    {
        return I18NAPI.getValForRequest(req, "zrpt.links.js.crmanaltyicshelp");
    }
    
    public String getModStatus(ZDBRequest req,int modStat,int dbStat)
    {
        return null;
    }
    
    public String getAuthType(ZDBRequest req,String service) {
        return "internal";
    }
    
   public JSONObject getAuthDetails(ZDBRequest req,String service,Long connDBInfoId) throws Exception
   {
       // The cloud defaults say no user authentication or client credentials are needed; the
       // on-premise block below overwrites these same keys.
       JSONObject authDets = new JSONObject();
       authDets.put("is_authentication_required", false);
       authDets.put("is_client_credentials_required", false);
       authDets.put("auth_type",this.getAuthType(req,service));
       authDets.put("is_org_model", "true");
       
       if(ZDBUtil.IS_ONPREMISE_BUILD)
       {
           // True when a client id is configured, that is, when zohoOP_CLIENTID is not empty.
           authDets.put("is_keys_present", !ConnectorUtil.zohoOP_CLIENTID.equalsIgnoreCase(""));
           authDets.put("showCopyRedirectUrl", true);
           authDets.put("is_authentication_required", true);
           authDets.put("auth_type", "OAuth 2.0");
           
           String redirectUrl = ZRZohoCRMUtil.getRedirectURL(req.getServerURL()+req.getReportsContextName());
           
           authDets.put("redirect_url", redirectUrl);
           authDets.put("is_client_credentials_required", true);
           // With no configured client id, a placeholder text is appended to the authorization URL
           // in place of the id.
           String clientid =  !ConnectorUtil.zohoOP_CLIENTID.equalsIgnoreCase("") ? ConnectorUtil.zohoOP_CLIENTID : "{{CLIENTID_TO_BE_REPLACED}}";
           authDets.put("user_authentication_url", ZRZohoCRMUtil.getAuthURL(redirectUrl)+clientid);
           authDets.put("client_id", ConnectorUtil.zohoOP_CLIENTID);
           authDets.put("client_secret",ConnectorUtil.zohoOP_CLIENTSECRET);
           authDets.put("is_zohoCloud_integ",ConnectorUtil.isZohoCloudIntegration(service));
       }
       
       if(connDBInfoId != null){
           try{
               // Building the connector and checking re-auth can throw; with a connection id,
               // token validity is reported only when both succeed.
               ZRZohoCRMConnector conn=new ZRZohoCRMConnector(connDBInfoId,req,true);
               conn.checkifReAuthAllowed();
               authDets.put("is_token_valid",conn.getTokenValidity(req));
               if(ZDBUtil.IS_ONPREMISE_BUILD)
               {
                   authDets.put("account_name",conn.getClientName());
               }
           }
           catch(Exception ex){
               
               if(ZDBUtil.IS_ONPREMISE_BUILD)
               {
                   // The message is matched exactly. In this case a connector is built without the
                   // third argument so the account name can still be read, and the details are
                   // returned instead of rethrowing.
                   if ("Revoked Refresh Token Used".equals(ex.getMessage()))
                   {
                       // This connector is built with the two-argument constructor.
                       ZRZohoCRMConnector conn=new ZRZohoCRMConnector(connDBInfoId,req);
                       authDets.put("is_token_valid",I18NAPI.getValForRequest(req, "zrpt.conn.js.authtoken_revoked"));
                       authDets.put("account_name",conn.getClientName());
                       return authDets;
                   }
	       }
               // Every other failure propagates to the caller.
               throw ex;
           }
       }
       
       return authDets;
   }
   
    public JSONObject getTokenFromCode(ZDBRequest req,String service) throws Exception
    {
        JSONObject tokenObj = new JSONObject();
        String authCode = req.getRequiredParam("CODE");
        // Cloud builds take the service's consumer key. On-premise builds prefer the configured
        // client id and otherwise require a CLIENTID request parameter. The secret on the next
        // line follows the same order with CLIENTSECRET.
        String clientId=  !ZDBUtil.IS_ONPREMISE_BUILD ? this.getConsumerKey(service) : ( ! ConnectorUtil.zohoOP_CLIENTID.equalsIgnoreCase("") ? ConnectorUtil.zohoOP_CLIENTID : req.getRequiredParam("CLIENTID"));
        String clientSecret=  !ZDBUtil.IS_ONPREMISE_BUILD ? this.getConsumerSecret(service) : ( ! ConnectorUtil.zohoOP_CLIENTSECRET.equalsIgnoreCase("") ? ConnectorUtil.zohoOP_CLIENTSECRET : req.getRequiredParam("CLIENTSECRET"));
        if(ZDBUtil.IS_ONPREMISE_BUILD)
        {
            // An ACCOUNTDC parameter overwrites the static zohoOP_DC shared by all requests;
            // without it the current value is kept.
            ConnectorUtil.zohoOP_DC = req.getParam("ACCOUNTDC")==null ? ConnectorUtil.zohoOP_DC : req.getParam("ACCOUNTDC");
        }
        JSONObject tokenDets = ZRZohoCRMUtil.getAccessTokenInfo(authCode, req, clientId, clientSecret);
        // Both tokens are encrypted before they are returned. getOrgList and getOrgDetails decrypt
        // a TOKEN parameter with the same EARUtil.
        tokenObj.put("access_token", EARUtil.encrypt(tokenDets.getString("access_token")));
        tokenObj.put("refresh_token",EARUtil.encrypt(tokenDets.getString("refresh_token")));
        if(ZDBUtil.IS_ONPREMISE_BUILD)
        {
            // Only on-premise builds return the client credentials that were used alongside the
            // tokens.
            tokenObj.put("client_id", clientId);
            tokenObj.put("client_secret", clientSecret);
        }
        return tokenObj;
    }
    
    public JSONObject getOrgList(ZDBRequest req,String service) throws Exception
    {
        if(ZDBUtil.IS_ONPREMISE_BUILD)
        {
            req.setAttribute("ACCESSTOKEN", EARUtil.decrypt(req.getRequiredParam("TOKEN")));
        }else{
            req.setAttribute("USETICKET",true);
        }
        // The map is keyed by organization id; each value array holds the organization name at
        // index 0, and getOrgInstanceURL reads the instance URL at index 2.
        HashMap<String,Object[]> hm=ZRZohoCRMUtil.getUserOrgLists(req);
        
        JSONArray arr=new JSONArray();
        Iterator<Entry<String,Object[]>> it = hm.entrySet().iterator();
        int i=0;
        while(it.hasNext()){
            Entry<String,Object[]> entry = it.next();
            String orgId=entry.getKey();
            Object orgDets[]=entry.getValue();
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("isMappedWithCRM", false);
            // Only the first entry the iterator yields is flagged as default. HashMap iteration
            // order is unspecified, so which organization that is depends on the map, not on the
            // order the CRM returned them in.
            if(i==0){
                jsonObj.put("isDefault", true);
            }
            jsonObj.put("organizationName",orgDets[0]);
            jsonObj.put("id",orgId);
            jsonObj.put("isAdmin",true);
            arr.put(jsonObj);
            i++;
        }
        JSONObject accountDets=new JSONObject();
        accountDets.put("portals",arr);
        return accountDets;
    }
    
    public JSONObject getOrgDetails(ZDBRequest req,String service,Long dbId,Long connDBInfoId,String orgId) throws Exception 
    {   
        if(ZDBUtil.IS_ONPREMISE_BUILD)
        {
            if(connDBInfoId == null)        // no stored connection yet, use the token from the request
            {
               req.setAttribute("ACCESSTOKEN", EARUtil.decrypt(req.getRequiredParam("TOKEN"))); 
            }
            else                            // refresh the access token from the stored connection
            {
                ZRZohoCRMDBInfo zrZohoCRMDBInfo = new ZRZohoCRMDBInfo(connDBInfoId, req);
                req.setAttribute("REFRESHTOKEN", zrZohoCRMDBInfo.getRefreshToken());
                // Uses the REFRESHTOKEN attribute set just above to get a fresh access token for
                // the stored connection.
                req.setAttribute("ACCESSTOKEN",ZRZohoCRMUtil.getAccessTokenForExternalOAuth(req));
            }
        }
        else
        {
            req.setAttribute("USETICKET",true);
            if(connDBInfoId != null){
                // With a stored connection, the instance URL and organization id come from that
                // connector instead of a fresh organization lookup.
                ZRZohoCRMConnector conn=(ZRZohoCRMConnector) ZRConnectorFactory.getConnector(ConnectorService.ZOHOCRM.getGroup(), connDBInfoId,req);
                req.setAttribute("INSTANCEURL", ((ZRZohoCRMDBInfo)conn.dbInfo).getInstanceURL());
                req.setAttribute("ORGID", conn.orgId);
            }
            else{
                // Without a stored connection, the instance URL is looked up by the given orgId
                // and set only when it is not null.
                String instanceURL = getOrgInstanceURL(req, orgId);
                if(instanceURL!=null){
                    req.setAttribute("INSTANCEURL", instanceURL);
                }
                req.setAttribute("ORGID", orgId);
            }
        }
        // Whatever a branch stored, ORGID holds the orgId argument when the module and field
        // details are fetched.
        req.setAttribute("ORGID", orgId);
        return ZRZohoCRMUtil.getModuleAndFieldsDetsForUI(req,connDBInfoId);
    }
    
    public boolean isOrgModel(String service) throws Exception
    {
        return true;
    }
    
    @Override
        public JSONObject getUserInfo(ZDBRequest req,String service,Long connDBInfoId) throws Exception
        {
            JSONObject jsonObj=super.getUserInfo(req, service,connDBInfoId);
    	   // JSONObject.put returns the same object, so the parent's user info comes back with the
    	   // extra_module_needed flag added. The flag is a per-user feature check.
    	   return jsonObj.put("extra_module_needed",ZDBGlobalSettings.isNewImplmn(Long.valueOf(req.getZUID()),"newzohocrm.subfrmlinking.enabled"));
        }
        
    @Override
    public void checkIfUserCanSetup(ZDBRequest req,String service, Long dbId,String portalName, String portalId) throws Exception 
    {
        // On-premise builds skip every setup check, including the parent's.
        if(ZDBUtil.IS_ONPREMISE_BUILD){
            return;
        }
        super.checkIfUserCanSetup(req,service,dbId, portalName, portalId);
        // The lookup in getOrgInstanceURL runs with USETICKET and ORGID already set, matching the
        // cloud path of getOrgDetails.
        req.setAttribute("USETICKET",true);
        req.setAttribute("ORGID",portalId);
        String instanceURL=getOrgInstanceURL(req, portalId);
        if(instanceURL!=null){
            req.setAttribute("INSTANCEURL", instanceURL);
        }
        // Users for whom isPortalUser is false must pass the CRM admin check, which throws when
        // the user is not an admin.
        if(!ConnectorUtil.isPortalUser(req.getZUID())){
            ZRZohoCRMUtil.checkAndThrowUserIsNotAdmin(req);
        }
    }
    
    public String getClientNameMsg(ZDBRequest req)
    {
        return I18NAPI.g(req,"zr.org.js.orgname");
    }
    
    private static String getOrgInstanceURL(ZDBRequest req, String orgId) throws Exception
    {
        // Fetches the organization list again on each call and returns index 2 of the entry for
        // orgId.
        HashMap<String,Object[]> hm=ZRZohoCRMUtil.getUserOrgLists(req);
        Object orgInfo[] =hm.get(orgId);
        return (String)orgInfo[2];
    }
}
