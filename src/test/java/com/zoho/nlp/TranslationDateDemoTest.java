/*
 * loadModels builds one temporary base directory with copied settings and freshly trained models,
 * and loads it into TranslationEngine once for the whole class. The helpers translate a phrase
 * with the search plugin as DATE_CRITERIA or TOP_BOTTOM_CRITERIA. The tests then compare criteria
 * strings and the inclusive "[start TO end]" epoch-millisecond ranges. Expected values for
 * relative phrases are computed from DatePropertyAPI.getCalendar(), so the tests hold on any day.
 */
package com.zoho.nlp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.nlp.raz.training.resources.RAZTrainerTypes;
import com.zoho.nlp.training.TrainNLPModels;
import com.zoho.nlp.translation.TranslationEngine;
import com.zoho.nlp.translation.datastructure.topbot.TopBottomCriteria;
import com.zoho.nlp.translation.plugin.TranslationPlugin;
import com.zoho.nlp.translation.plugin.reports.ReportsFilter;
import com.zoho.nlp.translation.plugin.reports.SearchQuery;
import com.zoho.nlp.translation.querydetails.TranslationQueryDetails;
import com.zoho.nlp.translation.translator.date.util.DayOfWeekUtil;
import com.zoho.nlp.translation.translator.properties.date.DatePropertyAPI;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The date and top/bottom jobs of TranslationDateDemo: a date phrase, translated with the search
 * plugin as the demo does, gives its dates and their search ranges (in UTC, the time zone of
 * conf/translation/date_properties.xml); a top/bottom phrase gives its kind and count.
 */
class TranslationDateDemoTest {

    @TempDir
    static Path base;

    /**
     * The engine's base dir is a temporary one holding its settings and the models that the
     * project's trainer makes from the shipped training data: the date and top/bottom criteria NER and chunkers,
     * the date detector NER and the tokenizers the engine loads.
     */
    @BeforeAll
    static void loadModels() throws Exception {
        // The copies keep their conf/... paths relative to base, the layout the engine reads when
        // given base as its directory.
        Path translation = Files.createDirectories(base.resolve("conf/translation"));
        Files.copy(Paths.get("conf/nlp_translation_properties.txt"), base.resolve("conf/nlp_translation_properties.txt"));
        for (String file : new String[] {"date_criteria_dictionary.xml", "date_properties.xml", "date_detector_dictionary.xml",
                "topbottom_criteria_dictionary.xml"}) {
            Files.copy(Paths.get("conf/translation", file), translation.resolve(file));
        }
        Path models = Files.createDirectories(base.resolve("target/models"));
        // The arguments are the conf directory, the output models directory, the trainer types
        // class, then one training-data directory per model to build.
        TrainNLPModels.main(new String[] {new File("conf").getAbsolutePath(), models.toAbsolutePath().toString(),
            RAZTrainerTypes.class.getName(), "trainingdata/zreports/tokenization/trainingparams/old_tokenizer/",
            "trainingdata/zreports/tokenization/trainingparams/new_tokenizer/", "trainingdata/translation/DateCriteria/ner/",
            "trainingdata/translation/DateCriteria/chunker/", "trainingdata/translation/DateDetector/",
            "trainingdata/translation/TopBottomCriteria/ner/", "trainingdata/translation/TopBottomCriteria/chunker/"});
        // Loading must follow training, since the engine reads the models just written under base.
        TranslationEngine.loadTranslationModels(base.toString());
    }

    private TranslationQueryDetails translate(String query) throws Exception {
        return new TranslationEngine(TranslationPlugin.ZohoPlugin.ZOHO_SEARCH).translate(query, TranslationEngine.TranslationType.DATE_CRITERIA, Boolean.TRUE);
    }

    private String[] searchRanges(TranslationQueryDetails details) {
        // The first plugin filter is a SearchQuery whose transformed queries are the range
        // strings.
        return ((SearchQuery) details.getPluginFilters()[0]).getTransformedQueries();
    }

    private TopBottomCriteria topBottom(String query) throws Exception {
        return (TopBottomCriteria) new TranslationEngine(TranslationPlugin.ZohoPlugin.ZOHO_SEARCH)
                .translate(query, TranslationEngine.TranslationType.TOP_BOTTOM_CRITERIA, Boolean.TRUE).getCriteria();
    }

    @Test
    void datePhraseGivesItsRange() throws Exception {
        TranslationQueryDetails details = translate("sales in march 2024");
        assertEquals("[2024-03]", details.getCriteria().toString());
        // For example, 1709251200000 is 2024-03-01 00:00:00.000 UTC. Adding 31 days of
        // milliseconds (2,678,400,000) gives April 1, and one millisecond less is the end of
        // March.
        assertArrayEquals(new String[] {"[1709251200000 TO 1711929599999]"}, searchRanges(details));
    }

