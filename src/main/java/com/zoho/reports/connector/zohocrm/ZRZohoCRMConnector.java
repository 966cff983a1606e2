/*
 * Copies CRM modules into report tables through asynchronous read jobs. Setup copies template
 * views, writes the connector and module rows, and submits one read job per selected module. Later
 * runs (initialProcess, syncProcess, doNewColImportProcess) poll those jobs with
 * checkDownloadStatus, request further pages, and return early while any job is still running.
 * Once every job is finished, they reload module statuses, unpack the result files stored in DFS,
 * and parse each module's CSV header into a ZRZohoCRMModuleInfo kept in moduleFieldsMap. They then
 * change columns, import rows, resolve lookups and fill derived columns. The integer mode, the CRM
 * metadata maps, toImportModules, the per-module job state and hasMoreRecords are shared through
 * instance fields, so the methods depend on being called in these orders.
 */
package com.zoho.reports.connector.zohocrm;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.newscheduler.ZRNewSchedulerConstants;
import com.adventnet.zoho.db.dfs.DFSUtil;
import com.adventnet.zoho.db.domainmap.ZADomainAPI;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.importutil.ImportConfig;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.MetaDataAction;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.sas.ZDBSQLException;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.za.ZAErrorCodes;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.TemplateAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.db.zohoone.ZRSuite;
import com.zoho.reports.connector.Connector;
import com.zoho.reports.connector.ConnectorColumnModification;
import com.zoho.reports.connector.ConnectorCommonInfo;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.connector.ConnectorErrorCodes;
import com.zoho.reports.connector.ConnectorFieldInfo;
import com.zoho.reports.connector.ConnectorLookup;
import com.zoho.reports.connector.ConnectorModuleInfo;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.JSONDefaultLoader;
import com.zoho.reports.framework.template.ZDBCopyReportUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance carries the state of one connector run. Many methods read dbInfo and info from
 * Connector together with the fields below, so they assume initialize has put tokens and the
 * current user in place and, for field work, that setModulesAndFields has loaded the CRM metadata.
 */
public class ZRZohoCRMConnector extends Connector implements ZRZohoCRMConstants,ConnectorConstants {
	
	/**
	 * Request whose attributes carry ACCESSTOKEN, REFRESHTOKEN, INSTANCEURL and ORGID. The
	 * two-argument constructor or setupProcess sets it, and methods that take no request parameter
	 * reuse it.
	 */
	ZDBRequest req;
    /**
     * CRM organization id. It is read from dbInfo for an existing connector, or from the ORGID
     * param or a lookup in setupProcess. initialize checks it against the user's organizations.
     */
    Long orgId;
    String connName;

    private static final Logger LOGGER = Logger.getLogger(ZRZohoCRMConnector.class.getName());
    /**
     * Modules the current run works on. setToImportModules or setToImportModulesAfterDownload
     * rebuild it from the stored module statuses, and its order follows getRunningModsList.
     */
    ArrayList<String> toImportModules = new ArrayList<String>();
    /**
     * Parsed module info keyed by module api name. parseAndProcessFields fills it, and the import,
     * column-change and lookup steps read it, so those steps need it filled for every module in
     * toImportModules.
     */
    public HashMap<String,ZRZohoCRMModuleInfo> moduleFieldsMap = new HashMap<String,ZRZohoCRMModuleInfo>();
    /**
     * Run mode set by setMode: 1 is a bulk fetch, 2 and 5 are syncs, 3 is a new-column fetch. It
     * is also passed as the directory mode to getModuleDataDir and as the import mode.
     */
    private int mode; 
    /**
     * String form of mode. checkAndInitiateBulkData uses it when submitting next pages and when
     * choosing the post-download status. It stays BULKFETCH until setMode picks another value, and
     * an unknown mode keeps the previous value.
     */
    private String modeStr = "BULKFETCH";
    /**
     * Last polled job state per module. checkDownloadStatus fills it, and checkAndInitiateBulkData
     * reads the more_records flag and the query to page on from it.
     */
    private HashMap<String, JSONObject> downloadStateJSON = new HashMap<String, JSONObject>(); 
    /**
     * Set when any job is still running or another page was requested. Callers then return early,
     * and syncProcess keeps the DFS files so the pages gathered so far stay for the next run.
     */
    private boolean hasMoreRecords = false;
    /**
     * CRM module metadata keyed by api_name. setModulesAndFields replaces the whole map.
     */
    private HashMap<String,JSONObject> usrModInfo = new HashMap<String,JSONObject>();
    /**
     * Per module, the usable fields keyed by api_name. setModulesAndFields leaves out lookup
     * fields whose parent module or parent field is missing.
     */
    private HashMap<String,HashMap<String,JSONObject>> usrFieldInfo = new HashMap<String,HashMap<String,JSONObject>>(); 
    /**
     * First user object returned by the user-details call. checkAndThrowIfUserIsInActive reads its
     * status and updateDisplayName reads its name_format.
     */
    private JSONObject currentUserInfo = null;
    /**
     * True when a downloaded users file has at least one data row below its header. It gates
     * updateDisplayName inside updateExtraFields.
     */
    private boolean needToUpdateUsers    = false;

    /**
     * Used for setup. No connector row is loaded, so dbInfo and orgId stay unset until
     * setupProcess and storeInitialInfo fill them.
     */
    public ZRZohoCRMConnector() throws Exception {
        super(ConnectorService.ZOHOCRM.getGroup());
    }

    /**
     * Loads the connector row for connDBInfoId through the base class. The cast below requires
     * that row to be a ZRZohoCRMDBInfo.
     */
    public ZRZohoCRMConnector(long connDBInfoId, ZDBRequest req) throws Exception {
        super(ConnectorService.ZOHOCRM.getGroup(), connDBInfoId, req);
        this.req = req;
        this.orgId = ((ZRZohoCRMDBInfo) dbInfo).getZCRMOrgId();
    }

    public ZRZohoCRMConnector(long connDBInfoId, ZDBRequest req, boolean withAcc) throws Exception {
        this(connDBInfoId, req);
    }

    public void initialize(ZDBRequest req) throws Exception {
        try {
            // Puts tokens, the instance URL and the org id on the request for later API calls.
            // Outside on-premise, the client id depends on whether the admin is a portal user,
            // creds[0] is the refresh token and creds[1] the access token. On-premise uses the
            // stored refresh token to get an access token.
            if (!ZDBUtil.IS_ONPREMISE_BUILD) {
                String clientId = ConnectorUtil.isPortalUser(dbInfo.getConnAdminZUID()) ? ZRZohoCRMUtil.getClientIdForVCRM(dbInfo.getConnAdminZUID()) : info.getConsumerKey(dbInfo.getConnServiceName());
                Long zsoid = ZDBServiceOrgAPI.getZsoidFromDbid(dbInfo.getDBID());
                Object[] creds = ConnectorUtil.getOAuthAccessTokenByZSoIdService(zsoid, dbInfo.getConnAdminZUID(), ZRZohoCRMUtil.getZCRMServiceName(), clientId, req);
                req.setAttribute("REFRESHTOKEN", creds[0]);
                req.setAttribute("ACCESSTOKEN", creds[1]);
            }
            else {
                req.setAttribute("REFRESHTOKEN",((ZRZohoCRMDBInfo) dbInfo).getRefreshToken());
                req.setAttribute("ACCESSTOKEN", ZRZohoCRMUtil.getAccessTokenForExternalOAuth(req));
            }
            req.setAttribute("INSTANCEURL", (((ZRZohoCRMDBInfo) dbInfo).getInstanceURL()));
            req.setAttribute("ORGID", (((ZRZohoCRMDBInfo) dbInfo).getZCRMOrgId()) + "");
        } catch (Exception ex) {
            // Any failure while getting credentials or reading the connector row comes out as
            // CONN_AUTH_NEEDED.
            throw new ZDBException(ConnectorErrorCodes.CONN_AUTH_NEEDED, null, null, new Object[]{""});
        }
        HashMap<String, Object[]> hm = ZRZohoCRMUtil.getUserOrgLists(req);
        // The connected org must still be among the user's orgs. The map keys are org ids as
        // strings, hence orgId + "". If it is absent, CRM_ORG_CHANGE is thrown before any data
        // call.
        if (!hm.keySet().contains(orgId + "")) {
            throw new ZDBException(ZRZohoCRMErrorCodes.CRM_ORG_CHANGE, null, null, new Object[]{});
        }
        // Runs after the token attributes are set so that the user-details call can use them.
        setCurrentUserInfo();
    }
    
    public void setCurrentUserInfo() throws Exception {
        String userInfo     = ZRZohoCRMConnectionUtil.getUserDetails(this.req);
        JSONObject userInfoJSON = new JSONObject(userInfo);
        // Only the first entry of the users array is kept. An empty array makes getJSONObject(0)
        // throw a JSONException.
        this.currentUserInfo = userInfoJSON.getJSONArray("users").getJSONObject(0);
    }
    
    public void setModulesAndFields() throws Exception {
        // Fetches module and field metadata in one call. The connector row id is passed only when
        // dbInfo exists, so a call before the connector row exists passes null.
        JSONObject modDets = ZRZohoCRMUtil.getModuleAndFieldsDets(req, dbInfo != null ? dbInfo.getConnectorDBInfoId() : null);
        // These local maps shadow the fields and are assigned to them only at the end, so an
        // exception midway leaves the previous metadata in place.
        HashMap<String, JSONObject> usrModInfo = new HashMap<String, JSONObject>();
        HashMap<String,HashMap<String,JSONObject>> tempFieldInfo = new HashMap<String,HashMap<String,JSONObject>>();
        JSONArray modArr = modDets.getJSONArray("modules");
        for (int i = 0; i < modArr.length();i++) {
            JSONObject mod = modArr.getJSONObject(i);
            String modName = mod.getString("api_name");
            usrModInfo.put(modName, mod);
        }
        // First pass: keep every plain field, and keep a lookup field only when its parentModule
        // is among the user's modules.
        for (Map.Entry<String, JSONObject> modInfo : usrModInfo.entrySet()){
            JSONObject mod = modInfo.getValue();
            String modName = modInfo.getKey();
            JSONArray fieldArr = mod.getJSONArray("fields");
            HashMap<String,JSONObject> hm = new HashMap<String,JSONObject>();
            for(int j=0;j<fieldArr.length();j++) {
                JSONObject field = fieldArr.getJSONObject(j);
                String fieldName = field.getString("api_name");
                if (field.has("parentModule")) {
                    if (usrModInfo.containsKey(field.getString("parentModule"))) {
                        hm.put(fieldName,field);
                    }
                }
                else {
                    hm.put(fieldName, field);
                }
            }
            tempFieldInfo.put(modName, hm);
        }
        HashMap<String,HashMap<String,JSONObject>> usrFieldInfo = new HashMap<String,HashMap<String,JSONObject>>();
        // Second pass narrows lookup fields further: the part after the last dot must be a field
        // of the parent module kept in the first pass. For example, Account_Name.Phone with
        // parentModule Accounts stays only if Accounts kept a field named Phone. A name without a
        // dot is compared whole.
        for (Map.Entry<String, JSONObject> modInfo : usrModInfo.entrySet()){
            JSONObject mod = modInfo.getValue();
            String modName = modInfo.getKey();
            JSONArray fieldArr = mod.getJSONArray("fields");
            HashMap<String,JSONObject> hm = new HashMap<String,JSONObject>();
            for(int j=0;j<fieldArr.length();j++) {
                JSONObject field = fieldArr.getJSONObject(j);
                String fieldName = field.getString("api_name");
                if (field.has("parentModule")) {
                    if (usrModInfo.containsKey(field.getString("parentModule"))) {
                        String[] temp = fieldName.split("\\.");
                        String parentFieldName = temp[temp.length - 1]; 
                        LOGGER.log(Level.INFO,"Field Name :{0}",parentFieldName);
                        LOGGER.log(Level.INFO,"Field Name :{0}",tempFieldInfo.get(field.getString("parentModule")).containsKey(parentFieldName));
                        // Every module in usrModInfo got an entry in tempFieldInfo during the
                        // first pass, so once the parent is a known module this check and the log
                        // lines above find a map.
                        if (tempFieldInfo.containsKey(field.getString("parentModule")) && tempFieldInfo.get(field.getString("parentModule")) != null) {
                            if (tempFieldInfo.get(field.getString("parentModule")).containsKey(parentFieldName)) {
                                hm.put(fieldName,field);
                            }
                        }
                    }
                }
                else {
                    hm.put(fieldName, field);
                }
            }
            usrFieldInfo.put(modName, hm);
        }
        
        this.usrModInfo  = usrModInfo;
        this.usrFieldInfo = usrFieldInfo;
    }

    public void setMode(int mode) {
        // Example: setMode(5) stores 5, sets SYNC and selects modules by the case-5 rule. Any
        // other unlisted value leaves modeStr as it was, and setToImportModules then selects
        // nothing for it.
        this.mode = mode;
        if (mode == 1) {
            modeStr = "BULKFETCH";
        } else if (mode == 2 || mode == 5) {
            modeStr = "SYNC";
        } else if(mode == 3) {
            modeStr = "NEWCOL";
        }
        // Rebuilds toImportModules at once, so setMode must be called after dbInfo holds current
        // module details.
        setToImportModules();
    }

    public void setToImportModules() {
        toImportModules = new ArrayList<String>();
        // Chooses modules by the status in getModDetsArr(module)[1] before any download. Mode 1
        // takes status 10, which initiateDataFetchForModule writes for a bulk fetch. Mode 2 takes
        // selected modules at 120, written for a sync. Mode 3 takes 210 or 250. Mode 5 takes every
        // selected module whose status is neither 0 nor 400.
        switch (this.mode) {
            case 1:
                for (String module : dbInfo.getRunningModsList()) {
                    int status = (int) dbInfo.getModDetsArr(module)[1];
                    if (status == 10) {
                        toImportModules.add(module);
                    }
                }
                break;
            case 2:
                for (String module : dbInfo.getRunningModsList()) {
                    int status = (int) dbInfo.getModDetsArr(module)[1];
                    if (status == 120 && status != 400 && dbInfo.getSelModList().contains(module)) {
                        toImportModules.add(module);
                    }
                }
                break;
            case 3:
                for (String module : dbInfo.getRunningModsList()) {
                    int status =  (int) dbInfo.getModDetsArr(module)[1];
                    if (status == 210 || status == 250) {
                        toImportModules.add(module);
                    }
                }
                 break;
            case 5:
                for (String module : dbInfo.getRunningModsList()) {
                    int status = (int) dbInfo.getModDetsArr(module)[1];
                    if (status != 0 && status != 400 && dbInfo.getSelModList().contains(module)) {
                        toImportModules.add(module);
                    }
                }
                break;
            default:
                break;
        }
        RequestLogUtil.addToAddtnlLogParams(req, "CRM Connector :: toImportModules ::: " + toImportModules);
    }
    
    public void setToImportModulesAfterDownload() throws Exception {
        // Reloads the connector row and module details first, because checkAndInitiateBulkData
        // updates statuses in separate transactions during the download step.
        dbInfo.processDBInfo();
        dbInfo.loadModDetails();
        toImportModules = new ArrayList<String>();
        // After download, mode 1 takes modules at status 50. Modes 2 and 5 take every selected
        // module whose status is not 0 or 400. Mode 3 takes 250, so mode 2 selects more widely
        // here than before download.
        switch (this.mode) {
            case 1:
                for (String module : dbInfo.getRunningModsList()) {
                    int status = (int) dbInfo.getModDetsArr(module)[1];
                    if (status == 50) {
                        toImportModules.add(module);
                    }
                }
                break;
            case 2:
                for (String module : dbInfo.getRunningModsList()) {
                    int status = (int) dbInfo.getModDetsArr(module)[1];
                    if (status != 0 && status != 400 && dbInfo.getSelModList().contains(module)) {
                        toImportModules.add(module);
                    }
                }
                break;
            case 3:
                for (String module : dbInfo.getRunningModsList()) {
                    int status = (int) dbInfo.getModDetsArr(module)[1];
                    if (status == 250) {
                        toImportModules.add(module);
                    }
                }
                 break;
            case 5:
                for (String module : dbInfo.getRunningModsList()) {
                    int status = (int) dbInfo.getModDetsArr(module)[1];
                    if (status != 0 && status != 400 && dbInfo.getSelModList().contains(module)) {
                        toImportModules.add(module);
                    }
                }
                break;
            default:
                break;
        }
        RequestLogUtil.addToAddtnlLogParams(req, "CRM Connector :: toImportModules ::: " + toImportModules);
    }

    public void preCheckFieldsCount(ZDBRequest req, String service, Long zuid) throws Exception {
        // getSelectedFieldsFromReq also runs initialize and setModulesAndFields, so the lists
        // counted here already include the default and addField fields it appends.
        HashMap<String, ArrayList<String>> hm = getSelectedFieldsFromReq(req, service);
        for (Map.Entry<String, ArrayList<String>> entry : hm.entrySet()) {
            // The limit comes from the database property when a connector exists and from the
            // service default at setup. A module with as many fields as the limit fails: with a
            // limit of 200, 200 fields throw and 199 pass.
            int c = dbInfo != null ? getMaxFieldSize(req, dbInfo.getDBID(), zuid) : info.getMaxFieldCount(req, ConnectorService.ZOHOCRM.getService(), zuid);
            if (entry.getValue().size() >= c) {
                throw new ZDBException(ZRZohoCRMErrorCodes.CRM_EDIT_SETTINGS_SAVE_FAILED, new Object[]{c, entry.getKey(), ZADomainAPI.getProductName()}, null, new Object[]{req.getZUID()});
            }
        }
    }

