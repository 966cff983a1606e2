/*
 * Builds a short date phrase for one column, such as a preposition followed by a suggested date
 * value, from the name of a date function. The first switch maps the function name to a criteria
 * type via QueryGeneratorUtils.returnBestFromArray, and the second switch picks a preposition from
 * whatever type came back. DateCriteriaSuggester then supplies values for that type. Only the
 * first map entry and the first value its iterators yield are used, and null is returned when the
 * suggester gives no entries.
 */
package com.zoho.nlp.raz.querysuggestion.util;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.raz.autosuggestion.suggester.SuggestionValueHolder;
import com.zoho.nlp.raz.autosuggestion.suggester.criteria.DateCriteriaSuggester;
import com.zoho.nlp.raz.querysuggestion.QSConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * This is a class used to  give criteria from Function
 * </p>
 */
public class QSDateCriteriaSuggestor {
    /**
     * <p>
     * This method is used to  give criteria for a function
     * </p>
     * @param function used in a function
     * @param metaDataInformation   metaDataInformation of the column
     * @param dbID data base ID
     * @param clusterId    cluster ID
     * @return String - criteria string for the  function, or null if no suggestion was found
     * @throws Exception  if the date criteria could not be fetched
     */
    public static String criteriaSuggestionFromFunction(String function, MetaDataInfo metaDataInformation, Long dbID, Long clusterId) throws Exception {
        // A new suggester is created on each call, so no suggester state is shared between calls.
        DateCriteriaSuggester dateCriteriaSuggester=new DateCriteriaSuggester();
        // This empty map is passed into getDateCriteria and then replaced by that call's return
        // value.
        Map<MetaDataInfo, SuggestionValueHolder> suggestions = new HashMap<MetaDataInfo, SuggestionValueHolder>();
        String criteriaType = "";
        String preposition = "";
        // A String switch throws NullPointerException when function is null.
        switch (function) {
            case "datetime":
                // "datetime" and "fulldate" both use the day template, so they get the same kinds
                // of criteria type.
                criteriaType = QueryGeneratorUtils.returnBestFromArray(QSConstants.QSTEMPLATE_DATE_DAY);
                break;
            case "fulldate":
                criteriaType = QueryGeneratorUtils.returnBestFromArray(QSConstants.QSTEMPLATE_DATE_DAY);
                break;
            case "absweek":
                criteriaType = QueryGeneratorUtils.returnBestFromArray(QSConstants.QSTEMPLATE_DATE_WEEK);
                break;
            case "absmonth":
                criteriaType = QueryGeneratorUtils.returnBestFromArray(QSConstants.QSTEMPLATE_DATE_MONTH);
                break;
            case "absquarter":
                criteriaType = QueryGeneratorUtils.returnBestFromArray(QSConstants.QSTEMPLATE_DATE_QUARTER);
                break;
            case "year":
                criteriaType = QueryGeneratorUtils.returnBestFromArray(QSConstants.QSTEMPLATE_DATE_YEAR);
                break;
            // Any other function name, for example "hour", falls back to relative-date criteria.
            default:
                criteriaType = "relativedate";
                break;
        }
        // Keys on the chosen template string, so a type not listed here keeps the empty
        // preposition. With "quarter_year", the result becomes "in the" plus a space plus the
        // value.
        switch(criteriaType) {
            case "year":
                preposition = "in";
                break;
            case "month_year":
                preposition = "in";
                break;
            case "day_month_year":
                preposition = "on";
                break;
            case "day_year":
                preposition = "on";
                break;
            case "day_month":
                preposition = "on";
                break;
            case "date":
                preposition = "on";
                break;
            case "week_year":
                preposition = "in";
                break;
            case "quarter_year":
                preposition = "in the";
                break;
            case "month":
                preposition = "in";
                break;
            case "quarter":
                preposition = "in the";
                break;
            case "rangedate":
                preposition = "";
                break;
            case "weekname":
                preposition = "on";
                break;
            case "relativedate":
                preposition = "for";
                break;
            default:
                break;
        }
        // The column metadata is wrapped in a one-element array, so at most that column's entry is
        // expected back.
        suggestions = dateCriteriaSuggester.getDateCriteria(null, criteriaType, new MetaDataInfo[] { metaDataInformation }, new ArrayList<>(),
                new HashSet<>(), null, true, suggestions, dbID, clusterId);
        // A raw Iterator is used here, which is why the entry below needs an unchecked cast.
        Iterator suggestionsIterator = suggestions.entrySet().iterator();
        if (suggestionsIterator.hasNext()) {
            @SuppressWarnings("unchecked")
            Map.Entry<MetaDataInfo, SuggestionValueHolder> suggestion = (Map.Entry<MetaDataInfo, SuggestionValueHolder>) suggestionsIterator.next();
            Set<String> values = suggestion.getValue().getValues();
            StringBuilder criteria = new StringBuilder();
            // An empty value set makes index 0 throw ArrayIndexOutOfBoundsException. An empty
            // preposition, as for "rangedate", leaves a leading space. For preposition "on" and
            // first value "X", the result is "on X".
            criteria.append(preposition).append(" ").append(values.toArray(new String[values.size()])[0]);
            return criteria.toString();
        }
        return null;
    }
}
