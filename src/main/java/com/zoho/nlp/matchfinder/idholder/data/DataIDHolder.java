package com.zoho.nlp.matchfinder.idholder.data;

import com.zoho.nlp.treedatastructure.AbstractIDHolder;

import java.util.Objects;

/**
 * Id of an entry of a plain data dictionary (English words, constants, keywords): the id of the
 * value and an index within it.
 */
public class DataIDHolder<T> extends AbstractIDHolder {

    private static final long serialVersionUID = 1L;

    private final T id;
    /**
     * A short, so the index must fit in -32768..32767.
     */
    private final short index;

    public DataIDHolder(T id, short index) {
        this.id = id;
        this.index = index;
    }

    public T getID() {
        return id;
    }

    public short getIndex() {
        return index;
    }

    /**
     * Equal when the ids are equal and the index is equal. The hash uses the same two fields, so
     * holders work as map keys.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DataIDHolder)) {
            return false;
        }
        DataIDHolder<?> other = (DataIDHolder<?>) obj;
        return Objects.equals(id, other.id) && index == other.index;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, index);
    }

    @Override
    public String toString() {
        return id + "#" + index;
    }
}