    public String getDatabaseName(ZDBRequest req) {
        // DATABASENAME wins when present. Otherwise ZOHO_DATABASE_NAME is required.
        String name = req.getParam("DATABASENAME");
        if (name != null) {
            return name;
        }
        return req.getRequiredParam("ZOHO_DATABASE_NAME", 50);
    }

    public int getMaxFieldSize(ZDBRequest req, Long dbId, Long zuid) throws Exception {
        // A null dbId falls back to the service-wide limit. Otherwise the
        // db.crm.max.fields.allowed property overrides it; a value of 300 gives 300, and a
        // non-numeric value makes Integer.parseInt throw NumberFormatException.
        if (dbId == null) {
            return info.getMaxFieldCount(req, ConnectorService.ZOHOCRM.getService(), zuid);
        }
        DBConfig dbCong = ZDBCacheAPI.getDBConfig(dbId, req);
        return dbCong.getDBProp("db.crm.max.fields.allowed") == null ? info.getMaxFieldCount(req, ConnectorService.ZOHOCRM.getService(), zuid) : Integer.parseInt(dbCong.getDBProp("db.crm.max.fields.allowed"));
    }
    
    
    public void create(ZDBRequest req, Long dbId, String orgId, String service) throws Exception {
        // Outside on-premise the request is marked to use a ticket. On-premise the TOKEN parameter
        // is decrypted into ACCESSTOKEN. setupProcess then runs with fromApi set to false.
        if (!ZDBUtil.IS_ONPREMISE_BUILD) {
            req.setAttribute("USETICKET", true);
        }
        else{
            req.setAttribute("ACCESSTOKEN", EARUtil.decrypt(req.getRequiredParam("TOKEN")));
        }
        setupProcess(req, dbId, false, service);
    }

    public void setupProcess(ZDBRequest req, Long dbId, boolean fromApi, String service) throws Exception {
        // Order matters. The field-count check and the org id come first, then the database and
        // views are created, then storeInitialInfo writes the connector rows and loads dbInfo.
        // Only after that do setSchTime, the schedules and the first read jobs run, because they
        // go through dbInfo.
        try {
            this.req = req;
            preCheckFieldsCount(req, ConnectorService.ZOHOCRM.getService(), req.getZUID());
            // An ORGID param of -1 means it is absent, and the org id is then looked up for the
            // user.
            orgId = req.getLongParam("ORGID", -1L);
            if (orgId == -1) {
                orgId = ZRZohoCRMUtil.getOrgId(req);
            }
            req.setAttribute("ORGID", orgId + "");
            // Setup permission is checked under both the ZOHOCRM and the CRM service names for the
            // same org.
            ConnectorUtil.checkIfUserCanSetup(req, ConnectorService.ZOHOCRM.getService(), "organization", "", orgId + "");
            ConnectorUtil.checkIfUserCanSetup(req, ConnectorService.CRM.getService(), "organization", "", orgId + "");
            // The instance URL is taken from REFERRER_URL for API calls, for portal users, or when
            // a referrer is passed.
            if (fromApi || ConnectorUtil.isPortalUser(req.getZUID()) || req.getParam("REFERRER_URL", null) != null) {
            	req.setAttribute("INSTANCEURL", req.getParam("REFERRER_URL").toString());
            }
            if(fromApi || ConnectorUtil.isPortalUser(req.getZUID()) || req.getParam("REFERRER_URL", null) != null){
                req.setAttribute("INSTANCEURL", req.getParam("REFERRER_URL").toString());
            }

            setModulesAndFields();
            ArrayList<String> selModList = getSelectedModList(req, service);
            // Splits the selection into key 0 and key 1. Key 0 modules are copied from their own
            // $$module$$ template views. Key 1 modules are each cloned from the shared
            // $$CustomModule$$ view below.
            HashMap<Integer, ArrayList<String>> stdVsCustModMap = ZRZohoCRMUtil.getCRMUserSelectedMod(selModList, this.usrModInfo);
            boolean isNewDB = dbId == null;
            HashMap<String, String> modVsTableName = null;
            String connSuffix = "";
            // A new database is copied whole from the template, with NEEDREPORTS (true by default)
            // passed negated to copyDatabase. In an existing database the views are copied in with
            // a connection suffix, and modVsTableName maps each $$module$$ placeholder to the
            // table name actually created.
            if (isNewDB) {
                Boolean isDefault = req.getBooleanParam("NEEDREPORTS", true);
                dbId = copyDatabase(req, getTempViewNames(stdVsCustModMap.get(0)), !isDefault, service);
            } else {
                connSuffix = getConnSuffixForSetupCreation(req, service, 1, req.getParam("ORGNAME"), dbId);
                modVsTableName = copyInSameDB(req, getTempViewNames(stdVsCustModMap.get(0)), connSuffix, dbId, service);
            }
            if (stdVsCustModMap.containsKey(1)) {
                long cvObjid = ConnectorUtil.getObjIdForEntityName("$$CustomModule$$", info.getTemplateId(service));
                ArrayList<String> custMod = stdVsCustModMap.get(1);
                ArrayList<String> custModList = getTempViewNames(custMod);
                // One copy of the $$CustomModule$$ view is made per custom module. The i-th value
                // of the returned map is paired with the i-th module, so the map must keep the
                // order of custModList.
                LinkedHashMap<String, Long> map = ZDBCopyReportUtil.copyRepetitiveViewsForInteg(info.getTemplateId(service), dbId, req, cvObjid, custModList, connSuffix);
                ArrayList<Long> custObjIds = new ArrayList<Long>(map.values());
                for (int i = 0; i < custMod.size(); i++) {
                    Long objId = custObjIds.get(i);
                    ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
                    // The copied names are recorded only in an existing database, so that
                    // storeInitialInfo can find the suffixed tables by name.
                    if (modVsTableName != null) {
                        modVsTableName.put(getTempViewName(custMod.get(i)), vc.getDisplayName());
                    }
                }
            }
            storeInitialInfo(req, dbId, selModList, modVsTableName, isNewDB, fromApi, service);
            addInitialSch(req);
            String schTime = getSchTime(req);
            dbInfo.setSchTime(schTime);
            addSyncSch(req, false);
            // Submits the first read jobs in BULKFETCH mode, which writes status 10 for each
            // module.
            initiateDataFetchForModules(req, getSelectedFieldsFromReq(req, service),"BULKFETCH");
            notifyZCRM(req,dbId);
        } catch (Exception ex) {
            // A setup failure still sends the notification, with a null database id, and the
            // exception is then rethrown.
            notifyZCRM(req,null);
            throw ex;
        }
    }

    public void notifyZCRM(ZDBRequest req,Long dbId){
        // The notification is best effort. Any exception is logged with its stack trace and does
        // not reach the caller, so setup and admin takeover go on.
        try{
            ZRZohoCRMConnectionUtil.notifyZCRM(req,dbId);
        }
        catch(Exception ex){
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            String fullStackTrace = sw.toString();
            LOGGER.log(Level.INFO, "ZCRM Notification failed for the user {0}",new Object[]{fullStackTrace});  
        }
    }
    
    public void checkAndThrowIfUserIsInActive() throws Exception {
    	// Needs currentUserInfo, which initialize loads. The suite access check runs first, so an
    	// expired trial is reported before an inactive user.
    	long zuId = req.getZUID();
    	if (!ZRSuite.canAccessOwnResourceByZuid(zuId)) {
		throw new ZDBException(ZDBSecurityErrorCodes.USER_CRMPLUS_TRIAL_EXPIRED);          		
    	}
        // Any status other than the exact string active fails the run with CRM_USER_NOT_ACTIVE.
        boolean isActive = this.currentUserInfo.getString("status").equals("active");
        if(!isActive){
            throw new ZDBException(ZRZohoCRMErrorCodes.CRM_USER_NOT_ACTIVE,null,null,new Object[]{req.getZUID(),this.currentUserInfo});
        }
    }
    
    public void initiateDataFetchForModules(ZDBRequest req, HashMap<String, ArrayList<String>> map,String mode) throws Exception {
        // Builds and submits one query per module. A module is skipped with a log line when the
        // CRM no longer lists it or it has no running connector row, and without a log line when
        // its status is 400.
        HashMap<String, Object[]> modInfo = dbInfo.getRunningModsMap();
        for (Map.Entry<String, ArrayList<String>> entry : map.entrySet()) {
            String module = entry.getKey();
            if(usrModInfo.containsKey(module) && modInfo.containsKey(module)) {
                JSONObject usrModDets = usrModInfo.get(module);
                Long connModInfoId = (Long) modInfo.get(module)[0];
                // Only SYNC uses a start time: the stored last fetch time minus the service fetch
                // interval, which makes consecutive windows overlap. For example, 1,000,000 ms
                // minus an interval of 300,000 ms starts at 700,000 ms. Other modes read all
                // records.
                Long lastModTime = mode.equals("SYNC") ? (Long) modInfo.get(module)[3] - info.getFetchInterval(dbInfo.getConnServiceName()):null;
                // Formats the start time with a zone offset, the form placed in each criterion
                // value.
                SimpleDateFormat smt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
                String lastModTimeStr = lastModTime != null ? smt.format(new Date(lastModTime)) : null;
                int modStatus = (int) modInfo.get(module)[1];
                if (modStatus == 400) {
                    continue;
                }
                ArrayList<String> fields = entry.getValue();
                // Drops selected fields that usrFieldInfo no longer holds for the module, so the
                // job does not ask for fields removed in the CRM.
                fields = recheckSelFields(module, fields);
            
                // A parent module name turns the default time fields into dotted names on the
                // parent, such as Parent.Modified_Time.
                String parentModName = usrModDets.has("parent_module_name") ? usrModDets.getString("parent_module_name") : null;
                String criteria = usrModDets.has("criteria") ? usrModDets.getString("criteria") : null;   

                JSONObject qryJson = new JSONObject();
                JSONObject moduleJson = new JSONObject();
                moduleJson.put("module",module);
                if (fields != null) {
                    moduleJson.put("fields", new JSONArray(fields));
                }

                JSONObject callBackJSON = new JSONObject();
                callBackJSON.put("method","post");
                if(lastModTimeStr != null){
                    JSONObject conditions = new JSONObject();
                    JSONArray grpArr = new JSONArray();
                    if(criteria == null || criteria.equals("")){
                        // With no stored criteria, the default is Created_Time and Modified_Time.
                        // Last_Activity_Time and Change_Log_Time__s are added when the module has
                        // them; for a child module, the parent looked up under parentModName must
                        // have them. A module with both extras ends up with four fields.
                        criteria = parentModName != null && !parentModName.equals("") ? parentModName + ".Created_Time" + "," + parentModName + ".Modified_Time" : "Created_Time" + "," + "Modified_Time";                   
                        if (parentModName != null && !parentModName.equals("")) {
                            String parentName = usrModDets.has("parentModName") ? usrModDets.getString("parentModName") : null;
                            if (parentName != null && this.usrFieldInfo.containsKey(parentName) && this.usrFieldInfo.get(parentName).containsKey("Last_Activity_Time")) {
                                criteria = criteria + "," + parentModName + ".Last_Activity_Time";
                            }
                            if (parentName != null && this.usrFieldInfo.containsKey(parentName) && this.usrFieldInfo.get(parentName).containsKey("Change_Log_Time__s")) {
                                criteria = criteria + "," + parentModName + ".Change_Log_Time__s";
                            }
                        } else {
                            if (this.usrFieldInfo.containsKey(module) && this.usrFieldInfo.get(module).containsKey("Last_Activity_Time")) {
                                criteria = criteria + "," + "Last_Activity_Time";
                            }
                            if (this.usrFieldInfo.containsKey(module) && this.usrFieldInfo.get(module).containsKey("Change_Log_Time__s")) {
                                criteria = criteria + "," + "Change_Log_Time__s";
                            }
                        }
                    }

                    LOGGER.log(Level.INFO,"Module: {0} criteria: {1}",new Object[]{module,criteria});
                    if (criteria != null && !criteria.equals("")) {
                        // Each comma-separated field becomes a greater_equal condition on the
                        // start time. One field gives a single flat condition. Several fields are
                        // OR-ed in a group, so a record is read if any of its time fields is at or
                        // after the start.
                        String[] critArr = criteria.split(",");
                        if (critArr.length == 1) {
                            for(String crit : critArr){
                                conditions.put("api_name", crit);
                                conditions.put("value", lastModTimeStr);
                                conditions.put("comparator","greater_equal");
                            }
                            moduleJson.put("criteria",conditions);
                        }
                        else{
                            for (String crit : critArr) {
                                JSONObject createdTimeGrp = new JSONObject();
                                createdTimeGrp.put("api_name", crit);
                                createdTimeGrp.put("comparator","greater_equal");
                                createdTimeGrp.put("value", lastModTimeStr);
                                grpArr.put(createdTimeGrp);
                            }
                            conditions.put("group_operator", "or");
                            conditions.put("group", grpArr);
                            // For Leads, the time group is AND-ed with a group matching $converted
                            // true or false, so both converted and unconverted leads pass.
                            if (module.equals("Leads")) {
                                JSONObject convertedCrit = new JSONObject();
                                JSONArray convArr = new JSONArray();
                                JSONObject trueConv = new JSONObject();
                                trueConv.put("api_name", "$converted");
                                trueConv.put("comparator", "equal");
                                trueConv.put("value", "true");
                                convArr.put(trueConv);
                                JSONObject falseConv = new JSONObject();
                                falseConv.put("api_name", "$converted");
                                falseConv.put("comparator", "equal");
                                falseConv.put("value", "false");
                                convArr.put(falseConv);
                                convertedCrit.put("group", convArr);
                                convertedCrit.put("group_operator", "or");
                                JSONObject finalCondition = new JSONObject();
                                JSONArray condList = new JSONArray();
                                condList.put(conditions);
                                condList.put(convertedCrit);
                                finalCondition.put("group_operator", "and");
                                finalCondition.put("group", condList);
                                moduleJson.put("criteria", finalCondition);
                            } else {
                                moduleJson.put("criteria", conditions);
                            }
                        }
                    }
                }
                else if(module.equals("Leads")) {
                    JSONObject convertedCrit = new JSONObject();
                    JSONArray convArr = new JSONArray();
                    JSONObject trueConv = new JSONObject();
                    trueConv.put("api_name", "$converted");
                    trueConv.put("comparator", "equal");
                    trueConv.put("value", "true");
                    convArr.put(trueConv);
                    JSONObject falseConv = new JSONObject();
                    falseConv.put("api_name", "$converted");
                    falseConv.put("comparator", "equal");
                    falseConv.put("value", "false");
                    convArr.put(falseConv);
                    convertedCrit.put("group", convArr);
                    convertedCrit.put("group_operator", "or");
                    moduleJson.put("criteria", convertedCrit);
                }
                // The job body is {query: {module, fields, criteria}}. The status written for it
                // depends on the mode string passed in.
                qryJson.put("query",moduleJson);
                initiateDataFetchForModule(req,connModInfoId,qryJson,mode);
            }
            else{
                LOGGER.log(Level.INFO,"Module Not available in /modules api : {0}",new Object[]{module});
            }
        }
    }

    private ArrayList<String> recheckSelFields(String module, ArrayList<String> selFields) {
        // Keeps the given order and drops fields missing from usrFieldInfo. It needs an entry for
        // the module in usrFieldInfo; initiateDataFetchForModules calls it only for modules found
        // in usrModInfo, and setModulesAndFields gives every such module an entry in both maps.
        ArrayList<String> procSelFields = new ArrayList<String>();
        HashMap<String, JSONObject> fieldArr = this.usrFieldInfo.get(module);
        for (int i = 0; i < selFields.size();i++) {
            String selField = selFields.get(i);
            if (fieldArr.containsKey(selField)) {
                procSelFields.add(selField);
            }
        }
        return procSelFields;
    }
    
    public void initiateDataFetchForModule(ZDBRequest req,Long connModInfoId,JSONObject qryJSON,String mode) throws Exception {
        // Submits the job, then records it. NEWCOL writes status 210, SYNC 120 and anything else
        // 10, the statuses setToImportModules looks for in modes 3, 2 and 1. The returned job id
        // is stored for checkDownloadStatus to poll.
        String id = ZRZohoCRMUtil.intitateCRMSync(req, qryJSON);
        int status = 0;
        if(mode.equals("NEWCOL")){
            status = 210;
        }
        else if(mode.equals("SYNC")){
            status = 120;
        }
        else {
            status = 10;
        }
        ConnectorUtil.updConnModStatus(connModInfoId,status);
        ZRZohoCRMUtil.updateZCRMModConnInfo(connModInfoId, id);
    }

