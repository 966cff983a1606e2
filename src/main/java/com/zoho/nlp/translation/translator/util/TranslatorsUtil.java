package com.zoho.nlp.translation.translator.util;

import com.zoho.nlp.translation.datastructure.StandardCriteria;
import com.zoho.nlp.translation.datastructure.date.DateCriteria;
import com.zoho.nlp.translation.datastructure.date.DateIndvCriteria;
import com.zoho.nlp.translation.datastructure.date.DateRangeCriteria;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.HashSet;
import java.util.regex.Pattern;

import opennlp.tools.util.Span;

/**
 * Word lookups shared by the translators: numbers, month and day names, relative words and
 * date units.
 */
public class TranslatorsUtil {

    /**
     * Filled only in the static blocks and only read afterwards; class initialization makes them
     * visible to every thread.
     */
    private static final Map<String, Integer> NUMBER_WORDS = new HashMap<String, Integer>();
    private static final Map<String, Integer> MONTHS = new HashMap<String, Integer>();
    private static final Map<String, Integer> WEEK_DAYS = new HashMap<String, Integer>();
    private static final Map<String, Integer> IMPLICIT_DAYS = new HashMap<String, Integer>();
    private static final Map<String, Integer> RELATIVE_WORDS = new HashMap<String, Integer>();
    private static final Map<String, String> FORMATS = new HashMap<String, String>();

    static {
        String[] units = {"zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten",
            "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen", "nineteen"};
        for (int i = 0; i < units.length; i++) {
            // The index is the value: "seven" at 7 gives 7.
            NUMBER_WORDS.put(units[i], i);
        }
        String[] tens = {"twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty", "ninety"};
        for (int i = 0; i < tens.length; i++) {
            // Index 0 is twenty, hence (i + 2) * 10: "fifty" at 3 gives 50.
            NUMBER_WORDS.put(tens[i], (i + 2) * 10);
        }
        // So "a week" or "an hour" counts one unit.
        NUMBER_WORDS.put("a", 1);
        NUMBER_WORDS.put("an", 1);
        NUMBER_WORDS.put("single", 1);
        NUMBER_WORDS.put("couple", 2);
        NUMBER_WORDS.put("dozen", 12);
        // Multiplies instead of adding; see convertWordToInteger.
        NUMBER_WORDS.put("hundred", 100);

        String[] months = {"january", "february", "march", "april", "may", "june", "july", "august", "september",
            "october", "november", "december"};
        for (int i = 0; i < months.length; i++) {
            // 1-based, unlike Calendar months: "march" gives 3.
            MONTHS.put(months[i], i + 1);
            // Three-letter forms too: "sep", and "may" twice with the same value.
            MONTHS.put(months[i].substring(0, 3), i + 1);
        }
        MONTHS.put("sept", 9);

        String[] days = {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};
        for (int i = 0; i < days.length; i++) {
            // Calendar.SUNDAY is 1, so "saturday" gives 7, as Calendar numbers the days.
            WEEK_DAYS.put(days[i], Calendar.SUNDAY + i);
            WEEK_DAYS.put(days[i].substring(0, 3), Calendar.SUNDAY + i);
        }
        WEEK_DAYS.put("tues", Calendar.TUESDAY);
        WEEK_DAYS.put("thur", Calendar.THURSDAY);
        WEEK_DAYS.put("thurs", Calendar.THURSDAY);

        IMPLICIT_DAYS.put("today", 0);
        IMPLICIT_DAYS.put("now", 0);
        IMPLICIT_DAYS.put("yesterday", -1);
        IMPLICIT_DAYS.put("tomorrow", 1);
        // Multi-word keys match only after runs of spaces are made one, as the lookups below do.
        IMPLICIT_DAYS.put("day before yesterday", -2);
        IMPLICIT_DAYS.put("day after tomorrow", 2);

        // "ago" counts backward as "last" does.
        for (String word : new String[] {"last", "previous", "past", "prior", "preceding", "ago"}) {
            RELATIVE_WORDS.put(word, -1);
        }
        for (String word : new String[] {"this", "current", "present", "same"}) {
            RELATIVE_WORDS.put(word, 0);
        }
        for (String word : new String[] {"next", "upcoming", "coming", "following", "future"}) {
            RELATIVE_WORDS.put(word, 1);
        }
        // "before" and "after" name no direction of their own: the relative date translator
        // doubles this value for "before" and doubles and flips it for "after".
        RELATIVE_WORDS.put("before", -1);
        RELATIVE_WORDS.put("after", -1);

        putFormat("seconds", "second", "seconds", "sec", "secs");
        putFormat("minutes", "minute", "minutes", "min", "mins");
        // The standard forms are mixed: "seconds" and "minutes" plural, the rest singular;
        // getSimpleRelativeValue matches these exact strings.
        putFormat("hour", "hour", "hours", "hr", "hrs");
        putFormat("day", "day", "days");
        putFormat("week", "week", "weeks", "wk", "wks");
        putFormat("month", "month", "months", "mon", "mons");
        // "q" alone is a quarter. "mon" here is month, though WEEK_DAYS reads it as Monday: each
        // map is looked up on its own.
        putFormat("quarter", "quarter", "quarters", "qtr", "qtrs", "q");
        putFormat("year", "year", "years", "yr", "yrs");
        putFormat("decade", "decade", "decades");
        putFormat("weekday", "weekday", "weekdays");
        putFormat("weekend", "weekend", "weekends");
    }

