/*
 * Holds the state that a database and its clusters share, and answers the DatabaseInterface index
 * queries by delegating to one DataModelPreprocessedIndex. It also keeps connector details set
 * after creation: a three-level map from integration name to integration table name to integration
 * column name to IDHolder, and a priority for each connector name. Subclasses supply the clusters
 * and the graph model. The protected helpers give rough byte estimates of the index from fixed
 * per-entry sizes.
 */
package com.zoho.nlp.datamodel.meta;

import com.zoho.nlp.datamodel.graph.DBGraphModel;
import com.zoho.nlp.datastructure.BidirectionalMap;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaMatchFinderModel;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.scalarIdentifier.datamodel.Datatype;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What NLPDataBase and NLPCluster share: the index and relation graph computed when they are
 * sealed, the time they were made, and the connector (integration) details set after.
 */
public abstract class AbstractDatabase implements DatabaseInterface, Serializable {

    /* approximate bytes per map entry, list slot and IDHolder, used by the memory estimates */
    private static final long ENTRY_MEM = 32L;
    private static final long REF_MEM = 4L;
    private static final long IDHOLDER_MEM = 40L;

    /**
     * The index starts empty. The getters below hand out its own collections rather than copies,
     * so a change made by one caller is seen by every later reader.
     */
    protected final DataModelPreprocessedIndex index = new DataModelPreprocessedIndex();
    protected final DBGraphModel dbGraphModel = new DBGraphModel();
    /**
     * This is set once from the clock when the object is built, in milliseconds since the epoch.
     */
    private final Long createdTime = System.currentTimeMillis();
    /**
     * Both connector maps start empty, but the setters accept null, which is why every reader
     * below checks for null first.
     */
    private Map<String, Map<String, Map<String, IDHolder>>> connectorInfo = new HashMap<>();
    private Map<String, Double> connectorPriority = new HashMap<>();

    @Override
    public abstract Map<Long, NLPCluster> getAllClusters();

    @Override
    public abstract DBGraphModel getDBGraphModel();

    @Override
    public Set<IDHolder> getAllColumnIDs() {
        return index.getAllColumnIDs();
    }

    @Override
    public DBMetaMatchFinderModel getTableColumnMatchFinderModel() {
        return index.getTableColumnMatchFinderModel();
    }

    @Override
    public Set<IDHolder> getBlackListedTableIDs() {
        return index.getBlackListedTableIDs();
    }

    @Override
    public BidirectionalMap<String, IDHolder> getTblDBNameVSTblID() {
        return index.getTblDBNameVSTblID();
    }

    @Override
    public Map<ColumnType, List<IDHolder>> getColumnTypeWiseNLPIDMap() {
        return index.getColumnTypeWiseNLPIDMap();
    }

    @Override
    public Map<Datatype, List<IDHolder>> getScalarTypeWiseNLPIDMap() {
        return index.getScalarTypeWiseNLPIDMap();
    }

    @Override
    public Map<DefaultType, List<IDHolder>> getDefaultTypeWiseNLPIDMap() {
        return index.getDefaultTypeWiseNLPIDMap();
    }

    @Override
    public Long getCreatedTime() {
        return createdTime;
    }

    @Override
    public void setConnectorInfo(Map<String, Map<String, Map<String, IDHolder>>> connectorInfo) {
        this.connectorInfo = connectorInfo;
    }

    @Override
    public void setConnectorPriority(Map<String, Double> connectorPriority) {
        this.connectorPriority = connectorPriority;
    }

    @Override
    public Double getConnectorPriority(String connectorName) {
        return connectorPriority == null ? null : connectorPriority.get(connectorName);
    }

    @Override
    public IDHolder getIDHolderForIntegrationColumn(String integrationColumnName, String integrationTableName, String integrationName) {
        // The lookup walks the three levels one at a time and returns null as soon as a level is
        // missing. For example, if the integration name is present but the table name is absent,
        // the result is null and the column map is never read.
        Map<String, Map<String, IDHolder>> tables = connectorInfo == null ? null : connectorInfo.get(integrationName);
        Map<String, IDHolder> columns = tables == null ? null : tables.get(integrationTableName);
        return columns == null ? null : columns.get(integrationColumnName);
    }

    public String[] getIntegrationList() {
        // The order of the names follows the key set of whatever map was set last, so with a
        // HashMap the order is not fixed.
        Set<String> connectors = connectorInfo == null ? Collections.<String>emptySet() : connectorInfo.keySet();
        return connectors.toArray(new String[connectors.size()]);
    }

    public Boolean isIntegratedDB() {
        // This is true only for a non-null, non-empty connector map, and the boxed result is never
        // null.
        return connectorInfo != null && !connectorInfo.isEmpty();
    }

    protected long getTypeVSIDHoldersMapMem() {
        return getIDHoldersMapMem(index.getColumnTypeWiseNLPIDMap()) + getIDHoldersMapMem(index.getScalarTypeWiseNLPIDMap());
    }

    protected long getDefautTypeVSIDHoldersMapMem() {
        return getIDHoldersMapMem(index.getDefaultTypeWiseNLPIDMap());
    }

    /**
     * Each column id and each blacklisted table id counts once, and each table-name pair counts
     * twice (once per direction), each at entry size plus IDHolder size. For example, 10 columns,
     * 2 blacklisted tables and 3 names give (12 + 6) * 72 = 1296 bytes.
     */
    protected long getIDHolderSetMem() {
        return (index.getAllColumnIDs().size() + index.getBlackListedTableIDs().size()) * (ENTRY_MEM + IDHOLDER_MEM)
                + index.getTblDBNameVSTblID().size() * 2 * (ENTRY_MEM + IDHOLDER_MEM);
    }

    /**
     * For example, 10 column ids and 3 table names give 13 * 4 * 72 = 3744 bytes.
     */
    protected long getTrieMem() {
        // one trie leaf per indexed column name form and one per table name form, roughly
        return (index.getAllColumnIDs().size() + index.getTblDBNameVSTblID().size()) * 4 * (ENTRY_MEM + IDHOLDER_MEM);
    }

    /**
     * One map entry is charged per key plus one reference per listed id. For example, two keys
     * with 3 and 5 ids give 2 * 32 + 8 * 4 = 96 bytes, and an empty map gives 0.
     */
    private static long getIDHoldersMapMem(Map<?, List<IDHolder>> map) {
        long mem = 0;
        for (List<IDHolder> idHolders : map.values()) {
            mem += ENTRY_MEM + idHolders.size() * REF_MEM;
        }
        return mem;
    }
}
