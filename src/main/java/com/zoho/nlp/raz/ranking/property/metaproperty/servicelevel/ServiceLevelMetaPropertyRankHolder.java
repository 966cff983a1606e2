/*
 * Ranks a column by the priority of its table's connector. A holder is never merged with another:
 * each update takes the given holder in its place, and a missing priority reads as zero.
 */
package com.zoho.nlp.raz.ranking.property.metaproperty.servicelevel;

import com.zoho.nlp.raz.ranking.property.metaproperty.MetaPropertyRankHolderInterface;

/**
 * Rank of a column from the priority of the connector (service) its table comes from.
 */
public class ServiceLevelMetaPropertyRankHolder implements MetaPropertyRankHolderInterface<ServiceLevelMetaPropertyRankHolder> {

	private final Double connectorPriority;

	public ServiceLevelMetaPropertyRankHolder(Double connectorPriority) {
		this.connectorPriority = connectorPriority;
	}

	@Override
	public ServiceLevelMetaPropertyRankHolder updateRank(Object rankObject) {
		// The argument must be a ServiceLevelMetaPropertyRankHolder; it replaces this holder
		// whatever its priority.
		return (ServiceLevelMetaPropertyRankHolder) rankObject;
	}

	@Override
	public Double getRank() {
		// A null priority gives 0.0, so getRank never returns null.
		return connectorPriority != null ? connectorPriority : 0.0;
	}

	@Override
	public String toString() {
		return "ServiceLevelMetaPropertyRankHolder\tConnectorPriority-" + connectorPriority + "\n";
	}
}
