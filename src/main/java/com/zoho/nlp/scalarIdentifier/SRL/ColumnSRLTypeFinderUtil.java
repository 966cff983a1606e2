package com.zoho.nlp.scalarIdentifier.SRL;

import com.zoho.nlp.scalarIdentifier.datamodel.Function;

public class ColumnSRLTypeFinderUtil {

    /**
     * A primary or lookup column is that whatever its functions; otherwise the role follows from
     * which default functions it has.
     */
    public static ColumnSRLFunctionType findSRLFunctionType(Function dimensionFunction, Function measureFunction, Boolean isPrimary) {
        // Boolean.TRUE.equals treats a null flag as not primary.
        if (Boolean.TRUE.equals(isPrimary)) {
            return ColumnSRLFunctionType.PRIMARY_OR_LOOKUP;
        } else if (dimensionFunction != null && measureFunction != null) {
            return ColumnSRLFunctionType.MEASURE_AND_DIMENSION;
        } else if (measureFunction != null) {
            return ColumnSRLFunctionType.MEASURE;
        } else if (dimensionFunction != null) {
            return ColumnSRLFunctionType.DIMENSION;
        }
        return ColumnSRLFunctionType.NONE;
    }
}
