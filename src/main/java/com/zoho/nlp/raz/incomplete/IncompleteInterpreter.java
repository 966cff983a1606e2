/*
 * Turns a query judged incomplete into a small set of complete candidates by adding one missing
 * measure or dimension column and re-interpreting each variant. interpret first picks the entity
 * type through applyRules. It then asks InterpretationEngine for NLP details and fetches the best
 * columns of that type for each mapper combination. For each column it clones the query details,
 * appends the column through addEntity, realigns tokens with setTokensDetails, attaches leftover
 * function spans in processUnusedSpans and runs NLPInterpreterUtil.interpret. When no NLP detail
 * is found and every NER tag is a function span, interpretFunctions tries the best measures
 * instead. razQueriesList, oldQueries and maxCount are shared instance state, so setOldRazQueries
 * must be called before interpret for its fallbacks to return anything.
 */
package com.zoho.nlp.raz.incomplete;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.NLPDetails;
import com.zoho.nlp.interpreter.InterpretationEngine;
import com.zoho.nlp.interpreter.NLPInterpreterUtil;
import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.querydetails.Sentence;
import com.zoho.nlp.raz.conversation.entityhandler.DimensionHandler;
import com.zoho.nlp.raz.conversation.entityhandler.MeasureHandler;
import com.zoho.nlp.raz.conversation.entityhandler.QDEntityHandler;
import com.zoho.nlp.raz.conversation.util.ConvUtil;
import com.zoho.nlp.raz.conversation.util.QDEntityAdder;
import com.zoho.nlp.raz.dataholder.RAZEntityType;
import com.zoho.nlp.raz.dataholder.RAZQuery;
import com.zoho.nlp.raz.dataholder.core.QDCriteria;
import com.zoho.nlp.raz.dataholder.core.QDDimension;
import com.zoho.nlp.raz.dataholder.core.QDMeasure;
import com.zoho.nlp.raz.datamodelapi.RAZDataModelAPI;
import com.zoho.nlp.raz.incomplete.util.IncUtils;
import com.zoho.nlp.raz.querydetails.RAZQueryDetails;
import com.zoho.nlp.raz.util.RAZConstants;
import com.zoho.nlp.raz.util.RAZUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

public class IncompleteInterpreter {
    private final RAZQueryDetails incompleteQueryDetails;
    private final Long dbID;
    private final Long clusterID;
    private final Long tableID;

    private static final Logger LOG = Logger.getLogger(IncompleteInterpreter.class.getName());

    /**
     * Caps how many candidate columns are tried, not how many queries are returned, since one
     * interpretation can yield several RAZQuery objects.
     */
    public static final int MAX_NO_OF_QUERIES = 5;
    /**
     * Counts down once per tried column in both interpret and interpretFunctions; the loops stop
     * when it reaches zero.
     */
    int maxCount;

    /**
     * Collects the results of every interpreted variant; applyRules may also seed it with
     * oldQueries before any variant is built.
     */
    private List<RAZQuery> razQueriesList;
    /**
     * Queries from an earlier interpretation, returned as they are when the query is not
     * incomplete and used as the fallback when no variant produces a result.
     */
    private List<RAZQuery> oldQueries;

    public IncompleteInterpreter(RAZQueryDetails queryDetails, Long dbID, Long clusterID, Long tableID) {
        incompleteQueryDetails = queryDetails;
        this.dbID = dbID;
        this.clusterID = clusterID;
        this.tableID = tableID;

        razQueriesList = new ArrayList<>();
        oldQueries = new ArrayList<>();
        maxCount = MAX_NO_OF_QUERIES;
    }

