/*
 * Wraps one module's JSON settings and reads them for an import: its identity, its table or custom
 * query, schema, fetch size, and the parameters sent with the upload. Getters that call getString
 * or getLong throw when their key is missing, while the has-guarded ones return null. MODTYPE
 * decides whether CLOUDSOURCETABLENAME holds a table name or a whole SQL query.
 */
package com.zoho.agent.datasource.sql;

import com.zoho.agent.datasource.sql.constants.DBConstants;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DBModule implements DBConstants
{
    private static final String ZOHO = "ZOHO_";
    public JSONObject jsonObject;
    
    public DBModule(final JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }
    
    public DBModule(final ModuleType moduleType, final JSONObject params) throws Exception {
        // Writes MODTYPE into the caller's own params object, which then becomes this module's
        // JSON.
        params.put("MODTYPE", moduleType);
        this.jsonObject = params;
    }
    
    public Long getModuleId() throws Exception {
        return this.jsonObject.getLong("OBJID");
    }
    
    public String getImportType() throws Exception {
        return this.jsonObject.getString("SCHEDULEIMPORTTYPE");
    }
    
    /**
     * Copies each ZOHO_-prefixed key, then adds fixed keys, which overwrite any copies with the
     * same name. For example, ZOHO_X=1, ONIMPERROR=ABORT, DATEFORMAT=dd-MM,
     * SCHEDULEIMPORTTYPE=APPEND and an empty MATCHINGCOLS give ZOHO_X, ZOHO_ON_IMPORT_ERROR,
     * ZOHO_DATE_FORMAT and ZOHO_IMPORT_TYPE, but no ZOHO_MATCHING_COLUMNS.
     */
    public Map<String, String> getImportParams() throws Exception {
        final Map<String, String> importParams = new HashMap<String, String>();
        final Iterator it = this.jsonObject.keys();
        while (it.hasNext()) {
            final String key = (String) it.next();
            // get throws on a missing key, so this value is never null here.
            final String value = this.jsonObject.get(key).toString();
            if (value != null && key.startsWith("ZOHO_")) {
                importParams.put(key, value);
            }
        }
        if (this.jsonObject.has("CANADDNEWCOLUMN") && this.jsonObject.get("CANADDNEWCOLUMN") != null) {
            importParams.put("ZOHO_LOCAL_CANADDNEWCOLUMN", this.jsonObject.getString("CANADDNEWCOLUMN"));
        }
        if (this.jsonObject.has("FIRSTROWISFIELDS") && this.jsonObject.get("FIRSTROWISFIELDS") != null) {
            importParams.put("ZOHO_LOCAL_FIRSTROWISFIELDS", this.jsonObject.getString("FIRSTROWISFIELDS"));
        }
        if (this.jsonObject.has("TABLECONFIG") && this.jsonObject.get("TABLECONFIG") != null) {
            importParams.put("ZOHO_LOCAL_TABLE_CONFIG", this.jsonObject.getString("TABLECONFIG"));
        }
        // These three keys are required: a missing one throws and no map is returned.
        importParams.put("ZOHO_ON_IMPORT_ERROR", this.jsonObject.getString("ONIMPERROR"));
        importParams.put("ZOHO_DATE_FORMAT", this.jsonObject.getString("DATEFORMAT"));
        importParams.put("ZOHO_IMPORT_TYPE", this.jsonObject.getString("SCHEDULEIMPORTTYPE"));
        // An empty string counts as absent, so no matching columns are sent.
        if (this.jsonObject.has("MATCHINGCOLS") && this.jsonObject.get("MATCHINGCOLS") != null && !"".equals(this.jsonObject.get("MATCHINGCOLS"))) {
            importParams.put("ZOHO_MATCHING_COLUMNS", this.jsonObject.getString("MATCHINGCOLS"));
        }
        return importParams;
    }
    
    private String getTableNameOrCustomQuery() throws Exception {
        return this.jsonObject.getString("CLOUDSOURCETABLENAME");
    }
    
    private String getSchemaName() throws Exception {
        if (this.jsonObject.has("CLOUDSOURCESCHEMANAME")) {
            return this.jsonObject.getString("CLOUDSOURCESCHEMANAME");
        }
        return null;
    }
    
    public String getTableNameInReports() {
        try {
            if (this.jsonObject.has("REPORTSTABLENAME")) {
                return this.jsonObject.getString("REPORTSTABLENAME");
            }
            // Also returns null when the key exists but reading it throws a JSONException.
            return null;
        }
        catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    public String getQueryToExecute() throws Exception {
        if (this.jsonObject.has("QUERYTOEXECUTE")) {
            return this.jsonObject.getString("QUERYTOEXECUTE");
        }
        return null;
    }
    
    public JSONObject getMetaToBeFetched() throws Exception {
        if (this.jsonObject.has("METATOBEFETCHED")) {
            return this.jsonObject.getJSONObject("METATOBEFETCHED");
        }
        return null;
    }
    
    public String getSelectQuery(final SQL sql) throws Exception {
        // A QUERY module's stored text is returned unchanged as the SQL. A MODTYPE that names no
        // ModuleType constant throws.
        if (ModuleType.valueOf(this.jsonObject.getString("MODTYPE")).equals(ModuleType.QUERY)) {
            return this.getTableNameOrCustomQuery();
        }
        // For other types, the given SQL object builds the query from the table name, the schema
        // (null when absent) and this module.
        return sql.getSelectQueryForTableName(this.getTableNameOrCustomQuery(), this.getSchemaName(), this);
    }
    
    public String getSampleQuery(final SQL sql) throws Exception {
        if (ModuleType.valueOf(this.jsonObject.getString("MODTYPE")).equals(ModuleType.QUERY)) {
            return this.getTableNameOrCustomQuery();
        }
        return sql.getSampleSelectQueryForTableName(this.getTableNameOrCustomQuery(), this.getSchemaName(), this);
    }
    
    /**
     * For a QUERY module this returns the query text, since both use CLOUDSOURCETABLENAME.
     */
    public String getTableName() throws Exception {
        return this.getTableNameOrCustomQuery();
    }
    
    public Long getDocumentFetchSize() throws JSONException {
        return this.jsonObject.getLong("FETCHDOCUMENTSIZE");
    }
    
    public JSONObject getJsonObject() {
        return this.jsonObject;
    }
    
    public String getSourceTableName() throws Exception {
        return this.jsonObject.getString("SOURCETABLENAME");
    }
    
    /**
     * Constant names are matched exactly against the MODTYPE string by valueOf.
     */
    public enum ModuleType
    {
        TABLE, 
        QUERY, 
        JSONTABLE, 
        JSONMULTITABLE;
    }
}