    private static void putFormat(String format, String... words) {
        for (String word : words) {
            FORMATS.put(word, format);
        }
    }

    private static String key(String word) {
        // Null counts as empty text; Locale.ENGLISH keeps lower-casing from depending on the
        // default locale.
        return word == null ? "" : word.trim().toLowerCase(Locale.ENGLISH);
    }

    /**
     * A number in figures ("3", "2.5") or words ("three", "twenty one"); null when the text is no
     * number (for example "few").
     */
    public static Double convertWordToInteger(String word) {
        // Commas are thousands separators: "1,500" gives 1500.
        String text = key(word).replace(",", "");
        if (text.isEmpty()) {
            return null;
        }
        try {
            // Anything Double.valueOf reads counts as figures, "1e3" as 1000 included.
            return Double.valueOf(text);
        } catch (NumberFormatException e) {
            // not in figures
        }
        int total = 0;
        // Words split at spaces or hyphens: "twenty-one" gives 21; "and" is skipped.
        for (String part : text.split("[\\s-]+")) {
            if (part.equals("and")) {
                continue;
            }
            Integer value = NUMBER_WORDS.get(part);
            if (value == null) {
                return null;
            }
            // "hundred" multiplies what came before, or 1: "two hundred and five" gives 2, 200,
            // 205; "hundred" alone gives 100.
            total = value == 100 ? Math.max(total, 1) * 100 : total + value;
        }
        return (double) total;
    }

    /**
     * The month (1 to 12) of a month name or its short form, or of a month number; -1 if none.
     */
    public static int getMonthInNo(String month) {
        // Dots are dropped, so "Sept." gives 9.
        Integer value = MONTHS.get(key(month).replace(".", ""));
        if (value != null) {
            return value;
        }
        Double number = convertWordToInteger(month);
        // Numbers outside 1 to 12, such as 0 or 13, give -1.
        return number != null && number >= 1 && number <= 12 ? number.intValue() : -1;
    }

    /**
     * The Calendar day of the week (Calendar.SUNDAY to Calendar.SATURDAY) of a day name; a plural
     * ("mondays") counts as the day. -1 if none.
     */
    public static int getNumericValueOfWeek(String dayOfWeek) {
        String day = key(dayOfWeek);
        Integer value = WEEK_DAYS.get(day);
        // Exact keys are tried first, so "tues" is not read as a plural.
        if (value == null && day.endsWith("s")) {
            value = WEEK_DAYS.get(day.substring(0, day.length() - 1));
        }
        return value == null ? -1 : value;
    }

    /**
     * Days from today of an implicit day: today 0, yesterday -1, tomorrow 1.
     */
    public static int getNumericValueOfImplicit(String implicit) {
        Integer value = IMPLICIT_DAYS.get(key(implicit).replaceAll("\\s+", " "));
        // Unknown words give 0, the same as today.
        return value == null ? 0 : value;
    }

