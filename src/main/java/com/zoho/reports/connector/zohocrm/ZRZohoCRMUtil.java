/*
 * Builds the CRM connector's catalogue of modules and fields and wraps the CRM calls the connector
 * needs. A static initializer compiles four SQL update templates, freezes a map from CRM type
 * names to column types, and runs initialize, which turns the configured module and field
 * definitions into MODULEDETAILS. getModuleAndFieldsDets merges that map with the live module and
 * field lists fetched through ZRZohoCRMConnectionUtil, and getModuleAndFieldsDetsForUI then nests
 * sub modules under their parents. The other methods read org, license and user details, write
 * sync bookkeeping rows, page deleted-record ids into CSV files, reorder deal stages and rewrite
 * the forecast formula, and obtain OAuth tokens and scopes.
 */
package com.zoho.reports.connector.zohocrm;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.dfs.DFSUtil;
import com.adventnet.zoho.db.domain.ZRClientPortalAPI;
import com.adventnet.zoho.db.integ.IntegrationAPIAction;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.formula.ZDBCustomFormula;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.za.ZAErrorCodes;
import com.adventnet.zoho.za.customsort.edit.ZACustomSortAPI;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.TemplateAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionOption;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.reports.connector.ConnectorCommonInfo;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.JSONDefaultLoader;
import com.zoho.reports.connector.TargetURL;
import com.zoho.reports.connector.ZRConnectionUtil;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.zplatform.SolutionUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.apache.commons.csv.CSVPrinter;
import org.json.JSONArray;
import org.json.JSONObject;

public class ZRZohoCRMUtil implements ZRZohoCRMConstants, ZDBMetaDataConstants {

    private static final Logger LOGGER = Logger.getLogger(ZRZohoCRMUtil.class.getName());
    /**
     * Keyed by module API name and filled only by initialize. Each value is a fixed-position
     * array: 0 module id, 1 display name, 2 edition, 3 fetchFields flag, 4 parent module, 5
     * isSubMod, 6 primary-key display names, 7 the configured field JSONArray, 8 the module
     * JSONObject. Readers index these positions directly, so the order must not change. Because
     * the static initializer fills the map before any caller can use the class, the map is already
     * populated on first use.
     */
    public static final Map<String, Object[]> MODULEDETAILS = new HashMap<String, Object[]>();

    /**
     * Map of CRM data type names to Zoho Reports column type ids.
     */
    public static Map<String, Long> crm_datatype_mapping = new HashMap<String, Long>();

    /**
     * Compiled SET/WHERE fragment. It sets a column to a value only on rows whose entity column
     * equals one entity value and to NULL on all other rows. The WHERE part limits the update to
     * rows whose column is null or differs from that result, so rows that already match are not
     * rewritten.
     */
    public static final Object[] ENTITY_UPDATE_FORMAT;
    /**
     * Same update as ENTITY_UPDATE_FORMAT, written with CASE WHEN instead of the if() function.
     * CASE WHEN is standard SQL, so this form does not depend on a dialect that supplies if().
     */
    public static final Object[] ENTITY_UPDATE_FORMAT_BOTH_MYSQL_PGSQL;
    /**
     * Deals variant of the entity update: the value is kept when the entity column equals either
     * ENTITY_VAL or ENTITY_VAL1.
     */
    public static final Object[] ENTITY_UPDATE_FORMAT_DEALS;
    /**
     * CASE WHEN form of the two-value deals update.
     */
    public static final Object[] ENTITY_UPDATE_FORMAT_BOTH_MYSQL_PGSQL_DEALS;

    static {
        // The templates are compiled once here. A format error surfaces from parse as a
        // ZDBException, which fails class initialization, so no method of this class could then be
        // used.
        ENTITY_UPDATE_FORMAT = parse("${COL_TO_BE_UPDATED:STRING}=if(${ENTITY_COL_NAME:STRING}='${ENTITY_VAL:STRING}',${VAL_TO_BE_UPDATED:STRING},NULL) where (${COL_TO_BE_UPDATED:STRING} is null or ${COL_TO_BE_UPDATED:STRING}!=if(${ENTITY_COL_NAME:STRING}='${ENTITY_VAL:STRING}',${VAL_TO_BE_UPDATED:STRING},NULL))");
        ENTITY_UPDATE_FORMAT_BOTH_MYSQL_PGSQL = parse("${COL_TO_BE_UPDATED:STRING}=(case when ${ENTITY_COL_NAME:STRING}='${ENTITY_VAL:STRING}' then ${VAL_TO_BE_UPDATED:STRING} else NULL end) where (${COL_TO_BE_UPDATED:STRING} is null or ${COL_TO_BE_UPDATED:STRING}!=(case when ${ENTITY_COL_NAME:STRING}='${ENTITY_VAL:STRING}' then ${VAL_TO_BE_UPDATED:STRING} else NULL end))");
        ENTITY_UPDATE_FORMAT_DEALS = parse("${COL_TO_BE_UPDATED:STRING}=if(${ENTITY_COL_NAME:STRING}='${ENTITY_VAL:STRING}' or ${ENTITY_COL_NAME:STRING}='${ENTITY_VAL1:STRING}',${VAL_TO_BE_UPDATED:STRING},NULL) where (${COL_TO_BE_UPDATED:STRING} is null or ${COL_TO_BE_UPDATED:STRING}!=if(${ENTITY_COL_NAME:STRING}='${ENTITY_VAL:STRING}' or ${ENTITY_COL_NAME:STRING}='${ENTITY_VAL1:STRING}',${VAL_TO_BE_UPDATED:STRING},NULL))");
        ENTITY_UPDATE_FORMAT_BOTH_MYSQL_PGSQL_DEALS = parse("${COL_TO_BE_UPDATED:STRING}=(case when ${ENTITY_COL_NAME:STRING}='${ENTITY_VAL:STRING}' or ${ENTITY_COL_NAME:STRING}='${ENTITY_VAL1:STRING}' then ${VAL_TO_BE_UPDATED:STRING} else NULL end) where (${COL_TO_BE_UPDATED:STRING} is null or ${COL_TO_BE_UPDATED:STRING}!=(case when ${ENTITY_COL_NAME:STRING}='${ENTITY_VAL:STRING}' or ${ENTITY_COL_NAME:STRING}='${ENTITY_VAL1:STRING}' then ${VAL_TO_BE_UPDATED:STRING} else NULL end))");

        // Built as a mutable local map and published only after it is complete, so readers of
        // crm_datatype_mapping never see it half filled.
        Map<String, Long> CRM_DATA_TYPE_UNM_MAP = new HashMap<String, Long>();
        CRM_DATA_TYPE_UNM_MAP.put("ownerlookup", NUMBER);
        CRM_DATA_TYPE_UNM_MAP.put("lookup", NUMBER);
        CRM_DATA_TYPE_UNM_MAP.put("website", URL);
        CRM_DATA_TYPE_UNM_MAP.put("textarea", MULTI_LINE);
        CRM_DATA_TYPE_UNM_MAP.put("datetime", DATE_AS_DATE);
        CRM_DATA_TYPE_UNM_MAP.put("text", PLAINTEXT);
        CRM_DATA_TYPE_UNM_MAP.put("currency", CURRENCY);
        CRM_DATA_TYPE_UNM_MAP.put("bigint", NUMBER);
        CRM_DATA_TYPE_UNM_MAP.put("picklist", PLAINTEXT);
        CRM_DATA_TYPE_UNM_MAP.put("multiselectpicklist", MULTI_LINE);
        CRM_DATA_TYPE_UNM_MAP.put("boolean", BOOLEAN);
        CRM_DATA_TYPE_UNM_MAP.put("double", DECIMAL_NUMBER);
        CRM_DATA_TYPE_UNM_MAP.put("autonumber", PLAINTEXT);
        CRM_DATA_TYPE_UNM_MAP.put("phone", PLAINTEXT);
        CRM_DATA_TYPE_UNM_MAP.put("integer", NUMBER);
        CRM_DATA_TYPE_UNM_MAP.put("date", DATE_AS_DATE);
        CRM_DATA_TYPE_UNM_MAP.put("email", PLAINTEXT);
        CRM_DATA_TYPE_UNM_MAP.put("rrule", PLAINTEXT);
        CRM_DATA_TYPE_UNM_MAP.put("alarm", PLAINTEXT);
        CRM_DATA_TYPE_UNM_MAP.put("userlookup", NUMBER);
        CRM_DATA_TYPE_UNM_MAP.put("consent_lookup", NUMBER);
        CRM_DATA_TYPE_UNM_MAP.put("linetax", PLAINTEXT);
        crm_datatype_mapping = Collections.unmodifiableMap(CRM_DATA_TYPE_UNM_MAP);

        // Must run after the maps above are set. It fills MODULEDETAILS from the connector's
        // configuration before any public method can read it.
        initialize();
    }

