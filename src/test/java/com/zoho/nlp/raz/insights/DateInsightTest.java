package com.zoho.nlp.raz.insights;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.nlp.genericnumber.GenericDouble;

import org.junit.jupiter.api.Test;

class DateInsightTest {

    @Test
    void totalsTheValuesOfEveryPoint() {
        DateInsight insight = new DateInsight();
        insight.updateKeyVal("2015", GenericDouble.of(10));
        insight.updateKeyVal("2016", GenericDouble.of(20));
        insight.updateKeyVal("2017", GenericDouble.of(30));
        // The values are compared with compareTo, so only the numeric value counts: 10 + 20 + 30 =
        // 60.
        assertEquals(0, GenericDouble.of(60).compareTo(insight.getOverallValue()), insight.getOverallValue().toString());
    }
}
