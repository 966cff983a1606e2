/*
 * Immutable record of one foreign key row as read from the database: the parent and child table
 * ids and names, and the parent and child column ids and names. All eight values are set once in
 * the constructor and read back through getters. Equality and hashing use only the four ids, so
 * two rows that name the same tables and columns differently count as one, and a hash set or map
 * holds only one of them.
 */
package com.zoho.nlp.datamodel.graph;

import java.util.Objects;

/**
 * A foreign key read from a database: parent and child table and column ids with their names.
 */
public class DBParentChildRelData {

    /**
     * The constructor stores each value as given, without checks, so any field may be null; equals
     * handles null ids through Objects.equals.
     */
    private final Long parentTblID;
    private final String parentTblName;
    private final Long childTblID;
    private final String childTblName;
    private final Long parentColID;
    private final String parentColName;
    private final Long childColID;
    private final String childColName;

    public DBParentChildRelData(Long parentTblID, String parentTblName, Long childTblID, String childTblName,
            Long parentColID, String parentColName, Long childColID, String childColName) {
        this.parentTblID = parentTblID;
        this.parentTblName = parentTblName;
        this.childTblID = childTblID;
        this.childTblName = childTblName;
        this.parentColID = parentColID;
        this.parentColName = parentColName;
        this.childColID = childColID;
        this.childColName = childColName;
    }

    public Long getParentTblID() {
        return parentTblID;
    }

    public String getParentTblName() {
        return parentTblName;
    }

    public Long getChildTblID() {
        return childTblID;
    }

    public String getChildTblName() {
        return childTblName;
    }

    public Long getParentColID() {
        return parentColID;
    }

    public String getParentColName() {
        return parentColName;
    }

    public Long getChildColID() {
        return childColID;
    }

    public String getChildColName() {
        return childColName;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DBParentChildRelData)) {
            return false;
        }
        DBParentChildRelData other = (DBParentChildRelData) obj;
        // A null id equals only another null id. Names play no part, so renaming a table or column
        // leaves equality unchanged.
        return Objects.equals(parentColID, other.parentColID) && Objects.equals(childColID, other.childColID)
                && Objects.equals(parentTblID, other.parentTblID) && Objects.equals(childTblID, other.childTblID);
    }

    @Override
    public int hashCode() {
        // This hashes the same four ids that equals compares, so equal objects always hash alike;
        // keep both methods in step if either changes.
        return Objects.hash(parentTblID, childTblID, parentColID, childColID);
    }
}
