/*
 * Drives interpretation of a parsed query: interpret gets ranked NLPDetails and hands them to the
 * configured NLPInterpreter to build NLPQuery objects. getNLPDetails runs a first
 * InterpretationEngine pass. Then, for each further configured iteration, a refinement pass
 * re-runs NER on the best details with the spans they already fixed, reprocesses the sentence when
 * new spans appear and re-ranks the pooled results. Span sets are compared by start and end only,
 * so a refinement is skipped when it yields no span boundaries beyond the existing ones.
 */
package com.zoho.nlp.interpreter;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.NLPCoreEngine;
import com.zoho.nlp.NLPDetails;
import com.zoho.nlp.engine.PreProcessedInfo;
import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.query.NLPQuery;
import com.zoho.nlp.querydetails.QueryDetails;
import com.zoho.nlp.ranking.RankingEngineAPI;
import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.trace.StringTrace;
import com.zoho.nlp.trace.dataholder.TimeNotation;
import com.zoho.nlp.util.NLPUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

/**
 * This is the main class in terms of which interface the user deals with. This interface will call the RazEngine and other corresponding utility classes
 * to produce the desired output
 *
 *
 */
public class NLPInterpreterUtil {

    /**
     * Logger for NLPInterpreterUtil.
     */
    private static final Logger LOGGER = Logger.getLogger( NLPInterpreterUtil.class.getName() );

    /**
     * This method takes in the query details and the number of outputs wanted from the list of possible outputs. The method then outputs the details of the
     * identified tables, columns and any aggregate functions to be applied
     *
     * @param queryDetails
     *            queryDetails
     * @param maxNofCombinations
     *            maxNofCombinations
     * @param detectVisualization
     *            detectVisualization
     * @param zdbID
     *            zdbID
     * @param clusterID
     *            clusterID
     * @return an array of NLPQuery generated from the sorted NLPDetails for the given query
     */
    public static NLPQuery[] interpret( QueryDetails queryDetails, Integer maxNofCombinations, Boolean limitNoOfEntities, Boolean detectVisualization,
                                        Long zdbID, Long clusterID, Long tableID ) {
        Long startInterpretationTime = System.currentTimeMillis();

        NLPTracer.startMethodAction( "NLPInterpreter.interpret", new StringTrace( queryDetails.getSentence().getQueryFromStemmedTokens() ) );

        // interpret always runs in non-autosuggest mode, with the number of passes taken from
        // NLPUtil.getRAZEntityProcessingIterationsCount.
        NLPDetails[] nlpDetails = getNLPDetails( queryDetails, maxNofCombinations, limitNoOfEntities, Boolean.FALSE, NLPUtil.getRAZEntityProcessingIterationsCount(), zdbID, clusterID, tableID );
        NLPInterpreter nlpInterpreter = NLPUtil.getNLPInterpreterImpl();
        // The detectVisualization flag reaches generateNLPQuery in the position of its
        // isAutoSuggestFlow parameter.
        NLPQuery[] nlpQueries = nlpInterpreter.generateNLPQuery( queryDetails, nlpDetails, detectVisualization, zdbID, clusterID );

        Long interpretEndTimeInMilliSecs = System.currentTimeMillis();

        NLPTracer.endMethodAction( "NLPInterpreter.interpret",
                                   new StringTrace( "total taken by NLPInterpreter interpret is" + ( interpretEndTimeInMilliSecs - startInterpretationTime ) + "ms" ) );

        return nlpQueries;
    }

    /**
     * Builds RAZDetails for the query details which is passed.<br>
     * This method runs totalIterations iterations of RAZEngine Processing.
     *
     * @param queryDetails
     *            queryDetails
     * @param maxNofCombinations
     *            maxNofCombinations
     * @param limitNoOfEntities
     *            limitNoOfEntities
     * @param isAutoSuggestFlow
     *            isAutoSuggestFlow
     * @param totalIterations
     *            totalIterations
     * @param zdbID
     *            zdbID
     * @param clusterID
     *            clusterID
     * @return NLPDetails
     */
    public static NLPDetails[] getNLPDetails( QueryDetails queryDetails, Integer maxNofCombinations, Boolean limitNoOfEntities, Boolean isAutoSuggestFlow,
                                              Integer totalIterations, Long zdbID, Long clusterID, Long tableID ) {
        // Because the counter starts at 0, the first block always runs, so at least one pass
        // happens even when totalIterations is 0 or negative.
        Integer iterationCounter = 0;
        List<NLPDetails> nlpDetailsSet = new LinkedList<NLPDetails>();
        InterpretationEngine interpretationEngine = new InterpretationEngine();

        // handleImplicitEntities starts TRUE and both checks below only set it TRUE again, so
        // every pass handles implicit entities.
        Boolean handleImplicitEntities = Boolean.TRUE;
        if( iterationCounter == 0 ) {
            if( iterationCounter == ( totalIterations - 1 ) ) {
                handleImplicitEntities = Boolean.TRUE;
            }

            // Arrays.asList gives a fixed-size list; later passes only read it, via get and size,
            // or return it.
            nlpDetailsSet = Arrays.asList(interpretationEngine.getNLPDetails( queryDetails, maxNofCombinations, limitNoOfEntities,
                                                                                                                      isAutoSuggestFlow, handleImplicitEntities, zdbID, clusterID, tableID ));

            iterationCounter++;
        }

        // Each remaining iteration refines the current list; for example totalIterations 3 gives
        // the first pass plus two refinement passes, while 1 gives the first pass only.
        while( iterationCounter < totalIterations ) {
            if( iterationCounter == ( totalIterations - 1 ) ) {
                handleImplicitEntities = Boolean.TRUE;
            }
            // Each pass replaces the list with the re-ranked result, or with the same list if that
            // pass threw.
            nlpDetailsSet = getNLPDetailsForMorethanOneIteration( nlpDetailsSet, maxNofCombinations, limitNoOfEntities, isAutoSuggestFlow,
                                                                  handleImplicitEntities, zdbID, clusterID, tableID );
            iterationCounter++;
        }

        return nlpDetailsSet.toArray( new NLPDetails[nlpDetailsSet.size()] );
    }