    /**
     * Compiles a ${NAME:TYPE} template with TemplateAPI's simple pattern. Any failure is rethrown
     * as a ZDBException carrying WRONG_QUERY_FORMAT and the offending format string.
     */
    public static final Object[] parse(String format) {
        try {
            return TemplateAPI.getCompiledInfo(format, TemplateAPI.SIMPLE_PATTERN);
        } catch (Exception e) {
            throw new ZDBException(ZAErrorCodes.WRONG_QUERY_FORMAT, null, e, new Object[]{format});
        }
    }

    /**
     * For each configured module, reads the module attributes and its configured fields and turns
     * them into the JSON shapes that the CRM metadata API returns. This lets
     * getModuleAndFieldsDets treat configured and live modules alike. All exceptions are logged
     * and swallowed. For example, if a module has no entry in the field map, the loop stops at
     * that module and later modules never reach MODULEDETAILS, while earlier ones stay loaded.
     */
    public static void initialize() {
        ConnectorCommonInfo crmCommonInfo = ZRZohoCRMCommonInfo.getInstance();
        String serviceName = ConnectorService.ZOHOCRM.getService();
        LinkedHashMap<String, JSONDefaultLoader.Module> modlist = crmCommonInfo.getModuleDetails(serviceName);
        LinkedHashMap<String, LinkedHashMap<String, JSONDefaultLoader.Field>> fldList = crmCommonInfo.getModVsFldDet(serviceName);

        try {
            for (Map.Entry<String, JSONDefaultLoader.Module> entry : modlist.entrySet()) {
                String modId = entry.getKey();
                JSONDefaultLoader.Module element = entry.getValue();
                String generatedType = element.getStringVal("edition");
                String isSubMod = element.getStringVal("isSubMod");
                String criteria = element.getStringVal("criteria");
                String fetchFields = element.getStringVal("fetchFields");
                String displayName = element.getStringVal("displayName");
                String parentModule = element.getStringVal("parentModule");
                String deleteModule = element.getStringVal("deleteNode");
                String fetchPermanentDelRecs = element.getStringVal("includeArchived");
                String deleteCol = element.getStringVal("pKColName");
                String isDefault = element.getStringVal("isDefault");
                String subMod = element.getStringVal("subModule");
                String delWithBaseModData = element.getStringVal("deleteEvent");
                // Looked up by the same module id, so the field map must contain every module id
                // that appears in the module map.
                LinkedHashMap<String, JSONDefaultLoader.Field> fieldList = fldList.get(modId);
                JSONArray fieldArr = new JSONArray();
                ArrayList<String> pkFieldList = new ArrayList<>();
                for (Map.Entry<String, JSONDefaultLoader.Field> fieldEntry : fieldList.entrySet()) {
                    JSONDefaultLoader.Field nodeMap = fieldEntry.getValue();
                    String fieldId = fieldEntry.getKey();
                    String dispName = nodeMap.getStringVal("displayName") != null ? nodeMap.getStringVal("displayName") : null;
                    String dataType = nodeMap.getStringVal("serviceDataType") != null ? nodeMap.getStringVal("serviceDataType") : null;
                    String addField = nodeMap.getStringVal("isSystemField") != null ? nodeMap.getStringVal("isSystemField") : null;
                    // With a false default, a missing isPk or isHidden attribute counts as false.
                    boolean isPk = nodeMap.getBooleanVal("isPk", false) ? nodeMap.getBooleanVal("isPk", false) : false;
                    boolean isHidden = nodeMap.getBooleanVal("isHidden", false) ? nodeMap.getBooleanVal("isHidden", false) : false;
                    String parentMod = nodeMap.getStringVal("parentTable") != null ? nodeMap.getStringVal("parentTable") : null;
                    // Primary-key columns are collected by display name, not by API name.
                    if (isPk) {
                        pkFieldList.add(dispName);
                    }
                    JSONObject field = new JSONObject();
                    field.put("api_name", fieldId);
                    if (dispName != null) {
                        field.put("field_label", dispName);
                    }
                    // Every configured field starts as a default, selected and mandatory field.
                    // The hidden-field branch below then overrides these settings.
                    field.put("isdefaultfield", true);
                    if (dataType != null) {
                        field.put("data_type", dataType);
                    }
                    field.put("isSelected", true);
                    field.put("isMandatory", true);
                    field.put("isHidden", isHidden);
                    if (addField != null) {
                        field.put("addField", true);
                    }
                    // A hidden field is kept in the list but is neither selected nor mandatory. It
                    // is flagged addField, which later lets getModuleAndFieldsDets append it even
                    // when the live API does not return it.
                    if (isHidden) {
                        field.put("isSelected", false);
                        field.put("isMandatory", false);
                        field.put("addField", true);
                    }
                    if (parentMod != null) {
                        field.put("parentModule", parentMod);
                    }
                    fieldArr.put(field);
                }
                // A module whose fields mark no primary key falls back to a single key named "Id".
                if (pkFieldList.isEmpty()) {
                    pkFieldList.add("Id");
                }
                String[] pkIdsArr = (String[]) pkFieldList.toArray(new String[pkFieldList.size()]);
                JSONObject modJson = new JSONObject();
                modJson.put("module_name", modId);
                // The plural and singular labels are written only for a non-empty display name.
                // Otherwise getModuleAndFieldsDets falls back to the module id as the display
                // label.
                if (displayName != null && !displayName.equals("")) {
                    modJson.put("plural_label", displayName);
                    modJson.put("singular_label", displayName);
                }
                modJson.put("isSubMod", isSubMod);
                if (criteria != null && !criteria.equals("")) {
                    modJson.put("criteria", criteria);
                }
                modJson.put("parent_module_name", parentModule);
                modJson.put("api_name", modId);
                modJson.put("generated_type", generatedType);
                modJson.put("deleteModule", deleteModule);
                modJson.put("fetchPermanentDelRecs", fetchPermanentDelRecs);
                modJson.put("deleteCol", deleteCol);
                modJson.put("isDefault", isDefault);
                modJson.put("delWithBaseModData", delWithBaseModData);
                modJson.put("subMod", subMod);
                // Modules of edition sysdef, and the users module, get id -1. These are the
                // modules that getModuleAndFieldsDets may append when the live module list lacks
                // them.
                if ((generatedType != null && generatedType.equals("sysdef")) || modId.equals("users")) {
                    modJson.put("id", -1l);
                }
                modJson.put("fields", fieldArr);
                // The array positions written here are the ones the comment on MODULEDETAILS
                // lists. Index 7 and index 8 hold the same fieldArr object, so changes made
                // through one are visible through the other.
                MODULEDETAILS.put(modId, new Object[]{modId, displayName, generatedType, fetchFields, parentModule, isSubMod, pkIdsArr, fieldArr, modJson});
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while initialize : {0}", e);
        }
    }

    /**
     * Takes the id from the first org in the org details response and returns null when the org
     * array is empty. A response without an org key throws a JSONException.
     */
    public static Long getOrgId(ZDBRequest req) throws Exception {
        String resp = ZRZohoCRMConnectionUtil.getOrgDetails(req);
        JSONObject orgDet = new JSONObject(resp);
        JSONArray orgs = orgDet.getJSONArray("org");
        return orgs.length() > 0 ? orgs.getJSONObject(0).getLong("id") : null;
    }

    /**
     * Reads time_zone from the first org, following the same rules as getOrgId.
     */
    public static String getTimeZone(ZDBRequest req) throws Exception {
        String resp = ZRZohoCRMConnectionUtil.getOrgDetails(req);
        JSONObject orgDet = new JSONObject(resp);
        JSONArray orgs = orgDet.getJSONArray("org");
        return orgs.length() > 0 ? orgs.getJSONObject(0).getString("time_zone") : null;
    }

    /**
     * Reads currency_locale from the first org, following the same rules as getOrgId.
     */
    public static String getOrgCurrency(ZDBRequest req) throws Exception {
        String resp = ZRZohoCRMConnectionUtil.getOrgDetails(req);
        JSONObject orgDet = new JSONObject(resp);
        JSONArray orgs = orgDet.getJSONArray("org");
        return orgs.length() > 0 ? orgs.getJSONObject(0).getString("currency_locale") : null;
    }

    /**
     * Returns the CRM module list, reduced to the modules the connector can import and enriched
     * with the flags the setup screen uses. In edit mode the previously saved selections mark
     * modules and fields as selected. Configured modules are merged into the live list, and each
     * kept module gets its field list either from configuration or from the live fields API. Those
     * fields are then filtered by skip lists, visibility and privacy restrictions.
     */
    public static JSONObject getModuleAndFieldsDets(ZDBRequest req, Long connDBInfoId) throws Exception {
        // Only the exact parameter value "true" turns on edit mode. A missing parameter means a
        // fresh setup, and selFields stays null.
        boolean isEdit = req.getParam("ISEDIT") != null ? req.getParam("ISEDIT").equals("true") : false;
        HashMap<String, ArrayList<String>> selFields = null;
        if (isEdit) {
            // Loads the existing connection so its saved module-to-fields selection can be read.
            // Later lines only touch selFields when isEdit is true.
            ZRZohoCRMConnector conn = new ZRZohoCRMConnector(connDBInfoId, req, true);
            conn.initialize(req);
            selFields = conn.dbInfo.getSelModFieldsMap();
        }
        String str = ZRZohoCRMConnectionUtil.getModules(req);
        JSONObject json = new JSONObject(str);
        JSONArray procArr = new JSONArray();
        JSONArray modArr = json.getJSONArray("modules");
        /*  Module details from Conf is added */
        for (Map.Entry<String, Object[]> modDet : MODULEDETAILS.entrySet()) {
            String modId = modDet.getKey();
            Object[] dets = modDet.getValue();
            JSONObject modJson = (JSONObject) dets[8];
            LOGGER.log(Level.FINE, "getModuleAndFieldsDets: MODULEDETAILS {0} Dets - {1}", new Object[]{modId, modJson});
            boolean contains = false;
            for (int i = 0; i < modArr.length(); i++) {
                JSONObject mod = modArr.getJSONObject(i);
                String modName = mod.getString("api_name");
                // For a configured module that the live list also returns, configuration keys are
                // copied only where the live object has no such key, so values from the API win.
                if (!modName.equals(modId)) {
                    continue;
                }
                Iterator<String> keys = modJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (!mod.has(key)) {
                        mod.put(key, modJson.get(key));
                    }
                }
                contains = true;
                break;
            }
            // Reading the expression with Java precedence, a configured module is appended only
            // when all of these hold: the sysdef-skip flag is off, the module is missing from the
            // live list, and its edition is sysdef or it is the users module. Every other
            // configured module is either already merged or dropped.
            if (ZDBGlobalSettings.isNewImplmn(req.getZUID(), "conn.newzohocrm.sydefmodule.skipped") || contains || (dets[2] == null || !((String) dets[2]).equals("sysdef")) && !modId.equals("users")) {
                continue;
            }
            modArr.put(modJson);
        }
        String modInfoForLogs = "";
        for (int i = 0; i < modArr.length(); i++) {
            String singleModDet = "";
            JSONObject mod = modArr.getJSONObject(i);
             /*  module details*/
            String modName = mod.getString("api_name");
            singleModDet += "\n Module Info: apiName :: " + modName;
            String genereatedType = mod.has("generated_type") ? mod.getString("generated_type") : "";
            singleModDet += " -- genereatedType :: " + genereatedType;
            // A module counts as custom only when it is absent from MODULEDETAILS and its
            // generated_type is custom, linking, subform or picklisttracker. Configured modules
            // therefore never count as custom, whatever their type.
            boolean isCustom = !MODULEDETAILS.containsKey(modName) && ((genereatedType.equals("custom") || genereatedType.equals("linking") || genereatedType.equals("subform") || genereatedType.equals("picklisttracker")));
            singleModDet += " -- isCustom :: " + isCustom;
            mod.put("isCustom", isCustom);
            // In a fresh setup this is false for every module. In edit mode it reflects the saved
            // selection.
            mod.put("isSelected", isEdit && selFields.containsKey(modName));
            // isDefault is compared as the string "true", and the same value is written to both
            // isdefault and mandatory.
            boolean isDefault = mod.has("isDefault") ? mod.getString("isDefault").equals("true") : false;
            singleModDet += " -- isDefault :: " + isDefault;
            mod.put("isdefault", isDefault);
            mod.put("mandatory", isDefault);
            mod.put("name", modName);
            String displayLabel = mod.has("plural_label") ? mod.getString("plural_label") : modName;
            singleModDet += " -- displayLabel :: " + displayLabel;
            mod.put("displayLabel", displayLabel);
            boolean isZCRMSubFrmLinkingEnabled = ZDBGlobalSettings.isNewImplmn(req.getZUID(), "newzohocrm.subfrmlinking.enabled");
            String isSubMod = mod.has("isSubMod") ? mod.getString("isSubMod") : null;
            singleModDet += " -- isSubMod :: " + isSubMod;
            LOGGER.log(Level.INFO, "Module Name: {0} isSubMod {1}", new Object[]{modName, isSubMod});
            // A sub module that names parents in deleteModule (a comma-separated list) is kept
            // only if at least one of those parents appears in the module list. For example, "A,B"
            // with only B present keeps the module. A skipped module is also left out of the
            // module log text.
            if(isSubMod != null && !isSubMod.equals("")){
                String parentNode = mod.has("deleteModule") ? mod.getString("deleteModule") : null;
                LOGGER.log(Level.INFO, "Module Name: {0} parentNode {1}", new Object[]{modName, parentNode});
                if (parentNode != null) {
                    String[] parentMods = parentNode.split(",");
                    boolean contains = false;
                    for (String parentMod : parentMods) {
                        for (int k = 0; k < modArr.length(); k++) {
                            JSONObject modInfo = modArr.getJSONObject(k);
                            String moduleName = modInfo.getString("api_name");
                            LOGGER.log(Level.INFO, "Module Name: {0}", new Object[]{moduleName});
                            if (moduleName.equals(parentMod)) {
                                contains = true;
                                break;
                            }
                        }
                    }
                    if (!contains) {
                        continue;
                    }
                }
            }

            // Only configured modules and custom modules are processed. Linking, subform and
            // picklisttracker modules are added only when the subform-linking flag is on. Every
            // other module is left out of the result entirely.
            if (MODULEDETAILS.containsKey(modName) || genereatedType.equals("custom") || (isZCRMSubFrmLinkingEnabled && (genereatedType.equals("linking") || genereatedType.equals("subform") || genereatedType.equals("picklisttracker")))) {
                 /*   fields details */
                JSONArray fieldArr = null;
                // Fields come from configuration only for a configured module whose fetchFields
                // value is the string "false". Any other value, or null, means the live fields API
                // is called.
                boolean fetchFieldsFromConf = MODULEDETAILS.containsKey(modName) && MODULEDETAILS.get(modName)[3] != null && MODULEDETAILS.get(modName)[3].equals("false");
                String skipConfFieldsList = ZDBGlobalSettings.get("conn.newzohocrm.skip.fieldList.conf");
                // Module names listed in the global skip setting always use the live fields API,
                // even when configuration says otherwise.
                if (fetchFieldsFromConf && skipConfFieldsList != null && !skipConfFieldsList.equals("")) {
                    List skipListArr = new ArrayList(Arrays.asList(skipConfFieldsList.split(",")));
                    if (skipListArr.contains(modName)) {
                        fetchFieldsFromConf = false;
                    }
                }
                if (fetchFieldsFromConf) {
                    // Rebuilt from its string form, so the per-request changes below go to a fresh
                    // copy and not to the shared array in MODULEDETAILS.
                    fieldArr = new JSONArray(((JSONArray) MODULEDETAILS.get(modName)[7]).toString());
                } else {
                    String fieldDets = ZRZohoCRMConnectionUtil.getFields(req, modName);
                    JSONObject modDets = new JSONObject(fieldDets);
                    fieldArr = modDets.getJSONArray("fields");
                    // Merges the configured fields into the live list. A live field that shares an
                    // api_name with a configured field becomes default and mandatory. A configured
                    // field missing from the live list is appended only if it has addField true,
                    // as hidden configured fields do.
                    if (MODULEDETAILS.containsKey(modName)) {
                        JSONArray integDefDets = new JSONArray(((JSONArray) MODULEDETAILS.get(modName)[7]).toString());
                        for (int k = 0; k < integDefDets.length(); k++) {
                            JSONObject field = integDefDets.getJSONObject(k);
                            String fieldName = field.getString("api_name");
                            boolean contains = false;
                            for (int m = 0; m < fieldArr.length(); m++) {
                                JSONObject userField = fieldArr.getJSONObject(m);
                                String userFieldAPIName = userField.getString("api_name");
                                if (!userFieldAPIName.equals(fieldName)) {
                                    continue;
                                }
                                userField.put("isdefaultfield", true);
                                // isMandatory is stored as the string "true" here, whereas
                                // initialize stores the boolean true.
                                userField.put("isMandatory", "true");
                                fieldArr.put(m, userField);
                                contains = true;
                                break;
                            }
                            if (contains) {
                                continue;
                            }
                            field.put("isdefaultfield", true);
                            field.put("isMandatory", "true");
                            if (field.has("addField") && field.getBoolean("addField")) {
                                fieldArr.put(field);
                            }
                        }

                    }
                    // For custom modules, the Name, Owner, Modified_Time and Created_Time fields
                    // are forced to default and mandatory. The loop does not stop at the first
                    // match, so every match is changed.
                    if (isCustom) {
                        for (int m = 0; m < fieldArr.length(); m++) {
                            JSONObject userField = fieldArr.getJSONObject(m);
                            String userFieldAPIName = userField.getString("api_name");
                            if (!userFieldAPIName.equals("Name") && !userFieldAPIName.equals("Owner") && !userFieldAPIName.equals("Modified_Time") && !userFieldAPIName.equals("Created_Time")) {
                                continue;
                            }
                            userField.put("isdefaultfield", true);
                            userField.put("isMandatory", "true");
                            fieldArr.put(m, userField);
                        }
                        // A picklisttracker module first gets Modified_Time as its criteria. The
                        // field loop below replaces this with the collected time fields.
                        if (genereatedType.contentEquals("picklisttracker")) {
                            mod.put("criteria", "Modified_Time");
                        }
                        // Subform and picklisttracker modules must carry a parent_module object in
                        // the live response, or getJSONObject throws. A subform is deleted
                        // together with its parent's data, keyed on the Parent_Id column. Both
                        // kinds record the parent in parent_module_ui, which
                        // getModuleAndFieldsDetsForUI uses to nest them.
                        if (genereatedType.equals("subform") || genereatedType.equals("picklisttracker")) {
                            String parentMod = mod.getJSONObject("parent_module").getString("api_name");
                            singleModDet += " -- parentMod :: " + parentMod;
                            if (genereatedType.equals("subform")) {
                                mod.put("delWithBaseModData", true);
                                mod.put("deleteModule", parentMod);
                                mod.put("deleteCol", "Parent_Id");
                                mod.put("parent_module_name", "Parent_Id");
                                mod.put("parentModName", parentMod);
                            }
                            mod.put("parent_module_ui", parentMod);
                            mod.put("isSubMod", "true");

                        }
                    }
                }
                // Comma-separated global lists of field API names and data types to hide. An empty
                // or missing setting leaves the list empty, so nothing is skipped by it.
                String skipFieldsList = ZDBGlobalSettings.get("newzohocrm.fields.skiplist");
                ArrayList<String> skipListArr = new ArrayList<>();
                if (skipFieldsList != null && !skipFieldsList.equals("")) {
                    skipListArr = new ArrayList(Arrays.asList(skipFieldsList.split(",")));
                }
                String skipdataTypeList = ZDBGlobalSettings.get("newzohocrm.fields.skipdatatypelist");
                ArrayList<String> skipdataTypeListArr = new ArrayList<>();
                if (skipdataTypeList != null && !skipdataTypeList.equals("")) {
                    skipdataTypeListArr = new ArrayList<>(Arrays.asList(skipdataTypeList.split(",")));
                }
                JSONArray finalFieldArr = new JSONArray();
                String fieldStrForLogs = "";
                String criteria = "";
                // fieldArr.length() is read on every pass, so owner-name fields appended during
                // the loop are visited later in the same loop.
                for (int j = 0; j < fieldArr.length(); j++) {
                    String singleFieldStr = "\n Field details :: ";
                    JSONObject field = fieldArr.getJSONObject(j);
                    String apiName = field.getString("api_name");
                    // Builds a comma list of the Modified_Time and Last_Activity_Time API names in
                    // field order. For example, Modified_Time first and Last_Activity_Time later
                    // gives "Modified_Time,Last_Activity_Time". The list is built before any skip
                    // check, so a skipped field still counts.
                    criteria = !(!apiName.equals("Modified_Time") && !apiName.equals("Last_Activity_Time")) ? criteria.equals("") ? apiName : criteria + "," + apiName : criteria;
                    if ((genereatedType.equals("picklisttracker") || genereatedType.equals("subform")) && apiName.equals("Parent_Id")) {
                        field.put("isdefaultfield", true);
                        field.put("isMandatory", "true");
                    }
                    singleFieldStr += "apiName -- " + apiName;
                    String dispName = field.has("field_label") ? field.getString("field_label") : "--NOFIELD";
                    singleFieldStr += " :: dispName -- " + dispName;
                    // Keeps the CRM's own field id as crmid, or the API name when there is no id,
                    // and then replaces id with the API name. From here on the UI identifies
                    // fields by API name.
                    field.put("crmid", field.has("id") ? field.get("id") : apiName);
                    field.put("id", apiName);
                    field.put("displayLabel", dispName);
                    // The saved selection sets isSelected first. The privacy and HIPAA checks
                    // below can still force it back to false.
                    field.put("isSelected", isEdit && selFields.containsKey(modName) ? selFields.get(modName).contains(apiName) : false);
                    String dataType = field.has("data_type") ? field.getString("data_type") : "";
                    singleFieldStr += " :: dataType -- " + dataType;
                    Long uiType = field.has("ui_type") ? field.getLong("ui_type") : null;
                    singleFieldStr += " :: uiType -- " + uiType;
                    // When the new-version flag is on, a field whose visible is false is dropped.
                    // A field without visible counts as visible.
                    boolean versionV2Fields = ZDBGlobalSettings.isNewImplmn(req.getZUID(), "conn.newzohocrm.fields.newversion");
                    if (versionV2Fields) {
                        boolean visible = field.has("visible") ? field.getBoolean("visible") : true;
                        singleFieldStr += " :: visible -- " + visible;
                        if (!visible) {
                            continue;
                        }
                    }
                    // A field is dropped if its API name or data type is in a skip list, or if its
                    // ui_type is one of the three listed values.
                    if (skipListArr.contains(apiName) || skipdataTypeListArr.contains(dataType) || uiType != null && (uiType.equals(444L) || uiType.equals(445L) || uiType.equals(500L))) {
                        continue;
                    }
                    // The private info is used only when it is a JSON object. A JSON null or any
                    // other value counts as no private info.
                    JSONObject privateFieldInfo = field.has("private") && !field.get("private").equals(null) && ((field.get("private") instanceof JSONObject)) ? field.getJSONObject("private") : null;
                    singleFieldStr += " :: privateFieldInfo -- " + privateFieldInfo;
                    String orgPref = req.getAttribute("ZCRMORGPRIVPREF") != null ? req.getAttribute("ZCRMORGPRIVPREF").toString() : null;
                    // The preference comes from setGDPRCompliantPreference. With "HL", every
                    // private field becomes unselectable. With "H", only private fields of type
                    // High become unselectable. Fields without private info are unaffected.
                    if (orgPref != null && privateFieldInfo != null) {
                        if (orgPref.equals("HL")) {
                            field.put("disable_selection", true);
                            field.put("isSelected", false);
                        } else if (orgPref.equals("H") && privateFieldInfo.getString("type").equals("High")) {
                            field.put("disable_selection", true);
                            field.put("isSelected", false);
                        }
                    }
                    // When the HIPAA flag is on, a field whose hipaa_compliance object has
                    // restricted set to true cannot be selected.
                    if (ZDBGlobalSettings.isNewImplmn(req.getZUID(), "conn.newzohocrm.hipaa.enabled")) {
                        JSONObject hipaaObj = field.has("hipaa_compliance") && !field.isNull("hipaa_compliance") ? field.getJSONObject("hipaa_compliance") : null;
                        singleFieldStr += " :: hipaaObj -- " + hipaaObj;
                        if (hipaaObj != null && hipaaObj.has("restricted") && hipaaObj.getBoolean("restricted")) {
                            field.put("disable_selection", true);
                            field.put("isSelected", false);
                        }
                    }
                    String columnName = field.has("column_name") ? field.getString("column_name") : "";
                    singleFieldStr += " :: columnName -- " + columnName;
                    // For the field stored in column SMOWNERID, a synthetic text field is appended
                    // for the owner's full name. For example, label "Owner" and API name "Owner"
                    // give the label "Owner Name" and the API name "Owner.full_name". The new
                    // field has no column_name, so it does not add another field when the loop
                    // reaches it.
                    if (columnName.equals("SMOWNERID")) {
                        String ownerFieldObj = "{\"isSystemField\": \"true\",\"data_type\": \"TEXT\",\"field_label\": " + JSONObject.quote(dispName + " Name") + ",\"api_name\": " + JSONObject.quote(apiName + ".full_name") + ",\"addField\": true}";
                        JSONObject ownerField = new JSONObject(ownerFieldObj);
                        ownerField.put("isdefaultfield", true);
                        ownerField.put("isMandatory", "true");
                        fieldArr.put(ownerField);
                    }
                    finalFieldArr.put(field);
                    fieldStrForLogs += singleFieldStr;
                }
                // For picklisttracker modules this overwrites the earlier criteria with the
                // collected time fields. When neither time field is present, the criteria becomes
                // an empty string.
                if (genereatedType.equals("picklisttracker")) {
                    mod.put("criteria", criteria);
                }
                LOGGER.log(Level.SEVERE, "Module Name: {0} Fields: {1}", new Object[]{modName, fieldStrForLogs});
                mod.put("fields", finalFieldArr);
                procArr.put(mod);
            }
            modInfoForLogs += singleModDet;
        }
        LOGGER.log(Level.SEVERE, "Modules: {0}", new Object[]{modInfoForLogs});
        // Replaces the live module list with the processed one, so only modules that passed the
        // filters above are returned.
        json.put("modules", procArr);
        return json;
    }

