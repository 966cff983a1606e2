package com.zoho.nlp.translation;

import com.zoho.nlp.translation.datastructure.IndvCriteria;
import com.zoho.nlp.translation.datastructure.date.DateCriteria;
import com.zoho.nlp.translation.datastructure.date.DateIndvCriteria;
import com.zoho.nlp.translation.datastructure.date.DateRangeCriteria;
import com.zoho.nlp.translation.model.TranslationModelConstants;
import com.zoho.nlp.translation.querydetails.TranslationQueryDetails;
import com.zoho.nlp.translation.translator.date.helper.DateTimeHolder;
import com.zoho.nlp.translation.translator.date.types.RelativeDateTimeTranslator;
import com.zoho.nlp.translation.translator.util.TranslatorsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import opennlp.tools.util.Span;

/**
 * Translates date criteria. The NER model tags the words of a date: its parts (day, month,
 * quarter, year, hour, minute, second) and the words of a relative date (relative, number, format, implicit,
 * weekname, relativemonth) and the words that open a range (startinclude, startdontinclude,
 * endinclude, enddontinclude); the chunker groups the words of one date. Each group gives one date
 * or range: a relative date through the RelativeDateTimeTranslator (with the group's own parts as
 * its reference), otherwise the parts as they are; a quarter ("q 4", as the refiner splits "q4") is the
 * range of its three months.
 */
public class TemporalEngine extends AbstractEngine {

    /**
     * The parts a date is built from. A span with a tag outside this list, RANGE_TAGS and
     * RELATIVE_TAGS adds nothing to the date.
     */
    private static final List<String> DATE_PARTS = Arrays.asList("second", "minute", "hour", "day", "month", "quarter", "year");
    /**
     * Chunk of two dates that bound a range ("between jan and march", "from 2019 to 2021").
     */
    private static final String RANGE_CHUNK = "rangedate";
    /**
     * Words that make a date one end of an open range: from/since (startinclude), after
     * (startdontinclude), till/to (endinclude), before (enddontinclude).
     */
    private static final List<String> RANGE_TAGS = Arrays.asList("startinclude", "startdontinclude", "endinclude", "enddontinclude");
    /**
     * One span with any of these tags sends the whole group through the RelativeDateTimeTranslator
     * instead of building it from its parts.
     */
    private static final List<String> RELATIVE_TAGS = Arrays.asList("relative", "number", "format", "implicit", "weekname", "relativemonth");

    @Override
    public String getNLPCriteriaModel() {
        return TranslationModelConstants.TRANSLATION_DATE;
    }

    @Override
    public TranslationQueryDetails getTranslationQueryDetials(String rawCriteria, String standardizedCriteria, String queryFromTokens,
            String[] tokens, Span[] nerSpans, Span[] chunkSpans) {
        DateCriteria dateCriteria = getDateCriteria(tokens, nerSpans, getGroups(tokens, nerSpans, chunkSpans));
        return new TranslationQueryDetails(queryFromTokens, tokens, nerSpans, chunkSpans, dateCriteria);
    }

