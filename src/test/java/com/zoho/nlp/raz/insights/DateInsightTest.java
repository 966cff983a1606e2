/*
 * Checks that DateInsight keeps a running total over its date keys, and that DateInsightHolder
 * finds the longest rising run for one group value.
 */
package com.zoho.nlp.raz.insights;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.nlp.genericnumber.GenericDouble;

import java.util.List;

import org.junit.jupiter.api.Test;

class DateInsightTest {

    @Test
    void totalsTheValuesOfEveryPoint() {
        DateInsight insight = new DateInsight();
        insight.updateKeyVal("2015", GenericDouble.of(10));
        insight.updateKeyVal("2016", GenericDouble.of(20));
        insight.updateKeyVal("2017", GenericDouble.of(30));
        // compareTo is used rather than equals, so the check doesn't depend on how GenericDouble
        // represents 10 + 20 + 30 = 60.
        assertEquals(0, GenericDouble.of(60).compareTo(insight.getOverallValue()), insight.getOverallValue().toString());
    }

    @Test
    void holderFindsTheRisingRunOfItsGroup() {
        // The last constructor argument is the group value that the long trend reports back.
        DateInsightHolder holder = new DateInsightHolder(null, null, null, "East");
        int[] values = {10, 20, 30, 40, 5};
        for (int i = 0; i < values.length; i++) {
            holder.updateValMap(String.valueOf(i + 1), GenericDouble.of(values[i]));
        }
        // The values 10, 20, 30, 40 rise over keys 1 to 4, and the drop to 5 at key 5 ends the
        // run, so the trend holds those four keys as Longs.
        assertEquals(List.of(1L, 2L, 3L, 4L), holder.getBiggestUpTrend());
        assertEquals("East", holder.getLongTrend().getLongestUpTrendGroupByValue());
    }
}
