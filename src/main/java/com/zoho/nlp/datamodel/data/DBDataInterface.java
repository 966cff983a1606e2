package com.zoho.nlp.datamodel.data;

/**
 * Access to the column data that the data dictionary tree points into.
 */
public interface DBDataInterface {

    public String[] getDistinctData(Long dbID, Long clusterID, Long tableID, Long columnID);

    public String getData(Long dbID, Long clusterID, Long tableID, Long columnID, Integer dataIndex);

    public String[] getDataSynonyms(Long dbID, Long clusterID, Long tableID, Long columnID, Integer dataIndex);

    public String getDictType(byte dictType);

    /**
     * The stemmed form of a match category; -1 when it has none.
     */
    public byte getStemmedMatchCategory(byte matchCategory);
}