    public void storeInitialInfo(ZDBRequest req, long dbId, ArrayList<String> selViews, HashMap<String, String> modVsTabName, boolean isNewDB, boolean fromApi, String service) throws Exception {
        // The connector row id is taken from the sequence before inserting, because the module
        // rows below reference it.
        long connDBInfoId = ZDBMetaDataUtil.getNextSeqGenValue("ConnectorDBInfo.CONNDBINFOID");

        String tZone = ZRZohoCRMUtil.getTimeZone(req);

        long initTime = System.currentTimeMillis();
        int cleanupMonths = req.getIntParam("CLEANUPMONTHS", 0);
        this.connName = req.getParam("ORGNAME") != null ? req.getParam("ORGNAME") : "";
        // The schedule time comes from SCHEDULETIME, else from ZOHO_SYCN_SCH_NAME.
        String scheduleTime = req.getParam("SCHEDULETIME") != null ? req.getParam("SCHEDULETIME") : req.getParam("ZOHO_SYCN_SCH_NAME");
        // The suffix is computed here with 0 for a new database and 1 for an existing one, and is
        // stored on the connector row.
        String connSuffix = getConnSuffixForSetupCreation(req, service, isNewDB ? 0 : 1, connName, dbId);
        ConnectorUtil.insConnectorDBInfo(connDBInfoId, dbId, 0, tZone, scheduleTime, 0, initTime, cleanupMonths, connName, isNewDB ? 0 : 1, connSuffix, req.getZUID(), 0, service, TemplateAPI.NULL_OBJECT, 0);

        List<Object[]> modInfo = new ArrayList<Object[]>();
        List<Object[]> crmModInfo = new ArrayList<>();
        HashMap<String, Long> viewIdvsObjIdMap = ConnectorUtil.getTableDisplayNameAndObjId(dbId);
        HashMap<String, Long> modVsObjId = new HashMap<String, Long>();
        for (int i = 0; i < selViews.size(); i++) {
            String modId = selViews.get(i);
            // Finds each module's table by display name: the $$module$$ placeholder in a new
            // database, or the suffixed name recorded by setupProcess in an existing one. A name
            // that is not found unboxes a null Long and throws.
            long objId = viewIdvsObjIdMap.get(modVsTabName != null ? modVsTabName.get(getTempViewName(modId)) : getTempViewName(modId));
            modVsObjId.put(modId, objId);
            long connModInfoId = ZDBMetaDataUtil.getNextSeqGenValue("ConnectorModuleInfo.CONNMODINFOID");
            // Marks the view as a system table.
            AdminAction.addViewProps("zdb.system.table", "true", objId, req);
            Object[] entArr = new Object[]{connModInfoId, connDBInfoId, 0, objId, initTime, modId};
            modInfo.add(entArr);
            String dispName = this.usrModInfo.get(modId).getString("plural_label");
            Long id = usrModInfo.get(modId).getLong("id");
            // Renames the table to $$plural_label$$, for example $$Deals$$. That placeholder form
            // is what the later renameDBObjects call receives together with the connection suffix.
            MetaDataAction.renameObject(objId, "$$" + dispName + "$$", null, System.currentTimeMillis(), req, false);
            // Each CRM-side row pairs the connector module row id with the CRM module id taken
            // from the metadata.
            Object[] crmEntArr = new Object[] {connModInfoId,0l,id,null};
            crmModInfo.add(crmEntArr);
        }
        ConnectorUtil.insConnectorModInfo(modInfo);
        ZRZohoCRMUtil.insertZCRMModConnInfo(crmModInfo);
        
         ConnectorCommonInfo cci = ZRZohoCRMCommonInfo.getInstance();
        // Client credentials come from request params on-premise. Otherwise the client id depends
        // on portal use and the secret comes from the common info.
        String clientId = ZDBUtil.IS_ONPREMISE_BUILD ? req.getRequiredParam("CLIENTID"): ConnectorUtil.isPortalUser(req.getZUID()) ? ZRZohoCRMUtil.getClientIdForVCRM(req.getZUID()) : info.getConsumerKey(service);
        String clientSecret = ZDBUtil.IS_ONPREMISE_BUILD ? req.getRequiredParam("CLIENTSECRET") : cci.getConsumerSecret(service);
        // These are static fields on ConnectorUtil, so the values are visible to any later reader
        // in the same JVM. The OAuth rows below read them back.
        ConnectorUtil.zohoOP_CLIENTID = clientId;
        ConnectorUtil.zohoOP_CLIENTSECRET = clientSecret;
        
        if (!ZDBUtil.IS_ONPREMISE_BUILD) {
            ZRZohoCRMUtil.storeRefreshTokenForUser(req, clientId);
        }
        // When the service needs special OAuth handling and keys may be stored in the database,
        // the client id, the secret and the Dc value are saved encrypted against this connector.
        if (cci.isSplHandlingNeededForOAuth(service) && ConnectorUtil.canStoreKeysinDB(info.getConsumerKeyPropName(service), ConnectorService.ZOHOCRM.getService()) ) {
            ConnectorUtil.addConnOAuthInfo(req.getZUID(), connDBInfoId, info.getConsumerKeyPropName(service), EARUtil.encrypt(ConnectorUtil.zohoOP_CLIENTID));
            ConnectorUtil.addConnOAuthInfo(req.getZUID(), connDBInfoId, info.getConsumerSecretPropName(service), EARUtil.encrypt(ConnectorUtil.zohoOP_CLIENTSECRET));
            ConnectorUtil.addConnOAuthInfo(req.getZUID(), connDBInfoId, info.getConsumerDcPropName(service), EARUtil.encrypt(ConnectorUtil.zohoOP_DC));
        }
        Object accessToken,refreshToken;
        // On-premise decrypts TOKEN and REFRESHTOKEN from the request. Otherwise the service org
        // supplies them, creds[0] being the refresh token and creds[1] the access token.
        if (ZDBUtil.IS_ONPREMISE_BUILD) {
          	accessToken = EARUtil.decrypt(req.getRequiredParam("TOKEN"));
          	refreshToken   = EARUtil.decrypt(req.getRequiredParam("REFRESHTOKEN"));
        } else {
          	 Object[] creds = ConnectorUtil.getOAuthAccessTokenByZSoIdService(req.getZSOID(), req.getZUID(), ZRZohoCRMUtil.getZCRMServiceName(), clientId, req);
             refreshToken = creds[0];
             accessToken = creds[1];
        }
        req.setAttribute("REFRESHTOKEN", refreshToken);
        req.setAttribute("ACCESSTOKEN", accessToken);
        // The instance URL defaults to an empty string when setupProcess did not set it.
        String instanceURL = "";
        if(req.getAttribute("INSTANCEURL")!=null)
        {
          instanceURL=req.getAttribute("INSTANCEURL").toString();
        }
        // Only the on-premise build stores the refresh token, encrypted as received, in the
        // connector row. The cloud build stores an empty string and fetches tokens through the
        // service org.
        ZRZohoCRMUtil.insertCRMConnDBInfo(connDBInfoId, orgId, ZDBUtil.IS_ONPREMISE_BUILD ? req.getRequiredParam("REFRESHTOKEN") : "",instanceURL);
        // Reloads dbInfo from the rows just written; insertSelCols and the rename steps after it
        // read from it.
        dbInfo = info.getConnectorDBInfo(connDBInfoId, req);
        insertSelCols(req, service);
        ConnectorUtil.insConnectorUserInfo(orgId + "", req.getAdminZuId(), dbId, connDBInfoId, service);
        ConnectorUtil.ConnDetsHolder holder = getDepViewList(req);
        // Dependent views are renamed in one transaction, so either all of them are renamed or
        // none.
        TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {

            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                ConnectorUtil.renameDBObjects(holder.viewsList.toArray(), req, "$$", connSuffix, dbInfo.getDBID());
                return true;
            }
        }, null);
        
        // Deal stages are re-ordered from the module metadata only when Deals was selected.
        if (dbInfo.getModDetsArr("Deals") != null) {
            long potObjId = (Long) dbInfo.getModDetsArr("Deals")[2];
            JSONObject modMeta = usrModInfo.get("Deals");
            ZRZohoCRMUtil.reArrangeStages(req, potObjId, modMeta);
        }
    }  

    
    public HashMap<String, ArrayList<String>> getSelectedFieldsFromReq(ZDBRequest req, String service) throws Exception {
        // Tries to load tokens and metadata. A failure here is only logged, so the lists below may
        // be built without fresh CRM field metadata.
        try {
            initialize(req);    
            setModulesAndFields();
        } catch (Exception ex) {
            LOGGER.log(Level.INFO,"Connection Failed");
        }
        HashMap<String, ArrayList<String>> selFields = new HashMap<String, ArrayList<String>>();

        LOGGER.log(Level.INFO, "Custom Field Supported - Connector Id: {0}", new Object[]{"zohocrm"});

        String jresp = getSelColsJSONRespFromReq(req);
        LOGGER.log(Level.INFO, "GetSelectedFieldsFromReq SelCols :::: {0}", new Object[]{jresp});

        // The request JSON maps module api names to arrays of field names.
        JSONObject jobj = new JSONObject(jresp);
        Iterator<?> it = jobj.keys();
        while (it.hasNext()) {
            String str = (String)it.next();
            JSONArray jarr = jobj.getJSONArray(str);
            ArrayList<String> arr = new ArrayList<String>();
            for (int i = 0; i < jarr.length(); i++) {
                String fieldName = jarr.getString(i);
                // Skips -1 entries, repeats and Id. For example, [-1, Email, Email, Id, Phone]
                // gives [Email, Phone].
                if (!fieldName.equals("-1") && !arr.contains(fieldName) && !fieldName.equals("Id")) {
                    arr.add(fieldName);
                }
            }
            // Modules listed in MODULEDETAILS add default fields from slot 7. When the flag in
            // slot 3 is the string false, every default field is added. When it is absent or true,
            // only fields marked addField true are added.
            if (ZRZohoCRMUtil.MODULEDETAILS.containsKey(str)) {
                JSONArray defFieldList = (JSONArray) ZRZohoCRMUtil.MODULEDETAILS.get(str)[7];
		String fetchFl = (String) ZRZohoCRMUtil.MODULEDETAILS.get(str)[3];
		final boolean fetchField = fetchFl != null ? Boolean.valueOf(fetchFl) : true;
                defFieldList.forEach(obj -> {
                    JSONObject jsonObj = (JSONObject) obj;
                    String apiName = jsonObj.getString("api_name");
                    boolean addField = !fetchField ? true : (jsonObj.has("addField") ? jsonObj.getBoolean("addField") : false);                
                    if (addField && !arr.contains((String)apiName) && !apiName.equals("Id")) {
                        arr.add(apiName);
                    }
                });
            }
            // Then every CRM field marked addField true is appended, again skipping repeats and
            // Id, so those fields reach the query even when not selected.
            HashMap<String, JSONObject> fieldArr = this.usrFieldInfo.get(str);
            LOGGER.log(Level.INFO,"fieldArr: {0}",new Object[]{fieldArr});
            if (fieldArr != null) {
                for (Map.Entry<String, JSONObject> fieldEntry : fieldArr.entrySet()) {
                    JSONObject fieldObject = fieldEntry.getValue();
                    String apiName = fieldObject.getString("api_name");
                    boolean addField = fieldObject.has("addField") ? fieldObject.getBoolean("addField") : false;
                    LOGGER.log(Level.INFO,"addField: {0}",new Object[]{addField});
                    if (addField && !arr.contains((String)apiName) && !apiName.equals("Id")) {
                        LOGGER.log(Level.INFO,"AddedField: {0}",new Object[]{apiName});
                        arr.add(apiName);
                    }
                }
            }   
            // Insertion order is kept: request fields first, then defaults, then CRM addField
            // fields.
            selFields.put(str, arr);
        }
        return selFields;
    }
    
    public ArrayList<String> getTempViewNames(ArrayList<String> modIds) {
        // Keeps the input order, which setupProcess relies on to pair template copies with
        // modules.
        ArrayList<String> arr = new ArrayList<String>();
        for (String modId : modIds) {
            arr.add(getTempViewName(modId));
        }
        return arr;
    }

    public String getTempViewName(String modId) {
        // Placeholder view name used for template views; Leads becomes $$Leads$$.
        return "$$" + modId + "$$";
    }

    public void checkAndInitiateBulkData() throws Exception {
        // Acts only on jobs polled as COMPLETED. When the result says more_records is true, the
        // next page of the same query is submitted (page 3 after page 2) and hasMoreRecords is
        // set, so the run stops and waits. Otherwise the module's job id is reset to -1 and its
        // status set for the current mode, which setToImportModulesAfterDownload then reads.
        for (Map.Entry<String,JSONObject> entry : downloadStateJSON.entrySet()) {
            String modId = entry.getKey();
            JSONObject downloadState = entry.getValue();
            String state = downloadState.getString("state");
            if (state.equals("COMPLETED")) {
                JSONObject resultJSON = downloadState.getJSONObject("result");
                String hasMore = resultJSON.getString("more_records");
                if (hasMore.equals("true")) {
                    // request the next page of the bulk read job
                    JSONObject queryJSON = downloadState.getJSONObject("query");
                    int page = queryJSON.getInt("page");
                    queryJSON.put("page", page + 1);
                    HashMap<String, Object[]> modInfo = dbInfo.getRunningModsMap();
                    Long connModInfoId = (Long) modInfo.get(modId)[0];
                    JSONObject finalQuery = new JSONObject();
                    finalQuery.put("query", queryJSON);
                    // A new transaction commits the new job id and status even if the caller's
                    // later work fails.
                    TransactionUtil.invokeInNewTransaction(new TransactionUtil.InvokeInsideTransaction() {

                        @Override
                        public boolean executeCode(Object callBackData) throws Exception {
                            initiateDataFetchForModule(req,connModInfoId,finalQuery,modeStr);
                            return true;
                        }
                    }, null);
                    hasMoreRecords = true;
                }
                else{
                    HashMap<String, Object[]> modInfo = dbInfo.getRunningModsMap();
                    Long connModInfoId = (Long) modInfo.get(modId)[0];
                    // A job id of -1 means no pending job, so checkDownloadStatus skips this
                    // module on later polls.
                    ZRZohoCRMUtil.updateZCRMModConnInfoInNewTxn(connModInfoId, "-1");
                    int status = ZRZohoCRMUtil.getStatusByMode(modeStr);
                    LOGGER.log(Level.INFO,"ModeStr: {0} ModId: {1} Status: {2}",new Object[] {modeStr,connModInfoId,status});
                    ConnectorUtil.updConnModStatusInNewTxn(connModInfoId, status);
                }
            }
        }
    }        

    public void initialProcess(boolean isInitial) throws Exception {
        // Order of a run: poll the jobs and store the finished pages. If any job is still running
        // or another page was requested, stop and wait for the next call. Otherwise reload
        // statuses, check the user, reload metadata, unpack the stored files, parse headers and
        // import.
        try {
            doPreInitialFetchOperations(req);
            initialize(req);
            checkDownloadStatus();
            // On this early return the finally block still calls deleteAllDownloadedFiles, but
            // deleteDFSFiles is not run.
            if(hasMoreRecords){
                return;
            }
            setToImportModulesAfterDownload();
            checkAndThrowIfUserIsInActive();
            setModulesAndFields();
            downloadZCRMData();
            parseAndProcessFields();
            importInitialData(req);
            // With the new extra-column flow enabled, handleSpecialOperations does this during
            // import in mode 1 instead.
            if (!ZDBGlobalSettings.isNewImplmn(req.getZUID(), "conn.newzohocrm.extracolupdate.newflow.enabled")) {
                updateExtraFields();
            }            
            // The initial run and the new-module run each close out their own schedule here.
            if (isInitial) {
                
                if (isInitial) {
                    // The initial run removes its own schedule, switches the sync schedule on, and
                    // tries to send a success mail; a failure to send is only logged.
                    removeInitialSch();
                    changeSyncSchStatus(true);
                    try {
                        sendInitialSuccessMail(req);
                    } catch (Exception e) {
                        LOGGER.log(Level.INFO, "Problem in sending mail");
                    }
                }
                RequestLogUtil.logException(req, new ZDBException(ZRZohoCRMErrorCodes.CRM_SYNC_ADDITIONAL_INFO), true);
            }
	    else {
                // A run with isInitial false is the new-module run; it removes the new-module
                // schedule.
                removeNewModMonitorSch();
                RequestLogUtil.logException(req, new ZDBException(ZRZohoCRMErrorCodes.CRM_NEW_MODULE_ADDITIONAL_INFO), true);
            }
            // Success operations get 1 for the initial run and 2 for the new-module run.
            doPostSchedulerSuccessOperations(req,isInitial ? 1 : 2);
            deleteDFSFiles();
        } catch (Exception ex) {
            
            if (!isInitial) {
                // On failure, the schedule for this flow is removed, DFS files are dropped and the
                // error is handled for the flow before the exception is rethrown.
                removeNewModMonitorSch();
                deleteDFSFiles();
                handleConnErrorOnSync(req, ex);
            } else {
                removeInitialSch();
                deleteDFSFiles();
                handleConnErrorOnInitial(req, ex);
            }
            throw ex;
       }   
       finally {
            deleteAllDownloadedFiles(req, false);
        }
    }
    
    @Override
    public void handleSpecialOperations(ZDBRequest req, String mod, long objId) throws Exception {
        // Runs the extra-field updates per imported module only under the new flow and only in
        // mode 1, then runs the base handling.
        if (ZDBGlobalSettings.isNewImplmn(req.getZUID(), "conn.newzohocrm.extracolupdate.newflow.enabled") && this.mode == 1) {
            updateExtraFields();
        }
        super.handleSpecialOperations(req, mod, objId);
    }

    private void deleteDFSFiles() throws Exception {
                
        // For each imported module, every stored DFS file is deleted in its own transaction
        // together with the module's DFS list rows. A failure is logged and the loop moves on.
        for(String modId : toImportModules) {
            Object[] modDets = dbInfo.getModDetsArr(modId);
            Long connModId = (Long) modDets[0];
            ArrayList<Long> dfsList = ConnectorUtil.getDFSIDForConnModIdList(connModId);
            for(Long dfsId : dfsList){
                Long objId = (Long)modDets[2];
                try {
                    TransactionUtil.invokeInNewTransaction(new TransactionUtil.InvokeInsideTransaction() {

                         @Override
                            public boolean executeCode(Object callBackData) throws Exception {
                            DFSUtil.deleteForObjectInNamespace(dfsId, objId);
                            ConnectorUtil.delConnModDFSList(connModId);
                            LOGGER.log(Level.INFO,"ZOHO CRM DFSFiles delete success  "+dfsId);
                            return true;
                         }
                     }, null);
                } catch (Exception ex) {
                    LOGGER.log(Level.INFO, "ZOHO CRM DFSFiles delete failed  {0}", dfsId);
                }
            }
        }
        // On-premise, the local folder for the database id under the DFS location is removed as
        // well; failures are only logged.
        if(ZDBUtil.IS_ONPREMISE_BUILD){
            try {
                File dfsFolder = new File(DFSUtil.LOCAL_DFS_FILE_LOCATION_NONIMGFILES+"/"+dbInfo.getDBID());
                if(dfsFolder.exists()){
                    FileUtils.forceDelete(dfsFolder);
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO,"Unable to delete local dfs crm dbid folder files due to {0}", new Object[]{e.getMessage()});
            }
        }
    }
    
    public void initiateSyncProcess(boolean isSyncNow) throws Exception {

        // Starts a sync: checks the user, clears old DFS files, reloads metadata, calls
        // restoreDelModNViewsFromAudit, and applies selection changes. It then submits a SYNC job
        // for every module picked and sets the monitoring schedule.
        try {
            doPreSyncOperations(req);
            initialize(req);
            checkAndThrowIfUserIsInActive();
            deleteDFSFiles();
            setModulesAndFields();
            restoreDelModNViewsFromAudit(req, dbInfo.connectorDBInfoId);
            // handleModuleSelDeSel ends by calling setToImportModules, so toImportModules below
            // reflects the new selection.
            handleModuleSelDeSel(req, this, info.getModuleDetails(ConnectorService.ZOHOCRM.getService()), getModIdVsDispName(), moduleFieldsMap, true);
            // Job submission and the monitoring schedule share one transaction, so the schedule is
            // kept only if the status and job id writes commit with it.
            TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {

                @Override
                public boolean executeCode(Object callBackData) throws Exception {
                    HashMap<String, ArrayList<String>> hm = new HashMap<String, ArrayList<String>>();
                    for(String module : toImportModules){
                        hm.put(module,dbInfo.getSelFieldsList(module));
                    }
                    initiateDataFetchForModules(req, hm, "SYNC");
                    addupdateDataMonitorSch(isSyncNow);
                    return true;
                }
            }, null);

        }
        catch (Exception ex) {
            deleteDFSFiles();
            handleConnErrorOnSync(req, ex);
            throw ex;
        }
    }
    
    @Override
    public void handleConnErrorOnSync(ZDBRequest req, Exception ex) throws Exception {
        // An org change or an unconfirmed registration removes all schedules for the connector.
        if (ex instanceof ZDBException && (((ZDBException) ex).isInstanceOf(ZRZohoCRMErrorCodes.CRM_ORG_CHANGE) || ((ZDBException) ex).isInstanceOf(ZRZohoCRMErrorCodes.CRM_ACCOUNT_REGISTRATION_NOT_CONFIRMED))) {
            ConnectorUtil.rmvSchedulesForConn((long) dbInfo.getConnectorDBInfoId(), false,null);
        } else if (ex instanceof ZDBException && ((ZDBException) ex).isInstanceOf(ConnectorErrorCodes.CONN_COL_DELETE_FAILED)){
            ZDBException excp = (ZDBException) ex;
            ArrayList<ConnectorUtil.DeleteInfo> delInfo = (ArrayList<ConnectorUtil.DeleteInfo>) excp.args[0];
            ConnectorUtil.sendMailOnColumnDelete(req, dbInfo.getConnServiceName(), delInfo, info.getDisplayName(req, dbInfo.getConnServiceName()));
        }
        // The base class handling runs in every case.
        super.handleConnErrorOnSync(req, ex);
    }
    
    public List<Object[]> getSkippedListRestoreModule(List<Object[]> modsToRestore) {
        // Returns the modules to restore: those the CRM still lists and that have stored inactive
        // details. When a CRM module id is stored in slot 6, it must equal the current id or be
        // -1; a stored 42 with CRM id 42 is kept, and a stored 42 with 43 is left out.
        List<Object[]> restoreList =  new ArrayList<>();
        for (Object[] restoreMod: modsToRestore) {
            String modName = (String) restoreMod[0];
               if (usrModInfo.containsKey(modName) && ((ZRZohoCRMDBInfo) dbInfo).inactiveModulesDetails.get(modName) != null) {
                   if (((ZRZohoCRMDBInfo) dbInfo).inactiveModulesDetails.get(modName)[6] != null){
                       String storedId = (((Long) ((ZRZohoCRMDBInfo) dbInfo).inactiveModulesDetails.get(modName)[6])).toString();
                       String crmId = this.usrModInfo.get(modName).getString("id");
                       if (storedId.equals(crmId) || storedId.equals("-1")) {
                           restoreList.add(restoreMod);
                        }
                   } 
                   else {
                       restoreList.add(restoreMod);
                   }
               }
          }
        return restoreList;
    }

    public List<String> getSkippedNewModList(List<String> selModList) throws Exception{
        // Returns the selected modules that the CRM metadata no longer lists.
        List<String> skipList = new ArrayList<>();
        for (String restoreMod : selModList) {
            if (!this.usrModInfo.containsKey(restoreMod)) {
                skipList.add(restoreMod);
            }
        }
        return skipList;
    }

    @Override
    public void doPostModuleRecoveryOperations(List<String> restoredModIds) throws Exception {
        // Restored modules whose inactive status was 400 are set to status 100 in one update
        // before the base recovery steps.
        ArrayList<String> statusUpdateModuleList = new ArrayList<>();
        for(String moduleId : restoredModIds){
            Object[] modInfo = ((ZRZohoCRMDBInfo) dbInfo).inactiveModulesDetails.get(moduleId);
            if((int) modInfo[1] == 400){
                statusUpdateModuleList.add(moduleId);
            }
        }
        if(!statusUpdateModuleList.isEmpty()) {
            ConnectorUtil.updConnModStatusForList(statusUpdateModuleList, 100L, dbInfo.getConnectorDBInfoId());
        }
        super.doPostModuleRecoveryOperations(restoredModIds);
    }

    public HashMap<String,String> getModIdVsDispName() throws Exception{
        // Maps module api names to CRM plural labels, used when naming tables and detecting
        // renames.
        HashMap<String, String> modIdVsDispName  = new HashMap<String, String>();
        
        for (Map.Entry<String,JSONObject> entry : this.usrModInfo.entrySet()) {
            JSONObject json = entry.getValue();
            String dispName = json.getString("plural_label");
            modIdVsDispName.put(entry.getKey(), dispName);
        }
        
        return modIdVsDispName;
    }

    public void addupdateDataMonitorSch(boolean isSyncNow)throws Exception{
        // Adds or updates a 3_Minutes schedule for this connector, carrying the admin ZUID and
        // whether the sync was started on demand.
        HashMap<String,String[]> addtnlParamsMap = new HashMap<String,String[]>();
        addtnlParamsMap.put("ZUID",new String[]{String.valueOf(dbInfo.getConnAdminZUID()), "java.lang.Long"});
        addtnlParamsMap.put("ISSYNCNOWSCH",new String[]{String.valueOf(isSyncNow), "java.lang.String"});
        ZDBSchedulerUtil.updateScheduleWithAddtnlParams(String.valueOf(dbInfo.getConnectorDBInfoId()),"java.lang.Long", "3_Minutes", ((ZRZohoCRMCommonInfo)info).getSyncUpdateMonitorDetails(),true, null,addtnlParamsMap, false, null,ZRNewSchedulerConstants.ZR_TASK_CONNECTOR_THREADPOOL_NAME);
    }
    
    public void syncProcess() throws Exception {
        // Polls the SYNC jobs first, and returns while any job is running or paging, leaving the
        // monitoring schedule in place. Once all jobs are done it re-reads statuses, clears old
        // downloads, unpacks, changes columns and imports. It then resets the failure count and
        // removes the monitoring schedule.
        try {
            initialize(req);
            checkAndThrowIfUserIsInActive();
            checkDownloadStatus();
            if(this.hasMoreRecords){
                return;
            }
            setToImportModulesAfterDownload();
            LOGGER.log(Level.INFO, "Zoho CRM Sync process Started for ConnDBInfo:  {0}", new Object[]{dbInfo.getConnectorDBInfoId()});
            deleteAllDownloadedFiles(req, true);
            setModulesAndFields();
            downloadZCRMData();
            parseAndProcessFields();
            doColModification();
            doSyncImportProcess();
            updateConnectorDBFailureCount(0);
            removeUpdateDataMonitorSch();
            LOGGER.log(Level.INFO, "Zoho CRM Sync process Successful for ConnDBInfo:  {0}", new Object[]{dbInfo.getConnectorDBInfoId()});
            RequestLogUtil.logException(req, new ZDBException(ZRZohoCRMErrorCodes.CRM_SYNC_ADDITIONAL_INFO), true);
        } catch (Exception ex) {
            removeUpdateDataMonitorSch();
            deleteDFSFiles();
            handleConnErrorOnSync(req, ex);
            throw ex;
        }
        finally {
            // DFS files are kept while more pages are pending, since the stored pages are read
            // only when all jobs are finished.
            if (!this.hasMoreRecords) {
                deleteDFSFiles();
            }
            deleteAllDownloadedFiles(req, false);
        }
    }
    
    public void doDeleteRecords(String modName, boolean isPreImport) throws Exception {
        // Removes rows deleted in the CRM. Modules whose metadata names deleteModule and deleteCol
        // delete by a related module's ids; other modules delete by their own ids from the
        // deleted-record list.
        JSONObject modJson = this.usrModInfo.get(modName);
        String deleteModule = modJson.has("deleteModule") && !modJson.getString("deleteModule").equals("") ? modJson.getString("deleteModule") : null;
        String deleteCol = modJson.has("deleteCol") && !modJson.getString("deleteCol").equals("") ? modJson.getString("deleteCol") : null;
        String delWithBaseModData = modJson.has("delWithBaseModData") && !modJson.getString("delWithBaseModData").equals("") ? modJson.getString("delWithBaseModData") : null;
        if(deleteModule != null && deleteCol != null) {
            // The two comma lists pair by position. With deleteModule Leads,Contacts and deleteCol
            // Lead_Id,Contact_Id, Leads ids are matched against the column whose connector name is
            // Lead_Id.
            String[] delModList = deleteModule.split(",");
            String[] delColList = deleteCol.split(",");
            // Only the exact string true asks for permanently deleted records.
            boolean isPermanent = modJson.has("fetchPermanentDelRecs") ? modJson.getString("fetchPermanentDelRecs").equals("true") : false;
            for(int i=0;i<delModList.length;i++) {
                String delMod = delModList[i];
                if(this.usrModInfo.containsKey(delMod)) {
                    long objId = (long) dbInfo.getModDetsArr(modName)[2];
                    ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
                    HashMap<Long,String> hm = vc.getConnColDetails();
                    Long colId = null;
                    // Finds the column whose connector name matches; with duplicates, the last
                    // match wins. Slot 2 of its view-column details gives the column passed to
                    // deleteRecords.
                    for(Map.Entry<Long,String> entry : hm.entrySet()){
                        if(entry.getValue().equals(delColList[i])) {
                            colId = entry.getKey();
                        }
                    }
                    if (colId != null) {
                        Object[] viewCol = vc.getViewColDetByColId(colId);
                        Object delObj = viewCol[2];
                        String delCol = delObj != null ? delObj.toString() : null;
                        if(delCol != null){
                            // Before import, with delWithBaseModData true, the related module's
                            // downloaded data files are the id source, read from its mode-2 data
                            // directory.
                            if(isPreImport && delWithBaseModData != null && delWithBaseModData.equals("true")) {
                                File modDir = getModuleDataDir(delMod,2);
                                String[] files = modDir.list();
                                for (String fileName : files) {
                                    // Each file is deleted in its own new transaction, so earlier
                                    // files stay committed if a later one fails.
                                    TransactionUtil.invokeInNewTransaction(new TransactionUtil.InvokeInsideTransaction() {

                                        @Override
                                        public boolean executeCode(Object callBackData) throws Exception {
                                            File csvFile = new File(modDir.getAbsolutePath() + File.separator + fileName);
                                            ArrayList<String> hs = new ArrayList<>();
                                            hs.add("id");
                                            long objId = (long) dbInfo.getModDetsArr(modName)[2];
                                            int updatedRowCount = ConnectorUtil.deleteRecords(csvFile, dbInfo.getDBID(), objId, delCol, ZDBUserDefinedTypeAPI.NUMBER, req, "Id", 1, "conn.opcrm.dodeleterecords");
                                            LOGGER.log(Level.INFO, "Zoho CRM Module :: " + modName + "Deleted Rows Count for objId : " + objId + " , rowcount : " + updatedRowCount);

                                            return true;
                                        }
                                    }, null);
                                }
                            }
                            else{
                                File modDir = createAndGetModDataDir(modName, 4);
                                // Mode 1 passes no start time, so the full deleted list is read.
                                // Other modes pass the last fetch time minus the fetch interval.
                                Long modLastFetchTime = this.mode == 1 ? null : (Long) dbInfo.getModDetsArr(modName)[3] - info.getFetchInterval(dbInfo.getConnServiceName());
                                ZRZohoCRMUtil.storeDelFileInServer(delMod, modDir, req, modLastFetchTime, isPermanent);
                                ArrayList<String> hs = new ArrayList<>();
                                hs.add("id");
                                String[] files = modDir.list();
                                for (String fileName : files) {
                                    TransactionUtil.invokeInNewTransaction(new TransactionUtil.InvokeInsideTransaction() {

                                        @Override
                                        public boolean executeCode(Object callBackData) throws Exception {
                                            File csvFile = new File(modDir.getAbsolutePath() + File.separator + fileName);
                                            int updatedRowCount = ConnectorUtil.deleteRecords(csvFile, dbInfo.getDBID(), objId, delCol, ZDBUserDefinedTypeAPI.NUMBER, req, "Id", 1, "conn.opcrm.dodeleterecords");
                                            LOGGER.log(Level.INFO, "Zoho CRM Module :: " + modName + "Deleted Rows Count for objId : " + objId + " , rowcount : " + updatedRowCount);

                                            return true;
                                        }
                                    }, null);
                                }
                            }
                        }
                    }
                }
            }
        }
        else {
            // Default path: read the module's own deleted records into its mode-4 directory and
            // delete the rows whose id matches.
            File modDir = createAndGetModDataDir(modName, 4);
            Long modLastFetchTime = this.mode == 1 ? null : (Long) dbInfo.getModDetsArr(modName)[3] - info.getFetchInterval(dbInfo.getConnServiceName());
            long objId = (long) dbInfo.getModDetsArr(modName)[2];
            ZRZohoCRMUtil.storeDelFileInServer(modName, modDir, req, modLastFetchTime, false);
            String pkCol = "id";
            ArrayList<String> hs = new ArrayList<>();
            hs.add(pkCol);
            String[] files = modDir.list();
            for (String fileName : files) {
                TransactionUtil.invokeInNewTransaction(new TransactionUtil.InvokeInsideTransaction() {

                    @Override
                    public boolean executeCode(Object callBackData) throws Exception {
                        File csvFile = new File(modDir.getAbsolutePath() + File.separator + fileName);
                        int updatedRowCount = ConnectorUtil.deleteRecords(csvFile, dbInfo.getDBID(), objId, pkCol, ZDBUserDefinedTypeAPI.NUMBER, req, "Id", 1, "conn.opcrm.dodeleterecords");
                        LOGGER.log(Level.INFO, "Zoho CRM Module :: " + modName + "Deleted Rows Count for objId : " + objId + " , rowcount : " + updatedRowCount);

                        return true;
                    }
                }, null);
            }
        }
    }
    
    public void doSyncImportProcess() throws Exception {
        // Imports the SYNC results module by module, then decides what follows: a new-column
        // fetch, a new-module fetch, or the end of the sync.
        HashMap<String, ArrayList<String>> newColFields = new HashMap<String, ArrayList<String>>();
        ArrayList<String> newMods = new ArrayList<String>();
        ArrayList<String> selMods = dbInfo.getSelModList();
        ArrayList<Object[]> lookupList = new ArrayList<Object[]>();
        HashMap<String, String> modIdVsDispName = getModIdVsDispName();
        // Suffix text added to labels; suffix S gives " (S)", so Deals becomes "Deals (S)". An
        // empty suffix adds nothing.
        String concatStr = dbInfo.getConnSuffix().equals("") ? "" : " ("+ dbInfo.getConnSuffix() + ")";
        HashMap<Long, String[]> modNameChangeMap = new HashMap<Long, String[]>();

        for (int k = 0; k < selMods.size(); k++) {
            String module = selMods.get(k);
            if (this.usrModInfo.containsKey(module)) {
                // Selected modules not being imported in this run are collected as new modules to
                // fetch afterwards.
                if (!toImportModules.contains(module)) {
                    newMods.add(module);
                    continue;
                }
                    
                ZRZohoCRMModuleInfo zcrmModInfo = moduleFieldsMap.get(module);
                Long objId = zcrmModInfo.getObjId();
                String newModDispName = modIdVsDispName.get(module);
                ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
                String dispName = vc.getDisplayName();
                // A table whose name differs from the CRM label plus suffix is queued for rename.
                // For example, a table named "Potentials (S)" with label Deals queues ["Potentials
                // (S)", "Deals (S)"].
                if(newModDispName != null && !dispName.equals(newModDispName+concatStr))
                {
                  newModDispName = newModDispName+concatStr;
                  modNameChangeMap.put(objId, new String[]{dispName, newModDispName});
                }
                ConnectorColumnModification colMod = new ZRZohoCRMColumnModification(objId, req, zcrmModInfo.getFieldsMapForColMod(), null, dbInfo.getConnServiceName());
                // Added columns are recorded for a later NEWCOL fetch, and their field info has
                // its column type set with -2.
                if (colMod.isColAdded) {
                    ArrayList<String> newColList = new ArrayList<String>();
                    newColList.addAll(colMod.newColFields);
                    newColFields.put(module, newColList);
                    for (String newField : colMod.newColFields) {
                        ConnectorFieldInfo cfi = zcrmModInfo.getFieldInfo(newField);
                        cfi.setZRColumnTypeWOMaxSize(-2L);
                    }
                } 

                // Deletion runs before and after the import: the pre-import pass uses the related
                // module's downloaded data where configured, and the later pass reads deleted
                // records.
                doDeleteRecords(module,true);
                importDataInTable(module, objId);
                doDeleteRecords(module,false);
                lookupList.addAll(zcrmModInfo.lookupInfo);
                // Status 200 and the last fetch time are written in new transactions after each
                // module, so finished modules stay marked if a later one fails.
                ConnectorUtil.updConnModStatusInNewTxn(zcrmModInfo.getModuleInfoId(), 200L);
                ConnectorUtil.updConnModLastFetchTimeInNewTxn(zcrmModInfo.getModuleInfoId(), dbInfo.getLastFetchTime());                    
            }
        }
        // Lookups for all imported modules and the queued renames are applied together in one
        // transaction.
        TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {
            public boolean executeCode(Object callBackData) throws Exception {
                updateLookupDet(req, lookupList);
                ConnectorUtil.renameDBObjects(req, dbInfo.getDBID(), modNameChangeMap);
                return true;
            }
        }, null);
        updateExtraFields();
        if (!hasMoreRecords) {
            // New columns come first: their fetch is submitted with its monitoring schedule. New
            // modules are fetched here only when no column was added; otherwise doNewColImport
            // later calls initiateNewModsIfNeeded, which fetches running modules still at status
            // 0. With neither, success operations of type 2 end the sync.
            if (!newColFields.isEmpty() || !newMods.isEmpty()) {
                if(!newColFields.isEmpty()) {
                    deleteDFSFiles();
                    TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {

                        @Override
                        public boolean executeCode(Object callBackData) throws Exception {
                            initiateDataFetchForModules(req, newColFields, "NEWCOL");
                            addNewColMonitorSch();
                            return true;
                        }
                    }, null);
                }
                else {
                    deleteDFSFiles();
                    HashMap<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
                    for (String mod : newMods) {
                        map.put(mod,getSelFieldsList(mod));
                    }
                    TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {

                        @Override
                        public boolean executeCode(Object callBackData) throws Exception {
                            initiateDataFetchForModules(req, map, "BULKFETCH");
                            addNewModMonitorSch();
                            return true;
                        }
                    }, null);
                }
            }
            else {
                doPostSchedulerSuccessOperations(req, 2);
            }
        }
    }

    public String getImportType(int importMode, boolean isFirstTime, String mod) {
        // Mode 1 gives TRUNCATEADD on the first import and UPDATEADD afterwards, mode 2 gives
        // UPDATEADD, and mode 3 gives UPDATE. Any other mode gives null.
        switch (importMode) {
            case 1:
                return isFirstTime ? "TRUNCATEADD" : "UPDATEADD";
            case 2:
                return "UPDATEADD";
            case 3:
                return "UPDATE";
            default:
                return null;
        }
    }
    
    public void doNewColImportProcess() throws Exception {
        // Same polling pattern as syncProcess, for NEWCOL jobs: return while jobs run, otherwise
        // download, parse, alter columns and import, then remove the new-column schedule.
        try {
            ZDBCacheAPI.getDBConfig(dbInfo.getDBID(), req);
            initialize(req);
            checkAndThrowIfUserIsInActive();
            checkDownloadStatus();
            if(this.hasMoreRecords){
                return;
            }
            setToImportModulesAfterDownload();
            setModulesAndFields();
            downloadZCRMData();
            parseAndProcessFields();
            doNewColImport(req);
            removeNewColMonitorSch();
            deleteDFSFiles();
            RequestLogUtil.logException(req, new ZDBException(ZRZohoCRMErrorCodes.CRM_SYNC_ADDITIONAL_INFO), true);
        } catch (Exception ex) {
            handleConnErrorOnSync(req, ex);
            removeNewColMonitorSch();
            deleteDFSFiles();
            throw ex;
        }
        finally {
            deleteAllDownloadedFiles(req, false);
        }
    }

    

    public void doNewColImport(ZDBRequest req) throws Exception {
        // The transaction timeout comes from the crm.newcol.transaction_timeout setting, 14400 by
        // default.
        int newColTransactionTimeOut = Integer.valueOf(ZDBGlobalSettings.get("crm.newcol.transaction_timeout", "14400"));
        ArrayList<Object[]> lookupList = new ArrayList<Object[]>();

        for (String module : toImportModules) {
            ZRZohoCRMModuleInfo crmModInfo = moduleFieldsMap.get(module);
            long objId = crmModInfo.getObjId();

            // Column recovery and changes run per module in one transaction before that module's
            // import, so the table has the new columns when the rows arrive.
            TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {

                @Override
                public boolean executeCode(Object callBackData) throws Exception {
                    recoverDelColumnsInNewColImport(req, crmModInfo);
                    ConnectorColumnModification ccm = new ZRZohoCRMColumnModification(crmModInfo.getObjId(), req, crmModInfo.getFieldsMapForColMod(), null, dbInfo.getConnServiceName());
                    ccm.doModColProcess();
                    return true;
                }
            }, null, newColTransactionTimeOut);
            importDataInTable(module, objId);            
            lookupList.addAll(crmModInfo.lookupInfo);
            // Each module then gets status 300 in a new transaction.
            ConnectorUtil.updConnModStatusInNewTxn(crmModInfo.getModuleInfoId(), 300L);
        }
        // The lookup update and any pending new-module fetch run last, in one transaction.
        TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {

            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                updateLookupDet(req, lookupList);
                initiateNewModsIfNeeded();
                return true;
            }
        }, null, 14400000);
    }

    public void initiateNewModsIfNeeded() throws Exception {
        // Running modules still at status 0 are fetched in BULKFETCH mode with their selected
        // fields, and a new-module schedule is added. When there are none, success operations of
        // type 2 run.
        HashMap<String, ArrayList<String>> hm = new HashMap<String, ArrayList<String>>();
        for (String module : dbInfo.getRunningModsList()) {
            if ((int) dbInfo.getModDetsArr(module)[1] == 0) {
                hm.put(module,dbInfo.getSelFieldsList(module));
            }
        }
        if (!hm.isEmpty()) {
            initiateDataFetchForModules(req, hm, "BULKFETCH");
            addNewModMonitorSch();
        } 
        else {
            doPostSchedulerSuccessOperations(req, 2);
        }
    }

    public void doColModification() throws Exception {
        // For each selected module imported in this run, one transaction first checks that no
        // selected column was deleted, passing the failure count. It then removes columns and
        // changes columns to match the CRM fields.
        int syncTransactionTimeOut = Integer.valueOf(ZDBGlobalSettings.get("zohocrm.sync.transaction_timeout", "14400"));
        ArrayList<String> selMods = dbInfo.getSelModList();
        for (int k = 0; k < selMods.size(); k++) {
            String module = selMods.get(k);
            if (toImportModules.contains(module)) {
                TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {
                    @Override
                    public boolean executeCode(Object callBackData) throws Exception {
                        ZRZohoCRMModuleInfo crmModInfo = moduleFieldsMap.get(module);
                        ConnectorColumnModification colMod = new ZRZohoCRMColumnModification(crmModInfo.getObjId(), req, crmModInfo.getFieldsMapForColMod(), null, dbInfo.getConnServiceName());
                        ZRZohoCRMDBInfo crmDBInfo = (ZRZohoCRMDBInfo) info.getConnectorDBInfo(dbInfo.getConnectorDBInfoId(), req);
                        colMod.checkAndThrowIfSelColDeleted(dbInfo.getSelFieldsList(module), dbInfo.getFailureCount());
                        colMod.doDelColProcess();
                        colMod.doModColProcess();
                    return true;
                    }
                }, syncTransactionTimeOut);
            }
        }
    }
    
    private void parseAndProcessFields() throws Exception {
        // The value from getOrgCurrency is read once and passed in slot 3 for every module.
        String orgLocale = ZRZohoCRMUtil.getOrgCurrency(req);
        for (String modId : toImportModules) {
            File modDir = getModuleDataDir(modId, this.mode);
            String[] files = modDir.list();
            
            // A module with no extracted file fails the run with EMPTY_CSV_ZIP, which names the
            // support address.
            if (files.length == 0) {
                throw new ZDBException(ZRZohoCRMErrorCodes.EMPTY_CSV_ZIP, new Object[]{ZADomainAPI.getDefaultInst(req).getSupportMailId(req)}, null, new Object[]{dbInfo.getDBID(), modId});
            }
            
            // Only the first file's header is read; it supplies the column names.
            File modFile = new File(modDir.getAbsolutePath() + File.separator + files[0]);
            // For the users module, needToUpdateUsers becomes true as soon as one file has more
            // than one line, meaning a header and at least one row. A header-only file counts 1
            // and leaves it false. A failure counting lines is logged and counts as 0.
            if(modId.equals("users")){
                for(String fileName : files){
                    Path path = Paths.get(modDir.getAbsolutePath() +File.separator + fileName);
                    long lines = 0;
                    try {
                        lines = Files.lines(path).count();
                    } catch (Exception e) {
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        e.printStackTrace(pw);
                        LOGGER.log(Level.INFO, "Users Mod Count fetch failed: {0}",new String[]{sw.toString()});
                    }
                    this.needToUpdateUsers = lines > 1;
                    if(this.needToUpdateUsers){
                        LOGGER.log(Level.INFO, "Need userUpdate true : lines : {0}", new Object[]{lines});
                        break;
                    }
                }
            }
            JSONObject modDets = this.usrModInfo.get(modId);
            try (BufferedReader br = new BufferedReader(new FileReader(modFile))) {
                // Only the header line is read here; the data rows are imported later from the
                // same directory.
                CSVParser cp = new CSVParser(br);
                String[] colName = cp.getLine();
                LOGGER.log(Level.INFO, "CSV first line: {0}", new Object[]{Arrays.toString(colName)});
                // Slots handed to ZRZohoCRMModuleInfo: 0 the header, 1 the module metadata, 2 the
                // module id, 3 the org currency value, 4 the current user.
                HashMap<Integer, Object> colNameTypeMap = new HashMap<Integer, Object>();
                colNameTypeMap.put(0, colName);
                colNameTypeMap.put(1, modDets);
                colNameTypeMap.put(2, modId);
                colNameTypeMap.put(3, orgLocale);
                colNameTypeMap.put(4, this.currentUserInfo);
                ArrayList<String> selFieldList = dbInfo.getSelFieldsList(modId);
                ZRZohoCRMModuleInfo cmi = new ZRZohoCRMModuleInfo(dbInfo.getConnectorDBInfoId(),selFieldList, dbInfo.getModDetsArr(modId), colNameTypeMap, req);
                cmi.processSelectedFields(this.mode);
                cmi.setLabel(modId);
                cmi.writeProperHeaderToFile(modDir);
                // Stored for the import, column-change and lookup steps that follow.
                moduleFieldsMap.put(modId, cmi);
                cmi.logModuleInfo();
            } 
        }
    }

    private void importInitialData(ZDBRequest req) throws Exception {
        // Each module goes through three steps: column changes in a transaction, the data import,
        // then a transaction that sets status 100, clears the cleanup flag, reloads module details
        // and refreshes lookups.
        int initialTransactionTimeOut = Integer.valueOf(ZDBGlobalSettings.get("crm.initial.transaction_timeout", "14400"));
        ArrayList<Object[]> lookupList = new ArrayList<Object[]>();
        
        for (int i=0;i<toImportModules.size();i++) {
            String module = toImportModules.get(i);
            ZRZohoCRMModuleInfo crmModInfo = moduleFieldsMap.get(module);
            HashMap<String, Object[]> engNameVsFieldDetsMap = crmModInfo.getFieldsMapForColMod();
            ViewConfig vc = ZDBCacheAPI.getConfig(crmModInfo.getObjId(), req);
            // The cleanup flag is read before the import so that it can be cleared afterwards in
            // the status transaction.
            String propVal = vc.getViewProp("is.cleanup.enabled");
            boolean isCleanupEnabled = (propVal != null && propVal.equalsIgnoreCase("true")) ? true : false;
            TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {

                @Override
                public boolean executeCode(Object callBackData) throws Exception {
                    ConnectorColumnModification zCRMcolmod = new ZRZohoCRMColumnModification(crmModInfo.getObjId(), req, engNameVsFieldDetsMap, null, dbInfo.getConnServiceName());
                    zCRMcolmod.doModColProcess();
                    return true;
                }
            }, null, initialTransactionTimeOut);
            importDataInTable(module, crmModInfo.getObjId());            
            lookupList.addAll(crmModInfo.lookupInfo);
            TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {

                @Override
                public boolean executeCode(Object callBackData) throws Exception {
                    ConnectorUtil.updConnModStatus(crmModInfo.getModuleInfoId(), 100L);
                    if(isCleanupEnabled) {
                        AdminAction.addViewProps("is.cleanup.enabled", "false", crmModInfo.getObjId(), req);
                    }
                    dbInfo.processDBInfo();
                    dbInfo.loadModDetails();
                    // Lookups use the list gathered so far, so each module's pass covers all
                    // modules imported up to that point.
                    updateLookupDet(req, lookupList);
                    ZDBCacheAPI.setDBConfigModified(dbInfo.getDBID(), req);
                    return true;
                }
            }, null, initialTransactionTimeOut);
        }
    }

 private void importDataInTable(String module, long objId) throws Exception {

       

        // The data directory is chosen by mode; the module's info must already be in
        // moduleFieldsMap.
        File modDataDir = getModuleDataDir(module, this.mode);

        ZRZohoCRMModuleInfo crmModInfo = moduleFieldsMap.get(module);

    
        // Status 0 marks a new module, which is imported in mode 1 whatever the run mode.
        boolean isNewMod = crmModInfo.getModuleStatus() == 0;

    
        ImportConfig ic = getImpConfig(modDataDir, crmModInfo);
        // && binds first, so the condition is (mode 2 and an existing module) or mode 3. Those
        // imports match rows on key columns: MODULEDETAILS slot 6 when set, otherwise the display
        // name of the Id column.
        if (mode == 2 && !isNewMod || mode == 3) {
            if(ZRZohoCRMUtil.MODULEDETAILS.containsKey(module) && ZRZohoCRMUtil.MODULEDETAILS.get(module)[6] != null){
                String[] str = (String[])ZRZohoCRMUtil.MODULEDETAILS.get(module)[6];
                req.setAttribute("ZDBEXCOLLIST",str); 
            }
            else {
                String[] str = {crmModInfo.getFieldInfo("Id").getZRDisplayName()};
                req.setAttribute("ZDBEXCOLLIST",str);
            }
        
        }

    

        LOGGER.log(Level.INFO, "Zoho CRM : Import has more pages for dbid : {0} , entity : {1} , no. of files : {2} , importmode : {3}", new Object[]{dbInfo.getDBID(), module, modDataDir.list().length, mode});

        existImportWithNewTxnForAllFiles(req, ic, objId, modDataDir.list(), isNewMod ? 1 : mode, module);
        // Column details are saved for mode 1, mode 3 and new modules within a sync, in a new
        // transaction.
        if (mode == 1 || mode == 3 || (mode == 2 && isNewMod)) {
                    TransactionUtil.invokeInNewTransaction(new TransactionUtil.InvokeInsideTransaction() {

                     @Override
                     public boolean executeCode(Object callBackData) throws Exception {
                                crmModInfo.updateColDetailsInfoInDB();
                                return true;
                     }
                 }, null);

        }
        LOGGER.log(Level.INFO, "Zoho CRM : Import Process completed for view = {0} and dbId = {1} , importmode : {2}", new Object[]{module, dbInfo.getDBID(), mode});

    }
    
    @Override
    protected ImportConfig getImpConfig(File crmDir, ConnectorModuleInfo cmi) throws Exception {
        // DealHistory imports turn on stage history from the user property conn.crm.stagehistory,
        // which is true when unset, and tag the import with the service.
        ImportConfig ic =super.getImpConfig(crmDir,cmi);
        if(cmi.getModuleString().equals("DealHistory"))
        {
            ic.doStageHistory = Boolean.parseBoolean(ZDBUserProps.getUserProp("conn.crm.stagehistory", req, "true"));
            ic.integService = ConnectorService.ZOHOCRM.getService();
        }
        return ic;
    }

    private void updateLookupDet(ZDBRequest req, ArrayList<Object[]> lookupList) throws Exception {
        // Nothing to do without lookups or without parsed modules.
        if (lookupList.isEmpty() || moduleFieldsMap.isEmpty()) {
            return;
        }

        ArrayList<Object[]> newLookupList = new ArrayList<Object[]>();

        HashMap<String, Long> entityVsObjId = new HashMap<String, Long>();
        ArrayList<Long> objIds = new ArrayList<Long>();

        for (Map.Entry<String, ZRZohoCRMModuleInfo> module : moduleFieldsMap.entrySet()) {
            long objId = module.getValue().getObjId();
            entityVsObjId.put(module.getKey(), objId);
            objIds.add(objId);
        }
        
        // Slot 4 holds the field api name and slot 3 the module. The api name is replaced by the
        // column display name when the module was parsed and has the field; otherwise it is kept.
        for (Object[] objArr : lookupList) {
            String apiName = (String) objArr[4];
            String modName = (String) objArr[3];
            ZRZohoCRMModuleInfo modInfo = moduleFieldsMap.get(modName);
            String dispName = modInfo != null && modInfo.fieldIsPresent(apiName) ? modInfo.getFieldInfo(apiName).getZRDisplayName() : apiName;
            Object[] newArr = new Object[]{objArr[0],objArr[1],objArr[2],objArr[3],dispName};
            newLookupList.add(newArr);
        }

        // Lookups are resolved over every module parsed in this run.
        ConnectorLookup connLookup = new ConnectorLookup(req, dbInfo.getDBID(), newLookupList, entityVsObjId, objIds);
        connLookup.updateLookupInfo();
    }

    public boolean checkDownloadStatus() throws Exception {
        // Polls each module's job. A job id of -1 means none is pending and the module is skipped;
        // FAILURE throws; any state other than COMPLETED sets hasMoreRecords. Returns true when at
        // least one job is COMPLETED.
        boolean downloadState = false;                
        ArrayList<String> completedModList = new ArrayList<String>();
        for (String modId : toImportModules) {
            Long id = (Long) dbInfo.getModDetsArr(modId)[5];
            if(id.equals(-1L)){
                continue;
            }
            JSONObject dataJSON = ZRZohoCRMUtil.checkDownloadStatus(req, id);
            downloadStateJSON.put(modId,dataJSON);
            String state = dataJSON.getString("state");
            downloadState |= state.equals("COMPLETED");
            if(state.equals("COMPLETED")){
                completedModList.add(modId);
            }
            else if(state.equals("FAILURE")){
                throw new ZDBException(ZRZohoCRMErrorCodes.CRM_SYNC_XML_RESP_STATUS_FAILURE, null, null, new Object[]{});
            }
            else{
                hasMoreRecords = true;
            }
        }

	// Completed results are downloaded only when no job is still running, so all modules move on
	// together. checkAndInitiateBulkData then requests more pages or closes the jobs.
	if (!hasMoreRecords) {
            for (String modId : completedModList) {
                downalodZCRMDataAndWriteInDFS(modId);
            }
            checkAndInitiateBulkData();
        }
        return downloadState;
    }
    
    private void downloadZCRMData() throws Exception {
        // Unpacks every DFS file stored for each module into its data directory. On-premise, a row
        // whose local file path in slot 5 is missing is skipped; otherwise the read is validated
        // first.
        createDownloadDir();
        for (String modId : toImportModules) {
            File modDir = createAndGetModDataDir(modId, mode);
            long objId = (long) dbInfo.getModDetsArr(modId)[2];
            long connModId = (long) dbInfo.getModDetsArr(modId)[0];
            ArrayList<Long> dfsList = ConnectorUtil.getDFSIDForConnModIdList(connModId);
            LOGGER.log(Level.INFO, "DFS List for ZCRM: {0}",new Object[]{dfsList});
            for(Long dfsId : dfsList){
                LOGGER.log(Level.INFO, "DFS ID for ZCRM: {0}",new Object[]{dfsId});
                String zsoid = ZDBServiceOrgAPI.getZsoidFromDbid(dbInfo.getDBID()).toString();
                DataObject data = DFSUtil.fetchDFSDOById(dfsId, dbInfo.getDBID(), objId, zsoid);
                Row dfsRow = data.getFirstRow("ZDBDFSFileConfig");
                if (ZDBUtil.IS_ONPREMISE_BUILD) {
                    if (!new File((String) dfsRow.get(5)).exists()) {
                        continue;
                    }
                }
                else{
                    DFSUtil.checkValidOperation(dfsRow, objId, data, req);
                }
                InputStream is = DFSUtil.readFromDFSAndGetInputStream(dfsRow);
                ConnectorUtil.writeZIPAndExtractCSVFilesToDir(is,modDir);
            } 
        }
    }
    
    private void downalodZCRMDataAndWriteInDFS(String modId) throws Exception {
        // Stores the finished job result in DFS and records its id against the module row.
        // On-premise, a local directory is also created and passed along.
        long jobId = (long) dbInfo.getModDetsArr(modId)[5];
        long objId = (long) dbInfo.getModDetsArr(modId)[2];
        long connModId = (long) dbInfo.getModDetsArr(modId)[0];
        File modDir = null;
        if(ZDBUtil.IS_ONPREMISE_BUILD){
            modDir = createAndGetModDataDir(modId, mode);
        }
        Long dfsId =  ZRZohoCRMUtil.getDataAndStoreInDFS(req, jobId, objId, dbInfo.getDBID(),modDir);
        ConnectorUtil.insConnModDFSList(connModId, dfsId, 0, null, null);
        LOGGER.log(Level.INFO, "Data Fetched For Module {0}, DFSID {1}",new Object[]{modId,dfsId});
    }

    public boolean checkFetchStatus(Integer... arr) throws Exception {
        // True only when every running module's status is one of the given values; an empty map
        // gives true. Called with 100 and 200, a module at 120 makes it false.
        Map<String, Object[]> modInfo = dbInfo.getRunningModsMap();
        List<Integer> state = Arrays.asList(arr);
        for (Map.Entry<String, Object[]> entry : modInfo.entrySet()) {
            int status = (int) entry.getValue()[1];
            LOGGER.log(Level.INFO, "CRM STATUS : {0}",status);
            if (!state.contains(status)) {
                return false;
            }
        }
        return true;
    }	
    
    public void addNewColMonitorSch()throws Exception{
        // Sets a 3_Minutes new-column monitoring schedule owned by the account admin.
        ZDBSchedulerUtil.updateSchedule(String.valueOf(dbInfo.getConnectorDBInfoId()),"java.lang.Long", "3_Minutes", ((ZRZohoCRMCommonInfo)info).getNewColMonitorDetails(), true, null, ZDBZIDUtil.getZUIDofAccountAdminFromDBID(dbInfo.getDBID(), null), null, true,ZRNewSchedulerConstants.ZR_TASK_CONNECTOR_THREADPOOL_NAME);
    }
    
    public void removeUpdateDataMonitorSch()throws Exception{
        // Sets the sync monitoring schedule's interval to none.
        ZDBSchedulerUtil.updateSchedule(String.valueOf(dbInfo.getConnectorDBInfoId()),"java.lang.Long", "none", ((ZRZohoCRMCommonInfo)info).getSyncUpdateMonitorDetails(), true, null, ZDBZIDUtil.getZUIDofAccountAdminFromDBID(dbInfo.getDBID(), null), null, true,ZRNewSchedulerConstants.ZR_TASK_CONNECTOR_THREADPOOL_NAME);
    }
    
    public void addNewModMonitorSch() throws Exception{
        HashMap<String,String[]> addtnlParamsMap = new HashMap<String,String[]>();
        addtnlParamsMap.put("ZUID",new String[]{String.valueOf(dbInfo.getConnAdminZUID()), "java.lang.Long"});
        addtnlParamsMap.put("ISNEWMODSCH",new String[]{"true", "java.lang.String"});
        ZDBSchedulerUtil.updateScheduleWithAddtnlParams(String.valueOf(dbInfo.getConnectorDBInfoId()),"java.lang.Long", "3_Minutes", ((ZRZohoCRMCommonInfo)info).getNewModMonitorDetails(),true, null,addtnlParamsMap, false, null,ZRNewSchedulerConstants.ZR_TASK_CONNECTOR_THREADPOOL_NAME);
    }
    
    public void checkAndThrowIfTimeout(int mode) throws Exception {
        // When the last fetch time plus the wait interval is at or before now, the schedule for
        // the mode is removed and CRM_SYNC_NOT_NOTIFIED is thrown. For a last fetch at 1,000,000
        // ms and an interval of 600,000 ms, any check from 1,600,000 ms on throws. Modes: 1
        // initial, 2 sync monitor, 3 new column, 4 new module.
        long lastFetchTime = dbInfo.getLastFetchTime();
        
        if ((lastFetchTime + ((ZRZohoCRMCommonInfo) info).getSyncWaitTimeInterval(dbInfo.getConnServiceName())) <= System.currentTimeMillis()) {
            if(mode == 1){
                removeInitialSch();
            }
            else if(mode == 2){
                removeUpdateDataMonitorSch();
            }
            else if(mode == 3){
                removeNewColMonitorSch();
            }
            else if(mode == 4){
                removeNewModMonitorSch();
            }
            throw new ZDBException(ZRZohoCRMErrorCodes.CRM_SYNC_NOT_NOTIFIED, new Object[]{ZADomainAPI.getProductName(req)}, null, new Object[]{dbInfo.getDBID()});
        }
    }
    
    public ArrayList<String> getNewModsToDelOnSyncFailure() {
        // Uses the new modules found in this run when there are any; otherwise it uses the list
        // for the new-module or new-column flow.
        return (newModules == null || newModules.isEmpty()) ? getNewModsToDelOnNewModOrNewColFlow() : new ArrayList<String>(newModules.keySet());
    }    
    
    public void doPostDeleteConnectorOperations() throws Exception {
        // After the connector is deleted, both CRM monitoring schedules are cleared.
        removeCRMSchedulesInNewTxn();
    }
    
    public void removeCRMSchedulesInNewTxn() throws Exception{
        // Clears both schedules in a new transaction that commits apart from the caller.
        TransactionUtil.invokeInNewTransaction(new TransactionUtil.InvokeInsideTransaction() {

            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                removeNewColMonitorSch();
                removeUpdateDataMonitorSch();
                return true;
            }
        }, null);
    }
    
    public void internalReauthenticate(ZDBRequest req) throws Exception {
        // Re-authentication must be allowed and is blocked in read-only mode. On-premise, the
        // refresh token comes decrypted from the request. Otherwise the REFRESHTOKEN attribute is
        // set from the service org before the user's refresh token is fetched and stored, and
        // revokeRefreshToken is called last.
        checkifReAuthAllowed();
        ConnectorUtil.checkNThrowIfROModeEnabled();

        if (ZDBUtil.IS_ONPREMISE_BUILD) {
            ZRZohoCRMUtil.updateRefreshToken(req, ZRZohoCRMUtil.getZCRMServiceName(), EARUtil.decrypt(req.getRequiredParam("REFRESHTOKEN")));
        } else {
            String clientId = ConnectorUtil.isPortalUser(req.getZUID()) ? ZRZohoCRMUtil.getClientIdForVCRM(req.getZUID()) : info.getConsumerKey(dbInfo.getConnServiceName());
            req.setAttribute("REFRESHTOKEN", ConnectorUtil.getOAuthRefreshToken(req.getZSOID(), req.getZUID(), ZRZohoCRMUtil.getZCRMServiceName()));
            String refreshToken = ZRZohoCRMUtil.getRefreshTokenForUser(req, clientId);
            ZRZohoCRMUtil.updateRefreshToken(req, ZRZohoCRMUtil.getZCRMServiceName(), refreshToken);
            ZRZohoCRMUtil.revokeRefreshToken(req);
        }
    }
    
    public void removeNewColMonitorSch()throws Exception{
        ZDBSchedulerUtil.updateSchedule(String.valueOf(dbInfo.getConnectorDBInfoId()),"java.lang.Long", "none", ((ZRZohoCRMCommonInfo)info).getNewColMonitorDetails(), true, null, ZDBZIDUtil.getZUIDofAccountAdminFromDBID(dbInfo.getDBID(), null), null, true,ZRNewSchedulerConstants.ZR_TASK_CONNECTOR_THREADPOOL_NAME);
    }
    
    public void removeNewModMonitorSch()throws Exception{
        ZDBSchedulerUtil.updateSchedule(String.valueOf(dbInfo.getConnectorDBInfoId()),"java.lang.Long", "none", ((ZRZohoCRMCommonInfo)info).getNewModMonitorDetails(), true, null, ZDBZIDUtil.getZUIDofAccountAdminFromDBID(dbInfo.getDBID(), null), null, true,ZRNewSchedulerConstants.ZR_TASK_CONNECTOR_THREADPOOL_NAME);
    }
    
    public HashMap<String, Object[]> runningStdMods() {
        // Keeps only the running modules listed in MODULEDETAILS.
        HashMap<String, Object[]> hm = new HashMap<String, Object[]>();
        for (Map.Entry<String, Object[]> entry : dbInfo.getRunningModsMap().entrySet()) {
            if (ZRZohoCRMUtil.MODULEDETAILS.containsKey(entry.getKey())) {
                hm.put(entry.getKey(), entry.getValue());
            }
        }
        return hm;
    }
    
    public HashMap<String, ArrayList<String>> getSelModFieldsMap() {
        // Keeps only the selected modules, with their fields, that are listed in MODULEDETAILS.
        HashMap<String, ArrayList<String>> hm = new HashMap<String, ArrayList<String>>();
        for (Map.Entry<String, ArrayList<String>> entry : dbInfo.getSelModFieldsMap().entrySet()) {
            if (ZRZohoCRMUtil.MODULEDETAILS.containsKey(entry.getKey())) {
                hm.put(entry.getKey(), entry.getValue());
            }
        }
        return hm;
    }
    
    @Override
    public void reInitialSetup(ZDBRequest req) throws Exception {
        // Reloads tokens and metadata, updates the last fetch time, and resubmits BULKFETCH jobs
        // for every selected module before the base steps.
        initialize(req);
        setModulesAndFields();
        updateConnectorDBLastFetchTime();
        initiateDataFetchForModules(req, dbInfo.getSelModFieldsMap(),"BULKFETCH");
        super.reInitialSetup(req);
    }
    
    @Override
    public void adminTakeOverPreScheduleOperations(ZDBRequest req) throws Exception {
        super.adminTakeOverPreScheduleOperations(req);
    }
    
    public String getSchTime(ZDBRequest req) {

        // SCHEDULETIME is used when present; otherwise ZOHO_SYCN_SCH_NAME is required.
        String schTime = req.getParam("SCHEDULETIME");

        if (schTime == null) {
            schTime = req.getRequiredParam("ZOHO_SYCN_SCH_NAME");
        }

        return schTime;
    }
    
    public String getUniqueClientId() {
        // The org id as text; an unset orgId gives the string "null".
        return this.orgId +"";
    }
    
    @Override
    public void handleModuleSelDeSel(ZDBRequest req, Connector connector, Map<String, JSONDefaultLoader.Module> modvsDetails, HashMap<String, String> modIdVsDispNameMap, Object copyGObj, boolean writeInAudit) throws Exception {
        String concatStr = getConcatStringForModRename();
        // The base selection handling runs only outside on-premise. The CRM-specific part below
        // runs in every build, in a new transaction.
        if (!ZDBUtil.IS_ONPREMISE_BUILD) {
            super.handleModuleSelDeSel(req, connector, modvsDetails, modIdVsDispNameMap, copyGObj, writeInAudit);
        }
        
        TransactionUtil.invokeInNewTransaction(new TransactionUtil.InvokeInsideTransaction() {

            @Override
           public boolean executeCode(Object callBackData) throws Exception {
               ArrayList<String> custMod = new ArrayList<String>();
                for(String mod : dbInfo.getSelModList()){
                    // Custom modules to add are those that are selected, not yet running, not in
                    // MODULEDETAILS and still listed by the CRM.
                    if (!dbInfo.getRunningModsList().contains(mod) && !ZRZohoCRMUtil.MODULEDETAILS.containsKey(mod) && usrModInfo.containsKey(mod)) {
                        custMod.add(mod);
                    }
                }            
                // newModules may already hold entries from the base handling; they are kept and
                // get CRM rows further down.
                if (newModules == null) {
                    newModules = new HashMap<String, Long>();
                }
                ArrayList<Object[]> crmModInfo = new ArrayList<>();
                if (!custMod.isEmpty()) {
                    long cvObjid = ConnectorUtil.getObjIdForEntityName("$$CustomModule$$", info.getTemplateId(dbInfo.getConnServiceName()));
                    ArrayList<String> custModList = getTempViewNames(custMod);
                    LinkedHashMap<String, Long> map = ZDBCopyReportUtil.copyRepetitiveViewsForInteg(info.getTemplateId(dbInfo.getConnServiceName()), dbInfo.getDBID(), req, cvObjid, custModList,dbInfo.getConnSuffix());
                    Iterator<Map.Entry<String, Long>> iter = map.entrySet().iterator();
                    // Copies are paired with modules by the iteration order of the returned
                    // LinkedHashMap.
                    for(String custModId : custMod) 
                    {
                       Map.Entry<String, Long> e = iter.next();
                       newModules.put(custModId, e.getValue());
                    }
                    
                    ArrayList<Long> custObjIds = new ArrayList<Long>(map.values());
                    HashMap<String, String> modVsTableName = new HashMap<String, String>();
                    long initTime = System.currentTimeMillis();
                    ArrayList<Object[]> modInfo = new ArrayList<>();
                    for (int i = 0; i < custMod.size(); i++) {
                        Long objId = custObjIds.get(i);
                        ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
                        modVsTableName.put(custMod.get(i), vc.getDisplayName());
                        String modId = custMod.get(i);
                        long connModInfoId = ZDBMetaDataUtil.getNextSeqGenValue("ConnectorModuleInfo.CONNMODINFOID");
                        AdminAction.addViewProps("zdb.system.table", "true", objId, req);
                        Object[] entArr = new Object[]{connModInfoId, dbInfo.getConnectorDBInfoId(), 0, objId, initTime, modId};
                        modInfo.add(entArr);
                        String crmModId = usrModInfo.get(modId).getString("id");
                        Object[] crmEntArr = new Object[] {connModInfoId,0l,crmModId,null};
                        crmModInfo.add(crmEntArr);
                        // Each table is named with its label followed by the connection concat
                        // string.
                        MetaDataAction.renameObject(objId, modIdVsDispNameMap.get(modId)+concatStr, null, System.currentTimeMillis(), req, false);
                    }
                    ConnectorUtil.insConnectorModInfo(modInfo);
                    // Module details are reloaded after the insert.
                    dbInfo.loadModDetails();
                }
                for (String modId : newModules.keySet()) {
                    if (!custMod.contains(modId)) {
                        Long connModInfoId = (Long) dbInfo.getModDetsArr(modId)[0];
                        String crmModId = usrModInfo.get(modId).getString("id");
                        Object[] crmEntArr = new Object[] {connModInfoId,0l,crmModId,null};
                        crmModInfo.add(crmEntArr);
                    }
                }
                if(!crmModInfo.isEmpty()) {
                    ZRZohoCRMUtil.insertZCRMModConnInfo(crmModInfo);
                }
                    ArrayList<Long> objsToDel = new ArrayList<>();
                    ArrayList<String> modsToDel = new ArrayList<>();
                    List<String> modulesFromCRM = new ArrayList<>(usrModInfo.keySet());
                    for (Map.Entry<String, Object[]> entry : dbInfo.getRunningModsMap().entrySet()) {
                        String mod = entry.getKey();
                        long objId = (long) entry.getValue()[2];
                        // A running module outside MODULEDETAILS is removed when it is deselected
                        // or no longer listed by the CRM. Modules in MODULEDETAILS go through
                        // splitNDelModules instead.
                        if (!ZRZohoCRMUtil.MODULEDETAILS.containsKey(mod) && (!dbInfo.getSelModList().contains(mod) || !modulesFromCRM.contains(mod))) {
                            objsToDel.add(objId);
                            modsToDel.add(mod);
                        }
                    }
                    ConnectorUtil.updConnMods(req, objsToDel, dbInfo.getConnectorDBInfoId(), modsToDel,dbInfo.getDBID());
                    Iterator<Map.Entry<String, Object[]>> curModsItr = runningStdMods().entrySet().iterator();
                    splitNDelModules(req,curModsItr,modulesFromCRM, true);
                    // Reloads the rows and recomputes toImportModules from them.
                    dbInfo.processDBInfo();
                    dbInfo.loadModDetails();
                    setToImportModules();
                return true;
           }
       }, null);
    }
    
    @Override
    public void handleAdminTakeOverSuccess(ZDBRequest req) throws Exception{
        super.handleAdminTakeOverSuccess(req);
        notifyZCRM(req,this.dbInfo.getDBID());
    }
    
    public void updateExtraFields() throws Exception {
        // This global flag turns off all extra-field updates.
        if (ZDBGlobalSettings.isNewImplmn(req.getZUID(), "zr.crm.update.extrafields.disabled")) {
            return;
        }
        TransactionUtil.invokeInNewTransaction(new TransactionUtil.InvokeInsideTransaction() {

            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                // Derived columns are filled only for the groups being synced: activity ids and
                // status, product names in line items, campaign member names and lead status, and
                // owner names when the users data has rows.
                if (isActivitiesModuleAdded()) {
                    updateEntityIdInActivityModuleTables();
                    updateActivityStatusInRelatedModules();
                }
                if (isInventoryModulesAdded()) {
                    updateProducNameInLineItems();
                }
                if (isModuleSyncing("Campaign_Leads_Members") || isModuleSyncing("Campaign_Contacts_Members")) {
                    updateCampaignMemberNames();
                    updateLeadNamesInMembers();
                    updateLeadActiveStatusInMemTbl();
                }
                if(needToUpdateUsers){
                    LOGGER.log(Level.INFO, "Zoho CRM: Need to update users true");
                    updateDisplayName();
                } else {
                    LOGGER.log(Level.INFO,"Zoho CRM: Need to update users false");
                }
                return true;
            }
        }, null);
        // A second flag skips only the data-modified marking, after the derived updates above have
        // committed.
        if (ZDBGlobalSettings.isNewImplmn(req.getZUID(), "zr.crm.update.extrafields.datamodified.disabled")) {
            return;
        }
        TransactionUtil.invokeInNewTransaction(new TransactionUtil.InvokeInsideTransaction() {

            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                // Marks every running module's object as data-modified in its own transaction.
                Long[] objIdArr = new Long[dbInfo.getRunningModuleObjIds().size()];
                dbInfo.getRunningModuleObjIds().toArray(objIdArr);
                ZDBCacheAPI.setDataModified(objIdArr, req);
                return true;
            }
        }, null);
}


