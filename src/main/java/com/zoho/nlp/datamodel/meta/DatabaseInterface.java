/*
 * Contract for a searchable data model, whether a whole database or one cluster. It exposes the
 * clusters, the join graph, the match finder model, column and table id sets, type-grouped column
 * ids, name dictionaries and the creation time. It also carries connector data, which is written
 * through the two setters and then read back by connector name or by integration column, table and
 * integration name.
 */
package com.zoho.nlp.datamodel.meta;

import com.zoho.nlp.datamodel.graph.DBGraphModel;
import com.zoho.nlp.datastructure.BidirectionalMap;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaMatchFinderModel;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.scalarIdentifier.datamodel.Datatype;

import java.util.List;
import java.util.Map;
import java.util.Set;

import opennlp.tools.dictionary.Dictionary;

/**
 * A data model the engine searches: a whole database (NLPDataBase) or one of its clusters
 * (NLPCluster), with the indexes computed when it is sealed.
 */
public interface DatabaseInterface {

    Map<Long, NLPCluster> getAllClusters();

    DBGraphModel getDBGraphModel();

    DBMetaMatchFinderModel getTableColumnMatchFinderModel();

    Set<IDHolder> getAllColumnIDs();

    Set<IDHolder> getBlackListedTableIDs();

    BidirectionalMap<String, IDHolder> getTblDBNameVSTblID();

    Map<ColumnType, List<IDHolder>> getColumnTypeWiseNLPIDMap();

    Map<Datatype, List<IDHolder>> getScalarTypeWiseNLPIDMap();

    Map<DefaultType, List<IDHolder>> getDefaultTypeWiseNLPIDMap();

    Dictionary getDimensionDictionary();

    Dictionary getMeasureDictionary();

    Dictionary getTableDictionary();

    Long getCreatedTime();

    void setConnectorInfo(Map<String, Map<String, Map<String, IDHolder>>> connectorInfo);

    void setConnectorPriority(Map<String, Double> connectorPriority);

    Double getConnectorPriority(String connectorName);

    /**
     * The arguments run from the innermost key to the outermost: column name, then table name,
     * then integration name.
     */
    IDHolder getIDHolderForIntegrationColumn(String integrationColumnName, String integrationTableName, String integrationName);
}
