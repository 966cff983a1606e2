/*
 * Implements DBDataInterface with every method throwing UnsupportedOperationException, so any
 * lookup routed to this class fails at runtime instead of returning data; NLPDBData in the same
 * package is the implementation that reads column values.
 */
package com.zoho.nlp.datamodel.data;

public class NLPDBDataImpl implements DBDataInterface {

	@Override
	public String[] getDistinctData(Long dbID, Long clusterID, Long tableID, Long columnID) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String getData(Long dbID, Long clusterID, Long tableID, Long columnID, Integer dataIndex) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String[] getDataSynonyms(Long dbID, Long clusterID, Long tableID, Long columnID, Integer dataIndex) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String getDictType(byte dictType) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public byte getStemmedMatchCategory(byte matchCategory) {
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
}
