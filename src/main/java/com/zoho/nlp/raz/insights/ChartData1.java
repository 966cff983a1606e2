/*
 * Bundles what a chart is drawn from: the first and second group-by columns, the measure columns
 * and the data points keyed by those groupings. The constructor receives the measure columns as
 * yAxisColumns and stores every argument by reference, and each getter returns that same object.
 */
package com.zoho.nlp.raz.insights;

public class ChartData1 {

    private InsightColumn2 firstGroupByCol;
    private InsightColumn2 secondGroupbyCol;
    private InsightColumn2[] measureColumns;
    private ChartDataPoints chartDataPoints;

    public ChartData1(InsightColumn2 firstGroupByCol, InsightColumn2 secondGroupbyCol, InsightColumn2[] yAxisColumns, ChartDataPoints chartDataPoints) {
        this.firstGroupByCol = firstGroupByCol;
        this.secondGroupbyCol = secondGroupbyCol;
        this.measureColumns = yAxisColumns;
        this.chartDataPoints = chartDataPoints;
    }

    public InsightColumn2 getFirstGroupByCol() {
        return firstGroupByCol;
    }

    public InsightColumn2 getSecondGroupByCol() {
        return secondGroupbyCol;
    }

    public InsightColumn2[] getMeasureColumns() {
        return measureColumns;
    }

    public ChartDataPoints getChartDataPoints() {
        return chartDataPoints;
    }
}
