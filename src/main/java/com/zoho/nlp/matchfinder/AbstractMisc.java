package com.zoho.nlp.matchfinder;

import com.zoho.nlp.treedatastructure.AbstractIDHolder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Dictionary specific refinement of the entry word positions that the query words hit.
 */
public abstract class AbstractMisc {

    /**
     * The entry word positions to count for a match of the given category.
     */
    public abstract ArrayList<Byte> getRefinedMetaTokensList(byte matchCategory, ArrayList<Byte> metaTokensList,
            Map<AbstractIDHolder, Map<String, LinkedHashSet<Byte>>> idHolderVSTokenPositions, Long dbID,
            AbstractIDHolder idHolder);

    /**
     * Gives each query word that hit the entry one entry word of its own, so that a word typed
     * twice or a word occurring twice in the entry is not counted twice: per query word (in the
     * order they hit), the first of its entry positions not taken yet.
     */
    protected ArrayList<Byte> getRefinedMetaIndeces(AbstractIDHolder idHolder, ArrayList<Byte> metaTokensList,
            Map<AbstractIDHolder, Map<String, LinkedHashSet<Byte>>> idHolderVSTokenPositions) {
        LinkedHashSet<Byte> refined = new LinkedHashSet<>();
        // With no positions recorded for this entry, every meta position is kept, with duplicates
        // removed in first-seen order.
        Map<String, LinkedHashSet<Byte>> tokenVSPositions = idHolderVSTokenPositions == null ? null : idHolderVSTokenPositions.get(idHolder);
        if (tokenVSPositions == null) {
            refined.addAll(metaTokensList);
            return new ArrayList<>(refined);
        }
        // Example: two query words with positions {1, 3} each and metaTokensList [1, 3]: the first
        // takes 1 and the second takes 3, giving [1, 3]. If both had only {2}, the result is [2].
        for (LinkedHashSet<Byte> positions : tokenVSPositions.values()) {
            for (Byte position : positions) {
                // Positions not in metaTokensList are skipped. The break makes each query word
                // claim at most one position.
                if (metaTokensList.contains(position) && refined.add(position)) {
                    break;
                }
            }
        }
        return new ArrayList<>(refined);
    }
}
