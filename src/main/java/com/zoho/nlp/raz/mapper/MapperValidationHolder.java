/*
 * Keys a table combination by four groups of table IDs, so the same tables given in another order
 * or with repeats produce an equal key and hash code.
 */
package com.zoho.nlp.raz.mapper;

import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Key of a validated table combination: the four groups of table IDs, each compared as a set.
 */
class MapperValidationHolder {

    private final List<Set<IDHolder>> idGroups;

    MapperValidationHolder(IDHolder[] viewDimensionIDs, IDHolder[] filterDimensionIDs, IDHolder[] viewMeasureIDs, IDHolder[] filterMeasureIDs) {
        // Group order matters: the same IDs as view dimensions and as filter dimensions make
        // different keys.
        this.idGroups = Arrays.asList(toSet(viewDimensionIDs), toSet(filterDimensionIDs), toSet(viewMeasureIDs), toSet(filterMeasureIDs));
    }

    private static Set<IDHolder> toSet(IDHolder[] ids) {
        // A null array counts as an empty group.
        return ids == null ? new HashSet<IDHolder>() : new HashSet<>(Arrays.asList(ids));
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof MapperValidationHolder && idGroups.equals(((MapperValidationHolder) obj).idGroups);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(idGroups);
    }
}
