/*
 * Holds one query entity's candidate entities, keyed by match stage and then by table. A caller
 * walks the stages in turn: getNextBestStage picks the next stage that has candidates, then
 * getAllTables and getPossibleEntities read that stage's tables and entities.
 */
package com.zoho.nlp.raz.mapper;

import com.zoho.nlp.mapper.EntityInfo;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaMatchStage;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * For one query entity within one cluster, its candidate entities grouped by match stage and table.
 */
class MapperEntityObject {

    private final MapperEntityType mapperEntityType;
    /**
     * Kept as given, not copied; getAllTables returns this map's own key set.
     */
    private final HashMap<DBMetaMatchStage, HashMap<IDHolder, List<EntityInfo>>> batchedTableEIMap;

    MapperEntityObject(MapperEntityType mapperEntityType, HashMap<DBMetaMatchStage, HashMap<IDHolder, List<EntityInfo>>> batchedTableEIMap) {
        this.mapperEntityType = mapperEntityType;
        this.batchedTableEIMap = batchedTableEIMap;
    }

    MapperEntityType getMapperEntityType() {
        return mapperEntityType;
    }

    Set<IDHolder> getAllTables(DBMetaMatchStage dmStage) {
        if (dmStage != null && batchedTableEIMap.containsKey(dmStage)) {
            return batchedTableEIMap.get(dmStage).keySet();
        }
        // A null stage or a stage with no entry gives a new empty set rather than null.
        return new HashSet<>(0);
    }

    List<EntityInfo> getPossibleEntities(DBMetaMatchStage dmStage, IDHolder tableID) {
        if (dmStage != null && batchedTableEIMap.containsKey(dmStage)) {
            List<EntityInfo> entities = batchedTableEIMap.get(dmStage).get(tableID);
            // A table absent from the stage gives an empty list, never null.
            return entities != null ? entities : new ArrayList<EntityInfo>(0);
        }
        return new ArrayList<>(0);
    }

    /**
     * The first stage after prevStage, in enum order, that has candidates; null when none remain.
     */
    DBMetaMatchStage getNextBestStage(DBMetaMatchStage prevStage) {
        DBMetaMatchStage[] stages = DBMetaMatchStage.values();
        // Starts just after prevStage, or at the first stage when prevStage is null; for example,
        // if prevStage is the second stage and only the first and fourth have entries, the fourth
        // is returned.
        for (int i = (prevStage == null ? 0 : prevStage.ordinal() + 1); i < stages.length; i++) {
            if (batchedTableEIMap.containsKey(stages[i])) {
                return stages[i];
            }
        }
        return null;
    }
}