    /**
     * Wraps getModuleAndFieldsDets for the setup screen. Subform and picklisttracker sub modules
     * are listed inside their parent's sub_modules array and not at the top level. Parents are
     * marked isParent true and the nested children isParent false.
     */
    public static JSONObject getModuleAndFieldsDetsForUI(ZDBRequest req, Long connDBInfoId) throws Exception {
        JSONObject modInfo = new JSONObject();
        JSONArray procArr = new JSONArray();
        // Only the Boolean attribute true fetches the org privacy preference. That must happen
        // before the module list is built, because the field filtering reads the attribute it
        // sets.
        boolean useTicket = req.getAttribute("USETICKET") != null ? req.getAttribute("USETICKET").equals(true) : false;
        if (useTicket) {
            setGDPRCompliantPreference(req);
        }
        JSONObject json = getModuleAndFieldsDets(req, connDBInfoId);
        JSONArray modArr = json.getJSONArray("modules");
        // Indexes modules by API name while keeping their order. If an API name repeats, the last
        // object is stored but the name keeps its first position.
        LinkedHashMap<String, JSONObject> modMap = new LinkedHashMap<>();
        for (int i = 0; i < modArr.length(); i++) {
            JSONObject obj = modArr.getJSONObject(i);
            String apiName = obj.getString("api_name");
            modMap.put(apiName, obj);
        }
        for (int i = 0; i < modArr.length(); i++) {
            JSONObject obj = modArr.getJSONObject(i);
            String apiName = obj.getString("api_name");
            String genereatedType = obj.has("generated_type") ? obj.getString("generated_type") : "";
            // Only live subform and picklisttracker modules (those not in MODULEDETAILS) are
            // attached here. Configured parents already carry their sub module list from
            // initialize.
            if (MODULEDETAILS.containsKey(apiName) || !((genereatedType.equals("subform") || genereatedType.contentEquals("picklisttracker")))) {
                continue;
            }
            // getString throws if parent_module_ui is missing. A parent that is not in the map is
            // ignored, and the module still stays hidden later because it is flagged as a sub
            // module.
            String parentModule = obj.getString("parent_module_ui");
            JSONObject parentObj = modMap.get(parentModule);
            if (parentObj != null) {
                String subMods = parentObj.has("subMod") ? parentObj.getString("subMod") : "";
                // Appends to the parent's comma list. For example, an existing "X" plus sub module
                // "Y" becomes "X,Y".
                subMods = subMods.equals("") ? apiName : subMods + "," + apiName;
                parentObj.put("subMod", subMods);
            }
        }
        for (Map.Entry<String, JSONObject> entry : modMap.entrySet()) {
            JSONObject obj = entry.getValue();
            String apiName = entry.getKey();
            String subMods = obj.has("subMod") ? obj.getString("subMod") : null;
            String isSubMod = obj.has("isSubMod") ? obj.getString("isSubMod") : null;
            if (subMods != null && !subMods.equals("")) {
                String[] subModList = subMods.split(",");
                JSONArray subModArr = new JSONArray();
                // Names in the list that match no module are skipped silently.
                for (String subMod : subModList) {
                    JSONObject subModObj = modMap.get(subMod);
                    if (subModObj != null) {
                        subModObj.put("parentMods", apiName);
                        subModObj.put("isParent", false);
                        subModArr.put(subModObj);
                    }
                }
                obj.put("sub_modules", subModArr);
                obj.put("isParent", true);
            }
            // sub modules are listed only under their parent
            if (isSubMod != null && !isSubMod.equals("")) {
                continue;
            }
            procArr.put(obj);
        }
        modInfo.put("modules", procArr);
        return modInfo;        
    }

