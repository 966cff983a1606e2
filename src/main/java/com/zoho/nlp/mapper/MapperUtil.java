package com.zoho.nlp.mapper;

import com.zoho.nlp.querydetails.QDEntityType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers over mapper combinations.
 */
public class MapperUtil {

    /**
     * The entities of a combination grouped by entity type, each of the given types present (with
     * an empty list when the combination has none of it), in combination order.
     */
    public static Map<QDEntityType, List<EntityInfo>> getEntityTypeVSEntityInfo(MapperCombination mapperCombination, QDEntityType[] qdEntityTypes) {
        // LinkedHashMap keeps the keys in the order of qdEntityTypes. A type listed twice keeps
        // one entry; qdEntityTypes must not be null.
        Map<QDEntityType, List<EntityInfo>> entityTypeVSEntityInfo = new LinkedHashMap<>();
        for (QDEntityType qdEntityType : qdEntityTypes) {
            entityTypeVSEntityInfo.put(qdEntityType, new ArrayList<EntityInfo>());
        }
        // A null combination or null array leaves every type with an empty list.
        if (mapperCombination != null && mapperCombination.getEntityInfoArr() != null) {
            for (EntityInfo entityInfo : mapperCombination.getEntityInfoArr()) {
                List<EntityInfo> entityInfos = entityTypeVSEntityInfo.get(entityInfo.getQDEntityType());
                // Entities whose type is not among qdEntityTypes are dropped.
                if (entityInfos != null) {
                    entityInfos.add(entityInfo);
                }
            }
        }
        return entityTypeVSEntityInfo;
    }
}
