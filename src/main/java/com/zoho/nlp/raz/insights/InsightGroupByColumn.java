/*
 * A subclass of InsightColumn2 that adds no state or behaviour and passes both arguments to the
 * parent constructor.
 */
package com.zoho.nlp.raz.insights;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.function.Function;

public class InsightGroupByColumn extends InsightColumn2 {
    public InsightGroupByColumn(MetaDataInfo metaDataInfo, Function function) {
        super(metaDataInfo, function);
    }
}
