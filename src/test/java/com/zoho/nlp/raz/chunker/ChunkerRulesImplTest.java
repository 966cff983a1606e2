/*
 * Feeds ChunkerRulesImpl the NER spans and chunk spans of a three-token phrase and checks how it
 * relabels the chunks.
 */
package com.zoho.nlp.raz.chunker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import opennlp.tools.util.Span;

import org.junit.jupiter.api.Test;

class ChunkerRulesImplTest {

    @Test
    void aNegationSplitsItsGroupWithNoColumnInIt() {
        // "east not west": one group holds a criteria before and after the negation
        Span[] nerSpans = { new Span(0, 1, "criteria"), new Span(1, 2, "negation"), new Span(2, 3, "criteria") };
        // All three tokens start in group1. The negation and the criteria after it move to group2,
        // leaving only the first criteria in group1.
        Span[] chunkSpans = { new Span(0, 1, "group1"), new Span(1, 2, "group1"), new Span(2, 3, "group1") };
        Span[] updated = new ChunkerRulesImpl(nerSpans, chunkSpans).getUpdatedChunkSpans();
        assertEquals("[[0..1) group1, [1..2) group2, [2..3) group2]", Arrays.toString(updated));
    }
}
