// Stand-in for the JSON parser library's metadata of normalized JSON: the parent table (one row
// per document) and every table made from it, each with its columns in order.
package com.zoho.jsonparser.json.components;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZAJSONMetaData {

    private final String parentTableName;
    private final Map<String, List<String>> tables = new LinkedHashMap<>();

    public ZAJSONMetaData(String parentTableName) {
        this.parentTableName = parentTableName;
    }

    public String getParentTableName() {
        return parentTableName;
    }

    public Set<String> getTablesList() {
        return tables.keySet();
    }

    /**
     * The columns of the table, made when first asked for.
     */
    public List<String> getColumns(String table) {
        return tables.computeIfAbsent(table, t -> new ArrayList<>());
    }

    /**
     * {table: [column, ...], ...}
     */
    public JSONObject getMetaJSONObject() {
        JSONObject meta = new JSONObject();
        tables.forEach((table, columns) -> meta.put(table, new JSONArray(columns)));
        return meta;
    }
}
