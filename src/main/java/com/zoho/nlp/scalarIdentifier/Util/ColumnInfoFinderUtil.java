package com.zoho.nlp.scalarIdentifier.Util;

import com.zoho.nlp.scalarIdentifier.datamodel.ColumnBaseType;
import com.zoho.nlp.scalarIdentifier.datamodel.Function;
import com.zoho.nlp.scalarIdentifier.datamodel.PredictedScalarInfo;

import java.util.EnumSet;
import java.util.Set;

public class ColumnInfoFinderUtil {

    /**
     * Functions that need numbers to work on.
     */
    private static final Set<Function> NUMERIC_FUNCTIONS = EnumSet.of(Function.SUM, Function.AVERAGE, Function.MAXIMUM, Function.MINIMUM);

    /**
     * A column stored as text or date cannot be summed or averaged: such a default measure
     * function becomes a count. Otherwise the info is returned as it is.
     */
    public static PredictedScalarInfo validateFunctionFromPredictedScalarInfo(PredictedScalarInfo predictedScalarInfo, ColumnBaseType columnBaseType) {
        // MAXIMUM and MINIMUM count as numeric too, so a text column with MAXIMUM also becomes
        // COUNT. A null measure function is not in the set, so that info is returned unchanged.
        if (columnBaseType == ColumnBaseType.NUMERIC || !NUMERIC_FUNCTIONS.contains(predictedScalarInfo.getScalarMeasureFunction())) {
            return predictedScalarInfo;
        }
        // A new info is built, so the one passed in is left as it was.
        PredictedScalarInfo validated = new PredictedScalarInfo(predictedScalarInfo.getDatatype(), predictedScalarInfo.getScalarDimensionFunction(),
                Function.COUNT, predictedScalarInfo.isPrimaryOrLookupColumn());
        // The validated mark is copied onto the new info.
        if (predictedScalarInfo.isValidated()) {
            validated.markAsValidated();
        }
        return validated;
    }
}
