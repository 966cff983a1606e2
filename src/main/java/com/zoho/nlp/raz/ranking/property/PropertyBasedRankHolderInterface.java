package com.zoho.nlp.raz.ranking.property;

import com.zoho.nlp.ranking.datamodel.RankHolderInterface;

/**
 * Rank of a column from a property of its data (for example how unique its values are).
 */
public interface PropertyBasedRankHolderInterface<RH extends PropertyBasedRankHolderInterface> extends RankHolderInterface<RH> {
}