    /**
     * The dates and ranges of the given chunks, as one date criteria.
     */
    protected DateCriteria getDateCriteria(String[] tokens, Span[] nerSpans, List<Span> groups) {
        List<DateIndvCriteria> individualDates = new ArrayList<DateIndvCriteria>();
        List<DateRangeCriteria> dateRanges = new ArrayList<DateRangeCriteria>();
        List<HashMap> pluginFormats = new ArrayList<HashMap>();

        for (Span group : groups) {
            // These are fresh for each group, so the parts of one date never carry into the next.
            HashMap<String, Span> relativeSpans = new HashMap<String, Span>();
            DateTimeHolder dateTimeHolder = new DateTimeHolder();
            boolean isRange = RANGE_CHUNK.equals(group.getType());
            String implicitType = null;
            String rangeTag = null;
            // Spans are read in the order given, so in a range the first value of each part goes
            // to the start and the repeat goes to the end.
            for (Span nerSpan : nerSpans) {
                if (!group.contains(nerSpan)) {
                    continue;
                }
                String type = nerSpan.getType();
                String text = getText(nerSpan, tokens);
                if (RANGE_TAGS.contains(type)) {
                    // Only the last range word of a group is kept.
                    rangeTag = type;
                } else if (RELATIVE_TAGS.contains(type)) {
                    relativeSpans.put(type, nerSpan);
                    if (type.equals("implicit")) {
                        implicitType = text;
                    }
                } else if (DATE_PARTS.contains(type)) {
                    Integer value = getPartValue(type, text);
                    // A text that does not read as a value, such as an unknown month name, sets no
                    // part.
                    if (value != null) {
                        // In a range the second date begins where a part repeats ("jan 2023 to
                        // march 2023").
                        if (isRange && (dateTimeHolder.getFullStartHashMap().containsKey(type) || !dateTimeHolder.getFullEndHashMap().isEmpty())) {
                            // Once the end holds any part, every later part goes to it too. So
                            // "jan to march 2023" puts 2023 on the end only, and fillRangeEnds
                            // then copies it to the start.
                            dateTimeHolder.setEndDate(type, value);
                        } else {
                            dateTimeHolder.setStartDate(type, value);
                        }
                    }
                }
            }
            HashMap pluginHashMap = new HashMap();
            List<DateTimeHolder> holders = new ArrayList<DateTimeHolder>();
            // A group with no part in its start gives no holder. Its end cannot be filled either,
            // because a part only goes to the end after it has been set on the start.
            if (relativeSpans.isEmpty()) {
                if (isRange) {
                    fillRangeEnds(dateTimeHolder);
                }
                if (!dateTimeHolder.getFullStartHashMap().isEmpty()) {
                    holders.add(dateTimeHolder);
                }
            } else {
                holders.addAll(new RelativeDateTimeTranslator().getRelativeDateTimeHolder(relativeSpans, dateTimeHolder, tokens, implicitType, null, pluginHashMap));
            }
            for (DateTimeHolder holder : holders) {
                // A range word makes an open range. The exception is a range chunk whose holder
                // has both ends: it stays a BETWEEN range.
                if (rangeTag != null && (!isRange || holder.getFullEndHashMap().isEmpty())) {
                    dateRanges.add(getOpenRange(holder, rangeTag));
                } else {
                    addCriteria(holder, individualDates, dateRanges);
                }
            }
            // A group that gave no date adds no plugin format.
            if (holders.isEmpty()) {
                continue;
            }
            // The plugins read a date given by its parts from the parts themselves, and the two
            // ends of a range as a "from" (startinclude) and a "to" (endinclude) format.
            if (relativeSpans.isEmpty()) {
                pluginHashMap.putAll(dateTimeHolder.getFullStartHashMap());
                if (isRange && !dateTimeHolder.getFullEndHashMap().isEmpty()) {
                    // This is a copy, so the "type" key never lands in the holder's own end map.
                    HashMap endFormat = new HashMap(dateTimeHolder.getFullEndHashMap());
                    endFormat.put("type", "endinclude");
                    pluginHashMap.put("type", "startinclude");
                    pluginFormats.add(pluginHashMap);
                    pluginFormats.add(endFormat);
                    // A range with both ends gives two plugin formats. Their startinclude and
                    // endinclude types take the place of the group's range word.
                    continue;
                }
            }
            if (rangeTag != null) {
                pluginHashMap.put("type", rangeTag);
            }
            pluginFormats.add(pluginHashMap);
        }

        DateCriteria dateCriteria = new DateCriteria();
        dateCriteria.addDateIndvCriteria(individualDates.toArray(new DateIndvCriteria[0]));
        dateCriteria.addDateRangeCriteria(dateRanges.toArray(new DateRangeCriteria[0]));
        dateCriteria.addPluginFormat(pluginFormats.toArray(new HashMap[0]));
        // INDIVIDUAL is also the type when nothing was found at all.
        if (!individualDates.isEmpty() && !dateRanges.isEmpty()) {
            dateCriteria.setTransValueType(DateCriteria.TranslationValueType.INDIVIDUAL_AND_RANGE);
        } else if (!dateRanges.isEmpty()) {
            dateCriteria.setTransValueType(DateCriteria.TranslationValueType.RANGE);
        } else {
            dateCriteria.setTransValueType(DateCriteria.TranslationValueType.INDIVIDUAL);
        }
        return dateCriteria;
    }

