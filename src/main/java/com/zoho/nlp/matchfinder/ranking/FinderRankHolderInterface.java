package com.zoho.nlp.matchfinder.ranking;

import com.zoho.nlp.ranking.datamodel.RankHolderInterface;

/**
 * Rank of a match given by a match finder (meta or data dictionary).
 */
public interface FinderRankHolderInterface<RH extends FinderRankHolderInterface> extends RankHolderInterface<RH> {
}
