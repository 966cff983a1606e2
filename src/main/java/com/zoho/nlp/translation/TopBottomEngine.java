/*
 * Turns the tagged words of a top/bottom query into one count per chunk. Groups come from
 * NumericEngine.getGroups, so when no chunk holds a tagged word the whole query is a single group.
 * In each group the first top or bottom word sets the direction, and the first number that
 * converts sets the count. The percentage flag is shared across all groups, so a percent mark or
 * word in any chunk makes the whole criteria a percentage.
 */
package com.zoho.nlp.translation;

import com.zoho.nlp.translation.datastructure.topbot.TopBottomCriteria;
import com.zoho.nlp.translation.datastructure.topbot.TopBottomIndvCriteria;
import com.zoho.nlp.translation.model.TranslationModelConstants;
import com.zoho.nlp.translation.querydetails.TranslationQueryDetails;
import com.zoho.nlp.translation.translator.util.TranslatorsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import opennlp.tools.util.Span;

/**
 * Translates top/bottom criteria ("top 5", "bottom 10 %"). The NER model tags top ("top",
 * "highest", "best"), bottom ("bottom", "lowest", "least"), the count (number) and percent; each
 * chunk gives one top or bottom count. The first of them is also the criteria's own type and
 * value. A top or bottom word with no count stands for one.
 */
public class TopBottomEngine extends AbstractEngine {

    /**
     * Compared with the lowercased text of a percent span; any other text tagged percent leaves
     * the flag as it is.
     */
    private static final List<String> PERCENT_WORDS = Arrays.asList("%", "percent", "percentage");

    @Override
    public String getNLPCriteriaModel() {
        return TranslationModelConstants.TRANSLATION_TOPBOTTOMCRITERIA;
    }

    @Override
    public TranslationQueryDetails getTranslationQueryDetials(String rawCriteria, String standardizedCriteria, String queryFromTokens,
            String[] tokens, Span[] nerSpans, Span[] chunkSpans) {
        List<TopBottomIndvCriteria> criterias = new ArrayList<TopBottomIndvCriteria>();
        boolean percentage = false;
        for (Span group : NumericEngine.getGroups(tokens, nerSpans, chunkSpans)) {
            TopBottomCriteria.TopBottomType type = null;
            Integer count = null;
            for (Span nerSpan : nerSpans) {
                if (!group.contains(nerSpan)) {
                    continue;
                }
                String text = NumericEngine.getText(nerSpan, tokens);
                switch (nerSpan.getType()) {
                    case "top":
                        // A later top or bottom word in the same chunk does not override the
                        // first, so a chunk with "top" before "bottom" stays TOP.
                        type = type == null ? TopBottomCriteria.TopBottomType.TOP : type;
                        break;
                    case "bottom":
                        type = type == null ? TopBottomCriteria.TopBottomType.BOTTOM : type;
                        break;
                    case "number":
                        // The % is stripped before conversion, so "10%" reads as 10.0 and is
                        // truncated to 10. A number that fails to convert gives no count, but its
                        // % still sets the flag.
                        Double number = TranslatorsUtil.convertWordToInteger(text.replace("%", ""));
                        if (number != null && count == null) {
                            count = number.intValue();
                        }
                        percentage |= text.endsWith("%");
                        break;
                    case "percent":
                        percentage |= PERCENT_WORDS.contains(text.toLowerCase());
                        break;
                    default:
                        break;
                }
            }
            // A chunk with no top or bottom word adds nothing even if it holds a number, while
            // "top" with no number gives a count of 1.
            if (type != null) {
                criterias.add(new TopBottomIndvCriteria(type, count == null ? 1 : count));
            }
        }
        TopBottomCriteria topBottomCriteria = new TopBottomCriteria();
        topBottomCriteria.setTopBottomIndvCriterias(criterias.toArray(new TopBottomIndvCriteria[0]));
        // With no criteria, the type, value and value kind are left unset.
        if (!criterias.isEmpty()) {
            topBottomCriteria.setTypeTopBottom(criterias.get(0).getTopBottomType());
            topBottomCriteria.setNumericValue(criterias.get(0).getNumericValue());
            topBottomCriteria.setTypeOfValue(percentage ? TopBottomCriteria.TopBottomValueType.PERCENTAGE : TopBottomCriteria.TopBottomValueType.VALUE);
        }
        return new TranslationQueryDetails(queryFromTokens, tokens, nerSpans, chunkSpans, topBottomCriteria);
    }
}