    /**
     * Reads the Stage field's pick list in order. Every display value goes into the custom sort
     * order, and the values are also grouped by lower-cased forecast type. For example, forecast
     * type "Closed Won" on values "Won" and "Won Big" maps "closed won" to "Won,Won Big". These
     * groups then replace placeholders in the forecast formula.
     */
    public static void reArrangeStages(ZDBRequest req, long objId, JSONObject fieldDets) throws Exception {
        JSONArray fieldDetsJSON = fieldDets.getJSONArray("fields");
        HashMap<String, String> forecastInfo = new HashMap<String, String>();
        ArrayList<String> stages = new ArrayList<String>();
        for (int i = 0; i < fieldDetsJSON.length(); i++) {
            JSONObject field = fieldDetsJSON.getJSONObject(i);
            // If no field is named Stage, both collections stay empty: the custom sort receives an
            // empty list and the formula is not changed.
            if (field.getString("api_name").equals("Stage")) {
                JSONArray pickListVals = field.getJSONArray("pick_list_values");
                for (int j = 0; j < pickListVals.length(); j++) {
                    JSONObject stageInfo = pickListVals.getJSONObject(j);
                    String forecastType = stageInfo.getString("forecast_type").toLowerCase();
                    String displayValue = stageInfo.getString("display_value");
                    String str = forecastInfo.containsKey(forecastType) ? forecastInfo.get(forecastType) + "," + displayValue : displayValue;
                    forecastInfo.put(forecastType, str);
                    stages.add(displayValue);
                }
            }
        }
        ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
        loadStagesIntoCustomSort(req, vc, stages);
        changeFormula(objId, vc, req, forecastInfo);
    }