private void updateEntityIdInActivityModuleTables() throws Exception {
        // relColNames[i] is filled for records whose SEMODULE value names relColValues[i]. The
        // Deals formula also receives Potentials as a second value.
        String[] relColNames = {"LEADID","ACCOUNTID","CONTACTID","POTENTIALID"};
        String[] relColValues = {"Leads","Accounts","Contacts","Deals"};
        boolean isPGSQLBuild = ZDBGeneralUtil.isPGBuild();
        String entityNameColDispName = "SEMODULE";
        try {
            // Each activity module with a module row is handled. What_Id supplies the related
            // record id and Who_Id the contact id.
            for (String activityMod : ACTIVITIES_MODULES) {
                if (this.dbInfo.getModDetsArr(activityMod) == null) {
                    continue;
                }
                Long objId = (Long) this.dbInfo.getModDetsArr(activityMod)[2];
                ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);

                String activityModuleTableName = (String) vc.viewDet[0];
                String contactSEIDColDispName = (String) ZRZohoCRMUtil.getZDBCRMColumnDet("Who_Id",vc);
                String entityIdColName = (String) ZRZohoCRMUtil.getZDBCRMColumnDet("What_Id",vc);
                // entityNameColDispName is the constant SEMODULE, so this check depends on the
                // What_Id column being present.
                if (entityNameColDispName != null && entityIdColName != null) {
                    Object[] colDet1 = (Object[]) vc.allViewColLCaseDispNameMap.get(entityNameColDispName.toLowerCase());
                    if(colDet1 != null && entityIdColName != null){
                            String entityNameColName = (String) colDet1[1];
                            for (int idx = 0; idx < relColNames.length; idx++) {
                                StringBuilder formula = new StringBuilder("");
                                Object[] colDet = (Object[]) vc.allViewColLCaseDispNameMap.get(relColNames[idx].toLowerCase());
                                String relColName = (String) colDet[1];
                                // When slot 49 of a column's details is set, the update skips that
                                // column and logs the value.
                                if(colDet[49] != null){
                                    LOGGER.log(Level.INFO, "ZCRM updateEntityIdInActivityModuleTables skipped {0}", new Object[]{colDet[49]});
                                }
                                else {
                                    if (relColValues[idx].equals("Deals")) {
                                        formula.append(format(ZRZohoCRMUtil.ENTITY_UPDATE_FORMAT_BOTH_MYSQL_PGSQL_DEALS, new Object[][]{{"COL_TO_BE_UPDATED", relColName}, {"ENTITY_COL_NAME", entityNameColName}, {"ENTITY_VAL", relColValues[idx]}, {"ENTITY_VAL1", "Potentials"}, {"VAL_TO_BE_UPDATED", entityIdColName}}));
                                    } else {
                                        formula.append(format(ZRZohoCRMUtil.ENTITY_UPDATE_FORMAT_BOTH_MYSQL_PGSQL, new Object[][]{{"COL_TO_BE_UPDATED", relColName}, {"ENTITY_COL_NAME", entityNameColName}, {"ENTITY_VAL", relColValues[idx]}, {"VAL_TO_BE_UPDATED", entityIdColName}}));
                                    }
                                    LOGGER.log(Level.INFO, "Formula for WhatId {0}", new Object[]{formula});
                                    // The SET clause runs against the activity table through
                                    // ZDBUpdateDerivedColumn.
                                    SQLQueryAPI.executeUpdate("ZDBUpdateDerivedColumn", new Object[][]{{"TABLE_NAME", activityModuleTableName}, {"SETSTR", formula.toString()}}, null);
                                }
                            }
                    }
                }
                if (contactSEIDColDispName != null) {
                    Object[] colDet4 = (Object[]) vc.allViewColLCaseDispNameMap.get("contactid");
                    if (contactSEIDColDispName != null && colDet4 != null) {
                        String contactSEIDColName = contactSEIDColDispName;
                        String contactIdColName = (String) colDet4[1];
                        // CONTACTID takes the Who_Id value only where it is null: coalesce on
                        // PostgreSQL, ifnull otherwise. A row with CONTACTID null and Who_Id 55
                        // becomes 55. With CONTACTID 10, coalesce gives 10, equal to itself, so
                        // the WHERE clause leaves the row alone.
                        String formula2 = isPGSQLBuild ? contactIdColName + "=coalesce(" + contactIdColName + "," + contactSEIDColName + ") where (" + contactIdColName + " is null or " + contactIdColName + " != coalesce(" + contactIdColName + "," + contactSEIDColName + "))" : contactIdColName + "=ifnull(" + contactIdColName + "," + contactSEIDColName + ") where (" + contactIdColName + " is null or " + contactIdColName + " != ifnull(" + contactIdColName + "," + contactSEIDColName + "))";
                        LOGGER.log(Level.INFO, "Formula for WhoId {0}", new Object[]{formula2});
                        SQLQueryAPI.executeUpdate("ZDBUpdateDerivedColumn", new Object[][]{{"TABLE_NAME", activityModuleTableName}, {"SETSTR", formula2}}, null);
                    }
                }
            }
        } catch (ZDBSQLException ex) {
                // A killed query comes out as CONN_QUERYKILLED_EXCEPTION naming this step.
                throw new ZDBException(ConnectorErrorCodes.CONN_QUERYKILLED_EXCEPTION,new Object[]{req.getZUID(),"conn.newzohocrm.updateEntityIdInActivityModuleTables"},ex, new Object[0]);
        }
}

