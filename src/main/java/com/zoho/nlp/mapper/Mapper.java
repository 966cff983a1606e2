package com.zoho.nlp.mapper;

import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.querydetails.QDEntityInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Maps the entities of a query to combinations of columns.
 */
public interface Mapper {

    public List<MapperCombination> getMapperCombinations(QDEntityInfo[] qdColumnDetailsArr, Boolean isAutoSuggestFlow, Long dbID);

    public List<MapperCombination> getMapperCombinations(QDEntityInfo[] qdColumnDetailsArr, Boolean isAutoSuggestFlow, Long dbID, Long clusterID);

    /**
     * Whether the columns chosen for each role can be used together in one query.
     */
    public Boolean isCombinationValid(Map<MapperEntityType, ArrayList<IDHolder>> entityTypeVsIDs, Long dbID);
}
