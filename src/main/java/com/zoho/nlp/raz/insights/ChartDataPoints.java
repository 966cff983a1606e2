/*
 * Collects chart values grouped first by color-axis value, then by x-axis value, keeping insertion
 * order at both levels through LinkedHashMap. addChartDataPoints is the only writer, and
 * getChartDataPointsMap hands out the live nested map rather than a copy.
 */
package com.zoho.nlp.raz.insights;

import com.zoho.nlp.genericnumber.Numeric;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ChartDataPoints {

    // {
    //  colorAxisValue1: { xAxisValue1 : [yAxisColValue1, yAxisColValue2], xAxisValue2: [yAxisColValue1, yAxisColValue2]},
    //  colorAxisValue2: { xAxisValue1 : [yAxisColValue1, yAxisColValue2], xAxisValue2: [yAxisColValue1, yAxisColValue2]}
    // }
    private Map<String, Map<String, List<Numeric>>> chartDataPointsMap;

    public ChartDataPoints() {
        this.chartDataPointsMap = new LinkedHashMap<>();
    }

    /**
     * A repeated x and color pair appends instead of replacing. Example: adding (Jan, East, 1, 2)
     * then (Jan, East, 3) leaves East → Jan → [1, 2, 3]; a call with no values still creates both
     * keys with an empty list.
     */
    public void addChartDataPoints(String xAxisValue, String colorAxisValue, Numeric ...yAxisData) {

        if(chartDataPointsMap.containsKey(colorAxisValue)) {
            Map<String, List<Numeric>> xAxisVSYAxisData = chartDataPointsMap.get(colorAxisValue);
            if (xAxisVSYAxisData.containsKey(xAxisValue)) {
                xAxisVSYAxisData.get(xAxisValue).addAll(Arrays.asList(yAxisData));
            } else {
                xAxisVSYAxisData.put(xAxisValue, new LinkedList<Numeric>(Arrays.asList(yAxisData)));
            }
        } else {
            Map<String, List<Numeric>> xAxisVSYaxisData = new LinkedHashMap<>();
            List<Numeric> yAxisDataList = new LinkedList<Numeric>();
            yAxisDataList.addAll(Arrays.asList(yAxisData));
            xAxisVSYaxisData.put(xAxisValue, yAxisDataList);
            chartDataPointsMap.put(colorAxisValue, xAxisVSYaxisData);
        }
    }

    public Map<String, Map<String, List<Numeric>>> getChartDataPointsMap() {
        return chartDataPointsMap;
    }
}
