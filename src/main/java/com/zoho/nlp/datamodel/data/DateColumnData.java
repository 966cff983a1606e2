/*
 * Records a date column's range as two millisecond timestamps on top of the distinct-value data it
 * inherits. Both bounds are fixed at construction.
 */
package com.zoho.nlp.datamodel.data;

/**
 * Earliest and latest date of a date column, in milliseconds.
 */
public class DateColumnData extends ColumnData {

    private static final long serialVersionUID = 1L;

    private final Long startDateInMilliSecs;
    private final Long endDateInMilliSecs;

    public DateColumnData(Long startDateInMilliSecs, Long endDateInMilliSecs) {
        this.startDateInMilliSecs = startDateInMilliSecs;
        this.endDateInMilliSecs = endDateInMilliSecs;
    }

    public Long getStartDateInMilliSecs() {
        return startDateInMilliSecs;
    }

    public Long getEndDateInMilliSecs() {
        return endDateInMilliSecs;
    }

    @Override
    public long getApproxMemBytes() {
        // Adds 48 bytes for the two Long bounds to the base estimate for the distinct values.
        return super.getApproxMemBytes() + 48L;
    }
}