    /**
     * This method performs one further iteration of RAZEngine Processing on the given NLPDetails
     *
     * @param nlpDetailsList
     *            nlpDetailsList
     * @param maxNofCombinations
     *            maxNofCombinations
     * @param limitNoOfEntities
     *            limitNoOfEntities
     * @param isAutoSuggestFlow
     *            isAutoSuggestFlow
     * @param handleImplicitEntities
     *            handleImplicitEntities
     * @param dbID
     *            dbID
     * @param clusterID
     *            clusterID
     * @return List of NLPDetails
     */
    private static List<NLPDetails> getNLPDetailsForMorethanOneIteration( List<NLPDetails> nlpDetailsList, Integer maxNofCombinations, Boolean limitNoOfEntities,
                                                                          Boolean isAutoSuggestFlow, Boolean handleImplicitEntities, Long dbID, Long clusterID, Long tableID ) {
        NLPTracer.startMethodAction( "InterpretationEngine.getRAZDetailsForMorethanOneIteration", new StringTrace( "" ) );

        NLPInterpreter nlpInterpreter = NLPUtil.getNLPInterpreterImpl();
        List<NLPDetails> aggRAZDetailsSet = new LinkedList<NLPDetails>();
        InterpretationEngine interpretationEngine = new InterpretationEngine();
        Long startTime = System.currentTimeMillis();

        // Caps how many of the top details are refined per pass; the rest are carried over as they
        // are.
        Integer maxRAZDetailsForNextPass = NLPUtil.getMaxRAZDetailsForNextPass( );

        // A null input skips the work and returns the empty aggregate list.
        if( nlpDetailsList != null ) {
            try {

                // Only the first maxRAZDetailsForNextPass details are refined; for example 5
                // details with a cap of 2 refine indices 0 and 1.
                for( int i = 0; i < nlpDetailsList.size() && i < maxRAZDetailsForNextPass; i++ ) {
                    NLPDetails nlpDetails = nlpDetailsList.get( i );
                    QueryDetails queryDetails = nlpDetails.getQueryDetails();
                    MapperCombination mapperCombination = nlpDetails.getMapperCombination();

                    // This will give the Span for which the preffered MetaData is filled.
                    Map<Span, MetaDataInfo[]> spanVSMetaDataInfo = nlpInterpreter.getPreferredSpanMetaDataInfoForMultiPass( queryDetails.getSentence(), mapperCombination );

                    // The keys are the spans the previous pass already bound to metadata, and they
                    // feed preprocessing, the span comparison and sentence reprocessing below.
                    Set<Span> alreadyIdentifiedSpans = spanVSMetaDataInfo.keySet();

                    NLPCoreEngine nlpCoreEngine = new NLPCoreEngine();
                    PreProcessedInfo preProcessedInfo = NLPCoreEngine.getPreProcessedInfo( queryDetails.getSentence().getStemmedTokens(),
                            Boolean.TRUE, dbID, clusterID );
                    // The already identified spans go into this call, and its output seeds the NER
                    // call below, so the refined NER spans depend on the earlier pass.
                    Span[] autoSuggestSpansAfterPreProcessing = NLPCoreEngine.getAutoSuggestSpansAfterPreProcessing( queryDetails.getSentence().getStemmedTokens(),
                                                                                                                                              alreadyIdentifiedSpans.toArray( new Span[alreadyIdentifiedSpans.size()] ), preProcessedInfo );

                    Span[] refinedNERSpans = nlpCoreEngine.getNERSpans( null, queryDetails.getSentence().getStandardizedQuery(),
                                                                                                queryDetails.getSentence().getStandardizedTokens(),
                                                                                                preProcessedInfo, queryDetails.getSentence().getStemmedTokens(),
                                                                                                autoSuggestSpansAfterPreProcessing, Boolean.TRUE, dbID, clusterID );

                    // Compares by start and end only; TRUE when every refined NER span boundary
                    // pair is already among the identified spans.
                    Boolean twoSpansAreSameIgnoringType = twoSpansAreSameIgnoringType( alreadyIdentifiedSpans.toArray( new Span[alreadyIdentifiedSpans.size()] ), refinedNERSpans );
                    // Only when NER finds a new span boundary are chunking, sentence reprocessing
                    // and a full engine run repeated for this detail.
                    if( !twoSpansAreSameIgnoringType ) {
                        Span[] refinedChunkerSpans = nlpCoreEngine.getChunkSpans( null, refinedNERSpans, queryDetails.getSentence()
                                .getStandardizedTokens(), queryDetails.getSentence().getStemmedTokens(), dbID );

                        // The refined QueryDetails is built from the original sentence's user,
                        // standardized and stemmed tokens with the new NER and chunk spans, plus
                        // the preferred metadata map and the identified spans from the previous
                        // pass.
                        QueryDetails refinedQueryDetails = nlpCoreEngine.processSentence( queryDetails.getSentence().getUserQuery(), queryDetails
                                .getSentence().getUserTokens(), queryDetails.getSentence().getStandardizedTokens(), queryDetails.getSentence()
                                .getStemmedTokens(), refinedNERSpans, refinedChunkerSpans, spanVSMetaDataInfo, alreadyIdentifiedSpans
                                .toArray( new Span[alreadyIdentifiedSpans.size()] ), Boolean.TRUE, dbID, clusterID );

                        // One refined input can yield several details, and all of them join the
                        // pool for re-ranking.
                        NLPDetails[] refinedRAZDetails = interpretationEngine.getNLPDetails( refinedQueryDetails, maxNofCombinations, limitNoOfEntities,
                                                                                                                         isAutoSuggestFlow, handleImplicitEntities, dbID, clusterID, tableID );

                        aggRAZDetailsSet.addAll( Arrays.asList( refinedRAZDetails ) );
                    }
                    else {
                        NLPTracer.addMessageAction( "InterpretationEngine.getRAZDetailsForMorethanOneIteration",
                                                    new StringTrace( "Skipping second iteration " + "because both first"
                                                                             + "iteration and seconditeration ner spans are equal" ) );
                        // With no new spans, the detail from the previous pass is kept unchanged.
                        aggRAZDetailsSet.add( nlpDetails );
                    }
                }// end of for

                // Details past the cap are carried over untouched; when the cap is at least the
                // list size this loop does nothing.
                for( int i = maxRAZDetailsForNextPass; i < nlpDetailsList.size(); i++ ) {
                    aggRAZDetailsSet.add( nlpDetailsList.get( i ) );
                }

                NLPTracer.endMethodAction( "InterpretationEngine.getRAZDetailsForMorethanOneIteration", new StringTrace( "" ), startTime, System
                        .currentTimeMillis(), TimeNotation.MILLI_SECOND, Boolean.TRUE );

                // The pooled details are re-ranked together and trimmed to maxNofCombinations, so
                // carried-over and refined details compete in one ranking.
                return RankingEngineAPI.getSortedNLPDetails( aggRAZDetailsSet.toArray( new NLPDetails[aggRAZDetailsSet.size()] ), maxNofCombinations, dbID, clusterID );
            }
            catch( Exception e ) {
                // Any exception during refinement discards the partial pool and returns the input
                // list, so the pass leaves the details as they were.
                LOGGER.log( Level.SEVERE, "Exception occured while finding the RAZDetails", e );

                NLPTracer.endMethodAction( "InterpretationEngine.getRAZDetailsForMorethanOneIteration", new StringTrace( "" ), startTime, System
                        .currentTimeMillis(), TimeNotation.MILLI_SECOND, Boolean.TRUE );

                return nlpDetailsList;
            }
        }
        return aggRAZDetailsSet;
    }

