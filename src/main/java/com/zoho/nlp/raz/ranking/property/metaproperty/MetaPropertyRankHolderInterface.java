package com.zoho.nlp.raz.ranking.property.metaproperty;

import com.zoho.nlp.raz.ranking.property.PropertyBasedRankHolderInterface;

/**
 * Rank of a column from a property of its meta data.
 */
public interface MetaPropertyRankHolderInterface<RH extends MetaPropertyRankHolderInterface> extends PropertyBasedRankHolderInterface<RH> {
}
