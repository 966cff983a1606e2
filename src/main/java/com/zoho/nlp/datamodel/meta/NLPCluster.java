/*
 * Holds the tables of one cluster and the parent/child links between them, and computes the
 * cluster's derived index data when sealed. Tables and links are added through addTable,
 * addParentTable, addChildTable and the two addRelationShip forms, while the isClusterSealed flag
 * is false. sealCluster sets that flag, then fills the inherited index and dbGraphModel through
 * NLPDataModelUtil and records how long that took. After sealing, every add method logs a warning
 * and returns false, while the dictionary and column-ID getters read from the computed index. The
 * four-argument addRelationShip also records DBRelMetaData join details, which getRelMetaData and
 * getClonedRelMetaData expose.
 */
package com.zoho.nlp.datamodel.meta;

import com.zoho.nlp.datamodel.NLPDataModelUtil;
import com.zoho.nlp.datamodel.graph.DBGraphModel;
import com.zoho.nlp.datamodel.graph.DBRelMetaData;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.util.NLPUtil;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.dictionary.Dictionary;

public class NLPCluster extends AbstractDatabase implements Serializable {

  private final Long clusterID;
  private final Map<Long, NLPTable> tables;
  /**
   * Starts false and is set only by sealCluster; each add method checks it first and returns false
   * without changes once it is true.
   */
  private Boolean isClusterSealed;
  /**
   * Milliseconds spent in sealCluster on populating computed data and, if enabled, building the
   * graph model; null until the cluster is sealed.
   */
  private Long timeToCompute;
  /**
   * Running total raised only by addTable, so tables put in through addParentTable or
   * addChildTable are not counted here.
   */
  private long nlpTablesMem;
  /*
   * This variable will store the logical relationship Map by giving the mapping info to compute the join.
   */
  private Set<DBRelMetaData> dbRelMetaDataSet;
  private Object additionalProperties;

  private static final Logger LOGGER = Logger.getLogger(NLPCluster.class.getName());

  public NLPCluster(Long clusterID) {
    this(clusterID, null);
  }

  public NLPCluster(Long clusterID, Object additionalProperties) {
    this.clusterID = clusterID;
    this.tables = new HashMap<>();
    isClusterSealed = Boolean.FALSE;
    dbRelMetaDataSet = new LinkedHashSet<>();
    this.additionalProperties = additionalProperties;
  }

  public Boolean addTable(NLPTable nlpTable) {
    if (isClusterSealed) {
      LOGGER.log(Level.WARNING, "Sorry, the cluster is sealed when added to a database or if sealed manually. Please use update methods or restore cluster for updates");
      return Boolean.FALSE;
    }
    // The table ID is the map key.
    tables.put(nlpTable.getTableID(), nlpTable);
    /* approximate per-table overhead (object header and map entry references) plus the table's own memory */
    if (nlpTable != null) {
      // Adds a fixed 32 bytes per table; for example, a table whose getMem is 1000 raises the
      // total by 1032.
      nlpTablesMem = nlpTablesMem + 24 + 4 + 4 + nlpTable.getMem();
    }
    return true;
  }