    /**
     * Looks up the view column whose lower-case display name is "forecast type" and returns
     * quietly if there is none. The formula text read at index 19 has its "$closed won$" and
     * "$closed lost$" placeholders replaced with the stage lists. The derived column is then
     * redefined on the same column id.
     */
    public static void changeFormula(long objId, ViewConfig vc, ZDBRequest req, HashMap<String, String> stage) throws Exception {
        Object[] det = (Object[]) vc.allViewColLCaseDispNameMap.get("forecast type");
        if (det == null) {
            return;
        }
        String formula = (String) det[19];
        // A placeholder whose forecast type has no stages stays in the formula as it is.
        if (stage.containsKey("closed won")) {
            formula = formula.replace("$closed won$", stage.get("closed won"));
        }
        if (stage.containsKey("closed lost")) {
            formula = formula.replace("$closed lost$", stage.get("closed lost"));
        }
        Long colId = (Long) det[0];
        // These request attributes are set before addDerivedField is called, so the formula change
        // runs with both flags in place.
        req.setAttribute("ISAGGREGATE", false);
        req.setAttribute("isIntegCopyReports", Boolean.TRUE);
        ZDBCustomFormula.addDerivedField(objId, (String) det[2], formula, colId, req, null);
    }

    /**
     * Expects the view to have a column with display name "stage", or the cast of a null lookup
     * fails. The stage order is written to its global custom sort, and nothing happens when no
     * such configuration exists.
     */
    public static void loadStagesIntoCustomSort(ZDBRequest req, ViewConfig vc, ArrayList<String> stages) throws Exception {
        Long csId = ZACustomSortAPI.getConfigIdOfGlobal((Long) ((Object[]) vc.allViewColLCaseDispNameMap.get("stage"))[0]);
        String[] stagesStr = stages.toArray(new String[stages.size()]);
        if (csId != null) {
            ZACustomSortAPI.updateZACSData(csId, stagesStr);
        }
    }

