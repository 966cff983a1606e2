package com.zoho.nlp.translation;

import com.zoho.nlp.translation.datastructure.IndvCriteria;
import com.zoho.nlp.translation.datastructure.numeric.NumericCriteria;
import com.zoho.nlp.translation.datastructure.numeric.NumericIndvCriteria;
import com.zoho.nlp.translation.datastructure.numeric.NumericRangeCriteria;
import com.zoho.nlp.translation.model.TranslationModelConstants;
import com.zoho.nlp.translation.querydetails.TranslationQueryDetails;
import com.zoho.nlp.translation.translator.util.TranslatorsUtil;

import java.util.ArrayList;
import java.util.List;

import opennlp.tools.util.Span;

/**
 * Translates numeric criteria. The NER model tags the numbers (number) and the words that bound
 * them: greater ("more than", "above"), lesser ("less than", "below") and range ("between");
 * the chunker groups the words of one criteria. A group with a range word and two numbers is a
 * range between them, one with a greater or lesser word a range above or below its number, and
 * any other group its numbers as values.
 */
public class NumericEngine extends AbstractEngine {

    @Override
    public String getNLPCriteriaModel() {
        return TranslationModelConstants.TRANSLATION_NUMERICCRITERIA;
    }

    @Override
    public TranslationQueryDetails getTranslationQueryDetials(String rawCriteria, String standardizedCriteria, String queryFromTokens,
            String[] tokens, Span[] nerSpans, Span[] chunkSpans) {
        List<NumericIndvCriteria> values = new ArrayList<NumericIndvCriteria>();
        List<NumericRangeCriteria> ranges = new ArrayList<NumericRangeCriteria>();
        // Each group yields either plain values or one range, read only from the tags wholly
        // inside it.
        for (Span group : getGroups(tokens, nerSpans, chunkSpans)) {
            List<Double> numbers = new ArrayList<Double>();
            String bound = null;
            String boundText = "";
            for (Span nerSpan : nerSpans) {
                if (!group.contains(nerSpan)) {
                    continue;
                }
                String text = getText(nerSpan, tokens);
                if (nerSpan.getType().equals("number")) {
                    // Every "%" is removed, so "20%" reads as 20. Text the converter cannot read
                    // yields null and is skipped.
                    Double number = TranslatorsUtil.convertWordToInteger(text.replace("%", ""));
                    if (number != null) {
                        numbers.add(number);
                    }
                } else if (bound == null) {
                    // Only the first non-number tag of a group sets its bound. Later bound words
                    // are ignored.
                    bound = nerSpan.getType();
                    boundText = text;
                }
            }
            if (numbers.isEmpty()) {
                // A group with no readable number adds nothing, even when it has a bound word.
                continue;
            }
            if ("range".equals(bound) && numbers.size() >= 2) {
                NumericRangeCriteria range = new NumericRangeCriteria();
                // Only the first two numbers are used, and they are ordered: "between 500 and 100"
                // gives 100 to 500.
                range.addStartValue(getValue(Math.min(numbers.get(0), numbers.get(1))));
                range.addEndValue(getValue(Math.max(numbers.get(0), numbers.get(1))));
                range.addRangeType(NumericRangeCriteria.RangeType.BETWEEN);
                ranges.add(range);
            } else if ("greater".equals(bound) || "lesser".equals(bound)) {
                NumericRangeCriteria range = new NumericRangeCriteria();
                // Only the group's first number is the limit; any further numbers are ignored.
                if (bound.equals("greater")) {
                    range.addStartValue(getValue(numbers.get(0)));
                    range.addRangeType(NumericRangeCriteria.RangeType.ABOVE);
                } else {
                    range.addEndValue(getValue(numbers.get(0)));
                    range.addRangeType(NumericRangeCriteria.RangeType.BELOW);
                }
                // "at least", "or more", "equal to or less than" take the number in; "more than"
                // and "below" leave it out.
                boolean inclusive = boundText.matches(".*\\b(least|most|equal|or|and)\\b.*");
                // The word boundaries stop "more" or "lower" from matching "or", so "more than 50"
                // stays open. "at least 50" is closed.
                range.setInterval(inclusive ? IndvCriteria.Interval.CLOSED_INTERVAL : IndvCriteria.Interval.OPEN_INTERVAL);
                ranges.add(range);
            } else {
                // This branch also takes a range word with fewer than two numbers, or no bound
                // word at all, so every number becomes a plain value.
                for (Double number : numbers) {
                    values.add(getValue(number));
                }
            }
        }
        NumericCriteria numericCriteria = new NumericCriteria();
        numericCriteria.setNumericIndvCriteria(values.toArray(new NumericIndvCriteria[0]));
        numericCriteria.setNumericRangeCriteria(ranges.toArray(new NumericRangeCriteria[0]));
        return new TranslationQueryDetails(queryFromTokens, tokens, nerSpans, chunkSpans, numericCriteria);
    }

    private NumericIndvCriteria getValue(Double number) {
        NumericIndvCriteria value = new NumericIndvCriteria();
        value.addNumValue(number);
        return value;
    }

    /**
     * The chunks that hold a tagged word; with no chunks, the whole query is one criteria.
     */
    static List<Span> getGroups(String[] tokens, Span[] nerSpans, Span[] chunkSpans) {
        List<Span> groups = new ArrayList<Span>();
        // Null chunks mean the whole query is one group.
        if (chunkSpans != null) {
            for (Span chunk : chunkSpans) {
                for (Span nerSpan : nerSpans) {
                    if (chunk.contains(nerSpan)) {
                        // A chunk is added once, on the first tag it contains.
                        groups.add(chunk);
                        break;
                    }
                }
            }
        }
        if (groups.isEmpty()) {
            // This also applies when chunks exist but none holds a tag, so the tags are still read
            // across the whole query.
            groups.add(new Span(0, tokens.length));
        }
        return groups;
    }

    static String getText(Span span, String[] tokens) {
        StringBuilder builder = new StringBuilder();
        for (int i = span.getStart(); i < span.getEnd(); i++) {
            // Tokens are joined by single spaces: [more, than] gives "more than".
            builder.append(tokens[i]).append(" ");
        }
        return builder.toString().trim();
    }
}
