/*
 * Checks that RAZResolveConfusionsImpl keeps only one of two tags laid over the same token.
 */
package com.zoho.nlp.raz.confusion;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import opennlp.tools.util.Span;

import org.junit.jupiter.api.Test;

class RAZResolveConfusionsImplTest {

    @Test
    void aColumnTaggedMeasureAndDimensionStaysAColumn() {
        String[] tokens = { "sales", "by", "region" };
        // "region" is tagged both dimension and measure over [2, 3). Only the dimension tag
        // survives, and "sales" keeps measure.
        Span[] spans = { new Span(0, 1, "measure"), new Span(2, 3, "dimension"), new Span(2, 3, "measure") };
        Span[] resolved = new RAZResolveConfusionsImpl().resolveNERConfusions(tokens, spans);
        assertArrayEquals(new Span[] { new Span(0, 1, "measure"), new Span(2, 3, "dimension") }, resolved);
    }
}
