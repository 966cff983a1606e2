/*
 * Holds one audited change record, filled from a column map by the map constructor or initialize,
 * with -1 as the fallback for ZUID and audited time. The old and new data strings stay unparsed
 * until asked for. getOldRows and getNewRows read them as JSON arrays of objects, while
 * getModifiedData reads them as single JSON objects and keeps the keys whose values differ.
 */
package com.adventnet.iam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Event extends VO {

    public static final String CREATE = "C";
    public static final String UPDATE = "U";
    public static final String DELETE = "D";
    long ZUID = -1l;
    String ticket = null;
    String ipAddress = null;
    String eventType = null;
    String threadId = null;
    String statement = null;
    String oldData = null;
    String newData = null;
    long eventTime = -1l;
    /**
     * Stays null until compareData finds a differing key, and also stays null when nothing
     * differs, so in that case getModifiedData repeats the comparison on every call.
     */
    Map modifiedData = null;
    
    public Event() {
    }

    public Event(Map<String, Object> map) {
        super(map);
        this.initialize(map);
    }

    @Override
    public void initialize(Map<String, Object> map) {
        super.initialize(map);

        this.ZUID = this.getLongValue(map, "ZUID", -1l);
        this.ticket = (String) map.get("TICKET");
        this.ipAddress = (String) map.get("IP_ADDRESS");
        this.eventType = (String) map.get("OPERATION");
        this.threadId = (String) map.get("THREAD_ID");
        this.statement = (String) map.get("STATEMENT");
        this.oldData = (String) map.get("OLD_DATA");
        this.newData = (String) map.get("NEW_DATA");
        this.eventTime = this.getLongValue(map, "AUDITED_TIME", -1l);
    }

    public long getZUID() {
        return ZUID;
    }

    public String getEventType() {
        return eventType;
    }

    public long getTime() {
        return eventTime;
    }

    public String getTicket() {
        return ticket;
    }

    public String getOldData() {
        return oldData;
    }

    public String getNewData() {
        return newData;
    }

    public String getStatement() {
        return statement;
    }

    public String getThreadId() {
        return threadId;
    }

    public String getIPAddress() {
        return ipAddress;
    }

    public List<Map> getOldRows() throws Exception {
        List<Map> oldDataList = null;
        // Returns null rather than an empty list when IAMUtil.isValid rejects the string; a string
        // that passes but is not a JSON array makes the parse throw.
        if (IAMUtil.isValid(this.oldData)) {
            oldDataList = Event.jsonToList(this.oldData);
        }
        return oldDataList;
    }

    public List<Map> getNewRows() throws Exception {
        List<Map> newDataList = null;
        if (IAMUtil.isValid(this.newData)) {
            newDataList = Event.jsonToList(this.newData);
        }
        return newDataList;
    }

    public static List<Map> jsonToList(String jsonStr) throws Exception {
        JSONArray ja = new JSONArray(jsonStr);
        List<Map> rows = new ArrayList<>();
        Map map;

        // Each array element must be a JSON object or getJSONObject throws; "[]" yields an empty
        // list.
        for (int i = 0; i < ja.length(); i++) {
            map = convertToMap(ja.getJSONObject(i));
            rows.add(map);
        }
        return rows;
    }

    public static Map convertToMap(JSONObject jo) throws Exception {
        Iterator keys = jo.keys();
        Map m = new HashMap<>();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            Object value = jo.get(key);
            // Keys are trimmed and upper-cased, so {"zuid ":5} becomes {ZUID=5}; two keys that
            // normalise alike overwrite each other, the later one in iteration winning. Values
            // stay as org.json objects.
            m.put(key.trim().toUpperCase(), value);
        }
        return m;
    }

    public Map getModifiedData() throws Exception {
        if(modifiedData==null)
            compareData();
        return modifiedData;
    }
    
    public void compareData() throws Exception {
        // Only keys present in oldData are compared, and getString throws if newData lacks one, so
        // keys found only in newData never appear. Example: old {"A":"1","B":"2"} and new
        // {"A":"1","B":"3"} give {B=3}.
        if (oldData != null && newData != null) {
            JSONObject oldJson = new JSONObject(oldData);
            JSONObject newJson = new JSONObject(newData);
            Iterator keys = oldJson.keys();
            while (keys.hasNext()) {
                String next = String.valueOf(keys.next());
                String oldValue = oldJson.getString(next);
                String newValue = newJson.getString(next);
                if (!oldValue.equals(newValue)) {
                    // Created at the first difference and then reused, so calling compareData
                    // again adds into the same map.
                    if (modifiedData == null)
                        modifiedData = new HashMap();
                    modifiedData.put(next, newValue);
                }
            }
        }
    }
}