  /**
   * Links two tables already in the cluster and records how to join them. Each table and column
   * name falls back from the DB name to the logical name when the DB name is null. If either table
   * ID is absent, nothing changes and false is returned.
   */
  public Boolean addRelationShip(Long parentTableID, Long parentColID, Long childTableID, Long childColID) {
    if (isClusterSealed) {
      LOGGER.log(Level.WARNING, "Sorry, the cluster is sealed when added to a database or if sealed manually. Please use update methods or restore cluster for updates");
      return Boolean.FALSE;
    }
    if (tables.containsKey(parentTableID) && tables.containsKey(childTableID)) {
      NLPTable parentTable = tables.get(parentTableID);
      String parentDBTableName = parentTable.getDBTableName();
      if (parentDBTableName == null) {
        parentDBTableName = parentTable.getTableName();
      }
      // Table-level holders carry a null column ID, while the join-column holders below carry the
      // column ID.
      IDHolder parentTableIDHolder = new IDHolder(clusterID, parentTableID, null);
      NLPTable childTable = tables.get(childTableID);
      String childDBTableName = childTable.getDBTableName();
      if (childDBTableName == null) {
        childDBTableName = childTable.getTableName();
      }
      IDHolder childTableIDHolder = new IDHolder(clusterID, childTableID, null);

      NLPColumn parentNLPColumn = parentTable.getColumn(parentColID);
      IDHolder parentJoinColIDHolder = new IDHolder(clusterID, parentTableID, parentColID);
      String parentJoinDBColName = parentNLPColumn.getDBColName();
      if (parentJoinDBColName == null) {
        parentJoinDBColName = parentNLPColumn.getColumnName();
      }

      NLPColumn childNLPColumn = childTable.getColumn(childColID);
      IDHolder childJoinColIDHolder = new IDHolder(clusterID, childTableID, childColID);
      String childJoinDBColName = childNLPColumn.getDBColName();
      if (childJoinDBColName == null) {
        childJoinDBColName = childNLPColumn.getColumnName();
      }

      DBRelMetaData dbRelMetaData = new DBRelMetaData(parentTableIDHolder, parentDBTableName, childTableIDHolder, childDBTableName, parentJoinColIDHolder, parentJoinDBColName, childJoinColIDHolder, childJoinDBColName);
      // LinkedHashSet keeps relationships in the order they were added.
      dbRelMetaDataSet.add(dbRelMetaData);

      // The link is set on both sides so that each table can reach the other.
      childTable.addParentTable(parentTable);
      parentTable.addChildTable(childTable);
      return Boolean.TRUE;
    }
    LOGGER.log(Level.INFO, "Missing parent and/or child Table. Try addParentTable() or addChildTable()");
    return Boolean.FALSE;
  }

  /**
   * Adds a new table as parent to an existing table.<br>
   * Note: use {@link #addRelationShip(Long, Long)} to link existing tables
   *
   * @param parentTable
   * @param childTableID
   * @return true if added successfully.
   */

  public Boolean addParentTable(NLPTable parentTable, Long childTableID) {
    if (isClusterSealed) {
      LOGGER.log(Level.WARNING, "Sorry, the cluster is sealed when added to a database or if sealed manually. Please use update methods or restore cluster for updates");
      return Boolean.FALSE;
    }
    Long parentTableID = parentTable.getTableID();
    if (tables.containsKey(childTableID) == Boolean.FALSE) {
      LOGGER.log(Level.SEVERE, "Unable to add parent to a non-existant child table");
      return Boolean.FALSE;
    }
    if (tables.containsKey(parentTableID)) {
      LOGGER.log(Level.INFO, "Parent Table is already present. Please use addChildTable() if child table is new or use addRelationShip() for existing tables");
      return Boolean.FALSE;
    }
    tables.put(parentTableID, parentTable);
    parentTable.sealTable();
    return addRelationShip(parentTableID, childTableID);
  }

  /**
   * Adds a single table as child to an existing table.<br>
   * Note: Use {@link #addRelationShip(Long, Long)} to link existing tables
   *
   * @param childTable
   * @param parentTableID
   * @return true if added successfully
   */

  public Boolean addChildTable(NLPTable childTable, Long parentTableID) {
    if (isClusterSealed) {
      LOGGER.log(Level.WARNING, "Sorry, the cluster is sealed when added to a database or if sealed manually. Please use update methods or restore cluster for updates");
      return Boolean.FALSE;
    }
    Long childTableID = childTable.getTableID();
    if (tables.containsKey(parentTableID) == Boolean.FALSE) {
      LOGGER.log(Level.SEVERE, "Unable to add child to a non-existant parent table");
      return Boolean.FALSE;
    }
    if (tables.containsKey(childTableID)) {
      LOGGER.log(Level.INFO, "Child Table is already present. Please use addParentTable() if parent table is new or use addRelationShip() for existing tables");
      return Boolean.FALSE;
    }
    tables.put(childTableID, childTable);
    childTable.sealTable();
    return addRelationShip(parentTableID, childTableID);
  }

  /**
   * Establishes relationship between two exising tables.
   *
   * @param parentTableID
   * @param childTableID
   * @return true if both tables exist and were linked
   */
  public Boolean addRelationShip(Long parentTableID, Long childTableID) {
    if (isClusterSealed) {
      LOGGER.log(Level.WARNING, "Sorry, the cluster is sealed when added to a database or if sealed manually. Please use update methods or restore cluster for updates");
      return Boolean.FALSE;
    }
    if (tables.containsKey(parentTableID) && tables.containsKey(childTableID)) {
      NLPTable parentTable = tables.get(parentTableID);
      NLPTable childTable = tables.get(childTableID);
      childTable.addParentTable(parentTable);
      parentTable.addChildTable(childTable);
      return Boolean.TRUE;
    }
    LOGGER.log(Level.INFO, "Missing parent and/or child Table. Try addParentTable() or addChildTable()");
    return Boolean.FALSE;
  }