/**
* Fills the placeholders of the given template component with the passed key/value pairs.
*
* @param compInfo template component
* @param values two dimensional array of keys and values
* @return the filled string
*/
public static String format(Object[] compInfo, Object[][] values) {
       try {
              return TemplateAPI.getFilledString(compInfo, null, values);
       }
       catch (Exception ex)
       {
              // Any failure filling the template is reported as ZA_SQL_INJECTION_CODE, with the
              // cause attached.
              throw new ZDBException(ZAErrorCodes.ZA_SQL_INJECTION_CODE,null, ex, new Object[0]);
       }
}
        
private void updateActivityStatusInRelatedModules() throws Exception {
        // Runs only outside on-premise.
        if (ZDBUtil.IS_ONPREMISE_BUILD) {
            return;
        }
        String[] activitiesInvolvedColNames = {"Tasks Involved","Events Involved","Calls Involved","Activities Involved"};
        // For each module in STANDARD_MOD, the per-activity columns such as Tasks Involved are
        // filled from the activity tables, and then Activities Involved is derived from the other
        // three.
        Iterator<String> iter = ZRZohoCRMUtil.STANDARD_MOD.keySet().iterator();
        while (iter.hasNext()) {
            String modName = iter.next();
            if (this.dbInfo.getModDetsArr(modName) == null) {
                continue;
            }
            String tableName = getPhysicalTableNameForModule(modName);
            if (tableName == null) {
                continue;
            }
            String idColDispName = "Id";
            String idColName = getColNameFromDispNameForModule(modName,idColDispName);
            if (idColName == null) {
                // A module without an Id column ends the whole pass, not only that module.
                return;
            }
            // j pairs the j-th activity module with the j-th column name and also counts skipped
            // modules, so ACTIVITIES_MODULES must be in the same order as
            // activitiesInvolvedColNames.
            int j = -1;
            for (String actModName : ACTIVITIES_MODULES) {
                j++;
                if (this.dbInfo.getModDetsArr(actModName) == null) {
                    continue;
                }
                String activityInvolvedColDispName = activitiesInvolvedColNames[j];
                String activityInvolvedColName = getColNameFromDispNameForModule(modName,activityInvolvedColDispName);
                String activityTableName = getPhysicalTableNameForModule(actModName);
                // STANDARD_MOD gives, for this module, the display name of the activity table's
                // column that holds the parent id.
                String relIdColName = getColNameFromDispNameForModule(actModName, ZRZohoCRMUtil.STANDARD_MOD.get(modName));
                if (activityInvolvedColName != null && activityTableName != null && relIdColName != null) {
                    updateActivityEntryInRelatedModules(req, tableName, activityInvolvedColName, activityTableName, relIdColName, idColName);
                }
            }
            String tasksInvolvedColId = getColNameFromDispNameForModule(modName, activitiesInvolvedColNames[0]);
            String eventsInvolvedColId = getColNameFromDispNameForModule(modName, activitiesInvolvedColNames[1]);
            String callsInvolvedColId = getColNameFromDispNameForModule(modName, activitiesInvolvedColNames[2]);
            String activitiesInvolvedColId = getColNameFromDispNameForModule(modName, activitiesInvolvedColNames[3]);
            // The combined column is recomputed only when all four columns exist and slot 49 of
            // its details is empty.
            if (tasksInvolvedColId != null && eventsInvolvedColId != null && callsInvolvedColId != null && activitiesInvolvedColId != null) {
                Long objId = (Long) dbInfo.getModDetsArr(modName)[2];
                ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
                if(vc.allViewColLCaseDispNameMap.containsKey(activitiesInvolvedColNames[3].toLowerCase())){
                 Object[] viewColDet   =  (Object[])vc.allViewColLCaseDispNameMap.get(activitiesInvolvedColNames[3].toLowerCase());
                 if(viewColDet[49] != null){
                    LOGGER.log(Level.INFO, "ZCRM updateActivityStatusInRelatedModules skipped {0}", new Object[]{viewColDet[49]});
                    continue;
                 }
                }
                try {
                    String sql = SQLQueryAPI.getSQLString("ZDBUpdateActivitiesInvolvedColumn", new Object[][]{{"TABLE_ID", tableName}, {"ACTIVITIES_INVOLVED", activitiesInvolvedColId}, {"TASKS_INVOLVED", tasksInvolvedColId}, {"EVENTS_INVOLVED", eventsInvolvedColId}, {"CALLS_INVOLVED", callsInvolvedColId}});
                                        SQLQueryAPI.executeUpdate(sql, ConnectorUtil.getKillableRptSQLAdapter("conn.newzohocrm.updateActivityStatusInRelatedModules", req));
                } catch (ZDBSQLException e) {
                throw new ZDBException(ConnectorErrorCodes.CONN_QUERYKILLED_EXCEPTION,new Object[]{req.getZUID(),"conn.newzohocrm.updateActivityStatusInRelatedModules"},e, new Object[0]);
            }
        }
    }
}

