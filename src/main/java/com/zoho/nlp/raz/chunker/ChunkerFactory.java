package com.zoho.nlp.raz.chunker;

/**
 * Provides the chunker of a chunker model.
 */
public class ChunkerFactory {

    /**
     * A new Chunker on each call; it holds only the model index.
     */
    public static Chunker getChunkerInstance(int chunkerModelType) {
        return new Chunker(chunkerModelType);
    }
}