    /**
     * Each end of a range takes the parts it leaves out from the other end, e.g. "jan to march
     * 2023" starts in january 2023.
     */
    private void fillRangeEnds(DateTimeHolder dateTimeHolder) {
        HashMap<String, ArrayList<Integer>> start = dateTimeHolder.getFullStartHashMap();
        HashMap<String, ArrayList<Integer>> end = dateTimeHolder.getFullEndHashMap();
        // A range with only one date keeps its parts as they are.
        if (end.isEmpty()) {
            return;
        }
        for (String part : DATE_PARTS) {
            if (!start.containsKey(part) && end.containsKey(part)) {
                // The list is shared between the two ends, not copied, so a later change to one
                // shows in the other.
                start.put(part, end.get(part));
            } else if (start.containsKey(part) && !end.containsKey(part) && !part.equals("day")) {
                end.put(part, start.get(part));
            }
        }
    }

    /**
     * The chunks that hold a tagged word; with no chunks, the whole query is one date.
     */
    protected List<Span> getGroups(String[] tokens, Span[] nerSpans, Span[] chunkSpans) {
        List<Span> groups = new ArrayList<Span>();
        // Each chunk counts once, however many tagged spans it holds.
        if (chunkSpans != null) {
            for (Span chunk : chunkSpans) {
                for (Span nerSpan : nerSpans) {
                    if (chunk.contains(nerSpan)) {
                        groups.add(chunk);
                        break;
                    }
                }
            }
        }
        if (groups.isEmpty()) {
            // This span has no type, so it is never taken for a range chunk. With no tokens it is
            // empty.
            groups.add(new Span(0, tokens.length));
        }
        return groups;
    }

    private String getText(Span span, String[] tokens) {
        StringBuilder builder = new StringBuilder();
        for (int i = span.getStart(); i < span.getEnd(); i++) {
            builder.append(tokens[i]).append(" ");
        }
        return builder.toString().trim();
    }

    /**
     * A month as its name or number, a day as "5" or "5th", other parts as numbers; hours of "pm"
     * times move past noon.
     */
    private Integer getPartValue(String type, String text) {
        if (type.equals("month")) {
            // A result of zero or below means the month name was not recognized.
            int month = TranslatorsUtil.getMonthInNo(text);
            return month > 0 ? month : null;
        }
        if (type.equals("quarter")) {
            // "q 4" reads as 4. A quarter outside 1 to 4 is dropped.
            Double quarter = TranslatorsUtil.convertWordToInteger(text.replaceFirst("^q\\s*", ""));
            return quarter != null && quarter >= 1 && quarter <= 4 ? quarter.intValue() : null;
        }
        // The ordinal suffix is only removed after a digit: "5th" becomes "5".
        String number = text.replaceAll("(?<=\\d)(st|nd|rd|th)\\b", "");
        // Whether the time is "pm" must be read before the am/pm words are stripped.
        boolean pm = number.contains("pm");
        // "5 pm" becomes "5", and "'23" becomes "23".
        number = number.replaceAll("\\s*(am|pm)\\b", "").replace("'", "");
        Double value = TranslatorsUtil.convertWordToInteger(number);
        if (value == null) {
            return null;
        }
        int part = value.intValue();
        // "5 pm" gives 17. "12 pm" stays 12, and "12 am" also stays 12.
        if (type.equals("hour") && pm && part < 12) {
            part += 12;
        }
        return part;
    }

