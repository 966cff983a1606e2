/*
 * Builds the NLP metadata (clusters, their tables, columns and table relations) from the demo data
 * model XML file and answers lookups from it. The constructor opens the file as a stream.
 * Whichever getter runs first, isDBMetaModified included, parses it once through loadDBFromXML
 * into clusterIDVSClusterMap and sets nlpDBCreated, and all later calls read that map. Tables
 * carrying PARENT_ID are collected per cluster while parsing and handed to
 * XMLRAZDMUtil.updateRelationShipDetails, and getNLPTableRelations later converts the cluster's
 * relation data into NLPTableRelation objects. Unknown cluster or table IDs give empty arrays
 * rather than null.
 */
package com.zoho.nlp.raz.remotedb.xml;

import com.adventnet.iam.security.SecurityUtil;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.datamodel.graph.DBRelMetaData;
import com.zoho.nlp.datamodel.meta.ColumnPriority;
import com.zoho.nlp.datamodel.meta.ColumnProperty;
import com.zoho.nlp.datamodel.meta.NLPCluster;
import com.zoho.nlp.datamodel.meta.NLPColumn;
import com.zoho.nlp.datamodel.meta.NLPTable;
import com.zoho.nlp.datamodel.meta.NLPTableRelation;
import com.zoho.nlp.datamodel.meta.TableDefaultColumns;
import com.zoho.nlp.datamodel.meta.TablePriority;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.raz.datamodel.meta.RAZDMMeta;
import com.zoho.nlp.raz.datamodel.meta.RAZDefaultType;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLRAZDMMeta extends RAZDMMeta {

    /**
     * Maps cluster ID to cluster and is replaced as a whole by a successful load. It stays empty
     * until then, so every getter returns empty arrays if loading fails.
     */
    private Map<Long, NLPCluster> clusterIDVSClusterMap;

    /**
     * Set to TRUE only after loadDBFromXML returns normally. While it is FALSE, each getter
     * attempts the load before answering.
     */
    private Boolean nlpDBCreated = Boolean.FALSE;

    private static final Logger LOGGER = Logger.getLogger(XMLRAZDMMeta.class.getName());
    
    /**
     * Opened in the constructor and consumed by the first parse. It is null if opening failed, in
     * which case the load throws and the error is logged.
     */
    private InputStream is;
    
    /**
     * Any exception while opening the file is caught and logged here, so a missing file shows up
     * later as empty lookup results rather than at construction.
     */
    public XMLRAZDMMeta() throws FileNotFoundException {
        clusterIDVSClusterMap = new HashMap();
        try
        {
          is = new FileInputStream(DataModelUtil.getPathToDemoDataModel());
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "DataModel Failed to Load", e);
        }
    }

    @Override
    public Long[] getNLPClusterIDs(Long dbID) {
        // Objects.equals keeps the check null-safe on the boxed flag. The same load block opens
        // each getter, so no call order is required.
        if (Objects.equals(nlpDBCreated, Boolean.FALSE)) {
            try {
                clusterIDVSClusterMap = loadDBFromXML(dbID, is);
                nlpDBCreated = Boolean.TRUE;
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception While getting Cluster IDS", ex);
            }
        }
        // The order of the returned IDs follows HashMap key iteration, not the order of clusters
        // in the file.
        Set<Long> clusterIdSet = clusterIDVSClusterMap.keySet();
        return clusterIdSet.toArray(new Long[clusterIdSet.size()]);
    }

    @Override
    public NLPTable[] getNLPTables(Long dbID, Long clusterID) {
        if (Objects.equals(nlpDBCreated, Boolean.FALSE)) {
            try {
                clusterIDVSClusterMap = loadDBFromXML(dbID, is);
                nlpDBCreated = Boolean.TRUE;
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception While getting NLP Tables", ex);
            }
        }
        List<NLPTable> nlpTables = new ArrayList<>();
        // A cluster ID not present gives an empty array; otherwise the tables come from the
        // cluster's table map in that map's iteration order.
        if (clusterIDVSClusterMap.containsKey(clusterID)) {
            NLPCluster nlpCluster = clusterIDVSClusterMap.get(clusterID);
            nlpTables.addAll(nlpCluster.getAllTables().values());
        }
        return nlpTables.toArray(new NLPTable[nlpTables.size()]);
    }

    @Override
    public NLPColumn[] getNLPColumns(Long dbID, Long clusterID, Long tableID) {
        if (Objects.equals(nlpDBCreated, Boolean.FALSE)) {
            try {
                clusterIDVSClusterMap = loadDBFromXML(dbID, is);
                nlpDBCreated = Boolean.TRUE;
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception While getting NLPColumn", ex);
            }
        }
        List<NLPColumn> nlpColumns = new ArrayList<>();
        if (clusterIDVSClusterMap.containsKey(clusterID)) {
            NLPCluster nlpCluster = clusterIDVSClusterMap.get(clusterID);
            // getTable may yield null for an unknown tableID, and that case gives an empty array.
            NLPTable nlpTable = nlpCluster.getTable(tableID);
            if (nlpTable != null) {
                nlpColumns.addAll(nlpTable.getAllColumnDetails().values());
            }
        }
        return nlpColumns.toArray(new NLPColumn[nlpColumns.size()]);
    }

    @Override
    public NLPTableRelation[] getNLPTableRelations(Long dbID, Long clusterID) {
        if (Objects.equals(nlpDBCreated, Boolean.FALSE)) {
            try {
                clusterIDVSClusterMap = loadDBFromXML(dbID, is);
                nlpDBCreated = Boolean.TRUE;
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception While getting NLP Table Relationships", ex);
            }
        }
        List<NLPTableRelation> relations = new ArrayList<>();
        if (clusterIDVSClusterMap.containsKey(clusterID)) {
            NLPCluster nlpCluster = clusterIDVSClusterMap.get(clusterID);
            // Each DBRelMetaData is flattened into plain IDs, passed as parent table, parent
            // column, child table, then child column.
            for (DBRelMetaData rel : nlpCluster.getRelMetaData()) {
                NLPTableRelation tempRelation = new NLPTableRelation(rel.getParentTblID().getTableID(), rel.getParentColID().getColumnID(), rel.getChildTblID().getTableID(), rel.getChildColID().getColumnID());
                relations.add(tempRelation);
            }
        }
        return relations.toArray(new NLPTableRelation[relations.size()]);
    }

    @Override
    public Boolean isDBMetaModified(Long createdTime, Long dbID) {
          // Triggers the load like the getters do, but always answers FALSE, so the loaded
          // metadata is never reloaded.
          if (Objects.equals(nlpDBCreated, Boolean.FALSE)) {
            try {
                clusterIDVSClusterMap = loadDBFromXML(dbID, is);
                nlpDBCreated = Boolean.TRUE;
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }
        }
        return Boolean.FALSE;
    }

    
    /**
     * Walks the root's element children as clusters, their element children as tables, and the
     * tables' element children as columns, building one NLPCluster per cluster with its NLPTables
     * and NLPColumns; dbId is not read. Relations are resolved per cluster only after all its
     * tables are added. A non-numeric ID, usage count or default-column attribute throws and
     * aborts the whole load.
     */
    private Map<Long, NLPCluster> loadDBFromXML(Long dbId, InputStream dataModelFile) throws Exception {

        Map<Long, NLPCluster> clusterIDVSClusterMap = new HashMap();
        DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
        Document document = builder.parse(dataModelFile);
        Element dataModelElement = document.getDocumentElement();
        // Fallback ID for tables and columns lacking an ID attribute. It is shared across all
        // clusters and goes up by one after each column and again after each finished table,
        // whether or not an ID attribute was present. For example, with no ID attributes, the
        // first table gets 0, its two columns get 0 and 1, and the next table gets 3.
        Long defaultID = 0L;
        if (dataModelElement != null) {
            NodeList clusterNodesArr = dataModelElement.getChildNodes(); // ----Cluster
            Integer clusterCount = clusterNodesArr.getLength();
            for (int cluster = 0; cluster < clusterCount; cluster++) {
                Node clusterNode = clusterNodesArr.item(cluster);
                if (clusterNode.getNodeType() == Node.ELEMENT_NODE) {
                    // Collects the PARENT_ID text that XMLRAZDMUtil.addToParentMap records against
                    // each table ID. It is created anew for each cluster, so only that cluster's
                    // tables feed its relations.
                    HashMap<Long, HashMap<String, HashSet<Long>>> parentIdsMap = new HashMap();
                    Element clusterElement = (Element) clusterNode;
                    Long clusterID = 0L;
                    if (clusterElement.hasAttribute(XMLRAZDMConstants.CLUSTER_ID)) {
                        clusterID = Long.parseLong(clusterElement.getAttribute(XMLRAZDMConstants.CLUSTER_ID));
                    }
                    NodeList tableNodesArr = clusterNode.getChildNodes(); // ----TABLES
                    NLPCluster nlpCluster = new NLPCluster(clusterID);
                    for (int i = 0; i < tableNodesArr.getLength(); i++) {
                        Node tableNode = tableNodesArr.item(i);
                        if (tableNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element tableElement = (Element) tableNode;
                            // DOM getAttribute returns an empty string rather than null when
                            // TABLE_NAME is absent.
                            String tableName = tableElement.getAttribute(XMLRAZDMConstants.TABLE_NAME);
                            String tableType = tableElement.getAttribute(XMLRAZDMConstants.TABLE_TYPE);
                            Long tableId = defaultID;
                            if (tableElement.hasAttribute(XMLRAZDMConstants.TABLE_ID)) {
                                tableId = Long.parseLong(tableElement.getAttribute(XMLRAZDMConstants.TABLE_ID));
                            }
                            // Recorded before the TABLE type check, so parent links are kept for
                            // every table element whatever its TABLE_TYPE, although only TABLE
                            // elements become NLPTables.
                            if (tableElement.hasAttribute(XMLRAZDMConstants.PARENT_ID)) {
                                String parentIdsKey = tableElement.getAttribute(XMLRAZDMConstants.PARENT_ID);
                                XMLRAZDMUtil.addToParentMap(parentIdsMap, tableId, parentIdsKey);
                            }
                            // Elements of any other TABLE_TYPE, or with none, add no table to the
                            // cluster.
                            if (tableType.equals("TABLE")) {
                                NodeList columnNodeArr = tableElement.getChildNodes(); // ----COLUMNS
                                // A blacklisted table is built as not needed for Zia, which is how the
                                // data model index leaves it out.
                                NLPTable nlpTable = new NLPTable(tableId, tableName, new HashSet(), TablePriority.DEFAULT, !Boolean.parseBoolean(tableElement.getAttribute(XMLRAZDMConstants.IS_BLACKLISTED)), null);
                                for (int j = 0; j < columnNodeArr.getLength(); j++) {
                                    Node columnNode = columnNodeArr.item(j);
                                    if (columnNode.getNodeType() == Node.ELEMENT_NODE) {
                                        Element columnElement = (Element) columnNode;
                                        String columnName = columnElement.getAttribute(XMLRAZDMConstants.COLUMN_NAME);
                                        Long columnId = defaultID;
                                        if (columnElement.hasAttribute(XMLRAZDMConstants.COLUMN_ID)) {
                                            columnId = Long.parseLong(columnElement.getAttribute(XMLRAZDMConstants.COLUMN_ID));
                                        }
                                        ColumnType columnType = XMLRAZDMUtil.getColumnType(columnElement.getAttribute(XMLRAZDMConstants.COLUMN_TYPE));
                                        ArrayList<String> synonymsArr = new ArrayList();
                                        Long parentId = null;
                                        if (columnElement.hasAttribute(XMLRAZDMConstants.PARENT_ID)) {
                                            parentId = Long.parseLong(columnElement.getAttribute(XMLRAZDMConstants.PARENT_ID));
                                        }
                                        // Columns without PROPERTY default to NO_PROPERTY;
                                        // otherwise XMLRAZDMUtil.getColumnProperty maps the text.
                                        ColumnProperty property = ColumnProperty.NO_PROPERTY;
                                        if (columnElement.hasAttribute(XMLRAZDMConstants.COLUMN_PROPERTY)) {
                                            property = XMLRAZDMUtil.getColumnProperty(columnElement.getAttribute(XMLRAZDMConstants.COLUMN_PROPERTY));
                                        }
                                        // Synonyms sit under configurations, then synonyms, then
                                        // one element per synonym, and both tag lookups match at
                                        // any depth. Each synonym is trimmed, so entries " sales "
                                        // and "sales" end up as the single synonym "sales" once
                                        // put in the HashSet below.
                                        NodeList configurationsNodeArr = columnElement.getElementsByTagName(XMLRAZDMConstants.ELEMENT_CONFIGURATIONS);
                                        for (int k = 0; k < configurationsNodeArr.getLength(); k++) {
                                            Node configurationsNode = configurationsNodeArr.item(k);
                                            if (configurationsNode.getNodeType() == Node.ELEMENT_NODE) {
                                                Element configurationsElement = (Element) configurationsNode;
                                                NodeList synonymConfigurationNodeArr = configurationsElement.getElementsByTagName(XMLRAZDMConstants.ELEMENT_SYNONYMS);
                                                for (int l = 0; l < synonymConfigurationNodeArr.getLength(); l++) {
                                                    Node synonymsNode = synonymConfigurationNodeArr.item(l);
                                                    if (synonymsNode.getNodeType() == Node.ELEMENT_NODE) {
                                                        Element synonymsElement = (Element) synonymsNode;
                                                        NodeList dataNodeArr = synonymsElement.getChildNodes(); // ----DATA
                                                        for (int m = 0; m < dataNodeArr.getLength(); m++) {
                                                            Node dataNode = dataNodeArr.item(m);
                                                            if (dataNode.getNodeType() == Node.ELEMENT_NODE) {
                                                                Element dataElement = (Element) dataNode;
                                                                String data = dataElement.getTextContent();
                                                                synonymsArr.add(data.trim());
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // The column's usage count, 0 when the attribute is absent.
                                        int columnUsageCount = 0;
                                        if (columnElement.hasAttribute(XMLRAZDMConstants.USAGE_COUNT)) {
                                            columnUsageCount = Integer.parseInt(columnElement.getAttribute(XMLRAZDMConstants.USAGE_COUNT));
                                        }
                                        // The synonym list becomes a HashSet, which drops
                                        // duplicates, and the usage count read above is passed in
                                        // with DEFAULT priority.
                                        NLPColumn nlpColumn = new NLPColumn(columnId, columnName, columnType, property, null, new HashSet(synonymsArr), columnUsageCount, null, null, ColumnPriority.DEFAULT);
                                        nlpTable.addNLPColumn(nlpColumn);
                                        defaultID++;
                                    }
                                }
                                // Default columns, favourite and usage values are attached to the
                                // table built above, which read the blacklist when it was built; a
                                // default column ID that names none of its columns is left out.
                                Long defaultMeasure = null;
                                if (tableElement.hasAttribute(XMLRAZDMConstants.DEFAULT_MEASURE)) {
                                    defaultMeasure = Long.parseLong(tableElement.getAttribute(XMLRAZDMConstants.DEFAULT_MEASURE));
                                    if (nlpTable.getColumn(defaultMeasure) != null) {
                                        nlpTable.getDefaultTypeVSNLPColMap().put(RAZDefaultType.MEASURE, nlpTable.getColumn(defaultMeasure));
                                    }
                                }
                                Long defaultDimension = null;
                                if (tableElement.hasAttribute(XMLRAZDMConstants.DEFAULT_DIMENSION)) {
                                    defaultDimension = Long.parseLong(tableElement.getAttribute(XMLRAZDMConstants.DEFAULT_DIMENSION));
                                    if (nlpTable.getColumn(defaultDimension) != null) {
                                        nlpTable.getDefaultTypeVSNLPColMap().put(RAZDefaultType.DIMENSION, nlpTable.getColumn(defaultDimension));
                                    }
                                }
                                Long defaultDate = null;
                                if (tableElement.hasAttribute(XMLRAZDMConstants.DEFAULT_DATE)) {
                                    defaultDate = Long.parseLong(tableElement.getAttribute(XMLRAZDMConstants.DEFAULT_DATE));
                                    if (nlpTable.getColumn(defaultDate) != null) {
                                        nlpTable.getDefaultTypeVSNLPColMap().put(RAZDefaultType.DATE, nlpTable.getColumn(defaultDate));
                                    }
                                }
                                TableDefaultColumns tableDefaultColumns = new TableDefaultColumns(defaultDimension, defaultMeasure, defaultDate);
                                // IS_FAVOURITE is read with Boolean.parseBoolean, so only "true"
                                // in any letter case counts, and absent or other text means false.
                                // The result is applied through updateColumnFavouriteStatus after
                                // all columns are added.
                                boolean isFavourite = Boolean.FALSE;
                                if (tableElement.hasAttribute(XMLRAZDMConstants.IS_FAVOURITE)) {
                                    isFavourite = Boolean.parseBoolean(tableElement.getAttribute(XMLRAZDMConstants.IS_FAVOURITE));
                                }
                                nlpTable.updateColumnFavouriteStatus(isFavourite);
                                boolean isBlackListed = Boolean.FALSE;
                                if (tableElement.hasAttribute(XMLRAZDMConstants.IS_BLACKLISTED)) {
                                    isBlackListed = Boolean.parseBoolean(tableElement.getAttribute(XMLRAZDMConstants.IS_BLACKLISTED));
                                }
                                // Table usage count defaults to 0, and a non-integer value throws
                                // NumberFormatException and aborts the load.
                                int tableUsageCount = 0;
                                if (tableElement.hasAttribute(XMLRAZDMConstants.USAGE_COUNT)) {
                                    tableUsageCount = Integer.parseInt(tableElement.getAttribute(XMLRAZDMConstants.USAGE_COUNT));
                                }
                                nlpTable.updateUsageCount(tableUsageCount);
                                // Advances the fallback ID once per finished table, on top of the
                                // per-column steps.
                                defaultID++;
                                // The table is added only after its columns, defaults, favourite
                                // status and usage count are set.
                                nlpCluster.addTable(nlpTable);
                            }
                        }
                    }
                    // Called once per cluster after all its tables are added, passing the
                    // PARENT_ID data gathered above together with the finished cluster.
                    XMLRAZDMUtil.updateRelationShipDetails(nlpCluster, parentIdsMap);
                    // A repeated CLUSTER_ID replaces the earlier cluster in the returned map.
                    clusterIDVSClusterMap.put(clusterID, nlpCluster);
                }
            }
        }
        return clusterIDVSClusterMap;
    }
}
