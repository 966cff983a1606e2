/*
 * Turns an analytics request (measures, dimensions, filter criteria, visualization types and
 * discarded entities) into one sentence built three times in lockstep: plain text, HTML made of
 * styled spans, and a JSON array of tagged tokens that mirrors the text piece by piece.
 * getInterpretedQuery splits the inputs into date and non-date groups. It drops columns already
 * named by ranking or filter criteria and pairs seasonal date criteria with the date dimension
 * they repeat. It then appends phrases in a fixed order: ranking, measures and dimensions,
 * filters, merged date phrases, date filters, visualization, ignored entities. Each interpret*
 * helper joins one list, choosing comma, "and" or "or" by index, and getInterpretedColumnPhrase
 * renders a single column with its function, window function and sort suffix.
 */
package com.zoho.nlp.raz.narration;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.raz.dataholder.Column;
import com.zoho.nlp.raz.dataholder.Criteria;
import com.zoho.nlp.raz.dataholder.Dimension;
import com.zoho.nlp.raz.dataholder.Measure;
import com.zoho.nlp.raz.dataholder.SortType;
import com.zoho.nlp.raz.interpretation.CriteriaType;
import com.zoho.nlp.raz.interpretation.InterpretationUtil;
import com.zoho.nlp.raz.interpretation.VisualizationType;
import com.zoho.nlp.raz.narration.dataHolder.DimensionChartInfoHolder;
import com.zoho.nlp.raz.narration.dataHolder.InterpretedQuery;
import com.zoho.nlp.raz.narration.dataHolder.MeasureChartInfoHolder;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.trashhandler.TrashedEntityDetails;
import com.zoho.nlp.treedatastructure.TreeUtil;
import com.zoho.utils.WordProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-request fields; every builder and list is local to a call, so one instance can
 * serve any number of requests. The only shared member is the logger.
 */
public class NarrationEngine1 {

    /**
     * Used by interpretDateDimensionGroupedCriteria and interpretVisualizationType, which catch
     * any exception, log it at SEVERE and still return whatever phrase they had built.
     */
    private static final Logger LOGGER = Logger.getLogger(NarrationEngine1.class.getName());

    /**
     * Shortest entry point: no trashed entities and areAllColumnsUnique false. Through the chain
     * of overloads visualizationTypeApplied becomes UNKNOWN, so the trailing "as <visualization>"
     * phrase is never produced from here.
     */
    public InterpretedQuery getInterpretedQuery(Measure[] measures, Dimension[] dimensions, Criteria[] criteria,
            VisualizationType visualizationType, Long dbID) throws JSONException {

        return getInterpretedQuery(measures, dimensions, criteria, new TrashedEntityDetails[0], visualizationType, Boolean.FALSE, dbID);
    }

    /**
     * Same as the shortest overload but passes areAllColumnsUnique through. That flag is only
     * forwarded to the column JSON built by QueryInterpreterUtil.getColumnJSON.
     */
    public InterpretedQuery getInterpretedQuery(Measure[] measures, Dimension[] dimensions, Criteria[] criteria,
            VisualizationType visualizationType, boolean areAllColumnsUnique, Long dbID) throws JSONException {

        return getInterpretedQuery(measures, dimensions, criteria, new TrashedEntityDetails[0], visualizationType, areAllColumnsUnique, dbID);
    }

    /**
     * Adds trashed entities, which are listed after the sentence, with areAllColumnsUnique forced
     * to false.
     */
    public InterpretedQuery getInterpretedQuery(Measure[] measures, Dimension[] dimensions, Criteria[] criteria,
            TrashedEntityDetails[] thrashedEntitiesDetails, VisualizationType visualizationType, Long dbID) throws JSONException {

        return getInterpretedQuery(measures, dimensions, criteria, thrashedEntitiesDetails, visualizationType, Boolean.FALSE, dbID);
    }

    /**
     * Delegates with visualizationTypeApplied set to UNKNOWN. The final check in the full overload
     * then skips the visualization phrase whatever visualizationType is.
     */
    public InterpretedQuery getInterpretedQuery(Measure[] measures, Dimension[] dimensions, Criteria[] criteria,
            TrashedEntityDetails[] thrashedEntitiesDetails, VisualizationType visualizationType, boolean areAllColumnsUnique, Long dbID) throws JSONException {

        return getInterpretedQuery(measures, dimensions, criteria, thrashedEntitiesDetails, visualizationType, areAllColumnsUnique, dbID, VisualizationType.UNKNOWN);
    }

    /**
     * Full builder. visualizationType is the requested type and only gates the visualization
     * phrase; visualizationTypeApplied is the type actually named and also selects the compact
     * pivot/summary layout. dbID is passed down only into column JSON tokens. Every branch below
     * appends the same words to query, queryInHTML and queryWithMeta in the same order, and a
     * change to one output must be mirrored in the other two.
     */
    public InterpretedQuery getInterpretedQuery(Measure[] measures, Dimension[] dimensions, Criteria[] criteria,
            TrashedEntityDetails[] thrashedEntitiesDetails, VisualizationType visualizationType, boolean areAllColumnsUnique, Long dbID, VisualizationType visualizationTypeApplied)
            throws JSONException {

        // The three accumulators for the final InterpretedQuery: plain words, HTML spans, and JSON
        // tokens in which every word and every separating space is its own element.
        StringBuilder query = new StringBuilder();
        StringBuilder queryInHTML = new StringBuilder();
        JSONArray queryWithMeta = new JSONArray();

        // Fixed-size view over the caller's array. The deduplication helpers always return new
        // ArrayLists, so the caller's array is never modified.
        List<Measure> measureList = Arrays.asList(measures);
        List<Dimension> dateDimensions = new ArrayList<>();
        List<Dimension> otherDimensions = new ArrayList<>();
        // Set when some non-date, non-table-alone chart dimension has an applied sort other than
        // NO_SORT or DEFAULT. It switches the connector before the dimensions from "grouped by" to
        // "sorted by".
        boolean sortInDimensionApplied = false;

        List<Criteria> dateCriteria = new ArrayList<>();
        List<Criteria> topbottomCriteria = new ArrayList<>();
        List<Criteria> otherCriteria = new ArrayList<>();

        // Partitions dimensions in input order. Only columns that are not table-alone and have
        // DATE type count as date dimensions; table-alone entries always go to otherDimensions,
        // whatever their type.
        for (Dimension dimension : dimensions) {
            if (!dimension.isTableAlone() && dimension.getColumnType().equals(ColumnType.DATE)) {
                dateDimensions.add(dimension);
            } else {
                // Table-alone dimensions and plain Dimension objects never set the sort flag; only
                // DimensionChartInfoHolder carries an applied sort.
                if (!dimension.isTableAlone() && dimension instanceof DimensionChartInfoHolder) {
                    SortType sortTypeApplied = ((DimensionChartInfoHolder) dimension).getSortTypeApplied();
                    if (sortTypeApplied != null && !sortTypeApplied.equals(SortType.NO_SORT) && !sortTypeApplied.equals(SortType.DEFAULT)) {
                        sortInDimensionApplied = true;

                    }
                }
                otherDimensions.add(dimension);
            }
        }

        // The DATE test comes first, so a ranking criterion on a date column is treated as a date
        // criterion and never produces a ranking phrase.
        for (Criteria criterion : criteria) {
            if (criterion.getColumnType().equals(ColumnType.DATE)) {
                dateCriteria.add(criterion);
            } else if ( criterion.getCriteriaType().equals(CriteriaType.RANKING) || criterion.getCriteriaType().equals(CriteriaType.RANKING_PCT) ) {
                topbottomCriteria.add(criterion);
            } else {
                otherCriteria.add(criterion);
            }
        }

        // With at least one non-date dimension, a measure whose column (compared by IDHolder) is
        // also filtered is dropped from the measure list. For example, measure Sales with filter
        // Sales > 100 and dimension Region lists Sales only in the filter clause.
        if (otherDimensions.size() > 0) {
            measureList = deDuplicateMeasures(measureList, otherCriteria);
        }

        // A ranked column is named by the ranking phrase itself, so measures and non-date
        // dimensions on the same IDHolder are removed here. This is done before the
        // ordinary-filter pass on dimensions below.
        if (topbottomCriteria.size() > 0) {
            measureList = deDuplicateMeasures(measureList, topbottomCriteria);
            otherDimensions = deDuplicateDimensions(otherDimensions, topbottomCriteria);
        }

        // Filtered dimensions are dropped only while more than one non-date dimension remains. A
        // single dimension is kept even when it is also filtered, so the sentence still has
        // something to group by.
        if (otherDimensions.size() > 1) {
            otherDimensions = deDuplicateDimensions(otherDimensions, otherCriteria);
        }

        groupRelatedDateCriteria(dateCriteria);

        // Mutates both lists in place: dateDimensions and dateCriteria keep only entries that were
        // not merged into a pair. Every count and phrase below therefore sees the reduced lists,
        // so this call must stay before them.
        Map<Dimension, Criteria> groupedDateCriteriaAndDimension = groupDateCriteriaWithDimension(dateDimensions, dateCriteria);
        StringBuilder interpretedQueryBuilder = new StringBuilder();

        interpretedQueryBuilder.append(QueryInterpreterUtil.getDefaultHtmlSpan("showing")).append(" ");

        // Layout for exactly one ranking criterion with at least one dimension: "<values> <plural
        // dimensions>[, date dimensions] in terms of <ranked column> with <measures>". Several
        // ranking criteria, or one with no dimensions, take the else branch and are rendered as
        // self-ranked phrases instead.
        if (topbottomCriteria.size() == 1 && (otherDimensions.size() > 0 || dateDimensions.size() > 0)) {

            Criteria criterion = topbottomCriteria.get(0);

            // Function and criteria type are turned into strings here. The later comparisons
            // against "ranking" and "rankingpct" are made on these strings.
            String criteriaFunction = InterpretationUtil.getFunctionTypeInString(criterion.getFunction());
            String criteriaType = InterpretationUtil.getCriteriaTypeInString(criterion.getCriteriaType());

            InterpretedQueryPhrase criteriaValuePhrase = getCriteriaValuePhrase(criteriaFunction, criteriaType, criterion.getCriteriaValue(), criterion.isCriteriaIncluded(), criterion.getMetaDataInformation(), dbID);

            query.append(criteriaValuePhrase.getQueryPhrase()).append(" ");
            queryInHTML.append(criteriaValuePhrase.getQueryHTMLPhrase()).append(" ");
            // The shared utility is called with queryWithMeta first, whereas the private
            // updateEnteredQueryTokensJSONArr takes the source array first. Keep the order of each
            // form when editing.
            QueryInterpreterUtil.updateEnteredQueryTokensJSONArr(queryWithMeta, criteriaValuePhrase.getQueryJSONPhrase());
            // A separate space token keeps the JSON stream aligned with the " " just appended to
            // both strings.
            queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));

            // isEnd tells interpretDimensions whether its list ends the enumeration. With date
            // dimensions following, it joins every item with commas and leaves the final "and" to
            // interpretDateDimensions.
            boolean isEnd = Boolean.TRUE;

            if (dateDimensions.size() > 0) {
                isEnd = Boolean.FALSE;
            }

            // Dimensions are pluralised here, so "Region" is shown as its plural form, as in "top
            // 5 Regions".
            InterpretedQueryPhrase interpretedDimensions = interpretDimensions(otherDimensions.toArray(new Dimension[otherDimensions.size()]), dbID, isEnd, Boolean.TRUE, areAllColumnsUnique);

            queryInHTML.append(interpretedDimensions.getQueryHTMLPhrase());
            query.append(interpretedDimensions.getQueryPhrase());
            // The helper appends into queryWithMeta and returns that same array, so the
            // reassignment keeps the reference unchanged.
            queryWithMeta = updateEnteredQueryTokensJSONArr(interpretedDimensions.getQueryJSONPhrase(), queryWithMeta);

            // isStart false means date dimensions continue a list already begun.
            // interpretDateDimensions then prepends a comma (when it has more than one item) and
            // puts "and" before its last item.
            boolean isStart = Boolean.TRUE;
            if (otherDimensions.size() > 0) {
                isStart = Boolean.FALSE;
            }
            // isDateAlone TRUE renders each date dimension as "<column> in <plural function>"
            // instead of "for each <function>".
            InterpretedQueryPhrase interpretedDateDimensions = interpretDateDimensions(dateDimensions.toArray(new Dimension[dateDimensions.size()]), dbID, isStart, Boolean.TRUE, Boolean.TRUE, areAllColumnsUnique);

            queryInHTML.append(interpretedDateDimensions.getQueryHTMLPhrase());
            query.append(interpretedDateDimensions.getQueryPhrase());
            queryWithMeta = updateEnteredQueryTokensJSONArr(interpretedDateDimensions.getQueryJSONPhrase(), queryWithMeta);

            // isSelfRanked false gives " in terms of <column>" (plus " percentage" for rankingpct)
            // without repeating the values, which were already written at the start of the
            // sentence.
            InterpretedQueryPhrase criteriaColumnPhrase = getTopBottomCriteriaPhrase(criteriaFunction, criteriaType, criterion.getCriteriaValue(), criterion.isCriteriaIncluded(), criterion.getMetaDataInformation(), false, dbID, areAllColumnsUnique);

            query.append(criteriaColumnPhrase.getQueryPhrase());
            queryInHTML.append(criteriaColumnPhrase.getQueryHTMLPhrase());

            QueryInterpreterUtil.updateEnteredQueryTokensJSONArr(queryWithMeta, criteriaColumnPhrase.getQueryJSONPhrase());

