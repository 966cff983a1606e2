package com.zoho.nlp.raz.chunker;

/**
 * Chunker models, by their index in the chunker model map.
 */
public enum ChunkerModelType {

    /**
     * Each number must match the key its model is stored under in the chunker model map.
     */
    EXPLICIT(0);

    private final int chunkerModelType;

    ChunkerModelType(int chunkerModelType) {
        this.chunkerModelType = chunkerModelType;
    }

    public int getChunkerModelType() {
        return chunkerModelType;
    }
}