  public void sealCluster() {
    // The flag is set before any computation runs, so the cluster stays sealed even if populating
    // the computed data throws.
    isClusterSealed = true;
    Long time = System.currentTimeMillis();
    NLPDataModelUtil.populateComputedData(index, this, dbGraphModel);
    if (NLPUtil.canCreateDBGraphModel()) {
      // Graph building is skipped unless NLPUtil allows it, in which case dbGraphModel holds only
      // what populateComputedData put there.
      dbGraphModel.createDBGraphModel();
    }
    timeToCompute = System.currentTimeMillis() - time;
  }

  public Long getClusterID() {
    return clusterID;
  }

  /**
   * Returns the internal map itself, so changes made through it skip the seal check.
   */
  public Map<Long, NLPTable> getAllTables() {
    return tables;
  }

  public NLPTable getTable(Long tableID) {
    if (tables.containsKey(tableID)) {
      return tables.get(tableID);
    }
    LOGGER.log(Level.SEVERE, "Error! Requested table is not available");
    return null;
  }

  @Override
  public Dictionary getDimensionDictionary() {
    // The warning is logged and null is returned when the dictionary is missing.
    if (index.getDimensionDictionary() == null) {
      LOGGER.log(Level.SEVERE, "Cluster level dictionaries are not created in NLPDatabase, refer NLPDatabase object for global Dictionaries");
      return null;
    }
    return index.getDimensionDictionary().getDictionary();
  }

  @Override
  public Dictionary getMeasureDictionary() {
    if (index.getMeasureDictionary() == null) {
      LOGGER.log(Level.SEVERE, "Cluster level dictionaries are not created in NLPDatabase, refer NLPDatabase object for global Dictionaries");
      return null;
    }
    return index.getMeasureDictionary().getDictionary();
  }

  @Override
  public Dictionary getTableDictionary() {
    if (index.getTableDictionary() == null) {
      LOGGER.log(Level.SEVERE, "Cluster level dictionaries are not created in NLPDatabase, refer NLPDatabase object for global Dictionaries");
      return null;
    }
    return index.getTableDictionary().getDictionary();
  }

  @Override
  public Set<IDHolder> getAllColumnIDs() {
    return index.getAllColumnIDs();
  }

  @Override
  public Map<Long, NLPCluster> getAllClusters() {
    // A cluster presents itself as the single entry of an unmodifiable map, keyed by its own ID.
    HashMap<Long, NLPCluster> allClusters = new HashMap<>();
    allClusters.put(clusterID, this);
    return Collections.unmodifiableMap(allClusters);
  }

  private static Long hash(Long... ids) {
    long result = 0;
    for (Long l : ids) {
      result = (610639L * result) + (l ^ (l >>> 32));
    }
    return result;
  }

  public long getApproxMem() {
    // Fixed 176 bytes for the cluster object, plus the table total and the sizes of the index
    // structures reported by the inherited getters.
    return 176L + nlpTablesMem + getTypeVSIDHoldersMapMem() + getDefautTypeVSIDHoldersMapMem() + getIDHolderSetMem() + getTrieMem();
  }

  public Set<DBRelMetaData> getRelMetaData() {
    return dbRelMetaDataSet;
  }

  /**
   * Builds a new insertion-ordered set of clones. If one clone throws, the exception is logged and
   * the set holds only the clones made before it.
   */
  public Set<DBRelMetaData> getClonedRelMetaData() {
    Set<DBRelMetaData> clonedRelMetaData = new LinkedHashSet<>();
    try {
      if (dbRelMetaDataSet != null) {
        for (DBRelMetaData dbRelMetaData : dbRelMetaDataSet) {
          clonedRelMetaData.add(dbRelMetaData.clone());
        }
      }
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Exception occured while cloning relMetaData", e);
    }
    return clonedRelMetaData;
  }

  @Override
  public DBGraphModel getDBGraphModel() {
    return dbGraphModel;
  }

  public Object getAdditionalProperties() {
    return additionalProperties;
  }
}
