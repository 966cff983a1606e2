package com.zoho.nlp.translation.translator.date.util;

import com.zoho.nlp.translation.TranslationEngine;
import com.zoho.nlp.translation.querydetails.TranslationQueryDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

/**
 * Date helpers over the date criteria translation.
 */
public class DateTimeUtil {

    private static final Logger LOGGER = Logger.getLogger(DateTimeUtil.class.getName());

    /**
     * The parts of the date written in the text, each a span of the date criteria tags (day, month,
     * year, hour, ..., relative, format, weekname, ...) over its tokens; none when the text holds
     * no date.
     */
    public static List<Span> getDateFormat(String input) {
        // Returned even when the translation fails, so callers always get a list, never null.
        List<Span> dateSpans = new ArrayList<Span>();
        try {
            TranslationQueryDetails queryDetails = new TranslationEngine().translate(input, TranslationEngine.TranslationType.DATE_CRITERIA);
            if (queryDetails != null && queryDetails.getNERTags() != null) {
                dateSpans.addAll(Arrays.asList(queryDetails.getNERTags()));
            }
        } catch (Exception e) {
            // Any failure of the translation is logged and gives the empty list, the same answer
            // as text that holds no date.
            LOGGER.log(Level.SEVERE, "Exception occured while finding the date format of " + input, e);
        }
        return dateSpans;
    }
}
