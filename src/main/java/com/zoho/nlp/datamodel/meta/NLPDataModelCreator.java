/*
 * Builds the in-memory data model from the NLPDMMeta implementation that NLPUtil supplies.
 * getNLPDataBase fetches a database's cluster IDs and assembles each cluster through
 * getNLPCluster, which loads every table's columns, adds the tables to the cluster and then wires
 * the table relations. setConnectorInfo separately collects connector, table and column metadata
 * from NLPDMConnectorMeta into nested maps and passes them, with connector priorities, to a
 * DatabaseInterface. Each method catches any exception, logs it as severe, and returns null or
 * stops without its remaining calls.
 */
package com.zoho.nlp.datamodel.meta;

import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.util.NLPUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NLPDataModelCreator {
    private static final Logger LOGGER = Logger.getLogger(NLPDataModelCreator.class.getName());
    
    public static NLPDataBase getNLPDataBase(Long dbID) {
        try {
            NLPDMMeta nlpDataModel                          =           NLPUtil.getNLPDMMetaImpl();
            
            // If this lookup returns null, the loop throws and the whole result is null.
            Long[] clusterIDs                               =           nlpDataModel.getNLPClusterIDs(dbID);
            NLPDataBase nlpDataBase                         =           new NLPDataBase(dbID);
            
            for (Long clusterID : clusterIDs) {
                NLPCluster nlpCluster                       =           getNLPCluster(dbID, clusterID);
                // A cluster that failed to build is skipped, so the database can hold fewer
                // clusters than IDs returned.
                if (nlpCluster != null) {
                    nlpDataBase.addCluster(nlpCluster);
                }
            }
            
            return nlpDataBase;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while creating NLPDataBase", e);
        }
        return null;
    }
    
    public static NLPCluster getNLPCluster(Long dbID, Long clusterID) {
        try {
            NLPDMMeta nlpDataModel                          =           NLPUtil.getNLPDMMetaImpl();
                  
            NLPCluster nlpCluster                           =           new NLPCluster(clusterID);
            NLPTable[] nlpTables                            =           nlpDataModel.getNLPTables(dbID, clusterID);
            // Columns go in before addTable, since addNLPColumn drops columns once a table is
            // sealed, which its warning ties to joining a cluster.
            for (NLPTable nlpTable : nlpTables) {
                Long tableID                                =           nlpTable.getTableID();
                NLPColumn[] nlpColumns                      =           nlpDataModel.getNLPColumns(dbID, clusterID, tableID);
                for (NLPColumn nlpColumn : nlpColumns) {
                    nlpTable.addNLPColumn(nlpColumn);
                }
                nlpCluster.addTable(nlpTable);
            }
            // Relations are added by parent and child table and column IDs after every table of
            // the cluster is in place.
            NLPTableRelation[] nlpTableRelations            =           nlpDataModel.getNLPTableRelations(dbID, clusterID);
            for (NLPTableRelation nlpTableRelation : nlpTableRelations) {
                nlpCluster.addRelationShip(nlpTableRelation.getParentTableID(), nlpTableRelation.getParentColID(), nlpTableRelation.getChildTableID(), nlpTableRelation.getChildColID());
            }
            
            return nlpCluster;
        } catch (Exception e) {
            // A failure in any single table or relation drops the whole cluster.
            LOGGER.log(Level.SEVERE, "Exception occured while creating NLPCluster", e);
        }
        return null;
    }
    
    public static void setConnectorInfo(Long dbID, Long clusterID, DatabaseInterface databaseInterface){
        try {
            NLPDMConnectorMeta nLPDMConnectorMeta        =           NLPUtil.getNLPDMConnectorMetaImpl();
            
            // Nested as connector name to table name to the column map from getColumns.
            Map<String, Map<String, Map<String, IDHolder>>> connectorInfo = new HashMap<>();
            
            String[] connectorList                          =           nLPDMConnectorMeta.getConnectors(dbID, clusterID);
            Map<String, Double> connectorPriority           =           nLPDMConnectorMeta.getConnectorPriority(dbID, clusterID);
            
            for(String connectorName: connectorList){
                String[] tables                             =           nLPDMConnectorMeta.getTables(connectorName, dbID, clusterID);
                Map<String, Map<String, IDHolder>> tableVsColumnMap =   new HashMap<>();
                for(String tableName: tables) {
                    Map<String, IDHolder> columns           =           nLPDMConnectorMeta.getColumns(connectorName, dbID, clusterID, tableName);
                    tableVsColumnMap.put(tableName, columns);
                }
                // A repeated connector name replaces the earlier entry.
                connectorInfo.put(connectorName, tableVsColumnMap);
            }
            
            // Reached only when every lookup succeeded; setConnectorPriority runs only if
            // setConnectorInfo did not throw.
            databaseInterface.setConnectorInfo(connectorInfo);
            databaseInterface.setConnectorPriority(connectorPriority);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while setting connector info", e);
        }
    }
    
}
