/*
 * Describes one join between a parent and a child table on a single column of each, keyed by
 * IDHolder ids and carrying the DB names used to write the join. getJoinData gives the condition
 * as child column = parent column. getType reports a fixed plain-column relation, isExpression is
 * always false, and the column-set getters wrap the single parent or child column id. Identity
 * depends only on the two column ids; table ids and names play no part in equals or hashCode.
 */
package com.zoho.nlp.datamodel.graph;

import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * A join between a parent and a child table on one column of each, with the database names of
 * both tables and columns.
 */
public class DBRelMetaData implements Cloneable {

    /**
     * Relation type of a plain column-to-column join.
     */
    private static final int COLUMN_RELATION = 1;

    private final IDHolder parentTblID;
    private final String parentTblName;
    private final IDHolder childTblID;
    private final String childTblName;
    private final IDHolder parentColID;
    private final String parentColName;
    private final IDHolder childColID;
    private final String childColName;

    public DBRelMetaData(IDHolder parentTblID, String parentTblName, IDHolder childTblID, String childTblName,
            IDHolder parentColID, String parentColName, IDHolder childColID, String childColName) {
        this.parentTblID = parentTblID;
        this.parentTblName = parentTblName;
        this.childTblID = childTblID;
        this.childTblName = childTblName;
        this.parentColID = parentColID;
        this.parentColName = parentColName;
        this.childColID = childColID;
        this.childColName = childColName;
    }

    public IDHolder getParentTblID() {
        return parentTblID;
    }

    public String getParentTblName() {
        return parentTblName;
    }

    public IDHolder getChildTblID() {
        return childTblID;
    }

    public String getChildTblName() {
        return childTblName;
    }

    public IDHolder getParentColID() {
        return parentColID;
    }

    public IDHolder getChildColID() {
        return childColID;
    }

    /**
     * This returns a one-element immutable set. Callers that handle several join columns get
     * exactly one here, and adding to the set throws UnsupportedOperationException.
     */
    public Set<IDHolder> getParentColIDs() {
        return Collections.singleton(parentColID);
    }

    public Set<IDHolder> getChildColIDs() {
        return Collections.singleton(childColID);
    }

    /**
     * The join condition as {child column, operator, parent column}; DBGraphRelation puts the table
     * names before them.
     */
    public List<String[]> getJoinData() {
        // A new list is built on each call, so callers may change it without affecting this
        // object. It always holds exactly one triple; for example, child column cust_id and parent
        // column id give {"cust_id", "=", "id"}.
        List<String[]> joinData = new ArrayList<>();
        joinData.add(new String[]{childColName, "=", parentColName});
        return joinData;
    }

    public int getType() {
        return COLUMN_RELATION;
    }

    public boolean isExpression() {
        return false;
    }

    @Override
    public DBRelMetaData clone() {
        // This builds a new object from the same field references instead of calling super.clone,
        // so the clone shares its IDHolder instances with the original.
        return new DBRelMetaData(parentTblID, parentTblName, childTblID, childTblName, parentColID, parentColName, childColID, childColName);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DBRelMetaData)) {
            return false;
        }
        DBRelMetaData other = (DBRelMetaData) obj;
        // Table ids are not compared: two joins on the same parent and child column ids are equal
        // even when their table ids differ.
        return Objects.equals(parentColID, other.parentColID) && Objects.equals(childColID, other.childColID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(parentColID, childColID);
    }
}