    /**
     * The signed step of a relative word: last -1, this 0, next 1 (and of an implicit day, its
     * days from today).
     */
    public static Integer getNumericValueOfRelativeType(String relativeType) {
        String word = key(relativeType).replaceAll("\\s+", " ");
        Integer value = RELATIVE_WORDS.get(word);
        if (value == null) {
            // Implicit days are the fallback, so "yesterday" gives -1; unknown words give 0, the
            // same as "this".
            value = IMPLICIT_DAYS.get(word);
        }
        return value == null ? 0 : value;
    }

    /**
     * The relative word as the plugins read it: "before" and "after" stay as they are, other words
     * become last, this or next by the sign of their value.
     */
    public static String getRelativeStandardFormat(int relativeNumericValue, String relativeWord) {
        String word = key(relativeWord);
        if (word.equals("before") || word.equals("after")) {
            return word;
        }
        if (relativeNumericValue < 0) {
            return "last";
        }
        return relativeNumericValue > 0 ? "next" : "this";
    }

    /**
     * The Calendar field that a simple relative unit moves.
     */
    public static int getSimpleRelativeValue(String relativeFormat) {
        // Takes the standard forms of FORMATS; week, quarter, decade and any other word fall to
        // Calendar.YEAR.
        switch (key(relativeFormat)) {
            case "seconds":
                return Calendar.SECOND;
            case "minutes":
                return Calendar.MINUTE;
            case "hour":
                return Calendar.HOUR_OF_DAY;
            case "day":
                return Calendar.DAY_OF_YEAR;
            case "month":
                return Calendar.MONTH;
            default:
                return Calendar.YEAR;
        }
    }

    /**
     * A unit word in its standard form (days, hrs, qtr, ... to day, hour, quarter); other words are
     * returned in lower case.
     */
    public static String getStandardizedFormat(String format) {
        String word = key(format);
        // Unknown words come back trimmed and lower-cased, not null.
        String value = FORMATS.get(word);
        return value == null ? word : value;
    }

    /**
     * Date criteria with the parts the query left out taken from the calendar: a date with a month
     * or day but no year ("march 5") falls in the calendar's year. Other criteria are returned as
     * they are.
     */
    public static StandardCriteria translateDateCriteriaUsingDefaults(StandardCriteria criteria, Calendar calendar) {
        if (!(criteria instanceof DateCriteria) || calendar == null) {
            return criteria;
        }
        DateCriteria dateCriteria = (DateCriteria) criteria;
        DateIndvCriteria[] dates = dateCriteria.getIndvDateCriteria();
        for (int i = 0; i < dates.length; i++) {
            // Each date is replaced in the array the criteria returns, and the same criteria
            // object is returned.
            dates[i] = getDateUsingDefaults(dates[i], calendar);
        }
        DateRangeCriteria[] ranges = dateCriteria.getDateRangeCriteria();
        for (int i = 0; i < ranges.length; i++) {
            DateRangeCriteria range = ranges[i];
            // Rebuilt with both ends filled in; range type and interval are carried over.
            DateRangeCriteria withDefaults = new DateRangeCriteria(getDateUsingDefaults(range.getStartDate(), calendar),
                    getDateUsingDefaults(range.getEndDate(), calendar), range.getRangeType());
            withDefaults.setInterval(range.getInterval());
            ranges[i] = withDefaults;
        }
        return dateCriteria;
    }

    private static DateIndvCriteria getDateUsingDefaults(DateIndvCriteria date, Calendar calendar) {
        // A date with a year, or with neither month nor day (only a time), is left as it is.
        if (date == null || date.getYear() != null || (date.getMonth() == null && date.getDay() == null)) {
            return date;
        }
        Integer month = date.getMonth();
        if (month == null) {
            // A day without a month takes the calendar's month, made 1-based: "the 5th" in March
            // 2025 gives 5 March 2025.
            month = calendar.get(Calendar.MONTH) + 1;
        }
        // The year always comes from the calendar, even for a day already past: "march 5" asked in
        // December falls in that same year.
        DateIndvCriteria withDefaults = new DateIndvCriteria(calendar.get(Calendar.YEAR), month, date.getDay(), date.getHour(),
                date.getMinute(), date.getSecond());
        // Interval and relative condition carry over to the new date.
        withDefaults.setInterval(date.getInterval());
        withDefaults.setRelCondition(date.getRelCondition());
        return withDefaults;
    }