public static void updateActivityEntryInRelatedModules(ZDBRequest req, String tableToBeUpdated, String columnToBeUpdated, String tableToTakeIds, String columnToTakeIds, String compareColumnName) throws Exception {
            try {
                // Passes the parent table, its update column and its lookup column, with the child
                // table and its lookup column, to the update query. The
                // conn.optimized.lefjoin.query setting picks the optimized query and then checks
                // the join-column indexes, creating them if needed. Both paths log the duration.
                if (ZDBGlobalSettings.isNewImplmn(req.getZUID(),"conn.optimized.lefjoin.query")) {
                    long startTime = System.currentTimeMillis();
                    SQLQueryAPI.executeUpdate("ZDBUpdateActivityInvolvedEntriesInRelatedModulesOpti", new Object[][]{{"PARENTTABLEID", tableToBeUpdated}, {"CHILDTABLEID", tableToTakeIds}, {"PARENTUPDATECOLID", columnToBeUpdated}, {"PARENTLOOKUPCOLID", compareColumnName}, {"CHILDLOOKUPCOLID", columnToTakeIds}}, ConnectorUtil.getKillableRptSQLAdapter("conn.newzohocrm.updateActivityEntryInRelatedModules", req));
                    long endTime = System.currentTimeMillis();
                    ConnectorUtil.printDurationWithRangeForOptimization("leftjoinopti", startTime, endTime);
                    ConnectorUtil.printIndexStatusOfParentChildAndCreateIfNeeded(tableToBeUpdated, tableToTakeIds, compareColumnName, columnToTakeIds);
                } else {
                    long startTime = System.currentTimeMillis();
                    SQLQueryAPI.executeUpdate("ZDBUpdateActivityInvolvedEntriesInRelatedModules", new Object[][]{{"PARENTTABLEID", tableToBeUpdated}, {"CHILDTABLEID", tableToTakeIds}, {"PARENTUPDATECOLID", columnToBeUpdated}, {"PARENTLOOKUPCOLID", compareColumnName}, {"CHILDLOOKUPCOLID", columnToTakeIds}}, ConnectorUtil.getKillableRptSQLAdapter("conn.newzohocrm.updateActivityEntryInRelatedModules", req));
                    long endTime = System.currentTimeMillis();
                    ConnectorUtil.printDurationWithRangeForOptimization("leftjoinold", startTime, endTime);
                }
            } catch (ZDBSQLException ex) {
                throw new ZDBException(ConnectorErrorCodes.CONN_QUERYKILLED_EXCEPTION, new Object[]{req.getZUID(),"conn.newzohocrm.updateActivityEntryInRelatedModules"}, ex, new Object[0]);
            }
        }

