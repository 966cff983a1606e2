package com.zoho.nlp.scalarIdentifier.Util;

import com.zoho.nlp.scalarIdentifier.datamodel.Datatype;
import com.zoho.nlp.scalarIdentifier.datamodel.Function;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * DIMENSION_TYPE is every datatype outside MEASURE_TYPE, AUTO and UNIDENTIFIED, so a new Datatype
 * counts as a dimension unless it is added to one of those lists.
 */
public class ColumnInfoFinderConstants {

    /**
     * The "type" attribute of the keywords file: a datatype's name.
     */
    public static final Map<String, Datatype> DATATYPE_HASH_MAP = new HashMap<>();

    /**
     * The "ddf" and "dmf" attributes of the keywords file: a function's name.
     */
    public static final Map<String, Function> FUNCTION_TYPE_HASH_MAP = new HashMap<>();

    /**
     * Types whose values are added up or averaged.
     */
    public static final Set<Datatype> MEASURE_TYPE = EnumSet.of(Datatype.NUMBER, Datatype.POSITIVE_NUMBER,
            Datatype.DECIMAL_NUMBER, Datatype.PRIMARY_MEASURE, Datatype.CURRENCY, Datatype.PERCENT,
            Datatype.SEMI_AGGREGATIVE, Datatype.TEMPERATURE, Datatype.AGE);

    /**
     * Types whose values group the rows.
     */
    public static final Set<Datatype> DIMENSION_TYPE = EnumSet.complementOf(EnumSet.of(Datatype.NUMBER,
            Datatype.POSITIVE_NUMBER, Datatype.DECIMAL_NUMBER, Datatype.PRIMARY_MEASURE, Datatype.CURRENCY,
            Datatype.PERCENT, Datatype.SEMI_AGGREGATIVE, Datatype.TEMPERATURE, Datatype.AGE, Datatype.AUTO,
            Datatype.UNIDENTIFIED));

    static {
        // Filled from the enum names, so keyword file values must match a constant name exactly,
        // case included.
        for (Datatype datatype : Datatype.values()) {
            DATATYPE_HASH_MAP.put(datatype.name(), datatype);
        }
        for (Function function : Function.values()) {
            FUNCTION_TYPE_HASH_MAP.put(function.name(), function);
        }
    }
}