    /**
     * Splits the selected modules into key 0 for configured modules and key 1 for the others. A
     * module missing from usrModInfo is dropped. A key is present only when at least one module
     * falls under it. The list order follows the selection order.
     */
    public static HashMap<Integer, ArrayList<String>> getCRMUserSelectedMod(ArrayList<String> selMod, HashMap<String, JSONObject> usrModInfo) throws Exception {
        HashMap<Integer, ArrayList<String>> hm = new HashMap<Integer, ArrayList<String>>();
        Iterator<String> itr = selMod.iterator();
        while (itr.hasNext()) {
            String mod = itr.next();
            boolean isCustom = !MODULEDETAILS.containsKey(mod);
            if (usrModInfo.containsKey(mod) && !isCustom) {
                ArrayList<String> stdList = hm.get(0) == null ? new ArrayList<String>() : hm.get(0);
                stdList.add(mod);
                hm.put(0, stdList);
            } else if (usrModInfo.containsKey(mod) && isCustom) {
                ArrayList<String> custList = hm.get(1) == null ? new ArrayList<String>() : hm.get(1);
                custList.add(mod);
                hm.put(1, custList);
            }
        }
        return hm;
    }

    /**
     * Writes one row (connection module info id, storage id) through the ZDBUpdateCRMModInfo
     * query. The String overload below does the same with a string id.
     */
    public static void updateZCRMModConnInfo(long connModInfoId, long dfsId) throws Exception {
        List<Object[]> modCRMInfo = new ArrayList<Object[]>();
        modCRMInfo.add(new Object[]{connModInfoId, dfsId});
        SQLQueryAPI.executeUpdate("ZDBUpdateCRMModInfo", new Object[][]{{"MODINFO", modCRMInfo}}, null, true);
    }

    public static void updateZCRMModConnInfo(long connModInfoId, String dfsId) throws Exception {
        List<Object[]> modCRMInfo = new ArrayList<Object[]>();
        modCRMInfo.add(new Object[]{connModInfoId, dfsId});
        SQLQueryAPI.executeUpdate("ZDBUpdateCRMModInfo", new Object[][]{{"MODINFO", modCRMInfo}}, null, true);
    }