    /**
     * identifies whether the two spans are same ignoring the type
     *
     * @param firstSpans
     *            firstSpans
     * @param secondSpans
     *            secondSpans
     * @return TRUE if every start/end pair of secondSpans is also in firstSpans
     */
    private static Boolean twoSpansAreSameIgnoringType( Span[] firstSpans, Span[] secondSpans ) {
        // The check is one-directional: for example first {(0,2),(3,4)} and second {(0,2)} give
        // TRUE, second {(0,2),(5,6)} gives FALSE, and an empty second array always gives TRUE.
        Set<String> firstSpanIndexSet = getSpanIndexKeySet( firstSpans );
        Set<String> secondSpanIndexSet = getSpanIndexKeySet( secondSpans );
        if( firstSpanIndexSet.containsAll( secondSpanIndexSet ) )
            return Boolean.TRUE;
        return Boolean.FALSE;
    }

    /**
     * Duplicates collapse, so spans differing only in type yield one key.
     */
    private static Set<String> getSpanIndexKeySet( Span[] spans ) {
        Set<String> spanKeySet = new HashSet<String>();
        for( Span span : spans ) {
            spanKeySet.add( getSpanIndexKey( span ) );
        }
        return spanKeySet;
    }

    private static String getSpanIndexKey( Span span ) {
        // The space separator keeps pairs distinct, e.g. (1,23) gives "1 23" and (12,3) gives "12
        // 3".
        return span.getStart() + " " + span.getEnd();
    }
}
