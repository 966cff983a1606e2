package com.zoho.nlp.translation;

import com.zoho.nlp.translation.core.Chunker;

import java.util.ArrayList;
import java.util.List;

import opennlp.tools.chunker.ChunkerModel;
import opennlp.tools.util.Span;

/**
 * Chunker of the date, numeric and top/bottom criteria: a chunk that cuts through a tagged span
 * is widened to hold all of it, and chunks that then overlap are joined, so that the words of one
 * value stay in one chunk.
 */
public class ChunkerImpl {

    public Span[] chunk(String[] tokens, Span[] namedEntitySpans, ChunkerModel chunkerModel) {
        Span[] chunks = new Chunker().chunk(chunkerModel, tokens, namedEntitySpans);
        List<Span> result = new ArrayList<Span>();
        for (Span chunk : chunks) {
            int start = chunk.getStart();
            int end = chunk.getEnd();
            for (Span span : namedEntitySpans) {
                // For example, chunk [2,4) and tag [3,6) widen to [2,6).
                if (span.intersects(chunk)) {
                    start = Math.min(start, span.getStart());
                    end = Math.max(end, span.getEnd());
                }
            }
            Span widened = new Span(start, end, chunk.getType());
            // Only the previously kept chunk is compared. The joined span keeps that earlier
            // chunk's type, so [0,3) then [2,5) become one [0,5).
            if (!result.isEmpty() && result.get(result.size() - 1).intersects(widened)) {
                Span last = result.remove(result.size() - 1);
                widened = new Span(Math.min(last.getStart(), start), Math.max(last.getEnd(), end), last.getType());
            }
            result.add(widened);
        }
        return result.toArray(new Span[0]);
    }
}
