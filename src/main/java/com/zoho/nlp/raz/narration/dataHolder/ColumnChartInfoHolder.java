package com.zoho.nlp.raz.narration.dataHolder;

/**
 * Marks a measure, dimension or criteria copied together with the chart information that the
 * narration uses for that column.
 */
public interface ColumnChartInfoHolder {

}