    /**
     * Same update, but run with a transaction option that asks for a new transaction and suspends
     * any existing one.
     */
    public static void updateZCRMModConnInfoInNewTxn(long connModInfoId, String dfsId) throws Exception {
        List<Object[]> modCRMInfo = new ArrayList<Object[]>();
        modCRMInfo.add(new Object[]{connModInfoId, dfsId});
        SQLQueryAPI.executeUpdate("ZDBUpdateCRMModInfo", new Object[][]{{"MODINFO", modCRMInfo}}, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING), true);
    }

    /**
     * Starts a bulk fetch and returns the job id found in details of the first element of data. A
     * response without data, or whose first status is not "success", raises
     * INVALID_CRM_INITIATE_RESPONSE carrying the raw response.
     */
    public static String intitateCRMSync(ZDBRequest req, JSONObject query) throws Exception {
        String data = ZRZohoCRMConnectionUtil.initiateCRMBulkFetch(req, query);
        LOGGER.log(Level.SEVERE, "Query:  {0}  Response: {1}", new Object[]{query, data});
        JSONObject dataJson = new JSONObject(data);
        if (dataJson.has("data")) {
            JSONArray dataArr = dataJson.getJSONArray("data");
            JSONObject statusObj = dataArr.getJSONObject(0);
            String status = statusObj.getString("status");
            if (status.equals("success")) {
                return statusObj.getJSONObject("details").getString("id");
            } else {
                throw new ZDBException(ZRZohoCRMErrorCodes.INVALID_CRM_INITIATE_RESPONSE, null, null, new Object[]{data});
            }
        } else {
            throw new ZDBException(ZRZohoCRMErrorCodes.INVALID_CRM_INITIATE_RESPONSE, null, null, new Object[]{data});
        }
    }

    public static void insertZCRMModConnInfo(List<Object[]> modCRMInfo) throws Exception {
        SQLQueryAPI.executeUpdate("ZDBInsCRMModInfo", new Object[][]{{"MODINFO", modCRMInfo}}, null);
    }

    /**
     * The refresh token is encrypted with EARUtil before storage, except on on-premise builds,
     * where it is stored as received.
     */
    public static void insertCRMConnDBInfo(long connDBInfoId, long orgId, String refreshToken, String instanceURL) throws Exception {
        List<Object[]> orgCRMInfo = new ArrayList<Object[]>();
        if (!ZDBUtil.IS_ONPREMISE_BUILD) {
            refreshToken = EARUtil.encrypt(refreshToken);
        }
        orgCRMInfo.add(new Object[]{connDBInfoId, orgId, refreshToken, instanceURL});
        SQLQueryAPI.executeUpdate("ZDBInsCRMDBInfo", new Object[][]{{"CONNDBINFO", orgCRMInfo}}, null, true);
    }

    /**
     * Returns the first element of the data array in the download status response. An empty array
     * makes getJSONObject throw.
     */
    public static JSONObject checkDownloadStatus(ZDBRequest req, Long id) throws Exception {
        String respStr = ZRZohoCRMConnectionUtil.getDownloadDets(req, id);
        LOGGER.log(Level.INFO, "checkDownloadStatus: {0}", new Object[]{respStr});
        JSONObject downloadStatusJSON = new JSONObject(respStr);
        JSONArray downloadJSONArr = downloadStatusJSON.getJSONArray("data");
        JSONObject dataJSON = downloadJSONArr.getJSONObject(0);
        return dataJSON;
    }

    /**
     * Streams the downloaded file into temporary storage as a zip for this view and database and
     * returns the new storage id.
     */
    public static Long getDataAndStoreInDFS(ZDBRequest req, Long id, Long objId, Long dbId, File modDir) throws Exception {
        InputStream in = ZRZohoCRMConnectionUtil.getDownloadFile(req, id);
        long dfsId = DFSUtil.writeTempFileForViewInNamespaceWithOrgIDEncryption(in, "zip", objId, dbId, req.getZUID());
        return dfsId;
    }

    /**
     * Downloads deleted record ids in pages of 100000, named by range: "1-100000", then
     * "100001-200000", and so on, with each page saved as DeletedIds-<range>.csv. Paging stops
     * when a page has fewer than 100000 data lines after its header, or after 100 pages. For
     * example, a second page with 40000 ids gives lineCount 40000, so paging stops. A null stream
     * writes a file with just the "Id" header and returns.
     */
    public static void storeDelFileInServer(String modName, File modDir, ZDBRequest req, Long modLastFetchTime, boolean isPermanent) throws Exception {
        long range = 100000L;
        long start = 1L;
        long end = range;
        boolean canContinue = true;
        int limit = 100;
        for (int count = 0; canContinue && count < limit; count++) {
            String rangeStr = start + "-" + end;
            File csvFile = new File(modDir.getAbsolutePath() + "/DeletedIds-" + rangeStr + ".csv");
            InputStream is = ZRZohoCRMConnectionUtil.getDeletedFile(req, modName, isPermanent, modLastFetchTime, rangeStr);
            if (is == null) {
                FileWriter writer = new FileWriter(csvFile);
                CSVPrinter printer = new CSVPrinter(writer);
                printer.print("Id");
                writer.close();
                return;
            }
            ZRConnectionUtil.storeDelFileInServer(is, csvFile, req);
            start += range;
            end += range;
            try (BufferedReader br = new BufferedReader(new FileReader(csvFile))) {
                try (Stream<String> lines = Files.lines(csvFile.toPath())) {
                    // Subtracts one line for the CSV header before comparing with the page size.
                    long lineCount = lines.count() - 1;
                    canContinue = (lineCount >= range);
                }
            }
        }
    }

    /**
     * Runs ConnectorUtil.deleteRecords inside a new transaction. Its timeout comes from the
     * crm.lineitem.transaction_timeout setting, which defaults to 28800. Integer.valueOf throws
     * NumberFormatException if the setting is not an integer.
     */
    public static void deleteRecordsForLineItems(final File csvFile, final long dbId, final long objId, final String pkCol, final long deletedIdType, final ZDBRequest req, final ArrayList<String> colNames, final String tempColName, final int linesToIgnore) throws Exception {
        int delTransactionTimeOut = Integer.valueOf(ZDBGlobalSettings.get("crm.lineitem.transaction_timeout", "28800"));
        TransactionUtil.invokeInNewTransaction(new TransactionUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                ConnectorUtil.deleteRecords(csvFile, dbId, objId, pkCol, deletedIdType, req, tempColName, linesToIgnore, "conn.opzohocrm.deleteRecordsForLineItems");
                return true;
            }
        }, null, delTransactionTimeOut);
    }

    /**
     * Appends the connector redirect page path to the given domain and context.
     */
    public static String getRedirectURL(String domainNameWithContext) throws Exception {
        return domainNameWithContext + "/connector/ZohoOPConnRedirect.jsp";
    }

    public static String getZCRMServiceName() {
        return ZDBGlobalSettings.get("zcrm.service_name");
    }

    public static void revokeRefreshToken(ZDBRequest req) throws Exception {
        boolean isRevoked = ZRZohoCRMConnectionUtil.revokeRefreshToken(req);
        if (isRevoked) {
            LOGGER.log(Level.INFO, "Refresh Token deletion success");
        } else {
            LOGGER.log(Level.INFO, "Refresh Token deletion failure");
        }
    }

    /**
     * Builds the authorization URL for the CRM service through ConnectorUtil.
     */
    public static String getAuthURL(String redirectUrl) throws Exception {
        getZCRMServiceName();
        return ConnectorUtil.getZohoAuthURL(ConnectorService.ZOHOCRM.getService(), redirectUrl);
    }

    public static JSONObject getAccessTokenInfo(String code, ZDBRequest req, String clienid, String clientsecret) throws Exception {
        return ConnectorUtil.getZohoAccessTokenInfo(code, req, clienid, clientsecret, ConnectorService.ZOHOCRM.getService());
    }

    /**
     * Finds the column id whose connector column name equals colName and returns index 1 of that
     * view column. There is no break, so when several ids match, the last one iterated wins. Null
     * is returned when none match.
     */
    public static Object getZDBCRMColumnDet(String colName, ViewConfig vc) throws Exception {
        HashMap<Long, String> hm = vc.getConnColDetails();
        Long colId = null;
        for (Map.Entry<Long, String> entry : hm.entrySet()) {
            if (entry.getValue().equals(colName)) {
                colId = entry.getKey();
            }
        }
        if (colId != null) {
            Object[] viewCol = vc.getViewColDetByColId(colId);
            return viewCol[1];
        }
        return null;
    }

    /**
     * Matches colName case-insensitively against index 2 of each view column and returns index 1
     * of the first match, or null.
     */
    public static Object getZDBColumnDet(String colName, ArrayList<Object[]> viewCols) throws Exception {
        for (int i = 0, j = viewCols.size(); i < j; i++) {
            Object[] viewCol = viewCols.get(i);
            if (colName.equalsIgnoreCase((String) viewCol[2])) {
                return viewCol[1];
            }
        }
        return null;
    }

    /**
     * Same case-insensitive match on index 2, but returns the value at detIdx.
     */
    public static Object getZDBColumnDet(String colName, ArrayList<Object[]> viewCols, int detIdx) throws Exception {
        for (int i = 0, j = viewCols.size(); i < j; i++) {
            Object[] viewCol = viewCols.get(i);
            if (colName.equalsIgnoreCase((String) viewCol[2])) {
                return viewCol[detIdx];
            }
        }
        return null;
    }

    /**
     * Returns false when the response has no org array. Otherwise it reads the first org's license
     * details, takes paid_type for a paid license and trial_type otherwise, and returns true only
     * when that plan name is exactly "ultimate". An empty org array makes get(0) throw.
     */
    public static boolean checkIfCRMUltimate(ZDBRequest req) throws Exception {
        String resp = ZRZohoCRMConnectionUtil.getOrgDetails(req);
        LOGGER.log(Level.INFO, "CRM LicenseDets {0}", resp);
        JSONObject orgDets = new JSONObject(resp);
        JSONArray jsonArr = orgDets.has("org") ? orgDets.getJSONArray("org") : null;
        if (jsonArr == null) {
            return false;
        }
        JSONObject orgInfo = jsonArr.get(0) != null ? jsonArr.getJSONObject(0) : null;
        if (orgInfo == null) {
            return false;
        }
        JSONObject licenseDets = orgInfo.getJSONObject("license_details");
        boolean isPaid = licenseDets.getBoolean("paid");
        String planName = isPaid ? licenseDets.getString("paid_type") : licenseDets.getString("trial_type");
        return planName.equals("ultimate");
    }

    public static void upgradeIfCRMUltimate(ZDBRequest req) throws Exception {
        if (checkIfCRMUltimate(req)) {
            LOGGER.log(Level.INFO, "IS CRM ULTIMATE true");
            IntegrationAPIAction.initiateCRMUltimate(req, true);
        }
    }

    /**
     * Creates an internal OAuth refresh token for the current user, using the configured service
     * name and the full scope list.
     */
    public static String getRefreshTokenForUser(ZDBRequest req, String clientId) throws Exception {
        return ConnectorUtil.generateInternalOAuthRefreshToken(req, clientId, getZCRMServiceName(), getScopeList(), req.getZUID());
    }

    /**
     * Maps org id to {name, type, api_url} for orgs whose user_status is "active". A missing name
     * becomes "Production". Unless the list-all flag is on, only production and vertical_solution
     * orgs are kept. A repeated id keeps the last entry.
     */
    public static HashMap<String, Object[]> getUserOrgLists(ZDBRequest req) throws Exception {
        HashMap<String, Object[]> hm = new HashMap<String, Object[]>();
        String orgJsonStr = ZRZohoCRMConnectionUtil.getUserOrgListJSON(req);
        LOGGER.log(Level.INFO, "ORG LIST RESPONSE: {0}", orgJsonStr);
        JSONObject orgJSON = new JSONObject(orgJsonStr);
        JSONArray orgArr = orgJSON.has("organizations") ? orgJSON.getJSONArray("organizations") : null;
        if (orgArr != null) {
            for (int i = 0; i < orgArr.length(); i++) {
                JSONObject orgInfo = orgArr.getJSONObject(i);
                if (orgInfo.getString("user_status").equals("active")) {
                    String id = orgInfo.getString("id");
                    String name = orgInfo.has("name") ? orgInfo.getString("name") : "Production";
                    String type = orgInfo.getString("type");
                    if (ZDBGlobalSettings.isNewImplmn(req.getZUID(), "conn.newzohocrm.listall.orgs") || type.equals("production") || type.equals("vertical_solution")) {
                        hm.put(id, new Object[]{name, type, orgInfo.getString("api_url")});
                    }
                }
            }
        }
        return hm;
    }

    public static void storeRefreshTokenForUser(ZDBRequest req, String clientId) throws Exception {
        ZDBGeneralUtil.generateOAuthRefreshTokenByZSoIdAndScopeIfNot(req, clientId, getZCRMServiceName(), getScopeList());
    }

    /**
     * TemplateAPI.NULL_OBJECT is passed through unencrypted, while any other token is encrypted
     * first. The value is then stored with the current scope list as a string.
     */
    public static void updateRefreshToken(ZDBRequest req, String serviceName, Object refreshToken) throws Exception {
        if (refreshToken != TemplateAPI.NULL_OBJECT) {
            refreshToken = EARUtil.encrypt(refreshToken.toString());
        }
        ConnectorUtil.insIntoZAOAuthRefreshToken(req, refreshToken.toString(), getScopeList(), serviceName);
    }

    /**
     * Appends ".ALL" to every scope in SCOPELIST. For example, a scope "S" becomes "S.ALL". The
     * results are then expanded by ConnectorUtil into full scopes for the configured service.
     */
    public static String[] getScopeList() throws Exception {
        String allScopeList[] = new String[ZRZohoCRMConstants.SCOPELIST.length];
        for (int i = 0; i < ZRZohoCRMConstants.SCOPELIST.length; i++) {
            allScopeList[i] = ZRZohoCRMConstants.SCOPELIST[i] + ".ALL";
        }
        String scopeList[] = ConnectorUtil.getFullOAuthAPIScopes(allScopeList, getZCRMServiceName());
        return scopeList;
    }

    /**
     * Resolves the account id for the user and asks for the application client id with the user
     * type and the full scope list.
     */
    public static String getClientIdForVCRM(Long zuId) throws Exception {
        String zaid = ZRClientPortalAPI.getZaidFromZuid(zuId);
        return SolutionUtil.getApplicationClientId(zaid, zuId.toString(), "user", getScopeList());
    }

    /**
     * Stores the org's field restriction level in the ZCRMORGPRIVPREF request attribute, which
     * getModuleAndFieldsDets reads. It is set only when restrict_zoho_integ is true. When
     * restrict_zoho_integ_fields is missing the attribute is set to null, and
     * getModuleAndFieldsDets then ignores it.
     */
    public static void setGDPRCompliantPreference(ZDBRequest req) throws Exception {
        String orgPrivacyStr = ZRZohoCRMConnectionUtil.getOrgPrivacyPreferenceJSON(req);
        JSONObject orgPrivacyJSON = new JSONObject(orgPrivacyStr);
        JSONObject preferenceJSON = orgPrivacyJSON.getJSONArray("privacyPreference").getJSONObject(0).getJSONObject("preference");
        if (preferenceJSON.getBoolean("restrict_zoho_integ")) {
            String restrictZoho = preferenceJSON.has("restrict_zoho_integ_fields") ? preferenceJSON.getString("restrict_zoho_integ_fields") : null;
            req.setAttribute("ZCRMORGPRIVPREF", restrictZoho);
        }
    }

    /**
     * Returns the first entry of the users array, which is taken as the current user.
     */
    public static JSONObject getUserDetails(ZDBRequest req) throws Exception {
        String userInfo = ZRZohoCRMConnectionUtil.getUserDetails(req);
        JSONObject userInfoJSON = new JSONObject(userInfo);
        return userInfoJSON.getJSONArray("users").getJSONObject(0);
    }

    /**
     * Throws CRM_LESS_PRIVILEGE_ERROR unless the current user's profile name is exactly
     * "Administrator".
     */
    public static void checkAndThrowUserIsNotAdmin(ZDBRequest req) throws Exception {
        JSONObject currentUserInfo = getUserDetails(req);
        String profile = currentUserInfo.getJSONObject("profile").getString("name");
        if (!"Administrator".equals(profile)) {
            throw new ZDBException(ZRZohoCRMErrorCodes.CRM_LESS_PRIVILEGE_ERROR, null, null, new Object[]{});
        }
    }

    /**
     * Maps a sync mode to a status value: NEWCOL gives 250, SYNC gives 150, and BULKFETCH and any
     * other mode give 50. A null mode throws NullPointerException, as a switch on a String does.
     */
    public static int getStatusByMode(String mode) {
        switch (mode) {
            case "NEWCOL":
                return 250;
            case "BULKFETCH":
                return 50;
            case "SYNC":
                return 150;
            default:
                return 50;
        }
    }
    
    /**
     * Exchanges the REFRESHTOKEN request attribute for an access token by posting a refresh_token
     * grant with the client id and secret. It returns an empty string when the status is not 200
     * or the response has no access_token. A 200 response whose error is invalid_code throws
     * instead. All exceptions are logged and rethrown.
     */
    protected static String getAccessTokenForExternalOAuth(ZDBRequest req) throws Exception{
        LOGGER.log(Level.INFO,"#getAccessTokenForExternalOAuth invoked");
        String access_token = "";
        try {
            TargetURL url = new TargetURL(ConnectorUtil.getAccountsUrl() +"/oauth/v2/token",TargetURL.Method.POST);
            url.addParam("client_id", ConnectorUtil.zohoOP_CLIENTID,true,false,false);
            url.addParam("client_secret", ConnectorUtil.zohoOP_CLIENTSECRET,true,false,false);
            url.addParam("grant_type","refresh_token",false,false,false);
            url.addParam("refresh_token", (String)req.getAttribute("REFRESHTOKEN"),true,false,false);
            // Only status 200 is parsed. Any other status is logged with its response, and the
            // empty string is returned.
            int status = url.execute(true);
            if(status == 200){
                JSONObject resp = url.getResponseAsJSONObject();
                if(resp.has("error") && resp.getString("error").equals("invalid_code")){
                    throw new Exception("Revoked Refresh Token Used");
                }
                access_token = resp.has("access_token") ? resp.getString("access_token") : "";
            }
            else{
                LOGGER.log(Level.SEVERE, "#getAccessTokenForExternalOAuth-Failed to generate Token .\nStatus:{0}\nResponse:{1}", new Object[]{status, url.getResponseAsString()});
            }
            return access_token;
        } catch (Exception e) {
           LOGGER.log(Level.SEVERE,"#getAccessTokenForExternalOAuth-Failed to generate Token", e);
           throw e;
        }

    }

}
