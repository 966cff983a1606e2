package com.zoho.nlp.translation.core;

import java.util.Arrays;

import opennlp.tools.chunker.ChunkerME;
import opennlp.tools.chunker.ChunkerModel;
import opennlp.tools.util.Span;

/**
 * Groups the tagged words of a criteria into chunks with the criteria's chunker model. The model
 * reads each token with its NER tag in place of a part of speech (O for an untagged token).
 */
public class Chunker {

    public Span[] chunk(ChunkerModel chunkerModel, String[] tokens, Span[] namedEntitySpans) {
        // With no chunks, TemporalEngine.getGroups treats the whole query as one date.
        if (chunkerModel == null || tokens.length == 0) {
            return new Span[0];
        }
        return new ChunkerME(chunkerModel).chunkAsSpans(tokens, getTags(tokens, namedEntitySpans));
    }

    public static String[] getTags(String[] tokens, Span[] namedEntitySpans) {
        String[] tags = new String[tokens.length];
        Arrays.fill(tags, "O");
        if (namedEntitySpans != null) {
            for (Span span : namedEntitySpans) {
                // Spans running past the tokens are cut off. Where spans overlap, the later span's
                // tag wins.
                for (int i = span.getStart(); i < span.getEnd() && i < tokens.length; i++) {
                    tags[i] = span.getType();
                }
            }
        }
        return tags;
    }
}
