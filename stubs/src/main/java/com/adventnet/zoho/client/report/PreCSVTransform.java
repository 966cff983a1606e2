// Stand-in for the reporting client library's PreCSVTransform: adds fixed-value columns, read
// per table from a JSON file {"<table>": {"<column>": "<value>", ...}}, to every CSV line.
package com.adventnet.zoho.client.report;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class PreCSVTransform {

    private final Map<String, String> addedColumns = new LinkedHashMap<>();

    private PreCSVTransform() {
    }

    public static PreCSVTransform getInstance(String tableName, String configFile) throws Exception {
        PreCSVTransform transform = new PreCSVTransform();
        File file = configFile == null ? null : new File(configFile);
        if (tableName != null && file != null && file.exists()) {
            JSONObject config = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            JSONObject columns = config.optJSONObject(tableName);
            if (columns != null) {
                for (String column : columns.keySet()) {
                    transform.addedColumns.put(column, columns.getString(column));
                }
            }
        }
        return transform;
    }

    public boolean isPreTranformRequired() {
        return !addedColumns.isEmpty();
    }

    /**
     * The header line gets the column names, every other line their values.
     */
    public String transform(String line, boolean firstLine) {
        StringBuilder sb = new StringBuilder(line);
        for (Map.Entry<String, String> column : addedColumns.entrySet()) {
            sb.append(",\"").append((firstLine ? column.getKey() : column.getValue()).replace("\"", "\"\"")).append('"');
        }
        return sb.toString();
    }
}
