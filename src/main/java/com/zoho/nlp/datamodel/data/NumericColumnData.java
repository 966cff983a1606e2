/*
 * Records a numeric column's smallest and largest values as they were given, typed only as Object,
 * on top of the inherited distinct-value data.
 */
package com.zoho.nlp.datamodel.data;

/**
 * Smallest and largest value of a numeric column.
 */
public class NumericColumnData extends ColumnData {

    private static final long serialVersionUID = 1L;

    /**
     * Callers must cast these values to whatever numeric type the column was loaded with.
     */
    private final Object minValue;
    private final Object maxValue;

    public NumericColumnData(Object minValue, Object maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public Object getMinValue() {
        return minValue;
    }

    public Object getMaxValue() {
        return maxValue;
    }

    @Override
    public long getApproxMemBytes() {
        // Adds a flat 48 bytes for the two bound objects, whatever their actual type.
        return super.getApproxMemBytes() + 48L;
    }
}