            // Measures are appended after "with" in singular form. The JSON gets space, word and
            // space tokens matching the text.
            if (measureList.size() > 0) {
                query.append(" ").append("with").append(" ");
                queryInHTML.append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("with")).append(" ");

                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON("with"));
                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));

                InterpretedQueryPhrase interpretedMeasures = interpretMeasures(measureList.toArray(new Measure[measureList.size()]), dbID, Boolean.FALSE, areAllColumnsUnique);

                queryInHTML.append(interpretedMeasures.getQueryHTMLPhrase());
                query.append(interpretedMeasures.getQueryPhrase());

                queryWithMeta = updateEnteredQueryTokensJSONArr(interpretedMeasures.getQueryJSONPhrase(), queryWithMeta);

            }

        } else {

            // Ranking criteria not handled above are each rendered self-ranked, as "<values>
            // <column>", and joined with commas and a final "and".
            if (topbottomCriteria.size() > 0) {

                InterpretedQueryPhrase interpretedTopBotCriteria = interpretTopBottomCriteria(topbottomCriteria.toArray(new Criteria[topbottomCriteria.size()]), dbID, areAllColumnsUnique);

                queryInHTML.append(interpretedTopBotCriteria.getQueryHTMLPhrase());
                query.append(interpretedTopBotCriteria.getQueryPhrase());

                queryWithMeta = updateEnteredQueryTokensJSONArr(interpretedTopBotCriteria.getQueryJSONPhrase(), queryWithMeta);

                // "with" separates the ranking phrase from whatever follows. If nothing follows,
                // the sentence is the ranking phrase alone.
                if (measureList.size() > 0 || otherDimensions.size() > 0 || dateDimensions.size() > 0) {

                    query.append(" ").append("with").append(" ");
                    queryInHTML.append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("with")).append(" ");

                    queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
                    queryWithMeta.put(QueryInterpreterUtil.getOtherJSON("with"));
                    queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));

                }
            }

            // Measures together with at least one dimension of either kind.
            if (measureList.size() > 0 && (otherDimensions.size() > 0 || dateDimensions.size() > 0)) {

                // Compact layout "<plural dimension> with <plural measures>": at most two
                // measures, exactly one non-date dimension, no criteria at all, and PIVOT or
                // SUMMARY applied. Because criteria must be empty, no measure was deduplicated
                // away, so passing the original measures array lists the same measures as
                // measureList.
                if (measures.length <= 2 && otherDimensions.size() < 2 && !otherDimensions.isEmpty() && criteria.length <= 0 && (visualizationTypeApplied.equals(VisualizationType.PIVOT) || visualizationTypeApplied.equals(VisualizationType.SUMMARY))) {
                    InterpretedQueryPhrase interpretedDimensions = interpretDimensions(otherDimensions.toArray(new Dimension[otherDimensions.size()]), dbID, Boolean.TRUE, Boolean.TRUE, areAllColumnsUnique);

                    queryInHTML.append(interpretedDimensions.getQueryHTMLPhrase());
                    query.append(interpretedDimensions.getQueryPhrase());
                    queryWithMeta = updateEnteredQueryTokensJSONArr(interpretedDimensions.getQueryJSONPhrase(), queryWithMeta);

                    query.append(" ").append("with").append(" ");
                    queryInHTML.append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("with")).append(" ");

                    queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
                    queryWithMeta.put(QueryInterpreterUtil.getOtherJSON("with"));
                    queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));

                    InterpretedQueryPhrase interpretedMeasures = interpretMeasures(measures, dbID, Boolean.TRUE, areAllColumnsUnique);

                    queryInHTML.append(interpretedMeasures.getQueryHTMLPhrase());
                    query.append(interpretedMeasures.getQueryPhrase());

                    queryWithMeta = updateEnteredQueryTokensJSONArr(interpretedMeasures.getQueryJSONPhrase(), queryWithMeta);

                } else {

                    // Default layout "<measures> grouped by <dimensions>", using "sorted by" when
                    // a dimension carries an applied sort. Dimensions are not pluralised here, and
                    // "and" goes before the last one.
                    InterpretedQueryPhrase interpretedMeasures = interpretMeasures(measureList.toArray(new Measure[measureList.size()]), dbID, Boolean.FALSE, areAllColumnsUnique);

                    queryInHTML.append(interpretedMeasures.getQueryHTMLPhrase());
                    query.append(interpretedMeasures.getQueryPhrase());
                    queryWithMeta = updateEnteredQueryTokensJSONArr(interpretedMeasures.getQueryJSONPhrase(), queryWithMeta);

                    String connector = "grouped";
                    if (sortInDimensionApplied) {
                        connector = "sorted";
                    }

                    // Only non-date dimensions follow the connector. Date dimensions are appended
                    // by the block after this if/else.
                    if (otherDimensions.size() > 0) {

                        query.append(" ").append(connector).append(" ").append("by").append(" ");
                        queryInHTML.append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan(connector)).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("by")).append(" ");

                        queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
                        queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(connector));
                        queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
                        queryWithMeta.put(QueryInterpreterUtil.getOtherJSON("by"));
                        queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));

                        InterpretedQueryPhrase interpretedDimensions = interpretDimensions(otherDimensions.toArray(new Dimension[otherDimensions.size()]), dbID, Boolean.TRUE, Boolean.FALSE, areAllColumnsUnique);

                        queryInHTML.append(interpretedDimensions.getQueryHTMLPhrase());
                        query.append(interpretedDimensions.getQueryPhrase());

                        queryWithMeta = updateEnteredQueryTokensJSONArr(interpretedDimensions.getQueryJSONPhrase(), queryWithMeta);

                    }
                }

                // Counts distinct date columns by IDHolder. With year and month of one column the
                // count is 1 and phrases omit the column name. With Order Date and Ship Date it is
                // 2, so each phrase adds "in <column>" to tell them apart.
                int deduplicatedDateDimensionsCount = deduplicateColumns(dateDimensions).size();

                boolean withMeta = false;
                if (deduplicatedDateDimensionsCount > 1) {
                    withMeta = true;
                }

                // With more than two date dimensions they are introduced by "with" and shown as
                // "<column> in <plural function>". With one or two they follow directly as "for
                // each <function>" phrases.
                if (dateDimensions.size() > 2) {
                    query.append(" ").append("with").append(" ");
                    queryInHTML.append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("with")).append(" ");

                    queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
                    queryWithMeta.put(QueryInterpreterUtil.getOtherJSON("with"));
                    queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));

                    InterpretedQueryPhrase interpretedDateDimensions = interpretDateDimensions(dateDimensions.toArray(new Dimension[dateDimensions.size()]), dbID, Boolean.TRUE, withMeta, Boolean.TRUE, areAllColumnsUnique);

                    queryInHTML.append(interpretedDateDimensions.getQueryHTMLPhrase());
                    query.append(interpretedDateDimensions.getQueryPhrase());
                    queryWithMeta = updateEnteredQueryTokensJSONArr(interpretedDateDimensions.getQueryJSONPhrase(), queryWithMeta);

                } else {
                    // isStart TRUE here, so no leading comma. Two date dimensions are joined as "A
                    // and B", and a single one stands alone.
                    InterpretedQueryPhrase interpretedDateDimensions = interpretDateDimensions(dateDimensions.toArray(new Dimension[dateDimensions.size()]), dbID, Boolean.TRUE, withMeta, Boolean.FALSE, areAllColumnsUnique);

                    queryInHTML.append(interpretedDateDimensions.getQueryHTMLPhrase());
                    query.append(interpretedDateDimensions.getQueryPhrase());
                    queryWithMeta = updateEnteredQueryTokensJSONArr(interpretedDateDimensions.getQueryJSONPhrase(), queryWithMeta);

                }
            } else if (measureList.size() > 0) {
                InterpretedQueryPhrase interpretedMeasures = interpretMeasures(measureList.toArray(new Measure[measureList.size()]), dbID, Boolean.FALSE, areAllColumnsUnique);

                queryInHTML.append(interpretedMeasures.getQueryHTMLPhrase());
                query.append(interpretedMeasures.getQueryPhrase());
                queryWithMeta = updateEnteredQueryTokensJSONArr(interpretedMeasures.getQueryJSONPhrase(), queryWithMeta);

            } else if (measureList.isEmpty() && dateDimensions.size() > 0 && otherDimensions.isEmpty()) {
                
                InterpretedQueryPhrase interpretedDateDimensions = interpretDateDimensions(dateDimensions.toArray(new Dimension[dateDimensions.size()]), dbID, Boolean.TRUE, Boolean.FALSE, Boolean.TRUE, areAllColumnsUnique);

                queryInHTML.append(interpretedDateDimensions.getQueryHTMLPhrase());
                query.append(interpretedDateDimensions.getQueryPhrase());
                queryWithMeta = updateEnteredQueryTokensJSONArr(interpretedDateDimensions.getQueryJSONPhrase(), queryWithMeta);
                
            } else if (dimensions.length > 0) {

                // With more than two date dimensions, interpretDimensions uses commas only and
                // interpretDateDimensions adds the final "and".
                boolean isEnd = Boolean.TRUE;
                if (dateDimensions.size() > 2) {
                    isEnd = Boolean.FALSE;
                }
                InterpretedQueryPhrase interpretedDimensions = interpretDimensions(otherDimensions.toArray(new Dimension[otherDimensions.size()]), dbID, isEnd, Boolean.TRUE, areAllColumnsUnique);

                queryInHTML.append(interpretedDimensions.getQueryHTMLPhrase());
                query.append(interpretedDimensions.getQueryPhrase());
                queryWithMeta = updateEnteredQueryTokensJSONArr(interpretedDimensions.getQueryJSONPhrase(), queryWithMeta);

                boolean isStart = Boolean.TRUE;
                // isStart is cleared only when non-date dimensions already precede and more than
                // two date dimensions follow. In every other case the date list starts fresh, with
                // no leading comma or "and".
                if (otherDimensions.size() > 0 && dateDimensions.size() > 2) {
                    isStart = Boolean.FALSE;
                }
                InterpretedQueryPhrase interpretedDateDimensions = interpretDateDimensions(dateDimensions.toArray(new Dimension[dateDimensions.size()]), dbID, isStart, Boolean.FALSE, Boolean.FALSE, areAllColumnsUnique);

                queryInHTML.append(interpretedDateDimensions.getQueryHTMLPhrase());
                query.append(interpretedDateDimensions.getQueryPhrase());
                queryWithMeta = updateEnteredQueryTokensJSONArr(interpretedDateDimensions.getQueryJSONPhrase(), queryWithMeta);

            }
        }
        // Ordinary filters always follow the main clause after "with", joined by commas and a
        // final "and".
        if (otherCriteria.size() > 0) {

            query.append(" ").append("with").append(" ");
            queryInHTML.append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("with")).append(" ");
            queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
            queryWithMeta.put(QueryInterpreterUtil.getOtherJSON("with"));
            queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));

            InterpretedQueryPhrase interpretedCriteria = interpretCriteria(otherCriteria.toArray(new Criteria[otherCriteria.size()]), dbID, areAllColumnsUnique);
            queryInHTML.append(interpretedCriteria.getQueryHTMLPhrase());
            query.append(interpretedCriteria.getQueryPhrase());

            queryWithMeta = updateEnteredQueryTokensJSONArr(interpretedCriteria.getQueryJSONPhrase(), queryWithMeta);

        }

        // Seasonal date criteria merged with their dimension produce a "for every ..." phrase. An
        // empty map yields an empty phrase, so nothing is added.
        InterpretedQueryPhrase interpretedDateDimensionGroupedCriteria = interpretDateDimensionGroupedCriteria(groupedDateCriteriaAndDimension, dbID, areAllColumnsUnique);

        queryInHTML.append(interpretedDateDimensionGroupedCriteria.getQueryHTMLPhrase());
        query.append(interpretedDateDimensionGroupedCriteria.getQueryPhrase());
        queryWithMeta = updateEnteredQueryTokensJSONArr(interpretedDateDimensionGroupedCriteria.getQueryJSONPhrase(), queryWithMeta);

        // Remaining date filters continue the filter list with "and" when ordinary filters were
        // written, and otherwise open it with "with".
        if (dateCriteria.size() > 0) {

            if (otherCriteria.size() > 0) {
                query.append(" ").append("and").append(" ");
                queryInHTML.append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("and")).append(" ");
                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON("and"));
                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));

            } else {
                query.append(" ").append("with").append(" ");
                queryInHTML.append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("with")).append(" ");

                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON("with"));
                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));

            }

            InterpretedQueryPhrase interpretedDateCriteria = interpretDateCriteria(dateCriteria.toArray(new Criteria[dateCriteria.size()]), dbID, areAllColumnsUnique);

            queryInHTML.append(interpretedDateCriteria.getQueryHTMLPhrase());
            query.append(interpretedDateCriteria.getQueryPhrase());
            queryWithMeta = updateEnteredQueryTokensJSONArr(interpretedDateCriteria.getQueryJSONPhrase(), queryWithMeta);

        }

        // Names the applied visualization only when it is known and the requested type is neither
        // CHART__TABLE nor UNKNOWN. With the overloads that default visualizationTypeApplied to
        // UNKNOWN this never happens.
        if (!visualizationTypeApplied.equals(VisualizationType.UNKNOWN) && !visualizationType.equals(VisualizationType.CHART__TABLE) && !visualizationType.equals(VisualizationType.UNKNOWN)) {

            InterpretedQueryPhrase interpretedVisualizationType = interpretVisualizationType(visualizationTypeApplied);

            queryInHTML.append(interpretedVisualizationType.getQueryHTMLPhrase());
            query.append(interpretedVisualizationType.getQueryPhrase());
            queryWithMeta = updateEnteredQueryTokensJSONArr(interpretedVisualizationType.getQueryJSONPhrase(), queryWithMeta);

        }

        // The "Ignored Entities:" label is added to the HTML only; the plain text just continues
        // with the entity names.
        if (thrashedEntitiesDetails.length > 0) {
            queryInHTML.append(" <br/>  Ignored Entities: ");
        }

        // Entities are joined as "A , B and C": the second-to-last is followed by "and", earlier
        // ones by a comma, and the last stands alone. In the HTML the names pass through
        // escapeHtml, and the separators are spans.
        for (int i = 0; i < thrashedEntitiesDetails.length; i++) {
            TrashedEntityDetails indvThrashedEntitiesDetails = thrashedEntitiesDetails[i];

            // The span from getThrashedEntitiesSpan serves only as a non-empty test for the
            // non-final entries. The last entry is appended without that test.
            String thrashedEntity = indvThrashedEntitiesDetails.getEntity();
            String htmlThrashedEntity = null;
            if (thrashedEntity != null && thrashedEntity.length() > 0) {
                htmlThrashedEntity = QueryInterpreterUtil.getThrashedEntitiesSpan(thrashedEntity);
            }
            if (i == thrashedEntitiesDetails.length - 2) {
                if (htmlThrashedEntity != null && htmlThrashedEntity.length() > 0) {
                    query.append(" ").append(thrashedEntity).append(" ").append("and").append(" ");
                    queryInHTML.append(" ").append(escapeHtml(thrashedEntity)).append(QueryInterpreterUtil.getDefaultHtmlSpan("and")).append(" ");
                }
            } else if (i != thrashedEntitiesDetails.length - 1) {
                if (htmlThrashedEntity != null && htmlThrashedEntity.length() > 0) {
                    query.append(" ").append(thrashedEntity).append(" ").append(",").append(" ");
                    queryInHTML.append(" ").append(escapeHtml(thrashedEntity)).append(QueryInterpreterUtil.getDefaultHtmlSpan(",")).append(" ");
                }
            } else {
                query.append(" ").append(thrashedEntity);
                queryInHTML.append(" ").append(escapeHtml(thrashedEntity));

            }
        }

        // Swaps queryInHTML for a new builder holding the same characters, so the returned HTML
        // string is identical to the accumulated one.
        StringBuilder tempBulder = new StringBuilder();
        tempBulder.append(queryInHTML);
        queryInHTML = tempBulder;

        // Result carries plain text, HTML and the token array. The token array is the same object
        // that was appended to throughout.
        return new InterpretedQuery(query.toString(), queryInHTML.toString(), queryWithMeta);
    }

    /**
     * Escapes the five HTML-sensitive characters, for example 'a<b' becomes 'a&lt;b'. Null is
     * returned unchanged.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        // The input length is only a starting capacity; each escaped character adds up to five
        // more, and the builder grows as needed.
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Characters other than the five listed pass through unchanged, including any
            // non-ASCII text.
            switch (c) {
                case '&':
                    escaped.append("&amp;");
                    break;
                case '<':
                    escaped.append("&lt;");
                    break;
                case '>':
                    escaped.append("&gt;");
                    break;
                case '"':
                    escaped.append("&quot;");
                    break;
                case '\'':
                    escaped.append("&#39;");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Appends every element of phraseJSONArr to queryWithMeta in index order and returns
     * queryWithMeta itself. The source array is only read, and an empty source leaves the target
     * unchanged.
     */
    private JSONArray updateEnteredQueryTokensJSONArr(JSONArray phraseJSONArr, JSONArray queryWithMeta) throws JSONException {

        for (int i = 0; i < phraseJSONArr.length(); i++) {
            queryWithMeta.put(phraseJSONArr.get(i));
        }
        return queryWithMeta;
    }

    /**
     * Keeps each measure whose metadata IDHolder equals no criterion's IDHolder, in input order,
     * in a new list. With empty criteria every measure is kept. Measures repeated among themselves
     * are not collapsed.
     */
    private List<Measure> deDuplicateMeasures(List<Measure> measures, List<Criteria> criteria) {
        List<Measure> deDuplicateMeasures = new ArrayList<>();

        for (Measure measure : measures) {
            boolean flag = true;
            for (Criteria criterion : criteria) {
                IDHolder criterionParentMetaIDHolder = criterion.getMetaDataInformation().getIDHolder();
                IDHolder measureMetaIDHolder = measure.getMetaDataInformation().getIDHolder();
                if (criterionParentMetaIDHolder.equals(measureMetaIDHolder)) {
                    flag = false;
                }
            }
            if (flag) {
                deDuplicateMeasures.add(measure);
            }
        }

        return deDuplicateMeasures;
    }

    /**
     * Same filtering as deDuplicateMeasures, applied to dimensions: a dimension is kept only when
     * no criterion refers to the same IDHolder.
     */
    private List<Dimension> deDuplicateDimensions(List<Dimension> dimensions, List<Criteria> criteria) {
        List<Dimension> deDuplicatedDimensions = new ArrayList<>();
        for (Dimension dimension : dimensions) {
            boolean flag = true;
            for (Criteria criterion : criteria) {
                IDHolder criterionParentMetaIDHolder = criterion.getMetaDataInformation().getIDHolder();
                IDHolder dimensionMetaIDHolder = dimension.getMetaDataInformation().getIDHolder();
                if (criterionParentMetaIDHolder.equals(dimensionMetaIDHolder)) {
                    flag = false;
                }
            }
            if (flag) {
                deDuplicatedDimensions.add(dimension);
            }
        }
        return deDuplicatedDimensions;
    }

    /**
     * Pairs a date dimension with a seasonal criterion on the same column when the dimension's
     * function, preprocessed and with spaces removed, equals the function QueryInterpreterUtil
     * maps the criterion's lowercased type to. It returns the pairs and rewrites both input lists
     * to hold only unmatched items. Each matched criterion is consumed, so it pairs with at most
     * one dimension. If several criteria match one dimension, the map keeps the last. The result
     * is a HashMap, so later iteration does not follow input order.
     */
    private Map<Dimension, Criteria> groupDateCriteriaWithDimension(List<Dimension> dateDimensions, List<Criteria> dateCriteria) {

        Map<Dimension, Criteria> groupedDateDimensionCriteria = new HashMap<>();
        // Snapshots are iterated while the original lists, shared with the caller, are cleared and
        // refilled.
        List<Dimension> tempDateDimensions = new ArrayList<>(dateDimensions);
        List<Criteria> tempDateCriteria = new ArrayList<>(dateCriteria);

        dateDimensions.clear();
        for (Dimension dateDimension : tempDateDimensions) {
            // Rebuilt on every dimension pass from the criteria still unmatched. With no date
            // dimensions this never runs, and dateCriteria is left exactly as given.
            dateCriteria.clear();
            boolean isDateDimensionMerged = false;
            for (Criteria dateCriterion : tempDateCriteria) {

                boolean isDateCriterionMerged = false;
                // Relies on MetaDataInfo.equals to decide that dimension and criterion refer to
                // the same column.
                if (dateDimension.getMetaDataInformation().equals(dateCriterion.getMetaDataInformation())) {

                    String preprocessedString = TreeUtil.preProcessValue(dateDimension.getFunction().toString());
                    preprocessedString = TreeUtil.mergeWithoutSpace(preprocessedString);
                    if (dateCriterion.getFunction().toString().toLowerCase().equals("seasonal") && preprocessedString.equals(QueryInterpreterUtil.getMergableDateFunctionForDateCriteriaType(dateCriterion.getCriteriaType().toString().toLowerCase()))) {

                        groupedDateDimensionCriteria.put(dateDimension, dateCriterion);
                        isDateDimensionMerged = true;
                        isDateCriterionMerged = true;

                    }
                }
                if (!isDateCriterionMerged) {
                    dateCriteria.add(dateCriterion);
                }

            }
            // Carries forward only the criteria not merged in this pass, so the next dimension
            // cannot claim one already used.
            tempDateCriteria.clear();
            tempDateCriteria.addAll(dateCriteria);
            if (!isDateDimensionMerged) {
                dateDimensions.add(dateDimension);
            }
        }
        return groupedDateDimensionCriteria;
    }

    /**
     * Joins date filter phrases as "A , B and C": the item at length-2 gets "and", earlier ones a
     * comma, and the last nothing. Each phrase comes from getInterpretedDateFilterPhrase, which
     * picks the relative, seasonal or actual form. An empty array gives an empty phrase.
     */
    private InterpretedQueryPhrase interpretDateCriteria(Criteria[] criteria, Long dbID, boolean areAllColumnsUnique) throws JSONException {

        StringBuilder query = new StringBuilder();
        StringBuilder queryInHTML = new StringBuilder();
        JSONArray queryWithMeta = new JSONArray();

        for (int i = 0; i < criteria.length; i++) {

            Criteria criterion = criteria[i];
            String criterionFunction = InterpretationUtil.getFunctionTypeInString(criterion.getFunction());
            String criterionType = InterpretationUtil.getCriteriaTypeInString(criterion.getCriteriaType());
            String[] criterionValues = criterion.getCriteriaValue();
            Boolean isCriteriaIncluded = criterion.isCriteriaIncluded();
            MetaDataInfo columnDetails = criterion.getMetaDataInformation();

            int totalCriteria = criteria.length;

            if (i == totalCriteria - 2) {

                InterpretedQueryPhrase phraseQuery = getInterpretedDateFilterPhrase(columnDetails, criterionFunction, criterionType, criterionValues, isCriteriaIncluded, dbID, areAllColumnsUnique);

                query.append(phraseQuery.getQueryPhrase()).append(" ").append("and").append(" ");
                queryInHTML.append(phraseQuery.getQueryHTMLPhrase()).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("and")).append(" ");
                queryWithMeta = updateEnteredQueryTokensJSONArr(phraseQuery.getQueryJSONPhrase(), queryWithMeta);
                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON("and"));
                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));

            } else if (i != totalCriteria - 1) {

                InterpretedQueryPhrase phraseQuery = getInterpretedDateFilterPhrase(columnDetails, criterionFunction, criterionType, criterionValues, isCriteriaIncluded, dbID, areAllColumnsUnique);

                query.append(phraseQuery.getQueryPhrase()).append(" ").append(",").append(" ");
                queryInHTML.append(phraseQuery.getQueryHTMLPhrase()).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan(",")).append(" ");
                queryWithMeta = updateEnteredQueryTokensJSONArr(phraseQuery.getQueryJSONPhrase(), queryWithMeta);
                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(","));
                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));

            } else {

                InterpretedQueryPhrase phraseQuery = getInterpretedDateFilterPhrase(columnDetails, criterionFunction, criterionType, criterionValues, isCriteriaIncluded, dbID, areAllColumnsUnique);

                query.append(phraseQuery.getQueryPhrase());
                queryInHTML.append(phraseQuery.getQueryHTMLPhrase());
                queryWithMeta = updateEnteredQueryTokensJSONArr(phraseQuery.getQueryJSONPhrase(), queryWithMeta);
            }
        }

        return new InterpretedQueryPhrase(query.toString(), queryInHTML.toString(), queryWithMeta);
    }

    /**
     * Same joining as interpretDateCriteria for ordinary filters. Each phrase comes from
     * getInterpretedFilterPhrase, which gives "<column> [not] [equal to|as] <values>".
     */
    private InterpretedQueryPhrase interpretCriteria(Criteria[] criteria, Long dbID, boolean areAllColumnsUnique) throws JSONException {

        StringBuilder query = new StringBuilder();
        StringBuilder queryInHTML = new StringBuilder();

        JSONArray queryWithMeta = new JSONArray();

        for (int i = 0; i < criteria.length; i++) {

            Criteria criterion = criteria[i];
            String criterionFunction = InterpretationUtil.getFunctionTypeInString(criterion.getFunction());
            String criterionType = InterpretationUtil.getCriteriaTypeInString(criterion.getCriteriaType());
            String[] criterionValues = criterion.getCriteriaValue();
            Boolean isCriteriaIncluded = criterion.isCriteriaIncluded();
            MetaDataInfo columnDetails = criterion.getMetaDataInformation();

            int totalCriteria = criteria.length;

            if (i == totalCriteria - 2) {

                InterpretedQueryPhrase phraseQuery = getInterpretedFilterPhrase(columnDetails, criterionFunction, criterionType, criterionValues, isCriteriaIncluded, dbID, areAllColumnsUnique);

                query.append(phraseQuery.getQueryPhrase()).append(" ").append("and").append(" ");
                queryInHTML.append(phraseQuery.getQueryHTMLPhrase()).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("and")).append(" ");
                queryWithMeta = updateEnteredQueryTokensJSONArr(phraseQuery.getQueryJSONPhrase(), queryWithMeta);
                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON("and"));
                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));

            } else if (i != totalCriteria - 1) {

                InterpretedQueryPhrase phraseQuery = getInterpretedFilterPhrase(columnDetails, criterionFunction, criterionType, criterionValues, isCriteriaIncluded, dbID, areAllColumnsUnique);

                query.append(phraseQuery.getQueryPhrase()).append(" ").append(",").append(" ");
                queryInHTML.append(phraseQuery.getQueryHTMLPhrase()).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan(",")).append(" ");
                queryWithMeta = updateEnteredQueryTokensJSONArr(phraseQuery.getQueryJSONPhrase(), queryWithMeta);
                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(","));
                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));

            } else {

                InterpretedQueryPhrase phraseQuery = getInterpretedFilterPhrase(columnDetails, criterionFunction, criterionType, criterionValues, isCriteriaIncluded, dbID, areAllColumnsUnique);

                query.append(phraseQuery.getQueryPhrase());
                queryInHTML.append(phraseQuery.getQueryHTMLPhrase());
                queryWithMeta = updateEnteredQueryTokensJSONArr(phraseQuery.getQueryJSONPhrase(), queryWithMeta);
            }
        }

        return new InterpretedQueryPhrase(query.toString(), queryInHTML.toString(), queryWithMeta);
    }

    /**
     * Same joining for ranking criteria. isSelfRanked is TRUE, so each item reads "<values>
     * <column>" and carries the value itself, unlike the single-criterion layout that writes
     * values separately.
     */
    private InterpretedQueryPhrase interpretTopBottomCriteria(Criteria[] criteria, Long dbID, boolean areAllColumnsUnique) throws JSONException {

        StringBuilder query = new StringBuilder();
        StringBuilder queryInHTML = new StringBuilder();

        JSONArray queryWithMeta = new JSONArray();

        for (int i = 0; i < criteria.length; i++) {

            Criteria criterion = criteria[i];
            String criterionFunction = InterpretationUtil.getFunctionTypeInString(criterion.getFunction());
            String criterionType = InterpretationUtil.getCriteriaTypeInString(criterion.getCriteriaType());
            String[] criterionValues = criterion.getCriteriaValue();
            Boolean isCriteriaIncluded = criterion.isCriteriaIncluded();
            MetaDataInfo columnDetails = criterion.getMetaDataInformation();

            int totalCriteria = criteria.length;

            if (i == totalCriteria - 2) {

                InterpretedQueryPhrase phraseQuery = getTopBottomCriteriaPhrase(criterionFunction, criterionType, criterionValues, isCriteriaIncluded, columnDetails, true, dbID, areAllColumnsUnique);
                query.append(phraseQuery.getQueryPhrase()).append(" ").append("and").append(" ");
                queryInHTML.append(phraseQuery.getQueryHTMLPhrase()).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("and")).append(" ");
                queryWithMeta = updateEnteredQueryTokensJSONArr(phraseQuery.getQueryJSONPhrase(), queryWithMeta);
                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON("and"));
                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));

            } else if (i != totalCriteria - 1) {

                InterpretedQueryPhrase phraseQuery = getTopBottomCriteriaPhrase(criterionFunction, criterionType, criterionValues, isCriteriaIncluded, columnDetails, true, dbID, areAllColumnsUnique);
                query.append(phraseQuery.getQueryPhrase()).append(" ").append(",").append(" ");
                queryInHTML.append(phraseQuery.getQueryHTMLPhrase()).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan(",")).append(" ");
                queryWithMeta = updateEnteredQueryTokensJSONArr(phraseQuery.getQueryJSONPhrase(), queryWithMeta);
                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(","));
                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));

            } else {

                InterpretedQueryPhrase phraseQuery = getTopBottomCriteriaPhrase(criterionFunction, criterionType, criterionValues, isCriteriaIncluded, columnDetails, true, dbID, areAllColumnsUnique);
                query.append(phraseQuery.getQueryPhrase());
                queryInHTML.append(phraseQuery.getQueryHTMLPhrase());
                queryWithMeta = updateEnteredQueryTokensJSONArr(phraseQuery.getQueryJSONPhrase(), queryWithMeta);
            }
        }

        return new InterpretedQueryPhrase(query.toString(), queryInHTML.toString(), queryWithMeta);
    }

    /**
     * Renders date dimensions as a list that may continue an earlier one. When isStart is false
     * and there are several items, a leading comma is added, and the last item is preceded by
     * "and". For example, one date dimension after "Regions" gives "Regions and Order Date in
     * years". withMetaInfo and isDateAlone are passed straight to the column phrase.
     */
    private InterpretedQueryPhrase interpretDateDimensions(Dimension[] dimensions, Long dbID, boolean isStart, boolean withMetaInfo, boolean isDateAlone, boolean areAllColumnsUnique) throws JSONException {

        StringBuilder query = new StringBuilder();
        StringBuilder queryInHTML = new StringBuilder();

        JSONArray queryWithMeta = new JSONArray();

        if (dimensions.length > 0 && !isStart && dimensions.length > 1) {
            queryInHTML.append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan(",")).append(" ");
            query.append(" ").append(",").append(" ");
            queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
            queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(","));
            queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
        }

        for (int i = 0; i < dimensions.length; i++) {

            Dimension dimension = dimensions[i];
            String dimensionFunction = InterpretationUtil.getFunctionTypeInString(dimension.getFunction());
            MetaDataInfo columnDetails = dimension.getMetaDataInformation();

            int totalDimensions = dimensions.length;
            // Reset on every iteration, so the last item's test below sees false and relies on
            // isStart alone.
            boolean andFlag = Boolean.FALSE;

            if (i == totalDimensions - 2) {
                // Boolean.FALSE in fifth position makes Java pick the overload that takes
                // makePlural, isDateAlone and withMetaInfo, not the SortType overload. Date
                // dimensions are never pluralised or given a sort suffix.
                InterpretedQueryPhrase interpretedQueryPhrase = getInterpretedColumnPhrase("dimension", columnDetails, dimensionFunction, dbID, Boolean.FALSE, isDateAlone, withMetaInfo, areAllColumnsUnique);

                String columnPhrase = interpretedQueryPhrase.getQueryPhrase();
                String columnHTMLPhrase = interpretedQueryPhrase.getQueryHTMLPhrase();
                JSONArray columnJSONPhrase = interpretedQueryPhrase.getQueryJSONPhrase();

                queryInHTML.append(columnHTMLPhrase).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("and")).append(" ");
                query.append(columnPhrase).append(" ").append("and").append(" ");

                queryWithMeta = updateEnteredQueryTokensJSONArr(columnJSONPhrase, queryWithMeta);

                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON("and"));
                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));

                andFlag = true;

            } else if (i != totalDimensions - 1) {

                InterpretedQueryPhrase interpretedQueryPhrase = getInterpretedColumnPhrase("dimension", columnDetails, dimensionFunction, dbID, Boolean.FALSE, isDateAlone, withMetaInfo, areAllColumnsUnique);

                String columnPhrase = interpretedQueryPhrase.getQueryPhrase();
                String columnHTMLPhrase = interpretedQueryPhrase.getQueryHTMLPhrase();
                JSONArray columnJSONPhrase = interpretedQueryPhrase.getQueryJSONPhrase();

                queryInHTML.append(columnHTMLPhrase).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan(",")).append(" ");

                query.append(columnPhrase).append(" ").append(",").append(" ");

                queryWithMeta = updateEnteredQueryTokensJSONArr(columnJSONPhrase, queryWithMeta);

                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(","));
                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));

            } else {

                // A continued list gets its "and" here, before the final date dimension; a fresh
                // list ends with no connector.
                if (!isStart && !andFlag) {
                    queryInHTML.append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("and")).append(" ");
                    query.append(" ").append("and").append(" ");

                    queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
                    queryWithMeta.put(QueryInterpreterUtil.getOtherJSON("and"));
                    queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));

                    InterpretedQueryPhrase interpretedQueryPhrase = getInterpretedColumnPhrase("dimension", columnDetails, dimensionFunction, dbID, Boolean.FALSE, isDateAlone, withMetaInfo, areAllColumnsUnique);

                    String columnPhrase = interpretedQueryPhrase.getQueryPhrase();
                    String columnHTMLPhrase = interpretedQueryPhrase.getQueryHTMLPhrase();
                    JSONArray columnJSONPhrase = interpretedQueryPhrase.getQueryJSONPhrase();

                    queryInHTML.append(columnHTMLPhrase);

                    query.append(columnPhrase);

                    queryWithMeta = updateEnteredQueryTokensJSONArr(columnJSONPhrase, queryWithMeta);
                } else {
                    InterpretedQueryPhrase interpretedQueryPhrase = getInterpretedColumnPhrase("dimension", columnDetails, dimensionFunction, dbID, Boolean.FALSE, isDateAlone, withMetaInfo, areAllColumnsUnique);

                    String columnPhrase = interpretedQueryPhrase.getQueryPhrase();
                    String columnHTMLPhrase = interpretedQueryPhrase.getQueryHTMLPhrase();
                    JSONArray columnJSONPhrase = interpretedQueryPhrase.getQueryJSONPhrase();

                    queryInHTML.append(columnHTMLPhrase);
                    query.append(columnPhrase);

                    queryWithMeta = updateEnteredQueryTokensJSONArr(columnJSONPhrase, queryWithMeta);
                }
            }

        }

        return new InterpretedQueryPhrase(query.toString(), queryInHTML.toString(), queryWithMeta);
    }

    /**
     * Renders non-date dimensions. "and" goes before the last item only when isEnd is true;
     * otherwise every item but the last is followed by a comma. For example, [Region, Product,
     * Store] gives "Region , Product and Store" with isEnd, and "Region , Product , Store"
     * without.
     */
    private InterpretedQueryPhrase interpretDimensions(Dimension[] dimensions, Long dbID, boolean isEnd, boolean makePlural, boolean areAllColumnsUnique) throws JSONException {

        StringBuilder query = new StringBuilder();
        StringBuilder queryInHTML = new StringBuilder();
        JSONArray queryWithMeta = new JSONArray();

        for (int i = 0; i < dimensions.length; i++) {

            Dimension dimension = dimensions[i];
            String dimensionFunction = InterpretationUtil.getFunctionTypeInString(dimension.getFunction());
            MetaDataInfo columnDetails = dimension.getMetaDataInformation();
            int totalDimensions = dimensions.length;
            // The sort the user asked for only decides whether a sort suffix is wanted. The
            // wording comes from the sort actually applied, which only a DimensionChartInfoHolder
            // carries. Plain dimensions keep DEFAULT and so never get the suffix.
            SortType sortTypeUserAsked = dimension.getSortType();
            SortType sortTypeApplied = SortType.DEFAULT;

            boolean isSortTypeRequired = false;

            if (sortTypeUserAsked != null && !sortTypeUserAsked.equals(SortType.DEFAULT) && !sortTypeUserAsked.equals(SortType.NO_SORT)) {
                isSortTypeRequired = true;
            }
            if (dimension instanceof DimensionChartInfoHolder) {
                sortTypeApplied = ((DimensionChartInfoHolder) dimension).getSortTypeApplied();
            }

            // With isEnd false this test fails, and the second-to-last item falls through to the
            // comma branch.
            if (i == totalDimensions - 2 && isEnd) {

                InterpretedQueryPhrase interpretedQueryPhrase = getInterpretedColumnPhrase("dimension", columnDetails, dimensionFunction, dbID, sortTypeApplied, isSortTypeRequired, makePlural, areAllColumnsUnique);

                String columnPhrase = interpretedQueryPhrase.getQueryPhrase();
                String columnHTMLPhrase = interpretedQueryPhrase.getQueryHTMLPhrase();
                JSONArray columnJSONPhrase = interpretedQueryPhrase.getQueryJSONPhrase();
                queryInHTML.append(columnHTMLPhrase).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("and")).append(" ");
                query.append(columnPhrase).append(" ").append("and").append(" ");

                queryWithMeta = updateEnteredQueryTokensJSONArr(columnJSONPhrase, queryWithMeta);

                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON("and"));
                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));

            } else if (i != totalDimensions - 1) {

                InterpretedQueryPhrase interpretedQueryPhrase = getInterpretedColumnPhrase("dimension", columnDetails, dimensionFunction, dbID, sortTypeApplied, isSortTypeRequired, makePlural, areAllColumnsUnique);

                String columnPhrase = interpretedQueryPhrase.getQueryPhrase();
                String columnHTMLPhrase = interpretedQueryPhrase.getQueryHTMLPhrase();
                JSONArray columnJSONPhrase = interpretedQueryPhrase.getQueryJSONPhrase();

                queryInHTML.append(columnHTMLPhrase).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan(",")).append(" ");

                query.append(columnPhrase).append(" ").append(",").append(" ");

                queryWithMeta = updateEnteredQueryTokensJSONArr(columnJSONPhrase, queryWithMeta);

                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(","));
                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
            } else {
                InterpretedQueryPhrase interpretedQueryPhrase = getInterpretedColumnPhrase("dimension", columnDetails, dimensionFunction, dbID, sortTypeApplied, isSortTypeRequired, makePlural, areAllColumnsUnique);

                String columnPhrase = interpretedQueryPhrase.getQueryPhrase();
                String columnHTMLPhrase = interpretedQueryPhrase.getQueryHTMLPhrase();
                JSONArray columnJSONPhrase = interpretedQueryPhrase.getQueryJSONPhrase();

                queryInHTML.append(columnHTMLPhrase);
                query.append(columnPhrase);

                queryWithMeta = updateEnteredQueryTokensJSONArr(columnJSONPhrase, queryWithMeta);
            }
        }

        return new InterpretedQueryPhrase(query.toString(), queryInHTML.toString(), queryWithMeta);
    }

    /**
     * Same joining as interpretDimensions, always ending with "and" before the last measure. It
     * also passes the measure's window function, when present, as a display string so the column
     * phrase can prefix it.
     */
    private InterpretedQueryPhrase interpretMeasures(Measure[] measures, Long dbID, boolean makePlural, boolean areAllColumnsUnique) throws JSONException {

        StringBuilder query = new StringBuilder();
        StringBuilder queryInHTML = new StringBuilder();
        JSONArray queryWithMeta = new JSONArray();

        for (int i = 0; i < measures.length; i++) {

            Measure measure = measures[i];

            String measureFunction = InterpretationUtil.getFunctionTypeInString(measure.getFunction());

            String windowFunction = null;
            // Measures without a window function pass null, which leaves windowFunctionPos at 0
            // and adds no prefix.
            if (measure.getWindowFunction() != null) {
                windowFunction = InterpretationUtil.getWindowFunctionTypeInString(measure.getWindowFunction().getWindowFunctionType());
            }

            MetaDataInfo columnDetails = measure.getMetaDataInformation();
            int totalMeasures = measures.length;
            SortType sortTypeUserAsked = measure.getSortType();
            SortType sortTypeApplied = SortType.DEFAULT;
            boolean isSortTypeRequired = false;

            if (sortTypeUserAsked != null && !sortTypeUserAsked.equals(SortType.DEFAULT) && !sortTypeUserAsked.equals(SortType.NO_SORT)) {
                isSortTypeRequired = true;
            }
            if (measure instanceof MeasureChartInfoHolder) {
                sortTypeApplied = ((MeasureChartInfoHolder) measure).getSortTypeApplied();
            }

            if (i == totalMeasures - 2) {
                InterpretedQueryPhrase interpretedQueryPhrase = getInterpretedColumnPhrase("measure", columnDetails, measureFunction, windowFunction, dbID, sortTypeApplied, isSortTypeRequired, makePlural, areAllColumnsUnique);

                String columnPhrase = interpretedQueryPhrase.getQueryPhrase();
                String columnHTMLPhrase = interpretedQueryPhrase.getQueryHTMLPhrase();
                JSONArray columnJSONPhrase = interpretedQueryPhrase.getQueryJSONPhrase();
                queryInHTML.append(columnHTMLPhrase).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("and")).append(" ");
                query.append(columnPhrase).append(" ").append("and").append(" ");

                queryWithMeta = updateEnteredQueryTokensJSONArr(columnJSONPhrase, queryWithMeta);

                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON("and"));
                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));

            } else if (i != totalMeasures - 1) {
                InterpretedQueryPhrase interpretedQueryPhrase = getInterpretedColumnPhrase("measure", columnDetails, measureFunction, windowFunction, dbID, sortTypeApplied, isSortTypeRequired, makePlural, areAllColumnsUnique);

                String columnPhrase = interpretedQueryPhrase.getQueryPhrase();
                String columnHTMLPhrase = interpretedQueryPhrase.getQueryHTMLPhrase();
                JSONArray columnJSONPhrase = interpretedQueryPhrase.getQueryJSONPhrase();
                queryInHTML.append(columnHTMLPhrase).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan(",")).append(" ");
                query.append(columnPhrase).append(" ").append(",").append(" ");
                queryWithMeta = updateEnteredQueryTokensJSONArr(columnJSONPhrase, queryWithMeta);
                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(","));
                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
            } else {
                InterpretedQueryPhrase interpretedQueryPhrase = getInterpretedColumnPhrase("measure", columnDetails, measureFunction, windowFunction, dbID, sortTypeApplied, isSortTypeRequired, makePlural, areAllColumnsUnique);

                String columnPhrase = interpretedQueryPhrase.getQueryPhrase();
                String columnHTMLPhrase = interpretedQueryPhrase.getQueryHTMLPhrase();
                JSONArray columnJSONPhrase = interpretedQueryPhrase.getQueryJSONPhrase();

                queryInHTML.append(columnHTMLPhrase);
                query.append(columnPhrase);

                queryWithMeta = updateEnteredQueryTokensJSONArr(columnJSONPhrase, queryWithMeta);
            }
        }

        return new InterpretedQueryPhrase(query.toString(), queryInHTML.toString(), queryWithMeta);
    }

    /**
     * Builds "for <pair> and <pair> ..." from the merged seasonal pairs, naming each column only
     * when more than one pair exists. Pairs come in HashMap order. The phrase is built from the
     * criterion alone. Any exception is logged, and the text built so far is still returned.
     */
    private InterpretedQueryPhrase interpretDateDimensionGroupedCriteria(Map<Dimension, Criteria> dateDimensionCriteriaMerged, Long dbID, boolean areAllColumnsUnique) {

        StringBuilder query = new StringBuilder();
        StringBuilder queryInHTML = new StringBuilder();
        JSONArray queryWithMeta = new JSONArray();
        try {

            if (dateDimensionCriteriaMerged.size() > 0) {
                int i = 0;
                boolean withMetaInfo = Boolean.FALSE;
                if (dateDimensionCriteriaMerged.size() > 1) {
                    withMetaInfo = Boolean.TRUE;
                }
                query.append("for").append(" ");
                queryInHTML.append(QueryInterpreterUtil.getDefaultHtmlSpan("for")).append(" ");
                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON("for"));
                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
                for (Map.Entry<Dimension, Criteria> pair : dateDimensionCriteriaMerged.entrySet()) {

                    Dimension dimension = pair.getKey();
                    Criteria criterion = pair.getValue();
                    String criterionFunction = InterpretationUtil.getFunctionTypeInString(criterion.getFunction());
                    String criterionType = InterpretationUtil.getCriteriaTypeInString(criterion.getCriteriaType());
                    String[] criterionValues = criterion.getCriteriaValue();
                    Boolean isCriteriaIncluded = criterion.isCriteriaIncluded();
                    MetaDataInfo columnDetails = criterion.getMetaDataInformation();

                    int totalCriteria = dateDimensionCriteriaMerged.size();

                    // Every pair except the last is followed by "and"; merged pairs never use
                    // commas.
                    if (i != totalCriteria - 1) {

                        InterpretedQueryPhrase phraseQuery = getDateFunctionFilterMergedPhrase(columnDetails, criterionFunction, criterionType, criterionValues, isCriteriaIncluded, dbID, withMetaInfo, areAllColumnsUnique);

                        query.append(phraseQuery.getQueryPhrase()).append(" ").append("and").append(" ");
                        queryInHTML.append(phraseQuery.getQueryHTMLPhrase()).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("and")).append(" ");
                        queryWithMeta = updateEnteredQueryTokensJSONArr(phraseQuery.getQueryJSONPhrase(), queryWithMeta);
                        queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
                        queryWithMeta.put(QueryInterpreterUtil.getOtherJSON("and"));
                        queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));

                    } else {
                        InterpretedQueryPhrase phraseQuery = getDateFunctionFilterMergedPhrase(columnDetails, criterionFunction, criterionType, criterionValues, isCriteriaIncluded, dbID, withMetaInfo, areAllColumnsUnique);

                        query.append(phraseQuery.getQueryPhrase());

                        queryInHTML.append(phraseQuery.getQueryHTMLPhrase());
                        queryWithMeta = updateEnteredQueryTokensJSONArr(phraseQuery.getQueryJSONPhrase(), queryWithMeta);
                    }
                    i++;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while generation the interpreted query", e);
        }

        return new InterpretedQueryPhrase(query.toString(), queryInHTML.toString(), queryWithMeta);
    }

    /**
     * Plain column phrase: no window function, no sort suffix, not date-alone, and with
     * withMetaInfo true.
     */
    private InterpretedQueryPhrase getInterpretedColumnPhrase(String entityType, MetaDataInfo columnDetails, String function, Long dbID, boolean makePlural, boolean areAllColumnsUnique) throws JSONException {

        return getInterpretedColumnPhrase(entityType, columnDetails, function, dbID, SortType.NO_SORT, false, makePlural, areAllColumnsUnique);
    }

    /**
     * Sorted column phrase without a window function. Date functions, if any, render as "for each
     * <function> in <column>" because withMetaInfo is TRUE.
     */
    private InterpretedQueryPhrase getInterpretedColumnPhrase(String entityType, MetaDataInfo columnDetails, String function, Long dbID, SortType sortTypeApplied, boolean isSortTypeRequired, boolean makePlural, boolean areAllColumnsUnique) throws JSONException {

        return getInterpretedColumnPhrase(entityType, columnDetails, function, null, dbID, sortTypeApplied, isSortTypeRequired, makePlural, Boolean.FALSE, Boolean.TRUE,areAllColumnsUnique);
    }

    /**
     * Date-oriented overload. Java tells it apart from the SortType overload only by the type of
     * the fifth parameter, so passing a boolean there selects this one.
     */
    private InterpretedQueryPhrase getInterpretedColumnPhrase(String entityType, MetaDataInfo columnDetails, String function, Long dbID, boolean makePlural, boolean isDateAlone, boolean withMetaInfo, boolean areAllColumnsUnique) throws JSONException {

        return getInterpretedColumnPhrase(entityType, columnDetails, function, null, dbID, SortType.NO_SORT, false, makePlural, isDateAlone, withMetaInfo, areAllColumnsUnique);
    }

    /**
     * Measure overload carrying a window function display string. It always uses the "for each"
     * date form with the column name.
     */
    private InterpretedQueryPhrase getInterpretedColumnPhrase(String entityType, MetaDataInfo columnDetails, String function, String windowFunction, Long dbID, SortType sortTypeApplied, boolean isSortTypeRequired, boolean makePlural, boolean areAllColumnsUnique) throws JSONException {

        return getInterpretedColumnPhrase(entityType, columnDetails, function, windowFunction, dbID, sortTypeApplied, isSortTypeRequired, makePlural, Boolean.FALSE, Boolean.TRUE, areAllColumnsUnique);
    }

    /**
     * Renders one column as text, HTML and tokens in this order: optional window-function prefix,
     * then a form chosen by the function string, then an optional "in <sort>" suffix. A
     * table-alone entry shows its table name with an empty column. When function is null, only
     * table-alone entries produce anything besides a possible sort suffix.
     */
    private InterpretedQueryPhrase getInterpretedColumnPhrase(String entityType, MetaDataInfo columnDetails, String function, String windowFunction, Long dbID, SortType sortTypeApplied, boolean isSortTypeRequired, boolean makePlural, boolean isDateAlone, boolean withMetaInfo, boolean areAllColumnsUnique) throws JSONException {
        String column = "";
        String table = "";
        String displayName = "";
        boolean isTable = false;

        table = columnDetails.getTableName();
        if (!columnDetails.isTableAlone()) {
            displayName = columnDetails.getUserQueryMatchedName();
            column = columnDetails.getColumnName();
            columnDetails.getColumnType();
        } else {
            displayName = table;
            column = "";
            isTable = true;
        }

        // Pluralisation changes the shown name in every branch below. The dc branch pluralises
        // again on top of it.
        if (makePlural) {
            displayName = WordProcessor.pluralize(displayName);
        }
        StringBuilder columnPhraseHTMLBuilder = new StringBuilder("");
        StringBuilder columnPhraseBuilder = new StringBuilder("");

        JSONArray columnJSONArray = new JSONArray();
        Integer windowFunctionPos = 0;

        String displayWindowFunction = null;
        if (windowFunction != null) {
            displayWindowFunction = QueryInterpreterUtil.getDisplayWindowFunction(windowFunction);
            windowFunctionPos = QueryInterpreterUtil.getWindowFunctionPos(displayWindowFunction);
        }

        // The null check also guards the switch, since switching on a null String throws
        // NullPointerException.
        if (function != null) {

            // Position 1 adds "<window function> in" only for "difference" and "percentage of
            // difference"; other position-1 functions add nothing. Position 2 always adds "<window
            // function> of".
            if (windowFunctionPos == 1) {
                if (displayWindowFunction.equals("difference") || displayWindowFunction.equals("percentage of difference")) {

                    columnPhraseHTMLBuilder.append(QueryInterpreterUtil.getWindowFunctionHtmlSpan(displayWindowFunction)).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("in"));
                    columnPhraseBuilder.append(displayWindowFunction).append(" ").append("in");

                    columnJSONArray.put(QueryInterpreterUtil.getWindowFunctionJSON(displayWindowFunction));
                    columnJSONArray.put(QueryInterpreterUtil.getOtherJSON(" "));
                    columnJSONArray.put(QueryInterpreterUtil.getOtherJSON("in"));

                }
            } else if (windowFunctionPos == 2) {

                columnPhraseHTMLBuilder.append(QueryInterpreterUtil.getWindowFunctionHtmlSpan(displayWindowFunction)).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("of"));
                columnPhraseBuilder.append(displayWindowFunction).append(" ").append("of");

                columnJSONArray.put(QueryInterpreterUtil.getWindowFunctionJSON(displayWindowFunction));
                columnJSONArray.put(QueryInterpreterUtil.getOtherJSON(" "));
                columnJSONArray.put(QueryInterpreterUtil.getOtherJSON("of"));

            }

            switch (function) {

                // Aggregates read "<function> <name>", using the display name that
                // QueryInterpreterUtil returns for the function.
                case "sum":
                case "max":
                case "min":
                case "average":
                    columnPhraseHTMLBuilder.append(QueryInterpreterUtil.getFunctionHtmlSpan(QueryInterpreterUtil.getFunctionDisplayName(function))).append(QueryInterpreterUtil.getColumnHtmlSpan(column, displayName, table, entityType));
                    columnPhraseBuilder.append(QueryInterpreterUtil.getFunctionDisplayName(function)).append(" ").append(displayName);

                    columnJSONArray.put(QueryInterpreterUtil.getFunctionJSON(function));
                    columnJSONArray.put(QueryInterpreterUtil.getOtherJSON(" "));
                    columnJSONArray.put(QueryInterpreterUtil.getColumnJSON(entityType, columnDetails, dbID, areAllColumnsUnique));
                    break;

                // These read "<function> of <name>", with a separate "of" token in the JSON.
                case "stddev":
                case "variance":
                case "count":
                case "mode":
                case "median":
                    columnPhraseHTMLBuilder.append(QueryInterpreterUtil.getFunctionHtmlSpan(QueryInterpreterUtil.getFunctionDisplayName(function))).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("of")).append(" ").append(QueryInterpreterUtil.getColumnHtmlSpan(column, displayName, table, entityType));
                    columnPhraseBuilder.append(QueryInterpreterUtil.getFunctionDisplayName(function)).append(" ").append("of").append(" ").append(displayName);

                    columnJSONArray.put(QueryInterpreterUtil.getFunctionJSON(function));
                    columnJSONArray.put(QueryInterpreterUtil.getOtherJSON(" "));
                    columnJSONArray.put(QueryInterpreterUtil.getOtherJSON("of"));
                    columnJSONArray.put(QueryInterpreterUtil.getOtherJSON(" "));
                    columnJSONArray.put(QueryInterpreterUtil.getColumnJSON(entityType, columnDetails, dbID, areAllColumnsUnique));
                    break;

                // Distinct count reads "number of unique <plural name>", so a column named
                // Customer is shown as the plural that WordProcessor produces.
                case "dc":
                    columnPhraseHTMLBuilder.append(QueryInterpreterUtil.getFunctionHtmlSpan("number")).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("of")).append(" ").append(QueryInterpreterUtil.getFunctionHtmlSpan("unique")).append(" ").append(QueryInterpreterUtil.getColumnHtmlSpan(column, WordProcessor.pluralize(displayName), table, entityType));
                    columnPhraseBuilder.append("number").append(" ").append("of").append(" ").append("unique").append(" ").append(WordProcessor.pluralize(displayName));

                    columnJSONArray.put(QueryInterpreterUtil.getFunctionJSON("number"));
                    columnJSONArray.put(QueryInterpreterUtil.getOtherJSON(" "));
                    columnJSONArray.put(QueryInterpreterUtil.getOtherJSON("of"));
                    columnJSONArray.put(QueryInterpreterUtil.getOtherJSON(" "));
                    columnJSONArray.put(QueryInterpreterUtil.getFunctionJSON("unique"));
                    columnJSONArray.put(QueryInterpreterUtil.getOtherJSON(" "));
                    columnJSONArray.put(QueryInterpreterUtil.getColumnJSON(entityType, columnDetails, dbID, areAllColumnsUnique));
                    break;

                // Plain column references show only the name, with no function word.
                case "measure":
                case "range":
                case "dimension":
                    columnPhraseHTMLBuilder.append(QueryInterpreterUtil.getColumnHtmlSpan(column, displayName, table, entityType));
                    columnPhraseBuilder.append(displayName);

                    columnJSONArray.put(QueryInterpreterUtil.getColumnJSON(entityType, columnDetails, dbID, areAllColumnsUnique));
                    break;

                case "year":
                case "quarter":
                case "absquarter":
                case "month":
                case "absmonth":
                case "week":
                case "absweek":
                case "day":
                case "hour":
                case "datetime":
                case "fulldate":
                case "date":
                    // Without isDateAlone the phrase reads "for each <function>" and names the
                    // column only when withMetaInfo is set. With isDateAlone it reads "<name> in
                    // <plural function>", as in "Order Date in years".
                    if (!isDateAlone) {
                        columnPhraseHTMLBuilder.append(QueryInterpreterUtil.getDefaultHtmlSpan("for")).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("each")).append(" ").append(QueryInterpreterUtil.getDateFunctionHtmlSpan(QueryInterpreterUtil.getFunctionDisplayName(function), column, table)).append(" ");
                        columnPhraseBuilder.append("for").append(" ").append("each").append(" ").append(QueryInterpreterUtil.getFunctionDisplayName(function));

                        columnJSONArray.put(QueryInterpreterUtil.getOtherJSON("for"));
                        columnJSONArray.put(QueryInterpreterUtil.getOtherJSON(" "));
                        columnJSONArray.put(QueryInterpreterUtil.getOtherJSON("each"));
                        columnJSONArray.put(QueryInterpreterUtil.getOtherJSON(" "));
                        columnJSONArray.put(QueryInterpreterUtil.getFunctionJSON(function));

                        if (withMetaInfo) {
                            columnPhraseHTMLBuilder.append(QueryInterpreterUtil.getDefaultHtmlSpan("in")).append(" ").append(QueryInterpreterUtil.getColumnHtmlSpan(column, displayName, table, entityType));
                            columnPhraseBuilder.append(" ").append("in").append(" ").append(displayName);

                            columnJSONArray.put(QueryInterpreterUtil.getOtherJSON(" "));
                            columnJSONArray.put(QueryInterpreterUtil.getOtherJSON("in"));
                            columnJSONArray.put(QueryInterpreterUtil.getOtherJSON(" "));
                            columnJSONArray.put(QueryInterpreterUtil.getColumnJSON(entityType, columnDetails, dbID, areAllColumnsUnique));
                        }

                    } else {
                        columnPhraseHTMLBuilder.append(QueryInterpreterUtil.getColumnHtmlSpan(column, displayName, table, entityType)).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("in")).append(" ").append(QueryInterpreterUtil.getDateFunctionHtmlSpan(WordProcessor.pluralize(QueryInterpreterUtil.getFunctionDisplayName(function)), column, table));
                        columnPhraseBuilder.append(" ").append(displayName).append(" ").append("in").append(" ").append(WordProcessor.pluralize(QueryInterpreterUtil.getFunctionDisplayName(function)));

                        columnJSONArray.put(QueryInterpreterUtil.getColumnJSON(entityType, columnDetails, dbID, areAllColumnsUnique));
                        columnJSONArray.put(QueryInterpreterUtil.getOtherJSON(" "));
                        columnJSONArray.put(QueryInterpreterUtil.getOtherJSON("in"));
                        columnJSONArray.put(QueryInterpreterUtil.getOtherJSON(" "));
                        columnJSONArray.put(QueryInterpreterUtil.getFunctionJSON(function));
                    }
                    break;
                // Unknown function strings fall back to the bare column name, so new functions
                // render without error until given their own case.
                default:
                    columnPhraseHTMLBuilder.append(QueryInterpreterUtil.getColumnHtmlSpan(column, displayName, table, entityType));
                    columnPhraseBuilder.append(displayName);

                    columnJSONArray.put(QueryInterpreterUtil.getColumnJSON(entityType, columnDetails, dbID, areAllColumnsUnique));
                    break;

            }

        } else if (isTable) {

            columnPhraseHTMLBuilder.append(QueryInterpreterUtil.getColumnHtmlSpan(column, displayName, table, entityType));
            columnPhraseBuilder.append(displayName);
            columnJSONArray.put(QueryInterpreterUtil.getColumnJSON(entityType, columnDetails, dbID, areAllColumnsUnique));
        }

        // The suffix needs both a real requested sort and a real applied sort, neither DEFAULT nor
        // NO_SORT. getSortingTypeString may still return null, and then nothing is added.
        if (isSortTypeRequired && sortTypeApplied != null && !sortTypeApplied.equals(SortType.DEFAULT) && !sortTypeApplied.equals(SortType.NO_SORT)) {

            String sortString = QueryInterpreterUtil.getSortingTypeString(sortTypeApplied, entityType, columnDetails.getColumnType());
            if (sortString != null) {
                columnPhraseHTMLBuilder.append(QueryInterpreterUtil.getDefaultHtmlSpan("in")).append(" ").append(QueryInterpreterUtil.getSortTypeHTML(sortString));
                columnPhraseBuilder.append("in").append(" ").append(sortString);

                columnJSONArray.put(QueryInterpreterUtil.getOtherJSON("in"));
                columnJSONArray.put(QueryInterpreterUtil.getOtherJSON(" "));
                columnJSONArray.put(QueryInterpreterUtil.getSortJSON(sortString));

            }

        }

        return new InterpretedQueryPhrase(columnPhraseBuilder.toString(), columnPhraseHTMLBuilder.toString(), columnJSONArray);

    }

    /**
     * Returns " as <display string>" with a report-type span and token, or an empty phrase when
     * QueryInterpreterUtil gives null or empty for the type. Exceptions are logged, and any
     * partial text is returned.
     */
    private InterpretedQueryPhrase interpretVisualizationType(VisualizationType visualizationType) {
        StringBuilder query = new StringBuilder();
        StringBuilder queryInHTML = new StringBuilder();
        JSONArray queryWithMeta = new JSONArray();
        try {
            String visualizationTypeString = QueryInterpreterUtil.getVisualizationTypeDisplayString(visualizationType);
            if (visualizationTypeString != null && !visualizationTypeString.isEmpty()) {
                query.append(" ").append("as").append(" ");
                queryInHTML.append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("as")).append(" ");

                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON("as"));
                queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));

                query.append(visualizationTypeString);
                queryInHTML.append(QueryInterpreterUtil.getReportTypeHtmlSpan(visualizationTypeString));

                queryWithMeta.put(QueryInterpreterUtil.getReportTypeJSON(visualizationTypeString));

            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured whiule interpretVisualizationType", e);
        }

        return new InterpretedQueryPhrase(query.toString(), queryInHTML.toString(), queryWithMeta);
    }

    /**
     * Lowercases the value, splits on single spaces and drops tokens that are exactly "1", so
     * "Last 1 Month" becomes "last month" while "last 10 days" is kept whole. The trailing space
     * is trimmed.
     */
    private String getRelativeDateValue(String value) {

        value = value.toLowerCase();
        String[] tokens = value.split(" ");
        StringBuilder valueBuilder = new StringBuilder("");

        for (int i = 0; i < tokens.length; i++) {

            if (!tokens[i].equals("1")) {

                valueBuilder.append(tokens[i]).append(" ");

            }

        }
        return valueBuilder.toString().trim();
    }

    /**
     * true maps to "" and false to "not". A null Boolean fails on unboxing with
     * NullPointerException.
     */
    private String getIncludePhrase(Boolean isCriteriaIncluded) {

        if (isCriteriaIncluded) {
            return "";
        } else {
            return "not";
        }
    }

    /**
     * Assembles "<column> [negation] [preposition] [values]", each part followed by a single
     * space, so a non-null value part leaves a trailing space. Null parts are skipped, but the
     * column phrase must not be null.
     */
    private InterpretedQueryPhrase getDateCriteriaPhraseHtmlSpan(InterpretedQueryPhrase interpretedColumnPhrase, InterpretedQueryPhrase interpretedPrePosPhrase, InterpretedQueryPhrase interpretedNegPhrase, InterpretedQueryPhrase interpretedCriteriaValuePhrase) throws JSONException {

        StringBuilder queryPhraseBuilder = new StringBuilder();
        StringBuilder queryPhraseHTMLBuilder = new StringBuilder();
        JSONArray queryJSONArr = new JSONArray();

        queryPhraseBuilder.append(interpretedColumnPhrase.getQueryPhrase());
        queryPhraseHTMLBuilder.append(interpretedColumnPhrase.getQueryHTMLPhrase());
        queryJSONArr = updateEnteredQueryTokensJSONArr(interpretedColumnPhrase.getQueryJSONPhrase(), queryJSONArr);

        queryPhraseBuilder.append(" ");
        queryPhraseHTMLBuilder.append(" ");
        queryJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));

        if (interpretedNegPhrase != null) {

            queryPhraseBuilder.append(interpretedNegPhrase.getQueryPhrase());
            queryPhraseHTMLBuilder.append(interpretedNegPhrase.getQueryHTMLPhrase());
            queryJSONArr = updateEnteredQueryTokensJSONArr(interpretedNegPhrase.getQueryJSONPhrase(), queryJSONArr);

            queryPhraseBuilder.append(" ");
            queryPhraseHTMLBuilder.append(" ");
            queryJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
        }

        if (interpretedPrePosPhrase != null) {

            queryPhraseBuilder.append(interpretedPrePosPhrase.getQueryPhrase());
            queryPhraseHTMLBuilder.append(interpretedPrePosPhrase.getQueryHTMLPhrase());
            queryJSONArr = updateEnteredQueryTokensJSONArr(interpretedPrePosPhrase.getQueryJSONPhrase(), queryJSONArr);

            queryPhraseBuilder.append(" ");
            queryPhraseHTMLBuilder.append(" ");
            queryJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
        }

        if (interpretedCriteriaValuePhrase != null) {

            queryPhraseBuilder.append(interpretedCriteriaValuePhrase.getQueryPhrase());
            queryPhraseHTMLBuilder.append(interpretedCriteriaValuePhrase.getQueryHTMLPhrase());
            queryJSONArr = updateEnteredQueryTokensJSONArr(interpretedCriteriaValuePhrase.getQueryJSONPhrase(), queryJSONArr);
            queryPhraseBuilder.append(" ");
            queryPhraseHTMLBuilder.append(" ");
            queryJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));

        }

        return new InterpretedQueryPhrase(queryPhraseBuilder.toString(), queryPhraseHTMLBuilder.toString(), queryJSONArr);

    }

    /**
     * Relative date filter, for example "Order Date not in last month or this year". Values are
     * cleaned by getRelativeDateValue and joined with commas and a final "or". The preposition
     * comes from QueryInterpreterUtil for the criteria type, and the negation only when the
     * criterion is excluded.
     */
    private InterpretedQueryPhrase getRelativeDatePhrase(String criterionFunction, String criterionType, String[] criterionValues, Boolean isCriteriaIncluded, MetaDataInfo columnDetails, Long dbID, boolean areAllColumnsUnique) throws JSONException {

        StringBuilder columnValueBuilder = new StringBuilder("");
        StringBuilder columnValueHTMLBuilder = new StringBuilder("");
        JSONArray columnValueJSONArr = new JSONArray();

        for (int i = 0; i < criterionValues.length; i++) {
            String refinedValue = getRelativeDateValue(criterionValues[i]);
            String htmlSpannedCriterionValue = QueryInterpreterUtil.getDateCriteriaHtmlSpan(refinedValue, columnDetails.getColumnName(), columnDetails.getTableName());

            if (i == criterionValues.length - 2) {

                columnValueHTMLBuilder.append(htmlSpannedCriterionValue).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("or")).append(" ");
                columnValueBuilder.append(refinedValue).append(" ").append("or").append(" ");

                columnValueJSONArr.put(QueryInterpreterUtil.getCriteriaJSON(refinedValue, columnDetails));
                columnValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
                columnValueJSONArr.put(QueryInterpreterUtil.getOtherJSON("or"));
                columnValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
            } else if (i != criterionValues.length - 1) {

                columnValueHTMLBuilder.append(htmlSpannedCriterionValue).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan(",")).append(" ");
                columnValueBuilder.append(refinedValue).append(" ").append(",").append(" ");

                columnValueJSONArr.put(QueryInterpreterUtil.getCriteriaJSON(refinedValue, columnDetails));
                columnValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
                columnValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(","));
                columnValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
            } else {

                columnValueHTMLBuilder.append(htmlSpannedCriterionValue);
                columnValueBuilder.append(refinedValue);
                columnValueJSONArr.put(QueryInterpreterUtil.getCriteriaJSON(refinedValue, columnDetails));
            }
        }

        InterpretedQueryPhrase interpredCriteriaValuePhrase = new InterpretedQueryPhrase(columnValueBuilder.toString(), columnValueHTMLBuilder.toString(), columnValueJSONArr);

        InterpretedQueryPhrase interpretedColumnPhrase = getInterpretedColumnPhrase("criteriaKey", columnDetails, criterionFunction, dbID, Boolean.FALSE, areAllColumnsUnique);

        String preoposition = QueryInterpreterUtil.getPrePreposition(criterionType);
        String htmlSpannedPrePosition = QueryInterpreterUtil.getDefaultHtmlSpan(preoposition);
        JSONArray prepositionJSONArray = new JSONArray();
        JSONObject jsonObject = QueryInterpreterUtil.getOtherJSON(preoposition);
        prepositionJSONArray.put(jsonObject);

        InterpretedQueryPhrase interpretedPrepPhrase = new InterpretedQueryPhrase(preoposition, htmlSpannedPrePosition, prepositionJSONArray);

        String negationPhrase = getIncludePhrase(isCriteriaIncluded);

        InterpretedQueryPhrase interpretedNegationPhrase = null;

        if (negationPhrase != null && negationPhrase.length() > 0) {
            String htmlSpannedNeg = QueryInterpreterUtil.getDefaultHtmlSpan(negationPhrase);
            JSONArray negJSONArray = new JSONArray();
            JSONObject negJSONObject = QueryInterpreterUtil.getOtherJSON(negationPhrase);
            negJSONArray.put(negJSONObject);
            interpretedNegationPhrase = new InterpretedQueryPhrase(negationPhrase, htmlSpannedNeg, negJSONArray);
        }

        return getDateCriteriaPhraseHtmlSpan(interpretedColumnPhrase, interpretedPrepPhrase, interpretedNegationPhrase, interpredCriteriaValuePhrase);
    }

    /**
     * Rewrites a lowercased range value into words. Date ranges split on the word "to": "2020 to
     * 2021" gives "in between 2020 and 2021", "to 2021" gives "upto 2021", and "from 2020" stays
     * "from 2020". Numeric ranges give "in between", "less than" (for "... and below") or "greater
     * than" (for "... and above"), with numbers from getNumValue. Returns null when no pattern
     * applies, and callers then keep the raw value.
     */
    private String getRangeDataPhrase(String data, ColumnType columnType) {
        String startValue = null;
        String endValue = null;
        if (columnType == ColumnType.DATE) {
            if (data.matches(".*\\bto\\b.*")) {

                // The -1 limit keeps a trailing empty part, so "2020 to" yields an empty end and
                // becomes "from 2020".
                String[] tempTokens = data.split("\\bto\\b", -1);
                if (tempTokens[0].length() > 0) {
                    startValue = tempTokens[0].trim();
                    endValue = tempTokens[1].trim().isEmpty() ? null : tempTokens[1].trim();
                } else {
                    endValue = tempTokens[1].trim().isEmpty() ? null : tempTokens[1].trim();
                }
            } else if (data.contains("from")) {
                startValue = data.replaceAll("from", "").trim();
            }

            if (startValue != null && endValue != null) {
                return new StringBuilder().append("in between ").append(startValue).append(" ").append("and").append(" ").append(endValue).toString();
            } else if (startValue != null) {
                return "from " + startValue;
            } else if (endValue != null) {
                return "upto " + endValue;
            }
        } else {
            // Numeric ranges test the substring "to" without word boundaries, unlike the date
            // branch.
            if (data.contains("to")) {

                String[] tempTokens = data.split("to");
                if (tempTokens[0].length() > 0) {
                    startValue = QueryInterpreterUtil.getNumValue(tempTokens[0].trim());
                    endValue = QueryInterpreterUtil.getNumValue(tempTokens[1].trim());

                } else {
                    endValue = QueryInterpreterUtil.getNumValue(tempTokens[1].trim());
                }

            } else if (data.contains("below")) {

                String[] tempTokens = data.split("and below");
                if (tempTokens.length > 0 && tempTokens[0].length() > 0) {
                    endValue = QueryInterpreterUtil.getNumValue(tempTokens[0]);
                }

            } else if (data.contains("above")) {

                String[] tempTokens = data.split("and above");
                if (tempTokens.length > 0 && tempTokens[0].length() > 0) {
                    startValue = QueryInterpreterUtil.getNumValue(tempTokens[0]);
                }
            }

            if (startValue != null && endValue != null) {
                return new StringBuilder().append("in between ").append(startValue).append(" ").append("and").append(" ").append(endValue).toString();
            } else if (startValue != null) {
                return "greater than " + startValue;
            } else if (endValue != null) {
                return "less than " + endValue;
            }
        }
        return null;
    }

    /**
     * Expands the first space-separated token of "month year" with getMonthFullForm and keeps the
     * second token. Returns null when the month is unknown or any step throws, for example when
     * the year token is missing.
     */
    private String getRefinedActualMonthValue(String monthYear) {

        try {
            String[] monthYearTokens = monthYear.split(" ");
            String monthFullForm = QueryInterpreterUtil.getMonthFullForm(monthYearTokens[0]);
            if (monthFullForm == null) {
                return null;
            }
            return monthFullForm + " " + monthYearTokens[1];
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Actual date filter, "<column> [not] <preposition> <values>". absmonth values are expanded
     * and range values rewritten. The second-to-last value is followed by "or". Negation uses the
     * negation span, unlike the relative and seasonal forms. The preposition block always runs
     * because interpretedPrepPhrase is never null.
     */
    private InterpretedQueryPhrase getActualDatePhrase(String criterionFunction, String criterionType, String[] criterionValues, Boolean isCriteriaIncluded, MetaDataInfo columnDetails, Long dbID, boolean areAllColumnsUnique) throws JSONException {

        ColumnType columnType = columnDetails.getColumnType();
        StringBuilder criterionValueBuilder = new StringBuilder("");
        StringBuilder criterionValueHTMLBuilder = new StringBuilder("");
        JSONArray criterionValueJSONArr = new JSONArray();

        for (int i = 0; i < criterionValues.length; i++) {

            String criteriaValue = criterionValues[i];
            String lowerCasedCriteriaValue = criteriaValue.toLowerCase();

            if (criterionType.equals("absmonth")) {
                String refinedCriteriaValue = getRefinedActualMonthValue(lowerCasedCriteriaValue);
                if (refinedCriteriaValue != null) {
                    criteriaValue = refinedCriteriaValue;
                }

            } else if (criterionType.equals("range")) {

                String refinedCriteriaValue = getRangeDataPhrase(lowerCasedCriteriaValue, columnType);
                if (refinedCriteriaValue != null) {
                    criteriaValue = refinedCriteriaValue;
                }
            }

            String htmlSpannedCriterionValue = QueryInterpreterUtil.getDateCriteriaHtmlSpan(criteriaValue, columnDetails.getColumnName(), columnDetails.getTableName());
            if (i == criterionValues.length - 2) {

                criterionValueHTMLBuilder.append(htmlSpannedCriterionValue).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("or")).append(" ");
                criterionValueBuilder.append(criteriaValue).append(" ").append("or").append(" ");

                criterionValueJSONArr.put(QueryInterpreterUtil.getCriteriaJSON(criteriaValue, columnDetails));
                criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
                criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON("or"));
                criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));

            } else if (i != criterionValues.length - 1) {

                criterionValueHTMLBuilder.append(htmlSpannedCriterionValue).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan(",")).append(" ");
                criterionValueBuilder.append(criteriaValue).append(" ").append("or").append(" ");

                criterionValueJSONArr.put(QueryInterpreterUtil.getCriteriaJSON(criteriaValue, columnDetails));
                criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
                criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(","));
                criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
            } else {

                criterionValueHTMLBuilder.append(htmlSpannedCriterionValue);
                criterionValueBuilder.append(criteriaValue);

                criterionValueJSONArr.put(QueryInterpreterUtil.getCriteriaJSON(criteriaValue, columnDetails));

            }
        }

        InterpretedQueryPhrase interpretedColValuePhrase = new InterpretedQueryPhrase(criterionValueBuilder.toString(), criterionValueHTMLBuilder.toString(), criterionValueJSONArr);

        InterpretedQueryPhrase interpredColumnPhrase = getInterpretedColumnPhrase("criteriaKey", columnDetails, criterionFunction, dbID, Boolean.FALSE, areAllColumnsUnique);

        String preoposition = QueryInterpreterUtil.getPrePreposition(criterionType);
        String htmlSpannedPrePosition = QueryInterpreterUtil.getDefaultHtmlSpan(preoposition);
        JSONArray prepositionJSONArray = new JSONArray();
        JSONObject jsonObject = QueryInterpreterUtil.getOtherJSON(preoposition);
        prepositionJSONArray.put(jsonObject);

        InterpretedQueryPhrase interpretedPrepPhrase = new InterpretedQueryPhrase(preoposition, htmlSpannedPrePosition, prepositionJSONArray);

        String negationPhrase = getIncludePhrase(isCriteriaIncluded);

        StringBuilder miscCriteriaHTMLPhraseBuilder = new StringBuilder("");
        StringBuilder miscCriteriaPhraseBuilder = new StringBuilder("");
        JSONArray miscCriteriaJSONArr = new JSONArray();

        if (negationPhrase != null && negationPhrase.length() > 0) {

            String htmlSpannedNegationPhrase = QueryInterpreterUtil.getNegationHtmlSpan(negationPhrase);

            miscCriteriaHTMLPhraseBuilder.append(htmlSpannedNegationPhrase).append(" ");
            miscCriteriaPhraseBuilder.append(negationPhrase).append(" ");

            miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON(negationPhrase));
            miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));

        }

        if (interpretedPrepPhrase != null) {

            miscCriteriaHTMLPhraseBuilder.append(htmlSpannedPrePosition).append(" ");
            miscCriteriaPhraseBuilder.append(preoposition).append(" ");

            miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON(preoposition));
            miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));

        }

        miscCriteriaHTMLPhraseBuilder.append(criterionValueHTMLBuilder);
        miscCriteriaPhraseBuilder.append(criterionValueBuilder);

        // Value tokens go after the negation and preposition tokens, matching the word order of
        // the text.
        QueryInterpreterUtil.updateEnteredQueryTokensJSONArr(miscCriteriaJSONArr, criterionValueJSONArr);

        String interpretedQuery = interpredColumnPhrase.getQueryPhrase() + " " + miscCriteriaPhraseBuilder.toString();
        String interpretedHTMLQuery = interpredColumnPhrase.getQueryHTMLPhrase() + " " + miscCriteriaHTMLPhraseBuilder.toString();
        JSONArray jsonArray = new JSONArray();
        QueryInterpreterUtil.updateEnteredQueryTokensJSONArr(jsonArray, interpredColumnPhrase.getQueryJSONPhrase());
        jsonArray.put(QueryInterpreterUtil.getOtherJSON(" "));
        QueryInterpreterUtil.updateEnteredQueryTokensJSONArr(jsonArray, miscCriteriaJSONArr);

        return new InterpretedQueryPhrase(interpretedQuery, interpretedHTMLQuery, jsonArray);
    }

    /**
     * Phrase for a seasonal criterion merged with its date dimension. Included criteria read
     * "every <values> [in <column>]"; excluded ones read "each <type display> [in <column>] except
     * <values>". Day and hour values get a prefix, as in "every day 1 and day 15", and quarter,
     * month and weekday values are expanded. The column is named only when withMetaInfo is set.
     */
    private InterpretedQueryPhrase getDateFunctionFilterMergedPhrase(MetaDataInfo columnDetails, String criterionFunction, String criterionType, String[] criterionValues, Boolean isCriteriaIncluded, Long dbID, boolean withMetaInfo, boolean areAllColumnsUnique) throws JSONException {

        StringBuilder criterionValueBuilder = new StringBuilder("");
        StringBuilder criterionValueHTMLBuilder = new StringBuilder("");
        JSONArray criterionValueJSONArr = new JSONArray();

        for (int i = 0; i < criterionValues.length; i++) {

            String criteriaValue = criterionValues[i];
            String lowerCasedCriteriaValue = criteriaValue.toLowerCase();

            if (criterionType.equals("absmonth")) {
                String refinedCriteriaValue = getRefinedActualMonthValue(lowerCasedCriteriaValue);
                if (refinedCriteriaValue != null) {
                    criteriaValue = refinedCriteriaValue;
                }

            } else if (criterionType.equals("day")) {
                criteriaValue = "day " + criteriaValue;

            } else if (criterionType.equals("hour")) {
                criteriaValue = "hour " + criteriaValue;

            } else if (criterionType.equals("quarter")) {
                String refinedQuarterValue = QueryInterpreterUtil.getQuarterFullForm(lowerCasedCriteriaValue);
                if (refinedQuarterValue != null) {
                    criteriaValue = refinedQuarterValue;
                }
            } else if (criterionType.equals("month")) {
                String refinedQuarterValue = QueryInterpreterUtil.getMonthFullForm(lowerCasedCriteriaValue);
                if (refinedQuarterValue != null) {
                    criteriaValue = refinedQuarterValue;
                }
            } else if (criterionType.equals("weekday")) {
                String refinedQuarterValue = QueryInterpreterUtil.getWeeknameFullForm(lowerCasedCriteriaValue);
                if (refinedQuarterValue != null) {
                    criteriaValue = refinedQuarterValue;
                }
            }

            String htmlSpannedCriterionValue = QueryInterpreterUtil.getDateCriteriaHtmlSpan(criteriaValue, columnDetails.getColumnName(), columnDetails.getTableName());
            // Unlike the other value lists, the last two values are joined with "and", matching
            // the "every A and B" wording.
            if (i == criterionValues.length - 2) {

                criterionValueHTMLBuilder.append(htmlSpannedCriterionValue).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("and")).append(" ");
                criterionValueBuilder.append(criteriaValue).append(" ").append("and").append(" ");

                criterionValueJSONArr.put(QueryInterpreterUtil.getCriteriaJSON(criteriaValue, columnDetails));
                criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
                criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON("and"));
                criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));

            } else if (i != criterionValues.length - 1) {

                criterionValueHTMLBuilder.append(htmlSpannedCriterionValue).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan(",")).append(" ");
                criterionValueBuilder.append(criteriaValue).append(" ").append("or").append(" ");

                criterionValueJSONArr.put(QueryInterpreterUtil.getCriteriaJSON(criteriaValue, columnDetails));
                criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
                criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(","));
                criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
            } else {

                criterionValueHTMLBuilder.append(htmlSpannedCriterionValue);
                criterionValueBuilder.append(criteriaValue);

                criterionValueJSONArr.put(QueryInterpreterUtil.getCriteriaJSON(criteriaValue, columnDetails));

            }

        }

        InterpretedQueryPhrase interpredCriteriaValuePhrase = new InterpretedQueryPhrase(criterionValueBuilder.toString(), criterionValueHTMLBuilder.toString(), criterionValueJSONArr);

        String negationPhrase = getIncludePhrase(isCriteriaIncluded);

        String miscPhrase = "";

        if (negationPhrase != null && negationPhrase.length() > 0) {

            // The negation word is replaced by "except", and the type display name is fetched only
            // for excluded criteria.
            negationPhrase = "except ";
            miscPhrase = "each " + QueryInterpreterUtil.getDateCriteriaTypeDisplayName(criterionType) + " ";
        } else {

            negationPhrase = "";
            miscPhrase = "every ";
        }

        JSONArray columnDetailsJSONArray = new JSONArray();

        columnDetailsJSONArray.put(QueryInterpreterUtil.getOtherJSON("in"));
        columnDetailsJSONArray.put(QueryInterpreterUtil.getOtherJSON(" "));
        columnDetailsJSONArray.put(QueryInterpreterUtil.getColumnJSON("criteriaKey", columnDetails, dbID, areAllColumnsUnique));

        StringBuilder interpretedQuery = new StringBuilder("");
        StringBuilder interpretedHTMLQuery = new StringBuilder("");
        JSONArray jsonArray = new JSONArray();

        interpretedQuery.append(miscPhrase);

        interpretedHTMLQuery.append(QueryInterpreterUtil.getMiscSentenceHtmlSpan(miscPhrase));

        jsonArray.put(QueryInterpreterUtil.getMiscSentenceJSON(miscPhrase));
        jsonArray.put(QueryInterpreterUtil.getOtherJSON(" "));

        // This == test compares references. It holds because the included branch assigns the
        // interned literal "" above; producing an equal string another way would send included
        // criteria into the else branch.
        if (negationPhrase == "") {

            interpretedQuery.append(criterionValueBuilder).append(" ");
            interpretedHTMLQuery.append(criterionValueHTMLBuilder).append(" ");

            QueryInterpreterUtil.updateEnteredQueryTokensJSONArr(jsonArray, criterionValueJSONArr);

            if (withMetaInfo) {
                interpretedQuery.append("in").append(" ").append(columnDetails.getUserQueryMatchedName());

                interpretedHTMLQuery.append(QueryInterpreterUtil.getDefaultHtmlSpan("in")).append(" ").append(QueryInterpreterUtil.getColumnHtmlSpan(columnDetails.getColumnName(), columnDetails.getUserQueryMatchedName(), columnDetails.getTableName(), "criteriaKey")).append(" ");

                QueryInterpreterUtil.updateEnteredQueryTokensJSONArr(jsonArray, columnDetailsJSONArray);

            }

        } else {

            if (withMetaInfo) {
                interpretedQuery.append("in").append(" ").append(columnDetails.getUserQueryMatchedName());

                interpretedHTMLQuery.append(QueryInterpreterUtil.getDefaultHtmlSpan("in")).append(" ").append(QueryInterpreterUtil.getColumnHtmlSpan(columnDetails.getColumnName(), columnDetails.getUserQueryMatchedName(), columnDetails.getTableName(), "criteriaKey")).append(" ");

                QueryInterpreterUtil.updateEnteredQueryTokensJSONArr(jsonArray, columnDetailsJSONArray);

            }

            interpretedQuery.append(negationPhrase).append(" ");
            interpretedHTMLQuery.append(QueryInterpreterUtil.getNegationHtmlSpan(negationPhrase)).append(" ");

            jsonArray.put(QueryInterpreterUtil.getOtherJSON(negationPhrase));
            jsonArray.put(QueryInterpreterUtil.getOtherJSON(" "));

            interpretedQuery.append(criterionValueBuilder).append(" ");
            interpretedHTMLQuery.append(criterionValueHTMLBuilder).append(" ");

            QueryInterpreterUtil.updateEnteredQueryTokensJSONArr(jsonArray, criterionValueJSONArr);

        }

        return new InterpretedQueryPhrase(interpretedQuery.toString(), interpretedHTMLQuery.toString(), jsonArray);
    }

    /**
     * Joins raw criterion values with a comma before middle values and "or" before the last; the
     * values are not rewritten. Every value uses the date-criteria span, including values on
     * non-date columns.
     */
    private InterpretedQueryPhrase getCriteriaValuePhrase(String criterionFunction, String criterionType, String[] criterionValues, Boolean isCriteriaIncluded, MetaDataInfo columnDetails, Long dbID) throws JSONException {

        ColumnType columnType = columnDetails.getColumnType();
        StringBuilder criterionValueBuilder = new StringBuilder("");
        StringBuilder criterionValueHTMLBuilder = new StringBuilder("");
        JSONArray criterionValueJSONArr = new JSONArray();
        for (int i = 0; i < criterionValues.length; i++) {
            String criteriaValue = criterionValues[i];

            String htmlSpannedCriterionValue = QueryInterpreterUtil.getDateCriteriaHtmlSpan(criteriaValue, columnDetails.getColumnName(), columnDetails.getTableName());
            if (i == criterionValues.length - 2) {

                criterionValueHTMLBuilder.append(htmlSpannedCriterionValue).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("or")).append(" ");
                criterionValueBuilder.append(criteriaValue).append(" ").append("or").append(" ");

                criterionValueJSONArr.put(QueryInterpreterUtil.getCriteriaJSON(criteriaValue, columnDetails));
                criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
                criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON("or"));
                criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));

            } else if (i != criterionValues.length - 1) {

                criterionValueHTMLBuilder.append(htmlSpannedCriterionValue).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan(",")).append(" ");
                criterionValueBuilder.append(criteriaValue).append(" ").append("or").append(" ");

                criterionValueJSONArr.put(QueryInterpreterUtil.getCriteriaJSON(criteriaValue, columnDetails));
                criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
                criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(","));
                criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));

            } else {

                criterionValueHTMLBuilder.append(htmlSpannedCriterionValue);
                criterionValueBuilder.append(criteriaValue);
                criterionValueJSONArr.put(QueryInterpreterUtil.getCriteriaJSON(criteriaValue, columnDetails));

            }

        }
        return new InterpretedQueryPhrase(criterionValueBuilder.toString(), criterionValueHTMLBuilder.toString(), criterionValueJSONArr);
    }

    /**
     * Ranking phrase. Self-ranked reads "<values> <column>"; otherwise " in terms of <column>".
     * For rankingpct, " percentage" follows, as in "top 5 Sales percentage". Any other type string
     * yields an empty phrase.
     */
    private InterpretedQueryPhrase getTopBottomCriteriaPhrase(String criterionFunction, String criterionType, String[] criterionValues, Boolean isCriteriaIncluded, MetaDataInfo columnDetails, Boolean isSelfRanked, Long dbID, boolean areAllColumnsUnique) throws JSONException {

        InterpretedQueryPhrase interpretedColValuePhrase = getCriteriaValuePhrase(criterionFunction, criterionType, criterionValues, isCriteriaIncluded, columnDetails, dbID);
        InterpretedQueryPhrase interpredColumnPhrase = getInterpretedColumnPhrase("criteriaKey", columnDetails, criterionFunction, dbID, Boolean.FALSE, areAllColumnsUnique);
        String negationPhrase = getIncludePhrase(isCriteriaIncluded);
        StringBuilder miscCriteriaHTMLPhraseBuilder = new StringBuilder("");
        StringBuilder miscCriteriaPhraseBuilder = new StringBuilder("");
        JSONArray miscCriteriaJSONArr = new JSONArray();

        if (criterionType.equals("ranking")) {
            if (isSelfRanked) {

                miscCriteriaHTMLPhraseBuilder.append(interpretedColValuePhrase.getQueryHTMLPhrase()).append(" ").append(interpredColumnPhrase.getQueryHTMLPhrase());
                miscCriteriaPhraseBuilder.append(interpretedColValuePhrase.getQueryPhrase()).append(" ").append(interpredColumnPhrase.getQueryPhrase());
                QueryInterpreterUtil.updateEnteredQueryTokensJSONArr(miscCriteriaJSONArr, interpretedColValuePhrase.getQueryJSONPhrase());
                miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
                QueryInterpreterUtil.updateEnteredQueryTokensJSONArr(miscCriteriaJSONArr, interpredColumnPhrase.getQueryJSONPhrase());

            } else {

                miscCriteriaHTMLPhraseBuilder.append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("in terms of")).append(" ").append(interpredColumnPhrase.getQueryHTMLPhrase());
                miscCriteriaPhraseBuilder.append(" ").append("in terms of").append(" ").append(interpredColumnPhrase.getQueryPhrase());
                miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
                miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON("in terms of"));
                miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
                QueryInterpreterUtil.updateEnteredQueryTokensJSONArr(miscCriteriaJSONArr, interpredColumnPhrase.getQueryJSONPhrase());
            }
        } else if (criterionType.equals("rankingpct")) {

            if (isSelfRanked) {

                miscCriteriaHTMLPhraseBuilder.append(interpretedColValuePhrase.getQueryHTMLPhrase()).append(" ").append(interpredColumnPhrase.getQueryHTMLPhrase()).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("percentage"));
                miscCriteriaPhraseBuilder.append(interpretedColValuePhrase.getQueryPhrase()).append(" ").append(interpredColumnPhrase.getQueryPhrase()).append(" ").append("percentage");
                QueryInterpreterUtil.updateEnteredQueryTokensJSONArr(miscCriteriaJSONArr, interpretedColValuePhrase.getQueryJSONPhrase());
                miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
                QueryInterpreterUtil.updateEnteredQueryTokensJSONArr(miscCriteriaJSONArr, interpredColumnPhrase.getQueryJSONPhrase());

                miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
                miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON("percentage"));

            } else {

                miscCriteriaHTMLPhraseBuilder.append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("in terms of")).append(" ").append(interpredColumnPhrase.getQueryHTMLPhrase()).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("percentage"));
                miscCriteriaPhraseBuilder.append(" ").append("in terms of").append(" ").append(interpredColumnPhrase.getQueryPhrase()).append(" ").append("percentage");

                miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
                miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON("in terms of"));
                miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));

                QueryInterpreterUtil.updateEnteredQueryTokensJSONArr(miscCriteriaJSONArr, interpredColumnPhrase.getQueryJSONPhrase());

                miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
                miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON("percentage"));
            }

        }
        String interpretedQuery = miscCriteriaPhraseBuilder.toString();
        String interpretedHTMLQuery = miscCriteriaHTMLPhraseBuilder.toString();
        JSONArray jsonArray = new JSONArray();
        QueryInterpreterUtil.updateEnteredQueryTokensJSONArr(jsonArray, miscCriteriaJSONArr);

        return new InterpretedQueryPhrase(interpretedQuery, interpretedHTMLQuery, jsonArray);
    }

    /**
     * Ordinary filter, "<column> [not] [equal to | as] <values>". "equal to" is used for
     * measure-typed columns and "as" for dimension-typed columns, and only for individualvalues.
     * So "Region as East or West" for an included dimension filter. Range values are first
     * rewritten by getRangeDataPhrase.
     */
    private InterpretedQueryPhrase getStringNumericCriteriaPhrase(String criterionFunction, String criterionType, String[] criterionValues, Boolean isCriteriaIncluded, MetaDataInfo columnDetails, Long dbID, boolean areAllColumnsUnique) throws JSONException {

        ColumnType columnType = columnDetails.getColumnType();
        StringBuilder criterionValueBuilder = new StringBuilder("");
        StringBuilder criterionValueHTMLBuilder = new StringBuilder("");
        JSONArray criterionValueJSONArr = new JSONArray();

        for (int i = 0; i < criterionValues.length; i++) {

            String criteriaValue = criterionValues[i];
            String lowerCasedCriteriaValue = criteriaValue.toLowerCase();

            if (criterionType.equals("range")) {

                String refinedCriteriaValue = getRangeDataPhrase(lowerCasedCriteriaValue, columnType);
                if (refinedCriteriaValue != null) {
                    criteriaValue = refinedCriteriaValue;
                }
            }

            String htmlSpannedCriterionValue = QueryInterpreterUtil.getDateCriteriaHtmlSpan(criteriaValue, columnDetails.getColumnName(), columnDetails.getTableName());
            if (i == criterionValues.length - 2) {

                criterionValueHTMLBuilder.append(htmlSpannedCriterionValue).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("or")).append(" ");
                criterionValueBuilder.append(criteriaValue).append(" ").append("or").append(" ");

                criterionValueJSONArr.put(QueryInterpreterUtil.getCriteriaJSON(criteriaValue, columnDetails));
                criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
                criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON("or"));
                criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));

            } else if (i != criterionValues.length - 1) {

                criterionValueHTMLBuilder.append(htmlSpannedCriterionValue).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan(",")).append(" ");
                criterionValueBuilder.append(criteriaValue).append(" ").append("or").append(" ");

                criterionValueJSONArr.put(QueryInterpreterUtil.getCriteriaJSON(criteriaValue, columnDetails));
                criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
                criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(","));
                criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));

            } else {

                criterionValueHTMLBuilder.append(htmlSpannedCriterionValue);
                criterionValueBuilder.append(criteriaValue);
                criterionValueJSONArr.put(QueryInterpreterUtil.getCriteriaJSON(criteriaValue, columnDetails));

            }

        }

        InterpretedQueryPhrase interpredCriteriaValuePhrase = new InterpretedQueryPhrase(criterionValueBuilder.toString(), criterionValueHTMLBuilder.toString(), criterionValueJSONArr);

        InterpretedQueryPhrase interpredColumnPhrase = getInterpretedColumnPhrase("criteriaKey", columnDetails, criterionFunction, dbID, Boolean.FALSE, areAllColumnsUnique);

        String negationPhrase = getIncludePhrase(isCriteriaIncluded);

        StringBuilder miscCriteriaHTMLPhraseBuilder = new StringBuilder("");
        StringBuilder miscCriteriaPhraseBuilder = new StringBuilder("");
        JSONArray miscCriteriaJSONArr = new JSONArray();

        if (negationPhrase != null && negationPhrase.length() > 0) {

            String htmlSpannedNegationPhrase = QueryInterpreterUtil.getNegationHtmlSpan(negationPhrase);

            miscCriteriaHTMLPhraseBuilder.append(htmlSpannedNegationPhrase).append(" ");
            miscCriteriaPhraseBuilder.append(negationPhrase).append(" ");

            miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON(negationPhrase));
            miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));

        }

        if (criterionType.equals("individualvalues")) {

            if (RAZUtil.isEntityTypeMeasure(columnType)) {

                miscCriteriaHTMLPhraseBuilder.append(QueryInterpreterUtil.getDefaultHtmlSpan("equal")).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("to")).append(" ");
                miscCriteriaPhraseBuilder.append("equal").append(" ").append("to").append(" ");

                miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON("equal"));
                miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
                miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON("to"));
                miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));

            } else if (RAZUtil.isEntityTypeDimension(columnType)) {

                miscCriteriaHTMLPhraseBuilder.append(QueryInterpreterUtil.getDefaultHtmlSpan("as")).append(" ");
                miscCriteriaPhraseBuilder.append("as").append(" ");

                miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON("as"));
                miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));

            }
        }

        miscCriteriaHTMLPhraseBuilder.append(criterionValueHTMLBuilder);
        miscCriteriaPhraseBuilder.append(criterionValueBuilder);

        QueryInterpreterUtil.updateEnteredQueryTokensJSONArr(miscCriteriaJSONArr, criterionValueJSONArr);

        String interpretedQuery = interpredColumnPhrase.getQueryPhrase() + " " + miscCriteriaPhraseBuilder.toString();
        String interpretedHTMLQuery = interpredColumnPhrase.getQueryHTMLPhrase() + " " + miscCriteriaHTMLPhraseBuilder.toString();
        JSONArray jsonArray = new JSONArray();
        // The three-argument utility form appends the column tokens and then the criterion tokens
        // into the new array, matching the text order.
        QueryInterpreterUtil.updateEnteredQueryTokensJSONArr(jsonArray, interpredColumnPhrase.getQueryJSONPhrase(), miscCriteriaJSONArr);
        return new InterpretedQueryPhrase(interpretedQuery, interpretedHTMLQuery, jsonArray);
    }

    /**
     * Seasonal date filter, for example "Order Date in Monday or Friday" with the preposition from
     * QueryInterpreterUtil. Day and hour values get a prefix, and quarter, month and weekday
     * values are expanded when a full form is found. Values are joined with commas and a final
     * "or" before the parts are assembled by getDateCriteriaPhraseHtmlSpan.
     */
    private InterpretedQueryPhrase getSeasonalDatePhrase(String criterionFunction, String criterionType, String[] criterionValues, Boolean isCriteriaIncluded, MetaDataInfo columnDetails, Long dbID, boolean areAllColumnsUnique) throws JSONException {

        StringBuilder columnValueHTMLBuilder = new StringBuilder("");
        StringBuilder columnValueBuilder = new StringBuilder("");
        JSONArray columnValueJSONArr = new JSONArray();

        for (int i = 0; i < criterionValues.length; i++) {

            String criteriaValue = criterionValues[i];
            String lowerCasedCriteriaValue = criteriaValue.toLowerCase();

            if (criterionType.equals("day")) {
                criteriaValue = "day " + criteriaValue;

            } else if (criterionType.equals("hour")) {
                criteriaValue = "hour " + criteriaValue;

            } else if (criterionType.equals("quarter")) {
                String refinedQuarterValue = QueryInterpreterUtil.getQuarterFullForm(lowerCasedCriteriaValue);
                if (refinedQuarterValue != null) {
                    criteriaValue = refinedQuarterValue;
                }
            } else if (criterionType.equals("month")) {
                String refinedQuarterValue = QueryInterpreterUtil.getMonthFullForm(lowerCasedCriteriaValue);
                if (refinedQuarterValue != null) {
                    criteriaValue = refinedQuarterValue;
                }
            } else if (criterionType.equals("weekday")) {
                String refinedQuarterValue = QueryInterpreterUtil.getWeeknameFullForm(lowerCasedCriteriaValue);
                if (refinedQuarterValue != null) {
                    criteriaValue = refinedQuarterValue;
                }
            }

            String htmlSpannedCriterionValue = QueryInterpreterUtil.getDateCriteriaHtmlSpan(criteriaValue, columnDetails.getColumnName(), columnDetails.getTableName());
            if (i == criterionValues.length - 2) {

                columnValueHTMLBuilder.append(htmlSpannedCriterionValue).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("or")).append(" ");
                columnValueBuilder.append(criteriaValue).append(" ").append("or").append(" ");

                columnValueJSONArr.put(QueryInterpreterUtil.getCriteriaJSON(criteriaValue, columnDetails));
                columnValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
                columnValueJSONArr.put(QueryInterpreterUtil.getOtherJSON("or"));
                columnValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
            } else if (i != criterionValues.length - 1) {

                columnValueHTMLBuilder.append(htmlSpannedCriterionValue).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan(",")).append(" ");
                columnValueBuilder.append(criteriaValue).append(" ").append(",").append(" ");

                columnValueJSONArr.put(QueryInterpreterUtil.getCriteriaJSON(criteriaValue, columnDetails));
                columnValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
                columnValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(","));
                columnValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));

            } else {

                columnValueHTMLBuilder.append(htmlSpannedCriterionValue);
                columnValueBuilder.append(criteriaValue);

                columnValueJSONArr.put(QueryInterpreterUtil.getCriteriaJSON(criteriaValue, columnDetails));

            }
        }

        InterpretedQueryPhrase interpretedColValuePhrase = new InterpretedQueryPhrase(columnValueBuilder.toString(), columnValueHTMLBuilder.toString(), columnValueJSONArr);

        InterpretedQueryPhrase interpretedColumnPhrase = getInterpretedColumnPhrase("criteriaKey", columnDetails, criterionFunction, dbID, Boolean.FALSE, areAllColumnsUnique);

        String preoposition = QueryInterpreterUtil.getPrePreposition(criterionType);
        String htmlSpannedPrePosition = QueryInterpreterUtil.getDefaultHtmlSpan(preoposition);
        JSONArray prepositionJSONArray = new JSONArray();
        JSONObject jsonObject = QueryInterpreterUtil.getOtherJSON(preoposition);
        prepositionJSONArray.put(jsonObject);

        InterpretedQueryPhrase interpretedPrepPhrase = new InterpretedQueryPhrase(preoposition, htmlSpannedPrePosition, prepositionJSONArray);

        String negationPhrase = getIncludePhrase(isCriteriaIncluded);

        InterpretedQueryPhrase interpretedNegationPhrase = null;

        if (negationPhrase != null && negationPhrase.length() > 0) {
            String htmlSpannedNeg = QueryInterpreterUtil.getDefaultHtmlSpan(negationPhrase);
            JSONArray negJSONArray = new JSONArray();
            JSONObject negJSONObject = QueryInterpreterUtil.getOtherJSON(negationPhrase);
            negJSONArray.put(negJSONObject);
            interpretedNegationPhrase = new InterpretedQueryPhrase(negationPhrase, htmlSpannedNeg, negJSONArray);

        }

        return getDateCriteriaPhraseHtmlSpan(interpretedColumnPhrase, interpretedPrepPhrase, interpretedNegationPhrase, interpretedColValuePhrase);
    }

    /**
     * Dispatches on the function string: "relative" and "seasonal" have their own forms, and every
     * other function uses the actual-date form.
     */
    private InterpretedQueryPhrase getInterpretedDateFilterPhrase(MetaDataInfo columnDetails, String criterionFunction, String criterionType, String[] criterionValues, Boolean isCriteriaIncluded, Long dbID, boolean areAllColumnsUnique) throws JSONException {

        String columnName = columnDetails.getUserQueryMatchedName();
        String tableName = columnDetails.getTableName();
        ColumnType columnType = columnDetails.getColumnType();
        if (criterionFunction.equals("relative")) {
            return getRelativeDatePhrase(criterionFunction, criterionType, criterionValues, isCriteriaIncluded, columnDetails, dbID, areAllColumnsUnique);

        } else if (criterionFunction.equals("seasonal")) {
            return getSeasonalDatePhrase(criterionFunction, criterionType, criterionValues, isCriteriaIncluded, columnDetails, dbID, areAllColumnsUnique);
        } else {

            return getActualDatePhrase(criterionFunction, criterionType, criterionValues, isCriteriaIncluded, columnDetails, dbID, areAllColumnsUnique);
        }
    }

    /**
     * Ordinary filters share one phrase shape regardless of the function string.
     */
    private InterpretedQueryPhrase getInterpretedFilterPhrase(MetaDataInfo columnDetails, String criterionFunction, String criterionType, String[] criterionValues, Boolean isCriteriaIncluded, Long dbID, boolean areAllColumnsUnique) throws JSONException {

        return getStringNumericCriteriaPhrase(criterionFunction, criterionType, criterionValues, isCriteriaIncluded, columnDetails, dbID, areAllColumnsUnique);

    }

    /**
     * Groups date criteria by column metadata and then by function name, keeping input order
     * inside each list. It relies on MetaDataInfo equals and hashCode. The input list is only
     * read.
     */
    private Map<MetaDataInfo, Map<String, List<Criteria>>> groupRelatedDateCriteria(List<Criteria> dateCriteria) {
        Map<MetaDataInfo, Map<String, List<Criteria>>> groupedDateCriteria = new HashMap<>();

        for (Criteria dateCriterion : dateCriteria) {
            Map<String, List<Criteria>> criteriaTypeVsCriteriaList = new HashMap<>();
            List<Criteria> criteria = new ArrayList<>();

            if (groupedDateCriteria.containsKey(dateCriterion.getMetaDataInformation())) {
                criteriaTypeVsCriteriaList = groupedDateCriteria.get(dateCriterion.getMetaDataInformation());
                if (criteriaTypeVsCriteriaList.containsKey(dateCriterion.getFunction().toString())) {
                    criteria = criteriaTypeVsCriteriaList.get(dateCriterion.getFunction().toString());
                }
            }
            criteria.add(dateCriterion);
            criteriaTypeVsCriteriaList.put(dateCriterion.getFunction().toString(), criteria);
            groupedDateCriteria.put(dateCriterion.getMetaDataInformation(), criteriaTypeVsCriteriaList);
        }
        return groupedDateCriteria;
    }

    /**
     * Collects the IDHolders of the given dimensions into a HashSet, so its size is the number of
     * distinct columns. An empty list gives an empty set.
     */
    private Set<IDHolder> deduplicateColumns(List<Dimension> dimensions) {
        Set<IDHolder> deduplicatedColumns = new HashSet<>();
        for (Column column : dimensions) {
            deduplicatedColumns.add(column.getMetaDataInformation().getIDHolder());
        }
        return deduplicatedColumns;
    }
}
