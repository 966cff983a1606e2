/*
 * Identifies one value of a column by pairing the column's IDHolder with a short index into its
 * distinct values. Cluster, table and column ids are delegated to that IDHolder, and equality and
 * hashing use both parts, so holders can serve as map keys.
 */
package com.zoho.nlp.matchfinder.idholder.dbdata;

import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;

import java.util.Objects;

/**
 * A value of a column: the column's id and the index of the value among its distinct values.
 */
public class DBDataIDHolder extends AbstractDBDataIDHolder {

    private static final long serialVersionUID = 1L;

    private final IDHolder idHolder;
    /**
     * Stored as a short, so an index must fit in -32768..32767; getDataIndex widens it to int.
     */
    private final short dataIndex;

    public DBDataIDHolder(IDHolder idHolder, Short dataIndex) {
        this.idHolder = idHolder;
        // Auto-unboxing the Short throws NullPointerException when dataIndex is null.
        this.dataIndex = dataIndex;
    }

    public IDHolder getIDHolder() {
        return idHolder;
    }

    @Override
    public Long getClusterID() {
        // This getter and the table and column getters dereference idHolder, so they throw
        // NullPointerException when the holder was built with a null IDHolder.
        return idHolder.getClusterID();
    }

    @Override
    public Long getTableID() {
        return idHolder.getTableID();
    }

    @Override
    public Long getColumnID() {
        return idHolder.getColumnID();
    }

    @Override
    public int getDataIndex() {
        return dataIndex;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DBDataIDHolder)) {
            return false;
        }
        DBDataIDHolder other = (DBDataIDHolder) obj;
        // Objects.equals treats two null IDHolders as equal; the indexes compare as primitives.
        return Objects.equals(idHolder, other.idHolder) && dataIndex == other.dataIndex;
    }

    @Override
    public int hashCode() {
        return Objects.hash(idHolder, dataIndex);
    }

    @Override
    public String toString() {
        return idHolder + "#" + dataIndex;
    }
}
