package com.zoho.nlp.ranking.datamodel;

import java.util.Map;

/**
 * Base for collectors that keep one rank holder per Byte index; subclasses decide how rankMap is
 * filled and read.
 */
public abstract class AbstractRankCollector<RH extends RankHolderInterface> {

	protected Map<Byte, RH> rankMap;

	/**
	 * Returns the map of index to rank holder
	 * 
	 * @return the rank map
	 */
	public abstract Map<Byte, RH> getRankMap();
	
	
	/**
	 * Returns the rank holder matching the provided index
	 * @param index
	 * @return the rank holder
	 */
	public abstract RH getRankHolder(Byte index);
	
	/**
	 * Sets the provided rank holder at the specified index
	 * @param rh
	 * @param index
	 */
	public abstract void setRankHolder(RH rh, Byte index);
	
	@Override
	public abstract String toString();
	
}
