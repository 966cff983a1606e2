// Stand-in for the log client's ZLMap: ordered fields of a structured log record.
package com.zoho.logs.logclient.v2.json;

import java.util.LinkedHashMap;

import org.json.JSONObject;

public class ZLMap extends LinkedHashMap<String, Object> {
    public String toJSON() {
        return new JSONObject(this).toString();
    }
}
