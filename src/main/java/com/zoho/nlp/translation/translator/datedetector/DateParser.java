/*
 * Builds a JSON report for a query. The translation engine parses the query for date criteria, and
 * each parsed sub-query becomes an object holding its sentence and, when a criterion exists, the
 * criterion's string and JSON forms. The query is also tokenized and run through DateDetector.
 * Unless the call is standalone, the original sentence comes back as HTML with detected date spans
 * colored; a standalone call returns the plain token text instead. Any exception yields an empty
 * string.
 */
package com.zoho.nlp.translation.translator.datedetector;

import com.zoho.nlp.NLPCoreAPI;
import com.zoho.nlp.NLPCoreFactory;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.trace.LogTextColor;
import com.zoho.nlp.trace.Util.NLPTracerUtil;
import com.zoho.nlp.translation.TranslationEngine;
import com.zoho.nlp.translation.datastructure.date.DateCriteria;
import com.zoho.nlp.translation.plugin.TranslationPlugin;
import com.zoho.nlp.translation.querydetails.TranslationQueryDetails;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import opennlp.tools.util.Span;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("CallToThreadDumpStack")
public class DateParser {

    /**
     * Defaults to non-standalone, so the sentence is returned with HTML markup.
     */
    public static String ParseDate(String translationQuery) {
        return ParseDate(translationQuery, Boolean.FALSE);
    }

    public static String ParseDate(String translationQuery, Boolean isStandalone) {
        NLPCoreAPI nlpCoreImpl = NLPCoreFactory.getNLPCoreImpl();
        try {
            //Parse the query for date criteria
            TranslationEngine translationEngine = new TranslationEngine(TranslationPlugin.ZohoPlugin.ZOHO_REPORTS);
            TranslationQueryDetails[] queryDetailsArr = translationEngine.parse(translationQuery, TranslationEngine.TranslationType.DATE_CRITERIA);

            JSONArray datecriteriaJSONArray = new JSONArray();
            JSONObject result = new JSONObject();//Json object to store all the translated date criteria to return
            for (TranslationQueryDetails queryDetails : queryDetailsArr) {
                // The cast relies on the DATE_CRITERIA parse yielding DateCriteria; when the
                // criterion is null, the object carries only "sentence".
                DateCriteria date = (DateCriteria) queryDetails.getCriteria();
                JSONObject currJSONObject = new JSONObject();
                currJSONObject.put("sentence", queryDetails.getQuery());
                if (date != null) {
                    currJSONObject.put("dateTime", date.toString());
                    currJSONObject.put("dateTimeJSON", date.getJSON());
                }
                datecriteriaJSONArray.put(currJSONObject);
            }

            String[] tokens = nlpCoreImpl.tokenize(translationQuery, new Span[0]);
            Span[] nerSpans = DateDetector.detectDates(tokens);

            // Unboxing a null isStandalone throws inside the try block and ends in the
            // empty-string return.
            if (!isStandalone) {
                result.put("OriginalSentence", getOriginalInputSentence(nerSpans, tokens));
            } else {
                result.put("OriginalSentence", DataModelUtil.arrayToString(tokens));
            }

            result.put("translatedDates", datecriteriaJSONArray);

            // The result has two keys, "OriginalSentence" and "translatedDates", pretty-printed
            // with four-space indentation.
            return result.toString(4);//Indentation of 4
        } catch (Exception e) {
            // Every failure collapses to an empty string instead of propagating.
            return new String();
        }
    }

    /**
     * Walks the spans in order and wraps the text between them uncolored; each date span gets a
     * random color. Spans must be sorted, non-overlapping and within the tokens, or subList
     * throws. For example, tokens [sales, last, month] with span (1,3,"datecriteria") produce
     * "sales" uncolored and "last month" colored.
     */
    public static String getOriginalInputSentence(Span[] nerSpans, String[] tokens) {

        List<String> tokenList = Arrays.asList(tokens);

        StringBuilder inputStrHtml = new StringBuilder();
        LogTextColor[] colors = LogTextColor.values();
        Random rand = new Random();

        String entity = new String();
        String color = new String();
        int prevSpanEnd = 0;

        for (Span nerSpan : nerSpans) {

            int start = nerSpan.getStart();
            int end = nerSpan.getEnd();

            // Reset on every span so that gaps and non-date spans stay uncolored.
            color = NLPTracerUtil.getColorCode(LogTextColor.NONE);

            if (start - prevSpanEnd > 0) {
                entity = String.join(" ", tokenList.subList(prevSpanEnd, start));
                inputStrHtml.append(NLPTracerUtil.getHtmlSpan(entity, color));
            }

            entity = String.join(" ", tokenList.subList(start, end));
            if (nerSpan.getType().equals("datecriteria")) {
                // nextInt(length - 1) never picks the last LogTextColor constant, and colors
                // differ from call to call.
                color = NLPTracerUtil.getColorCode(colors[rand.nextInt(colors.length - 1)]);
            }

            inputStrHtml.append(NLPTracerUtil.getHtmlSpan(entity, color));

            prevSpanEnd = end;
        }

        // Tokens after the last span, or the whole sentence when there are no spans, are appended
        // uncolored.
        if (prevSpanEnd < tokenList.size()) {
            entity = String.join(" ", tokenList.subList(prevSpanEnd, tokenList.size()));
            color = NLPTracerUtil.getColorCode(LogTextColor.NONE);
            inputStrHtml.append(NLPTracerUtil.getHtmlSpan(entity, color));
        }

        return inputStrHtml.toString();
    }

}
