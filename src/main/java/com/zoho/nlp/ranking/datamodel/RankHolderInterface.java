package com.zoho.nlp.ranking.datamodel;

/**
 * Self-typed so updateRank can return the concrete holder type rather than the interface.
 */
public interface RankHolderInterface<RH extends RankHolderInterface> {
	
	/**
	 * To update the current instance
	 * @param rankObject
	 * @return the updated rank holder
	 */
	public RH updateRank(Object rankObject);

	/**
	 * Returns the Rank
	 * @return rankValue
	 */
	public Double getRank();
	
	@Override
	public String toString();
}
