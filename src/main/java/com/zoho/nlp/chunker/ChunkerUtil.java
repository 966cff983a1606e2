/*
 * Static chunking helpers: one builds a ChunkerProp from tokens, NER spans and ModelHandler's
 * chunker models and passes it to the NLPCoreFactory implementation, one optionally runs that
 * implementation's rules over chunk spans, and one swaps each chunk span for a copy carrying its
 * mean token probability.
 */
package com.zoho.nlp.chunker;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.NLPCoreAPI;
import com.zoho.nlp.NLPCoreFactory;
import com.zoho.nlp.resource.models.ModelHandler;
import com.zoho.nlp.util.NLPUtil;

import opennlp.tools.util.Span;

public class ChunkerUtil {

    public static Span[] getChunkerSpans(String[] tokens, Span[] nerTags) throws NLPException {
        NLPCoreAPI nlpCoreImpl = NLPCoreFactory.getNLPCoreImpl();
        ChunkerProp chunkerProp = new ChunkerProp(tokens, nerTags, ModelHandler.getChunkerModel());
        return nlpCoreImpl.chunk(chunkerProp);
    }

    public static Span[] getChunkerSpansUsingRules(Span[] nerSpanArr, Span[] chunkSpanArr) {

        // When the rules flag is off, the chunk array comes back unchanged and the NER spans are
        // ignored.
        if (NLPUtil.useChunkerRules()) {
            NLPCoreAPI nlpCoreImpl = NLPCoreFactory.getNLPCoreImpl();
            return nlpCoreImpl.applyChunkRules(nerSpanArr, chunkSpanArr);
        } else {
            return chunkSpanArr;
        }
    }

    /**
     * Population of span probability from token probability in an array of spans
     *
     * @param spanArr Chunk Spans
     * @param probArr Token Probabilities
     */
    public static void populateSpanWithProb(Span[] spanArr, double[] probArr) {

        for (int i = 0; i < spanArr.length; i++) {
            Double spanProb = 0.0;
            Span span = spanArr[i];
            int spanStart = span.getStart();
            int spanEnd = span.getEnd();

            for (int j = spanStart; j < spanEnd; j++) {
                try {
                    spanProb = spanProb + probArr[j];
                } catch (Exception e) {
                    spanProb = spanProb + 1;// a missing token probability counts as 1
                }
            }

            // Mean over the span's tokens; e.g. span [1,3) with probabilities {0.2, 0.6, 0.8}
            // gives (0.6 + 0.8) / 2 = 0.7.
            spanProb = spanProb / (spanEnd - spanStart);
            // The caller's array is updated in place with a new Span built from the old one plus
            // the probability.
            spanArr[i] = new Span(span, spanProb);
        }
    }
}
