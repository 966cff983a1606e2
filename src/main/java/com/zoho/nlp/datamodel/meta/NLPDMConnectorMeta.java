/*
 * Declares the abstract connector metadata lookups for a database cluster: connector names, each
 * connector's table names, each table's columns as String-keyed IDHolder maps, and per-connector
 * priority weights.
 */
package com.zoho.nlp.datamodel.meta;

import com.zoho.nlp.NLPRequestContext;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;

import java.util.Map;

public abstract class NLPDMConnectorMeta extends NLPRequestContext {

    public abstract String[] getConnectors(Long dbID, Long clusterID);

    public abstract String[] getTables(String connectorName, Long dbID, Long clusterID);

    public abstract Map<String, IDHolder> getColumns(String connectorName, Long dbID, Long clusterID, String tableName);

    public abstract Map<String, Double> getConnectorPriority(Long dbID, Long clusterID);
    
}
