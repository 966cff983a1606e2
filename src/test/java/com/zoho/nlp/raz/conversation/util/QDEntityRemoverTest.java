/*
 * Checks that removing an entity span from parsed query details keeps tokens, NER tags, chunk tags
 * and entity spans consistent, and that a cloned measure owns its function spans. QDEntityRemover
 * changes the RAZQueryDetails it is given and the QDEntityInfo objects registered on it.
 */
package com.zoho.nlp.raz.conversation.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.querydetails.Sentence;
import com.zoho.nlp.raz.dataholder.core.QDMeasure;
import com.zoho.nlp.raz.querydetails.RAZQueryDetails;

import java.util.HashMap;

import opennlp.tools.util.Span;

import org.junit.jupiter.api.Test;

class QDEntityRemoverTest {

    @Test
    void removingAnEntityMovesTheLaterEntitiesLeft() {
        String[] tokens = {"show", "sales", "by", "region", "and", "country"};
        Sentence sentence = new Sentence("show sales by region and country", null, null, null, tokens, tokens, tokens);
        Span[] ner = {new Span(1, 2, "measure"), new Span(3, 4, "dimension"), new Span(5, 6, "dimension")};
        // The chunk tags hold only the measure, which lies before the removed span, so they must
        // come out unchanged.
        RAZQueryDetails qd = new RAZQueryDetails(sentence, ner, new Span[]{new Span(1, 2, "measure")}, new Span[0], new HashMap<>());
        QDEntityInfo region = new QDEntityInfo(new String[]{"region"});
        region.setSpan(new Span(3, 4, "dimension"));
        QDEntityInfo country = new QDEntityInfo(new String[]{"country"});
        country.setSpan(new Span(5, 6, "dimension"));
        qd.addEntityInfo(region);
        qd.addEntityInfo(country);

        // Removing token range [3,4) drops "region", and the spans after it move left by one:
        // country's [5,6) becomes [4,5), while the removed entity's span is cleared to null.
        new QDEntityRemover(qd).removeSpan(new Span(3, 4, "dimension"));

        assertArrayEquals(new String[]{"show", "sales", "by", "and", "country"}, qd.getSentence().getTokensAfterTokenization());
        assertArrayEquals(new Span[]{new Span(1, 2, "measure"), new Span(4, 5, "dimension")}, qd.getNERTags());
        assertEquals(new Span(4, 5, "dimension"), country.getSpan());
        assertEquals(null, region.getSpan());
        assertArrayEquals(new Span[]{new Span(1, 2, "measure")}, qd.getChunkTags());
    }

    @Test
    void shiftingACloneLeavesTheOriginalsFunctionSpans() throws Exception {
        QDMeasure measure = new QDMeasure(new Span(2, 3, "measure"), 1);
        measure.setFunctionTokens(new String[][]{{"total"}}, new Span[]{new Span(1, 2, "measurefunction")});
        // setSpans applies the shift to each span of the clone; if the clone shared the array with
        // the original, the original's function span would read [0,1).
        measure.clone().setSpans(span -> new Span(span.getStart() - 1, span.getEnd() - 1, span.getType()));
        assertEquals(new Span(1, 2, "measurefunction"), measure.getFunctionSpans()[0]);
    }
}
