package com.zoho.nlp.matchfinder.idholder.dbdata;

import com.zoho.nlp.treedatastructure.AbstractIDHolder;

/**
 * Id of a data dictionary entry: a value of a column, by its index among the column's distinct
 * values.
 */
public abstract class AbstractDBDataIDHolder extends AbstractIDHolder {

    private static final long serialVersionUID = 1L;

    public abstract Long getClusterID();

    public abstract Long getTableID();

    public abstract Long getColumnID();

    /**
     * DBDataIDHolder keeps this index as a short, so it is at most 32767.
     */
    public abstract int getDataIndex();
}
