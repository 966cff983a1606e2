package com.zoho.nlp.raz.ranking.history;

import com.zoho.nlp.ranking.datamodel.RankHolderInterface;

/**
 * Rank of a column from how the user used it before.
 */
public interface UsageHistoryRankHolderInterface<RH extends UsageHistoryRankHolderInterface> extends RankHolderInterface<RH> {
}
