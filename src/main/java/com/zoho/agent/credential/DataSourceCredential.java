package com.zoho.agent.credential;

import com.zoho.agent.datasource.constants.ZROPDSConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * Credential settings kept as strings under short keys, so they travel in a task message as one
 * JSON object. The ds_Cred_Type entry names the kind, which DSCredentialFactory reads back.
 */
public abstract class DataSourceCredential implements ZROPDSConstants {

    protected Map<String, String> credMap;

    protected DataSourceCredential(CredType credType) {
        this.credMap = new HashMap<String, String>();
        // The kind is stored as credType.toString(), which is the text DSCredentialFactory reads
        // back.
        this.credMap.put(DS_CRED_TYPE, credType.toString());
    }

    protected DataSourceCredential(Map<String, String> credMap) {
        // The given map is used as is, not copied, and no type entry is added. Puts through the
        // credential change the caller's map.
        this.credMap = credMap;
    }

    public Map<String, String> getMap() {
        return this.credMap;
    }
}
