package com.zoho.nlp.datamodel;

import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.scalarIdentifier.datamodel.Datatype;

import java.util.EnumSet;
import java.util.Set;

/**
 * Maps column types and predicted datatypes for scalar identification.
 */
public class NLPScalarIdentifierUtil {

    /**
     * Column types whose values say nothing more about the column: generated sequence numbers,
     * two-valued flags and columns of no type.
     */
    private static final Set<ColumnType> IGNORED_COLUMN_TYPES = EnumSet.of(ColumnType.AUTO, ColumnType.BOOLEAN, ColumnType.NO_TYPE);

    /**
     * PINCODE counts as a place, so it maps to GEO along with the regions.
     */
    private static final Set<Datatype> GEO_TYPES = EnumSet.of(Datatype.CONTINENT, Datatype.COUNTRY, Datatype.STATE_PROVINCE,
            Datatype.COUNTY, Datatype.CITY_TOWN, Datatype.PINCODE);

    private static final Set<Datatype> DATE_TYPES = EnumSet.of(Datatype.YEAR, Datatype.MONTH, Datatype.QUARTER, Datatype.WEEK,
            Datatype.DAY, Datatype.WEEKDAY, Datatype.MONTH_YEAR, Datatype.QUARTER_YEAR, Datatype.WEEK_YEAR);

    public static boolean isColumnTypeIgnoredForScalarIdentification(ColumnType columnType) {
        // Null gives false, since EnumSet.contains rejects null without throwing.
        return IGNORED_COLUMN_TYPES.contains(columnType);
    }

    /**
     * The general type of a predicted type: a kind of place is GEO, a part of a date is DATE, a
     * name is PERSON; other types stand as they are.
     */
    public static Datatype getDataType(Datatype datatype) {
        // Null passes through every check and comes back as null.
        if (GEO_TYPES.contains(datatype)) {
            return Datatype.GEO;
        } else if (DATE_TYPES.contains(datatype)) {
            return Datatype.DATE;
        } else if (datatype == Datatype.NAME) {
            return Datatype.PERSON;
        }
        return datatype;
    }
}
