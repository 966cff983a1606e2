/*
 * Caches, once per process, the column metadata that a DefaultDCImporter reports: implicit
 * foreign-key columns per table and, for each table, the columns holding each IAM_MAPPING_KEYS
 * kind. getInstance builds the cache on first use from the importer passed at that time. Every
 * later call returns that same object and ignores its argument. After that, lookups are read-only
 * map reads keyed by table name.
 */
package com.zoho.accounts.ediscovery.agent.dcmigration;

import com.zoho.accounts.ediscovery.common.EDUtil;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ColumnMetaInfo {

    private static volatile ColumnMetaInfo columnMetaData;

    private ColumnMetaInfo(){

    }

    /**
     * Singleton Instance to maintain column metadata.
     * @param importer {@link DefaultDCImporter} instance. This instance must be specific to the process.
     * @return Column Meta
     */
    public static ColumnMetaInfo getInstance(DefaultDCImporter importer){
        // Double-checked locking. The instance is fully loaded into a local before it is
        // published through the volatile field.
        if(columnMetaData == null){
            synchronized (ColumnMetaInfo.class){
                if(columnMetaData == null) {
                    ColumnMetaInfo metaData = new ColumnMetaInfo();
                    metaData.loadColumnMeta(importer);
                    columnMetaData = metaData;
                }
            }
        }

        return columnMetaData;
    }

    /**
     * Starts as an empty map so getImplicitFKColumns works even before loading. loadColumnMeta
     * replaces it wholesale with the importer's map.
     */
    private Map<String, List<String>> tableVsImplicitFKColumns = Collections.emptyMap();
    /**
     * Maps a table name to a per-kind EnumMap of columns. addIAMFieldsColumnsMeta fills it, one
     * pass per key.
     */
    private final Map<String, Map<EDUtil.IAM_MAPPING_KEYS, List<String>>> tableVsIamIDFieldColumns = new HashMap<>();

    private void loadColumnMeta(DefaultDCImporter importer){
        //fetch implicit fk columns
        tableVsImplicitFKColumns = importer.getCustomFKColumns();

        //fetch IAM id fields meta.
        for(EDUtil.IAM_MAPPING_KEYS key : EDUtil.IAM_MAPPING_KEYS.values()){
            Map<String, List<String>> meta ;
            switch (key){
                case ZOID :
                    meta = importer.getZOIDColumns();
                    break;
                case ZUID:
                    meta = importer.getZuidColumns();
                    break;
                case ZSOID:
                    meta = importer.getZSOIDColumns();
                    break;
                case ZAAID:
                    meta = importer.getZAAIDColumns();
                    break;
                case GROUP:
                    meta = importer.getZGROUPIdColumns();
                    break;
                case CLIENT_ZOID:
                    meta = importer.getClientZOIDColumns();
                    break;
                case CLIENT_ZUID:
                    meta = importer.getClientZUIDColumns();
                    break;
                case CLIENT_ZAAID:
                    meta = importer.getClientZAAIDColumns();
                    break;
                case CLIENT_ACPSECRET:
                    meta = importer.getClientACPSecretColumns();
                    break;
                // A key with no case here adds nothing for any table.
                default:
                    continue;
            }
            addIAMFieldsColumnsMeta(meta, key);
        }
    }

    private void addIAMFieldsColumnsMeta(Map<String, List<String>> tableVsColumns, EDUtil.IAM_MAPPING_KEYS type){
        // Merges one kind into every table it names. Example: a ZUID map {T:[A]} followed by a
        // ZOID map {T:[B]} leaves T -> {ZOID:[B], ZUID:[A]}. The EnumMap iterates its keys in the
        // enum's declaration order.
        for(String table: tableVsColumns.keySet()){
            Map<EDUtil.IAM_MAPPING_KEYS, List<String>> typeVsColumns = tableVsIamIDFieldColumns.computeIfAbsent(table, e -> new EnumMap<>(EDUtil.IAM_MAPPING_KEYS.class));
            typeVsColumns.put(type, tableVsColumns.get(table));
        }
    }

    /**
     * Returns null, not an empty map, for a table with no IAM id columns of any kind.
     */
    public Map<EDUtil.IAM_MAPPING_KEYS, List<String>> getIAMIDFieldColumnsMeta(String table){
        return tableVsIamIDFieldColumns.get(table);
    }

    /**
     * An unknown table yields an empty list, so callers can iterate without a null check.
     */
    public List<String> getImplicitFKColumns(String table){
       return tableVsImplicitFKColumns.getOrDefault(table, Collections.emptyList());
    }
}
