/*
 * Key for a meta dictionary entry: it hands cluster, table and column lookups to the wrapped
 * IDHolder and adds the entry's type code and synonym index.
 */
package com.zoho.nlp.matchfinder.dbmeta;

import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.treedatastructure.AbstractIDHolder;

import java.util.Objects;

/**
 * Id of a meta dictionary entry: the table or column, what the entry was made from (a
 * DBMetaType code) and, for a synonym, its position (-1 for the name itself).
 */
public class DBMetaIDHolder extends AbstractIDHolder {

    private static final long serialVersionUID = 1L;

    private final IDHolder idHolder;
    private final byte dbMetaType;
    private final byte index;

    public DBMetaIDHolder(IDHolder idHolder, byte dbMetaType, byte index) {
        this.idHolder = idHolder;
        this.dbMetaType = dbMetaType;
        this.index = index;
    }

    public IDHolder getIDHolder() {
        return idHolder;
    }

    public Long getClusterID() {
        return idHolder.getClusterID();
    }

    public Long getTableID() {
        return idHolder.getTableID();
    }

    public Long getColumnID() {
        return idHolder.getColumnID();
    }

    public byte getDBMetaType() {
        return dbMetaType;
    }

    public byte getIndex() {
        return index;
    }

    /**
     * Equality and hash use all three fields, so the name and each synonym of one column are
     * different keys in the matchers' maps and are ranked apart.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DBMetaIDHolder)) {
            return false;
        }
        DBMetaIDHolder other = (DBMetaIDHolder) obj;
        return Objects.equals(idHolder, other.idHolder) && dbMetaType == other.dbMetaType && index == other.index;
    }

    @Override
    public int hashCode() {
        return Objects.hash(idHolder, dbMetaType, index);
    }

    /**
     * The wrapped holder, the type code and the index, joined by slashes.
     */
    @Override
    public String toString() {
        return idHolder + "/" + dbMetaType + "/" + index;
    }
}