    @Test
    void relativeDatesCountFromToday() throws Exception {
        Calendar calendar = DatePropertyAPI.getCalendar();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setTimeZone(calendar.getTimeZone());
        // The start is the first day of the month two months back, so "last 3 months" includes the
        // current month. For example, on 2024-05-14 the range is 2024-03-01 to 2024-05-31.
        Calendar start = (Calendar) calendar.clone();
        start.set(Calendar.DAY_OF_MONTH, 1);
        start.add(Calendar.MONTH, -2);
        Calendar end = (Calendar) calendar.clone();
        end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
        assertEquals("[BETWEEN " + format.format(start.getTime()) + " 00:00:00 AND " + format.format(end.getTime()) + " 23:59:59]",
                translate("sales of last 3 months").getCriteria().toString());
        int year = calendar.get(Calendar.YEAR);
        // The year is read before stepping back a day, so on January 1 "december" still resolves
        // to the current year, not the one yesterday fell in.
        calendar.add(Calendar.DATE, -1);
        assertEquals("[" + format.format(calendar.getTime()) + "]", translate("yesterday").getCriteria().toString());
        // A month with no year is this year's, in the criteria and in its search range.
        TranslationQueryDetails details = translate("sales in december");
        assertEquals("[" + year + "-12]", details.getCriteria().toString());
        Calendar december = (Calendar) calendar.clone();
        // clear() drops the time fields, so the range runs from midnight on December 1 in the
        // calendar's zone to one millisecond before January 1.
        december.clear();
        december.set(year, Calendar.DECEMBER, 1);
        long decemberStart = december.getTimeInMillis();
        december.add(Calendar.MONTH, 1);
        assertArrayEquals(new String[] {"[" + decemberStart + " TO " + (december.getTimeInMillis() - 1) + "]"}, searchRanges(details));
    }

    @Test
    void aPeriodWithNoRelativeWordIsTheCurrentOne() throws Exception {
        // Both phrases are translated on the same day, so no fixed date is needed to compare them.
        assertEquals(translate("this quarter").getCriteria().toString(), translate("sales of quarter").getCriteria().toString());
    }

    @Test
    void quarterGivesTheRangeOfItsMonths() throws Exception {
        TranslationQueryDetails details = translate("sales in q4 2011");
        assertEquals("[BETWEEN 2011-10 AND 2011-12]", details.getCriteria().toString());
        // 1317427200000 is 2011-10-01 00:00 UTC, and adding 92 days gives 1325376000000,
        // 2012-01-01. One millisecond less closes the quarter.
        assertArrayEquals(new String[] {"[1317427200000 TO 1325375999999]"}, searchRanges(details));
        int year = DatePropertyAPI.getCalendar().get(Calendar.YEAR);
        assertEquals("[BETWEEN " + year + "-01 AND " + year + "-03]", translate("revenue in q1").getCriteria().toString());
        // without a year, the reports filter is that quarter of every year
        ReportsFilter filter = (ReportsFilter) new TranslationEngine(TranslationPlugin.ZohoPlugin.ZOHO_REPORTS)
                .translate("revenue in q1", TranslationEngine.TranslationType.DATE_CRITERIA).getPluginFilters()[0];
        // A quarter with no year becomes a seasonal filter on quarter 1 of every year, rather than
        // a date range.
        assertEquals("seasonal quarter 1", filter.getFunction() + " " + filter.getFilterType() + " " + filter.getValue());
    }

    @Test
    void topBottomPhraseGivesItsKindAndCountAndOtherWordsNone() throws Exception {
        // toString gives the kind, the count and a trailing field that is empty for a plain count
        // and "%" for a percentage.
        assertEquals("TOP 5 ", topBottom("top 5 products").toString());
        assertEquals("BOTTOM 3 ", topBottom("bottom 3 regions by profit").toString());
        assertEquals("TOP 10 %", topBottom("top 10 %").toString());
        // A phrase with no top or bottom word yields no individual criteria at all.
        assertEquals(0, topBottom("sales").getTopBottomIndvCriterias().length);
    }

    @Test
    void openRangesLeaveOutTheirDateOnlyWhenSaid() throws Exception {
        // 1577836800000 is 2020-01-01 00:00 UTC. "before 2020" ends one millisecond before it and
        // "since 2020" starts at it, while "after march 2024" starts on 2024-04-01
        // (1711929600000), after the whole named month.
        assertArrayEquals(new String[] {"[* TO 1577836799999]"}, searchRanges(translate("before 2020")));
        assertArrayEquals(new String[] {"[1711929600000 TO *]"}, searchRanges(translate("after march 2024")));
        assertArrayEquals(new String[] {"[1577836800000 TO *]"}, searchRanges(translate("since 2020")));
    }

    @Test
    void engineOfAGivenCalendarStartsTheWeekOnItsDay() throws Exception {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
        // a week that starts today runs from today to six days on
        TranslationEngine engine = new TranslationEngine(calendar, Locale.UK, calendar.get(Calendar.DAY_OF_WEEK), 4);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setTimeZone(calendar.getTimeZone());
        String today = format.format(calendar.getTime());
        calendar.add(Calendar.DATE, 6);
        assertEquals("[BETWEEN " + today + " 00:00:00 AND " + format.format(calendar.getTime()) + " 23:59:59]",
                engine.translate("sales of this week", TranslationEngine.TranslationType.DATE_CRITERIA).getCriteria().toString());
    }

    @Test
    void noWeekdayFallsOnNoDate() {
        // A weekday of -1 matches no date; the two-second timeout catches a search that would
        // never end, and the result must be empty.
        assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(2), () -> DayOfWeekUtil.getMonthWiseDayOfWeek(2024, Calendar.JANUARY, -1)).isEmpty());
        // February 2024 starts on a Thursday, so its Fridays fall on the 2nd, 9th, 16th and 23rd,
        // four in all.
        assertEquals(4, DayOfWeekUtil.getMonthWiseDayOfWeek(2024, Calendar.FEBRUARY, Calendar.FRIDAY).size());
    }
}
