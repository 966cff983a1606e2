package com.zoho.nlp.datamodel.meta;

import com.zoho.nlp.function.Function;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaMatchCategory;

/**
 * Names, types and dictionary types of the tables and columns of a data model, as the meta match
 * finders need them.
 */
public interface DBMetaInterface {

    /**
     * Every ID is a boxed Long, so callers may pass null; what null means is left to the
     * implementation.
     */
    String getColumnName(Long dbID, Long clusterID, Long tableID, Long columnID);

    ColumnType getColumnType(Long dbID, Long clusterID, Long tableID, Long columnID);

    String getTableName(Long dbID, Long clusterID, Long tableID, Long columnID);

    String[] getSynonyms(Long dbID, Long clusterID, Long tableID, Long columnID);

    String getDictType(byte dictType);

    byte getStemmedMatchCategory(byte matchCategory);

    String getMetaDictType(DBMetaMatchCategory dbMetaMatchCategory, ColumnType columnType, ColumnProperty columnProperty, Function defaultDimensionFunction, Function defaultMeasureFunction);
}
