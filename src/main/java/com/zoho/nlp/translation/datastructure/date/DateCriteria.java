/*
 * Holds the translated dates of a criteria as individual dates, date ranges and plugin format
 * maps, and renders them as JSON or as bracketed text. Each add method replaces the whole array
 * instead of appending and ignores null, so the three arrays start and stay non-null. The value
 * type is not derived from the arrays: it stays null until a caller sets it.
 */
package com.zoho.nlp.translation.datastructure.date;

import com.zoho.nlp.translation.datastructure.StandardCriteria;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Date criteria made of individual dates and date ranges, with the plugin format of each (for
 * example the quarter or week a date stands for).
 */
public class DateCriteria extends StandardCriteria {

    public enum TranslationValueType {
        INDIVIDUAL,
        RANGE,
        INDIVIDUAL_AND_RANGE
    }

    private DateIndvCriteria[] indvDateCriteria = new DateIndvCriteria[0];
    private DateRangeCriteria[] dateRangeCriteria = new DateRangeCriteria[0];
    private HashMap[] pluginFormat = new HashMap[0];
    /**
     * Neither getJSON nor toString reads this, so it must be set separately to match the arrays.
     */
    private TranslationValueType transValueType;

    public void addDateIndvCriteria(DateIndvCriteria[] indvDateCriteria) {
        if (indvDateCriteria != null) {
            this.indvDateCriteria = indvDateCriteria;
        }
    }

    public void addDateRangeCriteria(DateRangeCriteria[] dateRangeCriteria) {
        if (dateRangeCriteria != null) {
            this.dateRangeCriteria = dateRangeCriteria;
        }
    }

    public void addPluginFormat(HashMap[] pluginFormat) {
        if (pluginFormat != null) {
            this.pluginFormat = pluginFormat;
        }
    }

    public DateIndvCriteria[] getIndvDateCriteria() {
        return indvDateCriteria;
    }

    public DateRangeCriteria[] getDateRangeCriteria() {
        return dateRangeCriteria;
    }

    public HashMap[] getPluginFormat() {
        return pluginFormat;
    }

    public TranslationValueType getTransValueType() {
        return transValueType;
    }

    public void setTransValueType(TranslationValueType transValueType) {
        this.transValueType = transValueType;
    }

    /**
     * The dates as {"individual": [...], "range": [{"start": .., "end": .., "type": ..}]}.
     */
    public JSONObject getJSON() {
        JSONObject json = new JSONObject();
        JSONArray individual = new JSONArray();
        for (DateIndvCriteria date : indvDateCriteria) {
            individual.put(date.toString());
        }
        JSONArray range = new JSONArray();
        for (DateRangeCriteria dateRange : dateRangeCriteria) {
            JSONObject rangeJSON = new JSONObject();
            // A range open at one end keeps that end as JSON null rather than leaving the key out;
            // a FROM range, for example, gives "end": null.
            rangeJSON.put("start", dateRange.getStartDate() == null ? JSONObject.NULL : dateRange.getStartDate().toString());
            rangeJSON.put("end", dateRange.getEndDate() == null ? JSONObject.NULL : dateRange.getEndDate().toString());
            rangeJSON.put("type", String.valueOf(dateRange.getRangeType()));
            range.put(rangeJSON);
        }
        // The keys are the enum names lowercased, "individual" and "range"; plugin formats and the
        // value type are not written.
        json.put(TranslationValueType.INDIVIDUAL.toString().toLowerCase(), individual);
        json.put(TranslationValueType.RANGE.toString().toLowerCase(), range);
        return json;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (DateIndvCriteria date : indvDateCriteria) {
            sb.append(" [").append(date).append("]");
        }
        for (DateRangeCriteria dateRange : dateRangeCriteria) {
            sb.append(" [").append(dateRange).append("]");
        }
        // Every item is written with a leading space, which substring(1) drops; with no dates or
        // ranges the result is the empty string.
        return sb.length() > 0 ? sb.substring(1) : "";
    }
}