    /**
     * A range open at one end: "since march" from the start of march, "after march" from its end
     * (march left out), "till march" up to its end, "before march" up to its start (march left
     * out).
     */
    private DateRangeCriteria getOpenRange(DateTimeHolder holder, String rangeTag) {
        DateIndvCriteria start = getFirstDate(holder.getFullStartHashMap(), false);
        // With no end parts, the end is taken from the start date. For a quarter this gives its
        // last month: "after q2" starts from month 6 and "since q2" from month 4.
        DateIndvCriteria end = getFirstDate(holder.getFullEndHashMap().isEmpty() ? holder.getFullStartHashMap() : holder.getFullEndHashMap(), true);
        DateRangeCriteria range;
        if (rangeTag.startsWith("start")) {
            range = new DateRangeCriteria(rangeTag.equals("startinclude") ? start : end, null, DateRangeCriteria.RangeType.FROM);
        } else {
            range = new DateRangeCriteria(null, rangeTag.equals("endinclude") ? end : start, DateRangeCriteria.RangeType.TO);
        }
        // "after" and "before" leave the bounding date out, so the interval is open.
        range.setInterval(rangeTag.endsWith("dontinclude") ? IndvCriteria.Interval.OPEN_INTERVAL : IndvCriteria.Interval.CLOSED_INTERVAL);
        return range;
    }

    /**
     * A holder with an end is a range; one without is one date for each value given of its parts,
     * or one range for each quarter given.
     */
    private void addCriteria(DateTimeHolder holder, List<DateIndvCriteria> individualDates, List<DateRangeCriteria> dateRanges) {
        if (!holder.getFullEndHashMap().isEmpty()) {
            DateIndvCriteria start = getFirstDate(holder.getFullStartHashMap(), false);
            DateIndvCriteria end = getFirstDate(holder.getFullEndHashMap(), true);
            dateRanges.add(new DateRangeCriteria(start, end, DateRangeCriteria.RangeType.BETWEEN));
            return;
        }
        HashMap<String, ArrayList<Integer>> parts = holder.getFullStartHashMap();
        // A month given with a quarter wins, and the quarter is ignored.
        if (parts.containsKey("quarter") && !parts.containsKey("month")) {
            for (Integer year : valuesOf(parts, "year")) {
                for (Integer quarter : parts.get("quarter")) {
                    // Quarter q covers months 3q-2 to 3q: q2 gives april (4) to june (6). The year
                    // may be null.
                    dateRanges.add(new DateRangeCriteria(new DateIndvCriteria(year, quarter * 3 - 2, null, null, null, null),
                            new DateIndvCriteria(year, quarter * 3, null, null, null, null), DateRangeCriteria.RangeType.BETWEEN));
                }
            }
            return;
        }
        // Each combination of the given years, months and days is one date, so "5 and 6 jan" gives
        // two dates. A time takes only the first hour, minute and second.
        for (Integer year : valuesOf(parts, "year")) {
            for (Integer month : valuesOf(parts, "month")) {
                for (Integer day : valuesOf(parts, "day")) {
                    individualDates.add(new DateIndvCriteria(year, month, day, first(parts, "hour"), first(parts, "minute"), first(parts, "second")));
                }
            }
        }
    }

    /**
     * The date of the first value of each part; a quarter given without a month stands for its
     * first month, or its last when the date ends a range.
     */
    private DateIndvCriteria getFirstDate(HashMap<String, ArrayList<Integer>> parts, boolean rangeEnd) {
        Integer month = first(parts, "month");
        Integer quarter = first(parts, "quarter");
        if (month == null && quarter != null) {
            // q3 gives month 7 as the start of a range and 9 as its end.
            month = quarter * 3 - (rangeEnd ? 0 : 2);
        }
        return new DateIndvCriteria(first(parts, "year"), month, first(parts, "day"), first(parts, "hour"), first(parts, "minute"), first(parts, "second"));
    }

    private List<Integer> valuesOf(HashMap<String, ArrayList<Integer>> parts, String part) {
        List<Integer> values = parts.get(part);
        // A missing part gives a list holding one null, so the loops over it still run once.
        return values == null || values.isEmpty() ? Arrays.asList((Integer) null) : values;
    }

    private Integer first(HashMap<String, ArrayList<Integer>> parts, String part) {
        List<Integer> values = parts.get(part);
        return values == null || values.isEmpty() ? null : values.get(0);
    }
}
