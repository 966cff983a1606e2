package com.zoho.nlp.raz.chunker;

import com.zoho.nlp.chunker.ChunkerProp;
import com.zoho.nlp.chunker.ChunkerUtil;

import opennlp.tools.chunker.ChunkerME;
import opennlp.tools.chunker.ChunkerModel;
import opennlp.tools.util.Span;

/**
 * Groups the tokens of a query with an OpenNLP chunker model, the NER tags of the tokens standing
 * as their part-of-speech tags; each chunk carries the mean probability of its tokens.
 */
public class Chunker {

    private final int chunkerModelType;

    public Chunker(int chunkerModelType) {
        this.chunkerModelType = chunkerModelType;
    }

    /**
     * No chunks when the model is not loaded.
     */
    public Span[] chunk(ChunkerProp chunkerProp) {
        // The int index is boxed to look the model up, e.g. 0 for ChunkerModelType.EXPLICIT.
        ChunkerModel chunkerModel = chunkerProp.getChunkerModelMap() == null ? null : chunkerProp.getChunkerModelMap().get(chunkerModelType);
        String[] tokens = chunkerProp.getTokens();
        if (chunkerModel == null || tokens == null || tokens.length == 0) {
            return new Span[0];
        }
        // Missing NER tags are treated as none rather than as an error.
        Span[] nerTags = chunkerProp.getNERTags() == null ? new Span[0] : chunkerProp.getNERTags();
        String[] tags = RAZChunkerUtil.getPOSTagsForChunker(tokens, nerTags);
        // ChunkerME keeps its last sequence, so probs() must be read from the same instance right
        // after chunkAsSpans.
        ChunkerME chunkerME = new ChunkerME(chunkerModel);
        Span[] chunkSpans = chunkerME.chunkAsSpans(tokens, tags);
        ChunkerUtil.populateSpanWithProb(chunkSpans, chunkerME.probs());
        return chunkSpans;
    }
}
