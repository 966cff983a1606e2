package com.zoho.nlp.translation.translator.datedetector.features;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Words that tell how a date is meant (relative, implicit, open or closed range); the date
 * detector's features keep each of them as its own class rather than its generic token class.
 */
public class DateDetectorFeatureConstants {

    /**
     * Lower-case words; the set is unmodifiable, so any add or remove at run time throws.
     */
    public static final Set<String> IMPORTANT_DATE_PHRASES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "last", "next", "this", "previous", "current", "ago", "today", "yesterday", "tomorrow",
            "since", "from", "after", "before", "till", "until", "to", "between", "and")));
}
