/*
 * Wraps a comparable number so values can be sorted; compareTo hands the other wrapper's value to
 * the wrapped value's own compareTo.
 */
package com.zoho.nlp.raz.insights;

public class DataValue<T extends Number & Comparable> implements Comparable<DataValue>{

    private T value;

    public DataValue(T value) {
        this.value = value;
    }

    public T getValue(){
        return value;
    }

    @Override
    public int compareTo(DataValue o) {
        return value.compareTo(o.getValue());
    }
}
