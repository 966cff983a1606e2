/*
 * Holds one database connection's description in a single JSONObject: the connection id, the SQL
 * and ZR credentials as string maps, and a dbmodules array. Setters write into that object and
 * getters rebuild typed views from it. This lets a DBDataSource be built from credentials or
 * rebuilt from JSON read elsewhere. getJSONObject hands out the same live object.
 */
package com.zoho.agent.datasource.sql;

import com.zoho.agent.credential.ZRCredential;
import com.zoho.agent.datasource.sql.credential.SQLCredential;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBDataSource
{
    private JSONObject dbSourceObject;
    
    public DBDataSource(final JSONObject dbSourceObject) {
        // The empty object is replaced at once. The caller's JSONObject is kept by reference, so
        // later changes to either one are shared.
        this.dbSourceObject = new JSONObject();
        this.dbSourceObject = dbSourceObject;
    }
    
    public DBDataSource(final Long connectionId, final SQLCredential sqlCredential, final ZRCredential zrCredential) throws Exception {
        this.dbSourceObject = new JSONObject();
        this.dbSourceObject.put("CONNECTIONID", connectionId);
        this.dbSourceObject.put("SQL_CREDENTIAL", new JSONObject(sqlCredential.getMap()));
        this.dbSourceObject.put("ZR_CREDENTIAL", new JSONObject(zrCredential.getMap()));
    }
    
    public void setDbModules(final List<DBModule> dbModules) throws Exception {
        final JSONArray dbModuleArray = new JSONArray();
        for (final DBModule dbModule : dbModules) {
            dbModuleArray.put(dbModule.getJsonObject());
        }
        // Replaces any earlier dbmodules array rather than appending to it.
        this.dbSourceObject.put("dbmodules", dbModuleArray);
    }
    
    /**
     * Throws if dbmodules was never set. Each DBModule wraps the array's own JSONObject, so edits
     * made through it change this source's JSON.
     */
    public List<DBModule> getDbModules() throws Exception {
        final List<DBModule> dbModules = new ArrayList<DBModule>();
        final JSONArray dbmoduleArray = this.dbSourceObject.getJSONArray("dbmodules");
        for (int i = 0; i < dbmoduleArray.length(); ++i) {
            final DBModule dbModule = new DBModule(dbmoduleArray.getJSONObject(i));
            dbModules.add(dbModule);
        }
        return dbModules;
    }
    
    public Long getConnectionId() throws Exception {
        return this.dbSourceObject.getLong("CONNECTIONID");
    }
    
    public SQLCredential getSQLCredential() {
        SQLCredential toRet = null;
        try {
            final JSONObject jsonObject = this.dbSourceObject.getJSONObject("SQL_CREDENTIAL");
            // Any failure, including a missing SQL_CREDENTIAL key, yields null rather than an
            // exception.
            toRet = new SQLCredential(getMap(jsonObject));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return toRet;
    }
    
    public ZRCredential getZRCredential() throws Exception {
        final JSONObject jsonObject = this.dbSourceObject.getJSONObject("ZR_CREDENTIAL");
        return new ZRCredential(getMap(jsonObject));
    }
    
    public String getDBType() throws Exception {
        // If getSQLCredential returned null, this throws a NullPointerException.
        return this.getSQLCredential().getDbtype();
    }
    
    private final Map<String, String> getMap(final JSONObject mapObject) {
        final Map<String, String> toReturn = new HashMap<String, String>();
        try {
            final Iterator<String> mapIterator = mapObject.keys();
            while (mapIterator.hasNext()) {
                final String mapKey = mapIterator.next();
                final String mapValue = mapObject.getString(mapKey);
                toReturn.put(mapKey, mapValue);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return toReturn;
    }
    
    public JSONObject getJSONObject() {
        return this.dbSourceObject;
    }
}
