/*
 * Builds a JSON summary of the first query's conversation state. Before serializing, it clears
 * metadata on unselected entities and removes the entities the user trashed from the query
 * details. It then appends column-name arrays built from the same query. Measures and dimensions
 * share a slot when their spans start at the same token. Criteria are placed at the index of the
 * matching criteria entity. Removal picks a handler per RAZEntityType and finds the target by its
 * user tokens.
 */
package com.zoho.nlp.raz.conversation;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.NLPCoreAPI;
import com.zoho.nlp.NLPCoreFactory;
import com.zoho.nlp.data.bind.serialization.SerializationUtils;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.raz.conversation.entityhandler.DimensionHandler;
import com.zoho.nlp.raz.conversation.entityhandler.MeasureHandler;
import com.zoho.nlp.raz.conversation.entityhandler.QDEntityHandler;
import com.zoho.nlp.raz.conversation.entityhandler.criteriahandler.DateCriteriaHandler;
import com.zoho.nlp.raz.conversation.entityhandler.criteriahandler.NumericCriteriaHandler;
import com.zoho.nlp.raz.conversation.entityhandler.criteriahandler.StringCriteriaHandler;
import com.zoho.nlp.raz.conversation.entityhandler.criteriahandler.TopBottomHandler;
import com.zoho.nlp.raz.conversation.serializer.ConvSerializer;
import com.zoho.nlp.raz.conversation.util.QDEntityRemover;
import com.zoho.nlp.raz.dataholder.Column;
import com.zoho.nlp.raz.dataholder.Criteria;
import com.zoho.nlp.raz.dataholder.Dimension;
import com.zoho.nlp.raz.dataholder.Measure;
import com.zoho.nlp.raz.dataholder.RAZEntityType;
import com.zoho.nlp.raz.dataholder.RAZQuery;
import com.zoho.nlp.raz.dataholder.core.QDCriteria;
import com.zoho.nlp.raz.querydetails.RAZQueryDetails;
import com.zoho.nlp.trashhandler.TrashedEntityDetails;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import opennlp.tools.util.Span;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostConversationHandler {

    private static final Logger LOGGER = Logger.getLogger(PostConversationHandler.class.getName());

    /**
     * The result is [serialized query details, [[measures, dimensions, criteria, whTypes]]], built
     * only from queries[0]; null or empty input gives an empty array. Reset and removal run before
     * serialization so the JSON reflects them. Any failure is logged, and whatever was already
     * added is returned.
     */
    public static JSONArray getCurrentConversationDetails(RAZQuery[] queries) {
        JSONArray prevConversationDetails = new JSONArray();
        try {
            if (queries != null && queries.length > 0) {
                RAZQueryDetails queryDetails = (RAZQueryDetails) queries[0].getNLPDetails().getQueryDetails();
                resetMetaDataInfo(queryDetails);
                removeTrashedEntities(queries[0].getThrashedEntityDetails(), queryDetails);
                prevConversationDetails.put((JSONObject) SerializationUtils.toJSON(queryDetails, ConvSerializer.getMapper()));
                prevConversationDetails.put(getRazQDsAsJSON(queries, queryDetails));
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed To build Previous Conversation Details", e);
        }
        return prevConversationDetails;
    }

    private static void resetMetaDataInfo(RAZQueryDetails qd) {
        // The predicate passes entities that are not selected, so only those have their metadata
        // emptied.
        Predicate<QDEntityInfo> isSelected = entity -> !entity.isSelected();
        Consumer<QDEntityInfo> resetMetaDataInfo = entity -> entity.setMetaDataInformation(new MetaDataInfo[0]);
        if (qd != null && qd.getQdEntityInfoList() != null) {
            qd.getQdEntityInfoList().stream().filter(isSelected).forEach(resetMetaDataInfo);
        }
    }


    public static JSONArray getRazQDsAsJSON(RAZQuery[] nlpQueryOutput, RAZQueryDetails qd) {
        JSONArray queryOutputs = new JSONArray();
        final RAZQuery query = nlpQueryOutput != null && nlpQueryOutput.length > 0 ? nlpQueryOutput[0] : null;
        if (query != null) {
            JSONArray queryOutput = new JSONArray();
            try {
                queryOutput = getRAZQDAsJSON(query, qd);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Failed to Build entity wise applied column name", e);
            } finally {
                // The finally block always adds one element for a present query, which is the
                // empty array when building failed.
                queryOutputs.put(queryOutput);
            }
        }
        return queryOutputs;
    }

    public static JSONArray getRAZQDAsJSON(RAZQuery query, RAZQueryDetails qd) throws JSONException {
        JSONArray queryOutput = new JSONArray();
        JSONArray measureArr = new JSONArray();
        JSONArray dimensionArr = new JSONArray();
        JSONArray criteriaArr = new JSONArray();
        JSONArray whTypeArr = new JSONArray();

        // Orders columns by ascending metadata unique ID. A pair with a missing column, metadata
        // or ID compares as equal.
        Comparator<Column> comparator = (a, b) -> {
            if (Objects.nonNull(a) && Objects.nonNull(b)) {
                MetaDataInfo aMeta = a.getMetaDataInformation();
                MetaDataInfo bMeta = b.getMetaDataInformation();
                if (Objects.nonNull(aMeta) && Objects.nonNull(bMeta) && Objects.nonNull(aMeta.getUniqueID()) && Objects.nonNull(bMeta.getUniqueID())) {
                    return aMeta.getUniqueID().intValue() - bMeta.getUniqueID().intValue();
                }
            }
            return 0;
        };

        Measure[] measures = query.getMeasures();
        Dimension[] dimensions = query.getDimensions();
        Criteria[] criterias = query.getCriteria();

        // Sorting first fixes the order in which columns claim array slots below.
        Arrays.sort(measures, comparator);
        Arrays.sort(dimensions, comparator);
        Arrays.sort(criterias, comparator);

        // whTypeArr is shared, so wh-type measures are listed before wh-type dimensions.
        filterWhTypeEntities(measures, measureArr, whTypeArr);
        queryOutput.put(measureArr);
        filterWhTypeEntities(dimensions, dimensionArr, whTypeArr);
        queryOutput.put(dimensionArr);

        //Criteria
        criteriaArr = mapCriteriaPositionInQD(criterias, criteriaArr, qd.getCriterias());
        queryOutput.put(criteriaArr);

        queryOutput.put(whTypeArr);

        return queryOutput;
    }

    /**
     * Each criteria's stemmed column name goes to the index of the first query-details criteria
     * entity whose span contains a value span's start. org.json pads skipped indexes with null,
     * and a later criteria at the same index overwrites the earlier one. Example: entity spans
     * [0,2) and [4,6) with a value span starting at 5 give [null, col]. Criteria without value
     * spans, or with no containing entity, are left out.
     */
    private static JSONArray mapCriteriaPositionInQD(Criteria[] criterias, JSONArray entityArr, QDEntityInfo[] entities) throws JSONException {
        NLPCoreAPI nlpCoreAPI = NLPCoreFactory.getNLPCoreImpl();
        for (Criteria criteria : criterias) {
            Span[] spans = criteria.getCriteriaValSpan();
            String colName = nlpCoreAPI.stem(criteria.getColumnName());
            if (spans != null) {
                for (Span span : spans) {
                    Predicate<Span> isSameSpan = entitySpan -> entitySpan != null && span != null && span.getStart() >= entitySpan.getStart() && span.getStart() < entitySpan.getEnd();
                    int index = IntStream.range(0, entities.length).filter(i -> entities[i].getSpans().anyMatch(isSameSpan)).findFirst().orElse(-1);
                    if (index != -1) {
                        entityArr.put(index, colName);
                    }
                }
            }
        }
        return entityArr;
    }

    /**
     * Columns whose column span type is whType go to whTypeArr; the rest go to entitiesArr. The
     * start index comes from the column span, else from the function span. Columns sharing a start
     * index share one slot, and the later name overwrites the earlier. A start of -1 means no span
     * and always appends. Example: A at 2, B at 5 and C at 2 give [C, B].
     */
    private static void filterWhTypeEntities(Column[] entities, JSONArray entitiesArr, JSONArray whTypeArr) throws JSONException {
        NLPCoreAPI nlpCoreAPI = NLPCoreFactory.getNLPCoreImpl();
        Map<Integer, Integer> colSpanMap = new HashMap<>();
        for (Column entity : entities) {
            String colName = nlpCoreAPI.stem(entity.getColumnName());
            Span colSpan = entity.getColumnSpan();
            Span colFuncSpan = entity.getColumnFunctionSpan();
            Integer startIndex = colSpan != null ? colSpan.getStart() : colFuncSpan != null ? colFuncSpan.getStart() : -1;
            if ((colSpan != null && colSpan.getType() != null && colSpan.getType().equals("whType"))) {
                whTypeArr.put(colName);
            } else {
                int indexToAdd = entitiesArr.length();
                if (startIndex != -1 && colSpanMap.containsKey(startIndex)) {
                    indexToAdd = colSpanMap.get(startIndex);
                }
                colSpanMap.put(startIndex, indexToAdd);
                entitiesArr.put(indexToAdd, colName);
            }
        }
    }

    /**
     * Each trashed entry is looked up and removed on its own, and entries with no match are
     * skipped.
     */
    private static void removeTrashedEntities(TrashedEntityDetails[] trashedEntities, RAZQueryDetails qd) {
        if (trashedEntities != null && qd != null) {
            for (TrashedEntityDetails entity : trashedEntities) {
                removeTrashedEntity(qd, entity.getEntity(), (RAZEntityType) entity.getEntityType());
            }
        }
    }

    /**
     * Dimensions and measures match when their concatenated tokens equal userToken, while
     * getTrashedCriteria matches criteria. Only the first match is removed, through the handler
     * for its type. A type without a case removes nothing.
     */
    private static RAZQueryDetails removeTrashedEntity(RAZQueryDetails qd, String userToken, RAZEntityType entityType) {
        Predicate<QDEntityInfo> sameTokens = (entity) -> {
            String tokenStr = (DataModelUtil.concatStrValues(entity.getTokens()));
            return tokenStr != null && tokenStr.equals(userToken);
        };
        QDEntityInfo entitiyToBeRemoved = null;
        QDEntityHandler entityObj = getEntityToRemove(entityType);
        switch (entityType) {
            case DIMENSION:
                entitiyToBeRemoved = Arrays.stream(qd.getDimensions()).filter(sameTokens).findFirst().orElse(null);
                break;
            case MEASURE:
                entitiyToBeRemoved = Arrays.stream(qd.getMeasures()).filter(sameTokens).findFirst().orElse(null);
                break;
            case DATE_CRITERIA:
                entitiyToBeRemoved = getTrashedCriteria(QDCriteria.QDCriteriaType.DATE_CRITERIA, qd, userToken);
                break;
            case NUMERIC_CRITERIA:
                entitiyToBeRemoved = getTrashedCriteria(QDCriteria.QDCriteriaType.NUMERIC_CRITERIA, qd, userToken);
                break;
            case TOP_BOTTOM_CRITERIA:
                entitiyToBeRemoved = getTrashedCriteria(QDCriteria.QDCriteriaType.TOP_BOTTOM_CRITERIA, qd, userToken);
                break;
            case STRING_CRITERIA:
                entitiyToBeRemoved = getTrashedCriteria(QDCriteria.QDCriteriaType.STRING_CRITERIA, qd, userToken);
                break;
        }
        if (entityObj != null && entitiyToBeRemoved != null) {
            entityObj.remove(entitiyToBeRemoved, new QDEntityRemover(qd));
        }
        return qd;
    }

    private static QDEntityInfo getTrashedCriteria(QDCriteria.QDCriteriaType criteriaType, RAZQueryDetails qd, String token) {
        try {
            Predicate<QDCriteria> sameCriteriaType = criteria -> criteria.getCriteriaType() == criteriaType;
            // userToken is split on single spaces and compared element by element with each
            // sub-holder's user tokens.
            Predicate<QDCriteria> sameTokens = criteria -> criteria.getQDCriteriaSubHolderList().stream().anyMatch(qdSubHolder -> Arrays.equals(qdSubHolder.getUserTokens(), token.split(" ")));
            return Arrays.stream(qd.getCriterias()).filter(sameCriteriaType.and(sameTokens)).findFirst().orElse(null);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to find the Trashed Criteria", e);
        }
        return null;
    }

    /**
     * Returns a new handler on each call. Unlisted types give null, which removeTrashedEntity
     * treats as nothing to remove.
     */
    private static QDEntityHandler getEntityToRemove(RAZEntityType entityType) {
        switch (entityType) {
            case DIMENSION:
                return new DimensionHandler();
            case MEASURE:
                return new MeasureHandler();
            case DATE_CRITERIA:
                return new DateCriteriaHandler();
            case NUMERIC_CRITERIA:
                return new NumericCriteriaHandler();
            case TOP_BOTTOM_CRITERIA:
                return new TopBottomHandler();
            case STRING_CRITERIA:
                return new StringCriteriaHandler();
        }
        return null;
    }
}
