package com.zoho.nlp.datamodel.data;

import java.io.Serializable;

/**
 * Values of a column kept by the data model: the distinct values of a text column, or the range
 * of a numeric or date column.
 */
public abstract class ColumnData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String[] distinctData;
    /**
     * Defaults to FALSE, so the distinct values count as a sample until set otherwise.
     */
    private Boolean completeDistinctData = Boolean.FALSE;

    public String[] getDistinctData() {
        // The array is neither copied here nor in the setter, so edits to it change the held data.
        return distinctData;
    }

    public void setDistinctData(String[] distinctData) {
        this.distinctData = distinctData;
    }

    /**
     * Whether the distinct values are all of the column's values rather than a sample.
     */
    public Boolean isCompleteDistinctData() {
        return completeDistinctData;
    }

    public void setCompleteDistinctData(Boolean completeDistinctData) {
        this.completeDistinctData = completeDistinctData;
    }

    /**
     * Rough size in bytes of the values held.
     */
    public long getApproxMemBytes() {
        // 16 bytes for the object, plus 40 per string and 2 per char. Example: {"ab", null} gives
        // 16 + 44 + 40 = 100.
        long bytes = 16L;
        if (distinctData != null) {
            for (String data : distinctData) {
                bytes += 40L + (data == null ? 0 : 2L * data.length());
            }
        }
        return bytes;
    }
}