    public RAZQuery[] interpret() throws Exception {
                /*
                Apply Rules:
                step 1:
                    To identify entity to add (Measure or Dimension)
                step 2:
                    To find best associated column
                */

        if (IncUtils.isIncomplete(incompleteQueryDetails)) {
            QDMeasure[] measures = incompleteQueryDetails.getMeasures();
            QDDimension[] dimensions = incompleteQueryDetails.getDimensions();
            QDCriteria[] criterias = incompleteQueryDetails.getCriterias();

            // The entity type is fixed once here and is used for every NLP detail and column
            // below.
            RAZEntityType entity = applyRules(measures, dimensions, criterias);

            InterpretationEngine interpretationEngine = new InterpretationEngine();
            NLPDetails[] nLPDetails = interpretationEngine.getNLPDetails(incompleteQueryDetails, 1, Boolean.FALSE, Boolean.FALSE, Boolean.TRUE,dbID, clusterID, tableID);

            List<MetaDataInfo> associatedColumns = new ArrayList<>();

            // With no NLP detail, a type map whose only key is "function" means every NER tag is a
            // function span, so a measure is supplied from all best measures instead.
            if (nLPDetails.length == 0) {
                Map<String, Span[]> typeWiseMap = createMapWithType(incompleteQueryDetails.getNERTags());
                if(typeWiseMap.size() == 1 && typeWiseMap.containsKey("function"))
                    return interpretFunctions();

            }

            for (NLPDetails razDetail : nLPDetails) {

                MapperCombination mapperCombination = razDetail.getMapperCombination();

                // associatedColumns is replaced for each detail, so columns found for an earlier
                // detail are not tried again.
                if (entity.equals(RAZEntityType.MEASURE)) {
                    associatedColumns = RAZDataModelAPI.getBestAssociatedColumns(mapperCombination, RAZConstants.BEST_MEASURE_TYPE_SET, RAZEntityType.MEASURE, dbID, clusterID);
                } else if (entity.equals(RAZEntityType.DIMENSION)) {
                    associatedColumns = RAZDataModelAPI.getBestAssociatedColumns(mapperCombination, RAZConstants.BEST_DIMENSION_TYPE_SET, RAZEntityType.DIMENSION, dbID, clusterID);
                }

                for (MetaDataInfo associatedColumn : associatedColumns) {
                    // The insert position is one past the current standardized token count,
                    // placing the new entity after the existing tokens.
                    int insertAt = incompleteQueryDetails.getSentence().getStandardizedTokens().length + 1;
                    // Cloning keeps incompleteQueryDetails unchanged, so each column is added to a
                    // fresh copy; without it, the columns would pile up in one query.
                    RAZQueryDetails newQueryDetails = addEntity(((RAZQueryDetails) incompleteQueryDetails.clone()), associatedColumn, entity, insertAt);
                    // Tokens are realigned before the unused spans are read, because
                    // processUnusedSpans reads the standardized tokens of the modified copy.
                    setTokensDetails(newQueryDetails);
                    processUnusedSpans(newQueryDetails);
                    RAZQuery[] newQuerys = (RAZQuery[]) NLPInterpreterUtil.interpret(newQueryDetails, 1, Boolean.FALSE, Boolean.TRUE, dbID, clusterID, tableID);
                    razQueriesList.addAll(Arrays.asList(newQuerys));

                    maxCount--;
                    if(maxCount == 0) {
                        break;
                    }
                }
                // The inner break only leaves the column loop, so the limit is checked again to
                // stop the loop over NLP details as well.
                if(maxCount == 0) {
                    break;
                }
            }

            // With no new query at all, the earlier interpretation is returned rather than an
            // empty array.
            if (razQueriesList.isEmpty()) {
                razQueriesList.addAll(oldQueries);
            }
            return razQueriesList.toArray(new RAZQuery[razQueriesList.size()]);
        }
        return oldQueries.toArray(new RAZQuery[oldQueries.size()]);
    }

    /**
     * Runs the same per-column steps as interpret over all best measures, sharing maxCount and the
     * same fallback to oldQueries.
     */
    private RAZQuery[] interpretFunctions() throws Exception {
        List<MetaDataInfo> measureMetaDataInfos = RAZDataModelAPI.getAllBestMeasures(dbID, clusterID);
        for (MetaDataInfo measureColumn : measureMetaDataInfos) {
            int insertAt = incompleteQueryDetails.getSentence().getStandardizedTokens().length + 1;
            RAZQueryDetails newQueryDetails = addEntity(((RAZQueryDetails) incompleteQueryDetails.clone()), measureColumn, RAZEntityType.MEASURE, insertAt);
            setTokensDetails(newQueryDetails);
            processUnusedSpans(newQueryDetails);
            RAZQuery[] newQuerys = (RAZQuery[]) NLPInterpreterUtil.interpret(newQueryDetails, 1, Boolean.FALSE, Boolean.TRUE, dbID, clusterID, tableID);
            razQueriesList.addAll(Arrays.asList(newQuerys));

            maxCount--;
            if(maxCount == 0) {
                break;
            }
        }

        if (razQueriesList.isEmpty()) {
            razQueriesList.addAll(oldQueries);
        }
        return razQueriesList.toArray(new RAZQuery[razQueriesList.size()]);
    }

    /**
     * Needs at least one NER tag, since the new span starts at the end of the last tag. The column
     * name split on single spaces gives the span length; for example a last tag [3,5) and the
     * column "order amount" give a measure span [5,7). The object passed in is modified by the
     * handler and returned.
     */
    private RAZQueryDetails addEntity(RAZQueryDetails queryDetails, MetaDataInfo entityColumn, RAZEntityType entityType, int insertAt) throws CloneNotSupportedException {
        QDEntityInfo entityInfo;
        QDEntityHandler entityHandler;

        Span lastSpan = queryDetails.getNERTags()[queryDetails.getNERTags().length - 1];
        String[] tokens = entityColumn.getColumnNameUsedInQuery().split(" ");
        Span entitySpan;

        switch (entityType) {
            case MEASURE:
                entityInfo = new QDMeasure(0);
                entitySpan = new Span(lastSpan.getEnd(), lastSpan.getEnd() + tokens.length, "measure");
                entityHandler = new MeasureHandler();
                break;

            case DIMENSION:
                entityInfo = new QDDimension(0);
                entitySpan = new Span(lastSpan.getEnd(), lastSpan.getEnd() + tokens.length, "dimension");
                entityHandler = new DimensionHandler();
                break;

            // applyRules only yields MEASURE or DIMENSION, so this branch returns the copy
            // unchanged.
            default:
                return queryDetails;
        }

        entityInfo.setSpan(entitySpan);
        entityInfo.setTokens(tokens);
        entityInfo.setMetaDataInformation(new MetaDataInfo[]{entityColumn});
        QDEntityAdder adder = new QDEntityAdder(queryDetails, insertAt);
        entityHandler.add(entityInfo, adder);

        return queryDetails;
    }

