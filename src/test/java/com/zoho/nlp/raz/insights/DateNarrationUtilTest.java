/*
 * Checks how DateNarrationUtil.convertTimeStamp names the period of an epoch-millisecond time for
 * each date Function, in a given time zone and locale. It also checks that InsightNarratorUtil's
 * narration names the periods of both the absolute and the percentage largest change.
 */
package com.zoho.nlp.raz.insights;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.nlp.function.Function;
import com.zoho.nlp.genericnumber.GenericDouble;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class DateNarrationUtilTest {

    /**
     * A fixed UTC zone and Locale.US keep the results independent of the machine's default zone
     * and locale.
     */
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    // Sunday, 1 January 2017, 09:05 UTC
    private static final long NEW_YEAR_2017 = 1483261500000L;

    private static String narrate(long time, Function function) {
        return DateNarrationUtil.convertTimeStamp(time, function, UTC, Locale.US);
    }

    @Test
    void namesThePeriodOfATimestampByTheDateFunction() {
        assertEquals("2017", narrate(NEW_YEAR_2017, Function.YEAR));
        assertEquals("first quarter", narrate(NEW_YEAR_2017, Function.QUARTER));
        assertEquals("January", narrate(NEW_YEAR_2017, Function.MONTH));
        assertEquals("January 1, 2017", narrate(NEW_YEAR_2017, Function.FULLDATE));
        // WEEK and DAY give a number within the year after a word, while ABS_WEEK and ABS_QUARTER
        // add the year.
        assertEquals("week 1", narrate(NEW_YEAR_2017, Function.WEEK));
        assertEquals("day 1", narrate(NEW_YEAR_2017, Function.DAY));
        assertEquals("week1 2017", narrate(NEW_YEAR_2017, Function.ABS_WEEK));
        assertEquals("Q1 2017", narrate(NEW_YEAR_2017, Function.ABS_QUARTER));
        // WEEKDAY has no narration here and yields null.
        assertNull(narrate(NEW_YEAR_2017, Function.WEEKDAY));
    }

    @Test
    void namesTheYearOfAWeekThatRunsIntoTheNextYear() {
        // Monday, 31 December 2018, 12:00 UTC falls in week 1 of 2019
        assertEquals("week1 2019", narrate(1546257600000L, Function.ABS_WEEK));
    }

    @Test
    void readsTheDateInTheGivenTimeZone() {
        // 31 December 2016, 23:30 in UTC is already 1 January 2017 in Kolkata
        long lastHalfHour = 1483227000000L;
        // The same instant gives different years in different zones, so the zone argument decides
        // the result.
        assertEquals("2016", narrate(lastHalfHour, Function.YEAR));
        assertEquals("2017", DateNarrationUtil.convertTimeStamp(lastHalfHour, Function.YEAR,
                TimeZone.getTimeZone("Asia/Kolkata"), Locale.US));
    }

    @Test
    void namesThePeriodOfEachLargestIncrease() {
        // 2015 to 2016 by 50 units; 2017 to 2018 by 100 percent
        String text = InsightNarratorUtil.getSingleIncDecTrendInsightNarration(GenericDouble.of(50),
                new Long[] {1420070400000L, 1451606400000L}, 100.0, new Long[] {1483228800000L, 1514764800000L},
                Function.YEAR, "increase", "green", UTC, Locale.US).getInsightNarratorBuilder().getInsightNarration();
        // The checks match substrings of the produced narration exactly, so any change to its
        // wording breaks them.
        assertTrue(text.contains("percentage basis occured from 2017 to 2018"), text);
        assertTrue(text.contains("absolute basis occured from 2015 to 2016"), text);
    }
}
