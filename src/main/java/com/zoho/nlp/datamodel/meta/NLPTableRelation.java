/*
 * Immutable record of a foreign key as four Long ids (parent table and column, child table and
 * column), set in the constructor and read through getters.
 */
package com.zoho.nlp.datamodel.meta;

/**
 * A parent-child (foreign key) relation between two columns of two tables.
 */
public class NLPTableRelation {

    private final Long parentTableID;
    private final Long parentColID;
    private final Long childTableID;
    private final Long childColID;

    /**
     * There are no checks, so any id may be null. With no equals override, two relations with the
     * same ids are still distinct objects.
     */
    public NLPTableRelation(Long parentTableID, Long parentColID, Long childTableID, Long childColID) {
        this.parentTableID = parentTableID;
        this.parentColID = parentColID;
        this.childTableID = childTableID;
        this.childColID = childColID;
    }

    public Long getParentTableID() {
        return parentTableID;
    }

    public Long getParentColID() {
        return parentColID;
    }

    public Long getChildTableID() {
        return childTableID;
    }

    public Long getChildColID() {
        return childColID;
    }
}