    private static final Set<String> COUNTRY_NAMES = new HashSet<String>();
    /**
     * The local part allows word characters and . % + ' -; the domain needs a last part of two or
     * more letters.
     */
    private static final Pattern EMAIL_ID_PATTERN = Pattern.compile("^[\\w.%+'-]+@[\\w-]+(\\.[\\w-]+)*\\.[a-zA-Z]{2,}$");

    static {
        for (String code : Locale.getISOCountries()) {
            // English names are keyed as words are, so "United States" matches; other forms such
            // as "usa" do not.
            COUNTRY_NAMES.add(key(new Locale("", code).getDisplayCountry(Locale.ENGLISH)));
        }
    }

    /**
     * Whether the text is the English name of a country ("India", "united states").
     */
    public static Boolean isCountry(String rawData) {
        return rawData != null && COUNTRY_NAMES.contains(key(rawData));
    }

    /**
     * Whether the text is an email address.
     */
    public static Boolean isEmailID(String rawData) {
        // Trimmed first, so surrounding spaces are allowed.
        return rawData != null && EMAIL_ID_PATTERN.matcher(rawData.trim()).matches();
    }

    /**
     * The longest of the spans (the later one of equal length); null when there is none.
     */
    public static Span getBestSpan(Span[] spans) {
        Span bestSpan = null;
        if (spans != null) {
            for (Span span : spans) {
                // >= lets a later span of equal length replace the earlier one.
                if (bestSpan == null || span.length() >= bestSpan.length()) {
                    bestSpan = span;
                }
            }
        }
        return bestSpan;
    }

    /**
     * The spans with their overlaps taken out: where spans overlap the longest (then the first)
     * stays. In query order.
     */
    public static Span[] mergeSpans(Span[] spans) {
        List<Span> sorted = new ArrayList<Span>(Arrays.asList(spans == null ? new Span[0] : spans));
        // Longest first, then earliest start, so on an overlap the longer span wins: of [0,2) and
        // [1,4), [1,4) stays.
        sorted.sort(Comparator.comparingInt(Span::length).reversed().thenComparingInt(Span::getStart));
        List<Span> kept = new ArrayList<Span>();
        for (Span span : sorted) {
            boolean overlaps = false;
            for (Span other : kept) {
                if (span.intersects(other)) {
                    overlaps = true;
                    break;
                }
            }
            // Empty spans are dropped.
            if (!overlaps && span.length() > 0) {
                kept.add(span);
            }
        }
        kept.sort(Comparator.comparingInt(Span::getStart));
        return kept.toArray(new Span[0]);
    }

    /**
     * The character spans of the text that cover whole words; a match inside a longer word ("mon"
     * in "month") is left out.
     */
    public static Span[] getRefinedSpans(Span[] spans, String text) {
        List<Span> refined = new ArrayList<Span>();
        for (Span span : spans == null ? new Span[0] : spans) {
            // Spans must index this same text; a letter or digit on either side marks a match
            // inside a word.
            boolean startsWord = span.getStart() == 0 || !Character.isLetterOrDigit(text.charAt(span.getStart() - 1));
            boolean endsWord = span.getEnd() == text.length() || !Character.isLetterOrDigit(text.charAt(span.getEnd()));
            if (startsWord && endsWord) {
                refined.add(span);
            }
        }
        return refined.toArray(new Span[0]);
    }

    /**
     * The text with the words of each span (character spans, in order, not overlapping) put in
     * the span's type, the dictionary's default value of those words.
     */
    public static String getRefinedValueUsingDictionarySpans(Span[] spans, String text) {
        StringBuilder builder = new StringBuilder();
        int position = 0;
        for (Span span : spans == null ? new Span[0] : spans) {
            // Each span's type replaces its words: "sales of jan" with [9,12) of type "january"
            // gives "sales of january".
            builder.append(text, position, span.getStart()).append(span.getType());
            position = span.getEnd();
        }
        // The text after the last span, or all of it when there are no spans.
        builder.append(text.substring(position));
        return builder.toString();
    }
}
