package com.zoho.agent.credential;

import com.zoho.agent.util.AgentTaskUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Where an upload goes on the reporting server: the database owner, database and table, and the
 * import parameters (a JSON object under CSVPARAMS) that every upload of this source starts with.
 */
public class ZRCredential extends DataSourceCredential {

    public ZRCredential(Map<String, String> credMap) {
        super(credMap);
    }

    public String getDbOwnerEmailId() {
        return this.credMap.get(DB_OWNER_EMAIL_ID);
    }

    public String getDataBaseName() {
        return this.credMap.get(DB_NAME);
    }

    public String getTableName() {
        return this.credMap.get(TABLE_NAME);
    }

    public void setTableName(String tableName) {
        AgentTaskUtil.stringValidate(tableName);
        this.credMap.put(TABLE_NAME, tableName);
    }

    public String getZRURL() {
        return this.credMap.get("ZR_URL");
    }

    public Map<String, String> getImportParams() {
        // A new map is built on each call, so callers can add per-upload parameters without
        // touching the credential. A missing or empty CSVPARAMS gives an empty map.
        Map<String, String> params = new HashMap<String, String>();
        String csvParams = this.credMap.get(CSVPARAMS);
        if (csvParams != null && !csvParams.isEmpty()) {
            // Every value must be a JSON string: getString throws on numbers or booleans, for
            // example {"a":1}.
            JSONObject json = new JSONObject(csvParams);
            for (Iterator<String> it = json.keys(); it.hasNext();) {
                String key = it.next();
                params.put(key, json.getString(key));
            }
        }
        return params;
    }

}
