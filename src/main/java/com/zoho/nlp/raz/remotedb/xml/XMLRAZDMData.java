/*
 * Reads sample column values from the demo data model XML file and serves them as ColumnData keyed
 * by IDHolder (cluster, table, column). The constructor opens the file as a stream. The first call
 * to either getSRLData overload parses it through getColumnDataFromXML and caches the result in
 * columnDataMap behind the isColumnDataPopulated flag, and later calls reuse that cache. Date
 * columns become DateColumnData holding a minimum and a maximum, and every other column becomes
 * StringColumnData holding its listed values. Per-column and query lookups return null, and
 * isSRLDataModified always answers FALSE.
 */
package com.zoho.nlp.raz.remotedb.xml;

import com.adventnet.iam.security.SecurityUtil;
import com.zoho.nlp.dataholder.Pair;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.datamodel.data.ColumnData;
import com.zoho.nlp.datamodel.data.DataQuery;
import com.zoho.nlp.datamodel.data.DateColumnData;
import com.zoho.nlp.datamodel.data.StringColumnData;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.raz.datamodel.data.RAZDMData;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLRAZDMData extends RAZDMData {

    private static final Logger LOGGER = Logger.getLogger(XMLRAZDMData.class.getName());

    /**
     * Cache filled by the first successful parse. Until then it is the empty map created here,
     * which is what callers get if parsing throws.
     */
    private HashMap<IDHolder, ColumnData> columnDataMap = new HashMap();
    
    /**
     * Set only after getColumnDataFromXML returns without throwing, so a failed parse leaves it
     * false and the next getSRLData call parses the same stream again.
     */
    private Boolean isColumnDataPopulated = Boolean.FALSE;
    
    /**
     * Opened once in the constructor and handed to the parser. It stays null if the file could not
     * be opened, and DocumentBuilder.parse then throws on the null stream, which is logged.
     */
    private InputStream is;
            
    public XMLRAZDMData()
    {
        // The path comes from DataModelUtil.getPathToDemoDataModel, and any failure while opening
        // it is logged rather than thrown, so construction does not fail.
        try {
              
            is = new FileInputStream(DataModelUtil.getPathToDemoDataModel());  
        } catch (Exception e) {  
            LOGGER.log(Level.SEVERE, "Error While Loading DataModel", e);
        }

        
    }
    
    @Override
    public Map<IDHolder, ColumnData> getSRLData(Long dbID) {
     
        // Only a call that finds the flag false does the parse, and an exception leaves
        // columnDataMap as it was and is only logged.
        if (isColumnDataPopulated == false) {
            try {
                columnDataMap = getColumnDataFromXML(dbID, is);
                isColumnDataPopulated = Boolean.TRUE;
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }
        }
        // Returns the cached map itself, not a copy, so every caller shares the same instance.
        return columnDataMap;
    }

    @Override
    public Boolean isSRLDataModified(Long createdTime, Long dbID) {
        // Always FALSE for any time or database, so the cached data is never treated as stale.
        return Boolean.FALSE;
    }

    @Override
    public ColumnData getColumnData(Long dbID, IDHolder colID) {
        // Returns null for every column; values are available only through getSRLData.
        return null;
    }

    /**
     * Method to get All Column Data in A particular Cluster,
     * loading the data model from the XML file on first use.
     * @param dbID
     * @param clusterID
     * @return 
     */
    @Override
    public Map<IDHolder, ColumnData> getSRLData(Long dbID, Long clusterID) {
        
        if (isColumnDataPopulated == false) {
            try {
                columnDataMap = getColumnDataFromXML(dbID, is);
                isColumnDataPopulated = Boolean.TRUE;
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }
        }
        
        //fliter clusterlevel data
        HashMap<IDHolder, ColumnData> clusterLevelcolumnDataMap = new HashMap();
        // Copies into a new map only the entries whose IDHolder cluster ID equals clusterID. For
        // example, with entries in clusters 1 and 2, asking for 2 returns just the cluster 2
        // entries, and a cluster ID that matches none gives an empty map.
        for (Map.Entry<IDHolder, ColumnData> entry : columnDataMap.entrySet())
        {
            IDHolder key = entry.getKey();
            ColumnData val = entry.getValue();
            if (key.getClusterID().equals(clusterID))
            {
                clusterLevelcolumnDataMap.put(key, val);
            }
        }
        return clusterLevelcolumnDataMap;
    }

    
    /**Query based lookup is not supported by the XML data model, always returns null.
     * 
     * @param dataQuery
     * @param dbID
     * @return 
     */
    @Override
    public Map<IDHolder, StringColumnData> getColumnData(DataQuery dataQuery,Long dbID)
    {
         return null;
    }
    
    /**Query based lookup is not supported by the XML data model, always returns null.
    * @param dataQuery
    * @param dbID
    * @param clusterID
    * @return 
    */
    @Override
    public Map<IDHolder, StringColumnData> getColumnDta(DataQuery dataQuery, Long dbID, Long clusterID) 
    { 
         
        return null;     
    }

    /**
     * Walks the root's element children as clusters, their element children as tables, and those
     * tables' element children as columns, putting one entry per column into the map; dbId is not
     * read. Parse errors and non-numeric IDs propagate as exceptions and end the whole load.
     */
    public static HashMap<IDHolder, ColumnData> getColumnDataFromXML(Long dbId, InputStream dataModelFile) throws Exception {

        HashMap<IDHolder, ColumnData> columnDataMap = new HashMap();
        DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
        Document document = builder.parse(dataModelFile);
        Element dataModelElement = document.getDocumentElement();
        // IDs absent from the XML fall back to this value, which is never changed here, so every
        // table or column without an ID attribute is keyed with 0.
        Long defaultID = 0L;
        if (dataModelElement != null) {
            NodeList clusterNodesArr = dataModelElement.getChildNodes(); // ----Cluster
            Integer clusterCount = clusterNodesArr.getLength();
            for (int cluster = 0; cluster < clusterCount; cluster++) {
                Node clusterNode = clusterNodesArr.item(cluster);
                if (clusterNode.getNodeType() == Node.ELEMENT_NODE) {
                    HashMap<String, HashSet<Long>> parentIds = new HashMap();
                    Element clusterElement = (Element) clusterNode;
                    Long clusterID = 0L;
                    // A cluster without CLUSTER_ID is keyed as cluster 0, and a non-numeric value
                    // makes Long.parseLong throw and aborts the load.
                    if (clusterElement.hasAttribute(XMLRAZDMConstants.CLUSTER_ID)) {
                        clusterID = Long.parseLong(clusterElement.getAttribute(XMLRAZDMConstants.CLUSTER_ID));
                    }
                    NodeList tableNodesArr = clusterNode.getChildNodes(); // ----TABLES
                    for (int i = 0; i < tableNodesArr.getLength(); i++) {
                        Node tableNode = tableNodesArr.item(i);
                        if (tableNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element tableElement = (Element) tableNode;
                            // DOM getAttribute gives an empty string when TABLE_TYPE is absent, so
                            // such tables fail the TABLE check below and are skipped.
                            String tableType = tableElement.getAttribute(XMLRAZDMConstants.TABLE_TYPE);
                            Long tableId = defaultID;
                            if (tableElement.hasAttribute(XMLRAZDMConstants.TABLE_ID)) {
                                tableId = Long.parseLong(tableElement.getAttribute(XMLRAZDMConstants.TABLE_ID));
                            }
                            // Only elements whose TABLE_TYPE is exactly TABLE, case included,
                            // contribute columns; any other type is passed over.
                            if (tableType.equals("TABLE")) {
                                NodeList columnNodeArr = tableElement.getChildNodes(); // ----COLUMNS
                                for (int j = 0; j < columnNodeArr.getLength(); j++) {
                                    Node columnNode = columnNodeArr.item(j);
                                    if (columnNode.getNodeType() == Node.ELEMENT_NODE) {
                                        Element columnElement = (Element) columnNode;
                                        Long columnId = defaultID;
                                        if (columnElement.hasAttribute(XMLRAZDMConstants.COLUMN_ID)) {
                                            columnId = Long.parseLong(columnElement.getAttribute(XMLRAZDMConstants.COLUMN_ID));
                                        }
                                        String dateFormat=null;
                                        if (columnElement.hasAttribute(XMLRAZDMConstants.DATE_FORMAT)) {
                                           dateFormat = columnElement.getAttribute(XMLRAZDMConstants.DATE_FORMAT);
                                        }
                                        ColumnType columnType = XMLRAZDMUtil.getColumnType(columnElement.getAttribute(XMLRAZDMConstants.COLUMN_TYPE));
                                        ArrayList<String> columnDataArr = new ArrayList();
                                        // getElementsByTagName matches data elements at any depth
                                        // under the column, not only direct children, and each
                                        // data element's element children supply one value apiece,
                                        // in document order.
                                        NodeList dataNodeArr = columnElement.getElementsByTagName(XMLRAZDMConstants.ELEMENT_DATA);
                                        for (int k = 0; k < dataNodeArr.getLength(); k++) {
                                            Node dataNode = dataNodeArr.item(k);
                                            if (dataNode.getNodeType() == Node.ELEMENT_NODE) {
                                                Element dataElement = (Element) dataNode;
                                                NodeList dataValArr = dataElement.getChildNodes(); // ----DATA
                                                for (int l = 0; l < dataValArr.getLength(); l++) {
                                                    Node dataValNode = dataValArr.item(l);
                                                    if (dataValNode.getNodeType() == Node.ELEMENT_NODE) {
                                                        Element dataValElement = (Element) dataValNode;
                                                        // Text is kept untrimmed here; getMinAndMaxDateVal
                                                        // trims date values itself.
                                                        String data = dataValElement.getTextContent();
                                                        columnDataArr.add(data);
                                                    }
                                                }
                                            }
                                        }
                                        // The key combines cluster, table and column IDs, so two
                                        // columns with the same three IDs overwrite each other and
                                        // the later one in the file wins.
                                        IDHolder idHolder = new IDHolder(clusterID,tableId,columnId);
                                        ColumnData columDataObj = null;
                                        // A DATE column with exactly two values, such as 100 and
                                        // 200, becomes DateColumnData(100, 200). With any other
                                        // count, columDataObj stays null and that null is still
                                        // stored under its key.
                                        if (columnType == ColumnType.DATE)
                                        {
                                             Pair<Long, Long> minAndMaxDate = getMinAndMaxDateVal(columnDataArr,dateFormat);
                                             if (minAndMaxDate != null)
                                             {
                                                 columDataObj = new DateColumnData(minAndMaxDate.getFirst(),minAndMaxDate.getSecond());
                                             }
                                        }
                                        else
                                        {
                                              // Every non-DATE column hands over its values as a
                                              // String array in document order.
                                              columDataObj = new StringColumnData();
                                              ((StringColumnData)columDataObj).setDistinctData(columnDataArr.toArray(new String[columnDataArr.size()]));
                                        }
                                        columnDataMap.put(idHolder,columDataObj);
                                    }
                                }
                            }
                        }
                    }
                        
                }
            }
            
        }
        return columnDataMap;
    }
       // Date columns hold exactly two values: the min and max as epoch numbers
       private static Pair<Long, Long> getMinAndMaxDateVal(ArrayList<String> columnDataArr,String dateFormat) {
            // Takes the first value as the minimum and the second as the maximum without comparing
            // them. Both are trimmed and parsed as longs, so " 5 " and "9" give (5, 9), while a
            // non-numeric value throws NumberFormatException up to the caller.
            if (columnDataArr.size() == 2)
            {
                                        String min = columnDataArr.get(0);
                                        String max = columnDataArr.get(1);
                            long minDateVal = Long.parseLong(min.trim());
                            long maxDateVal = Long.parseLong(max.trim());
                
                          Pair<Long, Long> minAndMaxDate = new Pair(minDateVal, maxDateVal);    
                          return minAndMaxDate;
                
            }
            // Any count other than two, including none, yields null.
            return null;
    }

}