private String getPhysicalTableNameForModule(String moduleId) throws Exception {
    // Slot 2 of the module details is the object id. A null id gives null; otherwise the table
    // name is slot 0 of the view details.
    Long objId = (Long) this.dbInfo.getModDetsArr(moduleId)[2];
    if(objId == null){
        return null;
    }
    ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
    return (String) vc.viewDet[0];
}

private String getColNameFromDispNameForModule(String moduleId, String colName) throws Exception {
    Long objId = (Long) this.dbInfo.getModDetsArr(moduleId)[2];
    ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
    // The display-name lookup is case-insensitive through the lower-cased map. Slot 1 holds the
    // column name, and null is returned when the name is absent.
    if (vc.allViewColLCaseDispNameMap.containsKey(colName.toLowerCase())) {
        Object[] viewColDet = (Object[]) vc.allViewColLCaseDispNameMap.get(colName.toLowerCase());
        return (String) viewColDet[1];
    }
    return null;
}

    public boolean isActivitiesModuleAdded() {
        // Returns true as soon as one activity module is syncing.
        boolean isAct = false;
        for (String mod : ACTIVITIES_MODULES) {
            isAct = isAct | isModuleSyncing(mod);
            if (isAct) {
                return isAct;
            }
        }
        return false;
    }

    public boolean isInventoryModulesAdded() {
        // Returns true as soon as one inventory module from INVENTORY_REL_MODULES_MAP is syncing.
        boolean isAct = false;
        for (String mod : INVENTORY_REL_MODULES_MAP.keySet()) {
            isAct = isAct | isModuleSyncing(mod);
            if (isAct) {
                return isAct;
            }
        }
        return false;
    }
        
    public boolean isModuleSyncing(String mod) {
        // Syncing means selected, with a module row, and a status of 100 or above other than 400:
        // 120 and 300 qualify, 50 and 400 do not.
        if (dbInfo.getSelModList().contains(mod) && dbInfo.getModDetsArr(mod) != null) {
            int status = (int) dbInfo.getModDetsArr(mod)[1];
            return status >= 100 && status != 400;
        }
        return false;
    }
        
    public void updateProducNameInLineItems() throws Exception {
        // Copies the product name into each syncing inventory module. The product id column is
        // joined to the module's Product_Name lookup column, and the value is written into its
        // Product_Name.Product_Name column.
        if (!isModuleSyncing("Products")) {
            return;
        }
        Long prdObjId = (Long) this.dbInfo.getModDetsArr("Products")[2];
        ViewConfig prdVC = ZDBCacheAPI.getConfig(prdObjId, req);
        String dispName = (String) ZRZohoCRMUtil.getZDBCRMColumnDet("Product_Name",prdVC);
        if(dispName != null){
            String prdNameCol = dispName;
            String prdIdColName = (String) ((Object[])prdVC.allViewColLCaseDispNameMap.get("id"))[1];
            for (String invModule : INVENTORY_REL_MODULES_MAP.keySet()) {
                if (!isModuleSyncing(invModule)) {
                    continue;
                }
                Long invModObjId = (Long) this.dbInfo.getModDetsArr(invModule)[2];
                ViewConfig invVC = ZDBCacheAPI.getConfig(invModObjId, req);
                String prdIdColNameInInv = (String) ZRZohoCRMUtil.getZDBCRMColumnDet("Product_Name",invVC);
                String prdNameColInInv = (String) ZRZohoCRMUtil.getZDBCRMColumnDet("Product_Name.Product_Name",invVC);

                if (prdIdColNameInInv != null && prdNameColInInv != null) {
                    ConnectorUtil.updateExtraColDetInfo(req, prdVC.getTableName(), invVC.getTableName(), prdNameCol, prdNameColInInv, prdIdColName, prdIdColNameInInv, "", "conn.opcrm.updateProducNameInLineItems");
                }
            }
        }
    }

    public void updateCampaignMemberNames() throws Exception {
        // Copies Campaign_Name into both campaign member tables, joining the Campaigns id to each
        // table's Campaign_Name lookup and writing into Campaign_Name.Campaign_Name.
        if (!isModuleSyncing("Campaigns")) {
            return;
        }
        Long modObjId = (Long) this.dbInfo.getModDetsArr("Campaigns")[2];
        ViewConfig modVC = ZDBCacheAPI.getConfig(modObjId, req);
        String dispName = (String) ZRZohoCRMUtil.getZDBCRMColumnDet("Campaign_Name",modVC);

        if(dispName != null){
            String prdNameCol = dispName;
            String prdIdColName = (String) ((Object[])modVC.allViewColLCaseDispNameMap.get("id"))[1];
            String[] campRelModules = new String[]{"Campaign_Leads_Members","Campaign_Contacts_Members"};
            for (String relMods : campRelModules) {
                if (!isModuleSyncing(relMods)) {
                    continue;
                }
                Long relModObjId  = (Long) this.dbInfo.getModDetsArr(relMods)[2];
                ViewConfig invVC  = ZDBCacheAPI.getConfig(relModObjId, req);
                String campaignIdStr = (String) ZRZohoCRMUtil.getZDBCRMColumnDet("Campaign_Name",invVC);
                String campaignNameStr = (String) ZRZohoCRMUtil.getZDBCRMColumnDet("Campaign_Name.Campaign_Name",invVC);
                String prdIdColNameInInv = campaignIdStr;
                String prdNameColInInv = campaignNameStr;
                if (prdIdColNameInInv != null && prdNameColInInv != null) {
                    ConnectorUtil.updateExtraColDetInfo(req, modVC.getTableName(), invVC.getTableName(), prdNameCol, prdNameColInInv, prdIdColName, prdIdColNameInInv, "", "conn.opcrm.updateCampaignMemberNames");
                }
            }
        }
    }
    
    public void updateLeadNamesInMembers() throws Exception {
        // Copies lead first and last names into the lead member table's "lead first name" and
        // "lead last name" columns, matched through its Lead_Name lookup. A name column missing in
        // Leads is skipped.
        if (!isModuleSyncing("Leads")) {
            return;
        }
        Long modObjId = (Long) this.dbInfo.getModDetsArr("Leads")[2];
        ViewConfig modVC = ZDBCacheAPI.getConfig(modObjId, req);
        String fName = (String) ZRZohoCRMUtil.getZDBCRMColumnDet("First_Name",modVC);
        String lName = (String) ZRZohoCRMUtil.getZDBCRMColumnDet("Last_Name",modVC);
        String[] leadNames = new String[]{fName,lName};
        
        for (String name : leadNames) {
            if (name != null) {
                String prdNameCol = name;
                String prdIdColName = (String) ((Object[]) modVC.allViewColLCaseDispNameMap.get("id"))[1];
                if (isModuleSyncing("Campaign_Leads_Members")) {
                    Long relModObjId  = (Long) this.dbInfo.getModDetsArr("Campaign_Leads_Members")[2];
                    ViewConfig invVC  = ZDBCacheAPI.getConfig(relModObjId, req);
                    String leadIdDispName = (String) ZRZohoCRMUtil.getZDBCRMColumnDet("Lead_Name",invVC);
                    String prdIdColNameInInv = leadIdDispName;
                    String str = name.equals(fName) ? "lead first name" : "lead last name";
                    String prdNameColInInv = invVC.allViewColLCaseDispNameMap.get(str) != null ? (String) ((Object[])invVC.allViewColLCaseDispNameMap.get(str))[1] : null;
                    if (prdIdColNameInInv != null && prdNameColInInv != null) {
                        ConnectorUtil.updateExtraColDetInfo(req, modVC.getTableName(), invVC.getTableName(), prdNameCol, prdNameColInInv, prdIdColName, prdIdColNameInInv, "", "conn.opcrm.updateLeadNamesInMembers");
                    }
                }
            }
        }
       
    }
   
    public void updateContactNamesInMembers() throws Exception {
        if (!isModuleSyncing("Contacts")) {
            return;
        }
        Long modObjId = (Long) this.dbInfo.getModDetsArr("Contacts")[2];
        ViewConfig modVC = ZDBCacheAPI.getConfig(modObjId, req);
        String dispName = (String) ZRZohoCRMUtil.getZDBCRMColumnDet("Full_Name",modVC);
        if(dispName != null) {
            String prdNameCol = dispName;
            String prdIdColName = (String) ((Object[]) modVC.allViewColLCaseDispNameMap.get("id"))[1];
            if (isModuleSyncing("Campaign_Contacts_Members")) {
                Long relModObjId  = (Long) this.dbInfo.getModDetsArr("Campaign_Contacts_Members")[2];
                ViewConfig invVC  = ZDBCacheAPI.getConfig(relModObjId, req);
                String contactIdCol = (String) ZRZohoCRMUtil.getZDBCRMColumnDet("Contact_Name",invVC);
                String prdIdColNameInInv = contactIdCol;
                String prdNameColInInv = invVC.allViewColLCaseDispNameMap.get("contact name") != null ? (String) ((Object[])invVC.allViewColLCaseDispNameMap.get("contact name"))[1] : null;
                if (prdIdColNameInInv != null && prdNameColInInv != null) {
                    ConnectorUtil.updateExtraColDetInfo(req, modVC.getTableName(), invVC.getTableName(), prdNameCol, prdNameColInInv, prdIdColName, prdIdColNameInInv, "", "conn.opcrm.updateContactNamesInMembers");
                }
            }
        }
    }

    public void updateLeadActiveStatusInMemTbl() throws Exception {
        
        // Runs only outside on-premise, and needs both the lead member module and Leads syncing.
        // It sets "is lead active?" in the member table through the same update helper, matching
        // its "lead id" column to the Leads Id column.
        if(ZDBUtil.IS_ONPREMISE_BUILD){
            return;
        }
        if (!isModuleSyncing("Campaign_Leads_Members") || !isModuleSyncing("Leads")) {
            return;
        }
        String colName = "is lead active?";
        String isLeadActive = getColNameFromDispNameForModule("Campaign_Leads_Members",colName);
        String leadMemStatusTbl = getPhysicalTableNameForModule("Campaign_Leads_Members");
        String relIdColName = getColNameFromDispNameForModule("Campaign_Leads_Members","lead id");
        String tableName = getPhysicalTableNameForModule("Leads");
        String idColName = getColNameFromDispNameForModule("Leads","Id");
        
        if (isLeadActive != null && leadMemStatusTbl != null && relIdColName != null && tableName != null && idColName != null) {
            updateActivityEntryInRelatedModules(req, leadMemStatusTbl, isLeadActive, tableName, idColName, relIdColName);
        }
    }

    public void updateDisplayName() throws Exception {
        String usrTbl = null;
        String modTbl = null;
        String usrIdCol = null;
        String modOwnerIdCol = null;
        String modOwnerCol = null;
        String usrFNameCol = null;
        String usrLNameCol = null;
        // name_format is mapped through CRM_DISPLAY_FORMAT; 1 selects the first-last query and any
        // other value the last-first query.
        String currFormat = currentUserInfo.getString("name_format");
        Integer format = CRM_DISPLAY_FORMAT.get(currFormat);
        Long userObjId = (Long) this.dbInfo.getModDetsArr("users")[2];
        if(userObjId == null){
            return;
        }
        ViewConfig usrVC = ZDBCacheAPI.getConfig(userObjId, req);
        boolean isFullNameAvl = ZRZohoCRMUtil.getZDBCRMColumnDet("full_name",usrVC) != null;
        // When the users table has full_name, owner names are copied from it directly.
        if (isFullNameAvl) {
            updateDisplayNameNewFlow();
        } else {
            usrTbl = (String) usrVC.viewDet[0];
            usrIdCol = (String) ZRZohoCRMUtil.getZDBCRMColumnDet("Id",usrVC);
            usrFNameCol = (String) ZRZohoCRMUtil.getZDBCRMColumnDet("first_name",usrVC);
            usrLNameCol = (String) ZRZohoCRMUtil.getZDBCRMColumnDet("last_name",usrVC);
            for (String moduleId : this.dbInfo.getRunningModsList()) {
                JSONObject usrModDets = usrModInfo.get(moduleId);
                String generatedType = usrModDets.has("generated_type") ? usrModDets.getString("generated_type") : "";
                // A module is processed when it is syncing or its generated_type is sysdef.
                if (!isModuleSyncing(moduleId) && !generatedType.equals("sysdef")) {
                    continue;
                }
                long objId = (Long) this.dbInfo.getModDetsArr(moduleId)[2];
                ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
                modTbl = (String) vc.viewDet[0];
                // Only modules with both Owner and Owner.full_name columns get the owner name
                // rewritten, and only when the users table has both name columns.
                if (ZRZohoCRMUtil.getZDBCRMColumnDet("Owner.full_name",vc) == null) {
                    continue;
                }
                modOwnerCol = (String) ZRZohoCRMUtil.getZDBCRMColumnDet("Owner.full_name",vc);
                modOwnerIdCol = (String) ZRZohoCRMUtil.getZDBCRMColumnDet("Owner",vc);
                if (modOwnerIdCol != null && modOwnerCol != null) {
                    if (usrFNameCol != null && usrLNameCol != null) {
                        String formatQry = format == 1 ? "ZDBUpdFirstLastNameFrmtOpti" : "ZDBUpdLastFirstNameFrmtOpti";
                        if(ZDBGlobalSettings.isNewImplmn(req.getZUID(), "conn.userfirstlastname.update.optimised")){
                            formatQry = format == 1 ? "ZDBUpdFirstLastNameFrmtOpti" : "ZDBUpdLastFirstNameFrmtOpti";
                        }
                        String sql = SQLQueryAPI.getSQLString(formatQry, new Object[][]{{"USERTABLE", usrTbl}, {"MODULETABLE", modTbl}, {"USERIDCOL", usrIdCol}, {"MODOWNERIDCOL", modOwnerIdCol}, {"MODOWNERCOL", modOwnerCol}, {"USERFNAMECOL", usrFNameCol}, {"USERLNAMECOL", usrLNameCol}});
                        try {
                            SQLQueryAPI.executeUpdate(sql, ConnectorUtil.getKillableRptSQLAdapter("conn.newzohocrm.updateDisplayName", req));
                        } catch (ZDBSQLException e) {
                            throw new ZDBException(ConnectorErrorCodes.CONN_QUERYKILLED_EXCEPTION,new Object[]{req.getZUID(),"conn.newzohocrm.updateDisplayName"},e, new Object[0]);
                        }
                    }
                }
            }
        }
    }
    
    public void updateDisplayNameNewFlow() throws Exception {
        // Copies the users table's full_name into each module's Owner.full_name column, matching
        // the Owner id against the users Id column. Modules are chosen by the same
        // syncing-or-sysdef rule.
        String usrTbl = null;
        String modTbl = null;
        String usrIdCol = null;
        String modOwnerIdCol = null;
        String modOwnerCol = null;
        String usrIdFullName = null;
        Long userObjId = (Long) this.dbInfo.getModDetsArr("users")[2];
        if (userObjId == null) {
            return;
        }
        ViewConfig usrVC = ZDBCacheAPI.getConfig(userObjId, req);
        usrTbl = (String) usrVC.viewDet[0];
        usrIdCol = (String) ZRZohoCRMUtil.getZDBCRMColumnDet("Id", usrVC);
        usrIdFullName = (String) ZRZohoCRMUtil.getZDBCRMColumnDet("full_name", usrVC);
        for (String moduleId : this.dbInfo.getRunningModsList()) {
            JSONObject usrModDets = usrModInfo.get(moduleId);
            String generatedType = usrModDets.has("generated_type") ? usrModDets.getString("generated_type") : "";
            if (!isModuleSyncing(moduleId) && !generatedType.equals("sysdef")) {
                continue;
            }
            long objId = (Long) this.dbInfo.getModDetsArr(moduleId)[2];
            ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
            modTbl = (String) vc.viewDet[0];
            if (ZRZohoCRMUtil.getZDBCRMColumnDet("Owner.full_name", vc) == null || ZRZohoCRMUtil.getZDBCRMColumnDet("Owner", vc) == null) {
                continue;
            }
            modOwnerCol = (String) ZRZohoCRMUtil.getZDBCRMColumnDet("Owner.full_name", vc);
            modOwnerIdCol = (String) ZRZohoCRMUtil.getZDBCRMColumnDet("Owner", vc);
            ConnectorUtil.updateExtraColDetInfo(req, usrTbl, modTbl, usrIdFullName, modOwnerCol, usrIdCol, modOwnerIdCol, "", "conn.crm.updateDisplayNameNewFlow");
        }
    }
    
    public String getClientName() {
       return dbInfo.getClientName();
    }
}
