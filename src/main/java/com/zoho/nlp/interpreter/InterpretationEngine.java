/*
 * Turns one parsed query into ranked NLPDetails in getNLPDetails. Explicit entity matches are
 * populated, the mapper builds candidate combinations, functions are applied and the ranking
 * engine sorts and trims them. When the query has implicit entities and they are to be handled, or
 * the first ranking returned nothing, implicit matches are populated from the ranked combinations
 * and a second ranking runs over that refined set. Each result pairs the query with either the
 * entity map the implicit pass produced for its combination or the query-wide id map. The instance
 * also collects, across calls, the spans whose entities have no metadata.
 */
package com.zoho.nlp.interpreter;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.NLPDetails;
import com.zoho.nlp.dataholder.Pair;
import com.zoho.nlp.function.FunctionHandler;
import com.zoho.nlp.mapper.Mapper;
import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.matchfinder.EntityMatchPopulator;
import com.zoho.nlp.matchfinder.EntityMatchPopulatorFactory;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.querydetails.QueryDetails;
import com.zoho.nlp.ranking.RankingEngineAPI;
import com.zoho.nlp.stats.LongStats;
import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.trace.StringTrace;
import com.zoho.nlp.trace.dataholder.TimeNotation;
import com.zoho.nlp.util.NLPUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

/**
 * The main Class to interpret the query to RAZDetails
 *
 */
public class InterpretationEngine {

    /**
     * Logger for InterpretationEngine.
     */
    private static final Logger LOGGER = Logger.getLogger( InterpretationEngine.class.getName() );

    /**
     * Spans in the question which have no metaDataInfo, i.e. aren't matched to any columns.
     */
    private Set<Span> emptyColumnDetailsSpans = new HashSet<>();

    /**
     * Returns the field itself, which accumulates spans over every getNLPDetails call on this
     * instance because nothing here clears it.
     */
    public Set<Span> getEmptyColumnDetailsSpans() {
        return emptyColumnDetailsSpans;
    }