    /**
     * Arrays.asList gives a fixed-size view of the array; oldQueries is only read and copied into
     * razQueriesList, never grown.
     */
    public void setOldRazQueries(RAZQuery[] razQueries) {
        oldQueries = Arrays.asList(razQueries);
    }

    /**
     * Returns on the first criterion that is top/bottom or string, so criterion order decides. A
     * top/bottom criterion asks for a dimension. A string criterion asks for a measure and also
     * seeds the results with oldQueries, so they are returned next to the new variants. With no
     * such criterion, including an empty array, MEASURE is chosen. The measure and dimension
     * arguments are not read.
     */
    private RAZEntityType applyRules(QDMeasure[] measures, QDDimension[] dimensions, QDCriteria[] criterias) {
        for (QDCriteria criteria : criterias) {
            if (criteria.getCriteriaType().equals(QDCriteria.QDCriteriaType.TOP_BOTTOM_CRITERIA)) {
                return RAZEntityType.DIMENSION;
            }
            if (criteria.getCriteriaType().equals(QDCriteria.QDCriteriaType.STRING_CRITERIA)) {
                razQueriesList.addAll(oldQueries);
                return RAZEntityType.MEASURE;
            }
        }
        return RAZEntityType.MEASURE;
    }

    /**
     * Sets the standardized and stemmed tokens to the tokens after tokenization, sets every query
     * string to those tokens joined by spaces, and clears the chunk spans, so re-interpretation
     * sees one consistent token view of the modified copy.
     */
    private void setTokensDetails(RAZQueryDetails qd) {
        String query = new String();
        Sentence sentence = qd.getSentence();
        String[] tokensAfterTokenization = new String[0];
        if (sentence != null) {
            tokensAfterTokenization = sentence.getTokensAfterTokenization();
            if (tokensAfterTokenization != null) {
                query = String.join(" ", tokensAfterTokenization);
            }
        }
        qd.setChunkSpan(new Span[0]);
        sentence.setStandardizedTokens(tokensAfterTokenization);
        sentence.setStemmedTokens(tokensAfterTokenization);
        sentence.setQueryFromStandardizedTokens(query);
        sentence.setQueryFromStemmedTokens(query);
        sentence.setStandardizedQuery(query);
        sentence.setUserQuery(query);
        qd.setSentence(sentence);
    }

    /**
     * Only when some unused span is of type function are the tokens of every unused span, not just
     * the function ones, extracted and given to each measure together with the spans; both arrays
     * line up index by index.
     */
    private void processUnusedSpans(RAZQueryDetails newQueryDetails) {
        String[] tokens = newQueryDetails.getSentence().getStandardizedTokens();
        Span[] unUsedSpans = ConvUtil.getUnusedSpans(newQueryDetails);
        Map<String, Span[]> spanMap = createMapWithType(unUsedSpans);
        String[][] funcTokens;
        if(spanMap.containsKey("function")) {
            QDMeasure[] measures = newQueryDetails.getMeasures();
            newQueryDetails.getDimensions();
            funcTokens = getTokensFromSpans(unUsedSpans, tokens);
            Arrays.stream(measures).forEach(measure -> measure.setFunctionTokens(funcTokens, unUsedSpans));
        }
    }

    /**
     * Groups spans by type, keeping the first-seen order of types; for example, the types
     * function, measure, function give {function:[s0,s2], measure:[s1]}.
     */
    private Map<String, Span[]> createMapWithType(Span[] spanArr) {
        Map<String, List<Span>> map = new LinkedHashMap<>();
        for (Span span : spanArr) {
            if(map.containsKey(span.getType())) {
                map.get(span.getType()).add(span);
            } else {
                List<Span> spanList = new ArrayList<>();
                spanList.add(span);
                map.put(span.getType(), spanList);
            }
        }

        Map<String, Span[]> mapToReturn = new LinkedHashMap<>();
        map.entrySet().stream().forEach(entry -> {
            String type = entry.getKey();
            List<Span> spanList = entry.getValue();
            mapToReturn.put(type, spanList.toArray(new Span[spanList.size()]));
        });

        return mapToReturn;
    }

    /**
     * The span end is exclusive, hence end-1 as the inclusive last index; a span [2,4) yields the
     * text of tokens 2 and 3, split back into tokens on spaces.
     */
    private String[][] getTokensFromSpans(Span[] spans, String[] orgTokens) {
        List<String[]> tokensList = new ArrayList<>();
        for (Span span : spans) {
            String[] tokens = RAZUtil.getTokenUsingStartAndEndIndex(span.getStart(), span.getEnd()-1, orgTokens).split(" ");
            tokensList.add(tokens);
        }

        return tokensList.toArray(new String[tokensList.size()][]);
    }
}
