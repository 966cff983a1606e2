package com.zoho.nlp.matchfinder.idholder.dbmeta;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies a column (or, with a null column id, a table) of a cluster of the data model. Two
 * holders with the same ids are equal, so holders serve as map keys and set members.
 */
public class IDHolder implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Any id may be null. Objects.equals and Objects.hash treat two nulls as equal.
     */
    private final Long clusterID;
    private final Long tableID;
    private final Long columnID;

    public IDHolder(Long clusterID, Long tableID, Long columnID) {
        this.clusterID = clusterID;
        this.tableID = tableID;
        this.columnID = columnID;
    }

    public Long getClusterID() {
        return clusterID;
    }

    public Long getTableID() {
        return tableID;
    }

    public Long getColumnID() {
        return columnID;
    }

    /**
     * A table holder (null column id) never equals a holder of one of that table's columns.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof IDHolder)) {
            return false;
        }
        IDHolder other = (IDHolder) obj;
        return Objects.equals(clusterID, other.clusterID) && Objects.equals(tableID, other.tableID) && Objects.equals(columnID, other.columnID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(clusterID, tableID, columnID);
    }

    /**
     * Printed as cluster:table:column, for example "1:2:null" for a table.
     */
    @Override
    public String toString() {
        return clusterID + ":" + tableID + ":" + columnID;
    }
}
