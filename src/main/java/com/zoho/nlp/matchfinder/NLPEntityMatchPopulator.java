/*
 * Concrete subclass of EntityMatchPopulator in which every hook throws
 * UnsupportedOperationException. populateExplicitEntityMatches fails at getEntityOrder and
 * populateImplicitEntityMatches fails at getIdVsQDEntityInfo, the first hook each of them calls.
 */
package com.zoho.nlp.matchfinder;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.mapper.EntityInfo;
import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.querydetails.QueryDetails;

import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import opennlp.tools.util.Span;

public class NLPEntityMatchPopulator extends EntityMatchPopulator{

    /**
     * By the time populateExplicitEntityMatches calls this, any wh-type entity has already been
     * appended to the list returned by getQdEntityInfoList.
     */
    @Override
    public Comparator<QDEntityInfo> getEntityOrder() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Integer[] getImplicitEntityIDs(List<QDEntityInfo> qDEntityInfos, Long dbId, Long clusterID) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MetaDataInfo[] getEntityMatches(QDEntityInfo qdEntityInfo, Boolean limitNoOfEntities, Long dbId, Long clusterID, HashMap<Integer, MetaDataInfo[]> idVSMetadataInfoStore, Deque<QDEntityInfo> qdEntityInfoStack) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MetaDataInfo[] getRankedEntityMatches(MetaDataInfo[] entityMatches, Long dbId, Long clusterID) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean rankEntities() {
        // Never reached through populateExplicitEntityMatches here, since getEntityMatches, called
        // just before it, throws first.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getNumberofImplicitColumns(MapperCombination[] mapperCombinations) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<EntityInfo[]> getRelatedImplicitEntities(MapperCombination mapperCombination, QDEntityInfo targetEntityInfo, Map<Integer, QDEntityInfo> clonedIdQDEntityMap, Span[] nerSpanArr, Span[] chunkSpanArr, int limitColumns, Long dbID, Long clusterID) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Long getClusterIdForImplicitEntity(EntityInfo[] entityInfoArr, Long clusterID) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * populateImplicitEntityMatches calls this right after starting its trace action, so the call
     * ends with the exception and no end action.
     */
    @Override
    public Map<Integer, QDEntityInfo> getIdVsQDEntityInfo(QueryDetails queryDetails) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Integer getNumberOfOutputsLimit() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
