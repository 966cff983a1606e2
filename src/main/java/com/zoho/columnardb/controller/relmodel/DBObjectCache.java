/*
 * Caches one DBObject per database id and rebuilds it through RelationalAPI whenever the DDL
 * modified time given differs from the stored one; the two-argument form looks that time up first.
 */
package com.zoho.columnardb.controller.relmodel;

import com.zoho.reports.framework.query.Adapter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the DBObject of each database until the database's structure (its DDL modified time)
 * changes.
 */
public class DBObjectCache {
    private static final Map<Long, Object[]> CACHE = new ConcurrentHashMap<>();

    public static DBObject getDBObject(long dbId, Adapter userAdapter) throws Exception {
        return getDBObject(dbId, RelationalUtil.getDBModTime(dbId, userAdapter, false)[0], userAdapter);
    }

    public static DBObject getDBObject(long dbId, long dbDDLModTime, Adapter userAdapter) throws Exception {
        Object[] cached = CACHE.get(dbId);
        // Any differing time, earlier or later, reloads; two threads missing together each build,
        // and the later put wins.
        if (cached != null && (Long) cached[0] == dbDDLModTime) {
            return (DBObject) cached[1];
        }
        DBObject dbo = RelationalAPI.getDBObject(dbId, userAdapter);
        CACHE.put(dbId, new Object[]{dbDDLModTime, dbo});
        return dbo;
    }
}