    /**
     * This method gives the ranked NLPDetails for the given query.
     *
     * @param queryDetails
     *            queryDetails
     * @param maxNofCombinations
     *            maxNofCombinations
     * @return array of NLPDetails
     */
    public NLPDetails[] getNLPDetails( QueryDetails queryDetails, Integer maxNofCombinations, Boolean limitNoOfEntities, Boolean isAutoSuggestFlow,
                                       Boolean handleImplicitEntities, Long dbID, Long clusterID, Long tableID ) {

        Mapper nlpMapper = NLPUtil.getNLPMapperImpl();

        Long startSortedMapperCombTime = System.currentTimeMillis();

        Map<Integer, QDEntityInfo> idQDEntityMap = new HashMap<Integer, QDEntityInfo>();

        EntityMatchPopulator entityMatchPopulator = EntityMatchPopulatorFactory.getEntityMatchPopulator( );
        // Explicit matching runs before anything reads the entity infos, so the entity count, the
        // mapper combinations and updateEmptySpans below all see the populated QDEntityInfo array.
        entityMatchPopulator.populateExplicitEntityMatches( queryDetails, limitNoOfEntities, dbID, clusterID );

        // Counts only explicit entities for the first ranking; for example 5 entity infos with 2
        // implicit give 3.
        Integer totalEntities = getTotalExplicitEntities( queryDetails.getQDEntityInfo() );

        List<MapperCombination> mapperCombinationList = nlpMapper.getMapperCombinations( queryDetails.getQDEntityInfo(), isAutoSuggestFlow, dbID, clusterID );
        MapperCombination[] mapperCombinations = mapperCombinationList.toArray( new MapperCombination[mapperCombinationList.size()] );

        int totalImplicitEntities = getImplicitEntitiesSize( queryDetails.getQDEntityInfo() );

        // Replaces the empty map created above; this id map is the fallback entity map for every
        // NLPDetails not produced by the implicit pass.
        idQDEntityMap = NLPUtil.getIdQDEntityMap( queryDetails );

        FunctionHandler.handleFunctions( mapperCombinations, idQDEntityMap, dbID );

        int firstRankingMaxCombinations = maxNofCombinations;
        boolean firstRankingAutosuggestFlow = isAutoSuggestFlow;
        // In the autosuggest flow with implicit entities to handle, the first ranking keeps up to
        // the populator's output limit in non-autosuggest mode. The caller's maxNofCombinations
        // and autosuggest flag are then applied only by the second ranking at the end of the
        // implicit pass.
        if( isAutoSuggestFlow && totalImplicitEntities > 0 && handleImplicitEntities ) {
            firstRankingMaxCombinations = entityMatchPopulator.getNumberOfOutputsLimit();
            firstRankingAutosuggestFlow = Boolean.FALSE;
        }


        // update spans from QueryDetails into emptyColumnDetailsSpans;
        updateEmptySpans( queryDetails );

        // rank the mapper combinations
        MapperCombination[] sortedMapperCombinations = RankingEngineAPI.getSortedMapperCombinations( mapperCombinations,
                                                                                                     firstRankingMaxCombinations, totalEntities, firstRankingAutosuggestFlow,
                                                                                                     entityMatchPopulator.getNumberOfOutputsLimit(), dbID, clusterID );

        // populates all the implicit entities and there by generates new set of mapperCombinations.
        Map<Integer, Map<Integer, QDEntityInfo> > indexVSQDEntityInfoMap = new HashMap<Integer, Map<Integer, QDEntityInfo>>();
        // The implicit pass also runs when handleImplicitEntities is false but the first ranking
        // came back empty, so an empty first ranking is still refined through the implicit
        // entities.
        if( totalImplicitEntities > 0 && ( handleImplicitEntities || sortedMapperCombinations.length == 0) ) {
            List<Pair<MapperCombination, Map<Integer, QDEntityInfo>>> refinedMapperCombinationsPair = entityMatchPopulator.populateImplicitEntityMatches( sortedMapperCombinations, queryDetails, dbID, clusterID );
            // From here the count covers both kinds, e.g. 3 explicit plus 2 implicit gives 5 for
            // the second ranking.
            totalEntities = totalEntities + totalImplicitEntities;

            List<MapperCombination> refinedMapperCombinations = new ArrayList<MapperCombination>();
            // Each pair's entity map is keyed by its position i; the lookup below finds it only
            // for a combination whose getMapperCombIndex equals that position.
            for( int i=0; i<refinedMapperCombinationsPair.size(); i++ ) {
                Pair<MapperCombination, Map<Integer, QDEntityInfo>> mapperCombPair = refinedMapperCombinationsPair.get( i );
                indexVSQDEntityInfoMap.put( i, mapperCombPair.getSecond() );
                refinedMapperCombinations.add( mapperCombPair.getFirst() );
            }

            sortedMapperCombinations = RankingEngineAPI.getSortedMapperCombinations( refinedMapperCombinations.toArray( new MapperCombination[refinedMapperCombinations.size()] ), maxNofCombinations
                                                                                     , totalEntities, isAutoSuggestFlow, entityMatchPopulator.getNumberOfOutputsLimit(), dbID, clusterID );
        }

        Long endSortedMapperCombTime = System.currentTimeMillis();
        NLPTracer.endMethodAction( "InterpretationEngine.getRAZDetails", new StringTrace( "" ),
                                   Boolean.TRUE, startSortedMapperCombTime, endSortedMapperCombTime, TimeNotation.MILLI_SECOND, Boolean.TRUE );

        // The recorded time runs from before explicit matching to after the last ranking, so it
        // includes the implicit pass when that runs.
        NLPTracer.updateStats( "InterpretationEngine.getRAZDetails", new LongStats((endSortedMapperCombTime - startSortedMapperCombTime)) );
        // create the NLPDetails for each of the mapper combination.
        List<NLPDetails> nlpDetailsList = new ArrayList<NLPDetails>();
        for( int i=0; i<sortedMapperCombinations.length; i++ ) {
            MapperCombination mappperComb = sortedMapperCombinations[i];
            NLPDetails nlpDetails = null;

            // When the implicit pass did not run the index map is empty, so every combination,
            // including one with a null index, gets the query-wide idQDEntityMap.
            Integer mapperCombIndex = mappperComb.getMapperCombIndex();
            if( mapperCombIndex != null && indexVSQDEntityInfoMap.containsKey( mapperCombIndex ) ) {
                nlpDetails = new NLPDetails( queryDetails, indexVSQDEntityInfoMap.get( mapperCombIndex ),
                                             sortedMapperCombinations[i] );
            }
            else {
                nlpDetails = new NLPDetails( queryDetails, idQDEntityMap, sortedMapperCombinations[i] );
            }
            nlpDetailsList.add( nlpDetails );
        }

        return nlpDetailsList.toArray( new NLPDetails[nlpDetailsList.size()] );
    }

    /**
     * Subtracts implicit entities from the array length; for example 4 entity infos of which 1 is
     * implicit return 3.
     */
    private int getTotalExplicitEntities( QDEntityInfo[] qdEntityInfoArr ) {
        int totalEntities = qdEntityInfoArr.length;
        return ( totalEntities - getImplicitEntitiesSize( qdEntityInfoArr ) );
    }

    /**
     * Counts entity infos flagged implicit; an empty array gives 0.
     */
    private int getImplicitEntitiesSize( QDEntityInfo[] qdEntityInfoArr ) {
        int totalImplicitEntities = 0;
        for( QDEntityInfo qdEntityInfo : qdEntityInfoArr ) {
            if( qdEntityInfo.isImplicitEntity() ) {
                totalImplicitEntities ++;
            }
        }
        return totalImplicitEntities;
    }

    private void updateEmptySpans( QueryDetails queryDetails ) {
        QDEntityInfo[] qdEntityInfoArr = queryDetails.getQDEntityInfo();
        for( QDEntityInfo qdEntityInfo : qdEntityInfoArr ) {
            Span span = qdEntityInfo.getSpan();
            MetaDataInfo[] metaDataInfoArr = qdEntityInfo.getMetaDataInformation();
            // A null or empty metadata array marks a span matched to no column; because the field
            // is a set, an equal span recorded by an earlier call is not added twice.
            if(metaDataInfoArr == null || metaDataInfoArr.length == 0)
                this.emptyColumnDetailsSpans.add(span);
        }
    }
}
