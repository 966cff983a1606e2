package com.zoho.nlp.mapper;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.querydetails.QDEntityInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Maps the entities of a query to combinations of columns.
 */
public interface Mapper {

    /**
     * One overload takes a cluster id as well; the other leaves it out.
     */
    public List<MapperCombination> getMapperCombinations(QDEntityInfo[] qdColumnDetailsArr, Boolean isAutoSuggestFlow, Long dbID);

    public List<MapperCombination> getMapperCombinations(QDEntityInfo[] qdColumnDetailsArr, Boolean isAutoSuggestFlow, Long dbID, Long clusterID);

    /**
     * Whether the columns chosen for each role can be used together in one query.
     */
    public Boolean isCombinationValid(Map<MapperEntityType, ArrayList<IDHolder>> entityTypeVsIDs, Long dbID);

    /**
     * The mapped entity of a query entity for one of its candidate columns.
     */
    public EntityInfo getEntityInformation(QDEntityInfo qdEntityInfo, MetaDataInfo columnDetails);

    public Boolean isQDEntityAllowedForMapper(QDEntityInfo entityInfo);

    /**
     * How many entities of a combination one query entity gives.
     */
    public Integer getNumberOfEntities(QDEntityInfo entityInfo);

    /**
     * The role returned is the kind of key that isCombinationValid receives.
     */
    public MapperEntityType getMapperEntityType(QDEntityInfo entityInfo);

    /**
     * Orders combinations best first.
     */
    public Comparator<MapperCombination> getMapperCombinationComparator();
}
