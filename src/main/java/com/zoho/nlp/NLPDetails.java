/*
 * Holds the parts of one interpretation as they are handed in: the constructor keeps the given
 * query details, map and mapper combination, and the getters return those same objects, so changes
 * made through them show here. Only the trashed entity array can change after construction.
 */
package com.zoho.nlp;

import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.querydetails.QueryDetails;
import com.zoho.nlp.trashhandler.TrashedEntityDetails;

import java.util.Map;

/**
 * One interpretation of a query: its query details, the entities by id and the mapper
 * combination chosen for them, with the entities that were left out.
 */
public class NLPDetails {

    private final QueryDetails queryDetails;
    private final Map<Integer, QDEntityInfo> idVSQDEntityInfoMap;
    private final MapperCombination mapperCombination;
    /**
     * Stays null until setThrashedEntityDetails is called, since the constructor does not take it.
     */
    private TrashedEntityDetails[] thrashedEntityDetails;

    public NLPDetails(QueryDetails queryDetails, Map<Integer, QDEntityInfo> idVSQDEntityInfoMap, MapperCombination mapperCombination) {
        this.queryDetails = queryDetails;
        this.idVSQDEntityInfoMap = idVSQDEntityInfoMap;
        this.mapperCombination = mapperCombination;
    }

    public QueryDetails getQueryDetails() {
        return queryDetails;
    }

    public Map<Integer, QDEntityInfo> getIDVSQDEntityInfoMap() {
        return idVSQDEntityInfoMap;
    }

    public MapperCombination getMapperCombination() {
        return mapperCombination;
    }

    public TrashedEntityDetails[] getThrashedEntityDetails() {
        return thrashedEntityDetails;
    }

    public void setThrashedEntityDetails(TrashedEntityDetails[] thrashedEntityDetails) {
        this.thrashedEntityDetails = thrashedEntityDetails;
    }
}
