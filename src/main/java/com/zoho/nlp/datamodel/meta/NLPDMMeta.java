/*
 * Declares the abstract metadata source that NLPDataModelCreator reads to build the data model:
 * the cluster IDs of a database, then the tables, columns and table relations of a cluster, plus a
 * modification check and the meta dictionary type names. NLPDBMetaHelper numbers the types by
 * their position in getMetaDictTypes, so that array's order fixes each type's byte code.
 */
package com.zoho.nlp.datamodel.meta;

import com.zoho.nlp.NLPRequestContext;
import com.zoho.nlp.function.Function;
import com.zoho.nlp.matchfinder.DBMetaDictSpanCategory;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaMatchCategory;

import java.util.List;
import java.util.Map;

import opennlp.tools.util.Span;

public abstract class NLPDMMeta extends NLPRequestContext {

    public abstract Long[] getNLPClusterIDs(Long dbID);

    public abstract NLPTable[] getNLPTables(Long dbID, Long clusterID);

    public abstract NLPColumn[] getNLPColumns(Long dbID, Long clusterID, Long tableID);

    public abstract NLPTableRelation[] getNLPTableRelations(Long dbID, Long clusterID);

    public abstract Boolean isDBMetaModified(Long dbID, Long clusterID);

    public abstract String[] getMetaDictTypes();

    public abstract String getMetaDictType(DBMetaMatchCategory matchCategory,
            ColumnType columnType, ColumnProperty columnProperty, Function function1, Function function2);
    
    public abstract Span[] getDictMetaSpansForNER(Map<Span, List<DBMetaDictSpanCategory>>  spanCategoryMap, Boolean skipNonSegmentatedSpan);
}
